/*
 * Opens source files for the item selected in the document tree view. For a test object, it looks
 * the object up by name in its module's database, takes the recorded source index and opens only
 * that one file of the module. For a module, it opens every file the provider lists. doEditSource
 * does the opening: a file that doesn't exist is skipped, a configured external editor is started
 * as a separate process, and otherwise the file goes to the CDT service together with its module.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.model.attributes.AttributeProvider;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.SourceFile;
import com.obbebex.tessy.model.common.api.SourceFileProvider;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.services.TessyCDTService;
import com.obbebex.ui.commons.UI;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class EditSourceHandler extends AbstractDocumentTreeViewHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		TessyTreeItem item = UI.getSelectedElement("com.obbebex.tessy.views.DocumentTreeView", TessyTreeItem.class);
		// Only set for a module selection; a test object returns earlier, and any other selection
		// leaves it null, so nothing is opened.
		SourceFileProvider sourceFileProvider = null;
		if (item instanceof TestObject){
			TestObject object = (TestObject) item;
			final TestObject testObject = object;
			final Module module  = testObject.getModule();
			final IDBDatabase database;
			// If the database can't be opened, the command ends quietly without opening anything.
			try {
				database = IDBDatabaseFactory.getInstance().openDatabase(module);
			} catch(Throwable e) {
				return null;
			}
			final IDBFunction idbTestObject = database.getTestobjects().findName(testObject.getName());
			if (idbTestObject != null) {
				// source indices in the database are 1-based
				int source = idbTestObject.getSource();
				List<SourceFile> sourceFiles = testObject.getModule().getSourceFiles();
				// Range check on the zero-based list index: with three source files, a stored
				// source of 1 to 3 picks index 0 to 2, while 0 or 4 opens nothing.
				if ((source - 1 >= 0) && (source - 1 < sourceFiles.size())) {
					SourceFile sourceFile = sourceFiles.get(source - 1);
					// The stored path goes through the test object's expand before the File is
					// built, so the expanded path is opened rather than the raw stored one.
					doEditSource(testObject.getModule(), new File(testObject.expand(sourceFile.getFile())));
				}
			}
			return null;
		}
		if (item instanceof Module)
			sourceFileProvider = (SourceFileProvider) item;
		if (sourceFileProvider != null) {
			List<SourceFile> files = sourceFileProvider.getFiles();
			if (files != null) {
				for (SourceFile file : files) {
					// Paths are expanded only when the provider can do so; otherwise the stored
					// path is used as it is.
					if (sourceFileProvider instanceof AttributeProvider) {
						doEditSource((Module) sourceFileProvider, 
								new File(((AttributeProvider)sourceFileProvider).expand(file.getFile())));
					} else {
						doEditSource((Module) sourceFileProvider, new File(file.getFile()));
					}

				}
			}
		}

		return null;
	} //end execute

	/**
	 * Opens the file in the configured external editor, or in the CDT editor if none is configured.
	 * @param module
	 * @param file
	 */
	private void doEditSource(Module module, File file) {
		if (file.exists()) {
			String editor = FileUtilities.getTessySettingsString("Options", "Editor", "");
			if (editor.length() > 0) {
				// Both the editor path and the file path are passed as separate arguments so that
				// paths containing spaces stay single arguments.
				String[] cmd = { editor, file.getAbsoluteFile().toString() };
				try {
					// A failure to launch is only traced; the user sees no dialog.
					Runtime.getRuntime().exec(cmd);
				} catch (IOException e) {
					FileUtilities.trace("Failed to start editor; %s\n", e.getMessage());
				}
			} else {
				TessyCDTService cdtService = Services.require(TessyCDTService.class);
				cdtService.editCDTSourceFile(file, module);
			}
		}
	} //end doEditSource

}
