/*
 * Builds a dialog from the gurum_dialog layout with a title, an optional message, a progress
 * indicator, a caller-supplied view and up to two buttons. The constructor hides the buttons, the
 * button bar, the message and the progress indicator. Each setter then reveals the part it fills,
 * so the dialog shows only what was configured. The nested Builder creates one dialog up front,
 * forwards each call to it and returns itself for chaining. Both buttons report to onClick, which
 * calls the stored listener or dismisses when there is none. The back-key setting and the window's
 * dim flag are kept as instance state for onKeyUp and setBackgroundEffectFlag.
 */
package com.fenmevik.share.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.util.GTDebugHelper;

public class GurumDialog extends Dialog implements View.OnClickListener {

	public static class Builder {

		private GurumDialog _dialog;

		public Builder(Context context) {

			_dialog = new GurumDialog(context);

		}

		public Builder setMessage(String message) {

			// This overload always left-aligns the text. Use the two-argument form to pick the
			// gravity.
			_dialog.setMessage(message, Gravity.LEFT);

			return this;
		}

		public Builder setTitle(int id) {

			String title = _dialog.getContext().getResources().getString(id);
			_dialog.setTitle(title);

			return this;

		}

		public Builder setTitle(String title) {

			_dialog.setTitle(title);

			return this;
		}

		public Builder setMessage(String message, int gravity) {

			_dialog.setMessage(message, gravity);

			return this;
		}

		public Builder setIcon(int resourceId) {
			return this;
		}

		public Builder setPositiveButton(String name, final DialogInterface.OnClickListener listener) {

			_dialog.setPositiveButton(name, listener);

			return this;
		}

		public Builder setPositiveButton(int id, final DialogInterface.OnClickListener listener) {

			_dialog.setPositiveButton(id, listener);

			return this;
		}

		public Builder setNegativeButton(String name, final DialogInterface.OnClickListener listener) {

			_dialog.setNegativeButton(name, listener);

			return this;
		}

		public Builder setNegativeButton(int id, final DialogInterface.OnClickListener listener) {

			_dialog.setNegativeButton(id, listener);

			return this;
		}

		public Builder setImage(Drawable image) {

			_dialog.setImage(image);

			return this;
		}

		public Builder setBackgroundEffectFlag(int flag) {

			_dialog.setBackgroundEffectFlag(flag);

			return this;
		}

		public Builder setView(View view) {

			_dialog.setView(view);

			return this;
		}

		public Builder setProgress(boolean isShow) {

			_dialog.setProgress(isShow);
			return this;
		}

		/**
		 * 백키입력을 막음
		 */
		public Builder setBackKeyPermission(boolean isPermission) {

			_dialog.setBackKeyPermission(isPermission);

			return this;
		}

		public GurumDialog show() {

			_dialog.show();

			return _dialog;
		}

		public GurumDialog create() {

			return _dialog;
		}

	}

	/**
	 * Holds the window flag that is currently applied. It is kept so that setBackgroundEffectFlag
	 * can clear exactly this flag before setting a new one.
	 */
	private int _effectFlag = WindowManager.LayoutParams.FLAG_DIM_BEHIND;

	/**
	 * Protected so that subclasses can relabel the buttons without going through
	 * setPositiveButton.
	 */
	protected ButtonListener _positiveButton = null;

	protected ButtonListener _negativeButton = null;

	private LinearLayout _layoutForButtonSection = null;

	private TextView _dialogMessageView = null;

	private LinearLayout _ly_userView = null;

	private TextView _txtTitle = null;

	/**
	 * When true, the back key is passed on as usual. When false, onKeyUp swallows KEYCODE_BACK, so
	 * the back key cannot close the dialog.
	 */
	private boolean _isBackKeyPermission = true;

	public static interface IListDialogSelectListener {
		public void onSelectListItem(int position);
	};

	/**
	 * Pairs a button view with its click listener. A null listener means a click simply dismisses
	 * the dialog.
	 */
	protected class ButtonListener {
		public Button button;
		public DialogInterface.OnClickListener clickListener;

		ButtonListener(Button btn) {
			button = btn;
			clickListener = null;
		}
	};

	public GurumDialog(Context context) {
		super(context);
		// Android requires window features to be requested before content is set, so this call has
		// to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.7f; // 어둡기
		getWindow().setAttributes(lp);
		// With the same value as both flags and mask, exactly the bits in _effectFlag are turned
		// on, which dims the content behind by the dimAmount set just above.
		getWindow().setFlags(_effectFlag, _effectFlag);

		setContentView(R.layout.gurum_dialog);

		// findViewById returns views only after setContentView has run, which is why these lookups
		// come after it.
		_positiveButton = new ButtonListener((Button)findViewById(R.id.buttonPositive));
		_negativeButton = new ButtonListener((Button)findViewById(R.id.buttonNegative));
		_positiveButton.button.setVisibility(View.GONE);
		_negativeButton.button.setVisibility(View.GONE);
		// Both buttons share this dialog as their listener, and onClick tells them apart by
		// identity.
		_positiveButton.button.setOnClickListener(this);
		_negativeButton.button.setOnClickListener(this);

		_layoutForButtonSection = (LinearLayout)findViewById(R.id.layoutButtonSection);
		_layoutForButtonSection.setVisibility(View.GONE);

		_dialogMessageView = (TextView)findViewById(R.id.textViewDialogMessage);
		_dialogMessageView.setVisibility(View.GONE);

		_ly_userView = (LinearLayout)findViewById(R.id.ly_viewSection);

		_txtTitle = (TextView)findViewById(R.id.txt_title);

		setProgress(false);
	}

