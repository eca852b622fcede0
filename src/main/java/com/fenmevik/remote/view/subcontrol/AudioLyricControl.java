/*
 * Mirrors a paired remote player's playback: shows its album art and a synchronized lyric list
 * that follows the play position. Commands arrive through pairingEventListener and are routed by
 * onCommandReceived. A STATE command records the file, state and times, and when the file changes
 * it requests album art and clears the lyrics. An ALBUMART command downloads and decodes the
 * image, and a LYRICSYNC command runs DownloadSyncLyricTask, whose parse result reaches
 * finishHandlerForSyncLyric. The listener is only registered between onCreateView and
 * onDestroyView, and _syncLyricManager is shared by the command handlers and the list adapter.
 */
package com.fenmevik.remote.view.subcontrol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.module.SyncLyricManager;
import com.fenmevik.remote.module.downloader.BinaryDownloader;
import com.fenmevik.remote.module.parser.SyncLyricParserHandler;
import com.fenmevik.remote.module.parser.XMLParser;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.remote.view.controller.SyncLyricListAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class AudioLyricControl extends Fragment {
	
	/**
	 * Resolved in onCreate from the "target" argument; stays null when no arguments were set, and
	 * is sent along with the ALBUMART request whenever a new file starts.
	 */
	private RemoteCommand.GomApp _targetApp = null;
	
	/**
	 * These four fields are overwritten on every STATE command; _playFileName starts null, so the
	 * first STATE command always counts as a new file.
	 */
	protected String _playFileName;
	protected RemoteCommand.PlayState _currPlayState;
	protected int _totalPlayTime;
	protected int _currPlayTime;
	
	/**
	 * True while the lyric list is faded out; toggleLyricView flips it after starting each fade.
	 */
	private	boolean		_lyricHidden = false;
	
	/**
	 * Created in onCreate, before onCreateView builds the adapter over its list; each later clear
	 * or clone of the manager is followed by notifyDataSetChanged so the list redraws.
	 */
	private SyncLyricManager	_syncLyricManager = null;
	private	SyncLyricListAdapter	_lyricListAdapter = null;	

	/**
	 * The command name is appended to this prefix to form the POST URL used by
	 * DownloadSyncLyricTask.
	 */
	final String		LYRICS_SERVER_CGI = "http://songtext.example/cgi-bin/lyrics.cgi?cmd=";	
	final String		FIND_LYRICS_COMMAND = "find_get_lyrics";
	
	final int CLICK_THRESHOLD_TIME = 100;
	
	final int FILETRANSFER_ALBUMART = 1;
	final int FILETRANSFER_SYNCLYRIC = 2;
	
	/**
	 * The target is stored as a string in the argument bundle so onCreate can rebuild it with
	 * getAppByString, including when the system re-creates the fragment from its arguments.
	 */
	public static AudioLyricControl create( RemoteCommand.GomApp target ) {
		AudioLyricControl f = new AudioLyricControl();

		Bundle args = new Bundle();
		args.putString( "target", target.getString() );
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Bundle b = getArguments();
        if( b != null )
        {       
        	String   target  = b.getString( "target" );
            this._targetApp = RemoteCommand.GomApp.getAppByString(target);
        }
		
        _syncLyricManager = new SyncLyricManager();
	}
	
	/**
	 * Fills the manager with 20 entries at times 0, 1000, ..., 19000 labelled Lyric0 to Lyric19.
	 */
	void addDummyLyric()
	{
		for( int i = 0 ; i < 20 ; ++i )
		{
			_syncLyricManager.addLyric(1000*i, String.format("Lyric%d", i));
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.audio_lyric_control_view, container, false );
		View lyricLayout = contentView.findViewById(R.id.layoutLyric);
		
		ListView lyricListView = (ListView)contentView.findViewById(R.id.listViewSyncLyric);
		_lyricListAdapter = new SyncLyricListAdapter( getActivity(), R.layout.list_item_sync_lyric, _syncLyricManager.getLyricList() );
		
		lyricListView.setAdapter(_lyricListAdapter);
		lyricLayout.setOnClickListener(lyricViewClickListener);
		
		// Registered here and removed in onDestroyView, so commands are only handled while the
		// view and adapter exist.
		PairingController.getInstance().registerEventListener( pairingEventListener );
		
        return contentView;
	}

	@Override
	public void onDestroyView() {
		PairingController.getInstance().unregisterEventListener( pairingEventListener );
		
		super.onDestroyView();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Receives the bitmap decoded in the download callback and applies it through this handler's
	 * looper rather than inside the callback itself.
	 */
	private Handler albumImageHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		Bitmap bitmap = (Bitmap)msg.obj;
    		setAlbumImage(bitmap);
    	}
    };
	
	private BinaryDownloader.OnDownloadCompleteListener completeListener = new BinaryDownloader.OnDownloadCompleteListener() {
		@Override
		public void onComplete(BinaryDownloader downloader) {
			// BitmapFactory returns null for data it cannot decode, which then clears the album
			// image.
			Bitmap downloadBitmap = BitmapFactory.decodeStream( downloader.getDownloadInputStream() );
			Message msg = albumImageHandler.obtainMessage();
			msg.obj = downloadBitmap;
			albumImageHandler.sendMessage( msg );
		}

		@Override
		public void onFail(BinaryDownloader downloader) {
		}
	};	
	
	/**
	 * Looks the ImageView up through the activity and does nothing when the fragment is detached;
	 * a null bitmap clears the image.
	 */
	protected void setAlbumImage( Bitmap bitmap )
	{
		FragmentActivity activity = getActivity();
		if( activity != null )
		{
			ImageView imageView = (ImageView)activity.findViewById(R.id.imageViewAlbum);
			imageView.setImageBitmap(bitmap);
		}
	}	
	
	protected int _currLyricIndex;
	
	protected boolean setCurrLyricIndex( int currLyricIndex, boolean updatePosition )
	{
		final ListView lyricListView = getLyricListView();
		
		_currLyricIndex = currLyricIndex;
		
		if( updatePosition )
		{
			lyricListView.post(new Runnable() {
				
				@Override
				public void run() {
					_lyricListAdapter.notifyDataSetChanged();
					_lyricListAdapter.setSelected(_currLyricIndex);
					lyricListView.setSelectionFromTop(_currLyricIndex, 100);
				}
			});
		}

		return true;
	}
	
	/**
	 * Requires the fragment to be attached, since getActivity() is dereferenced directly.
	 */
	protected ListView getLyricListView()
	{
		return (ListView)getActivity().findViewById(R.id.listViewSyncLyric);
	}
	
	/**
	 * fileName must not be null; a null _playFileName compares unequal, so it reports a new file.
	 */
	protected boolean isNewFile( String fileName )
	{
		return !fileName.equals(_playFileName);
	}	
	
	DownloadSyncLyricTask task;

	// file download
	
	protected boolean downloadFile( String fileName, int fileTransferId )
	{
		String serverIP = PairingController.getInstance().getRemoteCommunicator().getServerIP();
		int servPort = PairingController.getInstance().getRemoteCommunicator().getServerPort();
		
		BinaryDownloader downloader = new BinaryDownloader( serverIP, servPort );
		downloader.startDownload( completeListener, fileName);
		return false;
	}	

	/**
	 * Parameters are, in order: file name, play state, total time and current time; non-numeric
	 * times make parseInt throw NumberFormatException.
	 */
	protected void onRemoteCommandState( RemoteCommand remoteCommand )
	{
		String		fileName = remoteCommand.getParam(0);
		String		currStateString = remoteCommand.getParam(1);
		String		totalTimeString = remoteCommand.getParam(2);
		String		currTimeString = remoteCommand.getParam(3);
		
		RemoteCommand.PlayState currState = RemoteCommand.PlayState.playStateOf(currStateString);
		int		totalTime = Integer.parseInt(totalTimeString);
		int		currTime = Integer.parseInt(currTimeString);

		// On a track change the old art and lyrics are dropped at once and new art is requested,
		// so nothing from the previous file stays on screen.
		if( isNewFile(fileName) )
		{
	    	sendCommand(RemoteCommand.Command.ALBUMART, this._targetApp );
	    	setAlbumImage( null );
	    	_syncLyricManager.clear();
	    	if( _lyricListAdapter != null )
	    		_lyricListAdapter.notifyDataSetChanged();
		}
		
		_playFileName = fileName;
		_currPlayState = currState;
		_totalPlayTime = totalTime;
		_currPlayTime = currTime;

		// The current time is scaled by 1000 for the lookup; for example, currTime 12 searches at
		// 12000, and the list only scrolls when the resulting index differs from the stored one.
		int currLyricIndex = _syncLyricManager.getLyricIndexWithTime( currTime * 1000 );
		if( _currLyricIndex != currLyricIndex ) 
			setCurrLyricIndex( currLyricIndex, true );
	}	

	protected void onRemoteCommandAlbumArt(RemoteCommand remoteCommand)
	{
		String albumartFileName = remoteCommand.getParam(0);
		if( downloadFile( albumartFileName, FILETRANSFER_ALBUMART ) )
		{
		}
	}	
	
	
	protected void onRemoteCommandLyricSync( RemoteCommand remoteCommand )
	{
		// A still-running earlier lookup is cancelled with interruption; its isCancelled check
		// before parsing stops it from overwriting the newer result.
		if( task != null && task.getStatus() == AsyncTask.Status.RUNNING ) {
			task.cancel(true);
		}
		
		task = new DownloadSyncLyricTask( remoteCommand, this.finishHandlerForSyncLyric );
	    // From API 11 the task is put on the thread pool so it is not queued behind other
	    // AsyncTasks on the default serial executor.
	    if( Build.VERSION.SDK_INT >= 11 )
	    	task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	    else
	    	task.execute();
	}
	
	PairingController.OnEventListener pairingEventListener = new PairingController.OnEventListener() {
		
		@Override
		public void onEvent(PairingController.Event evt, Object param) {
			if( PairingController.Event.COMMAND_RECEIVED == evt )
				onCommandReceived((RemoteCommand) param);
		}
	};
	
	/**
	 * Expects msg.obj to be the XMLParser used by the task; results that arrive after the fragment
	 * is removed are dropped.
	 */
	private Handler finishHandlerForSyncLyric = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if( isAdded() == false )
				return ;
			
			XMLParser parser = (XMLParser) msg.obj;
			
			if (parser.getError() == XMLParser.ParserError.ok) 
			{
				SyncLyricParserHandler parserHandler = (SyncLyricParserHandler) parser.getParserHandler();
				_syncLyricManager.clone( parserHandler.getSyncEntries() );
			} else {	/* error */
				_syncLyricManager.clear();
			}
			
			// Resetting to -1 without scrolling makes the next STATE command see a changed index
			// and scroll to the right line of the new lyrics.
			setCurrLyricIndex( -1, false );
			_lyricListAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Commands other than STATE, ALBUMART and LYRICSYNC are ignored.
	 */
	protected void onCommandReceived( RemoteCommand remoteCommand )
	{
		switch( remoteCommand.runCommand )
		{
			case STATE:
				this.onRemoteCommandState( remoteCommand );
				break;
		    case ALBUMART:
		    	this.onRemoteCommandAlbumArt( remoteCommand );
		    	break;
		    case LYRICSYNC:
		    	this.onRemoteCommandLyricSync( remoteCommand);
		    	break;
		}
	}
	
	protected void sendCommand( RemoteCommand.Command command, RemoteCommand.GomApp app )
	{
		PairingController.getInstance().sendCommandWithTargetApp(command, app );
	}	
	
	protected void sendRemoteCommand( RemoteCommand remoteCommand )
	{
		PairingController.getInstance().sendRemoteCommand(remoteCommand);
	}

	static class TextHelper
	{
		/**
		 * Decodes the stream as euc-kr and appends "\n" after every line, including the last; any
		 * exception during reading returns an empty string, because text is only assigned after
		 * the loop ends.
		 */
		public static String GetText( InputStream in )
		{
			//함수 인자인 InputStream in은 예외가 발생했을 때 대응하기 위해
			//close 처리를 해줘야 한다.
			String text = "";
	 
			try
			{
				BufferedReader reader = new BufferedReader( new InputStreamReader(in, "euc-kr"));
				StringBuilder  sb = new StringBuilder();
				String line = null;
	 
				while ( (line = reader.readLine()) != null ) 
				{
					sb.append( line + "\n" );
				}
 
				text = sb.toString();
			}
			catch ( Exception e )
			{ }
			finally
			{
				try{ in.close(); }catch ( Exception e2 ) {;}
			}
	 
			return text;
		}
 
		/**
		 * Any failure in getting the entity or its content also yields an empty string.
		 */
		public static String GetText( HttpResponse response )
		{
			String text = "";
 
			try
			{
				text = TextHelper.GetText( response.getEntity().getContent() );
			}
			catch ( Exception e )
			{ }
	 
			return text;
		}
	}		
	
	/**
	 * Builds a UTF-8 form-encoded POST that carries the hkey, file_key and sub_key fields.
	 */
	HttpPost getPost( String url, String hKey, String fileKey, String fileName, String strKey, String strAlbum, String strY, String subKey ) throws UnsupportedEncodingException{
	    HttpPost post = new HttpPost( url );
	    
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    nameValuePairs.add(new BasicNameValuePair("hkey", hKey ) );
	    nameValuePairs.add(new BasicNameValuePair("file_key", fileKey ) );
	    nameValuePairs.add(new BasicNameValuePair("sub_key", subKey ) );
	    
	    UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
	    post.setEntity(formEntity);
	    
	    return post;
	}	
	

	/**
	 * Performs the HTTP lookup and parsing off the main thread; the parser is given the handler
	 * passed in here to report its result.
	 */
	class DownloadSyncLyricTask extends AsyncTask<Void,Void,Void>
	{
		RemoteCommand	command;
		Handler			handler;
		
		DownloadSyncLyricTask( RemoteCommand command, Handler handler )
		{
			this.command = command;
			this.handler = handler;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// LYRICSYNC parameters by position: 0 hkey, 1 file key, 2 file name, 3 to 5 further
			// track fields, 6 sub key.
			String file_key = command.getParam(1);
			String fileName = command.getParam(2);
			String strKey = command.getParam(3);
			String strAlbum = command.getParam(4);
			String strY = command.getParam(5);
			String hKey = command.getParam(0);
			String subKey = command.getParam(6);
	 
			XMLParser parser = new XMLParser();
			SyncLyricParserHandler parserHandler = new SyncLyricParserHandler();

			InputStream inputStream = null;
			
			String url = LYRICS_SERVER_CGI + FIND_LYRICS_COMMAND ;
			HttpPost post;
			try {
				post = getPost(url, hKey, file_key, fileName, strKey, strAlbum, strY, subKey );
			}
			catch(UnsupportedEncodingException ex)
			{
				ex.printStackTrace();
				return null;
			}
			
			try {
			    DefaultHttpClient client = new DefaultHttpClient();
			    HttpResponse response = client.execute(post);
			    String xml = TextHelper.GetText( response );
			    // The connection manager is shut down only after GetText has read and closed the
			    // whole body.
			    client.getConnectionManager().shutdown();
	    
			    int XMLNodePosition = xml.indexOf("<?xml", 0);	// XML 의 시작 위치를 찾는다.
			    
			    if (XMLNodePosition < 0) // XML 시작 포인터가 없다면 null 반환.
				{	
					return null;
				}
		    
				// The text is cut from the XML declaration through the end of the first closing
				// lyric tag; for example, "x<?xml?><lyric>a</lyric>y" becomes
				// "<?xml?><lyric>a</lyric>". When either marker is missing the task returns
				// without parsing, so no message is sent and the list keeps its current entries.
				int lyricNodePosition = xml.indexOf("</lyric>");
				if (lyricNodePosition < 0) { return null; }
		
				else
				{    
					lyricNodePosition += "</lyric>".length();
					xml = xml.substring(XMLNodePosition, lyricNodePosition);

					xml.trim();
					// After euc-kr decoding, the text is re-encoded as UTF-8 bytes for the parser.
					inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		
				}
		    } catch (FileNotFoundException fe) {
		    	// resource is not found!
		    } catch (SocketTimeoutException e) {
		    	
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
			
			// After any of the caught exceptions, inputStream stays null and execution still
			// reaches this check and the parse call.
			if( isCancelled() )
				return null;
			parser.parsing(inputStream, handler, parserHandler );
			
			return null;
		}		
	}
	
	/**
	 * Fades the list over 350 ms, linearly, from 1 to 0 or back; setFillAfter keeps the final
	 * alpha, so a hidden list stays invisible after the animation ends.
	 */
	void toggleLyricView()
	{
		long duration = 350;
		
		float alphaStart = 1.0f;
		float alphaEnd = 0.0f;
		
		final ListView lyricListView = (ListView)getActivity().findViewById(R.id.listViewSyncLyric);
		if( _lyricHidden == true )
		{
			alphaStart = 0.0f;
			alphaEnd = 1.0f;
		}
		
		Animation alphaAnim = new AlphaAnimation( alphaStart, alphaEnd );
		alphaAnim.setDuration(duration);
		alphaAnim.setInterpolator( new LinearInterpolator() );
		alphaAnim.setFillAfter( true );
		lyricListView.startAnimation(alphaAnim);
		
		_lyricHidden = !_lyricHidden;		
	}
	
	/**
	 * Clicks anywhere on the lyric layout toggle the fade.
	 */
	View.OnClickListener lyricViewClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			toggleLyricView();
		}
	};	
}
