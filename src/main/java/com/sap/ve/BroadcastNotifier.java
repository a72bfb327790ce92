/*
 * Sends status intents through the app-local broadcast manager, so only receivers in this process
 * hear them. broadcastIntentWithState carries a status code under EXTENDED_DATA_STATUS, while
 * notifyProgress sends the bare action.
 */
package com.sap.ve;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastNotifier {

	private LocalBroadcastManager m_BC;
	
	public BroadcastNotifier(Context context) {

		this.m_BC = LocalBroadcastManager.getInstance(context);
	}

	public void broadcastIntentWithState(int status) {
		
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(IntentConstant.BROADCAST_ACTION);
		broadcastIntent.putExtra(IntentConstant.EXTENDED_DATA_STATUS, status);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		m_BC.sendBroadcast(broadcastIntent);
	}
	
	public void notifyProgress(String fileCount) {
		
		Intent localIntent = new Intent(IntentConstant.BROADCAST_ACTION);
		m_BC.sendBroadcast(localIntent);
		
	}
}
