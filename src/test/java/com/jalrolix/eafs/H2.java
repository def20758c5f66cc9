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
	try (Connection connection = connect(name, "sa", "");
		PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE X = ?")) {
	    statement.setString(1, value);
	    ResultSet rows = statement.executeQuery();
	    rows.next();
	    return rows.getInt(1);
	}
    }
}
