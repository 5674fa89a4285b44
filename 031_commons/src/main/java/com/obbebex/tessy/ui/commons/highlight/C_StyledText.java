/*
 * Builds a styled C text widget for user code that colors standard C keywords and TESSY macros,
 * and keeps a wider keyword set for double-click selection. The constructor feeds the two keyword
 * sets into two SyntaxData objects and gives both to a PmpeLineStyleListener, which does the
 * coloring. setText and a modify listener keep that listener's multiline comment offsets in step
 * with the text. Callers can add keywords from loaded user code through setAdditionalKeywords. The
 * widget creates and later disposes its own monospaced font.
 */
package com.obbebex.tessy.ui.commons.highlight;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Adapted to the specifics of Tessy usercode.
 */
public class C_StyledText extends StyledTextDelegate {

	private Font font;
	
	private ModifyListener modifyListener;

	protected PmpeLineStyleListener linestyleListener;
	
	private boolean bRefreshMultiline = true;

	/**
	 * Standard C syntax data, see {@link SyntaxData#getSimple_C_SyntaxData()}
	 */
	private final SyntaxData syntaxData = SyntaxData.getSimple_C_SyntaxData();

	/**
	 * Tessy C syntax data
	 */
	private final SyntaxData customSyntaxData= new SyntaxData();

	/**
	 * All standard C keywords
	 */
	private final Set<String> cKeywords = new HashSet<String>(syntaxData.getKeywords()); 
	
	/**
	 * All basic TESSY_EVAL macros and TS_ macros.
	 * <br>See also {@link TessyKeywords}.
	 */
	private final Set<String> tessyKeywords = new HashSet<String>();

	/**
	 * All currently known keywords (union of {@link #cKeywords} and {@link #tessyKeywords} plus kewords of the loaded usercode)
	 */
	private Set<String> currentKeywords = new HashSet<String>();

	public C_StyledText(Composite parent, int style) {
		super(parent, style);	

		tessyKeywords.addAll(Arrays.asList( 
				"TESSY_EVAL_U8", "TESSY_EVAL_S8",
				"TESSY_EVAL_U16", "TESSY_EVAL_S16",
				"TESSY_EVAL_U32", "TESSY_EVAL_S32",
				"TESSY_EVAL_U64", "TESSY_EVAL_S64",
				"TESSY_EVAL_FLOAT", "TESSY_EVAL_DOUBLE", "TESSY_EVAL_LONGDOUBLE",
				"TS_CURRENT_TESTCASE", "TS_CURRENT_TESTSTEP", 
				"TS_TESTOBJECT_RETURN",
				"TS_CALL_COUNT", "TS_REPEAT_COUNT"));

		currentKeywords.addAll(cKeywords);
		currentKeywords.addAll(tessyKeywords);
		
		// The standard set is colored as plain keywords and the TESSY set as custom keywords,
		// because the line style listener checks syntaxData first.
		syntaxData.setKeywords(cKeywords);
		customSyntaxData.setKeywords(tessyKeywords);
		
		linestyleListener= new PmpeLineStyleListener(getStyledText(), syntaxData, customSyntaxData);
		
		modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				/* refresh multiline comments only while the text is editable */
				if(bRefreshMultiline) linestyleListener.refreshMultilineComments(getText());
			}
		};

		this.addModifyListener(modifyListener);

		addLineStyleListener(linestyleListener);

		addMouseListener(new KeywordDoubleClickListener());

		Font f = Display.getCurrent().getSystemFont();

		FontData fontData[] = f.getFontData();

		int iHeight = 10;

		if(fontData.length > 0) {

			iHeight = fontData[0].getHeight();

			// The compound assignment truncates back to int, so a 9-point system font gives 11 (9
			// * 1.25 = 11.25).
			iHeight *= 1.25;
		}		
		
		// The font is created here and owned by this widget; dispose() releases it.
		font = new Font(Display.getCurrent(), "Courier New", iHeight, SWT.NORMAL); 
		setFont(font);
	}

	public void setUserDefinedStyleRanges(List<StyleRange> ranges) {
		/* set the styles of the editor fields etc. */
		linestyleListener.setUserDefinedStyleRanges(ranges);
	}

	public void setShowLineNumbers(boolean showLineNumbers) {
		linestyleListener.setShowLineNumbers(showLineNumbers);
	}
	
	/**
	 * Rebuilds both sets from scratch on each call, so keywords passed in a previous call are
	 * dropped; null leaves only the C and TESSY keywords. The added words join the custom set and
	 * are colored like TESSY macros unless they are also C keywords.
	 */
	public void setAdditionalKeywords(Set<String> keywords) {
		currentKeywords.clear();
		currentKeywords.addAll(cKeywords);
		currentKeywords.addAll(tessyKeywords);
		if(keywords != null) currentKeywords.addAll(keywords);
		
		Set<String> customKeywords = new HashSet<String>();
		customKeywords.addAll(tessyKeywords);
		if(keywords != null) customKeywords.addAll(keywords);
		customSyntaxData.setKeywords(customKeywords);
	}
	
	@Override
	public void setEditable(boolean b)
	{
		// When read-only, edits no longer trigger comment refreshes; setText still refreshes them
		// explicitly.
		this.bRefreshMultiline = b;
		super.setEditable(b);
	}
	
	  @Override
	  public void setText(String text)
	  {
	    super.setText(text);
	    // The null check covers calls that arrive while the superclass constructor runs, before
	    // linestyleListener has been assigned.
	    if (linestyleListener != null) {
	      linestyleListener.refreshMultilineComments(text);
	    }
	    redraw();
	  }
	

	/**
	 * Selects the word around the caret only if it is a known keyword. The word is found by
	 * scanning left and right over letters, digits and underscores, so a double-click inside
	 * "TS_CALL_COUNT" selects all 13 characters.
	 */
	private class KeywordDoubleClickListener extends MouseAdapter {
		@Override
		public void mouseDoubleClick(MouseEvent e) {
			int offset= getCaretOffset();
			String text= getText();
			
			int leftOffset= offset;
			int rightOffset= offset;
			
			for (int i= offset -1; i >= 0 ; i--) {
				char c= text.charAt(i);
				if (Character.isLetterOrDigit(c) || c == '_')
					leftOffset--;
				else
					break;
			}
			for (int i= offset; i < getCharCount(); i++) {
				char c= text.charAt(i);
				if (Character.isLetterOrDigit(c) || c == '_')
					rightOffset++;
				else
					break;
			}
			
			String word= text.substring(leftOffset, rightOffset);
			if (currentKeywords.contains(word))
				setSelection(leftOffset, rightOffset);
		}
	}
	
	  @Override
	  public void dispose()
	  {
	    // Disposed before super.dispose() because this widget, not SWT, owns the font it created.
	    font.dispose();
	    super.dispose();
	  }

}
