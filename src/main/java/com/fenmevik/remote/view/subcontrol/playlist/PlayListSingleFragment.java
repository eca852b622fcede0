/*
 * Shows one playlist group as a selectable list page with a header row holding the group name and
 * a refresh button. The owner hands in the group and the refresh and selection listeners before
 * the view is built; onCreate wraps the group's entry list in a PlaylistAdapter, and onCreateView
 * inflates the list, adds the header and sets up click handling. Taps report the page position,
 * entry index and entry to the listener, while onSelectPlayListItem and updatePageState let the
 * owner move or clear the highlight. The highlight lives in the adapter's select position, which
 * getView reads on every redraw.
 */
package com.fenmevik.remote.view.subcontrol.playlist;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.util.GTDebugHelper;

import java.util.ArrayList;

public class PlayListSingleFragment extends Fragment
{
	private FragmentManager fragmentManager = null;
	private int pagePosition = 0;
	private PlaylistAdapter listAdapter = null;
	private ArrayList<PlaylistEntry> itemArray = null;
	private ListView listView = null;
	private PlaylistSingleView.onPlaylistItemSelectedListener onSelectListener = null;
	private PlaylistGroup playlistGroupItem = null;
	private LinearLayout headerView = null;
	private boolean isPlayingGroup = true;
	private View.OnClickListener performClickListener = null;

	/**
	 * The page position is kept in the arguments so it survives recreation; it is passed back as
	 * pageId in onSelect.
	 */
	public static PlayListSingleFragment create(int position)
	{
		PlayListSingleFragment f = new PlayListSingleFragment();

		Bundle args = new Bundle();
		args.putInt("position", position);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		fragmentManager = getFragmentManager();

		// The adapter is built from itemArray as it is now, so setPlayListGroupItem must be called
		// before onCreate for the adapter to hold the group's entries.
		listAdapter = new PlaylistAdapter(getActivity(), R.layout.audio_playlist_item, itemArray);

		Bundle args = getArguments();
		if (args != null)
		{
			// Defaults to 0 when the key is absent.
			pagePosition = args.getInt("position", 0);
		}
	}

	/**
	 * Keeps the group's own list rather than a copy, so entries added to the group appear after
	 * onUpdateFinish. item must not be null.
	 */
	public void setPlayListGroupItem(PlaylistGroup item)
	{
		playlistGroupItem = item;
		itemArray = playlistGroupItem.getPlayList();
	}
	
	/**
	 * Call after entries were added to the group's list; notifyDataSetChanged makes the ListView
	 * redraw from that same list. The refresh runs between beginning and committing a fragment
	 * transaction that carries no operations, and without a fragment manager nothing is refreshed
	 * and only a log line is written.
	 */
	public void onUpdateFinish()
	{
		if(playlistGroupItem != null)
		{
			GTDebugHelper.ELog("onUpadateFinish" + itemArray.size() + " " + playlistGroupItem.getName());	
		}
		if (fragmentManager == null)
		{
			GTDebugHelper.ELog("\u3147;\u3147\ub7ec\uc774\ud5c8\ub9ac\u314f\u3153\ud788\ub77c\ud5d0\u3147\ud5c8\ub77c\u3163\ud5c8 \u3139");
		}
		else
		{
			FragmentTransaction tr = fragmentManager.beginTransaction();
			if (listAdapter != null)
			{
				listAdapter.notifyDataSetChanged();
			}
			tr.commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.audio_playlist_view, container, false);
		listView = (ListView) v.findViewById(R.id.list_playlist);
		// The header must exist before initialize, which adds it to the list.
		initHeaderView(inflater);
		initialize();

		return v;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		if(playlistGroupItem != null)
		{
			GTDebugHelper.ELog("111111111111" + playlistGroupItem.getName());	
		}
		super.onAttach(activity);
	}
	
	@Override
	public void onResume()
	{
		if(playlistGroupItem != null)
		{
			GTDebugHelper.ELog("22222222222222222222222" + playlistGroupItem.getName());
		}
		
		super.onResume();
	}
	
	@Override
	public void onStart()
	{
		if(playlistGroupItem != null)
		{
			GTDebugHelper.ELog("33333333333333333333333" + playlistGroupItem.getName());
		}
		super.onStart();
	}
	
	/**
	 * Resets the highlight: -1 matches no row position, so getView draws every row unselected.
	 */
	public void updatePageState()
	{
		if(listView != null && isPlayingGroup == false )
			listView.clearChoices();
		
		if (listAdapter != null)
		{
			listAdapter.setSelectPosition(-1);
			listAdapter.notifyDataSetChanged();
		}
	}
	
	public void setOnItemSelectListener(PlaylistSingleView.onPlaylistItemSelectedListener listener)
	{
		onSelectListener = listener;
	}

	public void setPerformClickListener(View.OnClickListener listener)
	{
		performClickListener = listener;
	}
	
	/**
	 * Returns true when index is inside the list, including when it is already selected; a
	 * negative index only clears the list's checked state and returns false, as does an index at
	 * or past the end. Example: index 2 of five entries highlights the third entry.
	 */
	public boolean onSelectPlayListItem(int index)
	{
		boolean result = false;
		
		if(index < 0)
		{
			if(listView != null)
			{
				listView.clearChoices();	
			}
		}
		else
		{
			if(listView != null && itemArray != null)
			{	
				if(itemArray.size() > index)
				{
					if(listAdapter.getSelectPosition() != index)
					{
						listAdapter.setSelectPosition(index);
						// List positions count the header, so entry index 2 sits at list position
						// 3.
						listView.smoothScrollToPosition(index + 1);
						listAdapter.notifyDataSetChanged();	
					}
					result = true;
				}
			}
		}	
		
		return result;
	}

	/**
	 * The header is added before setAdapter and is counted in list positions, which is why the
	 * click handler and the scrolling shift by one.
	 */
	private void initialize()
	{	
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.addHeaderView(headerView);	
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * The group name and the refresh listener are read once here, so a group or listener set after
	 * onCreateView does not reach the header.
	 */
	private void initHeaderView(LayoutInflater inflater)
	{
		headerView = (LinearLayout) inflater.inflate(R.layout.audio_playlist_header, null, false);	
		headerView.setBackgroundResource(R.drawable.list_name_bg);
		TextView title = (TextView) headerView.findViewById(R.id.txt_playlist_title);
		if (playlistGroupItem != null)
		{
			title.setText(playlistGroupItem.getName());
		}
		Button refresh = (Button) headerView.findViewById(R.id.bt_playlist_refresh);

		refresh.setOnClickListener(performClickListener);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// the list has a header row at position 0
			int offsetPos = position - 1; 
			// A tap on the header gives -1 and is ignored. Example: tapping list position 3
			// selects entry 2.
			if(offsetPos < 0)
			{
				return;
			}
			
			if(listAdapter != null)
			{
				listAdapter.setSelectPosition(offsetPos);	
			}
			
			if(onSelectListener != null)
			{
				// itemArray must hold the entry at offsetPos; it is the same list the adapter
				// draws from.
				onSelectListener.onSelect(pagePosition, offsetPos, itemArray.get(offsetPos));	
			}

			listAdapter.notifyDataSetChanged();
		}
	};
}
