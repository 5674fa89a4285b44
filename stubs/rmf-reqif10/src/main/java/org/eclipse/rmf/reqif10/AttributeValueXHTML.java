/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.AttributeValueXHTML of the Eclipse RMF ReqIF 1.0 model:
 * an XHTML value (ATTRIBUTE-VALUE-XHTML). THE-VALUE and ORIGINAL-VALUE are kept as XHTML markup text, the
 * elements as they stand in the file (e.g. <xhtml:div xmlns:xhtml="http://www.w3.org/1999/xhtml">...</xhtml:div>);
 * null when absent.
 */
package org.eclipse.rmf.reqif10;

public class AttributeValueXHTML extends AttributeValue
{
    /**
     * Markup text here; RMF holds XhtmlContent objects.
     */
    private String theValue;

    private String originalValue;

    public String getTheValue()
    {
        return theValue;
    }

    public void setTheValue(String theValue)
    {
        this.theValue = theValue;
    }

    public String getOriginalValue()
    {
        return originalValue;
    }

    public void setOriginalValue(String originalValue)
    {
        this.originalValue = originalValue;
    }
}
