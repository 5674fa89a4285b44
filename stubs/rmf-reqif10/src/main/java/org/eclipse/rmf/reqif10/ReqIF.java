/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.ReqIF of the Eclipse RMF ReqIF 1.0 model: the root
 * of a ReqIF file (REQ-IF), holding its header (THE-HEADER) and its core content (CORE-CONTENT).
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

public class ReqIF extends MinimalEObjectImpl.Container
{
    private ReqIFHeader theHeader;

    /**
     * Never null, unlike RMF's default null.
     */
    private final ReqIFContent coreContent = new ReqIFContent();

    public ReqIFHeader getTheHeader()
    {
        return theHeader;
    }

    public void setTheHeader(ReqIFHeader theHeader)
    {
        this.theHeader = theHeader;
    }

    public ReqIFContent getCoreContent()
    {
        return coreContent;
    }
}
