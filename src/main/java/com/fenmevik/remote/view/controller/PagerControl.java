package com.fenmevik.remote.view.controller;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.fenmevik.gomremote.R;

/**
 * Wraps a ViewPager and a dot indicator inflated from indicatorpage_control, and keeps the
 * indicator in step with the pager.
 */
public class PagerControl extends LinearLayout {
	/*
	 * 페이지 표시 위치
	 */
	public static enum IndicatorGravity { 
		CENTER_TOP,
		CENTER_BOTTOM
	}
	
	private ViewPagerIndicator 				pageIndicator = null;
	private ViewPager						viewPager = null;
	
	private ViewPager.OnPageChangeListener	customPageChangeListener = null;
	private PagerAdapter					pageAdapter = null;
	
	/**
	 * Only the AttributeSet constructor inflates the children. Here viewPager and pageIndicator
	 * stay null, so setAdapter and setSelectedPage throw.
	 */
	public PagerControl(Context contex) {
		super(contex);		
	}

	public PagerControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflator.inflate(R.layout.indicatorpage_control, this, true);
		
		initalisze();
	}
	
	private void initalisze() {
		viewPager = (ViewPager)findViewById(R.id.pager_pager);
		pageIndicator = (ViewPagerIndicator)findViewById(R.id.pager_indicator);
		// Pager events go to the internal listener, which forwards them to both the custom
		// listener and the indicator.
		viewPager.setOnPageChangeListener(defaultPageChangeListener);
	}
	
	public void setSelectedPage(int nIndex) {
		viewPager.setCurrentItem(nIndex);
		// The indicator is also updated directly, because ViewPager does not report onPageSelected
		// when the index is already current.
		pageIndicator.onPageSelected(nIndex);
	}
	
	public void setAdapter(PagerAdapter adapter) {
		viewPager.setAdapter(adapter);
		// The indicator reads the page count from this adapter on every draw.
		pageIndicator.initialize(adapter);
		
		pageAdapter = adapter;
	}
	
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		customPageChangeListener = listener;
	}
	
	public void notifycationDataChange() {
		if(pageAdapter != null) {
			pageAdapter.notifyDataSetChanged();
		}
		
		if(viewPager != null) {
			viewPager.invalidate();
		}
	}
	
	private ViewPager.OnPageChangeListener	defaultPageChangeListener = new ViewPager.OnPageChangeListener() {

		
		@Override
		public void onPageSelected(int arg0) {
			// The custom listener runs before the indicator updates.
			if(customPageChangeListener != null) {
				customPageChangeListener.onPageSelected(arg0);
			}
			
			if(pageIndicator != null) {
				pageIndicator.onPageSelected(arg0);
			}
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			if(customPageChangeListener != null) {
				customPageChangeListener.onPageScrolled(arg0, arg1, arg2);
			}
			
			if(pageIndicator != null) {
				pageIndicator.onPageScrolled(arg0, arg1, arg2);
			}
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			if(customPageChangeListener != null) {
				customPageChangeListener.onPageScrollStateChanged(arg0);
			}
			
			if(pageIndicator != null) {
				pageIndicator.onPageScrollStateChanged(arg0);
			}
		}
	};
}
