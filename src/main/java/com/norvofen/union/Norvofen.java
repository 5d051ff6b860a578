package com.norvofen.union;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.norvofen.union.platform.NorvofenAdapter;
import com.norvofen.union.util.PropertyUtil;

import java.util.Map;
import java.util.UUID;

/**
 * Process-wide singleton that forwards to one NorvofenAdapter. Every call is a no-op while the
 * adapter is null, which is the case before init, after destroy, or when create returns null.
 */
public class Norvofen {

	private static final String TAG = "Norvofen";

	private static final String VERSION = "v2.0.6";

	private static Norvofen mInstance = null;
	private Context mAppContext = null;
	private NorvofenAdapter mAdapter = null;

	/**
	 * 构造函数
	 */
	private Norvofen() {
		Log.d(TAG, ">>>>>>>> 星河计费聚合SDK，版本：" + VERSION + " <<<<<<<<");
	}

	/**
	 * 获取实例
	 */
	public static Norvofen getInstance() {
		// destroy clears mInstance, so a later call builds a fresh instance that needs init again.
		if (mInstance == null) {
			mInstance = new Norvofen();
		}

		return mInstance;
	}

	/**
	 * 启动logo
	 * @param act activity
	 * @param callback
	 */
	public void startLogo(final Activity act, final LogoCallBack callback) {
		Log.d(TAG, ">> startLogo()");

		// 从配置中获取logo图片，背景色和展示时间
		String img = PropertyUtil.getConfig(act, "platform_logo_img", "");
		String color = PropertyUtil.getConfig(act, "platform_logo_bgcolor", "#ffffffff");
		String showtime = PropertyUtil.getConfig(act, "platform_logo_showtime", "3000");

		// An empty image name, an empty colour or showtime, or a colour without '#' skips the
		// logo.
		if (!"".equals(img) && !"".equals(color) && !"".equals(showtime) && color.startsWith("#")) {
			try {
				// 删除图片名的扩展名
				img = img.replaceFirst("(\\.png|\\.jpg|\\.bmp|\\.gif)$", "");
				final int logoImg = act.getResources().getIdentifier(img, "drawable", act.getPackageName());
				// Parsed as long, then cast, so 8-digit ARGB values above 0x7fffffff still fit.
				// "ffffffff" becomes 4294967295, then -1, which is opaque white. Integer.parseInt
				// would throw on it.
				final int logoBgcolor = (int) Long.parseLong(color.substring(1), 16);
				final int logoShowtime = Integer.parseInt(showtime);

				// getIdentifier returns 0 for an unknown drawable, which falls through to endLogo.
				if (logoImg > 0 && logoShowtime > 0) {
					// 显示logo
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "展示Logo封面");
							callback.showLogo(logoImg, logoBgcolor);
						}
					}, 0);

