package com.ca.brightstor.arcserve.xmlmanagementprovider;

/**This interface is notified of call back controller events.
 *
 */
public interface CallBackControllerListener {
	
	/**
	 * Runs synchronously while the notifying controller holds its lock.
	 */
	public void callBackControllerUpdate(CallBackControllerEvent e);

}
