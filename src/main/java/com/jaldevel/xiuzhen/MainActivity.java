/*
 * Hosts a full-screen web view that loads a configured root page, gives its scripts native bridge
 * objects, and routes external links and page errors. At launch it builds the progress dialog,
 * picks the property keys for the root and site URLs (with a language suffix when a language is
 * configured), sets up the web view and starts a background fetch of a JSON properties file. That
 * fetch may save new properties, reload the root page or fetch again from a new properties URL. If
 * the file reports a higher version code, it asks on the main thread whether to update, and the
 * update may first wait for the storage-permission callback. The back key opens a quit,
 * return-home or refresh dialog that reads homeUrl and beforeErrorUrl, which the page and error
 * handlers record.
 */
package com.jaldevel.xiuzhen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cat.net.HTTPClient;
import cat.types.Type;
import cat.util.MiscUtil;

import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * MainActivity
 * 主活动窗口
 **/
public class MainActivity extends Activity implements Constants {

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
	 * resume the app update.
	 */
	static final int WRITE_EXTERNAL_STORAGE_REQUESTCODE = 1;
	
	String lang;
	String siteUrl;
	/**
	 * Property name that holds a stored override for siteUrl: "site_url_" plus lang when lang is
	 * non-empty, otherwise plain "site_url"; rootUrlKey follows the same rule.
	 */
	String siteUrlKey;
	String rootUrl;
	String rootUrlKey;
	/**
	 * First finished local page whose URL holds key=, id=, time= and s_line=1; null until then,
	 * and while null the back dialog offers the site page instead of returning home.
	 */
	String homeUrl;
	
	/**
	 * These three are filled from the properties JSON when its "ver" exceeds the installed version
	 * code, and reset to empty values otherwise; the update dialog and doUpdateApp read them.
	 */
	String newCheckPkgUrl;
	String newCheckVerName;
	int newCheckVer;
	
	WebView webView;
	/**
	 * URL that was showing when forwardError replaced it with the bundled error page, so the back
	 * dialog's refresh can load it again.
	 */
	private String beforeErrorUrl = "";
	private WebViewClient webViewClient;
	private ProgressDialog progressDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 设置线程策略
        setStrictModeThreadPolicy();
        
        // 全屏模式
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 初始化 WebView
        webView = findViewById(R.id.webview);
        
        //初始化 ProgressDialog
        progressDialog = new ProgressDialog(webView.getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
        progressDialog.setCanceledOnTouchOutside(false); // 禁止点击外部取消
        progressDialog.setMessage(getString(R.string.page_loading));
        
        // 初始化 URL 参数
        lang = getString(R.string.config_lang);
        
        // 网址分布
        siteUrl = getString(R.string.config_site_url);
        rootUrl = getString(R.string.config_root_url);
        // Example: lang "en" gives the keys "site_url_en" and "root_url_en"; a null or empty lang
        // gives "site_url" and "root_url".
        if (lang != null && lang.length() > 0) {
        	siteUrlKey = "site_url_" + lang;
        	rootUrlKey = "root_url_" + lang;
        }
        else {
        	siteUrlKey = "site_url";
        	rootUrlKey = "root_url";
        }
        
        // 修仙主页
        homeUrl = null;
        
        // 初始化WX
		WXInstBridge.initWXInstBridge(this, webView, getString(R.string.config_appid), getString(R.string.config_appkey), "YOUR_WX_APP_ID");
        
        // 设置WebViewClient
        webViewClient = new SwordWebViewClient();
        
        // 初始化WebView配置
        setUpWebView();
        
        // 清除过期属性
        if (6 >= AppProperties.getProperty(this, "props_ver", 0))
        	AppProperties.clearProperties(this);
        
        // 检测属性更新信息
        checkUpdateProps();
    }
    
