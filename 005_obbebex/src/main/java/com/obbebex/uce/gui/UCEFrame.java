/*
 * Main window of the usercode editor, held as one instance created when the class loads.
 * createDocument builds the UsercodeDocument and then runs setup, which creates the splitter, tool
 * bar, status bar and menu bar. Until createDocument has run, getUsercodeDocument, getStatusBar
 * and getSplitter return null. Window position, size and the splitter divider are read from the
 * "Frame" preferences node during setup. They are written back to that node when the user confirms
 * closing, after which the process exits.
 */
package com.obbebex.uce.gui;

import com.obbebex.uce.model.UsercodeDocument;
import com.obbebex.uce.tree.PrologEpilogNode;
import com.obbebex.uce.tree.UCETreeNode;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 This <code>UCEFrame</code> class represents the main <code>JFrame</code> of the editor.
 */
public class UCEFrame extends JFrame
{

	// =======================================================================
	// variables
	// =======================================================================

	private static UsercodeDocument fDocument;
	/**
	 * Built by the private constructor, which creates no components; setup fills them in later.
	 */
	public  static final UCEFrame THIS = new UCEFrame();

	UCESplitter       fSplitter;
	UCEToolBar        fToolBar;
	private static UCEStatusBar fStatusBar;
	UCEMenuBar        fMenuBar;

	String            fPDBFile;


	// =======================================================================
	// methods
	// =======================================================================

	/**
	 Private constructor does nothing.
	 */
	private UCEFrame()
	{
	}  // UCEFrame


	/**
	 Creates the document and sets up the frame.
	 */
	public final static void createDocument(
			 String moduleName, String testObjectName,
			 String pdbFile,
			 String scriptLanguage,
			 int scriptViewLength, int usercodeViewLength)
	{
		fDocument = new UsercodeDocument(moduleName, testObjectName,
			 		pdbFile, scriptLanguage);

		THIS.setup();
	}  // createDocument


	public static UsercodeDocument getUsercodeDocument()
	{
		return fDocument;
	}  // getUsercodeDocument


	public static UCEStatusBar getStatusBar()
	{
		return fStatusBar;
	}  // getStatusBar


	/**
	 * The splitter's save runs before the document's own save, and only the document's result is
	 * returned; UCEDialog treats false as a cancelled close.
	 */
	public static boolean save()
	{
		THIS.fSplitter.save();
		return fDocument.save();
	}  // save


	public static UCESplitter getSplitter()
	{
		return THIS.fSplitter;
	}  // getSplitter


	private void setup()
	{
		// The script language is set on PrologEpilogNode before any of the panes below are
		// constructed.
		PrologEpilogNode.setScriptLanguage(fDocument.getScriptLanguage());

		fSplitter = new UCESplitter(fDocument);
		fToolBar = new UCEToolBar(fDocument);
        fStatusBar = new UCEStatusBar();
		fMenuBar = new UCEMenuBar();

		setTitle(
		    "Usercode Editor" +
	      " [" + fDocument.getModuleName() + ":" + fDocument.getTestObjectName() + "]");
		setIconImage((new ImageIcon(ClassLoader.getSystemResource("pictures/usercode-editor.png"))).getImage());

		getContentPane().add(fSplitter, java.awt.BorderLayout.CENTER);
		getContentPane().add(fToolBar, java.awt.BorderLayout.NORTH);
        getContentPane().add(fStatusBar, java.awt.BorderLayout.SOUTH);

		setJMenuBar(fMenuBar);

		addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent evt)
			{
				// minimum frame size
				//
				final int MIN_WIDTH  = 520;
				final int MIN_HEIGHT = 400;

				int width = getWidth();
				int height = getHeight();

				// Example: a resize to 400x500 calls setSize(520, 500) and recenters the divider;
				// the resize event that follows passes this check, so it does not repeat.
				if (width < MIN_WIDTH || height < MIN_HEIGHT)
				{
					setSize((width < MIN_WIDTH) ? MIN_WIDTH : width,
							(height < MIN_HEIGHT) ? MIN_HEIGHT : height);

					// center the JSplitPane
					//
					(getSplitter()).setDividerLocation(0.5);
				}
			}
		});

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent evt)
			{
				// Returning leaves the frame open; this works because the default close operation
				// is DO_NOTHING_ON_CLOSE.
				if (JOptionPane.CANCEL_OPTION == UCEDialog.confirmClose())
				{
					return;
				}

				Preferences prefs = UCEApplication.getPreferences().node("Frame");

				prefs.putInt("x", getLocation().x);
				prefs.putInt("y", getLocation().y);
				prefs.putInt("w", getSize().width);
				prefs.putInt("h", getSize().height);
				prefs.putInt("dividerLocation", fSplitter.getDividerLocation());

				THIS.dispose();
				System.exit(0);
			}
		});

		// Defaults apply when a key is missing, for example on first run: 800x600 at (10, 10) with
		// the divider at 275 pixels.
		Preferences prefs = UCEApplication.getPreferences().node("Frame");
        
		int x = prefs.getInt("x", 10);
		int y = prefs.getInt("y", 10);
		int w = prefs.getInt("w", 800);
		int h = prefs.getInt("h", 600);
		int dividerLocation = prefs.getInt("dividerLocation", 275);

		validate();

		setBounds(x, y, w, h);

        
        
		fSplitter.setDividerLocation(dividerLocation);

		// Select the root node in tree
		//
		UCETree.THIS.selectNode(UCETree.THIS.getNode(null, null, UCETreeNode.TESTOBJECT_NODE_CLASS), false);

		UCEAction.startEnabler();

        // modify the defualt window closing behavior
        //
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}  // setup


    /**
     Ensures that the frame is de-maximized.
     */
    public static void deMaximize()
    {
    	// MAXIMIZED_BOTH equals MAXIMIZED_HORIZ | MAXIMIZED_VERT, so only the maximize bits are
    	// cleared: ICONIFIED | MAXIMIZED_BOTH becomes ICONIFIED.
    	THIS.setExtendedState(THIS.getExtendedState() & ~(JFrame.MAXIMIZED_BOTH | JFrame.MAXIMIZED_HORIZ | JFrame.MAXIMIZED_VERT));
    }


}  // UCEFrame
