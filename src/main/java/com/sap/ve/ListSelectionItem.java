package com.sap.ve;

// Base of the list items that a list click highlights (nodes, parts, procedures, steps)
public abstract class ListSelectionItem {

	/** The row-highlight flag set by list clicks; separate from the scene's own selection. */
	public boolean isUserSelected;
}
