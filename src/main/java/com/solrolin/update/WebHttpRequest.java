/*
 * Wraps one loopj request: DoUrlRequest builds it, copies the parameters and sends it at once, and
 * the returned object lets the caller abort it or send it again with ReDoUrl. Each execute makes a
 * new AsyncHttpClient or SyncHttpClient according to the async flag and keeps it in client, which
 * abort cancels and clears.
 */
package com.solrolin.update;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WebHttpRequest{
	 public enum HttpType {
		 GET,POST; 
	 }
	 
	 /**
	  * A null paramMap sends no parameters; the handler is stored so ReDoUrl can reuse it.
	  */
	 public static WebHttpRequest DoUrlRequest(String url, HashMap<String, String> paramMap, HttpType type, boolean isAnsy, ResponseHandlerInterface responseHandler) {
	     WebHttpRequest webHttp = new WebHttpRequest(url, type, isAnsy);
	     webHttp.responseHandler = responseHandler;
	     if (paramMap != null) {
		     Iterator<Map.Entry<String, String>> Itr = paramMap.entrySet().iterator();
		     Map.Entry<String, String> entry;
		     String key;
		     String value;
		     while(Itr.hasNext()) {
		    	 entry = Itr.next();
		         key = entry.getKey();
		         value = entry.getValue();
		         webHttp.params.add(key, value);
		     }
	     }
	     webHttp.execute(responseHandler);
	     return webHttp;
	 }
	 
	 public static WebHttpRequest ReDoUrl(WebHttpRequest request) {
	     request.execute(request.responseHandler);
	     return request;
	 }
	 
	 
	 private AsyncHttpClient client;
	 private HttpType type;
	 private String url;
	 private RequestParams params;
	 private boolean async;
	 /**
	  * -1 means unset, so execute keeps the client's default timeout.
	  */
	 private int timeOut = -1;
	 
	 public WebHttpRequest(String url, HttpType type, boolean async) {
		 this.url = url;
		 this.params = new RequestParams();
		 this.type = type;
		 this.async = async;
	 }
	 
	 public void addParam(String key, String value) {
		 if (params == null) params = new RequestParams();
		 params.put(key, value); 
	 }
	 
	 public String getUrl() {
		 return url;
	 }
	 
	 public RequestParams getParams() {
		 return params;
	 }

	 public void setParams(RequestParams params) {
		 this.params = params;
	 }

	 public HttpType getType() {
		 return type;
	 }

	 public boolean isAsync() {
		 return async;
	 }
	 
	 /**
	  * Kept for each later execute, and applied at once to the current client if there is one.
	  */
	 public void setTimeOut(int time) {
		 timeOut = time;
		 if (client != null) client.setTimeout(time);
	 }
	 
	 private ResponseHandlerInterface responseHandler;
	 /**
	  * Since client is replaced on every call, abort cancels only requests on the latest client.
	  */
	 public void execute(ResponseHandlerInterface responseHandler) {
		 if(this.isAsync()) { 
			 client = new AsyncHttpClient();
		 } else { 
			 client = new SyncHttpClient();
		 }
		 if (timeOut >= 0) client.setTimeout(timeOut);
		 
		 if(HttpType.GET.equals(this.getType())){ 
			 client.get(this.url, this.params, responseHandler);
		 } else { 
			 client.post(this.url, this.params, responseHandler);
		 } 
	 }
	 
	 public void abort() {
		 if (client != null) {
			 // true lets running requests be interrupted; clearing client makes a second abort do
			 // nothing.
			 client.cancelAllRequests(true);
			 client = null;
		 }
	 }

}
