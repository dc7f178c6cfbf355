/*
 * Runs a polling worker that feeds a CallBackController. run calls the subclass's monitor over and
 * over, sleeping between rounds when needSleep says so, until the volatile stop flag is set. Any
 * exception ends the loop and reports DATA_GET_CORRUPT to the controller. Subclasses also supply
 * sendBackCacheData for callbacks that join late, and each instance takes a sequence number for
 * its log prefix.
 */
package com.ca.brightstor.arcserve.xmlmanagementprovider.rpc;

import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.brightstor.arcserve.management.ICallBack;
import com.ca.brightstor.arcserve.xmlmanagementprovider.CallBackController;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class AbstractRpcThread
    implements Runnable
{

    /**
     * Volatile because another thread writes it while the worker loop in run reads it without a
     * lock.
     */
    private volatile boolean stopRequested;
    /**
     * Set by run to the worker itself, so it stays null until the worker has started.
     */
    private Thread thread;
    private int num;
    private CallBackController controller;
    private static final Logger logger = Logger.getLogger("AbstractRpcThread");

    protected AbstractRpcThread()
    {
        num = seq.getNext();
    }

    public boolean isStopRequested()
    {
        return stopRequested;
    }

    public void setStopRequested(boolean stopRequested)
    {
        this.stopRequested = stopRequested;
        // The interrupt wakes a worker blocked in Thread.sleep, so it sees the flag without
        // waiting out the interval.
        if(stopRequested && thread != null)
        {
            thread.interrupt();
            logger.debug(toString() + "Stoppage requested");
        }
    }

    public void setThread(Thread thread)
    {
        this.thread = thread;
    }

    public Thread getThread()
    {
        return thread;
    }

    public CallBackController getController()
    {
        return controller;
    }

    public void setController(CallBackController controller)
    {
        this.controller = controller;
    }

    public String toString()
    {
        String padding = "00000000000000000000";
        int len = 5;
        String no = num + "";
        // Pads the number to five digits: num 42 gives "[CALLBACK THREAD 00042] : ".
        return "[CALLBACK THREAD " + padding.substring(0, len - no.length()) + no + "] : ";
    }

    public void run()
    {
        // The flag is cleared when the thread is started, so a stop requested before this
        // point still ends the loop.
        setThread(Thread.currentThread());
        try
        {
            while(!isStopRequested())
            {
                monitor();
                if(needSleep())
                    try
                    {
                        logger.log(Level.ALL, toString() + "Sleep " + getInterval() + "s");
                        // getInterval goes straight to Thread.sleep, so it is read here as
                        // milliseconds.
                        Thread.sleep(getInterval());
                    }
                    catch(InterruptedException e)
                    {
                        // Restores the interrupt flag and falls back to the loop test, which exits
                        // if a stop was requested.
                        Thread.currentThread().interrupt();
                    }
            }
        }
        catch(Exception e)
        {
            logger.error(toString() + "Failure:" + e.toString());
            // An exception from monitor stops this worker; the callbacks get DATA_GET_CORRUPT with
            // an empty result.
            controller.invoke("DATA_GET_CORRUPT", new SQLResult());
        }
    }

    protected abstract void monitor()
        throws Exception;

    protected abstract boolean needSleep();

    protected abstract int getInterval();

    public abstract void sendBackCacheData(ICallBack icallback)
        throws Exception;

    // Hands out sequential numbers used in the log prefix of each thread.
    private static class seq
    {

        static int thread_count = 0;

        public static synchronized int getNext()
        {
            return thread_count++;
        }


    }

}
