/*
 * Configures the main window and lets it live in the system tray instead of closing. The tray
 * objects (icon, image, popup menu and its Open and Exit items) are static, so every advisor
 * instance shares them, and a non-null trayItem marks the tray as active. Closing the shell, or
 * starting in background mode as reported by SysWrap, calls minimizeToTray, which hides the shell.
 * Later, reopen or the tray's Exit item calls closeTray to dispose the tray objects. ensureBounds
 * keeps a visible shell at a usable size and on screen.
 */
package com.obbebex.tessy.coverageviewer.core;

import com.obbebex.tessy.coverageviewer.managers.PreferenceManager;
import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.misc.PluginImages;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * This workbench window advisor basically is responsible for configuring the
 * workbench window, for example the status line is configured in this class.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {
    private static TrayItem trayItem = null;
    private static Image image;
    private static Menu menu;
    private static MenuItem exit;
    private static MenuItem open;
    private static ApplicationWorkbenchWindowAdvisor instance;
    /**
     * Handles default selection on the tray icon (for a tray icon, usually a double-click). It
     * reopens the window only when background mode is off, and deactivateTrayIcon and
     * activateTrayIcon remove and re-add it.
     */
    private static SelectionAdapter iconSelectionListener;

    public ApplicationWorkbenchWindowAdvisor(
            IWorkbenchWindowConfigurer configurer) {
        super(configurer);
        instance = this;
        iconSelectionListener =
                new SelectionAdapter() {
                    public void widgetDefaultSelected(SelectionEvent e) {
                        if (!SysWrap.isBackgroundMode()) {
                            reopen();
                        }
                    }
                };
    }

    public ActionBarAdvisor createActionBarAdvisor(
            IActionBarConfigurer configurer) {
        return new ApplicationActionBarAdvisor(configurer);
    }

    public void preWindowOpen() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();

        configurer.setInitialSize(new Point(800, 600));
        configurer.setShowCoolBar(true);
        configurer.setShowStatusLine(false);
        configurer.setShowPerspectiveBar(false);
        
        configurer.getWindow().getShell();
    }

    public static ApplicationWorkbenchWindowAdvisor getInstance() {
        return instance;
    }

    public void postWindowCreate() {
        Shell shell =
                PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                        .getShell();
        // In background mode the shell gets a minimum usable size and is then minimized and hidden
        // before it is ever shown; otherwise it is moved back on screen if needed.
        if (SysWrap.isBackgroundMode()) {
            // minimize to tray.
            Point p = shell.getSize();
            if (p.x < 50 || p.y < 50) {
                // shell is too small
                shell.setSize(800, 600);
            }
            
            if (shell != null) {
                shell.setMinimized(true);
                shell.setVisible(false);
            }
        } else {
            ensureBounds(shell);
        }

        // Removes contributed entries, by id, from the File and Help menus built by
        // ApplicationActionBarAdvisor; other menus and non-menu items are skipped.
        IContributionItem[] contributionItems =
                getWindowConfigurer().getActionBarConfigurer()
                        .getMenuManager().getItems();
        IContributionItem[] items = null;
        for (int i = 0; i < contributionItems.length; i++) {
            if (!(contributionItems[i] instanceof MenuManager)) {
                continue;
            }
            items = ((MenuManager) contributionItems[i]).getItems();
            for (int j = 0; j < items.length; j++) {
                if (contributionItems[i].getId().equals(
                        IWorkbenchActionConstants.M_FILE)) {
                    ((MenuManager) contributionItems[i]).remove("org.eclipse.ui.openLocalFile");
                } else if (contributionItems[i].getId().equals(
                        IWorkbenchActionConstants.M_HELP)) {
                    ((MenuManager) contributionItems[i]).remove("group.updates");
                    ((MenuManager) contributionItems[i]).remove("org.eclipse.update.ui.updateMenu");
                    ((MenuManager) contributionItems[i]).remove("org.eclipse.ui.actions.showKeyAssistHandler");
                
                }
            }
        }
    }

    /**
     * A shell narrower or shorter than 50 pixels is reset to 800x600. The location check allows x
     * up to the summed width of all screens and y up to the smallest screen height. For example,
     * screens of 1920x1080 and 1280x1024 give 3200 and 1024, so a shell at (3300, 100) or (100,
     * 1050) moves to (20, 20), while one at (2500, 900) stays where it is.
     */
    public static void ensureBounds(Shell shell) {
        if (shell != null) {
            Point p = shell.getSize();
            if (p.x < 50 || p.y < 50) {
                // shell is too small
                shell.setSize(800, 600);
            }

            GraphicsDevice[] devices =
                    GraphicsEnvironment.getLocalGraphicsEnvironment()
                            .getScreenDevices();

            int sumWidth = 0;
            int minHeight = Integer.MAX_VALUE;
            for (GraphicsDevice dev : devices) {
                sumWidth = sumWidth + dev.getDisplayMode().getWidth();
                minHeight =
                        Math.min(dev.getDisplayMode().getHeight(),
                                minHeight);
            }
            p = shell.getLocation();
            if ((p.x < 0) || (p.y < 0) || (p.x > sumWidth) || (p.y > minHeight)) {
                shell.setLocation(20, 20);
            }
        }
    }

    /**
     * When the no-tray preference is 1, the views are closed and the normal close goes ahead, with
     * any exception printed and ignored. For any other value the window goes to the tray and
     * returning false cancels the close, so the application keeps running.
     */
    public boolean preWindowShellClose() {
        if (PreferenceManager.getInstance().getNoTray() == 1) {
            try {
                Helper.closeViews();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return super.preWindowShellClose();
        }
        minimizeToTray(null);
        return false;
    }

    public void postWindowClose() {
        closeTray();
        super.postWindowClose();
    }

    public void postWindowOpen() {
        Shell shell =
                PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                        .getShell();
        PreferenceManager.getInstance().putWindowHandle(shell.handle);

        // A background start goes to the tray here, after the window has opened; postWindowCreate
        // already hid it.
        if (SysWrap.isBackgroundMode()) {
            minimizeToTray(shell);
        } else {
            ensureBounds(shell);
        }
    }

    public void minimizeToTray(Shell s) {
        Activator.logInfo("minimizeToTray()");

        // Only one tray icon exists at a time; a second call while the tray is active does
        // nothing, and the shell is not hidden again.
        if (trayItem != null) {
            return;
        }

        final Tray t = SysWrap.DISPLAY.getSystemTray();
        trayItem = new TrayItem(t, SWT.NONE);

        image =
                PluginImages.getActionImageDescriptorMap("ats.png")
                        .get("obj16").createImage();

        trayItem.setImage(image);
        trayItem.setToolTipText("Tessy Coverage Viewer");
        trayItem.addSelectionListener(iconSelectionListener);

        // preWindowShellClose passes null, so the configurer's own shell becomes the parent of the
        // popup menu.
        if (s == null) {
            s = getWindowConfigurer().getWindow().getShell();
        }

        menu = new Menu(s, SWT.POP_UP);
        open = new MenuItem(menu, SWT.PUSH);
        open.setText("Open");
        // Open is disabled in background mode, the same case in which the icon listener ignores
        // default selection.
        open.setEnabled(!SysWrap.isBackgroundMode());
        exit = new MenuItem(menu, SWT.PUSH);
        exit.setText("Exit");

        // The tray is disposed before the workbench closes, so closeTray in postWindowClose finds
        // trayItem already null and does nothing.
        exit.addListener(SWT.Selection, new Listener() {

            public void handleEvent(Event event) {
                closeTray();
                Helper.closeViews();
                getWindowConfigurer().getWorkbenchConfigurer()
                        .getWorkbench().close();
            }
        });

        open.addListener(SWT.Selection, new Listener() {

            public void handleEvent(Event event) {
                reopen();
            }
        });

        // SWT sends MenuDetect when the user asks for a context menu on the tray icon, such as by
        // right-clicking; the handler then makes the popup visible.
        trayItem.addListener(SWT.MenuDetect, new Listener() {

            public void handleEvent(Event event) {
                menu.setVisible(true);
            }
        });

        s.setVisible(false);
    }

    /**
     * Leaves the tray icon in place but stops it from reopening the window: the default-selection
     * listener is removed and Open is disabled. Does nothing when no tray is active.
     */
    public static void deactivateTrayIcon() {
        if (trayItem == null) {
            return;
        }

        trayItem.removeSelectionListener(iconSelectionListener);
        open.setEnabled(false);

    }

    /**
     * Undoes deactivateTrayIcon and also enables Exit; does nothing when no tray is active.
     */
    public static void activateTrayIcon() {
        if (trayItem == null) {
            return;
        }

        trayItem.addSelectionListener(iconSelectionListener);
        exit.setEnabled(true);
        open.setEnabled(true);
    }

    /**
     * Disposes the image, icon and menu objects and clears trayItem, the field minimizeToTray
     * checks, so the next minimize builds a new tray.
     */
    private static void closeTray() {
        Activator.logInfo("closeTray()");
        if (trayItem != null) {
            image.dispose();
            trayItem.dispose();
            open.dispose();
            exit.dispose();
            menu.dispose();

            trayItem = null;
        }
    }

    /**
     * Brings the window back: it is shown, activated, focused, restored from minimized, then moved
     * on screen if needed. Background mode is cleared before the tray is closed, so from then on
     * the window is treated as a normal one.
     */
    public static void reopen()
    {
        Activator.logInfo("reopen()");

        Shell shell =
                PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                        .getShell();
        shell.setVisible(true);
        shell.setActive();
        shell.setFocus();
        shell.setMinimized(false);

        ApplicationWorkbenchWindowAdvisor.ensureBounds(shell);

        SysWrap.setBackgroundMode(false);

        if (trayItem != null) {
            closeTray();
        }
    }

}
