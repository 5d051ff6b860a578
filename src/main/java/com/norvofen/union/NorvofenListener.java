/*
 * Callback through which the SDK reports each function's result string.
 */
package com.norvofen.union;

/**
 * SDK回调接口：funcName为回调的功能名，result为结果串
 */
public interface NorvofenListener {
	void onCallBack(String funcName, String result);
}
