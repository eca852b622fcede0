/*
 * Combines a ViewPager and a dot ViewPagerIndicator, both inflated from indicatorpage_control,
 * into one layout. A single internal page-change listener forwards each pager event first to an
 * optional caller listener and then to the indicator. setAdapter hands the same adapter to both,
 * so the dot count follows the pager's pages.
 */
package com.fenmevik.remote.view.controller;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.fenmevik.gomremote.R;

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
	 * Unlike the XML constructor, this one inflates nothing, so viewPager and pageIndicator stay
	 * null.
	 */
	public PagerControl(Context context) {
		super(context);		
	}

	public PagerControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflator.inflate(R.layout.indicatorpage_control, this, true);
		
		initialize();
	}
	
	private void initialize() {
		viewPager = (ViewPager)findViewById(R.id.pager_pager);
		pageIndicator = (ViewPagerIndicator)findViewById(R.id.pager_indicator);
		// defaultPageChangeListener is a field initializer, which runs before the constructor
		// body, so it is already set here.
		viewPager.setOnPageChangeListener(defaultPageChangeListener);
	}
	
	public void setSelectedPage(int nIndex) {
		viewPager.setCurrentItem(nIndex);
		// The indicator is also updated directly, so it shows nIndex even if the pager sends no
		// selection callback.
		pageIndicator.onPageSelected(nIndex);
	}
	
	public void setAdapter(PagerAdapter adapter) {
		viewPager.setAdapter(adapter);
		pageIndicator.initialize(adapter);
		
		pageAdapter = adapter;
	}
	
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// Replaces any earlier caller listener; the pager itself keeps the internal one.
		customPageChangeListener = listener;
	}
	
	/**
	 * The indicator is not invalidated here; it picks up a new page count on its next draw.
	 */
	public void notifyDataChange() {
		if(pageAdapter != null) {
			pageAdapter.notifyDataSetChanged();
		}
		
		if(viewPager != null) {
			viewPager.invalidate();
		}
	}
	
	private ViewPager.OnPageChangeListener	defaultPageChangeListener = new ViewPager.OnPageChangeListener() {

		
		@Override
		public void onPageSelected(int position) {
			if(customPageChangeListener != null) {
				customPageChangeListener.onPageSelected(position);
			}
			
			if(pageIndicator != null) {
				pageIndicator.onPageSelected(position);
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if(customPageChangeListener != null) {
				customPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
			
			if(pageIndicator != null) {
				pageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			if(customPageChangeListener != null) {
				customPageChangeListener.onPageScrollStateChanged(state);
			}
			
			if(pageIndicator != null) {
				pageIndicator.onPageScrollStateChanged(state);
			}
		}
	};
}
