/*
 * Stand-in for the backend server's socket client library (outside code that can't be had):
 * the callback interface its object-callback session invokes.
 */
package cai.comm;

/**
 * Called with a header and the data the backend pushes.
 */
public interface CallBack
{
    public void run(String header, Object data);
}
