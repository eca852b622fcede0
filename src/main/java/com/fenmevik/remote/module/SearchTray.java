/*
 * Finds PCs on the local Wi-Fi by multicasting a fixed text query and parsing the binary replies.
 * search resolves the group address into _address, cancels any running task and starts a new
 * SearchTask. The task holds a multicast lock, joins the group and sends one query. It then reads
 * replies until five seconds pass with none, turning each valid reply into a PCInfoItem that it
 * posts to the handler. cancel closes the task's socket and releases the lock, which ends the
 * blocking receive.
 */
package com.fenmevik.remote.module;

import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.fenmevik.util.GTDebugHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SearchTray {
    private final static String TAG = "SearchTray";
    private static final int recvTimeout = 5000;
    private static final boolean USE_MULTICAST_SOCKET = true;
    private static final String GomRemoteMulticastIP = "224.1.1.2";
    private static final int GomRemoteMulticasetPort = 53599;
    private static final String NETFINDER_QUERY = "WhereIsGomtray";
    private static final int _bufferSize = 1024;
    private InetAddress _address = null;
    private SearchTask searchTask;
    private Handler recvHandler = null;

    /**
     * The handler is copied into each SearchTask when search creates it, so it must be set before
     * search to apply to that search.
     */
    public void setRecvDataHandler(Handler handler) {
        recvHandler = handler;
    }

    private InetAddress getMulticastAddress(WifiManager wm) throws IOException {
        return InetAddress.getByName(GomRemoteMulticastIP);
    }

    /**
     * If the group address cannot be resolved, any running search is still cancelled and no new
     * one starts.
     */
    public void search(WifiManager wm) {
        try {
            _address = getMulticastAddress(wm);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (_address != null) {
            cancel();
            searchTask = new SearchTask(wm, recvHandler);
            searchTask.execute();
        }
        else {
            cancel();
        }
    }

    /**
     * stop closes the socket, so a receive blocked in the task throws at once instead of waiting
     * out the timeout.
     */
    public void cancel() {
        if (searchTask != null) {
            searchTask.stop();
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    /**
     * Layout of the 24-byte reply header: six little-endian ints at offsets 0, 4, 8, 12, 16 and
     * 20. The PC name follows the header.
     */
    static class NetPeerHeader {
        public static final int NETFINDER_ID = 0x12341234;
        public int id;
        public int length;
        public int type;
        public int port;
        public int reserved1;
        public int namelength;
    }

    /**
     * Reads buf[0..3] as a little-endian int; the reversed copy puts buf[3] in the top byte, so
     * bytes 34 12 34 12 (hex) give 0x12341234. Masking with 0xff stops negative bytes from
     * sign-extending.
     */
    private static int getLittleEndian(byte[] buf) {
        int[] arr = new int[4];

        for (int k = 0; k < 4; k++) {
            int value = buf[3 - k] & 0xff;
            arr[k] = value;
        }
        return (arr[0] << 24) + (arr[1] << 16) + (arr[2] << 8) + (arr[3] << 0);
    }

    private class SearchTask extends AsyncTask<Void, PCInfoItem, Void> {
        DatagramSocket socket = null;
        WifiManager.MulticastLock lock = null;
        WifiManager wm;
        Handler handler;

        SearchTask(WifiManager wm, Handler handler) {
            this.wm = wm;
            this.handler = handler;
        }

        public void stop() {
            if (socket != null)
                socket.close();
            if (lock != null && lock.isHeld())
                lock.release();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The multicast lock lets Wi-Fi deliver multicast packets to the app. Both here and in
            // stop() it is released only if still held; as it is not counted, a release racing the
            // other cannot under-lock it.
            lock = wm.createMulticastLock("MulticastReceiver");
            lock.setReferenceCounted(false);
            lock.acquire();

            try {
                MulticastSocket multicastSocket = new MulticastSocket(GomRemoteMulticasetPort);
                socket = multicastSocket;
                // Passing true asks the socket to disable loopback, so the phone's own query is
                // not expected back as a reply.
                multicastSocket.setLoopbackMode(true);
                multicastSocket.joinGroup(_address);
                // The timeout bounds each receive; listenForResponses treats its expiry as the
                // normal end of the search.
                multicastSocket.setSoTimeout(recvTimeout);

                sendPacket(socket);
                listenForResponses(socket);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit path, including cancellation and socket errors. A failing
                // leaveGroup is ignored so the socket still gets closed.
                if (socket instanceof MulticastSocket) {
                    MulticastSocket ms = (MulticastSocket) socket;
                    try {
                        ms.leaveGroup(_address);
                    } catch (IOException e) {
                    }
                }

                if (socket != null)
                    socket.close();
                if (lock != null && lock.isHeld())
                    lock.release();
            }

            return null;
        }

        private void sendPacket(DatagramSocket socket) throws IOException {
            DatagramPacket packet = new DatagramPacket(NETFINDER_QUERY.getBytes(),
                    NETFINDER_QUERY.length(), _address, GomRemoteMulticasetPort);
            socket.send(packet);
            GTDebugHelper.DLog(TAG, "send packet");
        }

        private void listenForResponses(DatagramSocket socket) throws IOException {
            // One buffer is reused for every packet; analyzeData copies the name out before the
            // next receive overwrites it.
            byte[] buf = new byte[_bufferSize];
            PCInfoItem info = null;

            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    String text = new String(packet.getData(), 0, packet.getLength());
                    GTDebugHelper.DLog(TAG, "Received response " + text);

                    // information 분석
                    info = analyzeData(packet);

                    if (info != null) {
                        // Called directly rather than through publishProgress, so it runs on this
                        // background thread; the Handler then delivers the item on its own thread.
                        onProgressUpdate(info);
                    }

                    // Checked only after a packet arrives. The IOException escapes to the catch
                    // and cleanup in doInBackground.
                    if (isCancelled()) {
                        throw new IOException();
                    }
                }
            } catch (SocketTimeoutException e) {
                GTDebugHelper.DLog(TAG, "Receive timed out");
            }
        }

        private PCInfoItem analyzeData(DatagramPacket packet) {
            NetPeerHeader netPeerHead = new NetPeerHeader();
            byte[] buf = packet.getData();
            byte[] binary;
            PCInfoItem item = null;

            binary = new byte[4];
            System.arraycopy(buf, 0, binary, 0, 4);
            netPeerHead.id = getLittleEndian(binary);

            // Accepts the packet when every bit set in NETFINDER_ID is also set in the id. The
            // first four bytes can always be read because the buffer holds 1024 bytes, even for a
            // shorter packet.
            if ((netPeerHead.id & NetPeerHeader.NETFINDER_ID) != NetPeerHeader.NETFINDER_ID) {
                GTDebugHelper.DLog(TAG, "같지 않음.");
            } else {
                byte[] recvData;
                String pcName;
                String pcIP;
                int dataLength = packet.getLength();

                if (dataLength < 24) {
                    GTDebugHelper.DLog(TAG, "Invalid packet length : " + dataLength);
                    return null;
                }

                binary = new byte[4];
                System.arraycopy(buf, 4, binary, 0, 4);
                netPeerHead.length = getLittleEndian(binary);

                binary = new byte[4];
                System.arraycopy(buf, 8, binary, 0, 4);
                netPeerHead.type = getLittleEndian(binary);

                binary = new byte[4];
                System.arraycopy(buf, 12, binary, 0, 4);
                netPeerHead.port = getLittleEndian(binary);

                binary = new byte[4];
                System.arraycopy(buf, 16, binary, 0, 4);
                netPeerHead.reserved1 = getLittleEndian(binary);

                binary = new byte[4];
                System.arraycopy(buf, 20, binary, 0, 4);
                netPeerHead.namelength = getLittleEndian(binary);

                // namelength counts one byte more than is copied, so namelength 5 in a 28-byte
                // packet copies bytes 24 to 27. A value below 1, or one that would run past the
                // received data, rejects the packet.
                if (netPeerHead.namelength < 1 || netPeerHead.namelength - 1 > dataLength - 24) {
                    GTDebugHelper.DLog(TAG, "Invalid name length : " + netPeerHead.namelength);
                    return null;
                }

                recvData = new byte[netPeerHead.namelength - 1];
                System.arraycopy(buf, 24, recvData, 0, netPeerHead.namelength - 1);
                pcName = new String(recvData);
                // The IP comes from the packet's sender, not the payload; the port comes from the
                // header.
                pcIP = packet.getAddress().getHostAddress();

                item = new PCInfoItem(pcName, pcIP, netPeerHead.port, PCInfoItem.ConnectionType.NETFINDER);
                GTDebugHelper.DLog(TAG, "PC Info : " + pcName + ", " + pcIP + ", " + netPeerHead.port + ", " + netPeerHead.reserved1 +
                        ", " + netPeerHead.type + ", " + netPeerHead.id);
            }

            return item;
        }

        @Override
        protected void onProgressUpdate(PCInfoItem... param) {
            PCInfoItem pcInfoItem = param[0];
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.obj = pcInfoItem;
                msg.what = 0;
                handler.sendMessage(msg);
            }
        }
    }
}
