package com.ca.brightstor.arcserve.xmlmanagementprovider.rpc;

import com.ca.brightstor.arcserve.xmlmanagementprovider.CallBackController;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Controller that owns one AbstractRpcThread. setRunnable must be called before stopCallBack.
 */
public class RpcThreadCallBackController extends CallBackController {

	private AbstractRpcThread runnable;

	private static final Logger logger = Logger
			.getLogger("RpcThreadCallBackController");

	public RpcThreadCallBackController(String name) {
		super(name);
		logger.log(Level.ALL, "RpcCallBackController initialized");
	}

	public AbstractRpcThread getRunnable() {
		return runnable;
	}

	public void setRunnable(AbstractRpcThread runnable) {
		this.runnable = runnable;
	}

	protected void stopCallBack() throws Exception {
		logger.log(Level.ALL, runnable.toString() + "Terminating");
		// The flag is set first so the worker loop can exit once its sleep or monitor call is
		// interrupted.
		runnable.setStopRequested(true);
		if (runnable.getThread() != null)
			runnable.getThread().interrupt();
		// Wait until the worker thread has finished, unless this is the worker itself dropping
		// its last failing callback. The callers hold this controller's lock, and wait releases
		// it so a worker inside invoke can finish its round.
		while (runnable.getThread() != null
				&& runnable.getThread() != Thread.currentThread()
				&& runnable.getThread().isAlive())
			wait(10);
		logger.debug(runnable.toString() + "Terminated");
	}
}
