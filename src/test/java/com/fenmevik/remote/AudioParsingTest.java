/*
 * Robolectric tests of the audio controller's parsing and timing rules. They cover playlist XML
 * into groups and entries, synced-lyric XML into timed lines, and which lyric line belongs to a
 * playback time. Each XML case goes through parse, which returns the parser only once it reports
 * no error.
 */
package com.fenmevik.remote;

import android.os.Handler;
import android.os.Looper;

import com.fenmevik.remote.module.SyncLyricManager;
import com.fenmevik.remote.module.parser.PlaylistGroupParserHandler;
import com.fenmevik.remote.module.parser.SyncLyricParserHandler;
import com.fenmevik.remote.module.parser.XMLParser;
import com.fenmevik.remote.view.subcontrol.playlist.PlaylistEntry;
import com.fenmevik.remote.view.subcontrol.playlist.PlaylistGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules the audio controller's playlist and lyrics rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioParsingTest {

	/** Parses as the app does: XMLParser on its own thread, the result handed to the main looper. */
	private static XMLParser parse(byte[] bytes, String encoding, DefaultHandler handler) {
		// A one-slot array lets the anonymous Handler pass the finished parser back to the waiting
		// test.
		XMLParser[] done = new XMLParser[1];
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) { done[0] = (XMLParser) msg.obj; }
		};
		XMLParser parser = new XMLParser();
		// A null encoding picks the overload without an encoding, which the lyrics case uses.
		if (encoding == null) parser.parsing(new ByteArrayInputStream(bytes), h, handler);
		else parser.parsing(new ByteArrayInputStream(bytes), encoding, h, handler);
		StandIn.waitFor("the parser", () -> done[0] != null);
		// Any parser error fails the test before its results are read.
		assertEquals(XMLParser.ParserError.ok, done[0].getError());
		return done[0];
	}

	@Test
	public void playlistGroupsEntriesAndTitleFallback() throws Exception {
		// The second entry has no display element, and the Jazz list has no select attribute and
		// its entry no duration, so the assertions cover each fallback.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-16\"?><playlists>"
				+ "<playlist name=\"Rock\" select=\"1\">"
				+ "<entry><display> Song A </display><ref href=\"C:\\Music\\a.mp3\"/><duration value=\"3:05\"/></entry>"
				+ "<entry><ref href=\"C:\\Music\\Bé b.mp3\"/><duration value=\"0:42\"/></entry>"
				+ "</playlist><playlist name=\"Jazz\"><entry><display>Só</display><ref href=\"D:\\c.ogg\"/></entry></playlist>"
				+ "</playlists>";
		PlaylistGroupParserHandler handler = new PlaylistGroupParserHandler();
		parse(xml.getBytes("UTF-16"), "UTF-16", handler);

		ArrayList<PlaylistGroup> groups = handler.getPlaylistGroup();
		assertEquals(2, groups.size());
		assertEquals("Rock", groups.get(0).getName());
		assertEquals(1, groups.get(0).getSelectID());
		ArrayList<PlaylistEntry> rock = groups.get(0).getPlayList();
		assertEquals(2, rock.size());
		// Spaces around the display text are trimmed.
		assertEquals("Song A", rock.get(0).getTitle());
		assertEquals("3:05", rock.get(0).getDuration());
		// Without a display element, the title is the file name from the ref path, with its
		// non-ASCII letters kept.
		assertEquals("Bé b.mp3", rock.get(1).getTitle());
		assertEquals("0:42", rock.get(1).getDuration());
		assertEquals("Jazz", groups.get(1).getName());
		// A missing select reads as 0, and a missing duration reads as null.
		assertEquals(0, groups.get(1).getSelectID());
		assertEquals("Só", groups.get(1).getPlayList().get(0).getTitle());
		assertNull(groups.get(1).getPlayList().get(0).getDuration());
	}

	@Test
	public void syncLyricsParsedInOrderBlankLinesDropped() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"euc-kr\"?><lyric><sync start=\"0\">첫 줄</sync>"
				+ "<sync start=\"1500\">  Hello \n</sync><sync start=\"2000\"> </sync><sync start=\"3000\">Last</sync></lyric>";
		// The app re-encodes the web answer as UTF-8 before it parses it.
		SyncLyricParserHandler handler = new SyncLyricParserHandler();
		parse(xml.getBytes("UTF-8"), null, handler);

		ArrayList<SyncLyricManager.SyncEntry> lines = handler.getSyncEntries();
		// Four sync elements give three lines: the one holding only a space is dropped, and the
		// second loses its spaces and newline.
		assertEquals(3, lines.size());
		assertEquals(0, lines.get(0).syncTime);
		assertEquals("첫 줄", lines.get(0).lyricText);
		assertEquals(1500, lines.get(1).syncTime);
		assertEquals("Hello", lines.get(1).lyricText);
		assertEquals(3000, lines.get(2).syncTime);
		assertEquals("Last", lines.get(2).lyricText);
	}

	@Test
	public void lyricIndexForTime() {
		SyncLyricManager lyrics = new SyncLyricManager();
		// An empty manager has no line for any time, so the answer is -1.
		assertEquals(-1, lyrics.getLyricIndexWithTime(0));
		lyrics.addLyric(2000, "a");
		lyrics.addLyric(4000, "b");
		lyrics.addLyric(6000, "c");
		assertEquals(0, lyrics.getLyricIndexWithTime(0));      // before the first line: the first
		assertEquals(0, lyrics.getLyricIndexWithTime(3000));
		assertEquals(1, lyrics.getLyricIndexWithTime(3500));   // 500 ms ahead
		assertEquals(1, lyrics.getLyricIndexWithTime(5499));
		assertEquals(2, lyrics.getLyricIndexWithTime(5500));
		assertEquals(2, lyrics.getLyricIndexWithTime(60000));  // past the end: the last
	}
}
