/*
 * Builds one shared table of Swing actions for the environment editor's menus and toolbars, keyed
 * by string constants. It keeps their enabled state, labels and icons in step with what is
 * selected in the tree and in the attribute table. The first constructor call fills the static map
 * and registers that instance for configuration changes; later instances return at once and reuse
 * the same map. Tree selection, expansion and collapse events recompute the node actions and reset
 * the property actions, and list selection events recompute the property actions. The static
 * configureActions refreshes everything without an event, and the nested action classes reach the
 * frame, tree and table through EEApplication and act on whatever is selected when they run.
 */
package com.obbebex.ee.action;

import com.obbebex.ee.environment.Configuration;
import com.obbebex.ee.environment.ConfigurationChangeEvent;
import com.obbebex.ee.environment.ConfigurationChangeListener;
import com.obbebex.ee.environment.DeclObject;
import com.obbebex.ee.gui.EEAboutDialog;
import com.obbebex.ee.gui.EEApplication;
import com.obbebex.ee.gui.EEAttributePane;
import com.obbebex.ee.gui.EEFrame;
import com.obbebex.ee.gui.EETree;
import com.obbebex.ee.model.EnvironmentTreeModel;
import com.obbebex.ee.model.PropertyFilter;
import com.obbebex.ee.model.PropertyTableModel;
import com.obbebex.ee.property.FileProperty;
import com.obbebex.ee.property.Property;
import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.tree.EECompiler;
import com.obbebex.ee.tree.EEDeclarationNode;
import com.obbebex.ee.tree.EEDefaultTreeNode;
import com.obbebex.ee.tree.EEEnvironment;
import com.obbebex.ee.tree.EEEnvironmentNode;
import com.obbebex.ee.tree.EESectionNode;
import com.obbebex.ee.tree.EETarget;
import com.obbebex.ee.tree.EETreeNode;
import com.obbebex.tessy.library.Configurations;
import com.obbebex.tessy.library.FileChooser;
import com.obbebex.tessy.library.FileUtilities;
import com.obbebex.tessy.library.Help;

import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Implements four listener interfaces so that one instance can serve as the listener for tree
 * selection, tree expansion, list selection and shared configuration changes, all of which end in
 * the same action-state updates.
 */
