package com.fenmevik.remote.view.controller;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Holds the tabs in add order. Each tab's fragment is added hidden into _fragmentResource, and
 * changeTab shows only the fragment at _nowTabIndex.
 */
public class FragmentTabHost {
	protected ArrayList<FragmentTabItem> menuIcons = null;
	protected int							_nowTabIndex = 0;
	/**
	 * Starts equal to _nowTabIndex, so the first changeTab hides and then shows the same tab.
	 */
	protected int							_prevTabIndex = _nowTabIndex;
	protected FragmentManager				fragmentManager	= null;
	protected Context						activityContext = null;
	protected int							_fragmentResource = 0;	/// fragment가 붙는 resouce id
	protected int							_tabLayoutResource = 0;	/// 텝이 붙는 layout resource id
	
	/// 텝 이벤트 리스너
	private FragmentTabItem.TabChangeListener	customTabChangeListener = null;
	
	/** 텝 변경 리스너
	 * Fragment 교체 및 사용자가 정의한 Listener 실행 */
	private FragmentTabItem.TabChangeListener	tabChangeListener = new FragmentTabItem.TabChangeListener()	{
		public void onTabChanged(int tabIndex, Fragment tabObject) {
			// The index is switched before the custom listener runs, so getCurrentTabIndex already
			// returns the new tab inside that listener.
			changeTab(tabIndex);
			
			if(customTabChangeListener != null) {
				customTabChangeListener.onTabChanged(tabIndex, tabObject);
			}
		}
	};
	
	protected LinearLayout _tabLayout;
	
	public FragmentTabHost(FragmentManager fragmentManager, int fragmentResource, LinearLayout tabframe){
		this.fragmentManager = fragmentManager;
		this._fragmentResource = fragmentResource;
		_tabLayout = tabframe;
		initialize();
	}
	
	public void setOnTabChangeListener(FragmentTabItem.TabChangeListener listener) {
		customTabChangeListener	= listener;
	}
	
	private void initialize() {
		_nowTabIndex = 0;
		_prevTabIndex = _nowTabIndex;
		menuIcons = new ArrayList<FragmentTabItem>();
	}
	
	/** 텝 추가 하기
	 */
	public void addTab(FragmentTabItem tabItem) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		
		// Every fragment goes in hidden; only changeTab ever shows one.
		ft.add(_fragmentResource, tabItem.getFragment());
		ft.hide(tabItem.getFragment());
		tabItem.setOnTabChangeListener(tabChangeListener);
		ft.commit();
		
		menuIcons.add(tabItem);
		// The tab's index equals its list position, which changeTab relies on when calling
		// menuIcons.get.
		tabItem.setIndex(menuIcons.size()-1);
		
		if(_tabLayout != null) {
			_tabLayout.addView(tabItem.getTabIcon());
		}
		
		// Reapplies the current tab after each add. The first add shows tab 0, and later adds keep
		// it shown.
		changeTab(_nowTabIndex);
	}
	
	/** 텝 변경하기
	 * @param tabIndex 변경할 텝 index
	 */
	public void setCurrentTab(int tabIndex) {
		if(tabChangeListener != null) {
			// Takes the same path as an icon click, with the tab's fragment.
			tabChangeListener.onTabChanged(tabIndex, menuIcons.get(tabIndex).getFragment());
		}
	}
	
	/** 텝 변경 하기
	 * 사용자의 클릭 이벤트로 호출사 자동으로 현재, 이전 index를 변경한다. index 를 제외한 다른 값들은 tabChangeListener를 통
	 * 해서 호출 된다.
	 * (1) Fragment 변경
	 * (2) 텝 Icon 변경
	 */
	private void changeTab(int tabIndex) {
		// An out-of-range index makes menuIcons.get throw. The exception is only printed, and no
		// transaction is committed.
		try{
			_prevTabIndex = _nowTabIndex;
			_nowTabIndex = tabIndex;
			
			FragmentTabItem nowItem = menuIcons.get(_nowTabIndex);
			FragmentTabItem prevItem = menuIcons.get(_prevTabIndex);
			
			FragmentTransaction ft = fragmentManager.beginTransaction();
			
			/// 이전 탭의 Icon 상태를 변경하고 Frgament를 숨긴다.
			if(prevItem.getFragment() != null) {
				ft.hide(prevItem.getFragment());
			}
			
			if(prevItem.getTabIcon() != null) {
				prevItem.getTabIcon().setChecked(false);
			}
			
			/// 현재 선택 Tab
			if(nowItem.getFragment() != null) {
				ft.show(nowItem.getFragment());
			}
			
			if(nowItem.getTabIcon() != null) {
				nowItem.getTabIcon().setChecked(true);
			}
			
			ft.commit();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/** 현재 선택된 Tab Index 구하기
	 */
	public int getCurrentTabIndex() {
		return _nowTabIndex;
	}
}
