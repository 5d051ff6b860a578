/*
 * Plain fields: status, message, app and channel ids, resource file list and APK entry.
 */
package com.solrolin.update;

import java.util.List;

public class VersionDataInfo {
	public int status;
	public String msg;
	public String appId;
	public String channelId;
	public List<VersionFileInfo> resFileInfoArr;
	public VersionFileInfo apkFileInfo;
}
