/*
 * Gets each event of the watched folder, with the event mask and path that ViewerFileObserver
 * passes on unchanged.
 */
package com.sap.ve.utils;

// Told of file-system changes in the viewer folder
public interface IObserver {

	void onFileObserved(int eventType, String path);
}
