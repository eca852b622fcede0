/*
 * Draws playlist entries as rows with a two-digit number, title and duration, alternating row
 * backgrounds and one highlighted row. The highlighted row is whichever position equals
 * selectPosition, which the owning page or view sets and then follows with notifyDataSetChanged;
 * that row's number is replaced by an icon and its text takes the selection colour. Row views are
 * reused through convertView, with a PlaylistItemViewWrapper in each view's tag caching its child
 * views.
 */
package com.fenmevik.remote.view.subcontrol.playlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmevik.gomremote.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends ArrayAdapter<PlaylistEntry>
{
	private LayoutInflater inflater = null;
	private int layoutResource = 0;
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
	/**
	 * -1 means no row is highlighted; any value outside the row range has the same effect.
	 */
	private int selectPosition = -1;
	private Context _context = null;

	public PlaylistAdapter(Context context, int layoutId, ArrayList<PlaylistEntry> items)
	{
		super(context, layoutId, items);
		
		_context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutResource = layoutId;
	}

	/**
	 * Returning false makes the ListView ask isEnabled per row, which accepts every position.
	 */
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}
	
	public int getSelectPosition()
	{
		return selectPosition;
	}
	
	public void setSelectPosition(int pos)
	{
		selectPosition = pos;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		PlaylistItemViewWrapper viewWrapper;
		if (view == null)
		{
			// A new row gets a wrapper in its tag so later reuse skips the lookups; it is also
			// recorded in mRecycleList through a weak reference, which does not keep the view
			// alive.
			view = inflater.inflate(layoutResource, null);
			viewWrapper = new PlaylistItemViewWrapper(view);
			view.setTag(viewWrapper);
			mRecycleList.add(new WeakReference<View>(view));
		}
		else
		{
			// Reused views carry the wrapper set when they were inflated.
			viewWrapper = (PlaylistItemViewWrapper) view.getTag();
		}

		PlaylistEntry item = getItem(position);

		if (item != null)
		{
			// Rows are numbered from 1 with at least two digits: position 0 shows 01, position 11
			// shows 12, position 99 shows 100.
			viewWrapper.getSongIndexTextView().setText(String.format("%02d", position + 1));
			viewWrapper.getTitleView().setText(item.getTitle());
			viewWrapper.getDurationTextView().setText(item.getDuration());
			
			LinearLayout layout = (LinearLayout)view.findViewById(R.id.layoutMain);
			// Odd positions, which are the second, fourth and so on, use the even selector.
			if(1 == (position % 2))
			{
				layout.setBackgroundResource(R.drawable.audio_playlist_even_selector);
			}
			else
			{
				layout.setBackgroundResource(R.drawable.audio_playlist_selector);
			}
			
			int color = _context.getResources().getColor(R.color.audio_list_text);

			// The number and icon visibility and the text colour are set on every call, since a
			// reused view may still show the state of the row it drew before.
			boolean isSelected = position == selectPosition;
			if (isSelected) 
			{		
				viewWrapper.getSongIndexTextView().setVisibility(View.GONE);
				viewWrapper.getSelectIconView().setVisibility(View.VISIBLE);
				color = _context.getResources().getColor(R.color.audio_list_text_select);
				selectPosition = position;
			}
			else 
			{
				viewWrapper.getSelectIconView().setVisibility(View.GONE);
				viewWrapper.getSongIndexTextView().setVisibility(View.VISIBLE);
			}
			
			viewWrapper.getTitleView().setTextColor(color);
			viewWrapper.getDurationTextView().setTextColor(color);
		}
		
		return view;
	}

	/**
	 * Each getter looks its child up once and keeps it, so repeated getView calls on the same row
	 * view do not search the layout again.
	 */
	private class PlaylistItemViewWrapper
	{
		private View _baseView = null;
		private ImageView _iconImageView = null;
		private TextView _songIndexTextView = null;
		private TextView _songTitleTextView = null;
		private TextView _durationTextView = null;

		public PlaylistItemViewWrapper(View v)
		{
			_baseView = v;
		}

		public TextView getTitleView()
		{
			if (_songTitleTextView == null)
			{
				_songTitleTextView = (TextView) _baseView.findViewById(R.id.textViewSongTitle);
			}
			return _songTitleTextView;

		}

		public ImageView getSelectIconView()
		{
			if (_iconImageView == null)
			{
				_iconImageView = (ImageView) _baseView.findViewById(R.id.imageViewIcon);
			}
			return _iconImageView;

		}

		public TextView getSongIndexTextView()
		{
			if (_songIndexTextView == null)
			{
				_songIndexTextView = (TextView) _baseView.findViewById(R.id.textViewSongIndex);
			}
			return _songIndexTextView;
		}

		public TextView getDurationTextView()
		{
			if (_durationTextView == null)
			{
				_durationTextView = (TextView) _baseView.findViewById(R.id.textViewDuration);
			}
			return _durationTextView;
		}
	}
}
