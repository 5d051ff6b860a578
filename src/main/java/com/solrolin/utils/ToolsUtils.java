/*
 * Static helpers for the native-handle activity. They read device details (memory, screen size,
 * network type), keep an account string in a file on external storage, request runtime
 * permissions, run ping as a child process and load assets. getScreenSize and getNetStauts read
 * NativeHandleActivity.instance, so that field must be set before they are called. Most other
 * helpers catch their own exceptions and return a fallback such as "-1", false, null or an empty
 * string.
 */
package com.solrolin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.solrolin.hjlmzbz.NativeHandleActivity;
import com.solrolin.update.ApkInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class ToolsUtils {
	public static String StringFormat(final String format, final Object... args) {
		// Locale.US keeps digits and the decimal separator in ASCII whatever the device locale is,
		// so the output stays parseable.
		return String.format(Locale.US, format, args);
	}

	public static String getJniCallPath() {
		return NativeHandleActivity.getJniCallPath();
	}

	public static String getDllLibPath() {
		return NativeHandleActivity.getDllLibPath();
	}

	/**
	 * 得到总内存
	 */
	public static String getTotalMemory() {
		String memInfoFile = "/proc/meminfo";// 系统内存信息文件 
		String firstLine;
		String memoryTotalSize = "-1";
		try {
			FileReader fileReader = new FileReader(memInfoFile);
			BufferedReader bufferedReader = new BufferedReader(
					fileReader, 2048);
			// Only the first line is read because /proc/meminfo starts with the MemTotal entry.
			firstLine = bufferedReader.readLine();// 读取meminfo第一行，系统总内存大小 
			bufferedReader.close(); 

			// If the line is null or lacks "MemTotal:", this throws; the catch then returns "-1".
			firstLine = firstLine.substring(firstLine.indexOf("MemTotal:"));
			firstLine = firstLine.replaceAll("[^0-9]+", "");
			// Example: "MemTotal:  3882960 kB" is reduced to "3882960", and 3882960 / 1000 gives
			// "3882". Dividing by 1000 rather than 1024 gives roughly megabytes.
			memoryTotalSize = String.valueOf(Integer.parseInt(firstLine) / 1000);
		} catch (Exception e) {
			Log.e("error",e.getMessage());
			memoryTotalSize = "-1";
		}
		return memoryTotalSize;
	}
	
	/**
	 * 得到屏幕尺寸
	 */
	public static String getScreenSize(){
		// The size is reported as width "x" height, for example "1080x1920". A null
		// NativeHandleActivity.instance throws here, because this method has no catch.
		int width = NativeHandleActivity.instance.getWindowManager().getDefaultDisplay().getWidth(); 
		int height = NativeHandleActivity.instance.getWindowManager().getDefaultDisplay().getHeight();
		return width + "x" + height;
	}
	
	/**
	 * 得到网络状态
	 */
	public static String getNetStauts(){
	    String netStatus = "INVALID";

	    ConnectivityManager cm = (ConnectivityManager)NativeHandleActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

	    // No active network, or one that is not available, leaves "INVALID". Types other than
	    // Wi-Fi or mobile, such as Ethernet, give "UNKNOW".
	    if(activeNetworkInfo != null && activeNetworkInfo.isAvailable()){
	      if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI){
	        netStatus = "WIFI"; 
	      }else if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
	        netStatus = "MOBILE";
	      }else{
	        netStatus = "UNKNOW";
	      }
	    }
	    return netStatus;
	}
	
	/** Checks if external storage is available for read and write */
	public static boolean isExternalStorageWriteable() {
	    boolean mExternalStorageWriteable = false;
	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	        mExternalStorageWriteable = false;
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	        mExternalStorageWriteable = false;
	    }
	    return mExternalStorageWriteable;
	}
	
	/**
	 * 写入外存介质
	 */
	public static void write2ExternalStorage(String actStr){
		// The file path is <external storage>/<apk_appname>/account, and getUserAccount reads the
		// same path. The result of mkdirs is ignored; if the directory is missing, the write fails
		// and the error is only logged.
		String appName = ApkInfo.apk_appname;
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File (sdCard.getAbsolutePath() + "/" + appName);
		dir.mkdirs();      
		File file = new File(dir, "account");
		try {
			// FileWriter truncates the file, so each call replaces the account stored before it.
			FileWriter wr = new FileWriter(file); 
			try {
				wr.write(actStr);  
				wr.flush();  
			} finally {
				wr.close();  
			}
		} catch (Exception e) {  
		    Log.e("debug", e.toString());  
		}
	}
	
	/**
	 * 得到文件中的用户账号
	 */
	public static String getUserAccount(){
		String appName = ApkInfo.apk_appname;
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File (sdCard.getAbsolutePath() + "/" + appName);
		File file = new File(dir, "account");
		StringBuilder text = new StringBuilder();
		try {
		    BufferedReader br = new BufferedReader(new FileReader(file));
		    // Only the first line is returned. A missing file or read error returns an empty
		    // string, never null.
		    String line = br.readLine();
		    if(line!=null){
		    	text.append(line);
		    }
		    br.close();
		} catch (IOException e) {
		    Log.e("debug", e.toString());  
		}
		return text.toString();
	}

	public static void requestPermission(Activity activity, String... permissions) {
		int sdkVersion = activity.getApplicationInfo().targetSdkVersion;
		// Runtime permissions exist only from API 23 on. If either the device or the app's target
		// SDK is older, nothing is requested.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || sdkVersion < Build.VERSION_CODES.M) {
			return ;
		}

		ArrayList<String> permission_list = new ArrayList<String>();
		int permission_state = 0;
		for (String per : permissions){
			permission_state = ContextCompat.checkSelfPermission(activity.getApplicationContext(), per);
			if (permission_state != PackageManager.PERMISSION_GRANTED) {
				// Duplicate names in the arguments are requested only once. Only permissions not
				// yet granted are included.
				if (!permission_list.contains(per)) {
					permission_list.add(per);
				}
			}
		}
		// 存在没有授权的
		if (permission_list.size() > 0) {
			// 0x141 is the request code that the activity's permission-result callback will
			// receive.
			ActivityCompat.requestPermissions(activity, toStrArray(permission_list), 0x141);
		}
	}

	private static String[] toStrArray(ArrayList<String> list) {
		String[] dataArray = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			dataArray[i] = list.get(i);
		}
		return dataArray;
	}

	public static boolean checkPermission(Context ctx, String permissionName) {
		try {
			PackageManager packageManager = ctx.getPackageManager();

			// The check asks PackageManager about this app's own package. Any exception counts as
			// not granted.
			int permission = packageManager.checkPermission(permissionName, ctx.getPackageName());
			if (permission == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 通过ping的方式访问网络
	 */
	public static String StartPing(String pingUrl, int flag) {
		StringBuffer stringBuffer = new StringBuffer();
		// A fresh buffer is used for each call. flag becomes the -c count, which is the number of
		// echo requests.
		return ping(pingUrl, flag, stringBuffer);
	}

	/**
	 * Ping操作
	 */
	public static String ping(String pingUrl, int flag, StringBuffer stringBuffer){  
		String result = null;  
		Process p = null;  
		BufferedReader successReader = null;  
		String command = "ping -c " + flag + " " + pingUrl;  
		try {  
			// Runtime.exec splits the command on whitespace and runs it without a shell.
			p = Runtime.getRuntime().exec(command);  
			if (p == null) {  
				append(stringBuffer, "ping fail:process is null.");  
				result = stringBuffer.toString();  
			} else {  
				successReader = new BufferedReader(new InputStreamReader(p.getInputStream()));  
				String line;  
				// The whole output is drained before waitFor, so the child cannot block on a full
				// pipe.
				while ( (line = successReader.readLine()) != null) {  
					append(stringBuffer, line);  
				}  
				int status = p.waitFor();  
				if (status == 0) {  
					append(stringBuffer, "exec cmd success:"+ command);  
				} else {  
					append(stringBuffer, "exec cmd fail.");  
				}  
				result = stringBuffer.toString();  
			}  
		} catch (IOException e) {  
			// On an exception, the fixed text replaces any output gathered so far.
			result = "run fail";
		} catch (InterruptedException e) {  
			result = "fail";
		} finally {  
			// Cleanup runs on every path: the process is killed, and the reader is closed with
			// close errors ignored.
			if (p != null) {  
				p.destroy();  
			}  
			try {  
				if (successReader != null) {  
					successReader.close();  
				}  
			} catch (IOException e) {  
			}  
		}  
		return result;  
	}   

	
	private static void append(StringBuffer stringBuffer, String text) { 
		if (stringBuffer != null) { 
			// Each appended line ends in a newline, so the result keeps ping's line layout.
			stringBuffer.append(text + "\n"); 
		}
	}

	/**
	 * 16384-byte read chunk for assets and files.
	 */
	public static final int BUFFER_LEN = 16 * 1024;

	/**
	 * 判断asset目录下的文件是否存在
	 */
	public static boolean isExistInAssets(Context context, String fileName) {
		boolean bExists = false;
		try {
			// Existence is tested by opening the asset. A missing file throws, and bExists stays
			// false.
			InputStream inputStream = context.getAssets().open(fileName);
			if (inputStream != null) {
				inputStream.close();
				bExists = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bExists;
	}

	/**
	 * 从assets目录下读取文件，以String形式返回
	 */
	public static String loadAssetsText(Context context, String fileName) {
		String text = null;
		try {
			InputStream inputStream = context.getAssets().open(fileName);
			if (inputStream != null) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[BUFFER_LEN];
				int len = 0;
				// The asset is copied in chunks of BUFFER_LEN bytes until read returns -1.
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
				}

				outputStream.close();
				inputStream.close();

				// toString decodes the bytes with the platform default charset. Any failure leaves
				// null.
				text = outputStream.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return text;
	}

	/**
	 * 从assets目录下读取文件，以byte[]形式返回
	 */
	public static byte[] loadAssetsData(Context context, String fileName) {
		byte[] data = null;
		try {
			InputStream inputStream = context.getAssets().open(fileName);
			if (inputStream != null) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[BUFFER_LEN];
				int len = 0;
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
				}

				outputStream.close();
				inputStream.close();

				// The bytes are returned unchanged. null means the asset could not be opened or
				// read.
				data = outputStream.toByteArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}

}
