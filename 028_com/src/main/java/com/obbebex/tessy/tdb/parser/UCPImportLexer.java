package com.obbebex.tessy.tdb.parser;

import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestItem;

import java.util.Collections;
import java.util.Map;

/**
 * Supplies the user code of an object converted from an older database: declarations,
 * definitions, prologs, epilogs and stub function bodies. The older user code store has no
 * surviving reader or format, so nothing is found: the getters answer null (keep the current
 * code) and no stub functions.
 */
public class UCPImportLexer {

    /**
     * tessy_object is not kept; every getter answers the same for any object.
     */
    public UCPImportLexer(TessyObject<?> tessy_object) {
        // the code of tessy_object needs no state here
    }

    public String getDeclarations() {
        return null;
    }

    public String getDefinitions() {
        return null;
    }

    public String getProlog(TestItem<?> testitem) {
        return null;
    }

    public String getEpilog(TestItem<?> testitem) {
        return null;
    }

    public Map<String, String> getStubFunctions() {
        // Empty and unmodifiable: callers get no stub functions and cannot add to this map.
        return Collections.emptyMap();
    }
}
