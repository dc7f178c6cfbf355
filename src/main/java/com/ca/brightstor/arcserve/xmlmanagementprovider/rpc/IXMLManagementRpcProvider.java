/*
 * Adds no members; it types the RPC provider as a ResourceGC.
 */
package com.ca.brightstor.arcserve.xmlmanagementprovider.rpc;

import com.ca.brightstor.arcserve.management.server.ResourceGC;

public interface IXMLManagementRpcProvider
    extends ResourceGC
{
}
