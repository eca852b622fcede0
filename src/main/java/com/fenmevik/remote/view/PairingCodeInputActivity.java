/*
 * Collects a pairing code of up to four characters in four one-character boxes and sends it
 * through PairingController. dataChangeWatcher moves focus to the next box as soon as a box holds
 * MAX_EDITTEXT_LENGTH characters, trims longer input, and hides the keyboard after the last box.
 * editAction moves focus on Done or Enter, and focusListener empties a box when it gains focus.
 * onOK joins the boxes and calls sendLoginWithPairingCode. Results come back through the base
 * class's pairingEventListener, and a non-critical error clears all boxes for another attempt.
 */
package com.fenmevik.remote.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.PairingController;

/**
 * PinCode 입력을 위한 Activity<br/>
 * 입력 받은 핀코드 정보를 이용하여 Pairing 을 진행<br/>
 */
public class PairingCodeInputActivity extends PairingBaseActivity implements View.OnClickListener {
	/**
	 * Clearing a box when it gains focus lets typing replace its character, instead of the new
	 * character being appended and then trimmed by dataChangeWatcher.
	 */
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			int focusedViewId = v.getId();
			switch (focusedViewId) {
			case R.id.editText1:
			case R.id.editText2:
			case R.id.editText3:
			case R.id.editText4:
				if( hasFocus ) { ((EditText) v).setText("", TextView.BufferType.EDITABLE); }
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 각 EditText에 등록된 TextWatcher<br/>
	 * 변경시 다음 EditText에 Focus가 가도록 한다.<br/>
	 * 마지막 EditText에서 입력이 변경되면 키보드를 감춘다.<br/>
	 *  
	 */
	private TextWatcher dataChangeWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String splitStr = null;
			// Only the first character is kept: pasting "58" into an empty box leaves "5".
			if( s.length() > MAX_EDITTEXT_LENGTH ) { splitStr = s.subSequence(0, MAX_EDITTEXT_LENGTH).toString(); }
			
			// One watcher serves all four boxes, so isInputMethodTarget finds the box being typed
			// in. Deleting down to an empty box fails the length test and leaves focus where it
			// is.
			if( _editText1.isInputMethodTarget() && s.length() >= MAX_EDITTEXT_LENGTH ) {
				if( splitStr != null ) { _editText1.setText( splitStr ); }
				_editText2.requestFocus();
				_editText2.setSelection( _editText2.length() );
			} else if( _editText2.isInputMethodTarget() && s.length() >= MAX_EDITTEXT_LENGTH ) {
				if( splitStr != null ) { _editText2.setText( splitStr ); }
				_editText3.requestFocus();
				_editText3.setSelection( _editText3.length() );
			} else if( _editText3.isInputMethodTarget() && s.length() >= MAX_EDITTEXT_LENGTH ) {
				if( splitStr != null ) { _editText3.setText( splitStr ); }
				_editText4.requestFocus();
				_editText4.setSelection( _editText4.length() );
			} else if( _editText4.isInputMethodTarget() && s.length() >= MAX_EDITTEXT_LENGTH ) {
				// The last box has no next box, so the cursor goes to its end and the keyboard is
				// hidden instead.
				if( splitStr != null ) { _editText4.setText( splitStr ); }
				_editText4.setSelection(_editText4.length() );
				hideKeyboard();
			}
		}
	};
	
	/**
	 * 각 EditText에 등록된 onEditorActionListener<br/>
	 * 완료/Enter 입력시 다음 EditText로 Focus를 옮긴다.
	 */
	private TextView.OnEditorActionListener editAction = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean result = false;
			// Acts only when a KeyEvent comes with the action; a null event returns false and
			// leaves the handling to the system.
			if ( event != null && (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				switch (event.getAction()) {
				// Focus moves on key release only, but the press is consumed too, because result
				// is set to true for both.
				case KeyEvent.ACTION_UP: {
					String input = v.getText().toString();
					// An empty box keeps focus. The fourth box falls to the default case because
					// it has no next box.
					if (input != null && !input.equals("")) {
						switch (v.getId()) {
						case R.id.editText1:
							_editText2.requestFocus();
							break;
						case R.id.editText2:
							_editText3.requestFocus();
							break;
						case R.id.editText3:
							_editText4.requestFocus();
							break;
						default:
							break;
						}
					}
					break;
				}
				default:
					break;
				}
				result = true;
			}
			
			return result;
		}
	};
	
	private EditText _editText1 = null;
	private EditText _editText2 = null;
	private EditText _editText3 = null;
	private EditText _editText4 = null;
	/**
	 * Each box holds one character, so the four boxes give a code of at most four characters.
	 */
	private final int MAX_EDITTEXT_LENGTH = 1;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	
		setContentView( R.layout.pairing_input_activity );

		Button leftButton = (Button) findViewById( R.id.buttonTitleBarLeft );
		leftButton.setOnClickListener(this);
		
		Button okButton = (Button) findViewById( R.id.buttonOK );
		okButton.setOnClickListener(this);
		
		// Initialize EditText
		initializeEditText();
		// The first box supplies the window token that hideKeyboard uses for all four boxes.
		super.setDefaultEditText(_editText1);
	}
	
	protected void initializeEditText() {
		_editText1 = (EditText) findViewById(R.id.editText1);
		_editText2 = (EditText) findViewById(R.id.editText2);
		_editText3 = (EditText) findViewById(R.id.editText3);
		_editText4 = (EditText) findViewById(R.id.editText4);
		
		_editText1.setHint( R.string.HINT_0 );
		_editText2.setHint( R.string.HINT_0 );
		_editText3.setHint( R.string.HINT_0 );
		_editText4.setHint( R.string.HINT_0 );
		
		// Focus is requested before focusListener is attached, so this first focus does not
		// trigger the clearing.
		_editText1.requestFocus();
		
		_editText1.addTextChangedListener( dataChangeWatcher );
		_editText2.addTextChangedListener( dataChangeWatcher );
		_editText3.addTextChangedListener( dataChangeWatcher );
		_editText4.addTextChangedListener( dataChangeWatcher );
		
		_editText1.setOnEditorActionListener(editAction);
		_editText2.setOnEditorActionListener(editAction);
		_editText3.setOnEditorActionListener(editAction);
		_editText4.setOnEditorActionListener(editAction);

		_editText1.setOnFocusChangeListener(focusListener);
		_editText2.setOnFocusChangeListener(focusListener);
		_editText3.setOnFocusChangeListener(focusListener);
		_editText4.setOnFocusChangeListener(focusListener);
	}
	/**
	 * Clearing with setText gives the watcher a length of 0, which moves no focus. Focus is
	 * therefore set back to the first box explicitly before the keyboard is shown again.
	 */
	protected void clearAndFocus() {
		_editText1.setText("");
		_editText2.setText("");
		_editText3.setText("");
		_editText4.setText("");
		
		_editText1.requestFocus();
		showKeyboard();
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Shows the keyboard each time the screen returns to the foreground.
		showKeyboard();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View clickedView) {
		int id = clickedView.getId();
		switch (id) {
		case R.id.buttonTitleBarLeft:	// 좌측에 화살표 이미지버튼 Click
			go2PreviousActivity();
			break;
		case R.id.buttonOK:				// 확인버튼 Click
			onOK();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCloseErrorDialog(DialogInterface dialog) {
		super.onCloseErrorDialog(dialog);
		if(_criticalError == false) {
			clearAndFocus();	// critical이 아닌 에러일 경우 EditText를 클리어 시킨다. 
		}
	}
	
	private void onOK() {
		hideKeyboard();
		super.registerPairingEventListener();			// Pairing 이벤트를 받기위해 재등록
		// The boxes are joined in order with no length check: "1", "2", an empty box and "4" give
		// "124".
		String pairingCode = _editText1.getText().toString() + _editText2.getText().toString() + _editText3.getText().toString() + _editText4.getText().toString(); 
		PairingController.getInstance().sendLoginWithPairingCode(pairingCode);	// 입력키 전송
	}
}
