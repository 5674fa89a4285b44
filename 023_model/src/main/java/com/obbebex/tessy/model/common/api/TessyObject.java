/*
 * Defines a persistent node of the model tree: a TessyTreeItem with attributes, tied to a Project,
 * to working and database folders, to a DAO of type T and to a proxy object, with commit, lock and
 * state accessors.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.tessy.model.attributes.AttributeProvider;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.proxy.api.IteProxyObject;

import java.io.File;
import java.util.Set;

public interface TessyObject<T extends IBaseDAO> extends TessyTreeItem, AttributedObject, AttributeProvider {

    Project getProject();
    
    File getWorkingFolder();

    File getDatabaseFolder();
        
    void commit();
    
    T getPersistanceObject();

    IteProxyObject<?> getIteProxy();
            
    /**
     * States are held as a set, so NEW and COMMITED can be combined or both absent.
     */
    static enum ITEState {NEW, COMMITED};
    Set<ITEState> getITEState();
    void setITEState(Set<ITEState> iteState);

    static enum OperationMode {NONE, IMPORT, EXECUTE};
    OperationMode getOperationMode();
    void setOperationMode(OperationMode operationMode);

    long getITEId(); 
    
    void lock();
    
    void unlock();
    
    boolean getLocked();
    
    void evaluate();
    
    String getIdPath();

}
