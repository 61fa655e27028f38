package com.zenvemex.lineaMadrid.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

public class Media
{
	/**
	 * Decodes the image at path scaled down towards the requested size.
	 */
	public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight, Context context)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the bounds and allocates no pixels, so the sample size can be
		// worked out from them.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = Util.calculateInSampleSize(options, reqWidth, reqHeight);
		// The second pass decodes the pixels; a sample size of 2, for example, halves each side.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
	/**
	 * The file path of a media store URI; other URIs, such as plain paths, give their path.
	 */
	public static String getRealPathFromUri(Uri uri, Context context)
	{
		// Only content URIs go through the media store; no cursor or no row falls through to
		// getPath.
		if ("content".equals(uri.getScheme()))
		{
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null)
			{
				try
				{
					if (cursor.moveToFirst())
					{
						return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					}
				}
				finally
				{
					cursor.close();
				}
			}
		}
		return uri.getPath();
	}
}
