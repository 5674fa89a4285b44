/*
 * Stand-in (not vendor code) for the MPLAB X communication provider, found through the default
 * Lookup (registered in META-INF/services, see UsbCommProvider): lists the tools attached.
 */
package com.microchip.mplab.comm;

import java.util.Map;

public interface MPLABCommProviderInterface
{
	/** @return index to description of each attached tool of this transport and vendor id */
	Map<Integer, String> GetCurrentToolList(String toolType, String transport, String vendorId, String productId);
}
