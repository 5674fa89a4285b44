/*
 * Presents the environment configuration as a Swing tree: a General branch of compiler, target and
 * environment declarations, and a Configurations branch with one section per configuration level,
 * each holding compiler, target and environment nodes. Every structural change or property event
 * marks the shared Configuration as modified and runs validateTree. That step rebuilds the map of
 * environment nodes by key, recomputes each node's active flag by section priority, then compares
 * a copied snapshot of the shown tree with the current model to choose between a branch reload and
 * a node-changed event. The model listens to each node's PropertyObject, so listeners are added
 * and removed as nodes enter and leave the tree or the filter changes.
 */
package com.obbebex.ee.model;

import com.obbebex.ee.environment.Compiler;
import com.obbebex.ee.environment.CompilerDecl;
import com.obbebex.ee.environment.Configuration;
import com.obbebex.ee.environment.DeclObject;
import com.obbebex.ee.environment.Environment;
import com.obbebex.ee.environment.EnvironmentDecl;
import com.obbebex.ee.environment.Environments;
import com.obbebex.ee.environment.Target;
import com.obbebex.ee.environment.TargetDecl;
import com.obbebex.ee.property.NumberProperty;
import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.property.PropertyObjectChangeEvent;
import com.obbebex.ee.property.PropertyObjectListener;
import com.obbebex.ee.tree.EEAllUsersSection;
import com.obbebex.ee.tree.EECompiler;
import com.obbebex.ee.tree.EECompilerDecl;
import com.obbebex.ee.tree.EECompilerSection;
import com.obbebex.ee.tree.EEConfigurationsSection;
import com.obbebex.ee.tree.EEDeclarationNode;
import com.obbebex.ee.tree.EEEnvironment;
import com.obbebex.ee.tree.EEEnvironmentDecl;
import com.obbebex.ee.tree.EEEnvironmentNode;
import com.obbebex.ee.tree.EEEnvironmentsSection;
import com.obbebex.ee.tree.EEFileSection;
import com.obbebex.ee.tree.EEGeneralSection;
import com.obbebex.ee.tree.EENetworkSection;
import com.obbebex.ee.tree.EESectionNode;
import com.obbebex.ee.tree.EESystemSection;
import com.obbebex.ee.tree.EETarget;
import com.obbebex.ee.tree.EETargetDecl;
import com.obbebex.ee.tree.EETargetsSection;
import com.obbebex.ee.tree.EETreeNode;
import com.obbebex.ee.tree.EEUserSection;
import com.obbebex.ee.util.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree model over the shared Configuration that keeps node active flags and listener registrations
 * in step with the tree; the static environment map is shared by every instance.
 */
public class EnvironmentTreeModel extends FilteredTreeModel implements PropertyObjectListener {

    static final long serialVersionUID = 1L;

    /**
     * Environment nodes of the Configurations branch by getKey(null), rebuilt in
     * collectEnvironments and read by isActiveEnvironment; being static, the last validated
     * instance's contents win.
     */
    private static Map<String, EEEnvironment> fEnvironments = new HashMap<String, EEEnvironment>();
    /**
     * Snapshot of the tree as the model last showed it, made of plain nodes that share user
     * objects with the real nodes; validateNode compares it with the current model.
     */
    private DefaultMutableTreeNode            fVisibleTree;
    /**
     * Kept separately so addConfigurationSection and removeConfigurationSection can refill the
     * FILE section in place.
     */
    private EESectionNode                     fConfigurationFileNode;

    public EnvironmentTreeModel() {
        super(new DefaultMutableTreeNode(""));

        // Gets the shared configuration before any branch reads it; the returned instance is not
        // kept here.
        Configuration.getSharedInstance();

        DefaultMutableTreeNode configNode = new DefaultMutableTreeNode("Configuration");
        DefaultMutableTreeNode generalSection = new EEGeneralSection();
        DefaultMutableTreeNode configurationsSection = new EEConfigurationsSection();
        configNode.add(generalSection);
        configNode.add(configurationsSection);

        // Each branch is filled from the SYSTEM declarations at construction time.
        generalSection.add(createCompilerBranch());
        generalSection.add(createTargetBranch());
        generalSection.add(createEnvironmentBranch());

        configurationsSection.add(createSectionBranch(Configuration.Section.SYSTEM));
        configurationsSection.add(createSectionBranch(Configuration.Section.NETWORK));
        configurationsSection.add(createSectionBranch(Configuration.Section.ALL_USERS));
        configurationsSection.add(createSectionBranch(Configuration.Section.USER));

        // The cast holds because createSectionBranch always returns an EESectionNode or throws.
        fConfigurationFileNode = (EESectionNode) createSectionBranch(Configuration.Section.FILE);
        configurationsSection.add(fConfigurationFileNode);

        setRoot(configNode);

        // The snapshot must exist before validateTree, since validateNode starts from
        // fVisibleTree; validateTree then rebuilds it in its finally block.
        buildVisibleTree(null, null);
        validateTree();
        // Listeners are added only after the tree and active flags are in place, so building the
        // tree fires no property events into this model.
        register();

    }

