/*
 * Gathers package, config, device and locale details once into public static fields that the rest
 * of the app reads directly. initialize runs InitApkInfo, which fills the fields in a fixed order
 * inside one try block. An exception part-way leaves the later fields at their previous values,
 * which is null for most on first run. Each helper reads one source: display size, telephony and
 * settings ids, locale, /proc/meminfo or the external files directory.
 */
package com.solrolin.update;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.norvofen.union.NorvofenUnity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;
import java.util.UUID;

public class ApkInfo {
	private static final String LOG_TAG = "ApkInfo";
	
	public static void initialize(Activity activity){
		InitApkInfo(activity);
	}
	
	public static String apk_appname;
	public static String apk_package;
	public static String apk_version;
	public static int    apk_vercode;
	
	public static String appId;
	public static String channelId;
	/**
	 * Holds "4000" until InitApkInfo reads the delayInit config, which is also given "4000" as its
	 * literal third argument.
	 */
	public static String delayInit = "4000";
	
	public static String os_version;
	public static String screenSize;
	/**
	 * "-1" marks an id not yet built; getUUid builds one only while the field still holds this
	 * value.
	 */
	public static String UUid = "-1";
	public static String language;
	public static String country;
	public static String sysMemory;
	
	public static String model;
	public static String divice;

	/**
	 * Base directory for app data, set from getVersionPath. NativeHandleActivity builds the push
	 * config and AssemblyDll paths from it.
	 */
	public static String dataPath;
	public static String res_version;
			
	public static void InitApkInfo(Activity activity){
        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(),
                            PackageManager.GET_META_DATA);

            // Package fields are set only when package info comes back. A missing package throws
            // NameNotFoundException instead, which skips every field below.
            if (pi != null) {
                    ApplicationInfo ai = pi.applicationInfo;

                    apk_appname = pm.getApplicationLabel(ai).toString();
                    Log.d(LOG_TAG, "apk_appname : " + apk_appname);

                    apk_package = ai.packageName;
                    Log.d(LOG_TAG, "apk_package : " + apk_package);

                    apk_version = pi.versionName;
                    Log.d(LOG_TAG, "apk_version : " + apk_version);

                    apk_vercode = pi.versionCode;
                    Log.d(LOG_TAG, "apk_vercode : " + apk_vercode);
            }
            
            appId = NorvofenUnity.getConfig(activity, "lt_appid", "1001");
            Log.d(LOG_TAG, "appid : " + appId);
            
            channelId = NorvofenUnity.getConfig(activity, "lt_channelid", "0000000");
            Log.d(LOG_TAG, "channelId : " + channelId);
            
            delayInit = NorvofenUnity.getConfig(activity, "delayInit", "4000");
            Log.d(LOG_TAG, "delayInit : " + delayInit);
            
            os_version = android.os.Build.VERSION.RELEASE;
            Log.d(LOG_TAG, "os_version : " + os_version);
            
            screenSize = getScreenSize(activity);
            Log.d(LOG_TAG, "screenSize : " + screenSize);
            
            // Built only on the first call. Later calls see a value other than "-1" and return the
            // cached id.
            UUid = getUUid(activity);
            Log.d(LOG_TAG, "UUid : " + UUid);
            
            language = getLanguage(activity);
            Log.d(LOG_TAG, "language : " + language);
            
            country = getCountry(activity);
            Log.d(LOG_TAG, "country : " + country);
           
            sysMemory = getTotalMemory();
            Log.d(LOG_TAG, "sysMemory : " + sysMemory);
            
            dataPath = getVersionPath(activity);
            
