/*
 * Feeds a grid with one cell per name in bitMapList, where a name ending in VDS_EXT or CGM_EXT is
 * a file and any other name is a folder. getCount fills the list on demand through the getImages
 * hook, and getView builds every cell, starting background thumbnail decodes that store their
 * results in one static LruCache shared by all adapters. In edit mode a tap toggles a cell's mark
 * and updates selectedFileList, the two selection counters and the host activity's buttons.
 * Outside edit mode a tap opens a file or a folder in another activity. Favourite changes stay in
 * memory until saveFavoriteList writes them, and delete, remove and search all change bitMapList
 * before calling notifyDataSetChanged.
 */
package com.sap.ve;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.ve.database.FileDataSource;
import com.sap.ve.database.FileDetails;
import com.sap.ve.database.FolderDetails;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class handles Gridview functionality
 */
public class ImageAdapter extends BaseAdapter implements FileConstants{

    /**
     * Inflates layouts, starts activities and is cast to the host activity type to enable its
     * buttons.
     */
    private Context context;
    private List<String> bitMapList;
    /**
     * Static, so every adapter instance reads and writes the same cache. setMemoryCache must run
     * before the first getView or thumbnail decode, because both call memoryCache directly.
     */
    private static LruCache<String, Bitmap> memoryCache;
    private DVLCore m_core;
    private boolean enableEdit;
    /**
     * Number of selected file cells. selectAllImages sets it to -1 until getView sets it to the
     * real count.
     */
    private int selectedFileIndex = 0;
    /**
     * Number of selected folder cells; editView and resetSelectedFiles set it back to 0.
     */
    private int selectedFolderIndex = 0;
    public boolean filesInCollection = true;
    /**
     * Passed to the main activity's edit-button methods; deleteFileFolder removes each deleted
     * folder from it.
     */
    public List<String> folderList = new ArrayList<>();
    /**
     * Names whose real location comes from getOutSideFileDetails in openImage; the thumbnail
     * decoder also receives this list.
     */
    public List<String> outSideFileList = new ArrayList<>();
    /**
     * Chooses the image_cloud layout over image in getView, and lets empty folders show a cached
     * thumbnail.
     */
    public boolean cloudView = false;
    private FileDataSource datasource;
    /**
     * Read only by selectAllImages, which selects files in the main activity only while this is
     * true.
     */
    private boolean hasFiles = true;
    /**
     * Names that show the favourite icon. openImage reloads it from the datasource when it is
     * empty.
     */
    private List<String> savedFavouriteList = new ArrayList<>();
    /**
     * Names unmarked during edit mode; saveFavoriteList writes each of them as not favourite.
     */
    private List<String> unFavouriteList = new ArrayList<>();
    /**
     * Holds both file and folder names while in edit mode. selectImages and resetSelectedFiles
     * copy it into SingletonUtil.
     */
    private List<String> selectedFileList = new ArrayList<>();
    /**
     * Maps a folder name to the files inside it. The first file supplies the folder's thumbnail,
     * and the whole list is deleted with the folder.
     */
    private Map<String, ArrayList<String>> folderFileMap = new HashMap<>();
    /**
     * Folders whose thumbnail is decoded again from their first file on every draw.
     */
    private List<String> newFolderList = new ArrayList<>();
    /**
     * While true, getCount does not call getImages, so an empty search result stays empty and is
     * not replaced by a reload.
     */
    private boolean isSearchInProgress = false;
    /**
     * Holds SELECT_ALL, UNSELECT_ALL or 0. Any single tap sets it back to 0, which ends the
     * select-all handling in getView.
     */
    private int selectAllImagesValue = 0;
    private List<String> childFolderFileList = new ArrayList<>();
    /**
     * The list as it was before the first search. Every query filters this list rather than the
     * previous result.
     */
    private List<String> bitMapListCachedForSearch;
    /**
     * Collection name used by both removeFilesFromCollection methods to unlink files.
     */
    private String folderName = "";
    public boolean isCloudView() {
        return cloudView;
    }

    public void setCloudView(boolean cloudView) {
        this.cloudView = cloudView;
    }
    public ImageAdapter(Context c) {
        context=c;
        // Each adapter creates its own DVLCore, which the decode task passes to the thumbnail
        // decoder.
        m_core = new DVLCore(context);
        datasource = FileDataSource.getDataSource();
    }

    public ImageAdapter(Context c, ArrayList<String> fileList, String folderName) {
        context=c;
        m_core = new DVLCore(context);
        datasource = FileDataSource.getDataSource();
        // Keeps the caller's list itself rather than a copy.
        this.childFolderFileList=fileList;
        this.folderName = folderName;
    }

