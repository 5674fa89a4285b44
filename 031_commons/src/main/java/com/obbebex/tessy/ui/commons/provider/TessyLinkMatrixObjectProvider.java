/*
 * Adapts test-tree objects (modules, test objects, test cases and scenario test cases) to a
 * requirement traceability matrix, answering for any pair of cells whether and how a tree object
 * is linked to a requirement. Each tree object is resolved to its requirement linking through its
 * linked document proxy or delegate, and link queries, toggling, tooltips and cell states all go
 * through that linking. Drag strings carry element ids that are turned back into model objects
 * through query services. After registerProviderModelChangeListener, two event listeners forward
 * project loads and model changes to the registered matrix listener until dispose removes them.
 */
package com.obbebex.tessy.ui.commons.provider;

import com.obbebex.event.api.Event;
import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventBatchFactory;
import com.obbebex.event.util.EventFactory;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.common.api.service.IdServiceRegister;
import com.obbebex.ite.model.common.api.service.VersionIdService;
import com.obbebex.ite.model.event.util.CommonEvent;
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
import com.obbebex.ite.application.helper.ProjectHelper;
import com.obbebex.tessy.model.common.TessyObjectQueryService;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.proxy.api.ModuleProxy;
import com.obbebex.tessy.model.proxy.api.TestObjectProxy;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.icons.common.Icon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

public class TessyLinkMatrixObjectProvider implements MatrixTypeProvider
{
  /**
   * Shared by every instance; the comparator keeps no fields, so one instance serves every sort.
   */
  private static final Comparator<Object> tessyTreeItemComparator= new TessyTreeItemComparator();

  /**
   * Listener which is notified on changes of the model so the matrix can be updated.
   */
  private ProviderModelChangeListener providerModelChangeListener;

  /**
   * Created and registered by registerProviderModelChangeListener and removed again in dispose;
   * null before registration.
   */
  private ProjectEventListener projectEventListener;

  /**
   * Listener which notify us about changes of the tessy/ite model
   */
  private TessyObjectsEventListener  requirementEventListener;

  /**
   * Looks up the module whose foreign id equals the given element id; getDropString writes the
   * linked test definition's element id, so the two round-trip.
   */
  private Module getModule(long iteId) {
    return Services.require(TessyObjectQueryService.class).getModuleByForeignId(iteId);
  }

  /**
   * Same lookup for test objects, keyed by the linked procedure's element id that getDropString
   * writes.
   */
  private TestObject getTestObject(long iteId) {
    return Services.require(TessyObjectQueryService.class).getTestObjectByForeignId(iteId);
  }

  /**
   * Test cases and scenario test cases share one drag prefix, so the id is tried first as a plain
   * test case and then as a scenario; null means neither matched.
   */
  private Object getTestCase(long tessyId) {
    Object tc= null;
    TessyObjectQueryService service= Services.require(TessyObjectQueryService.class);
    tc= service.getTestCaseById(tessyId);
    if (tc == null) {
      tc= service.getScenarioTestCaseById(tessyId);
    }
    return tc;
  }

  /**
   * Every getAs helper in this class is called only after an instanceof check on the same object,
   * so the exception marks a caller passing the wrong kind.
   */
  private Module getAsModule(Object object) {
    if (object instanceof Module) {
      return (Module) object;
    }
    throw new IllegalArgumentException("Object is not a module, use different provider.");
  }

  private TestObject getAsTestObject(Object object)
  {
    if (object instanceof TestObject) {
      return (TestObject) object;
    }
    throw new IllegalArgumentException("Object is not a test object, use different provider.");
  }

  private TestCase getAsTestCase(Object object)
  {
    if (object instanceof TestCase) {
      return (TestCase) object;
    }
    throw new IllegalArgumentException("Object is not a test case, use different provider.");
  }

  /**
   * @param object
   * @return ScenarioTestCase - throws IllegalArgumentException if not possible to cast
   */
  private ScenarioTestCase getAsScenarioTestCase(Object object)
  {
    if (object instanceof ScenarioTestCase) {
      return (ScenarioTestCase) object;
    }
    throw new IllegalArgumentException("Object is not a test case, use different provider.");
  }

  private Requirement getAsRequirement(Object object) {
    if (object instanceof Requirement) {
      return (Requirement) object;
    }
    throw new IllegalArgumentException("Object is not a requirement, use different provider.");
  }

