/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.serialization.ReqIF10ResourceFactoryImpl: the EMF
 * resource factory its callers register for ReqIF file extensions; it makes ReqIF10ResourceImpl resources.
 */
package org.eclipse.rmf.reqif10.serialization;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

public class ReqIF10ResourceFactoryImpl extends ResourceFactoryImpl
{
    @Override
    public Resource createResource(URI uri)
    {
        return new ReqIF10ResourceImpl(uri);
    }
}
