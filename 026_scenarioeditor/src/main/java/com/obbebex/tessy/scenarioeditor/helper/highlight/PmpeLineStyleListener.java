/*
 * Computes SWT style ranges for each line of a styled text widget. refreshMultilineComments scans
 * the whole text once and caches the spans of multi-line comments. lineGetStyle reads that cache,
 * so the text must be refreshed before lines are styled after an edit. For each line it colours
 * any comment carried over from earlier lines, then scans the rest of the line for comments and
 * keywords. Any user-supplied ranges are added last.
 */
package com.obbebex.tessy.scenarioeditor.helper.highlight;

import com.obbebex.tessy.ui.commons.highlight.SyntaxData;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Simple line style listener that listens to line styles and adds some stylings
 * @see LineStyleListener
 */
public class PmpeLineStyleListener implements LineStyleListener {

	/**
	 * Colours are taken from the current Display when the class is loaded, so the class must first
	 * be loaded on a thread that owns a Display.
	 */
	private static final Color COMMENT_COLOR = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN);
	private static final Color COMMENT_BACKGROUND = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	private static final Color KEYWORD_COLOR = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
	private SyntaxData syntaxData;
	/**
	 * Each entry is an int[] holding a start offset and an inclusive end offset, both absolute in
	 * the text, stored in ascending order.
	 */
	private List commentOffsets;
	private List<StyleRange> userRanges;

	public PmpeLineStyleListener(SyntaxData syntaxData) {
		this.syntaxData = syntaxData;
		this.commentOffsets = new ArrayList<int[]>();
	}

	public void refreshMultilineComments(String text) {
		this.commentOffsets.clear();
		if (syntaxData != null) {
			int pos = text.indexOf(syntaxData.getMultiLineCommentStart());
			while (pos > -1) {
				int[] offsets = new int[2];
				offsets[0] = pos;
				pos = text.indexOf(syntaxData.getMultiLineCommentEnd(), pos);
				offsets[1] = pos == -1 ? text.length() - 1 : pos + syntaxData.getMultiLineCommentEnd().length() - 1;
				pos = offsets[1];
				commentOffsets.add(offsets);
				pos = text.indexOf(syntaxData.getMultiLineCommentStart(), pos);
			}
		}
	}

	/**
	 * Returns the absolute offset where a comment covering the line start stops, capped at the
	 * line end, or -1 if none. The scan stops early because the spans are ascending.
	 */
	private int getBeginsInsideComment(int start, int length) {
		int index = -1;
		int n = commentOffsets.size();
		INSIDE: for (int i = 0; i < n; i++) {
			int[] offsets = (int[]) commentOffsets.get(i);
			if (offsets[0] > start + length) {
				break INSIDE;
			}
			if (offsets[0] <= start && offsets[1] >= start) {
				index = offsets[1] > start + length ? (start + length) : offsets[1] + syntaxData.getMultiLineCommentEnd().length() - 1;
			}
		}
		return index;
	}

	/**
	 * @see LineStyleListener
	 **/
	public void lineGetStyle(LineStyleEvent event) {
		if (syntaxData != null) {

			// Re-instate a previous multi-line comment
			List styles = new ArrayList();
			int start = 0;
			int length = event.lineText.length();
			int mlIndex = getBeginsInsideComment(event.lineOffset, event.lineText.length());

			if (mlIndex > -1) {
				styles.add(new StyleRange(event.lineOffset, mlIndex - event.lineOffset, COMMENT_COLOR, COMMENT_BACKGROUND));
				start = mlIndex - event.lineOffset;
			}

			// Check for comments and keywords
			while (start < length) {
				// A comment that opens here is only coloured up to this line's end. Later lines
				// are coloured from the cached spans.
				if (event.lineText.indexOf(syntaxData.getMultiLineCommentStart(), start) == start) {
					int endComment = event.lineText.indexOf(syntaxData.getMultiLineCommentEnd(), start);
					if (endComment == -1) {
						// comment ends on another line
						endComment = length;
					} else {
						endComment += syntaxData.getMultiLineCommentEnd().length();
					}
					styles.add(new StyleRange(event.lineOffset + start, endComment - start, COMMENT_COLOR, COMMENT_BACKGROUND));
					start = endComment;
					continue;
				}
				if (event.lineText.indexOf(syntaxData.getComment(), start) == start) {
					styles.add(new StyleRange(event.lineOffset + start, length - start, COMMENT_COLOR, COMMENT_BACKGROUND));
					start = length;
					continue;
				}
				// The whole run of letters, digits, '_' and '#' is compared as one token, so a
				// keyword inside a longer identifier is not highlighted.
				if (isPossibleKeyword(event.lineText.charAt(start))) {
					StringBuffer buf = new StringBuffer();
					int i = start;
					while (i < length && isPossibleKeyword(event.lineText.charAt(i))) {
						buf.append(event.lineText.charAt(i));
						i++;
					}
					if (syntaxData.getKeywords().contains(buf.toString())) {
						// A null background leaves the widget's default background.
						styles.add(new StyleRange(event.lineOffset + start, i - start, KEYWORD_COLOR, null));
					}
					start = i;
					continue;
				}
				start++;
			}

			// User ranges are added after the computed ones and are not merged or clipped to this
			// line.
			if (userRanges != null && !userRanges.isEmpty()) {
				styles.addAll(userRanges);
			}

			event.styles = (StyleRange[]) styles.toArray(new StyleRange[styles.size()]);
		}
	}

	/**
	 * The list is kept by reference and used on the next styling pass.
	 */
	protected void setUserDefinedStyleRanges(List<StyleRange> ranges) {
		this.userRanges = ranges;
	}

	private boolean isPossibleKeyword(char c) {
		if (c == '#' || Character.isLetter(c) || c == '_' || Character.isDigit(c)) {
			return true;
		}
		return false;
	}

}
