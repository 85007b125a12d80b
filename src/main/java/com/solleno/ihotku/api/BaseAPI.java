/*
 * Sends form requests to one server through a single static asynchronous HTTP client and delivers
 * the responses as callbacks on screens or listeners. Subclasses call one of the request methods.
 * Each of these creates the shared client with a persistent cookie store if none exists yet, may
 * reset its timeout, and then goes through get or post, which prefix API_SERVER to the relative
 * address. Because client and cookieStore are static, cookies and the last timeout set carry over
 * to every later request from any subclass.
 */
package com.solleno.ihotku.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Log;

import com.solleno.ihotku.R;
import com.solleno.ihotku.application.CApplication;
import com.solleno.ihotku.application.Contst;
import com.solleno.ihotku.common.BaseActivity;
import com.solleno.ihotku.common.BaseFragment;
import com.solleno.ihotku.common.BaseFragmentActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public abstract class BaseAPI {

	// GET请求
	public final static String HTTPMETHOD_GET = "GET";
	// POST请求
	public final static String HTTPMETHOD_POST = "POST";

	// IHOTKU API 服务地址  
	public static String API_SERVER = Contst.url;

	/**
	 * Shared by every subclass and every request; created lazily, with a cookie store, by whichever
	 * request method runs first.
	 */
	public static AsyncHttpClient client = null;
	/**
	 * Created with whatever Context the first request supplies. It is then attached to the shared
	 * client, so every later request sends the same cookies.
	 */
	public static PersistentCookieStore cookieStore = null;

	/**
	 * GET 访问指定地址
	 * 
	 * @param url
	 *            - 相对地址
	 * @param params
	 *            - 请求参数
	 * @param responseHandler
	 *            - 数据处理句柄
	 */
	public static void get(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		// Precondition: one of the request methods must have run first, because only they create
		// client. Before that, this dereferences null.
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * POST 访问指定地址
	 * 
	 * @param url
	 *            - 相对地址
	 * @param params
	 *            - 请求参数
	 * @param responseHandler
	 *            - 数据处理句柄
	 */
	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * 获取完整的地址
	 * 
	 * @param relativeUrl
	 * @return
	 */
	public static String getAbsoluteUrl(String relativeUrl) {
		// Plain concatenation with no slash inserted. For example, the relative address "" yields
		// API_SERVER itself.
		return API_SERVER + relativeUrl;
	}

	/**
	 * IHOTKU Http请求
	 * 
	 * @param url
	 * @param params
	 * @param postMethod
	 */
	protected void request(String url, RequestParams params,
			final String postMethod, final boolean showDealing,
			final BaseActivity listener, final int requestCode) {
		// The 45000 ms timeout is set only when this call creates the client. If the client
		// already exists, this overload keeps whatever timeout the last caller set.
		if (client == null) {
			client = new AsyncHttpClient();
			// 设置连接超时
			client.setTimeout(45000);
			// The activity doubles as the Context that backs the persistent cookies.
			cookieStore = new PersistentCookieStore(listener);
			client.setCookieStore(cookieStore);
		}
		// Only the exact, case-sensitive string "POST" selects POST, and every other value falls
		// through to GET. A null postMethod throws NullPointerException here.
		if (postMethod.equals(HTTPMETHOD_POST)) {
			post(url, params, new AsyncHttpResponseHandler() {
				// Each request shows and cancels its own loading dialog.
				Dialog mDialog;

				@Override
				public void onStart() {
					if (showDealing) {
						try {
							// Any exception while building or showing the dialog is swallowed, so
							// a screen that cannot show a dialog still gets its request sent. In
							// that case mDialog may stay null.
							mDialog = new AlertDialog.Builder(listener).create();
							mDialog.show();
							mDialog.setContentView(R.layout.loading_process_dialog_anim);
						} catch (Exception e) {
						}
					}
				}

				@Override
				public void onSuccess(String response) {
					try {
						Log.d("url", url);
						Log.d("response", response);
						Log.i("responseinfo", response + "---->>");
						// The raw body goes to the screen unparsed, keyed by the caller's
						// requestCode, so the screen can tell which request answered.
						listener.refresh(requestCode, response);
					} catch (Exception ex) {
						listener.refresh(requestCode, response);
						ex.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					// Failure drops both the response body and requestCode. The listener gets only
					// the one-argument refresh with 10001.
					listener.refresh(10001);

				}

				@Override
				public void onFinish() {
					if (showDealing) {
						try {
							// The null check covers the case where onStart failed to create the
							// dialog even though showDealing was true.
							if (mDialog != null) {
								mDialog.cancel();
								mDialog = null;
							}
						} catch (Exception e) {
						}
					}
				}
			});
		} else {
			get(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
				}

				@Override
				public void onSuccess(String response) {
					listener.refresh(requestCode, response);
				}

				@Override
				public void onFailure(Throwable e, String response) {
					e.printStackTrace();
					listener.refresh(10001);
				}

				@Override
				public void onFinish() {
				}
			});
		}
	}

	/**
	 * IHOTKU Http请求
	 * 
	 * @param url
	 * @param params
	 * @param postMethod
	 */
	protected void request(String url, RequestParams params,
			final String postMethod, final boolean showDealing,
			final BaseActivity listener, final int requestCode, int timeout) {
		// Unlike the six-argument overload, this one creates the client without a timeout and sets
		// one below on every call.
		if (client == null) {
			client = new AsyncHttpClient();
			cookieStore = new PersistentCookieStore(listener);
			client.setCookieStore(cookieStore);
		}
		// Zero or negative values fall back to 45000, for example timeout -1 becomes 45000, while
		// 10000 is kept. The value is applied to the shared client, so it stays in force for later
		// requests that don't set their own.
		if (timeout <= 0) {
			timeout = 45000;
		}
		// 设置连接超时
		client.setTimeout(timeout);
		if (postMethod.equals(HTTPMETHOD_POST)) {
			post(url, params, new AsyncHttpResponseHandler() {
				// Each request shows and cancels its own loading dialog.
				Dialog mDialog;

				@Override
				public void onStart() {
					if (showDealing) {
						try {
							mDialog = new AlertDialog.Builder(listener).create();
							mDialog.show();
							mDialog.setContentView(R.layout.loading_process_dialog_anim);
						} catch (Exception e) {
						}
					}
				}

				@Override
				public void onSuccess(String response) {
					try {
						Log.d("url", url);
						Log.d("response", response);
						// The body is read as JSON, and the int under the key Contst.resultCode
						// decides the route. A value of 1001 calls refresh(1001) without the body,
						// and any other value forwards the body with requestCode. A body that
						// isn't JSON, or lacks the key, throws and lands in the catch, which still
						// forwards the body.
						JSONObject mainObj = new JSONObject(response);
						int resultCode = mainObj.getInt(Contst.resultCode);
						if (resultCode == 1001) {
							listener.refresh(1001);
						} else {
							listener.refresh(requestCode, response);
						}
					} catch (Exception ex) {
						listener.refresh(requestCode, response);
						ex.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					listener.refresh(10001);

				}

				@Override
				public void onFinish() {
					if (showDealing) {
						try {
							if (mDialog != null) {
								mDialog.cancel();
								mDialog = null;
							}
						} catch (Exception e) {
						}
					}
				}
			});
		} else {
			get(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
				}

				@Override
				public void onSuccess(String response) {
					listener.refresh(requestCode, response);
				}

				@Override
				public void onFailure(Throwable e, String response) {
					e.printStackTrace();
					listener.refresh(10001);
				}

				@Override
				public void onFinish() {
				}
			});
		}
	}

	/**
	 * Used where no screen is involved. The body goes to the MessageListener, no dialog is shown,
	 * and failures produce no callback: a failed POST is ignored entirely, and a failed GET only
	 * prints the stack trace.
	 */
	protected void requestNoLister(String url, RequestParams params,
			final String postMethod, final MessageListener liste) {
		// A client created here has no explicit timeout until a request method with one runs.
		if (client == null) {
			client = new AsyncHttpClient();
			// No activity is available here, so the cookie store is backed by the application
			// instance.
			cookieStore = new PersistentCookieStore(CApplication.getInstance());
			client.setCookieStore(cookieStore);
		}
		if (postMethod.equals(HTTPMETHOD_POST)) {
			post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
				}

				@Override
				public void onSuccess(String response) {
					Log.d("count post url", url);
					Log.d("count post Success", response);
					liste.OnMessageGet(response);
				}

				@Override
				public void onFailure(Throwable e, String response) {
				}

				@Override
				public void onFinish() {
				}
			});
		} else {
			get(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
				}

				@Override
				public void onSuccess(String response) {
					liste.OnMessageGet(response);
				}

				@Override
				public void onFailure(Throwable e, String response) {
					e.printStackTrace();
				}

				@Override
				public void onFinish() {
				}
			});
		}
	}

	/**
	 * Behaves like the seven-argument BaseActivity overload but skips the resultCode check, so
	 * every successful body reaches refresh(requestCode, response).
	 */
	protected void requestForFragmentActivity(String url, RequestParams params,
			final String postMethod, final boolean showDealing,
			final BaseFragmentActivity listener, final int requestCode,
			int timeout) {
		if (client == null) {
			client = new AsyncHttpClient();
			cookieStore = new PersistentCookieStore(listener);
			client.setCookieStore(cookieStore);
		}
		if (timeout <= 0) {
			timeout = 45000;
		}
		// 设置连接超时
		client.setTimeout(timeout);
		if (postMethod.equals(HTTPMETHOD_POST)) {
			post(url, params, new AsyncHttpResponseHandler() {
				// Each request shows and cancels its own loading dialog.
				Dialog mDialog;

				@Override
				public void onStart() {
					if (showDealing) {
						try {
							mDialog = new AlertDialog.Builder(listener).create();
							mDialog.show();
							mDialog.setContentView(R.layout.loading_process_dialog_anim);
						} catch (Exception e) {
						}
					}
				}

				@Override
				public void onSuccess(String response) {
					try {
						Log.d("url", url);
						Log.d("response", response);
						listener.refresh(requestCode, response);
					} catch (Exception ex) {
						listener.refresh(requestCode, response);
						ex.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					listener.refresh(10001);
				}

				@Override
				public void onFinish() {
					if (showDealing) {
						try {
							if (mDialog != null) {
								mDialog.cancel();
								mDialog = null;
							}
						} catch (Exception e) {
						}
					}
				}
			});
		} else {
			get(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
				}

				@Override
				public void onSuccess(String response) {
					listener.refresh(requestCode, response);
				}

				@Override
				public void onFailure(Throwable e, String response) {
					e.printStackTrace();
					listener.refresh(10001);
				}

				@Override
				public void onFinish() {
				}
			});
		}
	}

	/**
	 * The cookie store uses the fragment's Context, while the dialog needs the fragment's
	 * Activity. The cancelable flag is only consulted when showDealing is true.
	 */
	protected void request(String url, RequestParams params,
			final String postMethod, final boolean showDealing,
			final BaseFragment listener, final int requestCode, int timeout,
			final boolean cancelable) {
		if (client == null) {
			client = new AsyncHttpClient();
			cookieStore = new PersistentCookieStore(listener.getContext());
			client.setCookieStore(cookieStore);
		}
		if (timeout <= 0) {
			timeout = 45000;
		}
		// 设置连接超时
		client.setTimeout(timeout);
		if (postMethod.equals(HTTPMETHOD_POST)) {
			post(url, params, new AsyncHttpResponseHandler() {
				// Each request shows and cancels its own loading dialog.
				Dialog mDialog;

				@Override
				public void onStart() {
					if (showDealing) {
						try {
							mDialog = new AlertDialog.Builder(listener.getActivity()).create();
							mDialog.show();
							// setCancelable affects only the dialog. Nothing here ties dismissing
							// it to the HTTP request, so refresh still runs when the response
							// arrives.
							mDialog.setCancelable(cancelable);
							mDialog.setContentView(R.layout.loading_process_dialog_anim);
						} catch (Exception e) {
						}
					}
				}

				@Override
				public void onSuccess(String response) {
					try {
						Log.d("url", url);
						Log.d("response", response);
						listener.refresh(requestCode, response);
					} catch (Exception ex) {
						listener.refresh(requestCode, response);
						ex.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					// Appending "" lets a null response log as the text "null" instead of failing.
					Log.e("onFailure", response + "");
					listener.refresh(10001);
				}

				@Override
				public void onFinish() {
					if (showDealing) {
						try {
							if (mDialog != null) {
								mDialog.cancel();
								mDialog = null;
							}
						} catch (Exception e) {
						}
					}
				}
			});
		} else {
			get(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
				}

				@Override
				public void onSuccess(String response) {
					listener.refresh(requestCode, response);
				}

				@Override
				public void onFailure(Throwable e, String response) {
					e.printStackTrace();
					listener.refresh(10001);
				}

				@Override
				public void onFinish() {
				}
			});
		}
	}

	/**
	 * Receives the raw response body from requestNoLister's success callbacks.
	 */
	public interface MessageListener {
		void OnMessageGet(String msg);
	}

}
