/*
 * Robolectric tests that drive the launcher activity GomRemote through its full lifecycle, then
 * check the intents it starts and the dialogs it shows using Robolectric shadows. start builds the
 * activity, clickAndGetStarted clicks a button and reads the next started intent, and classOf
 * turns that intent's component name into a class for comparison. Started intents form one queue
 * that each read pops, so a test must drain the PIN-screen intent from the first launch before it
 * checks what a click started. RemoteSettings persists across launches, and ShadowDialog keeps the
 * last dialog shown.
 */
package com.fenmevik.remote;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.RemoteSettings;
import com.fenmevik.remote.view.LastConnectionListView;
import com.fenmevik.remote.view.NewConnectionView;
import com.fenmevik.remote.view.PinCodeInputActivity;
import com.fenmevik.remote.view.SettingActivity;
import com.fenmevik.share.view.TouchPadTest;
import com.fenmevik.share.view.dialog.NewReleaseDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The launcher, its four entries, the new-release notice and the exit question. */
@RunWith(RobolectricTestRunner.class)
public class GomRemoteTest {

	private GomRemote start() {
		return Robolectric.buildActivity(GomRemote.class).setup().get();
	}

	private Class<?> clickAndGetStarted(GomRemote activity, int button) {
		activity.findViewById(button).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Returns null when nothing was started or when the intent names no component, as an
		// implicit view intent does, so only explicit navigation is compared.
		return next == null ? null : next.getComponent() == null ? null : classOf(next);
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// An unknown class name fails the test here rather than yielding null.
			throw new AssertionError(e);
		}
	}

	@Test
	public void firstRunOpensThePinScreenThenTheButtonsLeadWhereTheySay() {
		GomRemote activity = start();
		// Reading this intent also pops it from the queue, so each later click's intent is the
		// next one read.
		assertEquals(PinCodeInputActivity.class, classOf(shadowOf(activity).getNextStartedActivity()));
		RemoteSettings.getInstance().clearFirstRunFlag(activity);

		assertEquals(LastConnectionListView.class, clickAndGetStarted(activity, R.id.bt_main_lastconn_list));
		assertEquals(NewConnectionView.class, clickAndGetStarted(activity, R.id.bt_main_newconn));
		assertEquals(SettingActivity.class, clickAndGetStarted(activity, R.id.bt_main_setting));
		// With no saved PC, quick reconnect leads to the PC search.
		assertEquals(NewConnectionView.class, clickAndGetStarted(activity, R.id.bt_main_lastconn_quick));
	}

	@Test
	public void hidingTheNoticeKeepsItAwayForADay() {
		start();
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice instanceof NewReleaseDialog && notice.isShowing());
		notice.findViewById(R.id.btn_notice_hide).performClick();
		assertFalse(notice.isShowing());

		// Clears the recorded dialog, so a null after the second launch proves that launch showed
		// no notice, not merely that the old one was still recorded.
		ShadowDialog.reset();
		start();
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(RemoteSettings.getInstance().isShowNoticeNewRelease(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void downloadOpensTheStorePage() {
		GomRemote activity = start();
		// Pops the PIN-screen intent so that the next read, made through the application, returns
		// the store intent.
		shadowOf(activity).getNextStartedActivity();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_notice_download).performClick();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// A market details URI for the app's own package id.
		assertEquals("market://details?id=com.fenmevik.gomremote", store.getDataString());
	}

	@Test
	public void aDoubleTapOnTheLogoShowsItsNotice() {
		GomRemote activity = start();
		// The notice is dismissed first because otherwise it would still be the latest dialog, and
		// a showing notice could pass the check below without the double tap doing anything.
		ShadowDialog.getLatestDialog().dismiss();
		View logo = ((ViewGroup) activity.findViewById(R.id.ly_main_icon)).getChildAt(0);
		int[] at = new int[2];
		logo.getLocationInWindow(at);
		// Centre of the logo in window coordinates, because the events go to the decor view rather
		// than to the logo itself.
		float x = at[0] + logo.getWidth() / 2f, y = at[1] + logo.getHeight() / 2f;
		View window = activity.getWindow().getDecorView();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		// Down, up, down and up at 0, 70, 140 and 210 ms, all at the same point, form a quick
		// double tap.
		for (int i = 0; i < actions.length; i++) TouchPadTest.touch(window, actions[i], 70 * i, x, y);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertEquals(activity.getString(R.string.ALERT_MESSAGE_NETWORK_DISCONNECTED),
				((TextView) notice.findViewById(R.id.textViewDialogMessage)).getText().toString());
	}

	@Test
	public void backAsksBeforeItExits() {
		ActivityController<GomRemote> controller = Robolectric.buildActivity(GomRemote.class).setup();
		// Dismisses the release notice so that the latest dialog afterwards is the exit question.
		ShadowDialog.getLatestDialog().dismiss();
		controller.get().onBackPressed();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals(controller.get().getString(R.string.alert_msg_exit),
				((TextView) ask.findViewById(R.id.textViewDialogMessage)).getText().toString());
		// Back only asks a question. The activity finishes only after the positive button is
		// clicked.
		assertFalse(controller.get().isFinishing());
		ask.findViewById(R.id.buttonPositive).performClick();
		assertTrue(controller.get().isFinishing());
	}
}
