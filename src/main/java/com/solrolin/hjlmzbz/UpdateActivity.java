/*
 * Full-screen, keep-awake activity shown while the version update check runs. onCreate fills
 * ApkInfo and inflates the updateview layout, looked up by name. It keeps the layout's title,
 * content, version text and progress bar in public fields, then gives itself to the
 * VersionUpdateManager singleton and runs it. The static mInstance and mContext let other code
 * reach this screen. The back key does nothing here.
 */
package com.solrolin.hjlmzbz;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrolin.update.ApkInfo;
import com.solrolin.update.UpdateUtils;
import com.solrolin.update.VersionUpdateManager;

public class UpdateActivity extends Activity {
	public static Context mContext; // 上下文
	public TextView updateMsgTitle; // 查询结果
	public TextView updateMsgContent; // 查询结果内容
	public TextView updateVersionText; // 版本号
	public ProgressBar updateProgressBar;// 进度条

	public static UpdateActivity mInstance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mInstance = this;
		mContext = this;
		
		ApkInfo.initialize(this);
		
		try {

			// Layout and view ids are resolved by name at runtime through UpdateUtils. Any
			// exception in this block, including a failed lookup, is only printed, and the update
			// check does not start.
			int update_viewId = UpdateUtils.getLayoutId("updateview");
			LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View updateView = layoutInflater.inflate(update_viewId, null);
			this.setContentView(updateView);

			int updateMsgTitleId = UpdateUtils.getResId("updateMsgTitle");
			updateMsgTitle = (TextView) updateView.findViewById(updateMsgTitleId);

			int updateMsgContentId = UpdateUtils.getResId("updateMsgContent");
			updateMsgContent = (TextView) updateView.findViewById(updateMsgContentId);

			int updateVersionTextId = UpdateUtils.getResId("updateVersionText");
			updateVersionText = (TextView) updateView.findViewById(updateVersionTextId);
			
			int UpdateprogressBarId = UpdateUtils.getResId("UpdateprogressBar");
			updateProgressBar = (ProgressBar) updateView.findViewById(UpdateprogressBarId);
			
			
			// run() is called directly rather than on a new thread, so the update check runs on
			// the UI thread inside onCreate.
			Runnable checkUpdate = new Runnable() {
				@Override
				public void run() {
					VersionUpdateManager versionUpadte = VersionUpdateManager.getInstance();
					versionUpadte.initialize(UpdateActivity.this);
					versionUpadte.Run();
				}
			};
			// 开始更新判断
			checkUpdate.run();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Consumes the back key with no action, so the screen cannot be left this way.
		return;
	}
}
