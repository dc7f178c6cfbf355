package com.ca.brightstor.arcserve.xmlmanagementprovider;

/**
 * STOP is the only event sent in this package; the source key is the controller name.
 */
public class CallBackControllerEvent {
	
	public static final String STOP = "STOP";
	private String event;
	private String sourceKey;
	
	/**Construct a new call back controller event.
	 * 
	 * @param event The event name.
	 * @param source The controller key of the call back.
	 */
	public CallBackControllerEvent(String event, String source){
		// The source is the key the listener removes from its controller map.
		this.event = event;

		this.sourceKey = source;
		
	}
	
	
	/**Get the event name.
	 * 
	 * @return The event name.
	 */
	public String getEvent(){
		return event;
	}

	
	/**get the controller key of callback
	 * 
	 * @return the controller key
	 */
	public String getSourceKey(){
		return sourceKey;
	}
	
}
