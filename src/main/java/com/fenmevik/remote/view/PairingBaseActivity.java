/*
 * Runs the pairing steps its subclasses share. It drives the PairingController singleton, shows a
 * loading overlay while a connection is tried and turns controller events into navigation or error
 * dialogs. startPairing stores the target PC in the controller, registers pairingEventListener and
 * asks the controller to start. Each later event hides the overlay and leads to a remote-control
 * screen, to PairingCodeInputActivity, or to an error dialog. startPairingWithPinCode instead
 * converts a PIN with AuthKeyConverter first, and its result message on
 * _pinCodeConvertCompleteHandler leads to the two-argument startPairing. A critical error ends
 * pairing and sets _criticalError so that closing its dialog leaves the screen; onDestroy
 * unregisters the listener.
 */
package com.fenmevik.remote.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.module.PCInfoItem;
import com.fenmevik.remote.pairing.AuthKeyConverter;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.remote.pairing.RemoteSettings;
import com.fenmevik.share.view.GTLoadingView;
import com.fenmevik.share.view.dialog.MessageDialog;

public class PairingBaseActivity extends Activity {
	/**
	 * Every event first hides the loading overlay; events other than the four checked below do
	 * nothing more.
	 */
	protected PairingController.OnEventListener pairingEventListener = new PairingController.OnEventListener() {
		@Override
		public void onEvent(PairingController.Event event, Object param) {
			hideLoadingView();
			if( event == PairingController.Event.LOGIN_SUCCEEDED ) {
				showMainController();
			} else if( event == PairingController.Event.PAIRING_CODE_REQUIRED ) {
				showPairingCodeInput();
			} else if( event == PairingController.Event.PAIRING_CODE_FAILED ) {
				// A wrong pairing code is a normal error that keeps the screen for another try. A
				// network failure is critical: pairing ends, and closing the dialog leaves the
				// screen.
				showNormalErrorDialog(getString(R.string.ALERT_MESSAGE_AUTH_FAILED));
			} else if( event == PairingController.Event.CONNECTION_FAILED ) {
				showCriticalErrorDialog(getString(R.string.ALERT_MESSAGE_NETWORK_FAILED));
			}
		}
	};
	
