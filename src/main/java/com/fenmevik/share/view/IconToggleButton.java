package com.fenmevik.share.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import com.fenmevik.gomremote.R;

/**
 * A tab icon with its name. Checked shows as selected; a tap tells the listener, and setChecked
 * does not.
 */
public class IconToggleButton extends IconButton implements View.OnClickListener {

	public interface onToggleChangeListener {
		void onToggle(View v, boolean isSelected);
	}

	private onToggleChangeListener _toggleListener = null;

	public IconToggleButton(Context context) {
		super(context, null, R.layout.tab_subitem);
		setOnClickListener(this);
	}

	public void setTextColor(ColorStateList colors) {
		_text.setTextColor(colors);
	}

	public void setChecked(boolean checked) {
		setSelected(checked);
	}

	public void setOnToggleChangeListener(onToggleChangeListener listener) {
		_toggleListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (_toggleListener != null) {
			_toggleListener.onToggle(this, !isSelected());
		}
	}
}
