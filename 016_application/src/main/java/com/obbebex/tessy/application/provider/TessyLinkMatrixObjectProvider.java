/*
 * Adapts TESSY modules, test objects and test cases to a requirement link matrix. It answers cell
 * states, tooltips, labels, search text and sort order for pairs of a TESSY item and a
 * requirement, and it links or unlinks them through the RequirementLinking of each item's
 * delegate. Drag and drop uses strings made of one drag identifier followed by numeric ids:
 * getDropString produces them, and getDropObjects turns them back into objects through the query
 * and id services. Most pair methods accept either argument order and swap them so the TESSY item
 * comes first. registerProviderModelChangeListener stores the viewer callback and adds two
 * dispatcher listeners, and dispose removes those listeners again.
 */
package com.obbebex.tessy.application.provider;

import com.obbebex.ite.application.helper.ProjectHelper;
import com.obbebex.ite.model.common.api.event.IteEvent;
import com.obbebex.ite.model.common.api.event.ObjectDeletedEvent;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.common.api.service.IdServiceRegister;
import com.obbebex.ite.model.common.api.service.VersionIdService;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ProcedureService;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.testdefinition.api.LinkState;
import com.obbebex.ite.testdefinition.api.RequirementLinking;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocumentService;
import com.obbebex.ite.ui.views.api.MatrixCellState;
import com.obbebex.ite.ui.views.api.MatrixTypeProvider;
import com.obbebex.tessy.model.common.TessyObjectQueryService;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.proxy.api.ModuleProxy;
import com.obbebex.tessy.model.proxy.api.TestObjectProxy;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.ui.event.api.ModelChangedEvent;
import com.obbebex.tessy.ui.event.api.ModelChangedListener;
import com.obbebex.tessy.ui.event.api.TessyEventDispatcher;
import com.obbebex.ui.icons.common.Icon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

public class TessyLinkMatrixObjectProvider implements MatrixTypeProvider {

	/**
	 * Shared comparator for sortObjectList; it keeps no state, so a single static instance serves
	 * every provider.
	 */
	private static final Comparator<Object> tessyTreeItemComparator = new TessyTreeItemComparator();
	/**
	 * Viewer callback set by registerProviderModelChangeListener; it stays null until then, and
	 * restoreViewerState and refreshViewer do nothing while it is null.
	 */
	private ProviderModelChangeListener providerModelChangeListener;
	/**
	 * Kept so that dispose can remove exactly the listener instances that were added; the next
	 * field holds the listener for requirement and deletion events.
	 */
	private ProjectEventListener projectEventListener;
	private TessyObjectsEventListener requirementEventListener;

	/**
	 * States returned by getCellState: the LEFT_TO_TOP variants apply when the TESSY item is the
	 * first argument and the TOP_TO_LEFT variants when the requirement is first. The suspicious
	 * variants mark a link to an older requirement version, and every state, NO_LINK_ALLOWED
	 * included, reports itself as linkable.
	 */
	private enum TessyObjectCellStates implements MatrixCellState {
		NO_LINK( null, false ),
		NO_LINK_ALLOWED( Icon.FORBIDDEN, false ),
		LEFT_TO_TOP( Icon.LINK_LEFT_TOP, false ),
		TOP_TO_LEFT( Icon.LINK_TOP_LEFT, false ),
		LEFT_TO_TOP_SUSPICIOUS( Icon.LINK_LEFT_TOP_SUSPICIOUS, true ), 
		TOP_TO_LEFT_SUSPICIOUS( Icon.LINK_TOP_LEFT_SUSPICIOUS, true );
		
		private final Icon image;
		private final boolean suspicious;
		
		private TessyObjectCellStates( Icon image, boolean suspicious ) {
			this.image = image;
			this.suspicious = suspicious;
		}

		public Image getImage() {
			// NO_LINK carries no icon, so an unlinked cell gets a null image instead of a call on
			// a null Icon.
			if( image == null ) {
				return null;
			}
			return image.getImage();
		}

		public boolean isLinkable() {
			return true;
		}

		public boolean isSuspicious() {
			return suspicious;
		}
	}

	/**
	 * The id is a foreign id, the same number getDropString writes for a module (the element id of
	 * its TestDefinition delegate); getTestObject works the same way for procedures.
	 */
	private Module getModule( long iteId ) {
		return Services.require( TessyObjectQueryService.class ).getModuleByForeignId( iteId );
	}

