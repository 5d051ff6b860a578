/*
 * Static helpers for the hot update. They classify the active network, read assets and files as
 * UTF-8 text, look up resource ids by name through UpdateActivity.mContext and hash files with
 * MD5. They also unpack zips, hand an APK to the installer and delete folder trees. Byte copying
 * uses buffers of ToolsUtils.BUFFER_LEN, and copy is the shared loop behind readStream and
 * unZipFile.
 */
package com.solrolin.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.solrolin.hjlmzbz.UpdateActivity;
import com.solrolin.utils.ToolsUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helpers of the hot update: network state, assets, resources by name, MD5, unzip and files.
 */
public class UpdateUtils {
	public enum NetStatus {
		UNCONNECT, WIFI, MOBILE
	}

	/**
	 * No active network, or one that is not available, gives UNCONNECT. Wi-Fi gives WIFI, and
	 * every other type, e.g. Ethernet, counts as MOBILE.
	 */
	public static NetStatus getNetStauts(ConnectivityManager connectivityManager) {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null || !info.isAvailable()) {
			return NetStatus.UNCONNECT;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetStatus.WIFI;
		}
		return NetStatus.MOBILE;
	}

	public static NetStatus getNetStauts(Context context) {
		return getNetStauts((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	/**
	 * The caller owns the returned stream and must close it.
	 */
	public static InputStream getAssetsFileStream(Context context, String fileName) throws IOException {
		return context.getAssets().open(fileName);
	}

	/**
	 * Text of the asset, or null when it cannot be read.
	 */
	public static String getAssetsFile(Context context, String fileName) {
		return ToolsUtils.loadAssetsText(context, fileName);
	}

	/**
	 * Reads the whole file and decodes it as UTF-8.
	 */
	public static String readFile(File file) throws IOException {
		return readStream(new FileInputStream(file));
	}

	private static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		// Closes the input after copying; the byte array stream needs no close.
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * Copies until read returns -1 and closes neither stream. For a ZipInputStream that -1 marks
	 * only the end of the current entry, which lets unZipFile go on to the next one.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[ToolsUtils.BUFFER_LEN];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	public static int getLayoutId(String name) {
		return getIdentifier(name, "layout");
	}

	public static int getResId(String name) {
		return getIdentifier(name, "id");
	}

	public static int getAniId(String name) {
		return getIdentifier(name, "anim");
	}

	/**
	 * UpdateActivity.mContext must be set before any lookup; a name with no resource of that type
	 * gives 0.
	 */
	private static int getIdentifier(String name, String type) {
		return UpdateActivity.mContext.getResources().getIdentifier(name, type, UpdateActivity.mContext.getPackageName());
	}

	public static String getString(Context context, String name) {
		// An unknown name gives id 0, for which getString throws Resources.NotFoundException.
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return context.getString(id);
	}

	/**
	 * 32 lower-case hex digits, or "" when the file cannot be read.
	 */
	public static String getFileMD5(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[ToolsUtils.BUFFER_LEN];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
			StringBuilder md5 = new StringBuilder();
			for (byte b : digest.digest()) {
				// Masking with 0xff and "%02x" gives two digits per byte, e.g. -1 gives "ff" and
				// 10 gives "0a", so the 16 digest bytes give 32 characters.
				md5.append(String.format("%02x", b & 0xff));
			}
			return md5.toString();
		} catch (Exception e) {
			Log.e("debug", "md5 " + file + ": " + e);
			// Any read or digest failure gives "", which can never equal a 32-character digest.
			return "";
		}
	}

	/**
	 * Writes every entry of the zip under dir; true when all were written.
	 */
	public static boolean unZipFile(String zipPath, String dir) {
		try {
			ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Entry names are taken as paths under dir, e.g. "a/b.txt" becomes dir/a/b.txt.
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are created here because a file entry can come before its
					// folder entry, or without one.
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					copy(zip, out);
					out.close();
				}
			}
			zip.close();
			return true;
		} catch (Exception e) {
			Log.e("debug", "unzip " + zipPath + ": " + e);
			// The first failure stops the loop and returns false; entries written before it stay
			// on disk.
			return false;
		}
	}

	public static void InstallApk(Activity activity, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The file URI with the package-archive type lets the system installer take the intent;
		// NEW_TASK starts it in its own task.
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void DeleteFile(File file) {
		// listFiles gives null for a plain or missing file, so only folders recurse. Children go
		// first, so each folder is empty by the time it is deleted; the delete results are
		// ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				DeleteFile(child);
			}
		}
		file.delete();
	}
}
