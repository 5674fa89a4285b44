package com.obbebex.swing;

import com.obbebex.swing.treetable.DefaultTreeTableModel;
import com.obbebex.swing.treetable.TreeTableModel;
import com.obbebex.swing.treetable.TreeTableModelAdapter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * A JTable that uses a JTree as renderer (and editor) for the cells in the tree column. <p>
 * 
 * When embedded in a scroll pane, the tree column is moved into the row header of the scroll pane.
 */
public class JTreeTable extends JTable {
    /** The tree used to render the tree column. */
    private JTree tree;
	/** A row header. */
	private JTreeTable rowHeader= null;
	/** Whether the tree should be displayed in the header. */
	private static boolean showTreeInHeader= true;
	/** Saved column index when moving it into the row header. */
	private int savedViewIdx= -1;
    
    
    /**
     * Constructs a new instance of JTreeTable.
     */
    public JTreeTable() {
        this(null, null);
    }
    
    
    /**
     * Constructs a new instance of JTreeTable.
     */
    public JTreeTable(TreeTableModel treeTableModel) {
    		this(treeTableModel, null);
	    }
	    	    
	    
	    /**
     * Constructs a new instance of JTreeTable.
	     */
	    public JTreeTable(TreeTableModel treeTableModel, TableColumnModel columnModel) {
		    // A null model lets JTable install a placeholder model and run createDefaultRenderers
		    // while the data model is not yet a TreeTableModelAdapter. The tree table model is
		    // installed afterwards.
		    super(null, columnModel);	// defer assigning the model till we're initialized
		    
    		if(treeTableModel == null){
    			treeTableModel = getDefaultTreeTableModel();
    		}
		    
        // The static type selects setModel(TreeTableModel), which wraps the model in an adapter
        // bound to the renderer tree.
        this.setModel(treeTableModel);
        		    }	    
        		    
    /**
     * Constructs a new row header component.
        		     */
    protected JTreeTable createRowHeader() {
        TableColumnModel viewColumns = getColumnModel();
        TableColumnModel rhModel = null;
        
    		int tcol = this.getTreeColumn();
        
    		// With no visible tree column, rhModel stays null and the new table builds its own
    		// default column model.
    		if(tcol != -1) {
    			// Move the appropriate column into a new DefaultTableColumnModel
    			TableColumn col = viewColumns.getColumn(tcol);
    			
    			rhModel = new DefaultTableColumnModel();
    			
    			// The column now sits in both column models; moveTreeDisplay removes it from this
    			// table afterwards.
    			rhModel.addColumn(col);
    		}

    		// ret first wraps the tree table model in its own adapter. setModel below replaces it
    		// with this table's model, so both tables share one TableModel. The renderer is set
    		// after that, so its tree is handed to the shared adapter.
    		JTreeTable ret = new JTreeTable(this.getTreeTableModel(), rhModel) {
    			// The row header viewport gets exactly the table's preferred size, the tree
    			// column's width, instead of JTable's fixed default viewport size.
    			public Dimension getPreferredScrollableViewportSize() {
    				return this.getPreferredSize();
    			}
        		    	
        		    	// Follows the main table, so both viewports treat their height the same
        		    	// way.
        		    	public boolean getScrollableTracksViewportHeight() {
                return JTreeTable.this.getScrollableTracksViewportHeight();
        		    	}
        		    };
        		    
    		// Set the data model for the row header
        ret.setModel(super.getModel());
        
        		    // Use the same cell renderer as the main table
        ret.setDefaultRenderer(TreeTableModel.class, this.getDefaultRenderer(TreeTableModel.class));
        		    
        // Display settings are copied so the row header's rows look and measure like the main
        // table's.
        ret.setRowHeight(rowHeight);
        ret.setIntercellSpacing(this.getIntercellSpacing());
        ret.setGridColor(gridColor);
        ret.setShowHorizontalLines(showHorizontalLines);
        ret.setShowVerticalLines(showVerticalLines);
        ret.setSelectionForeground(selectionForeground);
        ret.setSelectionBackground(selectionBackground);
        ret.setFont(this.getFont());
        ret.setForeground(this.getForeground());
        ret.setBackground(this.getBackground());
        ret.setEnabled(this.isEnabled());
        ret.setAutoscrolls(this.getAutoscrolls());
        
        Border b = this.getBorder();
        
        if(b != null) {
        			ret.setBorder(b);
        }
        
        ret.setOpaque(this.isOpaque());

        // Match the selection settings of the main table
    		if(this.getCellSelectionEnabled() == true) {
    			ret.setCellSelectionEnabled(true);
    		} else {
    			ret.setColumnSelectionAllowed(this.getColumnSelectionAllowed());
    			ret.setRowSelectionAllowed(this.getRowSelectionAllowed());
    		}

    		return ret;
    }
    
