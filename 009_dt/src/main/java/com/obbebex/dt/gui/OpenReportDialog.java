/*
 * Shows a modal dialog for picking two paths. The reference path comes from an editable combo box
 * of recent reference/comparison pairs, and the comparison path from a text field; each can be
 * typed, browsed or dropped. Choosing a recent pair fills the comparison field from that pair. OK,
 * or Enter in either field, runs handleOkButton, which checks both paths, writes the first three
 * combo entries back as the recent-files string and hides the dialog. Callers invoke execute(),
 * which blocks until the dialog is hidden and returns whether OK succeeded, then read getPath1 and
 * getPath2.
 */
package com.obbebex.dt.gui;

import com.obbebex.dt.main.DiffTool;
import com.obbebex.dt.models.PathDataComboBoxModel;
import com.obbebex.dt.utils.CompUt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * A dialog for entering/selecting reference and comparison files or directories.
 * The dialog offers a ComboBox for the reference file and a related textfield for the comparison file. The ComboBox offers some more functionality:
 * The user can select one of the three last entered reference-comparison pairs. When selecting one, its comparison path is put into the textfield.
 * New entries are inserted at the top; only the first three entries are stored as recent files.
 */
public class OpenReportDialog extends JDialog implements DropTargetListener {
	private static final long serialVersionUID = 2735523542919041715L;
	
	/**
	 * Sets three things: the number of popup rows shown, the number of pairs parsed from the
	 * recent-files string and the number of combo entries written back.
	 */
	private final int MAX_RECENT = 3; // how many recent entries for reference/comparison pairs
	
    /**
     * Trimmed reference and comparison paths, set by handleOkButton before its checks run. After a
     * rejected OK they still hold the rejected values.
     */
    private String sPath1 = null;
    private String sPath2 = null;
    
    /**
     * Optional paths passed to the constructor. When non-null they replace the first recent pair
     * as the initial contents of the combo editor and the comparison field.
     */
    private String sArgReference = null;
    private String sArgCompare = null;
	
    private JFrame fOwner;
    
    private DiffFileChooser chooser = null;
    
    private JTextField textfield2 = new JTextField();
    private JComboBox cbFile1;
    /**
     * Cancel sets this to false, and only the last step of a fully checked OK sets it to true;
     * execute returns it.
     */
    private boolean bResult;
    private JButton buttonOK;
    
    /**
     * Kept in a field so the reference browse handler can detach it while inserting the chosen
     * path.
     */
    private ActionListener alForCb;
    private KeyAdapter klForTextFields;
    

    public OpenReportDialog(JFrame fOwner) {
        this(fOwner, null, null);
    }
    
