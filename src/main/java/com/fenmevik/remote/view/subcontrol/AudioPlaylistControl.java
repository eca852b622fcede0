/*
 * Shows the remote player's playlists as swipeable pages and keeps the highlighted song in step
 * with the player. A PLAYLIST command goes out on create and on refresh; when a PLAYLIST command
 * comes back, the file path it names is downloaded from the paired server, parsed as UTF-16 XML
 * and handed to parserHandler, which rebuilds playListViews and the pager. STATE commands carry
 * the playing list and song indexes that move the focus. Picking a song sends PLAYASONGINLIST to
 * the target app.
 */
package com.fenmevik.remote.view.subcontrol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.module.downloader.BinaryDownloader;
import com.fenmevik.remote.module.parser.PlaylistGroupParserHandler;
import com.fenmevik.remote.module.parser.XMLParser;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.PairingController.Event;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.remote.pairing.RemoteCommand.Command;
import com.fenmevik.remote.pairing.RemoteCommand.GomApp;
import com.fenmevik.remote.view.controller.PagerControl;
import com.fenmevik.remote.view.subcontrol.playlist.PlaylistEntry;
import com.fenmevik.remote.view.subcontrol.playlist.PlaylistGroup;
import com.fenmevik.remote.view.subcontrol.playlist.PlaylistSingleView;
import com.fenmevik.share.view.GTLoadingView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class AudioPlaylistControl extends Fragment{

	protected RelativeLayout rly_main = null;
	protected GTLoadingView loadingView = null;
	
	/**
	 * Restored from the "target" argument in onCreate and attached to every command this fragment
	 * sends.
	 */
	private GomApp			targetApp = null;
	
	private PagerControl 				viewPager 			= null;
	private ArrayList<PlaylistSingleView> 	playListViews 		= null;
	private BinaryDownloader 			downloader 			= null;
	private PlayListPagerAdapter 		playlistPagerAdapter 	= null;

	
	/**
	 * Only COMMAND_RECEIVED events are acted on, and param is cast to RemoteCommand without a type
	 * check.
	 */
	PairingController.OnEventListener pairingEventListener = new PairingController.OnEventListener() {
		
		@Override
		public void onEvent(Event event, Object param) {
			
			if( Event.COMMAND_RECEIVED == event ) {
				onCommandReceived( (RemoteCommand)param );
			}
		}
	};
	
	
	PlaylistSingleView.onPlaylistItemSelectedListener playlistSelectListener = new PlaylistSingleView.onPlaylistItemSelectedListener() {
		
		@Override
		public void onSelect(int listIndex, int songIndex, PlaylistEntry item) {
			
			RemoteCommand playASong = new RemoteCommand();
			playASong.setCommandString( Command.PLAYASONGINLIST.getCommandString() );

			// The list index comes first and the song index second, matching the page index each
			// PlaylistSingleView was built with.
			playASong.addIntegerParam( listIndex );
			playASong.addIntegerParam( songIndex );
			playASong.targetApp = targetApp;
			PairingController.getInstance().sendRemoteCommand( playASong );
		}
	};	
	
	/**
	 * Stores the app as its string form so it survives fragment recreation and is turned back into
	 * a GomApp in onCreate.
	 */
	public static AudioPlaylistControl create( GomApp target ) {
		
		AudioPlaylistControl f = new AudioPlaylistControl( );
		Bundle args = new Bundle();
		args.putString( "target", target.getString() );
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = getArguments();
		if( b != null ) {
			
			String target = b.getString("target");
			targetApp = GomApp.getAppByString(target);
		}
		
		// The request is sent before any view exists; its reply is handled only once onCreateView
		// has registered pairingEventListener.
		onPlaylistRefresh();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View 		v = inflater.inflate(R.layout.audio_playlist_control_view, container, false);
		
		initLoadingView( v );
		initialize( v );
		// Registration follows initialize so that viewPager and loadingView exist before any
		// received command can touch them.
		PairingController.getInstance().registerEventListener( pairingEventListener );
		
		return v;
	}
	
	protected void initLoadingView( View v ) {
		
		rly_main		= (RelativeLayout)v.findViewById(R.id.rly_playlist_content);
		
		loadingView 	= new GTLoadingView( getActivity() );
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Centres the spinner within the content layout; it starts hidden and is shown only while
		// a download is running.
		params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		loadingView.setLayoutParams(params);
		rly_main.addView(loadingView);
		loadingView.setProgressStatus( false );
	}
	
	
	@Override
	public void onDestroyView() {
		PairingController.getInstance().unregisterEventListener( pairingEventListener );
		super.onDestroyView();
	}
	
	private void initialize( View base ) {

		playListViews		= new ArrayList<PlaylistSingleView>();
		// A single placeholder page with no group, wired only to the refresh click, so the pager
		// has something to show before a playlist arrives.
		PlaylistSingleView 	playlistView = new PlaylistSingleView( getActivity(), 0, null );
		playlistView.setPerformClickListener( clickListener );
		playListViews.add( playlistView );
		playlistPagerAdapter = new PlayListPagerAdapter();
		
		viewPager = (PagerControl)base.findViewById(R.id.pager_playlist);
		viewPager.setAdapter( playlistPagerAdapter );
	}
	
	protected void onCommandReceived( RemoteCommand remoteCommand ) {
		// Commands other than PLAYLIST and STATE are ignored.
		switch( remoteCommand.runCommand ) {
		case PLAYLIST 	: 
			showToastMessage( "재생목록 다운 이벤트 들어옴. 2" );
			downloadPlaylist( remoteCommand.getParam(0) ); 
			break;
		case STATE		: onRemoteCommandState( remoteCommand );		break;
		}
	}
	
	
	protected void sendCommand( Command command ) {
		PairingController.getInstance().sendCommandWithTargetApp( command, targetApp );
	}	
	
	protected void downloadPlaylist( String filePath ) {
		
		String serverIP 	= PairingController.getInstance().getServerIP();
		int serverPort 		= PairingController.getInstance().getServerPort();

		// A new downloader replaces the field on each request; the server address is read from the
		// pairing session at call time.
		downloader = new BinaryDownloader(serverIP, serverPort );
		downloader.startDownload( playlistDownloadCompleteListener, filePath );

		loadingView.setProgressStatus( true );
	}
	
	private BinaryDownloader.OnDownloadCompleteListener playlistDownloadCompleteListener = new BinaryDownloader.OnDownloadCompleteListener() {
		
		@Override
		public void onComplete(BinaryDownloader downloader) {
			showToastMessage( "재생목록 다운로드 완료 3" );
			ByteArrayInputStream playlistData = downloader.getDownloadInputStream();
			XMLParser 					parser 		= new XMLParser();
			PlaylistGroupParserHandler 	listParser 	= new PlaylistGroupParserHandler();
			// Parsing reports back through parserHandler, which receives the XMLParser as msg.obj.
			parser.parsing( playlistData, "UTF-16", parserHandler, listParser );
		}

		@Override
		public void onFail(BinaryDownloader downloader) {
			
			showToastMessage( "재생목록 다운로드 에러 5" );
			// On failure the page list is left as it was and only the spinner is hidden.
			loadingView.setProgressStatus( false );
		}
	};	
	
	/**
	 * Built at field initialisation, so it runs messages on the looper of the thread that created
	 * the fragment.
	 */
	private Handler parserHandler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			XMLParser parser = (XMLParser)msg.obj;
			if( parser.getError() == XMLParser.ParserError.ok ) {
				showToastMessage( "재생목록 출력 4" );
				
				// Emptying the list and notifying first lets the pager drop the old pages before
				// new ones are added.
				if( playListViews != null ) {
					playListViews.clear();
					playlistPagerAdapter.notifyDataSetChanged();
				}
				
				// Resetting the adapter makes the pager re-query pages from position zero.
				viewPager.setAdapter( playlistPagerAdapter );
				
				PlaylistGroupParserHandler handler 	= (PlaylistGroupParserHandler)parser.getParserHandler();
				ArrayList<PlaylistGroup> list 		= handler.getPlaylistGroup();
				// Each group's position in the parsed list becomes its page index and the
				// listIndex sent when a song is picked.
				for( int i = 0; i < list.size(); i++ ) {
					PlaylistSingleView playlistView = new PlaylistSingleView( getActivity(), i, list.get(i) );
					playlistView.setOnItemSelectListener( playlistSelectListener );
					playlistView.setPerformClickListener( clickListener );
					playListViews.add( playlistView );
				}
				playlistPagerAdapter.notifyDataSetChanged();
				viewPager.invalidate();
				// Re-applies the last known playing position to the new pages, since the STATE
				// that set it may have arrived before the playlist.
				changeFocusToCurrSong();
				
			} else {
				
				showToastMessage( "재생목록 파싱 에러 6" + parser.getError().toString() );
			}
			
			// Runs for both a good and a failed parse so the spinner never stays on after a
			// result.
			loadingView.setProgressStatus( false );
		};
	};	
	
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch( v.getId() ) {
			case R.id.bt_playlist_refresh : onPlaylistRefresh(); break;
			}
		}
	};
	
	/**
	 * Pages come straight from playListViews, so that list must be changed only together with a
	 * notifyDataSetChanged call.
	 */
	public class PlayListPagerAdapter extends PagerAdapter {
	 
	    /**
	     * Keyed by position modulo 3, so it holds at most three views; position 4, for example,
	     * takes key 1 and replaces position 1's entry.
	     */
	    SparseArray<PlaylistSingleView> views = new SparseArray<PlaylistSingleView>();

	    // 페이지 리턴
	    @Override
	    public Object instantiateItem(View pager, int position) {
	    	PlaylistSingleView currentView = playListViews.get( position );
	    	currentView.onUpdateFinish();
	        if (currentView != null) 
	            ((ViewPager)pager).addView(currentView, 0);
	        // The view was added at index 0 so later pages sit below earlier ones in the pager's
	        // child order.
	        views.put(position % 3, currentView); 
	        return currentView;    
	    }
	    
	    @Override 
	    public void finishUpdate(View arg0) {} 
	 
	    @Override 
	    public int getCount() { 
	        return playListViews != null ? playListViews.size() : 0;  
	    }
	    
	    @Override 
	    public void notifyDataSetChanged() {
	    	// Calls onUpdateFinish on each tracked page before the pager re-queries the adapter.
	    	for( int i = 0; i < views.size(); i++ ) {
	    		int key = views.keyAt(i);
	    		PlaylistSingleView view = views.get(key);
	    		view.onUpdateFinish();
	    	}
	    		
	    	super.notifyDataSetChanged(); 
	    }
	    @Override
	    public boolean isViewFromObject(View view, Object obj) {
	    	
	        // Each page object is its own view, so identity is enough to match them.
	        return view == obj;
	    }
	 
	    /**
	     * Nothing is saved or restored; pages are rebuilt from the next playlist download.
	     */
	    @Override public void restoreState(Parcelable arg0, ClassLoader arg1) {}
	    @Override public Parcelable saveState() { return null; }
	    @Override public void startUpdate(View arg0) {}
	    @Override
	    public void destroyItem(View pager, int position, Object view) {
	    	((ViewPager)pager).removeView((View)view);
	    }

	}
	
	/**
	 * Last focused list and song; -1 means nothing has been focused yet.
	 */
	private int _currPlayListIndex = -1;
	private int _currSongIndex = -1;

	protected void onRemoteCommandState( RemoteCommand remoteCommand ) {

		// Parameters 4 and 5 of a STATE command hold the list and song indexes; both must be
		// present, and a non-numeric value makes parseInt throw.
		String currPlayListIndex = remoteCommand.getParam( 4 );
		String currSongIndex = remoteCommand.getParam( 5 );
		
		if( currPlayListIndex != null && currSongIndex != null ) {
			
			int listIndex = Integer.parseInt( currPlayListIndex );
			int songIndex = Integer.parseInt( currSongIndex );
			
			// Repeated STATE messages for the same song skip the refocus; cached (0,3) with
			// incoming (0,3) does nothing, while (1,0) moves focus.
			boolean isDifferent = (_currPlayListIndex != listIndex) || (_currSongIndex != songIndex);
			if( isDifferent ) {
				changeFocusToCurrSong( listIndex, songIndex );
			}
		}
		
	}
	
	protected void changeFocusToCurrSong( int listIndex, int songIndex ) {

		if( playListViews != null ) {
			// Only the page whose index equals listIndex highlights songIndex; every other page
			// gets -1.
			for( int i = 0 ; i < playListViews.size(); i ++) {
				PlaylistSingleView layoutView = playListViews.get(i);
				if( listIndex == i ) {
					layoutView.onSelectPlayListItem( songIndex );
				} else {
					layoutView.onSelectPlayListItem( -1 );
				}
				
			}
			// The cache is updated only when pages exist, so a STATE before the first playlist is
			// applied later by the no-argument overload.
			viewPager.setSelectedPage( listIndex );
			_currPlayListIndex = listIndex;
			_currSongIndex = songIndex;
		}
	}
	
	protected void changeFocusToCurrSong() {
		changeFocusToCurrSong( _currPlayListIndex, _currSongIndex );
	}
	
	private void onPlaylistRefresh() {
		sendCommand( Command.PLAYLIST );		
		showToastMessage( "재생목록 요청 1" );
	}
	
	// Toast output is disabled.
	private void showToastMessage( String msg ) {
	}
}
