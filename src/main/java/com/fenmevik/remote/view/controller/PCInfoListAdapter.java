/*
 * Shows PC entries in a list, filling each row according to an AdapterType given at construction
 * and giving it a top, middle, bottom or single background by its position. Rows are inflated
 * once, tagged with a wrapper that caches the title and icon views, and tracked by weak reference
 * for recycle. The same list is kept in items for size checks and lookups, so changes to it show
 * after the adapter is notified.
 */
package com.fenmevik.remote.view.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.module.PCInfoItem;
import com.fenmevik.util.GCUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PCInfoListAdapter extends ArrayAdapter<PCInfoItem> {
		/**
		 * Chooses the fill path in getView: LastPCInfo sets only the title, newPCInfo also shows
		 * an icon, and none fills nothing but the background.
		 */
		public enum AdapterType {
			none,
			newPCInfo,
			LastPCInfo
		}
	private ArrayList<PCInfoItem> items = null;
	private LayoutInflater inflater = null;
	private int	layoutResource = 0;
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
	private AdapterType adapterType = AdapterType.none;
	
	/**
	 * @param aLayout	Adapter에서 load하는 layout id
	 * @param items		PC정보 리스트
	 */
	public PCInfoListAdapter(Context context, int aLayout, ArrayList<PCInfoItem> items, AdapterType type){
		super(context, aLayout, items);
		this.items = items;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutResource = aLayout;
		adapterType = type;
		
	}
	

	public void recycle() {
		GCUtil.recursiveRecycle(mRecycleList);
	};
	
	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PCItemViewWrapper wrapperView = null;
		
		View v = convertView;
		if(v == null) {
			v = inflater.inflate(layoutResource, null);
			
			wrapperView = new PCItemViewWrapper(v);
			v.setTag(wrapperView);
			
			mRecycleList.add(new WeakReference<View>(v));
		}else {
			wrapperView = (PCItemViewWrapper)v.getTag();
		}
		
		switch	(adapterType){
		case LastPCInfo:
			setLastConnectionView(wrapperView, position);
			break;
		case newPCInfo:
			setNewConnectionView(wrapperView, position);
			break;
		default:
			break;
		}
		
		setCellBackground(v, position);
		
		return v;
	}
	
	protected void setCellBackground(View view, int position){
        // Layouts without a layoutCell view keep their own background.
        LinearLayout cellLayout = (LinearLayout)view.findViewById(R.id.layoutCell);
		if	(cellLayout	!= null){
			// The background depends on the item list's size, not the visible count. With 3 items,
			// positions 0, 1 and 2 get top, middle and bottom; with 1 item it gets the single
			// drawable.
			int itemCount = items.size();
			if	(itemCount == 0){
				return;
			}
			
			if	(1 == itemCount){
	            cellLayout.setBackgroundResource(R.drawable.selector_pc_list_single);
	        }
			else if (position == 0){
	            cellLayout.setBackgroundResource(R.drawable.selector_pc_list_top);
	        }
	        else if ((itemCount - 1) == position){
	            cellLayout.setBackgroundResource(R.drawable.selector_pc_list_bottom);
	        }
	        else{
	            cellLayout.setBackgroundResource(R.drawable.selector_pc_list_middle);
	        }
		}
}
	
	/**
	 * 마지막 연결했던 시스템 정보 설정
	 */
	private void setLastConnectionView(PCItemViewWrapper wrapperView, int position) {
		PCInfoItem item = getPCItem(position);
		if(item != null) {
			String serverName = item.getName();
			// An empty name falls back to the IP address, so an unnamed PC is listed by address.
			if(serverName.equals("") == true) {
				serverName = item.getIPAddress();
			}
			wrapperView.getTitleTextView().setText(serverName);
		}
	}
	
	/**
	 * 새로운 PC 연결정보 설정
	 */
	private void setNewConnectionView(PCItemViewWrapper wrapperView, int position) {
		PCInfoItem item = getPCItem(position);
		if(item != null) {
			wrapperView.getTitleTextView().setText(item.getName());
			wrapperView.getIconImageView().setImageResource(R.drawable.connection_pc);
			// The icon is set visible on each bind; no path in this adapter hides it.
			wrapperView.getIconImageView().setVisibility(View.VISIBLE);
		}
	}
	
	private PCInfoItem getPCItem(int position) {
		PCInfoItem item = null;
		
		// Returns null when there is no list or position is at or past its end, and callers then
		// leave the row as it was.
		if((items != null) && (position < items.size())) {
			item = items.get(position);
		}
		
		return item;
	}
	
	public class PCItemViewWrapper {
		private View baseView = null;
		private TextView txt_title = null;
		private ImageView img_icon = null;
		
		public PCItemViewWrapper(View v) {
			this.baseView = v;
		}
		
		public ImageView getIconImageView() {
			if(img_icon == null) {
				img_icon = (ImageView)baseView.findViewById(R.id.img_info_pcicon);
			}
			
			return img_icon;
		}
		public TextView getTitleTextView() {
			if(txt_title == null) {
				txt_title = (TextView)baseView.findViewById(R.id.txt_info_pcname);
			}

			return txt_title;
		}
	}
}
