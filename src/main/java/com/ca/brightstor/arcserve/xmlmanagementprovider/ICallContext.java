package com.ca.brightstor.arcserve.xmlmanagementprovider;

/**
 * <p>Description: Hooks for setting and clearing a call context.</p>
 */
public interface ICallContext{
	/**
	 * Sets up the call context.
	 * 
	 */
	public void setCallContext();
	
	/**
	 * Clears the call context.
	 */
	public void clearCallContext();
}
