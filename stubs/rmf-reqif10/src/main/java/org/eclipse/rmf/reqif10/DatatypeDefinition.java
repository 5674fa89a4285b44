/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.DatatypeDefinition of the Eclipse RMF ReqIF 1.0 model:
 * a DATATYPE-DEFINITION-<kind> of a file, kind being BOOLEAN, DATE, ENUMERATION, INTEGER, REAL, STRING or
 * XHTML. Its limits (MAX, MIN, ACCURACY, MAX-LENGTH) are kept among its XML attributes.
 */
package org.eclipse.rmf.reqif10;

public class DatatypeDefinition extends Identifiable
{
    private final String kind;

    public DatatypeDefinition(String kind)
    {
        this.kind = kind;
    }

    /** BOOLEAN, DATE, ENUMERATION, INTEGER, REAL, STRING or XHTML. */
    public String getKind()
    {
        return kind;
    }
}
