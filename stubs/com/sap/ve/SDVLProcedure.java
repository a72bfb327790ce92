package com.sap.ve;

import java.util.ArrayList;

/**
 * Stand-in for the 3D rendering library's procedure record, used for procedures and portfolios:
 * a name and its steps.
 */
public class SDVLProcedure extends ListSelectionItem {
	public String name = "";
	public ArrayList<SDVLStep> steps = new ArrayList<SDVLStep>();

	@Override
	public String toString() {
		return name;
	}
}
