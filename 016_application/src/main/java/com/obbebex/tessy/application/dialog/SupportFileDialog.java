/*
 * Collects the inputs for a support archive: an editable system-information text, whether to
 * attach preprocessed sources and boardfile folders, and the target .tgz file. createDialogArea
 * builds a forms UI whose text is prefilled by doGetTextContents. okPressed asks for a save
 * location through setValues and only closes the dialog once a file is chosen. setValues copies
 * the widget state into fields that the getters expose after close. The constructor may switch off
 * an SWT COM flag, and finalize restores it.
 */
package com.obbebex.tessy.application.dialog;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.ui.commons.dialog.FileDialogs;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.dialog.PersistableDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class SupportFileDialog extends PersistableDialog {

	
	private static final String		DIALOG_TITLE	= "Create Support File";
	private static final String		FORM_TITLE	= "Edit File Contents";
                                   		
	private StyledText 				text;
	private Button 					sourcesButton;
	private Button 					boardfilesButton;
	
	private String					textContents;
	private boolean 				attachSources;
	private boolean 				attachBoardfile;
	/**
	 * Non-null only when the constructor changed the COM flag from true to false; it holds the
	 * value to restore.
	 */
	private Boolean            		oldFreeUnusedLibraries;
	private File 					file;
	private final TessyObject<?>	tessyObject;
	
	public SupportFileDialog(Shell parentShell, TessyObject<?> tessyObject) {
		super(parentShell);
		this.tessyObject = tessyObject;
		// The property defaults to "true", so this branch runs only when it is explicitly set to
		// something other than true. If the flag is already false there is nothing to restore and
		// the field stays null.
		if(!Boolean.parseBoolean(System.getProperty("org.eclipse.swt.internal.ole.win32.FreeUnusedLibraries", "true"))) {
			oldFreeUnusedLibraries = Boolean.valueOf(COM.FreeUnusedLibraries);
			if (!oldFreeUnusedLibraries.booleanValue())
				oldFreeUnusedLibraries = null;
			else 
				COM.FreeUnusedLibraries = false;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(oldFreeUnusedLibraries != null)
			COM.FreeUnusedLibraries = oldFreeUnusedLibraries.booleanValue();
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(DIALOG_TITLE);
	}
	
	@Override
	protected void okPressed() {
		// If the save dialog is cancelled, setValues returns false and this dialog stays open.
		if(setValues()) {
			trace();
			super.okPressed();
		}
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		Control buttonBar = super.createButtonBar(parent);
		buttonBar.setBackground(ColorDescriptor.WHITE.getColor());
		parent.setBackground(ColorDescriptor.WHITE.getColor());
		return buttonBar;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Form form = toolkit.createForm(parent);
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		form.setText(FORM_TITLE);
		form.setForeground(ColorDescriptor.BLACK.getColor());
		
		Composite body = form.getBody();
		body.setLayout(new GridLayout());
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite top = toolkit.createComposite(body);
		top.setLayout(new GridLayout());
		top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Section section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("System");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout());
		section.setClient(client);

		// The text widget owns the font set below and disposes it with itself.
		text = new StyledText(client, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER) {
			@Override
			public void dispose() {
				getFont().dispose();
				super.dispose();
			}
		};
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Uses a monospaced font at the default height so that the column-aligned report lines up.
		text.setFont(new Font(text.getDisplay(), "Courier New", text.getFont().getFontData()[0].getHeight(), SWT.NORMAL));
		text.setText(doGetTextContents());
		
		section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Attachments");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		client = toolkit.createComposite(section);
		client.setLayout(new GridLayout());
		section.setClient(client);

		sourcesButton = toolkit.createButton(client, "Preprocessed Sources", SWT.CHECK);
		// The boardfile checkbox is created only when either attribute exists. Otherwise the field
		// stays null and attachBoardfile stays false.
		if(tessyObject.getAttribute("InitObjDir") != null || tessyObject.getAttribute("InitSrcDir") != null)
			boardfilesButton = toolkit.createButton(client, "Boardfile Folders", SWT.CHECK);

		return parent;
	}
	
	
	/**
	 * Builds the report shown in the editor: version, environment, test object, operating system,
	 * memory and the process environment variables. The memory values are in bytes, and Used is
	 * total minus free; for example, a total of 1000 with 400 free prints Used 600.
	 */
	private String doGetTextContents() {
		StringBuilder sb = new StringBuilder();
		final Runtime runtime = Runtime.getRuntime();
		sb.append("Tessy:\n");
		sb.append(String.format(" Version     : %s\n", FileUtilities.getTessyVersion()));
		sb.append(String.format(" Environment : %s\n", getModule().getEnvironment().getName()));
		if(tessyObject instanceof TestObject)
			sb.append(String.format(" Testobject  : %s\n", tessyObject.getName()));
		else 
			sb.append(" Testobject  : n.a.\n");
		sb.append("\nOperating System:\n");
		sb.append(String.format(" %s\n", FileUtilities.getOSVersionInfo()));
		sb.append("\nMemory:\n");
		sb.append(String.format(" Total : %d\n", runtime.totalMemory()));
		sb.append(String.format(" Used  : %d\n", runtime.totalMemory() - runtime.freeMemory()));
		sb.append(String.format(" Free  : %d\n", runtime.freeMemory()));
		sb.append("\nEnvironment:\n");
		// Natural String order, which is case-sensitive: "PATH" sorts before "home".
		SortedMap<String, String > sorted_map=new TreeMap<String,String>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		    });
		sorted_map.putAll(System.getenv());
		for(final Map.Entry<?, ?> i: sorted_map.entrySet()) {
			sb.append(String.format(" %s=%s\n", i.getKey(), i.getValue()));
		}
		return sb.toString();
	}

	/**
	 * Proposes a name built from the version, with dots turned into underscores (4.3.1 becomes
	 * 4_3_1), and a timestamp of year, month, day, hour, minute and second joined by underscores.
	 * It returns false on cancel and leaves the fields untouched.
	 */
	private boolean setValues() {
		FileDialog dialog = FileDialogs.newSaveFileDialog();
		String fileName = String.format("TESSY_%s_Support_%s.tgz", FileUtilities.getTessyVersion().replace('.', '_'), new SimpleDateFormat("yyyy'_'MM'_'dd'_'HH'_'mm'_'ss").format(new Date()));
		dialog.setFilterExtensions(new String[] { "*.tgz"});
		// With overwrite enabled, SWT asks for confirmation before an existing file is chosen.
		dialog.setOverwrite(true);
		dialog.setFileName(fileName);
		fileName = dialog.open();
		if(fileName == null) 
			return false;
		file = new File(fileName);
		// The widgets exist only after createDialogArea; any that are missing keep the field's
		// previous value.
		if(text != null)
			textContents = text.getText();
		if(sourcesButton != null)
			attachSources = sourcesButton.getSelection();
		if(boardfilesButton != null)
			attachBoardfile = boardfilesButton.getSelection();
		return true;
	}
	
	/**
	 * Set only by a confirmed OK; otherwise null.
	 */
	public String getTextContents() {
		return textContents;
	}
	
	public boolean attachPreprocessedSources() {
		return attachSources;
	}
	
	public boolean attachBoardfiles() {
		return attachBoardfile;
	}
	
	public File getFile() {
		return file;
	}
	
	/**
	 * Resolves the module from a Module or a TestObject, and returns null for any other object.
	 */
	private Module getModule() {
		if(tessyObject instanceof Module)
			return (Module) tessyObject;
		if(tessyObject instanceof TestObject)
			return ((TestObject)tessyObject).getModule();
		return null;
	}
	
	/**
	 * Prints the chosen values to standard output. It needs file to be set, so it is called only
	 * after setValues succeeds.
	 */
	public void trace() {
		System.out.println("File: " + file.getAbsolutePath());
		System.out.println("Attach Preprocessed Sources: " + attachSources);
		System.out.println("Text Contents: " + textContents);
	}
}
