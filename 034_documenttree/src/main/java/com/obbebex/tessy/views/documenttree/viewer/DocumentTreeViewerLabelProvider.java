/*
 * Supplies the text, icons and tooltips for one column of a tree of TessyObject elements. Each
 * instance is bound to one Column at construction, and every method branches on it. The name
 * column shows the object's name and icon, plus a multi-line tooltip built from lock, module and
 * test object states. The ITE columns unwrap the proxy to its delegate (document, chapter, test
 * definition, procedure or test run) and format version numbers or state flags. The ID columns
 * print numeric IDs, and the TESSY state column prints the raw state sets.
 */
package com.obbebex.tessy.views.documenttree.viewer;

import com.obbebex.ite.execution.api.EvaluationResult;
import com.obbebex.ite.execution.api.ExecutionResult;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocument;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.proxy.api.DocumentProxy;
import com.obbebex.tessy.model.proxy.api.FolderProxy;
import com.obbebex.tessy.model.proxy.api.ModuleProxy;
import com.obbebex.tessy.model.proxy.api.TestObjectProxy;
import com.obbebex.tessy.model.proxy.api.TestRunProxy;
import com.obbebex.tessy.ui.commons.helper.ImageHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

public class DocumentTreeViewerLabelProvider extends ColumnLabelProvider {

	/**
	 * Tooltip messages; getToolTipText joins whichever apply to an element, one per line.
	 */
	private static final String	TOOLTIP_ANALYZE_FAILED		= "ANALYZE FAILED: This module could not be analyzed. Please refer to the Console view for detailed error messages.";
	private static final String	TOOLTIP_UNKNOWN_ENVIRONMENT	= "UNKNOWN ENVIRONMENT: The environment for this module is unknown. You can set a new environment in the \"General\" tab of the Properties view.";
	private static final String	TOOLTIP_SUSPICIOUS			= "SUSPICIOUS: This element is suspicious. You can update its requirement links in the Requirements Coverage view.";
	private static final String	TOOLTIP_INTERFACE_CHANGED	= "INTERFACE CHANGED: This test object's interface has changed. You need to perform a reuse in the IDA perspective.";
	private static final String	TOOLTIP_LOCKED				= "LOCKED: This element cannot be edited temporarily. Test objects and their parent elements are automatically locked during test execution.";
	private static final String	TOOLTIP_NO_INTERFACE		= "INTERFACE ISSUES: This test object cannot be executed. You need to check and edit its interface in the TIE perspective.";
	private static final String	TOOLTIP_REMOVED				= "REMOVED: This test object has been removed (or renamed). You may assign the test data to another existing test object and perform a reuse in the IDA perspective.";
	private static final String	TOOLTIP_ABORTED				= "ABORTED: Test execution has been aborted for this test object.";

	/**
	 * Each value selects what one provider instance renders; COVERAGE has no text branch, so it
	 * renders an empty string.
	 */
	public static enum Column {
		NAME, COVERAGE, ITE_VERSION, ITE_STATE, FOREIGN_ID, TESSY_ID, TESSY_STATE
	};

	/**
	 * Read once at class load and defaulting to false; when true, names in the NAME column carry
	 * an identity hash suffix.
	 */
	private static boolean fShowColumns = Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.show_states_colum", "false"));

	/**
	 * Fixed per instance; every getText, getImage and getToolTipText call dispatches on it.
	 */
	private final Column fColumn;

	DocumentTreeViewerLabelProvider(Column column) {
		fColumn = column;
	}

	@Override
	public String getToolTipText(Object element) {
		// Only the NAME column has tooltips, and only for TessyObject elements; everything else
		// yields null.
		if (fColumn == Column.NAME && element instanceof TessyObject) {
			final TessyObject<?> object = (TessyObject<?>) element;

			List<String> tooltips = new ArrayList<String>();

			// The lock message is added first, so it always leads the tooltip when present.
			if (object.getLocked()) {
				tooltips.add(TOOLTIP_LOCKED);
			}

			if (object instanceof Module) {
				final Module module = (Module) object;

				final Set<ModuleState> state = module.getModuleState();
				// At most one module message is shown: analyze failure outranks unknown
				// environment, which outranks suspicious.
				if (state.contains(ModuleState.ANALYZE_FAILED)) {
					tooltips.add(TOOLTIP_ANALYZE_FAILED);
				}
				else if (state.contains(ModuleState.UNKNOWN_ENVIRONMENT)) {
					tooltips.add(TOOLTIP_UNKNOWN_ENVIRONMENT);
				}
				else if (module.isSuspicious()) {
					tooltips.add(TOOLTIP_SUSPICIOUS);
				}
			}
			else if (object instanceof TestObject) {
				final TestObject testObject = (TestObject) object;

				final Set<TestObjectState> testObjectState = testObject.getTestObjectState();
				// A missing INTERFACE flag is reported independently of the
				// removed/changed/suspicious chain that follows. For example, a locked test object
				// without an interface that was aborted gets three lines: locked, no interface,
				// aborted.
				if (!testObjectState.contains(TestObjectState.INTERFACE)) {
					tooltips.add(TOOLTIP_NO_INTERFACE);
				}
				if (testObjectState.contains(TestObjectState.REMOVED)) {
					tooltips.add(TOOLTIP_REMOVED);
				}
				else if (testObjectState.contains(TestObjectState.INTERFACE_CHANGED)) {
					tooltips.add(TOOLTIP_INTERFACE_CHANGED);
				}
				else if (testObject.isSuspicious()) {
					tooltips.add(TOOLTIP_SUSPICIOUS);
				}
				// Abort status is checked last, so its message always ends the tooltip.
				if (testObject.getTestExceutionState().contains(TestExecutionState.TEST_ABORTED)) {
					tooltips.add(TOOLTIP_ABORTED);
				}
			}

			// Null rather than an empty string signals that the element has no tooltip.
			if (tooltips.isEmpty()) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			// Taking the first entry out lets the loop prefix each remaining entry with a newline,
			// so there is no leading or trailing newline.
			sb.append(tooltips.remove(0));
			for (String tooltip : tooltips) {
				sb.append('\n');
				sb.append(tooltip);
			}
			return sb.toString();
		}

		return null;
	}

