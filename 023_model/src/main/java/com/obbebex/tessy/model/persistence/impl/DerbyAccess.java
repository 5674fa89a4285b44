package com.obbebex.tessy.model.persistence.impl;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;

import org.eclipse.persistence.exceptions.DatabaseException;
import org.eclipse.persistence.jpa.PersistenceProvider;

/**
 * Static holder for a single EntityManagerFactory shared by all callers; every initializeFactory
 * call returns this same instance once it has been created.
 */
public class DerbyAccess
{
	/**
	 * Factory of Persistence Unit.
	 */
	static EntityManagerFactory fFactory = null;

	/**
	 * Closes the internal factory if any.
	 */
	static void closeFactory()
	{
		if (null != fFactory)
		{
			// Locks on the factory object itself, and the check above runs outside the lock, so
			// two concurrent callers can both see a non-null factory before either clears it.
			synchronized (fFactory)
			{
				fFactory.close();
				fFactory = null;
			}
		}
	}

	/**
	 * Gets the internal factory of Persistence Unit.
	 * 
	 * @param unit
	 * @param properties
	 * @param run_in_osgi
	 *            <code>true</code> if we run under OSGI (e.g. RCP or IDE-
	 *            plugin ), otherwise <code>false</code>
	 * @return the factory, created on first call
	 */
	static EntityManagerFactory getFactory(String unit, Map<String, Object> properties, boolean run_in_osgi)
	{
		// Lazy creation: later calls return the existing factory and ignore the unit, properties
		// and OSGi flag passed in, until closeFactory resets it to null.
		if (null == fFactory)
		{
			if (run_in_osgi)
			{
				// Under OSGi the EclipseLink provider is used directly instead of the standard
				// Persistence bootstrap lookup; it finds the unit through eclipselink.classloader.
				fFactory = new PersistenceProvider().createEntityManagerFactory(unit, properties);
			}
			else
			{
				fFactory = Persistence.createEntityManagerFactory(unit, properties);
			}
		}
		return fFactory;
	}

	/**
	 * Initializes the PersistenceProvider, so that we are able to create any
	 * Database entities.
	 * 
	 * @param absoluteFile
	 *            Path to Derby Database
	 * @return
	 */
	public static EntityManagerFactory initializeFactory(File absoluteFile, String persistanceUnit)
	{
		return initializeFactory(absoluteFile, persistanceUnit, true);
	}

	/**
	 * Initializes the PersistenceProvider, so that we are able to create any
	 * Database entities.
	 * 
	 * @param absoluteFile
	 *            Path to Derby Database
	 * @param persistanceUnit
	 *            Name of persistence-unit defined in persistence.xml
	 * @param run_in_osgi
	 *            <code>true</code> if we run under OSGI, otherwise
	 *            <code>false</code>
	 * @return
	 */
	public static EntityManagerFactory initializeFactory(File absoluteFile, String persistanceUnit, boolean run_in_osgi)
	{
		Map<String, Object> properties = new HashMap<String, Object>();
		// Example: a folder at /data/db gives "jdbc:derby:/data/db".
		String url = new StringBuilder("jdbc:derby:").append(getConnectionURL(absoluteFile)).toString();
		// The Derby log is written next to the database folder, not inside it, e.g.
		// /data/derby.log for /data/db.
		String logfile = new File(absoluteFile.getParentFile(), "derby.log").getAbsolutePath();
		// Set as a system property before the embedded driver is loaded below, so that Derby picks
		// up the log location when it boots.
		System.setProperty("derby.stream.error.file", logfile);
		try
		{
			// Load the Java DB (Derby) driver.
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
		}
		catch (Throwable ex)
		{}
		// EclipseLink loads the entity classes through the class loader of this bundle.
		properties.put("eclipselink.classloader", ProjectDAO.class.getClassLoader());
		properties.put("eclipselink.jdbc.driver", "org.apache.derby.jdbc.EmbeddedDriver");
		// A missing database folder means a new database: Derby is told to create it, and
		// EclipseLink creates the tables in the database.
		if (!absoluteFile.isDirectory())
		{
			url = new StringBuilder(url).append(";create=true").toString();
			properties.put("eclipselink.ddl-generation", "create-tables");
			properties.put("eclipselink.ddl-generation.output-mode", "database");
		}
		properties.put("eclipselink.jdbc.url", url);
		// Logging level and timestamp can be overridden by JVM system properties and otherwise
		// default to WARNING and no timestamps.
		properties.put("eclipselink.logging.level", System.getProperty("eclipselink.logging.level", "WARNING"));
		properties.put("eclipselink.logging.timestamp", System.getProperty("eclipselink.logging.timestamp", "false"));
		try
		{
			// Opens and closes one EntityManager at once, so that connection and schema errors
			// surface here rather than on first use.
			getFactory(persistanceUnit, properties, run_in_osgi).createEntityManager().close();
		}
		catch (PersistenceException pe)
		{
			Throwable t = pe.getCause();
			// Any persistence failure not caused by a DatabaseException is rethrown unchanged.
			if (!(t instanceof DatabaseException))
			{
				throw pe;
			}
			DatabaseException databaseException = (DatabaseException) t;
			// A DatabaseException with error code 4002 is rethrown; a DatabaseException with any
			// other code is swallowed, and the factory is still returned.
			if (4002 == databaseException.getErrorCode())
			{
				throw databaseException;
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return fFactory;
	}

	/**
	 * Get the connection URL of an uncompressed derby databases folder. The
	 * remote prefix is only added if the literal flag name parses as
	 * <code>true</code>, otherwise local access is used.
	 * 
	 * @param folder
	 *            The derby database folder
	 * @return the connection URL without trailing "jdbc:derby:". The absolute
	 *         path of the above folder is appended.
	 */
	private static String getConnectionURL(File folder)
	{
		StringBuilder sb = new StringBuilder();
		// Parses the literal property name, not its value, so this is always false and the remote
		// "//localhost/" prefix is never added.
		if (Boolean.parseBoolean("com.obbebex.ite.embedded.server.use_derby_daemon"))
		{
			sb.append("//").append("localhost").append("/");
		}
		sb.append(folder.getAbsolutePath());
		return sb.toString();
	}

	/**
	 * Hidden constructor.
	 */
	private DerbyAccess()
	{}
}
