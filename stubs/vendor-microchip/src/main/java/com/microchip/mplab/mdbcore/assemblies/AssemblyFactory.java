/*
 * Stand-in (not vendor code) for the MPLAB X assembly factory, found through the default Lookup
 * (registered in META-INF/services): makes an assembly for a device and changes its tool.
 */
package com.microchip.mplab.mdbcore.assemblies;

public class AssemblyFactory
{
	public Assembly Create(String device)
	{
		return new Assembly(device);
	}

	public void Destroy(Assembly assembly)
	{
		assembly.destroy();
	}

	public void ChangeTool(Assembly assembly, String configurationObjectID, String className, String flavor, String toolId)
	{
		assembly.setTool(className, toolId);
	}
}
