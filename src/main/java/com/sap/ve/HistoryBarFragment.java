/*
 * Shows recently used files and collections as a thumbnail grid, and keeps the adapter's lists,
 * its collection-to-files map and the database in step when collections are created, filled or
 * renamed. The fragment builds a HistoryImageAdapter from its arguments. The adapter lists either
 * one collection's recent files, or the overall recent files together with collection entries.
 * Methods that change collections write through the FileDataSource where they persist anything,
 * then adjust the adapter's lists and refresh the grid. Thumbnails come from the inner worker
 * task, which reads the same folder-file map to pick a collection's cover image.
 */
package com.sap.ve;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.sap.ve.database.FileDataSource;
import com.sap.ve.database.FileDetails;
import com.sap.ve.database.FolderDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * gridView is set only in onCreateView, and refreshGridView relies on it once an adapter exists.
 */
public class HistoryBarFragment extends BarFragment {

	private GridView gridView;

	/**
	 * The adapter has two modes, chosen by whether it was given a folder name: one collection's
	 * recent files, or the home view mixing loose recent files with collection names.
	 */
	public class HistoryImageAdapter extends ImageAdapter {
		/**
		 * This caps the recent files fetched for the home view; collection mode fetches without
		 * this cap.
		 */
		private static final int RECENT_FILES_COUNT = 50;

		public HistoryImageAdapter(Context context) {
			super(context);
		}
		//Constructor to record all the files in the collection to implement the dynamic loading of the main view files
		public HistoryImageAdapter(Context context, ArrayList<String> fileNames, String folderName) {
			super(context, fileNames, folderName);
		}
		/**
		 * Rebuilds the adapter's lists from the database. Both branches end by storing bitmapList
		 * as the displayed list and as the search cache.
		 */
		@Override
		public void getImages() {
			FileDataSource datasource = getDatasource();
			String folderName = getFolderName();
			ArrayList<String> bitmapList = new ArrayList<String>();
			if(folderName!=null && !folderName.isEmpty()){
				// In collection mode the favourites are reloaded on every call, whereas the home
				// branch loads them only when none are held yet.
				setSavedFavouriteList(datasource.getAllFavorites());
				for (FileDetails fileDetails : getDatasource()
						.getRecentForFolder(folderName))
					bitmapList.add(fileDetails.getFileName());
				//Set the flag files in collection if the current collection has files
				setFilesInCollection(!bitmapList.isEmpty());
				// When the collection has no recent files, setImageFiles is skipped and the
				// earlier image file list is left as it was.
				if (isFilesInCollection())
					setImageFiles(bitmapList);
				// Collection mode keeps every folder in folderList, not only the recent ones.
				folderList = getDatasource().getAllFolder();
			}else{
				for (FileDetails fileDetails : datasource
						.getRecentFileDetails(RECENT_FILES_COUNT))
					bitmapList.add(fileDetails.getFileName());
				if((getSavedFavouriteList()==null || getSavedFavouriteList().isEmpty())){
					setSavedFavouriteList(datasource.getAllFavorites());
				}
				// Only the 15 most recent collection names become grid entries in the home view.
				folderList = getDatasource().getRecentFolderNames(15);
				outSideFileList = getDatasource().getAllOutSideRecentFiles();
				//code to set the display list files based file names
				ArrayList<FolderDetails> folderDetailsList = getDatasource()
						.getAllFolderDetails();
				// Files that belong to a collection are recorded in the folder-file map and pulled
				// out of the loose list, so they appear only through their collection. For
				// example, recent files a, b and c, with collection X holding b, leave a and c in
				// bitmapList and X -> [b] in the map.
				if (folderDetailsList != null && !folderDetailsList.isEmpty()) {
					for (FolderDetails folderDetails : folderDetailsList) {
						if (folderDetails.getFileNameList() != null
								&& !folderDetails.getFileNameList().isEmpty()) {
							getFolderFileMap().put(
									folderDetails.getFolderName(),
									folderDetails.getFileNameList());
							bitmapList.removeAll(folderDetails.getFileNameList());
						}
					}
				}
				// Image files are set before collection names are appended, so at this point the
				// list holds only loose files.
				setImageFiles(bitmapList);
				if (folderList!=null && !folderList.isEmpty()) {
					bitmapList.addAll(folderList);
				}

				// hasFiles counts collection entries too, so a home view holding only collections
				// still reports files.
				setHasFiles(!bitmapList.isEmpty());
				//The main view files are the displayed files without the collections
				List<String> mainViewFiles = new ArrayList<String>();
				// Removing folderList with removeAll drops every entry equal to a collection name.
				// With [a, c, X] and folderList [X], the main view files are [a, c].
				mainViewFiles.addAll(bitmapList);
				mainViewFiles.removeAll(folderList);
				setMainViewFiles(mainViewFiles);
			}

			setBitMapList(bitmapList);
			setBitMapListCachedForSearch(bitmapList);
		}
		/**
		 * Appends the name to the displayed list and to folderList without writing to the
		 * database, then notifies and refreshes the grid.
		 */
		public void addNewCollectionToGrid(String newCollectionName) {
			List<String> bitMapList = getBitMapList();
			bitMapList.add(newCollectionName);
			folderList.add(newCollectionName);
			setBitMapList(bitMapList);
			notifyDataSetChanged();

			// Refresh image grid
			refreshGridView();
		}

