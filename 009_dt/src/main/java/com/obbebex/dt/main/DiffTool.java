/*
 * Entry point and global settings of the diff viewer. main installs the system look and feel,
 * keeps up to four command line arguments, shows the splash screen and then hands over to the main
 * control's checkStartMode. The other static methods let the rest of the program read those
 * arguments and read or write window geometry, recent path pairs, the last folder and search
 * options in a per-user preferences node. Each setter writes to that node at once, and each getter
 * falls back to a fixed default when its key is absent. Only the last searched text stays in
 * memory and is lost at exit.
 */
package com.obbebex.dt.main;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.UIManager;

import com.obbebex.dt.gui.MainControl;
import com.obbebex.dt.gui.SplashScreen;

/**
 * Start of the diff viewer: {@code DiffTool [reference [comparison [reference name [comparison name]]]]}.
 * Holds the command line arguments, the main control and the settings kept in the user's
 * preferences (window geometry, recent files, last folder and search).
 */
public class DiffTool {

    /**
     * An absolute node under the user root, so every run of the viewer by the same user shares
     * these values.
     */
    private static final Preferences fPreferences = Preferences.userRoot().node("Obbebex/Tessy/Diff-Viewer");

    /**
     * Four fixed slots: further arguments are dropped and absent ones stay null.
     */
    private static final String[] fArguments = new String[4];

    /**
     * Null until main has run, so getMainControl returns null before that.
     */
    private static MainControl fMainControl;

    /**
     * Set to null by thanks, after which splash calls do nothing.
     */
    private static SplashScreen fSplashScreen;

    private static String fLastSearchedText;

    public static void main(String[] args) {
        try {
            // A failure only prints its trace; the default look and feel stays in use.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With five arguments only the first four are kept; with one, slots 1 to 3 stay null.
        for (int i = 0; i < args.length && i < fArguments.length; i++) {
            fArguments[i] = args[i];
        }
        // The splash exists before the main control is built, so setSplashCurrentTask calls made
        // during that construction reach it.
        fSplashScreen = new SplashScreen(2000L);
        fMainControl = new MainControl();
        fMainControl.checkStartMode();
    }

    public static MainControl getMainControl() {
        return fMainControl;
    }

    public static void setSplashCurrentTask(String task) {
        if (fSplashScreen != null) {
            fSplashScreen.setCurrentTask(task);
        }
    }

    public static void thanks() {
        // Runs only once: a second call finds the field null.
        if (fSplashScreen != null) {
            fSplashScreen.thanks();
            fSplashScreen = null;
        }
    }

    /** Forgets the command line files, once other files are opened. */
    public static void clearParameters() {
        for (int i = 0; i < fArguments.length; i++) {
            fArguments[i] = null;
        }
    }

    /**
     * Null when not given on the command line or after clearParameters.
     */
    public static String getArgument1() {
        return fArguments[0];
    }

    public static String getArgument2() {
        return fArguments[1];
    }

    public static String getArgument3() {
        return fArguments[2];
    }

    public static String getArgument4() {
        return fArguments[3];
    }

    public static int getWindowLocX() {
        // Preferences.getInt returns the default, here 50, when the key is absent or holds no
        // integer.
        return fPreferences.getInt("x", 50);
    }

    public static void setWindowLocX(int x) {
        fPreferences.putInt("x", x);
    }

    public static int getWindowLocY() {
        return fPreferences.getInt("y", 50);
    }

    public static void setWindowLocY(int y) {
        fPreferences.putInt("y", y);
    }

    public static int getWindowWidth() {
        return fPreferences.getInt("width", 900);
    }

    public static void setWindowWidth(int width) {
        fPreferences.putInt("width", width);
    }

    public static int getWindowHeight() {
        return fPreferences.getInt("height", 650);
    }

    public static void setWindowHeight(int height) {
        fPreferences.putInt("height", height);
    }

    /** 1 when the window was maximized. */
    public static int getWindowExState() {
        return fPreferences.getInt("exState", 0);
    }

    public static void setWindowExState(int state) {
        fPreferences.putInt("exState", state);
    }

    public static int getDiffWindowWidth() {
        return fPreferences.getInt("diffWidth", 600);
    }

    public static void setDiffWindowWidth(int width) {
        fPreferences.putInt("diffWidth", width);
    }

    public static int getDiffWindowHeight() {
        return fPreferences.getInt("diffHeight", 400);
    }

    public static void setDiffWindowHeight(int height) {
        fPreferences.putInt("diffHeight", height);
    }

    /** The recent path pairs, "ref1,comp1,ref2,comp2,ref3,comp3"; unused places hold " ". */
    public static String getRecentFiles() {
        return fPreferences.get("recentFiles", " , , , , , ");
    }

    public static void setRecentFiles(String recentFiles) {
        fPreferences.put("recentFiles", recentFiles);
    }

    public static File getSelectedDir() {
        // Defaults to the user's home folder; whether the stored folder still exists is not
        // checked.
        return new File(fPreferences.get("selectedDir", System.getProperty("user.home")));
    }

    public static void setSelectedDir(String dir) {
        fPreferences.put("selectedDir", dir);
    }

    /** The text of the last search in this session, or null. */
    public static String getLastSearchedText() {
        return fLastSearchedText;
    }

    public static void setLastSearchedText(String text) {
        fLastSearchedText = text;
    }

    public static boolean getCaseSensitive() {
        return fPreferences.getBoolean("caseSensitive", false);
    }

    public static void setCaseSensitive(boolean caseSensitive) {
        fPreferences.putBoolean("caseSensitive", caseSensitive);
    }

    public static boolean getForwardSearch() {
        return fPreferences.getBoolean("forwardSearch", true);
    }

    public static void setForwardSearch(boolean forward) {
        fPreferences.putBoolean("forwardSearch", forward);
    }
}