    public List<String> getOutSideFileList() {
        return outSideFileList;
    }

    public void setOutSideFileList(List<String> outSideFileList) {
        this.outSideFileList = outSideFileList;
}

    public List<String> getFolderList() {
        return folderList;
    }

    public void setFolderList(List<String> folderList) {
        this.folderList = folderList;
    }

    public boolean isFilesInCollection() {
        return filesInCollection;
    }

    public void setFilesInCollection(boolean filesInCollection) {
        this.filesInCollection = filesInCollection;
    }

    public int getSelectedFolderIndex() {
        return selectedFolderIndex;
    }

    public void setSelectedFolderIndex(int selectedFolderIndex) {
        this.selectedFolderIndex = selectedFolderIndex;
    }

    public List<String> getBitMapListCachedForSearch() {
        return bitMapListCachedForSearch;
    }

    public void setBitMapListCachedForSearch(List<String> bitMapListCachedForSearch) {
        this.bitMapListCachedForSearch = bitMapListCachedForSearch;
    }

    public List<String> getNewFolderList() {
        return newFolderList;
    }

    public void setNewFolderList(List<String> newFolderList) {
        this.newFolderList = newFolderList;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public List<String> getChildFolderFileList() {
        return childFolderFileList;
    }

    public void setChildFolderFileList(List<String> childFolderFileList) {
        this.childFolderFileList = childFolderFileList;
    }

    public Map<String, ArrayList<String>> getFolderFileMap() {
        return folderFileMap;
    }

    public void setFolderFileMap(Map<String, ArrayList<String>> folderFileMap) {
        this.folderFileMap = folderFileMap;
    }

    public List<String> getSelectedFileList() {
        return selectedFileList;
    }

    public void setSelectedFileList(List<String> selectedFileList) {
        this.selectedFileList = selectedFileList;
    }

    public List<String> getBitMapList() {
        return bitMapList;
    }

    public void setBitMapList(List<String> bitMapList) {
        this.bitMapList = bitMapList;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getSelectedIndex() {
        return selectedFileIndex;
    }
    public void setSelectedIndex(int selectedIndex) {
        this.selectedFileIndex = selectedIndex;
    }

    public List<String> getSavedFavouriteList() {
        return savedFavouriteList;
    }

    public void setSavedFavouriteList(List<String> favorites) {
        this.savedFavouriteList = favorites;
    }

    public List<String> getUnFavouriteList() {
        return unFavouriteList;
    }

    public void setUnFavouriteList(List<String> unfavorite) {
        this.unFavouriteList = unfavorite;
    }

    public DVLCore getCoreWrapper() {
        return m_core;
    }

    public void setCoreWrapper(DVLCore coreWrapper) {
        this.m_core = coreWrapper;
    }

    public LruCache<String, Bitmap> getMemoryCache() {
        return memoryCache;
    }

    /**
     * Replaces the cache for every adapter instance, not only this one.
     */
    public void setMemoryCache(LruCache<String, Bitmap> mMemoryCache) {
        ImageAdapter.memoryCache = mMemoryCache;
    }

    public  FileDataSource getDatasource() {
        return datasource;
    }

    public void setDatasource(FileDataSource datasource) {
        this.datasource = datasource;
    }

    @Override
    public int getCount() {
        // A missing or empty list is loaded through getImages unless a search is running. With the
        // base class's empty getImages a null list stays null, and 0 is returned.
        if(!isSearchInProgress) {
            if (bitMapList == null || bitMapList.size()==0) {
                getImages();
            }
        }
        if (bitMapList == null) {
            return 0;
        } else {
            return bitMapList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Cells are found by their position in bitMapList, so no item object or stable id is
        // given.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View grid;
        boolean folderType = false;
        // A new layout is inflated below on every call, so whatever convertView holds is not
        // reused.
        if (convertView == null) {
            grid = new View(context);
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Cloud view and local view use different cell layouts that share the same view ids.
        if(isCloudView()){
            grid = inflater.inflate(R.layout.image_cloud, parent, false);
        }
        else{
            grid = inflater.inflate(R.layout.image, parent, false);
        }
        final TextView label = grid.findViewById(R.id.title);
        label.setTextColor(Color.BLUE);
        final ImageView grid_image = grid.findViewById(R.id.collectionimage);
        ImageView edge_image = grid.findViewById(R.id.frameimage);
        // The test ignores case, so a file name shows without its extension while a folder name
        // shows as it is. Example: a name with one of the two extensions in upper case still
        // counts as a file.
        if (getBitMapList().get(position).toLowerCase().endsWith(VDS_EXT) || getBitMapList().get(position).toLowerCase().endsWith(CGM_EXT)) {
            label.setText(Utils.removeFileExtension( getBitMapList().get(position) ));
        } else {
            label.setText(getBitMapList().get(position));
            folderType = true;
        }

        final ImageView image = (ImageView) grid.findViewById(R.id.image);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final ImageView fileFavourite = (ImageView) grid.findViewById(R.id.fileFavorite);
        final String fileName =  getBitMapList().get(position);
        // The icon is only made visible here. Otherwise it keeps the visibility the freshly
        // inflated layout gives it.
        if(savedFavouriteList.contains(fileName)) {
            fileFavourite.setVisibility(View.VISIBLE);
        }
        final ImageView fileSelected = (ImageView) grid.findViewById(R.id.fileSelected);

        // Edit mode gives every cell a selection mark and favourite controls, and a tap selects
        // instead of opening.
        if(enableEdit) {
            // The mark is restored from selectedFileList because the cell was just inflated and
            // has no state of its own.
            if(selectedFileList !=null && selectedFileList.size()>0 && selectedFileList.contains(fileName)){
                fileSelected.setVisibility(View.VISIBLE);
            }
            // Under select all, each file cell sets selectedFileIndex to the number of selected
            // files, however often it is drawn. Folder cells are taken out of the selection, and
            // the folder count is set back to 0.
            if (selectAllImagesValue == SELECT_ALL && !folderType) {
                selectedFileIndex = selectedFileList.size();
                fileSelected.setVisibility(View.VISIBLE);
            } else if (selectAllImagesValue == SELECT_ALL && folderType) {
                 if(selectedFolderIndex >0) {
                     selectedFolderIndex = 0;
                 }
                selectedFileList.remove(fileName);
                fileSelected.setVisibility(View.INVISIBLE);
            } else if (selectAllImagesValue == UNSELECT_ALL && !folderType) {
                selectedFileIndex = 0;
                fileSelected.setVisibility(View.INVISIBLE);
            } else if (selectAllImagesValue == UNSELECT_ALL && folderType) {
                if (selectedFolderIndex > 0){
                    selectedFolderIndex = 0;
                }
                fileSelected.setVisibility(View.INVISIBLE);
            }
            // selectImages reads the mark's visibility at tap time to decide whether the tap
            // selects or deselects.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    Activity activity = (Activity)clickedView.getContext();
                    selectImages(fileName,fileSelected,activity);
                }
            });
            // unfavorite feature
            final ImageView unFavorite = (ImageView)grid.findViewById(R.id.fileUnfavoriter);
            // The unfavourite control is wired only when the layout has it, and it is made visible
            // only on file cells.
            if(unFavorite!=null){
                if(!folderType){
                    unFavorite.setVisibility(View.VISIBLE);
                }
                unFavorite.setOnClickListener(onClickUnFavoriteListener(unFavorite,fileFavourite,fileName));
            }
            // favorite feature
            fileFavourite.setOnClickListener(onClickFavoriteListener(unFavorite,fileFavourite,fileName));
        } else {
            // enableEdit is checked again when the tap happens, because edit mode may have been
            // switched on after this cell was drawn.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    if (!enableEdit) {
                        openImage(clickedView,fileName);
                    }

                }
            });
        }
        // Thumbnails are cached by the cell's name. On a cache miss the task decodes in the
        // background, caches the result under that name and sets it on this view when it finishes.
        final String bitMapKey = bitMapList.get(position);
        Bitmap bitMap = getBitmapFromMemCache(bitMapKey);
        if(bitMap == null) {
            setBitMapWorkerTask(image).execute(bitMapKey);
        }

        //sets the collection image on the gridview
        if (!folderType) {
            // The bitmap may still be null here, and then the view stays empty until the task's
            // onPostExecute sets it.
            image.setImageBitmap(bitMap);

        } else {
            // A folder's thumbnail is decoded from the first file in its list. That task caches
            // the result under the file's name, and onPostExecute sets it on this view.
            final List<String> fileListNew = folderFileMap.get(fileName);
            if(fileListNew!=null && fileListNew.size()>0) {
                List<String> newFolderList = getNewFolderList();
                // Folders in newFolderList start a decode of their first file on every draw,
                // whatever the cache holds.
                if(newFolderList!=null && newFolderList.contains(fileName)){
                    setBitMapWorkerTask(image).execute(fileListNew.get(0));
                }
                bitMap = getBitmapFromMemCache(bitMapKey);
                if(bitMap==null){
                    BitmapWorkerTask task = new BitmapWorkerTask(image);
                    task.execute(fileListNew.get(0));
                    image.setImageBitmap(bitMap);
                } else {
                    image.setImageBitmap(bitMap);
                }
            } else if(isCloudView()) {
                    bitMap = getBitmapFromMemCache(bitMapKey);
                    if (bitMap != null) {
                        image.setImageBitmap(bitMap);
                    }
            }else {
                // A local folder with no files gets the bundled placeholder image.
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Bitmap defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.nothumbnailimage2x);
                image.setImageBitmap(defaultImage);
            }
            // Folder cells show the collection overlay and hide the frame, and taps on the overlay
            // go to selectFolders.
            grid_image.setVisibility(View.VISIBLE);
            edge_image.setVisibility(View.INVISIBLE);
            grid_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    // fileListNew is the folder's file list as read when this cell was drawn.
                    selectFolders(label,fileName,fileSelected,fileListNew,clickedView);
                }
            });
        }
        return grid;
    }
    /**
     * Casting a context of another type throws ClassCastException, which is caught and leaves the
     * variable null, so the child activity is tried next. If neither type matches, no dialog is
     * shown.
     */
    public void showWaitDialog() {
        VisualEnterpriseMainActivity mainAct = null;
        try {
            mainAct = (VisualEnterpriseMainActivity)context;
        } catch(Exception e) {
        }
        if(mainAct != null) {
            mainAct.runShowWaitDialog();
        } else {
            VisualEnterpriseChildActivity childAct = null;
            try {
                childAct = (VisualEnterpriseChildActivity) context;
            } catch(Exception e) {
            }
            if(childAct != null) {
                childAct.runShowWaitDialog();
            }
        }
    }

    /**
     * This method will open the vds file in the SurfaceActivity
     * @param inView
     * @param fileName
     */
    protected void openImage(View inView, String fileName) {
        // Favourites are read from the datasource only while the in-memory list is empty.
        if(savedFavouriteList.size() == 0){
            savedFavouriteList = this.getDatasource().getAllFavorites();
        }
        boolean isFavorite = false;
        if(savedFavouriteList.contains(fileName)){
            isFavorite= true;
        }
        // Both timestamps are set to now, and the favourite flag keeps its current value so that
        // opening a file does not clear it.
        FileDetails fileDetails = new FileDetails(fileName,System.currentTimeMillis(),System.currentTimeMillis(),isFavorite);
        this.getDatasource().updateOrInsertFileDetails(fileDetails);
        String path = fileName;
        // Only the history and favourites adapters look up a stored URI. There, a file in
        // outSideFileList opens from that URI, and any other name is passed as it is.
        boolean isOutsideFilesPresent = this instanceof HistoryBarFragment.HistoryImageAdapter || this instanceof FavoritesBarFragment.FavoritesImageAdapter;
        if(isOutsideFilesPresent && getOutSideFileList().contains(fileName)){
            path = this.getDatasource().getOutSideFileDetails(fileName).getUri();
        }
            showWaitDialog();
            Intent intent = new Intent();
            // The result goes to the activity that owns the tapped view, under
            // REQUEST_CODE_ACTIVITY_CREATE.
            intent.setClassName(MAIN_PACKAGE_NAME, SURFACE_ACTIVITY);
            intent.putExtra(VDS_FILE, path);
            ((Activity) inView.getContext()).startActivityForResult(intent, REQUEST_CODE_ACTIVITY_CREATE);
    }
    /**
     * Outside edit mode this opens the folder in the child activity; in edit mode it toggles the
     * folder's selection and updates the main activity's buttons.
     */
    public void selectFolders(TextView label, String fileName,ImageView fileSelected,List<String> fileListNew,View clickedView) {
        if (!enableEdit) {
            // Get the folder id when a folder is clicked
            long folderId = this.getDatasource().getFolderDetailsByName(label.getText().toString()).getFolderID();
            FolderDetails folderDetails = new FolderDetails();
            folderDetails.setFolderID(folderId);
            folderDetails.setAccessedOn(System.currentTimeMillis());
            folderDetails.setChangedOn(System.currentTimeMillis());
            folderDetails.setFolderName(label.getText().toString());
            // Stores new access and change times under the existing folder id, so the folder
            // record is updated.
            this.getDatasource().createOrUpdateFolder(folderDetails);

            fileSelected.setVisibility(View.INVISIBLE);
            Intent intent = new Intent();
            intent.setClassName(MAIN_PACKAGE_NAME, VISUAL_ENTERPRISE_CHILD_ACTIVITY);
            intent.putExtra(FOLDER_NAME, label.getText());
            // The child activity always receives a list extra, which is empty for a folder without
            // files. The cast holds because folderFileMap stores ArrayList values.
            if(fileListNew!=null && fileListNew.size()>0)
                intent.putStringArrayListExtra(FILE_NAME, (ArrayList<String>)fileListNew);
            else
                intent.putStringArrayListExtra(FILE_NAME, new ArrayList<String>());

            context.startActivity(intent);
        } else {
            // Any single tap ends select-all mode, so getView stops recounting selections on
            // redraw.
            selectAllImagesValue = 0;
            Activity activity = (Activity) (clickedView.getContext());
            if (fileSelected.getVisibility() == View.INVISIBLE) {
                fileSelected.setVisibility(View.VISIBLE);
                // Example: with no files selected, the first folder tap makes the count 1 and
                // calls enableOnlyFolderEdit(true, 1). If files were already selected,
                // enableFolderEdit(true) is called instead.
                selectedFolderIndex = selectedFolderIndex + 1;
                selectedFileList.add(fileName);
                if (activity instanceof VisualEnterpriseMainActivity) {
                    if (selectedFileIndex > 0) {
                        ((VisualEnterpriseMainActivity) activity).enableFolderEdit(true);
                    } else {
                        ((VisualEnterpriseMainActivity) activity).enableOnlyFolderEdit(true, selectedFolderIndex);
                    }
                }

            } else if (fileSelected.getVisibility() == View.VISIBLE) {
                selectedFileList.remove(fileName);
                // When the last folder is deselected, the file edit buttons return if files are
                // still selected; otherwise folder edit is switched off.
                selectedFolderIndex = selectedFolderIndex - 1;
                if (selectedFolderIndex <= 0) {
                    if (selectedFileIndex >0) {
                        if (activity instanceof VisualEnterpriseMainActivity) {
                            ((VisualEnterpriseMainActivity) activity).enableFileEdit(true, folderList);
                        }
                    } else {
                        if (activity instanceof VisualEnterpriseMainActivity) {
                            ((VisualEnterpriseMainActivity) activity).enableOnlyFolderEdit(false, selectedFolderIndex);
                        }
                    }

                } else {
                    // When exactly one folder remains selected, folder-only edit is enabled again
                    // with a count of 1.
                    if (selectedFolderIndex == 1) {
                        ((VisualEnterpriseMainActivity) activity).enableOnlyFolderEdit(true, selectedFolderIndex);
                    }
                }
                fileSelected.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * This method is used to selct the images and enables the Edit action button
     * @param fileName
     * @param fileSelected
     * @param activity
     */
    public void selectImages(String fileName,ImageView fileSelected,Activity activity){
        // A single tap ends select-all mode before the selection changes.
        selectAllImagesValue = 0;
        if (fileSelected.getVisibility() == View.INVISIBLE) {
            fileSelected.setVisibility(View.VISIBLE);
            // The selection is copied into SingletonUtil after every change, so other code sees
            // the current list.
            selectedFileIndex= selectedFileIndex + 1;
            selectedFileList.add(fileName);
            SingletonUtil.getInstance().setFiles(selectedFileList);

            if(activity instanceof VisualEnterpriseMainActivity){
                // In the main activity, selecting only files enables file edit, and selecting both
                // files and folders enables folder edit. In the child activity, the delete/remove
                // button follows the file count.
                if (selectedFileIndex>0 && selectedFolderIndex <= 0) {
                    ((VisualEnterpriseMainActivity) activity).enableFileEdit(true, folderList);
                } else if (selectedFileIndex>0 && selectedFolderIndex > 0){
                        ((VisualEnterpriseMainActivity) activity).enableFolderEdit(true);
                }
            }else if(activity instanceof VisualEnterpriseChildActivity){
                if (selectedFileIndex>0) {
                     ((VisualEnterpriseChildActivity) activity).enableDeleteRemoveButton(true);
                } else {
                    ((VisualEnterpriseChildActivity) activity).enableDeleteRemoveButton(false);
                }
            }
        } else if (fileSelected.getVisibility() == View.VISIBLE) {
                selectedFileList.remove(fileName);
                SingletonUtil.getInstance().setFiles(selectedFileList);
                // Example in the child activity: with 2 files selected and no folders, deselecting
                // one leaves 1, so the else branch keeps the delete/remove button enabled.
                selectedFileIndex = selectedFileIndex - 1;
                // With nothing selected, the main activity's file edit or the child activity's
                // delete/remove button is switched off.
                if (selectedFileIndex <= 0 && selectedFolderIndex <= 0) {
                    if(activity instanceof VisualEnterpriseMainActivity){
                    ((VisualEnterpriseMainActivity) activity).enableFileEdit(false, folderList);
                    }else if(activity instanceof VisualEnterpriseChildActivity){
                        ((VisualEnterpriseChildActivity) activity).enableDeleteRemoveButton(false);
                    }
                } else {
                    // Only folders remain selected, so the main activity goes back to folder-only
                    // edit with the current folder count.
                    if (selectedFileIndex <= 0 && selectedFolderIndex > 0){
                        if(activity instanceof VisualEnterpriseMainActivity){
                            ((VisualEnterpriseMainActivity) activity).enableOnlyFolderEdit(true, selectedFolderIndex);
                        }
                    }else{
                        if(activity instanceof VisualEnterpriseChildActivity){
                            if (selectedFileIndex>0) {
                                ((VisualEnterpriseChildActivity) activity).enableDeleteRemoveButton(true);
                            } else {
                                ((VisualEnterpriseChildActivity) activity).enableDeleteRemoveButton(false);
                            }
                        }
                    }
                }
                fileSelected.setVisibility(View.INVISIBLE);
        }
    }

    // Loads the grid items; empty here, subclasses fill the list.
    public void getImages() {}

    /**
     * getView calls this to create decode tasks for cache misses and for folders in newFolderList.
     */
    public BitmapWorkerTask setBitMapWorkerTask(ImageView image) {
        return new BitmapWorkerTask(image);
    }

    /**
     * Holds the target view weakly, so a decode still running does not keep a discarded cell in
     * memory. The task uses the adapter's context, m_core and outSideFileList.
     */
    public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageV) {
            imageViewReference = new WeakReference<>(imageV);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Utils utils = new Utils();
            // Decodes the thumbnail for the given name with 100 by 100 as the requested size.
            Bitmap bitMap = utils.decodeImagesFormVDS(context.getApplicationContext(), m_core, params[0], 100, 100,getOutSideFileList());
            // The result is cached before it is returned, and addBitmapToMemoryCache skips a null
            // result.
            addBitmapToMemoryCache(String.valueOf(params[0]), bitMap);
            return bitMap;
        }

        @Override
        protected void onPostExecute(Bitmap bitMap) {
            // A failed decode, or a view that has already been collected, leaves the cell
            // unchanged.
            if (imageViewReference != null && bitMap != null) {
                final ImageView imageV = imageViewReference.get();
                if (imageV != null) {
                    imageV.setImageBitmap(bitMap);
                }
            }
        }
    }

    /**
     * This method will change in UI based on edit action button.
     * @param enableEdit
     */
    public void editView(boolean enableEdit) {
        this.enableEdit = enableEdit;
        // Both counters go back to 0 whenever edit mode is switched, but selectedFileList is kept.
        selectedFileIndex = 0;
        selectedFolderIndex = 0;
        // nothing to select: disable select/unselect in the main activity
        if(bitMapList==null || bitMapList.size() == 0) {
            // With nothing to select, the main activity's select and unselect controls are
            // disabled.
            Activity context = (Activity) getContext();
            if(context instanceof VisualEnterpriseMainActivity) {
                ((VisualEnterpriseMainActivity) context).setSelectUnselectDisable(true);
            }
        }
        // The redraw adds or removes the edit controls on every cell.
        notifyDataSetChanged();
    }

    public void sortGridView(FilenameComparator comparator) {
        // Sorts the current list in place, which during a search is the filtered list.
        Collections.sort(bitMapList,comparator);
        notifyDataSetChanged();
    }

    public void searchView(String query) {
        // Set first, so that getCount does not reload the list when the filtered result is empty.
        isSearchInProgress = true;
        List<String> filterList = new ArrayList<>();
        // The full list is captured only once, which lets a later, looser query bring back names
        // an earlier query removed.
        if(bitMapListCachedForSearch == null || bitMapListCachedForSearch.isEmpty()) {
            bitMapListCachedForSearch = getBitMapList();
        }
        if(bitMapListCachedForSearch != null) {
            String searchKey = query.toLowerCase();
            Iterator<String> itr = bitMapListCachedForSearch.iterator();
            String filePath;
            String fileName = "";
            while (itr.hasNext()) {
                filePath=itr.next();
                fileName = filePath.toLowerCase();
                // The match ignores case and keeps the original name. Example: with the list Pump,
                // Valve, pump2 and the query "PUMP", Pump and pump2 remain. An empty query keeps
                // every name.
                if (fileName.contains(searchKey)) {
                    filterList.add(filePath);
                }
            }
        }
        setBitMapList(filterList);
        notifyDataSetChanged();
    }

    public void scrollGridView(String query) {
    }

    public void searchCancel() {
        // Clears the flag before getImages runs. bitMapListCachedForSearch keeps its value, so the
        // next search filters that same list.
        isSearchInProgress = false;
        getImages();
        notifyDataSetChanged();
    }

    /**
     * Tapping the unfavourite control marks the file as a favourite again, in memory only.
     */
    public View.OnClickListener onClickUnFavoriteListener(final View unFavorite, final View fileFavorite, final String fileName) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                unFavorite.setVisibility(View.INVISIBLE);
                fileFavorite.setVisibility(View.VISIBLE);
                savedFavouriteList.add(fileName);
                unFavouriteList.remove(fileName);
            }
        };
    }


    /**
     * Tapping the favourite icon moves the file to unFavouriteList, which saveFavoriteList later
     * writes as not favourite.
     */
    public View.OnClickListener onClickFavoriteListener(final View unFavorite, final View fileFavorite, final String fileName) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                unFavorite.setVisibility(View.VISIBLE);
                fileFavorite.setVisibility(View.INVISIBLE);
                savedFavouriteList.remove(fileName);
                unFavouriteList.add(fileName);
            }
        };
    }

    public void saveFavoriteList(boolean enableEdit) {
        // Switches edit mode first, which resets the selection counters and redraws the grid.
        editView(enableEdit);
        for(String fileName : getSavedFavouriteList()){
            FileDetails fileDetailsFav = this.getDatasource().getFileDetailsByName(fileName);
            FileDetails fileDetails;
            if(fileDetailsFav!=null){
                // An existing record keeps its timestamps, and a missing record is created with
                // both timestamps set to 0.
                fileDetails = new FileDetails(fileName, fileDetailsFav.getChangedOn(),fileDetailsFav.getAccessedOn(),true);
            } else {
                fileDetails = new FileDetails(fileName, 0L,0L, true);
            }
            this.getDatasource().updateOrInsertFileDetails(fileDetails);
        }
        // The unfavourites are written last, so a name found in both lists ends up stored as not
        // favourite.
        for(String fileName : getUnFavouriteList()){
            FileDetails fileDetailsFav = this.getDatasource().getFileDetailsByName(fileName);
            FileDetails fileDetails;
            if(fileDetailsFav!=null){
                fileDetails = new FileDetails(fileName, fileDetailsFav.getChangedOn(),fileDetailsFav.getAccessedOn(),false);
            } else {
                fileDetails = new FileDetails(fileName, 0L,0L, false);
            }
            this.getDatasource().updateOrInsertFileDetails(fileDetails);
        }
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The first bitmap stored under a key wins. Later decodes for the same key do not replace
        // it, and a failed decode (null) is not stored.
        if (bitmap != null && getBitmapFromMemCache(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }
    public Bitmap getBitmapFromMemCache(String key) {
        // Returns null when nothing is cached under the key.
        return memoryCache.get(key);
    }

    //Delete the vds file and folder
    public void deleteFileFolder() {
        List<String> fileFolderList = getSelectedFileList();
        // Files are deleted from the "3D VE Viewer" folder under the app's external files
        // directory.
        String rootPath = getContext().getExternalFilesDir(null).toString();
        for (String file : fileFolderList) {

            // Folder and file are told apart by extension, the same test getView uses.
            if(isFolder(file)) {
                // delete the folder and its child files
                List<String> folderFiles = getFolderFileMap().get(file);
                if (folderFiles != null && folderFiles.size() > 0) {
                    for(String fileName : folderFiles){
                            File vdsFile = new File(rootPath + "/3D VE Viewer//" + fileName);
                            vdsFile.delete();
                            // remove the file record and drop it from the favourites
                            FileDetails fileDetails = new FileDetails();
                            fileDetails.setFileName(fileName);
                            this.getDatasource().deleteFileDetails(fileDetails);
                            if (savedFavouriteList.contains(fileName)) {
                                savedFavouriteList.remove(fileName);
                        }
                    }
                }
                // The folder record is deleted by its id after its files and their records have
                // been removed.
                FolderDetails folderDetails = this.getDatasource().getFolderDetailsByName(file);
                long folderId = folderDetails.getFolderID();
                this.getDatasource().deleteFolder(folderId);
                folderList.remove(file);
            } else {
                File vdsFile = new File(rootPath + "/3D VE Viewer//" + file);
                vdsFile.delete();
                // remove the file record and drop it from the favourites
                FileDetails fileDetails = new FileDetails();
                fileDetails.setFileName(file);
                this.getDatasource().deleteFileDetails(fileDetails);
                if (savedFavouriteList.contains(file)) {
                    savedFavouriteList.remove(file);
                }
            }
        }
        // remove the thumbnail of the deleted files
        getBitMapList().removeAll(fileFolderList);
        // reset and refresh the screen
        resetSelectedFiles();
        notifyDataSetChanged();
    }

    /**
     * Any name without either extension counts as a folder.
     */
    private boolean isFolder(String file){
        return !(file.toLowerCase().endsWith(VDS_EXT) || file.toLowerCase().endsWith(CGM_EXT));
    }

    public void removeFilesFromCollection() {

        // Unlinks the selected files from the collection named by folderName without deleting
        // them. The cast holds only while the selection list is an ArrayList, as it is wherever
        // this class sets it.
        List<String> removeFilesFromCollection = getSelectedFileList();
        // remove the thumbnail of the deleted files from collection
        getBitMapList().removeAll(removeFilesFromCollection);
        FolderDetails folderDetails = new FolderDetails();
        folderDetails.setFolderName(getFolderName());
        folderDetails.setFileNameList((ArrayList<String>) removeFilesFromCollection);
        // unlink the files from the collection
        this.getDatasource().deleteFolderFileLink(folderDetails);
        resetSelectedFiles();
        notifyDataSetChanged();
        // Static call on the main activity class, made after the unlink.
        VisualEnterpriseMainActivity.ForceRefreshOnBack();
    }

    /**
     * Same unlink for a given list of names, which must be an ArrayList. The current selection and
     * counters are left as they are.
     */
    public void removeFilesFromCollection(List<String> fileNames) {
        // remove the thumbnail of the deleted files from collection
        getBitMapList().removeAll(fileNames);
        FolderDetails folderDetails = new FolderDetails();
        folderDetails.setFolderName(getFolderName());
        folderDetails.setFileNameList((ArrayList<String>) fileNames);
        // unlink the files from the collection
        this.getDatasource().deleteFolderFileLink(folderDetails);
        notifyDataSetChanged();
        VisualEnterpriseMainActivity.ForceRefreshOnBack();
    }

    /**
    * This method is used to get the selectAll feature to select images and folders
     * @param selectAllImagesValue
     * */
    public void selectAllImages(int selectAllImagesValue, List<String> fileList, List<String> allFileFolderList ) {
        this.selectAllImagesValue = selectAllImagesValue;
        Activity activity = (Activity) (getContext());
        // In the main activity only fileList is selected, and only while hasFiles is true. The
        // child activity selects allFileFolderList, which covers files and folders.
        if(selectAllImagesValue == SELECT_ALL) {
            if (activity instanceof VisualEnterpriseMainActivity) {
                if(hasFiles() && fileList != null && !fileList.isEmpty()) {
                    // Copies the list, so later deselects do not change the caller's list.
                    setSelectedFileList(new ArrayList<String>(fileList));
                    if(selectedFolderIndex <= 0) {
                        ((VisualEnterpriseMainActivity) activity).enableFileEditOnSelectAll(true,folderList);
                    } else {
                        ((VisualEnterpriseMainActivity) activity).enableFolderEdit(false);
                    }
                } else {
                    ((VisualEnterpriseMainActivity) activity).enableFolderEdit(false);
                }
            } else if (activity instanceof VisualEnterpriseChildActivity) {
                setSelectedFileList(new ArrayList<String>(allFileFolderList));
                ((VisualEnterpriseChildActivity) activity).enableFileEditOnSelectAll(true,folderList);
            }
            // -1 until getView draws a file cell and sets the count of selected files.
            selectedFileIndex = -1;
        } else if(selectAllImagesValue == UNSELECT_ALL) {
            // Clears the selection. The counters are set to 0 by getView as each cell is redrawn.
            setSelectedFileList(new ArrayList<String>());
            if (activity instanceof VisualEnterpriseMainActivity) {
                ((VisualEnterpriseMainActivity) activity).enableFolderEditForUnselect(false);
            } else if (activity instanceof VisualEnterpriseChildActivity) {
                ((VisualEnterpriseChildActivity) activity).enableFolderEditForUnselect(false);
            }
        }
        // The redraw is what makes getView set the final counts for select all and unselect all.
        notifyDataSetChanged();
    }

    public void resetSelectedFiles() {
        // Clears both counters, select-all mode and the copy in SingletonUtil. Callers still
        // holding the old selection list keep its contents.
        selectedFileIndex = 0;
        selectedFolderIndex = 0;
        selectAllImagesValue =0;
        SingletonUtil.getInstance().setFiles(new ArrayList<String>());
        setSelectedFileList(new ArrayList<String>());
    }

    public List<String> getSelectedFileNames() {
        // Returns the live selection list, not a copy.
        return  getSelectedFileList();
    }

    public boolean hasFiles() {
        return hasFiles;
    }

    public void setHasFiles(boolean hasFiles) {
        this.hasFiles = hasFiles;
    }
}
