package com.obbebex.tessy.cte.api;

import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBPointerValue;

/**
 * A pointer value in the tree editor that also carries the target object it points to, when that
 * target belongs to this test.
 */
public interface CtePointerValue extends CteValue, TDBPointerValue
{
    /**
     * Returns the object which is pointed to. If pointer is not part of this test this will
     * return <code>null</code>.
     * 
     * @return the object which is pointed to or <code>null</code>
     */
    public TDBInterfaceObject getTargetObject();
}
