package com.sap.ve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class WebViewerActivity extends Activity implements FileConstants {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Bundle extras = getIntent().getExtras();
		String htmlFileName = extras.getString("HTML_FILE");
		setContentView(R.layout.web_viewer);
		WebView webview = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient());
		// navigation.html and license.html load from the asset root. Other pages load from a
		// folder chosen by the device language, with English for languages not listed.
		if (!(htmlFileName.equalsIgnoreCase("navigation.html") || htmlFileName
				.equalsIgnoreCase("license.html"))) {
			String deviceLanguage = Locale.getDefault().getLanguage();
			if (deviceLanguage.equalsIgnoreCase("en")) {
				webview.loadUrl("file:///android_asset/en/" + htmlFileName);
			} else if (deviceLanguage.equalsIgnoreCase("de")) {
				webview.loadUrl("file:///android_asset/de/" + htmlFileName);
			} else if (deviceLanguage.equalsIgnoreCase("es")) {
				webview.loadUrl("file:///android_asset/es/" + htmlFileName);
			} else if (deviceLanguage.equalsIgnoreCase("fr")) {
				webview.loadUrl("file:///android_asset/fr/" + htmlFileName);
			} else if (deviceLanguage.equalsIgnoreCase("ja")) {
				webview.loadUrl("file:///android_asset/ja/" + htmlFileName);
			} else if (deviceLanguage.equalsIgnoreCase("pt")) {
				webview.loadUrl("file:///android_asset/pt/" + htmlFileName);
			} else if (deviceLanguage.equalsIgnoreCase("ru")) {
				webview.loadUrl("file:///android_asset/ru/" + htmlFileName);
			} else if (deviceLanguage.equalsIgnoreCase("zh_cn")) {
				webview.loadUrl("file:///android_asset/zh_cn/" + htmlFileName);
			} else if (deviceLanguage.equalsIgnoreCase("ko")) {
				webview.loadUrl("file:///android_asset/ko/" + htmlFileName);
			} else {
				webview.loadUrl("file:///android_asset/en/" + htmlFileName);
			}
		} else {
			webview.loadUrl("file:///android_asset/" + htmlFileName);
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.done_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Causes the activity to return to the main activity.
	 */
	public boolean onDone(MenuItem mi) {
		// go back to the main menu
		returnToMain();
		return (true);
	}

	/**
	 * Causes the activity to return to the main activity.
	 */
	private void returnToMain() {
		// go back to the main menu
		Intent intent = new Intent();
		// CLEAR_TOP returns to the existing main activity and removes the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClassName("com.sap.ve",
				"com.sap.ve.VisualEnterpriseMainActivity");
		startActivity(intent);
		finish();
	}
	@Override
	public void onBackPressed() {
		returnToMain();
	}
}
