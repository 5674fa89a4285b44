/*
 * Migrates coverage results on Derby: it drops the VERSION table, creates COVERAGEDATA, copies
 * three coverage kinds from every TESTRESULT row into COVERAGEDATA rows keyed by type and test
 * result, and then deletes the old coverage columns from TESTRESULT. The copy has to finish before
 * the columns are dropped, because the read queries select those columns.
 */
package com.obbebex.tessy.persistence.update.tool.tasks.v2;

import com.obbebex.ite.embedded.server.updater.helper.SQLHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class Derby extends AbstractUpdate
{
	@Override
	protected void deleteVersionTable(EntityManager entityManager) throws SQLException
	{
		SQLHelper.deleteTable(entityManager, "VERSION");
	}

	@Override
	protected void moveCoverageData(EntityManager entityManager) throws SQLException
	{
		String readC1Coverage = "SELECT TESTRESULT_ID, C1_PASSED, C1_ENABLED, MIN_C1_COVARAGE, NUMBER_BRANCHES, REACHED_BRANCHES FROM TESTRESULT";
		String readMcdcCoverage = "SELECT TESTRESULT_ID, MCDC_PASSED, MCDC_ENABLED, MIN_MCDC_COVARAGE, NUMBER_MCDC_COMBINATIONS, REACHED_MCDC_COMBINATIONS FROM TESTRESULT";
		String readMccCoverage = "SELECT TESTRESULT_ID, MCC_PASSED, MCC_ENABLED, MIN_MCC_COVARAGE, NUMBER_MCC_COMBINATIONS, REACHED_MCC_COMBINATIONS FROM TESTRESULT";
		
		// Maps each COVERAGEDATA TYPE value to the query that reads its columns. HashMap iteration
		// gives no fixed order of types, which does not matter because each insert stands on its
		// own.
		Map<String, String> CoveragePerType = new HashMap<String, String>();
		CoveragePerType.put("BRANCH", readC1Coverage);
		CoveragePerType.put("MCDC", readMcdcCoverage);
		CoveragePerType.put("MCC", readMccCoverage);
		
		// Version 1 has no COVERAGEDATA table; it is created as the model maps CoverageDataDAO.
		entityManager.createNativeQuery("CREATE TABLE COVERAGEDATA (TYPE VARCHAR(255) NOT NULL, TESTRESULT_ID BIGINT NOT NULL, RESULT SMALLINT, ENABLED SMALLINT, "
				+ "MINIMUM INTEGER, TOTAL BIGINT, REACHED BIGINT, PRIMARY KEY (TYPE, TESTRESULT_ID))").executeUpdate();
		
		for (Map.Entry<String, String> entry : CoveragePerType.entrySet())
		{
			String coverageType = entry.getKey();
			String readCoverage = entry.getValue();
			
			Query readCoverageQuery =  entityManager.createNativeQuery(readCoverage);
			List<Object[]> results = readCoverageQuery.getResultList();
			for (Object[] result : results)
			{
				// Each read query returns six columns in the order of the names after TYPE, so
				// result[i] goes to coverageDataColumns[i + 1]. For MCDC, for example,
				// NUMBER_MCDC_COMBINATIONS at index 4 lands in TOTAL.
				String[] coverageDataColumns = {"TYPE", "TESTRESULT_ID", "RESULT", "ENABLED", "MINIMUM", "TOTAL", "REACHED"};
				// The type is quoted as a SQL string literal; the other values are inserted as
				// their text. A null column value is left out of the insert, so it stays NULL.
				List<String> columns = new ArrayList<String>(List.of(coverageDataColumns[0]));
				List<String> coverageDataValues = new ArrayList<String>(List.of(String.format("'%s'", coverageType)));
				for (int i = 0; i < result.length; i++) {
					if (result[i] != null) {
						columns.add(coverageDataColumns[i + 1]);
						coverageDataValues.add(result[i].toString());
					}
				}
				// One row is written per test result and type, so a TESTRESULT table with n rows
				// yields 3n COVERAGEDATA rows.
				SQLHelper.insertLine(entityManager, "COVERAGEDATA", columns.toArray(new String[0]), coverageDataValues.toArray(new String[0]));
			}
		}
		
		// Removes all the old coverage columns, including the C0 and statement columns, which are
		// not copied above.
		for(final String columnName : new String[]{"C0_ENABLED","C0_PASSED","C1_ENABLED","C1_PASSED","MCC_ENABLED","MCC_PASSED","MCDC_ENABLED","MCDC_PASSED","MIN_C1_COVARAGE","MIN_MCC_COVARAGE","MIN_MCDC_COVARAGE","NUMBER_BRANCHES","NUMBER_MCC_COMBINATIONS","NUMBER_MCDC_COMBINATIONS","NUMBER_STATEMENTS","REACHED_BRANCHES","REACHED_MCC_COMBINATIONS","REACHED_MCDC_COMBINATIONS","REACHED_STATEMENTS"})
		{
			SQLHelper.deleteColumn(entityManager, "TESTRESULT", columnName);
		}
	}
}
