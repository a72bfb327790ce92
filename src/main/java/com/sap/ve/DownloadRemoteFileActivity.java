/*
 * Downloads one named file from a CMIS repository over the AtomPub binding, shows its progress
 * with a cancel button, records the file in the local file database and then opens it in another
 * activity. onCreate reads the file name and optional folder path from the intent, opens the data
 * source and prepares the action bar. downloadCloudImage then sets up the views and starts the
 * DownloadFileFromURL task. The task streams the document into a temp folder and moves it into the
 * viewer folder; onPostExecute either shows an error dialog or stores the file details and starts
 * the surface activity. The cancel button and the back key both cancel the task and finish the
 * activity, and the copy loop checks for cancellation after each chunk it reads.
 */
package com.sap.ve;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sap.ve.database.FileDataSource;
import com.sap.ve.database.FileDetails;
import com.sap.ve.utils.LogWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;

public class DownloadRemoteFileActivity extends Activity {
	
	/**
	 * Created and started in downloadCloudImage, which onCreate calls. The cancel button listener
	 * and onBackPressed both call cancel on it, so it must be set before either can run.
	 */
	DownloadFileFromURL downloadFileFromURL;
	
	/* Progress Bar */
	protected ProgressBar downloadProgressBar;
	protected Button downloadCancel;
	
	/* Database Connector */
	private FileDataSource dataSource;
	
	// Progress Dialog Type
    public static final int progress_bar_type = 0;
	
	/**
	 * Set to true by onPostExecute when the task returns null; here it is only read back through
	 * isConnectionBroken.
	 */
	private boolean connectionBroken = false;
	
	private String cloudFileTitle ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// downloadCloudImage looks up the progress bar, the cancel button and the title through
		// findViewById, so this layout must be in place before that call.
		setContentView(R.layout.cmis);
		super.onCreate(savedInstanceState);
		
		// Both extras are read from the same bundle. fileName is required, because it is passed to
		// Utils.removeFileExtension and matched against repository names. A null or empty
		// folderPath makes the task search the repository root.
		String fileName = this.getIntent().getExtras().getString(FileConstants.VDS_FILE);
		String folderPath = this.getIntent().getExtras().getString(FileConstants.FOLDER_NAME);
		
		/* Open a File Database */
		if (FileDataSource.getDataSource() == null
				|| dataSource == null) {
			FileDataSource.createDataSource(getApplicationContext());

			this.dataSource = FileDataSource.getDataSource();
			this.dataSource.open();
		}
		
		// The flag and the mask are the same bit, so only DISPLAY_SHOW_CUSTOM is changed and it is
		// switched on. The custom view itself is set in downloadCloudImage.
		int actionBarImageDisplayFlag = ActionBar.DISPLAY_SHOW_CUSTOM;
		int actionBarImageDisplayMask = ActionBar.DISPLAY_SHOW_CUSTOM;
		
		getActionBar().setDisplayOptions(actionBarImageDisplayFlag,
				actionBarImageDisplayMask);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setBackgroundDrawable(
				getResources()
						.getDrawable(R.drawable.grid_view_selector));

