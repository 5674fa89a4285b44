package com.obbebex.tessy.coverageviewer.controller;

import com.obbebex.tessy.coverageviewer.misc.SysWrap;
import com.obbebex.tessy.scenarioeditor.helper.highlight.C_StyledText;
import com.obbebex.tessy.scenarioeditor.helper.tooltip.ITooltipHandler;
import com.obbebex.tessy.scenarioeditor.helper.tooltip.TooltipSupport;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Read-only source text widget that shows the line under the mouse and highlights a selected
 * range.
 */
public class SourceCodeArea extends C_StyledText
{
	public SourceCodeArea(Composite parent)
	{
		super(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		setLayout(parent.getLayout());	
		setEditable(false);
		
		new TooltipSupport( this, new ITooltipHandler(){
			Point p = new Point(0,0);
			
			@Override
			public String getTooltipText() 
			{
				// Line indices are 0-based, so 1 is added; the pixel y at the mouse gives, for
				// example, index 9 and tooltip "Line: 10".
				int line = getLineIndex(p.y) + 1;
				return "Line: " + line;
			}
			
			@Override
			public boolean prepareTooltip(int xMouse, int yMouse) 
			{
				p.x = xMouse;
				p.y = yMouse;
				
				// show the tooltip only if text is not empty
				return !getText().equals("");
			}
		});
		
		addListener(SWT.Activate, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				setFocus();				
			}
		});
	}
	
	@Override
	public void setText(String text)
	{
		super.setText(text);
		// New text drops all old highlight ranges, since their offsets would no longer match.
		setUserDefinedStyleRanges(null);
		redraw();
	}
	
	public void updateSelection(int offset, int length)
	{
		// Clear selection from last connection
		setUserDefinedStyleRanges(null);
		
		// Offset 0 with length 0 means no selection; the highlight is only cleared.
		if ((offset == 0) && (length == 0))
		{
			redraw();
			return;
		}
		
		List<StyleRange> styleRanges = new ArrayList<StyleRange>();
		
		StyleRange range = new StyleRange(offset, length,
				SysWrap.BLACK, SysWrap.GRAY);
		styleRanges.add(range);
		setUserDefinedStyleRanges(styleRanges);
		
		int lastLineOffset = this.getText().length() - 1;
		int topLine = this.getTopIndex();
		int bottomLine = getLineIndex(this.getSize().y);
		int actualLine = getLineAtOffset(offset);
		
		// if current line is not visible, then scroll it to
		// visible range. 
		if (actualLine <= topLine || actualLine >= (bottomLine - 1))
		{
			// Moving the caret to the end first, then to the offset, scrolls so the target line
			// ends up near the top of the view rather than the bottom.
			this.setSelection(lastLineOffset, lastLineOffset);
			this.setSelection(offset, offset);
			
			// When there is room, the bar is moved back 34 units to place the line lower, and
			// listeners are told so the text follows the bar.
			if ( getVerticalBar().getSelection() >= 34 && 
					(this.getLineCount() - 3) > actualLine )
			{
				// Align the selection to be in the middle of text area
				getVerticalBar().setSelection( getVerticalBar().getSelection() - 34);
				getVerticalBar().notifyListeners(SWT.Selection, new Event());								
			}
		}
				
		redraw();
	}
	
	public void updateSelection(int startLine, int startColumn, int endLine, int endColumn)
	{
		// decrease by 1 because user need to input line numbers
		// which starts by 1. Internal we work by 0.
		startLine -= 1;
		startColumn -= 1;
		endLine -= 1;
		
		if (startLine >= 0)
		{
			if (startColumn < 0)
			{
				// if column is negative, start at the beginning of the line
				startColumn = 0;
			}
			
			int offset = getOffsetAtLine(startLine) + startColumn;
			int length;
			
			// With no end given, the range runs to the end of the start line; for start offset 40
			// and next line at 60, length is 60 - 1 - 40 = 19.
			if ( (endLine <= 0) && (endColumn <= 0) )
			{
				// if endLine and endColumn are not specified,
				// then take the text from the startline col
				// until end of startLine.
				length = ((startLine + 1 < getLineCount()) ? (getOffsetAtLine(startLine + 1) - 1) : getCharCount()) - offset;
			}
			else
			{
				length = getOffsetAtLine(endLine) + endColumn - offset;
			}
			updateSelection(offset, length);
		}
	}
	
}