	@Override
	public String getText(Object element) {
		// Non-TessyObject elements get null text in every column.
		if (false == element instanceof TessyObject<?>) {
			return null;
		}
		final TessyObject<?> object = (TessyObject<?>) element;
		if (Column.NAME == fColumn) {
			if (fShowColumns) {
				// Seven zeros are prepended, and the last eight characters are kept to give a
				// fixed-width hex value. For example, hash 0x1a2b becomes "00000001A2B", then
				// "00001A2B", displayed as "name [0x00001A2B]".
				final String hex = new StringBuilder("0000000").append(Integer.toHexString(System.identityHashCode(object)).toUpperCase()).toString();
				return String.format("%s [0x%s]", object.getName(), hex.substring(hex.length() - 8));
			}
			return object.getName();
		}
		else if (Column.ITE_VERSION == fColumn) {
			return getIteVersion(object);
		}
		else if (Column.ITE_STATE == fColumn) {
			return getIteState(object);
		}
		else if (Column.TESSY_ID == fColumn) {
			return Long.toString(object.getId());
		}
		else if (Column.FOREIGN_ID == fColumn) {
			return Long.toString(object.getForeignId());
		}
		else if (Column.TESSY_STATE == fColumn) {
			return getTessyState(object);
		}
		// Reached for COVERAGE, the only column without a branch above.
		return "";
	}

	@Override
	public Image getImage(Object element) {
		// Icons appear only in the NAME column and only for TessyObject elements.
		if (Column.NAME != fColumn) {
			return null;
		}
		if (false == element instanceof TessyObject<?>) {
			return null;
		}
		return ImageHelper.getImage((TessyObject<?>) element);
	}

	/**
	 * Formats "major.minor" of current, annotated against latest. If current is 2.3 and latest
	 * differs by compareTo but has the same major and minor, the result is "2.3*". If latest is
	 * 3.0, the result is "2.3 [3.0]". A null current gives "?.?".
	 */
	private String makeVersion(VersionNumber current, VersionNumber latest) {
		if (current == null) {
			return "?.?";
		}
		StringBuilder sb = new StringBuilder(String.format("%d.%s", current.getMajorNumber(), current.getMinorNumber()));
		// With no latest version, or one equal to current, no marker is added.
		if (null != latest && current.compareTo(latest) != 0) {
			if (current.getMajorNumber() == latest.getMajorNumber() && current.getMinorNumber() == latest.getMinorNumber()) {
				sb.append('*');
			}
			else {
				sb.append(String.format(" [%d.%d]", latest.getMajorNumber(), latest.getMinorNumber()));
			}
		}
		return sb.toString();
	}

