/*
 * Resolves a persisted object id to the live object in the current project tree. Each by-id lookup
 * fetches the DAO from a PersistenceQueryService and walks its parent DAOs to build the id path
 * from the top ancestor down to the object. It then descends the project's children one id at a
 * time. The by-foreign-id variants look the DAO up by foreign id and then repeat the whole lookup
 * by its own id. A null result means either no DAO exists or some id on the path has no matching
 * child in the tree.
 */
package com.obbebex.tessy.model.common;

import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.persistence.api.IModuleDAO;
import com.obbebex.tessy.model.persistence.api.IScenarioTestCaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestCaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestObjectDAO;
import com.obbebex.tessy.model.persistence.api.ITestRunDAO;
import com.obbebex.tessy.model.persistence.impl.PersistenceQueryService;
import com.obbebex.tessy.model.project.api.TessyProject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.service.component.ComponentContext;

public class TessyObjectQueryService {
	
	private final PersistenceQueryService fPersistenceQueryService = new PersistenceQueryService();
		
	public Module getModuleById(long id) {
		IModuleDAO dao = fPersistenceQueryService.getModuleById(id);		
		if(dao != null) {
			List<Long> path = new ArrayList<Long>();
			IBaseDAO base = dao;
			// The do-while always adds the object's own id, then inserts each ancestor at the
			// front. For example, a module 7 under 3 under 1 gives the path [1, 3, 7].
			do {
				path.add(0, base.getId());
			} while ((base = base.getParentDAO()) != null);
			// The first path id must be a direct child of the current project, and the cast
			// assumes the id resolves to a Module.
			return (Module) findObject(TessyProject.getCurrent(), path.toArray(new Long[0]));
		}
		return null;
	}

	public Module getModuleByForeignId(long id) {
		IModuleDAO dao = fPersistenceQueryService.getModuleByForeignId(id);		
		if(dao != null) {
			// Looks the DAO up a second time, now by its own id.
			return getModuleById(dao.getId());
		}
		return null;
	}
	
	public TestObject getTestObjectById(long id) {
		ITestObjectDAO dao = fPersistenceQueryService.getTestObjectById(id);		
		if(dao != null) {
			List<Long> path = new ArrayList<Long>();
			IBaseDAO base = dao;
			do {
				path.add(0, base.getId());
			} while ((base = base.getParentDAO()) != null);
			return (TestObject) findObject(TessyProject.getCurrent(), path.toArray(new Long[0]));
		}
		return null;
	}

	public TestObject getTestObjectByForeignId(long id) {
		ITestObjectDAO dao = fPersistenceQueryService.getTestObjectByForeignId(id);		
		if(dao != null) {
			return getTestObjectById(dao.getId());
		}
		return null;
	}

	/**
	 * Same path walk as getModuleById; only the DAO query and the cast differ.
	 */
	public TestRun getTestRunById(long id) {
		ITestRunDAO dao = fPersistenceQueryService.getTestRunById(id);		
		if(dao != null) {
			List<Long> path = new ArrayList<Long>();
			IBaseDAO base = dao;
			do {
				path.add(0, base.getId());
			} while ((base = base.getParentDAO()) != null);
			return (TestRun) findObject(TessyProject.getCurrent(), path.toArray(new Long[0]));			
		}
		return null;
	}

	public TestRun getTestRunByForeignId(long id) {
		ITestRunDAO dao = fPersistenceQueryService.getTestRunByForeignId(id);		
		if(dao != null) {
			return getTestRunById(dao.getId());
		}
		return null;
	}
	
	public TestCase getTestCaseById(long id) {
		ITestCaseDAO dao = fPersistenceQueryService.getTestCaseById(id);		
		if(dao != null) {
			List<Long> path = new ArrayList<Long>();
			IBaseDAO base = dao;
			do {
				path.add(0, base.getId());
			} while ((base = base.getParentDAO()) != null);
			return (TestCase) findObject(TessyProject.getCurrent(), path.toArray(new Long[0]));			
		}
		return null;
	}

	public TestCase getTestCaseByForeignId(long id) {
		ITestCaseDAO dao = fPersistenceQueryService.getTestCaseByForeignId(id);		
		if(dao != null) {
			return getTestCaseById(dao.getId());
		}
		return null;
	}

	public ScenarioTestCase getScenarioTestCaseById(long id) {
		IScenarioTestCaseDAO dao = fPersistenceQueryService.getScenarioTestCaseById(id);		
		if(dao != null) {
			List<Long> path = new ArrayList<Long>();
			IBaseDAO base = dao;
			do {
				path.add(0, base.getId());
			} while ((base = base.getParentDAO()) != null);
			return (ScenarioTestCase) findObject(TessyProject.getCurrent(), path.toArray(new Long[0]));			
		}
		return null;
	}

	public ScenarioTestCase getScenarioTestCaseByForeignId(long id) {
		IScenarioTestCaseDAO dao = fPersistenceQueryService.getScenarioTestCaseByForeignId(id);		
		if(dao != null) {
			return getScenarioTestCaseById(dao.getId());
		}
		return null;
	}

	/**
	 * Activation and deactivation only print a line to standard error; the context is unused.
	 */
	protected void activate(ComponentContext context) throws Exception {
		System.err.println("TessyObjectQueryService activate");		
	}

	protected void deactivate(ComponentContext context) throws Exception {
		System.err.println("TessyObjectQueryService deactivate");		
	}

	/**
	 * Consumes one id per level. It takes the child of object matching path[0] and returns it when
	 * that was the last id. Otherwise it recurses with the remaining ids, so [1, 3, 7] becomes [3,
	 * 7] under child 1. Requires a non-empty path, which every caller's do-while guarantees.
	 */
	private TessyTreeItem findObject(TessyTreeItem object, Long[] path) {
		TessyTreeItem child = object.getChildById(path[0]);
		if(child != null) {
			if(1 == path.length) {
				return child;
			}
			else {
			    return findObject(child, Arrays.copyOfRange(path, 1, path.length));				
			}
		}
		return null;
	}
}
