/*
 * Stand-in (not RMF code) for org.eclipse.rmf.serialization.XMLPersistenceMappingResourceSetImpl: the EMF
 * resource set its callers make the XML persistence resources in; the resource factories are registered
 * by file extension on it.
 */
package org.eclipse.rmf.serialization;

import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

public class XMLPersistenceMappingResourceSetImpl extends ResourceSetImpl
{
}
