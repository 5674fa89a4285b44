/*
 * Root part of a requirement tree: it has no parent, keeps title, alias and description, and
 * answers requirement lookups by scanning all parts. Each query rebuilds the requirement list from
 * getAllParts, so results match the current tree, but every lookup walks the whole tree.
 * Committing goes through the Part tree and then saves the store. Removal takes the document out
 * of the store's list of requirement documents.
 */
package com.obbebex.ite.requirement.impl;

import com.obbebex.ite.model.common.api.file.AttachedFileHierarchy;
import com.obbebex.ite.model.common.impl.FolderAttachedFiles;
import com.obbebex.ite.model.user.api.User;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.testdefinition.impl.Part;
import com.obbebex.ite.testdefinition.impl.Store;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A requirement document: a tree of chapters, requirements and infos.
 */
public class RequirementDocumentImpl extends Part implements RequirementDocument
{
    private static final long serialVersionUID = 1L;

    private String title = "";
    private String alias = "";
    private String description = "";

    public RequirementDocumentImpl(Store store)
    {
        // The null parent makes this part the top of its tree.
        super(store, null);
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
        changed();
    }

    @Override
    public String getName()
    {
        return title;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
        changed();
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
        changed();
    }

    /** The requirements of the document in document order. */
    public List<RequirementImpl> getRequirements()
    {
        List<RequirementImpl> result = new ArrayList<RequirementImpl>();
        // Only RequirementImpl parts are kept, skipping chapters and infos, and their order
        // follows getAllParts.
        for(Part part : getAllParts())
        {
            if(part instanceof RequirementImpl)
            {
                result.add((RequirementImpl)part);
            }
        }
        return result;
    }

    public List<Integer> getRequirementIds()
    {
        List<Integer> ids = new ArrayList<Integer>();
        for(RequirementImpl requirement : getRequirements())
        {
            ids.add(requirement.getRequirementId());
        }
        return ids;
    }

    public Requirement getRequirement(int requirementId)
    {
        for(RequirementImpl requirement : getRequirements())
        {
            // A requirement's id is its document part id; the first part with that id is returned,
            // or null when none matches.
            if(requirement.getRequirementId() == requirementId)
            {
                return requirement;
            }
        }
        return null;
    }

    public Requirement getRequirement(String stringIdentifier)
    {
        for(RequirementImpl requirement : getRequirements())
        {
            // The argument must not be null, since equals is called on it; requirements without a
            // string identifier never match.
            if(stringIdentifier.equals(requirement.getStringIdentifier()))
            {
                return requirement;
            }
        }
        return null;
    }

    /** Commits the document with all its parts and saves the store. */
    public void commitAll(String commitComment)
    {
        // The tree is committed before the store is saved, so the save writes the committed state.
        commitTree(false);
        store.save();
    }

    /** Requirement documents are not locked here. */
    public boolean isLocked()
    {
        return false;
    }

    public User getUserWhoLocked()
    {
        return null;
    }

    /** The files attached to the document, kept in files/&lt;id&gt; of the project folder. */
    public AttachedFileHierarchy getAttachedFiles()
    {
        // Each call makes a new FolderAttachedFiles for files/<element id> under the project
        // location; for example, element id 42 gives files/42.
        return new FolderAttachedFiles(new File(getProject().getProjectLocation(), "files/" + getElementId()));
    }

    public com.obbebex.ite.model.common.api.document.Document getDocument()
    {
        return this;
    }

    @Override
    protected void removeFromStore()
    {
        // Only drops the document from the store's list; the store is not saved here.
        store.getRequirementDocuments().remove(this);
    }
}
