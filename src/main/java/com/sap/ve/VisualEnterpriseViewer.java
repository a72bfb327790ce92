/*
 * Splash screen: a background thread waits about one second in ten 100 ms sleeps, then finishes
 * this activity and starts the main activity by class name. An interrupt cuts the wait short but
 * still launches it.
 */
package com.sap.ve;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

public class VisualEnterpriseViewer extends AppCompatActivity implements FileConstants {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		Thread timer = new Thread() {
			public void run() {
				int waited = 0;
				try {
					while (waited < 1000) {
						sleep(100);
						waited += 100;
					}
				} catch (InterruptedException e) {
				} finally {
					finish();
					Intent intent = new Intent();
					intent.setClassName(MAIN_PACKAGE_NAME,
							VISUAL_ENTERPRISE_MAIN_ACTIVITY);
					startActivity(intent);
				}
			}
		};
		timer.start();
	}
}
