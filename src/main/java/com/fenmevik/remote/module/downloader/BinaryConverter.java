/*
 * Turns downloaded bytes into a Bitmap with BitmapFactory, which yields null when the bytes are
 * not a decodable image.
 */
package com.fenmevik.remote.module.downloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;

public class BinaryConverter {
	
	static Bitmap convert2Bitmap(byte[] binary)
	{
		Bitmap bitmap = null;
		
		ByteArrayInputStream in = new ByteArrayInputStream(binary);
		bitmap = BitmapFactory.decodeStream(in);
		
		return bitmap;
	}
	
	static Object conver2XML(byte[] binary)
	{
		return null;
	}
}