	private String getIteVersion(TessyObject<?> object) {
		try {
			VersionNumber current;
			VersionNumber latest;
			// Each branch casts to the matching proxy and reads both version numbers from its
			// delegate; chapters expose the latest number directly, not via a latest-version
			// object.
			if (object instanceof Document) {
				final TestDefinitionDocument delegate = ((DocumentProxy) object).getDelegate();
				current = delegate.getVersionNumber();
				latest = delegate.getLatestVersion().getVersionNumber();
				return makeVersion(current, latest);
			}
			else if (object instanceof Folder) {
				final TestDefinitionChapter delegate = ((FolderProxy) object).getDelegate();
				current = delegate.getVersionNumber();
				latest = delegate.getLatestVersionNumber();
				return makeVersion(current, latest);
			}
			else if (object instanceof Module) {
				final TestDefinition delegate = ((ModuleProxy) object).getDelegate();
				current = delegate.getVersionNumber();
				latest = delegate.getLatestVersion().getVersionNumber();
				return makeVersion(current, latest);
			}
			else if (object instanceof TestObject) {
				final Procedure delegate = ((TestObjectProxy) object).getDelegate();
				current = delegate.getVersionNumber();
				latest = delegate.getLatestVersion().getVersionNumber();
				return makeVersion(current, latest);
			}
			// A test run shows two versions, execution result then evaluation result,
			// comma-separated. A missing result shows as "?.?", for example "1.2*, ?.?".
			if (object instanceof TestRun) {
				final com.obbebex.ite.execution.api.TestRun delegate = ((TestRunProxy) object).getDelegate();
				final ExecutionResult executionResult = delegate.getExecutionResult();
				final EvaluationResult evaluationResult = delegate.getEvaluationResult();
				final StringBuilder version = new StringBuilder();
				if (executionResult != null) {
					current = executionResult.getVersionNumber();
					latest = executionResult.getLatestVersionNumber();
					version.append(makeVersion(current, latest));
				}
				else {
					version.append("?.?");
				}
				if (evaluationResult != null) {
					current = evaluationResult.getVersionNumber();
					latest = evaluationResult.getLatestVersionNumber();
					version.append(", ");
					version.append(makeVersion(current, latest));
				}
				else {
					version.append(", ?.?");
				}
				return version.toString();
			}
		}
		catch (Throwable t) {
			// Any exception or error from the casts or delegate calls is printed, and the column
			// falls back to "?.?" below.
			t.printStackTrace();
		}
		// Also reached for TessyObject types that match none of the branches above.
		return "?.?";
	}

	private String getIteState(TessyObject<?> object) {
		// Flags accumulate comma-separated in a fixed order; if none applies, the method returns
		// "CURRENT".
		String result = "";
		if (object instanceof Document) {
			final TestDefinitionDocument delegate = ((DocumentProxy) object).getDelegate();
			if (delegate.hasUncommitedChanges()) {
				result = ("MODIFIED");
			}
		}
		else if (object instanceof Folder) {
			final TestDefinitionChapter delegate = ((FolderProxy) object).getDelegate();
			if (delegate.hasUncommitedChanges()) {
				result = ("MODIFIED");
			}
		}
		else if (object instanceof Module) {
			final TestDefinition delegate = ((ModuleProxy) object).getDelegate();
			if (delegate.hasUncommitedChanges()) {
				result = ("MODIFIED");
			}
			if (delegate.isSuspicious()) {
				// The separator is added only when an earlier flag is present, so the result never
				// starts with a comma.
				if (!result.isEmpty()) {
					result += (",");
				}
				result += ("SUSPICIOUS");
			}
		}
		else if (object instanceof TestObject) {
			final Procedure delegate = ((TestObjectProxy) object).getDelegate();
			if (delegate.hasUncommitedChanges()) {
				result = ("MODIFIED");
			}
			if (delegate.isSuspicious()) {
				if (!result.isEmpty()) {
					result += (",");
				}
				result += ("SUSPICIOUS");
			}
		}
		else if (object instanceof TestRun) {
			final com.obbebex.ite.execution.api.TestRun delegate = ((TestRunProxy) object).getDelegate();
			if (delegate.hasUncommitedChanges()) {
				result = ("MODIFIED");
			}
			// Test runs check four flags in the order MODIFIED, SUSPICIOUS, INVALID, CLOSED. A
			// modified run with a closed evaluation reads "MODIFIED,CLOSED".
			if (delegate.isOutdatedOrSuspicious()) {
				if (!result.isEmpty()) {
					result += (",");
				}
				result += ("SUSPICIOUS");
			}
			if (delegate.isInvalid()) {
				if (!result.isEmpty()) {
					result += (",");
				}
				result += ("INVALID");
			}
			if (delegate.isEvaluationClosed()) {
				if (!result.isEmpty()) {
					result += (",");
				}
				result += ("CLOSED");
			}
		}
		else {
			// Non-empty, so unrecognised types show "???" instead of being turned into "CURRENT".
			result = ("???");
		}
		// An empty result means no flag applied.
		return result.isEmpty() ? "CURRENT" : result;
	}

	private String getTessyState(TessyObject<?> object) {
		// Only modules and test objects fill this; documents, folders, test runs and other types
		// return an empty string.
		String result = "";
		if (object instanceof Document) {
			((Document) object).getTestResult();
		}
		else if (object instanceof Folder) {
			// folders have no state to show
		}
		else if (object instanceof Module) {
			Module module = (Module) object;
			// Prints the module state set and the test data state, separated by a space, using
			// their toString forms.
			result = String.format("%s %s", module.getModuleState(), module.getTestDataState());
		}
		else if (object instanceof TestObject) {
			TestObject testobject = (TestObject) object;
			// Test objects show three parts separated by spaces: object state set, test data state
			// and execution state set.
			result = String.format("%s %s %s", testobject.getTestObjectState(), testobject.getTestDataState(), testobject.getTestExceutionState());
		}
		else if (object instanceof TestRun) {
			((TestRun) object).getTestResult();
		}
		return result;
	}

}