					// 延迟关闭
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "关闭Logo封面");
							callback.endLogo();
						}
					}, logoShowtime);
					return;
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage());
				e.printStackTrace();
			}
		}

		Log.d(TAG, "无需展示Logo");
		// Callers can rely on endLogo being invoked whether the logo is shown or skipped,
		// including after parse errors.
		callback.endLogo();
	}

	/**
	 * SDK初始化接口
	 * 
	 * @param act activity
	 * @param listener 接口回调
	 * @param isFullScreen
	 *            是否全屏：true-全屏 false-非全屏
	 * @param isLandScape
	 *            是否横屏：true-横屏 false-竖屏
	 */
	public void init(Activity act, NorvofenListener listener, boolean isFullScreen, boolean isLandScape) {
		Log.d(TAG, ">> init()");

		mAppContext = act.getApplicationContext();

		// 创建适配器
		if (mAdapter == null) {
			// The adapter is created once and reused. A repeated init calls adapter.init again on
			// the same adapter.
			mAdapter = NorvofenAdapter.create(mAppContext);
		}

		// SDK初始化
		if (mAdapter != null) {
			mAdapter.init(act, listener, isFullScreen, isLandScape);
		}
	}

	/**
	 * 用户登录接口
	 */
	public void login() {
		Log.d(TAG, ">> login()");

		if (mAdapter != null) {
			mAdapter.login();
		}
	}

	/**
	 * 打开关闭角色信息展示接口
	 * 
	 * @param common
	 *            key-value对数据
	 */
	public void setCommon(Map<String, String> common) {
		Log.d(TAG, ">> setCommon()");

		if (mAdapter != null) {
			mAdapter.setCommon(common);
		}
	}
	
	/**
	 * 切换用户账号 
	 */
	public void switchAccount() {
		Log.d(TAG, ">> switchAccount()");
		
		if(mAdapter != null) {
			mAdapter.switchAccount();
		}
	}

	/**
	 * 用户退出接口
	 */
	public void logout() {
		Log.d(TAG, ">> logout()");

		if (mAdapter != null) {
			mAdapter.logout();
		}
	}

	/**
	 * 游戏退出接口
	 */
	public void quit() {
		Log.d(TAG, ">> quit()");

		if (mAdapter != null) {
			Log.d(TAG, ">> quit()  !=null");
			mAdapter.quit();
		}

		Log.d(TAG, ">> quit() = null");
	}

	/**
	 * 支付接口
	 * 
	 * @param orderInfo
	 *            支付信息key-value列表
	 */
	public void pay(Map<String, String> orderInfo) {
		Log.d(TAG, ">> pay()");

		if (mAdapter != null) {
			mAdapter.pay(orderInfo);
		}
	}

	/**
	 * 当Activity start时，调用的接口
	 */
	public void start() {
		Log.d(TAG, ">> start()");

		if (mAdapter != null) {
			mAdapter.onStart();
		}
	}

	/**
	 * 当Activity restart时，调用的接口
	 */
	public void restart() {
		Log.d(TAG, ">> restart()");

		if (mAdapter != null) {
			mAdapter.onRestart();
		}
	}

	/**
	 * 当Activity resumed时，调用的接口
	 */
	public void resume(Activity act) {
		Log.d(TAG, ">> resume()");

		if (mAdapter != null) {
			mAdapter.onResume(act);
		}
	}

	/**
	 * 当Activity pause时，调用的接口
	 */
	public void pause() {
		Log.d(TAG, ">> pause()");

		if (mAdapter != null) {
			mAdapter.onPause();
		}
	}

	/**
	 * 当Activity stop时，调用的接口
	 */
	public void stop() {
		Log.d(TAG, ">> stop()");

		if (mAdapter != null) {
			mAdapter.onStop();
		}
	}

	/**
	 * 当Activity destroy时，调用的接口
	 */
	public void destroy() {
		Log.d(TAG, ">> destroy()");

		if (mAdapter != null) {
			mAdapter.onDestroy();
			// Cleared together with mInstance, so later calls on this object do nothing.
			mAdapter = null;
		}

		mAppContext = null;
		mInstance = null;

		Log.d(TAG, "Norvofen destroy()");
	}

	/**
	 * 当Activity newIntent时，调用的接口
	 */
	public void newIntent(Intent intent) {
		Log.d(TAG, ">> newIntent()");

		if (mAdapter != null) {
			mAdapter.onNewIntent(intent);
		}
	}

	/**
	 * 接收onActivityResult
	 * 
	 * @param requestCode
	 *            请求码
	 * @param resultCode
	 *            结果码
	 * @param data
	 *            相关数据
	 */
	public void activityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, ">> activityResult()");

		if (mAdapter != null) {
			mAdapter.onActivityResult(requestCode, resultCode, data);
		}
	}
	   
	/**
	 * 配置变化时调用的接口
	 * 
	 * @param newConfig
	 *            当前更新参数
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, ">> onConfigurationChanged()");

		if (mAdapter != null) {
			mAdapter.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * 显示浮动工具条
	 */
	public void showToolbar() {
		Log.d(TAG, ">> showToolbar()");

		if (mAdapter != null) {
			mAdapter.showToolbar();
		}
	}

	/**
	 * 隐藏浮动工具条
	 */
	public void hideToolbar() {
		Log.d(TAG, ">> hideToolbar()");

		if (mAdapter != null) {
			mAdapter.hideToolbar();
		}
	}

	/**
	 * 获取配置中的配置项
	 * 
	 * @param name
	 *            配置项key
	 * @param defval
	 *            默认值
	 * @return 读取到返回值或者默认值
	 */

	public String getConfig(Context context, String name, String defval) {
		Log.d(TAG, ">> getConfig()");

		return PropertyUtil.getConfig(context, name, defval);
	}

	/**
	 * 扩展接口
	 * 
	 * @param funcName
	 *            扩展接口功能名
	 * @param paramsJson
	 *            扩展接口参数，为json形式
	 */
	public void extension(String funcName, String paramsJson) {
		Log.d(TAG, ">> extension()");

		if (mAdapter != null) {
			mAdapter.extension(funcName, paramsJson);
		}
	}

	/**
	 * 获取UUID
	 */
	public String getUuid(){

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
            

            // Most significant 64 bits come from the ANDROID_ID hash. The device ID hash fills the
            // high half of the least significant 64 bits. The serial hash is sign-extended, so a
            // negative value sets all of the high 32 bits.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            uniqueId = deviceUuid.toString();
        } catch (Exception e){
        }
        return uniqueId;
    }
	
}

//vi: tabstop=4
