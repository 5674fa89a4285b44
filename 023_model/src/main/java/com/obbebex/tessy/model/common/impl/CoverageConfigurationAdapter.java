/*
 * Keeps a project's coverage selections in memory, mirrored onto the project's persistence object,
 * and lets callers look them up, create and remove them, reset them to a predefined set, and
 * exchange them with an XML file. Each selection is held twice, in a set and in a map keyed by id,
 * and only the private create and remove helpers touch both, which keeps them in step. Public
 * mutators announce changes through the event service: CREATED or DELETED on the selection, and a
 * PROPERTY event named coverageConfiguration on the project.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.common.util.stringconversion.ListUtilities;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.tessy.model.common.api.CoverageConfiguration;
import com.obbebex.tessy.model.common.api.CoverageSelection;
import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.persistence.api.ICoverageSelectionDAO;
import com.obbebex.tessy.model.persistence.api.IProjectDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All public methods synchronize on this adapter. Internal calls, such as
 * restoreDefaultConfiguration calling removeCoverageSelection, re-enter the same monitor, which
 * Java allows.
 */
public class CoverageConfigurationAdapter implements CoverageConfiguration {

	private final Project				fProject;
	private final EventService			fEventService;
	/**
	 * Set used for iteration. It is changed only by doCreateCoverageSelection and
	 * doRemoveCoverageSelection, together with fCoverageSelectionMap.
	 */
	private final Set<CoverageSelection>	fCoverageSelections;
	/**
	 * Holds the same selections as fCoverageSelections, keyed by their persistence id so that
	 * findCoverageSelection(long) is a single lookup.
	 */
	private final Map<Long, CoverageSelection>	fCoverageSelectionMap;
	
	
	/**
	 * Loads every persisted selection without firing events. A project with nothing stored is
	 * seeded with the predefined list, also silently, and each seeded entry is stored as not user
	 * defined.
	 */
	CoverageConfigurationAdapter(Project project, EventService eventService) {
		fProject = project;
		fEventService = eventService;
		
		IProjectDAO persistence = project.getPersistanceObject();

		fCoverageSelections = new HashSet<CoverageSelection>();
		fCoverageSelectionMap = new HashMap<Long, CoverageSelection>();
		
		for (ICoverageSelectionDAO selection : persistence.getAllCoverageSelections()) {
			doCreateCoverageSelection(selection);
		}
		
		if (fCoverageSelections.isEmpty()) {
			createPredefinedCoverageSelections();
		}
	}
	
	@Override
	public synchronized CoverageSelection findCoverageSelection(long id) {
		// Returns null when no selection has that id.
		return fCoverageSelectionMap.get(id);
	}

	@Override
	public synchronized CoverageSelection findCoverageSelection(String name) {
		// Linear scan that returns the first selection whose name equals the argument, or null if
		// none does. With duplicate names, the one picked depends on hash set iteration order.
		for (CoverageSelection selection : fCoverageSelections) {
			if (selection.getName().equals(name)) {
				return selection;
			}
		}
		return null;
	}
	
	@Override
	public synchronized Set<CoverageSelection> getAllCoverageSelections() {
		// Returns a copy, so callers can remove selections while they iterate over the result.
		return new HashSet<CoverageSelection>(fCoverageSelections);
	}
	
	@Override
	public synchronized Set<CoverageSelection> getAllCoverageSelections(TestType type) {
		Set<CoverageSelection> selections = new HashSet<CoverageSelection>();
		for (CoverageSelection selection : fCoverageSelections) {
			// Test types are compared by identity, so a null type matches only selections whose
			// test type is null.
			if (selection.getTestType() == type) {
				selections.add(selection);
			}
		}
		return selections;
	}

	@Override
	public synchronized CoverageSelection createCoverageSelection(String name) {
		// Creates a user-defined selection with no test type and no coverage types yet, then
		// announces it.
		CoverageSelection selection = doCreateCoverageSelection(true, name, null, null);

		fEventService.fireEvent(selection, CommonEvent.CREATED);
		fEventService.fireEvent(fProject, CommonEvent.PROPERTY, "coverageConfiguration");
		
		return selection;
	}

	@Override
	public synchronized void removeCoverageSelection(CoverageSelection coverageSelection) {
		// Null is ignored silently. Otherwise the selection leaves persistence and both
		// collections before the DELETED event and the project PROPERTY event fire.
		if (coverageSelection == null) {
			return;
		}
		
		doRemoveCoverageSelection(coverageSelection);

		fEventService.fireEvent(coverageSelection, CommonEvent.DELETED);
		fEventService.fireEvent(fProject, CommonEvent.PROPERTY, "coverageConfiguration");
	}
	
