/*
 * Starts the editor. main reads the command-line options. The -initialize, -reinitialize,
 * -user-initialize and -user-merge options, and -system-merge given exactly four files, each run
 * one configuration step and then exit. The -file option may also exit with status 0 when the file
 * section has neither errors nor warnings. In every other case startup continues: main shows a
 * splash screen, brings the user configuration up to date, builds the main frame and shows it
 * through the constructor. The frame, splash screen and progress window live in static fields, so
 * the frame accessors return null until the frame exists. showError is the shared fatal path and
 * always exits with -1.
 */
package com.obbebex.ee.gui;

import com.obbebex.ee.environment.Configuration;
import com.obbebex.ee.environment.ConfigurationFile;
import com.obbebex.ee.property.PropertyObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

public class EEApplication {

	/**
	 * A single user-level preferences node, shared by the whole application through
	 * getPreferences.
	 */
	private static final java.util.prefs.Preferences fPreferences = java.util.prefs.Preferences.userRoot().node( "Obbebex/Tessy/Environment-Editor" );
	private static EEFrame fFrame;
	private static EESplashScreen fSplashScreen;
	private static InitializeUserDialog fUserInitDialog;
	/**
	 * Set by -force-visible or by a write-protected -file target; either one stops
	 * configurationFileInitialize from exiting before the GUI starts.
	 */
	private static boolean fForcedVisible = false;
	/**
	 * Non-null only when the -file configuration cannot be written.
	 */
	private static String fErrorMessage = null;

	public static EETree getTree() {
		return fFrame != null ? fFrame.getTree() : null;
	}

	public static boolean getForcedVisble()	{ return fForcedVisible; }
	
	public static String getErrorMessage()	{ return fErrorMessage; }
	
	public static EESplashScreen getSplashScreen() {
		return fSplashScreen;
	}
	
	public static EEAttributePane getTable() {
		return fFrame != null ? fFrame.getTable() : null;
	}
	
	public static EEFrame getFrame() {
		return fFrame;
	}
	
	public static EEToolBar getToolBar() {
		return fFrame != null ? fFrame.getToolBar() : null;
	}

	public static EEMenuBar getMenuBar() {
		return fFrame != null ? fFrame.getEEMenuBar() : null;
	}
	
	public static EEStatusBar getStatusBar() {
		return fFrame != null ? fFrame.getStatusBar() : null;
	}	

	/**
	 * Dereferences the splash screen directly, so it may only be called after main has created it.
	 */
	public static void thanks() {
		fSplashScreen.thanks();
	}
	
	/**
	 * Only shows the frame, so main must assign fFrame before constructing this.
	 */
	EEApplication() {
		fFrame.setVisible( true );
	}
	
	public static java.util.prefs.Preferences getPreferences() {
		return fPreferences;
	}
	
	/**
	 * If the user INI file is missing, the code merges when a user system configuration exists and
	 * the version changed, and otherwise runs a full user initialisation. If the INI file is older
	 * than the system XML file, it merges under the same test, and otherwise only rewrites the INI
	 * file. For example, an INI modified at time 100 against an XML file at time 200 takes the
	 * second branch. An INI file as new as the XML file leaves everything untouched.
	 */
	private static void checkUserConfiguration() {
		File userINIFile = com.obbebex.tessy.library.Configurations.getUserConfigurationINIFile();
		File xmlFile = com.obbebex.tessy.library.Configurations.getSystemConfigurationXMLFile( false, false );
		
		if( userINIFile.exists() == false ) {
			if( com.obbebex.tessy.library.Configurations.haveUserSystemConfiguration( true ) &&
		    	com.obbebex.tessy.library.Configurations.versionChanged() ) {
				userMerge();
		    }
			else {
				userInitialize();
			}
		}
		else if( userINIFile.lastModified() < xmlFile.lastModified() ) {
			if( com.obbebex.tessy.library.Configurations.haveUserSystemConfiguration( false ) &&
				com.obbebex.tessy.library.Configurations.versionChanged() ) {
				userMerge();
			}	
			else {
				createUserINIFile();
			}
		}
	}
	
	private static void createUserINIFile() {
		try {
			Configuration.getSharedInstance().writeUserINIFile();
		}
		catch( Exception e ) {
			showError( "Error loading configuration.\n" + e.getMessage() );
		}
	}
	
	/**
	 * The shared configuration is built and saved only when systemInitialize reports false. Any
	 * exception raised while doing so is fatal.
	 */
	private static void initialize( boolean force )	{
		if( !ConfigurationFile.systemInitialize( force ) ) {
			try	{
				Configuration configuration = Configuration.getSharedInstance();
				configuration.initialize();
				configuration.save();
			}
			catch( Exception e ) {
				showError( "Error loading configuration.\n" + e.getMessage() );
			}
		}
	}

	
	private static void userInitialize() {
		// Runs before the INI file is written, so the INI file reflects the initialised
		// configuration.
		ConfigurationFile.userInitialize();
		createUserINIFile();
	}
	
