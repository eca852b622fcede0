/*
 * Gives a BaseDialog for choosing a mode that holds a centered message and an optional container
 * for extra views. It is built the same way as MessageDialog, with its own inner BaseAlertView.
 * The constructor passes that view to setMainView and hides the user container. setUserView shows
 * the container again and adds the caller's view. The Builder's createInstance supplies a
 * ModeSelectDialog, so the builder's message setters can cast to this class.
 */
package com.fenmevik.share.view.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmevik.gomremote.R;

public class ModeSelectDialog extends BaseDialog {

	public static class Builder extends BaseBuilder{


		public Builder(Context context) {
			super(context);

		}

		@Override
		protected BaseDialog createInstance(Context context) {

			return new ModeSelectDialog(context);
		}

		public Builder setMessage(int messageToShow){

			// Resolves the string resource and uses the String overload, which centers the text
			// horizontally.
			String msg = _dialog.getContext().getResources().getString(messageToShow);
			setMessage(msg);

			return this;
		}

		public Builder setMessage(String message) {

			((ModeSelectDialog)_dialog).setMessage(message, Gravity.CENTER_HORIZONTAL);

			return this;
		}

	}

	BaseAlertView _alertView = null;

	public ModeSelectDialog(Context context) {
		super(context);

		_alertView = new BaseAlertView(context);

		setMainView(_alertView);

		_alertView.getUserViewLayout().setVisibility(View.GONE);
	}

	public void setMessage(String message, int gravity) {
		TextView messageTextView = _alertView.getMessageTextView();

		// If the layout has no textViewDialogMessage view, the message is silently dropped.
		if(messageTextView != null){
			messageTextView.setVisibility(View.VISIBLE);

			messageTextView.setText(message);
			messageTextView.setGravity(gravity);
		}
	}

	/**
	 * Each call makes the container visible and appends one more child. The view keeps its own
	 * layout params.
	 */
	public void setUserView(View userView) {

		LinearLayout userViewLayout = _alertView.getUserViewLayout();

		if(userViewLayout != null){

			userViewLayout.setVisibility(View.VISIBLE);

			userViewLayout.addView(userView);

		}

	}

	/**
	 * Inflates base_alert_view into itself and keeps references to the message view and user
	 * container, each null if the layout lacks that id.
	 */
	class BaseAlertView extends LinearLayout{

		public TextView _messageTextView = null;
		public LinearLayout _userViewLayout = null;

		public BaseAlertView(Context context) {
			super(context);

			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			inflater.inflate(R.layout.base_alert_view, this, true);

			_messageTextView = (TextView)findViewById(R.id.textViewDialogMessage);
			_userViewLayout = (LinearLayout)findViewById(R.id.layoutUserView);

		}

		public TextView getMessageTextView(){
			return _messageTextView;
		}

		public LinearLayout getUserViewLayout(){
			return _userViewLayout;
		}

	}

}
