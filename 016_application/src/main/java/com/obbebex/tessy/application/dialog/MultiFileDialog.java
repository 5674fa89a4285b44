/*
 * Lets the user edit a list of files or, depending on Type, folders, shown in a multi-select list.
 * The list lives in a FileInput, an insertion-ordered set without duplicates that notifies
 * listeners when an entry is added or removed. Setting the FileInput as viewer input makes
 * FileViewerContentProvider attach a FileViewerInputListener, which refreshes the viewer on every
 * change. Toolbar actions add an entry picked in a native file or directory dialog and remove the
 * selected entries, and updateUI enables removal only while something is selected. Results are
 * read back through getFiles, getFileNames or getFilesAsString.
 */
package com.obbebex.tessy.application.dialog;

import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.tessy.model.attributes.AttributeProvider;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.dialog.PersistableDialog;
import com.obbebex.ui.icons.common.Icon;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class MultiFileDialog
extends PersistableDialog
{
    /**
     * Selects file or folder mode; it picks the titles, the action labels and which native picker
     * the add action opens.
     */
    public enum Type
    {
        FILE, FOLDER
    }
    
    
    private static final Point INITIAL_SIZE = new Point(300, 300);
    
    private static final String DIALOG_TITLE_FILE = "Select Files";
    private static final String DIALOG_TITLE_FOLDER = "Select Folders";
    private static final String FORM_TITLE_FILE = "Edit File List";
    private static final String FORM_TITLE_FOLDER = "Edit Folder List";
    
    private static final String ADD_FILE_ACTION_TITLE = "Add File";
    private static final String ADD_FOLDER_ACTION_TITLE = "Add Folder";
    private static final String REMOVE_FILES_ACTION_TITLE = "Remove Selected Files";
    private static final String REMOVE_FOLDERS_ACTION_TITLE = "Remove Selected Folders";
    
    private final Type dialogType;
    
    private Action addAction,
    removeAction;
    
    private ListViewer fileViewer;
    /**
     * The one FileInput for the dialog's lifetime: it is the viewer's input and holds what the
     * getters read.
     */
    private final FileInput input;
    
    /**
     * Used by the add action to pass each picked path through collapse before it is stored.
     */
    private final AttributeProvider provider;
    
    public MultiFileDialog(final Shell parentShell, final AttributeProvider provider, final Type type)
    {
        // The cast selects the Collection overload, since a plain null would match both
        // constructors; FileInput turns null into an empty list.
        this(parentShell, provider, type, (Collection<File>)null);
    }
    
    public MultiFileDialog(final Shell parentShell, final AttributeProvider provider,
                    final Type type, final String initialInput)
    {
        super(parentShell);
        dialogType = type;
        this.provider = provider;
        
        // Takes a comma-separated list, for example " a.c , ,b.c", which splits into three parts.
        // After trimming, a.c and b.c are kept and the empty part is skipped. initialInput must be
        // non-null, since split is called on it directly.
        String[] fileNames = initialInput.split(",");
        List<File> files = new ArrayList<File>(fileNames.length);
        for (String fileName : fileNames)
        {
            fileName = fileName.trim();
            if (fileName.isEmpty())
            {
                continue;
            }
            File file = new File(fileName);
            files.add(file);
        }
        input = new FileInput(files);
    }
    
    public MultiFileDialog(final Shell parentShell, final AttributeProvider provider,
                    final Type type, final Collection<File> initialInput)
    {
        super(parentShell);
        dialogType = type;
        this.provider = provider;
        // A null or empty collection gives an empty list, and duplicate entries collapse into one.
        input = new FileInput(initialInput);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.window.Window#create()
     */
    @Override
    public void create()
    {
        super.create();
        // updateUI needs removeAction and fileViewer, which exist only after super.create has
        // built the dialog area; with nothing selected, removal starts disabled.
        updateUI();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(final Shell shell)
    {
        super.configureShell(shell);
        shell.setText(dialogType == Type.FILE ? DIALOG_TITLE_FILE : DIALOG_TITLE_FOLDER);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createButtonBar(final Composite parent)
    {
        final Control buttonBar = super.createButtonBar(parent);
        buttonBar.setBackground(ColorDescriptor.WHITE.getColor());
        parent.setBackground(ColorDescriptor.WHITE.getColor());
        return buttonBar;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(final Composite parent)
    {
        // create main composite
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // Create a FormToolkit
        final FormToolkit toolkit = new FormToolkit(parent.getDisplay());
        
        // create base form
        final Form form = toolkit.createForm(parent);
        form.setLayoutData(new GridData(GridData.FILL_BOTH));
        form.setText(dialogType == Type.FILE ? FORM_TITLE_FILE : FORM_TITLE_FOLDER);
        form.setForeground(ColorDescriptor.BLACK.getColor());
        Composite body = form.getBody();
        {
            body.setLayout(new GridLayout());
            body.setLayoutData(new GridData(GridData.FILL_BOTH));
            
            // SWT.MULTI allows several entries to be selected so RemoveFilesAction can remove them
            // together.
            fileViewer = new ListViewer(body, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
            fileViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
            toolkit.adapt(fileViewer.getControl(), true, true);
            // The content provider has to be set before setInput, because setInput calls its
            // inputChanged, which registers the refresh listener on the FileInput.
            fileViewer.setContentProvider(new FileViewerContentProvider());
            fileViewer.setInput(input);
            // Every selection change re-evaluates whether removal is possible.
            fileViewer.addSelectionChangedListener(new ISelectionChangedListener()
            {
                public void selectionChanged(final SelectionChangedEvent event)
                {
                    updateUI();
                }
            });
            
            // create toolbar
            this.createToolbar(form);
        }
        
        return parent;
    }
    
    private void createToolbar(final Form form)
    {
        final ToolBarManager manager = (ToolBarManager)form.getToolBarManager();
        addAction = new AddFileAction();
        removeAction = new RemoveFilesAction();
        manager.add(addAction);
        manager.add(removeAction);
        // update(true) forces the toolbar to rebuild its items so both actions are shown.
        manager.update(true);
    }
    
    private void updateUI()
    {
        removeAction.setEnabled(!fileViewer.getSelection().isEmpty());
    }
    
    public File[] getFiles()
    {
        // The list is built from the set, so entries come in the order they were added.
        final List<File> files = input.getFiles();
        return files.toArray(new File[files.size()]);
    }
    
    public String[] getFileNames()
    {
        final List<File> files = input.getFiles();
        List<String> fileNames = new ArrayList<String>(files.size());
        for (File file : files)
        {
            // getAbsolutePath resolves relative entries, such as those from the string
            // constructor, against the current working directory.
            fileNames.add(file.getAbsolutePath());
        }
        return fileNames.toArray(new String[fileNames.size()]);
    }
    
    public String getFilesAsString()
    {
        final List<File> files = input.getFiles();
        StringBuilder sb = new StringBuilder();
        int size = files.size();
        // Joins absolute paths with commas and no trailing separator. For a, b, c, the loop writes
        // "a," and "b," and the last path is appended after it, giving "a,b,c". An empty list
        // yields an empty string.
        for (int i = 0; i < size - 1; ++i)
        {
            sb.append(files.get(i).getAbsolutePath());
            sb.append(",");
        }
        if (!files.isEmpty())
        {
            sb.append(files.get(size - 1).getAbsolutePath());
        }
        return sb.toString();
    }
    
    public void trace()
    {
        System.out.println(getFiles());
        System.out.println(getFileNames());
        System.out.println(getFilesAsString());
    }
    
    private class AddFileAction
                    extends Action
    {
        public AddFileAction()
        {
            super(dialogType == Type.FILE ? ADD_FILE_ACTION_TITLE : ADD_FOLDER_ACTION_TITLE,
                            Action.AS_PUSH_BUTTON);
            setImageDescriptor(Icon.ADD.getImageDescriptor());
        }
        
        @Override
        public void run()
        {
            String fileName;
            if (dialogType == Type.FILE)
            {
                // The native picker is parented on the currently active shell, which is this
                // dialog while its toolbar is used.
                FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
                fileName = fd.open();
            }
            else
            { // dialogType == Type.FOLDER
                DirectoryDialog dd = new DirectoryDialog(Display.getCurrent().getActiveShell(),
                                SWT.OPEN);
                fileName = dd.open();
            }
            if (fileName == null)
            { // user cancelled; do nothing
                return;
            }
            
            // The picked path goes through provider.collapse before it is stored. addFile ignores
            // a File equal to one already listed, and in that case no refresh happens.
            input.addFile(new File(provider.collapse(fileName)));
        }
    }
    
    private class RemoveFilesAction
                    extends Action
    {
        public RemoveFilesAction()
        {
            super(dialogType == Type.FILE ? REMOVE_FILES_ACTION_TITLE : REMOVE_FOLDERS_ACTION_TITLE,
                            Action.AS_PUSH_BUTTON);
            setImageDescriptor(Icon.DELETE.getImageDescriptor());
        }
        
        @Override
        public void run()
        {
            // Each selected File is removed separately, and every actual removal fires its own
            // event and therefore its own viewer refresh.
            List<File> files = UI.getSelectedElements(fileViewer.getSelection(), File.class);
            for (File file : files)
            {
                input.removeFile(file);
            }
        }
    }
    
    private static class FileViewerContentProvider
                    implements IStructuredContentProvider
    {
        
        /**
         * One listener per viewer, so the provider reuses it whenever that viewer's input is
         * replaced.
         */
        private final Map<Viewer, FileInputListener> listeners;
        
        public FileViewerContentProvider()
        {
            listeners = new HashMap<Viewer, FileInputListener>();
        }
        
        public void dispose()
        {
            ;
        }
        
        public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput)
        {
            // JFace calls this when the viewer's input is set or replaced. The cached listener is
            // detached from the old FileInput and attached to the new one, and it is created on
            // first use.
            FileInputListener listener = listeners.get(viewer);
            if ((listener != null)
                && (oldInput instanceof FileInput))
            {
                ((FileInput)oldInput).removeFileInputListener(listener);
            }
            if (newInput instanceof FileInput)
            {
                if (listener == null)
                {
                    listener = new FileViewerInputListener(viewer);
                    listeners.put(viewer, listener);
                }
                ((FileInput)newInput).addFileInputListener(listener);
            }
        }
        
        public Object[] getElements(final Object inputElement)
        {
            if (!(inputElement instanceof FileInput))
            {
                return null;
            }
            // The elements are the File objects themselves in insertion order; without a label
            // provider, the list viewer shows their toString, which is the path.
            final List<File> files = ((FileInput)inputElement).getFiles();
            return files.toArray();
        }
    }
    
    private static class FileViewerInputListener
                    implements FileInputListener
    {
        private final Viewer viewer;
        
        public FileViewerInputListener(final Viewer viewer)
        {
            if (viewer == null)
            {
                throw new NullPointerException("viewer");
            }
            this.viewer = viewer;
        }
        
        public void inputChanged(final FileInputChangedEvent event)
        {
            // The event's type and file are not used; the whole viewer re-reads its elements
            // through getElements.
            this.viewer.refresh();
        }
        
    }
    
    private static class FileInput
    {
        /**
         * LinkedHashSet keeps insertion order and drops a File equal to one already present,
         * comparing by path.
         */
        private final Set<File> files;
        private final Set<FileInputListener> listeners;
        
        public FileInput(final Collection<File> initialInput)
        {
            files = (initialInput == null || initialInput.isEmpty()) ? new LinkedHashSet<File>()
                            : new LinkedHashSet<File>(initialInput);
            listeners = new HashSet<FileInputListener>();
        }
        
        public List<File> getFiles()
        {
            // Changes to the returned list do not reach the set and fire no events.
            return new ArrayList<File>(files);
        }
        
        public boolean addFile(final File file)
        {
            // Set.add returns false for an existing entry, and then no event is fired.
            final boolean modified = this.files.add(file);
            if (modified)
            {
                this.fireInputChanged(FileInputChangedEvent.Type.FILE_ADDED, file);
            }
            return modified;
        }
        
        public boolean removeFile(final File file)
        {
            // Removing an absent file returns false and fires nothing.
            final boolean modified = this.files.remove(file);
            if (modified)
            {
                this.fireInputChanged(FileInputChangedEvent.Type.FILE_REMOVED, file);
            }
            return modified;
        }
        
        public void addFileInputListener(final FileInputListener listener)
        {
            if (listener == null)
            {
                throw new NullPointerException("listener");
            }
            listeners.add(listener);
        }
        
        public void removeFileInputListener(final FileInputListener listener)
        {
            if (listener == null)
            {
                throw new NullPointerException("listener");
            }
            listeners.remove(listener);
        }
        
        private void fireInputChanged(final FileInputChangedEvent.Type type, final File file)
        {
            // Skips building an event when nobody listens; listeners are called in HashSet order,
            // which is unspecified.
            if (this.listeners.isEmpty())
            {
                return;
            }
            
            final FileInputChangedEvent event = new FileInputChangedEvent(type, file);
            for (final FileInputListener listener : listeners)
            {
                listener.inputChanged(event);
            }
        }
    }
    
    private interface FileInputListener
    {
        public void inputChanged(final FileInputChangedEvent event);
    }
    
    private static class FileInputChangedEvent
    {
        /**
         * Tells whether the carried file was added to or removed from the FileInput.
         */
        public static enum Type
        {
            FILE_ADDED, FILE_REMOVED;
        }
        
        private final Type type;
        private final File file;
        
        public FileInputChangedEvent(final Type type, final File file)
        {
            this.type = type;
            this.file = file;
        }
        
        public Type getType()
        {
            return this.type;
        }
        
        public File getFile()
        {
            return this.file;
        }
    }
}
