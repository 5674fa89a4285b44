/*
 * Tree node with a type, a data type, a name, a settable parent, an editable child list, and an
 * accept method for a TDBNodeVisitor.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.tdb.database.DataType;

public interface TDBObject
{

    TDBType getType();
    
    DataType getDataType();

    String getName();

    TDBObject getParent();

    void setParent(TDBObject parent);

    TDBObject addChild(TDBObject child);

    void removeChild(TDBObject child);

    TDBObjectList getChildren();

    void setChildren(TDBObjectList childs);

    void addChildren(TDBObjectList child);

    boolean accept(TDBNodeVisitor visitor);


}
