/*
 * Shows a bundled HTML page, named by the HTML_FILE extra, in a WebView with JavaScript enabled.
 * The navigation and license pages load from the asset path. Any other page loads from the folder
 * for the device language, with English for languages not listed. The Done menu item and the back
 * key both return to the main activity.
 */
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
		String htmlFileName = extras.getString(HTML_FILE);
		setContentView(R.layout.web_viewer);
		WebView webview = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this view instead of handing them to a
		// browser.
		webview.setWebViewClient(new WebViewClient());
		if (!(htmlFileName.equalsIgnoreCase(NAVIGATION_FILE) || htmlFileName
				.equalsIgnoreCase(LICENSE_FILE))) {
			String deviceLanguage = Locale.getDefault().getLanguage();
			if (deviceLanguage.equalsIgnoreCase("en")) {
				webview.loadUrl(HTML_FILES_PATH_EN + htmlFileName);
			} else if (deviceLanguage.equalsIgnoreCase("de")) {
				webview.loadUrl(HTML_FILES_PATH_DE + htmlFileName);
			} else if (deviceLanguage.equalsIgnoreCase("es")) {
				webview.loadUrl(HTML_FILES_PATH_ES + htmlFileName);
			} else if (deviceLanguage.equalsIgnoreCase("fr")) {
				webview.loadUrl(HTML_FILES_PATH_FR + htmlFileName);
			} else if (deviceLanguage.equalsIgnoreCase("ja")) {
				webview.loadUrl(HTML_FILES_PATH_JA + htmlFileName);
			} else if (deviceLanguage.equalsIgnoreCase("pt")) {
				webview.loadUrl(HTML_FILES_PATH_PT + htmlFileName);
			} else if (deviceLanguage.equalsIgnoreCase("ru")) {
				webview.loadUrl(HTML_FILES_PATH_RU + htmlFileName);
			} else if (deviceLanguage.equalsIgnoreCase("zh_cn")) {
				webview.loadUrl(HTML_FILES_PATH_Zh_Cn + htmlFileName);
			} else if (deviceLanguage.equalsIgnoreCase("ko")) {
				webview.loadUrl(HTML_FILES_PATH_KO + htmlFileName);
			} else {
				webview.loadUrl(HTML_FILES_PATH_EN + htmlFileName);
			}
		} else {
			webview.loadUrl(HTML_FILES_PATH_ASSET + htmlFileName);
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
		// Returning true marks the menu item as handled.
		return true;
	}

	/**
	 * Causes the activity to return to the main activity.
	 */
	private void returnToMain() {
		// go back to the main menu
		Intent intent = new Intent();
		// CLEAR_TOP brings an existing main activity forward and closes the activities above it in
		// the task; this activity then finishes itself.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClassName(MAIN_PACKAGE_NAME,
				VISUAL_ENTERPRISE_MAIN_ACTIVITY);
		startActivity(intent);
		finish();
	}
	@Override
	public void onBackPressed() {
		// Back behaves like Done instead of simply closing this screen.
		returnToMain();
	}
}
