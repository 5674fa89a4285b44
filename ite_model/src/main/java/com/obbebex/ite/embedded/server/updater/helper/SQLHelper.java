package com.obbebex.ite.embedded.server.updater.helper;

import java.sql.SQLException;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

/**
 * Schema and row changes for database update tasks. They run inside the caller's transaction.
 */
public final class SQLHelper {

	private SQLHelper() {
	}

	public static void deleteTable(EntityManager entityManager, String table) throws SQLException {
		// Table and column names are put into the statement as given; only the values of
		// insertLine go as parameters.
		execute(entityManager.createNativeQuery("DROP TABLE " + table));
	}

	public static void deleteColumn(EntityManager entityManager, String table, String column) throws SQLException {
		execute(entityManager.createNativeQuery("ALTER TABLE " + table + " DROP COLUMN " + column));
	}

	/**
	 * Inserts one row. The values are given as SQL literals: a text in single quotes, anything
	 * else as written; the literal NULL is kept in the statement, the others are passed to the
	 * database as parameters.
	 */
	public static void insertLine(EntityManager entityManager, String table, String[] columns, String[] values)
			throws SQLException {
		if (columns.length != values.length) {
			throw new IllegalArgumentException("Columns and values differ in number");
		}
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// Example: the values 'x', NULL and 5 give (?, NULL, ?), with x and 5 as parameters 1
			// and 2.
			marks.append(i == 0 ? "" : ", ").append(isNullLiteral(values[i]) ? "NULL" : "?");
		}
		Query query = entityManager.createNativeQuery(
				"INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + marks + ")");
		// Parameter positions count only the question marks, so NULL values take no position.
		int position = 1;
		for (int i = 0; i < values.length; i++) {
			if (!isNullLiteral(values[i])) {
				query.setParameter(position++, literalValue(values[i]));
			}
		}
		execute(query);
	}

	private static boolean isNullLiteral(String literal) {
		return "NULL".equalsIgnoreCase(literal);
	}

	private static String literalValue(String literal) {
		// 'it''s' becomes it's. A value without surrounding quotes is passed as its text.
		if (literal.length() >= 2 && literal.startsWith("'") && literal.endsWith("'")) {
			return literal.substring(1, literal.length() - 1).replace("''", "'");
		}
		return literal;
	}

	private static void execute(Query query) throws SQLException {
		try {
			query.executeUpdate();
		} catch (PersistenceException e) {
			// Callers get an SQLException that carries the persistence error as its cause.
			throw new SQLException(e.getMessage(), e);
		}
	}
}