  /**
   * Builds a slash path from the nearest ancestor upward, prepending each name and stopping below
   * the project. For a test case the walk starts at its test object, not its tree parent. Example:
   * test case 3 "init" whose test object T lies in module M inside folder F under the project
   * gives "Test Case 'F/M/T/TC 3: init'".
   */
  @Override
  public String getTooltip(Object object) {
    String parentPath= "";
    if (object instanceof TessyTreeItem) {
      TessyTreeItem parent= ((TessyTreeItem) object).getParent();

      if (object instanceof TestCase) {
        parent= ((TestCase) object).getTestObject();
      }

      // Objects that are not tree items keep an empty path.
      while (parent != null && !(parent instanceof Project)) {
    	  parentPath= parent.getName()+"/"+parentPath;
    	  parent= parent.getParent();
      }
    }
    if (object instanceof Module) { return "Module '" + parentPath + getAsModule(object).getName() + "'"; }
    if (object instanceof TestObject) { return "Test Object '" + parentPath
             + getAsTestObject(object).getName() + "'"; }
    if (object instanceof TestCase) {
      return "Test Case '" + parentPath
             + "TC " + getAsTestCase(object).getTestCaseNumber() + ": "
             + getAsTestCase(object).getName() + "'";
    }
    if (object instanceof ScenarioTestCase) {
      return "Scenario '" + parentPath
             + "Scenario " + getAsScenarioTestCase(object).getTestCaseNumber() + ": "
             + getAsScenarioTestCase(object).getName() + "'";
    }
    return null;
  }

  /**
   * Cells get no text label; a pair's link state is expressed by getCellState instead.
   */
  @Override
  public String getLabel(Object objectA, Object objectB) {
    return null;
  }

  private String getIdentifierText(Requirement r) {
    return r.getStringIdentifier();
  }

  /**
   * Tooltip for a matrix cell; either argument order works because a requirement passed first is
   * swapped behind the tree object.
   */
  @Override
  public String getTooltip(Object objectA, Object objectB) {
    if (isSupportedObject(objectB) && objectA instanceof Requirement) {
      Object o= objectA;
      objectA= objectB;
      objectB= o;
    }
    if (isSupportedObject(objectA) && objectB instanceof Requirement) {
      Requirement r= (Requirement) objectB;
      // The linked version is fetched before the link state is checked, so getLinking must return
      // a linking here; the isSupportedObject test above guarantees that.
      Requirement requirementVersion= getLinking(objectA).getLinkedRequirementVersion(r);
      String text= "";
      String additionalHint= "";
      // NO_LINK yields no tooltip and LATEST_LINK gets no hint. Example: test case 4 with a
      // semantic-equal link reads "Test Case 4 is linked to <requirement identifier> (semantically
      // equivalent version of the requirement)".
      switch (getLinkState(objectA, r)) {
      case NO_LINK:
        return null;
      case SUSPICIOUS_LINK:
        additionalHint= " (The link is suspicious because it points to an older version of the requirement)";
        break;
      case SEMANTIC_EQUAL_LINK:
        additionalHint= " (semantically equivalent version of the requirement)";
        break;
      default:
        break;
      }
      if (objectA instanceof Module) {
        Module m= (Module) objectA;
        text= "Module '" + m.getName() + "'";
      }
      if (objectA instanceof TestObject) {
        TestObject t= (TestObject) objectA;
        text= "Test Object '" + t.getName() + "'";
      }
      if (objectA instanceof TestCase) {
        TestCase tc= (TestCase) objectA;
        text= "Test Case " + tc.getTestCaseNumber();
      }

      if (objectA instanceof ScenarioTestCase) {
        ScenarioTestCase tc= (ScenarioTestCase) objectA;
        text= "Scenario " + tc.getTestCaseNumber();
      }
      text+= " is linked to " + getIdentifierText(requirementVersion) + additionalHint;
      return text;
    }
    // Two tree objects can never be linked to each other.
    if (isSupportedObject(objectA) && isSupportedObject(objectB)) {
      return "No link possible";
    }
    return null;
  }

  /**
   * Returns the link state of the given objects. This method can work with every
   * combination of the objects.
   *
   * @param o
   *          the element to test
   * @param r
   *          the requirement
   * @return the link state
   */
  private LinkState getLinkState(Object o, Requirement r) {
    // Guarding here keeps getLinking's null result for unsupported objects from being
    // dereferenced.
    if (!isSupportedObject(o)) {
      return LinkState.NO_LINK;
    }
    return getLinking(o).getLinkState(r);
  }

  @Override
  public String getColumnType() {
    return "<unused>";
  }

  @Override
  public boolean isDropSupported(String dropString) {
    // Accepts one known prefix, a colon, then one or more digit runs each ending in a semicolon,
    // e.g. "MODULE_DRAG_ID:12;34;"; a string without the final semicolon or with a second prefix
    // is rejected. dropString must be non-null.
    String matchExpression= String.format("(%s|%s|%s|%s):([0-9]+;)+", "RQMT_DRAG_ID", "MODULE_DRAG_ID", "TESTOBJECT_DRAG_ID", "REFERENCE_ITEM_DRAG_ID");
    return dropString.matches(matchExpression);
  }

