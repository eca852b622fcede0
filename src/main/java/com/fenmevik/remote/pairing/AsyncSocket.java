/*
 * Wraps a TCP socket so that connecting and reading run on background threads and every result
 * reaches one EventListener. Call create() first to make the socket. connect() then starts
 * ConnectThread, which wraps the socket streams in a character reader and writer, reports
 * CONNECTION_SUCCEEDED and starts ListenThread. ListenThread polls the reader and reports incoming
 * data, disconnection or errors. sendData writes through the shared writer on the caller's thread.
 * Listener callbacks run on the worker threads.
 */
package com.fenmevik.remote.pairing;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class AsyncSocket
{
    // Constants
    protected final int SOCKET_READ_BUFFER_SIZE = 1024;
    protected final int CONNECTION_TIMEOUT = 5000;

    // Members
    protected String _ip = null;
    protected int _port = 0;
    /**
     * Replaced by the argument to connect() and passed to Socket.connect as milliseconds.
     */
    protected int _connectionTimeOut = 3000;
    protected Socket _socket = null;
    protected InputStreamReader _streamReader = null;
    protected OutputStreamWriter _streamWriter = null;
    protected ListenThread _listenThread = null;
    protected ConnectThread _connectThread = null;
    protected EventListener _eventListener = null;

    // Event type
    public enum Event
    {
        CONNECTION_SUCCEEDED,
        CONNECTION_FAILED,
        DISCONNECTED,
        DATA_RECEIVED,
        RECEIVE_ERROR
    }

    // Listener
    public interface EventListener
    {
        /**
         * args is null for every event except DATA_RECEIVED, where it is the listen thread's
         * buffer with '\0' just after the received characters.
         */
        public void onEvent(AsyncSocket socket, Event event, char[] args);
    }

    // Create socket
    public boolean create()
    {
        // The 1 ms SO_TIMEOUT makes each blocking read give up almost at once, so ListenThread
        // returns often to check for interruption. create() returns true even if setting the
        // timeout fails.
        _socket = new Socket();

        try
        {
            _socket.setSoTimeout(1);
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }

        return true;
    }

    // Close socket
    public void close()
    {
        // Stops both threads, then closes the socket and ignores close errors. Since _socket
        // becomes null, create() is needed again before the next connect.
        disconnect();

        try
        {
            if (_socket != null)
            {
                _socket.close();
            }
        }
        catch (SocketException e)
        {
        }
        catch (IOException e)
        {
        }

        _socket = null;
    }


    // Connect
    public boolean connect(String ip, int port, int connectionTimeOut)
    {
        _ip = ip;
        _port = port;
        _connectionTimeOut = connectionTimeOut;
        startConnectThread();

        return true;
    }

    // Disconnect
    public boolean disconnect()
    {
        // Only interrupts the worker threads; the socket itself stays open until close().
        stopConnectThread();
        stopReceiveThread();

        return true;
    }

    /**
     * Writes the first dataSize chars of data and flushes. It returns false before a connection
     * has succeeded, because the writer is still null, or when the write fails.
     */
    public boolean sendData(char[] data, int dataSize)
    {
        if (_streamWriter == null)
        {
            return false;
        }

        try
        {
            _streamWriter.write(data, 0, dataSize);
            _streamWriter.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // Set listener
    public void setEventListener(EventListener listener)
    {
        _eventListener = listener;
    }

    // Create receive thread
    private void startReceiveThread()
    {
        _listenThread = new ListenThread();
        _listenThread.start();
    }

    // Stop receive thread
    private void stopReceiveThread()
    {
        if (_listenThread != null)
        {
            // Interruption is only a request; the listen loop sees it at the top of its next pass.
            _listenThread.interrupt();
            _listenThread = null;
        }
    }

    // Notify event
    private boolean notifyEvent(Event event)
    {
        if (_eventListener == null)
        {
            return false;
        }

        _eventListener.onEvent(this, event, null);
        return true;
    }

    private boolean notifyDataReceive(char[] data)
    {
        if (_eventListener == null)
        {
            return false;
        }

        // The listener receives the shared buffer itself, which the next read overwrites.
        _eventListener.onEvent(this, Event.DATA_RECEIVED, data);
        return true;
    }

    // Create connection thread
    private void startConnectThread()
    {
        _connectThread = new ConnectThread();
        _connectThread.start();
    }

    // Stop connection thread
    private void stopConnectThread()
    {
        if (_connectThread != null)
        {
            _connectThread.interrupt();
            _connectThread = null;
        }
    }

    // Listening block thread
    private class ListenThread extends Thread
    {
        public void run()
        {
            // The buffer is allocated once per thread and reused for every read.
            char[] receiveBuffer = new char[SOCKET_READ_BUFFER_SIZE];

            for (; ; )
            {
                try
                {
                    if (Thread.currentThread().isInterrupted())
                    {
                        return;
                    }

                    int readBytes = 0;
                    try
                    {
                        // Leave room for the terminating '\0'
                        readBytes = _streamReader.read(receiveBuffer, 0, receiveBuffer.length - 1);
                    }
                    catch (SocketTimeoutException e)
                    {
                        // A timeout just means no data arrived within 1 ms; it is the normal idle
                        // path, so the loop retries.
                        continue;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        notifyEvent(Event.RECEIVE_ERROR);
                        return;
                    }

                    // For example, 5 chars read puts '\0' at index 5. At most 1023 chars are read,
                    // so the terminator always fits at index 1023 or below.
                    if (readBytes > 0)
                    {
                        receiveBuffer[readBytes] = 0;
                        notifyDataReceive(receiveBuffer);
                        continue;
                    }
                    else if (readBytes < 0)
                    {
                        notifyEvent(Event.DISCONNECTED);
                        return;
                    }

                    // A read of 0 waits 10 ms; an interrupt during the sleep ends the thread
                    // through the catch below.
                    sleep(10);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
    }

    // Connection thread
    private class ConnectThread extends Thread
    {
        public void run()
        {
            try
            {
                SocketAddress addr = new InetSocketAddress(_ip, _port);
                _socket.connect(addr, _connectionTimeOut);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                notifyEvent(Event.CONNECTION_FAILED);
                return;
            }

            // If disconnect() interrupted this thread while it was connecting, no streams are
            // created and no event is sent.
            if (!Thread.currentThread().isInterrupted())
            {
                try
                {
                    _streamReader = new InputStreamReader(_socket.getInputStream());
                    _streamWriter = new OutputStreamWriter(_socket.getOutputStream());
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // Closes the freshly connected socket before reporting the failure.
                    close();
                    notifyEvent(Event.CONNECTION_FAILED);
                    return;
                }

                notifyEvent(Event.CONNECTION_SUCCEEDED);
                // Cleared before the listener starts so a later disconnect() does not try to
                // interrupt this finished thread.
                _connectThread = null;
                startReceiveThread();
            }
        }
    }
}
