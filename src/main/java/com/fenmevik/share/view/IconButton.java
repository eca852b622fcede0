/*
 * Compound button that inflates a layout into a vertical LinearLayout and finds its icon and
 * caption views by id. When the XML gives android:src or android:text, the constructor applies
 * them. Subclasses pass their own layout through the protected constructor, and that layout needs
 * the same two ids, because every setter forwards to those views.
 */
package com.fenmevik.share.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmevik.gomremote.R;

/**
 * An icon with a caption below it, clickable as one button. The layout may give the icon with
 * android:src and the caption with android:text.
 */
public class IconButton extends LinearLayout {

	private static final int[] ICON_TEXT_ATTRS = { android.R.attr.src, android.R.attr.text };

	protected ImageView _icon = null;
	protected TextView _text = null;

	public IconButton(Context context, AttributeSet attrs) {
		this(context, attrs, R.layout.icon_button);
	}

	protected IconButton(Context context, AttributeSet attrs, int layout) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setClickable(true);
		LayoutInflater.from(context).inflate(layout, this, true);
		_icon = (ImageView) findViewById(R.id.img_control_icon);
		_text = (TextView) findViewById(R.id.txt_control_msg);
		if (attrs != null) {
			// The TypedArray indexes follow the order of ICON_TEXT_ATTRS, so 0 is src and 1 is
			// text; recycle hands the array back once both are read.
			TypedArray a = context.obtainStyledAttributes(attrs, ICON_TEXT_ATTRS);
			if (a.hasValue(0)) _icon.setImageDrawable(a.getDrawable(0));
			if (a.hasValue(1)) _text.setText(a.getText(1));
			a.recycle();
		}
	}

	public void setText(int resid) {
		_text.setText(resid);
	}

	public void setText(String text) {
		_text.setText(text);
	}

	public void setImageResource(int resid) {
		_icon.setImageResource(resid);
	}

	public void setTextSize(float size) {
		_text.setTextSize(size);
	}

	public void setTextColor(int color) {
		_text.setTextColor(color);
	}

	public TextView getTextView() {
		return _text;
	}
}