	private static void userMerge() {
		ConfigurationFile.userMerge( false );		
		createUserINIFile();
	}
	
	private static void configurationFileInitialize( String fileName, String projectRoot, boolean forced ) {
		
		// projectRoot is null unless -project-root was given. The state read below is a bit set of
		// flags for the FILE section's environments.
		Configuration configuration = Configuration.getSharedInstance( fileName, projectRoot );
		configuration.writeConfigurationINIFile();
		long state = configuration.getEnvironments( Configuration.Section.FILE ).getState();
		
		if( forced ) {
			fForcedVisible = true;
		}
		// quit unless the file section's state has one of these two flags set
		else if( ( state & PropertyObject.PROPERTY_STATE_CHILD_ERROR ) == 0L &&
			     ( state & PropertyObject.PROPERTY_STATE_CHILD_WARNING ) == 0L ) {
			// For example, a state of 0L has neither flag set, so the program ends here with
			// status 0 and shows no window.
			System.exit(0);
		}
	}
	
	/**
	 * Prints the accepted forms and exits with -1. It is reached only for an unrecognised first
	 * argument.
	 */
	private static void usage() {		
		System.out.println( "usage: ee\n" );
		System.out.println( "       ee -file <config-file> [-project-root <directory>] [-force-visible]\n" );
		System.out.println( "       ee -initialize\n" );
		System.out.println( "       ee -reinitialize\n" );
		System.out.println( "       ee -user-initialize\n" );
		System.out.println( "       ee -user-merge\n" );
		System.out.println( "       ee -system-merge <system-config-file> <system-default-config-file> <prior-system-config-file> <prior-system-default-config-file>\n" );
		System.exit( -1 );
	}
	
