package com.obbebex.tessy.ui.commons.highlight;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.widgets.Display;

/**
 * Colors each line by multiline comments, line comments and keywords, then appends user ranges.
 */
public class PmpeLineStyleListener implements LineStyleListener {

	/**
	 * Color of comments
	 */
	private static final Color COMMENT_COLOR = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN);
	private static final Color COMMENT_BACKGROUND = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

	/**
	 * Unlike the system colors, this color is allocated and never disposed.
	 */
	private static final Color LINENUMBER_COLOR = new Color(Display.getCurrent(), 160,160,160);

	private static final Color KEYWORD_COLOR = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
	private static final Color CUSTOM_KEYWORD_COLOR = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_RED);

	private SyntaxData syntaxData;
	private SyntaxData customSyntaxData;

	private List commentOffsets;
	private StyledText styledText;
	private List<StyleRange> userRanges;
	private boolean showLineNumbers = false;

	public PmpeLineStyleListener(StyledText styledText, SyntaxData syntaxData, SyntaxData customSyntaxData) {
		this.styledText = styledText;
		this.syntaxData = syntaxData;
		this.customSyntaxData = customSyntaxData;
		commentOffsets = new ArrayList();
	}

	public void setShowLineNumbers(boolean showLineNumbers) {
		this.showLineNumbers = showLineNumbers;
	}

	/**
	 * Recreates the list of offsets for multiline comments.
	 */
	public void refreshMultilineComments(String text) 
	{
		// Stored as [start, end] pairs in ascending order; end is inclusive, the last character of
		// the closing marker.
		commentOffsets.clear();
		// the list of offsets are pairs: the start offset and the end offset.
		if(syntaxData!=null) 
		{
			//find the first occurrence of a start multiline comment like '/*'
			for (int pos = text.indexOf(syntaxData.getMultiLineCommentStart()); pos > -1; ) 
			{

				int[] offsets = new int[2];
				
				offsets[0] = pos;

				//then look for the end e.g. '*/'
				pos = text.indexOf(syntaxData.getMultiLineCommentEnd(), pos);
				// An unclosed comment runs to the last character of the text.
				offsets[1] = (pos == -1) ? text.length() - 1 : pos + syntaxData.getMultiLineCommentEnd().length() - 1;
				// Searching for the next start continues from the end of the current comment, so a
				// start marker nested inside a comment is ignored.
				pos = offsets[1];
				commentOffsets.add(offsets);
				pos = text.indexOf(syntaxData.getMultiLineCommentStart(), pos);
			}
		}
	}

	/**
	 * If on the current line there begins a multiline comment, then -1 will be returned. If a preceding line started one but
	 * there's no end, then we return the current line's index. If the current line has a start and an end of a comment, then we return
	 * the index of the end of that comment. 
	 * 
	 * @param start line's start index
	 * @param length line's length
	 * 
	 * @return -1 if no multiline comment starts on the current line, otherwise the index
	 * of the end of a multiline comment or the current line's length.
	 */
	private int getBeginsInsideComment(int start, int length) {
		// is there a end offset without a begin offset inside of it?
		int index = -1;
		for (int i = 0, n = commentOffsets.size(); i < n; ++i) {
			int[] offsets = (int[]) commentOffsets.get(i);

			// Pairs are sorted by start, so the scan can stop once a comment starts after this
			// line.
			if (offsets[0] > start + length)
				break;

			// Only comments starting at or before the line start count; ones starting mid-line are
			// found by lineGetStyle.
			if (offsets[0] <= start && offsets[1] >= start)
				// a comment starts on a preceding line, see if it ends on this line			
				index = offsets[1] > start + length ? start + length : offsets[1] + syntaxData.getMultiLineCommentEnd().length() - 1;
		}
		return index;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.custom.LineStyleListener#lineGetStyle(org.eclipse.swt.custom.LineStyleEvent)
	 */
	public void lineGetStyle(LineStyleEvent event) {

		// Line numbers are drawn as numbered bullets, skipped on empty text.
		if(showLineNumbers && !styledText.getText().isEmpty()) {
			event.bulletIndex = styledText.getLineAtOffset(event.lineOffset);
			StyleRange style = new StyleRange();
			// Bullet width is 12 pixels per digit of the line count, e.g. 120 lines gives 36.
			style.metrics = new GlyphMetrics(0, 0, 12 * Integer.toString(styledText.getLineCount() + 1).length());
			style.foreground = LINENUMBER_COLOR;
			event.bullet = new Bullet(ST.BULLET_NUMBER, style);
		}

		if(syntaxData != null) 
		{
			List styles = new ArrayList();
			int start = 0;
			int length = event.lineText.length();
			int mlIndex = getBeginsInsideComment(event.lineOffset, event.lineText.length());
			if (mlIndex > -1) 
			{
				// Colors the part of the line still inside a comment from an earlier line, then
				// resumes scanning after it.
				styles.add(new StyleRange(event.lineOffset, mlIndex - event.lineOffset, COMMENT_COLOR, COMMENT_BACKGROUND));
				start = mlIndex - event.lineOffset;
			}
			
			while (start < length) {

				if (event.lineText.indexOf(syntaxData.getMultiLineCommentStart(), start) == start) 
				{
					int endComment = event.lineText.indexOf(syntaxData.getMultiLineCommentEnd(), start);
					if (endComment == -1)
						endComment = length;
					else
						endComment += syntaxData.getMultiLineCommentEnd().length();
					styles.add(new StyleRange(event.lineOffset + start, endComment - start, COMMENT_COLOR, COMMENT_BACKGROUND));
					start = endComment;
				} 
				else if (event.lineText.indexOf(syntaxData.getComment(), start) == start) 
				{
					styles.add(new StyleRange(event.lineOffset + start, length - start, COMMENT_COLOR, COMMENT_BACKGROUND));
					start = length;
				} 
				else if (isPossibleKeyword(event.lineText.charAt(start)) && !isWithinQuotes(event.lineText, start)) 
				{
					StringBuffer buf = new StringBuffer();
					int i;
					for (i = start; i < length && isPossibleKeyword(event.lineText.charAt(i)); i++) {
						buf.append(event.lineText.charAt(i));
					}

					// Standard C keywords take precedence over custom ones of the same name.
					if (syntaxData.getKeywords().contains(buf.toString())) 
					{
						styles.add(new StyleRange(event.lineOffset + start, i - start, KEYWORD_COLOR, null));
					}
					else if (customSyntaxData != null &&  customSyntaxData.getKeywords().contains(buf.toString())) 
					{
						styles.add(new StyleRange(event.lineOffset + start, i - start, CUSTOM_KEYWORD_COLOR, null));
					}
					start = i;
				} 
				else 
				{
					++start;
				}
			}

			// User ranges are added unchanged after syntax ranges, on every line.
			if(userRanges != null && !userRanges.isEmpty())
				styles.addAll(userRanges);

			event.styles = (StyleRange[]) styles.toArray(new StyleRange[styles.size()]);
		}
	}

	protected void setUserDefinedStyleRanges(List<StyleRange> ranges) {
		this.userRanges = ranges;

	}

	/**
	 * Returns true if a quote before index has no matching quote before index; escaped quotes are
	 * not handled.
	 */
	private boolean isWithinQuotes(String s, int index) {
		for (int i = 0; i < index; ++i) {
			char c = s.charAt(i);
			if (c == '"' || c == '\'') {
				// look for the matching one
				boolean closed = false;
				while (++i < index) {
					if (s.charAt(i) == c) {
						closed = true;
						break;
					}
				}
				if (!closed)
				{
					return true;
				}
					
			}
		}
		return false;
	}

	/**
	 * Includes '#' so preprocessor words such as "#include" form one token.
	 */
	private boolean isPossibleKeyword(char c) {
		return c == '#' || Character.isLetter(c) || c == '_' || Character.isDigit(c);
	}

}
