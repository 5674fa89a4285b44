/*
 * Cell editor for the filtered tree that offers proposals from a map of proposal strings to images
 * and inserts the chosen proposal itself. The constructor builds a filtering TDEProposalProvider
 * and attaches a ContentProposalAdapter to the text field. Acceptance is set to ignore, so the
 * adapter leaves the text alone. TDEContentProposalListener then splices the proposal into the
 * text and caret that the popup-closed listener saved. popupOpen and the tree's proposal-dialog
 * flag follow the popup's open state.
 */
package com.obbebex.tessy.tde.view.testdata.helper;

import com.obbebex.ui.commons.helper.ITEFiltererdTreeProposal;
import com.obbebex.ui.commons.view.ITEFilteredTree;
import com.obbebex.ui.commons.view.ITEFilteredTreeCellEditor;

import java.util.Map;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IContentProposalListener2;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class TDECellEditor extends ITEFilteredTreeCellEditor
{
  /**
   * Text and caret position saved when the proposal popup last closed; they are null and 0 until
   * that first happens.
   */
  private String currentText;
  private int currentPos;

  public TDECellEditor(Composite parent, Map<String, Image> proposalMap, KeyStroke keyStroke, char[] autoActivationCharacters, ITEFilteredTree tree)
  {
    super(parent, tree);
    TDEProposalProvider contentProposalProvider = new TDEProposalProvider(proposalMap);
    contentProposalProvider.setFiltering(true);

    // A null keystroke falls back to Ctrl+Space. If parsing fails, keyStroke stays null and is
    // passed on unchanged.
    if (keyStroke == null)
    {
      try
      {
        keyStroke = KeyStroke.getInstance("Ctrl+Space");
      }
      catch (ParseException e)
      {
      }
    }
    enableContentProposal(contentProposalProvider, keyStroke, autoActivationCharacters);
  }

  protected void enableContentProposal(IContentProposalProvider contentProposalProvider, KeyStroke keyStroke, char[] autoActivationCharacters)
  {
    contentProposalAdapter = new ContentProposalAdapter(text, new TextContentAdapter(), contentProposalProvider, keyStroke, autoActivationCharacters);

    contentProposalAdapter.setLabelProvider(new LabelProvider()
    {
      @Override
      public Image getImage(Object element)
      {
        if (element instanceof ITEFiltererdTreeProposal)
          return ((ITEFiltererdTreeProposal) element).getImage();
        return null;
      }

      @Override
      public String getText(Object element)
      {
        if (element instanceof ITEFiltererdTreeProposal)
          return ((ITEFiltererdTreeProposal) element).getContent();
        return super.getText(element);
      }
    });

    // PROPOSAL_IGNORE keeps the adapter from changing the text on acceptance, so all insertion is
    // done by TDEContentProposalListener.
    contentProposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_IGNORE);
    contentProposalAdapter.addContentProposalListener(new TDEContentProposalListener());
    contentProposalAdapter.addContentProposalListener(new IContentProposalListener2()
    {
      @Override
      public void proposalPopupClosed(ContentProposalAdapter adapter)
      {
        // The accept listener splices into these saved values rather than reading the live text.
        currentText = text.getText();
        currentPos = text.getCaretPosition();
        popupOpen = false;
        filteredTree.setProposalDialogOpen(false);
      }

      @Override
      public void proposalPopupOpened(ContentProposalAdapter adapter)
      {
        popupOpen = true;
        filteredTree.setProposalDialogOpen(true);
      }
    });
  }

  class TDEContentProposalListener implements IContentProposalListener
  {

    @Override
    public void proposalAccepted(IContentProposal proposal)
    {

      String propText = proposal.getContent();
      if (propText != null && !propText.isEmpty())
      {
        String newText = "";
        int position = currentPos;
        boolean close = false;
        // The *none* choice replaces the whole text and ends editing, and the caret goes back to
        // the saved position.
        if (propText.equals("*none*"))
        {
          newText = propText;
          close = true;
        }
        else
        {
          // With no saved text, the proposal becomes the whole text and the caret moves to its
          // end.
          if (currentText == null || currentText.isEmpty())
          {
            newText = propText;
            position = propText.length();
          }
          else
          {
            // Scans forward from 0 for the earliest spot, at or before the caret, where the text
            // up to the caret is a case-insensitive prefix of the proposal; that typed fragment is
            // then replaced. Example: text "a=ab", caret 4, proposal "ABC". The 'A' at 0 gives
            // "A=AB", which is not a prefix, so the scan moves on. The 'A' at 2 gives "AB", which
            // matches, and the result is "a=ABC" with the caret at 5.
            int from = 0;
            String propUpper = propText.toUpperCase();
            String currentUpper = currentText.toUpperCase();
            boolean match = false;
            char first = propUpper.charAt(0);
            do
            {
              from = currentUpper.indexOf(first, from);
              // When from equals position the fragment is empty, which always matches; an
              // occurrence past the caret ends the loop.
              if (from >= 0 && from <= position)
              {
                if (propUpper.startsWith(currentUpper.substring(from, position)))
                  match = true;
                else
                  from++;
              }
            }
            while (!match && from >= 0 && from <= position);
            // If no fragment matches, the proposal is inserted at the caret and nothing is
            // replaced.
            if (!match)
              from = position;
            StringBuilder builder = new StringBuilder(currentText);
            builder.replace(from, position, propText);
            newText = builder.toString();
            position = from + propText.length();
          }
        }
        text.setText(newText);
        text.setSelection(position);
        // Only the *none* choice ends editing at once; other proposals leave the editor open for
        // further typing.
        if (close)
        {
          focusLost();
        }
      }
    }

  }

}
