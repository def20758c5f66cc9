/*
 * Starts an AtomikosConnector from test-atomikos.xml and looks up the XA data source it binds in
 * JNDI as testXADS. It inserts into an in-memory H2 table inside transactions begun by the
 * connector, commits one and rolls back the other. Each outcome is checked by counting from a
 * separate plain connection. After shutdown, the count of H2 sessions shows that only the counting
 * connection is still open.
 */
package com.jalrolix.eafs.dataaccess.connector;

import static org.junit.Assert.assertEquals;

import com.jalrolix.eafs.H2;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

public class AtomikosConnectorTest {

    @Test
    public void commitsAndRollsBackWorkOnTheBoundXADataSource() throws Throwable {
	// H2.execute uses its own connection; the table outlives it because the URL sets
	// DB_CLOSE_DELAY=-1.
	H2.execute("xa", "CREATE TABLE XA_NOTE (X VARCHAR(20))");
	AtomikosConnector connector = new AtomikosConnector();
	connector.setDatasourceConfigFilePath("test-atomikos.xml");
	connector.startup();
	try {
	    DataSource dataSource = (DataSource) new InitialContext().lookup("testXADS");

	    insertInTransaction(connector, dataSource, "committed");
	    connector.commitTransaction();
	    assertEquals(1, H2.count("xa", "XA_NOTE", "committed"));

	    insertInTransaction(connector, dataSource, "rolled back");
	    connector.rollbackTransaction();
	    assertEquals(0, H2.count("xa", "XA_NOTE", "rolled back"));
	} finally {
	    connector.shutdown();
	}
	// only the session that counts is left
	assertEquals(1L, H2.queryOne(H2.connect("xa", "sa", ""), "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));
    }

    private static void insertInTransaction(AtomikosConnector connector, DataSource dataSource, String value)
	    throws Throwable {
	// The transaction is created and begun before the connection is taken, so the insert made
	// through that connection belongs to it.
	connector.createTransaction();
	connector.beginTransaction(30);
	// Closing the connection here does not end the transaction; the caller's commitTransaction or
	// rollbackTransaction decides whether the row remains.
	try (Connection connection = dataSource.getConnection();
		PreparedStatement insert = connection.prepareStatement("INSERT INTO XA_NOTE VALUES (?)")) {
	    insert.setString(1, value);
	    insert.executeUpdate();
	}
    }
}
