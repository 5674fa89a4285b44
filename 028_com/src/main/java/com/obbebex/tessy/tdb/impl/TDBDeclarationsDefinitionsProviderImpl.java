/*
 * Keeps the declarations and definitions stub code of a Module or a TestObject. It loads the code
 * from the TestDatabase when built, hands it out through toExtern, takes it in through toIntern,
 * and writes it back in save. For a TestObject the module's code is read first and kept as
 * inherited code, which the object's own code overrides; a Module never inherits. The DECLARATIONS
 * and DEFINITIONS TestDataState flags on the owning object follow the stored code: setupCode drops
 * flags that have no stored code, and save adds or removes flags to match what it wrote. Every
 * database access connects first and disconnects in a finally block.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.tdb.api.TDBDeclarationsDefinitionsProvider;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBUsercodeParser;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class TDBDeclarationsDefinitionsProviderImpl extends TDBProviderImpl implements TDBDeclarationsDefinitionsProvider
{
    /**
     * Set by both setters and cleared only after a save that reaches commit; convert does not set
     * it itself.
     */
    private boolean            fModified;

    /* special id for declaration and definition */
    public static final long   DECLARATIONS = -1;
    public static final long   DEFINITIONS = -2;

    /* stub code */
    private String fInheritedDeclarations;
    /**
     * The object's own code in internal form. For a TestObject, null means the inherited code
     * applies, while an empty string is an override that hides the inherited code.
     */
    private String fDeclarations;
    private String fDefinitions;
    private String fInheritedDefinitions;

    TDBDeclarationsDefinitionsProviderImpl(Module module, Representation representation)
    {
        super(module, representation);
        // Stored code is loaded only when a representation is given; otherwise every code field
        // stays null.
        if (fRepresentation!=null)
            setupCode();
    }

    TDBDeclarationsDefinitionsProviderImpl(TestObject testobject, Representation representation)
    {
        super(testobject, representation);
        if (fRepresentation!=null)
            setupCode();
    }

    /**
     * Imports the code the usercode parser finds for the object and saves it at once. Only
     * non-empty parser results replace the fields, so a null or empty result keeps what setupCode
     * loaded. The parser text is stored as is, without toIntern.
     */
    @Override public void convert()
    {
        TDBUsercodeParser parser = null;
        String code = null;

        if (fObject instanceof Module)
        {
            parser = TDBFactory.getUsercodeParser((Module) fObject);
            if (((code = parser.getDeclarations()) != null) && (!code.isEmpty()))
                fDeclarations = code;
            if (((code = parser.getDefinitions()) != null) && (!code.isEmpty()))
                fDefinitions = code;
            save();
        }
        else if (fObject instanceof TestObject)
        {
            parser = TDBFactory.getUsercodeParser((TestObject) fObject);
            if (((code = parser.getDeclarations()) != null) && (!code.isEmpty()))
                fDeclarations = code;
            if (((code = parser.getDefinitions()) != null) && (!code.isEmpty()))
                fDefinitions = code;
            save();
        }
        else
        {
            // Any object other than a Module or a TestObject is rejected here.
            throw new RuntimeException("invalid object");
        }
    }

    @Override public TessyObject<?> getTessyObject()
    {
        // save passes this to deleteStubCode; it is null when the wrapped object is not a
        // TessyObject.
        return (fObject instanceof TessyObject) ? (TessyObject<?>) fObject : null;
    }

    @Override public boolean getModified()
    {
        return fModified;
    }

    @Override public String getDeclarations()
    {
        // Inherited code is used only when there is no own code; an empty own string is returned
        // in place of the inherited code.
        if (fDeclarations != null)
            return toExtern(fDeclarations, Section.DECLARATION, 0);
        return toExtern(fInheritedDeclarations, Section.DECLARATION, 0);
    }

    @Override public String getInheritedDeclarations()
    {
        if (fObject instanceof Module)
            return null;
        return toExtern(fInheritedDeclarations, Section.DECLARATION, 0);
    }

    /**
     * True whenever module code exists for a TestObject, whether or not the object overrides it.
     */
    @Override public boolean isDeclarationsInherited()
    {
        if (fObject instanceof Module)
            return false;
        if (fInheritedDeclarations != null)
            return true;
        return false;
    }

    /**
     * True only for a TestObject that has both inherited and own code, including the empty
     * override that setupCode may create.
     */
    @Override public boolean isDeclarationsOverwritten()
    {
        if (fObject instanceof Module)
            return false;
        if (fInheritedDeclarations != null)
        {
            if (fDeclarations != null)
                return true;
            else
                return false;
        }
        return false;
    }

    @Override public void setDeclarations(String value)
    {
        // Null removes the override, so getDeclarations falls back to the inherited code; nothing
        // reaches the database until save.
        if (value == null)
            fDeclarations = null;
        else
            fDeclarations = toIntern(value, Section.DECLARATION, 0);
        fModified = true;
    }

    /**
     * Same rules as the declaration accessors above, applied to the definition fields.
     */
    @Override public String getDefinitions()
    {
        if (fDefinitions != null)
            return toExtern(fDefinitions, Section.DEFINITION, 0);
        return toExtern(fInheritedDefinitions, Section.DEFINITION, 0);
    }

    @Override public String getInheritedDefinitions()
    {
        if (fObject instanceof Module)
            return null;
        return toExtern(fInheritedDefinitions, Section.DEFINITION, 0);
    }

    @Override public boolean isDefinitionsInherited()
    {
        if (fObject instanceof Module)
            return false;
        if (fInheritedDefinitions != null)
            return true;
        return false;
    }

    @Override public boolean isDefinitionsOverwritten()
    {
        if (fObject instanceof Module)
            return false;
        if (fInheritedDefinitions != null)
        {
            if (fDefinitions != null)
                return true;
            else
                return false;
        }
        return false;
    }

    @Override public void setDefinitions(String value)
    {
        if (value == null)
            fDefinitions = null;
        else
            fDefinitions = toIntern(value, Section.DEFINITION, 0);
        fModified = true;
    }

    /**
     * Writes both sections for the object, updates its flags, then commits. A Module stores under
     * id 0 and a TestObject under its own id.
     */
    @Override public void save()
    {
        long id = 0;
        Set<TestDataState> current = EnumSet.noneOf(TestDataState.class);
        Set<TestDataState> added = new HashSet<TestDataState>();
        Set<TestDataState> removed = new HashSet<TestDataState>();
        final TestDatabase database = (TestDatabase) connect();
        try
        {

            if (fObject instanceof Module)
            {
                current = ((com.obbebex.tessy.model.common.api.Module) fObject).getTestDataState();
                // At module level an empty string counts as no code, so its entry is deleted
                // below.
                if ((fDeclarations != null) && (fDeclarations.isEmpty()))
                    fDeclarations = null;

                if ((fDefinitions != null) && (fDefinitions.isEmpty()))
                    fDefinitions = null;
            }
            else if (fObject instanceof TestObject)
            {
                current = ((TestObject) fObject).getTestDataState();
                id = ((TestObject) fObject).getId();
                // An empty override is kept while module code exists, so it is stored and still
                // hides the inherited code after the next load. Without inherited code it is
                // deleted.
                if ((fDeclarations != null) && (fDeclarations.isEmpty()) && (!isDeclarationsInherited()))
                    fDeclarations = null;

                if ((fDefinitions != null) && (fDefinitions.isEmpty()) && (!isDefinitionsInherited()))
                    fDefinitions = null;
            }

            // Flags are compared with those read before writing. Example: current holds only
            // DEFINITIONS, declarations are stored and definitions are null, so added gets
            // DECLARATIONS and removed gets DEFINITIONS.
            if (fDeclarations != null)
            {
                database.setStubCode(DECLARATIONS, new UUID(0, 0), id, 0, fDeclarations);
                if (!current.contains(TestDataState.DECLARATIONS))
                    added.add(TestDataState.DECLARATIONS);
            }
            else
            {
                database.deleteStubCode(DECLARATIONS, getTessyObject());
                if (current.contains(TestDataState.DECLARATIONS))
                    removed.add(TestDataState.DECLARATIONS);
            }
            if (fDefinitions != null)
            {
                database.setStubCode(DEFINITIONS, new UUID(0, 0), id, 0, fDefinitions);
                if (!current.contains(TestDataState.DEFINITIONS))
                    added.add(TestDataState.DEFINITIONS);
            }
            else
            {
                database.deleteStubCode(DEFINITIONS, getTessyObject());
                if (current.contains(TestDataState.DEFINITIONS))
                    removed.add(TestDataState.DEFINITIONS);
            }

            // fix flags
            if (!added.isEmpty())
            {
                if (fObject instanceof Module)
                {
                    ((com.obbebex.tessy.model.common.api.Module) fObject).setTestDataState(added
                            .toArray(new TestDataState[0]));
                }
                else if (fObject instanceof TestObject)
                {
                    ((TestObject) fObject).setTestDataState(added.toArray(new TestDataState[0]));
                }
            }
            if (!removed.isEmpty())
            {
                if (fObject instanceof Module)
                {
                    ((com.obbebex.tessy.model.common.api.Module) fObject).removeTestDataState(removed
                            .toArray(new TestDataState[0]));
                }
                else if (fObject instanceof TestObject)
                {
                    ((TestObject) fObject).removeTestDataState(removed.toArray(new TestDataState[0]));
                }
            }
            // fModified is cleared only after commit, so an exception while writing leaves it set;
            // disconnect still runs.
            database.commit();
            fModified = false;
        }
        finally
        {
            disconnect();
        }
    }

    @Override public void reload()
    {

    }

    public void shutdown()
    {

    }

    /**
     * Reads code under the module's flags and id 0 first, for a TestObject too, because that code
     * becomes its inherited code. A module flag whose stored code is null or empty is removed and
     * its field stays null. Without the flag, the field is not read.
     */
    private void setupCode()
    {
        long id = 0;
        Set<TestDataState> removed;
        final TestDatabase database = (TestDatabase) connect();
        Set<TestDataState> state = getModule().getTestDataState();
        removed = EnumSet.noneOf(TestDataState.class);
        try
        {
            if (state.contains(TestDataState.DECLARATIONS))
            {
                if ((fDeclarations = database.getStubCode(DECLARATIONS, id, 0)) != null)
                {
                    if (fDeclarations.isEmpty())
                    {
                        fDeclarations = null;
                        removed.add(TestDataState.DECLARATIONS);
                    }
                }
                else
                    removed.add(TestDataState.DECLARATIONS);
            }
            if (state.contains(TestDataState.DEFINITIONS))
            {
                if ((fDefinitions = database.getStubCode(DEFINITIONS, id, 0)) != null)
                {
                    if (fDefinitions.isEmpty())
                    {
                        fDefinitions = null;
                        removed.add(TestDataState.DEFINITIONS);
                    }
                }
                else
                    removed.add(TestDataState.DEFINITIONS);
            }
            if (!removed.isEmpty())
            {
                getModule().removeTestDataState(removed.toArray(new TestDataState[0]));
            }

            // inherited code at testobject level
            if (!(fObject instanceof Module))
            {
                if (fObject instanceof TestObject)
                {
                    TestObject testobject = (TestObject) fObject;
                    id = testobject.getId();
                    state = testobject.getTestDataState();
                    removed.clear();

                    // The module code just loaded moves to the inherited fields, and the own
                    // fields are read again under the test object's id.
                    fInheritedDeclarations = fDeclarations;
                    fInheritedDefinitions = fDefinitions;
                    fDeclarations = null;
                    fDefinitions = null;

                    // For a flagged test object with no stored code, the flag is dropped if
                    // nothing is inherited. If code is inherited, the field becomes an empty
                    // override so the inherited code stays hidden.
                    if (state.contains(TestDataState.DECLARATIONS))
                        if ((fDeclarations = database.getStubCode(DECLARATIONS, id, 0)) == null)
                            if (fInheritedDeclarations == null)
                                removed.add(TestDataState.DECLARATIONS);
                            else
                                fDeclarations = "";
                    if (state.contains(TestDataState.DEFINITIONS))
                        if ((fDefinitions = database.getStubCode(DEFINITIONS, id, 0)) == null)
                            if (fInheritedDefinitions == null)
                                removed.add(TestDataState.DEFINITIONS);
                            else
                                fDefinitions = "";

                    if (!removed.isEmpty())
                    {
                        testobject.removeTestDataState(removed.toArray(new TestDataState[0]));
                    }
                }
            }
        }
        finally
        {
            disconnect();
        }
    }

    @Override public Object getObject()
    {
        return fObject;
    }

    /**
     * Returns null when the object is neither a Module nor a TestObject.
     */
    private Set<TestDataState> getTestDataState()
    {
        if (fObject instanceof Module)
            return ((com.obbebex.tessy.model.common.api.Module) fObject).getTestDataState();
        else if (fObject instanceof TestObject)
            return ((TestObject) fObject).getTestDataState();
        return null;
    }

    private Module getModule()
    {
        // For a TestObject this is its owning module, whose flags and code setupCode reads first.
        if (fObject instanceof Module)
            return (Module) fObject;
        else if (fObject instanceof TestObject)
            return ((TestObject) fObject).getModule();
        return null;
    }

    private TestObject getTestObject()
    {
        if (fObject instanceof TestObject)
            return (TestObject) fObject;
        return null;
    }

}
