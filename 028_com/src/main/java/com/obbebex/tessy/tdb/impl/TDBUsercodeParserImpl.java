/*
 * Parses user code for a test object and exposes import results taken from another object. init
 * binds a UCPLexer to the current object; parse and commit use it, and parse needs init or reset
 * first. convert installs a UCPImportLexer and a map from new test items to old ones, which the
 * declaration, definition, prolog, epilog and stub accessors use. The instance registers for
 * events when constructed, and an interface change or deletion of the current object forgets that
 * object, so the next init with it builds a new lexer.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.event.api.Event;
import com.obbebex.event.api.EventListener;
import com.obbebex.event.api.EventService;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBProvider;
import com.obbebex.tessy.tdb.api.TDBUsercodeParser;
import com.obbebex.tessy.tdb.parser.UCPImportLexer;
import com.obbebex.tessy.tdb.parser.UCPLexer;

import java.util.Map;

public class TDBUsercodeParserImpl implements TDBUsercodeParser, EventListener {
    private TessyObject<?> fTessyObject;
    private UCPLexer fUCPLexer;
    private UCPImportLexer fUCPImportLexer;
    private boolean fTrace;
    private Map<TestItem<?>, TestItem<?>> fConversionMap;

    TDBUsercodeParserImpl() {
    	// Tracing is enabled by the system property com.obbebex.tessy.tdb.trace_usercode, read
    	// once at construction.
    	fTrace = Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.tdb.trace_usercode", "false"));
        Services.require(EventService.class).addListener(this);
    }

    /**
     * A null object turns import off, so every import accessor returns null until convert is
     * called again.
     */
    public void convert(TessyObject<?> tessy_object, Map<TestItem<?>, TestItem<?>> testitems) {
        if (tessy_object != null) {
            fUCPImportLexer = new UCPImportLexer(tessy_object);
            fConversionMap = testitems;
        } else {
            fUCPImportLexer = null;
            fConversionMap = null;
        }
    }

    /**
     * Rebinding to a different object drops the map installed by convert, so convert must follow
     * init for its mapping to survive. Passing the current object again does nothing.
     */
    void init(TessyObject<?> tessy_object) {
        if (fTessyObject != tessy_object) {
            fTessyObject = tessy_object;
            fUCPLexer = null;
            fConversionMap = null;
            if (fTessyObject != null) {
                fUCPLexer = new UCPLexer(fTessyObject);
            }
        }
    }

    public void commit() {
        // Saving happens only while the bound object is a TestObject; after an event clears it,
        // commit writes nothing.
        if ((fUCPLexer != null) && (fTessyObject instanceof TestObject))
            fUCPLexer.save();
    }

    public String parse(TDBProvider.Section section, TDBProvider.Representation representation, int function_id,
            String code) {
        // Parses from position 0 of the code.
        return parse(section, representation, function_id, /* position= */0, code);
    }

    public String parse(TDBProvider.Section section, TDBProvider.Representation representation, int function_id,
            int position, String code) {
        // Trace output goes through FileUtilities and shows the arguments and the result of each
        // parse.
        if (fTrace) {
            FileUtilities.trace(
                    "UCP_parse(section=%s, representation=%s, function=%d)\nInput:\n%s\n",
                    new Object[] {
                            section.toString(),
                            representation == null ? "null" : representation.toString(),
                            function_id, code });
        }
        // fUCPLexer is null until init binds a non-null object, so calling parse earlier throws
        // NullPointerException.
        String result = fUCPLexer.parse(function_id, position, section, representation, code);
        if (fTrace) {
            FileUtilities.trace("Output:\n%s\n", new Object[] { result });
        }
        return result;
    }

    public String getDeclarations() {
        if (fUCPImportLexer != null) {
            return fUCPImportLexer.getDeclarations();
        }
        return null;
    }

    public String getDefinitions() {
        if (fUCPImportLexer != null) {
            return fUCPImportLexer.getDefinitions();
        }
        return null;
    }

    public String getProlog(TestItem<?> testitem) {
        if (fUCPImportLexer != null) {
            return fUCPImportLexer.getProlog(getTestItemMapping(testitem));
        }
        return null;
    }

    public String getEpilog(TestItem<?> testitem) {
        if (fUCPImportLexer != null) {
            return fUCPImportLexer.getEpilog(getTestItemMapping(testitem));
        }
        return null;
    }

    public Map<String, String> getStubFunctions() {
        if (fUCPImportLexer != null) {
            return fUCPImportLexer.getStubFunctions();
        }
        return null;
    }

    private TestItem<?> getTestItemMapping(TestItem<?> testitem) {
        // Items absent from the conversion map, or any item when there is no map, are used
        // unchanged.
        if (fConversionMap != null) {
            TestItem<?> old_testitem = fConversionMap.get(testitem);
            if (old_testitem != null)
                return old_testitem;
        }
        return testitem;
    }

    public void reset(TestObject testobject) {
        // Clearing the field first makes init rebuild the lexer even when the same test object is
        // passed.
        fTessyObject = null;
        init((TessyObject)testobject);
    }
    
    public void handleEvent(Event event) {
        if (TessyEvent.INTERFACE == event.getType()) {
            doHandleEvent(event.getSource());
        } else if (CommonEvent.DELETED == event.getType()) {
            doHandleEvent(event.getSource());
        }
    }
    
    private void doHandleEvent(Object object) {
        // Only the field is cleared; the old lexer stays in place and is replaced at the next
        // init.
        if (object == fTessyObject) {
            fTessyObject = null;
        }
    }
}
