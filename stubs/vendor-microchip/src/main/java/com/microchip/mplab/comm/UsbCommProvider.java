/*
 * Stand-in (not vendor code) for the MPLAB X communication provider: lists the USB devices of the
 * vendor id that Linux shows in /sys/bus/usb/devices; it has no other transport.
 */
package com.microchip.mplab.comm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class UsbCommProvider implements MPLABCommProviderInterface
{
	@Override
	public Map<Integer, String> GetCurrentToolList(String toolType, String transport, String vendorId, String productId)
	{
		Map<Integer, String> tools = new TreeMap<Integer, String>();
		File[] devices = new File("/sys/bus/usb/devices").listFiles();
		if (!"USB".equals(transport) || devices == null)
		{
			return tools;
		}
		Arrays.sort(devices);
		for (File device : devices)
		{
			if (vendorId.equalsIgnoreCase(read(device, "idVendor"))
					&& (productId == null || productId.equalsIgnoreCase(read(device, "idProduct"))))
			{
				tools.put(tools.size(), "USB " + read(device, "product") + " " + read(device, "serial") + " ");
			}
		}
		return tools;
	}

	private static String read(File device, String attribute)
	{
		try
		{
			return new String(Files.readAllBytes(new File(device, attribute).toPath())).trim();
		}
		catch (IOException e)
		{
			return "";
		}
	}
}