		/**
		 * Appends the selected files after whatever the map already held for the collection:
		 * existing [a] plus selected [b, c] gives [a, b, c]. The files are then taken out of the
		 * displayed list, and the collection is recorded in folderList and in getNewFolderList.
		 * The selection is then cleared. Saving to the database is left to the caller.
		 */
		public void moveFilesToCollection(String collectionName,
				List<String> selectedFileList) {
			List<String> tempFileList = getFolderFileMap()
					.get(collectionName);
			ArrayList<String> newFileList = new ArrayList<String>();
			if (tempFileList != null && !tempFileList.isEmpty())
				newFileList.addAll(tempFileList);
			newFileList.addAll(selectedFileList);
			getFolderFileMap().put(collectionName, newFileList);
			folderList.add(collectionName);
			//Remove Files from Main View
			getBitMapList().removeAll(selectedFileList);
			getNewFolderList().add(collectionName);
			resetSelectedFiles();
			notifyDataSetChanged();
			// Refresh image grid
			refreshGridView();
		}
		/**
		 * Supplies the worker below, so that collection entries get a cover thumbnail as well.
		 */
		@Override
		public BitmapWorkerTask setBitMapWorkerTask(ImageView imageView) {
			return new DocumentBitmapWorkerTask(imageView);
		}

		public class DocumentBitmapWorkerTask extends BitmapWorkerTask {
			public DocumentBitmapWorkerTask(ImageView imageView) {
				super(imageView);
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap thumbnail = null;

				// Names that end in the VDS or CGM extension, compared case-insensitively, are
				// decoded directly at 100x100. Any other name is treated as a collection and
				// looked up in the folder-file map.
				if ((params[0].toLowerCase().endsWith(FileConstants.VDS_EXT)) || (params[0].toLowerCase().endsWith(FileConstants.CGM_EXT))) {
					thumbnail = new Utils()
							.decodeImagesFormVDS(getActivity(), getCoreWrapper(),
									params[0],
									100,
									100, getOutSideFileList());

				} else {
					// A collection shows the thumbnail of its first file
					List<String> inputFileDetailsList = getFolderFileMap()
							.get(params[0]);
					// An unknown or empty collection falls back to the bundled no-thumbnail image.
					if (inputFileDetailsList != null
							&& !inputFileDetailsList.isEmpty())
						thumbnail = new Utils()
								.decodeImagesFormVDS(
										getActivity(),
										getCoreWrapper(),
										inputFileDetailsList.get(0),
										100,
										100, getOutSideFileList());
					else
						thumbnail = BitmapFactory
						.decodeResource(getResources(),
								R.drawable.nothumbnailimage2x);
				}
				// The bitmap is cached under the grid entry's name, so a collection's cover is
				// stored under the collection name rather than under its first file's name.
				addBitmapToMemoryCache(String.valueOf(params[0]), thumbnail);
				return thumbnail;
			}

		}

