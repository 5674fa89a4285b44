/*
 * Starts the editor from the command line. It first sets the system look and feel and the tooltip
 * timing, then points the jedit.configdir property at a folder under the user's home. It then
 * reads four to six arguments into project, module, file, pdb and an optional test case and step.
 * These go to UCEFrame.createDocument before a UCEApplication is constructed.
 */
package com.obbebex.uce;

import com.obbebex.uce.gui.UCEApplication;
import com.obbebex.uce.gui.UCEFrame;

import javax.swing.ToolTipManager;
import javax.swing.UIManager;

public class Main {

    /** Turns on/off full trace output. */
    public static boolean isTraceFeatureEnabled () {
        return true;
    }

    public static void main (String[] args)
    {
        try {	//  use the system look and feel
            
            UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName ());

            // Integer.MAX_VALUE as the dismiss delay keeps a tooltip visible as long as the
            // pointer stays on it.
            ToolTipManager.sharedInstance ().setDismissDelay (Integer.MAX_VALUE);

        } catch (Exception e) {	}

        try
        {
            System.setProperty("jedit.configdir", System.getProperty("user.home")
                    + System.getProperty("file.separator")
                    + "UsercodeEditorSchemes");

            // Example: "p m f d 3" gives testcase 3 and teststep -1. Three or seven arguments
            // print usage and exit with status -1.
            if (args.length >= 4 && args.length <= 6)
            {
                String project, module, file, pdb;
                int testcase, teststep;

                testcase = teststep = -1;

                project = args[0];
                module = args[1];
                file = args[2];
                pdb = args[3];

                if(args.length >= 5)
                {
                    // A non-numeric value makes parseInt throw, and the outer catch prints the
                    // trace, so no document is opened.
                    testcase = Integer.parseInt (args[4]);
                }

                if(args.length >= 6)
                {
                    teststep = Integer.parseInt (args[5]);
                }

                UCEFrame.createDocument (project, module, file, pdb, testcase, teststep);
                new UCEApplication();
            }
            else
            {
                System.out.println("usage: ue <project> <module> <testobject> <pdb> [testcase [teststep]]");
                System.exit(-1);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
       
    }
}
