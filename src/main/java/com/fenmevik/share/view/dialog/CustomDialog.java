/*
 * Extends GurumDialog so that a caller's view can be placed in the ly_viewSection container, and
 * supplies an abstract builder for subclasses. BaseBuilder makes one dialog through createInstance
 * and sends every setter to it. show and create both hand back that same instance, so any later
 * call on the builder changes a dialog the caller already holds.
 */
package com.fenmevik.share.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fenmevik.gomremote.R;

public class CustomDialog extends GurumDialog{

	private LinearLayout _layoutUserView			= null;


	public abstract static class BaseBuilder{

		private CustomDialog _dialog;

		public BaseBuilder(Context context) {

			// createInstance runs inside this base constructor. A subclass's implementation
			// therefore executes before that subclass builder's own field initializers, and it
			// must not depend on them.
			_dialog = createInstance(context);

		}

		abstract protected CustomDialog createInstance(Context context);

		public BaseBuilder setTitle(int id){

			String title = _dialog.getContext().getResources().getString(id);
			_dialog.setTitle(title);

			return this;

		}

		public BaseBuilder setTitle(String title){

			_dialog.setTitle(title);	

			return this;
		}



		public BaseBuilder setNegativeButton(int id, final DialogInterface.OnClickListener listener){

			_dialog.setNegativeButton(id, listener);

			return this;
		}

		public BaseBuilder setPositiveButton(int id, final DialogInterface.OnClickListener listener){

			_dialog.setPositiveButton(id, listener);


			return this;
		}

		public CustomDialog show(){

			_dialog.show();

			return _dialog;
		}

		/**
		 * Returns the dialog without showing it, so the caller decides when to call show.
		 */
		public CustomDialog create(){

			return _dialog;
		}

	}


	public CustomDialog(Context context) {
		super(context);

		_layoutUserView = (LinearLayout)findViewById(R.id.ly_viewSection);

	}


	/**
	 * Does nothing if the layout has no ly_viewSection. Otherwise the view takes on the
	 * container's layout params and is appended, and the common view section is hidden. Each call
	 * adds one more child.
	 */
	public void setUserView(View userView) {

		if(_layoutUserView != null){

			ViewGroup.LayoutParams layoutParams = _layoutUserView.getLayoutParams();

			userView.setLayoutParams(layoutParams);

			_layoutUserView.addView(userView);

			findViewById(R.id.ly_dlg_commonview).setVisibility(View.GONE);
		}


	}


	/**
	 * Changes only the label. The button stays GONE, and keeps whatever listener it had, until
	 * setPositiveButton makes it visible.
	 */
	public void setPositiveButtonText(String buttonTitle){

		_positiveButton.button.setText(buttonTitle);
	}

	public void setPositiveButtonText(int titleId){

		_positiveButton.button.setText(titleId);
	}


}
