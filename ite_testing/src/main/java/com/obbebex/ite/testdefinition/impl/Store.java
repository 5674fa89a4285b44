package com.obbebex.ite.testdefinition.impl;

import com.obbebex.ite.execution.impl.TestRunImpl;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.procedure.impl.ProcedureImpl;
import com.obbebex.ite.requirement.impl.RequirementDocumentImpl;
import com.obbebex.ite.testmeans.impl.TestMeanImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the test platform keeps for one project: test definition documents, procedures,
 * test runs, test means and requirement documents. It is written to the file testing.ser in the
 * project folder on every commit, so a restart finds it again.
 */
public class Store implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String FILE_NAME = "testing.ser";

    /**
     * Keyed by the absolute project folder, so Project objects for the same folder share one
     * store.
     */
    private static final Map<File, Store> STORES = new HashMap<File, Store>();

    /**
     * Transient, since neither is written to the file. of() sets them again after a read.
     */
    private transient Project project;
    private transient File file;

    /**
     * Saved with the store, so element ids keep growing across restarts and are not reused.
     */
    private long nextId = 1;
    private final List<TestDefinitionDocumentImpl> documents = new ArrayList<TestDefinitionDocumentImpl>();
    private final List<ProcedureImpl> procedures = new ArrayList<ProcedureImpl>();
    private final List<TestRunImpl> testRuns = new ArrayList<TestRunImpl>();
    private final List<TestMeanImpl> testMeans = new ArrayList<TestMeanImpl>();
    private final List<RequirementDocumentImpl> requirementDocuments = new ArrayList<RequirementDocumentImpl>();

    /**
     * The store of a project: the one already open, else the one saved in its folder, else a new
     * one.
     */
    public static synchronized Store of(Project project)
    {
        File location = project.getProjectLocation().getAbsoluteFile();
        Store store = STORES.get(location);
        if(store == null)
        {
            File file = new File(location, FILE_NAME);
            // A file that cannot be read throws, and nothing is registered, so the next call reads
            // again.
            store = file.isFile() ? read(file) : new Store();
            store.file = file;
            STORES.put(location, store);
        }
        // Set on every call, so the store refers to the latest Project object for its folder.
        store.project = project;
        return store;
    }

    /** The open store of the project with this id, or null. */
    public static synchronized Store find(long projectId)
    {
        // Only stores opened in this process are searched.
        for(Store store : STORES.values())
        {
            if(store.getProjectId() == projectId)
            {
                return store;
            }
        }
        return null;
    }

    /** Forgets the open stores, so the next access reads them from their files. */
    public static synchronized void closeAll()
    {
        // Anything not yet saved is dropped with the stores.
        STORES.clear();
    }

    private static Store read(File file)
    {
        try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
        {
            return (Store)in.readObject();
        }
        catch(IOException | ClassNotFoundException e)
        {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /** Writes the store to its file (through a temporary file, so a failed write keeps the old one). */
    public synchronized void save()
    {
        // The old file is replaced only after the whole store has been written to the temporary
        // one.
        File temp = new File(file.getPath() + ".tmp");
        try
        {
            try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp)))
            {
                // Writes the whole object graph, elements included. Their references back to this
                // store are handled by serialization.
                out.writeObject(this);
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch(IOException e)
        {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    synchronized long nextId()
    {
        return nextId++;
    }

    public Project getProject()
    {
        return project;
    }

    public long getProjectId()
    {
        // Needs the project set by of().
        return project.getElementId();
    }

    /** The element with this id, or null. */
    public Element find(long elementId, Class<?> type)
    {
        List<Element> all = new ArrayList<Element>();
        for(TestDefinitionDocumentImpl document : documents)
        {
            all.addAll(document.getAllParts());
        }
        for(RequirementDocumentImpl document : requirementDocuments)
        {
            all.addAll(document.getAllParts());
        }
        all.addAll(procedures);
        all.addAll(testRuns);
        for(Element element : all)
        {
            // An element with a matching id but not of the given type is passed over.
            if(element.getElementId() == elementId && type.isInstance(element))
            {
                return element;
            }
        }
        return null;
    }

    public List<TestDefinitionDocumentImpl> getDocuments()
    {
        // The live list: changes through it change the store, as when deleting a document removes
        // it here.
        return documents;
    }

    public List<ProcedureImpl> getProcedures()
    {
        return procedures;
    }

    public List<TestRunImpl> getTestRuns()
    {
        return testRuns;
    }

    public List<TestMeanImpl> getTestMeans()
    {
        return testMeans;
    }

    public List<RequirementDocumentImpl> getRequirementDocuments()
    {
        return requirementDocuments;
    }
}