            model = android.os.Build.MODEL;
            divice = android.os.Build.DEVICE;
    
		}	
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected static String getScreenSize(Activity activity) {
            // Width and height in pixels joined as "width,height", e.g. "1080,1920".
            int width = activity.getWindowManager().getDefaultDisplay().getWidth();
            int height = activity.getWindowManager().getDefaultDisplay().getHeight();
            return String.valueOf(width) + "," + String.valueOf(height);
    }
             
	/**
	 * Builds an id from the hashes of the Android ID, device id and SIM serial. A null value is
	 * turned into the text "null" by the concatenation, and so is a refused one. Any other exception
	 * leaves "-1".
	 */
	protected static String getUUid(Activity activity){
    	if(UUid == "-1")
    	{        
    		try{
    		final TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
    		final String tmDevice, tmSerial;
    		// Where reading them is refused (READ_PHONE_STATE not granted, or Android 10 and later),
    		// both are taken as null, as a missing value is.
    		String deviceId = null, simSerial = null;
    		try {
    			deviceId = tm.getDeviceId();
    			simSerial = tm.getSimSerialNumber();
    		} catch (SecurityException e) {
    		}
    		tmDevice = "" + deviceId;
    		Log.d("debug","#####JAVA" + tmDevice + "####");
    		tmSerial = "" + simSerial;
    		Log.d("debug","#####JAVA" + tmSerial + "####");

    		final String androidId;
    		androidId = "" + android.provider.Settings.Secure.getString(
    		activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    		Log.d("debug","#####JAVA" + androidId + "####");
    		// The first long is the Android ID's hash, and the second derives from the device id
    		// and SIM serial hashes. The same inputs give the same id on every run, since
    		// String.hashCode is fixed.
    		UUID deviceUuid = new UUID(androidId.hashCode(), tmDevice.hashCode() << 32 | tmSerial.hashCode());
            String uuid = deviceUuid.toString();
            UUid = uuid;
    		}
    		catch(Exception e){
    			UUid = "-1";
    		}
    	}

    	Log.d("debug","#####" + UUid + "####");
    	return UUid;
    }
	
    protected static String getLanguage(Activity activity) {
            Locale locale = activity.getResources().getConfiguration().locale;
            String language = locale.getLanguage();
            return language;
    }
    
    public static String getCountry(Activity activity) {
    	String country ;
        try {
            
            TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
            // Returns the SIM's ISO country code in upper case, e.g. "us" becomes "US". An empty
            // code is returned as it is. Only an exception, such as a null result, falls back to
            // the locale country.
            country = telephonyManager.getSimCountryIso().toUpperCase();
            Log.d("debug", "#########getCountry--->>>########" + country);
        } catch (Exception e) {
            e.printStackTrace();
            country = getDefaultCountry(activity);
        }
        return country;
    }
    
    protected static String getDefaultCountry(Activity activity){
        Locale locale = activity.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        Log.d("debug", "#########getDefaultCountry--->>>########" + country);
        return country;
    }

    protected static String getTotalMemory(){
    	String memInfoFile = "/proc/meminfo";// 系统内存信息文件
        String firstLine;
        long initial_memory = -1;
        try
        {
            FileReader fileReader = new FileReader(memInfoFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader,2048);
            firstLine = bufferedReader.readLine();// 读取meminfo第一行，系统总内存大小           
            bufferedReader.close();
            
            // Keeps the text from "MemTotal:" onward, strips all non-digits and divides the
            // kilobytes by 1000. For example, "MemTotal: 3867324 kB" gives 3867. Any failure,
            // including a first line without MemTotal (indexOf gives -1 and substring throws),
            // returns "-1".
            firstLine = firstLine.substring(firstLine.indexOf("MemTotal:"));
            firstLine = firstLine.replaceAll("[^0-9]+", "");
            initial_memory = Integer.parseInt(firstLine) / 1000;  
           
        }
        catch (Exception e)
        {
        	e.printStackTrace();  
        }
        return String.valueOf(initial_memory);
    }
	
    /**
     * Prefers the app's external files directory. If that comes back null or throws, the null
     * result makes it fall back to /data/data/<package>/files.
     */
    protected static String getVersionPath(Activity activity){
    	String sdcard = null;
    	try{
    		File pathfile = activity.getExternalFilesDir(null);
    		sdcard = pathfile.getAbsolutePath();
    	}
    	catch(Exception e){
    		Log.d("debug", e.toString());
    	}
    	if(sdcard == null){
    	    sdcard = "/data/data/" + activity.getPackageName() + "/files";
    	}

    	Log.d("debug", sdcard);
    	
    	return sdcard;
    }
	
}
