package com.fenmevik.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.fenmevik.gomremote.R;

/**
 * Font sizes here are in sp; pixel values are converted with the display density.
 */
public class AutoFontSizeTextView extends TextView {
	protected final float MIN_FONT_SP = 8;
	protected final float MAX_FONT_SP = 20;
	
	protected boolean _autoTextSize = false; 
	protected float _minFontSp = MIN_FONT_SP; 
	protected float _maxFontSp = MAX_FONT_SP;
	protected Context _context = null;
	
	public AutoFontSizeTextView(Context context) {
		super(context);
		commonInit(context, null);
	}
	
	public AutoFontSizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit(context, attrs);
	}

	public AutoFontSizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit(context, attrs);
	}
	
	private void commonInit(Context context, AttributeSet attrs)
	{
		_context = context;
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutoTextView);
		// attribute indices: 0 = enable, 1 = min font size, 2 = max font size
		_autoTextSize = ta.getBoolean(R.styleable.AutoTextView_autoFontSize, false);
		// getDimension returns pixels, so the configured bounds are divided by density, e.g. 32px
		// at density 2.0 gives 16sp. The defaults are in sp, so they go through pixels too.
		_minFontSp = pixel2SP(ta.getDimension(R.styleable.AutoTextView_minFontSize, SP2Pixel(MIN_FONT_SP)));
		_maxFontSp = pixel2SP(ta.getDimension(R.styleable.AutoTextView_maxFontSize, SP2Pixel(MAX_FONT_SP)));
		ta.recycle();
	}
	@Override
    protected void onDraw(Canvas canvas) {
		// The size is fitted before super.onDraw so this frame already draws at the fitted size.
		if (_autoTextSize)
			adjustTextSizeToFit();		
		
        super.onDraw(canvas);
    }

	protected float pixel2SP(float pixelSize)
	{
		return pixelSize / _context.getResources().getDisplayMetrics().density;
	}
	
	protected float SP2Pixel(float SP)
	{
		return SP * _context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Tries _maxFontSp, then one sp smaller each step, down to _minFontSp, against the width inside
	 * the padding. With the defaults it tries 20, 19, … 8 sp. If nothing fits, the size stays as
	 * it is.
	 */
	protected void adjustTextSizeToFit()
	{
		String text = getText().toString(); 
	    int textViewWidth = this.getWidth() - getPaddingLeft() - getPaddingRight();
	    
	    Paint font = new Paint();
	    font.setTypeface(getTypeface());
	    // shrink one sp at a time until the text fits the view width
	    for (float fontSp = _maxFontSp; fontSp >= _minFontSp; --fontSp)
	    {
	    	font.setTextSize(SP2Pixel(fontSp));
	    	int textWidth = (int) Math.ceil(font.measureText(text));
	    	if (textWidth <= textViewWidth)
	    	{
	    		setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSp);
	    		break;
	    	}
	    }	    
	}	
}
