/*
 * Runs the app's startup update check on Android. It loads server settings from config files and
 * polls a background loop every half second; that loop starts one version request, tracks network
 * changes and drives the progress UI. The server's reply decides the next step: offer an APK
 * update, queue resource downloads as a linked chain of VersionInfo entries, or mark the work
 * complete. The methods share static state: server URLs, resource version numbers and
 * VersionInfo's static work state. initialize must run before Run, because it loads the configs
 * and sets mActivity and versionFilePath. The callbacks set in Start end the loop and launch the
 * game activity.
 */
package com.solrolin.update;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.TextHttpResponseHandler;
import com.solrolin.hjlmzbz.NativeHandleActivity;
import com.solrolin.hjlmzbz.UpdateActivity;
import com.solrolin.utils.ToolsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.http.Header;

public class VersionUpdateManager{

	/**
	 * Asset holding the APK's built-in resource version as plain integer text, parsed into
	 * innerResVersion.
	 */
	public final String baseVersionFile = "ResVersion.txt";
	public final String versionFile = "version.json";
	public final String localizeFilePath = "Framework/Prefabs/VersionLocalize";
	public final int state=1;
	public final String configFile = "config.cfg";
	/**
	 * Format for per-server config names; server index 0 gives "update_0.cfg".
	 */
	public final String updatecfgFile = "update_%d.cfg";
	
	/**
	 * Server URLs below are filled by SwitchConfig from the selected update config and stay empty
	 * until it runs; a key missing from the file leaves its field null.
	 */
	public static String ourCollectServer="";
	public static String updateUrl="";
	public static String theirCollectServer="";
	public static String errorUrl="";
	/**
	 * serverCount comes from config.cfg. selectConfigIndex is the index of the next server config
	 * to load: SwitchConfig advances it after loading, so it sits one past the config in use.
	 */
	protected static int serverCount=1;
	protected static int selectConfigIndex=0;
	
    /**
     * Download entries built when the user accepts an update dialog; Abort aborts and clears them.
     */
    protected ArrayList<VersionInfo> versionInfoList = new ArrayList<VersionInfo>();
    
    /**
     * Handle to the latest version request, kept so RetryHttp and Abort can cancel it.
     */
    protected WebHttpRequest cWebHttp = null;
   
	/**
	 * Raw body of the last successful version reply; OnComplete writes it to version.json only
	 * when needRewriteVersionFile is set.
	 */
	protected String tempJson = "";
	
    /**
     * Retries left for the version request: loaded from config.cfg, decremented on each failed
     * request, and set to zero by the retry dialog's button.
     */
    protected int retryCount = 0;
    /**
     * Network status from the previous tick; Update compares it with newNetStatus to detect
     * transitions. It starts null, and a null-to-MOBILE change matches neither dialog condition.
     */
    protected UpdateUtils.NetStatus netState;
    
    /**
     * Displayed progress, which GetProgress raises by 0.1 per call toward the computed value.
     */
    protected float drawProgress = 0.0f;
    
    /**
     * pause stops progress UI updates; Abort sets it and RetryHttp clears it.
     */
    protected boolean pause = false;
    /**
     * Set when resource downloads are accepted, so the new version reply is written to disk once
     * they complete.
     */
    protected boolean needRewriteVersionFile = false;
    protected boolean needReStart = false;
    /**
     * Set by the check thread; while true, Update starts no further check.
     */
    protected boolean startVersion = false;
    /**
     * When true, a failed check enters the game instead of showing the retry dialog.
     */
    protected boolean onErrorForceEnter = false;

    /**
     * Result of CheckMemoryValid in Start; while false, Update does nothing at all.
     */
    protected boolean isMemoryValid = true;
    
    /**
     * Loop flag for the worker thread started by Run; cleared after entering the game.
     */
    protected boolean mRun = true;
    
    protected UpdateUtils.NetStatus newNetStatus;
    
    /**
     * Resource versions: local comes from version.json, inner from the APK assets and net from the
     * server reply. All three start at 1.
     */
    public static int localResVersion = 1;
    public static int innerResVersion = 1;
    public static int netResVersion = 1;
    
    /**
     * Directory holding version.json, set to ApkInfo.dataPath in initialize.
     */
    public static String versionFilePath;
    
    protected Activity mActivity;
    
    /**
     * Kind of dialog currently open. Each Show method skips showing its kind again while that kind
     * is recorded, which stops the 500 ms loop from stacking dialogs.
     */
    public enum DialogType
    {
    	None,
    	MemoryLimitDialog,
    	RetryDialog,
    	UpdateApkDialog,
    	UpdateResDialog,
    	MobileNetWorkChangeDialog,
    	ShowNetworkErrorDialog
    }
    
    /**
     * Reset to None by the buttons that continue the flow and by CloseAllDialog.
     */
    protected DialogType dialogType = DialogType.None;
    /**
     * Registered for connectivity changes in initialize and unregistered in enterGame.
     */
    protected ConnectionChangeReceiver mNetworkStateReceiver = new ConnectionChangeReceiver();
    
    private static VersionUpdateManager instance = null;
    
    /**
     * Lazily created single shared instance; the first caller creates it.
     */
    public static VersionUpdateManager getInstance()
    {
    	if(null == instance)
    	{
    		instance = new VersionUpdateManager();
    	}
    	return instance;
    }
    