  @Override
  public List<Object> getDropObjects(String dropString) {
    // Returns null, not an empty list, for unsupported strings.
    if (!isDropSupported(dropString)) {
      return null;
    }
    List<Object> objectsToAdd= new ArrayList<>();
    // Splitting "MODULE_DRAG_ID:12;34;" on colon and semicolon gives the prefix plus "12" and
    // "34"; String.split drops the trailing empty string.
    String[] elements= dropString.split("[:;]");
    String dndIdentifier= elements[0];
    String[] ids= Arrays.copyOfRange(elements, 1, elements.length);
    for (String s : ids) {
      if (!s.isEmpty()) {
        // A digit run too long for a long makes parseLong throw NumberFormatException.
        long id= Long.parseLong(s);
        Object object= getObject(dndIdentifier, id);
        // Ids that no longer resolve to a model object are dropped, so the list can be shorter
        // than the id count or empty.
        if (object != null) {
          objectsToAdd.add(object);
        }
      }
    }
    return objectsToAdd;
  }

  /**
   * Maps a drag prefix to its lookup; unknown prefixes yield null.
   */
  private Object getObject(String dndIdentifier, long id) {
    if (dndIdentifier.equals("RQMT_DRAG_ID")) {
      return getRequirementFromService(id);
    }
    if (dndIdentifier.equals("MODULE_DRAG_ID")) {
      return getModule(id);
    }
    if (dndIdentifier.equals("TESTOBJECT_DRAG_ID")) {
      return getTestObject(id);
    }
    if (dndIdentifier.equals("REFERENCE_ITEM_DRAG_ID")) {
      return getTestCase(id);
    }
    return null;
  }

  /**
   * shortColumn is not used; header text is always the same wording as getFirstCellWording.
   */
  @Override
  public String getLabelText(Object object, boolean shortColumn) {
    return getFirstCellWording(object);
  }

  /**
   * Joins the identifying texts, each followed by a space, so a search term can match any of them;
   * unsupported objects give an empty string.
   */
  @Override
  public String getSearchText(Object object) {
    StringBuilder text= new StringBuilder();
    if (object instanceof Module) {
      Module m= (Module) object;
      text.append(m.getName()).append(" ");
      text.append(m.getDescription()).append(" ");
      return text.toString();
    }
    if (object instanceof TestObject) {
      TestObject t= (TestObject) object;
      text.append(t.getName()).append(" ");
      text.append(t.getDescription()).append(" ");
      return text.toString();
    }
    if (object instanceof TestCase) {
      TestCase tc= (TestCase) object;
      text.append(tc.getTestCaseNumber()).append(" ");
      text.append(tc.getName()).append(" ");
      text.append(tc.getDescription()).append(" ");
      text.append(tc.getSpecification()).append(" ");
      return text.toString();
    }
    if (object instanceof ScenarioTestCase) {
      ScenarioTestCase tc= (ScenarioTestCase) object;
      text.append(tc.getTestCaseNumber()).append(" ");
      text.append(tc.getName()).append(" ");
      text.append(tc.getDescription()).append(" ");
      text.append(tc.getSpecification()).append(" ");
      return text.toString();
    }
    return "";
  }

  /**
   * Short header text, e.g. "TC 7" or "Module 'M'"; anything outside the four tree types becomes
   * "<unknown>".
   */
  private String getFirstCellWording(Object object) {
    if (object instanceof Module) {
      return String.format("Module '%s'", getAsModule(object).getName());
    }
    if (object instanceof TestObject) {
      return String.format("Test Object '%s'", getAsTestObject(object).getName());
    }
    if (object instanceof TestCase) {
      return String.format("TC %d", getAsTestCase(object).getTestCaseNumber());
    }
    if (object instanceof ScenarioTestCase) {
      return String.format("Scenario %d", getAsScenarioTestCase(object).getTestCaseNumber());
    }
    return "<unknown>";
  }

  /**
   * Requirements are resolved through the versioned id service within the current project; without
   * an open project no lookup happens and null is returned.
   */
  private Requirement getRequirementFromService(long id) {
      IdServiceRegister register= Services.require(IdServiceRegister.class);
      VersionIdService<Requirement> idService= register.getVersionIdService(Requirement.class);
      com.obbebex.ite.model.project.api.Project currentProject = ProjectHelper.getInstance().getCurrentProject();
      if (currentProject == null)
          return null;
      long projectID = ProjectHelper.getInstance().getCurrentProjectID();
      return idService.getVersion(projectID, id, null);
}