	private TestObject getTestObject( long iteId ) {
		return Services.require( TessyObjectQueryService.class ).getTestObjectByForeignId( iteId );
	}

	/**
	 * Unlike the two lookups above, this uses the TESSY id directly, which matches the
	 * REFERENCE_ITEM_DRAG_ID drop string built from TestCase.getId().
	 */
	private TestCase getTestCase( long tessyId ) {
		return Services.require( TessyObjectQueryService.class ).getTestCaseById( tessyId );
	}

	/**
	 * The cast helpers throw IllegalArgumentException on the wrong type, so every caller tests
	 * instanceof before using them.
	 */
	private Module getAsModule( Object object ) {
		if( object instanceof Module ) {
			return ( Module )object;
		} else {
			throw new IllegalArgumentException( "Object is not a module, use different provider." );
		}
	}

	private TestObject getAsTestObject( Object object ) {
		if( object instanceof TestObject ) {
			return ( TestObject )object;
		} else {
			throw new IllegalArgumentException( "Object is not a test object, use different provider." );
		}
	}

	private TestCase getAsTestCase( Object object ) {
		if( object instanceof TestCase ) {
			return ( TestCase )object;
		} else {
			throw new IllegalArgumentException( "Object is not a test case, use different provider." );
		}
	}

	private Requirement getAsRequirement( Object object ) {
		if( object instanceof Requirement ) {
			return ( Requirement )object;
		} else {
			throw new IllegalArgumentException( "Object is not a requirement, use different provider." );
		}
	}

	/**
	 * Builds a slash-separated path by walking up the parents and stopping before the Project. A
	 * test case starts from its test object instead of getParent. Example: test object T whose
	 * parent is module M, directly under the Project, gives "Test Object 'M/T'". Objects other
	 * than the three supported kinds get null.
	 */
	public String getTooltip( Object object ) {
		String parentPath = "";
		if( object instanceof TessyTreeItem ) {
			Object parent = ((TessyTreeItem) object).getParent();
			if( object instanceof TestCase ) {
				parent = ((TestCase)object).getTestObject();				
			}
			while( !( parent == null )  && !( parent instanceof Project ) ) {
				// Prepending the name keeps the path in root-first order, and the trailing slash
				// separates the path from the item's own name.
				parentPath = ( (TessyTreeItem) parent ).getName() + "/" + parentPath;
				parent = ((TessyTreeItem) parent).getParent(); 
			}
		}
		if( object instanceof Module ) {
			return "Module '" + parentPath + getAsModule( object ).getName() + "'";
		} else if( object instanceof TestObject ) {
			return "Test Object '" + parentPath + getAsTestObject( object ).getName() + "'";
		} else if( object instanceof TestCase ) {
			return "Test Case '" + parentPath + "TC " + getAsTestCase( object ).getTestCaseNumber() + ": " + getAsTestCase( object ).getName() + "'";
		} else {
			return null;
		}
	}

	public String getLabel( Object objectA, Object objectB ) {
		return null;
	}

	/**
	 * Formats a requirement as [alias:id-major.minor*]; the alias part is left out when it is
	 * null, and the star marks uncommitted changes. Example: alias SRS, id 12, version 2.1 with
	 * changes gives "[SRS:12-2.1*]".
	 */
	private String getIdentifierText( Requirement r ) {
		String docAlias = r.getDocument().getAlias();
		VersionNumber versionNumber = r.getVersionNumber();
		int major = versionNumber.getMajorNumber();
		int minor = versionNumber.getMinorNumber();
		String modified = r.hasUncommitedChanges() ? "*" : "";
		return "[" + ( ( docAlias == null ) ? "" : docAlias + ":" ) +
				r.getRequirementId() + "-" + major + "." + minor + modified + "]";
	}

