/*
 * Swing renderer that draws tree nodes with their own icons and picks a font from the node's kind
 * and whether its property object still has factory settings. Selection colours depend on focus:
 * when the tree lacks focus, a selected row gets a grey background with black text and a black
 * outline around the label. getTreeCellRendererComponent stores the tree's focus in a field that
 * the following paint call reads, so each cell must be prepared before it is painted.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.property.PropertyObject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class EETreeCellRenderer extends DefaultTreeCellRenderer { 
    
    static final long serialVersionUID = 1L;

    /**
     * Colours and fonts are static and shared by all instances; each constructor call reassigns
     * the colours from that instance's defaults.
     */
    private static Color fTextSelectionColor = null;

    private static Color fBackgroundSelectionColor = null;

    private static Color fTextSelectionColorNoFocus = null;

    private static Color fBackgroundSelectionColorNoFocus = null;

    /**
     * Holds whether the tree as a whole has focus, unlike the per-cell hasFocus argument; it is
     * written on each render and read by paint.
     */
    private boolean fHasFocus;

    private static Font fNormalFont = null;
    private static Font fBoldFont = null;
    private static Font fBoldItalicFont = null;
    private static Font fLargeFont = null;
    
    public EETreeCellRenderer() { 
        super();

        fTextSelectionColor = super.getTextSelectionColor();
        fBackgroundSelectionColor = super.getBackgroundSelectionColor();
        fTextSelectionColorNoFocus = Color.BLACK;
        fBackgroundSelectionColorNoFocus = new Color(0xC0C0C0);

        // Fonts are built once, from a temporary JTree's default font. For a 12-point default,
        // bold is 13, bold italic (Arial) is 13 and large is 18. If that JTree reports no font,
        // all four stay null.
        if( null == fNormalFont ) {
            JTree jTree = new JTree();
            if(null != (fNormalFont = jTree.getFont()) ) {
                fBoldFont = fNormalFont.deriveFont(Font.BOLD, fNormalFont.getSize() + 1);
                fBoldItalicFont = new Font("Arial",Font.BOLD | Font.ITALIC, fNormalFont.getSize() + 1);
                fLargeFont = fNormalFont.deriveFont(Font.BOLD, fNormalFont.getSize() + 6);
            }
        }
    } 

    public Component getTreeCellRendererComponent(JTree tree, Object value, 
            boolean selected, boolean expanded, boolean leaf, int row, 
            boolean hasFocus) { 

        PropertyObject propertyObject = null;
        
        fHasFocus = tree.hasFocus();

        if(value instanceof EETreeNode) {
            setLeafIcon(((EETreeNode)value).getLeafIcon());
            setOpenIcon(((EETreeNode)value).getOpenIcon());
            setClosedIcon(((EETreeNode)value).getClosedIcon());
            propertyObject = ((EETreeNode)value).getPropertyObject();
        } else {
            setLeafIcon(getDefaultLeafIcon());
            setOpenIcon(getDefaultOpenIcon());
            setClosedIcon(getDefaultClosedIcon());
        }
        
        // General and configurations sections use the large font. Other sections are bold when
        // factory settings hold and bold italic otherwise. Other nodes with a property object use
        // normal or bold italic. A node without a property object keeps the font left by the
        // previous cell, because this one component is reused.
        if( value instanceof EEGeneralSection ) {
            setFont(fLargeFont);
        } else if( value instanceof EEConfigurationsSection ) {
            setFont(fLargeFont);
        } else if( value instanceof EESectionNode ) {
            if(propertyObject.hasFactorySettings()){
                setFont(fBoldFont);
            } else {
                setFont(fBoldItalicFont);
            }
        } else if(propertyObject != null ){
            if(propertyObject.hasFactorySettings()){
                setFont(fNormalFont);
            } else {
                setFont(fBoldItalicFont);
                
            }
        }

        Component renderer = super.getTreeCellRendererComponent(tree, value, selected, 
                expanded, leaf, row, hasFocus); 

        // The selection colour fields are replaced after super has run, so they govern how paint
        // fills this cell. The direct setBackground and setForeground calls update the component
        // itself.
        if (selected) { 
            if (hasFocus) { 
                setBackgroundSelectionColor(fBackgroundSelectionColor);
                setTextSelectionColor(fTextSelectionColor);
                renderer.setBackground(fBackgroundSelectionColor);
                renderer.setForeground(fTextSelectionColor);
            } else {
                setBackgroundSelectionColor(fBackgroundSelectionColorNoFocus);
                setTextSelectionColor(fTextSelectionColorNoFocus);
                renderer.setBackground(fBackgroundSelectionColorNoFocus);
                renderer.setForeground(fTextSelectionColorNoFocus);
            }
        } 
        
        renderer.setFont(getFont());
        
        return renderer; 
    } 

    @Override
    public void paint(Graphics graphics) {
        // The label start is taken before painting. For a 16-pixel icon and a 4-pixel gap it is 16
        // + 3 = 19, so the outline begins just past the icon.
        int imageOffset = getLabelStart();
        super.paint(graphics);
 
        if (selected && !fHasFocus) { 
          if (getComponentOrientation().isLeftToRight()) { 
            paintFocus(graphics, imageOffset, 0, getWidth() - imageOffset, getHeight());
          } else { 
            // In right-to-left layout the icon is on the right, so the outline starts at x 0 and
            // stops short of the icon.
            paintFocus(graphics, 0, 0, getWidth() - imageOffset, getHeight()); 
          } 
        } 
      } 
 
      private int getLabelStart() { 
        Icon currentI = getIcon(); 
        if (currentI != null && getText() != null) {  
          return currentI.getIconWidth() + Math.max(0, getIconTextGap() - 1); 
        } 
        return 0; 
      } 
 
      private void paintFocus(Graphics graphics, int x, int y, int w, int h) { 
        graphics.setColor(Color.BLACK); 
        // drawRect covers w + 1 by h + 1 pixels, so one is subtracted to keep the outline inside
        // the cell.
        graphics.drawRect(x, y, w - 1, h - 1);
      } 
}
