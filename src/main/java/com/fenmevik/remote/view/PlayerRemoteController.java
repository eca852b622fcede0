/*
 * Remote-control screen for GOM Player, built on the shared controller base. It sets the target
 * app, title and position before the base initializes, then adds five control tabs. A tab-change
 * listener keeps the screen locked to portrait except on the snapshot tab. The same listener hides
 * the shared lower controls on the settings tab and refreshes the custom button when the main tab
 * returns. When rotated to landscape, the title bar, play, seek and tab areas are hidden, leaving
 * the content area free.
 */
package com.fenmevik.remote.view;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.remote.view.controller.FragmentTabItem;
import com.fenmevik.remote.view.subcontrol.AdvancedControl;
import com.fenmevik.remote.view.subcontrol.PlayerMainControl;
import com.fenmevik.remote.view.subcontrol.SettingsControl;
import com.fenmevik.remote.view.subcontrol.SnapshotControl;
import com.fenmevik.remote.view.subcontrol.TouchPadControl;
import com.fenmevik.util.GTDebugHelper;

public class PlayerRemoteController extends BaseRemoteControllerView {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GTDebugHelper.ELog("--- onCreate");

		// The screen starts locked to portrait; rotation is unlocked only while the snapshot tab
		// is selected.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	protected void initialize() {
		// These fields are assigned before super.initialize() so they are already set when the
		// base initializes.
		_appTarget = RemoteCommand.GomApp.GOMPLAYER;
		AppPosition = 0;
		_title = getString(R.string.controller_title_gompleyer);
		super.initialize();
	}

	@Override
	protected void initTab() {
		super.initTab();
		// No tabs are added when the base did not create a tab host, so the index-based jump in
		// customButtonListener also does nothing then.
		if (null != tab_fragment) {

			// Tabs are indexed by add order: main 0, advanced 1, touch 2, snapshot 3, settings 4.
			// customButtonListener depends on snapshot being 3.
			PlayerMainControl playerMain = PlayerMainControl.create(_appTarget);
			playerMain.setOnCustomButtonClickListener(customButtonListener);
			
			FragmentTabItem mainTab = new FragmentTabItem(this,
					this.getString(R.string.tab_title_main),
					R.drawable.ic_tab_basic, playerMain);
			tab_fragment.addTab(mainTab);

			Fragment advance = AdvancedControl.create(_appTarget);
			FragmentTabItem advanceTab = new FragmentTabItem(this,
					this.getString(R.string.tab_title_advanced),
					R.drawable.ic_tab_advanced, advance);
			tab_fragment.addTab(advanceTab);

			Fragment touchPad = TouchPadControl.create(_appTarget);
			FragmentTabItem touchPadTab = new FragmentTabItem(this,
					this.getString(R.string.tab_title_touch),
					R.drawable.ic_tab_touch, touchPad);
			tab_fragment.addTab(touchPadTab);

			Fragment snapshot = SnapshotControl.create(_appTarget);
			FragmentTabItem snapshotTab = new FragmentTabItem(this,
					this.getString(R.string.tab_title_snapshot),
					R.drawable.ic_tab_snapshot, snapshot);
			tab_fragment.addTab(snapshotTab);

			Fragment settings = SettingsControl.create(_appTarget);
			FragmentTabItem settingsTab = new FragmentTabItem(this,
					this.getString(R.string.tab_title_power),
					R.drawable.ic_tab_settings, settings);
			tab_fragment.addTab(settingsTab);

			tab_fragment.setOnTabChangeListener(new FragmentTabItem.TabChangeListener() {
				@Override
				public void onTabChanged(int index, Fragment fragment) {
					if (fragment instanceof SnapshotControl) {
						// SENSOR lets the device rotate on the snapshot tab, which is what
						// triggers the landscape layout in onConfigurationChanged. Leaving the tab
						// forces portrait again.
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}

					if (fragment instanceof SettingsControl) {
						PlayerRemoteController.this.findViewById(R.id.layoutCommonControl).setVisibility(View.GONE);
					} else {
						PlayerRemoteController.this.findViewById(R.id.layoutCommonControl).setVisibility(View.VISIBLE);
					}
					
					// The main tab's custom button is refreshed each time that tab is shown again.
					if (fragment instanceof PlayerMainControl) {
						PlayerMainControl mainControlView = (PlayerMainControl)fragment;
						mainControlView.refreshCustomButton();
					}
				}
			});
		}
	}
	
	@Override
	protected void initPlayController() {
		super.initPlayController();
		// GOM Player's control bar shows no repeat or shuffle buttons, so they are removed from
		// the layout after the base sets it up.
		this.rly_main.findViewById(R.id.ibt_main_playcontrol_repeat).setVisibility(View.GONE);
		this.rly_main.findViewById(R.id.ibt_main_playcontrol_shuffle).setVisibility(View.GONE);
	}
	
	private View.OnClickListener customButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The listener is wired into the main tab before the tab host's existence matters, so
			// it checks again at click time.
			if (null == tab_fragment) {
				return;
			}
			if (v.getId() == R.id.icbt_control_custom) {
				// Index 3 is the snapshot tab. Reordering the addTab calls changes where this
				// jumps.
				tab_fragment.setCurrentTab(3);
			}
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		// Orientations other than landscape and portrait leave visibility unchanged. The base
		// handler runs after the views are toggled.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showRemoteMainControl(false);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			showRemoteMainControl(true);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	private void showCommonControl(boolean show) {
		if (show) {
			this.findViewById(R.id.layoutCommonControl).setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.layoutCommonControl).setVisibility(View.GONE);
		}
	}
	
	/**
	 * The common control area is toggled together with these views, so landscape hides it even on
	 * non-settings tabs, and portrait shows it again.
	 */
	private void showRemoteMainControl(boolean show) {
		if (show) {
			this.findViewById(R.id.rly_titlebar).setVisibility(View.VISIBLE);
			this.findViewById(R.id.ly_main_play_controller).setVisibility(View.VISIBLE);
			this.findViewById(R.id.ly_main_seek_controller).setVisibility(View.VISIBLE);
			this.findViewById(R.id.ly_tab).setVisibility(View.VISIBLE);
			this.findViewById(R.id.txt_main_title).setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.rly_titlebar).setVisibility(View.GONE);
			this.findViewById(R.id.ly_main_play_controller).setVisibility(View.GONE);
			this.findViewById(R.id.ly_main_seek_controller).setVisibility(View.GONE);
			this.findViewById(R.id.ly_tab).setVisibility(View.GONE);
			this.findViewById(R.id.txt_main_title).setVisibility(View.GONE);
		}
		showCommonControl(show);
	}
	
}