    // ================================================================
    // interface
    // ================================================================
    public boolean isModified() {
        // The modified flag lives on the shared Configuration, so it also reflects changes made
        // through other holders of that instance.
        return Configuration.getSharedInstance().getModified();
    }

    /**
     * Does nothing when unmodified; otherwise saves, writes the user INI file, and only then
     * clears the flag, so a failure in either write leaves the flag set.
     */
    public void save() {
        if (isModified()) {
            Configuration.getSharedInstance().save();
            Configuration.getSharedInstance().writeUserINIFile();
            Configuration.getSharedInstance().setModified(false);
        }
    }

    /**
     * Returns true only when a node with this key was collected and its properties are both
     * enabled and active; an unknown key gives false.
     */
    public static boolean isActiveEnvironment(String key) {
        EEEnvironment env = fEnvironments.get(key);

        if (env == null)
            return false;

        PropertyObject props = env.getPropertyObject();
        return props.getEnabled() && props.getActive();
    }

    // ================================================================
    // debug
    // ================================================================
    public void dumpEnvironments() {
        // Debug output of each collected key with the identity hash of its node.
        for (String key : fEnvironments.keySet()) {
            System.out.println(key + " : " + fEnvironments.get(key).hashCode());
        }
    }

    /**
     * Prints the given plain-node tree by its own child lists, indenting one space per level.
     */
    public void dumpVisibleTree(DefaultMutableTreeNode node, int level) {
        for (int i = 0; i < level; i++)
            System.out.print(" ");

        System.out.println(node.toString());

        Enumeration children = node.children();
        while (children.hasMoreElements()) {
            dumpVisibleTree((DefaultMutableTreeNode) children.nextElement(), level + 1);
        }
    }

    public void dumpVisibleTree() {
        System.out.println("Visible Tree:");
        dumpVisibleTree(fVisibleTree, 0);
    }

    /**
     * Prints the tree as the model reports it, with each node's state in hex, or 0 when the user
     * object is not a PropertyObject.
     */
    private void dumpTree(DefaultMutableTreeNode node, int level) {
        for (int i = 0; i < level; i++)
            System.out.print(" ");

        Object component = node.getUserObject();
        long state = 0;
        if (component instanceof PropertyObject)
            state = ((PropertyObject) component).getState();
        System.out.println(node.toString() + " [" + NumberProperty.toHexString(state) + "]");

        for (TreeNode child : children(node)) {
            dumpTree((DefaultMutableTreeNode) child, level + 1);
        }
    }

    public void dumpTree() {
        System.out.println("Filtered Tree:");
        dumpTree((DefaultMutableTreeNode) getRoot(), 0);
    }

    /**
     * Lists each node from asList(null) by its dotted path from the root with its hex state, and
     * flags nodes the filter hides.
     */
    public void ListTree() {
        System.out.println("Tree List:");

        for (TreeNode node : asList(null)) {
            long state = 0;
            Object component = ((DefaultMutableTreeNode) node).getUserObject();
            if (component instanceof PropertyObject)
                state = ((PropertyObject) component).getState();
            System.out.println(nodeName(node) + " [" + NumberProperty.toHexString(state) + "] " + (isFiltered(node) ? " filtered out" : ""));
        }
    }

