package com.fenmevik.share.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmevik.gomremote.R;

/**
 * Base dialog with a title, a custom content area and up to two buttons. Buttons and content stay
 * hidden until set.
 */
public class BaseDialog extends Dialog implements android.view.View.OnClickListener {

	protected int _effectFlag = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	protected ButtonListener _positiveButtonListener = null;
	protected ButtonListener _negativeButtonListener = null;

	protected LinearLayout _buttonSectionLayout = null;
	protected LinearLayout _contentsViewLayout = null;
	protected TextView _titleTextView = null;

	public BaseDialog(Context context) {
		super(context);
		
		
		// requestWindowFeature has to come before setContentView, or the platform rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the layout's own background show through.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.dimAmount = 0.7f;
		getWindow().setAttributes(layoutParams);
		getWindow().setFlags(_effectFlag, _effectFlag);
		setContentView(R.layout.base_dialog);

		// Buttons start hidden. setPositiveButton or setNegativeButton shows the button and its
		// section together.
		_positiveButtonListener = new ButtonListener((Button) findViewById(R.id.buttonPositive));
		_negativeButtonListener = new ButtonListener((Button) findViewById(R.id.buttonNegative));
		
		_positiveButtonListener.button.setVisibility(View.GONE);
		_negativeButtonListener.button.setVisibility(View.GONE);

		_positiveButtonListener.button.setOnClickListener(this);
		_negativeButtonListener.button.setOnClickListener(this);

		_buttonSectionLayout = (LinearLayout) findViewById(R.id.layoutButtonSection);
		_buttonSectionLayout.setVisibility(View.GONE);
		
		_titleTextView = (TextView)findViewById(R.id.textViewTitle);

		_contentsViewLayout = (LinearLayout) findViewById(R.id.layoutDialogCustom);
		_contentsViewLayout.setVisibility(View.GONE);
	}

	public static abstract class BaseBuilder {
		protected BaseDialog _dialog;

		/**
		 * createInstance runs inside the base constructor, before a subclass builder's own fields
		 * are initialised. Implementations must not depend on them.
		 */
		public BaseBuilder(Context context) {

			_dialog = createInstance(context);
		}

		/**
		 * Set the title using the given resource id.
		 */
		public BaseBuilder setTitle(int resource) {
			String str = _dialog.getContext().getResources().getString(resource);
			_dialog.setTitle(str);

			return this;
		}

		/**
		 * Set the title display to the given title.
		 */
		public BaseBuilder setTitle(String message) {
			_dialog.setTitle(message);

			return this;
		}

		/**
		 * Set a listener to be invoked when the negative button of the dialog
		 * is pressed.
		 * 
		 * @param textId
		 *            The resource id of the text to display in the negative
		 *            button
		 * @param listener
		 *            The {@link DialogInterface.OnClickListener} to use.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public BaseBuilder setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
			_dialog.setNegativeButton(textId, listener);
			return this;
		}

		/**
		 * Set a listener to be invoked when the positive button of the dialog
		 * is pressed.
		 * 
		 * @param textId
		 *            The resource id of the text to display in the positive
		 *            button
		 * @param listener
		 *            The {@link DialogInterface.OnClickListener} to use.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public BaseBuilder setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
			_dialog.setPositiveButton(textId, listener);

			return this;
		}

		/**
		 * Shows the {@link BaseDialog} built by this builder.
		 * 
		 * @return the shown dialog
		 */
		public BaseDialog show() {
			_dialog.show();
			return _dialog;
		}

		/**
		 * Returns the {@link BaseDialog} built by this builder. It does not
		 * {@link Dialog#show()} the dialog. This allows the user to do any extra
		 * processing before displaying the dialog. Use {@link #show()} if you
		 * don't have any other processing to do and want it to be displayed.
		 * 
		 * @return the dialog
		 */
		public BaseDialog create() {
			return _dialog;
		}

		protected abstract BaseDialog createInstance(Context context);
	}

	@Override
	public void dismiss() {

		super.dismiss();
	}

