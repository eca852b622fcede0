/*
 * Fetches one file from a PC over TCP on a worker thread and reports the outcome on the thread
 * that created the downloader. DownloadRunner connects and sends the request as command, 4-byte
 * length and UTF-8 path. It reads an 8-byte size header and then that many bytes into
 * recvInputStream, then closes the socket. The final socket_error code goes to
 * completeSendHandler, which calls onComplete only for OK and onFail otherwise. Every send and
 * recv writes socket_error, so its last value decides the result.
 */
package com.fenmevik.remote.module.downloader;

import android.os.Handler;
import android.os.Message;

import com.fenmevik.util.GCUtil;
import com.fenmevik.util.GTDebugHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * @class BinaryDownloader 
 * @note Binary 다운로더. 파일 요청을 보낸 뒤, 앞부분에 크기 값이 담긴 이진 데이터를 소켓으로 수신한다.
 */
public class BinaryDownloader {
	/**
	 * @brief 다운로드 완료 처리
	 */	
	public interface OnDownloadCompleteListener {
		public void 	onComplete(BinaryDownloader downloader);
		public void 	onFail(BinaryDownloader downloader);
	}
	
	private final int BUFFER_SIZE = 10000;
	/**
	 * Used in milliseconds as both the connect timeout and the per-read timeout.
	 */
	private int TIMEOUT = 5000;
	protected Socket clientSocket = null;
	protected InputStream clientInputStream = null;
	protected OutputStream clientOutputStream = null;
	protected SocketError  socket_error = null;
	protected ArrayList<String> params = null;
	private  String fileName =null;
	/**
	 * @brief 생성자
	 */	
	public BinaryDownloader(String address, int port) {
		sock_addr = new InetSocketAddress(address, port);
	}
	
	public BinaryDownloader(InetAddress address, int port) {
		sock_addr = new InetSocketAddress(address, port);
	}
	
	/**
	 * @brief 내부용 파라메터 추가
	 */	
	public void addParams(String param)
	{
		if(params == null) params = new ArrayList<String>();
		params.add(param);
	}
	
	/**
	 * Returns null when no parameter was ever added; an index past the end of the list throws.
	 */
	public String getParams(int index)
	{
		String param = null;
		if(params != null)
			param = params.get(index);
		
		return param;
	}
	/**
	 * @brief 다운로드 수신
	 */	
	protected ByteArrayInputStream recvInputStream = null;
	
