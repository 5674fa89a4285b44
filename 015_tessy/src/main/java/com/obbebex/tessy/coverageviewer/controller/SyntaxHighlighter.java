/*
 * Colors keywords and numbers in an SWT StyledText by splitting its current text into tokens with
 * the delimiter pattern. When a token matches the keyword or number pattern, highlight records a
 * StyleRange at that token's absolute offset. A second Matcher over the same text steps past each
 * delimiter so the offset stays in line with the Scanner. The ranges go into a list that
 * getStyleRanges also reads, and are then applied to the widget one at a time.
 */
package com.obbebex.tessy.coverageviewer.controller;

import com.obbebex.tessy.coverageviewer.misc.PatternFactory;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;

public class SyntaxHighlighter {

	private Color keywordfore = SysWrap.BLUE;
	private Color numberfore = SysWrap.RED;
	private Color commentfore = SysWrap.DARK_GREEN;
	private Color back = SysWrap.WHITE;
    private Pattern patKey;
    private Pattern patNumber;
    private Pattern patClosedCommentStart;
    private Pattern patClosedCommentEnd;
    private Pattern patLineComment;

	private StyledText styledText;
	private String oldText = null;
	/**
	 * Filled by the style helpers during highlight and cleared at the start of each call, so it
	 * holds only ranges for the text read last.
	 */
	private ArrayList<StyleRange> styleRanges;


	/**
	 * The patterns are fetched once here and reused on every highlight call.
	 */
	public SyntaxHighlighter(StyledText styledText) {
		this.styledText = styledText;
		styleRanges = new ArrayList<StyleRange>();

		patKey = PatternFactory.getKeywordPattern();
		patNumber = PatternFactory.getNumberPattern();

		patClosedCommentStart = PatternFactory.getClosedCommentStartPattern();
		patClosedCommentEnd = PatternFactory.getClosedCommentEndPattern();
		patLineComment = PatternFactory.getLineCommentPattern();
	}


	public void highlight() {
		// Without a widget there is no text to scan, so nothing is styled.
		if (styledText == null) {
			return;
		}

		oldText = styledText.getText();
		styleRanges.clear();

		Scanner scanner = new Scanner(oldText);

		Pattern delimiter = PatternFactory.getDelimiterPattern();
		scanner.useDelimiter(delimiter);
		// This matcher walks the same text as the Scanner, and pos is the index just after the
		// last token consumed.
		Matcher delimMatcher = delimiter.matcher(oldText);
		int pos = 0;

		int tokenIndex = 0;
		while(scanner.hasNext()){
			try {
				if (tokenIndex == 0) {
					if (scanner.hasNext(patKey)) {
						String s = scanner.next(patKey);
						// The token's offset into the whole text is tracked here by skipping the
						// delimiter that precedes it, and is used as the StyleRange start.
						pos = skipDelimiter(delimMatcher, pos);
						styleKeyword(pos, s.length());
						pos += s.length();
						continue;
					} else if (scanner.hasNext(patNumber)) {
						String s = scanner.next(patNumber);
						pos = skipDelimiter(delimMatcher, pos);
						styleNumber(pos, s.length());
						pos += s.length();
						continue;
					}
					// Unstyled tokens still move pos past their delimiter and their own length;
					// otherwise later ranges would start too early.
					String s = scanner.next();
					pos = skipDelimiter(delimMatcher, pos) + s.length();
					System.out.println(s);
				} else {
					String s = scanner.next();
					System.out.println(s);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		scanner.close();

		StyleRange[] styleRanges = getStyleRanges();

		int offset = 0;
		for (int rangeIndex = 0; rangeIndex < styleRanges.length;rangeIndex++){
			try {
				// Each range is applied separately, so if one is rejected the others are still
				// set.
				styledText.setStyleRange(styleRanges[rangeIndex]);
			} catch (Exception e) {
				System.out.println("error");
			}
			offset += styleRanges[rangeIndex].start + styleRanges[rangeIndex].length;

		}

	}

	/**
	 * Moves pos only if a delimiter begins exactly there, because lookingAt anchors at the region
	 * start. For example, with "a  b", pos 1 and a delimiter matching runs of spaces, it returns
	 * 3.
	 */
	private int skipDelimiter(Matcher delim, int pos) {
		delim.region(pos, oldText.length());
		return delim.lookingAt() ? delim.end() : pos;
	}

	private int getCommentLength(String s) {
		char[] cs = s.toCharArray();
		int offset = 0;
		int index;
		for (index = 0; index < cs.length;index++){
			if (cs[index] == '*' && index + 1 < cs.length && cs[index+1] == '/') {
				index+=2;
				break;
			}
		}
		return index;
	}

	private void styleComment(int start, int length) {
		StyleRange range = new StyleRange(start, length, commentfore, back);
		styleRanges.add(range);
	}

	private void styleNumber(int start, int length) {
		StyleRange range = new StyleRange(start, length, numberfore, back);
		styleRanges.add(range);
	}

	private void styleKeyword(int start, int length) {
		StyleRange range = new StyleRange(start, length, keywordfore, back);
		styleRanges.add(range);
	}


	/**
	 * Copies the ranges from the last highlight call into a new array.
	 */
	public StyleRange[] getStyleRanges() {
		StyleRange[] ranges = new StyleRange[styleRanges.size()];
		return styleRanges.toArray(ranges);
	}
}
