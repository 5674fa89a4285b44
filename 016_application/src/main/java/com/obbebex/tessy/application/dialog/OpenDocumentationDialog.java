/*
 * Dialog that shows the documentation directory as a tree, with directories before files and names
 * compared in order. The user can select one or more documents. Each change of selection
 * recomputes the selected files and enables OK only when at least one non-directory is selected.
 * Double-click or Enter confirms under the same rule, and getFiles returns the chosen files after
 * the dialog closes.
 */
package com.obbebex.tessy.application.dialog;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.dialog.PersistableDialog;
import com.obbebex.ui.icons.common.Icon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class OpenDocumentationDialog extends PersistableDialog {

	private TreeViewer viewer;
	private List<File> files;

	public OpenDocumentationDialog( Shell parentShell ) {
		super( parentShell );
	}

	@Override
	public void create() {
		// updateUI must come after super.create, because the OK button it enables or disables
		// exists only once the button bar has been built.
		super.create();

		updateUI();
	}

	@Override
	protected void configureShell( Shell shell ) {
		super.configureShell( shell );
		shell.setText( "Documentation" );
	}

	@Override
	protected Control createDialogArea( Composite parent ) {
		parent.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		this.viewer = new TreeViewer( parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER );
		viewer.getTree().setLayoutData( new GridData( GridData.FILL_BOTH ) );
		viewer.setContentProvider( new FileContentProvider() );
		viewer.setLabelProvider( new FileLabelProvider() );
		viewer.setSorter( new FileSorter() );
		viewer.addSelectionChangedListener( new FileSelectionListener() );
		viewer.getTree().addSelectionListener( new FileDefaultSelectionListener() );
		viewer.getTree().addTreeListener( new FileExpansionListener() );
		// The documentation directory is the root input; its entries become the top-level nodes.
		viewer.setInput( new File( FileUtilities.getDocumentPath() ) );
		return parent;
	}

	/**
	 * Returns a copy of the list last built by updateUI, which create first calls; later changes
	 * to the returned list do not affect the dialog.
	 */
	public List<File> getFiles() {
		return new ArrayList<File>( files );
	}

	private void updateUI() {
		// Selected directories are dropped; for example, selecting one folder and two files leaves
		// two documents and OK enabled.
		final List<File> files = UI.getSelectedElements( viewer.getSelection(), File.class );
		final List<File> documents = new ArrayList<File>();

		for ( final File file : files ) {
			if ( !file.isDirectory() ) {
				documents.add( file );
			}
		}
		this.files = documents;
		getButton( IDialogConstants.OK_ID ).setEnabled( !documents.isEmpty() );
	}

	private class FileSelectionListener implements ISelectionChangedListener {

		@Override
		public void selectionChanged( SelectionChangedEvent event ) {
			updateUI();
		}

	}

	private class FileDefaultSelectionListener extends SelectionAdapter {

		@Override
		public void widgetDefaultSelected( SelectionEvent e ) {
			updateUI();
			// Double-click or Enter on a folder only updates the state and does not close the
			// dialog, because OK stays disabled.
			if ( getButton( IDialogConstants.OK_ID ).isEnabled() ) {
				okPressed();
			}
		}
	}

	private static class FileContentProvider implements ITreeContentProvider {

		@Override
		public void dispose() {
			// Nothing to do
		}

		@Override
		public void inputChanged( Viewer viewer, Object oldInput, Object newInput ) {
			// Nothing to do
		}

		@Override
		public Object[] getElements( Object inputElement ) {
			// Only a directory has entries to list; any other input gives null.
			if ( inputElement instanceof File && ( (File)inputElement ).isDirectory() ) {
				return ( (File)inputElement ).listFiles();
			}
			return null;
		}

		@Override
		public Object[] getChildren( Object parentElement ) {
			if ( parentElement instanceof File && ( (File)parentElement ).isDirectory() ) {
				return ( (File)parentElement ).listFiles();
			}
			return null;
		}

		@Override
		public Object getParent( Object element ) {
			if ( element instanceof File ) {
				return ( (File)element ).getParentFile();
			}
			return null;
		}

		@Override
		public boolean hasChildren( Object element ) {
			if ( element instanceof File && ( (File)element ).isDirectory() ) {
				// A directory is listed on each call, so an empty directory shows no expand arrow.
				if ( ( (File)element ).listFiles().length > 0 ) {
					return true;
				}
				return false;
			}
			return false;
		}

	}

	private class FileLabelProvider extends LabelProvider {

		@Override
		public String getText( Object element ) {
			if ( element instanceof File ) {
				// Shows the name up to its first dot, so "manual.en.pdf" shows as "manual" and
				// ".hidden" shows as an empty label.
				return ( (File)element ).getName().split( "\\." )[0];
			}
			return null;
		}

		@Override
		public Image getImage( Object element ) {
			if ( element instanceof File ) {
				if ( ( (File)element ).isDirectory() ) {
					// The folder icon depends on whether the node is expanded, which is why
					// FileExpansionListener refreshes the node on expand and collapse.
					if ( viewer.getExpandedState( element ) ) {
						return Icon.FOLDER_OPEN.getImage();
					}
					return Icon.FOLDER.getImage();
				}
				return Icon.FILE.getImage();
			}
			return null;
		}
	}

	private class FileExpansionListener extends TreeAdapter {

		@Override
		public void treeExpanded( TreeEvent e ) {
			updateElement( e.widget );
		}

		@Override
		public void treeCollapsed( TreeEvent e ) {
			updateElement( e.widget );
		}

		/**
		 * The refresh is posted with asyncExec so it runs after the expand or collapse event has
		 * been handled, and getImage sees the new expanded state.
		 */
		private void updateElement( Widget widget ) {
			if ( widget == null ) {
				return;
			}
			final Object data = widget.getData();
			if ( data instanceof File ) {
				UI.asyncExec( new Runnable() {
					@Override
					public void run() {
						viewer.refresh( data );
					}
				} );
			}
		}
	}

	/**
	 * Directories always sort before files. Within each group, String.compareTo orders names by
	 * character code, so "B.pdf" comes before "a.pdf".
	 */
	private static class FileSorter extends ViewerSorter {
		@Override
		public int compare( Viewer viewer, Object e1, Object e2 ) {
			if ( e1 instanceof File && e2 instanceof File ) {
				final File f1 = (File)e1;
				final File f2 = (File)e2;
				if ( f1.isDirectory() && !f2.isDirectory() ) {
					return -1;
				} else
					if ( f2.isDirectory() && !f1.isDirectory() ) {
						return 1;
					} else {
						return f1.getName().compareTo( f2.getName() );
					}
			}
			return 0;
		}
	}
}
