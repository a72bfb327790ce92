/*
 * A grid fragment whose editing, sorting, search, selection, deletion and favorites operations are
 * passed on to the ImageAdapter it holds. generateGridView must run first: it inflates the grid,
 * gives the adapter a bitmap LRU cache limited by byte size, and stores the adapter here. Until
 * then imageAdapter is null. Saving favorites, search, search cancel, select all, reset selection
 * and the bitmap count skip null; the other forwarders require the adapter to exist. imageFiles
 * and mainViewFiles are kept as private copies, which selectAll hands to the adapter.
 */
package com.sap.ve;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public class BarFragment extends Fragment {
	
	/**
	 * Set by generateGridView or setImageAdapter; the null-checking forwarders do nothing while it
	 * is null.
	 */
	private ImageAdapter imageAdapter;
	
	/**
	 * Holds the mode last passed to edit or setEnableEdit.
	 */
	private boolean enableEdit = false; 
	
	/**
	 * A copy made by setImageFiles; null until set, and passed to the adapter in selectAll.
	 */
	private List<String> imageFiles;
	
	/**
	 * A copy made by setMainViewFiles; null until set, and passed to the adapter in selectAll.
	 */
	private List<String> mainViewFiles;
	
	
	public class OnImageClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		}
	}
	
	
	public ImageAdapter getImageAdapter() {
		return imageAdapter;
	}
	
	public void setImageAdapter(ImageAdapter imageAdapter) {
		this.imageAdapter = imageAdapter;
	}
	
	/**
	 * The mode is recorded before the adapter is switched, and the adapter must already exist.
	 */
	public void edit(boolean edit) {
		setEnableEdit(edit);
		imageAdapter.editView(edit);
	}
	
	
	public void saveFavoriteList(boolean validateKey) {
		
		if(null != imageAdapter) {
			
			imageAdapter.saveFavoriteList(validateKey);
		}
	}
	
	public void sortView(FilenameComparator comparator) {
		imageAdapter.sortGridView(comparator);
	}
	
	public void deleteFiles() {
		imageAdapter.deleteFileFolder();
	}
	
	public void refreshGridView() {
	}
	
	public void setChildFolder(String menuItemTitle, ArrayList<String> childFileNames) {
		imageAdapter.setChildFolderFileList(childFileNames);
	}
	
	public void doSearchQuery(String query) {
		
		if(null != imageAdapter) {
			imageAdapter.searchView(query);
		}
		
	}
	
	public void onSearchCancel() {
		
		if(null != imageAdapter) {
			imageAdapter.searchCancel();
		}
	}
	
	public GridView generateGridView(LayoutInflater inflater, ImageAdapter imageAdapter, Activity activity) {
				
		// The whole layout is inflated without a parent, and only its grid child is returned.
		View currentView = inflater.inflate(R.layout.viewergrid, null);
		
		GridView rootView = (GridView) currentView.findViewById(R.id.viewerGrid);
		
		rootView.setAdapter(imageAdapter);
				
		// getMemoryClass gives the per-app heap limit in megabytes.
		final int memClass = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// The budget is a sixteenth of the heap, e.g. memClass 64 gives 4 MiB.
		int cacheSize = 1024 * 1024 * memClass / 16;
		
		// Because sizeOf returns each bitmap's byte count, cacheSize is a byte limit; the least
		// recently used bitmaps are evicted once the total exceeds it.
		LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {

				// The cache size will be measured in bytes rather than number of items.
				return bitmap.getByteCount();
			}
		};
		
		// The cache is attached and the adapter is then stored, so later forwarders reach the same
		// adapter that backs the returned grid.
		imageAdapter.setMemoryCache(memoryCache);
		setImageAdapter(imageAdapter);
		return rootView;
	}
	
	public void removeFromCollection(boolean deSelectAll) {
		imageAdapter.removeFilesFromCollection();	
	}
	
	public void removeFromCollection(List<String> deletableFileList) {
		imageAdapter.removeFilesFromCollection(deletableFileList);
	}
	
	public void selectAll(int currentIndex) {
		
		if(null != imageAdapter) {
			imageAdapter.selectAllImages(currentIndex, mainViewFiles, imageFiles);
		}
	}
	
	public void resetSelectedFiles() {
		
		if(null != imageAdapter) {
			imageAdapter.resetSelectedFiles();	
		}
	}
	
	public List<String> getSelectedFileNames() {
		return imageAdapter.getSelectedFileNames();
	}
	
	public int getSelectedFolderIndex() {
		return imageAdapter.getSelectedFolderIndex();
	}
	
	public int getSelectedIndex() {
		return imageAdapter.getSelectedIndex();
	}
	
	public boolean hasFilesOnSDCard() {
		return imageAdapter.hasFiles();
	}
	
	public boolean hasFilesInCollection() {
		return imageAdapter.isFilesInCollection();
	}
	
	public List<String> getFolderList() {
		
		return imageAdapter.getFolderList();
	}

	/**
	 * @return the enableEdit
	 */
	public boolean isEnableEdit() {
		return enableEdit;
	}

	/**
	 * @param enableEdit the enableEdit to set
	 */
	public void setEnableEdit(boolean enableEdit) {
		this.enableEdit = enableEdit;
	}

	/**
	 * @return the imageFiles
	 */
	public List<String> getImageFiles() {
		return imageFiles;
	}

	/**
	 * @param imageFiles the imageFiles to set
	 */
	public void setImageFiles(List<String> imageFiles) {
		// Copies the list so the caller's later changes don't reach this fragment; addAll throws
		// on a null argument.
		this.imageFiles = new ArrayList<String>();
		this.imageFiles.addAll(imageFiles);
	}
	
	public void setMainViewFiles(List<String> mainViewFiles) {
		// Same copying rule as setImageFiles.
		this.mainViewFiles = new ArrayList<String>();
		this.mainViewFiles.addAll(mainViewFiles);
	}
	
	public int getNumBitMaps() {
		
		// Reports 0 bitmaps before any adapter exists.
		if(null == imageAdapter) {
			return 0;
		}
		
		return imageAdapter.getBitMapList().size();
		
	}
	
}