	public String getTooltip( Object objectA, Object objectB ) {
		// The swap makes objectA the TESSY item and objectB the requirement, so the code below
		// handles only one order.
		if( isSupportedObject( objectB ) && ( objectA instanceof Requirement ) ) {
			Object o = objectA;
			objectA = objectB;
			objectB = o;
		}
		if( isSupportedObject( objectA ) && ( objectB instanceof Requirement ) ) {
			Requirement r = ( Requirement )objectB;
			// The tooltip names the version recorded in the linking, not the version r passed in,
			// so a suspicious link shows the older version number.
			Requirement requirementVersion = getLinking( objectA ).getLinkedRequirementVersion( r );
			String text = "";
			String additionalHint = "";
			switch( getLinkState( objectA, r ) ) {
			case SUSPICIOUS_LINK:
				additionalHint = " (The link is suspicious because it points to an older version of the requirement)";
				break;
			case SEMANTIC_EQUAL_LINK:
				additionalHint = " (semantically equivalent version of the requirement)";
				break;
			case NO_LINK:
				// An unlinked pair gets no tooltip.
				return null;
			default:
				break;
			}
			if( objectA instanceof Module ) {
				Module m = ( Module )objectA;
				text = "Module '" + m.getName() + "'";
			}
			if( objectA instanceof TestObject ) {
				TestObject t = ( TestObject )objectA;
				text = "Test Object '" + t.getName() + "'";
			}
			if( objectA instanceof TestCase ) {
				TestCase tc = ( TestCase )objectA;
				text = "Test Case " + tc.getTestCaseNumber();
			}
			text = text + " is linked to " + getIdentifierText( requirementVersion ) + additionalHint;
			return text;
		}
		// Two TESSY items can never be linked to each other, and the tooltip says so.
		if( isSupportedObject( objectA ) && isSupportedObject( objectB ) ) {
			return "No link possible";
		}
		return null;
	}

	private LinkState getLinkState( Object o, Requirement r ) {
		if( !isSupportedObject( o ) ) {
			return LinkState.NO_LINK;
		}
		return getLinking( o ).getLinkState( r );
	}

	public String getColumnType() {
		return  "<unused>";
	}

	public boolean isDropSupported( String dropString ) {
		// Matches the whole string: one identifier followed by one or more ids, each ending in a
		// semicolon, for example "MODULE_DRAG_ID:17;42;". Mixed identifiers and a missing final
		// semicolon are rejected.
		String matchExpression = String.format( "(%s|%s|%s|%s):([0-9]+;)+", "RQMT_DRAG_ID", "MODULE_DRAG_ID",
				"TESTOBJECT_DRAG_ID", "REFERENCE_ITEM_DRAG_ID" );
		boolean matches = dropString.matches( matchExpression );
		return matches;
	}

	/**
	 * Returns null for an unsupported string and otherwise a list that may be empty; ids whose
	 * lookup yields null are dropped without notice.
	 */
	public List< Object > getDropObjects( String dropString ) {
		if( !isDropSupported( dropString ) ) {
			return null;
		}
		List< Object > objectsToAdd = new ArrayList< Object >();
		// Splitting "MODULE_DRAG_ID:17;42;" on colon or semicolon gives MODULE_DRAG_ID, 17 and 42,
		// because String.split removes trailing empty strings; the isEmpty check skips any empty
		// string that remains.
		String[] elements = dropString.split( "[:;]" );
		String dndIdentifier = elements[ 0 ];
		String[] ids = Arrays.copyOfRange( elements, 1, elements.length );
		for( String s : ids ) {
			if( s.isEmpty() ) {
				continue;
			}
			// The regex admits digits only, so parsing fails only when a number exceeds the long
			// range, and that raises NumberFormatException.
			long id = Long.parseLong( s );
			Object object = getObject( dndIdentifier, id );
			if( object != null ) {
				objectsToAdd.add( object );
			}
		}
		return objectsToAdd;
	}

	/**
	 * Maps each drag identifier to its lookup: requirements through the id service, modules and
	 * test objects by foreign id, test cases by TESSY id. An unknown identifier returns null.
	 */
	private Object getObject( String dndIdentifier, long id ) {
		if( dndIdentifier.equals( "RQMT_DRAG_ID" ) ) {
			Requirement requirement = getRequirementFromService( id );
			return requirement;
		} else if( dndIdentifier.equals( "MODULE_DRAG_ID" ) ) {
			return getModule( id );
		} else if( dndIdentifier.equals( "TESTOBJECT_DRAG_ID" ) ) {
			return getTestObject( id );
		} else if( dndIdentifier.equals( "REFERENCE_ITEM_DRAG_ID" ) ) {
			return getTestCase( id );
		}
		return null;
	}

	public String getLabelText( Object object, boolean shortColumn ) {
		return getFirstCellWording( object );
	}

