package com.fenmevik.share.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

/**
 * An ImageButton that, held past the long-press timeout, calls onLongPress again and again until
 * it is released. A short tap stays an ordinary click; a release after repeating clicks nothing.
 */
public class LongPressButton extends ImageButton {

	public interface onLongPressRepeatListener {
		void onLongPress(android.view.View v);
	}

	protected static final int REPEAT_INTERVAL = 300;

	private onLongPressRepeatListener _repeatListener = null;
	private boolean _repeating = false;

	private final Runnable _repeatRunnable = new Runnable() {
		@Override
		public void run() {
			_repeating = true;
			if (_repeatListener != null) {
				_repeatListener.onLongPress(LongPressButton.this);
			}
			postDelayed(this, REPEAT_INTERVAL);
		}
	};

	public LongPressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLongPressRepeatListener(onLongPressRepeatListener listener) {
		_repeatListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_repeating = false;
			postDelayed(_repeatRunnable, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(_repeatRunnable);
			if (_repeating) {
				setPressed(false);
				return true;
			}
			break;
		}
		return super.onTouchEvent(event);
	}
}
