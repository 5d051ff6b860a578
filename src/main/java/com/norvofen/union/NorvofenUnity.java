package com.norvofen.union;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.norvofen.union.platform.NorvofenAdapter;
import com.norvofen.union.util.PropertyUtil;

import java.util.UUID;

/**
 * Static entry point for Unity. Each call forwards to one shared NorvofenAdapter and does nothing
 * while that adapter is null: before init, after destroy, or when create returns null.
 */
public class NorvofenUnity {

    public static final String VERSION = "v2.0.6";
    private static final String TAG = "NorvofenUnity";
    
    private static NorvofenAdapter mAdapter;
    private static Context mAppContext = null;
    
	
    /** 
	 * SDK初始化接口
	 * @param act
	 * @param isFullScreen 是否全屏
	 * @param isLandScape 是否横屏
	 * @param unityCallbackName Unity回调对象名
	 */
    public static void init(Activity act, boolean isFullScreen, boolean isLandScape, String unityCallbackName) {
		Log.d(TAG, ">> init()");
		
        mAppContext = act.getApplicationContext();
		
        //创建适配器
        if (mAdapter == null) {
        	// Created only on the first init. Later inits reuse it and pass the new callback
        	// object name to adapter.init.
        	mAdapter = NorvofenAdapter.create(mAppContext);
        }
        
		//SDK初始化
        if(mAdapter != null) {
        	// unityCallbackName is handed to the adapter as the Unity callback object name.
        	mAdapter.init(act, isFullScreen, isLandScape, unityCallbackName);
        }
    }

    
    /**
     * 用户登录接口
     */
    public static void login() {
		Log.d(TAG, ">> login()");
		
		if(mAdapter != null) {
			mAdapter.login();
		}
    }
    

    /**
     * 打开关闭角色信息展示接口
     * 
     * @param jsonStr
     *            角色信息JSON串
     */
    public static void setCommon(String jsonStr) {
		Log.d(TAG, ">> setCommon()" + jsonStr);
		
		if(mAdapter != null) {
			mAdapter.setCommon(jsonStr);
		}
    }
    
    
    /**
     * 切换用户账号
     */
    public static void switchAccount() {
    	Log.d(TAG, ">> switchAccount()");
    	
    	if(mAdapter != null) {
    		mAdapter.switchAccount();
    	}
    }
    

    /**
     * 用户退出接口
     */
    public static void logout() {
		Log.d(TAG, ">> logout()");
		
		if(mAdapter != null) {
			mAdapter.logout();
		}
    }
    

    /**
     * 游戏退出接口
     */
    public static void quit() {
    	Log.d(TAG, ">> quit()");
    	
        if(mAdapter != null) {
        	mAdapter.quit();
        }
    }


    /**
     * 支付接口
     * @param para 参数串
     */
    public static void pay(String para) {
    	Log.d(TAG, ">> pay()" + para);
    	
        if(mAdapter != null) {
        	mAdapter.pay(para);
        }
    }
    
    
	/**
	 * 当Activity start时，调用的接口 
	 */
    public static void start() {
		Log.d(TAG, ">> start()");
		
        if(mAdapter != null) {
        	mAdapter.onStart();
        }
    }

    
	/**
	 * 当Activity restart时，调用的接口 
	 */
    public static void restart() {
		Log.d(TAG, ">> restart()");
		
        if(mAdapter != null) {
        	mAdapter.onRestart();
        }
    }

    
	/**
	 * 当Activity resumed时，调用的接口 
	 */
    public static void resume(Activity act) {
		Log.d(TAG, ">> resume()");

        if(mAdapter != null) {
        	mAdapter.onResume(act);
        }
    }

    
	/**
	 * 当Activity pause时，调用的接口 
	 */
    public static void pause() {
		Log.d(TAG, ">> pause()");

        if(mAdapter != null) {
        	mAdapter.onPause();
        }
    }

    
	/**
	 * 当Activity stop时，调用的接口 
	 */
    public static void stop() {
		Log.d(TAG, ">> stop()");

        if(mAdapter != null) {
        	mAdapter.onStop();
        }
    }

    
	/**
	 * 当Activity destroy时，调用的接口 
	 */
    public static void destroy() {
		Log.d(TAG, ">> destroy()");

        if(mAdapter != null) {
        	mAdapter.onDestroy();
        	// After this, every forwarding call is a no-op and getUuid returns the fallback until
        	// init runs again.
        	mAdapter = null;
        }
        
        mAppContext = null;
		Log.d(TAG, "Norvofen destroy()");
    }

    
	/**
	 * 当Activity newIntent时，调用的接口
	 */
    public static void newIntent(Intent intent) {
		Log.d(TAG, ">> newIntent()");

        if(mAdapter != null) {
        	mAdapter.onNewIntent(intent);
        }
    }

    
	/**
     * 接收onActivityResult
     */
    public static void activityResult(int requestCode, int responseCode, Intent data) {
		Log.d(TAG, ">> activityResult()");
		
        if(mAdapter != null) {
        	mAdapter.onActivityResult(requestCode, responseCode, data);
        }
    }

    
    /**
     * 配置变化时调用的接口
     * @param newConfig 当前更新参数
     */
	public static void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, ">> onConfigurationChanged()");
		
		if(mAdapter != null) {
			mAdapter.onConfigurationChanged(newConfig);
		}
	}
	
	
	/**
	 * 显示浮动工具条
	 */
	public static void showToolbar() {
		Log.d(TAG, ">> showToolbar()");
		
		if(mAdapter != null) {
			mAdapter.showToolbar();
		}
	}
	

	/**
	 * 隐藏浮动工具条
	 */
	public static void hideToolbar() {
		Log.d(TAG, ">> hideToolbar()");
		
		if(mAdapter != null) {
			mAdapter.hideToolbar();
		}
	}
    
	
	/**
	 * 获取配置中的配置项
	 * @param name 配置项key
	 * @param defval 默认值
	 * @return 读取到返回值或者默认值
	 */
	
	public static String getConfig(Context context, String name, String defval) {
		Log.d(TAG, ">> getConfig()");
		
		return PropertyUtil.getConfig(context, name, defval);
	}
	
	/**
	 * 扩展接口
	 * @param funcName 扩展功能名
	 * @param paramsJson 扩展接口参数（json形式） 
	 */
	public static void extension(String funcName, String paramsJson) {
		Log.d(TAG, ">> extension()");
		
		if(mAdapter != null) {
			mAdapter.extension(funcName, paramsJson);
		}
	}
	
	
	/**
	 * 获取UUID
	 */
	public static String getUuid(){

        // Fallback returned on any exception, including when mAppContext is null before init or
        // after destroy.
        String uniqueId = "00000000-0000-0000-ffff-000000000000";
        try {
            final TelephonyManager tm = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
            
            // "" + null yields "null", so a missing ID hashes that string instead of throwing. Where
            // reading them is refused (READ_PHONE_STATE not granted, or Android 10 and later), both stay null.
            String deviceId = null, simSerial = null;
            try {
                deviceId = tm.getDeviceId();
                simSerial = tm.getSimSerialNumber();
            } catch (SecurityException e) {
            }
            final String tmDevice = "" + deviceId;
            final String tmSerial = "" + simSerial;
            final String androidId = "" + Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            

            // Same derivation as Norvofen.getUuid. The two must stay identical for both entry points
            // to report the same ID.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            uniqueId = deviceUuid.toString();
        } catch (Exception e){
        }
        return uniqueId;
    }
}
