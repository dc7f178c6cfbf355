package com.ca.brightstor.arcserve.xmlmanagementprovider;

import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.brightstor.arcserve.management.ICallBack;

import java.rmi.RemoteException;
import java.rmi.server.RemoteStub;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class keeps the registered call backs of one controller
 * and invokes them.
 */
abstract public class CallBackController{
	
	private static final int MAX_CALL_TRY = 3;
	
	private String name ;
	
	/**
	 * Holds each callback at most once; addCallback skips duplicates.
	 */
	protected List callbackList = new ArrayList();
	
	private List callBackControllerListener = new ArrayList();
	
	private final static Logger logger = Logger.getLogger("CallBackController");
	
	/**Construct a new object.
	 * 
	 */
	protected CallBackController(String name){
		this.name =name;
	}
	
	
	/**Obtain the name of the call back controller
	 * 
	 * @return the name of the object  
	 */
	public String getName(){
		return name;
	}
	
	/**Add a new call back.
	 * 
	 * @param callback The call back to add. 
	 */
	public synchronized void addCallback(ICallBack callback){
		if (callback instanceof RemoteStub){

			logger.log(Level.ALL,"Add a new CallBack:"+ ((RemoteStub)callback).getRef().remoteToString()+" on "+this.name);
		}
		if (!callbackList.contains(callback)){
			callbackList.add(callback);
		}
	}
	
	/**Remove a call back
	 * 
	 * @param callback The call back to remove.
	 * @return 0 if the list became empty, 1 if call backs remain, 2 if the call back was not registered
	 */
	public synchronized int removeCallback(ICallBack callback) throws Exception{
		if (callbackList.contains(callback)){
			if(callback instanceof RemoteStub){
				logger.log(Level.ALL,"remove a CallBack:"+ ((RemoteStub)callback).getRef().remoteToString()+" on "+this.name);
			}
			
			callbackList.remove(callback);
			if (this.isEmpty()){
				stopCallBack();
				return 0;
			}else {
				return 1;
			}
		}
		logger.log(Level.ALL,"This client callback was not registered in the central controller or has been stoped!");
		return 2;
	}
		
	/**Invoke a register call back
	 * 
	 * @param header The header passed to each call back  
	 * @param data The return SQLResult 
	 */
	public synchronized void invoke(String header, SQLResult data){
		logger.log(Level.ALL,"invoke the clients callback:"+this.name);
		//Invoke the call back object remotely.
		if(callbackList!=null){
           for (int i=0;i<callbackList.size();i++)
           {
               ICallBack callback = (ICallBack)callbackList.get(i);
               for(int j=1;j<=MAX_CALL_TRY;j++)
               {
                   try{
                       callback.invoke(header,data);
                       break;
                   }catch(RemoteException ex){
                       logger.error("invoke callback", ex);
                       if (j==MAX_CALL_TRY){
                           // After the last failed try the callback is dropped. An empty list stops
                           // the controller and notifies listeners, which makes
                           // AbstractQueryResolver remove it from the shared controller map.
                           callbackList.remove(callback);
                           if (this.isEmpty()){
                               try{
                                   stopCallBack();
                                   notifyListener(new CallBackControllerEvent(CallBackControllerEvent.STOP, this.getName()));
                               }catch(Exception ex1){
                                   logger.error("stop callback", ex1);
                               }catch(Throwable t){
                                   logger.error("stop callback", t);
                               }
                               return;
                           }
                           // Removal shifts later elements down one place, so the index steps back
                           // to visit the next callback.
                           i--;
                           break;
                       }                   
                   }                
               }       
           }
		}
	}	

public boolean isEmpty(){
		return callbackList.size()==0;
	}
	
	/**Stop the implementation of this class.Reserved for subclass.
	 *
	 */
	abstract protected void stopCallBack() throws Exception;
		
	
	/**Add a call back controller listener.
	 * 
	 * @param l The listener to add.
	 */
	public void addCallBackControllerListener(CallBackControllerListener l){
		callBackControllerListener.add(l);
	}
	
	
	/**Notify all the listeners in list the new event.
	 * 
	 * @param e a new event.
	 */
	public void notifyListener(CallBackControllerEvent e){
		// Listeners run in registration order on the caller's thread; when called from invoke, the
		// controller lock is still held.
		for (int i=0;i<callBackControllerListener.size();i++){
			((CallBackControllerListener)callBackControllerListener.get(i)).callBackControllerUpdate(e);
		}
	}
}
