/*
 * Gives a LinearLayout of four EditText boxes, inflated from the inputbox layout, that moves focus
 * forward as each box fills. A shared TextWatcher caps whichever box is the input target at
 * maxLength characters and jumps to the next box. maxLength is 3 in ip mode and 1 in pair mode. A
 * shared editor-action listener also advances on Done or Enter when the box is not empty.
 * initialize runs after inflation because it looks the boxes up by id. showKeyboard and
 * hideKeyboard drive the soft keyboard for the dialog that hosts this view.
 */
package com.fenmevik.share.view.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmevik.gomremote.R;

@SuppressLint("Instantiatable")
public class IpInputView extends LinearLayout {

	public static enum InputBoxType {
		pair, ip,
	}

	private final int maxLengthIP = 3;
	private final int maxLengthPair = 1;

	/**
	 * Read by the watcher on every edit. initialize sets it from the box type.
	 */
	private int maxLength = maxLengthIP;
	
	@SuppressLint("Instantiatable") public IpInputView(Context context, InputBoxType inputBoxType) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.inputbox, this, true);

		initialize(inputBoxType);

	}

	/**
	 * These null initializers are declared below the constructor, but they run right after
	 * super(context) and before the constructor body. The values set by initialize are therefore
	 * kept.
	 */
	private EditText _editText1 = null;
	private EditText _editText2 = null;
	private EditText _editText3 = null;
	private EditText _editText4 = null;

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

			// For example, pasting "1234" in ip mode gives a length of 4, which is more than 3, so
			// splitStr becomes "123".
			if (s.length() > maxLength) {
				splitStr = s.subSequence(0, maxLength).toString();
			}

			// The watcher is shared by all four boxes, so isInputMethodTarget decides which box s
			// belongs to. For example, typing the third digit in box 1 in ip mode reaches length
			// 3, so focus moves to box 2 with the cursor at its end.
			if (_editText1.isInputMethodTarget() && s.length() >= maxLength) {

				if (splitStr != null) {
					// setText runs this watcher again with the trimmed text. That nested pass sees
					// a length equal to maxLength, so it does not trim a second time.
					_editText1.setText(splitStr);
				}
				_editText2.requestFocus();
				_editText2.setSelection(_editText2.length());

			} else if (_editText2.isInputMethodTarget() && s.length() >= maxLength) {

				if (splitStr != null) {
					_editText2.setText(splitStr);
				}

				_editText3.requestFocus();
				_editText3.setSelection(_editText3.length());

			} else if (_editText3.isInputMethodTarget() && s.length() >= maxLength) {
				if (splitStr != null) {
					_editText3.setText(splitStr);
				}
				_editText4.requestFocus();
				_editText4.setSelection(_editText4.length());
			} else if (_editText4.isInputMethodTarget() && s.length() >= maxLength) {
				if (splitStr != null) {
					_editText4.setText(splitStr);
				}
				// The last box has no next box, so focus stays there and only the cursor moves to
				// the end.
				_editText4.setSelection(_editText4.length());

			}
		}
	};

	private TextView.OnEditorActionListener editAction = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;

			// If event is null, nothing is handled and false is returned, even when actionId is
			// IME_ACTION_DONE.
			if (event != null) {

				if ((actionId == EditorInfo.IME_ACTION_DONE)
					|| (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					// The box advances only on key-up. A matching key-down still sets handled, so
					// it is consumed as well.
					switch (event.getAction()) {
						case KeyEvent.ACTION_UP: {

							String targetString = v.getText().toString();

							// An empty box does not advance, so Enter on a blank box leaves the
							// focus where it is.
							if (targetString != null && !targetString.equals("")) {
								switch (v.getId()) {
									case R.id.edit_inputbox1:
										IpInputView.this.findViewById(R.id.edit_inputbox2).requestFocus();
										break;
									case R.id.edit_inputbox2:
										IpInputView.this.findViewById(R.id.edit_inputbox3).requestFocus();
										break;
									case R.id.edit_inputbox3:
										IpInputView.this.findViewById(R.id.edit_inputbox4).requestFocus();
										break;
									case R.id.edit_inputbox4:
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

					handled = true;
				}
			}
			return handled;
		}
	};

	/**
	 * Replaces the built-in advancing listener on all four boxes with the caller's listener.
	 */
	public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
		_editText1.setOnEditorActionListener(listener);
		_editText2.setOnEditorActionListener(listener);
		_editText3.setOnEditorActionListener(listener);
		_editText4.setOnEditorActionListener(listener);
	}

	public void showKeyboard() {

		InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which hideKeyboard
		// does.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	public void hideKeyboard() {
		if (_editText1 != null) {

			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
			// Any view in the window supplies the needed window token. The null check covers calls
			// made before initialize has found the boxes.
			imm.hideSoftInputFromWindow(_editText1.getWindowToken(), 0);
		}

	}

	/**
	 * 초기설정
	 */
	private void initialize(InputBoxType inputBoxType) {

		_editText1 = (EditText)findViewById(R.id.edit_inputbox1);
		_editText2 = (EditText)findViewById(R.id.edit_inputbox2);
		_editText3 = (EditText)findViewById(R.id.edit_inputbox3);
		_editText4 = (EditText)findViewById(R.id.edit_inputbox4);

		switch (inputBoxType) {
			case ip:
				_editText1.setHint(R.string.manual_connection_ip_hint1);
				_editText2.setHint(R.string.manual_connection_ip_hint2);

				// In ip mode, the first two boxes are prefilled with the hint strings and the
				// focus goes to box 3, so the user fills in only the last two boxes.
				_editText1.setText(R.string.manual_connection_ip_hint1);
				_editText2.setText(R.string.manual_connection_ip_hint2);

				
				_editText3.requestFocus();
				
				
				_editText3.setHint("");
				_editText4.setHint("");

				maxLength = maxLengthIP;
				break;
			case pair:
				// In pair mode nothing is prefilled, and each box takes a single character before
				// moving on.
				maxLength = maxLengthPair;
				break;
			default:
				break;

		}

		// The watchers are attached after the ip prefill. Setting that text therefore does not
		// trigger trimming or move the focus.
		_editText1.addTextChangedListener(dataChangeWatcher);
		_editText2.addTextChangedListener(dataChangeWatcher);
		_editText3.addTextChangedListener(dataChangeWatcher);
		_editText4.addTextChangedListener(dataChangeWatcher);

		_editText1.setOnEditorActionListener(editAction);
		_editText2.setOnEditorActionListener(editAction);
		_editText3.setOnEditorActionListener(editAction);
		_editText4.setOnEditorActionListener(editAction);

	}

}
