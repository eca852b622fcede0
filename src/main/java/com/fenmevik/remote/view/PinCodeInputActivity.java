/*
 * Collects a pairing PIN as three short text fields and starts pairing with their joined text. One
 * text watcher, one editor-action listener and one focus listener are shared by all three fields.
 * Together they move input forward: filling a field to three characters, or pressing Done or Enter
 * on a non-empty field, sends focus to the next field, and focus clears whatever that field held.
 * The Connect button concatenates the fields in order and hands the result to the base activity's
 * pairing call.
 */
package com.fenmevik.remote.view;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.RemoteSettings;
import com.fenmevik.share.view.dialog.NewReleaseDialog;

public class PinCodeInputActivity extends PairingBaseActivity implements View.OnClickListener {

	// 새 버전 안내 다이얼로그 표시 여부
	private boolean isDialogShown = false;

	// view 의 foucus 변화에 대한 처리 한다.
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		// 포커스를 얻으면 입력창을 비운다
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			switch (v.getId()) {
			case R.id.editText1:
			case R.id.editText2:
			case R.id.editText3:
			case R.id.editText4:
				// Clearing on focus gain means any forward move, automatic or by Done, leaves the
				// next field empty and the cursor at its start.
				if (hasFocus)
					((EditText)v).setText("", TextView.BufferType.EDITABLE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The watcher is attached to all three fields, so isInputMethodTarget() decides which field is
	 * being edited.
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
			// Only text longer than the limit is cut; for a paste of "12345" into the first field,
			// splitStr is "123".
			if (MAX_EDITTEXT_LENGTH < s.length()) {
				splitStr = s.subSequence(0, MAX_EDITTEXT_LENGTH).toString();
			}

			if (_editText1.isInputMethodTarget() && MAX_EDITTEXT_LENGTH <= s.length()) {
				if (null != splitStr) {
					// setText re-enters afterTextChanged with exactly three characters, so
					// splitStr is null on that pass and focus still moves forward.
					_editText1.setText(splitStr);
				}
				_editText2.requestFocus();
				_editText2.setSelection(_editText2.length());
			} else
				if (_editText2.isInputMethodTarget() && MAX_EDITTEXT_LENGTH <= s.length()) {
				if (null != splitStr) {
					_editText2.setText(splitStr);
				}
				_editText3.requestFocus();
				_editText3.setSelection(_editText3.length());
			} else
				if (_editText3.isInputMethodTarget() && MAX_EDITTEXT_LENGTH <= s.length()) {
				if (null != splitStr) {
					_editText3.setText(splitStr);
				}
				// The last field has no next field, so reaching three characters there only closes
				// the keyboard.
				hideKeyboard();
			}
		}
	};

	// 완료 설정 및 이동
	private TextView.OnEditorActionListener editAction = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean isConsume = false;

			// Both key-down and key-up of Done or Enter are consumed, but focus moves only on
			// key-up. A null event, as some keyboards send for Done, is not handled here and is
			// left to the default action.
			if ((null != event) && (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				switch (event.getAction()) {
				case KeyEvent.ACTION_UP:
					String input = v.getText().toString();
					// An empty field keeps focus. The third field has no case, so Enter there is
					// consumed without any move.
					if (null != input && !input.equals("")) {
						switch (v.getId()) {
						case R.id.editText1:
							_editText2.requestFocus();
							break;
						case R.id.editText2:
							_editText3.requestFocus();
							break;
						}
					}
				}
				isConsume = true;
			}

			return isConsume;
		}
	};

	private EditText _editText1 = null;
	private EditText _editText2 = null;
	private EditText _editText3 = null;

	/**
	 * Each field holds at most three characters, so a full PIN is nine characters.
	 */
	private final int MAX_EDITTEXT_LENGTH = 3;

	public PinCodeInputActivity() {
		super();
	}

	protected Button _otherButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pincode_input_activity);

		Button leftButton = (Button)this.findViewById(R.id.buttonTitleBarLeft);
		leftButton.setOnClickListener(this);

		Button connectButton = (Button)this.findViewById(R.id.buttonConnect);
		connectButton.setOnClickListener(this);

		_otherButton = (Button)this.findViewById(R.id.buttonOther);
		_otherButton.setOnClickListener(this);

		initializeEditText();
		// The base class gets the first field as its default field, and initLoadingView runs after
		// the fields exist.
		super.setDefaultEditText(_editText1);
		super.initLoadingView();

		if (RemoteSettings.getInstance().isShowNoticeNewRelease(this)) {
			isDialogShown = true;
			Dialog dlg = new NewReleaseDialog(this);
			dlg.show();
		}
	}

	protected void initializeEditText() {
		// view 설정 및 다음 입력창 이동을 위한 설정
		_editText1 = (EditText)this.findViewById(R.id.editText1);
		_editText2 = (EditText)this.findViewById(R.id.editText2);
		_editText3 = (EditText)this.findViewById(R.id.editText3);

		_editText1.setHint(R.string.HINT_000);
		_editText2.setHint(R.string.HINT_000);
		_editText3.setHint(R.string.HINT_000);

		_editText1.requestFocus();
		_editText1.addTextChangedListener(dataChangeWatcher);
		_editText2.addTextChangedListener(dataChangeWatcher);
		_editText3.addTextChangedListener(dataChangeWatcher);

		_editText1.setOnEditorActionListener(editAction);
		_editText2.setOnEditorActionListener(editAction);
		_editText3.setOnEditorActionListener(editAction);

		_editText1.setOnFocusChangeListener(focusListener);
		_editText2.setOnFocusChangeListener(focusListener);
		_editText3.setOnFocusChangeListener(focusListener);
	}
	
	@Override
	protected RelativeLayout getContentLayout() {
		RelativeLayout mainLayout = (RelativeLayout)this
				.findViewById(R.id.layoutContent);
		return mainLayout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On the first run the flag is cleared at once, so the "other connection" button appears
		// only on that first resume.
		if (RemoteSettings.getInstance().isFirstRun()) {
			RemoteSettings.getInstance().clearFirstRunFlag(this);
			_otherButton.setVisibility(View.VISIBLE);
		} else {
			_otherButton.setVisibility(View.GONE);
			if (!isDialogShown)
				showKeyboard();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View clickedView) {

		switch (clickedView.getId()) {
		case R.id.buttonTitleBarLeft:// 이전
			go2PreviousActivity();
			break;
		case R.id.buttonConnect:// 연결
			onConnect();
			break;
		case R.id.buttonOther:
			onConnectOther();
			break;
		default:
			break;
		}
	}

	protected void onConnect() {
		hideKeyboard();

		// Fields are joined in order with no separator: "123", "456" and "789" give "123456789".
		// Empty fields add nothing, so a partly filled form yields a shorter PIN.
		String pinCode = String.format("%s%s%s",
				_editText1.getText().toString(),
				_editText2.getText().toString(),
				_editText3.getText().toString());
		startPairingWithPinCode(pinCode);
	}

	protected void onConnectOther() {
		// The flag is set on the shared RemoteSettings instance before finish(), so it is already
		// in place when this screen closes.
		RemoteSettings.getInstance().showOtherConnection = true;
		this.finish();
	}
}
