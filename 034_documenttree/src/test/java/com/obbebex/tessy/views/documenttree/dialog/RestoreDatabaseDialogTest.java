/*
 * Checks the restore dialog's model: which requirement files the input provider lists from a
 * folder, under which names, and how a restore document places a child whose path starts with a
 * module's name. Each test builds its files in a fresh temporary folder.
 */
package com.obbebex.tessy.views.documenttree.dialog;

import static org.junit.Assert.assertEquals;

import com.obbebex.ite.common.util.stringconversion.URLStringEncoder;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RestoreDatabaseDialogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void requirementFileIsListedByItsNameWithoutExtensionAndANamelessOneIsSkipped() throws Exception {
		folder.newFile("V3Reqs.REQ");
		// A file whose name is only the extension must not produce an entry, so one descriptor is
		// expected.
		folder.newFile(".REQ");

		List<RestoreDatabaseDialog.RequirementDescriptor> input = RestoreDatabaseDialog.RequirementsInputProvider.INSTANCE
				.createInput(folder.getRoot());

		assertEquals(1, input.size());
		assertEquals("V3Reqs", input.get(0).getName());
	}

	@Test
	public void requirementDocumentAsSaveDatabaseWritesItIsListedByItsName() throws Exception {
		// the file name Save Database gives a requirement document "Brake spec"
		folder.newFile(URLStringEncoder.encode("Brake spec") + ".xml");
		// A subfolder next to the document file; the expected count of one shows it is not listed.
		folder.newFolder("preferences");

		List<RestoreDatabaseDialog.RequirementDescriptor> input = RestoreDatabaseDialog.RequirementsInputProvider.INSTANCE
				.createInput(folder.getRoot());

		assertEquals(1, input.size());
		assertEquals("Brake spec", input.get(0).getName());
	}

	@Test
	public void aFolderNamedLikeAModuleBeforeItGetsItsOwnNode() throws Exception {
		// "Doc.F.tmb" (module F) comes before "Doc.F.M.tmb" (module M in folder F)
		RestoreDatabaseDialog.RestoreDocument document = new RestoreDatabaseDialog.RestoreDocument(
				new String[] { "Doc", "F" }, folder.newFile("Doc.F.tmb"));
		// The child path F, M comes after the module F; two children are expected, the second one
		// holding M.
		document.addChild(new String[] { "F", "M" }, folder.newFile("Doc.F.M.tmb"));

		List<RestoreDatabaseDialog.RestoreObject> children = document.getChildren();
		assertEquals(2, children.size());
		assertEquals("M", children.get(1).getChildren().get(0).getName());
	}
}
