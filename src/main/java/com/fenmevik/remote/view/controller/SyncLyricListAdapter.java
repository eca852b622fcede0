/*
 * Lists synced lyric entries, one row per entry showing its lyricText. The row at the selected
 * position gets SELECTED_TEXT_COLOR and the rest get white. Count, items and ids come straight
 * from the list passed in, and each id is its position.
 */
package com.fenmevik.remote.view.controller;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.module.SyncLyricManager;

import java.util.ArrayList;

public class SyncLyricListAdapter extends ArrayAdapter<SyncLyricManager.SyncEntry> {

	protected ArrayList<SyncLyricManager.SyncEntry> _items = null;
	private LayoutInflater _inflater = null;
	private int	_layout = 0;
	final int NORMAL_TEXT_COLOR = Color.WHITE;
	final int SELECTED_TEXT_COLOR = 0xFFFF8000;
	/**
	 * -1 marks no selection. setSelected only stores the value, so rows change color once the list
	 * redraws, such as after notifyDataSetChanged.
	 */
	private int _selected = -1;
	
	public SyncLyricListAdapter(Context context, int textViewResourceId, ArrayList<SyncLyricManager.SyncEntry> objects) {
		super(context, textViewResourceId, objects);
		_items = objects;
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_layout = textViewResourceId;
	}
	
	public void setSelected(int position) {
		_selected = position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SyncLyricManager.SyncEntry item = _items.get(position);
		
		// A row is only bound when its entry is non-null.
		if(item != null) {
			if(convertView == null) {
				convertView = _inflater.inflate(_layout, parent, false);
			}
			
			// Background and text color are set on every bind, so a reused row that was the
			// selected one returns to white.
			convertView.setBackgroundColor(Color.TRANSPARENT);
			TextView textView = (TextView)convertView.findViewById(R.id.textViewLyric);
			textView.setText(item.lyricText);
			if(_selected == position) {
				textView.setTextColor(SELECTED_TEXT_COLOR);
			}
			else {
				textView.setTextColor(NORMAL_TEXT_COLOR);
			}
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return _items.size();
	}
	
	@Override
	public SyncLyricManager.SyncEntry getItem(int position) {
		return _items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
}
