/*
 * Runs the remote control screen for the audio app: it builds five fragment tabs, shows repeat and
 * shuffle buttons, and keeps their icons in step with state reported by the remote side.
 * initialize sets the target app, position and title before calling the base initialize, then
 * sends SHUFFLE_REPEAT to request the current state. The reply arrives in
 * onRemoteCommandShuffleRepeat, which swaps the button icons. Button clicks only send SETREPEAT or
 * SETSHUFFLE and never change the icons themselves.
 */
package com.fenmevik.remote.view;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.remote.view.controller.FragmentTabItem;
import com.fenmevik.remote.view.subcontrol.AudioLyricControl;
import com.fenmevik.remote.view.subcontrol.AudioPlaylistControl;
import com.fenmevik.remote.view.subcontrol.PlayerMainControl;
import com.fenmevik.remote.view.subcontrol.SettingsControl;
import com.fenmevik.remote.view.subcontrol.TouchPadControl;

public class AudioRemoteController extends BaseRemoteControllerView {
	private ImageButton ibt_repeat = null;
	private ImageButton ibt_shuffle = null;
	private final String SHUFFLE_ON = "on";
	private final String REPEAT_SONG = "song";
	private final String REPEAT_ALL = "all";
	
	@Override
	protected void initialize() {
		// These fields are assigned before super.initialize() runs, and _appTarget is later passed
		// to every tab fragment's create call.
		_appTarget = RemoteCommand.GomApp.GOMAUDIO;
		AppPosition = 1;
		_title = getString(R.string.GOMAUDIO);
		
		super.initialize();
		
		// shuffle repeat 값 요청.
		sendCommand(RemoteCommand.Command.SHUFFLE_REPEAT);
	}
	@Override
	protected void initTab() {
		super.initTab();
		
		// If tab_fragment is null, no tabs are added and no tab change listener is registered.
		if(tab_fragment != null){
			// ********* MainContol *********//
			// main fragment 생성.
			PlayerMainControl mainFragment = PlayerMainControl.create(_appTarget);
			// main fragment 의 커스텀 버튼 클릭 이벤트.
			mainFragment.setOnCustomButtonClickListener(customButtonListener);
			
			// Fragment를 탭에 추가.
			FragmentTabItem item = new FragmentTabItem(this, getString(R.string.tab_title_main), R.drawable.ic_tab_basic, mainFragment);
			// Tabs are indexed in the order they are added, so the playlist tab added next becomes
			// index 1, which customButtonListener relies on.
			tab_fragment.addTab(item);

			// ********* Audio Playlist *********//
			Fragment playlistFragment = AudioPlaylistControl.create(_appTarget);
			item = new FragmentTabItem(this, getString(R.string.tab_title_audio_playlist), R.drawable.ic_tab_playlist, playlistFragment);
			tab_fragment.addTab(item);						
			
			// ********* TouchPad *********//
			Fragment touchPadFragment = TouchPadControl.create(_appTarget);
			item = new FragmentTabItem(this, getString(R.string.tab_title_touch), R.drawable.ic_tab_touch, touchPadFragment);
			tab_fragment.addTab(item);

			// ********* Audio SyncLyric *********//
			Fragment audioLyricFragment = AudioLyricControl.create(_appTarget);
			item = new FragmentTabItem(this, getString(R.string.tab_title_audio_synclyric), R.drawable.ic_tab_album, audioLyricFragment);
			tab_fragment.addTab(item);						
			
			// ********* settings *********//
			Fragment settingsFragment = SettingsControl.create(_appTarget);
			item = new FragmentTabItem(this, getString(R.string.tab_title_power), R.drawable.ic_tab_settings, settingsFragment);
			tab_fragment.addTab(item);	

			// Hides the shared layoutCommonControl while the settings tab is shown and restores it
			// for every other tab.
			tab_fragment.setOnTabChangeListener(new FragmentTabItem.TabChangeListener() {
				@Override
				public void onTabChanged(int lastIndex, Fragment currentFragment) {
					if(currentFragment instanceof SettingsControl) {
						findViewById(R.id.layoutCommonControl).setVisibility(View.GONE);						
					} 
					else {
						findViewById(R.id.layoutCommonControl).setVisibility(View.VISIBLE);	
					}
				}
			});
		}		
		
	}

	@Override
	protected void initPlayController() {
		super.initPlayController();
		
		// repeat
		ibt_repeat = (ImageButton) rly_main.findViewById(R.id.ibt_main_playcontrol_repeat);
		// Both buttons share audioControlClickListener, which tells them apart by view id.
		ibt_repeat.setVisibility(View.VISIBLE);
		ibt_repeat.setOnClickListener(audioControlClickListener);
		
		// shuffle
		ibt_shuffle = (ImageButton) rly_main.findViewById(R.id.ibt_main_playcontrol_shuffle);
		ibt_shuffle.setVisibility(View.VISIBLE);
		ibt_shuffle.setOnClickListener(audioControlClickListener);
	}
	
	@Override
	protected void onRemoteCommandShuffleRepeat(RemoteCommand remoteCommand) {
		// param 0: shuffle, param 1: repeat
		String repType = remoteCommand.getParam(1);
		String shuffle = remoteCommand.getParam(0);
		// resId is reused for both buttons, and each branch sets it before use.
		int resId = 0;

		// A missing parameter or an unset button leaves that icon unchanged, so a reply carrying
		// only the shuffle value still updates shuffle.
		if(ibt_repeat != null && repType != null){
			if(repType.equals(REPEAT_ALL)) {
				resId = R.drawable.list_all;
			} else if(repType.equals(REPEAT_SONG)) {
				resId = R.drawable.list_again;
			} else  {
				resId = R.drawable.list_off;
			}
			ibt_repeat.setImageResource(resId);
		}

		if(ibt_shuffle != null && shuffle != null){
			if(shuffle.equals(SHUFFLE_ON)) {
				resId = R.drawable.list_shuffle_on;
			} else  {
				resId = R.drawable.list_shuffle_off;
			}
			ibt_shuffle.setImageResource(resId);
		}
	};
	
	/**
	 * Only the main fragment's custom button reacts, and it jumps to tab index 1, the playlist.
	 */
	private View.OnClickListener customButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(tab_fragment != null){
				if(v.getId() == R.id.icbt_control_custom) {
					tab_fragment.setCurrentTab(1);	// Audio Playlist
				}
			}
		}
	};
	
	private View.OnClickListener audioControlClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks from any other view id are ignored.
			switch (v.getId()) {
			case R.id.ibt_main_playcontrol_repeat:
				sendCommand(RemoteCommand.Command.SETREPEAT);
				break;
			case R.id.ibt_main_playcontrol_shuffle:
				sendCommand(RemoteCommand.Command.SETSHUFFLE);
				break;
			}
		}
	};
}
