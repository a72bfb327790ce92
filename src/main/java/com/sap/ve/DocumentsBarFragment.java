/*
 * Shows the document grid in two modes: the main view lists VDS and CGM model files from the app's
 * external files folder together with the stored collection names, and a collection view lists
 * only the files linked to one named folder. onCreateView picks the mode from the fragment
 * arguments, builds the grid and applies the sort order saved in shared preferences; onStart sorts
 * again if that saved order differs from the one last applied. Collection actions (create, assign,
 * rename) write to the adapter's datasource and update the adapter's folder-to-files map and grid
 * list, then call refreshGridView, which re-runs getImages and redraws the grid. Thumbnails are
 * decoded on a worker task, and a collection cell shows its first file.
 */
package com.sap.ve;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.sap.ve.FilenameComparator.SortOrder;
import com.sap.ve.database.FileDetails;
import com.sap.ve.database.FolderDetails;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DocumentsBarFragment extends BarFragment {

    /**
     * Order last applied to the grid; onStart compares it with the stored preference so the grid
     * is sorted again only when the two differ, and getImages also overwrites it from the
     * preference.
     */
    private SortOrder sortOrder = FilenameComparator.SortOrder.ASCENDING;
    /**
     * Set in onCreateView and read by refreshGridView and scrollGridView; it stays null until the
     * view is created, which is why refreshGridView checks it.
     */
    private GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {

        Activity context = getActivity();
        Bundle bundle = getArguments();
        String folderName = null;
        ArrayList<String> favList = null;
        // Without arguments both values stay null, so the adapter below lists the whole folder.
        if (bundle != null) {
            favList = bundle.getStringArrayList(FileConstants.FILE_NAME);
            folderName = bundle.getString(FileConstants.FOLDER_NAME);
        }
        ImageAdapter imageAdapter;
        // A non-null, non-empty folder name opens the collection screen for that folder with the
        // passed file list; null or "" shows the main view.
        if ((folderName != null) && !"".equalsIgnoreCase(folderName)) {
            imageAdapter = new DocumentsImageAdapter(context, favList, folderName);
        } else {
            imageAdapter = new DocumentsImageAdapter(context);
        }

        gridView = generateGridView(inflater, imageAdapter, context);
        /* Apply the saved grid sorting preference */
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                FileConstants.VISUALVIEWER, Context.MODE_PRIVATE);
        // The stored string must be the name of a SortOrder constant, since valueOf throws for any
        // other text; a missing key falls back to ASCENDING.
        sortOrder = SortOrder.valueOf(sharedPreferences.getString(FileConstants.SAPFilesSorting, SortOrder.ASCENDING.toString()));
        FilenameComparator comparator = new FilenameComparator(sortOrder);
        sortView(comparator);

        return gridView;
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(FileConstants.VISUALVIEWER, Context.MODE_PRIVATE);
        SortOrder savedSortOrder = SortOrder.valueOf(sharedPreferences.getString(FileConstants.SAPFilesSorting, SortOrder.ASCENDING.toString()));
        // Enum constants are single instances, so != is enough to detect that the stored order
        // changed since this fragment last sorted.
        if (this.sortOrder != savedSortOrder) {
            this.sortOrder = savedSortOrder;
            FilenameComparator comparator = new FilenameComparator(this.sortOrder);
            sortView(comparator);
        }
    }

    /**
     * Relies on the adapter being a DocumentsImageAdapter, the only adapter type onCreateView
     * creates.
     */
    public void addEmptyCollectionToGrid(String newFolderName) {
        ((DocumentsImageAdapter) this.getImageAdapter())
                .addNewCollectionToGrid(newFolderName);
    }

    /**
     * Reloads the adapter's lists from disk and the datasource through getImages, then invalidates
     * the grid so visible cells are redrawn; both null checks let this run before onCreateView has
     * built the grid.
     */
    @Override
    public void refreshGridView() {
        if (this.getImageAdapter() != null) {
            ((DocumentsImageAdapter) this.getImageAdapter()).getImages();
        }
        if (gridView != null) {
            gridView.invalidateViews();
        }
    }

    /**
     * Adds the adapter's current selection to an existing collection; a null name or the
     * COLLECTION constant (in any letter case) is ignored, and isStartScreen is passed on so a
     * true value keeps the selection.
     */
    public void assignFilesToFolder(String folderName, boolean isStartScreen) {
        DocumentsImageAdapter imgAdapter = (DocumentsImageAdapter) getImageAdapter();
        if ((folderName != null) && !FileConstants.COLLECTION.equalsIgnoreCase(folderName)) {
            // Starts from the stored folder, so the update keeps its timestamps (History lists it).
            FolderDetails folderDetails = imgAdapter.getDatasource().getFolderDetailsByName(folderName);
            // The cast needs getSelectedFileList to return an ArrayList, otherwise a
            // ClassCastException is thrown.
            folderDetails.setFileNameList((ArrayList<String>) imgAdapter
                    .getSelectedFileList());
            folderDetails.setFolderName(folderName);
            folderDetails.setFolderID(imgAdapter.getDatasource()
                    .getFolderDetailsByName(folderName).getFolderID());
            // The datasource is written before moveFilesToCollection because that method ends with
            // refreshGridView, and getImages then rebuilds the folder map from the stored folder
            // details.
            imgAdapter.getDatasource().createOrUpdateFolder(folderDetails);
            imgAdapter.moveFilesToCollection(folderName,
                    imgAdapter.getSelectedFileList(), isStartScreen);
        }
    }

    /**
     * Renames the collection selected in the adapter; with no selection nothing happens.
     */
    public void renameCollection(String newCollectionName) {
        DocumentsImageAdapter imgAdapter = (DocumentsImageAdapter) getImageAdapter();
        List<String> selectedFileList = imgAdapter.getSelectedFileList();
        /* The first selected entry is the collection to rename */
        if ((selectedFileList != null) && (selectedFileList.size() > 0)) {
            String oldCollectionName = selectedFileList.get(0);
            imgAdapter.renameCollection(oldCollectionName, newCollectionName);
        }

    }

    /**
     * Delegates to assignFilesToNewFolder, which stores the link and moves the files out of the
     * main grid.
     */
    public void addCollectionToGrid(String folderName,
                                    List<String> selectedFileList) {
        assignFilesToNewFolder(folderName, selectedFileList);

    }

    /**
     * Assign files to new folder.
     *
     * @param folderName       the folder name
     * @param selectedFileList the selected file list
     */
    private void assignFilesToNewFolder(String folderName,
                                        List<String> selectedFileList) {
        // Unlike assignFilesToFolder, this starts from a fresh FolderDetails holding only the
        // given files; the folder must already be stored under folderName so its ID can be read.
        DocumentsImageAdapter imgAdapter = (DocumentsImageAdapter) getImageAdapter();
        if ((folderName != null) && !FileConstants.COLLECTION.equalsIgnoreCase(folderName)) {
            FolderDetails folderDetails = new FolderDetails();
            folderDetails
                    .setFileNameList((ArrayList<String>) selectedFileList);
            folderDetails.setFolderName(folderName);
            folderDetails.setFolderID(imgAdapter.getDatasource()
                    .getFolderDetailsByName(folderName).getFolderID());
            imgAdapter.getDatasource().createOrUpdateFolder(folderDetails);
            // False is passed as isStartScreen, so the selection is cleared after the move.
            imgAdapter.moveFilesToCollection(folderName, selectedFileList, false);
        }
    }

    public void renameCollection(String collectionName,
                                 List<String> renameCollectionList) {
        DocumentsImageAdapter imgAdapter = (DocumentsImageAdapter) getImageAdapter();

        // A null or empty list leaves the collection unchanged.
        if ((renameCollectionList == null) || renameCollectionList.isEmpty()) {
            return;
        }
        /* The first entry is the collection to rename */
        String oldCollectionName = renameCollectionList.get(0);
        imgAdapter.renameCollection(oldCollectionName, collectionName);

    }

    /**
     * Inner class so it can reach the fragment's gridView, sortOrder and file-list setters;
     * getImages fills the grid list, the folder-to-files map and the favourites, which the other
     * methods then edit in place.
     */
    public class DocumentsImageAdapter extends ImageAdapter {

        public DocumentsImageAdapter(Context context) {
            super(context);
        }

        public DocumentsImageAdapter(Context context,
                                     ArrayList<String> favList, String folderName) {
            super(context, favList, folderName);

        }

        /* Get the different images under the application folder */
        @Override
        public void getImages() {

            /* If No File folder Name Available construct the grid with different files */
            if ((getFolderName() == null) || getFolderName().isEmpty()) {
                Utils.deleteTempFiles(getContext());
                // File.list returns null when this directory does not exist, hence the null checks
                // on both arrays below.
                File sdPath = new File(getContext().getExternalFilesDir(null) + VDS_FOLDER);
                // The name is lowercased before the suffix test, so "Model.VDS" becomes
                // "model.vds" and matches a lowercase VDS_EXT.
                String[] vdsFiles = sdPath.list(new FilenameFilter() {
                    public boolean accept(File dir, String filename) {
                        return filename.toLowerCase().endsWith(VDS_EXT);
                    }
                });
                String[] cgmFiles = sdPath.list(new FilenameFilter() {
                    public boolean accept(File dir, String filename) {
                        return filename.toLowerCase().endsWith(CGM_EXT);
                    }
                });
                ArrayList<String> allFiles = new ArrayList<String>();
                if ((vdsFiles != null) && (vdsFiles.length > 0)) {
                    allFiles.addAll(Arrays.asList(vdsFiles));
                    DocumentsBarFragment.this.setImageFiles(allFiles);
                }
                if ((cgmFiles != null) && (cgmFiles.length > 0)) {
                    allFiles.addAll(Arrays.asList(cgmFiles));
                }
                // Collection names from the datasource are added to the same list as file names,
                // so each collection appears as its own grid cell.
                folderList = getDatasource().getAllFolder();
                /* Check for folder files */
                if ((folderList != null) && !folderList.isEmpty()) {
                    allFiles.addAll(folderList);
                }
                // The map is cleared and rebuilt on every call, so a renamed or emptied collection
                // does not keep an old entry.
                getFolderFileMap().clear();
                setHasFiles(!allFiles.isEmpty());
                if (hasFiles()) {
                    // Favourites are loaded from the datasource only when none are held yet, so
                    // later calls keep the in-memory list.
                    if ((getSavedFavouriteList() == null)
                            || getSavedFavouriteList().isEmpty()) {
                        /* Initialize the favorite list from saved value */
                        setSavedFavouriteList(getDatasource().getAllFavorites());

                    }
                    ArrayList<FolderDetails> folderDetails = getDatasource().getAllFolderDetails();
                    /* Folder has files */
                    if ((folderDetails != null) && !folderDetails.isEmpty()) {
                        // Example: disk has a.vds, b.vds and c.cgm, and folder X holds [b.vds]; X
                        // maps to [b.vds] and allFiles becomes [a.vds, c.cgm, X]. Folders with an
                        // empty list get no map entry, so their thumbnail falls back to the
                        // placeholder image.
                        for (FolderDetails folder : folderDetails) {
                            if ((folder.getFileNameList() != null)
                                    && !folder.getFileNameList().isEmpty()) {
                                getFolderFileMap().put(folder.getFolderName(),
                                        folder.getFileNameList());
                                allFiles.removeAll(folder.getFileNameList());/* Files in a collection are removed from the main list */
                            }
                        }
                    }
                    // Removing the folder names leaves only the loose files; in the example above
                    // sortedList is [a.vds, c.cgm].
                    List<String> sortedList = new ArrayList<String>();
                    sortedList.addAll(allFiles);
                    sortedList.removeAll(folderList);
                    /* Files of the main screen without the folders */
                    DocumentsBarFragment.this.setMainViewFiles(sortedList);
                } else {
                    // No files: clear the database
                    getDatasource().deleteAllRecords();
                }
                // Files and folder names are sorted together by name with the saved order, which the
                // sort items change without passing through onStart. The main-view list built above
                // stays in its unsorted order.
                sortOrder = SortOrder.valueOf(getContext().getSharedPreferences(VISUALVIEWER, Context.MODE_PRIVATE).getString(SAPFilesSorting, SortOrder.ASCENDING.toString()));
                // Files and collection names are sorted together, so collection cells mix with
                // file cells by name rather than forming a separate group.
                Collections.sort(allFiles, new FilenameComparator(sortOrder));
                setBitMapList(allFiles);
                // Search starts from this full sorted list, not from the main-view file list.
                setBitMapListCachedForSearch(allFiles);
            } else {

                // Collection screen: the stored file names linked to this folder.
                List<String> favList = getDatasource()
                        .getFolderDetailsByName(getFolderName()).getFileNameList();
                if ((favList != null) && !favList.isEmpty()) {
                    /* Collection screen */
                    String externalPath = getContext().getExternalFilesDir(null).toString();
                    ArrayList<String> allFiles = new ArrayList<String>();
                    // listFiles returns null when the directory is missing, in which case allFiles
                    // stays empty.
                    File files[] = new File(externalPath + VDS_FOLDER).listFiles();

                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            if (files[i].getName().toLowerCase().endsWith(VDS_EXT)
                                    || files[i].getName().toLowerCase().endsWith(CGM_EXT)) {
                                allFiles.add(files[i].getName());
                            }
                        }
                    }
                    // Names in the collection that are no longer on disk are collected here.
                    // Example: the collection holds [a.vds, gone.cgm] and only a.vds exists, so
                    // gone.cgm is removed from the list and its link is deleted from the
                    // datasource.
                    ArrayList<String> filesToBeDeletedFromCollection = new ArrayList<String>();
                    for (String fileName : favList) {
                        if (!allFiles.contains(fileName)) {
                            filesToBeDeletedFromCollection.add(fileName);
                        }
                    }
                    favList.removeAll(filesToBeDeletedFromCollection);

                    FolderDetails folderDetails = new FolderDetails();
                    folderDetails.setFolderName(getFolderName());
                    folderDetails.setFileNameList(filesToBeDeletedFromCollection);

                    // This runs even when no file is missing, passing an empty list.
                    getDatasource().deleteFolderFileLink(folderDetails);

                    // The favourites are filled only once, from the favourites stored for this
                    // folder.
                    if ((getSavedFavouriteList() == null)
                            || (getSavedFavouriteList().size() == 0)) {
                        /* Initialize the favorite list from saved value */
                        List<FileDetails> favouriteList = getDatasource()
                                .getFavoritesForFolder(getFolderName());
                        for (FileDetails file : favouriteList) {
                            getSavedFavouriteList().add(file.getFileName());
                        }
                    }
                    /* Collection files are not sorted */
                    DocumentsBarFragment.this.setImageFiles(favList);
                    setBitMapList(favList);
                    setBitMapListCachedForSearch(favList);
                    // Tells the base adapter whether this collection screen has any files to show.
                    setFilesInCollection(true);
                    // The folder names are reloaded so moveFilesToCollection and
                    // addNewCollectionToGrid work on the current set.
                    folderList = getDatasource().getAllFolder();
                } else {

                    // An empty collection shows no cells.
                    setBitMapList(new ArrayList<String>());
                    setBitMapListCachedForSearch(favList);
                    setFilesInCollection(false);
                }
            }

        }

        /**
         * Adds the new collection to grid.
         *
         * @param folderName the folder name
         */
        public void addNewCollectionToGrid(String folderName) {
            // Appends the name to the grid list and folderList, then calls refreshGridView, whose
            // getImages rebuilds the lists from disk and the datasource before the grid scrolls to
            // the name.
            List<String> bitMapList = getBitMapList();
            bitMapList.add(folderName);
            setBitMapList(bitMapList);
            setBitMapListCachedForSearch(bitMapList);
            folderList.add(folderName);
            this.notifyDataSetChanged();
            DocumentsBarFragment.this.refreshGridView();
            scrollGridView(folderName);
        }

        @Override
        public void scrollGridView(String folderName) {
            DocumentsImageAdapter adapter = (DocumentsImageAdapter) DocumentsBarFragment.this.getImageAdapter();
            List<String> imageList = adapter.getBitMapList();
            // The position comes from the adapter's current grid list, which in the main view is
            // sorted by name, so the index is read after any rebuild.
            int newPosition = imageList.indexOf(folderName);
            gridView.setSelection(newPosition);
            gridView.requestFocusFromTouch();
            gridView.setSelection(newPosition);
        }

        /**
         * Move files to collection.
         *
         * @param newCollectionName the new collection name
         * @param selectedFileList  the selected file list
         * @param isStartScreen     keeps the selection when true
         */
        public void moveFilesToCollection(String newCollectionName,
                                          List<String> selectedFileList, boolean isStartScreen) {

            // A new list is built from the existing entry plus the selection. Example: X maps to
            // [a.vds] and [b.vds] is selected, so X maps to [a.vds, b.vds] and b.vds leaves the
            // main grid.
            List<String> collectionList = getFolderFileMap().get(
                    newCollectionName);
            ArrayList<String> newCollectionList = new ArrayList<String>();
            if ((collectionList != null) && !collectionList.isEmpty()) {
                newCollectionList.addAll(collectionList);
            }
            newCollectionList.addAll(selectedFileList);
            getFolderFileMap().put(newCollectionName, newCollectionList);
            folderList.add(newCollectionName);
            /* Remove the moved files from Grid View */
            getBitMapList().removeAll(selectedFileList);
            // The name is also recorded in the adapter's new-folder list.
            getNewFolderList().add(newCollectionName);
            /* Reset to clear the selected files*/
            if (!isStartScreen) {
                resetSelectedFiles();
            }
            /* Update the grid for new image files */
            notifyDataSetChanged();
            DocumentsBarFragment.this.refreshGridView();

        }

        @Override
        public BitmapWorkerTask setBitMapWorkerTask(ImageView imageView) {
            // The base adapter gets its worker tasks from this method, so it decodes thumbnails
            // with the document rules below.
            return new DocumentBitmapWorkerTask(imageView);
        }

        /**
         * Asyntask method to apply the image to grid asynchronously.
         */
        public class DocumentBitmapWorkerTask extends BitmapWorkerTask {
            public DocumentBitmapWorkerTask(ImageView imageView) {
                super(imageView);
            }

            @Override
            protected Bitmap doInBackground(String... params) {

                Bitmap bitmap;
                // params[0] is either a file name or a collection name; a name ending in VDS_EXT
                // or CGM_EXT is decoded directly at 100 by 100 pixels.
                String fileName = params[0];
                if (fileName.toLowerCase().endsWith(VDS_EXT) || fileName.toLowerCase().endsWith(CGM_EXT)) {
                    bitmap = Utils.decodeImagesFormVDS(DocumentsBarFragment.this.getActivity(),
                            getCoreWrapper(), params[0], 100, 100);
                } else {
                    // A collection cell uses the thumbnail of its first file. Example: X maps to
                    // [a.vds, b.vds], so the a.vds image is shown under X.
                    List<String> files = getFolderFileMap().get(fileName);
                    if ((files != null) && !files.isEmpty()) {
                        String firstFile = files.get(0);
                        bitmap = Utils.decodeImagesFormVDS(DocumentsBarFragment.this.getActivity(), getCoreWrapper(), firstFile, 100, 100);
                    } else {
                        /* no file so add the alternative image */
                        bitmap = BitmapFactory.decodeResource(DocumentsBarFragment.this.getResources(),
                                R.drawable.nothumbnailimage2x);
                    }

                }
                // The bitmap is cached under the cell name, so a collection's cached image is
                // stored under the collection name and not under its first file's name.
                addBitmapToMemoryCache(String.valueOf(params[0]), bitmap);

                return bitmap;
            }
        }

        /**
         * Rename collection.
         *
         * @param oldCollectoinName the old collectoin name
         * @param newCollectionName the new collection name
         */
        public void renameCollection(String oldCollectoinName,
                                     String newCollectionName) {
            /* Get the list from existing map with old collection name and remove that entry from map */
            ArrayList<String> filesInCollections = getFolderFileMap().get(
                    oldCollectoinName);

            // An empty collection has no map entry, so its stored folder is deleted and created
            // again under the new name with the same ID; a collection with files is renamed in
            // place in the datasource and its map entry is moved to the new name.
            if ((filesInCollections == null) || filesInCollections.isEmpty()) {
                /* no entry */
                getBitMapList().remove(oldCollectoinName);
                // The new name is appended at the end, and the following refreshGridView sorts it
                // into place again in the main view.
                getBitMapList().add(newCollectionName);
                // The ID is read before deleteFolder, so the new record can reuse it.
                long folderId = getDatasource().getFolderDetailsByName(
                        oldCollectoinName).getFolderID();
                getDatasource().deleteFolder(folderId);
                FolderDetails folderDetails = new FolderDetails();
                folderDetails.setFolderID(folderId);
                folderDetails.setFolderName(newCollectionName);
                getDatasource().createOrUpdateFolder(folderDetails);
                resetSelectedFiles();
                this.notifyDataSetChanged();
                DocumentsBarFragment.this.refreshGridView();
            } else {
                /* Entry with file names in collection */

                FolderDetails targetFolderDetails = getDatasource()
                        .getFolderDetailsByName(oldCollectoinName);
                targetFolderDetails.setFolderName(newCollectionName);
                getDatasource().renameFolder(targetFolderDetails);
                // The entry is moved to the new name because the thumbnail task looks up a
                // collection's files by the name shown in the grid.
                getFolderFileMap().remove(oldCollectoinName);
                getFolderFileMap().put(newCollectionName, filesInCollections);
                /* Replace the old name with the new one in the grid */
                getBitMapList().remove(oldCollectoinName);
                getBitMapList().add(newCollectionName);
                /* Reset to clear the selected files*/
                resetSelectedFiles();
                this.notifyDataSetChanged();
                DocumentsBarFragment.this.refreshGridView();
            }
        }
    }
}