	public static void main( java.lang.String[] args ) {
		
		try {
			// A failure here is only printed, and startup continues with the default look and
			// feel.
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		
		if( args.length > 0 )
		{
			if( args[0].equals( "-file" ) ) {

				String configurationFileName = null;
				String projectRoot = null;
				boolean forced = false;
				
				// Two or three arguments give the form -file name [-force-visible], and any other
				// third word is ignored. Four or more arguments need args[2] to be -project-root,
				// and a fifth word may be -force-visible. Four or more arguments without
				// -project-root leave the name null, which leads to the error exit below.
				if( args.length >= 2 && args.length < 4 ) {
					configurationFileName = args[1];
					if( args.length == 3 ) {
						if( args[2].equals( "-force-visible" ) ) {
							forced = true;
						}
					}
				}
				else if( args.length >= 4 && args[2].equals( "-project-root" ) ) {
					configurationFileName = args[1];
					projectRoot = args[3];
					if( args.length == 5 ) {
						if( args[4].equals( "-force-visible" ) ) {
							forced = true;
						}
					}
				}
								
				if( configurationFileName == null ) {
					// fFrame is still null at this point, so the message box has no owner frame.
					JOptionPane.showMessageDialog( fFrame, "Missing filename argument for '-file' option.", "Environment Editor: Error", JOptionPane.ERROR_MESSAGE );
					System.exit( -1 );
				}
				
				if( !new File( configurationFileName ).exists() ) {
					JOptionPane.showMessageDialog( fFrame, "Configuration file '" + configurationFileName + "' not found.", "Environment Editor: Error", JOptionPane.ERROR_MESSAGE );
					System.exit( -1 );
				}

				// Forcing visibility here makes the GUI open so the user sees the write-protection
				// message instead of a silent exit.
				if( com.obbebex.tessy.library.FileUtilities.canWrite( configurationFileName ) == false	) {
					fErrorMessage = "Configuration File '" + configurationFileName + "' is write protected. Changed within the File Section cannot be stored.";
					forced = true;
				}
				
				configurationFileInitialize( configurationFileName, projectRoot, forced );
				
			}
			else if( args[0].equals( "-initialize" ) ) {
				initialize( false );
				System.exit( 0 );		
			}
			else if( args[0].equals( "-reinitialize" ) ) {
				initialize( true );
				System.exit( 0 );		
			}
			else if( args[0].equals( "-user-initialize" ) ) {
				// This progress window is closed only by showError; on success the exit that
				// follows ends it.
				fUserInitDialog = new InitializeUserDialog( "Please wait while Tessy initializes your User Configuration ..." );
				userInitialize();
				System.exit( 0 );		
			}
			else if( args[0].equals( "-user-merge" ) ) {
				fUserInitDialog = new InitializeUserDialog( "Please wait while Tessy merges your User Configuration ..." );
				userMerge();
				System.exit( 0 );		
			}
			else if( args[0].equals( "-system-merge" ) ) {
				// With any other argument count nothing is merged, and startup falls through to
				// the GUI below.
				if( args.length == 5 ) {
					ConfigurationFile.systemMerge( 
						new File( args[1] ), 
						new File( args[2] ),
						new File( args[3] ),
						new File( args[4] ) );
					System.exit(0);
				}
				
			}
			else if( args.length == 2 && args[0].equals( "-project-root" ) ) {
				Configuration.getSharedInstance().setProjectRoot( new File( args[1] ) );				
			}
			else {
				usage();
			}
		}
		
		try 
		{
			fSplashScreen = new EESplashScreen( 2000L );		
			// The user configuration is checked while the splash screen is up and before the frame
			// is constructed.
			checkUserConfiguration();
			fFrame = new EEFrame();

			new EEApplication();
		}
		catch( Exception e ) {
			showError( "Error loading configuration.\n" + e.getMessage() );
		}
	}
	
	/**
	 * The splash screen and the always-on-top progress window are closed first so they do not stay
	 * over the error message. The method never returns, because it exits with -1.
	 */
	private static void showError( String msg )	{
		if( fSplashScreen != null )	{
			fSplashScreen.thanks();
		}
		if( fUserInitDialog != null )	{
			fUserInitDialog.dispose();
		}
		JOptionPane.showMessageDialog( fFrame, msg, "Environment Editor: Fatal Error", JOptionPane.ERROR_MESSAGE );
		System.exit( -1 );
	}

	/**
	 * An undecorated, always-on-top window holding a text label above an indeterminate progress
	 * bar, centred on the screen and shown as soon as it is constructed.
	 */
	private static class InitializeUserDialog extends JWindow {
		InitializeUserDialog( String text ) {
			super();
			
			setVisible( false );
			setLayout( new BorderLayout() );
			
			JPanel contencPanel = new JPanel(new BorderLayout()) {
				public Dimension getMaximumSize() {
					return new java.awt.Dimension( 200, 50 );
				}
			};		

			contencPanel.setBorder( new BevelBorder(BevelBorder.RAISED) {
				// Fixes the border at 4 pixels on every side, whatever the bevel would otherwise
				// report.
				public java.awt.Insets getBorderInsets(java.awt.Component c) {
					return new java.awt.Insets( 4, 4, 4, 4 );
				}			
				// Draws the outer top and left lines in the background colour and the inner ones a
				// shade brighter. It draws the bottom and right lines in a darkened outer shadow
				// and the inner shadow colour. Translation and colour are restored afterwards, so
				// the caller's Graphics is left unchanged.
				protected void paintRaisedBevel( java.awt.Component c, java.awt.Graphics g, int x, int y, int width, int height) {
							java.awt.Color oldColor = g.getColor();
							int h = height;
							int w = width;
	
							g.translate(x, y);
	
							g.setColor(c.getBackground());
							g.drawLine( 0, 0, 0, h - 2);
							g.drawLine( 1, 0, w - 2, 0);
	
							g.setColor(c.getBackground().brighter());
							g.drawLine( 1, 1, 1, h-3);
							g.drawLine( 2, 1, w-3, 1);		
					
							g.setColor(getShadowOuterColor(c).darker());
							g.drawLine( 0, h - 1, w-1, h - 1);
							g.drawLine( w - 1, 0, w - 1, h - 2);
					
							g.setColor(getShadowInnerColor(c));
							g.drawLine( 1, h - 2, w - 2, h - 2);
							g.drawLine( w - 2, 1, w - 2, h - 3);
	
							g.translate(-x, -y);
							g.setColor(oldColor);		
						}
			});	
		
			contencPanel.add( createProgressBar( text ) );
			getContentPane().add( contencPanel );

			// pack must come first, because centring reads the current width and height. For
			// example, a 300 by 80 window on a 1920 by 1080 screen is placed at (810, 500).
			pack();

			setLocation( getCenterOnScreenLocation( this ) );
			setVisible( true );
			setAlwaysOnTop( true );
		}
		
		private java.awt.Point getCenterOnScreenLocation( java.awt.Component c ) {
			java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
			return new java.awt.Point((screenSize.width - c.getWidth ()) / 2, (screenSize.height - c.getHeight()) / 2);
		}

		private java.awt.Component createProgressBar( String text ) {
			JPanel contencPanel = new JPanel(new BorderLayout());
		
			javax.swing.JLabel textLabel = new javax.swing.JLabel();
			JProgressBar progressBar = new JProgressBar();
	
			textLabel.setBorder( new EmptyBorder(10,10,10,10)) ;
			textLabel.setText(text);
			// Indeterminate because the configuration steps report no amount of progress.
			progressBar.setIndeterminate(true);
	 
			contencPanel.add(textLabel, BorderLayout.NORTH);
			contencPanel.add(progressBar, BorderLayout.CENTER);
		   
			return contencPanel;
		}	
   	}
}
