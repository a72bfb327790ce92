package com.sap.ve;

/**
 * This is interface class. Any class that has to get step event change
 * notification should implement.
 */
public interface StepEventChangeListener {
	
	/**
	 * It is notified when step changed.
	 * 
	 * @param event step event
	 * @param guid step guid
	 */
	public void notifyStepChanged(DVLClient.DVLSTEPEVENT event, Long guid);
}
