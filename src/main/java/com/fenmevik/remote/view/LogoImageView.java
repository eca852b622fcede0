/*
 * Image view that shows a network-disconnected notice when double-tapped. Every touch goes to a
 * GestureDetector whose listener takes the down event, leaves single taps unhandled and opens the
 * dialog on a double tap.
 */
package com.fenmevik.remote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.fenmevik.gomremote.R;
import com.fenmevik.share.view.dialog.MessageDialog;

public class LogoImageView extends ImageView
{
	Context _context = null;
	GestureDetector _gestureDetector = null;
	
	public LogoImageView(Context context)
	{
		super(context);
		initialize(context);
	}
	
	public LogoImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}
	
	public LogoImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
	}

	void initialize(Context context)
	{
		// Marks the view as clickable; each constructor runs this setup.
		setClickable(true);
		_context = context;
		_gestureDetector = new GestureDetector(_context, new MyGestureListener());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The detector's result is returned as-is, so whether the touch counts as handled depends
		// on the listener below.
		return _gestureDetector.onTouchEvent(event);
	}
	
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		// Taking the down keeps the rest of the gesture coming, so a second tap can be seen.
		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			// The dialog is built on the context passed to the constructor; OK has no listener and
			// only closes it.
			new MessageDialog.Builder(_context).setMessage(R.string.ALERT_MESSAGE_NETWORK_DISCONNECTED).setTitle(R.string.ALERT_TITLE_NOTICE).setPositiveButton(R.string.BUTTON_TEXT_OK, null).show();
			return false;
		}
	}
}
