/*
 * Opens a payment page in a WebView by posting caller-supplied JSON to a fixed endpoint. onCreate
 * takes jsonStr from the launching intent, or from the saved state after recreation. initWebView
 * then configures the WebView, clears cookies and loads a generated HTML page whose form posts
 * jsonStr as jsonRequestData as soon as the page loads. MyWebViewClient and MyWebChromeClient
 * update the shared views: the progress bar, the title text, the error view and the progress
 * dialog. onSaveInstanceState keeps jsonStr so that a recreated screen posts the same data again.
 */
package com.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.daojia.R;
import com.android.view.MyProgressBarDialog;

@SuppressLint("SetJavaScriptEnabled")
public class BankWebActivity extends MyBaseActivity{
	private TextView tvTitle;
	private ProgressBar pb;
	private WebView mWebView;
	private MyProgressBarDialog mProgressDialog;
	private String url="https://netpay.cmbchina.com/netpayment/BaseHttp.dll?MB_EUserPay";
	private View noNetworkView;
	private String currentUrl;
	private String jsonStr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity reads jsonStr from the bundle written by onSaveInstanceState
		// instead of from the intent.
		if(savedInstanceState==null){
			jsonStr=getIntent().getStringExtra("jsonStr");
		}else{
			jsonStr=savedInstanceState.getString("jsonStr");
		}
		setContentView(R.layout.activity_bank_web);
		
		// initView must run first, because initWebView uses mWebView and its client callbacks
		// touch pb, noNetworkView and mProgressDialog.
		initView();
		initWebView();
	}

	@SuppressLint("NewApi")
	private void initView() {
		tvTitle=(TextView) findViewById(R.id.bank_web_title);
		pb=(ProgressBar) findViewById(R.id.bank_progressBar);
		mWebView=(WebView) findViewById(R.id.bank_webview);
		noNetworkView=findViewById(R.id.bank_layout_connection_error_bg);
		findViewById(R.id.bank_web_btn_back).setOnClickListener(this);
		mProgressDialog=new MyProgressBarDialog(this);
	}
	
	
	
	 public class JavascriptInterface {

			private Context context;

			public JavascriptInterface(Context context) {
				this.context = context;
			}

			@android.webkit.JavascriptInterface
			public void onLogin() {
			}
	}
	
	@SuppressWarnings("deprecation")
	private void initWebView() {
		WebSettings webSettings =mWebView.getSettings();
		//把html中的内容放大webview等宽的一列中 
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		//不支持双击页面变大和捏动缩放   
		webSettings.setSupportZoom(false);   
		//设置是否支持Javascript
		webSettings.setJavaScriptEnabled(true);  
		//是否保存密码
		webSettings.setSaveFormData(false); 
		//清除cookie
		try {
			// CookieSyncManager needs its instance created before getInstance is called. Any
			// exception from this cookie clearing is ignored, and setup continues.
			CookieSyncManager.createInstance(getApplicationContext());
			CookieManager.getInstance().removeAllCookie();
			CookieSyncManager.getInstance().sync(); 
		} catch (Exception e) {}
		//不使用缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		//设置可以访问文件
		webSettings.setAllowFileAccess(true);
		//DomStorage
		webSettings.setDomStorageEnabled(true);
		//设置webviewclient
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new MyWebChromeClient());
		//加载网页
		currentUrl=url;
		String form=createWebForm(url, jsonStr);
		mWebView.loadDataWithBaseURL(url, form, "text/html", "UTF-8", "");
	}
	
	/**
	 * The page submits itself on load. The value attribute is single-quoted, so jsonStr must pass
	 * through escapeHtml, e.g. {"a":"x'y"} becomes {&quot;a&quot;:&quot;x&#39;y&quot;}.
	 */
	private String createWebForm(String url, String jsonStr){
		StringBuffer sb = new StringBuffer("");
		sb.append("<html>");
		sb.append("<head>");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
		sb.append("<script language=\"javascript\">");
		// The form submits itself once the page has loaded, so the data is sent without any user
		// action.
		sb.append("window.onload= function(){document.getElementById('myForm').submit();}");
		sb.append("</script>");
		sb.append("</head>");
		sb.append("<body>");
		sb.append("<form id=\"myForm\" action=\"");
		sb.append(url);
		sb.append("\" method=\"post\" >");
		sb.append("<input type=\"hidden\" name=\"jsonRequestData\" value=\'");
		sb.append(escapeHtml(jsonStr));
		sb.append("\' /></form>");
		sb.append("</body>");
		sb.append("</html>");
		return sb.toString();
	}
	
	//转义html特殊字符,浏览器提交表单时会还原
	private static String escapeHtml(String s){
		if(s==null)
			return null;
		// The & must be replaced first, or the & in the entities added later would be escaped
		// again, turning &#39; into &amp;#39;.
		return s.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}
	
	
	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.bank_btn_refresh:
			// The dialog shown here is cancelled again in onPageFinished or onReceivedError.
			mProgressDialog.show();
			mWebView.reload();
			break;
		case R.id.bank_web_btn_back:
			finish();
			break;
		case R.id.bank_web_btn_close:
			finish();
			break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("jsonStr", jsonStr);
		super.onSaveInstanceState(outState);
	}

	private class MyWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the link itself, while currentUrl records
			// where it went.
			currentUrl=url;
			return false;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error hides the dialog and shows the error view. onPageStarted hides that
			// view again on the next load attempt.
			mProgressDialog.cancel();
			//显示网络错误界面:
			noNetworkView.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pb.setVisibility(View.VISIBLE);
			// Hiding the error view here means a reload that starts cleanly removes an earlier
			// error screen.
			noNetworkView.setVisibility(View.GONE);
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressDialog.cancel();
			pb.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// An SSL error cancels the load instead of proceeding, so a page with a certificate
			// problem is not displayed.
			handler.cancel();
		}
		
	}
	
	private class MyWebChromeClient extends WebChromeClient{
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			tvTitle.setText(title);
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// newProgress runs from 0 to 100 and is fed straight into the bar; onPageFinished then
			// hides the bar.
			pb.setProgress(newProgress);
		}
	}
	
	@Override
	protected String currentActivityName() {
		return BankWebActivity.class.getSimpleName();
	}
	
}
