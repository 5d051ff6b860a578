/*
 * Main game activity. It fills the shared ApkInfo fields, starts push and the game SDK, and
 * exposes many small public methods that mostly hand off to ApkInfo, ToolsUtils and
 * VersionUpdateManager. The static instance is set first in onCreate, so static helpers such as
 * getJniCallPath and InstallApk can reach the activity. ApkInfo.initialize runs before InitPush,
 * which reads ApkInfo.dataPath to find the push config file. Destroying the activity kills the
 * process, and RestartApp and Exit end it as well.
 */
package com.solrolin.hjlmzbz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.solrolin.update.ApkInfo;
import com.solrolin.update.UpdateUtils;
import com.solrolin.update.VersionUpdateManager;
import com.solrolin.utils.ToolsUtils;
import com.norvofen.union.GameMainActivity;
import com.norvofen.union.NorvofenUnity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class NativeHandleActivity extends GameMainActivity {
	@Override	
	protected void onCreate(Bundle savedInstanceState){
		// Set before anything else so static helpers can use the activity during the rest of
		// creation.
		instance = this;
		ApkInfo.initialize(this);		
		super.onCreate(savedInstanceState);		
		InitPush();
		InitSDK();
	}
	
	protected void requestPermissions(){
		ToolsUtils.requestPermission(this, "android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE");
	}
	
	public String getAppName(){
		return ApkInfo.apk_appname;
	}
		
	public boolean isExternalStorageWriteable() {
		return ToolsUtils.isExternalStorageWriteable();
	}
	
	public void write2ExternalStorage(String content){
		ToolsUtils.write2ExternalStorage(content);
	}
	
	public String getUserAccount(){
		return ToolsUtils.getUserAccount();
	}
	
	public void InitSDK(){
		NorvofenUnity.init(this, true, false, "AndroidCallBack");
	}
	
	/**
	 * Reads the key property from baidpush.txt and starts push with it. A copy under
	 * ApkInfo.dataPath is preferred over the one bundled in assets. If there is no key entry,
	 * getProperty gives null and that null is passed on. An IOException is logged and push is not
	 * started.
	 */
	public void InitPush(){
		try {
			Properties prop = new Properties();
			File f = new File(ApkInfo.dataPath + "/" + "baidpush.txt");
						
			InputStream in;
			if(f.exists())
				in = new FileInputStream(f);
			else
				in = UpdateUtils.getAssetsFileStream(this,"baidpush.txt");			
	        prop.load(in);	        
	        in.close();
	        
	        String baidukey = prop.getProperty("key");
	        Log.d("debug", "baidukey" +baidukey);
			PushManager.startWork(this.getApplicationContext(),
			                0,
				baidukey);
		}catch (IOException e) {
			e.printStackTrace();
			Log.d("error", e.getMessage());
		}	        
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Killing the process here means no static state, such as instance or the cached UUid,
		// carries over into a later launch.
		int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
	}

	public static NativeHandleActivity instance;
	
	/**
	 * Opens UserAvatarActivity with the three names as extras, keyed by ENUM_PARAM constant names.
	 * If any name is null, it only logs all three and returns.
	 */
	public void SettingAvaterFormMobile(String strObjectName,String strFuncName,String strFileName)
	{
		if(strFileName == null || strObjectName == null || strFuncName == null)
		{
			CommonUtil.Log("at func [SettingAvaterFormMobile],some string is null!");
			CommonUtil.Log("strObjectName = " + strObjectName);
			CommonUtil.Log("strFuncName = " + strFuncName);
			CommonUtil.Log("strFileName = " + strFileName);
			return;
		}
		
		Intent intent = new Intent(this,UserAvatarActivity.class);
		intent.putExtra(CommonUtil.ENUM_PARAM.eParam_ObjectName.toString(), strObjectName);
		intent.putExtra(CommonUtil.ENUM_PARAM.eParam_FuncName.toString(), strFuncName);
		intent.putExtra(CommonUtil.ENUM_PARAM.eParam_FileName.toString(), strFileName);
		startActivity(intent);
	}
	
	public void RestartApp() {
        // Relaunches by scheduling a copy of the launch intent with the alarm manager about 100 ms
        // ahead and then exiting. FLAG_CANCEL_CURRENT replaces any pending intent left under the
        // same request code.
        Intent mStartActivity = new Intent(getIntent());
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(
				getBaseContext(), mPendingIntentId,
				mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) getBaseContext()
				.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
				mPendingIntent);
		System.exit(0);
    }
	
	/**
	 * Opens the file at path with the package archive MIME type so the system installer can handle
	 * it, then finishes the activity through the static instance.
	 */
	public void InstallApk(String path)
	{
		Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        instance.startActivity(intent);
        instance.finish();
	}
	
	
	public void Exit(){
		finish();
		System.exit(0);
	}
	
	/**
	 * Builds a query-string fragment in which each field starts with &, e.g.
	 * "&osVersion=...&phoneModel=...". An exception stops the appending and returns what was built
	 * so far, which may be empty.
	 */
	public String  getPhoneInfo(){
		String phoneInfo = "";
		try {
			phoneInfo += "&osVersion=" +android.os.Build.VERSION.RELEASE;
			phoneInfo += "&phoneModel=" +android.os.Build.MODEL;
			phoneInfo += "&deviceMode=" +android.os.Build.DEVICE;
			phoneInfo += "&memory=" +ToolsUtils.getTotalMemory();
			phoneInfo += "&screenSize=" +ToolsUtils.getScreenSize();
			phoneInfo += "&netState=" +ToolsUtils.getNetStauts();
			phoneInfo += "&country=" +Locale.getDefault().getCountry();
			phoneInfo += "&language=" +Locale.getDefault().getLanguage();

		}
		catch (Exception e) {
			Log.e("debug", e.toString());
		}
		return phoneInfo;
	}
	
	public String getPersistentDataPath(){
		return ApkInfo.dataPath;
	}
	
	public int GetJavaCodeVersion(){
		return 17;
	}
	

	public String getTotalMemory(){
		return ToolsUtils.getTotalMemory();
	}

	
	public String getCountry(){
		return ApkInfo.country;
	}
	
	/**
	 * Caches ApkInfo.UUid on first use; "-1" means it has not been copied yet.
	 */
	public static String UUid = "-1";
	public String getUUid(){
		String uuid;
		if(UUid == "-1")
		{
			uuid = ApkInfo.UUid;
		    UUid = ApkInfo.UUid;
		}
		else
		{
			Log.d("debug","#####" + UUid + "####");
			uuid = UUid;
		}
		
		return uuid;
	}
	
	public int getConfigIndex(){
		return VersionUpdateManager.getConfigIndex();
	}
	
	public void jumpUrl(String url){
		// An empty url does nothing, and a null url throws at equals.
		if(!url.equals("")){
			Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
		}
	}
	
	public  void netWorkSetting() {
    	Intent intent;
    	// API levels above 10 use the standard wireless settings action. Older ones target the
    	// settings component directly.
    	if (android.os.Build.VERSION.SDK_INT > 10) {
    		intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
    		
    		}else{
    		intent=new Intent();
    		ComponentName comp = new ComponentName(
    		"com.android.settings",
    		"com.android.settings.WirelessSettings");
    		intent.setComponent(comp);
    			intent.setAction("android.intent.action.VIEW");
    		}
    	startActivity(intent);
    	}
	
	public boolean isExistInAssets(String file){
		return ToolsUtils.isExistInAssets(this, file);
	}
	
	public byte[]  loadAssetsData(String file){
		return ToolsUtils.loadAssetsData(this, file);
	}
	
	public String  loadAssetsText(String file){
		return ToolsUtils.loadAssetsText(this, file);
	}
	
	/**
	 * Turns the package name into a slash path, e.g. com.solrolin.hjlmzbz becomes
	 * "com/solrolin/hjlmzbz/NativeHandleActivity", the form JNI uses for class names. It reads
	 * instance, so it only works after onCreate has run.
	 */
	public static String getJniCallPath(){
		String package_path =  instance.getPackageName().replace('.', '/');
		return  package_path + "/NativeHandleActivity";
	}
	
	/**
	 * Returns the AssemblyDll directory under ApkInfo.dataPath, with a trailing slash. A null
	 * dataPath yields the text "null/AssemblyDll/".
	 */
	public static String getDllLibPath(){
		String path = ApkInfo.dataPath;
		path += "/AssemblyDll/";
		Log.d("debug", path);
		return path;
	}
	

}
