/*
 * Checks with Robolectric the pieces that connecting to a PC relies on: the comma-separated
 * command line and its escapes, login answers fed straight into PairingController's handler, the
 * server list kept in shared preferences, the search reply reader reached by reflection, and the
 * auth-key XML parse. PairingController is a singleton that every test here shares, so tearDown
 * ends pairing after each one. The socket test first drives RemoteCommunicator's listener by hand,
 * then connects a real AsyncSocket to a loopback ServerSocket.
 */
package com.fenmevik.remote.pairing;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenmevik.remote.StandIn;
import com.fenmevik.remote.module.PCInfoItem;
import com.fenmevik.remote.module.SearchTray;
import com.fenmevik.remote.module.parser.AuthKeyParserHandler;
import com.fenmevik.remote.module.parser.XMLParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;

/** The rules that connecting to a PC rests on. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {

	/**
	 * Robolectric's application; RemoteSettings and PairingController read and write its shared
	 * preferences.
	 */
	private final Context _context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Without this, the connection info, login state and fast-connection window of one test
		// would carry into the next through the shared singleton.
		PairingController.getInstance().endPairing();
	}

	@Test
	public void remoteCommandEscapesParametersBothWays() {
		RemoteCommand command = new RemoteCommand();
		command.runCommand = RemoteCommand.Command.LOGIN;
		command.targetApp = RemoteCommand.GomApp.GOMPLAYER;
		// Integer parameters are written as decimal text, so 10000 becomes the field "10000".
		command.addIntegerParam(10000);
		command.addParam("a,b|c&d");
		// The expected line shows each escape: ',' becomes "&comma", '|' becomes "&vert" and '&'
		// becomes "&&", so no separator survives inside "a,b|c&d".
		assertEquals("login,gomplayer,10000,a&commab&vertc&&d", command.getProtocolStringWithTargetApp(command.targetApp));

		RemoteCommand parsed = new RemoteCommand();
		// Parsing undoes the escapes, keeps the empty field between two commas as "" and keeps
		// field order; the app named in the line is not what gets written back, as the next
		// assertion shows.
		parsed.setCommandString("state,gomaudio,a&commab&vertc&&d,play,,7");
		assertEquals(RemoteCommand.Command.STATE, parsed.runCommand);
		assertEquals(Arrays.asList("a,b|c&d", "play", "", "7"), parsed.paramList);
		assertEquals("the app given is the app sent", "state,gomplayer,a&commab&vertc&&d,play,,7",
				parsed.getProtocolStringWithTargetApp(RemoteCommand.GomApp.GOMPLAYER));

		RemoteCommand unknown = new RemoteCommand();
		// An unknown command word gives NONE and drops every parameter instead of keeping "1".
		unknown.setCommandString("bogus,gomplayer,1");
		assertEquals(RemoteCommand.Command.NONE, unknown.runCommand);
		assertTrue(unknown.paramList.isEmpty());
	}

	@Test
	public void loginAnswersRaiseTheirEventsAndOpenTheFastWindow() {
		// Loaded first so that a successful login has settings to save the latest server into.
		RemoteSettings.getInstance().load(_context);
		PairingController pairing = PairingController.getInstance();
		pairing.setParent(_context);
		// The name is left empty here; the saved server below takes its name from the PC's ok
		// answer.
		pairing.setConnectionInfo(new PCInfoItem("", "127.0.0.7", 8888, PCInfoItem.ConnectionType.MANUAL_IP));
		List<PairingController.Event> events = new ArrayList<>();
		PairingController.OnEventListener listener = (event, param) -> events.add(event);
		pairing.registerEventListener(listener);
		// The finally keeps a failed answer from leaving this listener on the shared controller.
		try {
			answer("login,gomplayer,authorization required");
			answer("login,gomplayer,authorization failed");
			// An ok answer carries an id, a name and key=value options; enableFileBrowsing=1 turns
			// browsing on.
			answer("login,gomplayer,ok,pc-1,Study PC,enableFileBrowsing=1");
		} finally {
			pairing.unregisterEventListener(listener);
		}
		assertEquals(Arrays.asList(PairingController.Event.PAIRING_CODE_REQUIRED, PairingController.Event.PAIRING_CODE_FAILED,
				PairingController.Event.LOGIN_SUCCEEDED), events);
		assertTrue(pairing.isFileBrowsingEnabled());
		PCInfoItem saved = RemoteSettings.getInstance().getLatestServer(_context);
		assertEquals("Study PC", saved.getName());
		assertEquals("127.0.0.7", saved.getIPAddress());

		pairing.endPairing();
		// Ending a session that had logged in opens the fast-connection window.
		assertTrue(pairing.isFastConnectionEnabled());
		// Moving the disconnect time 301 seconds back puts it past the window, which then reads as
		// closed.
		pairing._lastDisconnected.add(Calendar.SECOND, -301);
		assertFalse(pairing.isFastConnectionEnabled());
		// A second end with no login in between must not reopen the window.
		pairing.endPairing();
		assertFalse("a session that never logged in opens no window", pairing.isFastConnectionEnabled());

		// A new session on the same singleton: an ok answer without the option must switch
		// browsing off rather than keep the earlier 1.
		pairing.setParent(_context);
		answer("login,gomplayer,ok,pc-2,Other PC");
		assertFalse("the next PC did not allow browsing", pairing.isFileBrowsingEnabled());
	}

	@Test
	public void aMessageSplitOverTwoReadsArrivesWholeAndOnlyTheGivenCharactersAreSent() throws Exception {
		List<String> received = new ArrayList<>();
		RemoteCommunicator communicator = new RemoteCommunicator();
		communicator.setEventHandler(new Handler(Looper.getMainLooper(), msg -> {
			RemoteCommand command = (RemoteCommand) msg.obj;
			received.add(command.runCommand + " " + command.paramList);
			return true;
		}));
		// Each read ends in a NUL that is not part of the text; '|' ends a command, and "a.a"
		// after the last '|' waits for the next read to finish it as "a.avi".
		communicator._socketEventListener.onEvent(null, AsyncSocket.Event.DATA_RECEIVED, "mute,gomplayer|state,gomplayer,a.a\0".toCharArray());
		communicator._socketEventListener.onEvent(null, AsyncSocket.Event.DATA_RECEIVED, "vi,play,90,5|\0".toCharArray());
		// Commands reach the handler through the main looper's queue, so the test polls instead of
		// asserting at once.
		StandIn.waitFor("the commands", () -> received.size() == 2);
		assertEquals("[MUTE [], STATE [a.avi, play, 90, 5]]", received.toString());

		// Backlog of 1 on a free loopback port; only this one client connects.
		try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			boolean[] connected = { false };
			AsyncSocket socket = new AsyncSocket();
			// The flag is OR-ed so that any later event cannot clear it.
			socket.setEventListener((s, event, data) -> connected[0] |= event == AsyncSocket.Event.CONNECTION_SUCCEEDED);
			socket.create();
			socket.connect("127.0.0.1", server.getLocalPort(), 5000);
			try (java.net.Socket peer = server.accept()) {
				StandIn.waitFor("the connection", () -> connected[0]);
				// The count limits what is sent: only "COMM" of "COMMand more" goes out.
				assertTrue(socket.sendData("COMMand more".toCharArray(), 4));
				assertTrue(socket.sendData("|".toCharArray(), 1));
				byte[] sent = new byte[5];
				// readFully blocks for exactly five bytes, so "COMM|" proves nothing extra, such
				// as a terminator, was written between the two sends.
				new java.io.DataInputStream(peer.getInputStream()).readFully(sent);
				assertEquals("COMM|", new String(sent, "UTF-8"));
			} finally {
				socket.close();
			}
		}
	}

	/**
	 * Calls dispatchMessage rather than sending, so the controller's handler runs on this thread
	 * and its events are recorded before the caller asserts.
	 */
	private static void answer(String line) {
		RemoteCommand command = new RemoteCommand();
		command.setCommandString(line);
		Handler handler = PairingController.getInstance().remoteCommunicatorEventHandler;
		handler.dispatchMessage(handler.obtainMessage(RemoteCommunicator.EVENT_REMOTE_COMMAND, command));
	}

	@Test
	public void serverListReplacesByNameCapsAndReadsTheLegacyKey() {
		// Truncated JSON under the current key; the load must not throw.
		RemoteSettings.getSharedPreferences(_context).edit().putString("ServerList2.0", "[{\"ServerName\":").commit();
		assertTrue("an unreadable list reads as empty", RemoteSettings.loadServerList(_context).isEmpty());
		RemoteSettings.getSharedPreferences(_context).edit().remove("ServerList2.0").commit();
		// Once the current key is gone, the list is read from the legacy "ServerList" key.
		RemoteSettings.getSharedPreferences(_context).edit().putString("ServerList",
				"[{\"ServerName\":\"Old PC\",\"ServerIP\":\"127.0.0.1\",\"ServerPort\":8888,\"ServerType\":2}]").commit();
		assertEquals("Old PC", RemoteSettings.loadServerList(_context).get(0).getName());

		// Adding "Old PC" again replaces the entry of that name: the list stays at two, with the
		// replacement after "A" carrying the new address, port, type and key.
		RemoteSettings.addServer(_context, "A", "127.0.0.2", 8888, PCInfoItem.ConnectionType.NETFINDER, "", "");
		RemoteSettings.addServer(_context, "Old PC", "127.0.0.3", 9999, PCInfoItem.ConnectionType.PC_KEY, "123456789", "");
		List<PCInfoItem> list = RemoteSettings.loadServerList(_context);
		assertEquals(2, list.size());
		assertEquals("A", list.get(0).getName());
		assertEquals("127.0.0.3", list.get(1).getIPAddress());
		assertEquals(PCInfoItem.ConnectionType.PC_KEY, list.get(1).getConnectionType());
		assertEquals("123456789", list.get(1).getKey());
		// Saving the list removes the legacy key, so the old list is read only while no newer one
		// exists.
		assertFalse(RemoteSettings.getSharedPreferences(_context).contains("ServerList"));

		// 102 servers in all; the list keeps 100, dropping the two oldest, "A" and "Old PC", so
		// PC0 comes first and PC99 last.
		for (int i = 0; i < 100; i++) {
			RemoteSettings.addServer(_context, "PC" + i, "127.0.1." + i, 8888, PCInfoItem.ConnectionType.NETFINDER, "", "");
		}
		list = RemoteSettings.loadServerList(_context);
		assertEquals(100, list.size());
		assertEquals("PC0", list.get(0).getName());
		assertEquals("PC99", list.get(99).getName());
	}

	@Test
	public void searchReplyIsParsedOrRejected() throws Exception {
		// SearchTask is an inner class, so its constructor takes the SearchTray first; the parse
		// runs here with a null WifiManager and a null Handler.
		Class<?> taskClass = Class.forName(SearchTray.class.getName() + "$SearchTask");
		Constructor<?> constructor = taskClass.getDeclaredConstructor(SearchTray.class, WifiManager.class, Handler.class);
		constructor.setAccessible(true);
		Object task = constructor.newInstance(new SearchTray(), null, null);
		Method analyze = taskClass.getDeclaredMethod("analyzeData", DatagramPacket.class);
		analyze.setAccessible(true);

		// 24 header bytes plus a name length of 9 fill the 33-byte packet exactly; the ninth name
		// byte is zero and is not kept in the name. The port comes from the reply body, and the
		// address from the packet's source.
		PCInfoItem item = (PCInfoItem) analyze.invoke(task, reply("Study PC", 9, 33));
		assertEquals("Study PC", item.getName());
		assertEquals("127.0.0.9", item.getIPAddress());
		assertEquals(8899, item.getPort());
		// 20 bytes is shorter than the 24-byte header.
		assertNull("short packet", analyze.invoke(task, reply("", 1, 20)));
		// A name length of 12 would read to byte 36, past the 33 the packet holds.
		assertNull("name past the packet", analyze.invoke(task, reply("Study PC", 12, 33)));
		assertNull("zero name length", analyze.invoke(task, reply("Study PC", 0, 33)));
	}

	/**
	 * Six little-endian ints (a fixed leading value, the declared length, 1, the port 8899, 0, the
	 * name length), then the name; the packet's length decides how much of the 1024-byte buffer
	 * counts.
	 */
	private static DatagramPacket reply(String name, int nameLength, int length) throws Exception {
		ByteBuffer buffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(0x12341234).putInt(length).putInt(1).putInt(8899).putInt(0).putInt(nameLength).put(name.getBytes("UTF-8"));
		return new DatagramPacket(buffer.array(), length, InetAddress.getByName("127.0.0.9"), 53599);
	}

	@Test
	public void authKeyAnswerIsReadThroughXmlParser() {
		// The spaces around pcip test trimming, and the unknown "other" element must be ignored.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><result><resultcode>0</resultcode><pcip> 192.168.0.5 </pcip>"
				+ "<pcremoteip>203.0.113.5</pcremoteip><pcremoteport>9000</pcremoteport><lastupdate>1700000000000</lastupdate>"
				+ "<other>x</other></result>";
		XMLParser parser = new XMLParser();
		AuthKeyParserHandler handler = new AuthKeyParserHandler();
		boolean[] done = { false };
		// The parser reports that it has finished by posting to this main-looper handler; any
		// message counts as done.
		parser.parsing(new ByteArrayInputStream(xml.getBytes()), "UTF-8", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				done[0] = true;
			}
		}, handler);
		StandIn.waitFor("the parse", () -> done[0]);
		// Numeric elements come back as an int port and a long timestamp.
		assertEquals(XMLParser.ParserError.ok, parser.getError());
		assertEquals("0", handler.resultCode);
		assertEquals("192.168.0.5", handler.pcIP);
		assertEquals("203.0.113.5", handler.pcRemoteIP);
		assertEquals(9000, handler.pcRemotePort);
		assertEquals(1700000000000L, handler.lastUpdate);
	}
}
