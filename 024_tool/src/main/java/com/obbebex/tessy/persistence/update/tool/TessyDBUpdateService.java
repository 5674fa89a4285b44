package com.obbebex.tessy.persistence.update.tool;

import com.obbebex.ite.embedded.server.updater.DBUpdateService;

import java.io.File;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

/**
 * Database updating for the tessy database that is located beside the given iteProjectLocation.
 */
public class TessyDBUpdateService extends DBUpdateService
{
	@Override
	public File getDatabaseLocation(File iteProjectLocation)
	{
		// The path is resolved against the parent of the project location, so the database sits
		// beside the project directory rather than inside it.
		return new File(iteProjectLocation.getParentFile(), "tessy/tessydb/");
	}

	@Override
	protected String getConfigurationFile()
	{
		return "configuration/tessy/ToolConfiguration.xml";
	}

	@Override
	protected String getDatabaseFile()
	{
		return "database/tessy/tessydb.zip";
	}

	/**
	 * Reads the version of the database. If no version table exists and the PROJECT table cannot be queried, version 0 is
	 * returned. Otherwise the version is 2 if the COVERAGEDATA table exists, else 1.
	 * 
	 * In that case a new version table is created and the detected version is stored. If no table can be created, an exception
	 * will be thrown.
	 */
	@Override
	public int getCurrentDatabaseVersion(EntityManager entityManager)
	{
		try
		{
			// A missing TESSY_DATABASE table surfaces as a PersistenceException, which routes to
			// version detection below.
			Query query = entityManager.createNativeQuery("SELECT VERSION FROM TESSY_DATABASE");
			return (Integer) query.getSingleResult();
		}
		catch (NoResultException e)
		{
			// The table exists but holds no row, so no version can be inferred and the caller gets
			// an unchecked failure.
			throw new RuntimeException(e);
		}
		catch (PersistenceException e)
		{
			try
			{
				// Only success matters here; if PROJECT cannot be queried either, the schema is
				// treated as empty and version 0 is returned without creating a version table.
				Query query = entityManager.createNativeQuery("SELECT COUNT(*) FROM PROJECT");
				query.getSingleResult();
			}
			catch (PersistenceException e1)
			{
				return 0;
			}

			int version;
			try
			{
				// The presence of COVERAGEDATA is what separates version 2 from version 1.
				Query query = entityManager.createNativeQuery("SELECT COUNT(*) FROM COVERAGEDATA");
				query.getSingleResult();
				version = 2;
			}
			catch (PersistenceException e1)
			{
				version = 1;
			}
			try
			{
				Query query = entityManager.createNativeQuery("CREATE TABLE TESSY_DATABASE (VERSION INT NOT NULL)");
				// Table creation and the version insert share one transaction, so the detected
				// version is stored only if both statements succeed.
				entityManager.getTransaction().begin();
				query.executeUpdate();

				query = entityManager.createNativeQuery(String.format("INSERT INTO TESSY_DATABASE (VERSION) VALUES (%d)", version));
				query.executeUpdate();
				entityManager.getTransaction().commit();
				return version;
			}
			catch (PersistenceException e1)
			{
				throw new RuntimeException(e1);
			}
		}
	}
}
