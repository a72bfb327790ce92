/*
 * Turns document files into thumbnail bitmaps, manages file names and temporary folders on
 * external storage, and reads or changes node selection in a loaded scene. Thumbnails come from
 * the native library's RetrieveThumbnail. The image bytes are decoded twice, first for size only
 * and then with a sample size from calculateInSampleSize. Fixed drawables stand in for CGM files,
 * encrypted files and files without a usable thumbnail. The instance decoder keeps a file data
 * source in a field, opened on first use, to resolve files stored outside the viewer folder. The
 * selection helpers reach the scene through the core's renderer and return -1 or do nothing when
 * there is no renderer or scene.
 */
package com.sap.ve;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.sap.ve.DVLTypes.DVLRESULT;
import com.sap.ve.database.FileDataSource;
import com.sap.ve.utils.LogWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class Utils
{
    /**
     * Opened lazily by the instance decodeImagesFormVDS and then reused for later lookups of
     * outside files.
     */
    private FileDataSource             m_dataSource; 
    /**
     * Picks a decode sample size from the shorter side of the image. An image already within
     * reqWidth by reqHeight keeps the starting value 6. Otherwise a landscape image divides its
     * height by reqHeight and any other image divides its width by reqWidth, rounded: 1000x800
     * with 200x200 requested gives round(800/200) = 4. A ratio under 0.5 rounds to 0, which
     * BitmapFactory treats as 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
    	// Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 6;

        if(height <= reqHeight && width <= reqWidth) {
        	   return inSampleSize;
        }

        if(width > height) {
        		inSampleSize= Math.round((float)height / (float)reqHeight);
        } else {
        		inSampleSize= Math.round((float)width / (float)reqWidth);
        }

        return inSampleSize;
    }

   /**
    * Returns a thumbnail bitmap for fileName, or a placeholder drawable: one for CGM files, one
    * when the library reports ENCRYPTED, and one for any other failure or for empty image data.
    * Files listed in outsideBuffers are read from the URI stored for them in the data source
    * instead of from the viewer folder.
    */
   public Bitmap decodeImagesFormVDS(Context context, DVLCore dvlCore, String fileName, int reqWidth, int reqHeight, List<String> outsideBuffers)
    {
        Bitmap bitmap = null;
        SDVLImage dvlImage = new SDVLImage();
        DVLRESULT result;
		
        if(fileName.toLowerCase().endsWith(FileConstants.CGM_EXT)) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cgmfile);
        } else {
			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inPurgeable = true;
			options.inDither = false;
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			// Default location: the name appended to the viewer folder under the app's external
			// files directory.
			StringBuffer retrievedImageFileName = new StringBuffer(context.getExternalFilesDir(null) + "/3D VE Viewer//");
			retrievedImageFileName.append(fileName);

			if (outsideBuffers != null && outsideBuffers.contains(fileName)) {
				// Creates and opens the data source when either the global one or this instance's
				// field is missing; afterwards both are reused.
				if (FileDataSource.getDataSource() == null || m_dataSource == null) {
					FileDataSource.createDataSource(context);
					m_dataSource = FileDataSource.getDataSource();
					m_dataSource.open();
				}
				// Expects a stored record for every name in outsideBuffers, since the lookup
				// result is used directly.
				String outSideFileDetails = m_dataSource.getOutSideFileDetails(fileName).getUri();
				outSideFileDetails = FileConstants.FILE_PREFIX + outSideFileDetails;
				retrievedImageFileName = new StringBuffer(outSideFileDetails);
			}

        	result = dvlCore.GetLibrary().RetrieveThumbnail(retrievedImageFileName.toString(), dvlImage);
        
        	if ((result.Succeeded()) && (dvlImage.data != null)) {
				// The bounds are decoded first, so that the sample size follows the image's size.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(dvlImage.data, 0, dvlImage.data.length, options);
				options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeByteArray(dvlImage.data, 0, dvlImage.data.length, options);
			} else if (result == DVLRESULT.ENCRYPTED) {
            // An encrypted file gets its own placeholder rather than the generic one.
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.encryptedfile);
        	} else {
            	bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.nothumbnailimage);
        	}
        }
        return bitmap;
    }
   
   /**
    * Strips the directory part and a trailing ".vds" or ".cgm" in any letter case, so
    * "docs/Pump.VDS" gives "Pump". Other extensions are kept. Null or empty input returns null.
    */
   public static String removeFileExtension(String filePath) {
		String fileName = null;
		if (filePath != null && !filePath.isEmpty()) {
			if (filePath.contains("/")) {
				fileName = filePath.substring(
						filePath.lastIndexOf("/") + 1,
						filePath.length());
			} else {
				fileName = filePath;
			}
			if (filePath.toLowerCase().endsWith(FileConstants.VDS_EXT)) {
				fileName = fileName.substring(0, fileName.length() - 4);
			} else if(filePath.toLowerCase().endsWith(FileConstants.CGM_EXT)) {
				fileName = fileName.substring(0, fileName.length() - 4);
			}
			return fileName;
		}
		return null;
	}
   
    public static Bitmap decodeImagesFormVDS(Context context, DVLCore dvlCore, String fileName, int reqWidth, int reqHeight)
    {
        Bitmap bitmap = null;
        SDVLImage dvlImage = new SDVLImage();
        DVLRESULT result;
		
        if(fileName.toLowerCase().endsWith(FileConstants.CGM_EXT)) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cgmfile);
        } else {
        	StringBuffer retrievedImageFileName = new StringBuffer("file://" + context.getExternalFilesDir(null) + FileConstants.VDS_FOLDER);
            retrievedImageFileName.append(fileName);
        	result = dvlCore.GetLibrary().RetrieveThumbnail(retrievedImageFileName.toString(), dvlImage);
        
			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inPurgeable = true;
			options.inDither = false;
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
        	if ((result.Succeeded()) && (dvlImage.data != null)) {
				// The bounds are decoded first, so that the sample size follows the image's size.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(dvlImage.data, 0, dvlImage.data.length, options);
				options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
				options.inJustDecodeBounds = false;
            	bitmap = BitmapFactory.decodeByteArray(dvlImage.data, 0, dvlImage.data.length, options);
        	} else if (result == DVLRESULT.ENCRYPTED) {
            	bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.encryptedfile);
        	} else {
            	bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.nothumbnailimage);
        	}
        }
        return bitmap;
    }
    
    /**
     * Maps the screen density bucket to the app's own density constant. Only low, medium and high
     * match exactly, so every other dpi value, including values between buckets and above high,
     * maps to DENSITY_XHIGH.
     */
    public static int getDeviceDensity( Activity context ) {

		DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int density = 0;
		switch (metrics.densityDpi)
		{
		case DisplayMetrics.DENSITY_LOW:
			density = FileConstants.DENSITY_LOW;
			break;

		case DisplayMetrics.DENSITY_MEDIUM:
			density = FileConstants.DENSITY_MEDIUM;
			break;
			
		case DisplayMetrics.DENSITY_HIGH:
			density = FileConstants.DENSITY_HIGH;
			break;
		    
		default:			
			density = FileConstants.DENSITY_XHIGH;
			break;
		}
		
		return density;
	}
    
    /**
     * Averages the horizontal and vertical physical dpi, so 320 and 318 give 319.
     */
    public static float getDeviceDPI( Activity context ) {

		DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return ( metrics.xdpi + metrics.ydpi) * 0.5f;
	}
    
    /**
     * Deletes the files in the mail folder whose names end with VDS_EXT; the match is
     * case-sensitive. listFiles returns null when the folder is missing, and then nothing happens.
     * Failed deletions are not reported.
     */
    public static void deleteTempFiles(Context context) {
		// creates a filename filter
		FilenameFilter filter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				if (name.endsWith(FileConstants.VDS_EXT)) {
					return true;
				}
				return false;
			}
		};

		File dir = new File(context.getExternalFilesDir(null)
				+ FileConstants.VDS_MAIL_FOLDER);
		File[] deleteTempFiles = dir.listFiles(filter);
		if (deleteTempFiles != null) {
			for (File tempFile : deleteTempFiles) {
				tempFile.delete();
			}
		}

	}
    
    /**
     * Removes the whole temp folder with its contents, only when it exists as a directory.
     */
    public static void deleteTempFileDirectory(Context context) {
		File dir = new File(context.getExternalFilesDir(null)
				+ FileConstants.TEMP_FOLDER);
		if (dir.exists() && dir.isDirectory()) {
			deleteDirectoryRecursive(dir);
		}
	}

	/**
	 * Deletes the given directory together with its contents.
	 */
	private static boolean deleteDirectoryRecursive(File dir) {
		// A missing path reports false.
		if (!dir.exists()) {
			return false;
		}
		File[] objList = dir.listFiles();
		// listFiles gives null for a non-directory or an I/O error; this reports true with nothing
		// deleted.
		if (objList == null) {
			return true;
		}
		for (File f : objList) {
			if (f.isDirectory()) {
				deleteDirectoryRecursive(f);
			} else {
				f.delete();
			}
		}
		// Child deletions are not checked. The result is whether the directory itself was removed,
		// which fails if any child remains.
		return dir.delete();
	}
	
	/**
	 * Returns a name, without its directory, that does not yet exist in the viewer folder, adding
	 * or raising a "(n)" counter before the extension. With Pump.vds present it gives Pump(1).vds,
	 * and asking for Pump(3).vds when that exists gives Pump(4).vds. Creates the viewer folder if
	 * it is missing.
	 */
	public static String getUpdatedFileName(Context context,
			String outputFileName) {

		String extn = "";
		String fileName = outputFileName;

		// The extension starts at the last dot, so "a.b.vds" splits into "a.b" and ".vds"; with no
		// dot the extension stays empty.
		if (outputFileName.indexOf(".") != -1) {
			fileName = outputFileName.substring(0, outputFileName.lastIndexOf("."));
			extn = outputFileName.substring(
					outputFileName.lastIndexOf("."),
					outputFileName.length());
		}

		// Check if the filename exists in the destination folder with the same
		// filename. In case yes, keep the filename in a
		// m_filename(<number of copies>)

		fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
		int count = 0;

		File dest = new File(context.getExternalFilesDir(null).getAbsolutePath() + FileConstants.VDS_FOLDER);
		File destFile = new File(context.getExternalFilesDir(null).getAbsolutePath() + FileConstants.VDS_FOLDER
				+ fileName + extn);
		if (!dest.exists()) {
			dest.mkdir();
		}
		// Each pass reads an existing "(n)" suffix and replaces it with n+1; otherwise count,
		// starting from 1, is appended. Trace: Pump exists, giving Pump(1); Pump(1) exists, 1 is
		// parsed, giving Pump(2).
		while (destFile.exists()) {
			count++;

			if (fileName.endsWith(")") && fileName.indexOf("(") != -1) {
				try {
					String countStr = fileName.substring(
							fileName.lastIndexOf("(") + 1,
							fileName.lastIndexOf(")"));
					count = Integer.parseInt(countStr);
					count = count + 1;
					fileName = fileName.substring(0,
							fileName.lastIndexOf("("));
				} catch (NumberFormatException e) {
					// A non-numeric counter such as "Pump(x)" is logged and kept, giving
					// "Pump(x)(1)".
					LogWriter.getLogWriter("ERROR", "StringUtil").logError(e);
				}
			}
			fileName = fileName + "(" + count + ")";
			destFile = new File(context.getExternalFilesDir(null).getAbsolutePath() + FileConstants.VDS_FOLDER
					+ fileName + extn);
		}

		return fileName + extn;
	}
	
	/**
	 * Returns the node handle when exactly one node is selected. A null scene, a failed query, or
	 * zero or several selected nodes give -1.
	 */
	public static long getSingleSelectedNode( DVLScene scene) {

		if( scene == null) {
			return -1;
		}

		long selectedNode = -1;
		SDVLSceneInfo sceneInfo = new SDVLSceneInfo();

		// 2 requests the selected nodes
		DVLRESULT result = scene.RetrieveSceneInfo(2, sceneInfo);
		if (result.Succeeded() && (sceneInfo.selectedNodes.size() == 1)) {
			selectedNode = (sceneInfo.selectedNodes.get(0)).longValue();
		}

		return selectedNode;
	}
	
	/**
	 * Same result, read from the scene attached to the core's renderer; no renderer gives -1, and
	 * a renderer without a scene gives -1 through the null check in the scene overload.
	 */
	public static long getSingleSelectedNode( DVLCore core) {
		long selectedNode = -1;
		DVLRenderer renderer = core.GetRenderer();
		if( renderer != null) {
			DVLScene scene = renderer.GetAttachedScene();
			selectedNode = getSingleSelectedNode( scene);
		}
		return selectedNode;
	}
	
	/**
	 * With deselectedOthers set, clears the selection on every selected node except node, then
	 * selects node if it was not already selected and is not -1; a failed query changes nothing.
	 * Without it, only node is deselected.
	 */
	public static void selectSingleNode( DVLCore core, long node, boolean deselectedOthers) {
		DVLRenderer renderer = core.GetRenderer();
		if (renderer == null) {
			return;
		}
		DVLScene scene = renderer.GetAttachedScene();
		if (scene == null) {
			return;
		}

		// flag 2 is the selection flag; operation 0 sets it, 1 clears it
		if( deselectedOthers) {
			SDVLSceneInfo sceneInfo = new SDVLSceneInfo();
			DVLRESULT result = scene.RetrieveSceneInfo(2, sceneInfo);
			if ( result.Succeeded()) {
				
				boolean foundNode = false;
				for( int i = 0; i < sceneInfo.selectedNodes.size(); ++i) {
					// The stored handle is unboxed, so the comparison is by value.
					if( node == sceneInfo.selectedNodes.get( i)) {
						foundNode = true;
					} else {
						scene.ChangeNodeFlags(sceneInfo.selectedNodes.get( i), 2, 1);
					}
				}
				
				if( !foundNode && node != -1) {
					scene.ChangeNodeFlags( node, 2, 0);
				}
			}
		} else {
			scene.ChangeNodeFlags( node, 2, 1);
		}
	}
	
}
