/*
 * Root of the project tree, persisted as a single project.xml in its data folder. Loading reads
 * that file once, restores the child-id counter and rebuilds nested folders and modules under
 * their parents. Saving writes a fresh document with the project's attributes, its own properties
 * and the whole folder tree, so a change anywhere in the tree is persisted by rewriting this one
 * file.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.ITEObjectXMLEntity;
import com.obbebex.ite.tessy.logic.api.ProjectXMLEntity;
import com.obbebex.ite.tessy.logic.impl.util.Helper;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @brief Project entity.<br>
 */
public class ProjectXMLEntityImpl extends ProjectObjectXMLEntityImpl implements ProjectXMLEntity {

    /**
     * Hides the superclass field of the same name, and load() here reads this one; its initializer
     * runs after super() returns, which is why the id/name constructor sets it to true itself.
     */
    boolean fLoaded = false;

    ProjectXMLEntityImpl(long id, String name) {
        super(null, id, name);

        new File(getDataFolder()).mkdirs();
        new File(getWorkFolder()).mkdirs();

        fLoaded = true;
    }

    ProjectXMLEntityImpl(Element element) {
        super(null, element);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public void checkin() {}
    public void checkout() {}

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    @Override
    protected void load() {
        // Runs at most once per object: the flag is set before parsing, so nested calls return at
        // once, and a load that throws is not repeated.
        if (fLoaded) {
            return;
        }
        fLoaded = true;

        long start = System.currentTimeMillis();
        File file = new File(getDataFolder(), "project.xml");
        Element root = Helper.readDocument(file).getDocumentElement();

        load(root);

        // next_id must be a decimal long; a missing attribute reads as an empty string, and
        // Long.parseLong then throws NumberFormatException.
        fNextChildId = Long.parseLong(root.getAttribute("next_id"));

        Element element = Helper.getElementByTagName(root, "folders");
        loadFoldersAndModules(this, element);

        System.out.println("Project '" + getName() + "' loaded in " + (System.currentTimeMillis() - start) + " ms");
    }

    /**
     * Skips text and comment nodes and ignores unknown tags; a folder is added and then filled
     * recursively from its own element, a module is added as a leaf. For example,
     * <folders><folder><module/></folder></folders> puts the folder under the project and the
     * module under the folder.
     */
    private void loadFoldersAndModules(ProjectObjectXMLEntityImpl iObject, Element element) {
        NodeList list = element.getChildNodes();
        int length = list.getLength();
        Node node;
        for (int i = 0; i < length; ++i) {
            node = list.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            if (node.getNodeName().equals("folder")) {
                loadFolder(iObject, (Element)node);
            } else if (node.getNodeName().equals("module")) {
                loadModule(iObject, (Element)node);
            }
        }
    }

    private void loadFolder(ProjectObjectXMLEntityImpl iObject, Element element) {
        ITEObjectXMLEntity folder = iObject.add(new FolderXMLEntityImpl(iObject, element));
        loadFoldersAndModules((ProjectObjectXMLEntityImpl)folder, element);
    }

    private void loadModule(ProjectObjectXMLEntityImpl iObject, Element element) {
        iObject.add(new ModuleXMLEntityImpl(iObject, element));
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public void commit() {
        save();
    }

    @Override
    protected void save() {
        File path = new File(getDataFolder());
        if (!path.exists()) {
            path.mkdirs();
        }

        File file = new File(path, "project.xml");

        Document document = Helper.getDocument();

        Element root = toXML(document);

        root.setAttribute("next_id", String.valueOf(fNextChildId));
        root.setAttribute("description", getDescription());
        root.setAttribute("specification", getSpecification());
        root.setAttribute("comment", getComment());

        if (fEnvironment != null) {
            root.setAttribute("environment", fEnvironment.getName());
        }

        // A null result means no properties element is written.
        Element properties = fPropertyDelegate.toXML(document);
        if (properties != null) {
            root.appendChild(properties);
        }

        Element folders = document.createElement("folders");
        root.appendChild(folders);
        // getChildren() goes through the container delegate, so saving a project that was never
        // loaded reads project.xml first.
        saveChildren(document, folders, getChildren());

        document.appendChild(root);

        Helper.writeDocument(document, file);
    }

    private void saveChildren(Document document, Element element, List<? extends ITEObjectXMLEntity> children) {
        Element child;
        for (ITEObjectXMLEntity iObject : children) {
            child = iObject.toXML(document);
            element.appendChild(child);
            // Only folders recurse; other children are written by their own toXML() alone.
            if (iObject instanceof FolderXMLEntityImpl) {
                saveChildren(document, child, ((FolderXMLEntityImpl)iObject).getChildren());
            }
        }
    }

}