		downloadCloudImage(folderPath, fileName);
	}
	
	/**
	 * Because the dialog cannot be cancelled, only OK closes it, and OK also finishes the
	 * activity, so every failure shown here ends the download screen.
	 */
	private void showConnectionError () {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.download_connection_error,
                null);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(dialogView).setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				DownloadRemoteFileActivity.this.finish();
			}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * The progress bar maximum of 100 matches the whole percentages that the task publishes
	 * through onProgressUpdate.
	 */
	public void downloadCloudImage(String folderPath, String fileName) {
		downloadProgressBar = (ProgressBar) findViewById(R.id.progressBarDownload);
		downloadProgressBar.setMax(100);
		downloadCancel = (Button) findViewById(R.id.cancelDownload);
		downloadCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// cancel(true) may interrupt the background thread. The copy loop sees isCancelled
				// and deletes its partial temp file. The activity finishes without waiting for the
				// task to stop.
				downloadFileFromURL.cancel(true);
				downloadProgressBar.setProgress(0);
				DownloadRemoteFileActivity.this.finish();
			}
		});

		/* For grid view layout */
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float screenWidth = metrics.widthPixels;

		LayoutInflater actionBarInflater = getLayoutInflater();
		View actionBarLayout = actionBarInflater.inflate(
				R.layout.newactionbar_grid_view, null);

		/** Hide the parts options button in the action bar */
		ImageButton partsListButton = (ImageButton) actionBarLayout.findViewById(R.id.partsOptionsButton);
		partsListButton.setVisibility(View.INVISIBLE);
		TextView titleTextView = (TextView) actionBarLayout.findViewById(R.id.grid_view_title);
		/** Align the title on the action bar horizontally */
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleTextView
				.getLayoutParams();
		// Indents the title by a third of the screen width. For example, a 1080-pixel-wide display
		// gives (int) 356.4, which is 356 pixels.
		params.setMargins((int) (screenWidth * 0.33), 0, 0, 0);

		getActionBar().setCustomView(
				actionBarLayout,
				new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER_VERTICAL | Gravity.LEFT));

		titleTextView.setText("Loading \"" + Utils.removeFileExtension(fileName)+ "\"");
		// A new task is made on each call because an AsyncTask instance can be executed only once.
		// The arguments go in the order that doInBackground reads them.
		downloadFileFromURL = new DownloadFileFromURL();
		downloadFileFromURL.execute(folderPath, fileName);
	}
	
	/**
	 * Background Async Task to download file
	 * */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread show the progress bar and cancel button
		 * */
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the bar and the cancel button show
			// before any network work starts.
			super.onPreExecute();
			downloadProgressBar.setVisibility(View.VISIBLE);
			downloadCancel.setVisibility(View.VISIBLE);
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... folderPathAndFileName) {
			// Returns one of three things: the local file name on success, null on failure or when
			// there is no match, or FileConstants.CONNECTION_ERROR when the repository list cannot
			// be fetched.
			String folderPath = folderPathAndFileName[0];
			String fileName = folderPathAndFileName[1];
			String fileNameReal = null;

			SessionFactory factory = SessionFactoryImpl.newInstance();
			Map<String, String> parameter = new HashMap<String, String>();

			// connection settings: the repository that CloudIntentService lists
			parameter.put(SessionParameter.ATOMPUB_URL, System.getProperty("cmis.url", FileConstants.REMOTE_SERVER_URL));
			parameter.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());

			Repository repository;
			try {
				// Only the first repository at the URL is used. Only CmisConnectionException is
				// turned into the error result here; failures from createSession below are not
				// caught in this method.
				repository = factory.getRepositories(parameter).get(0);
			}catch(CmisConnectionException cce) {
              LogWriter.getLogWriter("ERROR", "DownloadRemoteFileActivity").logError(cce);
				return FileConstants.CONNECTION_ERROR;
			}
			parameter.put(SessionParameter.REPOSITORY_ID, repository.getId());
			Session session = factory.createSession(parameter);

			// If the task was cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
			// this null never reaches the error dialog.
			if (isCancelled())
				return null;

			/* Create a folder named temp */
			File tempFolder = new File(getApplicationContext()
					.getExternalFilesDir(null).getPath()
					+ FileConstants.TEMP_FOLDER);
			/* If the tempFolder file does not exists, then only create temp directory */
			if (!tempFolder.exists()) {
				// A RuntimeException thrown here is not caught inside the task.
				if (!tempFolder.mkdir()) {
					throw new RuntimeException(
							"tempFolder file directory not created");
				}
			}

			/* Download from the given folder, or from the root folder if none is given */
			if (folderPath != null && !("".equals(folderPath))) {
				// fileNameReal is still null at this point. Both download methods use it only as a
				// starting value and return the name they compute.
				fileNameReal = downloadFilesinFolder(fileNameReal, fileName,
						folderPath, session);
			} else {
				fileNameReal = downloadDirectRootFile(fileNameReal, fileName,
						session);
			}

			return fileNameReal;
		}

		/**
		 * Finds fileName, ignoring case, in the given folder and copies it into the viewer folder
		 * through temp. Returns the local name, or null on I/O failure or when the folder has no
		 * such file.
		 */
		private String downloadFilesinFolder(String fileNameReal,
				String fileName, String folderPath, Session session) {

			// The list holds a single entry, so the outer loop runs once. The leading slash makes
			// folderPath relative to the root; for example, "models" becomes "/models".
			List<String> folderNames = new ArrayList<String>();
			folderNames.add("/" + folderPath);
			InputStream data = null;
			long contentLength = 0;
			Document doc = null;

			for (String folderName : folderNames) {

				Folder rootFolder = (Folder) session
						.getObjectByPath(folderName);

				for (CmisObject o : rootFolder.getChildren()) {
					// Only the child with the requested name is taken, so another file or a
					// subfolder is never downloaded in its place.
					if (!o.getName().equalsIgnoreCase(fileName)) {
						continue;
					}
					doc = (Document) o;
					fileNameReal = doc.getName();
					contentLength = doc.getContentStreamLength();
					// o and doc are the same object, so this test repeats the one above and is
					// true. The first match therefore takes its local name from
					// Utils.getUpdatedFileName and ends the search.
					if (fileNameReal.equalsIgnoreCase(fileName)) {
						fileNameReal = Utils.getUpdatedFileName(
								DownloadRemoteFileActivity.this
										.getApplicationContext(), fileName);
						break;
					}
				}
				// When no child matched, the method returns null, and onPostExecute then shows the
				// connection error dialog.
				if (doc == null) {
					return null;
				}
				data = doc.getContentStream().getStream();
				int count;
				byte buffer[] = new byte[1024];

				// output stream to write file
				FileOutputStream output = null;
				File tempFile = null;
				try {
					String viewerFolder = DownloadRemoteFileActivity.this
							.getApplicationContext()
							.getExternalFilesDir(null)
							+ FileConstants.VDS_FOLDER;
					// Both checks run before any file is opened. A name that resolves outside a
					// folder, such as "../x", throws an IOException; the catch block then finds
					// tempFile still null and the method returns null.
					checkInsideFolder(viewerFolder + "temp/", fileNameReal);
					checkInsideFolder(viewerFolder, fileNameReal);
					// delete and renameTo act on tempFile, so the path built below must name the
					// same file that this stream writes to.
					output = new FileOutputStream(
							DownloadRemoteFileActivity.this
									.getApplicationContext()
									.getExternalFilesDir(null)
									+ FileConstants.TEMP_FOLDER + fileNameReal);
					tempFile = new File(
							DownloadRemoteFileActivity.this
									.getApplicationContext()
									.getExternalFilesDir(null)
									+ "/3D VE Viewer/temp/" +"/"
									+ fileNameReal);
					boolean fileDeleted = false;

					if (data != null) {
						long totalBytesRead = 0;
						// The loop stops when read returns -1 at the end of the stream. On
						// cancellation, the chunk just read is not written.
						while ((count = data.read(buffer)) > 0) {
							totalBytesRead += count;
							// Percent for the 0..100 bar, computed in long so totalBytesRead * 100 cannot
							// overflow int. For example, 512 of 2048 bytes gives 25.
							publishProgress(""
									+ (int) ((totalBytesRead * 100) / contentLength));
							if (isCancelled()) {
								fileDeleted = true;
								break;
							}
							output.write(buffer, 0, count);
						}
					}
					output.flush();
					output.close();

					/** Close the data streams */
					if (data != null) {
						data.close();
					}

					// A cancelled copy deletes its partial temp file and skips the move. The name
					// is still returned, but AsyncTask delivers the result to onCancelled, not to
					// onPostExecute.
					if (fileDeleted) {
						tempFile.delete();
					}

					/* Move the finished file out of the temp folder */
					if (!fileDeleted) {
						// Only a complete copy that was not cancelled is moved from temp into the
						// viewer folder.
						tempFile.renameTo(new File(
								DownloadRemoteFileActivity.this
										.getApplicationContext()
										.getExternalFilesDir(null)
										+ "/3D VE Viewer/" + "/"
										+ fileNameReal));
					}
				} catch (IOException ioe) {
					// Any read, write or path-check failure removes the partial file and sets the
					// shared connection-broken flag. Returning null makes onPostExecute show the
					// error dialog.
					if (tempFile != null) {
						tempFile.delete();
					}
					
					SingletonUtil.getInstance().setConnectionBroken(true);
					LogWriter.getLogWriter("ERROR", "DownloadRemoteFileActivity").logError(ioe);
					return null;
				} finally {
					// Closes the streams again so they are released even when the method leaves
					// early. On the normal path they are already closed.
					try {
						if (data != null) {
							data.close();
						}
						if (output != null) {
							output.close();
						}
					} catch (IOException e) {
						LogWriter.getLogWriter("ERROR", "DownloadRemoteFileActivity").logError(e);
			
					}
				}
			}
			return fileNameReal;
		}
		
		/**
		 * Follows the same copy steps as downloadFilesinFolder but searches the root folder. There
		 * is no break, so each matching child is downloaded in turn and the name of the last one
		 * is returned; if no child matches, the method returns null.
		 */
		private String downloadDirectRootFile (String fileNameReal, String fileName, Session session) {
			Folder rootFolder = session.getRootFolder();
			InputStream data = null;
			long contentLength = 0;
			Document doc = null;

			ItemIterable<CmisObject> children = rootFolder.getChildren();

			for (CmisObject o : children) {
				/* Found the root file with selected file name */
				if (o.getName().equalsIgnoreCase(fileName)) {
					doc = (Document) o;
					fileNameReal = doc.getName();
					contentLength = doc.getContentStreamLength();
					if (fileNameReal.equalsIgnoreCase(fileName)) {
						fileNameReal = Utils.getUpdatedFileName(
								DownloadRemoteFileActivity.this
										.getApplicationContext(), fileName);
					}

					if (doc != null) {
						data = doc.getContentStream().getStream();
					}
					int count;
					byte buffer[] = new byte[1024];

					// output stream to write file
					FileOutputStream output = null;
					File tempFile = null;
					try {
						String viewerFolder = DownloadRemoteFileActivity.this
								.getApplicationContext()
								.getExternalFilesDir(null)
								+ FileConstants.VDS_FOLDER;
						// The same path checks run as in the folder download, and an invalid name
						// again returns null through the catch block.
						checkInsideFolder(viewerFolder + "temp/", fileNameReal);
						checkInsideFolder(viewerFolder, fileNameReal);
						output = new FileOutputStream(
								DownloadRemoteFileActivity.this
										.getApplicationContext()
										.getExternalFilesDir(null)
										+ FileConstants.TEMP_FOLDER + fileNameReal);
						tempFile = new File(DownloadRemoteFileActivity.this
								.getApplicationContext().getExternalFilesDir(
										null)
								+ "/3D VE Viewer/temp/" +"/"  + fileNameReal);
						boolean fileDeleted = false;

						if (data != null) {
							long totalBytesRead = 0;
							while ((count = data.read(buffer)) > 0) {
								totalBytesRead += count;
								publishProgress(""
										+ (int) ((totalBytesRead * 100) / contentLength));
								if (isCancelled()) {
									fileDeleted = true;
									break;
								}
								output.write(buffer, 0, count);
							}
						}

						// Unlike the folder download, the partial file is deleted here before the
						// output stream is closed.
						if (fileDeleted) {
							tempFile.delete();
						}
						output.flush();
						output.close();

						/** Close the data streams */
						if (data != null) {
							data.close();
						}

						/* Move the finished file out of the temp folder */
						if (!fileDeleted) {
							tempFile.renameTo(new File(
									DownloadRemoteFileActivity.this
											.getApplicationContext()
											.getExternalFilesDir(null)
											+ "/3D VE Viewer/" + "/"
											+ fileNameReal));
						}
					} catch (IOException ioe) {
						if (tempFile != null) {
							tempFile.delete();
						}
						SingletonUtil.getInstance().setConnectionBroken(true);
						LogWriter.getLogWriter("ERROR", "DownloadRemoteFileActivity").logError(ioe);
						return null;
					} finally {
						try {
							if (data != null) {
								data.close();
							}
							if (output != null) {
								output.close();
							}
						} catch (IOException e) {
							LogWriter.getLogWriter("ERROR", "DownloadRemoteFileActivity").logError(e);
				
						}
					}
				}
			}
			return fileNameReal;
		}

		/**
		 * The separator added to base stops a sibling folder whose name shares the prefix from
		 * passing. For example, ".../viewer2/x" does not start with ".../viewer/". String.valueOf
		 * turns a null name into "null".
		 */
		private void checkInsideFolder(String folder, String name) throws IOException {
			String base = new File(folder).getCanonicalPath() + File.separator;
			String target = new File(folder, String.valueOf(name)).getCanonicalPath();
			if (!target.startsWith(base)) {
				throw new IOException("Invalid file name: " + name);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// The value is the whole percentage built by publishProgress in the download loops.
			downloadProgressBar.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task open the downloaded file
		 * **/
		@Override
		protected void onPostExecute(String fileNameReal) {
			// null comes from an I/O failure in either download method, or from a file that the
			// repository no longer holds.
			if (fileNameReal == null) {
				// Only the null result sets the activity flag; the CONNECTION_ERROR result shows
				// the same dialog without setting it.
				DownloadRemoteFileActivity.this.setConnectionBroken(true);				
				showConnectionError ();
			} else if (FileConstants.CONNECTION_ERROR.equalsIgnoreCase(fileNameReal)) {
				showConnectionError ();
			} else {
				// Both timestamps are set to the current time. updateOrInsertFileDetails keeps a
				// single entry for each name.
				FileDetails fileDetail = new FileDetails(fileNameReal,
						System.currentTimeMillis(), System.currentTimeMillis(),
						false);
				/**
				 * Check whether a similar entry with same name already exists, if not insert it
				 */
				dataSource.updateOrInsertFileDetails(fileDetail);

				// The target activity is named by package and class name. It receives the local
				// name under the same VDS_FILE key that this activity read. Finishing afterwards
				// keeps the download screen out of the back stack.
				Intent intentSurface = new Intent();
				intentSurface.setClassName(FileConstants.MAIN_PACKAGE_NAME,
						FileConstants.SURFACE_ACTIVITY);
				intentSurface.putExtra(FileConstants.VDS_FILE, fileNameReal);
				startActivity(intentSurface);
				DownloadRemoteFileActivity.this.finish();
			}
		}

	}
	
	public boolean isConnectionBroken() {
		return connectionBroken;
	}

	public void setConnectionBroken(boolean connectionBroken) {
		this.connectionBroken = connectionBroken;
	}

	public String getCloudFileTitle() {
		return cloudFileTitle;
	}

	public void setCloudFileTitle(String cloudFileTitle) {
		this.cloudFileTitle = cloudFileTitle;
	}

	/**
	 * Does the same as the cancel button. super.onBackPressed is not called; finish closes the
	 * activity instead.
	 */
	@Override
	public void onBackPressed() {
		downloadFileFromURL.cancel(true);
		downloadProgressBar.setProgress(0);
		finish();
	}

	public FileDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(FileDataSource dataSource) {
		this.dataSource = dataSource;
	}

}
