/*
 * Binds a list of GTSettingItem rows to views inflated from one layout resource. getView inflates
 * a row only when it is given no view to reuse, and stores a GTSettingItemViewWrapper as the
 * view's tag to cache its child lookups. It then shows or hides the checkbox and arrow according
 * to the item's kind, and sets the title and message. Each newly inflated row is also kept by weak
 * reference, so recycle can hand all of them to GCUtil.recursiveRecycle.
 */
package com.fenmevik.remote.view.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.util.GCUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GTSettingSubItemAdapter extends ArrayAdapter<GTSettingItem> {

	LayoutInflater mInflater = null;
	private ArrayList<GTSettingItem> itemList;
	/**
	 * Holds whichever item getView bound last; it is overwritten on each call and is not tied to
	 * any one row.
	 */
	GTSettingItem item;

	int resourceID = 0;
	Context _parentContext = null;
	
	/**
	 * Holds one weak reference per inflated row view, added only when getView inflates, so a
	 * reused view is not added twice.
	 */
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
	
	public GTSettingSubItemAdapter(Context context, int viewResourceId,
			ArrayList<GTSettingItem> items) {

		super(context, viewResourceId, items);

		_parentContext = context;
		resourceID = viewResourceId;
		
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemList = items;
	}

	@Override
	protected void finalize() throws Throwable {
		if (itemList != null) {
			itemList.clear();
		}
		item = null;
		
		super.finalize();
	}
	
	public void recycle()
	{
		GCUtil.recursiveRecycle(mRecycleList);
	}
	
	@Override
	public boolean areAllItemsEnabled() { return false; }
	
	@Override
	public boolean isEnabled(int position) { return true; }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		
		GTSettingItemViewWrapper viewWrapper = null;
		
		if (v == null) {
			v = mInflater.inflate(resourceID, null);
			viewWrapper = new GTSettingItemViewWrapper(v);
			v.setTag(viewWrapper);
			mRecycleList.add(new WeakReference<View>(v));
		}
		else {
			// A reused view was inflated by this adapter, so its tag is the wrapper set when it
			// was created.
			viewWrapper = (GTSettingItemViewWrapper) v.getTag();
		}
		
		item = itemList.get(position);

		if (item != null) {
			// Row views are reused across kinds, so the DISCLOSURE, CHECK, MESSAGE and RADIO
			// branches each set the visibility of the widgets they touch rather than relying on
			// layout defaults; for example, a view last used for a CHECK row and reused for a
			// DISCLOSURE row gets its checkbox hidden and its arrow shown here.
			switch (item.getViewtype()) {
			case DISCLOSURE: {
				viewWrapper.getCheckBox().setVisibility(View.GONE);
				viewWrapper.getDisclosureImageButton().setVisibility(View.VISIBLE);
				break;
			}
			case CHECK: {
				viewWrapper.getCheckBox().setVisibility(View.VISIBLE);
				viewWrapper.getDisclosureImageButton().setVisibility(View.GONE);
				viewWrapper.getCheckBox().setOnClickListener(item.getClickListener());
				// Tagging the checkbox with its item lets a click listener find the row's item
				// from the clicked view.
				viewWrapper.getCheckBox().setTag(item);
				// The checked state is reapplied from the item on every bind, so a reused view
				// does not keep the previous row's check.
				viewWrapper.getCheckBox().setChecked(item.isSelect());
				
				break;
			}
			case MESSAGE: {
				viewWrapper.getCheckBox().setVisibility(View.GONE);
				viewWrapper.getDisclosureImageButton().setVisibility(View.GONE);
				
				break;
			}
			
			case RADIO: {
				viewWrapper.getRadio().setVisibility(View.VISIBLE);
				viewWrapper.getDisclosureImageButton().setVisibility(View.GONE);
				viewWrapper.getRadio().setOnClickListener(item.getClickListener());
				viewWrapper.getRadio().setTag(item);
				viewWrapper.getRadio().setChecked(item.isSelect());
				
				break;
			}
			default:
				break;
			}
			viewWrapper.getTextTitle().setText(item.getTitle());
			viewWrapper.getTextMessageView().setText(item.getMessage());
		}
		
		return v;
	}
	
	/**
	 * Looks each child view up once, on first use, and keeps it, so repeated binds of a reused row
	 * skip findViewById.
	 */
	class GTSettingItemViewWrapper {
	    private View baseView = null;
	    
	    public GTSettingItemViewWrapper(View view) {
	        baseView = view;
	    }

	    private TextView txt_title = null;
	    private TextView txt_message = null;
	    private ImageView img_disclosure = null;
	    private CheckBox ch_checkbox = null;
	    private LinearLayout ly_item = null;
	    
	    public LinearLayout getItemView() {
	    	if (ly_item == null)
	    		ly_item = (LinearLayout) (baseView
	                    .findViewById(R.id.ly_setting_item));

	    	return ly_item;
	    }
	    
	    public TextView getTextMessageView() {
	    	if (txt_message == null)
	    		txt_message = (TextView) (baseView
	                    .findViewById(R.id.txt_set_message));
	    	
	    	return txt_message;
	    }
	    
	    public TextView getTextTitle() {
	    	if (txt_title == null)
	    		txt_title = (TextView) (baseView
	                    .findViewById(R.id.txt_set_title));
	        
	    	return txt_title;
	    }
	    
	    public ImageView getDisclosureImageButton() {
	    	if (img_disclosure == null)
	    		img_disclosure = (ImageView) (baseView
	                    .findViewById(R.id.ibt_set_arrow));
	        return img_disclosure;
	    }
	    
	    public CheckBox getCheckBox() {
	    	if (ch_checkbox == null)
	    	{
	    		ch_checkbox = (CheckBox) (baseView
	    				.findViewById(R.id.cb_set_check));
	    	}
	    	// The drawable is set on every call, not only on the first lookup, because getRadio
	    	// may last have given this same view the radio drawable.
	    	ch_checkbox.setButtonDrawable(_parentContext.getResources().getDrawable(R.drawable.selector_setting_checkbox));
	        return ch_checkbox;
	    }
	    
	    public CheckBox getRadio() {
	    	// Returns the same view as getCheckBox. Each of the two sets its own button drawable,
	    	// as a row view is reused for rows of the other kind.
	    	if (ch_checkbox == null)
	    	{
	    		ch_checkbox = (CheckBox) (baseView
	    				.findViewById(R.id.cb_set_check));
	    	}
	    	ch_checkbox.setButtonDrawable(_parentContext.getResources().getDrawable(R.drawable.selector_setting_radio));
	        return ch_checkbox;
	    }
	}

}
