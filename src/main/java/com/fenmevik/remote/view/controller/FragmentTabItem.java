/*
 * Pairs one fragment with a toggle-button tab icon built from a name and icon resource, and
 * reports icon toggles to a single TabChangeListener. The icon's toggle listener passes the stored
 * index and fragment to that listener, so the owner must call setIndex and setOnTabChangeListener
 * after construction. FragmentTabHost.addTab does both and places the icon in its tab layout.
 */
package com.fenmevik.remote.view.controller;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;

import com.fenmevik.gomremote.R;
import com.fenmevik.share.view.IconToggleButton;

public class FragmentTabItem {
	/**
	 * 텝의 아이콘
	 */
	private IconToggleButton				tabIcon = null;
	
	/**
	 * 텝에 등록되는 Fragment Object
	 */
	private Fragment						tabObject = null;
	
	/**
	 * 텝의 아이콘 클릭했을때 발생하는 이벤트
	 */
	private TabChangeListener				tabChangeListener = null;
	
	private int	iconResource;
	
	/**
	 * 텝의 인덱스
	 */
	private int	index = 0;
	
	
	/**
	 * 텝 이름
	 */
	private String	tabName = null;
	
	/** 텝 변경시 전송되는 Event Listener
	 */
	public interface TabChangeListener {
		/** 텝 이동
		 * @param index	이동 index
		 * @param tabObject	이동 Fragment.
		 */
		void onTabChanged(int index, Fragment tabObject);
	}
	
	public FragmentTabItem(Context context, String name, int iconResource, Fragment tabObject) {
		// Fields are set before initialize because it reads iconResource and tabName to build the
		// icon.
		this.tabObject = tabObject;
		this.tabName = name;
		this.iconResource = iconResource;
		initialize(context);
	}
	
	private void initialize(Context context) {
		tabIcon = new IconToggleButton(context);
		tabIcon.setBackgroundResource(R.drawable.tab_bg);
		tabIcon.setImageResource(iconResource);
		tabIcon.setTextColor(ContextCompat.getColorStateList(context, R.color.tab_text));
		tabIcon.setText(tabName);
		tabIcon.setOnToggleChangeListener(toggleChange);
		
		// Weight 1 with fill-parent size lets icons in the same LinearLayout split the free space
		// equally.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, //Width
				LinearLayout.LayoutParams.FILL_PARENT, //Height
				1);	
		tabIcon.setLayoutParams(params);
	}
	
	public IconToggleButton getTabIcon() {
		return tabIcon;
	};
	
	public Fragment getFragment() {
		return tabObject;
	};
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setOnTabChangeListener(TabChangeListener listener) {
		this.tabChangeListener = listener;
	}
	
	public IconToggleButton.onToggleChangeListener toggleChange = new IconToggleButton.onToggleChangeListener()	{
		@Override
		public void onToggle(View v, boolean isSelected)
		{
			// This fires on every toggle, whatever isSelected is; before a listener is set, clicks
			// do nothing.
			if	(tabChangeListener != null){
				tabChangeListener.onTabChanged(index, tabObject);
			}
		}
	};
}
