/*
 * Holds the data for one row of a settings list: a title, a message, a row kind, a section number,
 * a selected flag and two click listeners. The adapter reads the kind to choose which widgets to
 * show. It binds the title and message as text, and for check and radio rows it attaches the click
 * listener and the checked state.
 */
package com.fenmevik.remote.view.setting;

import android.view.View.OnClickListener;

public class GTSettingItem {
	
	public enum eSubViewType {
		DISCLOSURE, CHECK, MESSAGE, BUTTON, RADIO
	}
	
	private String title;
	private String message;
	/**
	 * Defaults to MESSAGE, but the only constructor always overwrites it with its argument.
	 */
	private eSubViewType _viewtype = eSubViewType.MESSAGE;
	private OnClickListener _clickListener = null;
	private int _sectionId = 0;
	private boolean _isSelect = false;
	
	private OnClickListener subViewclickListener = null;
	
	public GTSettingItem(eSubViewType viewType) {
		_viewtype = viewType;
	}

	public int getSectionId() {
		return _sectionId;
	}

	public void setSectionId(int section) {
		_sectionId = section;
	}

	public void setSelect(boolean select) {
		_isSelect = select;
	}

	public boolean isSelect() {
		return _isSelect;
	}

	public OnClickListener getClickListener() {
		return _clickListener;
	}

	public void setClickListener(OnClickListener listener) {
		_clickListener = listener;
	}

	public eSubViewType getViewtype() {
		return _viewtype;
	}

	public void setViewtype(eSubViewType type) {
		_viewtype = type;
	}

	public OnClickListener getSubViewclickListener() {
		return subViewclickListener;
	}

	public void setSubViewclickListener(OnClickListener listener) {
		this.subViewclickListener = listener;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String newTitle) {
		title = newTitle;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String msg) {
		message = msg;
	}
	
}
