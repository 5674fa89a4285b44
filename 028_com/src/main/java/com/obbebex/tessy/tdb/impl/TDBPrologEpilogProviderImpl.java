/*
 * Keeps the prolog and epilog code and a repeat count for one test item, loads the code from the
 * test database at construction and writes it back on save. Code is held in internal form:
 * setProlog and setEpilog convert incoming text with toIntern, and the getters convert it back
 * with toExtern, choosing the section by item kind (test object, test case or test step). doSave
 * writes the trimmed code, commits, clears the modified flag, then adds or removes the PROLOG and
 * EPILOG data states on the item so they follow whether code exists. Each database access pairs
 * connect with disconnect in a finally block.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBPrologEpilogProvider;
import com.obbebex.tessy.tdb.api.TDBProvider;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.util.HashSet;
import java.util.Set;

public class TDBPrologEpilogProviderImpl
    extends TDBAbstractPrologEpilogProviderImpl
{
    /**
     * Internal-form code; null means nothing was loaded or set.
     */
    protected String fProlog;
    protected String fEpilog;
    /**
     * Comes from the test step, or is 1 for other items; the setter keeps it at 1 or more.
     */
    protected int fRepeatCount;

    /**
     * Set only by copy and cleared by doSave after a successful commit.
     */
    protected boolean fModified;

    TDBPrologEpilogProviderImpl(final TestItem<?> testitem, final TDBProvider.Representation representation, final boolean setup_code) {
        super(testitem, representation);
        // Code is loaded only when a representation is given and setup_code is true.
        if (fRepresentation != null) {
            if (setup_code) {
                setupCode();
            }
        }

        if (testitem instanceof TestStep) {
            fRepeatCount = ((TestStep) testitem).getRepeatCount();
        }
        else {
            fRepeatCount = 1;
        }
    }

    @Override
    public void open() {
        // Only checks that the object is a TestObject and throws otherwise; it opens no
        // connection.
        if (!(fObject instanceof TestObject)) {
            throw new RuntimeException("object isn't a TestObject");
        }
    }

    @Override
    public void close() {
    }

    @Override
    public void copy(final TDBPrologEpilogProvider provider) {
        if (provider instanceof TDBPrologEpilogProviderImpl) {
            TDBPrologEpilogProviderImpl _provider = (TDBPrologEpilogProviderImpl) provider;

            // Both providers must use the same representation constant, otherwise the copied
            // internal code could be shown under the wrong form.
            if (fRepresentation != _provider.fRepresentation) {
                throw new RuntimeException(String.format("code representation %s does not match %s",
                        fRepresentation.toString(), _provider.fRepresentation.toString()));
            }

            // Internal strings are copied without conversion; the copy is marked modified but is
            // not saved here.
            fProlog = _provider.fProlog;
            fEpilog = _provider.fEpilog;
            fRepeatCount = _provider.fRepeatCount;

            fModified = true;
        }
        else {
            throw new RuntimeException(String.format("copy operation not support for %s", provider.getClass().getName()));
        }
    }

    @Override
    public void convert() {
        TestItem<?> item = getTestItem();

        TDBUsercodeParserImpl parser = (TDBUsercodeParserImpl)TDBFactory.getUsercodeParser((TessyObject) item.getTestObject());

        String code = null;
        // Parser output replaces the stored code only when it is non-empty; otherwise the existing
        // code is kept.
        if ((code = parser.getProlog(item)) != null && !code.isEmpty()) {
            fProlog = code;
        }

        if ((code = parser.getEpilog(item)) != null && !code.isEmpty()) {
            fEpilog = code;
        }

        // Persists both parts and the data states right away.
        save();
    }

    protected void setupCode() {
        final TestItem<?> testitem = getTestItem();

        if (testitem != null) {
            // The data states decide whether the database is queried; with neither PROLOG nor
            // EPILOG set, no connection is opened.
            Set<TestDataState> state = testitem.getTestDataState();
            boolean have_prolog = state.contains(TestDataState.PROLOG);
            boolean have_epilog = state.contains(TestDataState.EPILOG);
            if (!(have_prolog || have_epilog)) {
                return;
            }

            TestDatabase database = (TestDatabase) connect();

            try {
                String[] code;
                if (have_prolog) {
                    // A null result leaves the field unchanged.
                    if ((code = database.getProlog(testitem)) != null) {
                        setupCode(code, true);
                    }
                }

                if (have_epilog) {
                    if ((code = database.getEpilog(testitem)) != null) {
                        setupCode(database.getEpilog(testitem), false);
                    }
                }
            }
            finally {
                disconnect();
            }
        }
    }

    /**
     * Hilfsfnktion zum setzen des Pro- oder Epilogs.
     * Nur ein Array mit genau einem Element wird übernommen,
     * sonst bleibt der bisherige Wert unverändert.
     * @param data - Code-Zeilen des Pro- oder Epilogs
     * @param prolog - Flag zeigt ob es sich um einen Prolog handelt (TRUE) oder einen Epilog (FALSE)
     */
    @Override
    void setupCode(final String[] data, final boolean prolog) {
        if (data == null) {
            return;
        }

        if (data.length == 1) {
            if (prolog) {
                fProlog = data[0];
            }
            else {
                fEpilog = data[0];
            }
        }
    }

    /*
     * external methods
     */
    @Override
    public TestItem<?> getTestItem() {
        // Null when the object is not a TestItem; doSave then skips all database work.
        return fObject instanceof TestItem ? (TestItem<?>) fObject : null;
    }

    @Override
    public boolean getModified() {
        return fModified;
    }

    @Override
    public String getEpilog() {
        // A missing epilog returns "" without conversion.
        if (fEpilog == null) {
            return "";
        }
        return toExtern(fEpilog, false);
    }

    @Override
    public String getProlog() {
        if (fProlog == null) {
            return "";
        }
        return toExtern(fProlog, true);
    }

    @Override
    public void setEpilog(final String value) {
        // Null or empty input becomes "", which trim turns into null on save, so it clears the
        // epilog.
        fEpilog = toIntern(value, false);
    }

    @Override
    public void setProlog(final String value) {
        fProlog = toIntern(value, true);
    }

    @Override
    public int getRepeatCount() {
        return fRepeatCount;
    }

    @Override
    public void setRepeatCount(final int value) {
        // Zero and negative counts are rejected; the count is stored only when save runs.
        if (value < 1) {
            throw new IllegalArgumentException("value must be greater than zero.");
        }
        fRepeatCount = value;
    }

    @Override
    public void save() {
        // Each part becomes a one-element array, possibly holding null, which isEmpty treats as
        // empty.
        doSave(new String[] { trim(fProlog)}, new String[] { trim(fEpilog)});
    }

    private boolean isEmpty(final String[] code) {
        // Empty when the array is null or every element is null, empty or whitespace only.
        if (code != null) {
            for (String string : code) {
                if (!isEmpty(string)) {
                    return(false);
                }
            }
        }
        return(true);
    }

    /**
     * Trägt die angegebenen Inhalte in die Datenbank an der angegebenen Stelle ein.
     * Wenn alle Daten erfolgreich den Vorgang des speichern durchlaufen haben werden diese direkt committed.
     * @param prolog - Prolog der in die Datenbank eingetragen werden soll
     * @param epilog - Epilog der in die Datenbank eingetragen werden soll
     */
    protected void doSave(final String[] prolog, final String[] epilog) {
        TestItem<?> testitem = getTestItem();

        if (testitem != null) {
            TestDatabase database = (TestDatabase) connect();
            try {
                // The item is inserted before its code is set when it is not yet in the database.
                if (!database.exists(testitem)) {
                    database.insert(testitem);
                }

                database.setProlog(testitem, prolog);
                database.setEpilog(testitem, epilog);

                // The commit comes before the state update, so states change only once the code is
                // stored.
                database.commit();
                // The modified flag is cleared only after a successful commit; an exception is
                // passed on and the flag stays set.
                fModified = false;

                Set<TestDataState> state;
                Set<TestDataState> removed = new HashSet<TestDataState>();
                Set<TestDataState> added = new HashSet<TestDataState>();

                // For example, an empty prolog while PROLOG is set puts PROLOG into removed, and a
                // non-empty epilog while EPILOG is missing puts EPILOG into added.
                state = testitem.getTestDataState();
                if (isEmpty(prolog)) {
                    if (state.contains(TestDataState.PROLOG)) {
                        removed.add(TestDataState.PROLOG);
                    }
                }
                else {
                    if (!state.contains(TestDataState.PROLOG)) {
                        added.add(TestDataState.PROLOG);
                    }
                }

                if (isEmpty(epilog)) {
                    if (state.contains(TestDataState.EPILOG)) {
                        removed.add(TestDataState.EPILOG);
                    }
                }
                else {
                    if (!state.contains(TestDataState.EPILOG)) {
                        added.add(TestDataState.EPILOG);
                    }
                }

                // Only non-empty sets are passed to the item.
                if (!removed.isEmpty()) {
                    testitem.removeTestDataState(removed);
                }
                if (!added.isEmpty()) {
                    testitem.setTestDataState(added);
                }
            }
            catch (Exception e) {
                // Any failure is printed and rethrown wrapped; disconnect still runs in the
                // finally block.
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            finally {
                disconnect();
            }
        }

        // Repeatcount
        if (testitem instanceof TestStep) {
            ((TestStep) testitem).setRepeatCount(fRepeatCount);
        }
    }

    /**
     * Entfernt führende und nachfolgende Leerzeichen eines Strings.
     * @param string - zu bearbeitender String
     * @return <tt>null</tt>, wenn der String leer ist oder nur Leerzeichen enthält, sonst den String ohne führende und nachfolgende Leerzeichen
     */
    protected String trim(String string) {
        // Null, empty and whitespace-only text all become null.
        if (string == null || string.trim().isEmpty()) {
            return null;
        }
        // Only spaces, tabs, CR and LF are stripped at the two ends, so "  a b\n" becomes "a b".
        string = string.replaceAll("^[ \\t\r\\n]+", "");
        string = string.replaceAll("[ \\t\r\n]+$", "");
        return string;
    }

    @Override
    public void reload() {
    }

    @Override
    public Object getObject() {
        return fObject;
    }

    public void shutdown() {}

    private String toIntern(final String code, final boolean prolog) {
        if (code == null || code.isEmpty()) {
            return "";
        }

        TDBProvider.Section section = null;

        // The section follows the item kind, and TestObject is checked first.
        if (fObject instanceof TestObject) {
            section = prolog ? TDBProvider.Section.TO_PROLOG : TDBProvider.Section.TO_EPILOG;
        }
        else if (fObject instanceof TestCase) {
            section = prolog ? TDBProvider.Section.TC_PROLOG : TDBProvider.Section.TC_EPILOG;
        }
        else if (fObject instanceof TestStep) {
            section = prolog ? TDBProvider.Section.TS_PROLOG : TDBProvider.Section.TS_EPILOG;
        }
        else {
            // For other objects the text is only cleaned, with no parser step.
            return FileUtilities.cleanText(code);
        }

        return super.toIntern(code, section, 0);
    }

    private String toExtern(final String code, final boolean prolog) {
        if (code == null || code.isEmpty()) {
            return "";
        }

        TDBProvider.Section section = null;

        if (fObject instanceof TestObject) {
            section = prolog ? TDBProvider.Section.TO_PROLOG : TDBProvider.Section.TO_EPILOG;
        }
        else if (fObject instanceof TestCase) {
            section = prolog ? TDBProvider.Section.TC_PROLOG : TDBProvider.Section.TC_EPILOG;
        }
        else if (fObject instanceof TestStep) {
            section = prolog ? TDBProvider.Section.TS_PROLOG : TDBProvider.Section.TS_EPILOG;
        }
        else {
            // For other objects the code is returned unchanged.
            return code;
        }

        return super.toExtern(code, section, 0);
    }

}
