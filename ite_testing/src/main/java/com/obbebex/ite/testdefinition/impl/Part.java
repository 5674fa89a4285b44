package com.obbebex.ite.testdefinition.impl;

import com.obbebex.ite.model.common.api.document.DocumentChapter;
import com.obbebex.ite.model.common.api.document.DocumentPart;
import com.obbebex.ite.model.common.api.document.DuplicateIdException;
import com.obbebex.ite.model.common.api.document.IllegalMoveException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A part of a document tree (the document itself is the root): its place among its siblings,
 * its chapter numbering and its id, unique within the document.
 */
public abstract class Part extends Element
{
    private static final long serialVersionUID = 1L;

    protected Part parent;
    protected final List<Part> children = new ArrayList<Part>();
    /**
     * 0 for the root. findPart never matches the root, so 0 stays free for it.
     */
    private int documentPartId;
    /**
     * Only the root's counter hands out ids.
     */
    private int idCounter;

    /** A new part at the end of the parent's children; a root when the parent is null. */
    protected Part(Store store, Part parent)
    {
        super(store);
        this.parent = parent;
        if(parent != null)
        {
            // The id is taken before the part is added, so the search for a free id does not see
            // this part.
            documentPartId = root().nextPartId();
            parent.children.add(this);
            parent.changed();
        }
    }

    public Part root()
    {
        Part part = this;
        while(part.parent != null)
        {
            part = part.parent;
        }
        return part;
    }

    private int nextPartId()
    {
        int id = ++idCounter;
        // Skips ids already taken, for example through setDocumentPartId. With ids 1, 2 and 3 in
        // use and the counter at 1, the next id is 4.
        while(findPart(id) != null)
        {
            id = ++idCounter;
        }
        return id;
    }

    /** Sets the id counter back to the highest id in use. */
    public void resetDocumentIdCounter()
    {
        // Call this on the root, since only its counter is used. With ids 1, 2 and 5 in use the
        // counter becomes 5 and the next id is 6. Ids of removed parts above the highest may be
        // handed out again.
        idCounter = 0;
        for(Part part : getAllParts())
        {
            idCounter = Math.max(idCounter, part.documentPartId);
        }
    }

    /** This part and all parts below it, in document order. */
    public List<Part> getAllParts()
    {
        List<Part> result = new ArrayList<Part>();
        result.add(this);
        for(Part child : children)
        {
            result.addAll(child.getAllParts());
        }
        return result;
    }

    /** The part of this document with the given id, or null. */
    public Part findPart(int id)
    {
        // Walks the whole tree from the root on every call.
        for(Part part : root().getAllParts())
        {
            if(part.parent != null && part.documentPartId == id)
            {
                return part;
            }
        }
        return null;
    }

    public List<? extends DocumentPart> getChilds()
    {
        // A read-only view of the live list, so later moves show in it.
        return Collections.unmodifiableList(partsOf(children));
    }

    @SuppressWarnings("unchecked")
    private static List<? extends DocumentPart> partsOf(List<Part> parts)
    {
        // Unchecked: every child must implement DocumentPart, else a cast fails where a caller
        // reads the element.
        return (List<? extends DocumentPart>)(List<?>)parts;
    }

    public boolean hasChilds()
    {
        return !children.isEmpty();
    }

    public boolean isLeaf()
    {
        return children.isEmpty();
    }

    public int getDocumentPartId()
    {
        return documentPartId;
    }

    public void setDocumentPartId(int documentId) throws DuplicateIdException
    {
        // The part's own current id may be set again. Any int is accepted.
        Part other = findPart(documentId);
        if(other != null && other != this)
        {
            throw new DuplicateIdException("Id " + documentId + " is used by another part of the document");
        }
        documentPartId = documentId;
        changed();
    }

    public int getPositionInDocument()
    {
        return root().getAllParts().indexOf(this);
    }

    public int getPositionInParentChapter()
    {
        // The root is reported at position 0.
        return parent == null ? 0 : parent.children.indexOf(this);
    }

    /** Whether this part is a chapter (counts in the chapter numbering). */
    protected boolean isChapter()
    {
        return false;
    }

    /** The numbers of the chapters from the top down to this chapter (to the enclosing one for other parts). */
    public List<Integer> getChapterNumbering()
    {
        List<Integer> numbering = new ArrayList<Integer>();
        // Starts at the enclosing chapter for other parts and stops below the root, so the
        // document adds no number. A chapter that is the second chapter child of the document's
        // third chapter gives [3, 2]. Text parts between chapters are not counted.
        for(Part part = isChapter() ? this : parent; part != null && part.parent != null; part = part.parent)
        {
            int number = 0;
            for(Part sibling : part.parent.children)
            {
                if(sibling.isChapter())
                {
                    number++;
                }
                if(sibling == part)
                {
                    break;
                }
            }
            // Inserted at the front, since the walk goes upwards.
            numbering.add(0, number);
        }
        return numbering;
    }

    public String getChapter()
    {
        StringBuilder text = new StringBuilder();
        for(Integer number : getChapterNumbering())
        {
            // [3, 2] gives "3.2". Parts directly under the document give "".
            text.append(text.length() == 0 ? "" : ".").append(number);
        }
        return text.toString();
    }

    public int getChapterLevel()
    {
        // 0 for parts directly under the document.
        return getChapterNumbering().size();
    }

    /** Moves this part to the end of the given chapter of the same document. */
    public void moveTo(DocumentChapter documentChapter) throws IllegalMoveException
    {
        // Rejects a target in another document, this part or one below it as target, and moving
        // the root.
        if(!(documentChapter instanceof Part) || ((Part)documentChapter).root() != root()
                || getAllParts().contains(documentChapter) || parent == null)
        {
            throw new IllegalMoveException("Cannot move " + getName() + " to " + documentChapter.getName());
        }
        // Moving into the current parent puts the part at its end. Only the old and new parents
        // are marked changed.
        parent.children.remove(this);
        parent.changed();
        parent = (Part)documentChapter;
        parent.children.add(this);
        parent.changed();
    }

    public void moveToPositionInParentChapter(int position)
    {
        // The position counts among the siblings with this part taken out: in [a, b, c], moving a
        // to 2 gives [b, c, a].
        parent.children.remove(this);
        parent.children.add(position, this);
        parent.changed();
    }

    /** Puts the children in the given order; the list must hold exactly the children. */
    public void setOrder(List<? extends DocumentPart> newOrder)
    {
        if(newOrder.size() != children.size() || !children.containsAll(newOrder))
        {
            throw new IllegalArgumentException("The new order must hold exactly the children");
        }
        children.clear();
        for(DocumentPart part : newOrder)
        {
            children.add((Part)part);
        }
        changed();
    }

    public abstract String getName();

    /** Commits this part and all parts below it. */
    protected void commitTree(boolean major)
    {
        // Each part adds a version only if it changed. A part never committed gets 1.0.
        for(Part part : getAllParts())
        {
            part.commit(major);
        }
    }

    @Override
    protected void removeFromStore()
    {
        // The root has no parent to leave. Parts below a removed part stay attached to it.
        if(parent != null)
        {
            parent.children.remove(this);
            parent.changed();
        }
    }
}