	public String getSearchText( Object object ) {
		// Each field is followed by a space; a null field appears as the text "null", because
		// StringBuilder.append writes null that way.
		StringBuilder text = new StringBuilder();
		if( object instanceof Module ) {
			Module m = ( Module )object;
			text.append( m.getName() ).append( " " );
			text.append( m.getDescription() ).append( " " );
			return text.toString();
		}
		if( object instanceof TestObject ) {
			TestObject t = ( TestObject )object;
			text.append( t.getName() ).append( " " );
			text.append( t.getDescription() ).append( " " );
			return text.toString();
		}
		if( object instanceof TestCase ) {
			TestCase tc = ( TestCase )object;
			text.append( tc.getTestCaseNumber() ).append( " " );
			text.append( tc.getName() ).append( " " );
			text.append( tc.getDescription() ).append( " " );
			text.append( tc.getSpecification() ).append( " " );
			return text.toString();
		}
		return "";
	}

	/**
	 * Short label for a matrix row or column; test cases show only their number, for example "TC
	 * 3".
	 */
	private String getFirstCellWording( Object object ) {
		if( object instanceof Module ) {
			return String.format( "Module '%s'", getAsModule( object ).getName() );
		}
		if( object instanceof TestObject ) {
			return String.format( "Test Object '%s'", getAsTestObject( object ).getName() );
		}
		if( object instanceof TestCase ) {
			return String.format( "TC %d", getAsTestCase( object ).getTestCaseNumber() );
		}
		return "<unknown>";
	}

	/**
	 * Resolves the requirement version in the current project; when no project is open it returns
	 * null, and getDropObjects then drops the id.
	 */
	private Requirement getRequirementFromService( long id ) {
		IdServiceRegister register = Services.require( IdServiceRegister.class );
		VersionIdService< Requirement > idService = register.getVersionIdService( Requirement.class );
		com.obbebex.ite.model.project.api.Project currentProject = ProjectHelper.getInstance().getCurrentProject();
		if( currentProject == null ) {
			return null;
		}
		long projectID = ProjectHelper.getInstance().getCurrentProjectID();
		return idService.getVersion( projectID, id, null );
	}


	public Image getLabelImage( Object object ) {
		if( object instanceof Module ) {
			return Icon.MODULE.getImage();
		} else if( object instanceof TestObject ) {
			return Icon.TESTOBJECT_YELLOW.getImage();
		} else if( object instanceof TestCase ) {
			return Icon.CUBE_YELLOW.getImage();
		} else {
			return null;
		}
	}

	/**
	 * The requirement-first branch mirrors the item-first branch with TOP_TO_LEFT states.
	 * LATEST_LINK and SEMANTIC_EQUAL_LINK both show as a plain link. Any other pairing, two TESSY
	 * items included, ends at NO_LINK_ALLOWED, and so does any link state that falls to default.
	 */
	public MatrixCellState getCellState( Object objectA, Object objectB ) {
		if( isSupportedObject( objectA ) && ( objectB instanceof Requirement ) ) {
			switch( getLinkState( objectA, ( Requirement )objectB ) ) {
			case LATEST_LINK:
			case SEMANTIC_EQUAL_LINK:
				return TessyObjectCellStates.LEFT_TO_TOP;
			case NO_LINK:
				return TessyObjectCellStates.NO_LINK;
			case SUSPICIOUS_LINK:
				return TessyObjectCellStates.LEFT_TO_TOP_SUSPICIOUS;
			default:
				break;
			}
		}
		if( isSupportedObject( objectB ) && ( objectA instanceof Requirement ) ) {
			switch( getLinkState( objectB, ( Requirement )objectA ) ) {
			case LATEST_LINK:
			case SEMANTIC_EQUAL_LINK:
				return TessyObjectCellStates.TOP_TO_LEFT;
			case NO_LINK:
				return TessyObjectCellStates.NO_LINK;
			case SUSPICIOUS_LINK:
				return TessyObjectCellStates.TOP_TO_LEFT_SUSPICIOUS;
			default:
				break;
			}
		}
		if( isSupportedObject( objectA ) && isSupportedObject( objectB ) ) {
			return TessyObjectCellStates.NO_LINK_ALLOWED;
		}
		return TessyObjectCellStates.NO_LINK_ALLOWED;
	}

	/**
	 * Checks both argument orders. Every state except NO_LINK counts as linked, suspicious links
	 * included.
	 */
	public boolean areLinked( Object objectA, Object objectB ) {
		if( isFirstLinkedToSecond( objectA, objectB ) || isFirstLinkedToSecond( objectB, objectA ) ) {
			return true;
		}
		return false;
	}

