/*
 * Shows a text message in a BaseDialog using its own BaseAlertView, inflated from base_alert_view.
 * The constructor installs that view through setMainView. It also hides the view's user container,
 * which stays hidden until setUserView fills it. The Builder supplies this class through
 * createInstance and centers any message it sets.
 */
package com.fenmevik.share.view.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmevik.gomremote.R;

public class MessageDialog extends BaseDialog {

	public static class Builder extends BaseBuilder{


		public Builder(Context context) {
			super(context);

		}

		@Override
		protected BaseDialog createInstance(Context context) {

			return new MessageDialog(context);
		}

		public Builder setMessage(int messageToShow){

			// Resolves the string resource, then uses the String overload, so both paths center
			// the message.
			String msg = _dialog.getContext().getResources().getString(messageToShow);
			setMessage(msg);

			return this;
		}

		/**
		 * The cast holds because createInstance in this builder returns a MessageDialog.
		 */
		public Builder setMessage(String message) {

			((MessageDialog)_dialog).setMessage(message, Gravity.CENTER_HORIZONTAL);

			return this;
		}

	}

	BaseAlertView _alertView = null;

	public MessageDialog(Context context) {
		super(context);

		_alertView = new BaseAlertView(context);

		setMainView(_alertView);

		_alertView.getUserViewLayout().setVisibility(View.GONE);
	}

	public void setMessage(String message, int gravity) {
		TextView messageTextView = _alertView.getMessageTextView();

		// The message is set only when the layout has a textViewDialogMessage view.
		if(messageTextView != null){
			messageTextView.setVisibility(View.VISIBLE);

			messageTextView.setText(message);
			messageTextView.setGravity(gravity);
		}
	}

	/**
	 * Shows the container and appends the view. Each call adds a child, and unlike
	 * GurumDialog.setView, the container's layout params are not copied onto it.
	 */
	public void setUserView(View userView) {

		LinearLayout userViewLayout = _alertView.getUserViewLayout();

		if(userViewLayout != null){

			userViewLayout.setVisibility(View.VISIBLE);

			userViewLayout.addView(userView);

		}

	}

	/**
	 * Inflates base_alert_view into itself and keeps the message text view and user-view
	 * container, either of which is null if the layout lacks that id.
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
