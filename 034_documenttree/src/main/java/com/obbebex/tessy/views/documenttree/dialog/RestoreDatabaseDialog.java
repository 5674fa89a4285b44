/*
 * Lets the user pick a backup folder, shows the module backups (*.TMB) and requirement files
 * (*.REQ, *.xml) found in it as two checkbox trees, and records what was chosen for restoring.
 * Changing the folder combo's text rescans the folder. The scan rebuilds a descriptor tree through
 * DocumentTreeInputProvider and a requirement list through RequirementsInputProvider, sets the
 * three settings checkboxes, and then update() recomputes the checked modules and requirements. OK
 * is enabled only while at least one module is checked; okPressed stores the folder, the settings
 * flags and the recent-folder list before closing. The public getters read that stored state, and
 * getDocuments turns the chosen file names into a RestoreObject tree that can be searched by a
 * model object's name path.
 */
package com.obbebex.tessy.views.documenttree.dialog;

import com.obbebex.ite.common.util.stringconversion.ListUtilities;
import com.obbebex.ite.common.util.stringconversion.URLStringEncoder;
import com.obbebex.tessy.views.documenttree.Activator;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.tessy.model.common.TessyService;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.FolderContainer;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.dialog.PersistableDialog;
import com.obbebex.ui.icons.common.Icon;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class RestoreDatabaseDialog extends PersistableDialog {
    
    /**
     * Preference key for the remembered backup folders; the constructor reads the value back by
     * splitting it at commas.
     */
    private static final String RESTORE_DATABASE_RECENT_FOLDERS = "RESTORE_DATABASE_RECENT_FOLDERS";
    /**
     * Prefix only: the real key has "_" and the project name appended, so each project remembers
     * its own last folder.
     */
    private static final String RESTORE_DATABASE_MOST_RECENT_FOLDER = "RESTORE_DATABASE_LAST_OUTPUT_DIRECTORY";
    
    private static final String DIALOG_TITLE = "Restore Database";
    private static final String FORM_TITLE = "Select Modules";
    
    /**
     * Stateless singleton that turns the backup file names of one directory into a
     * ProjectDescriptor tree of documents, folders and modules.
     */
    enum DocumentTreeInputProvider {
                                    INSTANCE;
        
        /**
         * One parsed backup file name: the document, the folder path between the document and the
         * module, the module, and the file it came from.
         */
        private static class TMBFileDescriptor {
            private final File file;
            private final String document;
            private final String module;
            private final List<String> folders;
            
            public TMBFileDescriptor(File file, String document, String module, String... folders) {
                this.file = file;
                this.document = document;
                this.module = module;
                // A null folder array becomes an empty list; otherwise the list is a fixed-size
                // view over the passed array.
                this.folders = folders == null ? new ArrayList<>() : Arrays.asList(folders);
            }
            
            public File getFile() {
                return file;
            }
            
            public String getDocument() {
                return document;
            }
            
            public String getModule() {
                return module;
            }
            
            public List<String> getFolders() {
                // Returns a copy, so callers cannot change the stored folder path.
                return new ArrayList<>(folders);
            }
        }
        
        /***
         * Parse TMB files and create project input for restore dialog.
         * @param directory 
         *            the {@link File File} of the directory
         * @return
         *            project descriptor
         */
        public ProjectDescriptor createInput(File directory) {
            // A null result leaves the module tree with no ProjectDescriptor input, so
            // DocumentTreeContentProvider supplies no elements and no module can be checked.
            if (directory == null || !directory.isDirectory()) {
                return null;
            }
            File[] tmbFiles = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // The extension is compared after upper-casing, so "x.tmb" and "x.TMB" both
                    // match, unlike the case-sensitive requirement filter.
                    return pathname.isFile() && pathname.getName().toUpperCase().endsWith(".TMB");
                }
            });
            
            // listFiles returns null when the directory cannot be read; both that case and an
            // empty result give no tree.
            if (tmbFiles == null || tmbFiles.length == 0) {
                return null;
            }
            
            List<TMBFileDescriptor> tmbFileDescriptors = new ArrayList<>(tmbFiles.length);
            for (File file : tmbFiles) {
                String fileName = file.getName();
                // Drops the four characters of the extension, whose presence the filter
                // guarantees.
                fileName = fileName.substring(0, fileName.length() - 4);
                // The name is read as document.folder….module, each part decoded separately.
                // Example: "Doc.F1.F2.Mod.TMB" gives tokens [Doc, F1, F2, Mod], so the document is
                // Doc, the folders are [F1, F2] and the module is Mod. A name with a single token,
                // such as "Mod.TMB", is skipped.
                String[] tokens = fileName.split("\\.");
                if (tokens.length >= 2) {
                    String document = URLStringEncoder.decode(tokens[0]);
                    String module = URLStringEncoder.decode(tokens[tokens.length - 1]);
                    String[] folders = new String[tokens.length - 2];
                    for (int i = 0; i < folders.length; i++) {
                        folders[i] = URLStringEncoder.decode(tokens[i + 1]);
                    }
                    tmbFileDescriptors.add(new TMBFileDescriptor(file, document, module, folders));
                }
            }
            // Returns null when no file name had the two parts needed for a document and a module.
            if (tmbFileDescriptors.isEmpty()) {
                return null;
            }
            // The root takes the name of the currently open project, not a name from the files, so
            // matches() can compare the root against the real project.
            String projectName =Services.require(TessyService.class).getProject().getName();
            ProjectDescriptor project = new ProjectDescriptor(projectName);
            for (TMBFileDescriptor tmbFileDescriptor : tmbFileDescriptors) {
                // Each create method returns an existing child of the same name and type, so files
                // that share a document or folder prefix land in one branch.
                DocumentDescriptor document = project.createDocument(tmbFileDescriptor.getDocument()); 
                FolderContainerDescriptor<?> parent = document;
                for (String folderName : tmbFileDescriptor.getFolders()) {
                    FolderDescriptor folder = parent.createFolder(folderName);
                    parent = folder;
                }
                // Hangs the module under the deepest folder, or directly under the document when
                // there are no folders. If two files give the same module path, the first one's
                // file is kept.
                parent.createModule(tmbFileDescriptor.getModule(), tmbFileDescriptor.getFile());
            }
            return project;
        }
    }
    
    /**
     * Stateless singleton that lists the requirement files of one directory as a flat list of
     * descriptors.
     */
    enum RequirementsInputProvider {
                                    INSTANCE;
        
        /***
         * Parse REQ files and the requirement documents Save Database writes (*.xml) and create
         * requirements input for restore dialog.
         * @param directory 
         *            the {@link File File} of the directory
         * @return
         *            list of requirement descriptors
         */
        public List<RequirementDescriptor> createInput(File directory) {
            // Returns an empty list rather than null, so requirementInput never becomes null and
            // the isEmpty check in createDialogArea holds.
            if (directory == null || !directory.isDirectory()) {
                return Collections.emptyList();
            }
            File[] files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // The extension check is case-sensitive: ".req" or ".XML" files are not
                    // listed.
                    return pathname.isFile() && (pathname.getName().endsWith(".REQ") || pathname.getName().endsWith(".xml"));
                }
            });
            if (files == null || files.length == 0) {
                return Collections.emptyList();
            }
            List<RequirementDescriptor> requirements = new ArrayList<>(files.length);
            for (File file : files) {
                String fileName = file.getName();
                // Drops the four characters of ".REQ" or ".xml". A file named exactly so leaves an empty
                // name and is skipped.
                fileName = fileName.substring(0, fileName.length() - 4);
                if (!fileName.isEmpty()) {
                    // The decoded name is the label shown in the requirements tree; the file is
                    // kept for getRequirementFiles.
                    fileName = URLStringEncoder.decode(fileName);
                    requirements.add(new RequirementDescriptor(fileName, file));
                }
            }
            return requirements;
        }
    }
    
    /**
     * A node in a tree of names that mirrors project, document, folder and module. The constructor
     * adds the node to its parent's children, so building a node is enough to attach it to the
     * tree.
     */
    private static abstract class TessyObjectDescriptor<T extends TessyObject<?>> {
        private final String name;
        private final TessyObjectDescriptor<?> parent;
        private final List<TessyObjectDescriptor<?>> children;
        
        public TessyObjectDescriptor(TessyObjectDescriptor<?> parent, String name) {
            this.children = new ArrayList<>();
            if (parent != null) {
                // The create methods rely on this registration and never add the new node to the
                // list themselves.
                parent.children.add(this);
            }
            this.parent = parent;
            this.name = name;
        }
        
        public String getName() {
            return name;
        }
        
        public TessyObjectDescriptor<?> getParent() {
            return parent;
        }
        
        public List<TessyObjectDescriptor<?>> getChildren() {
            // Returns a copy, so content providers and the search queue cannot alter the tree.
            return new ArrayList<>(children);
        }
        
        /**
         * Linear search that needs both the type and the name to agree, so a folder and a module
         * with the same name stay separate children. The first match in insertion order wins, and
         * null means there is none.
         */
        public <C extends TessyObjectDescriptor<?>> C getChild(String name, Class<C> type) {
            for (TessyObjectDescriptor<?> child : children) {
                if (type.isInstance(child) && child.getName().equals(name)) {
                    return type.cast(child);
                }
            }
            return null;
        }
        
        public boolean hasChildren() {
            return !children.isEmpty();
        }
        
        public abstract Class<T> getType();
        
        /**
         * True when the object has this node's model type and its chain of names up to the top
         * equals this node's chain. Only the starting object's type is checked; the ancestors are
         * compared by name alone. Example: a module descriptor Mod under F1 under Doc under
         * project P matches a model module Mod whose parents are named F1, Doc and P.
         */
        public boolean matches(Object object) {
            if (object == null) {
                return false;
            }
            
            Class<T> type = getType();
            if (!type.isInstance(object)) {
                return false;
            }
            
            TessyObjectDescriptor<?> descriptor = this;
            TessyObject<?> tessyObject = type.cast(object);
            // Compares one level per pass, then moves both sides up one parent.
            while (true) {
                if (!descriptor.getName().equals(tessyObject.getName())) {
                    return false;
                }
                descriptor = descriptor.getParent();
                tessyObject = (TessyObject<?>) tessyObject.getParent();
                if (descriptor == null || tessyObject == null) {
                    break;
                }
            }
            // Both chains must end together; a chain that is shorter on one side gives false.
            if (descriptor == null && tessyObject == null) {
                return true;
            }
            return false;
        }
    }
    
    /**
     * Root of the module tree; it has no parent and holds only documents.
     */
    static class ProjectDescriptor extends TessyObjectDescriptor<Project> {
        
        public ProjectDescriptor(String name) {
            super(null, name);
        }
        
        @Override
        public Class<Project> getType() {
            return Project.class;
        }
        
        /**
         * Get-or-create: a second file for the same document reuses the first descriptor.
         */
        public DocumentDescriptor createDocument(String name) {
            DocumentDescriptor result = getChild(name, DocumentDescriptor.class);
            if (result == null) {
                result = new DocumentDescriptor(this, name);
            }
            return result;
        }
    }
    
    /**
     * Shared base for documents and folders, both of which can hold folders and modules.
     */
    private static abstract class FolderContainerDescriptor<T extends FolderContainer<?>> extends TessyObjectDescriptor<T> {
        
        public FolderContainerDescriptor(TessyObjectDescriptor<?> parent, String name) {
            super(parent, name);
        }
        
        public FolderDescriptor createFolder(String name) {
            FolderDescriptor result = getChild(name, FolderDescriptor.class);
            if (result == null) {
                result = new FolderDescriptor(this, name);
            }
            return result;
        }
        
        /**
         * An existing module of that name is returned unchanged, keeping its original file.
         */
        public ModuleDescriptor createModule(String name, File tmbFile) {
            ModuleDescriptor result = getChild(name, ModuleDescriptor.class);
            if (result == null) {
                result = new ModuleDescriptor(this, name, tmbFile);
            }
            return result;
        }
    }
    
    private static class DocumentDescriptor extends FolderContainerDescriptor<Document> {
        
        public DocumentDescriptor(ProjectDescriptor parent, String name) {
            super(parent, name);
        }
        
        @Override
        public Class<Document> getType() {
            return Document.class;
        }
    }
    
    private static class FolderDescriptor extends FolderContainerDescriptor<Folder> {
        
        public FolderDescriptor(FolderContainerDescriptor<?> parent, String name) {
            super(parent, name);
        }
        
        @Override
        public Class<Folder> getType() {
            return Folder.class;
        }
    }
    
    /**
     * Leaf of the tree that carries its backup file; only these are counted as selected modules.
     */
    private static class ModuleDescriptor extends TessyObjectDescriptor<Module> {
        private final File tmbFile;
        
        public ModuleDescriptor(FolderContainerDescriptor<?> parent, String name, File tmbFile) {
            super(parent, name);
            this.tmbFile = tmbFile;
        }
        
        @Override
        public Class<Module> getType() {
            return Module.class;
        }
        
        public File getTMBFile() {
            return tmbFile;
        }
    }
    
    /**
     * Flat entry of the requirements list; it has no parent or children.
     */
    static class RequirementDescriptor {
        private final String name;
        private final File file;
        
        public RequirementDescriptor(String name, File file) {
            this.name = name;
            this.file = file;
        }
        
        public String getName() {
            return name;
        }
        
        public File getFile() {
            return file;
        }
    }
    
    private final IPreferenceStore preferences;
    /**
     * Items of the folder combo. The default backup folder is entry 0, followed by the remembered
     * folders that still exist; setValues puts a newly used folder first.
     */
    private final List<String> recentFiles;
    
    private ContainerCheckedTreeViewer moduleViewer;
    private Button selectAllModulesButton;
    private Button deselectAllModulesButton;
    private Label moduleCountLabel;
    
    private ContainerCheckedTreeViewer requirementsViewer;
    private Button selectAllRequirementsButton;
    private Button deselectAllRequirementsButton;
    private Label requirementsCountLabel;
    
    private ComboViewer folderViewer;
    private Button selectFolderButton;
    
    private Button restoreCoverageSettingsButton;
    private Button restoreReportSettingsButton;
    private Button restoreDialogSettingsButton;
    
    private File backupFolder;
    private boolean restoreCoverageSettings;
    private boolean restoreReportSettings;
    private boolean restoreDialogSettings;
    
    /**
     * Rebuilt on each change of the folder text; null when the folder holds no usable backup
     * files.
     */
    private ProjectDescriptor projectInput;
    /**
     * Never null: it starts empty and RequirementsInputProvider returns an empty list rather than
     * null.
     */
    private List<RequirementDescriptor> requirementInput;
    
    /**
     * Recomputed by update() from the check marks; the getters and okPressed read these lists.
     */
    private List<ModuleDescriptor> modules;
    private List<RequirementDescriptor> requirements;
    
    private final Project project;
    private final String defaultOutputDirectory;
    /**
     * Set by the constructor and read by the deferred initialisation to decide what gets
     * preselected.
     */
    private boolean isInitialRestore;
    
    /***
     * Creates the restore dialog.
     * @param parentShell
     *            the parent shell
     * @param initialRestore 
     *            flag indicating an initial restore
     */
    public RestoreDatabaseDialog(Shell parentShell, boolean initialRestore) {
        super(parentShell);
        this.preferences = Activator.getDefault().getPreferenceStore();
        this.recentFiles = new ArrayList<>();
        this.requirementInput = Collections.emptyList();
        this.modules = new ArrayList<>();
        this.requirements = new ArrayList<>();
        project = Services.require(TessyService.class).getProject();
        // The project's own backup folder is always offered and serves as the fallback selection.
        defaultOutputDirectory = project.getBackupFolder().getPath();
        recentFiles.add(defaultOutputDirectory);
        // On an initial restore the remembered folders are ignored and the combo offers only the
        // default folder.
        if (!initialRestore) {
            String fileNames = preferences.getString(RESTORE_DATABASE_RECENT_FOLDERS);
            List<String> recentFiles = ListUtilities.ListFromString(fileNames, ",");
            for (String fileName : recentFiles) {
                // Remembered folders that no longer exist as directories are dropped from the
                // offer.
                if (new File(fileName).isDirectory()) {
                    this.recentFiles.add(fileName);
                }
            }
        }
        this.isInitialRestore = initialRestore;
    }
    
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(DIALOG_TITLE);
    }
    
    protected Point getDefaultSize() {
        return new Point(800, 500);
    }
    
    @Override
    protected void okPressed() {
        // setValues shows an error and returns false when no module is checked, which keeps the
        // dialog open; only on success is the choice printed and the dialog closed.
        if (setValues()) {
            trace();
            super.okPressed();
        }
    }
    
    @Override
    protected Control createButtonBar(Composite parent) {
        Control buttonBar = super.createButtonBar(parent);
        // Paints the button bar and its parent white, so the bar blends with the form above it.
        buttonBar.setBackground(ColorDescriptor.WHITE.getColor());
        parent.setBackground(ColorDescriptor.WHITE.getColor());
        return buttonBar;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));
        FormToolkit toolkit = new FormToolkit(parent.getDisplay());
        
        Form form = toolkit.createForm(parent);
        form.setLayoutData(new GridData(GridData.FILL_BOTH));
        form.setText(FORM_TITLE);
        form.setForeground(ColorDescriptor.BLACK.getColor());
        
        Composite body = form.getBody();
        body.setLayout(new GridLayout());
        body.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // Two equal-width columns, with modules on the left and requirements on the right.
        Composite top = toolkit.createComposite(body);
        {
            GridLayout layout = new GridLayout(2, true);
            layout.marginWidth = 0;
            top.setLayout(layout);
            top.setLayoutData(new GridData(GridData.FILL_BOTH));
            
            // ------ modules section ---------------------------------------------------------
            
            Section section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
            section.setText("Modules");
            section.setLayout(new FillLayout());
            section.setLayoutData(new GridData(GridData.FILL_BOTH));
            {
                Composite client = toolkit.createComposite(section);
                client.setLayout(new GridLayout());
                section.setClient(client);
                
                moduleViewer = new ContainerCheckedTreeViewer(client,
                        SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
                moduleViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
                moduleViewer.setContentProvider(new DocumentTreeContentProvider());
                moduleViewer.setLabelProvider(new DocumentTreeLabelProvider());
                // Every check change, including those the container viewer passes on to parents
                // and children, refreshes the counts and the OK button.
                moduleViewer.addCheckStateListener(new ICheckStateListener() {
                    @Override
                    public void checkStateChanged(CheckStateChangedEvent event) {
                        update();
                    }
                });
                
                Composite bottom = toolkit.createComposite(client);
                bottom.setLayout(new GridLayout(2, false));
                bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                {
                    Composite buttons = toolkit.createComposite(bottom);
                    buttons.setLayout(new GridLayout(2, true));
                    
                    selectAllModulesButton = toolkit.createButton(buttons, "Select &All", SWT.PUSH);
                    setButtonLayoutData(selectAllModulesButton);
                    selectAllModulesButton.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            // Expands the whole tree first, so the elements passed to
                            // setCheckedElements include every container; update() then reads the
                            // checked modules back.
                            moduleViewer.expandAll();
                            moduleViewer.setCheckedElements(moduleViewer.getVisibleExpandedElements());
                            update();
                            // Runs after update(), because update() is what refreshes the modules
                            // field that the selection is built from.
                            moduleViewer.setSelection(new StructuredSelection(modules));
                        }
                    });
                    
                    deselectAllModulesButton = toolkit.createButton(buttons, "&Deselect All", SWT.PUSH);
                    setButtonLayoutData(deselectAllModulesButton);
                    deselectAllModulesButton.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            moduleViewer.setCheckedElements(new Object[0]);
                            update();
                        }
                    });
                    
                    moduleCountLabel = toolkit.createLabel(bottom, "");
                    moduleCountLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                    moduleCountLabel.setAlignment(SWT.RIGHT);
                    moduleCountLabel.setForeground(ColorDescriptor.getColor(SWT.COLOR_DARK_GRAY));
                }
            }
            
            // ------ requirements section ------------------------------------------------
            
            section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
            section.setText("Requirements");
            section.setLayout(new FillLayout());
            section.setLayoutData(new GridData(GridData.FILL_BOTH));
            {
                Composite client = toolkit.createComposite(section);
                client.setLayout(new GridLayout());
                section.setClient(client);
                
                requirementsViewer = new ContainerCheckedTreeViewer(client,
                        SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
                requirementsViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
                requirementsViewer.setContentProvider(new RequirementsContentProvider());
                requirementsViewer.setLabelProvider(new RequirementsLabelProvider());
                requirementsViewer.addCheckStateListener(new ICheckStateListener() {
                    @Override
                    public void checkStateChanged(CheckStateChangedEvent event) {
                        update();
                    }
                });
                
                Composite bottom = toolkit.createComposite(client);
                bottom.setLayout(new GridLayout(2, false));
                bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                {
                    Composite buttons = toolkit.createComposite(bottom);
                    buttons.setLayout(new GridLayout(2, true));
                    
                    selectAllRequirementsButton = toolkit.createButton(buttons, "Select All", SWT.PUSH);
                    setButtonLayoutData(selectAllRequirementsButton);
                    selectAllRequirementsButton.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            // The requirement input is a flat list, so checking all of its
                            // elements checks everything.
                            Object input = requirementsViewer.getInput();
                            if (input instanceof List) {
                                requirementsViewer.setCheckedElements(((List<?>) input).toArray());
                                update();
                                requirementsViewer.setSelection(new StructuredSelection(requirements));
                            }
                        }
                    });
                    
                    deselectAllRequirementsButton = toolkit.createButton(buttons, "Deselect All", SWT.PUSH);
                    setButtonLayoutData(deselectAllRequirementsButton);
                    deselectAllRequirementsButton.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            requirementsViewer.setCheckedElements(new Object[0]);
                            update();
                        }
                    });
                    
                    requirementsCountLabel = toolkit.createLabel(bottom, "");
                    requirementsCountLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                    requirementsCountLabel.setAlignment(SWT.RIGHT);
                    requirementsCountLabel.setForeground(ColorDescriptor.getColor(SWT.COLOR_DARK_GRAY));
                }
            }
        }
        
        // ------ output folder section --------------------------------------------------
        
        Section section = toolkit.createSection(body, Section.TITLE_BAR | Section.EXPANDED);
        section.setText("Backup Folder");
        section.setLayout(new FillLayout());
        section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        {
            Composite client = toolkit.createComposite(section);
            client.setLayout(new GridLayout(2, false));
            section.setClient(client);
            
            // The combo is editable, so a typed path triggers the modify listener just as a chosen
            // item does.
            folderViewer = new ComboViewer(client, SWT.BORDER);
            folderViewer.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            folderViewer.setContentProvider(ArrayContentProvider.getInstance());
            folderViewer.setInput(recentFiles);
            folderViewer.getCombo().addModifyListener(new ModifyListener() {
                // Remembers the last text handled, so setting the same text again does not rescan
                // the folder.
                private String text = "";
                
                @Override
                public void modifyText(ModifyEvent e) {
                    String text = ((Combo) e.widget).getText();
                    if (text.equals(this.text)) {
                        return;
                    }
                    this.text = text;
                    
                    File directory = new File(folderViewer.getCombo().getText());
                    
                    // Both viewers get a new input, so check marks made for the previous folder
                    // are lost.
                    projectInput = DocumentTreeInputProvider.INSTANCE.createInput(directory);
                    moduleViewer.setInput(projectInput);
                    
                    requirementInput = RequirementsInputProvider.INSTANCE.createInput(directory);
                    requirementsViewer.setInput(requirementInput);
                    // Enables and checks each settings box only when the folder holds the matching
                    // saved file.
                    updateSettings(directory);
                    
                    update();
                }
            });
            
            selectFolderButton = toolkit.createButton(client, " ... ", SWT.PUSH);
            selectFolderButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Starts the browser at the current text. A chosen folder is written into the
                    // combo, whose modify listener then does the scan; a cancel returns null and
                    // changes nothing.
                    DirectoryDialog dialog = new DirectoryDialog(getShell());
                    String filterPath = folderViewer.getCombo().getText();
                    dialog.setFilterPath(filterPath);
                    String folderName = dialog.open();
                    if (folderName != null) {
                        folderViewer.getCombo().setText(folderName);
                    }
                }
            });
        }
        // ------ preferences section ---------------------------------------------------
        
        section = toolkit.createSection(body, Section.TITLE_BAR | Section.EXPANDED);
        section.setText("Preferences");
        section.setLayout(new FillLayout());
        section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        {
            Composite client = toolkit.createComposite(section);
            client.setLayout(new GridLayout());
            section.setClient(client);
            
            // These boxes start enabled and unchecked until the first folder scan sets them
            // through updateSettings.
            restoreCoverageSettingsButton = toolkit.createButton(client, "Restore coverage settings", SWT.CHECK);
            restoreReportSettingsButton = toolkit.createButton(client, "Restore test report options", SWT.CHECK);
            restoreDialogSettingsButton = toolkit.createButton(client, "Restore default directories for dialogs", SWT.CHECK);
        }
        // Deferred until createDialogArea has returned, so the button bar exists when update()
        // reaches getButton(OK_ID).
        parent.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                String lastFolder;
                if (isInitialRestore) {
                    lastFolder = defaultOutputDirectory;
                } else {
                    // An unknown preference key yields an empty string, which the next line
                    // replaces with the default folder.
                    lastFolder = preferences.getString(RESTORE_DATABASE_MOST_RECENT_FOLDER + "_" + project.getName());
                }
                lastFolder = lastFolder.isEmpty() ? defaultOutputDirectory : lastFolder;
                // projectInput is set only by the combo's modify listener, so the preselection
                // below uses whatever that listener built for the selected folder.
                folderViewer.setSelection(new StructuredSelection(lastFolder));
                
                // Model objects currently selected in the document tree view; they decide which
                // modules start checked on a later restore.
                List<TessyObject> selection = UI.getSelectedElements("com.obbebex.tessy.views.DocumentTreeView",
                        TessyObject.class);
                // Preselects only when there is a tree, and either it is an initial restore or the
                // view has a selection.
                if (projectInput != null && (isInitialRestore || !selection.isEmpty())) {
                    Queue<TessyObjectDescriptor<?>> descriptors = new LinkedList<>();
                    descriptors.addAll(projectInput.getChildren());
                    
                    List<TessyObjectDescriptor<?>> initialSelection = new ArrayList<>();
                    if (!isInitialRestore) {
                        // Breadth-first search starting at the documents. A descriptor that
                        // matches a selected object is taken, and the container viewer covers its
                        // subtree. Otherwise its children are queued to be searched. Example:
                        // selecting folder F1 in the view checks the F1 descriptor and, through
                        // it, its modules.
                        while (!descriptors.isEmpty()) {
                            TessyObjectDescriptor<?> descriptor = descriptors.remove();
                            for (TessyObject<?> tessyObject : selection) {
                                if (descriptor.matches(tessyObject)) {
                                    initialSelection.add(descriptor);
                                } else {
                                    descriptors.addAll(descriptor.getChildren());
                                }
                            }
                        }
                    } else {
                        // On an initial restore every document is checked, which checks every
                        // module beneath it.
                        initialSelection.addAll(descriptors);
                    }
                    Object[] elements = initialSelection.toArray();
                    moduleViewer.setCheckedElements(elements);
                    moduleViewer.setSelection(new StructuredSelection(elements), true);
                    for (Object element : elements) {
                        // Expands each preselected element fully, so its checked modules are
                        // visible.
                        moduleViewer.expandToLevel(element, AbstractTreeViewer.ALL_LEVELS);
                    }
                }
                // Requirements are preselected only on an initial restore; otherwise they start
                // unchecked.
                if (isInitialRestore) {
                    if (!requirementInput.isEmpty()) {
                        Object[] elements = requirementInput.toArray();
                        requirementsViewer.setCheckedElements(elements);
                        requirementsViewer.setSelection(new StructuredSelection(elements));
                    }
                }
                update();
            }
        });
        return parent;
    }
    
    /**
     * Recounts both lists from the check marks and updates the labels. Example: 1 gives "1 module
     * selected" and 3 gives "3 modules selected". OK is enabled only while at least one module is
     * checked; requirements do not affect it.
     */
    private void update() {
        modules = getSelectedModules();
        int moduleCount = modules.size();
        moduleCountLabel.setText(String.format("%d module%s selected", moduleCount, moduleCount == 1 ? "" : "s"));
        requirements = getSelectedRequirements();
        int requirementsCount = requirements.size();
        requirementsCountLabel.setText(String.format("%d requirement%s selected", requirementsCount,
                requirementsCount == 1 ? "" : "s"));
        super.getButton(IDialogConstants.OK_ID).setEnabled(moduleCount > 0);
    }
    
    /**
     * Offers to restore a group of settings only when the backup folder holds its file
     * (preferences/coverage.xml, report.xml, dialog.xml, as the save writes them).
     */
    private void updateSettings(File directory) {
        Button[] buttons = { restoreCoverageSettingsButton, restoreReportSettingsButton, restoreDialogSettingsButton };
        String[] files = { "coverage.xml", "report.xml", "dialog.xml" };
        for (int i = 0; i < buttons.length; i++) {
            // The combo is built before the settings boxes, so its listener can run while these
            // buttons do not exist yet.
            if (buttons[i] != null) {
                boolean saved = new File(new File(directory, "preferences"), files[i]).isFile();
                buttons[i].setEnabled(saved);
                // Available groups start checked; missing groups are unchecked and disabled, so
                // they cannot be chosen.
                buttons[i].setSelection(saved);
            }
        }
    }
    
    private boolean setValues() {
        if (modules.isEmpty()) {
            MessageDialog.openError(getShell(), DIALOG_TITLE, "At least one module must be selected.");
            return false;
        }
        
        String fileName = folderViewer.getCombo().getText();
        // The folder is taken from the text as typed; it is not checked to exist.
        backupFolder = new File(fileName);
        restoreCoverageSettings = restoreCoverageSettingsButton.getSelection();
        restoreReportSettings = restoreReportSettingsButton.getSelection();
        restoreDialogSettings = restoreDialogSettingsButton.getSelection();
        // A new folder goes first; a folder already in the list keeps its place. Example: ["D",
        // "X"] with new folder "Y" becomes ["Y", "D", "X"] before the default D is removed.
        if (!recentFiles.contains(fileName)) {
            recentFiles.add(0, fileName);
        }
        // The default folder is not stored, because the constructor always adds it first anyway;
        // remove drops only its first occurrence.
        recentFiles.remove(defaultOutputDirectory);
        // At most ten folders are stored. Example: with twelve entries only the first ten are
        // kept.
        List<String> folders = recentFiles.size() <= 10 ? recentFiles : recentFiles.subList(0, 10);
        String fileNames = ListUtilities.ListToString(folders, null);
        preferences.setValue(RESTORE_DATABASE_RECENT_FOLDERS, fileNames);
        // Per-project key, read back by the deferred initialisation of the next non-initial
        // restore.
        preferences.setValue(RESTORE_DATABASE_MOST_RECENT_FOLDER + "_" + project.getName(), fileName);
        return true;
    }
    
    private List<ModuleDescriptor> getSelectedModules() {
        List<ModuleDescriptor> modules = new ArrayList<>();
        // Documents and folders, whether fully or partly checked, also show up as checked
        // elements; only module leaves are kept.
        for (Object object : moduleViewer.getCheckedElements()) {
            if (object instanceof ModuleDescriptor) {
                modules.add((ModuleDescriptor) object);
            }
        }
        return modules;
    }
    
    private List<RequirementDescriptor> getSelectedRequirements() {
        List<RequirementDescriptor> requirements = new ArrayList<>();
        for (Object object : requirementsViewer.getCheckedElements()) {
            if (object instanceof RequirementDescriptor) {
                requirements.add((RequirementDescriptor) object);
            }
        }
        return requirements;
    }
    
    /**
     * Prints the chosen module and requirement file names to standard output.
     */
    public void trace() {
        System.out.println("Modules: ");
        for (ModuleDescriptor module : modules) {
            System.out.println("- " + module.getTMBFile().getName());
        }
        System.out.println("Requirements: ");
        for (RequirementDescriptor requirement : requirements) {
            System.out.println("- " + requirement.getFile().getName());
        }
    }
    
    /**
     * Files in the order of the modules list, which is the order of the viewer's checked elements.
     */
    public List<File> getTMBFiles() {
        List<File> result = new ArrayList<>(modules.size());
        for (ModuleDescriptor module : modules) {
            result.add(module.getTMBFile());
        }
        return result;
    }
    
    public List<String> getTMBFileNames() {
        List<String> result = new ArrayList<>(modules.size());
        for (ModuleDescriptor module : modules) {
            result.add(module.getTMBFile().getAbsolutePath());
        }
        return result;
    }
    
    /**
     * Parses each chosen file name again, decoding every part, and builds one RestoreDocument per
     * run of consecutive files with the same document name. Example: files A.m1, A.F.m2 and B.m3
     * give document A holding m1 and folder F with m2, and document B holding m3. A document that
     * reappears after another one starts a new entry.
     */
    public List<RestoreObject> getDocuments() {
        List<RestoreObject> result = new ArrayList<>();
        RestoreDocument document = null;
        for (File tmbFile : getTMBFiles()) {
            String name = tmbFile.getName();
            String[] names = name.substring(0, name.length() - 4).split("\\."); //$NON-NLS-1$
            for (int i = 0; i < names.length; i++) {
                names[i] = URLStringEncoder.decode(names[i]);
            }
            // Module names always have at least two parts, so the document gets at least one name
            // for its child.
            if (document != null && document.getName().equals(names[0])) {
                document.addChild(Arrays.copyOfRange(names, 1, names.length), tmbFile);
            } else {
                document = new RestoreDocument(names, tmbFile);
                result.add(document);
            }
        }
        return result;
    }
    
    /** The folder the backup is restored from, as chosen when OK was pressed. */
    public File getBackupFolder() {
        return backupFolder;
    }
    
    /**
     * Set only by setValues; it stays false unless the dialog was confirmed with OK.
     */
    public boolean getRestoreCoverageSettings() {
        return restoreCoverageSettings;
    }
    
    public boolean getRestoreReportSettings() {
        return restoreReportSettings;
    }
    
    public boolean getRestoreDialogSettings() {
        return restoreDialogSettings;
    }
    
    /**
     * Files of the checked requirements, in the order update() last found them.
     */
    public List<File> getRequirementFiles() {
        List<File> result = new ArrayList<>(requirements.size());
        for (RequirementDescriptor requirement : requirements) {
            result.add(requirement.getFile());
        }
        return result;
    }
    
    public List<String> getRequirementFileNames() {
        List<String> result = new ArrayList<>(requirements.size());
        for (RequirementDescriptor requirement : requirements) {
            result.add(requirement.getFile().getAbsolutePath());
        }
        return result;
    }
    
    private static class DocumentTreeContentProvider implements ITreeContentProvider {
        
        @Override
        public void dispose() {
        
        }
        
        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        
        }
        
        @Override
        public Object[] getElements(Object inputElement) {
            // Top-level elements are the documents of the project descriptor; any other input
            // gives null.
            if (inputElement instanceof ProjectDescriptor) {
                ProjectDescriptor project = (ProjectDescriptor) inputElement;
                return project.getChildren().toArray();
            }
            return null;
        }
        
        @Override
        public Object[] getChildren(Object parentElement) {
            // Children come from the descriptor tree itself, which is fully built before it
            // becomes the input.
            if (parentElement instanceof TessyObjectDescriptor) {
                TessyObjectDescriptor<?> descriptor = (TessyObjectDescriptor<?>) parentElement;
                return descriptor.getChildren().toArray();
            }
            return null;
        }
        
        @Override
        public Object getParent(Object element) {
            if (element instanceof TessyObjectDescriptor) {
                TessyObjectDescriptor<?> descriptor = (TessyObjectDescriptor<?>) element;
                return descriptor.getParent();
            }
            return null;
        }
        
        @Override
        public boolean hasChildren(Object element) {
            if (element instanceof TessyObjectDescriptor) {
                TessyObjectDescriptor<?> descriptor = (TessyObjectDescriptor<?>) element;
                return descriptor.hasChildren();
            }
            return false;
        }
        
    }
    
    private static class DocumentTreeLabelProvider extends LabelProvider {
        
        @Override
        public String getText(Object element) {
            if (element instanceof TessyObjectDescriptor) {
                TessyObjectDescriptor<?> descriptor = (TessyObjectDescriptor<?>) element;
                return descriptor.getName();
            }
            return null;
        }
        
        /**
         * Chooses the icon by node kind: module, folder, or document shown as a package; the
         * project root is never shown.
         */
        @Override
        public Image getImage(Object element) {
            if (element instanceof ModuleDescriptor) {
                return Icon.MODULE.getImage();
            }
            if (element instanceof FolderDescriptor) {
                return Icon.FOLDER.getImage();
            }
            if (element instanceof DocumentDescriptor) {
                return Icon.PACKAGE.getImage();
            }
            return null;
        }
    }
    
    /**
     * Treats the requirement list as a flat tree: ArrayContentProvider supplies the top-level
     * elements, and no element has children or a parent.
     */
    private static class RequirementsContentProvider extends ArrayContentProvider implements ITreeContentProvider {
        
        @Override
        public Object[] getChildren(Object parentElement) {
            return null;
        }
        
        @Override
        public Object getParent(Object element) {
            return null;
        }
        
        @Override
        public boolean hasChildren(Object element) {
            return false;
        }
    }
    
    private static class RequirementsLabelProvider extends LabelProvider {
        
        @Override
        public String getText(Object element) {
            if (element instanceof RequirementDescriptor) {
                return ((RequirementDescriptor) element).getName();
            }
            return null;
        }
        
        @Override
        public Image getImage(Object element) {
            if (element instanceof RequirementDescriptor) {
                return Icon.REQUIREMENT.getImage();
            }
            return null;
        }
    }
    
    /**
     * Name tree handed to callers after the dialog closes. A null child list marks a module leaf;
     * a non-null list marks a document or folder, and both addChild and find test this.
     */
    public static class RestoreObject {
        protected final String fName;
        protected final List<RestoreObject> fChildren;
        
        /**
         * Takes the first name as its own and passes the rest of the path down, so a new document
         * or folder always holds at least one entry.
         */
        RestoreObject(String[] names, File tmbfile) {
            fName = names[0];
            fChildren = new ArrayList<>();
            addChild(Arrays.copyOfRange(names, 1, names.length), tmbfile);
        }
        
        /**
         * Leaf constructor: a null child list marks the node as a module.
         */
        RestoreObject(String name) {
            fName = name;
            fChildren = null;
        }
        
        public String getName() {
            return fName;
        }
        
        /**
         * 
         * @return an unmodifiable list of children or null if no children
         */
        public List<RestoreObject> getChildren() {
            // Null for module leaves; documents and folders get a read-only view of their
            // children.
            if (fChildren == null) {
                return null;
            }
            return Collections.unmodifiableList(fChildren);
        }
        
        /**
         * A single remaining name is a module leaf. Otherwise the first name is a folder, which is
         * reused if it is already a folder child, or else created with the rest of the path.
         */
        protected void addChild(String[] names, File tmbfile) {
            if (1 == names.length) {
                // module
                RestoreObject child = new RestoreModule(names[0], tmbfile);
                fChildren.add(child);
            } else {
                for (RestoreObject child : fChildren) {
                    // Only children with a child list, that is folders, are reused, so a module
                    // with the same name never takes on a path.
                    if (child.fChildren != null && child.getName().equals(names[0])) {
                        child.addChild(Arrays.copyOfRange(names, 1, names.length), tmbfile);
                        return;
                    }
                }
                // Example: names [F2, Mod] with no folder F2 present create folder F2, whose
                // constructor adds module Mod below it.
                RestoreObject child = new RestoreFolder(names, tmbfile);
                fChildren.add(child);
            }
        }
        
        /**
         * Find restore object. Searches in children deep first.
         * 
         * @param object
         * @return restore object or null if not found
         */
        public RestoreObject find(TessyObject<?> object) {
            // Builds the object's name path below the project and searches from this node.
            // Example: module M in folder F in document D gives [D, F, M], which matches only when
            // this node is named D.
            return find(getPath(object));
        }
        
        private RestoreObject find(String[] path) {
            RestoreObject result = null;
            // The first path element must name this node, so a search started at a folder child
            // never matches a path that begins with the document name.
            if (getName().equals(path[0])) {
                if (1 == path.length) {
                    result = this;
                } else if (fChildren != null) {
                    // Drops this node's name before asking the children; the first child that
                    // finds the rest wins, depth first.
                    path = Arrays.copyOfRange(path, 1, path.length);
                    for (RestoreObject child : fChildren) {
                        if ((result = child.find(path)) != null) {
                            break;
                        }
                    }
                }
            }
            return result;
        }
        
        /**
         * Collects names from the object upward and stops when the parent is a Project, so the
         * project name is never part of the path; every object on the way is cast to
         * TessyTreeItem.
         */
        protected String[] getPath(TessyObject<?> object) {
            List<String> path = new ArrayList<>();
            Object current = object;
            do {
                path.add(0, ((TessyTreeItem) current).getName());
                current = ((TessyTreeItem) current).getParent();
            } while (!(current instanceof Project));
            
            return path.toArray(new String[path.size()]);
        }
    }
    
    /**
     * Top-level node; its children are the folders and modules of one document.
     */
    public static class RestoreDocument extends RestoreObject {
        RestoreDocument(String[] names, File tmbfile) {
            super(names, tmbfile);
        }
    }
    
    /**
     * Intermediate node; like a document, it reuses or creates subfolders as further paths arrive.
     */
    public static class RestoreFolder extends RestoreObject {
        public RestoreFolder(String[] names, File tmbfile) {
            super(names, tmbfile);
        }
    }
    
    /**
     * Leaf that carries the backup file to restore for one module.
     */
    public static class RestoreModule extends RestoreObject {
        private final File fTMBFile;
        
        public RestoreModule(String name, File tmbfile) {
            super(name);
            fTMBFile = tmbfile;
        }
        
        public File getTMBFile() {
            return fTMBFile;
        }
    }
}