		/**
		 * Takes one of two paths, depending on whether the map holds files for the old name. A
		 * collection with files has its database record renamed and its map entry moved to the new
		 * key. An empty one is deleted and recreated with the same ID, the new name, and fresh
		 * access and change times. Both paths swap the name in the displayed list, clear the
		 * selection and refresh the grid.
		 */
		public void renameCollection(String fromCollectionName, String toCollectionName) {
			ArrayList<String> tempFileList = getFolderFileMap()
					.get(fromCollectionName);
			// Map value of the fromCollection has to map with the toCollection name along with the key
			if (tempFileList != null && !tempFileList.isEmpty()) {
				FolderDetails folderDetails = getDatasource().getFolderDetailsByName(fromCollectionName);
				folderDetails.setFolderName(toCollectionName);
				getDatasource().renameFolder(folderDetails);

				getFolderFileMap().remove(fromCollectionName);
				getFolderFileMap().put(toCollectionName, tempFileList);

				// The new name is appended at the end of the list rather than placed where the old
				// name was.
				getBitMapList().remove(fromCollectionName);
				getBitMapList().add(toCollectionName);

				resetSelectedFiles();
				notifyDataSetChanged();

				// Refresh image grid
				refreshGridView();
			} else {
				getBitMapList().remove(fromCollectionName);
				getBitMapList().add(toCollectionName);

				FileDataSource datasource = getDatasource();
				// The ID is read before the deletion, so the recreated record can keep it.
				long fromCollectionId = datasource.getFolderDetailsByName(fromCollectionName).getFolderID();
				getDatasource().deleteFolder(fromCollectionId);

				FolderDetails folderDetails = new FolderDetails();
				folderDetails.setFolderID(fromCollectionId);
				folderDetails.setFolderName(toCollectionName);
				folderDetails.setAccessedOn(System.currentTimeMillis());
				folderDetails.setChangedOn(System.currentTimeMillis());
				getDatasource().createOrUpdateFolder(folderDetails);

				resetSelectedFiles();
				notifyDataSetChanged();

				// Refresh image grid
				refreshGridView();
			}
		}
	}

	/**
	 * A non-empty FOLDER_NAME argument opens a single collection and hands FILE_NAME to the
	 * adapter. With no arguments, or an empty name, the home view is built and FILE_NAME is not
	 * used.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ImageAdapter imageAdapter;
		String folderName = null;
		ArrayList<String> fileNames = null;
		Bundle bundle = getArguments();
		if (bundle != null) {
			fileNames = bundle.getStringArrayList(FileConstants.FILE_NAME);
			folderName = bundle
					.getString(FileConstants.FOLDER_NAME);
		}
		//check if Collection is clicked or not
		if (folderName == null || folderName.isEmpty()) {
			imageAdapter = new HistoryImageAdapter(getActivity());
		} else {
			imageAdapter = new HistoryImageAdapter(getActivity(), fileNames, folderName);
		}

		gridView = generateGridView(inflater, imageAdapter, getActivity());
		return gridView;
	}

	/**
	 * When isRename is true only the grid entry is added. Otherwise the current selection is also
	 * stored in the collection and moved out of the main view.
	 */
	public void addCollectionToGrid(String newCollectionName, boolean isRename) {
		// Add new Collection to the ImageAdapter to display it in GridView
		((HistoryImageAdapter) getImageAdapter())
		.addNewCollectionToGrid(newCollectionName);
		//If it's not rename than save selected files to that collection
		if (!isRename) {
			assignFilesToFolder(newCollectionName);
		}
	}

	@Override
	public void refreshGridView() {
		// Before onCreateView has supplied an adapter, this does nothing.
		if (getImageAdapter() != null) {
			((HistoryImageAdapter) getImageAdapter()).getImages();
			gridView.invalidateViews();
		}
	}

