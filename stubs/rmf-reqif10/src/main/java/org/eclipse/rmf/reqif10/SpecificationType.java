/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.SpecificationType of the Eclipse RMF ReqIF 1.0 model:
 * the type of specifications (SPECIFICATION-TYPE).
 */
package org.eclipse.rmf.reqif10;

public class SpecificationType extends SpecType
{
    public SpecificationType()
    {
        super("SPECIFICATION-TYPE");
    }
}
