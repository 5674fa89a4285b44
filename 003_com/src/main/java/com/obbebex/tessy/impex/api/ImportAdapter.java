package com.obbebex.tessy.impex.api;

import java.util.List;
import java.util.Map;

/**
 * Interface for import and implemented in database specific importers
 * 
 */
public interface ImportAdapter extends AdapterConstants {

    /**
     * @return a map with general field values
     */
    public abstract Map<String, String> retrieveGeneralData();

    /**
     * @return a list of list of properties
     */
    public abstract List<?> retrievePropertiesData();

    /**
     * @return a user code structure
     */
    public abstract Map<String, Object> retrieveUserCodeData();

    /**
     * @return a list of list of stubs
     */
    public abstract List<?> retrieveStubsData();

    /**
     * @return list of list of call trace entries
     */
    public abstract List<?> retrieveCallTraceData();
    
    /**
     * @return true if old stubs format (inline data) is used
     */
    public abstract boolean hasOldStubFormat();

    /**
     * @return list of list of values
     */
    public abstract List<?> retrieveValuesData();
}
