/*
 * Base for providers bound to a module or test item: it holds that object, the user-code
 * representation and a database accessor built for the object's module, passes connect and
 * disconnect to that accessor, and converts user code between internal and external forms.
 * Conversion runs through the test object's user-code parser only for test items whose
 * representation is not INTERN; otherwise toIntern only cleans the text and toExtern returns it as
 * is.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.persistence.api.ITestDatabase;
import com.obbebex.tessy.tdb.api.TDBDatabaseAccessor;
import com.obbebex.tessy.tdb.api.TDBProvider;
import com.obbebex.tessy.tdb.api.TDBUsercodeParser;

import java.util.regex.Pattern;

public abstract class TDBProviderImpl
    implements TDBProvider
{

    /**
     * matches() must cover the whole string, so this recognises strings made entirely of spaces,
     * tabs, CR and LF.
     */
    private final static Pattern fEmptyPattern = Pattern.compile("[ \\t\r\n]+");

    private final TDBDatabaseAccessor fDatabaseAccessor;

    /** Objekt, für das der Provider einen Werteservice anbietet*/
    protected final Object fObject;

    /** Represäntation von Usercode */
    protected final Representation fRepresentation;

    TDBProviderImpl(final Module module, final Representation representation) {
        fObject = module;
        fRepresentation = representation;
        fDatabaseAccessor = new TDBDatabaseAccessor(module, this);
    }

    TDBProviderImpl(final Module module) {
        // A null representation is not INTERN, so test items built this way are still run through
        // the parser.
        this(module, null);
    }

    TDBProviderImpl(final TestItem<?> testitem, final Representation representation) {
        fObject = testitem;
        fRepresentation = representation;
        // For test items the accessor uses the module of the item's test object.
        fDatabaseAccessor = new TDBDatabaseAccessor(testitem.getTestObject().getModule(), this);
    }

    TDBProviderImpl(final TestItem<?> testitem) {
        this(testitem, null);
    }

    /**
     * Verbindet die Testdatenbank.
     * Zu jedem connect()-Aufruf gehört ein disconnect()-Aufruf.
     */
    @Override
    public ITestDatabase connect() {
        return fDatabaseAccessor.connect();
    }

    /**
     * Trennt die Verbindung zur Testdatenbank wieder.
     * @see #connect()
     */
    @Override
    public void disconnect() {
        fDatabaseAccessor.disconnect();
    }

    protected boolean isEmpty(final String string) {
        // Null and empty give true; otherwise true only for whitespace-only text, e.g. "  \n" is
        // true and " a " is false.
        if (string != null && !string.isEmpty()) {
            return(fEmptyPattern.matcher(string).matches());
        }
        return(true);
    }

    protected String toIntern(final String code, final Section section, final int function_id) {
        if (code == null) {
            return(null);
        }
        if (code.isEmpty()) {
            return "";
        }

        // Text is cleaned before parsing, so the parser always gets cleaned input.
        final String clean = FileUtilities.cleanText(code);

        // Wenn das zugrunde liegende Objekt ein TestItem ist UND die Darstellung nicht Intern ist, muß ein
        // Parse durchgeführt werden, um aus einer externen Repräsentation des Codes eine
        // Interne zu erzeugen.
        String result = null;

        if (fObject instanceof TestItem && fRepresentation != TDBProvider.Representation.INTERN) {
            final TestObject testobject = ((TestItem<?>) fObject).getTestObject();
            final TDBUsercodeParser parser = TDBFactoryImpl.getInstance().getUsercodeParser((TessyObject) testobject);
            // The external text is parsed into the INTERN representation for the given section and
            // function id.
            result = parser.parse(section, Representation.INTERN, function_id, clean);
        }
        else {
            result = clean;
        }

        return (result);
    }

    protected String toExtern(final String code, final Section section, final int function_id) {
        if (code == null) {
            return(null);
        }
        if (code.isEmpty()) {
            return "";
        }

        String result = code;

        if (fObject instanceof TestItem && fRepresentation != TDBProvider.Representation.INTERN) {
            final TestObject testobject = ((TestItem<?>) fObject).getTestObject();
            final TDBUsercodeParser parser = TDBFactoryImpl.getInstance().getUsercodeParser((TessyObject) testobject);
            // Internal code is parsed into this provider's representation without cleaning.
            result = parser.parse(section, fRepresentation, function_id, result);
        }

        return (result);
    }
}
