/*
 * Builds the rows of the file browser list from the RemoteFileEntry list it shares with
 * FileBrowsingDialog, showing each entry's name and an icon chosen by its type. Because it keeps
 * that same list object, the dialog's in-place edits appear once notifyDataSetChanged is called.
 */
package com.fenmevik.remote.view.subcontrol;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.module.parser.RemoteFileEntry;

import java.util.ArrayList;

public class FileListAdapter extends ArrayAdapter<RemoteFileEntry>
{
	private Context _context						= null;
	private ArrayList<RemoteFileEntry> _fileItems	= null; // all of list items
	private LayoutInflater _inflater				= null;
	private int _layoutResource						= 0;
	
	public FileListAdapter(Context context, int aLayout, ArrayList<RemoteFileEntry> items)
	{
		super(context, aLayout, items);
		
		_fileItems = items;
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_layoutResource = aLayout;
		_context = context;
	}
	
	/**
	 * Counts the shared list directly, so the count follows the dialog's edits.
	 */
	public int getCount()
	{
		return _fileItems.size();
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Recycled rows are reused, and a new row is inflated without a parent.
		if (convertView == null)
		{
			convertView = _inflater.inflate(_layoutResource, null);
		}

		if (convertView != null)
		{
			RemoteFileEntry fileItem = _fileItems.get(position);
			
			TextView fileNameTextView = (TextView)convertView.findViewById(R.id.textViewFileName);
			fileNameTextView.setText(fileItem.fileName);
			
			BitmapDrawable fileIcon = null;
			
			// File and VideoFile both get the video icon. A type with no case leaves the image
			// view as it was, which on a recycled row is the icon of its earlier entry.
			switch(fileItem.fileType) {
				case Drive:
					fileIcon = (BitmapDrawable)_context.getResources().getDrawable(R.drawable.icon_drive);
					break;
				case Folder:
					fileIcon = (BitmapDrawable)_context.getResources().getDrawable(R.drawable.icon_folder);
					break;
				case File:
					fileIcon = (BitmapDrawable)_context.getResources().getDrawable(R.drawable.icon_video);
					break;
				case VideoFile:
					fileIcon = (BitmapDrawable)_context.getResources().getDrawable(R.drawable.icon_video);
					break;
				case AudioFile:
					fileIcon = (BitmapDrawable)_context.getResources().getDrawable(R.drawable.icon_audio);
					break;
				case PPTFile:
					fileIcon = (BitmapDrawable)_context.getResources().getDrawable(R.drawable.icon_ppt);
					break;
				default:
					break;

			}
			
			if(fileIcon != null) {
				ImageView fileIconView = (ImageView)convertView.findViewById(R.id.imageViewFileIcon);
				fileIconView.setImageDrawable(fileIcon);
			}
		}
		return convertView;
	}
}
