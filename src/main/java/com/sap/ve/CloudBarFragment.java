/*
 * Shows cloud content as a grid once loading has completed, and a progress spinner before then.
 * onCreateView reads the load status, file names and folder name from the fragment arguments. With
 * the complete status it builds a CloudImageAdapter: for the top level when there is no folder
 * name, or for one folder's files otherwise. The adapter fills its list from the shared
 * SingletonUtil state that the loading service stores. Tapping a folder opens a child activity and
 * tapping a file opens a download activity, and thumbnails are decoded from Base64 tags in the
 * same shared maps.
 */
package com.sap.ve;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CloudBarFragment extends BarFragment {

	private GridView gridView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
		List<String> fileNames = new ArrayList<String>();
		// Without arguments these defaults apply: an empty list, status 0 and an empty folder
		// name, which would pick the top-level adapter.
		int loadStatus = 0;
		String folderName = "";
		Bundle arguments = getArguments();
		
		if(null != arguments) {		
			loadStatus = arguments.getInt("LoadStatus");
			fileNames = arguments.getStringArrayList(FileConstants.FILE_NAME);
			folderName = arguments.getString(FileConstants.FOLDER_NAME);
		}
		
		// cloud content has been loaded
		if(loadStatus == IntentConstant.STATE_ACTION_COMPLETE) {
			
			ImageAdapter imageAdapter = null;
			// A null or empty folder name means the top level; otherwise the passed file names
			// become the adapter's child list.
			if(null == folderName || folderName.isEmpty()) {
				imageAdapter = new CloudImageAdapter(getActivity());
			}
			else {
				imageAdapter = new CloudImageAdapter(getActivity(), (ArrayList<String>) fileNames, folderName);
			}
				
			
			gridView = generateGridView(inflater, imageAdapter, getActivity());
			return gridView;
		}
		else {
			
			// Inflated against the container without attaching, since onCreateView must return an
			// unattached view.
			View rootView = inflater.inflate(R.layout.fragment_progress, container, false);		
			ProgressBar spinner = (ProgressBar) rootView.findViewById(R.id.progressBar1);
			spinner.setVisibility(View.VISIBLE);
	
			return rootView;
		}	
	}
	
	public class CloudImageAdapter extends ImageAdapter {
		
		public CloudImageAdapter(Context c) {
			super(c);
		}
		
		public CloudImageAdapter(Context c, ArrayList<String>childNames, String folderName) {
			super(c, childNames, folderName);
		}

		private List<String> remoteFileList;
		
		/**
		 * Set by getImages when a folder is shown; it decides which map doInBackground reads tags
		 * from.
		 */
		private boolean childCloudView = false;
		
		/**
		 * Loads one list into both the shown bitmap list and the search copy. Inside a folder that
		 * list is the child file names, and child mode is switched on. At the top level it is the
		 * shared list of folder and file names.
		 */
		public void getImages() {
			
			List<String> fileNames = new ArrayList<String>();
			
			String folderName = this.getFolderName();
			
			if(null != folderName && !folderName.isEmpty()) {
				
				fileNames = this.getChildFolderFileList();
				
				this.setBitMapList(fileNames);
				this.setBitMapListCachedForSearch(fileNames);
				this.setChildCloudView(true);
				this.setCloudView(true);
			}
			else {
				
				List<String> cloudFolderName = SingletonUtil.getInstance().getCloudFolderName();
				
				this.setBitMapList(cloudFolderName);
				this.setBitMapListCachedForSearch(cloudFolderName);
				this.setCloudView(true);
			}
		}

		public void selectFolders(TextView label,
				String currentDir, ImageView image, List<String> bitmapList, View convertView) {
			
			// The label text must name a folder in the shared child map; the folder's file names
			// are the keys of its name-to-tag map.
			Map<String, String> folderMap = SingletonUtil.getInstance().getCloudChildFileMap().get(label.getText());
			
			Set<String> childFileNames = folderMap.keySet();
			
			ArrayList<String> childFileList = new ArrayList<String>();
			childFileList.addAll(childFileNames);
			
			Intent intent = new Intent();
			intent.setClassName(FileConstants.MAIN_PACKAGE_NAME, FileConstants.VISUAL_ENTERPRISE_CHILD_ACTIVITY);
			intent.putExtra(FileConstants.FOLDER_NAME, label.getText());
			intent.putStringArrayListExtra(FileConstants.FILE_NAME, childFileList);
			// CHILD_CLOUD_TAB is passed as the string "true", not as a boolean extra.
			intent.putExtra(FileConstants.CHILD_CLOUD_TAB, "true");
			
			getContext().startActivity(intent);
			
		}
			
		protected void openImage(View rootView, String filePath) {
			
			// The cast requires the grid to sit inside a FragmentsActivity.
			FragmentsActivity fc = (FragmentsActivity)rootView.getContext();
					
			Intent intent = new Intent();
			intent.setClassName(FileConstants.MAIN_PACKAGE_NAME, FileConstants.DOWNLOAD_ACTIVITY);
			
			intent.putExtra(FileConstants.VDS_FILE, filePath);
			
			// The folder name is added only when this adapter shows a folder's files.
			if(null != this.getFolderName() && !"".equals(this.getFolderName())) {
				intent.putExtra(FileConstants.FOLDER_NAME, this.getFolderName());
			}
			
			fc.startActivity(intent);		
		}	
		
		@Override
		public BitmapWorkerTask setBitMapWorkerTask(ImageView imageView) {
			
			return new CloudBitmapWorkerTask(imageView);
		}
		
		public class CloudBitmapWorkerTask extends ImageAdapter.BitmapWorkerTask {
			
			public CloudBitmapWorkerTask(ImageView imageView) {
				super(imageView);
			}
			
			/**
			 * params[0] is the grid entry's name, which also serves as the memory-cache key.
			 */
			protected Bitmap doInBackground(String... params) {
				
				
				Bitmap bitmap = null;
				
				String fileName = params[0];
				
				// Names without .vds are folders. Their thumbnail is the tag of the folder's first
				// file, keyed by folder name; a folder without files has none.
				if(!fileName.endsWith(FileConstants.VDS_EXT)) {
					Map<String, String> folderTags = SingletonUtil.getInstance().getCloudFileImageMap();
					if(folderTags == null || folderTags.get(fileName) == null) {
						return null;
					}
					byte[] byteArray = Base64.decode(folderTags.get(fileName), Base64.DEFAULT);
					bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
					
					addBitmapToMemoryCache(String.valueOf(params[0]), bitmap);
				}
				else {
					
					// Inside a folder, the file's tag is looked up under the current folder name
					// in the child map; at the top level it comes from the main file map.
					if(isChildCloudView()) {
						
						byte[] byteArray = Base64.decode(SingletonUtil.getInstance().getCloudChildFileMap().get(getFolderName()).get(fileName), Base64.DEFAULT);
						// decodeByteArray returns null when the bytes are not a decodable image.
						bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
						
						addBitmapToMemoryCache(String.valueOf(params[0]), bitmap);
					}
					else {
					
						byte[] byteArray = Base64.decode(SingletonUtil.getInstance().getCloudMainFileImageMap().get(fileName), Base64.DEFAULT);
						bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
						
						addBitmapToMemoryCache(String.valueOf(params[0]), bitmap);
					}
				}
				
				return bitmap;
			}
		}

		public List<String> getRemoteFileList() {
			return remoteFileList;
		}

		public void setRemoteFileList(List<String> remoteFileList) {
			this.remoteFileList = remoteFileList;
		}

		public boolean isChildCloudView() {
			return childCloudView;
		}

		public void setChildCloudView(boolean childCloudView) {
			this.childCloudView = childCloudView;
		}
	}	
}
