/*
 * Shared enums and a logger. ENUM_PARAM constant names become the intent extra keys
 * NativeHandleActivity sets, and Log always writes at error level under one fixed tag.
 */
package com.solrolin.hjlmzbz;

public class CommonUtil {
	private static String m_strLogTag = "Rect4Avatar";
	public static enum ENUM_RESULT{
		eResult_Failed,
		eResult_Camera,
		eResult_Picture,
		eResult_Cancel,
		eResult_Success,
		eResult_Finish,
		
	}
	
	public static enum ENUM_PARAM{
		eParam_ObjectName,
		eParam_FuncName,
		eParam_FileName,
	}
	
	public static void Log(String strLog)
	{
		android.util.Log.e(m_strLogTag, strLog);
	}
}