	@Override
	public void dismiss() {

		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		// When a listener is set, the dialog is not dismissed automatically, so that listener must
		// call dismiss itself, as InputDialog's OK handler does.
		if (v == _positiveButton.button) {
			if (_positiveButton.clickListener != null) {
				_positiveButton.clickListener.onClick(this, BUTTON_POSITIVE);
			} else {
				this.dismiss();
			}
		} else if (v == _negativeButton.button) {
			if (_negativeButton.clickListener != null) {
				_negativeButton.clickListener.onClick(this, BUTTON_NEGATIVE);
			} else {
				this.dismiss();
			}
		}

	}

	public void setMessage(String message, int gravity) {
		_dialogMessageView.setVisibility(View.VISIBLE);

		_dialogMessageView.setText(message);
		_dialogMessageView.setGravity(gravity);

	}

	private void adjustButton() {
		boolean isExistingPositive = (_positiveButton.button.getVisibility() == View.VISIBLE) ? true : false;
		boolean isExistingNegative = (_negativeButton.button.getVisibility() == View.VISIBLE) ? true : false;

		LinearLayout.LayoutParams paramsPositiveButton = new LinearLayout.LayoutParams(97, 31);
		LinearLayout.LayoutParams paramsNegativeButton = new LinearLayout.LayoutParams(127, 31);

		if (isExistingPositive != isExistingNegative) {
			paramsPositiveButton.width = 104;
			paramsNegativeButton.width = 104;
		}
	}

	/**
	 * Calling this again replaces both the label and the listener. Passing a null listener makes
	 * the button close the dialog when tapped.
	 */
	public void setPositiveButton(String name, final DialogInterface.OnClickListener listener) {
		_layoutForButtonSection.setVisibility(View.VISIBLE);

		_positiveButton.button.setVisibility(View.VISIBLE);
		_positiveButton.button.setText(name);
		_positiveButton.clickListener = listener;

		adjustButton();
	}

	/**
	 * Resolves the string resource, then delegates, so both overloads behave the same.
	 */
	public void setPositiveButton(int id, final DialogInterface.OnClickListener listener) {

		String name = getContext().getResources().getString(id);

		setPositiveButton(name, listener);
	}

	public void setNegativeButton(String name, final DialogInterface.OnClickListener listener) {
		_layoutForButtonSection.setVisibility(View.VISIBLE);

		_negativeButton.button.setVisibility(View.VISIBLE);
		_negativeButton.button.setText(name);
		_negativeButton.clickListener = listener;

		adjustButton();
	}

	public void setNegativeButton(int id, final DialogInterface.OnClickListener listener) {
		String name = getContext().getResources().getString(id);

		setNegativeButton(name, listener);
	}

	public void setImage(Drawable image) {
	}

	public void setBackgroundEffectFlag(int flag) {
		// The window already has the old flag: it is swapped for the new one.
		getWindow().clearFlags(_effectFlag);
		_effectFlag = flag;
		// Passing 0 clears the old flag and sets nothing, which leaves the window with no dimming.
		getWindow().setFlags(_effectFlag, _effectFlag);
	}

	/**
	 * Each call appends another child, so two calls stack both views. The common view section is
	 * hidden only when the container exists.
	 */
	public void setView(View userView) {

		if (_ly_userView != null) {

			ViewGroup.LayoutParams layoutParams = _ly_userView.getLayoutParams();

			userView.setLayoutParams(layoutParams);

			_ly_userView.addView(userView);

			findViewById(R.id.ly_dlg_commonview).setVisibility(View.GONE);
		}
	}

	public void setBackKeyPermission(boolean isPermission) {

		_isBackKeyPermission = isPermission;
	}

	/**
	 * Does not call super. The window has no title feature, so the text goes only to txt_title,
	 * and it is dropped if that view is missing.
	 */
	@Override
	public void setTitle(CharSequence title) {
		if (_txtTitle != null) {
			_txtTitle.setText(title);
		}
	}

	public void setProgress(boolean isShow) {

		if (isShow) {
			findViewById(R.id.dlg_progress).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.dlg_progress).setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		GTDebugHelper.ELog("키값 " + keyCode + " / " + event.toString() + "4");

		// Returning true consumes the key-up, so Dialog's default back handling, which cancels the
		// dialog, never runs. Every other key goes to super.
		if (_isBackKeyPermission == false && keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

}