	/**
	 * @brief 소켓 초기화 
	 * @remark 다운로드를 위한 소켓 생성 함수
	 */	
	private boolean initSocket() {
		boolean result = false;
		try {
			if(sock_addr != null) {
				clientSocket = new Socket();
				clientSocket.setReceiveBufferSize(BUFFER_SIZE);
				clientSocket.setSendBufferSize(BUFFER_SIZE);
				clientSocket.connect(sock_addr, TIMEOUT);
				clientSocket.setSoTimeout(TIMEOUT);
				clientInputStream = clientSocket.getInputStream();
				clientOutputStream = clientSocket.getOutputStream();
				
				if(clientSocket != null && clientSocket.isConnected()) {
					result = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// DownloadRunner still calls onSend after a failed connect; with no usable output
			// stream the send fails and the listener gets onFail.
			socket_error = SocketError.CONNECTIONFAIL;
		}
		
		return result;
	}
	
	protected OnDownloadCompleteListener completeListener = null;
	protected Thread 		downloadThread = null;
	protected InetAddress 	serverAddr = null;
	protected int 			serverPort = 0;
	protected SocketAddress sock_addr = null;
	/**
	 * Stored so the caller can read it back through getUserType in its callbacks; startDownload
	 * passes 0.
	 */
	protected int			userType = 0;		// 내부에서 사용하는 동작 구분용
	
	/**
	 * @brief 다운로드 타스크 실행
	 */	
	public void startDownloadWithUserType(OnDownloadCompleteListener listener, 
											String url, int userType) {
		this.completeListener = listener;
		this.userType = userType;
		
		// Each call starts a new thread that uses this object's socket fields, so run only one
		// download per instance at a time.
		downloadThread = new Thread(null, new DownloadRunner(url), "downloader");
		downloadThread.start();
	}
	
	public void startDownload(OnDownloadCompleteListener listener, String url)
	{
		this.startDownloadWithUserType(listener, url, 0);
	}
	
	public int getUserType()
	{
		return userType;
	}
	
	/**
	 * @brief 스트림값 리턴
	 */	
	public ByteArrayInputStream getDownloadInputStream()
	{
		return recvInputStream;
	}
	
	/**
	 * @brief 에러값 리턴
	 */	
	public SocketError 	getError()
	{
		return socket_error;
	}
	
	/**
	 * @brief 소켓 정리 처리
	 * @remark 다운로드 작업이 끝나면, 소켓을 정리한다.
	 */	
	public void cleanup() {
		try {
			if(clientSocket != null && clientSocket.isConnected()) {
				if(clientInputStream != null) clientInputStream.close();
				if(clientOutputStream != null) clientOutputStream.close();
				clientSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * @brief recv 동작
	 */	
	private ByteArrayInputStream onRecv() {
		ByteArrayInputStream stream = null;
		int recvedLength = 0;
		int totalRecvLength = 0;
		int fileLength = 0;
		int try_count = 0;
		// Eight bytes are read for the size header, but only the first four form fileLength.
		byte[] byte_length = new byte[8];
		// The send's OK does not carry over: only a whole file sets OK again.
		socket_error = SocketError.NONE;

		// Makes up to five tries: a read timeout (-2) retries, while any other failure or end of
		// stream returns null. With the 5000 ms timeout the wait can reach 25 s.
		for(try_count = 0; try_count < 5; try_count++) { 
			recvedLength = recv(byte_length, 8);
			if(recvedLength > 0) {
				break;
			} else if (recvedLength == -2) {
				GTDebugHelper.DLog("[download] >>> 다운받을 사이즈가 들어오지 않아서 재시도"+try_count);
			} else {
				GTDebugHelper.DLog("[download] >>> 다운받을 사이즈가 들어오지 않아서 리턴.");
				return stream;
			}
		}
		
		if(recvedLength > 0) {
			fileLength = getLittleEndian(byte_length); 
			byte[] buf = new byte[BUFFER_SIZE];
			int length = 0;
			ByteArrayOutputStream recvData = new ByteArrayOutputStream();
			
			// Asks for at most BUFFER_SIZE per read, so fileLength 25000 requests 10000, 10000,
			// then 5000. A fileLength of 0 skips reading and still matches, giving an empty stream
			// with OK.
			do {
				if(fileLength-totalRecvLength > BUFFER_SIZE)
					length = BUFFER_SIZE;
				else
					length = fileLength-totalRecvLength;
				
				if(length > 0) {
					recvedLength = recv(buf, length);
					if(recvedLength < 0)	break;
					totalRecvLength += recvedLength;
					recvData.write(buf, 0, recvedLength);
				} else 
					break;
				
			} while(totalRecvLength < fileLength);	// 다받힐때까지..
			
			// OK is set only on an exact size match. Otherwise socket_error keeps NONE or whatever
			// the last recv stored.
			if(totalRecvLength == fileLength) { 
				socket_error = SocketError.OK; 
			}
			
			GTDebugHelper.DLog("[download] >>> 다운받아야 될 사이즈 "+fileLength);
			GTDebugHelper.DLog("[download] >>> 다운받은 사이즈 "+totalRecvLength);
			GTDebugHelper.DLog("[download] >>> 다운로드 결과 "+socket_error.toString());
			stream = new ByteArrayInputStream(recvData.toByteArray());
			
			// The received bytes are also written as text to a log file named by
			// GCUtil.splitFileName for the path, or data.txt when that name is empty.
			if(fileName!=null && (fileName.length()>0)) {
				GTDebugHelper.writeLogFile(new String(recvData.toByteArray()), fileName);
			}
			else {
				GTDebugHelper.writeLogFile(new String(recvData.toByteArray()),"data.txt");
			}
			
		} else {
			GTDebugHelper.DLog("[download] >>> 다운받을 사이즈가 들어오지 않아서 리턴.");
		}
		return stream;
	}
	
	/**
	 * @brief send 동작
	 * @remark 커멘드, 데이터 크기, 데이터 순으로 전송한다.
	 */	
	private boolean onSend(String command, String fullPath) {
		// A failed step makes the result false and skips the later steps. The length sent is the
		// UTF-8 byte count of the path, not its character count.
		boolean result = true;
		
		if(clientSocket == null) result = false;
		else {
    		boolean resultLength = false;
    		byte[] data = null;
    		
    		// 커멘드 전송
    		result = send(command.getBytes());
    		
    		// 데이터 크기 값 전송
    		try {
				data = fullPath.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    		
    		if(result && data != null) {
    			resultLength = send(intToByteOrderbyLittle(data.length));
    		} else result = false;
    		
    		// 데이터 전송
    		if(resultLength && data != null) {
    			result = send(data);
    		} else result = false;
    		
		}
		
		return result;
	}
	
	/**
	 * @brief 소켓 recv 동작
	 */	
	private int recv(byte[] data, int length) {
		// Returns the byte count of one read, -1 at end of stream or on an I/O error, or -2 on a
		// read timeout, the only code onRecv retries. Each failure also records its kind in
		// socket_error.
		int recvedLength = -1;
		
		if(clientInputStream == null) recvedLength = -1;
		else {
			try {
				recvedLength = clientInputStream.read(data); 
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				socket_error = SocketError.TIMEOUT;
				GTDebugHelper.writeLogFile(socket_error.toString());
				recvedLength = -2;
			} catch (IOException e) {
				e.printStackTrace();
				socket_error = SocketError.FILENOTFOUND; 
				GTDebugHelper.writeLogFile(socket_error.toString());
				recvedLength = -1;
			} catch (Exception e) {
				e.printStackTrace();
				socket_error = SocketError.CONNECTIONFAIL; 
				GTDebugHelper.writeLogFile(socket_error.toString());
				recvedLength = -1;
			}
		}
		
		return recvedLength;
	}
	
	/**
	 * @brief 소켓 send 동작
	 */	
	private boolean send(byte[] data) {
		// A successful write sets socket_error to OK, so after onSend it holds the result of the
		// last write.
		boolean result = false;
		
		if(clientOutputStream != null) {
			try {
				clientOutputStream.write(data);
				clientOutputStream.flush();
				result = true;
				socket_error = SocketError.OK;
				GTDebugHelper.DLog("[download ] send : "+data.toString());
			} catch (IOException e) {
				e.printStackTrace();
				socket_error = SocketError.FILENOTFOUND; 
				GTDebugHelper.writeLogFile(socket_error.toString());
			} catch(Exception e) {
				e.printStackTrace();
				socket_error = SocketError.CONNECTIONFAIL; 
				GTDebugHelper.writeLogFile(socket_error.toString());
			}
		}
		
		return result;
	}
	
	/**
	 * @class DownloadRunner 
	 * @note 다운로드 하기위한 스레드
	 */
	private class DownloadRunner implements Runnable {
		String filePath = null;
		public DownloadRunner(String path) { filePath = path; }
		@Override
		 public void run() {			
			boolean result = false;
			initSocket();
			result = onSend("FILE", filePath);
			GTDebugHelper.DLog("[download ] >>> 파일 요청 "+ filePath);
			fileName = GCUtil.splitFileName(filePath);
			if(result) {
				recvInputStream  = onRecv();
			}
			
			cleanup();
			
			// When sock_addr is null no step sets socket_error, so no message is sent and the
			// listener is never called.
			if(completeSendHandler != null && socket_error != null)
				completeSendHandler.sendEmptyMessage(socket_error.getErrorCode());
			else 
				GTDebugHelper.ELog("------ socket_error null");
		}
	};
	
	/**
	 * @brief 다운로드 완료시에 처리
	 */	
	private Handler completeSendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// send 완료 처리
			if(completeListener != null) {
				if(msg.what == SocketError.OK.getErrorCode()) {
					completeListener.onComplete(BinaryDownloader.this);
				} else {
					completeListener.onFail(BinaryDownloader.this);
				}
				
			}
			
		}	
	};
	
	/**
	 * Encodes value as four little-endian bytes: 300 becomes 2C 01 00 00 (hex).
	 */
	private byte[] intToByteOrderbyLittle(int value) {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(value);
		return buffer.array();
	}
	
	/**
	 * Reverses intToByteOrderbyLittle for the first four bytes: 10 27 00 00 (hex) gives 10000.
	 */
	private int getLittleEndian(byte[] buf) {
		int[] arr = new int[4]; 
		
		for(int k = 0; k < 4; k++) {
			int value = buf[3 - k] & 0xFF;
			arr[k] = value;
		}
	    return (arr[0] << 24) + (arr[1] << 16) + (arr[2] << 8) + (arr[3] << 0);
	}
}
