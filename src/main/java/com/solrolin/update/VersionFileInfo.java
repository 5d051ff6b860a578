/*
 * Plain fields for one file entry: name, MD5, status, version, directory, URL and update flags.
 */
package com.solrolin.update;

public class VersionFileInfo {
	public String fileName;
	public String md5;
	public String status;
	public String msg;
	public String version;
	public String relativeDir;
	public String sourceUrl;
	public boolean needRestart;
	public boolean forceUpdate;
}
