/*
 * Screen where the user types an IPv4 address into four fields, one per dotted part, and starts
 * pairing with it on the default port. A TextWatcher shared by all four fields trims input to
 * three characters and moves focus forward when a field is full. The editor action listener also
 * moves forward on Done or Enter, and tapping or focusing a field clears it. onConnect joins the
 * fields with dots and passes a MANUAL_IP PCInfoItem to startPairing. It then shows the loading
 * view if pairing started, or an error dialog if it did not.
 */
package com.fenmevik.remote.view;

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
import com.fenmevik.remote.module.PCInfoItem;
import com.fenmevik.remote.pairing.RemoteSettings;

public class IPInputActivity extends PairingBaseActivity implements View.OnClickListener
{
	/**
	 * Gaining focus empties fields 1 to 4, so each part is typed fresh; any other view is ignored.
	 */
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View view, boolean hasFocus)
		{
			switch( view.getId() )
			{
				case R.id.editText1:
				case R.id.editText2:
				case R.id.editText3:
				case R.id.editText4:
					if ( hasFocus )
					{
						((EditText)view).setText("", TextView.BufferType.EDITABLE);
					}
					break;
				default:
					break;
			}
		}
	};
	private TextWatcher dataChangeWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			String textString = null;

			// Longer input is cut to its first three characters, so pasting "1921" keeps "192".
			if ( s.length() > MAX_EDITTEXT_LENGTH )
			{
				textString = s.subSequence(0, MAX_EDITTEXT_LENGTH).toString(); //원본
			}

			// isInputMethodTarget tells which field the shared watcher is reacting to, since s
			// alone does not identify the field.
			if ( _editText1.isInputMethodTarget() && s.length() >= MAX_EDITTEXT_LENGTH )
			{
				if(textString != null)
				{
					// Replaces the overlong text with the trimmed one before focus moves to the
					// next field.
					_editText1.setText(textString);
				}

				_editText2.requestFocus();
				_editText2.setSelection(_editText2.length());
			}
			else if ( _editText2.isInputMethodTarget() && s.length() >= MAX_EDITTEXT_LENGTH )
			{
				if(textString != null)
				{
					_editText2.setText(textString);
				}

				_editText3.requestFocus();
				_editText3.setSelection(_editText3.length());
			}
			else if ( _editText3.isInputMethodTarget() && s.length() >= MAX_EDITTEXT_LENGTH )
			{
				if(textString != null)
				{
					_editText3.setText(textString);
				}

				_editText4.requestFocus();
				_editText4.setSelection(_editText4.length());
			}
			else if ( _editText4.isInputMethodTarget() && s.length() >= MAX_EDITTEXT_LENGTH )
			{
				if(textString != null)
				{
					_editText4.setText(textString);
				}

				// The last field has nowhere to advance, so the cursor goes to its end and the
				// keyboard is hidden.
				_editText4.setSelection(_editText4.length());
				hideKeyboard();
			}
		}
	};
	private TextView.OnEditorActionListener editAction = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			boolean action = false;

			// A null KeyEvent is not handled and returns false, while Done or Enter with an event
			// is consumed for both key down and key up.
			if ( event != null && ( actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) )
			{
				switch( event.getAction() )
				{
					// Only key-up with non-empty text moves focus; field 4 has no case, so focus
					// stays there.
					case KeyEvent.ACTION_UP:
					{
						String text = v.getText().toString();

						if ( text != null && !text.equals("") )
						{
							switch( v.getId() )
							{
								case R.id.editText1:
									_editText2.requestFocus();
									break;
								case R.id.editText2:
									_editText3.requestFocus();
									break;
								case R.id.editText3:
									_editText4.requestFocus();
									break;
							}
						}
					}
					default:
						break;
				}

				action = true;
			}

			return action;
		}
	};

	private EditText _editText1 = null;
	private EditText _editText2 = null;
	private EditText _editText3 = null;
	private EditText _editText4 = null;

	/**
	 * Each field holds one dotted part of at most three digits, such as 192.
	 */
	private final int MAX_EDITTEXT_LENGTH = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ip_input_activity);

		Button buttonTitleBarLeft = (Button) findViewById(R.id.buttonTitleBarLeft);
		buttonTitleBarLeft.setOnClickListener(this);

		Button buttonConnect = (Button) findViewById(R.id.buttonConnect);
		buttonConnect.setOnClickListener(this);
		
		// Must run before setDefaultEditText, because _editText1 is null until initializeEditText
		// looks it up.
		initializeEditText();

		super.setDefaultEditText(_editText1);
		super.initLoadingView();
	}
	
	protected void initializeEditText()
	{
		_editText1 = (EditText) findViewById(R.id.editText1);
		_editText2 = (EditText) findViewById(R.id.editText2);
		_editText3 = (EditText) findViewById(R.id.editText3);
		_editText4 = (EditText) findViewById(R.id.editText4);

		_editText1.setHint(R.string.manual_connection_ip_hint1);
		_editText2.setHint(R.string.manual_connection_ip_hint2);
		// Fields 1 and 2 start filled with the hint strings, so usually only the last two parts
		// need typing.
		_editText1.setText(R.string.manual_connection_ip_hint1);
		_editText2.setText(R.string.manual_connection_ip_hint2);
		// Focus moves here before focusListener is attached, so this first focus does not clear
		// the field.
		_editText3.requestFocus();

		_editText3.setHint("0");
		_editText4.setHint("");

		_editText1.addTextChangedListener(dataChangeWatcher);
		_editText2.addTextChangedListener(dataChangeWatcher);
		_editText3.addTextChangedListener(dataChangeWatcher);
		_editText4.addTextChangedListener(dataChangeWatcher);

		_editText1.setOnEditorActionListener(editAction);
		_editText2.setOnEditorActionListener(editAction);
		_editText3.setOnEditorActionListener(editAction);
		_editText4.setOnEditorActionListener(editAction);

		_editText1.setOnFocusChangeListener(focusListener);
		_editText2.setOnFocusChangeListener(focusListener);
		_editText3.setOnFocusChangeListener(focusListener);
		_editText4.setOnFocusChangeListener(focusListener);

		_editText1.setOnClickListener(this);
		_editText2.setOnClickListener(this);
		_editText3.setOnClickListener(this);
		_editText4.setOnClickListener(this);
	}

	@Override
	protected RelativeLayout getContentLayout()
	{
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.layoutContent);
		return mainLayout;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		showKeyboard();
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

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.buttonTitleBarLeft:
				go2PreviousActivity();
				break;
			case R.id.editText1:
			case R.id.editText2:
			case R.id.editText3:
			case R.id.editText4:
				((EditText)view).setText("");
				break;
			case R.id.buttonConnect:
				onConnect();
				break;
		}
	}

	protected void onConnect()
	{
		hideKeyboard();

		String serverIP = String.format("%s.%s.%s.%s", _editText1.getText().toString(), _editText2.getText().toString(), _editText3.getText().toString(), _editText4.getText().toString());
		final int serverPort = RemoteSettings.getInstance().defaultPort;

		// The entry has an empty name; the port comes from the saved settings, not from user
		// input.
		if ( startPairing(new PCInfoItem("", serverIP, serverPort, PCInfoItem.ConnectionType.MANUAL_IP)) )
		{
			showLoadingView();
		}
		else
		{
			showCriticalErrorDialog(getString(R.string.ALERT_MESSAGE_NETWORK_FAILED));
		}
	}
}
