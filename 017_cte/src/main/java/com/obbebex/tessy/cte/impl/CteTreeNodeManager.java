/*
 * Keeps one CteTreeNodeImpl wrapper per classification-tree item of a CTE document, filled by
 * load, created on demand by getCteTreeNode and updated by the item-listener callbacks. save
 * copies the document into the test object. For component tests it mirrors the CTE test items as
 * scenario test cases. For other test types it first drops wrappers of vanished tree items,
 * prepares every node and calls deleteCteTestcases, then matches test cases and steps to CTE test
 * items by foreign id, writes each step's test data from the tree items its CTE item marks, and
 * renumbers. A TESTDATA event filter is installed for the whole save.
 */
package com.obbebex.tessy.cte.impl;

import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.tessy.cte.api.CteTreeNode;
import com.obbebex.tessy.cte.api.CteValue;
import com.obbebex.tessy.cte.api.cte32.Cte32Document;
import com.obbebex.tessy.cte.api.cte32.Cte32Item;
import com.obbebex.tessy.cte.api.cte32.Cte32ItemListener;
import com.obbebex.tessy.cte.api.cte32.Cte32TestItem;
import com.obbebex.tessy.cte.api.cte32.Cte32TreeItem;
import com.obbebex.tessy.cte.api.service.ICte32ProtocolServer;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBPointerValue;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBTypedNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CteTreeNodeManager implements Cte32ItemListener
{
	private final Cte32Document fCteObject;
	/**
	 * Cache of node wrappers keyed by tree item. load and loadNode fill it, getCteTreeNode adds
	 * missing entries, and synchronizeTree and itemRemoved drop entries.
	 */
	private final Map<Cte32TreeItem, CteTreeNodeImpl> fItemToNodeMap;
	private final EventService fEventService;
	
	public CteTreeNodeManager(Cte32Document cte_document)
	{
		fCteObject = cte_document;
		fItemToNodeMap = new HashMap<Cte32TreeItem, CteTreeNodeImpl>();
		fEventService = Services.require(EventService.class);
	}
	
	/**
	 * Returns the cached wrapper, or creates and stores one, so repeated calls for the same item
	 * yield the same instance and any state it holds.
	 */
	public CteTreeNode getCteTreeNode(Cte32TreeItem item)
	{
		CteTreeNodeImpl result = fItemToNodeMap.get(item);
		if(result == null) fItemToNodeMap.put(item, result = new CteTreeNodeImpl(this, item));
		return result;
	}
	
	TDBTestdataProvider getTestDataProvider(Cte32Item item)
	{
		return fCteObject.getTestdataProvider(item);
	}
		
	public TDBTestobject getTDBTestObject()
	{
		return fCteObject.getTDBTestObject();
	}
	
	public void load()
	{
		// Runs only while the cache is empty; once any wrapper exists, including one made by
		// getCteTreeNode or itemCreated, load does nothing.
		if(!fItemToNodeMap.isEmpty()) return;
		
		System.out.printf("CteTreeNodeManager.load()\n");
		for(Cte32TreeItem i : fCteObject.getRootNodes()) loadItem(i);
	}
	
	/**
	 * Depth first, parent before children; loadNode always stores a fresh wrapper, replacing any
	 * earlier one.
	 */
	private void loadItem(Cte32TreeItem item)
	{
		loadNode(item);
		for(Cte32TreeItem i : item.getChildren()) loadItem(i);
	}
	
	
	/**
	 * Returns at once, writing nothing, when the protocol server is not running.
	 */
	public synchronized void save(IProgressMonitor monitor)
	{
		ICte32ProtocolServer  protocol_server = Services.require(ICte32ProtocolServer.class);
		if(!protocol_server.isRunning()) return;
		
		EventFilter filter = new EventFilterBuilder().types(TessyEvent.TESTDATA).build();
		// The filter is removed in the finally block, so it is withdrawn even when a save step
		// throws.
		fEventService.addFilter(filter);
		
		try
		{
			if(TestType.COMPONENT == getTestObject().getModule().getTestType()) saveScenarios();
			else
			{
				// Order matters: saveTreeItems prunes stale wrappers and runs the database delete
				// before saveTestItems rebuilds the test cases.
				saveTreeItems();
				saveTestItems(monitor);
			}
		}
		finally
		{
			fEventService.removeFilter(filter);
		}
	}
		
	/**
	 * Removes wrappers whose tree item is no longer in the document and drops their test step from
	 * the test-data object; iterator.remove lets entries go while iterating the map's values.
	 */
	private void synchronizeTree()
	{
		Set<Cte32TreeItem> tree = fCteObject.getTreeAsSet();
		Iterator<CteTreeNodeImpl> i = fItemToNodeMap.values().iterator();
		while(i.hasNext())
		{
			CteTreeNodeImpl node = i.next();
			if(!tree.contains(node.getTreeItem()))
			{
				i.remove();
				getTDBTestObject().removeTestStep(node.getTDBTestStep());
			}
		}
	}
	
	
	private void prepareSave(Cte32TreeItem item)
	{
		// getCteTreeNode creates wrappers for items not yet cached, so every item of the current
		// tree is prepared.
		CteTreeNodeImpl node = (CteTreeNodeImpl)getCteTreeNode(item);
		node.prepareSave();
		
		for(Cte32TreeItem i : item.getChildren()) prepareSave(i);
	}
	
	private void saveTreeItems()
	{
		synchronizeTree();
		
		for(Cte32TreeItem i : fCteObject.getRootNodes()) prepareSave(i);
		
		TestDatabase database = connect();
		try
		{
			database.lock();
			database.startUpdateTransaction(false);
			database.deleteCteTestcases(getTestObject().getId());
			database.commit();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			database.unlock();
			disconnect();
		}
	}
	
	
	private void saveScenarios()
	{		
		TestObject testobject = getTestObject();

		// get all cte testitems
		Map<Long, Cte32TestItem> cte_testitem_map = new HashMap<Long, Cte32TestItem>();		
		List<Cte32TestItem> cte_testitem_list = fCteObject.getTestItems();		
		for (Cte32TestItem i : cte_testitem_list) cte_testitem_map.put(i.getId(), i);
		
		// adjust cte data
		List<TestItem<?>> testitem_list = new ArrayList<TestItem<?>>(testobject.getTestItems());
		for(TestItem<?> tessy_testitem : testitem_list)
		{
			// A foreign id of 0 marks an item not tied to the CTE document; such items are left
			// untouched.
			long foreignId = tessy_testitem.getForeignId();
			if(0L != foreignId)
			{
				Cte32TestItem cte_testitem = cte_testitem_map.get(foreignId);
				if(cte_testitem == null) testobject.removeTestItem(tessy_testitem);
				else
				{
					// Taking the id out of the map leaves only CTE items with no counterpart,
					// which the next loop creates; a second item with the same foreign id then
					// finds nothing and is removed.
					cte_testitem_map.remove(foreignId);
					tessy_testitem.setName(cte_testitem.getName());
					tessy_testitem.setDescription(cte_testitem.getDescription());
					tessy_testitem.setSpecification(cte_testitem.getSpecification());				
				}
			}
		}
		
		// create new testitems
		for(Cte32TestItem i : cte_testitem_list)
		{
			if(cte_testitem_map.containsKey(i.getId()))
			{
				ScenarioTestCase scenario = testobject.createScenarioTestCase(i.getName());
				scenario.assignForeignId(i.getId());
				scenario.setDescription(i.getDescription());
				scenario.setSpecification(i.getSpecification());
			}
		}
		
		// sort
		
		testitem_list = new ArrayList<TestItem<?>>(testobject.getTestItems());
		// Example: with 3 CTE test items, CTE-linked scenarios get 1 to 3 in document order and
		// other scenarios get 4, 5 and so on; CTE items with no scenario take no number.
		int other_testcase_number = cte_testitem_list.size() + 1;
		int cte_testcase_number = 1;
		Map<Long, ScenarioTestCase> cte_testcase_map = new HashMap<Long, ScenarioTestCase>();
		// gather all cte testcases
		for(TestItem<?> i : testitem_list)
		{
			if(i instanceof ScenarioTestCase)
			{
				ScenarioTestCase scenario = (ScenarioTestCase)i;
				long foreign_id = scenario.getForeignId();
				if(0L != foreign_id) cte_testcase_map.put(foreign_id, scenario);
				else scenario.setTestCaseNumber(other_testcase_number++);
			}
		}
		// setup cte testcase
		for(Cte32TestItem i : cte_testitem_list)
		{
			long id = i.getId();
			ScenarioTestCase scenario = cte_testcase_map.get(id);
			if(scenario != null) scenario.setTestCaseNumber(cte_testcase_number++);
		}
		
		testobject.resetTestCaseNumbers();
		fEventService.fireEvent(testobject, CommonEvent.STRUCTURE);
	}
	
	
	private void saveTestItems(IProgressMonitor monitor)
	{
		TestObject testobject = getTestObject();

		// get all cte testitems
		Map<Long, Cte32TestItem> cte_testitem_map = new HashMap<Long, Cte32TestItem>();		
		List<Cte32TestItem> cte_testitem_list = fCteObject.getTestItems();		
		for (Cte32TestItem i : cte_testitem_list) cte_testitem_map.put(i.getId(), i);
		
		List<TestItem<?>> testitem_list = new ArrayList<TestItem<?>>(testobject.getTestItems());
		if(monitor == null) monitor = new NullProgressMonitor();
		// Budgets 11 units per item of each list: 10 in the matching loops and 1 in the numbering
		// loops. Example: 4 test items and 3 CTE items give 77.
		monitor.beginTask("Saving CTE Document...",testitem_list.size() * 11 + cte_testitem_list.size() * 11);
		
		try
		{
			// synchronize test items and cte test items
			for(TestItem<?> tessy_testitem : testitem_list)
			{
				// Only items whose type set contains CTE are matched; all others stay as they are.
				if(tessy_testitem.getTestItemType().contains(TestItemType.CTE))
				{
					long foreign_id = tessy_testitem.getForeignId();
					if(tessy_testitem instanceof TestCase)
					{
						// setupTestItem gives a test case whose CTE item has no children the
						// foreign id 0 and puts the CTE id on its first step, so the lookup falls
						// back to that step.
						if(0L == foreign_id) // foreign id is kept on the first test step
							foreign_id = ((TestCase)tessy_testitem).getTestStepList().get(0).getForeignId();
					}
					
					Cte32TestItem cte_testitem = cte_testitem_map.get(foreign_id);
					// No CTE item for this id, either because it was deleted or because an earlier
					// item already claimed the id, so the test case is removed.
					if(cte_testitem == null) testobject.removeTestItem(tessy_testitem);
					else
					{
						cte_testitem_map.remove(foreign_id);
						if(tessy_testitem instanceof TestCase)
						{
							TestCase testcase = (TestCase)tessy_testitem;
							setupTestItem(testcase, cte_testitem, false);
						}
					}
				}
	            monitor.worked(10);   // advance by 10 units
			}
			
			// create new test items
			for(Cte32TestItem i : cte_testitem_list)
			{
				if(cte_testitem_map.containsKey(i.getId()))
				{
					// Test cases created here carry the CTE type, so later passes match them by
					// foreign id.
					TestCase testcase = testobject.createTestCase(i.getName(), EnumSet.of(TestItemType.CTE));
					setupTestItem(testcase, i, false);
				}
	            monitor.worked(10);  // advance by 10 units
			}
			
			// Stores the test data that setupTestItem wrote through saveTestItem, before the
			// renumbering below.
			getTDBTestObject().save(null);
			
			// sort
			testitem_list = new ArrayList<TestItem<?>>(testobject.getTestItems());
			int other_testcase_number = cte_testitem_list.size() + 1;
			int cte_testcase_number = 1;
			Map<Long, TestCase> cte_testcase_map = new HashMap<Long, TestCase>();
			// gather all cte testcases
			for(TestItem<?> i : testitem_list)
			{
				if(i instanceof TestCase)
				{
					TestCase testcase = (TestCase)i;
					if(testcase.getTestItemType().contains(TestItemType.CTE))
					{
						long foreign_id = testcase.getForeignId();
						// Same key rule as in the matching loop: the case's own foreign id, or its
						// first step's when that is 0.
						cte_testcase_map.put(0L != foreign_id ? foreign_id : testcase.getTestStepList().get(0).getForeignId(), testcase);
					}
					else testcase.setTestCaseNumber(other_testcase_number++);
				}
				monitor.worked(1);
			}
			// setup cte testcase
			for(Cte32TestItem i : cte_testitem_list)
			{
				List<Cte32TestItem> children = i.getChildren();
				long id = i.getId();
				TestCase testcase = cte_testcase_map.get(id);
				if(testcase != null)
				{
					testcase.setTestCaseNumber(cte_testcase_number++);

					// set up teststeps in testcase
					if(!children.isEmpty())
					{
						List<TestStep> teststep_list = testcase.getTestStepList();
						Map<Long,TestStep> cte_teststep_map = new HashMap<Long,TestStep>();
						
						int cte_teststep_number = 1;
						// Example: with 2 CTE child steps, the matching steps get 1 and 2 in child
						// order and any other steps get 3, 4 and so on.
						int other_teststep_number = children.size() + 1;
						
						for(TestStep j : teststep_list)
						{
							if(j.getTestItemType().contains(TestItemType.CTE))
								cte_teststep_map.put(j.getForeignId(), j);
							else j.setTestStepNumber(other_teststep_number++);
						}
						
						for(Cte32TestItem j : children)
						{
							TestStep teststep = cte_teststep_map.get(j.getId());
							if(teststep != null) teststep.setTestStepNumber(cte_teststep_number++);
						}
					}
					
				}
				monitor.worked(1);
			}
			
			testobject.resetTestCaseNumbers();
			// The renumbering makes the test items anew: their old objects' test data is let go, so the
			// next save sets the test data states of the steps the test object holds now.
			for(TestItem<?> i : testitem_list)
			{
				if(i instanceof TestCase)
				{
					for(TestStep j : ((TestCase)i).getTestStepList())
						getTDBTestObject().removeTestStep(j);
				}
			}
		}
		finally
		{
            monitor.done();
		}

		// Fired only when the loops finish without throwing, after the monitor is closed.
		Services.require(EventService.class).fireEvent(testobject, CommonEvent.STRUCTURE);
	}
	
	private void prepareDynamic(TDBTestStep tdb_teststep, TDBDynamic tdb_dynamic, IFPass if_passing)
	{
		List<TDBDynamic> dynamics = tdb_teststep.getDynamicObjects(if_passing);
		// Adds the dynamic object only once per passing direction, so repeated saves or several
		// marked components do not register it twice.
		if(!dynamics.contains(tdb_dynamic))
		{
			tdb_teststep.addDynamicObject(if_passing, tdb_dynamic);
		}
	}
	
	
	private void prepareUnion(TDBTestStep tdb_teststep, TDBUnion tdb_union, TDBInterfaceObject tdb_component)
	{
		// Selects in the union the component leading to the saved object. If the union is itself a
		// component of an outer union, the climb repeats. Example: object c in union u1 inside
		// union u2 sets c's index in u1, then u1's index in u2.
		tdb_teststep.setComponentIndex(tdb_union, tdb_union.getComponentIndex(tdb_component));
		
		if(tdb_union.isUnionComponent())
		{
			tdb_component = tdb_union.getUnionComponent();
			tdb_union = (TDBUnion)tdb_component.getParent();
			prepareUnion(tdb_teststep, tdb_union, tdb_component);
		}
	}
	
	
	private void saveTestItem(TestStep tessy_testitem, Cte32TestItem cte_testitem)
	{
		// Values come from all tree items the CTE item marks, merged by getInterfaceObjects; the
		// step's old data is cleared before they are written.
		Map<TDBInterfaceObject, CteValue> interface_objects = getInterfaceObjects(cte_testitem);
		TDBTestStep tdb_teststep = getTDBTestObject().setTestStep(tessy_testitem);
		tdb_teststep.clearTestData();
		// The visitor does its work in its constructor: it walks all inputs and outputs of the
		// step and resets values flagged with bit 1.
		new PrepareSaveVisitor(tdb_teststep);
		for(Map.Entry<TDBInterfaceObject, CteValue> i : interface_objects.entrySet())
		{
			TDBInterfaceObject	tdb_object = i.getKey();
			CteValue			cte_value = i.getValue();
						
			if(tdb_object.isUnionComponent())
			{
				if(tdb_object.isDynamicObject())
				{
					TDBDynamic tdb_dynamic = tdb_object.getDynamicObject();
					// Input dynamics are registered for IN passing, all other data types for OUT.
					IFPass if_passing = DataType.Input == tdb_dynamic.getDataType() ? IFPass.IN : IFPass.OUT;
					prepareDynamic(tdb_teststep, tdb_dynamic, if_passing);
				}
				
				TDBInterfaceObject tdb_component = tdb_object.getUnionComponent();
				TDBUnion tdb_union = (TDBUnion)tdb_component.getParent();
				prepareUnion(tdb_teststep, tdb_union, tdb_component);				
			}	

			if(tdb_object instanceof TDBPointer)
			{
				// A pointer object is written only when its CTE value holds a pointer value;
				// otherwise nothing is set for it.
				if(cte_value.getTDBValue() instanceof TDBPointerValue)
				{
					TDBValue tdb_value = cte_value.getTDBValue();
					if (cte_value.isIgnoreValue(tdb_object))
					{
						tdb_teststep.setValue(tdb_object, tdb_object.getDataType(), cte_value);
					}
					else
					{
						if(tdb_value instanceof TDBPointerValue)
						{
							TDBPointerValue pointer_value = (TDBPointerValue)tdb_value;
							TDBInterfaceObject tdb_target = pointer_value.getTargetObject();
							if(tdb_target != null)
							{
								if(tdb_target.isDynamicObject())
								{
									// A pointer to a dynamic target is stored without a value and
									// flagged with bit 1, which PrepareSaveVisitor resets to null
									// at the start of the next save of that step.
									tdb_teststep.setPointerValue(tdb_object, tdb_object.getDataType(), null, null, tdb_target);
									tdb_teststep.getValue(tdb_object).setFlags(1);
								}	
								else tdb_teststep.setPointerValue(tdb_object, tdb_object.getDataType(), cte_value, null, tdb_target);
							}
							else tdb_teststep.setValue(tdb_object, tdb_object.getDataType(), cte_value);
						}
					}
				}
			}
			else if(!(tdb_object instanceof TDBArrayElement || tdb_object instanceof TDBArray))
			{
				tdb_teststep.setValue(tdb_object, tdb_object.getDataType(), cte_value);
			}
		}	
	}
	
	private void loadNode(Cte32TreeItem item)
	{
		fItemToNodeMap.put(item, new CteTreeNodeImpl(this, item));
	}
	
	
	Map<TDBInterfaceObject, CteValue> getInterfaceObjects(Cte32TreeItem item)
	{
		return getCteTreeNode(item).getInterfaceObjects(true);
	}
	
	
	/**
	 * Merges the values of all marked tree items. When two marks set the same object, compareMarks
	 * chooses: RIGHT lets the later mark's value replace the earlier one, any other result keeps
	 * the earlier. Example: marks A then B both set x, and compareMarks(A, B) returns RIGHT, so x
	 * takes B's value.
	 */
	Map<TDBInterfaceObject, CteValue> getInterfaceObjects(Cte32TestItem item)
	{
		Map<TDBInterfaceObject, CteValue> result = new HashMap<TDBInterfaceObject, CteValue>();
		
		List<Cte32TreeItem> marks = item.getMarks();
		for(Cte32TreeItem mark : marks)
		{
			Map<TDBInterfaceObject, CteValue> marked_objects = getInterfaceObjects(mark);
			
			for(Map.Entry<TDBInterfaceObject, CteValue> entry : marked_objects.entrySet())
			{
                TDBInterfaceObject key = entry.getKey();
                CteValue value = entry.getValue();
                
                CteValue existing = result.get(key);
                if(existing == null) result.put(key, value);
                else
                {
                	if(Cte32Document.MarkToUse.RIGHT == fCteObject.compareMarks(existing.getTreeNode().getTreeItem(), value.getTreeNode().getTreeItem()))
                		result.put(key, value);
                }
            }
		}
		return result;
	}

	
	/**
	 * Returns the subset of items whose node lists tdbObject when asked with false; wrappers are
	 * created for uncached items as a side effect.
	 */
	public Set<Cte32TreeItem> getTreeNodes(Set<Cte32TreeItem> items, TDBInterfaceObject tdbObject)
	{
		Set<Cte32TreeItem> result = new HashSet<Cte32TreeItem>();
		
		for(Cte32TreeItem i : items)
		{
			if(getCteTreeNode(i).getInterfaceObjects(false).containsKey(tdbObject)) result.add(i);
		}
		
		return result;
	}
	
	
	public Cte32Document getDocument()
	{
		return fCteObject;
	}
	
	private TestObject getTestObject()
	{
		return getTDBTestObject().getTestObject();
	}
	
	
	private TestDatabase connect()
	{
		return (TestDatabase)getTDBTestObject().connect();
	}
	
	private void disconnect()
	{
		getTDBTestObject().disconnect();
	}
	

	/**
	 * Foreign id rule: a step always gets its CTE item's id; a case gets it only if the CTE item
	 * has children, otherwise 0, and the id then goes on the first step. Name, description and
	 * specification are copied for steps only when is_teststep is true.
	 */
	private void setupTestItem(TestItem<?> tessy_testitem, Cte32TestItem cte_testitem, boolean is_teststep)
	{
		List<Cte32TestItem> cte_teststeps = cte_testitem.getChildren();
		
		tessy_testitem.assignForeignId(tessy_testitem instanceof TestStep ? cte_testitem.getId()
				: cte_teststeps.isEmpty() ? 0L : cte_testitem.getId());
		
		if(is_teststep)
		{
			tessy_testitem.setName(cte_testitem.getName());
			tessy_testitem.setDescription(cte_testitem.getDescription());
			tessy_testitem.setSpecification(cte_testitem.getSpecification());
		}
		
		
		if(tessy_testitem instanceof TestCase)
		{
			TestCase testcase = (TestCase)tessy_testitem;
			List<TestStep> tessy_teststeps = testcase.getTestStepList();
			
			tessy_testitem.setName(cte_testitem.getName());
			tessy_testitem.setDescription(cte_testitem.getDescription());
			
			if(!cte_teststeps.isEmpty())
			{	
				Map<Long,Cte32TestItem> cte_children_map = new HashMap<Long,Cte32TestItem>();
				for(Cte32TestItem i : cte_teststeps) cte_children_map.put(i.getId(), i);
				
				Set<TestStep> removed_teststeps = new HashSet<TestStep>();
				
				for(TestStep i : tessy_teststeps)
				{
					Long key = i.getForeignId();
					// A step with no foreign id is bound to the first CTE child, so a freshly
					// created case's first step takes over that child.
					if(0L == key)
					{
						key = cte_teststeps.get(0).getId();
						i.assignForeignId(key);
					}
					
					Cte32TestItem cte_teststep = cte_children_map.get(key);
					// Unmatched steps, including a second step with an already claimed id, are
					// collected and removed only after the loop, so the step list is not changed
					// while it is iterated.
					if(cte_teststep == null) removed_teststeps.add(i);
					else
					{
						setupTestItem(i, cte_teststep, true);
						cte_children_map.remove(key);
					}
				}
				for(Cte32TestItem i : cte_teststeps)
					if(cte_children_map.containsKey(i.getId()))
						setupTestItem(testcase.createTestStep(i.getName(), EnumSet.of(TestItemType.CTE)), i , true);
				
				for(TestStep j : removed_teststeps) testcase.removeTestStep(j);
			}
			else
			{
				// Without children the case maps to a single step: the first step is set up with
				// the same CTE item and is_teststep false, so it keeps its name but receives the
				// test data.
				tessy_testitem.setSpecification(cte_testitem.getSpecification());
				setupTestItem(tessy_teststeps.get(0), cte_testitem, false);
			}
		}
		else if(tessy_testitem instanceof TestStep) saveTestItem((TestStep)tessy_testitem, cte_testitem);
	}
	
	private class PrepareSaveVisitor extends TDBTypedNodeVisitor
	{
		private final TDBTestStep fTestStep;
		
		PrepareSaveVisitor(TDBTestStep tdb_teststep)
		{
			fTestStep = tdb_teststep;
			TDBTestobject tdb_testobject = getTDBTestObject();
			
			for(TDBObject i : tdb_testobject.getInputs()) i.accept(this);
			for(TDBObject i : tdb_testobject.getOutputs()) i.accept(this);
		}

		public void visitInterfaceObject(TDBInterfaceObject tdb_object)
		{
			TDBValue tdb_value = fTestStep.getValue(tdb_object);
			// Only bit 1 counts, the flag set for pointers to dynamic targets in saveTestItem.
			if((tdb_value != null) && ((tdb_value.getFlags() & 1) != 0))
				fTestStep.setValue(tdb_object, tdb_object.getDataType(), null);
		}
	}


	/**
	 * Nothing cached depends on item contents, so changes need no action here.
	 */
	public void itemChanged(Cte32Item item)
	{
	}


	public void itemRemoved(Cte32Item item)
	{
		// Drops the cached wrapper; a later getCteTreeNode builds a new one.
		if(item instanceof Cte32TreeItem) fItemToNodeMap.remove(item);
	}


	public void itemCreated(Cte32Item item)
	{
 		// Creates the wrapper at once for new tree items; other item kinds are ignored.
 		if(item instanceof Cte32TreeItem) getCteTreeNode((Cte32TreeItem)item);
	}
}
