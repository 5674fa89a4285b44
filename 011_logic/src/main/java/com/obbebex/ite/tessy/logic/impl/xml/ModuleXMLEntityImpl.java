/*
 * Module node of the project tree, persisted as a module.xml file in its data folder. The file
 * holds the module's attributes, properties, source file list, testobjects and test code. load()
 * reads it once, on first demand, building the source list, a container of TestobjectXMLEntityImpl
 * children and a test code delegate. save() rebuilds the whole file from memory, and commit()
 * saves this module and then commits the parent. The state mask aggregates the children:
 * setInterfaceState and load can trigger computeExecutionState, and updateExecutionState passes
 * the result on to the parent folder.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.ITEObjectXMLEntity;
import com.obbebex.ite.tessy.logic.api.ModuleXMLEntity;
import com.obbebex.ite.tessy.logic.api.SourceFileXMLEntity;
import com.obbebex.ite.tessy.logic.api.StubfunctionXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestcodeProviderXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestobjectXMLEntity;
import com.obbebex.ite.tessy.logic.impl.util.Bitmask;
import com.obbebex.ite.tessy.logic.impl.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ModuleXMLEntityImpl
extends
ProjectObjectXMLEntityImpl
implements
ModuleXMLEntity
{
    /** Die Quellen werden direkt in einer Liste verwaltet. */
    private List<SourceFileXMLEntity> fSourceFiles = null;
    
    /**
     * When set, the data folder is this path plus "\.database\.tdb" and the work folder is the
     * path itself.
     */
    private final String fFolderPath;
    public ModuleXMLEntityImpl(ITEObjectXMLEntity parent, Element element)
    {
        super(parent, element);
        fFolderPath = null;
    }

    /**
     * Builds a module located only by its directory path; the folder getters derive both folders
     * from that path.
     */
    public ModuleXMLEntityImpl(String modulePath)
    {
        fFolderPath = modulePath;
    }

    @Override
    public String getDataFolder() {
        // For modules built through the tree constructors fFolderPath is null, so the base class
        // folder paths are used, here and in getWorkFolder.
        if(fFolderPath == null)
        {
            return super.getDataFolder();
        }
        // Example: a module path M gives the data folder M\.database\.tdb, where load and save
        // look for module.xml.
        return fFolderPath + "\\.database\\.tdb";
    }

    @Override
    public String getWorkFolder() {
        if(fFolderPath == null)
        {
            return super.getWorkFolder();
        }
        return fFolderPath;
    }

    public ModuleXMLEntityImpl(ITEObjectXMLEntity parent, long id, String name)
    {
        super(parent, id, name);
        fFolderPath = null;
    }

    public String getModulePath()
    {
        // The module path is the work folder. For modules built from the tree, that is the path
        // derived from the project folders.
        return getWorkFolder();
    }

    public TestobjectXMLEntity getTestobject(String name)
    {
        // These unchecked casts rely on the children being testobjects, as loadTestobject adds
        // only TestobjectXMLEntityImpl instances.
        return (TestobjectXMLEntity) get(name);
    }

    public TestobjectXMLEntity getTestobject(long id)
    {
        return (TestobjectXMLEntity) get(id);
    }

    public List<TestobjectXMLEntity> getTestobjectList()
    {
        return (List<TestobjectXMLEntity>) getChildren();
    }

    @Override
    public boolean contains(String name) {
        // Child operations are forwarded to the container delegate, which loadTestobject fills.
        return getContainerDelegate().contains(name);
    }

    @Override
    public List<? extends ITEObjectXMLEntity> getChildren() {
        return getContainerDelegate().getChildren();
    }

    @Override
    public void remove(String name) {
        getContainerDelegate().remove(name);
    }

    public void addStubfunction(StubfunctionXMLEntity stubfunction)
    {
        // Test code operations are forwarded to the delegate created in loadTestcode with the
        // module's capabilities.
        getTestcodeDelegate().addStubfunction(stubfunction);
    }

    public String getDeclarations()
    {
        return getTestcodeDelegate().getDeclarations();
    }

    public String getDefinitions()
    {
        return getTestcodeDelegate().getDefinitions();
    }

    public String getEpilog(TestcodeProviderXMLEntity.TestcodeType testcodeType)
    {
        return getTestcodeDelegate().getEpilog(testcodeType);
    }

    public String getProlog(TestcodeProviderXMLEntity.TestcodeType testcodeType)
    {
        return getTestcodeDelegate().getProlog(testcodeType);
    }

    public StubfunctionXMLEntity getStubfunction(long id)
    {
        return getTestcodeDelegate().getStubfunction(id);
    }

    public StubfunctionXMLEntity getStubfunction(String name)
    {
        return getTestcodeDelegate().getStubfunction(name);
    }

    public List<StubfunctionXMLEntity> getStubfunctionList()
    {
        return getTestcodeDelegate().getStubfunctionList();
    }

    public void setDeclarations(String declarations)
    {
        getTestcodeDelegate().setDeclarations(declarations);
    }

    public void setDefinitions(String definitions)
    {
        getTestcodeDelegate().setDefinitions(definitions);
    }

    public void setEpilog(String text, TestcodeProviderXMLEntity.TestcodeType testcodeType)
    {
        getTestcodeDelegate().setEpilog(text, testcodeType);
    }

    public void setProlog(String text, TestcodeProviderXMLEntity.TestcodeType testcodeType)
    {
        getTestcodeDelegate().setProlog(text, testcodeType);
    }

    public Set<TestcodeProviderXMLEntity.TestcodeType> getSupportedCodeTypes()
    {
        return getTestcodeDelegate().getSupportedCodeTypes();
    }

    @Override
    protected void load()
    {
        // fLoaded is set before anything is read, so any nested call to load during this method
        // returns at once instead of reading the file again.
        if(fLoaded)
        {
            return;
        }
        fLoaded = true;
        Document document = Helper.readDocument(new File(getDataFolder(), "module.xml"));
        Element element = document.getDocumentElement();
        load(element);
        // Restores the child id counter, so new testobjects continue after the ids already stored.
        fNextChildId = Long.parseLong(element.getAttribute("next_id"));
        loadSourceFiles(Helper.getElementByTagName(document, "sources"));
        loadTestobject(Helper.getElementByTagName(document, "testobjects"));
        // The testobjects must be in place before the state check below, because the recomputation
        // reads their masks.
        loadTestcode(Helper.getElementByTagName(document, "testcode"));
        // alle Statusbits gesetzt: Status neu berechnen und speichern
        if((getStateMask() & 0x7FFFFFFFL) == 0x7FFFFFFFL)
        {
            // The mask is cleared, then rebuilt from the children. commit then writes the result
            // to module.xml and commits up the parent chain.
            setStateMask(0x00000000);
            updateExecutionState();
            commit();
        }
    }

    private void loadSourceFiles(Element element) {
        // A fresh list replaces any earlier one, and a missing "sources" element leaves it empty.
        // getElementsByTagName matches "source" elements at any depth below the given element.
        fSourceFiles = new ArrayList<SourceFileXMLEntity>();
        if(element != null)
        {
            NodeList nodeList = element.getElementsByTagName("source");
            final int length = nodeList.getLength();
            for(int j=0; j<length; j++)
            {
                Node node = nodeList.item(j);
                if(node.getNodeType() != Node.ELEMENT_NODE)
                {
                    continue;
                }
                Element element2 = (Element) node;
                SourceFileXMLEntityImpl source = new SourceFileXMLEntityImpl(this, element2);
                fSourceFiles.add(source);
            }
        }
    }

    private void loadTestobject(Element element)
    {
        // Only the direct element children of "testobjects" become testobjects, whatever their tag
        // name; text and comment nodes are skipped.
        fContainerDelegate = new ITEObjectContainerXMLEntityImpl();
        if(element != null)
        {
            NodeList nodeList = element.getChildNodes();
            final int length = nodeList.getLength();
            for(int j=0; j<length; j++)
            {
                Node node = nodeList.item(j);
                if(node.getNodeType() != Node.ELEMENT_NODE)
                {
                    continue;
                }
                
                Element element2 = (Element) node;
                TestobjectXMLEntityImpl testobject = new TestobjectXMLEntityImpl(this, element2);
                fContainerDelegate.add(testobject);
            }
        }
    }
    
    private void loadTestcode(Element element)
    {
        Set<TestcodeProviderXMLEntityImpl.Capability> capabilities =
            new HashSet<TestcodeProviderXMLEntityImpl.Capability>();
        // Modules get the stubfunction and declaration capabilities. The delegate is created even
        // when the "testcode" element is missing, in which case it receives null.
        capabilities.add(TestcodeProviderXMLEntityImpl.Capability.STUBFUNCTIONS);
        capabilities.add(TestcodeProviderXMLEntityImpl.Capability.DECLARATIONS);
        fTestcodeDelegate = new TestcodeProviderXMLEntityImpl(element, capabilities);
    }
    
    public void commit()
    {
        // This module is saved before the parent commits, so a change is written at each level up
        // the tree.
        save();
        if(getParent() != null)
        {
            getParent().commit();
        }
    }

    @Override
    protected void save()
    {
        // The folder is created if it is missing, so a new module can be saved before its
        // directory exists.
        File dataFolderFile = new File(getDataFolder());
        if(!dataFolderFile.exists())
        {
            dataFolderFile.mkdirs();
        }
        File moduleXmlFile = new File(dataFolderFile, "module.xml");
        Document document = Helper.getDocument();
        Element element = toXML(document);
        // next_id is stored so the child id counter survives a reload. The environment is written,
        // by name, only when this module has its own.
        element.setAttribute("next_id", fNextChildId + "");
        if(fEnvironment != null)
        {
            element.setAttribute("environment", fEnvironment.getName());
        }
        Element properties = null;
        if(fPropertyDelegate != null)
        {
            properties = fPropertyDelegate.toXML(document);
            if(properties != null)
            {
                element.appendChild(properties);
            }
        }
        Element sources = document.createElement("sources");
        element.appendChild(sources);
        saveSourceFiles(document, sources);
        Element testobjects = document.createElement("testobjects");
        element.appendChild(testobjects);
        saveTestobjects(document, testobjects);
        // fTestcodeDelegate is set only in load, so save requires load to have run first.
        Element script = fTestcodeDelegate.toXML(document);
        if(script != null)
        {
            element.appendChild(script);
        }
        // The element becomes the document root only after all its children are attached, and the
        // file is written as a whole.
        document.appendChild(element);
        Helper.writeDocument(document, moduleXmlFile);
    }

    private void saveSourceFiles(Document document, Element sourceParent) {
        List<SourceFileXMLEntity> sources = getSourceFileList();
        for (SourceFileXMLEntity sourceFileXMLEntity : sources) {
            // The cast holds for entries created by loadSourceFiles and addSource, since both
            // create SourceFileXMLEntityImpl objects.
            SourceFileXMLEntityImpl impl = (SourceFileXMLEntityImpl) sourceFileXMLEntity;
            Element toXML = impl.toXML(document);
            sourceParent.appendChild(toXML);
        }
    }

    private void saveTestobjects(Document document, Element parent)
    {
        List<? extends ITEObjectXMLEntity> childList = getChildren();
        for(ITEObjectXMLEntity child : childList)
        {
            parent.appendChild(child.toXML(document));
        }
    }
    
    public SourceFileXMLEntity addSource(String filename)
    {
        SourceFileXMLEntity source = null;
        // With no list yet there is nothing to compare, so the duplicate check runs only on an
        // existing list. A name equal by String.equals to one already present throws "duplicate
        // entry".
        if(fSourceFiles == null)
        {
            fSourceFiles = new ArrayList<SourceFileXMLEntity>();
        }
        else
        {
            final int index = getSourceIndex(filename);
            if(-1 != index)
            {
                throw new RuntimeException("duplicate entry");
            }
        }
        SourceFileXMLEntityImpl impl = new SourceFileXMLEntityImpl(this, filename);
        fSourceFiles.add(impl);
        source = impl;
        return source;
    }

    public List<SourceFileXMLEntity> getSourceFileList() {
        if(fSourceFiles == null) {
            // Both branches return read-only views; changes go through addSource, removeSource and
            // replaceSource.
            return Collections.unmodifiableList(new ArrayList<SourceFileXMLEntity>());
        }
        return  Collections.unmodifiableList(fSourceFiles);
    }

    public void removeSource(String filename)
    {
        final int index = getSourceIndex(filename);
        if(-1 != index)
        {
            fSourceFiles.remove(index);
        }
        else
        {
            throw new RuntimeException("not found");
        }
    }

    public SourceFileXMLEntity replaceSource(String oldfilename, String newfilename)
    {
        // Both indexes are taken before any change. Example: with sources [a, b], replacing a by c
        // removes a and appends c, giving [b, c]. Replacing a by b, or a by a, throws "duplicate
        // entry" because the new name is already in the list.
        final int oldIndex = getSourceIndex(oldfilename);
        final int newIndex = getSourceIndex(newfilename);
        SourceFileXMLEntity source = null;
        if(-1 != oldIndex)
        {
            if(-1 == newIndex)
            {
                fSourceFiles.remove(oldIndex);
                source = addSource(newfilename);
            }
            else
            {
                throw new RuntimeException("duplicate entry");
            }
        }
        else
        {
            throw new RuntimeException("not found");
        }
        return source;
    }

    private int getSourceIndex(String filename) {
        // Linear search by exact filename. It returns the first match, or -1 when there is no
        // match or no list yet.
        int index = -1;
        if(fSourceFiles != null) {
            int i = 0;
            for (SourceFileXMLEntity sourceFileXMLEntity : fSourceFiles) {
                if(sourceFileXMLEntity.getFilename().equals(filename)) {
                    index = i;
                    break;
                }
                i++;
            }
        }
        return index;
    }

    public SourceFileXMLEntity getSource(String filename) {
        return null;
    }

    public void setInterfaceState(long interfaceState)
    {
        // When the interface is not available, or the files have changed, every testobject is told
        // filesChanged and the execution state is recomputed. FILES_CHANGED is treated as a
        // one-shot signal and is removed from the value before it is stored.
        Bitmask signals = new Bitmask(interfaceState);
        boolean refreshChildren = false;
        if(!signals.isSet(MODULE_INTERFACE_STATE_AVAILABLE))
        {
            refreshChildren = true;
        }
        else
        {
            if(signals.isSet(MODULE_INTERFACE_STATE_FILES_CHANGED))
            {
                refreshChildren = true;
                interfaceState = (interfaceState & ~MODULE_INTERFACE_STATE_FILES_CHANGED);
            }
        }
        long stateMask = getStateMask();
        // The bits under MODULE_INTERFACE_STATE_MASK are cleared before the new value is ORed in;
        // the rest of the stored mask stays as it was.
        stateMask = (stateMask & ~MODULE_INTERFACE_STATE_MASK) | interfaceState;
        setStateMask(stateMask);
        if(refreshChildren)
        {
            for(TestobjectXMLEntityImpl testobject: (List<TestobjectXMLEntityImpl>) (List) getChildren())
            {
                testobject.filesChanged();
            }
            updateExecutionState();
        }
    }

    private void computeExecutionState()
    {
        // CREATED is always set. A child with STATE_TESTCASES adds PARTLY_INITIALIZED, and adds
        // COMPLETED if any STATE_TESTDATA bit is also set. Executed children are split into
        // successEmpties (results OK) and errorEmpties; unexecuted ones are counted in nonEmpties
        // and add NOT_EXECUTED.
        long childrenMask = MODULE_TESTDATE_STATE_CREATED;
        int errorEmpties = 0;
        int successEmpties = 0;
        int nonEmpties = 0;
        List<? extends ITEObjectXMLEntity> childList = getChildren();
        for(ITEObjectXMLEntity child : childList)
        {
            Bitmask childMask = new Bitmask(child.getStateMask());
            if(childMask.isSet(TestobjectXMLEntity.STATE_TESTCASES))
            {
                childrenMask |= MODULE_TESTDATE_STATE_PARTLY_INITIALIZED;
                if(childMask.isAnySet(TestobjectXMLEntity.STATE_TESTDATA))
                {
                    childrenMask |= MODULE_TESTDATE_STATE_COMPLETED;
                }
            }
            if(childMask.isSet(TestobjectXMLEntity.STATE_EXECUTED))
            {
                if(childMask.isSet(TestobjectXMLEntity.STATE_RESULTS_OK))
                {
                    successEmpties++;
                }
                else
                {
                    errorEmpties++;
                }
            }
            else
            {
                nonEmpties++;
                childrenMask |= EXECUTION_STATE_NOT_EXECUTED;
            }
        }
        // The bits of 0x1F70 in the stored mask are replaced by childrenMask plus the summary bit
        // chosen below; all other bits are kept.
        long executionState = (getStateMask() & ~0x1F70L) | childrenMask;
        // Example: two children executed with OK results and one not executed give nonEmpties 1,
        // successEmpties 2 and errorEmpties 0, so SOME_PASSED is set. With no children, every
        // count is 0 and ALL_PASSED is set. If there are children but none has been executed, no
        // summary bit is added.
        if(nonEmpties == 0)
        {
            if(errorEmpties == 0)
            {
                executionState |= EXECUTION_STATE_ALL_PASSED;
            }
            else
            {
                executionState |= EXECUTION_STATE_ALL_PASSED_OR_FAILED;
            }
        }
        else
        {
            if(errorEmpties + successEmpties > 0)
            {
                if(errorEmpties == 0)
                {
                    executionState |= EXECUTION_STATE_SOME_PASSED;
                }
                else
                {
                    executionState |= EXECUTION_STATE_SOME_PASSED_OR_FAILED;
                }
            }
        }
        setStateMask(executionState);
    }

    void updateExecutionState()
    {
        computeExecutionState();
        // The recomputation moves upward through the tree. The parent must be a
        // FolderXMLEntityImpl, otherwise the cast throws ClassCastException.
        if(getParent() != null)
        {
            ((FolderXMLEntityImpl) getParent()).updateExecutionState();
        }
    }
}
