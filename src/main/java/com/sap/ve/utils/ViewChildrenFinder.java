/*
 * Walks the tree depth-first, checking each child before its own children, so results come in
 * layout order; the parent itself is never matched. Through isInstance, subclasses of the class
 * match too.
 */
package com.sap.ve.utils;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

// Collects the views of a class below a view group
public class ViewChildrenFinder {

	public static <T extends View> List<T> findChildrenByClass(ViewGroup parent, Class<T> clazz) {
		List<T> found = new ArrayList<T>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (clazz.isInstance(child)) {
				found.add(clazz.cast(child));
			}
			// A ViewGroup that matched is still searched, so nested matches are collected as well.
			if (child instanceof ViewGroup) {
				found.addAll(findChildrenByClass((ViewGroup) child, clazz));
			}
		}
		return found;
	}
}
