/*
 * Runs a staged update over a linked chain of file entries that starts at headInfo and follows
 * nextInfo. The stage lives in the static state, and each stage walks the whole chain: an entry
 * does its work, NextData hands the same stage to nextInfo, and the tail calls NextState, which
 * moves to the next stage and restarts from headInfo. Stages go Init, DownLoad, ValidMD5, then
 * Decompress or DoInstall, then Complete. Download, MD5 and unzip failures redownload while
 * retryCount lasts, then FailedState fires OnFailed if set. Static progress fields feed
 * GetProgress and message.
 */
package com.solrolin.update;

import android.util.Log;

import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.solrolin.hjlmzbz.UpdateActivity;
import com.solrolin.utils.ToolsUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;

public class VersionInfo{
	public enum WorkState
	{
		Failed(0),
		ReTry(1),
		Init(2),
		DownLoad(3),
		ValidMD5(4),
		Decompress(5),
		LoadBundleAsset(6),
		Complete(7),
		MaxState(8),
		DoInstall(9); 
		
		private int mType;
		
		WorkState(int type) {
			mType = type;
		}
		
		public int getIntType() {
			return mType;
		}
	}
	
	/**
	 * Static, so every entry shares one stage and one set of progress fields.
	 */
	public static WorkState state = WorkState.Init;
	public static int curFileIndex = 0;
	public static float curDownProgress = 0;
	public static int totalFile = 0;
	public static String message;

	public static void InitState() {
	    state = WorkState.Init;
	    String getInfo = UpdateUtils.getString(UpdateActivity.mContext, "getInfo");
	    message = ToolsUtils.StringFormat(getInfo);
	}
	
	public static void CompleteState() {
	    String complete = UpdateUtils.getString(UpdateActivity.mContext, "complete");
	    message = ToolsUtils.StringFormat(complete);
	    state = WorkState.Complete;
		if (OnComplete != null) OnComplete.invoke();
	}
	
	public static void FailedState() {
		state = WorkState.Failed;
		String updateError =  UpdateUtils.getString(UpdateActivity.mContext, "updateError");
		message = ToolsUtils.StringFormat(updateError);
		if (OnFailed != null) OnFailed.invoke();
	}
	
	public static void RetryState() {
		state = WorkState.ReTry;
		String errorRetry = UpdateUtils.getString(UpdateActivity.mContext, "errorRetry");
		message = ToolsUtils.StringFormat(errorRetry);
	}
	
	public static boolean IsComplete() {
		return state == WorkState.Complete;
	}
	
	public static boolean IsFailed() {
		return state == WorkState.Failed;
	}
	
	// Advances the whole chain to the next stage, starting again from the head entry
	public static void NextState() {
		// Requires headInfo to be set; a discarded head stops every stage change.
		if (headInfo.isDiscard) return;
		switch(state) {
			case Init:
				state = WorkState.DownLoad;
				headInfo.DoDown();
				break;
			case DownLoad:
				state = WorkState.ValidMD5;
				headInfo.DoValidMD5();
				break;
			case ValidMD5:
				
			    // Only the head's isNewApk is checked, and the install path runs on the head alone
			    // instead of walking the chain.
			    if (!headInfo.isNewApk) {
	                state = WorkState.Decompress;
	                headInfo.DoDecompress();
			    } else {
			        state = WorkState.DoInstall;
			        headInfo.DoInstall();
			    }
				break;
			// States without a case here, such as DoInstall or ReTry, make NextState do nothing.
			case Decompress:
				CompleteState();
				break;
		}
	}
	
	
	
	
	/**
	 * totalFile must be set first, because 0 gives NaN or Infinity. Example: index 2 of 4 outside
	 * DownLoad gives 0.5. During DownLoad, curDownProgress (0 to 1) counts as a part of one file.
	 */
	public static float GetProgress() {
		if (state == WorkState.DownLoad) {
			return (curFileIndex + curDownProgress) / totalFile;
		} else {
			return curFileIndex / (float)totalFile;
		}
	}
	
	public Thread worker;
	public boolean isNewApk = false;
	
	public static VersionInfo headInfo;
	public VersionInfo nextInfo;
	
	public String fileName;
	public String sourceUrl;
	public String md5;
	public String localPath;
	/**
	 * Overwritten by every constructor call with ApkInfo.dataPath; isInsideExtractDir also reads
	 * it.
	 */
	public static String extractDir;
	/**
	 * Set by the caller and copied to curFileIndex, so index 3 with totalFile 4 makes GetProgress
	 * read 0.75 outside DownLoad.
	 */
	public int index;
	
	public static Action OnComplete;
	public static Action OnFailed;
	
	public boolean isDiscard = false;
	
	/**
	 * 
	 * @param fileName 文件名称（包含资源目录）
	 * @param sourceUrl 来源文件URL 带后缀斜杠 "/" 与fileName是相对URL
	 * @param md5 资源文件的MD5
	 */
	public VersionInfo(String fileName, String sourceUrl, String md5) {
		this.fileName = fileName;
		this.sourceUrl = sourceUrl + fileName;
		this.md5 = md5;
		
		extractDir = ApkInfo.dataPath;
		// fileName may carry directories: res/a.zip lands in extractDir/res/a.zip, whose parent
		// directory DoDown creates.
		localPath = extractDir + "/" + fileName;
	}
	
