/*
 * Base for the project tree's nodes that hold folders and modules: children live in a container
 * delegate, are created and deleted by name, and every structural change is saved by having the
 * root project rewrite its file. Nodes built with an id and name start loaded, with an empty
 * container and a testcode delegate that has only the STUBFUNCTIONS capability. Nodes built from
 * an XML element leave both delegates null and fill them through load() on first access.
 * getProject() climbs parent links to the root, which supplies new child ids and does the saving.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.FolderXMLEntity;
import com.obbebex.ite.tessy.logic.api.ITEObjectContainerXMLEntity;
import com.obbebex.ite.tessy.logic.api.ITEObjectXMLEntity;
import com.obbebex.ite.tessy.logic.api.ModuleXMLEntity;
import com.obbebex.ite.tessy.logic.api.ProjectObjectXMLEntity;
import com.obbebex.ite.tessy.logic.api.ProjectXMLEntity;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

abstract class ProjectObjectXMLEntityImpl extends ITEObjectXMLEntityImpl implements
                                                                        ProjectObjectXMLEntity,
                                                                        ITEObjectContainerXMLEntity {

    /**
     * Null until the id/name constructor or the first getContainerDelegate() call creates it; go
     * through getContainerDelegate() so element-built nodes get loaded.
     */
    protected ITEObjectContainerXMLEntity    fContainerDelegate = null;
    protected TestcodeProviderXMLEntityImpl  fTestcodeDelegate = null;

    protected boolean                        fLoaded = false;

    /**
     * Both delegates stay null here, so content is read lazily by the first delegate access.
     */
    ProjectObjectXMLEntityImpl(ITEObjectXMLEntity iteObjectXMLEntity, Element element) {
        super(iteObjectXMLEntity, element);
    }

    ProjectObjectXMLEntityImpl(ITEObjectXMLEntity iteObjectXMLEntity, long id, String name) {
        super(iteObjectXMLEntity, id, name);

        // A new node owns an empty container from the start, so getContainerDelegate() never calls
        // load() for it.
        fContainerDelegate = new ITEObjectContainerXMLEntityImpl();
        Set<TestcodeProviderXMLEntityImpl.Capability> cap = new HashSet<TestcodeProviderXMLEntityImpl.Capability>();
        cap.add(TestcodeProviderXMLEntityImpl.Capability.STUBFUNCTIONS);
        fTestcodeDelegate = new TestcodeProviderXMLEntityImpl(cap);

        // mkdirs() also creates missing parents and returns false, without throwing, when a
        // directory exists or cannot be made.
        new File(getDataFolder()).mkdirs();
        new File(getWorkFolder()).mkdirs();

        fLoaded = true;
    }

    /**
     * Recurses through parents; for folder F2 inside folder F1 under project P it resolves F2, F1,
     * P. It throws once the chain meets a parent that is not a ProjectObjectXMLEntityImpl, null
     * included.
     */
    public ProjectXMLEntity getProject() {
        if (this instanceof ProjectXMLEntity) {
            return (ProjectXMLEntity)this;
        }

        ITEObjectXMLEntity parent = getParent();
        if (parent instanceof ProjectObjectXMLEntityImpl) {
            return ((ProjectObjectXMLEntityImpl)parent).getProject();
        }

        throw new RuntimeException("failed to get project object for `" + getName() + "`");
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // - Begin: ITEObject*XMLEntity

	public FolderXMLEntity createFolder(String name) {
        // The name must be unique among all direct children, whatever their kind; the id comes
        // from the project-wide counter and the whole project is saved after the add.
        if (contains(name)) {
            throw new RuntimeException("folder name `" + name + "` not unique");
        }
        long id = getProject().nextChildId();
        FolderXMLEntity folder = add(new FolderXMLEntityImpl(this, id, name));
        ((ProjectXMLEntityImpl)getProject()).save();
        return folder;
	}

    public ModuleXMLEntity createModule(String name) {
        if (contains(name)) {
            throw new RuntimeException("module name `" + name + "` not unique");
        }
        long id = getProject().nextChildId();
        ModuleXMLEntity module = add(new ModuleXMLEntityImpl(this, id, name));
        ((ProjectXMLEntityImpl)getProject()).save();
        return module;
    }

    public void deleteFolder(String name) {
        remove(name);
    }

    public void deleteFolder(FolderXMLEntity folderXMLEntity) {
        if (getContainerDelegate().contains(folderXMLEntity.getName())) {
            remove(folderXMLEntity.getName());
        }
    }

    public void deleteModule(String name) {
        remove(name);
    }

    public void deleteModule(ModuleXMLEntity moduleXMLEntity) {
        if (getContainerDelegate().contains(moduleXMLEntity.getName())) {
            remove(moduleXMLEntity.getName());
        }
    }

	/**
	 * An unknown name does nothing and saves nothing; otherwise removal goes through
	 * remove(ITEObjectXMLEntity), which saves.
	 */
	public void remove(String name) {
        if (getContainerDelegate().contains(name)) {
            remove((ITEObjectXMLEntity) getContainerDelegate().get(name));
        }
    }

    private void remove(ITEObjectXMLEntity child) {
        getContainerDelegate().remove(child.getName());
        ((ProjectXMLEntityImpl) getProject()).save();
    }

    public boolean contains(String name) {
        return getContainerDelegate().contains(name);
    }

	public List<? extends ITEObjectXMLEntity> getChildren() {
	    return getContainerDelegate().getChildren();
	}

	/**
	 * Neither saves nor checks names, so loading can rebuild the tree with it; the create methods
	 * save afterwards. Returning the argument keeps the caller's precise type.
	 */
	public <T extends ITEObjectXMLEntity> T add(T object) {
        getContainerDelegate().add(object);
	    return object;
	}

    public <T extends ITEObjectXMLEntity> T get(String name) {
        return getContainerDelegate().get(name);
    }

    public <T extends ITEObjectXMLEntity> T get(long id) {
        return getContainerDelegate().get(id);
    }

    // - End: ITEObject*XMLEntity
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // - Begin: Delegation

    protected ITEObjectContainerXMLEntity getContainerDelegate() {
        // The container is assigned before load() runs, so when load() adds children through add()
        // this check sees a non-null field and load() is not entered again.
        if (fContainerDelegate == null) {
            fContainerDelegate = new ITEObjectContainerXMLEntityImpl();
            load();
        }
        return fContainerDelegate;
    }

	/**
	 * This delegate is not created here; the result is whatever load() leaves in the field.
	 */
	protected TestcodeProviderXMLEntityImpl getTestcodeDelegate() {
        if (fTestcodeDelegate == null) {
            load();
        }
		return fTestcodeDelegate;
	}

    // - End: Delegation
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    protected ProjectObjectXMLEntityImpl() {
        // Passes the fixed name "Virtual Folder" to the superclass and leaves both delegates null.
        super("Virtual Folder");
    };
}
