/*
 * Looks up persisted folders, modules, test objects, test runs, test cases and scenario test cases
 * in the current project's entity manager, either by primary id or by foreign id. Each by-id
 * method formats the id into a JPQL string and passes it to a private helper for its type. Each
 * helper locks the manager, runs the query for a single result and returns it only if it
 * implements the expected interface. Each by-foreign-id method first finds the BaseDAO with that
 * foreign id, then repeats the by-id lookup with its id. Every lookup returns null instead of
 * throwing: no row, several rows or no current manager all end as null, the last two after a
 * printed stack trace.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.persistence.api.IFolderDAO;
import com.obbebex.tessy.model.persistence.api.IModuleDAO;
import com.obbebex.tessy.model.persistence.api.IPersistenceQueryService;
import com.obbebex.tessy.model.persistence.api.IScenarioTestCaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestCaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestObjectDAO;
import com.obbebex.tessy.model.persistence.api.ITestRunDAO;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

/**
 * Persistence query service. Looks up persisted DAOs by id or foreign id via JPA queries.
 */
public class PersistenceQueryService implements IPersistenceQueryService
{
    @Override
    public IFolderDAO getFolderById(long pId)
    {
        // Folders are keyed by fDocumentPartId, the same field that getModuleById uses for
        // modules.
        return queryFolder(String.format("SELECT f FROM FolderDAO f WHERE f.fDocumentPartId = %d", Long.valueOf(pId)));
    }

    @Override
    public IFolderDAO getFolderByForeignId(long pId)
    {
        IFolderDAO f = null;
        // Two steps: for foreign id 42 whose BaseDAO has id 7, the folder with fDocumentPartId 7
        // is returned; if that base is not a folder, the second query finds nothing and the result
        // is null.
        final IBaseDAO base = queryBaseByForeignId(pId);
        if (base != null)
            f = getFolderById(base.getId());
        return f;
    }

