package com.obbebex.tessy.idb.api.compare;

import com.obbebex.tessy.idb.api.defines.IFDefine;

/**
 * Define taking part in a comparison; assign copies the old define's values into it.
 */
public interface IFCmpDefine extends IFDefine, IDBCmpObject {

    /**
     * Assign values to define. Used for comparison. 
     * Dont use for else.
     * @param apiDefine
     */
    void assign(IFDefine apiDefine);

    IFDefine getAssigned();

}