public class ActionManager
 implements TreeSelectionListener, TreeExpansionListener, ListSelectionListener,
             ConfigurationChangeListener {
    /**
     * Each constant is the key under which its action is stored in fActions and also the name
     * handed to the AbstractAction constructor; that constructor stores it as NAME, and each
     * action then replaces NAME with its visible label through putValue.
     */
    public static final String FILE_SAVE                    = "FILE.SAVE";
    public static final String FILE_EXIT                    = "FILE.EXIT";
    public static final String FILE_IMPORT                  = "FILE.IMPORT";
    public static final String FILE_EXPORT                  = "FILE.EXPORT";

    public static final String FILE_SELECT_NETWORK_CONFIG   = "FILE.EXIT";
    public static final String FILE_DEPLOY_NETWORK_CONFIG   = "FILE.EXIT";

    /**
     * The configuration-file group drives the configuration submenu; the static configureActions
     * enables NONE, NEW and OPEN only while no initial configuration file exists.
     */
    public static final String FILE_CONFIGURATION           = "FILE.CONFIGURATION";
    public static final String FILE_CONFIGURATION_NONE      = "FILE.CONFIGURATION.NONE";
    public static final String FILE_CONFIGURATION_NEW       = "FILE.CONFIGURATION.NEW";
    public static final String FILE_CONFIGURATION_OPEN      = "FILE.CONFIGURATION.OPEN";

    public static final String FILE_SELECT_PROJECT_ROOT     = "FILE.SELECT_PROJECT_ROOT";

    /**
     * Key of the toggle action that also acts as the attribute table's property filter.
     */
    public static final String OPTIONS_EXPERT_MODE          = "OPTIONS.EXPERT_MODE";

    public static final String NODE_ENABLE                  = "NODE.ENABLE";
    public static final String NODE_EDIT                    = "NODE.EDIT";
    public static final String NODE_NEW                     = "NODE.NEW";
    public static final String NODE_DELETE                  = "NODE.DELETE";
    public static final String NODE_EXPAND                  = "NODE.EXPAND";
    public static final String NODE_COLLAPSE                = "NODE.COLLAPSE";
    public static final String NODE_EXPAND_ALL              = "NODE.EXPAND_ALL";
    public static final String NODE_FACTORY_SETTINGS        = "NODE.FACTORY_SETTINGS";
    public static final String NODE_ADD_CONFIGURATION       = "NODE.ADD_CONFIGURATION";

    public static final String PROPERTY_NEW                 = "PROPERTY.NEW";
    public static final String PROPERTY_EDIT_VALUE          = "PROPERTY.EDIT_VALUE";
    public static final String PROPERTY_EDIT_PROPERTY       = "PROPERTY.EDIT_PROPERTY";
    public static final String PROPERTY_DELETE              = "PROPERTY.DELETE";
    public static final String PROPERTY_EDIT_FILE           = "PROPERTY.EDIT_FILE";
    public static final String PROPERTY_SHELL_OPEN_FILE     = "PROPERTY.SHELL_OPEN_FILE";
    public static final String PROPERTY_FACTORY_SETTINGS    = "PROPERTY.FACTORY_SETTINGS";

    public static final String APPLICATION_REFRESH          = "APPLICATION.REFRESH";

    public static final String HELP_CONFIGURATION_MANGEMENT = "HELP.CONFIGURATION_MANGEMENT";
    public static final String HELP_DEFAULT                 = "HELP.DEFAULT";
    public static final String HELP_ADVANCED                = "HELP.ADVANCED";
    public static final String HELP_ADD_AND_EDIT            = "HELP.ADD_AND_EDIT";
    public static final String HELP_ABOUT                   = "HELP.ABOUT";

    /**
     * Icons are loaded once, during class initialization, through getIcon from the pictures
     * folder; being static, the same Icon objects are shared by every action and by every
     * configureActions call that swaps icons.
     */
    private static final Icon fEmptyIcon                    = getIcon("empty.png");
    private static final Icon fDeleteIcon                   = getIcon("delete.png");
    private static final Icon fFileSaveIcon                 = getIcon("save.png");
    private static final Icon fNewConfigurationFileIcon     = getIcon("new_configuration_file.png");
    private static final Icon fOpenConfigurationFileIcon    = getIcon("open_configuration_file.png");
    private static final Icon fWizzardIcon                  = getIcon("wizzard.png");
    /**
     * The three new-node icons are moved onto the NODE_NEW action by configureActions(EETreeNode)
     * so that its icon matches the type of the selected node.
     */
    private static final Icon fNodeNewCompiler              = getIcon("new_compiler.png");
    private static final Icon fNodeNewTarget                = getIcon("new_target.png");
    private static final Icon fNodeNewEnvironment           = getIcon("new_environment.png");
    private static final Icon fNodeExpand                   = getIcon("expand.png");
    private static final Icon fNodeCollapse                 = getIcon("collapse.png");
    private static final Icon fNodeExpandAll                = getIcon("expand_all.png");
    private static final Icon fPropertyNew                  = getIcon("new_property.png");
    private static final Icon fPropertyEditValue            = getIcon("edit_value.png");
    private static final Icon fPropertyEditProperty         = getIcon("edit_property.png");
    /**
     * OptionsExpertMode shows fOptionsExpert while expert mode is on and fOptionsDude while it is
     * off.
     */
    private static final Icon fOptionsExpert                = getIcon("expert.png");
    private static final Icon fOptionsDude                  = getIcon("dude.png");

    /**
     * Static registry shared by all ActionManager instances and by getAction; it stays null until
     * the first constructor runs, so an ActionManager must be constructed before any getAction
     * call.
     */
    private static Map<String, Action> fActions = null;

    /**
     * Fills fActions only on the first call; any later instance returns here, so it neither
     * replaces the registered actions nor registers itself as a configuration listener.
     */
    public ActionManager() {
        if (fActions != null) {
            return;
        }

        fActions = new HashMap<String, Action>();

        fActions.put(FILE_SAVE, new FileSave());
        fActions.put(FILE_SELECT_PROJECT_ROOT, new FileSelectProjectRoot());

        fActions.put(FILE_CONFIGURATION, new FileConfiguration());
        fActions.put(FILE_CONFIGURATION_NONE, new FileConfigurationNone());
        fActions.put(FILE_CONFIGURATION_NEW, new FileConfigurationNew());
        fActions.put(FILE_CONFIGURATION_OPEN, new FileConfigurationOpen());
        fActions.put(FILE_EXIT, new FileExit());

        fActions.put(OPTIONS_EXPERT_MODE, new OptionsExpertMode());

        fActions.put(NODE_NEW, new NodeNew());
        fActions.put(NODE_DELETE, new NodeDelete());
        fActions.put(NODE_EDIT, new NodeEdit());
        fActions.put(NODE_FACTORY_SETTINGS, new NodeRevertToFactoryValue());
        fActions.put(NODE_ENABLE, new NodeEnable());
        fActions.put(NODE_EXPAND, new NodeExpand());
        fActions.put(NODE_COLLAPSE, new NodeCollapse());
        fActions.put(NODE_EXPAND_ALL, new NodeExpandAll());
        fActions.put(NODE_ADD_CONFIGURATION, new NodeAddConfiguration());

        // Node actions start disabled because nothing is selected yet;
        // configureActions(EETreeNode) enables the ones that apply once a tree node is selected.
        getAction(NODE_NEW).setEnabled(false);
        getAction(NODE_DELETE).setEnabled(false);
        getAction(NODE_EDIT).setEnabled(false);
        getAction(NODE_FACTORY_SETTINGS).setEnabled(false);
        getAction(NODE_ENABLE).setEnabled(false);

        fActions.put(PROPERTY_NEW, new PropertyNew());
        fActions.put(PROPERTY_DELETE, new PropertyDelete());
        fActions.put(PROPERTY_EDIT_PROPERTY, new PropertyEditProperty());
        fActions.put(PROPERTY_EDIT_VALUE, new PropertyEditValue());
        fActions.put(PROPERTY_FACTORY_SETTINGS, new PropertyRevertToFactoryValue());
        fActions.put(PROPERTY_EDIT_FILE, new PropertyEditFile());
        fActions.put(PROPERTY_SHELL_OPEN_FILE, new PropertyShellOpenFile());

        // Property actions start disabled for the same reason; configureActions(Property) turns
        // them on once an editable object and a row are selected.
        getAction(PROPERTY_NEW).setEnabled(false);
        getAction(PROPERTY_DELETE).setEnabled(false);
        getAction(PROPERTY_EDIT_PROPERTY).setEnabled(false);
        getAction(PROPERTY_EDIT_VALUE).setEnabled(false);
        getAction(PROPERTY_FACTORY_SETTINGS).setEnabled(false);
        getAction(PROPERTY_EDIT_FILE).setEnabled(false);
        getAction(PROPERTY_SHELL_OPEN_FILE).setEnabled(false);

        // The four help entries share one class and differ only in the fActions key, the chapter
        // passed to Help.openHelp and the menu label.
        fActions.put(HELP_CONFIGURATION_MANGEMENT, new HelpHtmlHelp(HELP_CONFIGURATION_MANGEMENT, "configurationmanagement", "Configuration Management"));
        fActions.put(HELP_DEFAULT, new HelpHtmlHelp(HELP_DEFAULT, "usingdefaultconfigurations", "Using Default Configurations"));
        fActions.put(HELP_ADVANCED, new HelpHtmlHelp(HELP_ADVANCED, "advancedconfigurations", "Advanced Configurations"));
        fActions.put(HELP_ADD_AND_EDIT, new HelpHtmlHelp(HELP_ADD_AND_EDIT, "addingeditingattributes", "Adding / Editing Attributes"));
        fActions.put(HELP_ABOUT, new HelpAbout());
        fActions.put(APPLICATION_REFRESH, new ApplicationRefresh());

        // Only this first instance is registered, and its configurationChanged enables Save
        // whenever the shared configuration reports a change.
        Configuration.getSharedInstance().addChangeListener(this);
   }

    /**
     * Recomputes every selection-dependent action from the current GUI state without needing an
     * event. The ActionManager created here makes sure fActions exists and supplies an instance
     * for the private per-node and per-property helpers.
     */
    public static void configureActions() {
        ActionManager am = new ActionManager();
        EETreeNode     node = getSelectedNode();
        Property       prop = getSelectedProperty();
        boolean        enableNone = false;
        boolean        enableNew  = false;
        boolean        enableOpen = false;

        // The configuration-file entries are usable only while no initial configuration file
        // exists. In that case New and Open are offered, and None only when a new file is pending
        // or a filename is already set. Example: no initial file, no new file and a null filename
        // leave None disabled while New and Open are enabled.
        if (!Configuration.getSharedInstance().haveInitialConfigurationFile()) {
            enableNew  = true;
            enableOpen = true;
            if (Configuration.getSharedInstance().haveNewConfigurationFile() ||
                    (Configuration.getSharedInstance().getConfigurationFilename() != null)) {
                enableNone = true;
            }
        }

        getAction(FILE_CONFIGURATION_NONE).setEnabled(enableNone);
        getAction(FILE_CONFIGURATION_NEW).setEnabled(enableNew);
        getAction(FILE_CONFIGURATION_OPEN).setEnabled(enableOpen);

         // Unlike the event handlers, a null selection here leaves the node and property actions
         // as they were rather than resetting them.
         if (node != null) {
             am.configureActions(node);
         }
         if (prop != null) {
            am.configureActions(prop);
         }
     }

    /**
     * A new tree selection recomputes the node actions and resets the property actions as if no
     * attribute row were selected, since the table now shows another object; with no selected node
     * nothing changes.
     */
    public void valueChanged(TreeSelectionEvent event) {
        EETreeNode     node = getSelectedNode();

        if (node != null) {
            configureActions(node);
            // The cast picks the Property overload; a bare null would be ambiguous between the two
            // private configureActions methods and would not compile.
            configureActions((Property)null);
        }
    }

    /**
     * Collapsing or expanding changes which of Expand Subtree and Collapse Subtree applies to the
     * selected node, so this handler and treeExpanded repeat the selection update.
     */
    public void treeCollapsed(TreeExpansionEvent event) {
        EETreeNode     node = getSelectedNode();

        if (node != null) {
            configureActions(node);
            configureActions((Property)null);
        }
    }

    public void treeExpanded(TreeExpansionEvent event) {
        EETreeNode     node = getSelectedNode();

        if (node != null) {
            configureActions(node);
            configureActions((Property)null);
        }
    }

    /**
     * Runs on every list selection change; even with no selected property, configureActions still
     * enables New Attribute when the selected node's object is editable.
     */
    public void valueChanged(ListSelectionEvent e) {
        Property prop = getSelectedProperty();

        configureActions(prop);
   }

    /**
     * Any change to the shared configuration marks the document as changed by enabling Save;
     * nothing in this class disables it again.
     */
    public void configurationChanged(ConfigurationChangeEvent event) {
        getAction(FILE_SAVE).setEnabled(true);
    }

    /**
     * Returns null for an unknown key, and callers here chain setEnabled directly onto the result,
     * so every key they use must be registered in the constructor. The cast holds because every
     * stored value is an AbstractAction subclass.
     */
    public static AbstractAction getAction(String name) {
        return (AbstractAction)fActions.get(name);
    }

    /**
     * Sets the node actions from the node and its PropertyObject. Expand is offered only for a
     * collapsed non-leaf and Collapse only for an expanded one, Delete follows Rename, and Restore
     * Factory Value needs an object that differs from its factory settings.
     */
    private void configureActions(EETreeNode node) {
        PropertyObject po = node.getPropertyObject();
        boolean        enable_expand_node         = !node.isLeaf() && !getTree().isExpanded(node);
        boolean        enable_collapse_node       = !node.isLeaf() && getTree().isExpanded(node);
        boolean        enable_rename_node         = node.isNameEditable();
        boolean        enable_delete_node         = enable_rename_node;
        // A node without a PropertyObject does not offer Restore.
        boolean        enable_restore_node        = (po == null) ? false : !po.hasFactorySettings();

        // For declaration nodes the New action is relabelled "Copy <type>", with the type taken
        // from the tree's selected node, and gets the matching icon; for example "Compiler" yields
        // "Copy Compiler" with the compiler icon, and any other type keeps whatever icon was set
        // before.
        if (node instanceof EEDeclarationNode) {
            // Requires the PropertyObject of a declaration node to be a DeclObject.
            DeclObject   declo = (DeclObject)po;
            AbstractAction new_action  = getAction(NODE_NEW);
            AbstractAction enble_action = getAction(NODE_ENABLE);
            String         type = getTree().getSelectedNodeType();

            new_action.putValue(AbstractAction.NAME, "Copy "+type);
            if ("Compiler".equals(type)) {new_action.putValue(AbstractAction.SMALL_ICON, fNodeNewCompiler);}
            else if ("Target".equals(type))
                                         {new_action.putValue(AbstractAction.SMALL_ICON, fNodeNewTarget);}
            else if ("Environment".equals(type)) {new_action.putValue(AbstractAction.SMALL_ICON, fNodeNewEnvironment);}

            // Only declarations that are not derived may be copied.
            if (!declo.isDerived()) {
                new_action.setEnabled(true);
            } else {
                new_action.setEnabled(false);
            }

            enble_action.putValue(AbstractAction.NAME, "Enable "+type);
            // A disabled node whose declaration state still has PROPERTY_STATE_ENABLED set cannot
            // be toggled, while an enabled node, or a disabled one without that bit, can. Example:
            // node disabled and state bit set gives a greyed-out Enable.
            if (!node.getEnabled()) {
                if ((declo.getState() & PropertyObject.PROPERTY_STATE_ENABLED) != 0) {
                    enble_action.setEnabled(false);
                } else {
                    enble_action.setEnabled(true);
                }
            } else {
                enble_action.setEnabled(true);
            }
        } else if (node instanceof EEEnvironmentNode) {
            AbstractAction new_action  = getAction(NODE_NEW);
            AbstractAction enble_action = getAction(NODE_ENABLE);
            String         type = getTree().getSelectedNodeType();

            new_action.putValue(AbstractAction.NAME, "Copy "+type);
            if ("Compiler".equals(type)) {new_action.putValue(AbstractAction.SMALL_ICON, fNodeNewCompiler);}
            else if ("Target".equals(type))
                                         {new_action.putValue(AbstractAction.SMALL_ICON, fNodeNewTarget);}
            else if ("Environment".equals(type)) {new_action.putValue(AbstractAction.SMALL_ICON, fNodeNewEnvironment);}
            new_action.setEnabled(true);

            enble_action.putValue(AbstractAction.NAME, "Enable "+type);
            enble_action.setEnabled(true);
        } else {
            getAction(NODE_NEW).setEnabled(false);
            getAction(NODE_ENABLE).setEnabled(false);
        }
        // These five actions are set for every node type, after the type-specific branch.
        getAction(NODE_FACTORY_SETTINGS).setEnabled(enable_restore_node);
        getAction(NODE_DELETE).setEnabled(enable_delete_node);
        getAction(NODE_EDIT).setEnabled(enable_rename_node);
        getAction(NODE_EXPAND).setEnabled(enable_expand_node);
        getAction(NODE_COLLAPSE).setEnabled(enable_collapse_node);
    }

    /**
     * Rebuilds the attribute actions from scratch: everything is disabled and Delete's label reset
     * to "Delete Attribute" first, then enabled step by step, so each early return leaves a
     * consistent, mostly disabled menu.
     */
    private void configureActions(Property prop) {
        EETreeNode     node = getSelectedNode();
        PropertyObject po   = (node != null) ? node.getPropertyObject() : null;

        getAction(PROPERTY_NEW).setEnabled(false);
        getAction(PROPERTY_DELETE).setEnabled(false);
        getAction(PROPERTY_DELETE).putValue(AbstractAction.NAME, "Delete Attribute");
        getAction(PROPERTY_EDIT_PROPERTY).setEnabled(false);
        getAction(PROPERTY_EDIT_VALUE).setEnabled(false);
        getAction(PROPERTY_FACTORY_SETTINGS).setEnabled(false);
        getAction(PROPERTY_EDIT_FILE).setEnabled(false);
        getAction(PROPERTY_SHELL_OPEN_FILE).setEnabled(false);

        // Nothing can be added or changed when no node is selected or its object is not editable.
        if ((po == null) || !po.isEditable()) {
            return;
        }

        getAction(PROPERTY_NEW).setEnabled(true);

        // With an editable object but no selected row, only New Attribute is available.
        if (prop == null) {
            return;
        }

        boolean delete = false;
        // The key comes from the table's selected row rather than from prop and is used for the
        // factory-setting check below.
        int row = getTable().getSelectedRow();
        String key = getTableModel().getKey(row);

        // An inherited attribute can be removed only when it is overwritten, and removing it then
        // falls back to the inherited value, hence the "Reset Attribute" label; an attribute of
        // the object's own can be deleted unless it is internal. Example: inherited and not
        // overwritten leaves Delete disabled.
        if (prop.isInherited()) {
            if (prop.isOverwritten()) {
                delete = true;
                getAction(PROPERTY_DELETE).putValue(AbstractAction.NAME, "Reset Attribute");
            }
        } else if (!prop.isInternal()) {
            delete = true;
        }

        getAction(PROPERTY_DELETE).setEnabled(delete);
        getAction(PROPERTY_EDIT_PROPERTY).setEnabled(true);
        getAction(PROPERTY_EDIT_VALUE).setEnabled(true);

        // Restore Factory Value is offered only when the selected key differs from its factory
        // setting.
        if (!po.isFactorySetting(key)) {
            getAction(PROPERTY_FACTORY_SETTINGS).setEnabled(true);
        }

        // File attributes also allow opening the file, but only when its resolved path exists;
        // shell opening additionally depends on FileUtilities.canShellOpen.
        if (prop instanceof FileProperty) {
            File file = getFile((FileProperty)prop);

            if (file != null) {
                getAction(PROPERTY_EDIT_FILE).setEnabled(true);
                getAction(PROPERTY_SHELL_OPEN_FILE).setEnabled(FileUtilities.canShellOpen(file));
            }
        }
    }

    /**
     * These static accessors ask EEApplication on every call, so they always return the current
     * frame, tree and table and can be used from the static nested action classes.
     */
    private static EEFrame getFrame() {
        return EEApplication.getFrame();
    }

    private static EETree getTree() {
        return EEApplication.getTree();
    }

    private static EEAttributePane getTable() {
        return EEApplication.getTable();
    }

    /**
     * The casts require the tree and the table to use an EnvironmentTreeModel and a
     * PropertyTableModel.
     */
    private static EnvironmentTreeModel getTreeModel() {
        return (EnvironmentTreeModel)getTree().getModel();
    }

    private static PropertyTableModel getTableModel() {
        return (PropertyTableModel)getTable().getModel();
    }

    private static EETreeNode getSelectedNode() {
        return getTree().getSelectedNode();
    }

    private static Property getSelectedProperty() {
        return getTable().getSelectedProperty();
    }

    /**
     * Returns the PropertyObject the attribute table currently shows, which the restore actions
     * act on, rather than the tree node's object.
     */
    private static PropertyObject getSelectedPropertyObject() {
        return getTable().getPropertyObject();
    }

    private static String getSelectedPropertyKey() {
        return getTable().getSelectedKey();
    }

    /**
     * Turns a file attribute into an existing File. The raw value is passed through expand of the
     * selected node's properties with "$Filename$" as the first argument, and the result is kept
     * only if it exists on disk. A null value or a missing file yields null, which callers treat
     * as meaning no file actions.
     */
    private static File getFile(FileProperty prop) {
        File       file = null;
        Object     val  = prop.getValue();

        if (val != null) {
            EETreeNode node = getSelectedNode();
            PropertyObject po = node.getPropertyObject();
            String value = po.getProperties().expand("$Filename$", val.toString());
            file = new File(value);
        }

        return ((file != null) && file.exists()) ? file : null;
    }

    /**
     * Looks up pictures/<filename> through the system class loader, so the pictures folder must be
     * on the application class path.
     */
    private static Icon getIcon(String filename) {
        return new ImageIcon(ClassLoader.getSystemResource("pictures/"+filename));
    }

    /**
     * Revalidates the PropertyObject of every tree node, first the subtree at root child 0 and
     * then the one at child 1, while the frame shows its waiting state.
     */
    public class ApplicationRefresh extends AbstractAction {
        public ApplicationRefresh() {
            super(APPLICATION_REFRESH);
            putValue(AbstractAction.NAME, "Refresh");
        }

        public void actionPerformed(ActionEvent event) {
            DefaultMutableTreeNode        root  = (DefaultMutableTreeNode)getTreeModel().getRoot();
            // Holding Ctrl when triggering the action passes force=true to revalidate; a
            // programmatic call with a null event revalidates without force.
            boolean                       force = (event == null) ? false : ((event.getModifiers() & Event.CTRL_MASK) == Event.CTRL_MASK);

            getFrame().startWaiting();
            // Requires the root to have at least two children. Child 0 is walked depth-first,
            // which in DefaultMutableTreeNode visits children before their parent, and child 1
            // breadth-first, which visits parents before their children.
            DefaultMutableTreeNode        declNode = (DefaultMutableTreeNode)root.getChildAt(0);
            Enumeration<?>                enumDecl = declNode.depthFirstEnumeration();
            DefaultMutableTreeNode        instNode = (DefaultMutableTreeNode)root.getChildAt(1);
            Enumeration<?>                enumInst = instNode.breadthFirstEnumeration();

            while (enumDecl.hasMoreElements()) {
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)enumDecl.nextElement();

                // Only EETreeNode entries that have a PropertyObject are revalidated; other nodes
                // are skipped.
                if (treeNode instanceof EETreeNode) {
                    EETreeNode    node = (EETreeNode)treeNode;
                    PropertyObject po   = node.getPropertyObject();

                    if (po != null) {
                        po.revalidate(force);
                    }
                }
            }

            while (enumInst.hasMoreElements()) {
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)enumInst.nextElement();

                if (treeNode instanceof EETreeNode) {
                    EETreeNode    node = (EETreeNode)treeNode;
                    PropertyObject po   = node.getPropertyObject();

                    if (po != null) {
                        po.revalidate(force);
                    }
                }
            }
            getFrame().stopWaiting();

            // The repaint is queued on the event thread, so it runs after this handler returns and
            // shows the revalidated state.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    getTree().repaint();
                    getTable().repaint();
                }
            });
        }
    }

    public class PropertyRevertToFactoryValue extends AbstractAction {
        public PropertyRevertToFactoryValue() {
            super(PROPERTY_FACTORY_SETTINGS);
            putValue(AbstractAction.NAME, "Restore Factory Value");
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, Event.CTRL_MASK));
            putValue(AbstractAction.SMALL_ICON, fEmptyIcon);
        }

        /**
         * Restores the selected key on the object shown in the table, reloads the model with that
         * same object so the row shows the restored value, and then selects the row for that key
         * again.
         */
        public void actionPerformed(ActionEvent event) {
            PropertyObject po  = getSelectedPropertyObject();
            String         key = getSelectedPropertyKey();

            if (po != null) {
                po.restoreProperty(key);
                getTableModel().setPropertyObject(po);
                getTable().selectRow(key);
            }
        }
    }

    /**
     * Resolves the file again when run, through getFile, instead of relying on the enabled state,
     * and passes it to FileUtilities.open only if it exists.
     */
    public class PropertyShellOpenFile extends AbstractAction {
        public PropertyShellOpenFile() {
            super(PROPERTY_SHELL_OPEN_FILE);
            putValue(AbstractAction.NAME, "Open with Application");
            putValue(AbstractAction.SMALL_ICON, fEmptyIcon);
        }

        public void actionPerformed(ActionEvent event) {
            Property prop = getSelectedProperty();

            if (prop instanceof FileProperty) {
                File file = getFile((FileProperty)prop);

                if (file != null) {
                    FileUtilities.open(file);
                }
            }
        }
    }

    /**
     * Same resolution as the shell-open action, but the existing file goes to FileUtilities.edit.
     */
    public class PropertyEditFile extends AbstractAction {
        public PropertyEditFile() {
            super(PROPERTY_EDIT_FILE);
            putValue(AbstractAction.NAME, "Open with Editor");
            putValue(AbstractAction.SMALL_ICON, fEmptyIcon);
        }

        public void actionPerformed(ActionEvent event) {
            Property prop = getSelectedProperty();

            if (prop instanceof FileProperty) {
                File file = getFile((FileProperty)prop);

                if (file != null) {
                    FileUtilities.edit(file);
                }
            }
        }
    }
    /**
     * The label "Remove Attribute" is replaced on each property selection by
     * configureActions(Property) with "Delete Attribute" or "Reset Attribute".
     */
    public class PropertyDelete extends AbstractAction {
        public PropertyDelete() {
            super(PROPERTY_DELETE);
            putValue(AbstractAction.NAME, "Remove Attribute");
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            putValue(AbstractAction.SMALL_ICON, fDeleteIcon);
        }

        /**
         * Removes the selected row and moves the selection to the row that took its place, or to
         * the new last row when the removed row was last. Example: with 3 rows, removing row 2
         * leaves 2 rows and selects row 1; removing the only row gives -1 and returns without
         * selecting.
         */
        public void actionPerformed(ActionEvent event) {
            EEAttributePane      table = getTable();
            PropertyTableModel   model = getTableModel();
            int                  row   = table.getSelectedRow();

            if (row != -1) {
                model.removeRow(row);
                if (row >= model.getRowCount()) {
                    if (--row < 0) {
                        return;
                    }
                }
                table.selectRow(row);
            }
        }
    }

    public class PropertyEditValue extends AbstractAction {
        public PropertyEditValue() {
            super(PROPERTY_EDIT_VALUE);
            putValue(AbstractAction.NAME, "Edit Attribute Value");
            putValue(AbstractAction.SMALL_ICON, fPropertyEditValue);
        }

        public void actionPerformed(ActionEvent event) {
            EEAttributePane   table = getTable();
            int               row   = table.getSelectedRow();

            // -1 means no row is selected; otherwise in-place editing starts in column 1 of that
            // row.
            if (row != -1) {
                table. editCellAt(row, 1);
            }
        }
    }

    public class PropertyEditProperty extends AbstractAction {
        public PropertyEditProperty() {
            super(PROPERTY_EDIT_PROPERTY);
            putValue(AbstractAction.NAME, "Edit Attribute...");
            putValue(AbstractAction.SMALL_ICON, fPropertyEditProperty);
        }

        public void actionPerformed(ActionEvent event) {
            EEAttributePane    table = getTable();
            PropertyTableModel model = getTableModel();
            int                row   = table.getSelectedRow();

            // The table row index is passed straight to the model, so view rows and model rows
            // must match.
            if (row != -1) {
                table.editProperty(model.getKey(row), model.getProperty(row));
            }
        }
    }

    public class PropertyNew extends AbstractAction {
        public PropertyNew() {
            super(PROPERTY_NEW);
            putValue(AbstractAction.NAME, "New Attribute");
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
            putValue(AbstractAction.SMALL_ICON, fPropertyNew);
        }

        /**
         * Creation is delegated entirely to the attribute pane.
         */
        public void actionPerformed(ActionEvent event) {
            getTable().createNewProperty();
        }
    }

    /**
     * This and the other static action classes need no enclosing ActionManager; they reach the GUI
     * only through the static helpers.
     */
    public static class NodeExpandAll extends AbstractAction {
        public NodeExpandAll() {
            super(NODE_EXPAND_ALL);
            putValue(AbstractAction.NAME, "Expand All");
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, Event.CTRL_MASK));
            putValue(AbstractAction.SMALL_ICON, fNodeExpandAll);
        }

        /**
         * Expands the whole tree, not only the selected subtree.
         */
        public void actionPerformed(ActionEvent event) {
            getTree().expandAll();
        }
    }

    public static class NodeCollapse extends AbstractAction {
        public NodeCollapse() {
            super(NODE_COLLAPSE);
            putValue(AbstractAction.NAME, "Collapse Subtree");
            putValue(AbstractAction.SMALL_ICON, fNodeCollapse);
        }

        /**
         * Collapses everything under the selected node; configureActions enables this only when
         * that node is expanded.
         */
        public void actionPerformed(ActionEvent event) {
            EETreeNode node = getSelectedNode();

            if (node != null) {
                getTree().collapseAll(node);
            }
        }
    }

    public static class NodeExpand extends AbstractAction {
        public NodeExpand() {
            super(NODE_EXPAND);
            putValue(AbstractAction.NAME, "Expand Subtree");
            putValue(AbstractAction.SMALL_ICON, fNodeExpand);
        }

        /**
         * Expands everything under the selected node; configureActions enables this only when that
         * node is a collapsed non-leaf.
         */
        public void actionPerformed(ActionEvent event) {
            EETreeNode node = getSelectedNode();

            if (node != null) {
                getTree().expandAll(node);
            }
        }
    }

    /**
     * The label "Enable" is replaced by "Enable <type>" once a declaration or environment node is
     * selected.
     */
    public static class NodeEnable extends AbstractAction {
        public NodeEnable() {
            super(NODE_ENABLE);
            putValue(AbstractAction.NAME, "Enable");
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_E, Event.CTRL_MASK));
            putValue(AbstractAction.SMALL_ICON, fEmptyIcon);
        }

        /**
         * Toggles the selected node's enabled flag; the finally block ends the frame's waiting
         * state even if setEnabled throws.
         */
        public void actionPerformed(ActionEvent event) {
            EETreeNode node = getSelectedNode();

            if (node != null) {
                try {
                    getFrame().startWaiting();
                    node.setEnabled(!node.getEnabled());
                }
                finally{
                    getFrame().stopWaiting();
                }
            }
        }
    }

    public static class NodeEdit extends AbstractAction {
        public NodeEdit() {
            super(NODE_EDIT);
            putValue(AbstractAction.NAME, "Rename");
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
            putValue(AbstractAction.SMALL_ICON, fEmptyIcon);
        }

        /**
         * Starts in-place editing at the tree's current selection path when a node is selected.
         */
        public void actionPerformed(ActionEvent event) {
            if (getSelectedNode() != null) {
                getTree().startEditingAtPath(getTree().getSelectionPath());
            }
        }
    }

    public class NodeAddConfiguration extends AbstractAction {
        public NodeAddConfiguration() {
            super(NODE_ADD_CONFIGURATION);
            putValue(AbstractAction.NAME, "Add Configuration");
            putValue(AbstractAction.SMALL_ICON, fWizzardIcon);
        }

        public void actionPerformed(ActionEvent event) {
            getSelectedPropertyObject();

            System.out.println("Not yet implemented!");
        }
    }

    public class NodeRevertToFactoryValue extends AbstractAction {
        public NodeRevertToFactoryValue() {
            super(NODE_FACTORY_SETTINGS);
            putValue(AbstractAction.NAME, "Restore Factory Value");
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, Event.CTRL_MASK));
            putValue(AbstractAction.SMALL_ICON, fEmptyIcon);
        }

        /**
         * Restores every property of the object shown in the table, reloads the model with it and,
         * if a row was selected before, selects the same row index again.
         */
        public void actionPerformed(ActionEvent event) {
            PropertyObject po  = getSelectedPropertyObject();
            int            row = getTable().getSelectedRow();

            if (po != null) {
                po.restoreProperties();
                getTableModel().setPropertyObject(po);
                if (row != -1) {
                    getTable().selectRow(row);
                }
            }
        }
    }

    public static class NodeDelete extends AbstractAction {
        public NodeDelete() {
            super(NODE_DELETE);
            putValue(AbstractAction.NAME, "Delete");
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            putValue(AbstractAction.SMALL_ICON, fDeleteIcon);
        }

        public void actionPerformed(ActionEvent event) {
            EETreeNode node = getSelectedNode();

            // Only EEDefaultTreeNode instances are removed; for any other selection the action
            // does nothing.
            if (node instanceof EEDefaultTreeNode) {
                DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
                DefaultMutableTreeNode select = null;

                // The next selection is chosen before removal, while the siblings are still
                // reachable: the next sibling first, else the previous sibling, else the parent.
                // Example: deleting the last of three children selects the middle one, and
                // deleting an only child selects the parent.
                if (null == (select = getTreeModel().getNexSibling(node))) {
                    if (null == (select = getTreeModel().getPrevSibling(node))) {
                        select = parent;
                    }
                }

                getTreeModel().removeNode(node);
                getTree().selectNode(select);
            }
        }
    }

    public class NodeNew extends AbstractAction {
        public NodeNew() {
            super(NODE_NEW);
            putValue(AbstractAction.NAME, "New");
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
            putValue(AbstractAction.SMALL_ICON, fNodeNewCompiler);
        }

        /**
         * Copies the selected node. Declaration nodes go through newDeclarationNode; environment
         * nodes are added under their parent only when the pair fits, compiler under section,
         * target under compiler, environment under target, and any other pairing adds nothing. The
         * original node is selected again afterwards in every case.
         */
        public void actionPerformed(ActionEvent event) {
            EETreeNode     node = getSelectedNode();

            if (node instanceof EEDeclarationNode) {
                getTreeModel().newDeclarationNode((EEDeclarationNode)node);
            } else if (node instanceof EEEnvironmentNode) {
                DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();

                if (node instanceof EECompiler                   && parent instanceof EESectionNode) {
                    getTreeModel().addCompilerNode((EESectionNode)parent, (EECompiler)node);
                } else if (node instanceof EETarget              && parent instanceof EECompiler) {
                    getTreeModel().addTargetNode((EECompiler)parent, (EETarget)node);
                } else if (node instanceof EEEnvironment         && parent instanceof EETarget) {
                    getTreeModel().addEnvironmentNode((EETarget)parent, (EEEnvironment)node);
                }

            }
            getTree().selectNode(node);
        }
    }

    public class HelpAbout extends AbstractAction {
        public HelpAbout() {
            super(HELP_ABOUT);
            putValue(AbstractAction.NAME, "About Environment Editor");
            putValue(AbstractAction.SMALL_ICON, fEmptyIcon);
        }

        /**
         * Creates a new about dialog owned by the frame each time the action runs.
         */
        public void actionPerformed(ActionEvent event) {
            new EEAboutDialog(getFrame());
        }
    }

    /**
     * One class serves several help entries: name is the fActions key, chapter is what
     * Help.openHelp receives, and label is the menu text.
     */
    public class HelpHtmlHelp extends AbstractAction {
        private String fChapter = "";

        public HelpHtmlHelp(String name, String chapter, String label) {
            super(name);
            putValue(AbstractAction.NAME, label);
            putValue(AbstractAction.SMALL_ICON, fEmptyIcon);
            fChapter = chapter;
        }

        public void actionPerformed(ActionEvent event) {
            Help.openHelp(fChapter);
        }
    }

    /**
     * Serves both as the menu toggle and as the attribute table's PropertyFilter; each mode change
     * installs this object as the table model's filter again.
     */
    public static class OptionsExpertMode extends AbstractAction implements PropertyFilter {
        /**
         * Current mode, read by isFilteredOut every time it is asked about a property.
         */
        boolean fOn = false;

        public OptionsExpertMode() {
            super(OPTIONS_EXPERT_MODE);
            putValue(AbstractAction.NAME, "Expert Mode");
            putValue(AbstractAction.SMALL_ICON, fOptionsDude);
        }

        public void actionPerformed(ActionEvent event) {
            // Requires the event source to be a JCheckBoxMenuItem, whose checked state becomes the
            // new mode; any other source throws ClassCastException.
            JCheckBoxMenuItem source = (JCheckBoxMenuItem)event.getSource();

            setExpertMode(source.isSelected());
        }

        public void setExpertMode(boolean on) {
            fOn = on;
            if (on) {
                putValue(AbstractAction.SMALL_ICON, fOptionsExpert);
            } else {
                putValue(AbstractAction.SMALL_ICON, fOptionsDude);
            }
            getTableModel().setFilter(this);
        }

        public boolean getExpertMode() {
            return fOn;
        }

        /**
         * Expert mode shows every property, whatever its flags.
         */
        public boolean isFilteredOut(Property prop) {
            if (fOn) {
                return false;
            }

            // outside expert mode, properties carrying this flag are hidden
            if ((prop.getFlags() & Property.PROPERTY_FLAG_SYSTEM) != 0) {
                return true;
            }

            return false;
        }
    }

    public static class FileSelectProjectRoot extends AbstractAction {
        public FileSelectProjectRoot() {
            super(FILE_SELECT_PROJECT_ROOT);
            putValue(AbstractAction.NAME, "Select Project Root...");
            putValue(AbstractAction.SMALL_ICON, fEmptyIcon);
        }

        /**
         * The chooser starts in the current project root, or at an empty path when none is set; a
         * confirmed choice updates both the shared Configuration and the status bar, and a
         * cancelled one changes nothing.
         */
        public void actionPerformed(ActionEvent event) {
            File projectRoot = Configuration.getSharedInstance().getProjectRoot();
            FileChooser fc       = new FileChooser(getFrame());

            if (fc.chooseDirectory("Select Project Root", projectRoot == null ? "" : projectRoot.getAbsolutePath())) {
                File projectRootNew = fc.getSelectedFile();

                Configuration.getSharedInstance().setProjectRoot(projectRootNew);
                getFrame().getStatusBar().setProjectRoot(projectRootNew);
            }
        }
    }

    public static class FileConfigurationOpen extends AbstractAction {
        public FileConfigurationOpen() {
            super(FILE_CONFIGURATION_OPEN);
            putValue(AbstractAction.NAME, "Open...");
            putValue(AbstractAction.SMALL_ICON, fOpenConfigurationFileIcon);
        }

        public void actionPerformed(ActionEvent event) {
            File projectRoot = Configuration.getSharedInstance().getProjectRoot();
            FileChooser fc       = new FileChooser(getFrame());

            if (fc.chooseFile("Open Configuration File", projectRoot == null ? "" : projectRoot.getAbsolutePath())) {
                File file = fc.getSelectedFile();
                String filename = file.getAbsolutePath();

                // A write-protected file only triggers a warning and still goes on to the checks
                // below.
                if (!FileUtilities.canWrite(file)) {
                    JOptionPane.showMessageDialog(
                        getFrame(),
                        "Configuration file '"+filename+"' is write protected.",
                        "Environment Editor: Configuration File not writable",
                        JOptionPane.WARNING_MESSAGE
                    );
                }

                // Refuses any file whose absolute path equals the filename of the system, network,
                // all-users or user section. Otherwise, if Configuration accepts the file, the
                // configuration section is added to the tree, the tree's configuration-file mode
                // is switched on and the frame is given the filename.
                if (filename.equals(Configuration.getSharedInstance().getFilename(Configuration.Section.SYSTEM)) ||
                        filename.equals(Configuration.getSharedInstance().getFilename(Configuration.Section.NETWORK)) ||
                        filename.equals(Configuration.getSharedInstance().getFilename(Configuration.Section.ALL_USERS)) ||
                        filename.equals(Configuration.getSharedInstance().getFilename(Configuration.Section.USER))) {
                    JOptionPane.showMessageDialog(
                        getFrame(),
                        "Invalid Configuration file '"+file+"'.",
                        "Environment Editor: Invalid Configuration File",
                        JOptionPane.ERROR_MESSAGE
                    );
                } else if (Configuration.getSharedInstance().setConfigurationFile(filename)) {
                    getTreeModel().addConfigurationSection();
                    getTree().enableConfigurationFile();
                    EEApplication.getFrame().setConfigurationFile(filename);
                }
            }
        }
    }

    public static class FileConfigurationNew extends AbstractAction {
        public FileConfigurationNew() {
            super(FILE_CONFIGURATION_NONE);
            putValue(AbstractAction.NAME, "New...");
            putValue(AbstractAction.SMALL_ICON, fNewConfigurationFileIcon);
        }

        /**
         * Drops any current configuration section, then passes null to setConfigurationFile; the
         * section is added back only if that call succeeds, while the frame is told "untitled"
         * either way.
         */
        public void actionPerformed(ActionEvent event) {
            getTreeModel().removeConfigurationSection();
            if (Configuration.getSharedInstance().setConfigurationFile(null)) {
                getTreeModel().addConfigurationSection();
                getTree().enableConfigurationFile();
            }
            EEApplication.getFrame().setConfigurationFile("untitled");
        }
    }

    public static class FileConfigurationNone extends AbstractAction {
        public FileConfigurationNone() {
            super(FILE_CONFIGURATION_NONE);
            putValue(AbstractAction.NAME, "None");
            putValue(AbstractAction.SMALL_ICON, fEmptyIcon);
        }

        /**
         * Removes the configuration section, switches off the tree's configuration-file mode and
         * clears the frame's filename; Configuration itself is not called here.
         */
        public void actionPerformed(ActionEvent event) {
            getTreeModel().removeConfigurationSection();
            getTree().disableConfigurationFile();
            EEApplication.getFrame().setConfigurationFile(null);
        }
    }

    /**
     * Stands for the submenu entry itself: actionPerformed does nothing, and isEnabled is computed
     * from Configuration on each call instead of being stored, so setEnabled calls do not change
     * what it reports.
     */
    public static class FileConfiguration extends AbstractAction {
        public FileConfiguration() {
            super(FILE_CONFIGURATION);
            putValue(AbstractAction.NAME, "Configuration File");
            putValue(AbstractAction.SMALL_ICON, fEmptyIcon);
        }

        public void actionPerformed(ActionEvent event) {
        }

        public boolean isEnabled() {
            return !Configuration.getSharedInstance().haveInitialConfigurationFile();
        }
    }

    public static class FileExit extends AbstractAction {
        public FileExit() {
            super(ActionManager.FILE_EXIT);
            putValue(AbstractAction.NAME, "Exit");
            putValue(AbstractAction.SMALL_ICON, fEmptyIcon);
        }

        /**
         * When the tree is modified, the user is asked before exiting. Yes saves synchronously and
         * then exits, No exits without saving, and Cancel or closing the dialog aborts.
         */
        public void actionPerformed(ActionEvent event) {
            // An unmodified tree skips the prompt and disposes the frame at once.
            if (getTreeModel().isModified()) {
                int  btn = JOptionPane.showConfirmDialog(
                    getFrame(),
                    "The environment has been modified. Do you whish to save changes?",
                    "Environment Editor",
                    JOptionPane.YES_NO_CANCEL_OPTION
                );

                if (btn == JOptionPane.YES_OPTION) {
                    // Saving goes through the registered FILE_SAVE action with a synthetic event,
                    // so a new configuration file still gets its file chooser before the frame is
                    // disposed.
                    getAction(FILE_SAVE).actionPerformed(new ActionEvent(this, 0, null));
                } else if (btn == JOptionPane.CANCEL_OPTION || btn == JOptionPane.CLOSED_OPTION) {
                    return;
                }
            }
            getFrame().dispose();
        }
    }

    /**
     * Registers itself with the shared Configuration in addition to ActionManager's own
     * registration, so a configuration change enables Save through both listeners.
     */
    public static class FileSave extends AbstractAction implements ConfigurationChangeListener {
        public FileSave() {
            super(FILE_SAVE);
            putValue(AbstractAction.NAME, "Save");
            putValue(AbstractAction.SMALL_ICON, fFileSaveIcon);
            Configuration.getSharedInstance().addChangeListener(this);
        }

        public void actionPerformed(ActionEvent event) {
            // A configuration file that has no name yet gets one first: the chooser starts in the
            // project root and is called with 2 and "xml". If it is cancelled, no name is set, but
            // the save below still runs.
            if (Configuration.getSharedInstance().haveNewConfigurationFile()) {
                File projectRoot = Configuration.getSharedInstance().getProjectRoot();
                FileChooser fc       = new FileChooser(getFrame());

                if (fc.saveFile("Save Configuration File",projectRoot == null ? "" : projectRoot.getAbsolutePath(), 2, "xml")) {
                    String filename = fc.getSelectedFile().getAbsolutePath();

                    Configuration.getSharedInstance().setConfigurationFilename(filename);
                    EEApplication.getFrame().setConfigurationFile(filename);
                }
            }

            // When the system configuration XML is not writable the user is only informed, and
            // getTreeModel().save() is still called.
            if (!FileUtilities.canWrite(Configurations.getSystemConfigurationXMLPath(false, false))) {
                JOptionPane.showMessageDialog(
                    getFrame(),
                    "System-Configuration file is write protected, saving to user specific file.",
                    "Save Configuration",
                    JOptionPane.INFORMATION_MESSAGE
                );
            }
            getTreeModel().save();
        }

        /**
         * Any configuration change enables Save again.
         */
        public void configurationChanged(ConfigurationChangeEvent event) {
            setEnabled(true);
        }

    }
}