    public void initialize(UpdateActivity mRootActivity)
    {
    	// InitConfig must run first so serverCount is known before SwitchConfig wraps the index.
    	// With the index at 0, SwitchConfig loads update_0.cfg and moves selectConfigIndex to 1.
    	InitConfig(mRootActivity);
    	SwitchConfig(mRootActivity,selectConfigIndex);
    	UpdateUIHandler.getInstance().initialize(mRootActivity);
    	//incoming receiver network listen
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mRootActivity.registerReceiver(mNetworkStateReceiver, intentFilter);
		// mActivity is only set here, after the config loads, which use the passed context
		// instead.
		mActivity=mRootActivity;
		versionFilePath = ApkInfo.dataPath;
    }
    
    public static int getConfigIndex()
    {
    	// Returns the index of the config in use, one below selectConfigIndex. After initialize,
    	// selectConfigIndex is 1, so this returns 0. If nothing has loaded yet (0), -1 is out of
    	// range, so it returns 0 and resets the counter.
    	int index=selectConfigIndex-1;
    	if(index<0||index>=serverCount)
    	{
    		index=0;
    		selectConfigIndex=0;
    	}
    	return index;
    }
    
    protected void InitConfig(Context mContext)
    {    	
    	Properties properties=new Properties();
    	try
    	{
    		InputStream inputStream;
    		// A copy under the data directory takes priority over the asset bundled with the APK.
    		File file=new File(ApkInfo.dataPath+"/"+configFile);
    		if(file.exists())
    		{
    			inputStream=new FileInputStream(file);
    		}
    		else
    		{
    			inputStream=UpdateUtils.getAssetsFileStream(mContext, configFile);
    		}
			properties.load(inputStream);
			inputStream.close();
			// Only IOException is caught here. A missing or non-numeric key throws
			// NumberFormatException out of this method, leaving the earlier values in place.
			serverCount=Integer.parseInt(properties.getProperty("serverCount"));
			retryCount=Integer.parseInt(properties.getProperty("retryCount"));
		} 
    	catch (IOException e)
    	{
			PostError(e);
			// Without a readable config, the code uses one server and no retries.
			serverCount=1;
    		retryCount=0;
			
		}
    	Log.d("debug", "serverCount:"+serverCount+"retryCount:"+retryCount);
    }
    
    protected void SwitchConfig(Context mContext,int selectIndex)
    {
    	// Wraps to the first server once every config has been used. With serverCount 2,
    	// successive calls load update_0, update_1, update_0 and so on.
    	if(selectConfigIndex>=serverCount)
    	{
    		selectConfigIndex=0;
    	}
    	Properties properties=new Properties();
    	try
    	{
    		InputStream inputStream;
    		// Reads the index from the field, not from the selectIndex argument.
    		String updatecfg=ToolsUtils.StringFormat(updatecfgFile, selectConfigIndex);
    		File file=new File(ApkInfo.dataPath+"/"+updatecfg);
    		if(file.exists())
    		{
    			inputStream=new FileInputStream(file);
    		}
    		else
    		{
    			inputStream=UpdateUtils.getAssetsFileStream(mContext,updatecfg);
    		}
			properties.load(inputStream);
			inputStream.close();
			updateUrl=properties.getProperty("updateurl");
			ourCollectServer=properties.getProperty("ourcollect");
			theirCollectServer=properties.getProperty("theircollect");
			errorUrl=properties.getProperty("errorurl");
		} 
    	catch (IOException e)
    	{
			PostError(e);
		}
    	Log.d("debug", "SwitchConfig");
    	Log.d("debug", "selectConfigIndex:"+selectConfigIndex);
    	Log.d("debug", "updateUrl:"+updateUrl);
    	Log.d("debug", "ourCollectServer:"+ourCollectServer);
    	Log.d("debug", "theirCollectServer:"+theirCollectServer);
    	Log.d("debug", "errorurl:"+errorUrl);
    	// Advanced after loading, so the next call (from RetryHttp) switches to the next server.
    	selectConfigIndex++;
    }
    
    public void Run()
    {
    	// Calls Start once, then Update every 500 ms until mRun is cleared. Any exception is
    	// reported and ends the loop.
    	Thread updateThread=new Thread()
        {
        	public void run()
        	{
        		try
        		{
            		Start();
            		while(mRun)
            		{
                		Update();
            			Thread.sleep(500);
            		}
        		}
        		catch(Exception e)
        		{
        			PostError(e);
        		}
        	}
        };
        updateThread.start();
    }
        
    public void SetNewNetState(UpdateUtils.NetStatus state)
    {
    	newNetStatus=state;
    }
    
