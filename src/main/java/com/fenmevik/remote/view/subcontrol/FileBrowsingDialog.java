/*
 * Shows a dialog that browses folders on the paired PC and hands the chosen file path to a
 * listener. onCreate opens its own socket to the pairing server's address on a background thread,
 * sends the protocol header and asks for a listing. Each tap on a drive, a folder or the up button
 * sends another XML request with the new path. A receive thread gathers reply bytes until a read
 * times out, then passes the text to XMLParser. The parse result comes back through
 * _fileListFinishHandler, which refills the list shared with FileListAdapter and updates the
 * header label, and dismissing the dialog stops that thread and closes the socket.
 */
package com.fenmevik.remote.view.subcontrol;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.module.PCInfoItem;
import com.fenmevik.remote.module.parser.FileListParserHandler;
import com.fenmevik.remote.module.parser.RemoteFileEntry;
import com.fenmevik.remote.module.parser.XMLParser;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.util.GTDebugHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class FileBrowsingDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {	
	public interface FileSelectListener {
		public void onSelectFile(FileBrowsingDialog dialog, String fileName);
	}
	
	private final String BROWSING_LAST_FOLDER		= ".";
	
	/**
	 * Entries shown in the list. The same ArrayList object is handed to FileListAdapter, so it is
	 * cleared and refilled in place rather than replaced.
	 */
	private ArrayList<RemoteFileEntry> _fileItems	= null;
	
	protected View _fileListHeader					= null;
	
	protected ListView _fileListView				= null;
	
	protected TextView _rootFolderTextView			= null;
	
	private FileSelectListener _fileSelectListener	= null;
	private FileListAdapter _fileListAdapter		= null;
	
	private RemoteCommand.GomApp _targetApp						= RemoteCommand.GomApp.GOMPLAYER;
	/**
	 * Type given to entries the server reports as plain File. The constructor sets it from the
	 * target app: audio for GOMAUDIO, PPT for POWERPOINT, and video otherwise.
	 */
	private RemoteFileEntry.FileType _defaultFileType				= RemoteFileEntry.FileType.VideoFile;
	
	/**
	 * Folder last reported by the server. It prefixes folder requests and selected file paths, and
	 * getUpperFolderPath splits it.
	 */
	private String _rootFolder						= "";
	
	/**
	 * Receives the parse result, with the XMLParser in msg.obj. As a Handler created in a field
	 * initializer, it runs on the looper of the thread that constructs the dialog.
	 */
	private Handler _fileListFinishHandler = new Handler() {
        public void handleMessage(Message msg) {
        	XMLParser parser = (XMLParser)msg.obj;
        	if(XMLParser.ParserError.ok == parser.getError()) {
        		FileListParserHandler parserHandler = (FileListParserHandler)parser.getParserHandler();
        		// Any error code other than "0" leaves the list and the root label unchanged.
        		if(parserHandler.getErrorCode().equals("0") == false) {
        			return;
        		}
        		
        		_rootFolder = parserHandler.getRootFolder();
        		_rootFolderTextView.setText(_rootFolder);
        		    		
    			// Copies are made so that generic File entries take _defaultFileType. For example,
    			// with GOMAUDIO a File named a.mp3 becomes an AudioFile row, while Drive and
    			// Folder entries keep their type.
    			_fileItems.clear();
    			ArrayList<RemoteFileEntry> newFileItems = parserHandler.getParsedItems();
    			for(int i = 0; i < newFileItems.size(); i ++) {
    				RemoteFileEntry entry = newFileItems.get(i);
    				if(RemoteFileEntry.FileType.File == entry.fileType) {
    					_fileItems.add(new RemoteFileEntry(_defaultFileType, entry.fileName));
    				} else {
    					_fileItems.add(new RemoteFileEntry(entry.fileType, entry.fileName));    					
    				}
    			}
        		
        		_fileListAdapter.notifyDataSetChanged();
        		// Scrolls back to the top, including the header, for the new folder.
        		_fileListView.setSelectionFromTop(0, 0);
        	}
        }
    };
	
	public FileBrowsingDialog(Context context, RemoteCommand.GomApp targetApp) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.7f; // dim
		getWindow().setAttributes(lp);
		setContentView(R.layout.dialog_file_browsing);		
		
		Button closeButton = (Button)findViewById(R.id.buttonClose);
		closeButton.setOnClickListener(this);
		
		Button upButton = (Button)findViewById(R.id.buttonUp);
		upButton.setOnClickListener(this);
		
		_fileItems = new ArrayList<RemoteFileEntry>();
        
        // With no pairing connection, the list starts with two fixed entries.
        if(PCInfoItem.ConnectionType.NONE == PairingController.getInstance().getRemoteCommunicator().getConnectionType()) {
        	_fileItems.add(new RemoteFileEntry(RemoteFileEntry.FileType.Folder, "FOLDER1"));
        	_fileItems.add(new RemoteFileEntry(RemoteFileEntry.FileType.VideoFile, "FILE1"));
        }
                
		// The header row carries the root folder label and takes list position 0, which
		// onItemClick subtracts.
		_fileListHeader = getLayoutInflater().inflate(R.layout.list_header_file_browsing, null, false);
		_rootFolderTextView = (TextView)_fileListHeader.findViewById(R.id.textViewRootFolder);
		
        _fileListAdapter = new FileListAdapter(getContext(), R.layout.list_item_file, _fileItems);
        _fileListView = (ListView)findViewById(R.id.listViewFile);
        _fileListView.addHeaderView(_fileListHeader);
        _fileListView.setAdapter(_fileListAdapter);
        _fileListView.setOnItemClickListener(this);
        
        _rootFolderTextView.setText("ROOT FOLDER");
        
		// Title and default file type follow the target app. GOMPLAYER and any other value keep
		// the GOMPLAYER title and the video type.
		_targetApp = targetApp;
		
		String title = context.getResources().getString(R.string.GOMPLAYER);		
		
		switch(_targetApp) {
        	case GOMPLAYER:
        		break;
        	case GOMAUDIO:
        		title = context.getResources().getString(R.string.GOMAUDIO);
        		_defaultFileType = RemoteFileEntry.FileType.AudioFile;
        		break;
        	case POWERPOINT:
        		title = context.getResources().getString(R.string.POWERPOINT);
        		_defaultFileType = RemoteFileEntry.FileType.PPTFile;
        		break;
        	default:
        		break;			
		}
		setTitle(title);
	}
	
	public void setFileSelectListener(FileSelectListener listener) {
		_fileSelectListener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// The four-byte "BROW" header must go out before the first request. The first listing asks
		// for ".", the server's last folder. The socket is opened off the UI thread.
		new Thread() {
			public void run() {
				if(connect()) {
					sendProtocolHeader();			
					requestFileListAtPath(BROWSING_LAST_FOLDER);
				}
			}
		}.start();
	}

	@Override
	public void dismiss() {
		// The BROW connection lives as long as the dialog.
		if(isConnected()) {
			close();
		}
		super.dismiss();
	}
	
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.buttonClose) {
			dismiss();
		}
		
		if(view.getId() == R.id.buttonUp) {
			moveToUpperFolder();
		}
	}
	
	/**
	 * Writes the title into the layout's own text view, because the constructor removes the window
	 * title bar. The call does nothing if the layout lacks that view.
	 */
	@Override
	public void setTitle(CharSequence title) {
		TextView titleTextView = (TextView)findViewById(R.id.textViewTitle);
		if(titleTextView != null) {
			titleTextView.setText(title);
		}
	}
	
	/**
	 * Drops the last backslash-separated part of _rootFolder and keeps a trailing backslash.
	 * "C:\Movies\Clips\" splits into C:, Movies and Clips (split drops the trailing empty part),
	 * giving "C:\Movies\". "C:\" has one part and gives an empty string.
	 */
	protected String getUpperFolderPath() {
		String[] folders = _rootFolder.split("\\\\");
		String upperFolderPath = "";
		
		if(folders.length <= 1) {
			upperFolderPath = "";
		} else {			
			//Cut last folder
			for(int i = 0; i < (folders.length-1); i ++) {
				upperFolderPath += folders[i];
				upperFolderPath += "\\";				
			}
		}
		
		return upperFolderPath;
	}
	
	protected void moveToUpperFolder() {
		String upperFolderPath = getUpperFolderPath();
		requestFileListAtPath(upperFolderPath);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// position 0 is the list header, which opens nothing
		int pos = position - 1;
		if(pos < 0) return;
		RemoteFileEntry fileEntry = _fileItems.get(pos);
		
		if(RemoteFileEntry.FileType.Drive == fileEntry.fileType) {
			// A drive entry's name is used as the whole path.
			String newFolderPath = fileEntry.fileName;
			requestFileListAtPath(newFolderPath);
		} else if(RemoteFileEntry.FileType.Folder == fileEntry.fileType) {
			// Entering a folder appends its name and a backslash: root "C:\Movies\" and name
			// "Clips" give "C:\Movies\Clips\".
			String newFolderPath = String.format("%s%s\\", _rootFolder, fileEntry.fileName);
			
			if(fileEntry.fileName.equals("..")) {
				//Cut last folder
				newFolderPath = getUpperFolderPath();
			}
			
			requestFileListAtPath(newFolderPath);
		} else if((RemoteFileEntry.FileType.File == fileEntry.fileType)			|| 
					(RemoteFileEntry.FileType.VideoFile == fileEntry.fileType) 	||
					(RemoteFileEntry.FileType.AudioFile == fileEntry.fileType)	||
					(RemoteFileEntry.FileType.PPTFile == fileEntry.fileType)) {
			
			// The listener gets the full path, root plus name. It must have been set through
			// setFileSelectListener before a file is tapped.
			String selectedFileName = _rootFolder + fileEntry.fileName;
			_fileSelectListener.onSelectFile(this, selectedFileName);
		}
	}
	
	/**
	 * Runs on the receive thread. It encodes the reply as UTF-8 and starts XMLParser with
	 * _fileListFinishHandler as the target for its result. It returns true even when encoding
	 * fails.
	 */
	public boolean parsingFileList(String xmlString) {
		XMLParser parser = new XMLParser();
		InputStream fileXMLSource = null;
		try {
			fileXMLSource = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
			FileListParserHandler parserHandler = new FileListParserHandler();
			parser.parsing(fileXMLSource, _fileListFinishHandler, parserHandler);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Socket Handling
	 */
	private Socket _socket			= null;
	/**
	 * Streams of the browsing socket, set in connect and nulled in closeStream. The receive thread
	 * reads _inStream, while requests write to _outStream.
	 */
	private InputStream _inStream	= null;
	private OutputStream _outStream	= null;
	
	/**
	 * _threadStop asks the receive loop to end. _threadAlive is set by that loop while it runs and
	 * is polled by stopReceiveThread.
	 */
	protected boolean _threadStop	= false;
	protected boolean _threadAlive	= false;
	
	/**
	 * Opens a new socket to the paired server's IP and port, then starts the receive thread. It
	 * returns false when there is no pairing or when any I/O step fails.
	 */
	protected boolean connect() {
		boolean bRet = false;
        
        if(PCInfoItem.ConnectionType.NONE != PairingController.getInstance().getConnectionType()) {
        	String serverIP = PairingController.getInstance().getServerIP();
        	int serverPort = PairingController.getInstance().getServerPort();

        	try {
        		_socket = new Socket(serverIP, serverPort);
        		// A 1 ms read timeout makes read throw SocketTimeoutException as soon as no data
        		// is waiting; the receive loop treats that as the end of a response.
        		_socket.setSoTimeout(1);
			} catch (IOException e) {
				e.printStackTrace();
				_socket = null;
				return bRet;
			}

			try {
				_inStream	= _socket.getInputStream();
				_outStream	= _socket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
				close();
				return bRet;
			}

			startReceiveThread();
			
			bRet = true;
        }
		
		return bRet;
	}
	
	/**
	 * Stops the receive thread and closes the streams before the socket. It always returns true.
	 */
	protected boolean close() {
		try {
			closeStream();
			
			if(_socket != null) {
				_socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		_socket = null;
		
		return true;
	}
	
	protected void closeStream() {
		// The reader thread is asked to stop, and is waited for, before the stream it reads is
		// closed.
		stopReceiveThread();

		try {
			_inStream.close();
			_outStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		_inStream = null;
		_outStream = null;
	}
	
	protected boolean isConnected() {
		return (_socket == null) ? false : _socket.isConnected();
	}
	
	/**
	 * The result only reports whether an output stream exists. A write exception is printed and
	 * the call still returns true.
	 */
	protected boolean sendData(byte[] data, int size) {
		boolean bRet = false;
		
		if(_outStream != null) {
			try {
				_outStream.write(data, 0, size);
				_outStream.flush();
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			bRet = true;
		}
		
		return bRet;
	}
	
	protected boolean sendString(String string) {
		GTDebugHelper.DLog("[file browsing] send : " + string);
		
		// Encodes with the platform default charset.
		byte[] data = string.getBytes();
		return sendData(data, data.length);
	}
	
	protected void sendProtocolHeader() {
		String header = RemoteCommand.REMOTE_HEADER_FILE_BROWSING;
		// Sends only the first four bytes of the header's encoding.
		sendData(header.getBytes(), 4);
	}
	
	protected void requestFileListAtPath(String folderPath) {
		String xmlString = makeQueryXMLForPath(folderPath);
		sendString(xmlString);
	}
	
	protected String makeQueryXMLForPath(String folderPath) {
		// The & is escaped first so that the &lt; and &gt; added afterwards are not escaped again:
		// "A&B<" becomes "A&amp;B&lt;".
		String xmlString = String.format("%s%s%s%s%s%s",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<filelistrequest>",
				"<rootfolder>",
				folderPath.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"),
				"</rootfolder>",
				"</filelistrequest>");
		
		return xmlString;
	}
	
	protected void startReceiveThread() {
		_threadStop = false;

		Thread thread = new Thread() {
			// Bytes of the current response, grown by each read until a timeout flushes them.
			byte[] _receivedData = null;

			private void addToDataBuffer(byte[] buffer, int bytes) {
				if(_receivedData != null) {
					// Appends by copying into a new, longer array: 20 held bytes plus a 5-byte
					// read give a 25-byte buffer.
					byte[] newBuffer = new byte[_receivedData.length + bytes];
					System.arraycopy(_receivedData, 0, newBuffer, 0, _receivedData.length);
					System.arraycopy(buffer, 0, newBuffer, _receivedData.length, bytes);
					_receivedData = newBuffer;
				} else {
					_receivedData = new byte[bytes];
					System.arraycopy(buffer, 0, _receivedData, 0, bytes);					
				}
			}

			private void processReceivedData() {
				if(_receivedData != null) {
					// Leaves out the final gathered byte, decoding with the default charset: 6
					// bytes yield a string of the first 5.
					String receivedString = new String(_receivedData, 0, _receivedData.length - 1);
					parsingFileList(receivedString);
					_receivedData = null;
					GTDebugHelper.DLog("[file browsing] receive : " + receivedString);
				}
			}

			@Override
			public void run() {
				_threadAlive = true;
				// One byte larger than the 10000-byte read limit, so writing a zero at index bytes
				// never goes out of range.
				byte[] buffer = new byte[10001];
				while(!_threadStop) {
					try {
						int bytes = _inStream.read(buffer, 0, 10000);
						if(bytes > 0) {
							buffer[bytes] = 0x00;
							addToDataBuffer(buffer, bytes);
						}
						// End of stream (-1) ends the loop. Other exceptions are printed and
						// reading continues.
						if(bytes < 0) break;
						sleep(10);
					} catch(SocketTimeoutException e) {
						// a read timeout marks the end of a response
						processReceivedData();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				_threadAlive = false;
			}
		};
		thread.start();
	}
	
	/**
	 * Returns true at once if no loop is running. Otherwise it sets the stop flag and checks up to
	 * 200 times at 50 ms intervals, about 10 s, for the loop to clear _threadAlive, returning
	 * false if it is still running after that.
	 */
	protected boolean stopReceiveThread() {
		boolean bRet = true;
		
		if(_threadAlive) {
			_threadStop = true;

			int count = 0;
			while(count < 200) {
				if(_threadAlive == false) {
					break;
				}
				try {
					Thread.sleep(50);
				} catch(Exception e) {
					e.printStackTrace();
				}

				count ++;
			}

			if(count == 200)
				bRet = false;
		}
		
		return bRet;
	}
}
