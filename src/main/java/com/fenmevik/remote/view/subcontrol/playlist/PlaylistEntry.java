/*
 * Holds the display data for one playlist row: title, duration text, file path and a select flag.
 * getTitle falls back to the last backslash-separated part of the path when no title was set.
 */
package com.fenmevik.remote.view.subcontrol.playlist;

public class PlaylistEntry
{
	private String str_title = null;
	private String str_duration = null;
	private String str_path = null;
	private boolean isSelect = false;

	public void setTitle(String title)
	{
		str_title = title;
	}
	
	/**
	 * Returns null when neither title nor path is set.
	 */
	public String getTitle()
	{
		if (null != str_title)
		{
			return str_title;
		}
		else 
		{
			return splitTitle(str_path);
		}
	}
	
	
	public void setDuration(String durationStr)
	{
		str_duration = durationStr;
	}
	
	public String getDuration()
	{
		return str_duration;
	}
	
	public void setSelect(boolean select)
	{
		isSelect = select;
	}
	
	public boolean isSelect()
	{
		return isSelect;
	}

	public String getPath() 
	{
		return str_path;
	}

	public void setPath(String str_path) 
	{
		this.str_path = str_path;
	}
	
	private String splitTitle(String path)
	{
		String result = null;
		
		if(path == null)
		{
			return null;	
		}
		
		String token = "\\";
		// Example: for C:\Music\a.mp3 the last backslash is at 8, pos becomes 9 and a.mp3 is
		// returned; with no backslash pos becomes 0 and the whole path is returned.
		int pos = path.lastIndexOf(token);
		pos += token.length();
		
		if(pos < 0)
		{
			result = path;
		}
		else
		{
			result = path.substring(pos, path.length());
		}

		return result;
	}

	public String toString()
	{
		String _tostr = super.toString();
		_tostr += "\ndisplay title " + str_title;
		_tostr += "\nduration " + str_duration;
		_tostr += "\nselect " + isSelect;
		_tostr += "\npath " + str_path;
				
		
		return _tostr;
	}
}