    protected void Start()
    {
    	// Low memory shows a dialog whose button kills the process; isMemoryValid also blocks all
    	// later Update work.
    	isMemoryValid=CheckMemoryValid();
    	if(!isMemoryValid)
    	{
    		ShowMemoryLimitDialog();
    	}
    	
    	// Runs when VersionInfo reports completion. It shows 100%, writes the new version reply to
    	// disk if resources were downloaded, then enters the game and stops the loop.
    	VersionInfo.OnComplete = new Action(){
    			
    			public void invoke(){
    				try
    				{
    					String updateMsg = UpdateUtils.getString(mActivity,"updateMsg");
    					String formatText = ToolsUtils.StringFormat(updateMsg,"100%");
    					UpdateUIHandler.getInstance().ShowUpdateTextMsg(UpdateUIHandler.MsgType.UpdateMsgTitle,formatText);
    					String complete = UpdateUtils.getString(UpdateActivity.mContext, "complete");
    					UpdateUIHandler.getInstance().ShowUpdateTextMsg(UpdateUIHandler.MsgType.UpdateMsgContent,complete);
    					//update version info to version json
    					if(needRewriteVersionFile)
    					{
    						// The whole server reply is saved. On the next launch
    						// CheckVersionThreadFunc reads resFileInfoArr[0].version from it as
    						// localResVersion.
    						String filePath = versionFilePath + "/" + versionFile;
    						FileWriter fw = new FileWriter(filePath);
    						fw.write(tempJson);
    						fw.close();
    						needRewriteVersionFile = false;
    					}
    					
    					enterGame();
    					mRun=false;
    				}
    				catch (Exception e) 
    				{
    					PostError(e);
					}
    			}
    	};
    	
    	VersionInfo.OnFailed = new Action(){
			public void invoke(){
				
				// Unless forced entry is set, failure shows the retry dialog, whose button
				// restarts the check on the next server.
				if(onErrorForceEnter == false)
				{
					ShowRetryDialog();
				}
				else
				{
					enterGame();
					mRun=false;
				}
			}
		};
		
		// Only newNetStatus is set here; netState is filled in by the first Update tick.
		UpdateUtils.NetStatus newState = UpdateUtils.getNetStauts(mActivity);
    	SetNewNetState(newState);
		
    }
    
    protected void Update()
    {
    	
    	//set update progress
	    if(isMemoryValid)
	    {
	        // No request is sent while offline. Once the check thread sets startVersion, later
	        // ticks leave the running check alone.
	        if (startVersion || newNetStatus == UpdateUtils.NetStatus.UNCONNECT)
	            {
	            } else {
	
	                CheckVersion();
	            }
	
	        if (pause == false)
	        {
	            // Example: GetProgress returning 0.55 shows 55.
	            int percent = (int) (GetProgress() * 100);
	            
	            UpdateUIHandler.getInstance().ShowUpdateProgress(percent);
	            String updateMsg = UpdateUtils.getString(mActivity,"updateMsg");
	    		String formatText = ToolsUtils.StringFormat(updateMsg,percent+"%");
				// At or before Init, the title is formatted with an empty string instead of a
				// percentage.
				if(VersionInfo.state.getIntType() <= VersionInfo.WorkState.Init.getIntType())
				{
					formatText = ToolsUtils.StringFormat(updateMsg,"");
				}
	    		UpdateUIHandler.getInstance().ShowUpdateTextMsg(UpdateUIHandler.MsgType.UpdateMsgTitle,formatText);
	            String message=GetStatusMessage();
	            UpdateUIHandler.getInstance().ShowUpdateTextMsg(UpdateUIHandler.MsgType.UpdateMsgContent,message);

	            
	        }
	
	        if (onErrorForceEnter == false)
	        {
	            // Checked every tick while the state is Failed; the dialogType guard keeps a
	            // single dialog open.
	            if (VersionInfo.state == VersionInfo.WorkState.Failed) 
	            {
	                    ShowRetryDialog();
	            }
	
	        }
	
	
	        if (newNetStatus == UpdateUtils.NetStatus.UNCONNECT) 
	        {

	            // Every offline tick aborts downloads and sets pause, so the progress UI freezes;
	            // the settings dialog is shown once while open.
	            ShowNetworkErrorDialog();
	            Abort();
	            //no network
	
	        } 
	        else if (netState == UpdateUtils.NetStatus.UNCONNECT && newNetStatus == UpdateUtils.NetStatus.WIFI) 
	        {
	            //reconnected over WiFi, retry
	            RetryHttp();
	        }
	
	        if (netState != newNetStatus) {
	            // A move onto mobile data, from WiFi or from offline, aborts downloads and waits
	            // for the user. Confirming calls RetryHttp.
	            if (netState == UpdateUtils.NetStatus.WIFI && newNetStatus == UpdateUtils.NetStatus.MOBILE || netState == UpdateUtils.NetStatus.UNCONNECT && newNetStatus == UpdateUtils.NetStatus.MOBILE) {
	                ShowMobileNetWorkChangeDialog();
	                Abort();
	            }
	            // Updated after the comparisons above, so each transition is handled once.
	            netState = newNetStatus;
	        }
	        
	    }
    }
    
    protected boolean CheckMemoryValid()
    {
    	try 
    	{
			// ApkInfo.sysMemory must parse as an integer. A parse failure is reported and the
			// device counts as valid.
			int sysMemory = Integer.parseInt(ApkInfo.sysMemory);

			// A value of 512 or below fails the check.
			if(sysMemory <= 512)
			{
				return false;
			}
		} 
    	catch (Exception e) 
    	{
			PostError(e);
		}
		
		return true;     	
    }
    
    protected void SendOnStartData()
    {
    	// Sends both start reports off the calling thread: first to the other collect server, then
    	// to our collect server with enter "0".
    	new Thread(){
    		public void run()
    		{
    			SendOnStart();
    	        SendSeverMsg("0");
    		}
    	}.start();
    }
    