  /**
   * Each tree type gets a fixed icon; other objects return null and get no image from this
   * provider.
   */
  @Override
  public Image getLabelImage(Object object) {
    if (object instanceof Module) {
      return Icon.MODULE.getImage();
    }
    if (object instanceof TestObject) {
      return Icon.TESTOBJECT_YELLOW.getImage();
    }
    if (object instanceof TestCase) {
      return Icon.CUBE_YELLOW.getImage();
    }
    if (object instanceof ScenarioTestCase) {
      return Icon.VARIABLE_TIME_YELLOW.getImage();
    }
    return null;
  }

  /**
   * The direction of the state depends on which argument holds the tree object: tree object first
   * gives the LEFT_TO_TOP variants, requirement first the TOP_TO_LEFT variants. LATEST_LINK and
   * SEMANTIC_EQUAL_LINK share the plain link state; only SUSPICIOUS_LINK gets the suspicious
   * variant.
   */
  @Override
  public MatrixCellState getCellState(Object objectA, Object objectB) {
    if (isSupportedObject(objectA) && objectB instanceof Requirement) {
      switch (getLinkState(objectA, (Requirement) objectB)) {
      case NO_LINK:
        return TessyObjectCellStates.NO_LINK;
      case SUSPICIOUS_LINK:
        return TessyObjectCellStates.LEFT_TO_TOP_SUSPICIOUS;
      case LATEST_LINK:
      case SEMANTIC_EQUAL_LINK:
        return TessyObjectCellStates.LEFT_TO_TOP;
      default:
        break;
      }
    }
    if (isSupportedObject(objectB) && objectA instanceof Requirement) {
      switch (getLinkState(objectB, (Requirement) objectA)) {
      case NO_LINK:
        return TessyObjectCellStates.NO_LINK;
      case SUSPICIOUS_LINK:
        return TessyObjectCellStates.TOP_TO_LEFT_SUSPICIOUS;
      case LATEST_LINK:
      case SEMANTIC_EQUAL_LINK:
        return TessyObjectCellStates.TOP_TO_LEFT;
      default:
        break;
      }
    }
    if (isSupportedObject(objectA) && isSupportedObject(objectB)) {
      return TessyObjectCellStates.NO_LINK_ALLOWED;
    }
    return TessyObjectCellStates.NO_LINK_ALLOWED;
  }

  /**
   * Checks both orders, so the result does not depend on which argument is the requirement.
   */
  @Override
  public boolean areLinked(Object objectA, Object objectB) {
    if (isFirstLinkedToSecond(objectA, objectB) || isFirstLinkedToSecond(objectB, objectA)) {
      return true;
    }
    return false;
  }

  /**
   * True for any state other than NO_LINK, so suspicious and semantic-equal links count as linked.
   */
  private boolean isFirstLinkedToSecond(Object objectA, Object objectB) {
    if (isSupportedObject(objectA) && objectB instanceof Requirement) {
      Requirement requirement= getAsRequirement(objectB);
      if (LinkState.NO_LINK != getLinkState(objectA, requirement)) {
        return true;
      }
      return false;
    }
    else {
      return false;
    }

  }

  /**
   * Broader than isProviderFor: requirements count too, which lets the model event listener keep
   * requirement objects as well as tree objects.
   */
  @Override
  public boolean isResponsibleFor(Object object)
  {
    if (!isSupportedObject(object) && !(object instanceof Requirement)) {
      return false;
    }
    return true;
  }

  /**
   * Only the four tree types are provided by this class; requirements are left to another
   * provider.
   */
  @Override
  public boolean isProviderFor(Object object) {
    return isSupportedObject(object);
  }

  /**
   * Every call to getLinking in this class is guarded by this check, since getLinking returns null
   * for anything else.
   */
  private boolean isSupportedObject(Object o) {
    if (!(o instanceof Module) && !(o instanceof TestObject) && !(o instanceof TestCase) && !(o instanceof ScenarioTestCase)) { return false; }
    return true;
  }


