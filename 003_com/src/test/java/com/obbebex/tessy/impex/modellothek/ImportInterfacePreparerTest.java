/*
 * Writes XML import texts into a temporary file and checks which input and output variable names
 * ImportInterfacePreparer collects from them. The provider is a dynamic proxy that answers every
 * method with a function proxy whose methods all return null, so no project is needed.
 */
package com.obbebex.tessy.impex.modellothek;

import static org.junit.Assert.assertEquals;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.impex.api.ImpExProvider;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The variables an XML import file uses, as the importer collects them before the import.
 */
public class ImportInterfacePreparerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A provider that makes every stub function it is asked for, with no advanced stub variables yet. */
    private static ImpExProvider provider() {
        IDBFunction function = (IDBFunction) Proxy.newProxyInstance(IDBFunction.class.getClassLoader(),
                new Class<?>[] { IDBFunction.class }, (proxy, method, args) -> null);
        return (ImpExProvider) Proxy.newProxyInstance(ImpExProvider.class.getClassLoader(), new Class<?>[] { ImpExProvider.class },
                (proxy, method, args) -> function);
    }

    private ImportInterfacePreparer prepare(String text) throws Exception {
        File file = new File(folder.getRoot(), "import.xml");
        Files.writeString(file.toPath(), text);
        return new ImportInterfacePreparer(provider(), file);
    }

    @Test
    public void externalEntitiesAreNotRead() throws Exception {
        File inputs = new File(folder.getRoot(), "inputs.xml");
        Files.writeString(inputs.toPath(), "<Signal name=\"a\" type=\"int\"/>");

        // The DTD declares an external entity pointing at a file that defines input a; only the
        // inline b may be reported, which shows the entity's file is not read.
        ImportInterfacePreparer preparer = prepare("<!DOCTYPE Testcases [<!ENTITY inputs SYSTEM \"" + inputs.toURI() + "\">]>"
                + "<Testcases><Input>&inputs;<Signal name=\"b\" type=\"int\"/></Input></Testcases>");

        assertEquals(Set.of("b"), preparer.getUsedInputs());
    }

    @Test
    public void advancedStubOutputsAreNamedByPortAndParameter() throws Exception {
        // An output signal with a port attribute is named port(name), so p on port stub becomes
        // stub(p).
        ImportInterfacePreparer preparer = prepare("<Testcases><Output>"
                + "<Signal name=\"p\" type=\"int\" port=\"stub\" callcount=\"2\"/></Output></Testcases>");

        assertEquals(Set.of("stub(p)"), preparer.getUsedOutputs());
    }
}
