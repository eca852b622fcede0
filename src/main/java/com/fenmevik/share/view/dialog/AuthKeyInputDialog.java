/*
 * A dialog that collects an auth key typed across three input boxes, hosted in the content area of
 * BaseDialog. onCreate, which runs when the dialog is first shown, looks up the boxes and gives
 * all three the same watcher and editor-action listener, which move focus forward as each box
 * fills or Enter is pressed. getAuthKey joins the three boxes in order, so it needs onCreate to
 * have run. The soft keyboard is forced up on show and hidden on dismiss.
 */
package com.fenmevik.share.view.dialog;

import android.content.Context;
import android.os.Bundle;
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

public class AuthKeyInputDialog extends BaseDialog {

	Context _context = null;

	AuthKeyInputView _authKeyInputView = null;

	/**
	 * Read by the watcher on every change; it is 1 until onCreate raises it to 3.
	 */
	int _maxLengthPerBox = 1;

	/**
	 * Order of these ids sets the focus order from box to box.
	 */
	final int[] _editTextIds = new int[] { R.id.edit_inputbox1, R.id.edit_inputbox2, R.id.edit_inputbox3 };
	private EditText _firstEditText = null;
	private EditText _secondEditText = null;
	private EditText _thirdEditText = null;

	public AuthKeyInputDialog(Context context) {
		super(context);
		_context = context;
		_authKeyInputView = new AuthKeyInputView(context);

		setMainView(_authKeyInputView);
		this.setTitle(R.string.ALERT_TITLE_AUTHKEY);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_firstEditText = (EditText) findViewById(R.id.edit_inputbox1);
		_secondEditText = (EditText) findViewById(R.id.edit_inputbox2);
		_thirdEditText = (EditText) findViewById(R.id.edit_inputbox3);

	// The listeners are shared, so each works out which box it serves from focus or from the view
	// it is given.
	for (int index = 0; index < _editTextIds.length; index++) {
			EditText editText = (EditText) findViewById(_editTextIds[index]);
			editText.addTextChangedListener(_dataChangeWatcher);
			editText.setOnEditorActionListener(_editActionListener);
			
		}

		_maxLengthPerBox = 3;
	}

	private TextWatcher _dataChangeWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			// Example: a box holding "12" gets "3", reaching the limit, so focus moves on; a
			// pasted "12345" is cut to "123" first.
			if (s.length() >= _maxLengthPerBox) {
				String limitedString = null;
				if (s.length() > _maxLengthPerBox) {
					limitedString = s.subSequence(0, _maxLengthPerBox).toString();
				}

				// The loop stops before the last box, so the third box is neither trimmed here nor
				// followed by a focus move.
				for (int index = 0; index < _editTextIds.length - 1; index++) {
					EditText editText = (EditText) findViewById(_editTextIds[index]);

					// EditText focus contains
					if (true == editText.isInputMethodTarget()) {
						if (limitedString != null) {
							editText.setText(limitedString);
						}

						// Set Next Focus
						EditText nextEditText = (EditText) findViewById(_editTextIds[index + 1]);
						nextEditText.requestFocus();
						nextEditText.setSelection(nextEditText.length());
						break;
					}
				}
			}
		}
	};

	private TextView.OnEditorActionListener _editActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean isEntered = false;
			// Only key-event-backed actions are handled; an action without a KeyEvent returns
			// false and is left to the default handling.
			if (event != null) {
				if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

					if (KeyEvent.ACTION_UP == event.getAction()) {
						String input = v.getText().toString();

						// An empty box keeps focus, and from the last box there is no next box to
						// move to.
						if (input != null && input.equals("") == false) {
							for (int index = 0; index < _editTextIds.length - 1; index++) {

								if (v.getId() == _editTextIds[index]) {
									findViewById(_editTextIds[index + 1]).requestFocus();
									break;
								}
							}
						}
					}

					// Both the key down and the key up of Done or Enter are consumed, but focus
					// moves only on key up.
					isEntered = true;
				}

			}

			return isEntered;
		}
	};

	/**
	 * BaseBuilder's constructor calls createInstance, so the builder wraps a fresh
	 * AuthKeyInputDialog.
	 */
	public static class Builder extends BaseBuilder {

		public Builder(Context context) {
			super(context);
		}

		@Override
		protected BaseDialog createInstance(Context context) {
			return new AuthKeyInputDialog(context);
		}
	}

	@Override
	public void show() {
		super.show();
		if (_authKeyInputView != null) {
			showKeyboard();
		}
	}

	@Override
	public void dismiss() {
		if (_authKeyInputView != null) {
			hideKeyboard();
		}
		super.dismiss();
	}

	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up even though no box was tapped.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	public void hideKeyboard() {
		// All boxes share the dialog window, so the first box's token is enough to hide the
		// keyboard.
		EditText editText = (EditText) findViewById(_editTextIds[0]);

		if (editText != null) {
			InputMethodManager mm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			mm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	public String getAuthKey() {

		// Example: boxes "12", "34" and "56" give "123456".
		String authKey = String.format("%s%s%s", _firstEditText.getText().toString(), _secondEditText.getText().toString(), _thirdEditText.getText()
				.toString());

		return authKey;
	}

	class AuthKeyInputView extends LinearLayout {
		public AuthKeyInputView(Context context) {
			super(context);
			String infService = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(infService);
			layoutInflater.inflate(R.layout.dialog_authkey_input_view, this, true);

		}
	}

}