  /**
   * Flips the link between a tree object and a requirement in either argument order: an existing
   * link is removed, a missing one created. Returns true when the pair was a tree object and a
   * requirement, false otherwise; the declared MissingRightException passes on to the caller.
   */
  @Override
  public boolean toggleLinking(Object objectA, Object objectB) throws MissingRightException {
    if (isSupportedObject(objectB) && objectA instanceof Requirement) {
      Object o= objectA;
      objectA= objectB;
      objectB= o;
    }
    if (isSupportedObject(objectA) && objectB instanceof Requirement) {
      Requirement requirement= getAsRequirement(objectB);
      RequirementLinking linking= getLinking(objectA);
      if (linking.isLinked(requirement)) {
        linking.unlink(requirement);
      }
      else {
        linking.link(requirement);
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the linking for a given element. This method can work with every
   * instance of the classes
   *
   * @param o
   *          the element
   * @return the linking or <code>null</code> for not supported objects
   */
  private RequirementLinking getLinking(Object o) {
    // Modules and test objects reach their linking through their linked document proxy, both test
    // case kinds through their delegate reference item.
    if (o instanceof Module) {
      Module m= (Module) o;
      return getProxy(m).getRequirementLinking();
    }
    if (o instanceof TestObject) {
      TestObject t= (TestObject) o;
      return getProxy(t).getRequirementLinking();
    }
    if (o instanceof TestCase) {
      TestCase tc= (TestCase) o;
      return getProxy(tc).getRequirementLinking();
    }

    if (o instanceof ScenarioTestCase) {
      ScenarioTestCase stc= (ScenarioTestCase) o;
      return getProxy(stc).getRequirementLinking();
    }
    return null;
  }

  /**
   * Returns the module document from an tessy module item.
   *
   * @param m
   *          the item
   * @return the proxy
   */
  @SuppressWarnings("unchecked")
  private TestDefinition getProxy(Module m) {
    // Throws ClassCastException if the module's linked proxy is not a ModuleProxy.
    ModuleProxy iteProxy= (ModuleProxy) m.getIteProxy();
    return iteProxy.getDelegate();
  }

  /**
   * Returns the test object item from an tessy test object.
   *
   * @param t
   *          the TestObject
   * @return the proxy
   */
  @SuppressWarnings("unchecked")
  private Procedure getProxy(TestObject t) {
    // Throws ClassCastException if the test object's linked proxy is not a TestObjectProxy.
    TestObjectProxy iteProxy= (TestObjectProxy) t.getIteProxy();
    return iteProxy.getDelegate();
  }

  /**
   * Returns the TestCase from an tessy test case.
   *
   * @param tc
   *          the test case
   * @return the testcase document item
   */
  private ReferenceItem getProxy(TestCase tc) {
    return tc.getDelegate();
  }

  /**
  *
  * @param tc
  *          the test case
  * @return the testcase document item
  */
 private ReferenceItem getProxy(ScenarioTestCase tc) {
   return tc.getDelegate();
 }

  @Override
  public String getTypePerspectiveID()
  {
    return "com.obbebex.tessy.perspective.overview";
  }

  @Override
  public String getTypeHomeViewID()
  {
    return "com.obbebex.tessy.views.DocumentTreeView";
  }

  /**
   * Only a SUSPICIOUS_LINK is acted on: the pair, now in tree-object-first order after the swap,
   * is handed to toggleLinking; other states are left alone.
   */
  @Override
  public boolean updateLink(Object objectA, Object objectB) throws MissingRightException {
    if (isSupportedObject(objectB) && objectA instanceof Requirement) {
      Object o= objectA;
      objectA= objectB;
      objectB= o;
    }
    if (isSupportedObject(objectA) && objectB instanceof Requirement) {
      Requirement requirement= getAsRequirement(objectB);

      if (LinkState.SUSPICIOUS_LINK == getLinkState(objectA, requirement)) {
        toggleLinking(objectA, objectB);
      }
    }
    return false;
  }

  /**
   * For a tree object, each linked requirement is replaced by its latest version. For a
   * requirement, the reverse lookup runs through three services: linked test definitions give
   * modules, linked procedures give test objects, and linked reference items give test cases found
   * inside their procedure's test object. Anything else yields an empty list.
   */
  @Override
  public List<? extends Object> getLinkedElements(Object object)
  {
    if (isSupportedObject(object)) {
      RequirementLinking linking= getLinking(object);
      List<Requirement> list= new LinkedList<Requirement>();
      for (Requirement r : linking.getLinkedRequirements()) {
        list.add(r.getLatestVersion());
      }
      return list;
    }
    else if (object instanceof Requirement) {
      Requirement r= (Requirement) object;
      List<Object> tessyObjectList= new LinkedList<>();
      TestDefinitionDocumentService testDefinitionService= Services.require(TestDefinitionDocumentService.class);
      ProcedureService procedureService= Services.require(ProcedureService.class);
      for (TestDefinition td : testDefinitionService.getLinkedTestDefinitions(r)) {
        Long id= td.getElementId();
        // The test definition's element id is the module's foreign id, so the drag lookup doubles
        // as the reverse mapping; ids that resolve to nothing are skipped.
        Object module= getObject("MODULE_DRAG_ID", id);
        if (module == null) {
          continue;
        }
        tessyObjectList.add(module);
      }
      for (Procedure p : procedureService.getLinkedProcedures(r, false)) {
        Long id= p.getElementId();
        Object testObject= getObject("TESTOBJECT_DRAG_ID", id);
        if (testObject == null) {
          continue;
        }
        tessyObjectList.add(testObject);
      }
      // A reference item only knows its procedure, so the matching test object is found first and
      // its test case list scanned for the item whose id equals the reference's external id.
      for (ReferenceItem ref : procedureService.getLinkedReferenceItems(r, false)) {
        com.obbebex.ite.procedure.api.Procedure procedure= ref.getProcedure();
        Long id= procedure.getElementId();
        Object testObject= getObject("TESTOBJECT_DRAG_ID", id);
        if (testObject == null || !(testObject instanceof TestObject)) {
          continue;
        }
        for (TestItem<?> tc : ((TestObject) testObject).getTestCaseList()) {
          if (tc.getId() == ref.getExternalId().longValue()) {
            tessyObjectList.add(tc);
          }
        }
      }
      return tessyObjectList;
    }
    return Collections.emptyList();
  }

  /**
   * These names are the keys that getDisplayTextMap fills.
   */
  @Override
  public List<String> getDisplayTextList()
  {
    List<String> properties= new ArrayList<>();
    properties.add("Name");
    properties.add("Description");
    properties.add("Specification");
    return properties;
  }

  @Override
  public Map<String, String> getDisplayTextMap(Object o)
  {
    // Returns null for unsupported objects; each value starts as an empty string and is filled by
    // the branch matching the object's type.
    if (!isSupportedObject(o)) { return null; }
    String name= "";
    String description= "";
    String specification= "";
    if (o instanceof Module) {
      Module m= (Module) o;
      name= m.getName();
      description= m.getDescription();
      specification= m.getSpecification();
    }
    if (o instanceof TestObject) {
      TestObject t= (TestObject) o;
      name= t.getName();
      description= t.getDescription();
      specification= t.getSpecification();
    }
    if (o instanceof TestCase) {
      TestCase tc= (TestCase) o;
      name= tc.getName();
      description= tc.getDescription();
      specification= tc.getSpecification();
    }
    Map<String, String> propertiesMap= new HashMap<>();
    propertiesMap.put("Name", name);
    propertiesMap.put("Description", description);
    propertiesMap.put("Specification", specification);
    return propertiesMap;
  }

  @Override
  public List<? extends Object> getIncomingLinks(Object objectA)
  {
    // Incoming links are not reported by this provider; links are reported from the tree-object
    // side through getOutgoingLinks.
    return Collections.emptyList();
  }

  @Override
  public List<? extends Object> getOutgoingLinks(Object objectA)
  {
    // Unlike getLinkedElements, the requirements are returned as the linking holds them, without
    // mapping to the latest version.
    if (!isSupportedObject(objectA)) { return Collections.emptyList(); }
    RequirementLinking linking= getLinking(objectA);
    return linking.getLinkedRequirements();
  }

  /**
   * Get string to store data in drop event.
   */
  @Override
  public String getDropString(Object object)
  {
    // Writes the format getDropObjects parses back: modules and test objects use their linked
    // document's element id, which getModule and getTestObject look up as foreign id, while both
    // test case kinds use their own id under one prefix, resolved by getTestCase. Unsupported
    // objects give null.
    if (object instanceof Module) {
      return "MODULE_DRAG_ID:" + getProxy((Module) object).getElementId() + ";";
    }
    if (object instanceof TestObject) {
      return "TESTOBJECT_DRAG_ID:" + getProxy((TestObject) object).getElementId() + ";";
    }
    if (object instanceof TestCase) {
      return "REFERENCE_ITEM_DRAG_ID:" + ((TestCase) object).getId() + ";";
    }
    if (object instanceof ScenarioTestCase) {
      return "REFERENCE_ITEM_DRAG_ID:" + ((ScenarioTestCase) object).getId() + ";";
    }
    return null;
  }

  /**
   * Stores the matrix listener and registers two batch listeners with the event service: project
   * loads restore the viewer content, while deletion, linking, state and structure events are
   * passed on through TessyObjectsEventListener. dispose later removes the listeners held in the
   * fields.
   */
  @Override
  public void registerProviderModelChangeListener(ProviderModelChangeListener l)
  {
    providerModelChangeListener= l;

    // Only LOADED events whose objects are projects of the linked model pass this filter.
    EventFilter projectFilter= new EventFilterBuilder().types(new EventType[] { TessyEvent.LOADED })
        .classes(new Class[] { com.obbebex.ite.model.project.api.Project.class }).build();
    this.projectEventListener= new ProjectEventListener();
    // No class restriction, so events for requirements and unrelated objects arrive too and are
    // filtered per object in the listener.
    EventFilter requirementFilter= new EventFilterBuilder().types(new EventType[] { CommonEvent.DELETED, CommonEvent.LINKING, CommonEvent.STATE, CommonEvent.STRUCTURE }).build();
    this.requirementEventListener= new TessyObjectsEventListener();

    EventService eventService= Services.require(EventService.class);
    eventService.addBatchListener(projectEventListener, projectFilter);
    eventService.addBatchListener(requirementEventListener, requirementFilter);
  }

  /**
   * Restores the viewer content through the registered
   * {@link ProviderModelChangeListener}, if any.
   */
  private void restoreViewerState() {
    // With no registered matrix listener, restore and refresh do nothing.
    if (this.providerModelChangeListener == null)
      return;

    this.providerModelChangeListener.restoreViewerContent();
  }

  /**
   * Refreshes the viewer in a smart way.
   *
   * @param batch
   *          the event batch
   */
  private void refreshViewer(EventBatch batch) {
    if (this.providerModelChangeListener == null)
      return;

    this.providerModelChangeListener.handleEvents(batch);
  }

  @Override
  public int getFriendCount(Object obj, List<Object> objects)
  {
    // Counts how many listed objects share obj's family (requirements or tree objects) and how
    // many do not. Returns the friend count, or the other count negated when there are no friends.
    // Example: a module against [requirement, requirement] gives -2; against [test case,
    // requirement] gives 1. For an obj of neither family both counts stay 0 and 0 is returned.
    int noOfFriends= 0;
    int noOfOthers= 0;
    for (Object o : objects) {
      if (obj instanceof Requirement) {
        if (o instanceof Requirement) {
          noOfFriends++;
        }
        else {
          noOfOthers++;
        }
      }
      if (isSupportedObject(obj)) {
        if (isSupportedObject(o)) {
          noOfFriends++;
        }
        else {
          noOfOthers++;
        }
      }
    }
    if (noOfFriends == 0) { return -noOfOthers; }
    return noOfFriends;
  }

  @Override
  public boolean isVerticalPreferred(Object obj)
  {
    // Only tree objects return false; requirements and every other object return true.
    if (obj instanceof Requirement) {
      return true;

    }
    if (isSupportedObject(obj)) { return false; }
    return true;
  }

  @Override
  public String getRelatedEditor(Object o)
  {
    return null;
  }

  @Override
  public Object getLatest(Object o)
  {
    // Requirements are replaced by their latest version; tree objects and other objects are
    // returned unchanged.
    if (isSupportedObject(o)) {
      return o;
    }
    if (o instanceof Requirement) {
      return ((Requirement) o).getLatestVersion();
    }
    return o;
  }

  @Override
  public void dispose()
  {
    // Removes both batch listeners registered in registerProviderModelChangeListener; the matrix
    // listener field keeps its value.
    EventService eventService= Services.require(EventService.class);

    eventService.removeBatchListener(projectEventListener);
    eventService.removeBatchListener(requirementEventListener);
  }

  @Override
  public List<Object> sortObjectList(List<Object> list)
  {
    // Sorts the given list in place and returns the same list: tree items first in path order,
    // then all other objects, which compare equal and keep their relative order because
    // Collections.sort is stable.
    Collections.sort(list, tessyTreeItemComparator);
    return list;
  }

  /**
   * Orders tree items by comparing their root-first paths level by level.
   */
  private static class TessyTreeItemComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
      // Tree items sort before non-tree items.
      if (o1 instanceof TessyTreeItem) {
        if (o2 instanceof TessyTreeItem) {
          return comparePath((TessyTreeItem) o1, (TessyTreeItem) o2);
        } else {
          return -1;
        }
      }
      else {
        if (o2 instanceof TessyTreeItem) {
          return 1;
        } else {
          return 0;
        }
      }
    }

    private int comparePath(TessyTreeItem t1, TessyTreeItem t2) {
      List<TessyTreeItem> p1= getPath(t1);
      List<TessyTreeItem> p2= getPath(t2);
      return comparePath(p1, p2);
    }

    /**
     * Consumes both paths from the front; the lists come fresh from getPath, so removing elements
     * affects nothing else. A path that ends first sorts first, so an ancestor precedes its
     * descendants. Example: module path [P, M] against test object path [P, M, T] compares P, then
     * M, then finds the first list empty and returns -1.
     */
    private int comparePath(List<? extends TessyTreeItem> p1, List<? extends TessyTreeItem> p2) {
      if (p1.isEmpty()) {
        if (p2.isEmpty()) {
          return 0;
        } else {
          return -1;
        }
      }
      else {
        if (p2.isEmpty()) {
          return 1;
        } else {
          TessyTreeItem t1= p1.remove(0);
          TessyTreeItem t2= p2.remove(0);
          int result= compareSiblings(t1, t2);
          if (result != 0) {
            return result;
          } else {
            return comparePath(p1, p2);
          }
        }
      }
    }

    /**
     * Test cases and scenarios at the same level compare by number, so TC 2 comes before TC 10 (2
     * - 10 = -8); all other pairs, including mixed kinds, compare by lower-cased name.
     */
    private int compareSiblings(TessyTreeItem t1, TessyTreeItem t2) {
      if (t1 instanceof TestCase && t2 instanceof TestCase) {
        return ((TestCase) t1).getTestCaseNumber() - ((TestCase) t2).getTestCaseNumber();
      } else if (t1 instanceof ScenarioTestCase && t2 instanceof ScenarioTestCase) {
          return ((ScenarioTestCase) t1).getTestCaseNumber() - ((ScenarioTestCase) t2).getTestCaseNumber();
      } else {
        return t1.getName().toLowerCase().compareTo(t2.getName().toLowerCase());
      }
    }

    /**
     * Builds the path root first by inserting each item at the front; a test case steps to its
     * test object rather than its tree parent, the same jump getTooltip makes. The walk ends after
     * the first item with no parent.
     */
    private static List<TessyTreeItem> getPath(TessyTreeItem t) {
      List<TessyTreeItem> result= new LinkedList<>();
      TessyTreeItem item= t;
      do {
        result.add(0, item);
        if (item instanceof TestCase) {
          item= ((TestCase) item).getTestObject();
        } else {
          item= item.getParent();
        }
      } while (item != null);
      return result;
    }
  }

  /**
   * Restores the viewer content when a project has been loaded.
   */
  private class ProjectEventListener extends EventHandler {
    @Override
    public void handleInUIThread(EventBatch batch) {
      restoreViewerState();
    }
  }

  /**
   * Handles deletion, linking, state and structure events of the tessy/ite model.
   *
   */
  private class TessyObjectsEventListener extends EventHandler {

    @Override
    public void handleInUIThread(EventBatch batch) {
      // find all relevant items
      List<Object> list= new LinkedList<>();
      for (Object o : batch.getObjects()) {
        if (isResponsibleFor(o)) {
          list.add(o);
        }
      }

      // collect the events for the new batch
      List<Event> events= new ArrayList<>();

      events.addAll(batch.filterBy(new EventType[] { CommonEvent.DELETED, CommonEvent.LINKING, CommonEvent.STATE, CommonEvent.STRUCTURE }).getEvents());
      // When the batch holds any DELETED event, every module among the relevant objects also gets
      // DELETED events for each of its test objects and their test cases, so the matrix sees those
      // children as deleted too.
      if (batch.hasEvents(CommonEvent.DELETED)) {
        for (Object o : list) {
          if (o instanceof Module) {
            for (TestObject tobj : ((Module)o).getTestObjects()) {
              events.add(EventFactory.createEvent(tobj, CommonEvent.DELETED));
              for (TestItem<?> tc : tobj.getTestCaseList()) {
                events.add(EventFactory.createEvent(tc, CommonEvent.DELETED));
              }
            }
          }
        }
      }

      EventBatch newBatch= EventBatchFactory.createBatch(events);
      refreshViewer(newBatch);
    }
  }

  /**
   *
   * Enum to provide cell states for first/second cell and the allowed links.
   *
   */
  private enum TessyObjectCellStates implements MatrixCellState {

    /**
     * NO_LINK has no icon, so getImage returns null for it; only the two suspicious states report
     * isSuspicious as true.
     */
    NO_LINK(null, false),
    NO_LINK_ALLOWED(Icon.FORBIDDEN, false),
    LEFT_TO_TOP(Icon.LINK_LEFT_TOP, false),
    TOP_TO_LEFT(Icon.LINK_TOP_LEFT, false),
    LEFT_TO_TOP_SUSPICIOUS(Icon.LINK_LEFT_TOP_SUSPICIOUS, true),
    TOP_TO_LEFT_SUSPICIOUS(Icon.LINK_TOP_LEFT_SUSPICIOUS, true);

    private final Icon image;
    private final boolean suspicious;

    private TessyObjectCellStates(Icon image, boolean suspicious) {
      this.image= image;
      this.suspicious= suspicious;
    }

    @Override
    public Image getImage() {
      if (this.image == null) {
        return null;
      }
      return this.image.getImage();
    }

    @Override
    public boolean isLinkable() {
      return true;
    }

    @Override
    public boolean isSuspicious() {
      return this.suspicious;
    }
  }
}
