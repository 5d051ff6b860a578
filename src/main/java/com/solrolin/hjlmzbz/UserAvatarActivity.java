/*
 * Gets a picture for Unity in one pass. onCreate reads the target object, method and file name
 * from the intent extras and shows a three-item chooser. The camera and the picker are started
 * with ENUM_RESULT ordinals as request codes. onActivityResult writes the picture to
 * ApkInfo.dataPath plus the file name, and SendResult tells Unity the outcome's name and finishes
 * the activity.
 */
package com.solrolin.hjlmzbz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.solrolin.update.ApkInfo;
import com.solrolin.utils.ToolsUtils;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the player take a photo or pick a picture, saves it as the given file under the data path
 * and tells Unity the ENUM_RESULT name.
 */
public class UserAvatarActivity extends Activity {
	/**
	 * Unity object, method and relative file name from the extras, kept for onActivityResult and
	 * SendResult.
	 */
	private String m_strObjectName;
	private String m_strFuncName;
	private String m_strFileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		m_strObjectName = intent.getStringExtra(CommonUtil.ENUM_PARAM.eParam_ObjectName.toString());
		m_strFuncName = intent.getStringExtra(CommonUtil.ENUM_PARAM.eParam_FuncName.toString());
		m_strFileName = intent.getStringExtra(CommonUtil.ENUM_PARAM.eParam_FileName.toString());

		new AlertDialog.Builder(this)
				.setItems(new String[] { "拍照", "从相册选择", "取消" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Items map by index: 0 camera, 1 gallery, 2 cancel.
						if (which == 0) {
							// The request code is the ordinal of eResult_Camera. onActivityResult
							// treats this code as a camera result and every other code as a picked
							// picture.
							startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
									CommonUtil.ENUM_RESULT.eResult_Camera.ordinal());
						} else if (which == 1) {
							Intent pick = new Intent(Intent.ACTION_PICK);
							pick.setType("image/*");
							startActivityForResult(pick, CommonUtil.ENUM_RESULT.eResult_Picture.ordinal());
						} else {
							SendResult(CommonUtil.ENUM_RESULT.eResult_Cancel);
						}
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Backing out of the chooser also reports eResult_Cancel.
					@Override
					public void onCancel(DialogInterface dialog) {
						SendResult(CommonUtil.ENUM_RESULT.eResult_Cancel);
					}
				})
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result reports eResult_Cancel before any file is touched.
		if (resultCode != RESULT_OK || data == null) {
			SendResult(CommonUtil.ENUM_RESULT.eResult_Cancel);
			return;
		}
		try {
			File file = new File(ApkInfo.dataPath, m_strFileName);
			// Creates the folders named in the file name, e.g. "avatar/me.png" creates
			// dataPath/avatar.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			if (requestCode == CommonUtil.ENUM_RESULT.eResult_Camera.ordinal()) {
				// The camera returns its picture as a Bitmap extra named "data", which is written
				// as PNG; the quality of 100 is ignored for this lossless format.
				Bitmap photo = (Bitmap) data.getExtras().get("data");
				photo.compress(Bitmap.CompressFormat.PNG, 100, out);
			} else {
				// A picked picture is copied byte for byte from its content URI, so its own format
				// is kept.
				InputStream in = getContentResolver().openInputStream(data.getData());
				byte[] buffer = new byte[ToolsUtils.BUFFER_LEN];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				in.close();
			}
			out.close();
			SendResult(CommonUtil.ENUM_RESULT.eResult_Success);
		} catch (Exception e) {
			CommonUtil.Log("save avatar failed: " + e);
			SendResult(CommonUtil.ENUM_RESULT.eResult_Failed);
		}
	}

	private void SendResult(CommonUtil.ENUM_RESULT result) {
		// The message is the enum name, e.g. "eResult_Success".
		UnityPlayer.UnitySendMessage(m_strObjectName, m_strFuncName, result.toString());
		finish();
	}
}
