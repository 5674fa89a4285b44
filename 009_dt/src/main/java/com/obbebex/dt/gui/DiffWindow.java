/*
 * Separate frame that shows a reference text and a comparison text side by side in read-only areas
 * and highlights where they differ. The constructor builds the split layout, takes the frame size
 * from sizes stored in DiffTool, shows the frame and only then runs the comparison. Hiding the
 * frame writes its current size back, so the next window opens with the same dimensions.
 */
package com.obbebex.dt.gui;

import com.obbebex.dt.main.DiffTool;
import com.obbebex.dt.utils.compare.CharComparator;
import com.obbebex.dt.utils.compare.RangeDifference;
import com.obbebex.dt.utils.compare.RangeDifferencer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

public class DiffWindow extends JFrame 
{

	private static final long serialVersionUID = -3775883077509493318L;
	private StatusBar statbar;

  //-- String resources 
  private final String sTitle = "Diff Viewer";

  private JTextArea area1;

  private JTextArea area2;

  /**
   * One painter in the difference color serves every highlight in both areas.
   */
  Highlighter.HighlightPainter myHighlightPainter = new MyHighlightPainter(ColorScheme.getColorDiff());

	/**
	 * With all arguments null, the areas stay empty, the title is the plain Diff Viewer and no
	 * differences are marked.
	 */
	public DiffWindow(){
		// call with null settings
		this(null,null,null,null);
	}
	
	public DiffWindow(JFrame frame1, String sTitle, String string1, String string2) 
	{

    area1 = new JTextArea();
    area1.setEditable(false);
    area2 = new JTextArea();
    area2.setEditable(false);
    area1.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    area2.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    // A null text leaves its area empty, which later causes the comparison to be skipped.
    if (string1!=null) area1.setText(string1);
    if (string2!=null) area2.setText(string2);
    
    JScrollPane p1 = new JScrollPane(this.area1);
    JScrollPane p2 = new JScrollPane(this.area2);

    JLabel headerL = new JLabel("Reference");
    JLabel headerR = new JLabel("Comparison");
    headerL.setHorizontalAlignment(SwingConstants.CENTER);
    headerL.setBorder(new BevelBorder(BevelBorder.RAISED));
    headerR.setHorizontalAlignment(SwingConstants.CENTER);
    headerR.setBorder(new BevelBorder(BevelBorder.RAISED));
    

    
    JPanel panelL = new JPanel(new BorderLayout());
    JPanel panelR = new JPanel(new BorderLayout());
    panelL.add(headerL,BorderLayout.NORTH);
    panelL.add(p1,BorderLayout.CENTER);
    panelR.add(headerR,BorderLayout.NORTH);
    panelR.add(p2,BorderLayout.CENTER);
    
    JSplitPane left = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    // A resize weight of 0.5 shares any extra width equally between the two sides when the frame
    // is resized.
    left.setResizeWeight(0.5);
    left.setLeftComponent(panelL);
    left.setRightComponent(panelR);
    
    statbar = new StatusBar();
    setLayout(new BorderLayout());
    getContentPane().add(left, BorderLayout.CENTER);    

		getContentPane().add(this.statbar, BorderLayout.SOUTH);

    // init diff window
    this.setSize(DiffTool.getDiffWindowWidth(), DiffTool.getDiffWindowHeight());
    
    // Without a parent frame, the window keeps the default icon and position.
    if (frame1 != null)
    {
        setIconImage(frame1.getIconImage());
        this.setLocationRelativeTo(frame1);
    }
    if (sTitle != null)
    {
        setTitle( "Diff Viewer:  " + sTitle);
    }
    else
    {
        setTitle( "Diff Viewer");
    }
		this.setVisible(true);
		// The proportional divider position is set after the frame is visible, because it is
		// computed from the split pane's actual width.
		left.setDividerLocation(0.5);
		
		// The comparison runs last, on the texts already placed in the areas.
		doCompare();

	}	

	@Override
	public void setVisible(boolean b)
	{
	    // Only hiding stores the size. Closing the frame with the default close behavior hides it
	    // through this method, so the size is stored then too.
	    if (!b)
	    {
		    DiffTool.setDiffWindowWidth(this.getWidth());
		    DiffTool.setDiffWindowHeight(this.getHeight());
	    }
	    super.setVisible(b);
	}
  private void doCompare() 
  {
    // no compare possible on empty or placeholder texts
    if (!area1.getText().equals("") && !area2.getText().equals("") && !area1.getText().equals("-") && !area2.getText().equals("-"))
    {
      // Offsets from each RangeDifference index directly into the area texts: the left range goes
      // to the reference area and the right range to the comparison area.
      RangeDifference[] rd = RangeDifferencer.findDifferences(new CharComparator(area1.getText()), new CharComparator(area2.getText()));
      	      	
      for(int i = 0; i < rd.length; i++)
      {
        highlight(area1,rd[i].leftStart(),rd[i].leftEnd());
        highlight(area2,rd[i].rightStart(),rd[i].rightEnd());
      }
    }
  }

  private void highlight(JTextArea area, int iStart, int iEnd) 
  {
    try 
    {
      Highlighter hilite = area.getHighlighter();
      // An offset outside the text makes addHighlight throw BadLocationException. The exception is
      // caught, so that range stays unmarked while the other ranges are still applied.
      hilite.addHighlight(iStart, iEnd, myHighlightPainter);
    } 
    catch (BadLocationException e)
    {
    	
    }
  }


  // A private subclass of the default highlight painter
  class MyHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter 
  {
    public MyHighlightPainter(Color color) 
    {
      super(color);
    }
  }

}
