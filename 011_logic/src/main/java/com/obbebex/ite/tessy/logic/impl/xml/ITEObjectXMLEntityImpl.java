/*
 * Base class for the XML-backed nodes of a project tree (project, folder, module, testobject),
 * holding their id, name, text attributes, state mask, folder paths, environment and properties.
 * Subclasses supply load() and save(). The getters for description, specification, comment and
 * environment call load() first, so this content is read lazily, while id, name and state are
 * available at once. The constructors read only the header attributes of an element, toXML writes
 * the same attributes back, and folder paths are derived from the parent chain during
 * construction. Property operations go through a delegate that is created on demand.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.EnvironmentObjectXMLEntity;
import com.obbebex.ite.tessy.logic.api.FolderXMLEntity;
import com.obbebex.ite.tessy.logic.api.ITEObjectXMLEntity;
import com.obbebex.ite.tessy.logic.api.ModuleXMLEntity;
import com.obbebex.ite.tessy.logic.api.ProjectXMLEntity;
import com.obbebex.ite.tessy.logic.api.PropertyXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestobjectXMLEntity;
import com.obbebex.ite.tessy.logic.impl.util.Helper;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ITEObjectXMLEntityImpl
implements
ITEObjectXMLEntity {
    /**
     * Parent in the tree, used for the environment and folder fallbacks; the name-only constructor
     * leaves it null.
     */
    private ITEObjectXMLEntity fParent;
    private long fId;
    private State fState;
    /**
     * Status bits, read from the hex "state_mask" attribute and written back by toXML as "0x"
     * followed by the hex digits.
     */
    private long fStateMask;
    private String fName;
    private String fDescription;
    private String fSpecification;
    private String fComment;
    /**
     * Set by setupFolder according to the type of this object. It stays null when the name-only
     * constructor is used, and then getDataFolder and getWorkFolder fall back to the parent.
     */
    private String fDataFolder;
    private String fWorkFolder;
    /**
     * Property delegate. It is set up by {@link #load(Element)} or lazily by the first property related operation.
     */
    protected PropertyObjectXMLEntityImpl fPropertyDelegate;
    /** Environment set on this element, <tt>null</tt> to inherit it from the parent. */
    protected EnvironmentObjectXMLEntity fEnvironment;
    /**
     * Counter for the ids of new children. It starts at 1, and nextChildId hands out the current
     * value and then increments it.
     */
    protected long fNextChildId;


    ITEObjectXMLEntityImpl(
        ITEObjectXMLEntity parent,
        long id,
        String name)
    {
        super();
        fParent = parent;
        fId = id;
        fState = State.NEW;
        fStateMask = 0L;
        fName = name;
        fNextChildId = 1L;
        fDescription = "";
        fSpecification = "";
        fComment = "";
        // Folder paths are computed here, during construction, so the project or parent must
        // already report its own folders at that point.
        setupFolder();
    }

    ITEObjectXMLEntityImpl(
        ITEObjectXMLEntity parent,
        Element element)
    {
        // A non-numeric "id" attribute makes Long.parseLong throw NumberFormatException. The
        // optional attributes below override the empty-string defaults of the delegated
        // constructor only when they are present.
        this(parent, Long.parseLong(element.getAttribute("id")), Helper.decode(element.getAttribute("name")));
        if(element.hasAttribute("state_mask"))
        {
            fStateMask = Helper.parseHexLong(element.getAttribute("state_mask"));
        }
        if(element.hasAttribute("description"))
        {
            fDescription = Helper.decode(element.getAttribute("description"));
        }
        if(element.hasAttribute("specification"))
        {
            fSpecification = Helper.decode(element.getAttribute("specification"));
        }
        if(element.hasAttribute("comment"))
        {
            fComment = Helper.decode(element.getAttribute("comment"));
        }
    }

    public long nextChildId()
    {
        // Post-increment: with the counter at 1, the first call returns 1 and leaves 2.
        // ModuleXMLEntityImpl saves the counter as next_id, so ids are not reused after a reload.
        return fNextChildId++;
    }

    public String getComment()
    {
        load();
        return fComment;
    }

    public String getDescription()
    {
        load();
        return fDescription;
    }

    /**
     * {@inheritDoc}
     * <br>F&uuml;r jedes Element wird die durch den Projektbaum vererbte
     * Umgebung zur&uuml;ckgegeben. Sollte bei einem Element allerdings auch
     * eine spezielle Umgebung angegeben sein, so wird diese statt der von den
     * Vorgaengern geerbten Werte verwendet.
     */
    public EnvironmentObjectXMLEntity getEnvironment()
    {
        // load() must run first because fEnvironment is only set from the "environment" attribute
        // inside load(Element). Asking before loading would wrongly fall back to the parent.
        load();
        return
            fEnvironment == null
            ? getParent().getEnvironment()
            : fEnvironment;
    }

    public long getId()
    {
        return fId;
    }

    public String getName()
    {
        return fName;
    }

    public ITEObjectXMLEntity getParent()
    {
        return fParent;
    }

    /**
     * For special circumstances a new parent can be set.
     * 
     * @param parent
     */
    public void setParent(ITEObjectXMLEntity parent)
    {
        // default implementation does nothing
    }

    public void setEnvironment(EnvironmentObjectXMLEntity environment)
    {
        fEnvironment = environment;
    }

    public String getSpecification()
    {
        load();
        return fSpecification;
    }

    public State getState() {
        return fState;
    }

    public long getStateMask()
    {
        return fStateMask;
    }

    public void setStateMask(long stateMask) {
        this.fStateMask = stateMask;
    }

    public void setComment(String comment) {
        this.fComment = comment;
    }

    public void setDescription(String description) {
        this.fDescription = description;
    }

    public void setName(String name) {
        this.fName = name;
    }

    public void setSpecification(String specification) {
        this.fSpecification = specification;
    }

    protected abstract void load();

    /**
     * Unlike the element constructor, this overwrites description, specification and comment
     * unconditionally. It also replaces the property delegate with one built from the first
     * "properties" element found anywhere in the owner document.
     */
    protected void load(Element element)
    {
        fDescription = Helper.decode(element.getAttribute("description"));
        fSpecification = Helper.decode(element.getAttribute("specification"));
        fComment = Helper.decode(element.getAttribute("comment"));
        if(element.hasAttribute("environment"))
        {
            // The environment is rebuilt from its name alone, which matches save writing only
            // getName().
            fEnvironment =
                new EnvironmentObjectXMLEntityImpl(element.getAttribute("environment"));
        }
        Element properties = Helper.getElementByTagName(element.getOwnerDocument(), "properties");
        fPropertyDelegate = new PropertyObjectXMLEntityImpl(this, properties);
    }

    protected abstract void save();

    Map<String, PropertyXMLEntity> getPropertyMap(String name)
    {
        PropertyObjectXMLEntityImpl delegate = getPropertyDelgate();
        return delegate != null
               ? delegate.getPropertyMap(name)
               : null;
    }

    public Element toXML(Document document)
    {
        Element element = null;
        // The tag is chosen by the first matching interface, in this order. Any other type throws,
        // so a new kind of entity needs its own branch here.
        if(this instanceof ProjectXMLEntity)
        {
            element = document.createElement("project");
        }
        else if(this instanceof FolderXMLEntity)
        {
            element = document.createElement("folder");
        }
        else if(this instanceof ModuleXMLEntity)
        {
            element = document.createElement("module");
        }
        else if(this instanceof TestobjectXMLEntity)
        {
            element = document.createElement("testobject");
        }
        else
        {
            throw new RuntimeException("tagname not known for " + getClass().getName());
        }
        element.setAttribute("name", Helper.encode(fName));
        element.setAttribute("id", fId + "");
        // The "0x" prefix matches what the element constructor passes to Helper.parseHexLong when
        // reading the value back.
        element.setAttribute("state_mask", "0x" + Helper.hexString(fStateMask));
        // Empty texts are left out. When reading, an absent attribute keeps the constructor
        // default, so the round trip preserves empty texts.
        if(fDescription.length() > 0)
        {
            element.setAttribute("description", Helper.encode(fDescription));
        }
        if(fSpecification.length() > 0)
        {
            element.setAttribute("specification", Helper.encode(fSpecification));
        }
        if(fComment.length() > 0)
        {
            element.setAttribute("comment", Helper.encode(fComment));
        }
        return element;
    }

    private void setupFolder()
    {
        // A project's paths are just the hex form of its id. Folders and modules append "\" plus
        // their hex id to the project's folders, and testobjects append it to their parent's
        // folders. Example: a module whose project data folder is P gets P\ followed by the hex of
        // the module id.
        if(this instanceof ProjectXMLEntity)
        {
            fDataFolder = Helper.hexString(getId());
            fWorkFolder = Helper.hexString(getId());
        }
        else if(this instanceof FolderXMLEntity
                || this instanceof ModuleXMLEntity)
        {
            // Untermodulpfade
            String dataFolder = ((ProjectObjectXMLEntityImpl)this).getProject().getDataFolder();
            // The cast requires folders and modules to extend ProjectObjectXMLEntityImpl.
            String workFolder = ((ProjectObjectXMLEntityImpl)this).getProject().getWorkFolder();
            fDataFolder = dataFolder + "\\" + Helper.hexString(getId());
            fWorkFolder = workFolder + "\\" + Helper.hexString(getId());
        }
        else if(this instanceof TestobjectXMLEntity)
        {
            // Objektordner im Modul-.tdb
            String dataFolder = ((TestobjectXMLEntity)this).getParent().getDataFolder();
            String workFolder = ((TestobjectXMLEntity)this).getParent().getWorkFolder();
            fDataFolder = dataFolder + "\\" + Helper.hexString(getId());
            fWorkFolder = workFolder + "\\" + Helper.hexString(getId());
        }
    }

    /**
     * Returns the data folder of this object, or the parent's data folder if none is set.
     */
    public String getDataFolder()
    {
        // The fallback is recursive up the parent chain and ends with null at a root that has no
        // path of its own.
        if(fDataFolder != null)
        {
            return fDataFolder;
        }
        if(this instanceof ITEObjectXMLEntity)
        {
            ITEObjectXMLEntity parent = getParent();
            if(parent != null)
            {
                return parent.getDataFolder();
            }
        }
        return null;
    }
    
    /**
     * see {@link #getDataFolder()}
     */
    public String getWorkFolder()
    {
        if(fWorkFolder != null)
        {
            return fWorkFolder;
        }
        if(this instanceof ITEObjectXMLEntity)
        {
            ITEObjectXMLEntity parent = getParent();
            if(parent != null)
            {
                return parent.getWorkFolder();
            }
        }
        return null;
    }
    
    private PropertyObjectXMLEntityImpl getPropertyDelgate()
    {
        // load() is tried first so that a delegate built from the stored properties is used. Only
        // if loading still leaves it null is an empty delegate created, so this method never
        // returns null.
        if(fPropertyDelegate == null)
        {
            load();
            if(fPropertyDelegate == null)
            {
                fPropertyDelegate = new PropertyObjectXMLEntityImpl(this);
            }
        }
        return fPropertyDelegate;
    }

    public List<PropertyXMLEntity> getProperties()
    {
        // Every property method from here on goes through getPropertyDelgate, so the first one
        // called may trigger load().
        return getPropertyDelgate().getProperties();
    }

    public PropertyXMLEntity getProperty(String name)
    {
        return getPropertyDelgate().getProperty(name);
    }

    public String getValue(String name)
    {
        return getPropertyDelgate().getValue(name);
    }

    public PropertyXMLEntity putProperty(PropertyXMLEntity property)
    {
        return getPropertyDelgate().putProperty(property);
    }

    public String putValue(String name, String value)
    {
        return getPropertyDelgate().putValue(name, value);
    }

    public PropertyXMLEntity removeProperty(String name)
    {
        return getPropertyDelgate().removeProperty(name);
    }

    public PropertyXMLEntity removeProperty(PropertyXMLEntity property)
    {
        return getPropertyDelgate().removeProperty(property);
    }

    /**
     * Creates an entity without parent and with the id -1.
     * 
     * @param name
     */
    protected ITEObjectXMLEntityImpl(String name)
    {
        // Unlike the other constructors, this one does not call setupFolder. Both folder fields
        // stay null, so the folder getters depend on overrides or on the parent.
        super();
        fParent = null;
        fId = -1;
        fState = State.NEW;
        fStateMask = 0L;
        fName = name;
        fNextChildId = 1L;
        fDescription = "";
        fSpecification = "";
        fComment = "";
    }
}
