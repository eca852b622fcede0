/*
 * Shows the PCs found by a network search as a list and starts pairing with the one the user
 * picks, with footer buttons that open screens for typing an IP address or a PIN code.
 * loadListData starts a new SearchTray search through the Wi-Fi manager. Each result arrives as a
 * Message on recvDataHandler, and addItem drops any result whose IP address is already listed
 * before it refreshes the adapter. initListView puts one header row and one footer row around
 * _aryPCinfoItems, so onItemClick shifts positions by one before lookup. The refresh button clears
 * the list and searches again, and onDestroy calls cancel on the current SearchTray.
 */
package com.fenmevik.remote.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.module.PCInfoItem;
import com.fenmevik.remote.module.SearchTray;
import com.fenmevik.remote.pairing.RemoteSettings;
import com.fenmevik.remote.view.controller.PCInfoListAdapter;
import com.fenmevik.share.view.dialog.AuthKeyInputDialog;
import com.fenmevik.share.view.dialog.InputDialog;
import com.fenmevik.share.view.dialog.IpInputView;

/**
 * PC를 새로 등록하여 Connection 하는 View<br/>
 */
public class NewConnectionView extends ConnectionListView {
	/**
	 * Latest SearchTray made by loadListData; any earlier one is cancelled and dropped before a
	 * new one is created.
	 */
	private SearchTray		searchTray					= null;
	/**
	 * Footer row holding the IP and PIN-code buttons; it is inflated in initFooterView before
	 * initListView attaches it.
	 */
	private LinearLayout	_connectionFooterView		= null;
	private LinearLayout	_connectionHeaderView		= null;
	
	@Override
	protected void initTitleBar() {
		// Assigned before super.initTitleBar() runs so that call can read this screen's title.
		_strViewTitle = getString( R.string.main_bt_newconnection );
		super.initTitleBar();
	}

	@Override
	public void onClick(View clickView) {
		// The base handler runs first; this switch then adds the title bar and footer button
		// actions, chosen by view id.
		super.onClick( clickView );
		int clickedViewID = clickView.getId();
		switch( clickedViewID ) {
		case R.id.bt_titlebar_left:			// TitleBar에서 왼쪽 아이템 Click
			onClose();
			break;
		case R.id.ibt_titlebar_right:	// TitleBar에서 오른쪽 아이템 Click
			onRefresh();
			break;
		case R.id.buttonIPConnection:
			showIPInputActivity();
			break;
		case R.id.buttonPinCodeConnection:
			showPinCodeInputActivity();
			break;
		default:
			break;
		}
	}
	
	private void onClose() {
		onBackPressed();
	}
	
	private void onRefresh() {
		// Emptying the list before a new search removes stale rows and lets the duplicate check in
		// addItem start from nothing.
		if( _aryPCinfoItems != null ) {
			_aryPCinfoItems.clear();
		}
		if( pcinfoListAdapter != null ) {
			pcinfoListAdapter.notifyDataSetChanged();
		}
		loadListData();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if( searchTray != null ) { searchTray.cancel(); }
	}

	
	void showGuide() {
		Intent intent = new Intent(this, UsageGuideView.class);
		startActivity(intent);
		overridePendingTransition( R.anim.push_bottom_top, 0 ); 
	}
	
	
	@Override
	protected void loadListData() {
		// Cancelling the old tray keeps a previous search from feeding results into the new list.
		if( searchTray != null ) { searchTray.cancel(); searchTray = null; }
		searchTray = new SearchTray();
		final WifiManager wifimanager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// The handler is set before search() starts, so results from the very start of the search
		// are delivered.
		searchTray.setRecvDataHandler(recvDataHandler);					// 데이터를 받아올 핸들러 등록
		searchTray.search(wifimanager);
	}
	
