/*
 * Adapter that merges several child adapters into one list, with a title row from the given header
 * layout before each one. A list position maps to a section and a row by walking the sections in
 * the order they were added. Title rows map to no index, so they are disabled, get their own view
 * type and return no item. addSection refreshes the list after each section it adds.
 */
package com.fenmevik.share.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenmevik.gomremote.R;

import java.util.ArrayList;

/**
 * Lists sections one after another, each a title row from the header layout followed by the rows
 * of its own adapter.
 */
public class GTTitleSectionAdapter extends BaseAdapter {

	public static class Index {
		public int section;
		public int row;
	}

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ROW = 1;

	private final LayoutInflater _inflater;
	private final int _headerLayout;
	private final ArrayList<String> _titles = new ArrayList<String>();
	private final ArrayList<Adapter> _sections = new ArrayList<Adapter>();

	public GTTitleSectionAdapter(Context context, int headerLayout) {
		_inflater = LayoutInflater.from(context);
		_headerLayout = headerLayout;
	}

	public void addSection(String title, Adapter adapter) {
		_titles.add(title);
		_sections.add(adapter);
		notifyDataSetChanged();
	}

	/**
	 * The section and row of a list position; null for a title row.
	 */
	public Index positionToIndex(int position) {
		Index index = locate(position);
		return index == null || index.row < 0 ? null : index;
	}

	/**
	 * The section and row of a list position, row -1 for the section's title row.
	 */
	private Index locate(int position) {
		for (int section = 0; section < _sections.size(); section++) {
			int count = _sections.get(section).getCount();
			// Each section spans count + 1 positions, and its title is at position 0. Example with
			// sections of 2 and 3 rows: position 4 fails here (4 > 2), becomes 4 - 3 = 1, and
			// lands on row 0 of section 1.
			if (position <= count) {
				Index index = new Index();
				index.section = section;
				index.row = position - 1;
				return index;
			}
			position -= count + 1;
		}
		// Positions past the last section's rows end up here.
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : _sections) total += adapter.getCount() + 1;
		return total;
	}

	@Override
	public Object getItem(int position) {
		Index index = positionToIndex(position);
		return index == null ? null : _sections.get(index.section).getItem(index.row);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return positionToIndex(position) == null ? TYPE_HEADER : TYPE_ROW;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return positionToIndex(position) != null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Index index = positionToIndex(position);
		if (index != null) {
			return _sections.get(index.section).getView(index.row, convertView, parent);
		}
		// getItemViewType keeps title rows apart from item rows, so a recycled convertView here is
		// an earlier title view.
		View header = convertView != null ? convertView : _inflater.inflate(_headerLayout, parent, false);
		((TextView) header.findViewById(R.id.txt_set_header)).setText(_titles.get(locate(position).section));
		return header;
	}
}
