/*
 * Loads the cloud repository listing in the background and publishes it through SingletonUtil,
 * where CloudBarFragment reads it. onHandleIntent checks connectivity, opens an AtomPub CMIS
 * session on the first repository found, lists the root folder, and then lists the documents in
 * each top-level folder. The shared state gets four things: the top-level names, the top-level
 * file tags, each folder's first tag, and each folder's file-to-tag map. A STATE_ACTION_COMPLETE
 * broadcast follows. A failed network check, repository lookup or session creation broadcasts
 * STATE_ACTION_ERROR instead.
 */
package com.sap.ve;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sap.ve.utils.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;

public class CloudIntentService extends IntentService {
	
	private BroadcastNotifier mBroadcaster;

	public CloudIntentService() {
		super("CloudIntentService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager needs the base context, which is attached only after construction.
		mBroadcaster = new BroadcastNotifier(this);
	}
	
	@SuppressLint("InlinedApi")
	public boolean isNetworkOnline() {
		
		boolean networkOnLine = false;
		
		try {
			
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			
			if(info == null || info.getState() != NetworkInfo.State.CONNECTED) {
				
				// get the information about the wifi network interface
		        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if(wifiNetwork == null || wifiNetwork.getState() != NetworkInfo.State.CONNECTED) {
					networkOnLine = false;
				}
				else {
					networkOnLine = true;
				}
			}
			else {
				networkOnLine = true;	
			}	
		}
		catch(Exception ee) {
			
			LogWriter logWriter = LogWriter.getLogWriter("ERROR", "isNetworkOnline");
			logWriter.logError(ee);
		}
		
		return networkOnLine;
	}

	protected void onHandleIntent(Intent intent) {
		
		// Without a network the error status is sent and no CMIS call is made.
		if(!isNetworkOnline()) {	
			mBroadcaster.broadcastIntentWithState(IntentConstant.STATE_ACTION_ERROR);
			return;
		}
		// Starting a new session
		Map<String, String> parameter = new HashMap<String, String>();

		// repository address: the cmis.url system property, else REMOTE_SERVER_URL
		parameter.put(SessionParameter.ATOMPUB_URL, System.getProperty("cmis.url", FileConstants.REMOTE_SERVER_URL));
		
		// binding type
		parameter.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());

		// create session factory
		SessionFactory f = SessionFactoryImpl.newInstance();
		Session session = null;
		Repository r = null;
		
		try {
			
			List<Repository> repositories = f.getRepositories(parameter);
			
			// Only the first repository is used. An empty list throws here and is handled like any
			// lookup failure, leaving r null.
			r = repositories.get(0);
		}
		catch(Exception ex) {
			
			LogWriter logWriter = LogWriter.getLogWriter("ERROR", "onHandleIntent");
			logWriter.logError(ex);
			
			mBroadcaster.broadcastIntentWithState(IntentConstant.STATE_ACTION_ERROR);
		}
		
		// With r null nothing further runs, so after a failed lookup the error above is the only
		// broadcast.
		if(null != r) {
		 
			// Session creation needs the repository id in addition to the address and binding.
			parameter.put(SessionParameter.REPOSITORY_ID, r.getId()); 
			 
			// create session
			try {
				session = f.createSession(parameter);
			}
			catch(Exception ex) {
				
				LogWriter logWriter = LogWriter.getLogWriter("ERROR", "onHandleIntent");
				logWriter.logError(ex);
				
				mBroadcaster.broadcastIntentWithState(IntentConstant.STATE_ACTION_ERROR);
				return;
			}
			
			Folder root = session.getRootFolder();
			 
			//iterate through children
			ItemIterable<CmisObject> children = root.getChildren();
			
			List<String> folderName = new ArrayList<String>();
			List<String> vdsFileName = new ArrayList<String>();
			
			Map<String, String> vdsTagMap = new HashMap<String, String>();
			
			for (CmisObject o : children) {
				
				// Top-level folders are looked up by path below. Other entries ending in .vds must be
				// Documents with an sap:tags property; the rest are left out.
				if(o instanceof Folder) {
					folderName.add(o.getName());
				}
				else if(o.getName().endsWith(FileConstants.VDS_EXT)) {
					Document file = (Document) o;
					String fileName = file.getName();
					String fileId = file.getProperty("sap:tags").getValueAsString();
					vdsFileName.add(o.getName());
					
					vdsTagMap.put(fileName, fileId);
				}			
			}
			
			SingletonUtil pInstance = SingletonUtil.getInstance();
			
			List<String> finalFileList = new ArrayList<String>();
			// Folders come before files in the stored list, each group in listing order; for
			// example, children x.vds, A, y.vds give A, x.vds, y.vds.
			finalFileList.addAll(folderName);
			finalFileList.addAll(vdsFileName);
			pInstance.setCloudFolderName(finalFileList);
			
			// The top-level list and tag map are stored before the folders are scanned.
			pInstance.setCloudMainFileImageMap(vdsTagMap);
			
			Map<String, String> cloudFileImageMap = new HashMap<String, String>();
			Map<String, Map<String, String>> cloudFolderMap = new HashMap<String, Map<String, String>>();
			
			for(String parent : folderName) {
				
				// Each top-level folder is fetched again by a path built from its name under the
				// root.
				Folder cloudFolder =  (Folder) session.getObjectByPath("/"+parent);
				ItemIterable<CmisObject> folderChildren = cloudFolder.getChildren();
				List<String> fileIds = new ArrayList<String>();
				
				Map<String, String> vdsFileMap = new HashMap<String, String>();
				
				for (CmisObject child : folderChildren) {
					
					// Nested folders are left out.
					if(!(child instanceof Document)) {
						continue;
					}
					Document file = (Document) child;
					String fileName = file.getName();					
					String id = file.getProperty("sap:tags").getValueAsString();
					
					fileIds.add(id);
					vdsFileMap.put(fileName, id);
				}
				
				// Only folders holding at least one document get a thumbnail tag. The same map is
				// passed to setCloudFileImageMap after each such folder, and is never set if no
				// folder has a document.
				if(fileIds.size() > 0) {
					// The first document in listing order supplies the tag; a folder listing p.vds
					// then q.vds uses the tag of p.vds.
					cloudFileImageMap.put(parent, fileIds.get(0));
					SingletonUtil.getInstance().setCloudFileImageMap(cloudFileImageMap);
				}
				
				// Every folder gets an entry, an empty map if it holds no documents, so
				// selectFolders finds a map for each listed folder.
				cloudFolderMap.put(parent, vdsFileMap);
			}
			
			pInstance.setCloudChildFileMap(cloudFolderMap);
			
			// Sent only after every shared map has been set.
			mBroadcaster.broadcastIntentWithState(IntentConstant.STATE_ACTION_COMPLETE);
			
		}
	}
}
