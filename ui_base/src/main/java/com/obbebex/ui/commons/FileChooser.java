package com.obbebex.ui.commons;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/**
 * A text field for a file or directory name with a "Browse..." button that opens the SWT file or
 * directory dialog. Listeners hear of every change of the name, typed or chosen.
 */
public class FileChooser {

    public enum Type {
        FILE, DIRECTORY
    }

    public interface FileListener {
        void fileChanged(File oldFile, File newFile);
    }

    private final Type type;
    private final Composite control;
    private final Text text;
    private final Button button;
    private final List<FileListener> listeners = new CopyOnWriteArrayList<FileListener>();
    /**
     * Starts empty, so an empty text fires no change.
     */
    private String fileName = "";
    private String filterPath;

    public FileChooser(Composite parent, Type type) {
        this.type = type;
        control = new Composite(parent, SWT.NONE);
        control.setLayout(new GridLayout(2, false));
        text = new Text(control, SWT.BORDER | SWT.SINGLE);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        text.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                changed(text.getText());
            }
        });
        button = new Button(control, SWT.PUSH);
        button.setText("Browse...");
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                browse();
            }
        });
    }

    public Composite getControl() {
        return control;
    }

    public Text getTextControl() {
        return text;
    }

    public Button getButton() {
        return button;
    }

    public void setLayoutData(Object layoutData) {
        control.setLayoutData(layoutData);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String name) {
        // a listener writing back the name being typed (as a File drops a trailing separator)
        // leaves the text and its caret alone
        if (!new File(text.getText()).equals(new File(name == null ? "" : name))) {
            // Setting the text fires the modify listener, so listeners hear of a name set here;
            // null counts as empty.
            text.setText(name == null ? "" : name);
        }
    }

    /**
     * Sets where the browse dialog starts for the current name (e.g. the expanded form of a name
     * with variables): in the path itself when it is a directory, else in the folder holding it.
     * The next change of the name drops it.
     */
    public void setFilterPath(String path, boolean isDirectory) {
        // E.g. "/data/run/out.bin" as a file gives "/data/run"; null stays null.
        filterPath = path == null || isDirectory ? path : new File(path).getParent();
    }

    public void addFileListener(FileListener listener) {
        listeners.add(listener);
    }

    public void removeFileListener(FileListener listener) {
        listeners.remove(listener);
    }

    private void changed(String newName) {
        // Only real changes reach the listeners, though the modify listener fires on every text
        // edit.
        if (newName.equals(fileName)) {
            return;
        }
        String oldName = fileName;
        fileName = newName;
        // A filter path set for the old name no longer fits, so setFilterPath must follow
        // setFileName.
        filterPath = null;
        // Copy-on-write, so a listener may add or remove listeners while being notified.
        for (FileListener listener : listeners) {
            listener.fileChanged(new File(oldName), new File(newName));
        }
    }

    private void browse() {
        String start = filterPath != null ? filterPath : fileName;
        String chosen;
        if (type == Type.DIRECTORY) {
            DirectoryDialog dialog = new DirectoryDialog(control.getShell());
            dialog.setFilterPath(start);
            chosen = dialog.open();
        } else {
            FileDialog dialog = new FileDialog(control.getShell());
            File file = new File(start);
            // A directory opens as the folder with no preset name; otherwise its parent opens with
            // the name preselected. getParent gives null for a name without a folder part.
            dialog.setFilterPath(file.isDirectory() ? start : file.getParent());
            dialog.setFileName(file.isDirectory() ? null : file.getName());
            chosen = dialog.open();
        }
        // Cancel gives null and leaves the name unchanged. A choice goes through setFileName and
        // so reaches the listeners.
        if (chosen != null) {
            setFileName(chosen);
        }
    }
}
