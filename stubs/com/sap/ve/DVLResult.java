package com.sap.ve;

/**
 * Stand-in for the 3D rendering library's result type as the app sees it where it does not name
 * DVLTypes.DVLRESULT. Every result code (DVLTypes.DVLRESULT) implements it.
 */
public interface DVLResult {
	/** True for codes of 0 and above. */
	boolean Succeeded();

	/** True for negative codes. */
	boolean Failed();

	/** The numeric code: 0 is success, codes below -1 are fatal for a load. */
	int toInt();
}
