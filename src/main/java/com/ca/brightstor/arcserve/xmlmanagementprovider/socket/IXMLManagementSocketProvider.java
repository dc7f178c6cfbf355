/*
 * Gives the socket provider a ResourceGC type and exposes its client session through
 * getSessionComm.
 */
package com.ca.brightstor.arcserve.xmlmanagementprovider.socket;

import cai.comm.ClientComm;

import com.ca.brightstor.arcserve.management.server.ResourceGC;

public interface IXMLManagementSocketProvider
    extends ResourceGC
{
    public abstract ClientComm getSessionComm();
}
