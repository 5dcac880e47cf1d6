/*
 * Static helpers for copying a byte stream, raw resource or file into a target file, opening a URI
 * in a viewer activity and reading the app's version name. All the copy helpers funnel into
 * stream2file and report success as a boolean instead of throwing.
 */
package net.priletro.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Common {
	/**
	 * Copies in 8192-byte chunks until read returns 0 or -1. Returns true only if every write and
	 * close succeeds, and false on any exception.
	 */
	public static boolean stream2file(InputStream is, File file) {
		boolean result = false;
		try (FileOutputStream fos = new FileOutputStream(file)) {
			BufferedInputStream bis = new BufferedInputStream(is);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			int size = 0;
			byte[] buf = new byte[8192];
			while ((size = bis.read(buf)) > 0) {
				bos.write(buf, 0, size);
			}
			bos.flush();
			bos.close();
			fos.close();
			bis.close();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean raw2file(Context context, int resid, File file) {
		boolean result = false;
		try {
			InputStream in = context.getResources().openRawResource(resid);
			result = Common.stream2file(in, file);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean copy(File src, File dst, boolean force) {
		boolean result = false;
		if (src.equals(dst)) {
			result = false;
		} else if (!force && dst.length() > 0) {
			result = true;
		} else {
			try {
				if (dst.exists()) {
					dst.delete();
				}
				InputStream is = new FileInputStream(src);
				result = stream2file(is, dst);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	public static void web(Context context, String uri) {
		context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
				.parse(uri)));
	}

	public static String getAppVersion(Context context) {
		try {
			PackageManager manager = context.getPackageManager();
			if (manager != null) {
				PackageInfo pi = manager.getPackageInfo(context.getPackageName(), 0);
				return pi.versionName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
