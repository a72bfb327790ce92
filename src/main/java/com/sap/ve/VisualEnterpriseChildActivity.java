/*
 * Shows the tabs for one folder, opened with the folder name, its file list and a cloud flag in
 * the intent extras. For a cloud folder the given list is used. It is also stored on the parent
 * activity and in a fresh bundle that replaces the saved state for the tab host. For a local
 * folder the list is read from the data source by name. Each tab fragment then receives the folder
 * name and list as arguments, and an error left pending in SingletonUtil is shown once creation
 * ends.
 */
package com.sap.ve;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class VisualEnterpriseChildActivity extends FragmentsActivity {

	private String folderName;
	private ArrayList<String> childFileList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_layout);
		ArrayList<String> list = getIntent().getExtras().getStringArrayList(FILE_NAME);
		String name = getIntent().getExtras().getString(FOLDER_NAME);
		String isCloud = getIntent().getExtras().getString(CHILD_CLOUD_TAB);

		Bundle bundle = savedInstanceState;
		if(name != null){
			folderName = name;
			titleView.setText(name);
			if(list != null){
				if(isCloud != null && isCloud.equals("true")) {
					childFileList = list;
					bundle = new Bundle();
					bundle.putString(CHILD_CLOUD_TAB, "true");
					bundle.putString(FOLDER_NAME, folderName);
					bundle.putStringArrayList(FILE_NAME, childFileList);
					setChildCloud(true);
					setChildFolderName(folderName);
					setChildfolderFileList(childFileList);
				} else {
					// The extras list is not used here; its presence only gates this lookup.
					childFileList = getDataSource().getFolderDetailsByName(name).getFileNameList();
				}
			}
		}
		initialiseTabHost(bundle);
		SingletonUtil singletonUtil = SingletonUtil.getInstance();
		final boolean displayalert = singletonUtil.isDisplayError();
		final Intent data = SingletonUtil.getDataIntent();
		final int resultVal = singletonUtil.getResultVal();
		if (displayalert) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showAlertDialog(resultVal,data);					
				}
			});
		}
	}

	@Override
	protected void addArgumentsToFragment(TabInformation tabInfo) {
		if (folderName != null && !"".equalsIgnoreCase(folderName)) {
			Bundle bundle = new Bundle();
			bundle.putString(FOLDER_NAME, folderName);
			if(childFileList != null && childFileList.size() > 0){
				bundle.putStringArrayList(FILE_NAME, childFileList);
			}
			tabInfo.getFragment().setArguments(bundle);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child activity shows the error dialog for its result.
		if (resultCode == RESULT_CANCELED)
			showAlertDialog(resultCode, data);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

}
