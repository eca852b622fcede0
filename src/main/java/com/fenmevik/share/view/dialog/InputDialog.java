/*
 * Shows a dialog of four edit boxes from IpInputView and reports their contents through
 * OnInputCompleteListener. The constructor adds the view, a Cancel button with no listener, which
 * closes the dialog when tapped, and an OK button. The OK handler reads the four boxes, passes the
 * strings to the listener if one is set, and dismisses the dialog. show and dismiss are overridden
 * so that the soft keyboard appears and disappears along with the dialog.
 */
package com.fenmevik.share.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.fenmevik.gomremote.R;

public class InputDialog extends GurumDialog {

	private IpInputView inputView = null;
	private OnInputCompleteListener inputCompleteListener = null;
	
	public static class Builder{

		private InputDialog _dialog;
		
		public Builder(Context context, IpInputView.InputBoxType type) {
			
			_dialog = new InputDialog(context, type);
			
		}
		
		public InputDialog.Builder setTitle(int id){
			
			String title = _dialog.getContext().getResources().getString(id);
			_dialog.setTitle(title);
			
			return this;
			
		}
		
		public InputDialog.Builder setTitle(String title){
			
			_dialog.setTitle(title);
			
			return this;
		}
		
		public InputDialog.Builder setNegativeButton(int id, final DialogInterface.OnClickListener listener){
			
			_dialog.setNegativeButton(id, listener);
			
			return this;
		}
		
		/**
		 * Only relabels the OK button and stores the listener. The click handler installed by the
		 * constructor stays in place.
		 */
		public InputDialog.Builder setCompleteButton(int id, final OnInputCompleteListener listener){
			
			_dialog.setPositiveButtonText(id);
			_dialog.inputCompleteListener = listener;
			
			return this;
		}
		
		/**
		 * The listener can be set at any time before the click, because positiveButtonClick reads
		 * the field when the button is tapped.
		 */
		public InputDialog.Builder setOnCompleteListener(final OnInputCompleteListener listener){
			
			_dialog.inputCompleteListener = listener;
			
			return this;
		}
		public InputDialog show(){
			
			_dialog.show();
			
			return _dialog;
		}
		
		public InputDialog create(){
				
			return _dialog;
		}	
	}
	
	public interface OnInputCompleteListener{
		void onComplete(String editText1,String editText2,String editText3,String editText4);
	}

	public InputDialog(Context context, IpInputView.InputBoxType type) {
		super(context);

		inputView = new IpInputView(context, type);

		setView(inputView);
		
		// Field initializers run right after super(context) and before this body, so
		// positiveButtonClick is already assigned when it is passed here.
		setNegativeButton(context.getResources().getString(R.string.BUTTON_TEXT_CANCEL), null);
		setPositiveButton(context.getResources().getString(R.string.BUTTON_TEXT_OK), positiveButtonClick);
		
	}
	
	
	public void setPositiveButtonText(String title){
		
		_positiveButton.button.setText(title);
	}
	
	public void setPositiveButtonText(int titleId){
		
		_positiveButton.button.setText(titleId);
	}
	

	DialogInterface.OnClickListener positiveButtonClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
				// The dialog's findViewById reaches these ids because the IpInputView that owns
				// them was added through setView.
				EditText editText1 = (EditText)findViewById(R.id.edit_inputbox1);	
				String edt1Str = editText1.getText().toString();
				
				EditText editText2 = (EditText)findViewById(R.id.edit_inputbox2);	
				String edt2Str = editText2.getText().toString();
				
				EditText editText3 = (EditText)findViewById(R.id.edit_inputbox3);	
				String edt3Str = editText3.getText().toString();
				
				EditText editText4 = (EditText)findViewById(R.id.edit_inputbox4);	
				String edt4Str = editText4.getText().toString();
				
				if(inputCompleteListener != null){
					inputCompleteListener.onComplete(edt1Str,edt2Str,edt3Str,edt4Str);
				}
				
			// This goes through the overridden dismiss, so the keyboard is hidden before the
			// dialog closes.
			dialog.dismiss();

		}
	};

	@Override
	public void show() {

		// The keyboard is requested only after super.show has put the dialog window on screen.
		super.show();

		if (inputView != null) {
			inputView.showKeyboard();
		}
	}



	@Override
	public void dismiss() {

		if (inputView != null)
			inputView.hideKeyboard();

		super.dismiss();
	}
}
