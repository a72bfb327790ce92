/*
 * Shows favorite files in a grid: either every favorite that no folder holds, or the favorites of
 * the one folder named in the fragment arguments. onCreateView picks the adapter from the
 * FOLDER_NAME argument, builds the grid and sorts it by the order saved in shared preferences, and
 * onStart sorts again only when that saved order has changed. The inner adapter's getImages
 * reloads its lists from the datasource, drops files that belong to folders, sorts them and hands
 * them to the bitmap lists. refreshGridView calls getImages and redraws the grid.
 * assignFilesToFolder saves the selection into a stored folder and then moves the files in the
 * adapter's in-memory maps, which refreshes the grid.
 */
package com.sap.ve;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.sap.ve.FilenameComparator.SortOrder;
import com.sap.ve.database.FileDetails;
import com.sap.ve.database.FolderDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoritesBarFragment extends BarFragment implements FileConstants {

	private GridView gridView;
	private SortOrder sortOrder;

	/**
	 * Runs only for a non-null name that is not "Collection" in any letter case. The looked-up
	 * folder details are used without a check, so the name is expected to match a stored folder.
	 */
	public void assignFilesToFolder(String folderName) {
		FavoritesImageAdapter favoritesImageAdapter = (FavoritesImageAdapter) getImageAdapter();
		if (folderName != null && !COLLECTION.equalsIgnoreCase(folderName)) {
			// Starts from the stored folder, so the update keeps its timestamps (History lists it).
			FolderDetails folderDetails = favoritesImageAdapter.getDatasource().getFolderDetailsByName(folderName);
			// The selection replaces the folder's file list. The cast needs getSelectedFileList to
			// return an ArrayList at runtime, or it throws ClassCastException.
			folderDetails.setFileNameList((ArrayList<String>) favoritesImageAdapter.getSelectedFileList());
			folderDetails.setFolderName(folderName);
			folderDetails.setFolderID(favoritesImageAdapter.getDatasource().getFolderDetailsByName(folderName).getFolderID());
			// Saved before moveFilesToCollection runs, because that call ends in refreshGridView.
			// refreshGridView rebuilds the list from the datasource, and moved files that were not
			// stored in a folder would reappear.
			favoritesImageAdapter.getDatasource().createOrUpdateFolder(folderDetails);
			favoritesImageAdapter.moveFilesToCollection(folderName, favoritesImageAdapter.getSelectedFileList());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();
		Bundle bundle = getArguments();

		ArrayList<String> fileList = null;
		String folderName = null;

		if (bundle != null) {
			fileList = bundle.getStringArrayList(FILE_NAME);
			folderName = bundle.getString(FOLDER_NAME);
		}

		FavoritesImageAdapter favoritesImageAdapter;

		// An empty folder name is handled like a missing one and gives the general favorites
		// adapter.
		if (folderName != null && !folderName.isEmpty()) {
			favoritesImageAdapter = new FavoritesImageAdapter(activity, fileList, folderName);
		} else {
			favoritesImageAdapter = new FavoritesImageAdapter(activity);
		}
		gridView = generateGridView(inflater, favoritesImageAdapter, activity);

		// SortOrder.valueOf throws IllegalArgumentException if the stored text is not a constant
		// name. When the key is absent, "ASCENDING" is used. The field keeps the order that was
		// applied so onStart can compare against it.
		sortOrder = SortOrder.valueOf(activity.getSharedPreferences(VISUALVIEWER, Activity.MODE_PRIVATE).getString(SAPFilesSorting, SortOrder.ASCENDING.toString()));
		sortView(new FilenameComparator(sortOrder));
		return gridView;
	}

	@Override
	public void onStart() {
		super.onStart();
		SortOrder sortOrder = SortOrder.valueOf(getActivity().getSharedPreferences(VISUALVIEWER, Activity.MODE_PRIVATE).getString(SAPFilesSorting, SortOrder.ASCENDING.toString()));
		// Enum identity comparison. On first display onStart follows onCreateView with the same
		// preference, so no second sort happens.
		if (this.sortOrder != sortOrder) {
			this.sortOrder = sortOrder;
			sortView(new FilenameComparator(sortOrder));
		}
	}

	@Override
	public void refreshGridView() {
		FavoritesImageAdapter favoritesImageAdapter = (FavoritesImageAdapter) getImageAdapter();

		// The adapter can be null when no view has been created yet.
		if (favoritesImageAdapter != null) {
			favoritesImageAdapter.getImages();
			gridView.invalidateViews();
		}
	}

	/**
	 * Only a call with isCollection false assigns files; otherwise nothing happens.
	 */
	public void addCollection(String folderName, boolean isCollection) {
		if (!isCollection) {
			assignFilesToFolder(folderName);
		}
	}

	public class FavoritesImageAdapter extends ImageAdapter {

		public FavoritesImageAdapter(Context context) {
			super(context);
		}

		public FavoritesImageAdapter(Context context, ArrayList<String> fileList, String folderName) {
			super(context, fileList, folderName);
		}

		@Override
		public void getImages() {
			String folderName = getFolderName();

			ArrayList<String> fileList;
			// Folder mode lists only that folder's favorites.
			if (folderName != null && !folderName.isEmpty()) {
				fileList = new ArrayList<String>();
				List<FileDetails> files = getDatasource().getFavoritesForFolder(folderName);
				for (FileDetails details : files) {
					fileList.add(details.getFileName());
				}
				// The flag is true only when the folder has at least one favorite. When it has
				// none, setImageFiles is not called here.
				setFilesInCollection(!fileList.isEmpty());
				if (isFilesInCollection()) {
					setImageFiles(fileList);
				}
				folderList = getDatasource().getAllFolder();
			} else {
				fileList = new ArrayList<String>();
				List<String> files = getDatasource().getAllFavorites();
				outSideFileList = getDatasource().getAllOutSideRecentFiles();

				for (String file : files) {
					fileList.add(file);
				}

				ArrayList<FolderDetails> folderDetailsList = getDatasource().getAllFolderDetails();

				// Removes every file that any folder lists. For example, favorites [a, b, c] with
				// one folder holding [b] leave [a, c].
				if (folderDetailsList != null && !folderDetailsList.isEmpty()) {
					for (FolderDetails folderDetails : folderDetailsList) {
						if (folderDetails.getFileNameList() != null && !folderDetails.getFileNameList().isEmpty()) {
							fileList.removeAll(folderDetails.getFileNameList());
						}
					}
				}

				// setMainViewFiles is called only in the general mode and only when files remain.
				setHasFiles(!fileList.isEmpty());
				if (hasFiles()) {
					setImageFiles(fileList);
					setMainViewFiles(fileList);
				}

				folderList = getDatasource().getAllFolder();
			}
			
			// Uses the saved order, so a sort chosen on this screen (which does not pass through
			// onStart) also applies to later reloads.
			sortOrder = SortOrder.valueOf(getContext().getSharedPreferences(VISUALVIEWER, Activity.MODE_PRIVATE).getString(SAPFilesSorting, SortOrder.ASCENDING.toString()));
			// Sorts in place case-insensitively, even when the list is empty, before the same list
			// goes to both bitmap lists.
			Collections.sort(fileList, new FilenameComparator(sortOrder));
			setBitMapList(fileList);
			setBitMapListCachedForSearch(fileList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			View view = super.getView(position, convertView, viewGroup);

			// The favorite marker is forced visible on every cell, whatever the superclass set.
			final ImageView fileFavorite = (ImageView) view.findViewById(R.id.fileFavorite);
			fileFavorite.setVisibility(View.VISIBLE);

			return view;
		}

		/*
		 * UnFavorite updates the UI with fileView can be in default mode or
		 * selection mode.
		 */
		@Override
		public View.OnClickListener onClickUnFavoriteListener(final View unfavourite, final View favourite, final String fileName) {
			// Undoes onClickFavoriteListener. The file is appended at the end of the bitmap list,
			// not at its sorted position, and is dropped from the unfavourite list.
			return new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					unfavourite.setVisibility(View.INVISIBLE);
					favourite.setVisibility(View.VISIBLE);

					getBitMapList().add(fileName);
					getUnFavouriteList().remove(fileName);
				}
			};
		}

		/*
		 * Favorite updates the UI with fileView can be in default mode or
		 * selection mode.
		 */
		@Override
		public View.OnClickListener onClickFavoriteListener(final View unfavourite, final View favourite, final String fileName) {
			// Marks the file as pending unfavorite. It is swapped out of the bitmap list into the
			// unfavourite list, and the icons trade visibility.
			return new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					unfavourite.setVisibility(View.VISIBLE);
					favourite.setVisibility(View.INVISIBLE);

					getBitMapList().remove(fileName);
					getUnFavouriteList().add(fileName);
				}
			};
		}

		/**
		 * Builds a fresh list from the folder's current entries, if any, followed by the new
		 * names, and duplicates are kept. For example, [a] plus [b, a] gives [a, b, a]. The names
		 * are then taken out of the grid, the folder is recorded as new, and the grid is
		 * refreshed.
		 */
		public void moveFilesToCollection(String folderName, List<String> fileNameList) {
			List<String> fileList = getFolderFileMap().get(folderName);
			List<String> tempList = new ArrayList<String>();
			if (fileList != null && !fileList.isEmpty()) {
				tempList.addAll(fileList);
			}
			tempList.addAll(fileNameList);
			getFolderFileMap().put(folderName, (ArrayList<String>) tempList);

			// remove the selected items from favourite list
			getBitMapList().removeAll(fileNameList);
			// Update UI with newFolderList
			getNewFolderList().add(folderName);

			notifyDataSetChanged();
			refreshGridView();
		}
	}
}
