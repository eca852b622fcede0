/*
 * Draws one dot per adapter page in a centered row, a white dot for the selected page and gray for
 * the rest. onPageSelected stores the index and invalidates. onDraw reads the page count from the
 * adapter passed to initialize and draws nothing without an adapter or with fewer than two pages.
 */
package com.fenmevik.remote.view.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.fenmevik.gomremote.R;

public class ViewPagerIndicator extends View implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private Bitmap					_bitmapGrayDot = null;
	private Bitmap					_bitmapWhiteDot	= null;
	
	private PagerAdapter			_pagerAdapter = null;
	private int						_selectedPageIndex = 0;
	private int						_displayOffset = 0;
	private int						_indicatorTop = 8;
	private final int INDICATOR_GAP = 12;
	
	public ViewPagerIndicator(Context context) {
		super(context);
		loadResources();
	}
	
	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadResources();
	}

	protected Bitmap getImage(int resourceId) {
    	return BitmapFactory.decodeResource(getResources(), resourceId);
    }
	
	protected void loadResources() {
    	_bitmapGrayDot		= getImage(R.drawable.list_gray_dot);
    	_bitmapWhiteDot		= getImage(R.drawable.list_white_dot);
    	
    	// The step between dot origins is the gray dot width plus the gap; the white dot is drawn
    	// at the same positions.
    	_displayOffset = _bitmapGrayDot.getWidth() + INDICATOR_GAP;
    }

	
	public void initialize(PagerAdapter adapter) {
		_pagerAdapter = adapter;
	}
	
	public int getSelectedPageIndex() {
		return _selectedPageIndex;
	}

	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Rect rcBound = new Rect(0, 0, 0, 0);
		getDrawingRect(rcBound);
		
		// Centers the dots vertically: a 40-pixel view with a 10-pixel dot gives a top of 15.
		_indicatorTop = (rcBound.height()-_bitmapGrayDot.getHeight())/2;
		
		int pageCount = _pagerAdapter != null ? _pagerAdapter.getCount() : 0;
		
		if (_pagerAdapter == null || pageCount <= 1)
			return;
		
		int selectedPage = getSelectedPageIndex();
		
		// The total row width leaves out the trailing gap. With a 10-pixel dot the step is 22 and
		// 3 pages span 54, so in a view whose centerX is 100 the left edge is 73 and dots start at
		// 73, 95 and 117.
		int iWidth = (_displayOffset * pageCount) - INDICATOR_GAP;
		
		RectF rectBound = new RectF(rcBound);
		
		// 점들을 가로 중앙에 정렬
		rectBound.left = rcBound.centerX() - iWidth / 2;
		rectBound.right = rectBound.left + iWidth;
		
		Paint painter = new Paint();
		painter.setColor(0xFF000000);

		for (int i=0; i < pageCount; i++)
		{
			Bitmap image = _bitmapGrayDot;
			
			if (selectedPage == i)
				image = _bitmapWhiteDot;

			canvas.drawBitmap(image, rectBound.left + _displayOffset * i, _indicatorTop, painter);
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		_selectedPageIndex = position;
		this.invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

}
