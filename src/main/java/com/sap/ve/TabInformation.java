/*
 * Holds what a tab needs to build its fragment: a tag, the fragment class, a saved-state bundle
 * and, once made, the fragment itself.
 */
package com.sap.ve;

import android.app.Fragment;
import android.os.Bundle;

public class TabInformation {
	private String tag;
	private Class fragmentClass;
	private Bundle savedInstanceState;
	/**
	 * The constructor leaves this null, so getFragment returns null until setFragment is called.
	 */
	private Fragment fragment;
	
	public TabInformation(String tag, Class clazz, Bundle savedInstanceState){
		this.setTag(tag);
		this.setFragmentClass(clazz);
		this.setSavedInstanceState(savedInstanceState);
	} 
	
	
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public Class getFragmentClass() {
		return fragmentClass;
	}
	public void setFragmentClass(Class fragmentClass) {
		this.fragmentClass = fragmentClass;
	}
	public Bundle getSavedInstanceState() {
		return savedInstanceState;
	}
	public void setSavedInstanceState(Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
	}
	public Fragment getFragment() {
		return fragment;
	}
	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}
}
