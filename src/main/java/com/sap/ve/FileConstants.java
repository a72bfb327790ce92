/*
 * Shared constants for the viewer: the preference file name and keys, bundle keys, database table
 * and column names, localized HTML asset paths, activity class names, background colour
 * components, layout factors, log prefixes and folders. Classes that implement the interface, such
 * as FavoritesBarFragment, use the names unqualified, while GestureHandler reaches them through
 * FileConstants.
 */
package com.sap.ve;

public interface FileConstants {
    public static final String FILE_PREFIX = "file:///";
    public static final String CONTENT_FILE_PREFIX = "CONTENT:";
    /**
     * GestureHandler prepends HTTP_PREFIX to a tapped URL that starts with neither of these
     * prefixes nor "mailto:".
     */
    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";
    /**
     * These folder paths begin and end with '/', so they can sit between a root path and a file
     * name without extra separators. TEMP_FOLDER and VDS_MAIL_FOLDER are subfolders of VDS_FOLDER,
     * while TEMP_VDS_FOLDER is relative.
     */
    public static final String VDS_FOLDER = "/3D VE Viewer/";
    public static final String TEMP_FOLDER = "/3D VE Viewer/temp/";
    public static final String VDS_MAIL_FOLDER = "/3D VE Viewer/temporary/";
    public static final String TEMP_VDS_FOLDER = "vds/";
    public static final String FIRST_RUN = "firstrun";
    /**
     * FavoritesBarFragment opens the preference file of this name in private mode. Under
     * SAPFilesSorting it reads a SortOrder constant name, with "ASCENDING" as the default, and any
     * other stored text makes SortOrder.valueOf throw.
     */
    public static final String VISUALVIEWER = "VisualEnterpriseViewer";
    public static final String SAPBackgroundColor = "SAPBackgroundColor";
    public static final String SAPPartListSorting = "SAPPartListSorting";
    public static final String SAPFilesSorting = "SAPFilesSorting";
    public static final String SAPFilesActiveTab = "SAPFilesActiveTab";
    public static final String SAPShowSelectionPopup = "SAPShowSelectionPopup";
    public static final String SAPPopupMetadataField = "SAPPopupMetadataField";
    public static final String SAPDropShadow = "SAPDropShadow";
    public static final String SAPShowStepText = "SAPShowStepText";
    public static final String SAPTurntableRotation = "SAPTurntableRotation";
    public static final String SAPPartListFilter = "SAPPartListFilter";
    public static final String SAPHotspotInfoActiveTab = "SAPHotspotInfoActiveTab";
    public static final String HOTSPOT_INFO_ACTIVE_TAB_ACTIONS = "Actions";
    public static final String HOTSPOT_INFO_ACTIVE_TAB_METADATA = "Metadata";
    public static final String HOTSPOT_INFO_ACTIVE_TAB_VEIDS = "VEIDs";
    /**
     * Colour components run from 0.0 to 1.0. White and black each use one value for all three
     * channels, while gray and blue give each channel its own value, so gray has slightly more
     * blue (0.75 against 0.7).
     */
    public static final String WHITE_BACKGROUND = "White";
    public static final float WHITE_BACKGROUND_RED_GREEN_BLUE = 1.0f;
    public static final String BLACK_BACKGROUND = "Black";
    public static final float BLACK_BACKGROUND_RED_GREEN_BLUE = 0.0f;
    public static final String GRAY_BACKGROUND = "Gray";
    public static final float GRAY_BACKGROUND_RED = 0.7f;
    public static final float GRAY_BACKGROUND_GREEN = 0.7f;
    public static final float GRAY_BACKGROUND_BLUE = 0.75f;
    public static final String BLUE_BACKGROUND = "Blue";
    public static final float BLUE_BACKGROUND_RED = 0.447f;
    public static final float BLUE_BACKGROUND_GREEN = 0.588f;
    public static final float BLUE_BACKGROUND_BLUE = 0.772f;
    public static final String SAPShowSkylight = "SAPShowSkylight";
    public static final String SAPShowBackfacing = "SAPShowBackfacing";
    /**
     * A space on each side keeps the level tag apart from the text around it when concatenated.
     */
    public static final String DEBUG_PREFIX = " DEBUG: ";
    public static final String INFO_PREFIX = " INFO: ";
    public static final String WARNING_PREFIX = " WARNING: ";
    public static final String ERROR_PREFIX = " ERROR: ";
    public static final String TEMP_PART_NAME = "V_PartName";
    public static final String DISPLAY_PART_NAME = "V_PartDisplay";
    public static final double LEFT_FRAGMENT_TITLE_MARGIN = 0.12;
    public static final double LEFT_FRAGMENT_TITLE_MARGIN_CHILD = 0.17;
    public static final double WINDOW_TITLE_MARGIN = 0.40;
    public static final double SORT_BUTTON_MARGIN = 0.28;
    public static final double BACK_BUTTON_MARGIN = 0.33;
    public static final double SURFACE_WIDTH_RESIZE_ON_LEFT_VISIBLE = 0.66;
    public static final int OFFSET_MARGIN = -250;
    public static final int BOTTOM_HOROZONTAL_HEIGHT = -250;
    public static final int WINDOW_MARGIN = 30;
    public static final String ALERT_DIALOG_MSG = "ALERT_MESSAGE";
    public static final String ALERT_DIALOG_TITLE = "ALERT_TITLE";
    /**
     * FavoritesBarFragment.onCreateView reads these as argument keys: FILE_NAME holds a string
     * array list and FOLDER_NAME a single string.
     */
    public static final String FILE_NAME = "fileNames";
    public static final String FOLDER_NAME = "folderName";
    public static final String EMPTY_STRING = "";
    public static final String RESULT_CANCELED_EVENT = "RESULT_CANCELED";
    /**
     * The density levels run from 0 for low to 3 for extra high, so a larger number means a denser
     * level.
     */
    public static final int DENSITY_XHIGH = 3;
    public static final int DENSITY_HIGH = 2;
    public static final int DENSITY_MEDIUM = 1;
    public static final int DENSITY_LOW = 0;
    public static final int REQUEST_CODE_ACTIVITY_CREATE = 0;
    public static final int SELECT_ALL = 1;
    public static final int UNSELECT_ALL = 2;
    /**
     * Each localized path is HTML_FILES_PATH_ASSET plus a language folder and a trailing '/', so a
     * page name such as HELP_FILE or ABOUT_FILE can be appended directly.
     */
    public static final String HTML_FILES_PATH_EN = "file:///android_asset/en/";
    public static final String HTML_FILES_PATH_ASSET = "file:///android_asset/";
    public static final String HTML_FILES_PATH_DE = "file:///android_asset/de/";
    public static final String HTML_FILES_PATH_FR = "file:///android_asset/fr/";
    public static final String HTML_FILES_PATH_JA = "file:///android_asset/ja/";
    public static final String HTML_FILES_PATH_Zh_Cn = "file:///android_asset/zh_cn/";
    public static final String HTML_FILES_PATH_ES = "file:///android_asset/es/";
    public static final String HTML_FILES_PATH_RU = "file:///android_asset/ru/";
    public static final String HTML_FILES_PATH_PT = "file:///android_asset/pt/";
    public static final String HTML_FILES_PATH_KO = "file:///android_asset/ko/";
    public static final String HELP_FILE = "help.html";
    public static final String ABOUT_FILE = "about.html";
    public static final String LICENSE_FILE = "license.html";
    public static final String NAVIGATION_FILE = "navigation.html";
    /**
     * Fully qualified names of classes inside the package given by MAIN_PACKAGE_NAME.
     */
    public static final String VISUAL_ENTERPRISE_MAIN_ACTIVITY = "com.sap.ve.VisualEnterpriseMainActivity";
    public static final String SURFACE_ACTIVITY = "com.sap.ve.SurfaceActivity";
    public static final String DOWNLOAD_ACTIVITY = "com.sap.ve.DownloadRemoteFileActivity";
    public static final String VISUAL_ENTERPRISE_CHILD_ACTIVITY = "com.sap.ve.VisualEnterpriseChildActivity";
    public static final String FRAGMENT_ACTIVITY = "com.sap.ve.FragmentActivity";
    public static final String WEB_VIEWER_ACTIVITY = "com.sap.ve.WebViewerActivity";
    public static final String MAIN_PACKAGE_NAME = "com.sap.ve";
    /**
     * The extensions include the leading dot, while VDS is the bare word without it.
     */
    public static final String CGM_EXT = ".cgm";
    public static final String VDS_EXT = ".vds";
    public static final String VDS = "vds";
    public static final String VDS_FILE = "vdsFile";
    
