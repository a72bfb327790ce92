/*
 * Holds the broadcast action, the extra keys and the numeric progress states used to report a
 * task's status, from started (0) to complete (4), with -1 for an error.
 */
package com.sap.ve;

public class IntentConstant {

	public static final String BROADCAST_ACTION = "com.sap.ve.BROADCAST";
	public static final String EXTENDED_DATA_STATUS = "com.sap.ve.STATUS";
	public static final String EXTENDED_STATUS_LOG = "com.sap.ve.LOG";


	public static final int STATE_ACTION_STARTED = 0;
	public static final int STATE_ACTION_CONNECTING = 1;
	public static final int STATE_ACTION_PARSING = 2;
	public static final int STATE_ACTION_WRITING = 3;
	public static final int STATE_ACTION_COMPLETE = 4;

	public static final int STATE_ACTION_ERROR = -1;

}
