/*
 * Builds the coverage viewer's actions, menus and toolbars for each workbench window. The
 * workbench calls makeActions first, so every field is set before fillMenuBar and fillCoolBar put
 * the same action objects in several places. An action shown both in the Chart menu and on a
 * toolbar is one object, so enabling it updates both. The chart navigation, zoom and save actions
 * start disabled and go into ActionStorage, while exit, about, refresh, help and reset keep their
 * default state. The zoom combo box is not an action: the zoom toolbar embeds it through a control
 * contribution that delegates to ZoomComboController.
 */
package com.obbebex.tessy.coverageviewer.core;

import com.obbebex.tessy.coverageviewer.actions.ExitAction;
import com.obbebex.tessy.coverageviewer.actions.NextUncoveredDecisionAction;
import com.obbebex.tessy.coverageviewer.actions.NextUnreachedConnectionAction;
import com.obbebex.tessy.coverageviewer.actions.OpenHelpAction;
import com.obbebex.tessy.coverageviewer.actions.PreviousUncoveredDecisionAction;
import com.obbebex.tessy.coverageviewer.actions.PreviousUnreachedConnectionAction;
import com.obbebex.tessy.coverageviewer.actions.RefreshAction;
import com.obbebex.tessy.coverageviewer.actions.ResetAction;
import com.obbebex.tessy.coverageviewer.actions.SaveC1Action;
import com.obbebex.tessy.coverageviewer.actions.SaveChartAction;
import com.obbebex.tessy.coverageviewer.actions.SaveMCCAction;
import com.obbebex.tessy.coverageviewer.actions.SaveMCDCAction;
import com.obbebex.tessy.coverageviewer.actions.ToggleCoverageAction;
import com.obbebex.tessy.coverageviewer.actions.ZoomMinusAction;
import com.obbebex.tessy.coverageviewer.actions.ZoomPlusAction;
import com.obbebex.tessy.coverageviewer.controller.ZoomComboController;
import com.obbebex.tessy.coverageviewer.managers.PreferenceManager;
import com.obbebex.tessy.coverageviewer.misc.ActionStorage;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of
 * the actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

    // Actions - important to allocate these only in makeActions, and then use
    // them
    // in the fill methods. This ensures that the actions aren't recreated
    // when fillActionBars is called with FILL_PROXY.
    private ExitAction exitAction;
    private ActionFactory.IWorkbenchAction aboutAction;
    private RefreshAction refreshAction;
    private ZoomPlusAction zoomPlusAction;
    private ZoomMinusAction zoomMinusAction;
    private NextUncoveredDecisionAction nextUncoveredDecisionAction;
    private PreviousUncoveredDecisionAction prevUncoveredDecisionAction;
    private NextUnreachedConnectionAction nextUnreachedConnectionAction;
    private PreviousUnreachedConnectionAction prevUnreachedConnectionAction;
    private ResetAction resetAction;
    private SaveC1Action saveC1;
    private SaveMCDCAction saveMCDC;
    private SaveMCCAction saveMCC;
    private SaveChartAction saveChart;
    private OpenHelpAction openHelp;
    /**
     * Created, registered and added to ActionStorage, but setEnabled is not called on it here,
     * unlike the other actions in ActionStorage.
     */
    private ToggleCoverageAction toggleCoverage;

    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }

    protected void makeActions(final IWorkbenchWindow window) {
        // Creates the actions and registers them.
        // Registering is needed to ensure that key bindings work.
        // Registering also provides automatic disposal of the actions when
        // the window is closed.

        this.exitAction = new ExitAction();
        this.register(this.exitAction);

        this.aboutAction = ActionFactory.ABOUT.create(window);
        this.register(this.aboutAction);

        // Each chart-dependent action goes through the same steps: disable, register, and add to
        // the static ActionStorage, which keeps a reference that other classes can reach.
        this.zoomPlusAction = new ZoomPlusAction();
        this.zoomPlusAction.setEnabled(false);
        this.register(this.zoomPlusAction);
        ActionStorage.addAction(this.zoomPlusAction);

        this.zoomMinusAction = new ZoomMinusAction();
        this.zoomMinusAction.setEnabled(false);
        this.register(this.zoomMinusAction);
        ActionStorage.addAction(this.zoomMinusAction);

        this.nextUncoveredDecisionAction = new NextUncoveredDecisionAction();
        this.nextUncoveredDecisionAction.setEnabled(false);
        this.register(this.nextUncoveredDecisionAction);
        ActionStorage.addAction(this.nextUncoveredDecisionAction);

        this.prevUncoveredDecisionAction = new PreviousUncoveredDecisionAction();
        this.prevUncoveredDecisionAction.setEnabled(false);
        this.register(this.prevUncoveredDecisionAction);
        ActionStorage.addAction(this.prevUncoveredDecisionAction);

        this.prevUnreachedConnectionAction = new PreviousUnreachedConnectionAction();
        this.prevUnreachedConnectionAction.setEnabled(false);
        this.register(this.prevUnreachedConnectionAction);
        ActionStorage.addAction(this.prevUnreachedConnectionAction);

        this.nextUnreachedConnectionAction = new NextUnreachedConnectionAction();
        this.nextUnreachedConnectionAction.setEnabled(false);
        this.register(this.nextUnreachedConnectionAction);
        ActionStorage.addAction(this.nextUnreachedConnectionAction);

        // Refresh is always created and registered, but fillMenuBar puts it in the File menu only
        // when the show-open preference is 1.
        this.refreshAction = new RefreshAction();
        this.register(this.refreshAction);

        // The save actions call register before setEnabled(false), the reverse of the zoom and
        // navigation actions; both calls act on the action object itself, so either order leaves
        // it registered and disabled.
        this.saveC1 = new SaveC1Action();
        this.register(this.saveC1);
        this.saveC1.setEnabled(false);
        ActionStorage.addAction(this.saveC1);
        
        this.saveMCDC = new SaveMCDCAction();
        this.register(this.saveMCDC);
        this.saveMCDC.setEnabled(false);
        ActionStorage.addAction(this.saveMCDC);
        
        this.saveMCC = new SaveMCCAction();
        this.register(this.saveMCC);
        this.saveMCC.setEnabled(false);
        ActionStorage.addAction(this.saveMCC);
        
        this.saveChart = new SaveChartAction();
        this.register(this.saveChart);
        this.saveChart.setEnabled(false);
        ActionStorage.addAction(this.saveChart);
        
        this.openHelp = new OpenHelpAction();
        this.register(this.openHelp);
        
        this.toggleCoverage = new ToggleCoverageAction();
        this.register(this.toggleCoverage);
        ActionStorage.addAction(this.toggleCoverage);

        // Reset appears only in the Window menu.
        this.resetAction = new ResetAction();
        this.register(this.resetAction);
    }

    /**
     * Builds four top-level menus in the order File, Chart, Window, Help, with the mnemonic taken
     * from the ampersand in each label. File and Help use the standard workbench ids, which
     * postWindowCreate in the window advisor looks up to strip contributed entries.
     */
    protected void fillMenuBar(IMenuManager menuBar) {
        MenuManager fileMenu = new MenuManager("&File",
                IWorkbenchActionConstants.M_FILE);
        MenuManager helpMenu = new MenuManager("&Help",
                IWorkbenchActionConstants.M_HELP);
        MenuManager windowMenu = new MenuManager("&Window", "window");
        MenuManager chartMenu = new MenuManager("&Chart", "chart");

        menuBar.add(fileMenu);
        // Add a group marker indicating where action set menus will
        // appear.
        menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menuBar.add(chartMenu);
        menuBar.add(windowMenu);
        menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menuBar.add(helpMenu);

        // Only the value 1 adds Refresh and its separator; any other value makes File start with
        // the save actions.
        if(PreferenceManager.getInstance().getShowOpen() == 1){
            fileMenu.add(refreshAction);
                fileMenu.add(new Separator());

        }
        fileMenu.add(this.saveC1);
        fileMenu.add(this.saveMCDC);
        fileMenu.add(this.saveMCC);
        fileMenu.add(new Separator());
        fileMenu.add(this.exitAction);
        
        helpMenu.add(this.openHelp);
        helpMenu.add(this.aboutAction);
        
        windowMenu.add(this.resetAction);

        // Holds the same navigation and zoom objects that fillCoolBar puts on the toolbars, with
        // separators between the decision, connection and zoom groups.
        chartMenu.add(this.nextUncoveredDecisionAction);
        chartMenu.add(this.prevUncoveredDecisionAction);
        chartMenu.add(new Separator());
        chartMenu.add(this.nextUnreachedConnectionAction);
        chartMenu.add(this.prevUnreachedConnectionAction);
        chartMenu.add(new Separator());
        chartMenu.add(this.zoomMinusAction);
        chartMenu.add(this.zoomPlusAction);
    }

    /**
     * Creates two flat, left-aligned toolbars in the cool bar: step holds the four navigation
     * actions, and zoom holds minus, the combo box and plus, in that order.
     */
    protected void fillCoolBar(ICoolBarManager coolBar) {
        IToolBarManager barNavi = new ToolBarManager(SWT.FLAT | SWT.LEFT);
        IToolBarManager barZoom = new ToolBarManager(SWT.FLAT | SWT.LEFT);

        coolBar.add(new ToolBarContributionItem(barNavi, "step"));
        coolBar.add(new ToolBarContributionItem(barZoom, "zoom"));
        barNavi.add(this.nextUncoveredDecisionAction);
        barNavi.add(this.prevUncoveredDecisionAction);
        barNavi.add(this.nextUnreachedConnectionAction);
        barNavi.add(this.prevUnreachedConnectionAction);
        barZoom.add(this.zoomMinusAction);
        // The combo is created only when JFace builds the toolbar widget. getInstance returns the
        // existing controller, or a new one that becomes the shared instance in its constructor,
        // so the combo handle ends up in the controller that setZoom and setEnabled use later. The
        // combo starts disabled and lists 25 to 100 percent.
        barZoom.add(new ControlContribution("zoomcombo") {

            protected Control createControl(Composite parent) {
                return ZoomComboController.getInstance().createCombo(parent);
            }
        });

        barZoom.add(this.zoomPlusAction);
    }
}