    	/* (non-Javadoc)
    	 * Return the row header component
    	 * 
    	 * @return the row header component
    	 */
    	public JTreeTable getRowHeader() {
    		return rowHeader;
    	}
    	
    	/* (non-Javadoc)
     * Called from within the constructor to installs the cell renderers and editors.
    	 */
    protected void createDefaultRenderers() {
    		super.createDefaultRenderers();
        
    		// Install the proper cell renderer for our tree
        this.setDefaultRenderer(TreeTableModel.class, this.createTreeTableCellRenderer());
    }
    
    
    /* (non-Javadoc)
     * Called from within the constructor to initialize the default <code>TableCellEditor</code>'s.
     */
    protected void createDefaultEditors() {
        super.createDefaultEditors();

        this.setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());
    }    
    
    
    /* (non-Javadoc)
     * Sets a default cell renderer to be used if no renderer has been set in a
     * <code>TableColumn</code>. If renderer is <code>null</code>, removes the
     * default renderer for this column class.
     * 
     * @param columnClass set the default cell renderer for this columnClass
     * @param renderer
     *            default cell renderer to be used for this columnClass
     * @see #getDefaultRenderer
     * @see #setDefaultEditor
     */
    public void setDefaultRenderer(Class columnClass, TableCellRenderer renderer) {
        super.setDefaultRenderer(columnClass, renderer);
        
        // If we are installing a renderer for our tree,
        // initialize it (as well as make a note of it).
        if(columnClass == TreeTableModel.class){
        	// Any other renderer, including null, is rejected for the tree column. The same object
        	// is the tree the adapter drives and the component the editor returns.
        	if (!(renderer instanceof JTree)) {
        		throw new IllegalArgumentException("columnClass 'TreeTableModel.class' requires a renderer of type JTree");
        	}
            
            // This also runs from the JTable constructor. tree has no field initializer, so the
            // value stored here survives.
            this.tree = (JTree) renderer;
            
            // Initialize the tree data model (if appropriate)
    			if(super.getModel() instanceof TreeTableModelAdapter) {
    				((TreeTableModelAdapter)super.getModel()).setTree((JTree)renderer);
    			}
        }
	    }	    
	    
    /**
	     * Return the model for the treetable
	     * 
     * @return the treetable model, or null if the table model is not a
     *         TreeTableModelAdapter
    	     */
    public TreeTableModel getTreeTableModel(){
        // Null during construction and whenever a plain TableModel was set. getTreeTableModel
        // needs a non-null result here, or getTreeColumn fails.
        if(this.dataModel instanceof TreeTableModelAdapter){
            return ((TreeTableModelAdapter) this.dataModel).getModel();
        }else{
            return null;
        }
	    }
	    
    /* (non-Javadoc)
	     * Override the superclass so that the row header gets the same
	     * table model.
	     * 
	     * @param model - new table model
	     */
	    public void setModel(TableModel model) {
        super.setModel(model);
        // Keeps the row header on the same TableModel as this table.
        if (rowHeader != null) {
            rowHeader.setModel(model);
        }
	    }
	    
	    
    /**
	     * Set a new model for the JTreeTable
	     * 
     * @param newModel the TreeTableModel to use
	     */
    public void setModel(TreeTableModel newModel) {
			if(newModel == null) {
                throw new IllegalArgumentException("Cannot set a null TreeTableModel");
			}
			
			TreeTableModel oldModel = null;
			
			// Clean out the old model
			if(super.getModel() instanceof TreeTableModelAdapter) {
				TreeTableModelAdapter treeModel = (TreeTableModelAdapter)super.getModel();
				oldModel = treeModel.getModel();
				treeModel.delete();
	}
	
			// When a row header exists, the adapter gets the row header's tree, since that table
			// shows the tree column.
			if(oldModel != newModel) {
				// Wrap the new model in an adapter and install it as the TableModel
				this.setModel(new TreeTableModelAdapter(newModel, (rowHeader == null)? this.getTree(): rowHeader.getTree()));
			}
    }
    
    	/* (non-Javadoc)
	     * Override in order to set up the <code>TableModel</code> as well as the
    	 * tree
	     */
    public void createDefaultColumnsFromModel() {
    		// Check and set <code>TableModel</code>
    		if(this.getScrollPane() == null) {
	            super.createDefaultColumnsFromModel();
    		}
    		
    		/*
    		 * If this table has a row header then recreate the columns, move
    		 * the tree column out of this table and into the column model of
    		 * the row header
    		 */
    		if(rowHeader != null) {
    			super.createDefaultColumnsFromModel();
    			
	            // Remove the tree column from the model/view
    			int col = this.getTreeColumn();
    	            
    			// The tree column must be in view here, as getColumn fails for -1. After removal
    			// it becomes the only column of the row header.
    			TableColumnModel thisModel = this.getColumnModel();
    			TableColumn column = thisModel.getColumn(col);
    	            
    			thisModel.removeColumn(column);
    			
    			// Re-arrange the row header models
    			TableColumnModel hdrModel = rowHeader.getColumnModel();

    			// The header model is emptied first so it ends up holding exactly one column.
    			while(hdrModel.getColumnCount() > 0) {
    				hdrModel.removeColumn(hdrModel.getColumn(0));
    			}
    				
    			hdrModel.addColumn(column);
    		}
	    }
	    
    /* (non-Javadoc)
	     * Override from base class to see if we've embedded in a scrollpane and
    	 * place the tree in the row header of the scrollpane.
	     */
	    protected void configureEnclosingScrollPane() {
	    		// JTable calls this from addNotify. The base header setup runs before the tree
	    		// column is moved.
	    		super.configureEnclosingScrollPane();
	    		
	    		if(JTreeTable.showTreeInHeader == true) {
	    			this.moveTreeDisplay(true);
	    		}
	    }
	    
    /* (non-Javadoc)
	     * Override from base class to move the tree column out of the row
    	 * header and back into the viewport.
	     */
    protected void unconfigureEnclosingScrollPane() {
			// Called from removeNotify while the table is still inside the scroll pane, so
			// getScrollPane still finds it.
			super.unconfigureEnclosingScrollPane();

			if(JTreeTable.showTreeInHeader == true) {
    			this.moveTreeDisplay(false);
			}
    }
    
    
    	/**
	     * Convenience routine to move the tree column between the viewport and
	     * the row header
	     * 
     * @param addToHdr
     *            whether the caller wants us to add the column to the row header
     *            or viewport ('true' is the header)
	     */
	    private void moveTreeDisplay(boolean addToHdr) {
	    		JScrollPane scrollPane = this.getScrollPane();
	    		
	    		// Not the viewport's view, for instance the row header table itself, so nothing
	    		// moves and no further row header is created.
	    		if(scrollPane == null) {
	    			return;
	    		}
	    		
	    		// Moving back relies on the row header made by an earlier call with true.
	    		// addColumn appends, so the tree column returns as the last view column.
	    		if(addToHdr == false) {
    		// Remove the single column in the row header from that model and
				// put
    		// it into the main views model.
    		TableColumnModel hdrModel = rowHeader.getColumnModel();
    		TableColumn movingColumn = hdrModel.getColumn(0);

    		this.getColumnModel().addColumn(movingColumn);

	    			// From here on, setModel stops forwarding and new adapters get this table's
	    			// tree.
	    			rowHeader = null;
	    		} else {
	    			// The row header is built while the tree column is still in this table,
	    			// because createRowHeader and getTreeColumn look it up here.
	    			rowHeader = this.createRowHeader();
    		savedViewIdx = this.getTreeColumn();

    		// Remove the tree column from the main view
            TableColumn col = this.getColumnModel().getColumn(savedViewIdx);
            
    		this.removeColumn(col);

            // With auto resize off, the column keeps its own width, which sets the row header's
            // preferred size.
            rowHeader.setAutoResizeMode(JTreeTable.AUTO_RESIZE_OFF);
            
	    			scrollPane.setRowHeaderView(rowHeader);
	    			
	    			// Make matching JTableHeader for the tree
	    			JTableHeader tcHdr= rowHeader.getTableHeader();
	    			// The header holds a single column, so nothing can be reordered.
	    			tcHdr.setReorderingAllowed(false);
	    			// Its header goes into the corner above the row header, level with the main
	    			// column header.
	    			scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, tcHdr);
	    		}
    }
    
	    
	    /**
	     * Returns the enclosing scroll pane if this table is the view of its viewport.
	     * 
     * @return null if nothing was found
	     */
	    protected JScrollPane getScrollPane() {
	    		JScrollPane scrollPane = null;
        Container vport = this.getParent();

        if (vport instanceof JViewport) {
            Container respView = vport.getParent();

		        if (respView instanceof JScrollPane) {
            		scrollPane = (JScrollPane) respView;
                JViewport viewport = scrollPane.getViewport();
                
                // Only the viewport's view counts; a table in the row header viewport gets null.
                if ((viewport != null) && (viewport.getView() == this)) {
                    // no-op, all is good
                } else {
                    scrollPane = null;
		        }
		    }
        }
        
    		return scrollPane;
	    }    
	    
	    /**
     * Returns the default TreeTableModel to be used when constructing a JTreeTable.
     */
	    protected static TreeTableModel getDefaultTreeTableModel() {
        // A no-argument JTree comes with a sample model whose root is a TreeNode.
        JTree dummyTree = new JTree();
        TreeNode dummyRoot = (TreeNode) dummyTree.getModel().getRoot();
          
        return new SampleTreeTableModel(dummyRoot);
    }
    
	    /**
	     * Update the table UIs when the "Look and Feel" changes
     */
    public void updateUI() {
        // installColorsAndFont replaces only colors and font that are null or UI resources, using
        // the tree's values.
        super.updateUI();

        // Use the tree's default foreground and background colors in the
        // table.
        LookAndFeel.installColorsAndFont(this, "Tree.background", "Tree.foreground", "Tree.font");
    }

    	/* (non-Javadoc)
	     * Returns -1 for the editing row while the tree column is being
    	 * edited, so the UI never paints the editor there.
	     * 
     * @return an int representing the row being edited
	     */
	    public int getEditingRow() {
	    	// While the tree column is being edited, the UI sees no editing row, so no editor
	    	// component is painted over the tree.
	    	return (getColumnClass(editingColumn) == TreeTableModel.class) ? -1: editingRow;  
	    }
	    
	    /**
	     * Return the column that holds the TreeTableModel
	     * 
     * @return the view index of the tree column, or -1 if it is not shown
	     */
	    public int getTreeColumn() {
	    	// Gives -1 once the tree column has moved to the row header. Needs a
	    	// TreeTableModelAdapter as data model, since getTreeTableModel is null otherwise.
	    	return this.convertColumnIndexToView(this.getTreeTableModel().getTreeColumn());
	    }
	    
	    /* (non-Javadoc)
	     * Override the base class so the row height of the tree stays in sync
    	 * with the table.
    	 */
    public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);

		// tree is null until the tree renderer is installed, because JTable sets its row height
		// before creating renderers.
		JTree tree = this.getTree();

		// The inequality ends the two-way sync. Table 20 sets the tree to 20; the tree sees the
		// table already at 20 and stops.
		if((tree != null) && (tree.getRowHeight() != rowHeight)) {
			tree.setRowHeight(this.getRowHeight());
}
	    }

	    /**
	     * Returns the tree that is being shared between the model.
	     */
	    private JTree getTree() {
	    		return tree;
	    }
	    
    /**
	     * This is a factory method so that we can factor-out the setting of the tree.
	     */
    protected TreeTableCellRenderer createTreeTableCellRenderer() {
			// During construction this passes null, so the tree starts without a model.
			return new TreeTableCellRenderer(this.getTreeTableModel());
	    }
    
    
    static protected class SampleTreeTableModel extends DefaultTreeTableModel {
			/** Column names for our sample model. */
    	protected String[] cNames = {
    		"Favourites", "Children", "Type", "Bogus"
	    };

			/** Types for our sample model. */
        protected Class[] cTypes = {
            TreeTableModel.class, Integer.class, String.class, Boolean.class
        };
		    
			public SampleTreeTableModel(TreeNode root) {
			super(root);
		}

    	/**
	    	 * Returns the number of columns in this model.
	    	 */
    	public int getColumnCount() {
			return cNames.length;
	    }

		        /**
	     * Returns the name of the column at <code>column</code>.
	    	 */
    	public String getColumnName(int column) {
			return cNames[column];
	    }

	        /**
	     * Returns the type of the column appearing in view at column position
	     * <code>column</code>.
	    	 */
    	public Class getColumnClass(int column) {
			return cTypes[column];
	}

	    	/**
	    	 * Returns the value at <code>column</code>.
	    	 */
    	public Object getValueAt(Object node, int column) {
			TreeNode tNode = (TreeNode) node;

    		switch(column) {
	    		case 0:
				return super.getValueAt(node, column);
	    		case 1: // childrens count
	    			return new Integer(tNode.getChildCount());
			case 2: // Whether it is a leaf node or a directory
	    			return tNode.isLeaf() ? "Leaf": "Directory";
			case 3:
				// True for children at index 1, 4, 7 and so on, since (index + 2) % 3 == 0. The
				// root has no parent and gives false.
				return new Boolean(((tNode.getParent() != null) && ((tNode.getParent().getIndex(tNode) + 2) % 3 == 0)));
			}

			return null;
	}

    	    /**
	     * Only the tree column is passed on to super's implementation; other
    	     * columns are ignored.
	     */
    	public void setValueAt(Object value, Object node, int column) {
    	    // Values for columns other than 0 are dropped.
    	    switch(column) {
    	        case 0:
    	            super.setValueAt(value, node, column);
    	    }
    	}
	}
	
    /**
	     * The editor used to interact with trees.
	     */
	    static public class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor {
        		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int r, int c) {
            if (table instanceof JTreeTable) {
                // The shared tree is the editor component.
                return ((JTreeTable) table).getTree();
            } else {
                return null;
            }
        }
		        
		    	    /**
	    	     * Forwards mouse events to the tree; never starts editing.
	    	     */
		    public boolean isCellEditable(EventObject event) {
			if (event instanceof java.awt.event.MouseEvent){
				// The event source must be a JTreeTable.
				JTreeTable treeTable = (JTreeTable)event.getSource();

				int tCol= treeTable.getTreeColumn();
				
				// X is made relative to the tree column: with the column at x 120, a click at 150
				// reaches the tree at 30. Y stays as it is, since the tree spans the whole table
				// from y 0.
				if( tCol != -1) {
		            java.awt.event.MouseEvent me = (java.awt.event.MouseEvent)event;

			    	    // Translate the MouseEvent for the tree
		            java.awt.event.MouseEvent newME= new java.awt.event.MouseEvent(
			    	    	treeTable.getTree(),
    		        me.getID(),
			    	    	me.getWhen(),
			    	    	me.getModifiers(),
                      me.getX() - (int) treeTable.getCellRect(0, tCol, true).x,
			    	    	me.getY(),
			    	    	me.getClickCount(),
			    	    	me.isPopupTrigger());
				
					// false is returned afterwards in every case, so the table never starts
					// editing and the tree handles the click itself.
					treeTable.getTree().dispatchEvent(newME);
				}
		    	}
		    	    
		    	    // Stop click events from interacting with table.
	    	    return false;
		}

	    	    /**
	    	     * We have nothing to get.
	    	     */
    	    public Object getCellEditorValue() {
		        return null;
		}
	}
        
	/*
	 * Renders the tree column by painting a shared JTree, translated so that
	 * the row being rendered appears in the cell.
	 */
	static public class TreeTableCellRenderer extends JTree implements TableCellRenderer {
		/** Last table/tree row asked to renderer. */
		protected int visibleRow;
		/** The table from which we pick up rendering parameters */
		protected JTable table;
		
		public TreeTableCellRenderer(TreeModel model) {
			super(model);

			// A null selection model leaves the tree with an empty selection model. Highlighting
			// comes from isRowSelected, which reads the table.
			this.setSelectionModel(null);	// Rendering only
		}

		/**
		 * updateUI is overridden to set the colors of the Tree's renderer to
		 * match that of the table.
		 */
		public void updateUI() {
			super.updateUI();
			
			TreeCellRenderer tcr = this.getCellRenderer();
			
			if(tcr instanceof DefaultTreeCellRenderer) {
				DefaultTreeCellRenderer dtcr = ((DefaultTreeCellRenderer) tcr);
				// Uses table selection colors and no focus border, so the tree cell matches other
				// selected cells.
				dtcr.setBorderSelectionColor(null);
				dtcr.setTextSelectionColor(UIManager.getColor("Table.selectionForeground"));
				dtcr.setBackgroundSelectionColor(UIManager.getColor("Table.selectionBackground"));
			}
		}

		/**
		 * Sets the row height of the tree, and forwards the row height to the
		 * table.
		 */
		public void setRowHeight(int rowHeight) {
			// Zero or negative heights are ignored. The table check ends the sync with
			// JTable.setRowHeight.
			if(rowHeight > 0) {
				super.setRowHeight(rowHeight);
				
				if((this.table != null) && (this.table.getRowHeight() != rowHeight)) {
					this.table.setRowHeight(this.getRowHeight());
				}
			}
		}

		/**
		 * This is overridden to set the height to match that of the JTable.
		 */
		public void setBounds(int x, int y, int w, int h) {
			// The tree is placed at y 0 at the full table height so every row is laid out; paint
			// shifts the wanted row into the cell. table must be set first, which
			// getTableCellRendererComponent does.
			super.setBounds(x, 0, w, this.table.getHeight());
		}

		/**
		 * Subclassed to translate the graphics such that the last visible row
		 * will be drawn at 0,0.
		 */
		public void paint(Graphics g) {
			// Row 3 at height 20 shifts the tree up by 60, so row 3 lands at the cell's top.
			g.translate(0, -this.visibleRow * this.getRowHeight());
			super.paint(g);
		}

		/**
		 * TreeCellRenderer method. Overridden to determine the visible row.
		 * This can NOT be used to alter the selection. This method should not
		 * be called outside of TreeTable.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
													boolean hasFocus, int row, int column) {
			if(isSelected) {
				this.setBackground(table.getSelectionBackground());
			} else {
				this.setBackground(table.getBackground());
			}
			
			// Recorded for paint and setBounds, which run after this call.
			this.visibleRow = row;
			this.table = table;
			
			return this;
		}
		
		/**
		 * Called by the renderer. A subclass might want to override this method to determine the result based on data in the tree model or the node
		 * itself.
		 */
		public boolean isRowSelected(int row) {
			if(table instanceof JTreeTable) {
				// Asks about the tree column of the last rendering table; other tables show
				// nothing selected.
				return table.isCellSelected(row, ((JTreeTable) this.table).getTreeColumn());
			} else {
				return false;
			}
		}
	}


}
