/*
 * Binds a list of strings to rows that show the text and a radio-style icon mirroring the
 * ListView's checked state. Each row view is inflated once and tagged with a wrapper that caches
 * its child views. It is also tracked through a weak reference, so recycle can pass every created
 * row to GCUtil.recursiveRecycle.
 */
package com.fenmevik.remote.view.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.util.GCUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ModeChangeAdapter extends ArrayAdapter<String>{
	private LayoutInflater inflater = null;
	private int	layoutResource = 0;
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
	
	public ModeChangeAdapter(Context context, int aLayout, ArrayList<String> items){
		super(context, aLayout, items);
		this.layoutResource = aLayout;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void recycle() {
		GCUtil.recursiveRecycle(mRecycleList);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ModeItemViewWrapper wrapperView = null;
		
		View v = convertView;
		if(v == null) {
			v = inflater.inflate(layoutResource, null);
			wrapperView = new ModeItemViewWrapper(v);
			v.setTag(wrapperView);
			
			// Weak references keep this list from holding rows alive. Only newly inflated rows are
			// added, so its length counts inflations, not positions.
			mRecycleList.add(new WeakReference<View>(v));
		}else {
			wrapperView = (ModeItemViewWrapper)v.getTag();
		}
		
		// A null item leaves whatever title a reused row already shows.
		String item = getItem(position);
		if(item != null) {
			if(wrapperView.getTitleTextView() != null){
				wrapperView.getTitleTextView().setText(item);
			}
		}
		
		// The parent must be a ListView or this cast throws. The icon follows its checked items,
		// so calling setItemChecked and then redrawing changes which row looks selected.
		ListView listView = (ListView)parent;
		if(listView.isItemChecked(position)){
			wrapperView.getIconImageView().setImageResource(R.drawable.set_radio_on);
		}else {
			wrapperView.getIconImageView().setImageResource(R.drawable.set_radio);
		}
		return v;
	}
	
	public class ModeItemViewWrapper {
		private View baseView = null;
		private TextView txt_title = null;
		private ImageView img_icon = null;
		
		public ModeItemViewWrapper(View v) {
			this.baseView = v;
		}
		
		public ImageView getIconImageView() {
			if(img_icon == null) {
				img_icon = (ImageView)baseView.findViewById(R.id.img_select);
			}
			
			return img_icon;
		}
		
		public TextView getTitleTextView() {
			if(txt_title == null) {
				txt_title = (TextView)baseView.findViewById(R.id.txt_mode_title);
			}

			return txt_title;
		}
	}
}
