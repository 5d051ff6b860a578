/*
 * Shows an optional full-screen logo and then hands off to the next screen. onCreate hides the
 * title, goes full screen and calls startLogo, which reads the image, background color and display
 * time from PropertyUtil config. When all three are valid, two main-thread posts call showLogo at
 * once and endLogo after the display time. Otherwise endLogo runs at once, launching the next
 * activity and finishing this one.
 */
package com.norvofen.union;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.norvofen.union.util.PropertyUtil;

public class SplashActivity extends Activity{
	
	private static final String TAG = ClassLoader.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to run before any content is added, and showLogo adds its view
		// only later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		startLogo(this, logoCallback);
	}
	
	private LogoCallBack logoCallback = new LogoCallBack() {
		
		@Override
		public void showLogo(int logoImg, int logoBgcolor) {
			ImageView imgView = new ImageView(SplashActivity.this);
			imgView.setImageResource(logoImg);
			imgView.setClickable(true);
			imgView.setScaleType(ScaleType.CENTER_INSIDE);
			
			RelativeLayout viewGroup = new RelativeLayout(SplashActivity.this);
			viewGroup.setBackgroundColor(logoBgcolor);
			
			RelativeLayout.LayoutParams viewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
													RelativeLayout.LayoutParams.WRAP_CONTENT);
			viewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
			viewGroup.addView(imgView, viewLayout);
			addContentView(viewGroup, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
															   		  RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		
		@Override
		public void endLogo() {
			Intent intent = new Intent();
			intent.setAction("joymeng.intent.action.SPLASH");
			// Restricting the intent to this package means the action resolves only against this
			// app's own activities.
			intent.setPackage(getPackageName());
			startActivity(intent);
			finish();
		}
	};
	
	public void startLogo(final Activity act, final LogoCallBack callback){
		String plat_logo_img = PropertyUtil.getConfig(act, "platform_logo_img", "");
		final String plat_logo_bgcolor = PropertyUtil.getConfig(act, "platform_logo_bgcolor", "#ffffffff");
		String plat_logo_showtime = PropertyUtil.getConfig(act, "platform_logo_showtime", "3000");
		// The color must begin with "#" so that substring(1) below leaves only hex digits.
		if (!"".equals(plat_logo_img) && !"".equals(plat_logo_bgcolor) && !"".equals(plat_logo_showtime) && plat_logo_bgcolor.startsWith("#")) {
			try {				
				// Resource names carry no file extension, so a value of "logo.png" becomes "logo"
				// before the lookup.
				plat_logo_img = plat_logo_img.replaceFirst("(\\.png|\\.jpg|\\.bmp|\\.gif)$","");
				final int logoImg = act.getResources().getIdentifier(plat_logo_img, "drawable", act.getPackageName());
				// The value is parsed as a long and then cast, because an alpha-first color such
				// as ffffffff is too large for an int. The cast turns it into -1, which is opaque
				// white.
				final int logoBgcolor = (int) Long.parseLong(plat_logo_bgcolor.substring(1), 16);
				final int logoShowtime = Integer.parseInt(plat_logo_showtime);
				// getIdentifier returns 0 when no drawable matches, and that case skips the logo.
				if(logoImg > 0 && logoShowtime > 0){
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "展示Logo封面");
							callback.showLogo(logoImg, logoBgcolor);
						}
					}, 0);
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							Log.d(TAG, "关闭Logo封面");
							callback.endLogo();
						}
					}, logoShowtime);
					// Returning here stops the endLogo call below from firing at once, ahead of
					// the delayed one.
					return;
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
		Log.d(TAG, "无需展示Logo");
		callback.endLogo();
	}
	
}