	@Override
	public synchronized void restoreDefaultConfiguration() {
		
		// Resets to the predefined list by name. User-defined selections, and non-user-defined
		// ones with names not in the list, are removed. Matching ones get their test type and
		// coverage types back and keep their ids. For example, an edited "ISO 26262 - ASIL A"
		// returns to UNIT with STATEMENT. Each match is removed from this map, so after the loop
		// the map holds exactly the predefined names that are missing.
		Map<String, CoverageSelectionData> predefinedSelections = new HashMap<String, CoverageSelectionData>();
		for (CoverageSelectionData data : CoverageSelectionData.getPredefinedCoverageSelections()) {
			predefinedSelections.put(data.getName(), data);
		}
		
		// Iterates over a copy because removeCoverageSelection changes fCoverageSelections, which
		// would break iteration over the live set.
		List<CoverageSelection> currentSelections = new ArrayList<CoverageSelection>(fCoverageSelections);
		for (CoverageSelection current : currentSelections) {
			if (current.isUserDefined()) {
				removeCoverageSelection(current);
			} else {
				CoverageSelectionData predefined = predefinedSelections.remove(current.getName());
				if (predefined == null) {
					removeCoverageSelection(current);
				} else {
					current.setTestType(predefined.getTestType());
					current.setCoverageTypes(predefined.getCoverageTypes());
				}
			}
		}
		
		for (CoverageSelectionData data : predefinedSelections.values()) {
			// Missing predefined selections are recreated with the user-defined flag set to false,
			// whatever flag the predefined entry itself carries.
			createCoverageSelection(new CoverageSelectionData(false, data.getName(), data.getTestType(), data.getCoverageTypes()));
		}
		
		// One final PROPERTY event after the per-selection ones, so listeners see the finished
		// state even when nothing changed.
		fEventService.fireEvent(fProject, CommonEvent.PROPERTY, "coverageConfiguration");
	}

//<coverage default="">
//<selection userDefined="" name="" testType="" coverageTypes="">
//</selection>
//</coverage>
	@Override
	public synchronized void importFromFile(File xmlFile) {
		// A null path, or one that is not an existing regular file, is ignored and nothing
		// changes.
		if (xmlFile == null || !xmlFile.isFile()) {
			return;
		}
		
		// Parsing fills this list and the default name before anything is changed. Any failure
		// inside the try is rethrown as a RuntimeException and leaves the configuration exactly as
		// it was.
		List<CoverageSelectionData> coverageSelections = new ArrayList<CoverageSelectionData>();
		String defaultProjectCoverage = null;
		
		try {
			final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// no DTDs or external entities in imported files
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbFactory.setXIncludeAware(false);
			dbFactory.setExpandEntityReferences(false);
			final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			final Document doc = dBuilder.parse(xmlFile);
			doc.getDocumentElement().normalize();
			
			// Takes the first coverage element anywhere in the document. item(0) is null when
			// there is none; the list then stays empty, which below removes every current
			// selection and sets the project selection to NONE.
			Element root = (Element) doc.getElementsByTagName(CoverageSelectionXmlNames.TAG_COVERAGE).item(0);
			if (root != null) {
				NodeList coverageList = root.getElementsByTagName(CoverageSelectionXmlNames.TAG_SELECTION);
				
				for (int i = 0 ; i < coverageList.getLength() ; i++) {
					Element element = (Element) coverageList.item(i);
					
					// Every attribute must be present. getAttributeNode returns null for a missing
					// one, and the resulting exception is wrapped in the RuntimeException below.
					// The same happens with an unknown TestType or CoverageType name passed to
					// valueOf.
					boolean isUserDefined = Boolean.valueOf(element.getAttributeNode(CoverageSelectionXmlNames.ATTR_USER_DEFINED).getValue());
					String coverageName = element.getAttributeNode(CoverageSelectionXmlNames.ATTR_NAME).getValue();
					TestType testType = TestType.valueOf(element.getAttributeNode(CoverageSelectionXmlNames.ATTR_TEST_TYPE).getValue());
					Set<CoverageType> coverageTypes = new HashSet<CoverageType>();
					// The attribute is split on commas into enum constant names; for example,
					// "STATEMENT,BRANCH" yields both constants.
					List<String> coverageTypesString = ListUtilities.ListFromString(element.getAttributeNode(CoverageSelectionXmlNames.ATTR_COVERAGE_TYPES).getValue(), ",");
					for (String coverageTypeName : coverageTypesString) {
						CoverageType coverageType = CoverageType.valueOf(coverageTypeName);
						coverageTypes.add(coverageType);
					}
					
					CoverageSelectionData data = new CoverageSelectionData(isUserDefined, coverageName, testType, coverageTypes); 
					coverageSelections.add(data);
				}

				// Read after the selections. Its value is matched only by name, against the
				// selections that exist once reconciliation is done.
				defaultProjectCoverage = root.getAttributeNode(CoverageSelectionXmlNames.ATTR_DEFAULT).getValue();
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// Maps the imported data by name, so each current selection can be checked for whether it
		// survives the import.
		Map<String, CoverageSelectionData> newCoverageSelections = new HashMap<String, CoverageSelectionData>();
		for (CoverageSelectionData coverageSelectionData : coverageSelections) {
			newCoverageSelections.put(coverageSelectionData.getName(), coverageSelectionData);
		}
		
		Map<String, CoverageSelection> currentCoverageSelections = new HashMap<String, CoverageSelection>();
		Set<CoverageSelection> tempCoverageSelections = new HashSet<CoverageSelection>(fCoverageSelections);
		// Current selections whose names are absent from the file are removed. The others are kept
		// for an in-place update so that they retain their ids.
		for (CoverageSelection coverageSelection : tempCoverageSelections) {
			String name = coverageSelection.getName();
			
			if (newCoverageSelections.containsKey(name)) {
				currentCoverageSelections.put(name, coverageSelection);
			} else {
				removeCoverageSelection(coverageSelection);
			}
		}
		
		// Walks the list in file order. New names are created. Names that match with the same
		// user-defined flag are updated in place. A changed flag means remove and recreate,
		// because CoverageSelection offers no setter for that flag.
		for (CoverageSelectionData newSelection : coverageSelections) {
			CoverageSelection currentCoverageSelection = currentCoverageSelections.get(newSelection.getName());
			if (currentCoverageSelection == null) {
				createCoverageSelection(newSelection);
			} else if (newSelection.isUserDefined() == currentCoverageSelection.isUserDefined()) {
				currentCoverageSelection.setTestType(newSelection.getTestType());
				currentCoverageSelection.setCoverageTypes(newSelection.getCoverageTypes());
			} else {
				removeCoverageSelection(currentCoverageSelection);
				createCoverageSelection(newSelection);
			}
		}
		
		// Falls back to NONE when the default attribute names no existing selection, including
		// when no coverage element was found.
		CoverageSelection projectCoverageSelection = CoverageSelection.NONE;
		for (CoverageSelection selection : fCoverageSelections) {
			if (selection.getName().equals(defaultProjectCoverage)) {
				projectCoverageSelection = selection;
				break;
			}
		}
		fProject.setCoverageSelection(projectCoverageSelection);
		
		fEventService.fireEvent(fProject, CommonEvent.PROPERTY, "coverageConfiguration");
	}

	@Override
	public synchronized void exportToFile(File xmlFile) {
		// Null is ignored, and so is a bare file name with no parent directory, because
		// getParentFile returns null for it.
		if (xmlFile == null) {
			return;
		}
		
		File directory = xmlFile.getParentFile();
		if (directory == null) {
			return;
		}
		
		try {
			// Creates any missing parent directories and the file itself before the transformer
			// writes to it.
			if (!directory.isDirectory()) {
				directory.mkdirs();
			}
			if (!xmlFile.isFile()) {
				xmlFile.createNewFile();
			}

			final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

			final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			final Document doc = dBuilder.newDocument();
			final Element rootElement = doc.createElement(CoverageSelectionXmlNames.TAG_COVERAGE);
			
			// Element order follows hash set iteration and is therefore unspecified. Import
			// matches selections by name, so the order affects only the creation order on reading
			// back.
			for (CoverageSelection coverageSelection : fCoverageSelections) {
				final Element testObjectElement = doc.createElement(CoverageSelectionXmlNames.TAG_SELECTION);
				testObjectElement.setAttribute(CoverageSelectionXmlNames.ATTR_USER_DEFINED,		String.valueOf(coverageSelection.isUserDefined()));
				testObjectElement.setAttribute(CoverageSelectionXmlNames.ATTR_NAME,				coverageSelection	.getName());
				testObjectElement.setAttribute(CoverageSelectionXmlNames.ATTR_TEST_TYPE,		coverageSelection	.getTestType().name());
				List<String> coverageTypeString = new ArrayList<String>();
				// Each selection here is a CoverageSelectionAdapter, whose getCoverageTypes
				// returns a sorted set, so types are written in enum declaration order.
				for (CoverageType type : coverageSelection.getCoverageTypes()) {
					coverageTypeString.add(type.name());
				}
				testObjectElement.setAttribute(CoverageSelectionXmlNames.ATTR_COVERAGE_TYPES,	ListUtilities.ListToString(coverageTypeString, null));
				rootElement.appendChild(testObjectElement);
			}
			// The project's current selection is stored by name; import restores it by that name
			// or falls back to NONE.
			rootElement.setAttribute(CoverageSelectionXmlNames.ATTR_DEFAULT, fProject.getCoverageSelection().getName());
			doc.appendChild(rootElement);

			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Processor-specific output property that sets the indentation to four spaces, used
			// alongside INDENT, which by itself does not fix the amount.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			final StreamResult result = new StreamResult(xmlFile);
			final DOMSource source = new DOMSource(doc);
			
			transformer.transform(source, result);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Does the same as the public createCoverageSelection, but takes the full data and fires the
	 * same two events. restoreDefaultConfiguration and importFromFile use it.
	 */
	private CoverageSelection createCoverageSelection(CoverageSelectionData data) {
		CoverageSelection selection = doCreateCoverageSelection(data.isUserDefined(), data.getName(), data.getTestType(), data.getCoverageTypes());

		fEventService.fireEvent(selection, CommonEvent.CREATED);
		fEventService.fireEvent(fProject, CommonEvent.PROPERTY, "coverageConfiguration");
		
		return selection;
	}
	
	private CoverageSelection doCreateCoverageSelection(boolean isUserDefined, String name, 
			TestType testType, Collection<CoverageType> coverageTypes) {
		
		// The selection is stored in project persistence first, so that the new DAO can supply the
		// id used as the map key.
		IProjectDAO projectPersistance = fProject.getPersistanceObject();

		ICoverageSelectionDAO coverageSelectionPersistance = projectPersistance.createCoverageSelection(isUserDefined, name, testType, coverageTypes);
		
		return doCreateCoverageSelection(coverageSelectionPersistance);
	}
	
	private CoverageSelection doCreateCoverageSelection(ICoverageSelectionDAO persistence) {
		// Wraps a DAO in an adapter and registers it in both collections. It fires no events,
		// which lets the constructor use it while loading.
		CoverageSelectionAdapter coverageSelection = new CoverageSelectionAdapter(persistence, fEventService);
		
		fCoverageSelections.add(coverageSelection);
		fCoverageSelectionMap.put(coverageSelection.getId(), coverageSelection);
		
		return coverageSelection;
	}
	
	private void doRemoveCoverageSelection(CoverageSelection coverageSelection) {
		// Removes the selection from persistence first, then from both collections. Callers fire
		// the events.
		ICoverageSelectionDAO persistence = coverageSelection.getPersistence();
		
		IProjectDAO projectPersistance = fProject.getPersistanceObject();

		projectPersistance.removeCoverageSelection(persistence);
		
		fCoverageSelections.remove(coverageSelection);
		fCoverageSelectionMap.remove(coverageSelection.getId());
	}
	
	private void createPredefinedCoverageSelections() {
		// Seeds the predefined list silently, storing each entry as not user defined.
		for (CoverageSelectionData data : CoverageSelectionData.getPredefinedCoverageSelections()) {
			doCreateCoverageSelection(false, data.getName(), data.getTestType(), data.getCoverageTypes());
		}
	}

	/**
	 * Plain value holder for a selection's user-defined flag, name, test type and coverage types;
	 * it also owns the predefined list used for seeding and restoring.
	 */
	private static class CoverageSelectionData {

		private final boolean							isUserDefined;
		private final String							name;
		private final TestType							testType;
		private final Set<CoverageType>					coverageTypes;
		
		/**
		 * Fixed-size list built once when the class loads. getPredefinedCoverageSelections hands
		 * it out only as an unmodifiable view.
		 */
		private final static List<CoverageSelectionData> predefinedCoverageSelections;
		
		static {
			predefinedCoverageSelections = Arrays.asList( 
				// IEC 61508:2010
				new CoverageSelectionData(true,	"IEC 61508:2010 - SIL 1", TestType.UNIT,		EnumSet.of(CoverageType.ENTRY_POINT)),
				new CoverageSelectionData(true,	"IEC 61508:2010 - SIL 2", TestType.UNIT,		EnumSet.of(CoverageType.STATEMENT)),
				new CoverageSelectionData(true,	"IEC 61508:2010 - SIL 3", TestType.UNIT,		EnumSet.of(CoverageType.BRANCH)),
				new CoverageSelectionData(true,	"IEC 61508:2010 - SIL 4", TestType.UNIT,		EnumSet.of(CoverageType.MCDC)),
				
				// ISO 26262
				new CoverageSelectionData(true,	"ISO 26262 - ASIL A", TestType.UNIT,			EnumSet.of(CoverageType.STATEMENT)),
				new CoverageSelectionData(true,	"ISO 26262 - ASIL B", TestType.UNIT,			EnumSet.of(CoverageType.BRANCH)),
				new CoverageSelectionData(true,	"ISO 26262 - ASIL C", TestType.UNIT,			EnumSet.of(CoverageType.BRANCH)),
				new CoverageSelectionData(true,	"ISO 26262 - ASIL D", TestType.UNIT,			EnumSet.of(CoverageType.MCDC)),
				new CoverageSelectionData(true,	"ISO 26262-6 - ASIL A", TestType.COMPONENT,		EnumSet.of(CoverageType.FUNCTION)),
				new CoverageSelectionData(true,	"ISO 26262-6 - ASIL B", TestType.COMPONENT,		EnumSet.of(CoverageType.FUNCTION)),
				new CoverageSelectionData(true,	"ISO 26262-6 - ASIL C", TestType.COMPONENT,		EnumSet.of(CoverageType.FUNCTION)),
				new CoverageSelectionData(true,	"ISO 26262-6 - ASIL D", TestType.COMPONENT,		EnumSet.of(CoverageType.FUNCTION)),
				
				// DO-178B
				new CoverageSelectionData(true,	"DO-178B - Level E (no effect)", TestType.UNIT, EnumSet.noneOf(CoverageType.class)),
				new CoverageSelectionData(true,	"DO-178B - Level D (minor)", TestType.UNIT, 	EnumSet.noneOf(CoverageType.class)),
				new CoverageSelectionData(true,	"DO-178B - Level C (major)", TestType.UNIT, 	EnumSet.of(CoverageType.STATEMENT)),
				new CoverageSelectionData(true,	"DO-178B - Level B (hazardous/severe-major)", TestType.UNIT,	EnumSet.of(CoverageType.DECISION)),
				new CoverageSelectionData(true,	"DO-178B - Level A (catastrophic)", TestType.UNIT,				EnumSet.of(CoverageType.MCDC))
			);
		}
		
		
		private CoverageSelectionData(boolean isUserDefined, String name, TestType testType, Set<CoverageType> coverageTypes) {
			this.isUserDefined = isUserDefined;
			this.name = name;
			this.testType = testType;
			this.coverageTypes = coverageTypes;
		}
		
		public boolean isUserDefined() {
			return isUserDefined;
		}
		
		public String getName() {
			return name;
		}

		public TestType getTestType() {
			return testType;
		}
		
		public Set<CoverageType> getCoverageTypes() {
			// Returns a read-only view of the stored set, not a copy.
			return Collections.unmodifiableSet(coverageTypes);
		}

		public static List<CoverageSelectionData> getPredefinedCoverageSelections() {
			return Collections.unmodifiableList(predefinedCoverageSelections);
		}
		
	}
	
	/**
	 * XML tag and attribute names shared by importFromFile and exportToFile. Any change here must
	 * keep both sides matching.
	 */
	private static class CoverageSelectionXmlNames {
				
		public static final String			TAG_COVERAGE					= "coverage";
		public static final String			TAG_SELECTION						= "selection";
		
		public static final String			ATTR_DEFAULT						= "default";
		public static final String			ATTR_USER_DEFINED						= "userDefined";
		public static final String			ATTR_NAME						= "name";
		public static final String			ATTR_TEST_TYPE						= "testType";
		public static final String			ATTR_COVERAGE_TYPES					= "coverageTypes";
		
	}
	
}
