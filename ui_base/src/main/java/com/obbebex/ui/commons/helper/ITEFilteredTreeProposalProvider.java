/*
 * Turns the keys of a text-to-image map into proposals, walking them in natural string order
 * through a TreeSet. With filtering on, each call builds a new list of matching keys. With it off,
 * the full list is built on the first call and returned on later calls, so it reflects the map as
 * it was then.
 */
package com.obbebex.ui.commons.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Proposes the keys of a map (text to image), sorted: with filtering those that start with the text
 * before the caret (ignoring case), else all of them.
 */
public class ITEFilteredTreeProposalProvider implements IContentProposalProvider {

    protected final Map<String, Image> proposals;
    protected boolean filterProposals;
    /** All proposals, made on first use when not filtering. */
    protected List<IContentProposal> contentProposals;

    public ITEFilteredTreeProposalProvider(Map<String, Image> proposals) {
        this.proposals = proposals;
    }

    public void setFiltering(boolean filterProposals) {
        this.filterProposals = filterProposals;
    }

    @Override
    public IContentProposal[] getProposals(String contents, int position) {
        if (filterProposals) {
            // The position must lie within the contents, or substring throws. For example, "abX"
            // at position 2 gives the prefix "ab".
            String prefix = contents.substring(0, position);
            List<IContentProposal> list = new ArrayList<IContentProposal>();
            for (String key : new TreeSet<String>(proposals.keySet())) {
                // The prefix "ab" matches the key "ABC" because case is ignored. It does not match
                // the key "a", since regionMatches fails when the key is shorter than the prefix.
                if (key.regionMatches(true, 0, prefix, 0, prefix.length())) {
                    list.add(makeContentProposal(key));
                }
            }
            return list.toArray(new IContentProposal[list.size()]);
        }
        // The list is built once and then reused, and each call hands out a new array copy of it.
        if (contentProposals == null) {
            contentProposals = new ArrayList<IContentProposal>();
            for (String key : new TreeSet<String>(proposals.keySet())) {
                contentProposals.add(makeContentProposal(key));
            }
        }
        return contentProposals.toArray(new IContentProposal[contentProposals.size()]);
    }

    /**
     * A subclass can override this to make other proposals; a key mapped to null gets a null
     * image.
     */
    protected IContentProposal makeContentProposal(String key) {
        return new ITEFiltererdTreeProposal(key, proposals.get(key));
    }
}
