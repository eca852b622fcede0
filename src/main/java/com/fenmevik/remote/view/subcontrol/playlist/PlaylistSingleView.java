/*
 * Shows one playlist group as a list page built directly as a LinearLayout rather than a fragment.
 * The constructor inflates the playlist layout into itself, wraps the group's entry list in a
 * PlaylistAdapter and sets the list's single-choice mode and click handler, taking the title and
 * refresh button from the inflated layout. Because that header is part of the layout and not a
 * list header, list positions equal entry indexes here. Owners move or clear the highlight with
 * onSelectPlayListItem and updatePageState and receive taps through
 * onPlaylistItemSelectedListener.
 */
package com.fenmevik.remote.view.subcontrol.playlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmevik.gomremote.R;

import java.util.ArrayList;

public class PlaylistSingleView extends LinearLayout
{
	private int pagePosition = 0;
	private PlaylistAdapter listAdapter = null;
	private ArrayList<PlaylistEntry> itemArray = null;
	private ListView listView = null;
	private onPlaylistItemSelectedListener onSelectListener = null;
	private PlaylistGroup playlistGroupItem = null;
	private boolean isPlayingGroup = true;
	private View.OnClickListener performClickListener = null;

	public PlaylistSingleView(Context context, int pagePosition, PlaylistGroup item)
	{
		super(context);
		init(pagePosition, item);
	}

	private void init(int pagePosition, PlaylistGroup item)
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.audio_playlist_view, this, true);

		playlistGroupItem = item;

		// Without a group an empty list is used, so the page shows no rows and the title keeps the
		// layout's text.
		if (playlistGroupItem == null)
		{
			itemArray = new ArrayList<PlaylistEntry>();
		}
		else
		{
			itemArray = playlistGroupItem.getPlayList();
		}

		this.pagePosition = pagePosition;
		listAdapter = new PlaylistAdapter(getContext(), R.layout.audio_playlist_item, itemArray);
		initialize();
	}

	/**
	 * Re-reads the group's list into itemArray; playlistGroupItem must not be null. The adapter
	 * keeps the list it was built with.
	 */
	public void setPlayListGroupItem()
	{
		itemArray = playlistGroupItem.getPlayList();
	}

	/**
	 * Redraws from the group's live list after entries were added to it.
	 */
	public void onUpdateFinish()
	{
		if (listAdapter != null)
		{
			listAdapter.notifyDataSetChanged();
		}
	}

	private void initialize()
	{
		initHeaderView();
		listView = (ListView) findViewById(R.id.list_playlist);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(listAdapter);		
		listView.setOnItemClickListener(itemClickListener);
	}

	private void initHeaderView()
	{
		TextView title = (TextView) findViewById(R.id.txt_playlist_title);

		if (playlistGroupItem != null)
		{
			title.setText(playlistGroupItem.getName());
		}

		Button refresh = (Button) findViewById(R.id.bt_playlist_refresh);

		// performClickListener is still null during construction. setPerformClickListener binds
		// the button again later.
		refresh.setOnClickListener(performClickListener);
	}

	/**
	 * Setting -1 matches no row, so every row is drawn unselected.
	 */
	public void updatePageState()
	{
		if (listView != null && isPlayingGroup == false)
			listView.clearChoices();

		if (listAdapter != null)
		{
			listAdapter.setSelectPosition(-1);
			listAdapter.notifyDataSetChanged();
		}
	}

	public void setOnItemSelectListener(onPlaylistItemSelectedListener listener)
	{
		onSelectListener = listener;
	}

	/**
	 * Replaces the refresh button's listener at once; passing null removes it.
	 */
	public void setPerformClickListener(View.OnClickListener listener)
	{
		performClickListener = listener;

		Button refresh = (Button) findViewById(R.id.bt_playlist_refresh);
		refresh.setOnClickListener(performClickListener);
	}

	public boolean onSelectPlayListItem(int index)
	{
		boolean result = false;

		// A negative index clears both the list's checked state and the adapter highlight, and
		// returns false.
		if (index < 0)
		{
			if (listView != null)
			{
				listView.clearChoices();
				listAdapter.setSelectPosition(index);
				listAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			if (listView != null && itemArray != null)
			{
				if (itemArray.size() > index)
				{
					// An index that is already selected returns true without redrawing.
					if (listAdapter.getSelectPosition() != index)
					{
						listAdapter.setSelectPosition(index);
						// No offset is needed since the list has no header rows.
						listView.smoothScrollToPosition(index);
						listAdapter.notifyDataSetChanged();
					}
					result = true;
				}
			}
		}

		return result;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// position is the entry index directly; itemArray must hold that entry when onSelect
			// runs.
			if (listAdapter != null)
			{
				listAdapter.setSelectPosition(position);
			}

			if (onSelectListener != null)
			{
				onSelectListener.onSelect(pagePosition, position, itemArray.get(position));
			}

			listAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * pageId is the position given to the constructor, pos the entry index and selectItem the
	 * entry at that index.
	 */
	public interface onPlaylistItemSelectedListener
	{
		public void onSelect(int pageId, int pos, PlaylistEntry selectItem);
	}
}