    protected void CheckVersion()
    {
    	// Each call starts a new thread. Callers rely on startVersion and on aborting cWebHttp to
    	// avoid overlapping checks.
    	new Thread()
    	{
    		public void run()
    		{
    			CheckVersionThreadFunc();
    		}
    	}.start();
    }
    
    protected void CheckVersionThreadFunc()
    {
	    try {
	        // Set first so the next Update tick does not launch a second check.
	        startVersion = true;
	
	        SendOnStartData();
	        // Resets VersionInfo's shared static state before a new check.
	        VersionInfo.InitState();
	
	
	        String baseVersionFileText = UpdateUtils.getAssetsFile(mActivity,baseVersionFile);
	
	        if(baseVersionFileText != null)
	        {
	            try {
	            	// A non-numeric asset falls back to version 1. A null read skips the parse and
	            	// leaves the previous value.
	            	innerResVersion = Integer.parseInt(baseVersionFileText);
	            } 
	            catch (Exception e) 
	            {
	                PostError(e);
	                innerResVersion = 1;
	            }
	        }
	        String localVersionFile = versionFilePath + "/" + versionFile;
	        File file = new File(localVersionFile);
	        if(file.exists())
	        {
	            String oldJsonStr = null;
	            try {
	            	oldJsonStr = UpdateUtils.readFile(file);
	
	            	Gson gson = new Gson();
	            	VersionDataInfo oldJData = gson.fromJson(oldJsonStr, VersionDataInfo.class);
	            	// Uses the first resource entry of the saved reply. Any read or parse error
	            	// keeps the previous value, 1 on a first run.
	            	localResVersion = Integer.parseInt(oldJData.resFileInfoArr.get(0).version);
	
	            } catch (Exception e) {
	                PostError(e);
	            }
	        }
	
	        // The APK ships newer resources than those downloaded earlier, so the local version is
	        // raised and the whole data directory is deleted, version.json included. Example:
	        // inner 5 and local 3 give local 5 and an emptied directory.
	        if (innerResVersion > localResVersion) {
	            localResVersion = innerResVersion;
	
	            //if the resource file has update
	
	            File localFileDir = new File(versionFilePath);
	            if (localFileDir.exists()) {
	                UpdateUtils.DeleteFile(localFileDir);
	            }
	
	        }
	
	
	        final String appId = ApkInfo.appId;
	        final String channelId = ApkInfo.channelId;
	        final String uuid = ApkInfo.UUid;
	        final String version = ApkInfo.apk_version;
	
            Log.d("debug", "##################CheckVersionCoroutine "+ "uuid"+"##################" + uuid);

	        // Double-brace initialisation: an anonymous HashMap subclass that fills itself from
	        // the captured final locals. Values are taken when the map is built.
	        HashMap<String,String> paramMap=new HashMap<String, String>()
	        {
	        	{
                    put("operateType", "update");
                    put("uuid",uuid);
                    put("appId",appId);
                    put("channelId",channelId);
                    put("appVersion",version);
                    put("resVersion", Integer.toString(localResVersion));
                    put("osVersion",Build.VERSION.RELEASE );
                    put("phoneModel",Build.MODEL );
                    put("deviceMode",Build.DEVICE);
                    put("memory",ApkInfo.getTotalMemory());
                    put("screenSize",ApkInfo.getScreenSize(mActivity));
                    // Queries the network status fresh, rather than using netState or
                    // newNetStatus.
                    put("netState",UpdateUtils.getNetStauts(mActivity).toString());
                    put("language",Locale.getDefault().getLanguage());
                    put("country",Locale.getDefault().getCountry());
	        		
	        	}
	        };

	        TextHttpResponseHandler textResponseHandler=new TextHttpResponseHandler()
	        {
				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) 
				{
					// retry while retries remain
					if (retryCount > 0) 
					{
						RetryHttp();
						retryCount--;
					}
					else
					{
						VersionInfo.FailedState();
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,String jsonstr) 
	            {
	                // Kept for OnComplete; it is written to disk only if resource downloads are
	                // later accepted.
	                tempJson = jsonstr;
	                
	                Gson gson = new Gson();
	            	VersionDataInfo jData = gson.fromJson(jsonstr, VersionDataInfo.class);
	
	                // A status other than 1 is treated as no update: the work completes and
	                // version.json is not rewritten.
	                if (jData.status == 1) 
	                {
	                	//show update APK dialog
	                	int apkStatus = Integer.parseInt(jData.apkFileInfo.status);
	                	String newApkVersion = jData.apkFileInfo.version;
	                	
	                	String apkVersion = ApkInfo.apk_version;
	                	
	                	// The APK versions are compared as strings, so any difference from the
	                	// installed version, older or newer, offers the APK update. An APK offer
	                	// skips the resource check for this reply.
	                	if(apkStatus == 1 && !newApkVersion.equals(apkVersion))
	                	{
	                		ShowUpdateApkDialog(jData);
	                	}
	                	else
	                	{	
	                		//Update Resource
		                	int resStatus = Integer.parseInt(jData.resFileInfoArr.get(0).status);
		                	int newVersion = Integer.parseInt(jData.resFileInfoArr.get(0).version);
			    
		                	// Resources are offered only when the server's first entry is
		                	// numerically newer. Example: local 3 and server 4 with status 1 set
		                	// netResVersion to 4 and show the dialog.
		                	if (resStatus == 1 && newVersion > localResVersion) 
		                	{
		                		netResVersion = newVersion;
		                		ShowUpdateResDialog(jData);
		                	}
		                	else 
		                	{
		                		//no update
		                		VersionInfo.CompleteState();
		                		needRewriteVersionFile = false;
		                	}
	                	}
	                }
	                else
	                {
	                	//no update
	                	VersionInfo.CompleteState();
	                	needRewriteVersionFile = false;
	                }
	                
	                String resVersionStr = UpdateUtils.getString(mActivity,"resVersion");
	                // Shows the three versions, inner, local and net; netResVersion keeps its last
	                // value when no resource update was offered.
	                String formatText = ToolsUtils.StringFormat(resVersionStr,innerResVersion,localResVersion,netResVersion);
	                UpdateUIHandler.getInstance().ShowUpdateTextMsg(UpdateUIHandler.MsgType.UpdateMsgResVesion,formatText);
	            }
	        };
	        
	        // GET request to the current server; the handle is kept so RetryHttp and Abort can
	        // cancel it.
	        cWebHttp = WebHttpRequest.DoUrlRequest(updateUrl,paramMap,WebHttpRequest.HttpType.GET, false, textResponseHandler);
	        
	    } 
	    catch (Exception e)
	    {
	        PostError(e);
	        // Any exception before the request is sent marks the check failed, which Update turns
	        // into the retry dialog.
	        VersionInfo.FailedState();
	    }
    }

