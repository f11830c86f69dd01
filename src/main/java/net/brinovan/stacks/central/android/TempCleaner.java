package net.brinovan.stacks.central.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * A class used to cleanup left over temp files in the possible locations.
 */
public class TempCleaner {
	
	private static final String TEMP_DIR_NAME = "tmp";

	/**
	 * A method that removes the files from all possible tmp folders.
	 * @param context The Context of the application used to cleanup.
	 */
	public static void cleanup(Context context) {
		Log.d("TempCleaner", "Removing left over temp files...");
		
		// getDir creates the private app_tmp directory if it is missing, so this branch normally
		// runs.
		File tmp1 = context.getDir(TEMP_DIR_NAME, 0);
		if (tmp1 != null && tmp1.exists())
			cleanup(tmp1);
		
		File extFilesDirRoot = getExternalFilesDir(context);
		// Null when external storage is unavailable, in which case only the private directory is
		// cleaned.
		if (extFilesDirRoot != null) {
			File tmp2 = new File(extFilesDirRoot, TEMP_DIR_NAME);
			if (tmp2.exists())
				cleanup(tmp2);
		}
	}

	/**
	 * Deletes direct children only. A subdirectory that still holds files stays, since File.delete
	 * fails on non-empty directories.
	 */
	private static void cleanup(File tmpDir) {
		File[] files = tmpDir.listFiles();
		
		if (files != null) {
			for (File file : files)
				file.delete();
		}
	}

	@TargetApi(8)
	private static File getExternalFilesDir(Context context) {
		// getExternalFilesDir exists from API 8. Earlier releases build the same
		// <storage>/Android/data/<package>/files path by hand.
		if (Build.VERSION.SDK_INT >= 8)
			return context.getExternalFilesDir(null);
		
		else {
			final String FILES_DIR = "/Android/data/";
			
			String packageName = context.getPackageName();
			File externalStorageDir = Environment.getExternalStorageDirectory();
			
			return new File(externalStorageDir.getAbsolutePath() + FILES_DIR + packageName+ "/files");
		}
	}
}
