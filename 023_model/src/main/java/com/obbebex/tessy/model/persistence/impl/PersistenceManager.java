/*
 * Keeps one process-wide instance that opens and hands out the JPA entity manager for a project's
 * embedded Derby database and runs project queries through it. setEntityManager, and
 * getEntityManager with a project, make that project's manager current, creating it on first
 * request. Creating one closes every manager already held and empties the map, so at most one
 * project's manager stays open. getEntityManager without a key returns the current manager and
 * throws if none was set, so a project must be selected before any query here or in the other
 * persistence classes. Queries synchronize on the manager itself, while the accessors synchronize
 * on this instance.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.ite.embedded.server.updater.DBUpdateService;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.tessy.model.persistence.api.IPersistanceManager;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;
import javax.persistence.Query;

/**
 * access manager and unit of work.
 *
 */
public class PersistenceManager implements IPersistanceManager
{
    private static final String PERSISTANCE_UNIT = "tessypersistence";

    private static final PersistenceManager fInstance = new PersistenceManager();

    /**
     * Cache of managers per project; createEntityManager clears it, so it holds at most one entry.
     */
    private Map<Project, EntityManager> fManagerMap = new HashMap<Project, EntityManager>();

    private EntityManager fCurrentManager = null;

    public static PersistenceManager getInstance()
    {
        return fInstance;
    }

    @Override
    public synchronized EntityManager getEntityManager()
    {
        if (fCurrentManager == null)
            throw new RuntimeException("no current entity manager set");
        return fCurrentManager;
    }

    @Override
    public synchronized EntityManager getEntityManager(Project pKey)
    {
        return setEntityManager(pKey);
    }

    @Override
    public synchronized EntityManager setEntityManager(Project pKey)
    {
        fCurrentManager = fManagerMap.get(pKey);
        if (fCurrentManager == null)
        {
            fManagerMap.put(pKey, fCurrentManager = createEntityManager(pKey));
        }
        return fCurrentManager;
    }

    @Override
    public ProjectDAO getProjectByForeignId(long pId)
    {
        try
        {
            final EntityManager lEntityManager = getEntityManager();
            synchronized (lEntityManager)
            {
                try
                {
                    // Finds the project whose attribute provider has the given foreign id; no
                    // match gives null through the empty catch, and any other failure, including
                    // more than one match, is printed and also gives null.
                    final Query q = lEntityManager.createQuery("SELECT p FROM ProjectDAO p JOIN p.fAttributeProviderDAO b WHERE b.fForeignId = :id");
                    Object r = null;
                    q.setParameter("id", Long.valueOf(pId));
                    if ((r = q.getSingleResult()) != null)
                        return (ProjectDAO) r;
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
        return null;
    }

    @Override
    public ProjectDAO getFirstProject()
    {
        try
        {
            final EntityManager lEntityManager = getEntityManager();
            synchronized (lEntityManager)
            {
                // TODO HERE WE HAVE ONLY ONE PROJECT
                final Query q = lEntityManager.createQuery("SELECT p FROM ProjectDAO p");
                Object r = null;
                try
                {
                    if ((r = q.getSingleResult()) != null)
                        return (ProjectDAO) r;
                }
                catch (NoResultException e)
                {
                    // No log.
                    // If a project is not found null will be returned.
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return null;
    }

    @Override
    public ProjectDAO createProject(long pId, String pName)
    {
        return new ProjectDAO(pId, pName);
    }

    private PersistenceManager()
    {
    }

    private EntityManager createEntityManager(Project pKey)
    {
        EntityManager lEntityManager = null;
        // Closes every open manager and its factory before opening the new one, so switching
        // projects releases the previous database.
        for (EntityManager lEm : fManagerMap.values())
        {
            try
            {
                lEm.clear();
                lEm.close();
                DerbyAccess.closeFactory();
            }
            catch (Throwable t)
            {
                t.printStackTrace(); // TODO use eclipse log
            }
        }
        fManagerMap.clear();
        try
        {
            // The database sits in tessy/tessydb beside the project location, i.e. under its
            // parent directory.
            final File dbDescriptor = new File(pKey.getProjectLocation().getParentFile(), "tessy/tessydb");
            // Checked before the factory is initialized, so it records whether the database
            // directory existed beforehand.
            final boolean created = !dbDescriptor.isDirectory();
            EntityManagerFactory lEntityManagerFactory = DerbyAccess.initializeFactory(dbDescriptor, PERSISTANCE_UNIT, true);
            lEntityManager = lEntityManagerFactory.createEntityManager();
            if (lEntityManager == null)
                throw new RuntimeException("failed to create entity manager");
            // A new database has the latest schema, so it records the latest version of the update
            // service that keeps it; else the next open would ask for an update.
            if (created)
            {
                for (DBUpdateService lService : Services.getAll(DBUpdateService.class))
                {
                    if (lService.getDatabaseLocation(pKey.getProjectLocation()).equals(dbDescriptor))
                    {
                        // The version read here is discarded; the latest version is then written
                        // inside its own transaction.
                        lService.getCurrentDatabaseVersion(lEntityManager);
                        lEntityManager.getTransaction().begin();
                        lService.setDatabaseVersion(lEntityManager, lService.getLatestDatabaseVersion());
                        lEntityManager.getTransaction().commit();
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Any failure is rethrown unchecked with only the cause's message, so callers never
            // receive a null manager from here.
            throw new RuntimeException(String.format("Error creating entity manager descriptor; %s", t.getMessage()));
        }
        return lEntityManager;
    }

}
