package com.jalrolix.eafs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * New connections to the tests' in-memory H2 databases, which live until the JVM ends.
 */
public final class H2 {

    private H2() {
    }

    public static Connection connect(String name, String user, String password) throws SQLException {
	return DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1", user, password);
    }

    public static void execute(String name, String sql) throws SQLException {
	try (Connection connection = connect(name, "sa", "")) {
	    connection.createStatement().execute(sql);
	}
    }

    /**
     * Counts, from a new connection, the rows of table whose column X holds value.
     */
    public static int count(String name, String table, String value) throws SQLException {
	return ((Number) queryOne(connect(name, "sa", ""), "SELECT COUNT(*) FROM " + table + " WHERE X = ?", value))
		.intValue();
    }

    /**
     * The first column of the first row, on the connection given, which is then closed.
     */
    public static Object queryOne(Connection connection, String sql, Object... parameters) throws SQLException {
	try (connection; PreparedStatement statement = connection.prepareStatement(sql)) {
	    for (int i = 0; i < parameters.length; i++) {
		statement.setObject(i + 1, parameters[i]);
	    }
	    ResultSet rows = statement.executeQuery();
	    rows.next();
	    return rows.getObject(1);
	}
    }
}
