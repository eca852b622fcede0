/*
 * Activity that lists PC entries and drives pairing with a chosen PC through the shared
 * PairingController singleton. Pairing starts in one of two ways: from a PCInfoItem, where
 * startPairing sets the connection info and then registers the listener and starts, or from an
 * auth key. For an auth key, AuthKeyConverter resolves the key asynchronously and reports to
 * _authKeyCompleteHandler, which tries the local address first and then the remote one. Results
 * come back through pairingEventListener: a successful login opens the remote-control screen for
 * the default app, and a code request opens the code-input screen. onCreate runs loading view,
 * title bar and list setup, then loads data, and subclasses override each of these steps.
 */
package com.fenmevik.remote.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.module.PCInfoItem;
import com.fenmevik.remote.pairing.AuthKeyConverter;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.remote.pairing.RemoteSettings;
import com.fenmevik.remote.view.controller.PCInfoListAdapter;
import com.fenmevik.share.view.GTLoadingView;
import com.fenmevik.share.view.dialog.MessageDialog;

import java.util.ArrayList;

public class ConnectionListView extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	
	/**
	 * UI Definitions
	 */
	protected String _strViewTitle = null;
	/**
	 * Backing list for the adapter; subclasses clear and refill this same object, so an adapter
	 * built over it sees new content after notifyDataSetChanged.
	 */
	protected ArrayList<PCInfoItem> _aryPCinfoItems = null;
	protected RelativeLayout rly_main 				= null; // 메인 컨테이너 레이아웃입니다. (FrameLayout > [rly_content_main])
	protected GTLoadingView _loadingView            = null;
    protected TextView _loadingMessage              = null;
    protected ListView list_pcinfo					= null;
    protected PCInfoListAdapter pcinfoListAdapter   = null;
	
    
    PCInfoItem localPCInfo = null;
    PCInfoItem remotePCInfo = null;

    /**
     * 연결키를 이용하여 PC 정보를 얻어온 후 연결합니다.
     */
    private Handler _authKeyCompleteHandler = new Handler()
    {
        // msg.what carries the AuthKeyConverter result code, and on success msg.obj is the
        // converter holding the resolved local and remote PC info.
        @Override
        public void handleMessage(Message msg)
        {
            // Clears the "checking key" loading started in startPairingWithAuthKey before any
            // connection attempt.
            hideLoading();
            if (AuthKeyConverter.AUTHKEY_RESULT_SUCCEEDED == msg.what)
            {
                // IP 가 여러개일 경우 로컬 IP를 먼저 시도합니다.
                AuthKeyConverter converter = (AuthKeyConverter) msg.obj;
                PCInfoItem pcInfoItem = converter.getPCInfo();
                showLoading("로컬 IP로 접속..");
                // A false start on the local address falls back to the remote address, and the
                // error dialog appears only when both fail.
                if (!startPairing(pcInfoItem))
                {
                    hideLoading();
                    pcInfoItem = converter.getRemotePCInfo();
                    showLoading("원격 IP로 접속..");
                    if (!startPairing(pcInfoItem))
                    {
                        showConnectionErrorDialog(getString(R.string.ERROR_CONNECTION_WITH_PAIRINGKEY_FAILED));
                    }
                }
                // Loading is cleared on every success-branch path; further progress arrives as
                // events through pairingEventListener, not here.
                hideLoading();
            }
            else if (msg.what == AuthKeyConverter.AUTHKEY_RESULT_FAILED) // 연결키로 IP 를 가져오는데 실패했습니다.
            {
                showConnectionErrorDialog(getString(R.string.ERROR_IP_FROM_PAIRINGKEY_FAILED));
            }
        }
    };

    /**
     * Only LOGIN_SUCCEEDED and PAIRING_CODE_REQUIRED change the screen; any other event is
     * ignored.
     */
    protected PairingController.OnEventListener pairingEventListener = new PairingController.OnEventListener() {
		@Override
		public void onEvent(PairingController.Event event, Object param) {
			
			if (PairingController.Event.LOGIN_SUCCEEDED == event)
			{
				showMainController();
			}
			else if (PairingController.Event.PAIRING_CODE_REQUIRED == event)
			{
				showPairingCodeInput();
			}
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_list_view);
        
        // initialize must come first, because loadListData fills _aryPCinfoItems and notifies the
        // adapter that initListView may have created.
        initialize();
        loadListData();
    }
    
    @Override
    protected void onDestroy()
    {
    	// View references are dropped and the adapter recycled before super.onDestroy.
    	rly_main 			= null;
		_loadingView        = null;
    	_loadingMessage     = null;
    	_strViewTitle 		= null;
    	_aryPCinfoItems 	= null;
    	
    	if(pcinfoListAdapter != null) {
    		pcinfoListAdapter.recycle();
    	}
    	
    	pcinfoListAdapter 	= null;
    	
        super.onDestroy();
        
        // Removes this activity's listener from the singleton, which _startPairing registered, so
        // events are no longer delivered to a destroyed activity.
        PairingController pairingController = PairingController.getInstance();
        pairingController.unregisterEventListener(pairingEventListener);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /*******************************************************************
     * Init UI views Functions
     ******************************************************************/
    protected void initialize() {
    	
    	// Keeps an existing list if one is already set, creating it only on first use.
    	if(_aryPCinfoItems == null){
    		_aryPCinfoItems = new ArrayList<PCInfoItem>();
    	}
    	
    	// Order matters: initLoadingView sets rly_main, subclasses set _strViewTitle inside their
    	// initTitleBar before calling this version, and initListView may build an adapter over the
    	// list created above.
    	initLoadingView();
        initTitleBar();
        initListView();
    }
    
    /**
     * 로딩 뷰를 초기화합니다.
     */
    protected void initLoadingView()
    {
    	rly_main = (RelativeLayout)findViewById(R.id.rly_content_main);
    	_loadingView= new GTLoadingView(this.getApplicationContext());
    	
    	RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	// The value 1 turns the CENTER_IN_PARENT rule on, centering the loading view in the main
    	// container.
    	llp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		_loadingView.setLayoutParams(llp);
		rly_main.addView(_loadingView);
		// The loading view starts hidden; hideLoading sets this same state.
		_loadingView.setProgressStatus(false);
    	
		// The message text is looked up inside the loading view's own hierarchy, not the activity
		// layout.
		_loadingMessage = (TextView) _loadingView.findViewById(R.id.textViewProgressMessage);
    }
    /**
     * 타이틀바 영역 초기화
     */
    protected void initTitleBar() {
        TextView tv_title = (TextView) this.findViewById(R.id.txt_titlebar_title);
        // _strViewTitle is still null in this class unless a subclass set it before calling here.
        tv_title.setText(_strViewTitle);

        View leftButton = this.findViewById(R.id.bt_titlebar_left);
        leftButton.setOnClickListener(this);

        View rightButton = this.findViewById(R.id.ibt_titlebar_right);
        rightButton.setOnClickListener(this);
    }
    
    protected void initListView(){
    	list_pcinfo 		= (ListView)findViewById(R.id.list_content);
    	list_pcinfo.setAdapter(pcinfoListAdapter);
		list_pcinfo.setOnItemClickListener(this);
    }
    /*******************************************************************
     * Load data functions
     ******************************************************************/
    /**
     * 리스트에 표시할 PC정보를 불러옵니다.
     */
    protected void loadListData(){
    	createDummyData();
    	// The adapter is never created in this class, so the null check keeps the base path from
    	// failing.
    	if(pcinfoListAdapter != null){
    		pcinfoListAdapter.notifyDataSetChanged();
    	}
    }
    
	@Override
	public void onClick(View v) {
		
	}
	
    /**
     * 테스트용 더미 PC정보를 생성합니다.
     */
    private void createDummyData(){
        PCInfoItem item = null;
        String ip = "192.168.30.29";
        int port = RemoteSettings.DEFAULT_PORT;
        
        // Adds four entries, "Dummy PC 0" to "Dummy PC 3", all with the same address, the default
        // port and type MANUAL_IP.
        for(int i = 0; i < 4; i++){
        	item = new PCInfoItem("Dummy PC "+i, ip, port, PCInfoItem.ConnectionType.MANUAL_IP);
	        _aryPCinfoItems.add(item);
        }
    }

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		
	}

	protected void loadMainController(PCInfoItem connectionItem){

        if (null != connectionItem) {
            showMainController();
        }
    }

    /**
     * 메인 화면 (리모콘화면)으로 이동합니다.
     */
    protected void showMainController() {

		// The default app picks which controller opens; any other value leaves startIntent null,
		// and no screen opens.
		RemoteCommand.GomApp defaultApp = RemoteSettings.getInstance().defaultApp;
		
		Intent startIntent = null;

		switch(defaultApp)
		{
		case GOMPLAYER:
			startIntent = new Intent(this, PlayerRemoteController.class);
			break;
		case GOMAUDIO:
			startIntent = new Intent(this, AudioRemoteController.class);
			break;
		case POWERPOINT:
			startIntent = new Intent(this, PowerPointRemoteController.class);
			break;
		default:
			break;
		}

		if ( startIntent != null )
		{
			// CLEAR_TOP removes activities above an existing instance of the controller; passing
			// true also finishes this list.
			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			go2NextActivity(startIntent, true);
		}
	}

    /*
     * 연결키 입력 화면으로 이동합니다.
     */
    protected void showPairingCodeInput()
    {
    	// isFinish is false, so this screen stays on the back stack and returning from code input
    	// lands here.
    	Intent newIntent = new Intent(getContext(), PairingCodeInputActivity.class);
    	go2NextActivity(newIntent, false);
    }
    
    // 이전 화면으로 이동합니다.
    protected void go2PreviousActivity() {
        finish();
        // Going back slides right, while go2NextActivity slides left.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    // 다음 화면으로 이동합니다.
    protected void go2NextActivity(Intent nextIntent, boolean isFinish) {
        startActivity(nextIntent);

        if (isFinish) {
            finish();
        }

        // overridePendingTransition must follow startActivity and finish to apply to that
        // transition.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    protected Context getContext() {
        return this;
    }

    /**
	 * 페어링 과정에 필요한 로딩 화면을 실행합니다.
	 * 메시지를 수정하지 않고 로딩 화면을 실행합니다.
	 */
	protected void showLoading()
	{
		showLoading("");
	}
	
	/**
	 * 페어링 과정에 필요한 로딩 화면을 실행합니다.
	 * @param message 로딩창에 표시할 메시지
	 */
	protected void showLoading(String message)
	{
		
	}
	
	/**
	 * 페어링 과정에서 로딩 화면을 취소합니다.
	 */
	protected void hideLoading()
	{
	    // Returns quietly when the loading view is null, as it is after onDestroy.
	    if (null == _loadingView)
		{
			return;
		}
		
	    // Posting lets this be called from any thread, while the change itself runs on the view's
	    // UI thread.
	    _loadingView.post(new Runnable()
		{
			
            @Override
            public void run()
            {
                _loadingView.setProgressStatus(false);
            }
        });
	}
	
	/**
	 * 페어링을 종료하고 연결 오류 메세지를 표시합니다.
	 * @param message 표시할 메시지
	 */
	protected void showConnectionErrorDialog(String message)
	{
		// Ends the current pairing attempt before the error is shown, so a failed attempt is not
		// left open.
		PairingController pairingController = PairingController.getInstance();
		pairingController.endPairing();
		
		// The OK button only dismisses the dialog and leaves the user on this screen.
		new MessageDialog.Builder(this).setMessage(message).setTitle(R.string.ALERT_TITLE_ERROR).setPositiveButton(R.string.BUTTON_TEXT_OK, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        }).show();
	}
	
	/**
	 * 기본 네트워크 오류 메세지를 표시합니다.
	 */
	protected void showConnectionErrorDialog()
	{
		showConnectionErrorDialog(getString(R.string.ALERT_MESSAGE_NETWORK_FAILED));
	}
	
	/**
	 * 이벤트 리스너를 등록하고 페어링을 시작합니다.
	 */
	protected boolean _startPairing()
	{
	    PairingController pairingController = PairingController.getInstance();
		// The listener is registered before startPairing so events from this attempt reach it.
		pairingController.registerEventListener(pairingEventListener);
		boolean result = pairingController.startPairing(this); 	
		return result;
	}

	protected boolean startPairing(PCInfoItem pcInfo)
	{
		PairingController pairingController = PairingController.getInstance();
	    // Connection info must be set before _startPairing; the boolean result says whether
	    // pairing started with this address.
	    pairingController.setConnectionInfo(pcInfo);
        return _startPairing();
	}

	protected boolean startPairingWithAuthKey(String key)
	{
	    // Always returns true because the key's result arrives later in _authKeyCompleteHandler,
	    // which shows any errors.
	    showLoading("인증키 검사 중");
        AuthKeyConverter converter = new AuthKeyConverter();
        converter.convertAuthKey(key, _authKeyCompleteHandler);
        
        return true;
	}
}
