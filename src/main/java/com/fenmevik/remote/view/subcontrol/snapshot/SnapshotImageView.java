/*
 * Image view that decodes one snapshot from the app's private files and shows it fit-centred. It
 * uses the thumb file when it exists and the full picture otherwise. loadBitmap releases the
 * previous bitmap through cleanView before decoding, so the view holds at most one decoded bitmap.
 */
package com.fenmevik.remote.view.subcontrol.snapshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.fenmevik.gomremote.R;

import java.io.File;

/**
 * One page of the snapshot pager: the thumb when there is one, else the picture itself.
 */
public class SnapshotImageView extends ImageView {

	private Bitmap _bitmap = null;

	public SnapshotImageView(Context context) {
		super(context);
		setId(R.id.img_snapshot);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public void loadBitmap(SnapshotItem item) {
		cleanView();
		File file = getContext().getFileStreamPath(item.getThumbImagePath());
		if (!file.exists()) {
			file = getContext().getFileStreamPath(item.getOriginPath());
		}
		_bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		setImageBitmap(_bitmap);
	}

	public void cleanView() {
		// The image is detached before recycle so the view never draws a recycled bitmap.
		setImageBitmap(null);
		if (_bitmap != null) {
			_bitmap.recycle();
			_bitmap = null;
		}
	}
}
