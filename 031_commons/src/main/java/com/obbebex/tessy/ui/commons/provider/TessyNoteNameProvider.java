/*
 * Supplies the display name, type label and icon for notes attached either to modules
 * (TestDefinition elements) or to test objects and test cases (Procedure elements). For a
 * Procedure, a null or empty note reference marks a test object and any other reference marks a
 * test case. Module and test object names come from TessyObjectQueryService by the element's id.
 */
package com.obbebex.tessy.ui.commons.provider;

import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.note.api.NoteProvider;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.ui.views.api.NoteProviderNameProvider;
import com.obbebex.tessy.model.common.TessyObjectQueryService;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.ui.icons.common.Icon;

import org.eclipse.swt.graphics.Image;

public class TessyNoteNameProvider implements NoteProviderNameProvider {

	@Override
	public boolean isProviderFor(Object element) {

		// modules
		if (element instanceof TestDefinition) {
			return true;
		}

		// test objects and test cases
		if (element instanceof Procedure) {
			return true;
		}
		return false;
	}

	@Override
	public String getNameString(Note note) {
		if (note == null) {
			return null;
		}

		final NoteProvider provider = note.getElement();

		// modules
		if (provider instanceof TestDefinition) {
			// If no module matches the element id, control falls through to the final empty-string
			// return.
			final Module module = getModule(((TestDefinition) provider).getElementId());
			if (module != null) {
				return "'" + module.getName() + "'";
			}
		}

		// test objects and test cases
		if (provider instanceof Procedure) {
			String reference = note.getReference();

			// test objects
			if (reference == null || reference.isEmpty()) {
				final TestObject testObject = getTestObject(((Procedure) provider).getElementId());
				if (testObject != null) {
					return "'" + testObject.getName() + "'";
				}
			}

			// test cases
			if (reference != null) {
				// Limit 3 keeps any further colons in the last part, so "x:Case:a:b" gives "Case
				// a:b"; a reference with fewer than two colons ends in the empty string. That
				// includes an empty reference whose test object was not found.
				final String[] split = reference.split(":", 3);
				if (split.length == 3) {
					return split[1] + " " + split[2];
				}
			}
		}
		// Unmatched elements get an empty name here, while the type and image methods return null.
		return "";
	}

	@Override
	public String getTypeString(Note note) {
		if (note == null) {
			return null;
		}

		final NoteProvider provider = note.getElement();

		// modules
		if (provider instanceof TestDefinition) {
			return "Module";
		}

		// test objects and test cases
		if (provider instanceof Procedure) {
			final String reference = note.getReference();
			// test objects
			if (reference == null || reference.isEmpty()) {
				return "Test Object";
			} else {
				return "TC";
			}
		}
		return null;
	}

	@Override
	public Image getImage(Note note) {
		if (note == null) {
			return null;
		}

		final NoteProvider provider = note.getElement();

		// modules
		if (provider instanceof TestDefinition) {
			return Icon.MODULE.getImage();
		}

		// test objects and test cases
		if (provider instanceof Procedure) {
			final String reference = note.getReference();
			// test objects
			if (reference == null || reference.isEmpty()) {
				return Icon.TESTOBJECT_YELLOW.getImage();
			} else { // test case
				return Icon.CUBE_YELLOW.getImage();
			}
		}
		return null;
	}

	private Module getModule(long iteId) {
		// The query service is fetched through Services on every lookup rather than kept in a
		// field.
		final TessyObjectQueryService query = Services.require(TessyObjectQueryService.class);
		return query.getModuleByForeignId(iteId);
	}

	private TestObject getTestObject(long iteId) {
		final TessyObjectQueryService query = Services.require(TessyObjectQueryService.class);
		return query.getTestObjectByForeignId(iteId);
	}
}
