package com.sap.ve;

/**
 * Stand-in for the 3D rendering library's step record: a step of a procedure or portfolio. Two
 * records are equal when they describe the same step.
 */
public class SDVLStep extends ListSelectionItem {
	public long id = -1;
	public String name = "";
	/** May be empty. */
	public String description = "";

	@Override
	public boolean equals(Object o) {
		return (o instanceof SDVLStep) && ((SDVLStep) o).id == id;
	}

	@Override
	public int hashCode() {
		return Long.valueOf(id).hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
