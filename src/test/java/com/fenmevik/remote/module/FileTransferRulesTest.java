/*
 * Checks how the app reads the PC's file-transfer answers and its folder listings. Local
 * ServerSocket threads play the PC: they read the app's request and answer with a little-endian
 * size header and then the data, or with a cut-short, empty or missing answer. BinaryDownloader
 * reports each outcome through its listener, and the test waits for the reports while running the
 * main looper. parse feeds XML into XMLParser with a main-looper Handler and returns the handler
 * once parsing reports ok.
 */
package com.fenmevik.remote.module;

import android.os.*;
import com.fenmevik.remote.StandIn;
import com.fenmevik.remote.module.downloader.BinaryDownloader;
import com.fenmevik.remote.module.parser.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The PC's FILE answer framing and its BROW listing, as the app reads them. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferRulesTest {

	@Test
	public void downloadReadsTheSizeHeaderThenDataSplitOverReads() throws Exception {
		byte[] data = new byte[25000];
		// A repeating byte pattern, so that misplaced or dropped chunks change the result.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		List<String> seen = new ArrayList<>();
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] head = new byte[8], path;
					in.readFully(head);
					// The request is 8 bytes: a 4-byte command, then a little-endian int giving
					// the path length, then the path's UTF-8 bytes.
					in.readFully(path = new byte[ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()]);
					seen.add(new String(head, 0, 4, "UTF-8") + " " + new String(path, "UTF-8"));
					OutputStream out = s.getOutputStream();
					// The answer header is 8 bytes. The first 4 hold the size as a little-endian
					// int and the rest are zero.
					out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
					// Sends 25000 bytes as writes of 6000, 6000, 6000, 6000 and 1000, with 30 ms
					// pauses, so the data reaches the downloader split over several reads.
					for (int at = 0; at < data.length; at += 6000) {
						out.flush();
						Thread.sleep(30);
						out.write(data, at, Math.min(6000, data.length - at));
					}
					out.flush();
					Thread.sleep(500);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
			BinaryDownloader downloader = new BinaryDownloader("127.0.0.1", server.getLocalPort());
			downloader.startDownload(new BinaryDownloader.OnDownloadCompleteListener() {
				public void onComplete(BinaryDownloader d) { seen.add("ok"); }
				public void onFail(BinaryDownloader d) { seen.add("fail"); }
			}, "C:\\shots\\ä.jpg");
			// The list ends with two entries, the request line and the result.
			StandIn.waitFor("the download", () -> seen.size() == 2);
			assertEquals(List.of("FILE C:\\shots\\ä.jpg", "ok"), seen);
			assertArrayEquals(data, downloader.getDownloadInputStream().readAllBytes());
		}
	}

	/** The PC cuts the file short, closes before the size, is not there, or never answers: each a failure. */
	@Test
	public void aShortSilentOrMissingAnswerFails() throws Exception {
		// Synchronized because the four downloads report from more than one thread.
		List<String> seen = Collections.synchronizedList(new ArrayList<>());
		try (ServerSocket shortFile = new ServerSocket(0); ServerSocket noSize = new ServerSocket(0);
				ServerSocket silent = new ServerSocket(0); ServerSocket gone = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = shortFile.accept(); Socket t = noSize.accept(); Socket u = silent.accept()) {
					// The header claims 5000 bytes, but only 1000 data bytes follow the 8-byte
					// header before the output is shut.
					s.getOutputStream().write(ByteBuffer.allocate(1008).order(ByteOrder.LITTLE_ENDIAN).putInt(5000).array());
					s.shutdownOutput();
					// This one shuts its output before sending any size.
					t.shutdownOutput();
					// Holds the silent socket open without ever answering.
					Thread.sleep(40000);
				} catch (Exception e) {
				}
			}).start();
			for (ServerSocket pc : new ServerSocket[] { shortFile, noSize, silent, gone }) {
				BinaryDownloader downloader = new BinaryDownloader("127.0.0.1", pc.getLocalPort());
				// Closed after the downloader is made, so the connection is refused.
				if (pc == gone) pc.close();
				downloader.startDownload(new BinaryDownloader.OnDownloadCompleteListener() {
					public void onComplete(BinaryDownloader d) { seen.add("ok"); }
					public void onFail(BinaryDownloader d) { seen.add("fail"); }
				}, "C:\\a.jpg");
			}
			// the silent PC takes five read timeouts of 5 s
			for (long end = System.currentTimeMillis() + 40000; seen.size() < 4 && System.currentTimeMillis() < end; Thread.sleep(100))
				shadowOf(Looper.getMainLooper()).idle();
			// Every case reports failure, and none reports success.
			assertEquals(List.of("fail", "fail", "fail", "fail"), seen);
		}
	}

	private static FileListParserHandler parse(String xml) throws Exception {
		List<XMLParser> done = new ArrayList<>();
		FileListParserHandler parserHandler = new FileListParserHandler();
		new XMLParser().parsing(new ByteArrayInputStream(xml.getBytes("UTF-8")),
				new Handler(Looper.getMainLooper(), msg -> done.add((XMLParser) msg.obj)), parserHandler);
		StandIn.waitFor("the parser", () -> !done.isEmpty());
		// The parser must report no error before its results are read.
		assertEquals(XMLParser.ParserError.ok, done.get(0).getError());
		return parserHandler;
	}

	@Test
	public void listingGivesEntriesByKindTheErrorCodeAndTheRootFolder() throws Exception {
		FileListParserHandler h = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><filelistresult>"
				+ "<errorcode>0</errorcode><rootfolder>C:\\Media\\</rootfolder><filelist>"
				+ "<drive>D:</drive><folder> Music </folder><file>notes.txt</file><videofile>a.avi</videofile>"
				+ "<audiofile>b.mp3</audiofile><pptfile>c.ppt</pptfile></filelist></filelistresult>");
		assertEquals("0", h.getErrorCode());
		assertEquals("C:\\Media\\", h.getRootFolder());
		StringBuilder entries = new StringBuilder();
		for (RemoteFileEntry e : h.getParsedItems()) entries.append(e.fileType).append(':').append(e.fileName).append(' ');
		// The folder name " Music " is expected to come back trimmed to "Music".
		assertEquals("Drive:D: Folder:Music File:notes.txt VideoFile:a.avi AudioFile:b.mp3 PPTFile:c.ppt ", entries.toString());
		// A listing with error code 1 and no file list still parses, and it gives that code.
		assertEquals("1", parse("<filelistresult><errorcode>1</errorcode><rootfolder>C:\\x\\</rootfolder></filelistresult>").getErrorCode());
	}
}
