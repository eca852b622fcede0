package com.fenmevik.share.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenmevik.gomremote.R;

/**
 * A progress overlay with a message. A null message keeps the layout's default text.
 */
public class GTLoadingView extends FrameLayout {

	public GTLoadingView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.progress_popup, this, true);
		// Touches on the overlay do not reach the views below it.
		setClickable(true);
	}

	public void setProgressStatus(boolean show) {
		setVisibility(show ? VISIBLE : GONE);
	}

	public void setMessage(String message) {
		if (message != null) {
			((TextView) findViewById(R.id.textViewProgressMessage)).setText(message);
		}
	}
}
