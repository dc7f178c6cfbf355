/*
 * Shares one polling worker among all callbacks registered under the same key. registerRpcCallBack
 * looks the key up in a shared map. If no usable controller is found, it builds an
 * RpcThreadCallBackController, wires it to the given thread and starts that thread. Otherwise the
 * callback joins the existing controller and is sent the worker's cached data at once.
 */
package com.ca.brightstor.arcserve.xmlmanagementprovider.rpc;

import com.ca.brightstor.arcserve.management.ICallBack;
import com.ca.brightstor.arcserve.xmlmanagementprovider.AbstractQueryResolver;
import com.ca.brightstor.arcserve.xmlmanagementprovider.CallBackController;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class RpcAbstractQueryResolver extends AbstractQueryResolver {
	private static final Logger logger = Logger
			.getLogger(RpcAbstractQueryResolver.class);

	public void releasePrivateResources() {
	}

	public void registerRpcCallBack(String controllerkey,
			Map callBackControllerMap, AbstractRpcThread thread) {
		// Fails before the map is touched when there is no callback to register.
		ICallBack callback = getCallBack();
		if (callback == null)
			throw new RuntimeException("Can not get CallBack object.");
		// Holding the map's lock makes lookup and insert one step, so two callers with the same
		// key cannot both start a worker.
		synchronized (callBackControllerMap) {
			CallBackController current_controller = (CallBackController) callBackControllerMap
					.get(controllerkey);
			// An empty controller counts as absent and is replaced; the thread argument is used
			// only on this branch.
			if (current_controller == null || current_controller.isEmpty()) {
				logger.debug("CallbackController " + controllerkey
						+ " not found.");
				RpcThreadCallBackController new_controller = new RpcThreadCallBackController(
						controllerkey);
				// The controller and callback are wired up before the thread starts, so the first
				// invoke from run already has a controller with a callback.
				thread.setController(new_controller);
				new_controller.addCallback(callback);
				new_controller.setRunnable(thread);
				addCallBack(new_controller, callback);
				callBackControllerMap.put(controllerkey, new_controller);
				new_controller.addCallBackControllerListener(this);
				logger.debug("Initialized new CallbackController " + controllerkey
						+ " and registered the Callback");
				thread.setStopRequested(false);
				Thread t = new Thread(thread);
				logger.log(Level.ALL, thread.toString() + "Starting");
				t.start();
				logger.debug(thread.toString() + "Started");
			} else {
				logger.debug("CallbackController " + controllerkey
						+ " exists.");
				current_controller.addCallback(callback);
				addCallBack(current_controller, callback);
				logger.debug("Registered new CallBack to CallbackController "
						+ controllerkey);
				// A failed send of cached data is only logged; the callback stays registered.
				if (current_controller instanceof RpcThreadCallBackController)
					try {
						((RpcThreadCallBackController) current_controller)
								.getRunnable().sendBackCacheData(callback);
						logger
								.debug("Succeeded to send back cached data to call back");
					} catch (Exception e) {
						logger.error("Failed to send back cached data to callback.", e);
					}
			}
		}
	}
}