	private boolean isFirstLinkedToSecond( Object objectA, Object objectB ) {
		if( isSupportedObject( objectA ) && ( objectB instanceof Requirement ) ) {
			Requirement requirement = getAsRequirement( objectB );
			if( LinkState.NO_LINK != getLinkState( objectA, requirement ) ) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Responsible for both sides of the matrix, while isProviderFor below accepts only the TESSY
	 * items.
	 */
	public boolean isResponsibleFor( Object object ) {
		if( !isSupportedObject( object ) && !( object instanceof Requirement ) ) {
			return false;
		}
		return true;
	}

	public boolean isProviderFor( Object object ) {
		return isSupportedObject( object );
	}

	private boolean isSupportedObject( Object o ) {
		if( ( o instanceof Module ) || ( o instanceof TestObject ) || ( o instanceof TestCase ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Takes the pair in either order and unlinks it if it is linked, otherwise links it. Returns
	 * true only for an item-and-requirement pair and false for any other pair.
	 */
	public boolean toggleLinking( Object objectA, Object objectB )
	throws MissingRightException {
		if( isSupportedObject( objectB ) && ( objectA instanceof Requirement ) ) {
			Object o = objectA;
			objectA = objectB;
			objectB = o;
		}
		if( isSupportedObject( objectA ) && ( objectB instanceof Requirement ) ) {
			Requirement requirement = getAsRequirement( objectB );
			RequirementLinking linking = getLinking( objectA );
			if( linking.isLinked( requirement ) ) {
				linking.unlink( requirement );
			} else {
				linking.link( requirement );
			}
			return true;
		}
		return false;
	}

	/**
	 * Each supported kind reaches its linking through its delegate: module to TestDefinition, test
	 * object to Procedure, test case to ReferenceItem. Unsupported objects give null, so callers
	 * check isSupportedObject first.
	 */
	private RequirementLinking getLinking( Object o ) {
		if( o instanceof Module ) {
			Module m = ( Module )o;
			return getProxy( m ).getRequirementLinking();
		} else if( o instanceof TestObject ) {
			TestObject t = ( TestObject )o;
			return getProxy( t ).getRequirementLinking();
		} else if( o instanceof TestCase ) {
			TestCase tc = ( TestCase )o;
			return getProxy( tc ).getRequirementLinking();
		}
		return null;
	}

	private TestDefinition getProxy( Module m ) {
		// The cast requires the module's proxy to be a ModuleProxy and throws ClassCastException
		// otherwise; the test object overload below has the same requirement for TestObjectProxy.
		ModuleProxy iteProxy = ( ModuleProxy )m.getIteProxy();
		TestDefinition testDefinition = iteProxy.getDelegate();
		return testDefinition;
	}

	private Procedure getProxy( TestObject t ) {
		TestObjectProxy iteProxy = ( TestObjectProxy )t.getIteProxy();
		Procedure procedure = iteProxy.getDelegate();
		return procedure;
	}

	private ReferenceItem getProxy( TestCase tc ) {
		return tc.getDelegate();
	}

	public String getTypePerspectiveID() {
		return "com.obbebex.tessy.perspective.overview";
	}

	public String getTypeHomeViewID() {
		return "com.obbebex.tessy.views.DocumentTreeView";
	}

	/**
	 * Acts only when the pair, in either order, has a suspicious link, and then calls
	 * toggleLinking, which links or unlinks depending on isLinked for the given requirement. The
	 * return value is false in every case.
	 */
	public boolean updateLink( Object objectA, Object objectB ) throws MissingRightException {
		if( isSupportedObject( objectB ) && ( objectA instanceof Requirement ) ) {
			Object o = objectA;
			objectA = objectB;
			objectB = o;
		}
		if( isSupportedObject( objectA ) && ( objectB instanceof Requirement ) ) {
			Requirement requirement = getAsRequirement( objectB );
			if( LinkState.SUSPICIOUS_LINK == getLinkState( objectA, requirement ) ) {
				toggleLinking( objectA, objectB );
			}
		}
		return false;
	}

	/**
	 * For a TESSY item, returns the latest version of each linked requirement. For a requirement,
	 * collects modules from linked test definitions, test objects from linked procedures, and test
	 * cases from linked reference items. Entries with no TESSY counterpart are skipped, and any
	 * other object gets an empty list.
	 */
	public List<? extends Object> getLinkedElements( Object object ) {
		if( isSupportedObject( object ) ) {
			RequirementLinking linking = getLinking( object );
			List<Requirement> list = new LinkedList<Requirement>();
			for( Requirement r : linking.getLinkedRequirements() ) {
				list.add( r.getLatestVersion() );
			}
			return list;
		} else if( object instanceof Requirement ) {
			Requirement r = (Requirement) object;
			List<Object> tessyObjectList = new LinkedList<Object>();
			TestDefinitionDocumentService testDefinitionService = Services.require( TestDefinitionDocumentService.class );
			ProcedureService procedureService = Services.require( ProcedureService.class );
			IdServiceRegister register = Services.require( IdServiceRegister.class );
			for( TestDefinition td : testDefinitionService.getLinkedTestDefinitions( r ) ) {
				VersionIdService< TestDefinition > idService = register.getVersionIdService( TestDefinition.class );
				// The element id is the number getDropString writes, so getObject with the drag
				// identifier maps it back through the foreign-id lookup.
				Long id = idService.getElementId( td );
				Object module = getObject( "MODULE_DRAG_ID", id );
				if( module == null ) {
					continue;
				}
				tessyObjectList.add( module );
			}
			for( Procedure p : procedureService.getLinkedProcedures( r, false ) ) {
				VersionIdService< Procedure > idService = register.getVersionIdService( Procedure.class );
				Long id = idService.getElementId( p );
				Object testObject = getObject( "TESTOBJECT_DRAG_ID", id );
				if( testObject == null ) {
					continue;
				}
				tessyObjectList.add( testObject );
			}
			for( ReferenceItem ref : procedureService.getLinkedReferenceItems( r, false ) ) {
				Procedure procedure = ref.getProcedure();
				VersionIdService< Procedure > idService = register.getVersionIdService( Procedure.class );
				Long id = idService.getElementId( procedure );
				Object testObject = getObject( "TESTOBJECT_DRAG_ID", id );
				// Only a TestObject has a test case list to scan; a test case belongs to the
				// reference item when its id equals the item's external id.
				if( testObject != null
					&& ( testObject instanceof TestObject ) ) {
					for( TestItem< ? > tc : ( (TestObject) testObject ).getTestCaseList() ) {
						if( tc.getId() == ref.getExternalId() ) {
							tessyObjectList.add( tc );
						}
					}
				}
			}
			return tessyObjectList;
		}
		return Collections.emptyList();
	}

	public List<String> getDisplayTextList() {
		// These keys match the keys that getDisplayTextMap fills.
		List<String> properties = new ArrayList<String>();
		properties.add( "Name" );
		properties.add( "Description" );
		properties.add( "Specification" );
		return properties;
	}
	
	/**
	 * Returns null for unsupported objects; for supported ones, every key is present even when a
	 * getter returns null.
	 */
	public Map<String, String> getDisplayTextMap( Object o ) {
		if( !isSupportedObject( o ) ) {
			return null;
		}
		String name = "";
		String description = "";
		String specification = "";
		if( o instanceof Module ) {
			Module m = ( Module ) o;
			name = m.getName();
			description = m.getDescription();
			specification = m.getSpecification();
		}
		if( o instanceof TestObject ) {
			TestObject t = ( TestObject ) o;
			name = t.getName();
			description = t.getDescription();
			specification = t.getSpecification();
		}
		if( o instanceof TestCase ) {
			TestCase tc = ( TestCase ) o;
			name = tc.getName();
			description = tc.getDescription();
			specification = tc.getSpecification();
		}
		Map< String, String > propertiesMap = new HashMap< String,String >();
		propertiesMap.put( "Name", name );
		propertiesMap.put( "Description", description );
		propertiesMap.put( "Specification", specification );
		return propertiesMap;
	}

	/**
	 * Links are reported only as outgoing from TESSY items, so this list is always empty.
	 */
	public List<? extends Object> getIncomingLinks( Object objectA ) {
		return Collections.emptyList();
	}

	public List<? extends Object> getOutgoingLinks( Object objectA ) {
		if( !isSupportedObject( objectA ) ) {
			return Collections.emptyList();
		}
		RequirementLinking linking = getLinking( objectA );
		// Unlike getLinkedElements, this returns the requirements as recorded in the linking,
		// without converting them to their latest version.
		return linking.getLinkedRequirements();
	}

	/**
	 * Writes the format that getDropObjects parses, with a single id, for example
	 * "TESTOBJECT_DRAG_ID:42;". Modules and test objects use the element id of their delegate,
	 * test cases their own id, and unsupported objects give null.
	 */
	public String getDropString( Object object ) {
		IdServiceRegister register = Services.require( IdServiceRegister.class );
		if( object instanceof Module ) {
			VersionIdService< TestDefinition > idService = register.getVersionIdService( TestDefinition.class );
			return new StringBuilder().append( "MODULE_DRAG_ID" ).append( ":" ).
				append( idService.getElementId( getProxy( ( Module ) object ) ) ).append( ";" ).toString();
		} else if( object instanceof TestObject ) {
			VersionIdService< Procedure > idService = register.getVersionIdService( Procedure.class );
			return new StringBuilder().append( "TESTOBJECT_DRAG_ID" ).append( ":" ).
				append( idService.getElementId( getProxy( ( TestObject ) object ) ) ).append( ";" ).toString();
		} else if( object instanceof TestCase ) {
			return new StringBuilder().append( "REFERENCE_ITEM_DRAG_ID" ).append( ":" ).
				append( ( ( TestCase ) object ).getId() ).append( ";" ).toString();
		}
		return null;
	}


	/**
	 * Meant to be called once per instance, before dispose. A repeat call adds a further pair of
	 * listeners and overwrites the stored references, so dispose removes only the most recent
	 * pair.
	 */
	public void registerProviderModelChangeListener( ProviderModelChangeListener l ) {
		this.providerModelChangeListener = l;
		Services.require( TessyEventDispatcher.class ).addListener( projectEventListener = new ProjectEventListener() );
		Services.require( TessyEventDispatcher.class ).addListener( requirementEventListener = new TessyObjectsEventListener() );
	}
	
	private void restoreViewerState() {
		if( providerModelChangeListener == null ) {
			return;
		}
		providerModelChangeListener.restoreViewerContent();
	}
	
	private void refreshViewer( Object object, IteEvent event ) {
		if( providerModelChangeListener == null ) {
			return;
		}
		providerModelChangeListener.modelChanged( object, event );
	}
	
	/**
	 * A deletion event with no source and no deleted object; the affected objects travel in the
	 * list passed with it to refreshViewer.
	 */
	private ObjectDeletedEvent createObjectDeletedEvent() {
		return new ObjectDeletedEvent() {
			public Object getSource() {
				return null;
			}
			public Object getDeletedObject() {
				return null;
			}
		};
	}

	@Override
	public int getFriendCount( Object obj, List<Object> objects ) {
		int noOfFriends = 0;
		int noOfOthers = 0;
		for( Object o : objects ) {
			if( obj instanceof Requirement ) {
				if( o instanceof Requirement ) {
					noOfFriends += 1;
				} else {
					noOfOthers += 1;
				}
			}
			if( isSupportedObject( obj ) ) {
				if( isSupportedObject( o ) ) {
					noOfFriends += 1;
				} else {
					noOfOthers += 1;
				}
			}
		}
		if( noOfFriends == 0 ) {
			return -noOfOthers;
		}
		return noOfFriends; 
	}

	@Override
	public boolean isVerticalPreferred( Object obj ) {
		if( obj instanceof Requirement ) {
			return true;
		}
		if( isSupportedObject( obj ) ) {
			return false;
		}
		return true;
	}

	@Override
	public String getRelatedEditor( Object o ) {
		return null;
	}
	
	@Override
	public Object getLatest( Object o ) {
		if( isSupportedObject( o ) ) {
			return o;
		}
		if( o instanceof Requirement ) {
			return ( ( Requirement )o ).getLatestVersion();
		}
		return o;
	}

	@Override
	public void dispose() {
		Services.require( TessyEventDispatcher.class ).removeListener( projectEventListener );
		Services.require( TessyEventDispatcher.class ).removeListener( requirementEventListener );
	}

	@Override
	public List< Object > sortObjectList( List< Object > list ) {
		Collections.sort( list, tessyTreeItemComparator );
		return list;
	}

	/**
	 * Puts tree items before all other objects and orders tree items by their root-to-item paths,
	 * comparing siblings level by level.
	 */
	private static class TessyTreeItemComparator implements Comparator< Object > {
		@Override
		public int compare( Object o1, Object o2 ) {
			if( o1 instanceof TessyTreeItem ) {
				if( o2 instanceof TessyTreeItem ) {
					return comparePath( (TessyTreeItem )o1, (TessyTreeItem )o2 );
				}
				// o1 comes first
				return -1;
			}
			if( o2 instanceof TessyTreeItem ) {
				// o2 comes first
				return 1;
			}
			return 0;
		}

		private int comparePath( TessyTreeItem t1, TessyTreeItem t2 ) {
			List< TessyTreeItem > p1 = getPath( t1 );
			List< TessyTreeItem > p2 = getPath( t2 );
			return comparePath( p1, p2 );
		}

		/**
		 * Consumes both lists by removing their heads; they are new lists from getPath, so no
		 * caller data changes. A path that is a prefix of the other sorts first, for example P,M
		 * before P,M,T.
		 */
		private int comparePath( List< ? extends TessyTreeItem > p1, List< ? extends TessyTreeItem > p2 ) {
			if( p1.isEmpty() ) {
				if( p2.isEmpty() ) {
					// both path equal
					return 0;
				}
				return -1;
			} else if( p2.isEmpty() ) {
				return 1;
			}

			TessyTreeItem t1 = p1.remove( 0 );
			TessyTreeItem t2 = p2.remove( 0 );

			int result = compareSiblings( t1, t2 );
			if( result != 0 ) {
				return result;
			}
			// look on next path element
			return comparePath( p1, p2 );
		}

		/**
		 * When t1 is a test case, t2 at the same depth must be one too, or the cast fails. Names
		 * are compared in lower case, so "alpha" sorts before "Beta".
		 */
		private int compareSiblings( TessyTreeItem t1, TessyTreeItem t2 ) {
			if( t1 instanceof TestCase ) {
				// compare by test case number
				return ( ( TestCase ) t1 ).getTestCaseNumber() - ( ( TestCase ) t2 ).getTestCaseNumber();
			}
			// compare by name
			return t1.getName().toLowerCase().compareTo( t2.getName().toLowerCase() );
		}

		/**
		 * Builds a root-first list by inserting at the front. A test case steps to its test object
		 * and every other item to getParent, up to and including the item whose parent is null, so
		 * unlike getTooltip the Project is part of the path.
		 */
		private static List< TessyTreeItem > getPath( TessyTreeItem t ) {
			List< TessyTreeItem > result = new LinkedList< TessyTreeItem >();
			Object o = t;
			do {
				result.add( 0, ( TessyTreeItem )o );
				if( o instanceof TestCase ) {
					o = ( ( TestCase ) o ).getTestObject();
				} else {
					o = ( ( TessyTreeItem ) o ).getParent();
				}
			} while( o != null );
			return result;
		}
	}

	/**
	 * Restores the viewer content when a LOADED project event carries at least one project.
	 */
	private class ProjectEventListener implements ModelChangedListener<Project> {
		
		@Override
		public Class< Project > getFilterType() {
			return Project.class;
		}
		
		@Override
		public Set<TessyEvent.Type> getEventTypes() {
			return EnumSet.of( TessyEvent.Type.LOADED );
		}

		@Override
		public void modelChanged( ModelChangedEvent< Project > event ) {
			List< Project > projects = new ArrayList< Project >( event.getObjects() );
			if( projects.isEmpty() ) {
				return;
			}
			if( event.contains( TessyEvent.Type.LOADED ) ) {
				restoreViewerState();
			}
		}
	}
	
	/**
	 * Keeps only the event objects this provider is responsible for. A REQUIREMENT event refreshes
	 * the viewer with them and no event. A DELETED event also adds, for each deleted module, its
	 * test objects and their test cases, and passes them to the viewer with a deletion event.
	 */
	private class TessyObjectsEventListener implements ModelChangedListener<Object> {
		@Override
		public Class< Object > getFilterType() {
			return Object.class;
		}
		
		@Override
		public Set<TessyEvent.Type> getEventTypes() {
			return EnumSet.of( TessyEvent.Type.REQUIREMENT, TessyEvent.Type.DELETED );
		}

		@Override
		public void modelChanged( ModelChangedEvent<Object> event ) {
			List< Object > list = new LinkedList< Object >();
			List< Object > childObjectList = new LinkedList< Object >();
			for( Object o : event.getObjects() ) {
				if( isResponsibleFor( o ) ) {
					list.add( o );
				}
			}
			if( event.contains( TessyEvent.Type.REQUIREMENT ) ) {
				refreshViewer( list, null );
			}
			if( event.contains( TessyEvent.Type.DELETED ) ) {
				for( Object o : list ) {
					if( o instanceof Module ) {
						for( TestObject tobj : ((Module) o).getTestObjects() ) {
							childObjectList.add( tobj );
							for( TestItem< ? > tc : tobj.getTestCaseList() ) {
								childObjectList.add( tc );
							}
						}
					}
				}
				// Adds the children after the loop over list, because adding them during that loop
				// would change the list while it is being iterated.
				list.addAll( childObjectList );
				refreshViewer( list, createObjectDeletedEvent() );
			}
		}
	}
}