	@TargetApi(Build.VERSION_CODES.GINGERBREAD) 
    private void setStrictModeThreadPolicy() {
    	// Permits all thread-policy operations, but only on API levels above 9 and below 23; other
    	// levels keep the default policy.
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);
    	}
	}
	
    @SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
    	// WebView
    	webView.setVerticalScrollBarEnabled(false);
    	webView.setHorizontalScrollBarEnabled(false);
    	webView.setVisibility(WebView.VISIBLE);
    	
    	// WebChromeClient
    	webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
			}
			// Shows a page alert as a long toast and confirms it at once, so the script continues
			// without a modal dialog.
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		        Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();
		        result.confirm();
		        return true;
			}
		});
    	
    	// WebViewClient
        webView.setWebViewClient(webViewClient);
        
        webView.requestFocus();

        // 设置接口
        webView.addJavascriptInterface(new JSCommon(), "yyNative");
        webView.addJavascriptInterface(WXInstBridge.getInstance(), "yyWXBridge");
        
        // The same bridge objects are registered again under a second pair of names, so page
        // scripts can reach them by either name; both JSCommon instances act on the same webView.
        webView.addJavascriptInterface(new JSCommon(), "tzbNative");
        webView.addJavascriptInterface(WXInstBridge.getInstance(), "tzbWXBridge");

        // WebSettings
        WebSettings ws = webView.getSettings();
        ws.setSaveFormData(false);
        ws.setAllowFileAccess(true);
        ws.setJavaScriptEnabled(true); 
        ws.setBuiltInZoomControls(false);
        ws.setDomStorageEnabled(true);
        ws.setAppCacheEnabled(false);//应用缓存   
        String ua = ws.getUserAgentString();
        // Appends a client tag and the version name to the default user agent. Example: version
        // "1.2" with code 12 gives "... TimezbBrowser/1.0 XZClient/1.2(12)". The same string
        // becomes HTTPClient's default, so the properties fetch sends it too.
        String newUa = ua+" TimezbBrowser/1.0 XZClient/"+getVersionName();
        ws.setUserAgentString(newUa);
        HTTPClient.setDefaultRequestProperty("User-Agent", newUa);
        
        //加载主页
        loadRootUrl();
	}
    
	public void loadRootUrl() {
		webView.stopLoading();
		// A stored property under rootUrlKey takes precedence over the configured root URL;
		// doUpdateProps can store a new one.
		String root_url = AppProperties.getProperty(this, rootUrlKey, rootUrl);
        String qd = "";
		if (qd.length() > 0) {
			root_url = MiscUtil.addURLQueryParam(root_url, "qd", qd);
			String chl = "";
			if (chl.length() > 0)
				root_url = MiscUtil.addURLQueryParam(root_url, "chl", chl);
		}
		webView.loadUrl(root_url);
	}
    
	/**
	 * Stops any current load, then opens the stored site URL or the configured one; the back
	 * dialog uses this when no home page is known.
	 */
	public void loadSiteUrl() {
		webView.stopLoading();
		String site_url = AppProperties.getProperty(this, siteUrlKey, siteUrl);
		webView.loadUrl(site_url);
	}
	
	// 获取应用程序VersionCode
	public int getVersionCode() {
		PackageInfo pi = getPackageInfo(); 
		// Gives 0 when the package info can't be read, so any positive "ver" in the properties
		// counts as newer.
		return pi != null ? pi.versionCode : 0;
	}
	
	// 获取应用程序VersionName
	public String getVersionName() {
		PackageInfo pi = getPackageInfo(); 
		return pi != null ? pi.versionName + "(" + pi.versionCode + ")" : "Unknown";
	}
	
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			PackageManager pm = this.getPackageManager();
			// Failures are printed and yield null, which both version getters turn into defaults.
			pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pi;
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key never steps back through history here; it is consumed and opens a
        // three-button dialog instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setIcon(R.drawable.ic_launcher);
    		builder.setTitle(R.string.app_name);
    		builder.setMessage(R.string.quit_query_caption);
    		builder.setPositiveButton(R.string.quit_query_yes,
    				new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
    		
    		String curUrl = webView.getUrl();
    		// With no current page, a local page, or no recorded home page, the negative button
    		// opens the site page; otherwise it returns to homeUrl.
    		if (curUrl==null || isLocalUrl(curUrl) || homeUrl==null) {
    			builder.setNegativeButton(R.string.quit_query_no, new DialogInterface.OnClickListener(){
    				public void onClick(DialogInterface dialog, int which) {
    					loadSiteUrl();
    				}
    			});
    		} else {
    			builder.setNegativeButton(R.string.quit_query_return, new DialogInterface.OnClickListener(){
    				public void onClick(DialogInterface dialog, int which) {
    					webView.stopLoading();
    		        	webView.loadUrl(homeUrl);
    				}
    			});
    		}
    		
    		builder.setNeutralButton(R.string.quit_query_refresh, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					String url = webView.getUrl();
					// Reloading the bundled error page would only show the error again, so the URL
					// saved before the error is loaded instead.
					if (url != null && url.startsWith("file:///android_asset/error.html")) { // 出错页面时重新加载出错前的网址
						webView.loadUrl(beforeErrorUrl);
					}
					else {
						webView.reload();
					}
				}
			});
    		builder.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Runs on the background thread started by checkUpdateProps, which is why web view work below
	 * is posted rather than called directly.
	 */
	protected void doUpdateProps(byte[] data) throws Exception {
		String jsonStr = new String(data, "utf-8");
		JSONObject json = new JSONObject(jsonStr);
		
		int props_ver = 0;
		if (json.has("props_ver")) props_ver = json.getInt("props_ver");
		// Properties are saved only when the incoming props_ver is greater than the stored one,
		// taken as 6 if none is stored. Example: stored 7, incoming 8 saves; incoming 7 skips the
		// whole block.
		if (props_ver > AppProperties.getProperty(this, "props_ver", 6)) { 
			boolean changeRootUrl = false, changePropsUrl = false;
			
			// 更新属性数据
			Bundle props = new Bundle();
			// Every top-level key is stored, with its type chosen from the value: long, then
			// integral, floating, boolean, and anything else as a string.
			for (Iterator<String> keyIterator = json.keys(); keyIterator.hasNext(); ) {
				String name = keyIterator.next();
				Object v = json.get(name);
				if (Type.isLong(v))
					props.putLong(name, Type.getLong(v, 0L));
				else if (Type.isIntegral(v))
					props.putInt(name, Type.getInt(v, 0));
				else if (Type.isFloating(v))
					props.putFloat(name, Type.getFloat(v, 0.0F));
				else if (Type.isBoolean(v))
					props.putBoolean(name, Type.getBoolean(v, false));
				else
					props.putString(name, Type.getString(v, ""));

				// Change checks compare against the values stored before this update, since
				// saveProperties runs only after the loop.
				if (name.equals("props_url")) {
					String props_url = Type.getString(v, "");
					String old_url = AppProperties.getProperty(this, name, "http://game.studio.example/apk/props-android.json");
					if (!props_url.equals(old_url))
						changePropsUrl = true;
				}

				if (name.equals(rootUrlKey)) {
					String root_url = Type.getString(v, "");
					String old_url = AppProperties.getProperty(this, name, rootUrl);
					if (!root_url.equals(old_url))
						changeRootUrl = true;
				}
			}
			AppProperties.saveProperties(this, props);
			
			// A changed props_url starts another fetch from the newly saved address.
			if (changePropsUrl) {
				// 重新检测属性更新信息
				checkUpdateProps();
			}
			
			if (changeRootUrl) {
				// 重新加载主页
				webView.post(new Runnable() {
					@Override
					public void run() {
						loadRootUrl();
					}
				});
			}
		}

		int ver = 0;
		if (json.has("ver")) ver = json.getInt("ver");
		// This check runs even when the properties were not newer. When it passes, ver_name and
		// pkg_url must both be present, since getString throws otherwise and the caller only logs
		// it.
		if(ver > getVersionCode()) {// 判断是否更新应用程序
			newCheckVer = ver;
			// 新版本信息
			newCheckVerName = json.getString("ver_name");
			newCheckPkgUrl = json.getString("pkg_url");
			
			// 询问是否更新
			queryUpdateApp();
		}
		else {// 重置新版本信息
			newCheckVer = 0;
			newCheckVerName = "";
			newCheckPkgUrl = "";
		}
	}
	
	/**
     * 从服务器端检测属性更新
     * */
    public void checkUpdateProps() {
        // Each call starts a new thread. A non-200 response is ignored, any exception is logged
        // with the URL, and the client is closed in every case.
        new Thread() {
			@Override
			public void run() {
				String url = AppProperties.getProperty(MainActivity.this
						, "props_url", "http://game.studio.example/apk/props-android.json");
	            HTTPClient client = new HTTPClient();
	            try {
					client.setRequest(url);
			        client.getConnection().setConnectTimeout(30000); // 设置连接超时为30秒
					client.connect();
					int responseCode = client.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						byte[] data = client.getContent();
						doUpdateProps(data);
					}
				} catch (Exception e) {
					Log.w("UpdateProps", "Update properties error! ["+url+"]", e);
				} finally {
					client.close();
				}
			}
        }.start();
    }
	
    /**
     * 显示进度条
     * 
     * @param msec 延时毫秒数
     */
	private void showProgressDialog(long msec)
	{
	    // The dialog appears only after the delay; hideProgressDialog cancels the pending show, so
	    // a page finishing within 500 ms never shows it.
	    webView.postDelayed(progressDialogShower, msec);
	}

	/**
	 * One shared runnable, so removeCallbacks can match the instance that was posted.
	 */
	private Runnable progressDialogShower = new Runnable() {
	    public void run() {
	    	progressDialog.show();
	    }
	};

	/**
     * 隐藏进度条
     */
	private void hideProgressDialog()
	{
	    webView.removeCallbacks(progressDialogShower);
		progressDialog.dismiss();
	}

	/**
	 * A malformed URL gives false because the exception is caught.
	 */
	public boolean isLocalUrl(String url) {
		boolean local = false;
		try {
			URL u = new URL(url);
			local = isLocalHost(u.getHost());
		} catch (Exception e) {
		}
		return local;
	}
	
	public boolean isLocalHost(String host) {
		return host.endsWith(".studio.example") && !host.equals("res.studio.example") && !host.equals("game.studio.example");
	}

	private class JSCommon {
		@JavascriptInterface
		public String testCallJava() {
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("key", "adadjfaorefjua89wguadsj");
			params.put("id", "102855");
			params.put("name", "名称");
			params.put("time", 123456789);
			JSONObject json = new JSONObject(params);
			return json.toString();
		}
		
		@JavascriptInterface
		public void goBack() {
			// Steps back only when history allows it; otherwise the call does nothing.
			if (webView.canGoBack())
				webView.goBack();
		}
	}

	private class SwordWebViewClient extends WebViewClient {

		public SwordWebViewClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			// An http or https URL whose host lacks the domain suffix opens in an external viewer
			// and the web view skips it. String.valueOf turns a null host into "null" so the check
			// cannot throw.
			if (url.startsWith("http") && !String.valueOf(uri.getHost()).endsWith(".studio.example")) { // 外部网站用浏览器打开，不给它页面接口
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgressDialog(500);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			hideProgressDialog();
			// homeUrl is recorded only once: later pages are ignored once it is set.
			if (homeUrl==null && url!=null && isLocalUrl(url)) {
				if (url.indexOf("key=") != -1 && url.indexOf("id=") != -1 && url.indexOf("time=") != -1 && url.indexOf("s_line=1") != -1) {
					homeUrl = url;
				}
			}
			super.onPageFinished(view, url);
		}
		
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	hideProgressDialog();
	    	Log.w("SwordWebViewClient", "onReceivedError [code:"+errorCode+",desc:"+description+",url:"+failingUrl+"]");
	        Uri uri = Uri.parse(failingUrl); 
	        // The error page replaces the view only when the failing URL is the main page on a
	        // local host; every other failure takes the default handling.
	        if (failingUrl.equals(view.getUrl()) && isLocalHost(uri.getHost()))
	        	forwardError(errorCode, description, failingUrl);
	        else
	        	super.onReceivedError(view, errorCode, description, failingUrl);
	    }
	    
	    @TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
	    	hideProgressDialog();
	    	Log.w("SwordWebViewClient", "onReceivedError [code:"+error.getErrorCode()+",desc:"+error.getDescription()+",url:"+request.getUrl()+"]");
	        Uri uri = request.getUrl();
        	String url = uri.toString();
        	// This callback also fires for subresources; comparing with view.getUrl() limits the
        	// error page to the main document.
        	if (url.equals(view.getUrl()) && isLocalHost(uri.getHost()))
        		forwardError(error.getErrorCode(), ""+error.getDescription(), url);
        	else
        		super.onReceivedError(view, request, error);
	    }
	    
	    @TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
	    	hideProgressDialog();
	    	Log.w("SwordWebViewClient", "onReceivedHttpError [code:"+errorResponse.getStatusCode()+",desc:"+errorResponse.getReasonPhrase()+",url:"+request.getUrl()+"]");
        	Uri uri = request.getUrl();
        	String url = uri.toString();
        	if (url.equals(view.getUrl()) && isLocalHost(uri.getHost())) {
    	        // Only statuses of 400 or more show the error page; lower codes go to the default
    	        // handler.
    	        if (errorResponse.getStatusCode() >= 400)
    	        	forwardError(errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), url);
    	        else
                	super.onReceivedHttpError(view, request, errorResponse);
        	}
        	else
            	super.onReceivedHttpError(view, request, errorResponse);
	    }
	}
	
	public boolean isNetworkAvailable() {
	    ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Returns false when the service is missing or no network is active.
	    if (mConnectivityManager != null) {
		    NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		    if (mNetworkInfo != null)
		        return mNetworkInfo.isAvailable();
	    }
	    return false;
	}
	
	public void forwardError(int code, String desc, String more) {
        try {
        	// If encoding fails, the raw values are used. Example: 404 with "Not Found" gives
        	// "...errCode=404&errMsg=Not+Found&errMore=..." because URLEncoder turns spaces into
        	// plus signs.
        	desc = URLEncoder.encode(desc, "utf-8");
        	more = URLEncoder.encode(more, "utf-8");
        } catch (Exception e) {
        }
		webView.stopLoading();
		// The current URL is saved before the error page replaces it, so refresh can return to it.
		beforeErrorUrl = webView.getUrl();
		String url = "file:///android_asset/error.html?errCode="+code+"&errMsg="+desc+"&errMore="+more;
		webView.loadUrl(url);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_REQUESTCODE:
				// 请求被中断时数组为空
				if (permissions.length > 0 && grantResults.length > 0
						&& permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					doUpdateApp();
				}
				else {
					Toast.makeText(this, R.string.write_external_storage_alert, Toast.LENGTH_LONG).show();
				}
			break;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	protected boolean checkWriteStoragePermission() {
		
		// Returns true only when the permission is already granted. Otherwise it asks and returns
		// false, and the update resumes from onRequestPermissionsResult.
		int permissionResult = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (permissionResult != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_EXTERNAL_STORAGE_REQUESTCODE);
		}
		else {
			return true;
		}
		
		return false;
	}
	
	protected void doUpdateApp() {
		// Below API 9 the package URL goes to a viewer activity. From API 9 to 22 the download
		// starts directly; from 23 it waits for the storage permission.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			Intent intent = new Intent();
			// 隐式意图：指定动作和数据
			intent.setAction("android.intent.action.VIEW");
			Uri uri = Uri.parse(newCheckPkgUrl);
			intent.setData(uri);
			startActivity(intent);
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkWriteStoragePermission()) {
            // 直接下载安装
            UpdateManager um = new UpdateManager(this, newCheckVerName, newCheckPkgUrl);
            um.startUpdateApp();
		}
	}
	
	/**
     * 询问是否进入更新程序
     * */
    public void queryUpdateApp() {
		// A version marked "never" is skipped silently. Any other stored mark is removed, so a
		// newer release clears that choice. Example: ignored 12, new 13 removes the mark and asks.
		int ignoreVer = AppProperties.getProperty(MainActivity.this, "ignore_ver", 0);
		if (newCheckVer == ignoreVer)
			return;
		
		// 取消忽略更新标识
		if (ignoreVer != 0) 
			AppProperties.removeProperty(MainActivity.this, "ignore_ver");

        // Posted to the main looper because doUpdateProps calls this from the fetch thread and
        // dialogs need the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                //AlertDialog.Builder对话框
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle(R.string.update_query_title);
                builder.setMessage(R.string.update_query_caption);
                // Not cancelable, so the user must pick one of the three buttons.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.update_query_okbtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	doUpdateApp();
                        }
                });
                // "Later" does nothing, so the next properties check asks again.
                builder.setNegativeButton(R.string.update_query_nobtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                });
                builder.setNeutralButton(R.string.update_query_nvrbtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            // Storing this version makes queryUpdateApp skip it until a different
                            // version arrives.
                            AppProperties.saveProperty(MainActivity.this, "ignore_ver", newCheckVer);
                    }
                });
                builder.show();
            }
        });
    }
}