    protected void RetryHttp()
    {
    	// Every retry moves to the next server config, wrapping after the last.
    	SwitchConfig(mActivity,selectConfigIndex);
        VersionInfo.state = VersionInfo.WorkState.Init;

        pause = false;
        
        // When a check has already started, startVersion stays true, so Update won't launch one.
        // This path cancels the running request, resets the displayed progress and starts the new
        // check itself.
        if (!startVersion)
        {
            CheckVersion();
        } 
        else 
        {
            drawProgress = 0.0f;
            //stop current http connection
            if(cWebHttp != null)
            	cWebHttp.abort();
            CheckVersion();
        }

    }

    protected void Abort()
    {
    	// Set even when no check has started, so the progress UI stays frozen until RetryHttp
    	// clears it.
    	pause = true;
    	 if (!startVersion)
         {
             return;
         }

         // Aborts and drops every queued download entry and resets the shared state. A later retry
         // starts again from a fresh server reply.
         for (int i = 0; i < versionInfoList.size(); i++)
         {
        	 versionInfoList.get(i).Abort();
         }
         versionInfoList.clear();
         VersionInfo.InitState();
         
         if(cWebHttp != null)
         {
        	 cWebHttp.abort();
         }
    }

    /// <summary>
    /// send data when update start
    /// </summary>
    protected void SendOnStart()
    {
        // Posts device and app details to the other collect server. The result is only logged.
        try
        {
            final String systemVersion = ApkInfo.os_version;
            final String screenSize = ApkInfo.screenSize;
            final String lang = ApkInfo.language;
            final String uuid = ApkInfo.UUid;
            Log.d("debug", "##################SendOnStart "+ "Memory"+"##################" + uuid);
            
            final String appId = ApkInfo.appId;
            final String channelId = ApkInfo.channelId;
            final String apkVersion = ApkInfo.apk_version;
            final String systemMemorySize = ApkInfo.sysMemory;
            
            HashMap<String,String> paramMap=new HashMap<String, String>(){
            	{
                    put("uuid",uuid);
                    put("appId",appId);
                    put("channelId",channelId);
                    put("appVersion",apkVersion);
                    put("osVersion",systemVersion);
                    put("screenSize",screenSize);
                    put("language",lang);
                    put("memory", systemMemorySize);

            	}
            };
            
            // Reads the stored "start" value from the "user" preferences, with "1" as the default.
            SharedPreferences user = mActivity.getSharedPreferences("user", 0);
            String startTime = user.getString("start", "1");

            if (startTime == "1")
            {
                // Records the current time as yyyy-MM-dd HH:mm:ss under "start" and sends it with
                // this request.
                Date date = new Date();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String time = dateFormat.format(date);
                startTime = time;
                SharedPreferences.Editor editor = user.edit();
                editor.putString("start", startTime);
                editor.commit();
                
            	paramMap.put("start", startTime);
            }

            TextHttpResponseHandler textResponseHandler=new TextHttpResponseHandler()
            {
				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) 
				{
                    Log.d("debug", "SendOnStart send failed" + throwable.getMessage());
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,String responseString) 
				{
                    Log.d("debug", "SendOnStart send success" + responseString);
				}            	
            };

            WebHttpRequest.DoUrlRequest(theirCollectServer,paramMap,WebHttpRequest.HttpType.POST, false, textResponseHandler);
            
        }
        catch (Exception e)
        {
            PostError(e);
        }
    }

    /// <summary>
    /// send data to server
    /// </summary>
    /// <param name="enter">"1" when entering the game, "0" when the update starts.</param>
    public static void SendSeverMsg(String enter)
    {
        try
        {
        	// Static so it can be called without the instance. enterGame sends "1" and the start
        	// report sends "0".
        	final String identifier = ApkInfo.UUid;
            final String deviceModel = ApkInfo.model;
            final String deviceName = ApkInfo.divice;
            final String systemVersion = ApkInfo.os_version;
            final String systemMemorySize = ApkInfo.sysMemory;
            Log.d("debug", "##################SendSeverMsg "+ "systemMemorySize"+"##################" + systemMemorySize);
            final String screenSize = ApkInfo.screenSize;
            final String lang = ApkInfo.language;
            final String uuid = ApkInfo.UUid;
            Log.d("debug", "##################SendSeverMsg "+ "uuid"+"##################" + uuid);
          
            final String appId = ApkInfo.appId;
            final String channelId = ApkInfo.channelId;
            final String apkVersion = ApkInfo.apk_version;
            // Takes localResVersion at call time. The start report runs on its own thread, so it
            // may see the value before or after the check thread reads version.json.
            final String resVersion = Integer.toString(localResVersion);
            
            HashMap<String,String> paramMap=new HashMap<String, String>(){
            	{
                    put("uuid",uuid);
                    put("appId",appId);
                    put("channelId",channelId);
                    put("appVersion",apkVersion);
                    put("resVersion",resVersion);
                    put("osVersion",systemVersion);
                    put("screenSize",screenSize);
                    put("language",lang);
                    put("identifier",identifier);
                    put("deviceModel",deviceModel);
                    put("deviceName",deviceName);
                    put("systemMemorySize",systemMemorySize);
                    put("enter",enter);
            	}
            };

            TextHttpResponseHandler textResponseHandler=new TextHttpResponseHandler()
            {
				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) 
				{
                    Log.d("debug", "SendSeverMsg send failed" + throwable.getMessage());
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,String responseString) 
				{
                    Log.d("debug", "SendSeverMsg send success" + responseString);
				}            	
            };

        	// The request is issued from yet another thread, so this method returns at once.
        	Thread updateThread=new Thread(new Runnable()
        	{
				@Override
				public void run() 
				{
			        WebHttpRequest.DoUrlRequest(ourCollectServer,paramMap,WebHttpRequest.HttpType.POST, false, textResponseHandler);
				}
        	});
        	updateThread.start();
        }
        catch (Exception e)
        {
            PostError(e);
        }
    }

    //--------------------------for ui
    public boolean IsComplete()
    {
        // These UI queries only read VersionInfo's shared static state.
        return VersionInfo.IsComplete();
    }

    public boolean IsFailed()
    {
        return VersionInfo.IsFailed();
    }

    public String GetStatusMessage()
    {
        return VersionInfo.message;
    }

    public float GetProgress()
    {
    	float progress = 0;
		// At or before Init, progress is 0; at Complete it is 1.
		if (VersionInfo.state.getIntType() <= VersionInfo.WorkState.Init.getIntType())
        {
            progress = 0;
        }
        else if (VersionInfo.state.getIntType() == VersionInfo.WorkState.Complete.getIntType())
        {
            progress = 1;
        }
        else
        {
            float totalProgress = 0;

            int maxState = VersionInfo.WorkState.MaxState.getIntType();
            int curState = VersionInfo.state.getIntType();
            // Negative states are treated as 0 so the ratio stays non-negative.
            if (curState < 0)
            {
                curState = 0;
            }

            float subProgress = VersionInfo.GetProgress();
            // Reserves the first 10% and spreads the rest over the states. Example: MaxState 5,
            // state 2 and sub-progress 0.5 give 0.1 + 0.9 × 2.5 / 5 = 0.55.
            totalProgress = 0.1f + (1 - 0.1f) * (curState + subProgress) / maxState;

            // The displayed value rises 0.1 per call, once per 500 ms tick, and is clamped to the
            // computed value, so it can also drop back when the state resets.
            drawProgress += 0.1f;

            if (drawProgress >= totalProgress)
            {
                drawProgress = totalProgress;
            }

            progress = drawProgress;
        }

        return progress;
    }

    public void enterGame()
    {
    	// The receiver is registered once in initialize, and every exit into the game passes
    	// through here.
    	mActivity.unregisterReceiver(mNetworkStateReceiver);//注销广播  
        // Reports entry before finishing this activity and starting NativeHandleActivity with the
        // zoom transition.
        SendSeverMsg("1");
        mActivity.finish();
        Intent i=new Intent();
        i.setClass(mActivity.getApplicationContext(),NativeHandleActivity.class);
        mActivity.startActivity(i);
        mActivity.overridePendingTransition(UpdateUtils.getAniId("activity_zoomin"), UpdateUtils.getAniId("activity_zoomout"));
    }

    /// <summary>
    /// show memory limit dialog
    /// </summary>
    public void ShowMemoryLimitDialog()
    {
        // The only button ends the process, so this dialog is never dismissed back into the flow.
        if (dialogType != DialogType.MemoryLimitDialog)
        {
        	String memoryLimit = UpdateUtils.getString(mActivity,"memoryInvalid");
        	String sureText = UpdateUtils.getString(mActivity,"sureBtnText");

        	UpdateUIHandler.getInstance().ShowOKDialog(memoryLimit, sureText, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
        	});
        	
            dialogType = DialogType.MemoryLimitDialog;
        }
    }
    /// <summary>
    /// show retry http dialog
    /// </summary>
    public void ShowRetryDialog()

    {
        // The button clears retryCount, so a single failure after this retry goes straight to the
        // failed state. RetryHttp then moves to the next server.
        if (dialogType != DialogType.RetryDialog)
        {
        	String updateError = UpdateUtils.getString(mActivity,"updateError");
        	String retryBtnText = UpdateUtils.getString(mActivity,"retryBtnText");
        	UpdateUIHandler.getInstance().ShowOKDialog(updateError, retryBtnText, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialogType = DialogType.None;
					
					//update begin
					retryCount=0;
                    RetryHttp();
                    dialog.cancel();
				}
        	});
			
            dialogType = DialogType.RetryDialog;
        }
    }

    /**
     * Link pulled from the APK message; shared between ShowUpdateApkDialog and its OK handler.
     */
    String url;
    /// <summary>
    /// show update APK dialog
    /// </summary>
    /// <param name="dataInfo">Version data.</param>
    public void ShowUpdateApkDialog(VersionDataInfo dataInfo)

    {
        if (dialogType != DialogType.UpdateApkDialog)
        {
            String updateApkMsg = dataInfo.apkFileInfo.msg;
            url = "";
            //get URL 
            if(updateApkMsg.contains("<a>") && updateApkMsg.contains("</a>"))
            {
	            int usIndex = updateApkMsg.indexOf("<a>");
	            int ueIndex = updateApkMsg.indexOf("</a>");
	            if(usIndex != -1 && ueIndex != -1)
            	{
            		// Adding 3 skips the three characters of "<a>".
            		url = updateApkMsg.substring(usIndex+3, ueIndex);
            	}
	           
            }
            
            updateApkMsg = updateApkMsg.replace("<a>"+url+"</a>", "");
            
            String sureBtnText = UpdateUtils.getString(mActivity, "sureBtnText");
            String cancelBtnText = UpdateUtils.getString(mActivity, "cancelBtnText");
            
            // When forceUpdate is true, confirming queues the APK as a single download and
            // cancelling kills the process. When false, the OK button opens the extracted link, if
            // there is one, in a viewer and then kills the process.
            boolean forceUpdate = dataInfo.apkFileInfo.forceUpdate;
	        if(forceUpdate)
	        {
            	UpdateUIHandler.getInstance().ShowOKCancelDialog(updateApkMsg, sureBtnText, cancelBtnText, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialogType = DialogType.None;

		                // One entry: it becomes headInfo with index 0 and is flagged as the new
		                // APK before the state advances.
		                VersionInfo.totalFile = 1;

		                VersionFileInfo vJson = dataInfo.apkFileInfo;
		                // The URL is sourceUrl and relativeDir joined directly, with no separator
		                // added.
		                String downUrl = vJson.sourceUrl + vJson.relativeDir;
		                VersionInfo vInfo = new VersionInfo(vJson.fileName, downUrl, vJson.md5);
		                vInfo.retryCount = retryCount;
                        vInfo.index = 0;
                        vInfo.isNewApk = true;
                        versionInfoList.add(vInfo);
                        needReStart = vJson.needRestart;
		                //init first info
                        VersionInfo.headInfo = vInfo;
		                
                        VersionInfo.NextState();
					}
				}, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
					
				});
	        }
	        else
	        {
	        	UpdateUIHandler.getInstance().ShowOKDialog(updateApkMsg, sureBtnText, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if(!url.equals(""))
						{
							Uri uri = Uri.parse(url);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							mActivity.startActivity(intent);
						}
						android.os.Process.killProcess(android.os.Process.myPid());
					}
					
				});
	        }
            dialogType = DialogType.UpdateApkDialog;
        }
    }
    /// <summary>
    /// show update resource dialog
    /// </summary>
    /// <param name="dataInfo">Version data.</param>
    public void ShowUpdateResDialog(final VersionDataInfo dataInfo)

    {
        if (dialogType != DialogType.UpdateResDialog)
        {      
        	// The dialog text comes from the first resource entry only, while every entry is
        	// queued below.
        	String updateResMsg = dataInfo.resFileInfoArr.get(0).msg;
        	String sureBtnText = UpdateUtils.getString(mActivity, "sureBtnText");
        	String cancelBtnText = UpdateUtils.getString(mActivity, "cancelBtnText");
        	
        	UpdateUIHandler.getInstance().ShowOKCancelDialog(updateResMsg, sureBtnText, cancelBtnText, 
        			new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialogType = DialogType.None;
				        	
				        	List<VersionFileInfo> versionInfoJsonList = dataInfo.resFileInfoArr;
			        		// Builds one VersionInfo per server entry, each carrying the current
			        		// retryCount and its index.
			        		VersionInfo.totalFile = versionInfoJsonList.size();
			        		int i = 0;
			        		for (i = 0; i < versionInfoJsonList.size(); i++)
				        	{
				        		VersionFileInfo vJson = versionInfoJsonList.get(i);
				        		String downUrl = vJson.sourceUrl + vJson.relativeDir;
				        		VersionInfo vInfo = new VersionInfo(vJson.fileName, downUrl, vJson.md5);
				        		vInfo.retryCount=retryCount;
				        		vInfo.index = i;
				        		versionInfoList.add(vInfo);
				        		// Overwritten on each pass, so the last entry's restart flag is
				        		// kept.
				        		needReStart = vJson.needRestart;

				        		//init first info
				        		if (i == 0) VersionInfo.headInfo = vInfo;
				        	}

				        	// Links each entry to the next. With three entries, 0 points to 1 and
				        	// 1 points to 2, and the last keeps its own nextInfo.
				        	for (i = 0; i < versionInfoList.size() - 1; i++)
				        	{
				        		VersionInfo vInfo =versionInfoList.get(i);
				        		VersionInfo vInfoNext = versionInfoList.get(i + 1);
				        		vInfo.nextInfo = vInfoNext;
				        	}

				        	VersionInfo.NextState();
				        	// Makes OnComplete save the reply, so the next launch reads the new
				        	// resource version.
				        	needRewriteVersionFile = true;
						}
				}, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
					
				});
 
            dialogType = DialogType.UpdateResDialog;
        }
    }
    /// <summary>
    /// show mobile network changed dialog
    /// </summary>
    public void ShowMobileNetWorkChangeDialog()

    {

        // Confirming retries on the next server and unpauses; cancelling kills the process.
        if (dialogType != DialogType.MobileNetWorkChangeDialog)
        {
        	String wifiPauseText = UpdateUtils.getString(mActivity, "wifiPauseText");
        	String sureBtnText = UpdateUtils.getString(mActivity, "sureBtnText");
        	String cancelBtnText = UpdateUtils.getString(mActivity, "cancelBtnText");
        	
        	UpdateUIHandler.getInstance().ShowOKCancelDialog(wifiPauseText, sureBtnText, cancelBtnText, 
        			new DialogInterface.OnClickListener(){
        				@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialogType = DialogType.None;
							
							RetryHttp();
				            pause = false;
						}
        			}, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							android.os.Process.killProcess(android.os.Process.myPid());
						}
        			});
            
            dialogType = DialogType.MobileNetWorkChangeDialog;
        }

    }
    /// <summary>
    /// show network failed dialog
    /// </summary>
    public void ShowNetworkErrorDialog()

    {

        // The button clears dialogType, so the next offline tick in Update shows this dialog again
        // if the device is still disconnected.
        if (dialogType != DialogType.ShowNetworkErrorDialog)
        {
        	String unconnectmsg = UpdateUtils.getString(mActivity, "unconnectmsg");
        	String settingBtnText = UpdateUtils.getString(mActivity,"settingBtnText");
        	
        	UpdateUIHandler.getInstance().ShowOKDialog(unconnectmsg, settingBtnText, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialogType = DialogType.None;
					//Jump network settings
	                Intent intent;	
                    // Newer SDKs open the wireless settings through the public settings action.
                    // Older ones target the system settings component directly.
                    if(android.os.Build.VERSION.SDK_INT>10) 
                    {  
                          intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);  
                    }
                    else 
                    {  
                          intent=new Intent();  
                          ComponentName component = new ComponentName("com.android.settings","com.android.settings.WirelessSettings");  
                          intent.setComponent(component);  
                          intent.setAction("android.intent.action.VIEW");
                    }  
                    
                    mActivity.startActivity(intent);
				}
        	});
        	
            dialogType = DialogType.ShowNetworkErrorDialog;
        }
    }

    /// <summary>
    /// close all dialog
    /// </summary>
    public void CloseAllDialog()

    {
    	// Clears the recorded type so any dialog can be shown again.
    	UpdateUIHandler.getInstance().closeAllDialog();
        dialogType = DialogType.None;
    }

    public static void PostError(Exception e)
    {
    	// Nothing is sent for a null exception or a missing stack trace.
    	if(e == null)
    		return;
    	if(e.getStackTrace() == null)
    		return;
    	
        try {
        	
        	e.printStackTrace();
        	
        	String trace = getErrorInfoFromException(e);
        	String message = e.getMessage()+"";
        	
        	String uuid = ApkInfo.UUid;
        	String channelId = ApkInfo.channelId;
        	String apkVersion = ApkInfo.apk_version;
        	String resVersion = Integer.toString(localResVersion);
        	
        	// Packs context into one string, for example
        	// "type:update,uuid:U,apkVersion:A,resVersion:3,…", with the stack trace last.
        	String errorMsg = ToolsUtils.StringFormat("type:update,uuid:%s,apkVersion:%s,resVersion:%s,channelId:%s,message:%s,trace:%s",uuid,apkVersion,resVersion,channelId,message,trace);
        	
        	HashMap<String,String> paramMap = new HashMap<String,String>(){
        		{
        			put("logic","HttpClientError");
        			put("clientError",errorMsg);
        		}
        	};
        	
        	TextHttpResponseHandler textResponseHandler=new TextHttpResponseHandler()
            {
				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) 
				{
                    Log.d("debug", "PostError send failed" + throwable.getMessage());
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,String responseString) 
				{
                    Log.d("debug", "PostError send success" + responseString);
				}            	
            };
        	// Sent as a GET to errorUrl, which may be empty or null if SwitchConfig has not loaded
        	// a config yet.
        	WebHttpRequest.DoUrlRequest(errorUrl,paramMap,WebHttpRequest.HttpType.GET, false, textResponseHandler);
        }
        catch (Exception ex)
        {
            // Exceptions raised while reporting are only printed, so a failure inside PostError
            // does not reach its callers.
            ex.printStackTrace();
        }
	}
    
    public static String getErrorInfoFromException(Exception e)
    { 
        // Returned when printing the trace throws.
        String s = "bad getErrorInfoFromException";
        try
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // The full stack trace, wrapped in CRLF on both sides so it stands apart inside the
            // error message.
            s = "\r\n" + sw.toString() + "\r\n";
            return s;
        }
        catch(Exception e2)
        {
            return s;
        }
    } 
}