    public OpenReportDialog(JFrame fOwner, String sArgReference, String sArgCompare) {			
        super(fOwner);
        this.fOwner = fOwner;
        
        // Must be stored before initTextComponents runs, because that method reads both to choose
        // the initial editor and field contents.
        this.sArgReference = sArgReference;
        this.sArgCompare = sArgCompare;
        
        setLayout(new BorderLayout());
        setTitle("Select Files/Directories");
        // Modality makes setVisible(true) in execute block until OK or Cancel hides the dialog.
        setModal(true);
        setResizable(false);

        JLabel label1 = new JLabel("       Reference:");
        JLabel label2 = new JLabel("       Comparison:");
        
        initTextComponents();

        JButton btnBrowse1 = new JButton("...");
        btnBrowse1.setToolTipText("Browse for Reference File/Directory");
        
        //Action listener for Button File 1
        btnBrowse1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chooser = new DiffFileChooser();
                
                // An editor text of a single space counts as blank here, so the chooser starts in
                // the directory DiffTool last remembered.
                if(cbFile1.getEditor().getItem().toString().equalsIgnoreCase(" ")) {
                    chooser.setSelectedFile(DiffTool.getSelectedDir());
                } else {                    
                    chooser.setSelectedFile( cbFile1.getEditor().getItem().toString() );                
                }
                
                chooser.setDialogTitle("Reference File/Directory:");
                
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                //call open dialog
        		if (chooser.showOpenDialog(DiffTool.getMainControl().getMainFrame()) == JFileChooser.APPROVE_OPTION) {
        			// Detached during the insertion so that any action event it fires does not
        			// reach alForCb. That listener would otherwise reorder entries or overwrite
        			// the comparison field. It is reattached afterwards.
        			cbFile1.removeActionListener(alForCb);
        			
        			// Goes through the overridden getSelectedFile, so a typed name that does not
        			// exist yields its parent directory.
        			addToCb(cbFile1, chooser.getSelectedFile().getAbsolutePath());
                    
                    cbFile1.addActionListener(alForCb);
        		}
            }
        });

        JButton btnBrowse2 = new JButton("...");
        btnBrowse2.setToolTipText("Browse for Comparison File/Directory");
        
        //Action listener for Button File 2
        btnBrowse2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chooser = new DiffFileChooser();
                
                // Unlike the reference browser, the chosen path goes straight into the field, and
                // the remembered directory is not updated.
                if(textfield2.getText().equalsIgnoreCase(" ")) {
                    chooser.setSelectedFile(DiffTool.getSelectedDir());
                } else {
                    chooser.setSelectedFile( textfield2.getText() );
                }
                chooser.setDialogTitle("Comparison File/Directory:");
                if (chooser.showOpenDialog(DiffTool.getMainControl().getMainFrame()) == JFileChooser.APPROVE_OPTION) {
        			textfield2.setText(chooser.getSelectedFile().getPath());
        		}
            }
        });


        buttonOK = new JButton("OK");
        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	handleOkButton();
            }
        });

        JButton buttonCancel = new JButton("Cancel");
        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bResult = false;
                setVisible(false);
            }
        });

        JPanel p = new JPanel(new BorderLayout());
        JPanel p1 = new JPanel(new BorderLayout());
        JPanel p2 = new JPanel();
        p2.add(cbFile1);
        p2.add(btnBrowse1);
        p1.add(label1, BorderLayout.NORTH);
        p1.add(p2, BorderLayout.SOUTH);
        
        JPanel p3 = new JPanel(new BorderLayout());
        JPanel p4 = new JPanel();
        p4.add(textfield2);
        p4.add(btnBrowse2);
        p3.add(label2, BorderLayout.NORTH);
        p3.add(p4, BorderLayout.SOUTH);

        
        JPanel pButton = new JPanel();
        pButton.add(buttonOK);
        pButton.add(buttonCancel);
        p.add(p1, BorderLayout.NORTH);
        p.add(p3, BorderLayout.SOUTH);
        
        getContentPane().add(p, BorderLayout.NORTH);
        getContentPane().add(pButton, BorderLayout.SOUTH);
        
        CompUt.sizeComponent(textfield2, new Dimension(300, 20), true);
        CompUt.sizeComponent(cbFile1, new Dimension(300, 20), true);
        CompUt.sizeComponent(buttonOK, new Dimension(70, 25), true);
        CompUt.sizeComponent(buttonCancel, new Dimension(70, 25), true);

        setSize(400, 160);

        setLocationRelativeTo(fOwner);
        
		// drag & drop functionality
		new DropTarget(cbFile1.getEditor().getEditorComponent(), this);
		new DropTarget(textfield2, this);
    }
    
    private void initTextComponents() {
        // The model starts with exactly the MAX_RECENT pairs parsed from the stored recent-files
        // string.
        PathDataComboBoxModel data = new PathDataComboBoxModel( fillComboBoxContent() );
        
        cbFile1 = new JComboBox(data);
        // The list shows each entry through its toString, which is the reference path. The tooltip
        // shows both paths, except for an entry whose two paths are each a single space.
        cbFile1.setRenderer( new DefaultListCellRenderer() {
		 	private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		 		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		 		
                if ( ((PathPair) value).getPath1().equalsIgnoreCase(" ") && ((PathPair) value).getPath2().equalsIgnoreCase(" ") )
                {
                    this.setToolTipText( null );
                }
                else
                {
                    this.setToolTipText( ((PathPair) value).getPath1() + "  <-->  " + ((PathPair) value).getPath2());
                }
                return this;
		 	}
		 });
        
        // Editable so a reference path can be typed; typed text reaches the editor as a String
        // rather than a PathPair.
        cbFile1.setEditable(true);
        cbFile1.setMaximumRowCount(MAX_RECENT);
        
        // A reference argument goes into the editor as a plain String. Otherwise the first recent
        // pair is placed there as a PathPair object, which handleOkButton handles on a separate
        // branch.
        if ( sArgReference != null ) {        
            // add reference to editor of cb                
            cbFile1.getEditor().setItem( sArgReference );
		} else {
			cbFile1.getEditor().setItem( (PathPair)data.getElementAt(0) );
        }
        
        // A given comparison argument is used first. A reference argument without a comparison
        // leaves the field empty instead of taking the first recent pair's comparison path.
        // Otherwise that pair's comparison path is shown.
        if ( sArgCompare != null ) {            
            // add given comparison to textfield2
            textfield2.setText( sArgCompare );
		} else if(sArgReference != null)  {
			textfield2.setText("");
		} else {
			textfield2.setText( ((PathPair)data.getElementAt(0)).getPath2() );
		}
		
        //if user chooses another item in combobox -> change content of the file2 text field
        alForCb = new ActionListener() { 
        	public void actionPerformed(ActionEvent e) {
                // Index -1 means the editor holds text that matches no entry, so the comparison
                // field is left alone.
                if ( cbFile1.getSelectedIndex() == -1 ) {
                    return;
                }
                // An entry whose reference path is empty or a single space clears the comparison
                // field. For any other entry, the selected item is read again after the swap to
                // supply the comparison path.
                if ( !((PathPair)cbFile1.getSelectedItem()).getPath1().equalsIgnoreCase("") && !((PathPair)cbFile1.getSelectedItem()).getPath1().equalsIgnoreCase(" ") ) {
                    ((PathDataComboBoxModel)cbFile1.getModel()).swapItems(cbFile1.getSelectedIndex(), 0);   // move selected entry to top of combobox
                    textfield2.setText( ((PathPair)cbFile1.getSelectedItem()).getPath2() );                    
                } else {
                	textfield2.setText("");
                }
            }
        };
        
        //confirm by pressing enter in reference or comparison file
        klForTextFields = new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                	handleOkButton();
                }
            }
        };
        
        cbFile1.addActionListener(alForCb);
        // Listening on the editor component rather than the combo itself catches Enter while a
        // reference path is being typed.
        cbFile1.getEditor().getEditorComponent().addKeyListener(klForTextFields);
        textfield2.addKeyListener(klForTextFields);
    }
    
    private void addToCb(JComboBox cb, String path) {
    	// Inserts a pair with no comparison path at index 0 and shows the path in the editor as a
    	// String, so OK resolves it through getMatchingPair. The parent directory becomes the next
    	// browse start; with "/" as separator, /data/run/ref.xml remembers /data/run.
    	cb.insertItemAt(new PathPair(path, null), 0);
    	cb.getEditor().setItem(path);
        DiffTool.setSelectedDir(cutLastDir(path));
    }
    
    //get the PathPair whose reference path matches, or insert a new one at the top of the combobox
    private PathPair getMatchingPair(String newPath1) {
        PathPair match;
        // Linear search with an exact, case-sensitive comparison of reference paths; the first
        // match wins. Without a match, a new pair goes to index 0. This happens before
        // handleOkButton checks anything, so a rejected OK still leaves the new entry in the
        // combo.
        for (int cbIndex = 0; cbIndex < cbFile1.getItemCount(); cbIndex++) { 
            if ( ((PathPair)cbFile1.getItemAt(cbIndex)).getPath1().equals(newPath1) )
                return ((PathPair)cbFile1.getItemAt(cbIndex));
        }
        match = new PathPair(newPath1, null);
        cbFile1.insertItemAt(match, 0);
        return match;
    }
    
    private PathPair[] fillComboBoxContent() {
    	PathPair[] array = new PathPair[MAX_RECENT];
    	//the actual string for the recent files has the format 'path11, path12, path21, path22, path31, path32'
    	String[] pathParts = DiffTool.getRecentFiles().split(",");
        array[0] = new PathPair(pathParts[0], pathParts[1]);
        array[1] = new PathPair(pathParts[2], pathParts[3]);
        array[2] = new PathPair(pathParts[4], pathParts[5]);
        
        return array;
    }
    
    //store new content of cb in prefs
    private void storeCbContents() {
    	String newList = new String();
        // Writes only the first MAX_RECENT entries, so lower entries are dropped from storage.
        // Each value is followed by a comma, e.g. a,b,c,d,e,f, and split(",") discards the
        // trailing empty part when the string is read back. A null comparison path is written as
        // the text null by string concatenation.
        for (int i = 0; i < MAX_RECENT; i++)
            newList += ( ((PathPair)cbFile1.getItemAt(i)).getPath1() + "," + ((PathPair)cbFile1.getItemAt(i)).getPath2() + ",");
        DiffTool.setRecentFiles(newList);
    }
    
    //cut the last element after the last separator to get its parent path
    private String cutLastDir(String absPath) {
    	// A path without a separator makes lastIndexOf return -1 and substring throws.
    	return absPath.substring(0, absPath.lastIndexOf(java.io.File.separator));
    }
    
    /**
     * Blocks because the dialog is modal. Closing the window from its frame leaves bResult at its
     * last value, which is false for a fresh dialog.
     */
    public boolean execute() {
        setVisible(true);
        return bResult;
    }

    /**
     * Both getters return the paths as checked and are valid only after OK was accepted; before that the
     * fields are null.
     */
    public String getPath1() {
        return sPath1;
    }

    public String getPath2() {
        return sPath2;
    }
    
    public void handleOkButton() {
    	PathPair enteredPair;
    	// The editor item is either a String (typed, browsed or dropped text) or a PathPair (the
    	// initial or a chosen entry); anything else, including null, makes OK do nothing.
    	Object obj = cbFile1.getEditor().getItem();	// candidate for the new recent-files-combobox

	    if(obj instanceof String) {
	    	enteredPair = getMatchingPair(((String)obj));
	    } else if(obj instanceof PathPair) {
	    	enteredPair = (PathPair)obj;
	    } else {
	    	return;
	    }
	    
	    // The checks run in this order: both paths non-blank, not identical, reference exists,
	    // comparison exists. Each failure shows a message and returns, leaving the dialog open and
	    // bResult unchanged.
	    sPath1 = enteredPair.getPath1();
	    sPath2 = textfield2.getText();
	    sPath1 = sPath1.trim();
	    sPath2 = sPath2.trim();
	    
	    if ( sPath1.equals("") || sPath2.equals("") )
        {
            JOptionPane.showMessageDialog(fOwner, "Please enter both paths!", "Error", JOptionPane.ERROR_MESSAGE);
			return;
        } 
        
        // Compares trimmed text case-sensitively, so /a and "/a " count as equal, while two
        // different spellings of the same file do not.
        if ( sPath1.equals(sPath2) )
        {
            JOptionPane.showMessageDialog(fOwner, "The paths must not be equal!", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
	    
	    // Only a pair without a comparison path takes the field's untrimmed text, and it does so
	    // before the existence checks. An existing pair keeps its stored comparison path, so
	    // storeCbContents saves that path even if the field was edited.
	    if (enteredPair.getPath2() == null || enteredPair.getPath2().equalsIgnoreCase(""))
	    	enteredPair.setPath2( textfield2.getText() );	//if relational pair will be set later
	

       if (new File(sPath1).exists() == false) {      
            JOptionPane.showMessageDialog(fOwner, "The reference file does not exist!", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (new File(sPath2).exists() == false) {
            JOptionPane.showMessageDialog(fOwner, "The comparison file does not exist!", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Reached only after both paths pass every check, so rejected input never reaches the
        // stored recent-files string.
        storeCbContents();
        
        bResult = true;
        setVisible(false);
    }
    
	public void dragEnter(DropTargetDragEvent e) {
		e.acceptDrag(DnDConstants.ACTION_COPY);
	}

	public void dragExit(DropTargetEvent e) {/*do nothing*/}

	public void dragOver(DropTargetDragEvent e) {/*do nothing*/}

	/**
	 * Only the first dropped file is used, and data without a file list is ignored. The finally
	 * block reports the drop as complete in every case, even after an exception.
	 */
	public void drop(DropTargetDropEvent e) {
        try {
            Transferable tr = e.getTransferable();
            if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                e.acceptDrop(DnDConstants.ACTION_COPY);
                List fileList = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);
                DropTarget dt = (DropTarget)e.getSource();
                if (dt.getComponent().equals(cbFile1.getEditor().getEditorComponent()))
                {
                	// Set as a String, so OK resolves the dropped reference through
                	// getMatchingPair.
                	cbFile1.getEditor().setItem(fileList.get(0).toString());
                }
                else
                {
                	textfield2.setText(fileList.get(0).toString());
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            e.dropComplete(true);
        }
	}

	public void dropActionChanged(DropTargetDragEvent e) {/*do nothing*/}
	
	/**
	 * Limits browsing to directories and files whose names end in .xml, ignoring case, with no
	 * all-files option.
	 */
	class DiffFileChooser extends JFileChooser {
		private static final long serialVersionUID = 1L;

		DiffFileChooser() {
			super();
			
			setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					
			setFileFilter(new FileFilter() {		 
				public boolean accept(File f) {
					 if (f.isDirectory() || f.getName().toLowerCase().endsWith(".xml")) {
						 return true;
					 }
					 return false;
				}
					 
				public String getDescription() {
					return new String("Directories, XML Files");
				}
			});

			setAcceptAllFileFilterUsed(false);
		}
		
		public void setSelectedFile(String file) {
			setSelectedFile(new File(file));
		}
		
		/**
		 * Returns the parent directory when the chosen file does not exist; with "/" as separator,
		 * a typed /data/run/new.xml becomes /data/run. Null and existing files pass through
		 * unchanged.
		 */
		public File getSelectedFile() {
			File dir = null;
			File f = super.getSelectedFile();		
			
			if(f != null && !f.exists()) {
				dir = new File(OpenReportDialog.this.cutLastDir(f.getAbsolutePath()));
			} else {
				dir = f;
			}
			
			return dir;
		}
	}
	
	//class for each entry to store and hold reference and comparison file
	class PathPair {
	    private String sPath1;
	    private String sPath2;
	    
	    public PathPair() {
	        sPath1 = "";
	        sPath2 = "";
	    }
	    
	    public PathPair(String path1, String path2) {
	        this.sPath1 = path1;
	        this.sPath2 = path2;
	    }
	    
	    /**
	     * The combo list renders entries through this, so only the reference path is visible
	     * there.
	     */
	    public String toString() {
	        return sPath1;
	    }
	    
	    public String getPath1() {
	        return sPath1;
	    }
	    
	    public String getPath2() {
	        return sPath2;
	    }
	    
	    public void setPath1(String path1) {
	        this.sPath1 = path1;
	    }
	    
	    public void setPath2(String path2) {
	        this.sPath2 = path2;
	    }
	    
	    /**
	     * True only when both paths are null or empty; a path of a single space counts as
	     * non-empty.
	     */
	    public boolean isEmpty() {
	    	if ( sPath1 == null || "".equals(sPath1) )
	    		if ( sPath2 == null || "".equals(sPath2) )
	    			return true;
	    	return false;
	    }
	}
	
}