    public static final String HTML_FILE = "HTML_FILE";
    public static final String ASSET_FAILED = "Failed to get asset file list.";
    public static final String ASSET_COPY_FAILED = "Failed to copy asset file: ";
    public static final String COLUMN_FILENAME = "FILENAME";
    public static final String COLUMN_ISFAVORITE = "ISFAVORITE";
    public static final String COLUMN_ACCESSED_ON = "ACCESSEDON";
    public static final String COLUMN_CHANGED_ON = "CHANGEDON";
    public static final String COLUMN_FILEURI = "URI";
    public static final String COLUMN_FOLDER_ID = "FOLDER_ID";
    public static final String COLUMN_FOLDER_NAME = "FOLDERNAME";
    public static final String TABLE_FILE_DETAILS = "FILEDETAILS";
    public static final String TABLE_OUTSIDE_FILE_DETAILS = "OUTSIDEFILES";
    public static final String TABLE_FOLDER = "FOLDER";
    public static final String TABLE_FOLDER_DETAILS = "FOLDERDETAILS";
    /**
     * assignFilesToFolder compares against this ignoring case, so a folder called "collection" or
     * "COLLECTION" is skipped too.
     */
    public static final String COLLECTION = "Collection";
    /**
     * The log and trace folders sit under the same root folder as VDS_FOLDER and, like it, begin
     * and end with '/'.
     */
    public static final String LOG_FILE_FOLDER = "/3D VE Viewer/Logs/";

    public static final String LOG_FILE_NAME = "VELog.txt";
    
    //Trace informations
    public static final String LOG_TRACE_FOLDER = "/3D VE Viewer/Trace/";

    public static final String LOG_TRACE_FILE_NAME = "VETrace.txt";


    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    public static final String FILE_OBSERVER_ERROR = "Error occured on file observer";

    public static final float GRADIENT_TOP_BACKGROUND_RED_GREEN_BLUE = 0.19f;

    public static final String GRADIENT_BACKGROUND = "Gradient";
    public static final String CONNECTION_ERROR = "CONNECTION_ERROR";
    public static final String CHANGED_CHILD_CLOUD_TAB = "CHANGED_CHILD_CLOUD_TAB";
    public static final String CHILD_CLOUD_TAB = "CLOUD";

    public static final String REMOTE_SERVER_URL = "https://viewer-repository.example/cmisro/atom/";

    public static final String MOBILE_DOCS_GOOGLE_PLAY =
            "https://play.google.com/store/apps/details?id=com.sap.mcm.android";
    public static final String MOBILE_DOCS_PACKAGE = "com.sap.mcm.android";

    //Cached Bitmap maximum size
    public static final int CACHE_SIZE = Integer.MAX_VALUE;
    public static final String CAD_METADATA = "CADMetaData";

}
