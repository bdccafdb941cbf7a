/*
 * Shows the terms page in a WebView under a progress dialog. The dialog is dismissed after a fixed
 * two seconds, not when the page finishes loading.
 */
package com.velbelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

public class TermCondition extends Activity {
	
	private TextView mTextViewTitle;
	private ImageButton mImageButtonLeft,mImageButtonRight;
	private WebView mWebView;
	private ProgressDialog mDialog;
	private Handler mHandler = new Handler();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.term_condition);
		
		mTextViewTitle = (TextView) findViewById(R.id.title_text);
		mTextViewTitle.setText(R.string.accept_text2);
		mImageButtonRight = (ImageButton) findViewById(R.id.top_right_btn);
		mImageButtonLeft = (ImageButton) findViewById(R.id.top_back_btn);
		mImageButtonLeft.setBackgroundResource(R.drawable.back_btn);
		
		// INVISIBLE hides the right button but keeps its space in the title bar.
		mImageButtonRight.setVisibility(View.INVISIBLE);
		mImageButtonLeft.setVisibility(View.VISIBLE);
		
		mWebView = (WebView)findViewById(R.id.webView);
		mDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_data));
		// Every link followed in the page loads in this same WebView rather than another app.
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				view.loadUrl(url);
				return true;
			}  
		});
		mWebView.loadUrl("http://www.app-company.example/terms");
		mHandler.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				// The dialog is dismissed only if it is still showing when the delay ends.
				if(mDialog.isShowing()) 
					mDialog.dismiss();		
			}
		}, 2000L);		
	}

	/**
	 * Only the back button acts, closing the screen; clicks from other views are ignored.
	 */
	public void click(View v) {
		if(v.getId() == R.id.top_back_btn) 
			finish();
	}

}