	// 인증키 변환 결과: what 1 = 성공, 0 = 실패
	private Handler _pinCodeConvertCompleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// On success msg.obj is the converter itself. Both the PC info and the remote PC info
			// are read from it and passed to the two-argument startPairing.
			if( AuthKeyConverter.AUTHKEY_RESULT_SUCCEEDED == msg.what ) {
				AuthKeyConverter keyConverter = (AuthKeyConverter)msg.obj;
				PCInfoItem pcInfo = keyConverter.getPCInfo();
				PCInfoItem remotePCInfo = keyConverter.getRemotePCInfo();
				if( startPairing(pcInfo, remotePCInfo) == false ) {
					hideLoadingView();
					showCriticalErrorDialog(getString(R.string.ERROR_CONNECTION_WITH_PAIRINGKEY_FAILED));
				}
				// Runs whether or not startPairing returned true, so the overlay that
				// _startPairing showed is cleared here as well; further progress is reported
				// through pairingEventListener.
				hideLoadingView();
			}
			else if( msg.what == AuthKeyConverter.AUTHKEY_RESULT_FAILED ) {
				hideLoadingView();
				showCriticalErrorDialog(getString(R.string.ERROR_IP_FROM_PAIRINGKEY_FAILED));
			}
		}
	};
	
	/**
	 * Set by showCriticalErrorDialog and showNormalErrorDialog just before the dialog opens, and
	 * read when that dialog closes to decide whether to leave the screen.
	 */
	protected boolean 	_criticalError = false; 
	protected EditText  _defaultEditText = null;
	/**
	 * Stays null unless initLoadingView finds a content layout, which is why every show and hide
	 * call checks it first.
	 */
	protected GTLoadingView _loadingView = null;

	/**
	 * Needs getContentLayout to return a layout, which the base version never does, so only
	 * subclasses that override it get an overlay. The view is centred and starts hidden.
	 */
	protected void initLoadingView() {
		RelativeLayout mainLayout = getContentLayout();
		if( mainLayout != null ) {
			_loadingView = new GTLoadingView( getApplicationContext() );
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule( RelativeLayout.CENTER_IN_PARENT, 1 );
			_loadingView.setLayoutParams(params);
			mainLayout.addView(_loadingView);
			_loadingView.setProgressStatus(false);
		}
	}
	protected void showLoadingView(String message) {
		if( _loadingView != null ) {
			_loadingView.setMessage( message );
			_loadingView.setProgressStatus(true);
		}
	}
	
	protected void showLoadingView() {
		showLoadingView( null );
	}
	
	protected void hideLoadingView() {
		if( _loadingView != null ) { _loadingView.setProgressStatus(false); }
	}
	
	protected RelativeLayout getContentLayout() { return null; }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering keeps the PairingController singleton from sending events to a destroyed
		// activity.
		unregisterPairingEventListener();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		go2PreviousActivity();
	}
	
	/**
	 * Keyboard Show, Hide 할때 대상이 되는 EditText를 등록<br/>
	 * <br/>
	 * @param editText
	 */
	protected void setDefaultEditText(EditText editText) {
		_defaultEditText = editText;
	}

	protected void go2PreviousActivity() {
		PairingController.getInstance().endPairing();						// 이전 화면으로 이동하므로 Pairing을 끊는다.
		
		// The keyboard is hidden before finish() while the EditText's window is still attached.
		hideKeyboard();
		
		finish();
		overridePendingTransition( R.anim.push_right_in, R.anim.push_right_out );
	}
	
	/**
	 * Unlike go2PreviousActivity, this leaves pairing running. Finishing this activity keeps
	 * pairing screens from piling up on the back stack.
	 */
	protected void go2NextActivity(Intent nextIntent) {
		hideKeyboard();

		startActivity(nextIntent);
		finish();
		overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
	}
	
	/**
	 * The target screen follows RemoteSettings.defaultApp; for any other value no intent is built
	 * and the user stays here. FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
	 * instance of the target in the task.
	 */
	protected void showMainController() {
		Intent startIntent	= null;
		RemoteCommand.GomApp defaultApp = RemoteSettings.getInstance().defaultApp;
		switch( defaultApp ) {
		case GOMPLAYER:
			startIntent = new Intent( getContext(), PlayerRemoteController.class );
			break;
		case GOMAUDIO:
			startIntent = new Intent( getContext(), AudioRemoteController.class );
			break;
		case POWERPOINT:
			startIntent = new Intent( getContext(), PowerPointRemoteController.class );
			break;
		default:
			break;
		}
		if( startIntent != null ) {
			startIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			go2NextActivity( startIntent );
		}
	}
	
	protected void showPairingCodeInput() {
		Intent newIntent = new Intent( getContext(), PairingCodeInputActivity.class );
		go2NextActivity( newIntent );
	}

	/**
	 * The listener is registered before startPairing so no early event is lost. True means the
	 * attempt started and its outcome will arrive as an event; false hides the overlay and leaves
	 * the error report to the caller.
	 */
	protected boolean _startPairing() {
		PairingController pairingController = PairingController.getInstance();
		registerPairingEventListener();
		
		showLoadingView( getResources().getString(R.string.MESSAGE_CONNECTING) );
		boolean result	= pairingController.startPairing(this);
		
		if( result == false ) {
			hideLoadingView();
		}
		return result;
	}
	
	protected boolean startPairing(PCInfoItem pcInfo) {
		PairingController pairingController	= PairingController.getInstance();
		// The target must be stored in the singleton before _startPairing runs, because that call
		// starts pairing with whatever the controller holds.
		pairingController.setConnectionInfo( pcInfo );
		return _startPairing();
	}
	
	protected boolean startPairing(PCInfoItem pcInfo, PCInfoItem remotePCInfo) {
		PairingController pairingController	= PairingController.getInstance();
		pairingController.setConnectionInfo( pcInfo, remotePCInfo );
		return _startPairing();
	}
	
	/**
	 * Conversion runs through AuthKeyConverter and reports to _pinCodeConvertCompleteHandler, so
	 * the returned true only means the conversion was requested.
	 */
	protected boolean startPairingWithPinCode(String pinCode) {
		showLoadingView( "인증키 검사 중" );
		
		AuthKeyConverter keyConverter = new AuthKeyConverter();
		keyConverter.convertAuthKey(pinCode, _pinCodeConvertCompleteHandler);
		
		return true;
	}
	
	protected void registerPairingEventListener()
	{
		PairingController pairingController = PairingController.getInstance();
		pairingController.registerEventListener(pairingEventListener);
	}
	
	protected void unregisterPairingEventListener(){
		PairingController pairingController = PairingController.getInstance();
		pairingController.unregisterEventListener(pairingEventListener);
	}
	
	/**
	 * The OK button goes through onCloseErrorDialog so that subclasses can add steps after the
	 * dialog closes.
	 */
	protected void _showErrorDialog(String message) {
		MessageDialog.Builder dialogBuilder = (MessageDialog.Builder) new MessageDialog.Builder(this)
													.setMessage(message)
													.setTitle(R.string.ALERT_TITLE_ERROR)
													.setPositiveButton(R.string.BUTTON_TEXT_OK, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															onCloseErrorDialog(dialog);
														}
													});
		dialogBuilder.show();
	}
	
	protected void onCloseErrorDialog(DialogInterface dialog) {
		dialog.dismiss();
		if( _criticalError ) { go2PreviousActivity(); }	// 심각한 에러일 경우 이전화면으로 빠져나간다(액티비티 종료)
	}
	/**
	 * 화면을 종료 시켜야하는 크리티컬한 에러 전송<br/>
	 * <br/>
	 * @param message
	 */
	protected void showCriticalErrorDialog(String message) {
		PairingController.getInstance().endPairing();	// 크리티컬 에러 시 Pairing을 끊는다.
		// The flag is set before the dialog is built, so the OK handler sees the current value.
		_criticalError = true;
		_showErrorDialog(message);
	}

	/**
	 * 화면을 종료 시키지 않고 유저에게 에러 전달<br/>
	 * <br/>
	 * @param message
	 */
	protected void showNormalErrorDialog(String message) {
		_criticalError = false;
		_showErrorDialog(message);
	}

	protected Context getContext() {return this;}
	
	public void showKeyboard() {
		InputMethodManager in = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard state, so it shows the keyboard only when the
		// keyboard is currently hidden.
		in.toggleSoftInput( InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY );
	}
	
	public void hideKeyboard() {
		if( _defaultEditText != null ) {
			InputMethodManager in = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			in.hideSoftInputFromWindow( _defaultEditText.getWindowToken(), 0 );
		}
	}
	
}