	/**
	 * Stores the adapter's selected files under the collection's existing database ID with fresh
	 * times, then moves them inside the adapter. The ID is looked up by name, so the collection
	 * must already exist in the database. A null name, or the COLLECTION placeholder in any letter
	 * case, skips every step.
	 */
	public void assignFilesToFolder(String collectionName) {
		HistoryImageAdapter imageAdapter = (HistoryImageAdapter) getImageAdapter();
		//Don't assign files if collection is not getting created
		if (collectionName != null
				&& !FileConstants.COLLECTION.equalsIgnoreCase(collectionName)) {
			FolderDetails folderDetails = new FolderDetails();
			folderDetails
			.setFileNameList((ArrayList<String>) imageAdapter
					.getSelectedFileList());
			folderDetails.setFolderName(collectionName);
			folderDetails.setFolderID(imageAdapter.getDatasource()
					.getFolderDetailsByName(collectionName).getFolderID());
			folderDetails.setAccessedOn(System.currentTimeMillis());
			folderDetails.setChangedOn(System.currentTimeMillis());

			imageAdapter.getDatasource().createOrUpdateFolder(folderDetails);

			imageAdapter.moveFilesToCollection(collectionName,
					imageAdapter.getSelectedFileList());
		}
	}

	public void renameCollection(String newCollectionName) {
		HistoryImageAdapter imageAdapter = (HistoryImageAdapter) getImageAdapter();
		// The first selected item is taken as the collection to rename, so the selection must hold
		// at least one entry.
		String fromCollectionName = imageAdapter.getSelectedFileList().get(0);
		// Map value of the fromCollection has to map with the toCollection name along with the key
		imageAdapter.renameCollection(fromCollectionName, newCollectionName);
	}

	/**
	 * RenameCollection Function to be invoked from the file selection screen
	 * and not from the file home screen
	 * Which is segragated differently
	 *
	 * @param toCollectionName
	 * @param selectedItemsNew
	 */
	public void renameCollection(String toCollectionName, List<String> selectedItemsNew) {
		HistoryImageAdapter imageAdapter = (HistoryImageAdapter) getImageAdapter();
		String fromCollectionName = null;
		// Without a selection there is nothing to rename, and the method returns.
		if (selectedItemsNew == null || selectedItemsNew.isEmpty()) {
			return;
		} else {
			fromCollectionName = selectedItemsNew.get(0);
		}

		// Map value of the fromCollection has to map with the toCollection name along with the key
		imageAdapter.renameCollection(fromCollectionName, toCollectionName);
	}

	/**
	 * Unlike the overload that takes a boolean, this adds no grid entry and uses the given list
	 * instead of the adapter's selection.
	 */
	public void addCollectionToGrid(String collectionName,
			List<String> selectedItems) {
		assignFilesToNewFolder(collectionName, selectedItems);
	}

	//for the excisting folder
	private void assignFilesToNewFolder(String collectionName,
			List<String> selectedItems) {
		// Follows the same steps as assignFilesToFolder, but with a list supplied by the caller.
		HistoryImageAdapter imageAdapter = (HistoryImageAdapter) getImageAdapter();
		//Don't assign files if collection is not getting created
		if (collectionName != null
				&& !FileConstants.COLLECTION.equalsIgnoreCase(collectionName)) {
			FolderDetails folderDetails = new FolderDetails();
			folderDetails.setFileNameList((ArrayList<String>) selectedItems);
			folderDetails.setFolderName(collectionName);
			folderDetails.setFolderID(imageAdapter.getDatasource()
					.getFolderDetailsByName(collectionName).getFolderID());
			folderDetails.setAccessedOn(System.currentTimeMillis());
			folderDetails.setChangedOn(System.currentTimeMillis());

			imageAdapter.getDatasource().createOrUpdateFolder(folderDetails);
			imageAdapter.moveFilesToCollection(collectionName, selectedItems);
		}
	}

}
