/*
 * Wraps one shared OkHttp client for Android code: connectivity checks, file downloads with
 * optional progress, GET requests returning text or JSON, and a form POST whose result is ignored.
 * Each request method builds a Request with a User-Agent header from
 * UserAgent.getNetUserAgent(HttpHelper.context) and enqueues it, so the network work runs on
 * OkHttp's threads and the method returns at once. Results reach FinishListener (code, message,
 * data) and ProgressListener by being posted to the main looper of the given Context. Code 0 means
 * success, 1 means a non-200 status or a read error, and Constant.ERROR_NETWORK_CODE is used
 * mainly when the call itself fails. getJsonAsync adds JSON parsing on top of getAsync.
 */
package com.calledor.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.calledor.android.lib_common.Constant;
import com.calledor.android.lib_common.utils.UserAgent;
import com.calledor.android.lib_net.core.HttpHelper;
import com.calledor.android.lib_net.core.RInterceptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Network {

	/**
	 * Used by every request method. getInstance creates it on first use and never replaces it, so
	 * the interceptor it carries applies to all calls, including the timeout variant derived from
	 * it.
	 */
	private static OkHttpClient ms_client;

	/**
	 * Builds the client on the first call with the header interceptor from
	 * RInterceptor.addHeaderIntercept(). Later calls return that same instance.
	 */
	private static OkHttpClient getInstance() {
		if (ms_client == null){
			ms_client = new OkHttpClient.Builder().addInterceptor(RInterceptor.addHeaderIntercept()).build();
		}
		return ms_client;
	}

	/**
	 * 检测是否链接
	 */
	public static boolean isConnected(Context _context){
		// With no active network getActiveNetworkInfo gives null, and this method returns false
		// instead of failing.
		NetworkInfo networkInfo =  ((ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 检测网络状态
	 * @return "WIFI"、"2G"、"3G"、"4G"、子类型名称,未连接时为空字符串
	 */
	public static String getNetworkType(Context _context){
		NetworkInfo _networkInfo =  ((ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Result shared by the nine mobile subtypes grouped as 3G below.
		String _netType = "3G";
		if (_networkInfo != null && _networkInfo.isConnected()){
			if (_networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return "WIFI";
			}else if (_networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				String _subtypeName = _networkInfo.getSubtypeName();
				// Subtypes are matched by TelephonyManager constant first. The subtype name is
				// checked only for codes not listed: a code outside this switch named "WCDMA"
				// still reports "3G", while any other name is returned unchanged.
				switch (_networkInfo.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						return "2G";
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						return _netType;
					case TelephonyManager.NETWORK_TYPE_LTE:
						return "4G";
					default:
						// 三种3G制式
						if (_subtypeName.equalsIgnoreCase("TD-SCDMA") || _subtypeName.equalsIgnoreCase("WCDMA") || _subtypeName.equalsIgnoreCase("CDMA2000")) {
							return "3G";
						}else {
							return _subtypeName;
						}
				}
			}
		}
		// Reached when there is no connection, or when the active network is neither Wi-Fi nor
		// mobile. Ethernet, for example, gives "".
		return "";
	}

	/**
	 * 带进度异步获取网络文件,先写入缓存临时文件再移动到目标路径,回调函数带进度回调和结束回调
	 * @param _fileUrl 网络文件地址
	 * @param _localUrl 本地目标路径
	 * @param _finishListener code_0_完成 1_失败 	msg_信息	数据 目前没用
	 * @param _progressListener 已下载字节数,总字节数
	 */
	public static void getFile(final Context _context, final String _fileUrl, final String _localUrl, final FinishListener<Object> _finishListener, final ProgressListener<Object> _progressListener) {
		// The User-Agent is built from HttpHelper.context, not _context. _context is used only to
		// reach the main looper for callbacks.
		Request _request = new Request.Builder().url(_fileUrl).header("User-Agent", UserAgent.getNetUserAgent(HttpHelper.context)).build();

		getInstance().newCall(_request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// OkHttp runs this callback on a worker thread, so every listener call is posted
				// to the main looper of _context.
				new Handler(_context.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						_finishListener.onFinish(Constant.ERROR_NETWORK_CODE, "获取" + _fileUrl + "数据失败", null);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Any status other than 200 counts as a failure, including other 2xx codes, and
				// the body is not read.
				if(response.code() != 200) {
					new Handler(_context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							_finishListener.onFinish(1, "获取" + _fileUrl + "数据失败，状态码为：" + response.code(), null);
						}
					});
					return;
				}
				InputStream in = null;
				FileOutputStream out = null;
				try
				{
					// The body goes to a temporary file beside the target first, so _localUrl is
					// replaced only after the whole body has been read, and the rename stays on one
					// filesystem.
					String tempPath = new File(_localUrl).getAbsoluteFile().getParent() + "/network_temp_" + new Date().getTime();
					in = response.body().byteStream();
					out = new FileOutputStream(tempPath);
					// Reads of at most 1024 bytes set how often the progress check below runs.
					byte[] buffer = new byte[1024];
					int len=0;
					int size = 0;
					// A missing header makes Integer.valueOf throw NumberFormatException, which
					// the catch below reports as code 1.
					int totalSize = Integer.valueOf(response.header("Content-Length"));

					//进度从0开始
					Handler startHandler=new Handler(_context.getMainLooper());
					startHandler.post(new Runnable() {
						@Override
						public void run() {
							_progressListener.onProgress(0, totalSize, null);
						}
					});
					int progress=0;
					while( (len=in.read(buffer))!=-1){
						size  += len;
						out.write(buffer,0,len);
						// 每增加超过1%回调一次进度
						if(size - progress > totalSize/100){
							// Copied into a final local because the Runnable runs later, after
							// size has moved on.
							final int listenSum = size;
							progress = size;
							Handler handler=new Handler(_context.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									_progressListener.onProgress(listenSum, totalSize, null);
								}
							});
						}
					}

					//最后再来一个
					new Handler(_context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							_progressListener.onProgress(totalSize, totalSize, null);
						}
					});
					// The final progress post above always reports totalSize, whatever count the
					// loop reached. The stream is closed before the rename so the temporary file
					// is complete and released.
					out.close();

					File oldFile = new File(tempPath);
					File newFile = new File(_localUrl);
					// An existing target is deleted first so renameTo can take its name.
					if(newFile.exists()) newFile.delete();
					oldFile.renameTo(newFile);


					// Posted after all progress posts on the same looper, so the listener sees the
					// last progress report before finish code 0.
					new Handler(_context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							_finishListener.onFinish(0, "", null);
						}
					});
				}catch ( Exception e ){
					new Handler(_context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							_finishListener.onFinish(1, "获取" + _fileUrl + "数据失败:" + e.getMessage(), null);
						}
					});
				}finally {
					// Runs on every path. Closing out a second time has no effect, and an
					// IOException from closing propagates out of onResponse.
					if ( in != null )
					{in.close();}
					if ( out != null )
					{out.close();}
				}
			}
		});
	}
	/**
	 * 带进度异步获取网络文件,直接写入目标路径,回调函数带进度回调和结束回调
	 * @param _fileUrl 网络文件地址
	 * @param _localUrl 本地目标路径
	 * @param _finishListener code_0_完成 1_失败 	msg_信息	数据 目前没用
	 * @param _progressListener 已下载字节数,总字节数
	 */
	public static void downloadFile(final Context _context, final String _fileUrl, final String _localUrl, final FinishListener<Object> _finishListener, final ProgressListener<Object> _progressListener) {
		Request _request = new Request.Builder().url(_fileUrl).header("User-Agent", UserAgent.getNetUserAgent(HttpHelper.context)).build();

		getInstance().newCall(_request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				new Handler(_context.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						_finishListener.onFinish(Constant.ERROR_NETWORK_CODE, "获取" + _fileUrl + "数据失败", null);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if(response.code() != 200) {
					new Handler(_context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							_finishListener.onFinish(1, "获取" + _fileUrl + "数据失败，状态码为：" + response.code(), null);
						}
					});
					return;
				}
				InputStream in = null;
				OutputStream out = null;
				try
				{
					in = response.body().byteStream();
					// Unlike getFile, bytes go straight into _localUrl. Opening the
					// FileOutputStream empties any existing file there before the body is read.
					out = new FileOutputStream(_localUrl);
					byte[] buffer = new byte[1024];
					int len=0;
					int size=0;
					// A missing Content-Length ends the download here with ERROR_NETWORK_CODE,
					// answered on the main looper like the other results. The finally block still
					// closes the streams.
					String sizeStr = response.header("Content-Length");
					if(TextUtils.isEmpty(sizeStr)){
						new Handler(_context.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								_finishListener.onFinish(Constant.ERROR_NETWORK_CODE, "获取目标大小失败" , null);
							}
						});
						return;
					}
					// A non-numeric header, or a value above Integer.MAX_VALUE (a file of 2 GiB or
					// more), throws NumberFormatException, which the catch reports as code 1.
					int totalSize = Integer.valueOf(sizeStr);
					//进度从0开始
					Handler startHandler=new Handler(_context.getMainLooper());
					startHandler.post(new Runnable() {
						@Override
						public void run() {
							_progressListener.onProgress(0, totalSize, null);
						}
					});
					int progress=0;
					while( (len=in.read(buffer))!=-1){
						size  += len;
						out.write(buffer,0,len);
						// 每增加超过1%回调一次进度
						if(size - progress > totalSize/100){
							final int listenSum = size;
							progress = size;
							Handler handler=new Handler(_context.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									_progressListener.onProgress(listenSum, totalSize, null);
								}
							});
						}
					}

					//最后再来一个
					new Handler(_context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							_progressListener.onProgress(totalSize, totalSize, null);
						}
					});
					out.close();
					// Finish code 0 is posted after the last progress report on the same looper.
					new Handler(_context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							_finishListener.onFinish(0, "", null);
						}
					});
				}
				catch ( Exception e ){
					e.printStackTrace();
					new Handler(_context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							_finishListener.onFinish(1, "获取" + _fileUrl + "数据失败:" + e.getMessage(), null);
						}
					});
				}
				finally {
					if ( in != null )
					{in.close();}
					if ( out != null )
					{out.close();}
				}
			}
		});
	}
	/**
	 * 异步获取网络文件,回调函数只带一个网络结束的回调
	 * @param _fileUrl 网络文件地址
	 * @param _localUrl 本地目标路径
	 * @param _finishListener code_0_完成 1_失败 	msg_信息	数据 目前没用
	 */
	public static void downloadFile(final Context _context, final String _fileUrl, final String _localUrl, final FinishListener<Object> _finishListener) {
		// Same request and status handling as the progress variant, but with no Content-Length
		// requirement, since no progress is reported.
		Request _request = new Request.Builder().url(_fileUrl).header("User-Agent", UserAgent.getNetUserAgent(HttpHelper.context)).build();

		getInstance().newCall(_request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				new Handler(_context.getMainLooper()).post(() -> _finishListener.onFinish(Constant.ERROR_NETWORK_CODE, "获取" + _fileUrl + "数据失败", null));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.code() != 200) {
					new Handler(_context.getMainLooper()).post(() -> _finishListener.onFinish(1, "获取" + _fileUrl + "数据失败，状态码为：" + response.code(), null));
					return;
				}
				InputStream in = null;
				FileOutputStream out = null;
				try {
					in = response.body().byteStream();
					// Writes directly into _localUrl, emptying it first, as the progress variant
					// does.
					out = new FileOutputStream(_localUrl);
					byte[] buffer = new byte[1024];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.close();
					// Code 0 is posted only after the whole body has been written and the stream
					// closed.
					new Handler(_context.getMainLooper()).post(() -> _finishListener.onFinish(0, "", null));
				} catch (Exception e) {
					e.printStackTrace();
					new Handler(_context.getMainLooper()).post(() -> _finishListener.onFinish(1, "获取" + _fileUrl + "数据失败:" + e.getMessage(), null));
				} finally {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				}
			}
		});
	}

	/**
	 * 带超时的异步get获取网络数据,回调函数只有一个网络请求完成
	 * @param time 连接、读、写超时(秒)
	 * @param _finishListener code_错误码 	msg_信息	返回数据
	 */
	public static void getAsyncTimeOut(final Context _context, int time, final String _url, Map<String,String> _params, final FinishListener<String> _finishListener) {
		// HttpUrl.parse returns null for a malformed URL, so such input throws here on the
		// caller's thread instead of reaching the listener.
		HttpUrl _HttpUrl = HttpUrl.parse(_url)
				.newBuilder()
				.build();
		HttpUrl.Builder _urlBuilder = _HttpUrl.newBuilder();
		if(_params != null){
			for(String _key : _params.keySet()){
				// Each entry is added as an encoded query parameter after any already in _url. A
				// null map adds nothing.
				_urlBuilder.addQueryParameter(_key,_params.get(_key));
			}
		}
		String _fullUrl = _urlBuilder.build().toString();

		Request _request = new Request.Builder().url(_fullUrl).header("User-Agent", UserAgent.getNetUserAgent(HttpHelper.context)).build();
		// newBuilder derives a client that shares the base client's connection pool, dispatcher
		// and interceptors. The same number of seconds caps connect, read and write, and the
		// shared client keeps its own timeouts.
		getInstance().newBuilder().connectTimeout(time,TimeUnit.SECONDS).readTimeout(time,TimeUnit.SECONDS).writeTimeout(time,TimeUnit.SECONDS).build().newCall(_request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				new Handler(_context.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {

						Log.d("Dragon_2504","返回回调3:");
						_finishListener.onFinish(Constant.ERROR_NETWORK_CODE, "获取" + _url + "数据失败", null);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) {
				// The numbered log messages show which of the four result paths ran.
				Log.d("Dragon_2504","收到回调:"+ response.code());
				if ( response.code() !=200 )
				{
					new Handler(_context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Log.d("Dragon_2504","返回回调1:"+ response.code());
							_finishListener.onFinish(1, "获取" + _url + "数据失败，状态码为："+ response.code(), null);
						}
					} );
					return;
				}

				try
				{
					// string() reads the whole body into memory on this worker thread before
					// posting, so the listener gets the full text. A read error goes to the catch
					// as code 1.
					final String result = response.body().string();
					new Handler(_context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Log.d("Dragon_2504","返回回调2:"+ response.code());
							_finishListener.onFinish(0, "", result);
						}
					} );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
					new Handler(_context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Log.d("Dragon_2504","返回回调4:");
							_finishListener.onFinish(1, "获取" + _url + "数据失败：" + e.getMessage(), null);
						}
					} );
				}
			}
		});
	}

	/**
	 * 异步get获取网络数据,回调函数只有一个网络请求完成
	 * @param _finishListener code_错误码 	msg_信息	返回数据
	 */
	public static void getAsync(final Context _context, final String _url, Map<String,String> _params, final FinishListener<String> _finishListener) {
		// Same URL building as getAsyncTimeOut, but the call uses the shared client's default
		// timeouts.
		HttpUrl _HttpUrl = HttpUrl.parse(_url)
				.newBuilder()
				.build();
		HttpUrl.Builder _urlBuilder = _HttpUrl.newBuilder();
		if(_params != null){
			for(String _key : _params.keySet()){
				_urlBuilder.addQueryParameter(_key,_params.get(_key));
			}
		}
		String _fullUrl = _urlBuilder.build().toString();

		Request _request = new Request.Builder().url(_fullUrl).header("User-Agent", UserAgent.getNetUserAgent(HttpHelper.context)).build();
		getInstance().newCall(_request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				new Handler(_context.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						_finishListener.onFinish(Constant.ERROR_NETWORK_CODE, "获取" + _url + "数据失败", null);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) {
				if ( response.code() !=200 )
				{
					new Handler(_context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							_finishListener.onFinish(1, "获取" + _url + "数据失败，状态码为："+ response.code(), null);
						}
					} );
					return;
				}

				try
				{
					final String result = response.body().string();
					new Handler(_context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							_finishListener.onFinish(0, "", result);
						}
					} );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
					new Handler(_context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							_finishListener.onFinish(1, "获取" + _url + "数据失败：" + e.getMessage(), null);
						}
					} );
				}
			}
		});
	}

	/**
	 * 异步get获取json网络数据,回调函数只有一个json数据解析完成
	 * @param _finishListener code_0_完成 1_失败 	msg_信息	Json数据
	 */
	public static void getJsonAsync(final Context _context, final String _url, Map<String, String> _params, final FinishListener<JSONObject> _finishListener){
		getAsync(_context, _url, _params, new FinishListener<String>(){

			@Override
			public void onFinish(int code, String msg, String json) {
				// This listener already runs on the main looper, because getAsync posts there, so
				// results are passed on directly without another post.
				if(code != 0){
					_finishListener.onFinish(code, msg, null);
					return;
				}
				try
				{
					// The cast needs a top-level object. A JSON array or a plain value causes
					// ClassCastException, and an empty or malformed body causes JSONException;
					// both end in code 1 with a parse message.
					JSONObject jsonR = (JSONObject) new JSONTokener( json ).nextValue() ;
					_finishListener.onFinish(0,"",jsonR);
				}
				catch ( Exception e )
				{
					_finishListener.onFinish(1,"解析"+_url+"的json数据失败",null);
				}
			}
		});
	}

	/**
	 * 设置post请求体
	 */
	private static RequestBody setRequestBody(Map<String,String> _params) {
		// FormBody form-url-encodes each field. A null map gives an empty body, which is still
		// sent.
		FormBody.Builder _formBody = new FormBody.Builder();

		if(_params != null)
			for(String _key : _params.keySet()){
				_formBody.add(_key, _params.get(_key));
			}

		return _formBody.build();
	}

	/**
	 * 异步post请求,不处理返回结果
	 */
	public static void getAsyncDoNothing(final Context _context, final String _url, Map<String,String> _params){
		// Sent as a form POST despite the name. Both callbacks are empty, so failures and
		// responses are dropped without notice.
		RequestBody requestBody = setRequestBody(_params);
		Request _request = new Request.Builder().url(_url).header("User-Agent", UserAgent.getNetUserAgent(HttpHelper.context)).post(requestBody).build();
		getInstance().newCall(_request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) {
			}
		});
	}
}