	/**
	 * Left at 0 unless set, which makes the first failure final; each ReDownLoad uses one, across
	 * all stages of this entry.
	 */
	public int retryCount;
	public void DoDown() {
		curDownProgress = 0;
		curFileIndex = this.index;
		String beginDown = UpdateUtils.getString(UpdateActivity.mContext, "beginDown");
		message = ToolsUtils.StringFormat(beginDown, fileName, curFileIndex, totalFile);
		File file = new File(localPath);
		// Canonical resolution rejects names such as ../x that escape extractDir; the chain then
		// fails without sending a request.
		if (!isInsideExtractDir(file)) {
			FailedState();
			return;
		}
		// A leftover file is deleted so the range handler, which resumes from an existing file's
		// length, starts at byte 0.
		if (file.exists()) {
			file.delete();
		} else {
			String dirPath = file.getParent();
			File dirFile = new File(dirPath);
			dirFile.mkdirs();
		}
		
		RangeFileAsyncHttpResponseHandler handlerFile = new RangeFileAsyncHttpResponseHandler(file){
			
		    @Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				NextData();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				// After Abort the cancelled request's failure is ignored instead of retried.
				if (isDiscard) return;
				String downError = UpdateUtils.getString(UpdateActivity.mContext, "downError");
				message = ToolsUtils.StringFormat(downError, fileName, throwable.getMessage());
				ReDownLoad();
			}
			
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
				// Fraction of this file, 0 to 1: 512 of 2048 bytes gives 0.25 and the message gets
				// 25, while an unknown size gives 0.
				curDownProgress = ((totalSize > 0) ? (float)bytesWritten / totalSize : 0);
				String downing = UpdateUtils.getString(UpdateActivity.mContext, "downing");
				message = ToolsUtils.StringFormat(downing, fileName, curDownProgress * 100, curFileIndex, totalFile);
			}
		};
		
		// A retry runs on the check or unzip worker, which has no looper: loopj then makes the handler
		// synchronous and accepts it only in the blocking client.
		cWebHttp = WebHttpRequest.DoUrlRequest(sourceUrl, null, WebHttpRequest.HttpType.GET, !handlerFile.getUseSynchronousMode(), handlerFile);
	}
	
	/**
	 * The base gets a trailing separator so a sibling such as data2 does not pass as inside data;
	 * an IOException counts as outside.
	 */
	private static boolean isInsideExtractDir(File file) {
		try {
			String base = new File(extractDir + "/").getCanonicalPath();
			if (!base.endsWith(File.separator)) base = base + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	public void DoValidMD5() {
		curFileIndex = this.index;
		String valid = UpdateUtils.getString(UpdateActivity.mContext, "valid");
		message = ToolsUtils.StringFormat(valid, fileName, curFileIndex, totalFile);
		// Hashing runs on a new thread, so DoValidMD5 returns before the result is known.
		worker = new Thread() {
			public void run() {
				if (isDiscard) return;
				File file = new File(localPath);
	        	if (file.exists()) {
	        		String fmd5 = UpdateUtils.getFileMD5(file);
	        		// String equals is case-sensitive, so the expected md5 must match the case
	        		// getFileMD5 returns.
	        		if (fmd5.equals(md5)) {
	        			NextData();
	        		} else {
	        			ReDownLoad();
	        		}
	        	} else {
	        		ReDownLoad();
	        	}
			};
		};
		worker.start();
	}
	
	public void DoDecompress() {
		curFileIndex = this.index;
		String decompress = UpdateUtils.getString(UpdateActivity.mContext, "decompress");
		message = ToolsUtils.StringFormat(decompress, fileName, curFileIndex, totalFile);
		worker = new Thread() {
			public void run() {
				if (isDiscard) return;
				boolean unzipped = UpdateUtils.unZipFile(localPath, extractDir);
				if (unzipped) {
					// The archive is deleted only after a successful unzip; a failed unzip
					// downloads it again.
					DeleteFile();
					NextData();
				} else {
					ReDownLoad();
				}
			};
		};
		worker.start();
	}
	
	public void DoInstall() {
	    // Hands the APK to the installer; nothing here moves the state past DoInstall.
	    if (isDiscard) return;
	    UpdateUtils.InstallApk(UpdateActivity.mInstance, localPath);
	    Log.d("debug", localPath);
	}
	
	/**
	 * With retryCount 2, two more downloads are tried and the third failure calls FailedState;
	 * state goes back to DownLoad, so a later success continues by downloading the following
	 * entries.
	 */
	public void ReDownLoad() {
		if (retryCount > 0) {
			retryCount--;
			state = WorkState.DownLoad;
			DeleteFile();
			DoDown();
		} else {
			FailedState();
		}
	}
	
	public WebHttpRequest cWebHttp;
	/**
	 * Affects only this entry; its worker checks isDiscard only when it starts, and NextState
	 * stops only for a discarded head.
	 */
	public void Abort() {
		if (cWebHttp != null) {
			cWebHttp.abort();
			cWebHttp = null;
		}
		isDiscard = true;
	}
	
	public void DeleteFile() {
		if (isDiscard) return;
		File file = new File(localPath);
		if (file.exists()) {
			UpdateUtils.DeleteFile(file);
		}
	}
	
	// Runs the current stage on the next entry, or advances the stage once the chain is done
	public void NextData() {
		if (isDiscard) return;
		if (nextInfo != null) {
			// Init, Complete, Failed, ReTry and any other state start nothing, so the walk ends
			// there.
			switch (state) {
			case Init: 
				break;
			case DownLoad: 
				nextInfo.DoDown();
				break;
			case ValidMD5:
				nextInfo.DoValidMD5();
				break;
			case Decompress:
				nextInfo.DoDecompress();
				break;
			case Complete:
				break;
			case Failed:
				break;
			case ReTry:
				break;
			default:
				break;
			}
		} else {
			NextState();
		}
	}
}
