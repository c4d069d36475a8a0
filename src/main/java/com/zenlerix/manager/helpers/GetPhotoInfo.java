package com.zenlerix.manager.helpers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 
 * @description Resolves a picked image to its local file path and the name its thumbnail is
 *              kept under in the app's files
 * 
 */
public class GetPhotoInfo {

	public static Pair<String, String> run(Context context, Intent data) throws FileNotFoundException
	{
		String path = null;
		Cursor cursor = context.getContentResolver().query(data.getData(), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			cursor.close();
		}

		// A remote picture has no local file to read
		if (path == null || !new File(path).isFile())
			throw new FileNotFoundException("No local file for " + data.getData());

		return new Pair<String, String>(path, new File(path).getName());
	}
}
