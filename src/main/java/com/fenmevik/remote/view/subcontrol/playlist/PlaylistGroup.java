/*
 * Holds a named playlist and its entries in order, plus a selected id parsed from text.
 * getPlayList returns the live list, which the playlist page and view both draw from, so entries
 * added with addEntry appear there once those refresh.
 */
package com.fenmevik.remote.view.subcontrol.playlist;

import java.util.ArrayList;

public class PlaylistGroup
{
	private String groupName = null;
	private int selectId = 0;

	private ArrayList<PlaylistEntry> playlistEntrys = null;

	public PlaylistGroup()
	{
		playlistEntrys = new ArrayList<PlaylistEntry>();
	}

	public PlaylistGroup(String name, String selectId_str)
	{
		// A null or empty string leaves selectId at 0; any other text must be a decimal integer or
		// Integer.parseInt throws NumberFormatException.
		if (selectId_str != null && 0 < selectId_str.length())
		{
			selectId = Integer.parseInt(selectId_str);
		}

		playlistEntrys = new ArrayList<PlaylistEntry>();
		groupName = name;
	}

	public void setName(String name)
	{
		groupName = name;
	}

	public void setSelectID(int selectID)
	{
		selectId = selectID;
	}

	public void addEntry(PlaylistEntry item)
	{
		if (playlistEntrys == null)
		{
			playlistEntrys = new ArrayList<PlaylistEntry>();
		}

		// Inserting at size appends, keeping entries in the order they were added.
		playlistEntrys.add(playlistEntrys.size(), item);
	}

	public String getName()
	{
		return groupName;
	}

	public int getSelectID()
	{
		return selectId;
	}

	public ArrayList<PlaylistEntry> getPlayList()
	{
		return playlistEntrys;
	}

	public String toString()
	{
		String _toStr = super.toString();
		_toStr += "\ngroupName " + groupName;
		_toStr += "\nselectId " + selectId;
		if (playlistEntrys != null)
		{
			_toStr += "\nlist item count " + playlistEntrys.size();
		}
		else
		{
			_toStr += "\nlist item count 0";
		}

		return _toStr;
	}
}
