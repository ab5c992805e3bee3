package com.uk.tsl.rfid.tagfinder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.uk.tsl.rfid.findatag.R;

public class HelpActivity extends AppCompatActivity
{
	
	private WebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null)
		{
			supportActionBar.setDisplayOptions(10);
			supportActionBar.setDisplayHomeAsUpEnabled(true);
		}
		mWebView = findViewById(R.id.webview);
		mWebView.setWebViewClient(new SingleViewWebViewClient());	// Send https links to an external browser
		mWebView.loadUrl("file:///android_asset/help.html");
	}
	
	/*
	 *  (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only leaves the activity once the WebView has no earlier page to return to.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onSupportNavigateUp()
	{
		// Close the help screen
		finish();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			// The settings item is consumed here and no action is taken for it.
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	// Web view client which opens https links in an external browser and all other links in the existing web view
	private class SingleViewWebViewClient extends WebViewClient
	{
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (url.startsWith("https://"))
			{
				Uri webpage = Uri.parse(url);
				Intent goToBrowser = new Intent(Intent.ACTION_VIEW, webpage);
				// The intent is started only when some activity can handle it, which avoids an
				// ActivityNotFoundException.
				if (goToBrowser.resolveActivity(getPackageManager()) != null)
				{
					startActivity(goToBrowser);
				}
				// Returning true stops the WebView from loading the link, whether or not an app
				// was found.
				return true;
			}
			else
			{
				return false;
			}
		}
	}
}