    private IFolderDAO queryFolder(String pQuery)
    {
        IFolderDAO f = null;
        try
        {
            final EntityManager lEntityManager = PersistenceManager.getInstance().getEntityManager();
            // Locks the shared manager so this query does not interleave with others that lock the
            // same manager, as every helper here and PersistenceManager's queries do.
            synchronized (lEntityManager)
            {
                final Query q = lEntityManager.createQuery(pQuery);
                try
                {
                    final Object o = q.getSingleResult();
                    // The instanceof check turns a result of an unexpected type into null rather
                    // than a ClassCastException.
                    if (o instanceof IFolderDAO)
                        f = (IFolderDAO) o;
                }
                catch (NoResultException e)
                {
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return f;
    }

    @Override
    public IModuleDAO getModuleById(long pId)
    {
        // The entity name in the query restricts results to ModuleDAO, although folders are keyed
        // by the same fDocumentPartId field.
        return queryModule(String.format("SELECT m FROM ModuleDAO m WHERE m.fDocumentPartId = %d", Long.valueOf(pId)));
    }

    @Override
    public IModuleDAO getModuleByForeignId(long pId)
    {
        IModuleDAO f = null;
        // Returns null both when no base has the foreign id and when that base is not a module.
        final IBaseDAO base = queryBaseByForeignId(pId);
        if (base != null)
            f = getModuleById(base.getId());
        return f;
    }

    private IModuleDAO queryModule(String pQuery)
    {
        IModuleDAO m = null;
        try
        {
            final EntityManager lEntityManager = PersistenceManager.getInstance().getEntityManager();
            synchronized (lEntityManager)
            {
                final Query q = lEntityManager.createQuery(pQuery);
                try
                {
                    final Object o = q.getSingleResult();
                    if (o instanceof IModuleDAO)
                        m = (IModuleDAO) o;
                }
                catch (NoResultException e)
                {
                }
            }
        }
        catch (Throwable t)
        {
            // Errors are only printed; the caller sees null, exactly as for no match.
            t.printStackTrace();
        }
        return m;
    }

    @Override
    public ITestObjectDAO getTestObjectById(long pId)
    {
        // Test objects are keyed by fTestObjectId rather than by the document-part id.
        return queryTestObject(String.format("SELECT t FROM TestObjectDAO t WHERE t.fTestObjectId = %d", Long.valueOf(pId)));
    }

    @Override
    public ITestObjectDAO getTestObjectByForeignId(long pId)
    {
        ITestObjectDAO t = null;
        // Same two-step lookup as for folders, resolving the foreign id to a base id first.
        final IBaseDAO base = queryBaseByForeignId(pId);
        if (base != null)
            t = getTestObjectById(base.getId());
        return t;
    }

    private ITestObjectDAO queryTestObject(String pQuery)
    {
        ITestObjectDAO t = null;
        try
        {
            final EntityManager lEntityManager = PersistenceManager.getInstance().getEntityManager();
            synchronized (lEntityManager)
            {
                final Query q = lEntityManager.createQuery(pQuery);
                try
                {
                    final Object o = q.getSingleResult();
                    if (o instanceof ITestObjectDAO)
                        t = (ITestObjectDAO) o;
                }
                catch (NoResultException e)
                {
                }
            }
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }
        return t;
    }

    @Override
    public ITestRunDAO getTestRunById(long pId)
    {
        // Uses %s instead of %d; for a Long both format as the same decimal digits, so the query
        // text is identical.
        return queryTestRun(String.format("SELECT t FROM TestRunDAO t WHERE t.fTestRunId = %s", Long.valueOf(pId)));
    }

    @Override
    public ITestRunDAO getTestRunByForeignId(long pId)
    {
        ITestRunDAO t = null;
        final IBaseDAO base = queryBaseByForeignId(pId);
        if (base != null)
            t = getTestRunById(base.getId());
        return t;
    }

    private ITestRunDAO queryTestRun(String pQuery)
    {
        ITestRunDAO t = null;
        try
        {
            final EntityManager lEntityManager = PersistenceManager.getInstance().getEntityManager();
            synchronized (lEntityManager)
            {
                final Query q = lEntityManager.createQuery(pQuery);
                try
                {
                    final Object o = q.getSingleResult();
                    if (o instanceof ITestRunDAO)
                        t = (ITestRunDAO) o;
                }
                catch (NoResultException e)
                {
                }
            }
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }
        return t;
    }

    @Override
    public ITestCaseDAO getTestCaseById(long pId)
    {
        // Test cases and scenario test cases both use fTestItemBaseId; the entity named in each
        // query keeps them apart.
        return queryTestCase(String.format("SELECT t FROM TestCaseDAO t WHERE t.fTestItemBaseId = %d", Long.valueOf(pId)));
    }

    @Override
    public ITestCaseDAO getTestCaseByForeignId(long pId)
    {
        ITestCaseDAO t = null;
        final IBaseDAO base = queryBaseByForeignId(pId);
        if (base != null)
            t = getTestCaseById(base.getId());
        return t;
    }

    private ITestCaseDAO queryTestCase(String pQuery)
    {
        ITestCaseDAO t = null;
        try
        {
            final EntityManager lEntityManager = PersistenceManager.getInstance().getEntityManager();
            synchronized (lEntityManager)
            {
                final Query q = lEntityManager.createQuery(pQuery);
                try
                {
                    final Object o = q.getSingleResult();
                    if (o instanceof ITestCaseDAO)
                        t = (ITestCaseDAO) o;
                }
                catch (NoResultException e)
                {
                }
            }
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }
        return t;
    }

    @Override
    public IScenarioTestCaseDAO getScenarioTestCaseById(long pId)
    {
        return queryScenarioTestCase(String.format("SELECT s FROM ScenarioTestCaseDAO s WHERE s.fTestItemBaseId = %d", Long.valueOf(pId)));
    }

    @Override
    public IScenarioTestCaseDAO getScenarioTestCaseByForeignId(long pId)
    {
        IScenarioTestCaseDAO t = null;
        final IBaseDAO base = queryBaseByForeignId(pId);
        if (base != null)
            t = getScenarioTestCaseById(base.getId());
        return t;
    }

    private IScenarioTestCaseDAO queryScenarioTestCase(String pQuery)
    {
        IScenarioTestCaseDAO t = null;
        try
        {
            final EntityManager lEntityManager = PersistenceManager.getInstance().getEntityManager();
            synchronized (lEntityManager)
            {
                final Query q = lEntityManager.createQuery(pQuery);
                try
                {
                    final Object o = q.getSingleResult();
                    if (o instanceof IScenarioTestCaseDAO)
                        t = (IScenarioTestCaseDAO) o;
                }
                catch (NoResultException e)
                {
                }
            }
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }
        return t;
    }

    private IBaseDAO queryBaseByForeignId(long pId)
    {
        IBaseDAO t = null;
        try
        {
            final EntityManager lEntityManager = PersistenceManager.getInstance().getEntityManager();
            synchronized (lEntityManager)
            {
                // Finds the single BaseDAO with the foreign id; its getId() is the key the by-id
                // queries then match.
                final Query q = lEntityManager.createQuery(String.format("SELECT b FROM BaseDAO b WHERE b.fForeignId = %d", Long.valueOf(pId)));
                try
                {
                    // Cast without a type check; no row leaves null, and a failing cast or several
                    // matching rows end in the outer catch, also giving null.
                    t = (IBaseDAO) q.getSingleResult();
                }
                catch (NoResultException e)
                {
                }
            }
        }
        catch (Throwable th)
        {
            th.printStackTrace();
        }
        return t;
    }

}
