/*
 * Supplies sorted content proposals for the word in front of the caret. getProposals cuts the text
 * back to the last separator before the caret. With filtering on, it returns the keys that start
 * with that word, ignoring case. Otherwise it builds a proposal for every key once, caches it and
 * returns that list. Keys containing operators are left out when the word does not start the text
 * or the text already holds an operator.
 */
package com.obbebex.tessy.tde.view.testdata.helper;

import com.obbebex.ui.commons.helper.ITEFilteredTreeProposalProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.swt.graphics.Image;

public class TDEProposalProvider extends ITEFilteredTreeProposalProvider
{

  public TDEProposalProvider(Map<String, Image> proposals)
  {
    super(proposals);
  }

  @Override
  public IContentProposal[] getProposals(String contents, int position)
  {
    // isolate the word in front of the cursor
    String newcontents = contents;
    boolean hideOperators = false;
    int pos;
    if (contents.length() > 0)
    {
      // Example: contents "x >= ab", position 7. The space at index 4 stops the scan at pos 5,
      // which gives newcontents "ab" and position 2.
      for (pos = position; pos > 0; pos--)
      {
        char c = contents.charAt(pos - 1);
        if (c == ' ' || c == '<' || c == '>' || c == '=' || c == '[' || c == '{' || c == ',' || c == ':' || c == ';')
        {
          newcontents = contents.substring(pos);
          position -= pos;
          break;
        }
      }
      // pos ends at 0 only when no separator was found, so operator keys are offered only for a
      // word at the very start of a text with no operator.
      hideOperators = pos != 0 || containsOperator(contents);
    }

    Set<String> keySet = proposals.keySet();
    List<String> keyList = new LinkedList<String>(keySet);
    Collections.sort(keyList);

    if (filterProposals)
    {
      ArrayList<IContentProposal> list = new ArrayList<IContentProposal>();
      String actString = newcontents.substring(0, position);

      for (String key : keyList)
      {
        if (hideOperators && containsOperator(key))
          continue;
        // Keys shorter than the typed word cannot match, and the substring below would throw on
        // them.
        if (key.length() < actString.length())
          continue;
        if (key.substring(0, actString.length()).equalsIgnoreCase(actString))
          list.add(makeContentProposal(key));
      }
      return list.toArray(new IContentProposal[list.size()]);
    }

    // use static menu
    if (contentProposals == null)
    {
      contentProposals = new ArrayList<IContentProposal>();
      for (String key : keyList)
      {
        contentProposals.add(makeContentProposal(key));
      }
    }
    IContentProposal[] contentProposalsArray = new IContentProposal[contentProposals.size()];
    contentProposalsArray = contentProposals.toArray(contentProposalsArray);
    return contentProposalsArray;
  }

  /**
   * Tells if any comparison operator is in the text.
   * 
   * @param text
   *          the tested string
   * @return <code>true</code> if any comparison operator is in the string
   */
  public static boolean containsOperator(String text)
  {
    // A single < or > also covers <= and >=, so any text holding either character counts, as do
    // brackets and braces.
    if (text.contains("==") || text.contains("!=") || text.contains("<") || text.contains(">") || text.contains(">=") || text.contains("<=")
        || text.contains("[") || text.contains("]") || text.contains("{") || text.contains("}"))
      return true;
    return false;
  }

}