	@Override
	public void onClick(View view) {
		// Clicks are routed by identity against the two stored buttons, and any other view is
		// ignored.
		if (view == _positiveButtonListener.button) {
			_positiveButtonListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
		} else if (view == _negativeButtonListener.button) {
			_negativeButtonListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
		}

	}

	@Override
	public void setTitle(CharSequence title) {
		// A title set before the title view is looked up is silently ignored.
		if (_titleTextView != null) {
			_titleTextView.setText(title);
		}
	}

	protected class ButtonListener {
		public Button button;

		public DialogInterface.OnClickListener clickListener;

		ButtonListener(Button button) {
			this.button = button;
			this.clickListener = null;

		}

		/**
		 * Without a listener, a press just dismisses the dialog. With one, dismissing is left to
		 * the listener.
		 */
		public void onClick(DialogInterface dialog, int which) {
			if (clickListener != null) {
				this.clickListener.onClick(dialog, which);
			} else {
				dismiss();
			}
		}
	}
	
	private void adjustButton() {
		boolean positiveButtonVisible = _positiveButtonListener.button.getVisibility() == View.VISIBLE ? true : false;
		boolean negativeButtonVisible = _negativeButtonListener.button.getVisibility() == View.VISIBLE ? true : false;
		
		
		
		LinearLayout.LayoutParams paramsPositiveButton = new LinearLayout.LayoutParams(97, 31);
		LinearLayout.LayoutParams paramsNegativeButton = new LinearLayout.LayoutParams(127, 31);
		
		if (!(positiveButtonVisible == negativeButtonVisible)) {
			paramsPositiveButton.width = 104;
			paramsNegativeButton.width = 104;
		}
	}

	/**
	 * Set a listener to be invoked when the positive button of the dialog is
	 * pressed.
	 * 
	 * @param text
	 *            The text to display in the positive button
	 * @param listener
	 *            The {@link DialogInterface.OnClickListener} to use.
	 */
	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		_buttonSectionLayout.setVisibility(View.VISIBLE);
		_positiveButtonListener.button.setVisibility(View.VISIBLE);
		_positiveButtonListener.button.setText(text);
		_positiveButtonListener.clickListener = listener;
		
		adjustButton();
	}

	/**
	 * Set a listener to be invoked when the positive button of the dialog is
	 * pressed.
	 * 
	 * @param textId
	 *            The resource id of the text to display in the positive button
	 * @param listener
	 *            The {@link DialogInterface.OnClickListener} to use.
	 */
	public void setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
		String text = getContext().getResources().getString(textId);
		setPositiveButton(text, listener);
	}

	/**
	 * Set a listener to be invoked when the negative button of the dialog is
	 * pressed.
	 * 
	 * @param text
	 *            The text to display in the negative button
	 * @param listener
	 *            The {@link DialogInterface.OnClickListener} to use.
	 */
	public void setNegativeButton(String text, final DialogInterface.OnClickListener listener) {
		_buttonSectionLayout.setVisibility(View.VISIBLE);
		_negativeButtonListener.button.setVisibility(View.VISIBLE);
		_negativeButtonListener.button.setText(text);
		_negativeButtonListener.clickListener = listener;
		adjustButton();
	}

	/**
	 * Set a listener to be invoked when the negative button of the dialog is
	 * pressed.
	 * 
	 * @param textId
	 *            The resource id of the text to display in the negative button
	 * @param listener
	 *            The {@link DialogInterface.OnClickListener} to use.
	 */
	public void setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
		final String text = getContext().getResources().getString(textId);
		setNegativeButton(text, listener);
	}
	
	public void setMainView(View customView) {
		if (_contentsViewLayout != null) {
			// The custom view takes the container's layout params. Each call adds another view, so
			// calling twice stacks them.
			ViewGroup.LayoutParams params = _contentsViewLayout.getLayoutParams();
			customView.setLayoutParams(params);
			_contentsViewLayout.addView(customView);
			_contentsViewLayout.setVisibility(View.VISIBLE);
			
		}
	}
}