	/**
	 * Receives each search result on the thread that created the handler. msg.obj is cast to
	 * PCInfoItem, a null object is ignored, and results that arrive once the activity is finishing
	 * are dropped.
	 */
	private Handler recvDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if( isFinishing() == false ) {
				PCInfoItem pcInfoItem = (PCInfoItem) msg.obj;
				if( pcInfoItem != null ) {
					addItem(pcInfoItem);
				}
			}
		}
	};
	
	
	@Override
	protected void initListView() {
		
		initHeaderView();
		initFooterView();
		
		// The adapter wraps _aryPCinfoItems itself, so addItem only appends to that list and then
		// calls notifyDataSetChanged.
		pcinfoListAdapter = new PCInfoListAdapter( this, R.layout.pc_infomation_item, _aryPCinfoItems, PCInfoListAdapter.AdapterType.newPCInfo );
		list_pcinfo = (ListView) findViewById( R.id.list_content );
		// Header and footer are attached before setAdapter, which ListView needs on older platform
		// levels. They shift list positions by one, and onItemClick corrects for that.
		list_pcinfo.addHeaderView(_connectionHeaderView);		// HeaderView 붙이기
		list_pcinfo.addFooterView(_connectionFooterView);		// FooterView 붙이기
		list_pcinfo.setDivider(null);
		list_pcinfo.setAdapter(pcinfoListAdapter);
		list_pcinfo.setOnItemClickListener(this);
	}
	
	protected void initHeaderView() {
		LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		_connectionHeaderView = (LinearLayout)inflater.inflate( R.layout.connection_header_view, null, false );
	}
	
	protected void initFooterView() {
		LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		_connectionFooterView = (LinearLayout)inflater.inflate( R.layout.new_connection_footer_view, null, false );
		
		Button ipConnectButton = (Button)_connectionFooterView.findViewById( R.id.buttonIPConnection );
		// Both footer buttons report to onClick, which tells them apart by id.
		ipConnectButton.setOnClickListener(this);
		
		Button pinCodeConnectButton = (Button)_connectionFooterView.findViewById( R.id.buttonPinCodeConnection );
		pinCodeConnectButton.setOnClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		PCInfoItem pcInfo = null;
		int correctedPos = pos - 1;		// Header Item 1개(addHeaderView), Footer Item 1개(addFooterView)로 인하여 실제 ListArray에서 선택된 index의 값과 +1(Header Item Count) 만큼의 index 차이가 있음 

		// A header click (pos 0 gives -1) or a footer click fails this check. With 3 items, pos 4
		// gives 3, which is out of range. Such a click pairs with nothing.
		if( ( _aryPCinfoItems != null )
			&& ( correctedPos >= 0 )
			&& ( correctedPos <= _aryPCinfoItems.size() - 1 ) ) {
			pcInfo = _aryPCinfoItems.get(correctedPos);
		} else {
			return;
		}
		
		// A true result only means pairing has started; a false one shows the connection error
		// dialog at once.
		if( startPairing(pcInfo ) == false ) {
			showConnectionErrorDialog();
		}
	}
	
	/**
	 * 검색결과 아이템을 추가한다.<br/>
	 * <br/>
	 * @param item 추가되어야하는 pc 정보 아이템
	 */
	private void addItem(PCInfoItem item) {
		// Linear scan comparing IP address strings, so a second result for an address already
		// listed is dropped even if its name or port differ.
		boolean exist = false;
		for ( PCInfoItem i : _aryPCinfoItems ){
			if(i.getIPAddress().equals(item.getIPAddress())) {
				exist = true;
				break;
			}
		}
		if(exist == false){
			_aryPCinfoItems.add(item);
			// The adapter is refreshed only when a row was really added.
			pcinfoListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * IP 입력 화면(IPInputActivity)으로 이동<br/>
	 * <br/>
	 */
	private void showIPInputActivity() {
		// This activity is not finished, so going back returns here.
		Intent newIntent = new Intent( NewConnectionView.this, IPInputActivity.class );
		startActivity( newIntent );
		overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
	}
	
	private void showIPInputPopup() {
		InputDialog alert = new InputDialog.Builder(NewConnectionView.this, IpInputView.InputBoxType.ip)
											.setTitle(R.string.ALERT_TITLE_SERVER_IP)
											.setCompleteButton(R.string.BUTTON_TEXT_OK, new InputDialog.OnInputCompleteListener() {
												@Override
												public void onComplete(String ipOctet1, String ipOctet2, String ipOctet3, String ipOctet4) {
													// The four fields are joined with dots. The port
													// always comes from RemoteSettings.defaultPort,
													// because the dialog asks only for the address.
													String serverIP = String.format("%s.%s.%s.%s", ipOctet1, ipOctet2, ipOctet3, ipOctet4);
													int serverPort = RemoteSettings.getInstance().defaultPort;
													// The PC name is left empty and the type is marked
													// MANUAL_IP.
													if( startPairing(new PCInfoItem( "", serverIP, serverPort, PCInfoItem.ConnectionType.MANUAL_IP )) == false ) {
														showConnectionErrorDialog();
													}
												}
											})
											.setNegativeButton(R.string.BUTTON_TEXT_CANCEL, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
											})
											.create();
		alert.show();
	}
	
	/**
	 *	PinCode 입력 화면(PinCodeInputActivity)으로 이동<br/> 
	 * <br/>
	 */
	private void showPinCodeInputActivity() {
		Intent newIntent = new Intent( NewConnectionView.this, PinCodeInputActivity.class );
		startActivity( newIntent );
		overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
	}
	
	/**
	 * 인증키 입력 Dialog Show<br/>
	 * <br/>
	 */
	private void showPinCodeInputPopup() {
		new AuthKeyInputDialog.Builder(NewConnectionView.this)
			.setPositiveButton(R.string.BUTTON_TEXT_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The dialog passed to the listener is cast back to AuthKeyInputDialog so the
					// typed key can be read after it is dismissed.
					AuthKeyInputDialog authKeyDialog = (AuthKeyInputDialog)dialog;
					String authKey = authKeyDialog.getAuthKey();
					startPairingWithAuthKey(authKey);
				}
			})
			.setNegativeButton(R.string.BUTTON_TEXT_CANCEL, null)
			.show();
	}
}