    // ================================================================
    // Model Changes
    // ================================================================

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // Only EETreeNode values can be renamed; the new name is trimmed, and other node types are
        // left unchanged.
        Object value = path.getLastPathComponent();
        if (value instanceof EETreeNode) {
            EETreeNode node = (EETreeNode) value;
            node.setName(newValue.toString().trim());
            validateTree();
        }
    }

    @Override
    public void removeNodeFromParent(MutableTreeNode node) {
        // Listeners are removed from the whole subtree before detaching it, so removed property
        // objects stop triggering revalidation of this model.
        unregister(node);
        super.removeNodeFromParent(node);
        Configuration.getSharedInstance().setModified(true);
        validateTree();
    }

    @Override
    public void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent, int index) {
        // The new subtree is registered after insertion, then the configuration is marked modified
        // and the tree revalidated.
        super.insertNodeInto(newChild, parent, index);
        register(newChild);
        Configuration.getSharedInstance().setModified(true);
        validateTree();
    }

    /**
     * Environment nodes are also removed from their section's Environments, and declaration nodes
     * also take every environment built on them; any other node type only marks the configuration
     * modified and revalidates.
     */
    public void removeNode(EETreeNode node) {
        if (node instanceof EEEnvironmentNode) {
            removeEnvironmentNode((EEEnvironmentNode) node);
        } else if (node instanceof EEDeclarationNode) {
            removeDeclarationNode((EEDeclarationNode) node);
        }
        Configuration.getSharedInstance().setModified(true);
        validateTree();
    }

    @Override
    protected void appendNode(DefaultMutableTreeNode parent, DefaultMutableTreeNode newNode) {
        // Unlike insertNodeInto, the modified flag is set before registering; the order matters to
        // no step here since validateTree runs last.
        super.appendNode(parent, newNode);
        Configuration.getSharedInstance().setModified(true);
        register(newNode);
        validateTree();
    }

    /**
     * Builds a derived declaration from the base node's declaration, copies the base properties
     * into it, wraps it in the node class matching its kind and appends it under the base node;
     * any other declaration class throws a RuntimeException.
     */
    public EETreeNode newDeclarationNode(EEDeclarationNode baseNode) {
        DeclObject base = baseNode.getDeclObject();

        DeclObject derivedObject = base.createDerivate(base, null);
        derivedObject.copyProperties(base);

        EEDeclarationNode node = null;
        if (base instanceof CompilerDecl)
            node = new EECompilerDecl((CompilerDecl) derivedObject);
        else if (derivedObject instanceof TargetDecl)
            node = new EETargetDecl((TargetDecl) derivedObject);
        else if (derivedObject instanceof EnvironmentDecl)
            node = new EEEnvironmentDecl((EnvironmentDecl) derivedObject);
        else
            throw new RuntimeException("Invalid DeclObject class.");

        appendNode(baseNode, node);
        return node;
    }

    public EETreeNode addCompilerNode(EESectionNode section, EECompilerDecl compDecl) {
        // The new compiler is named through makeName, so it gets a numbered suffix when a sibling
        // already uses the declaration's name.
        Compiler compiler = new Compiler(section.getEnvironments(), compDecl.getCompilerDecl(), makeName(section, compDecl), true);
        // The compiler is added to the section's Environments as well as to the tree, so the
        // stored configuration and the tree stay in step.
        section.getEnvironments().add(compiler);

        EECompiler node = new EECompiler(compiler);
        appendNode(section, node);
        return node;
    }

    public EETreeNode addCompilerNode(EESectionNode section, EECompiler compNode) {
        // Makes a deep copy of the source compiler, its targets and their environments; only the
        // top copy gets a unique name, nested copies keep their source names.
        EECompiler node = copyCompiler(section.getPropertyObject(), compNode, makeName(section, compNode));
        section.getEnvironments().add(node.getCompiler());
        appendNode(section, node);
        return node;
    }

    public EETreeNode addTargetNode(EECompiler parent, EETargetDecl targDecl) {
        // A target is created from a target declaration under the compiler, named uniquely among
        // the compiler's children, then registered with the compiler before the node is appended.
        Target target = new Target(parent.getCompiler(), targDecl.getTargetDecl(), makeName(parent, targDecl), true);
        parent.getCompiler().newTarget(target);

        EETarget node = new EETarget(target);
        appendNode(parent, node);
        return node;
    }

    public EETreeNode addTargetNode(EECompiler parent, EETarget target) {
        // Copies the source target with its environments under this compiler with a unique name,
        // registering the new Target with the compiler before appending its node.
        EETarget node = copyTarget(parent, target, makeName(parent, target));
        parent.getCompiler().newTarget(node.getTarget());
        appendNode(parent, node);
        return node;
    }

    public EETreeNode addEnvironmentNode(EETarget parent, EEEnvironmentDecl envDecl) {
        // The environment is created from its declaration under the target's Target object and
        // added to it before the node is appended.
        Environment environment = new Environment(parent.getTarget(), envDecl.getEnvironmentDecl(), makeName(parent, envDecl), true);
        parent.getTarget().newEnvironment(environment);

        EEEnvironment node = new EEEnvironment(environment);
        appendNode(parent, node);
        return node;
    }

    public EETreeNode addEnvironmentNode(EETarget parent, EEEnvironment env) {
        // Copies the source environment's properties into a new Environment with a unique name
        // under the target.
        EEEnvironment node = copyEnvironment(parent, env, makeName(parent, env));
        parent.getTarget().newEnvironment(node.getEnvironment());
        appendNode(parent, node);
        return node;
    }

    private EECompiler copyCompiler(PropertyObject parent, EECompiler source, String name) {
        EECompiler compilerNode;
        // The new Compiler takes the source's declaration and copies its properties, then each
        // target child is copied in turn and attached both to the Compiler object and to the new
        // node.
        Compiler compiler = new Compiler(parent, source.getCompilerDecl(), name, true);
        compiler.copyProperties(source.getPropertyObject());
        compilerNode = new EECompiler(compiler);

        // Children are read from the node that findNode resolves for the source, not from the
        // source argument itself.
        Enumeration children = ((EECompiler) findNode(source)).children();
        while (children.hasMoreElements()) {
            EETarget srcTarget = (EETarget) children.nextElement();
            // Nested copies keep their source names, since they go into a new parent that holds no
            // other children.
            EETarget destTarget = copyTarget(compilerNode, srcTarget, srcTarget.toString());
            compiler.newTarget(destTarget.getTarget());
            compilerNode.add(destTarget);
        }
        return compilerNode;
    }

    private EETarget copyTarget(EECompiler parent, EETarget source, String name) {
        EETarget targetNode;
        Target target = new Target(parent.getCompiler(), source.getTargetDecl(), name, true);
        // Properties are copied from the source, and each environment child is copied and attached
        // to both the Target object and the new node.
        target.copyProperties(source.getPropertyObject());
        targetNode = new EETarget(target);

        Enumeration children = ((EETarget) findNode(source)).children();
        while (children.hasMoreElements()) {
            EEEnvironment srcTarget = (EEEnvironment) children.nextElement();
            EEEnvironment destEnvironment = copyEnvironment(targetNode, srcTarget, srcTarget.toString());
            target.newEnvironment(destEnvironment.getEnvironment());
            targetNode.add(destEnvironment);
        }
        return targetNode;
    }

    private EEEnvironment copyEnvironment(EETarget parent, EEEnvironment source, String name) {
        Environment environment = new Environment(parent.getTarget(), source.getEnvironmentDecl(), name, true);
        // Only properties are copied; environments have no child nodes to copy.
        environment.copyProperties(source.getPropertyObject());
        return new EEEnvironment(environment);
    }

    // ================================================================
    // helpers
    // ================================================================
    public boolean isValidName(EETreeNode source, String newName) {
        // A node with no parent accepts any name; otherwise the name must differ, ignoring case,
        // from every sibling the model shows, except the node itself.
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) source.getParent();
        if (parent != null) {
            for (TreeNode node : children(parent)) {
                if ((node != source) && (node.toString().compareToIgnoreCase(newName) == 0))
                    return false;
            }
        }
        return true;
    }

    public void objectForNodeChanged(TreeNode node) {
        nodeChanged(node);
    }

    private String makeName(EETreeNode parent, EETreeNode source) {
        return makeName(parent, source.toString());
    }

    /**
     * Appends " (n)" with n rising from 1 until no child of the parent matches ignoring case; with
     * children "gcc" and "gcc (1)", source "gcc" gives "gcc (1)" on the first pass, "gcc (2)" on
     * the second, and that is returned.
     */
    private String makeName(EETreeNode parent, String source) {
        List children = getAllChildren(findNode(parent));
        String dest = source;
        int count = 1;
        boolean matched = false;
        do {
            matched = false;
            // Each pass rescans every child, since a suffixed name can itself clash with an
            // existing child.
            for (DefaultMutableTreeNode child : (List<DefaultMutableTreeNode>) children) {
                if (child.toString().equalsIgnoreCase(dest))
                    matched = true;
            }
            if (matched) {
                dest = source + " (" + count + ")";
                count++;
            }
        } while (matched);
        return dest;
    }

    private String nodeName(TreeNode node) {
        // Builds a dotted path from the root, such as "Configuration.General", for trace and debug
        // output.
        TreeNode parent = node.getParent();
        if (parent == null)
            return node.toString();
        else
            return nodeName(parent) + "." + node.toString();
    }

    /**
     * Walks the snapshot and the model together: a child count difference or any snapshot child
     * now hidden by the filter reloads the matching model node, otherwise each child is checked
     * recursively and then a node-changed event is fired for this node.
     */
    private void validateNode(DefaultMutableTreeNode source) {

        // The model node matching this snapshot node, looked up through findNode.
        DefaultMutableTreeNode dest = findNode(source);

        int sourceCount = source.getChildCount();
        int destCount = getChildCount(dest);
        boolean mismatch = false;

        try {
            if (sourceCount != destCount) {
                mismatch = true;
            } else {
                List sourceChildren = Collections.list(source.children());
                for (DefaultMutableTreeNode node : (List<DefaultMutableTreeNode>) sourceChildren) {
                    if (isFiltered(node))
                        mismatch = true;
                }
                // Children are only checked when this level matches, since a reload already
                // refreshes the whole branch below it.
                if (!mismatch) {
                    for (DefaultMutableTreeNode child : (List<DefaultMutableTreeNode>) sourceChildren) {
                        validateNode(child);
                    }
                }
            }

            if (mismatch) {
                Trace.println(2, "reload <" + nodeName(dest) + ">");
                reload(dest);
            } else {
                Trace.println(2, "objectForNodeChanged <" + nodeName(dest) + ">");
                objectForNodeChanged(dest);
            }
        } catch (Exception e) {

        }
    }

    private void collectEnvironments() {

        // Rebuilt from scratch on every validation so removed nodes drop out of the map; a later
        // node with the same key replaces an earlier one.
        fEnvironments.clear();

        for (TreeNode node : asList(getConfigurationsSection())) {
            if (node instanceof EEEnvironment)
                fEnvironments.put(((EEEnvironment) node).getKey(null), (EEEnvironment) node);
            // Every environment node is reset to active first, so the priority checks start from a
            // known state.
            if (node instanceof EEEnvironmentNode) {
                PropertyObject props = ((EEEnvironmentNode) node).getPropertyObject();
                props.setActive(true);
            }
        }
    }

    private boolean isSystem(EEEnvironment env) {
        // Section membership is decided by comparing the node's section name with the section's
        // toString value.
        return env.getSectionName().equals(Configuration.Section.SYSTEM.toString());
    }

    private boolean isNetwork(EEEnvironment env) {
        return env.getSectionName().equals(Configuration.Section.NETWORK.toString());
    }

    private boolean isAllUsers(EEEnvironment env) {
        return env.getSectionName().equals(Configuration.Section.ALL_USERS.toString());
    }

    private boolean isUser(EEEnvironment env) {
        return env.getSectionName().equals(Configuration.Section.USER.toString());
    }

    /**
     * Looks up the node that getKey returns for this environment in the other section, and asks
     * whether that node is enabled and active.
     */
    private boolean isActive(EEEnvironment env, Configuration.Section section) {
        return isActiveEnvironment(env.getKey(section));
    }

    /**
     * used priorities
     * user > all_users > network > system
     */
    private boolean validateEnvironment(EEEnvironment env) {
        // An environment in a higher-priority section hides the same key in lower ones; for
        // example, a NETWORK environment whose USER or ALL_USERS counterpart is enabled and active
        // becomes inactive. USER and FILE environments match no branch and depend only on being
        // enabled.
        PropertyObject props = env.getPropertyObject();
        boolean active = true;

        boolean enabled = props.getEnabled();
        props.setActive(true);

        if (isAllUsers(env)) {
            if (isActive(env, Configuration.Section.USER))
                active = false;
        } else if (isNetwork(env)) {
            if (isActive(env, Configuration.Section.USER))
                active = false;
            else if (isActive(env, Configuration.Section.ALL_USERS))
                active = false;
        } else if (isSystem(env)) {
            if (isActive(env, Configuration.Section.USER))
                active = false;
            else if (isActive(env, Configuration.Section.ALL_USERS))
                active = false;
            else if (isActive(env, Configuration.Section.NETWORK))
                active = false;
        }

        // The result and the stored active flag are both false for a disabled environment,
        // whatever the priority outcome.
        props.setActive(active && enabled);
        return active && enabled;
    }

    /**
     * A target is active only when it is enabled and at least one of its environments ends up
     * active.
     */
    private boolean validateTarget(EETarget target) {
        PropertyObject props = target.getPropertyObject();
        boolean active = false;

        boolean enabled = props.getEnabled();
        props.setActive(true);

        // The loop does not stop at the first active environment, so every child still gets its
        // active flag recomputed.
        for (TreeNode env : children(target))
            if (validateEnvironment((EEEnvironment) env))
                active = true;

        props.setActive(active && enabled);
        return active && enabled;
    }

    /**
     * Same rule one level up: a compiler with one target whose only environment is disabled and a
     * second target with an active environment is active if the compiler itself is enabled.
     */
    private boolean validateCompiler(EECompiler compiler) {
        PropertyObject props = compiler.getPropertyObject();
        boolean active = false;
        boolean enabled = props.getEnabled();

        props.setActive(true);

        for (TreeNode target : children(compiler))
            if (validateTarget((EETarget) target))
                active = true;

        props.setActive(active && enabled);
        return active && enabled;

    }

    /**
     * Visits the configuration sections from the last added to the first, so USER is processed
     * before ALL_USERS, NETWORK and SYSTEM, and higher-priority flags are already set when lower
     * sections check them.
     */
    private void validateActiveNodes() {
        EEConfigurationsSection config = getConfigurationsSection();

        int count = getChildCount(config);

        for (int i = count - 1; i >= 0; i--) {
            for (TreeNode compiler : children((TreeNode) getChild(config, i)))
                validateCompiler((EECompiler) compiler);
        }
    }

    /**
     * With a null source, starts a new snapshot from the model root and stores it in fVisibleTree;
     * otherwise copies the model children of dest under source, recursively.
     */
    private void buildVisibleTree(DefaultMutableTreeNode source, DefaultMutableTreeNode dest) {

        if (source == null) {
            dest = (DefaultMutableTreeNode) getRoot();

            fVisibleTree = source = new DefaultMutableTreeNode(dest.toString());
        }

        // the visible tree holds copies so the model nodes keep their parents
        for (TreeNode child : children(dest)) {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) child;
            DefaultMutableTreeNode copy = new DefaultMutableTreeNode(childNode.toString());
            copy.setUserObject(childNode.getUserObject());
            source.add(copy);
            buildVisibleTree(copy, childNode);
        }
    }

    /**
     * The steps depend on their order: the map must be filled before the active flags are
     * computed, and the flags before the snapshot is compared.
     */
    private void validateTree() {

        try {
            collectEnvironments();
            validateActiveNodes();
            validateNode(fVisibleTree);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after a failure, so the next comparison always starts from the tree as the
            // model shows it now.
            buildVisibleTree(null, null);
        }
    }

    private EEConfigurationsSection getConfigurationsSection() {
        // Searches the root's children as the model reports them; returns null when the section is
        // not among them.
        for (TreeNode node : children(null)) {
            if (node instanceof EEConfigurationsSection)
                return (EEConfigurationsSection) node;
        }
        return null;
    }

    private EEGeneralSection getGeneralSection() {
        for (TreeNode node : children(null)) {
            if (node instanceof EEGeneralSection)
                return (EEGeneralSection) node;
        }
        return null;
    }

    // ================================================================
    // private
    // ================================================================

    /**
     * Deletes a declaration node together with all environment nodes
     * that reference its declaration.
     * 
     * @param node EEDeclarationNode
     */
    private void removeDeclarationNode(EEDeclarationNode node) {
        // Every node in the listing is checked, so environments that use this declaration are
        // removed from all sections before the declaration itself.
        DeclObject declObject = node.getDeclObject();

        for (TreeNode treeNode : asList(null)) {
            if (treeNode instanceof EEEnvironmentNode) {
                EEEnvironmentNode envNode = (EEEnvironmentNode) treeNode;
                if (envNode.getEnvironmentObject().getDeclaration().equals(declObject))
                    removeEnvironmentNode(envNode);
            }
        }
        declObject.removeDerivate();
        removeNodeFromParent(node);
    }

    private void removeEnvironmentNode(EEEnvironmentNode node) {
        // The environment is removed from its section's Environments first, then its node leaves
        // the tree.
        Configuration.getSharedInstance().getEnvironments(node.getSection()).removeObject(node.getEnvironmentObject());
        removeNodeFromParent(node);
    }

    /**
     * finds the EETreeNode holding the given property object in the model tree
     * 
     * @param editProperty property to be found
     * @return EETreeNode found treenode,
     *         <code>null</code> if not found
     */
    private EETreeNode findNode(PropertyObject editProperty) {

        // Matches by identity, not equals, and returns the first node in the asList(null) order.
        if (editProperty == null) {
            return null;
        }

        for (TreeNode treeNode : asList(null)) {
            if (treeNode instanceof EETreeNode) {
                EETreeNode node = (EETreeNode) treeNode;
                if (editProperty == node.getPropertyObject()) {
                    return node;
                }
            }
        }

        return null;
    }

    // ================================================================
    // PropertyObjectListener interface
    // ================================================================
    public void propertyObjectChange(PropertyObjectChangeEvent inEvent) {
        // Any event marks the configuration modified, but only name and state changes trigger a
        // revalidation.
        PropertyObject source = (PropertyObject) inEvent.getSource();
        int operation = inEvent.getChange();

        Configuration.getSharedInstance().setModified(true);

        // 2: name changed, 1: state changed
        if (operation == PropertyObjectChangeEvent.NAME_CHANGED) {
            String oldName = inEvent.oldValue().toString();
            String newName = inEvent.newValue().toString();
            Trace.println(2, getClass().getName() + " received propertyChange <NAME old='" + oldName + "' new='" + newName + "'> for " + source.getClass().getName() + " <" + source.getName() + ">");
            validateTree();
        } else if (operation == PropertyObjectChangeEvent.STATE_CHANGED) {
            // State values arrive boxed as Long and are unboxed here for hex trace output.
            long oldState = (Long) inEvent.oldValue();
            long newState = (Long) inEvent.newValue();
            Trace.println(2, getClass().getName() + " received propertyChange <STATE old='" + NumberProperty.toHexString(oldState) + "' new='" + NumberProperty.toHexString(newState) + "' for " + source.getClass().getName() + " <" + source.getName() + ">");
            validateTree();
        }
    }

    @Override
    public void setFilter(TreeFilter filter) {
        // Listeners are removed before the filter changes and added afterwards, so registration
        // follows the nodes seen under the new filter.
        unregister();
        super.setFilter(filter);
        register();
        TreeNode node = (TreeNode) getRoot();
        // Setting the root to null and back makes the model treat the whole tree as new.
        super.setRoot(null);
        super.setRoot(node);
        validateTree();
    }

    @Override
    public void filterChanged() {
        // Repeats the setFilter steps for a filter whose settings changed in place, firing a
        // structure change on the root before the root reset.
        TreeNode node = (TreeNode) getRoot();
        unregister();
        nodeStructureChanged(node);
        register();
        super.setRoot(null);
        super.setRoot(node);
        validateTree();
    }

    /**
     * Post-order traversal over the model's children: every subtree is returned before its own
     * root, so root R with children A (child A1) and B yields A1, A, B, R.
     */
    class DepthFirstEnumeration implements Enumeration<TreeNode> {
        protected TreeNode                   root;
        protected Enumeration<TreeNode>      children;
        protected Enumeration<TreeNode>      subtree;

        /**
         * Constructs an enumeration that traverses the supplied subtree,
         * returning the nodes in depth-first order.
         * 
         * @param node the root node of the subtree to traverse
         */
        public DepthFirstEnumeration(TreeNode node) {
            root = node;
            // The child list is taken once at construction, so later tree changes do not affect a
            // traversal already started.
            children = new EnumerationList(children(root));
            subtree = DefaultMutableTreeNode.EMPTY_ENUMERATION;
        }

        /**
         * Returns true if there are any more nodes to be returned.
         * 
         * @return true if there are more element
         */
        public boolean hasMoreElements() {
            // True until the root itself has been returned, which is always the last step.
            return root != null;
        }

        /**
         * Returns the next element in the enumeration, or null
         * if there are no more elements.
         * 
         * @return the next node in the depth-first enumeration
         */
        public TreeNode nextElement() {
            TreeNode retval;
            // Drains the current child's subtree first, then starts the next child, and returns
            // the root once no children remain.
            if (subtree.hasMoreElements()) {
                retval = subtree.nextElement();
            } else if (children.hasMoreElements()) {
                subtree = new DepthFirstEnumeration(children.nextElement());
                retval = subtree.nextElement();
            } else {
                retval = root;
                root = null;
            }
            return retval;
        }
    }

    /**
     * Enumeration over a list by index, used to feed the model's child lists into
     * DepthFirstEnumeration.
     */
    class EnumerationList implements Enumeration<TreeNode> {

        List<TreeNode> fList;
        int            fCurrent;

        EnumerationList(List<TreeNode> list) {
            fList = list;
            fCurrent = 0;
        }

        public boolean hasMoreElements() {
            return fCurrent < fList.size();
        }

        public TreeNode nextElement() {
            // Checks and advances under the list's lock, and throws NoSuchElementException once
            // the index passes the end.
            synchronized (fList) {
                if (fCurrent < fList.size()) {
                    return fList.get(fCurrent++);
                }
            }
            throw new NoSuchElementException("Vector Enumeration");
        }
    }

    /**
     * A null parent means the model root; the result holds every node of that subtree in
     * post-order.
     */
    private List<TreeNode> depthFirstEnumeration(TreeNode parent) {
        if (parent == null)
            parent = (TreeNode) getRoot();

        return Collections.list(new DepthFirstEnumeration(parent));
    }

    /**
     * Reads children through the model's getChildCount and getChild, so callers see the children
     * as the model reports them; a null parent means the root.
     */
    private List<TreeNode> children(TreeNode parent) {
        if (parent == null)
            parent = (TreeNode) getRoot();

        int count = getChildCount(parent);
        List<TreeNode> result = new ArrayList<TreeNode>(count);
        for (int i = 0; i < count; i++) {
            result.add((TreeNode) getChild(parent, i));
        }
        return result;
    }

    // ----------------------------------------------------------------
    // register / unregister
    // ----------------------------------------------------------------
    private void register() {
        register((TreeNode) getRoot());
    }

    private void unregister() {
        // Removes this model's listener from the property object of each node in asList(null).
        for (TreeNode treeNode : asList(null)) {
            if (treeNode instanceof EETreeNode) {
                EETreeNode node = (EETreeNode) treeNode;
                PropertyObject property = node.getPropertyObject();
                if (property != null)
                    property.removePropertyObjectChangeListener(this);
            }
        }
    }

    /**
     * Removes the listener from this node and, recursively, from every child the model reports;
     * nodes without a property object are skipped.
     */
    private void unregister(TreeNode source) {

        if (source instanceof EETreeNode) {
            PropertyObject property = ((EETreeNode) source).getPropertyObject();
            if (property != null)
                property.removePropertyObjectChangeListener(this);
        }

        for (TreeNode child : children(source)) {
            unregister(child);
        }
    }

    /**
     * Adds this model as listener on this node's property object and those of every child the
     * model reports.
     */
    private void register(TreeNode source) {

        if (source instanceof EETreeNode) {
            PropertyObject property = ((EETreeNode) source).getPropertyObject();
            if (property != null)
                property.addPropertyChangeObjectListener(this);
        }

        for (TreeNode child : children(source)) {
            register(child);
        }
    }

    // ================================================================
    // factory methods
    // ================================================================

    private MutableTreeNode createCompilerBranch() {
        EECompilerSection top = new EECompilerSection();
        // The section node carries the SYSTEM compiler properties, with state propagation switched
        // off on them.
        top.setUserObject(Configuration.getSharedInstance().getDeclarations(Configuration.Section.SYSTEM).getCompilerProperties());
        top.getPropertyObject().setPropragateState(false);

        for (CompilerDecl origin : Configuration.getSharedInstance().getDeclarations(Configuration.Section.SYSTEM).getCompilers()) {

            EECompilerDecl compilerDecl = new EECompilerDecl(origin);
            // Derived declarations appear one level below their origin.
            for (DeclObject derivedDecl : origin.getDerivates()) {
                compilerDecl.add(new EECompilerDecl((CompilerDecl) derivedDecl));

            }
            top.add(compilerDecl);
        }
        return top;
    }

    private MutableTreeNode createTargetBranch() {
        EETargetsSection top = new EETargetsSection();
        // Built like the compiler branch, from the SYSTEM target declarations and their derived
        // declarations.
        top.setUserObject(Configuration.getSharedInstance().getDeclarations(Configuration.Section.SYSTEM).getTargetProperties());
        top.getPropertyObject().setPropragateState(false);

        for (TargetDecl origin : Configuration.getSharedInstance().getDeclarations(Configuration.Section.SYSTEM).getTargets()) {
            EETargetDecl compilerDecl = new EETargetDecl(origin);
            for (DeclObject derivedDecl : origin.getDerivates()) {
                compilerDecl.add(new EETargetDecl((TargetDecl) derivedDecl));

            }
            top.add(compilerDecl);
        }
        return top;
    }

    private MutableTreeNode createEnvironmentBranch() {
        EEEnvironmentsSection top = new EEEnvironmentsSection();
        // Built like the compiler branch, from the SYSTEM environment declarations and their
        // derived declarations.
        top.setUserObject(Configuration.getSharedInstance().getDeclarations(Configuration.Section.SYSTEM).getEnvironmentProperties());
        top.getPropertyObject().setPropragateState(false);

        for (EnvironmentDecl origin : Configuration.getSharedInstance().getDeclarations(Configuration.Section.SYSTEM).getEnvironments()) {
            EEEnvironmentDecl compilerDecl = new EEEnvironmentDecl(origin);
            for (DeclObject derivedDecl : origin.getDerivates()) {
                compilerDecl.add(new EEEnvironmentDecl((EnvironmentDecl) derivedDecl));

            }
            top.add(compilerDecl);
        }
        return top;
    }

    /**
     * Builds one configuration section node: any other section value throws, the node is writable
     * only when the configuration can write that section, and it is filled only when the section
     * has environments.
     */
    private MutableTreeNode createSectionBranch(Configuration.Section section) {
        Environments upperLevelEnvironments = null;
        EESectionNode sectionNode = null;

        if (section == Configuration.Section.SYSTEM) {
            sectionNode = new EESystemSection();
        } else if (section == Configuration.Section.NETWORK) {
            sectionNode = new EENetworkSection();
        } else if (section == Configuration.Section.ALL_USERS) {
            sectionNode = new EEAllUsersSection();
        } else if (section == Configuration.Section.USER) {
            sectionNode = new EEUserSection();
        } else if (section == Configuration.Section.FILE) {
            sectionNode = new EEFileSection();
        } else {
            throw new RuntimeException("bad section '" + section.name() + "'");
        }

        if (Configuration.getSharedInstance().canWrite(section))
            sectionNode.setWritable(true);

        if (Configuration.getSharedInstance().hasEnvironments(section)) {
            Environments envs = Configuration.getSharedInstance().getEnvironments(section);
            // The Environments object is named after the section, which the isSystem family of
            // checks later compares against.
            envs.setName(section.toString());
            sectionNode.setUserObject(envs);

            for (Compiler compiler : envs.getCompiler()) {
                sectionNode.add(createCompiler(compiler));
            }
        }

        return sectionNode;
    }

    /**
     * Builds the compiler, target and environment node levels recursively from the configuration
     * objects, in their stored order.
     */
    private MutableTreeNode createCompiler(Compiler compiler) {
        EECompiler compilerNode = new EECompiler(compiler);
        for (Target target : compiler.getTargets()) {
            compilerNode.add(createTarget(target));
        }
        return compilerNode;
    }

    private MutableTreeNode createTarget(Target target) {
        EETarget targetNode = new EETarget(target);
        for (Environment environment : target.getEnvironments()) {
            targetNode.add(createEnvironment(environment));
        }
        return targetNode;
    }

    private MutableTreeNode createEnvironment(Environment environment) {
        return new EEEnvironment(environment);
    }

    EESectionNode getConfigurationFileNode() {
        return fConfigurationFileNode;
    }

    /**
     * Refills the FILE section node in place from the configuration: old listeners are removed,
     * the user object, writable flag and children are replaced, and filterChanged registers the
     * new nodes and revalidates. Does nothing when FILE has no environments.
     */
    public void addConfigurationSection() {
        if (Configuration.getSharedInstance().hasEnvironments(Configuration.Section.FILE)) {
            Environments envs = Configuration.getSharedInstance().getEnvironments(Configuration.Section.FILE);
            envs.setName(Configuration.Section.FILE.toString());
            unregister(fConfigurationFileNode);
            fConfigurationFileNode.setUserObject(envs);
            fConfigurationFileNode.setWritable(Configuration.getSharedInstance().canWrite(Configuration.Section.FILE));
            fConfigurationFileNode.removeAllChildren();

            for (Compiler compiler : envs.getCompiler()) {
                fConfigurationFileNode.add(createCompiler(compiler));
            }
            filterChanged();
        }
    }

    public void removeConfigurationSection() {
        // Empties the FILE section node and replaces its user object with the section name,
        // keeping the node itself in the tree.
        fConfigurationFileNode.setUserObject(new String(Configuration.Section.FILE.toString()));
        fConfigurationFileNode.removeAllChildren();
        filterChanged();
    }
}
