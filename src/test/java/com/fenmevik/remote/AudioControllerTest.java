package com.fenmevik.remote;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.module.SyncLyricManager;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.view.AudioRemoteController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The audio controller's playlist, shuffle and repeat, album art and synced lyrics, at the PC. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h720dp")
public class AudioControllerTest {

	@Before
	public void connect() {
		StandIn.logIn();
	}

	@After
	public void disconnect() {
		PairingController.getInstance().endPairing();
	}

	/** Waits with the app's clock running, so lists lay out and the pager settles. */
	private static void until(String what, BooleanSupplier condition) {
		StandIn.waitFor(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		});
	}

	private static ListView page(ViewPager pager, String title) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (title.equals(((TextView) page.findViewById(R.id.txt_playlist_title)).getText().toString()))
				return page.findViewById(R.id.list_playlist);
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The rows of a playlist page as the user reads them; the playing one starts with "> ". */
	private static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			boolean playing = row.findViewById(R.id.imageViewIcon).getVisibility() == View.VISIBLE;
			s.append(playing ? "> " : text(row, R.id.textViewSongIndex) + " ")
					.append(text(row, R.id.textViewSongTitle)).append(' ').append(text(row, R.id.textViewDuration)).append('\n');
		}
		return s.toString();
	}

	private static String markedLyric(ListView lyrics) {
		for (int i = 0; i < lyrics.getChildCount(); i++) {
			TextView line = lyrics.getChildAt(i).findViewById(R.id.textViewLyric);
			if (line.getCurrentTextColor() == 0xFFFF8000) return line.getText().toString();
		}
		return null;
	}

	private static int icon(Activity activity, int id) {
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Clicks the button and returns the word the PC printed after "gomaudio: WHAT ". */
	private static String toggle(Activity activity, int button, String what) {
		long mark = StandIn.mark();
		activity.findViewById(button).performClick();
		StandIn.awaitLog(mark, "gomaudio: " + what + " ");
		Matcher m = Pattern.compile("gomaudio: " + what + " (\\w+)").matcher(StandIn.logSince(mark));
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void playlistShuffleRepeatAlbumArtAndLyrics() throws Exception {
		long mark = StandIn.mark();
		AudioRemoteController audio = Robolectric.buildActivity(AudioRemoteController.class).setup().get();
		ViewGroup tabs = audio.findViewById(R.id.ly_tab);

		// Shuffle and repeat: each click changes the PC's mode, and the icon follows its answer.
		for (int i = 0; i < 2; i++) {
			boolean on = toggle(audio, R.id.ibt_main_playcontrol_shuffle, "shuffle").equals("on");
			until("the shuffle icon", () -> icon(audio, R.id.ibt_main_playcontrol_shuffle) == (on ? R.drawable.list_shuffle_on : R.drawable.list_shuffle_off));
		}
		for (int i = 0; i < 3; i++) {
			String repeat = toggle(audio, R.id.ibt_main_playcontrol_repeat, "repeat");
			int expected = repeat.equals("all") ? R.drawable.list_all : repeat.equals("song") ? R.drawable.list_again : R.drawable.list_off;
			until("the repeat icon", () -> icon(audio, R.id.ibt_main_playcontrol_repeat) == expected);
		}

		// Playlist: one page per list of the PC's, numbered titles with durations.
		tabs.getChildAt(1).performClick();
		StandIn.awaitLog(mark, "write the playlist (2 lists, 3 songs)");
		ViewPager pager = audio.findViewById(R.id.pager_pager);
		until("the playlist pages", () -> pager.getAdapter().getCount() == 2 && rows(page(pager, "extra")).contains("song3"));
		ListView media = page(pager, "media");
		until("the first list", () -> rows(media).matches("(01 |> )song1 3:05\n(02 |> )song2 \\d+:\\d\\d\n"));

		// Tapping a song on the second page plays it; refreshing fetches the lists again and keeps
		// the song's page shown with the song marked.
		pager.setCurrentItem(1, false);
		until("the second page", () -> page(pager, "extra").getChildCount() == 1);
		mark = StandIn.mark();
		ListView extra = page(pager, "extra");
		extra.performItemClick(extra.getChildAt(0), 0, 0);
		StandIn.awaitLog(mark, "play song 0 of list 1");
		mark = StandIn.mark();
		((View) extra.getParent()).findViewById(R.id.bt_playlist_refresh).performClick();
		StandIn.awaitLog(mark, "write the playlist");
		until("the song marked after the refresh", () -> page(pager, "extra") != extra && rows(page(pager, "extra")).startsWith("> song3"));
		assertEquals(1, pager.getCurrentItem());

		// The song with lyrics: tapped on the first page.
		pager.setCurrentItem(0, false);
		until("the first page", () -> rows(page(pager, "media")).contains("song2"));
		ListView list = page(pager, "media");
		mark = StandIn.mark();
		list.performItemClick(list.getChildAt(0), 0, 0);
		StandIn.awaitLog(mark, "play song 0 of list 0");
		until("song1 marked", () -> rows(page(pager, "media")).startsWith("> song1") && pager.getCurrentItem() == 0);
		AppStart.save(audio, null, new File("target/screens/audio_playlist.png"));

		// Lyrics tab: the song's album art over FILE and its lyrics from the web, the line of the
		// PC's time marked.
		tabs.getChildAt(3).performClick();
		ImageView art = audio.findViewById(R.id.imageViewAlbum);
		until("the album art", () -> {
			Drawable d = art.getDrawable();
			// A download that fails on the way clears the picture (a null bitmap) until the next one.
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
					&& ((BitmapDrawable) d).getBitmap().getWidth() == 300;
		});
		ListView lyrics = audio.findViewById(R.id.listViewSyncLyric);
		until("the lyrics", () -> lyrics.getAdapter().getCount() == 4 && markedLyric(lyrics) != null);
		SyncLyricManager.SyncEntry last = (SyncLyricManager.SyncEntry) lyrics.getAdapter().getItem(3);
		assertEquals("Last line", last.lyricText);
		SeekBar seek = audio.findViewById(R.id.prog_main_seek);
		mark = StandIn.mark();
		seek.setProgress(last.syncTime / 1000 + 1);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		StandIn.awaitLog(mark, "seek to 16 of song1.mp3");
		until("the last line marked", () -> "Last line".equals(markedLyric(lyrics)));
		AppStart.save(audio, null, new File("target/screens/audio_lyrics.png"));
		audio.findViewById(R.id.layoutLyric).performClick();
		assertNotNull("a tap on the lyric area fades the list", lyrics.getAnimation());

		// The next song the PC plays is marked in the list.
		mark = StandIn.mark();
		audio.findViewById(R.id.ibt_main_playcontrol_next).performClick();
		StandIn.awaitLog(mark, "next: song2.mp3");
		tabs.getChildAt(1).performClick();
		until("song2 marked", () -> rows(page(pager, "media")).matches("01 song1 .*\n> song2 .*\n"));
	}
}
