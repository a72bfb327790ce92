package com.sap.ve;

import java.util.ArrayList;

/**
 * Stand-in for the 3D rendering library's record of a scene's procedures and portfolios, filled
 * by DVLScene.RetrieveProcedures.
 */
public class SDVLProceduresInfo {
	public ArrayList<SDVLProcedure> procedures = new ArrayList<SDVLProcedure>();
	public ArrayList<SDVLProcedure> portfolios = new ArrayList<SDVLProcedure>();
}
