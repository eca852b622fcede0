/*
 * Keeps timed lyric lines in list order and maps a playback time to the line that should be
 * showing. The time lookup relies on entries sorted by ascending syncTime.
 */
package com.fenmevik.remote.module;

import java.util.ArrayList;

public class SyncLyricManager {
	public SyncLyricManager()
	{
		_syncLyrics = new ArrayList<SyncEntry>();
	}
	
	public ArrayList<SyncEntry> getLyricList()
	{
		return _syncLyrics;
	}
	
	public void clear()
	{
		_syncLyrics.clear();
	}
	
	public void addLyric(int syncTime, String lyricText)
	{
		_syncLyrics.add(new SyncEntry(syncTime, lyricText));
	}
	
	/**
	 * Rebuilds the list from new SyncEntry copies of the given entries; a null argument leaves the
	 * list empty and returns false.
	 */
	public boolean clone(ArrayList<SyncEntry> syncLyrics)
	{
		boolean result = false;
		
		_syncLyrics.clear();
		if(syncLyrics == null) result = false;
		else {
			for(int i = 0; i < syncLyrics.size(); i++) {
				SyncEntry info = syncLyrics.get(i);
				addLyric(info.syncTime, info.lyricText);
			}
			result = true;
		}
		
		return result;
	}
	
	public SyncEntry getLyricWithIndex(int index)
	{
		return _syncLyrics.get(index);
	}
	
	/**
	 * @brief 주어진 시간(+500ms)에 해당하는 가사 인덱스를 찾는다.
	 * @param time_ms 재생 시간(ms)
	 * @return int 가사 인덱스, 없으면 마지막 인덱스
	 */
	public int getLyricIndexWithTime(int time_ms) 
	{
		int index = -1;
		
		// Take entries at 0, 1000 and 2000 ms and time 1200: compareTime is 1700, the first later
		// entry is index 2, so index 1 is returned. A first entry later than compareTime gives 0;
		// an empty list gives -1.
		int compareTime = time_ms + 500;
		for(int i = 0; i < _syncLyrics.size(); i++) {
			SyncEntry syncInfo = _syncLyrics.get(i);
			
			if(syncInfo.syncTime > compareTime) {
				index = (i > 0) ? (i-1) : 0;
				break;
			}
		}
		
		if(index == -1)
			index = _syncLyrics.size() - 1;
		
		return index;
	}
	
	public static class SyncEntry
	{
		public int syncTime;
		public String lyricText;
		
		public SyncEntry(int syncTime, String lyricText) 
		{
			this.syncTime = syncTime;
			this.lyricText = lyricText;
		}
	}
	
	protected ArrayList<SyncEntry> _syncLyrics = null;
}
