/*
 * Wraps Android's FileObserver for one folder path, limited to create, delete, move in, move out
 * and close-after-write. Each event goes to every registered IObserver in registration order.
 * Nothing arrives until startWatching is called on it.
 */
package com.sap.ve.utils;

import android.os.FileObserver;

import java.util.ArrayList;
import java.util.List;

// Watches the viewer folder and tells its observers when a file comes, goes or is written
public class ViewerFileObserver extends FileObserver {

	private static final int EVENTS = CREATE | DELETE | MOVED_FROM | MOVED_TO | CLOSE_WRITE;

	private final List<IObserver> observers = new ArrayList<IObserver>();

	public ViewerFileObserver(String path) {
		super(path, EVENTS);
	}

	public void registerObserver(IObserver observer) {
		observers.add(observer);
	}

	@Override
	public void onEvent(int event, String path) {
		// FileObserver calls onEvent on its own background thread, so the observers run off the
		// main thread.
		for (IObserver observer : observers) {
			observer.onFileObserved(event, path);
		}
	}
}
