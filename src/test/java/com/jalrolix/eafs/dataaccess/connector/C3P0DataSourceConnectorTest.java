/*
 * Starts a C3P0DataSourceConnector from an XML file. It checks through JNDI that each entry is
 * bound as a pool reaching its own H2 database, that shutdown closes the pools, and that a bad URL
 * makes startup throw.
 */
package com.jalrolix.eafs.dataaccess.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.jalrolix.eafs.H2;

import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

public class C3P0DataSourceConnectorTest {

    @Test
    public void bindsEachEntryAsAPoolThatAnswersAndClosesItOnShutdown() throws Throwable {
	C3P0DataSourceConnector connector = new C3P0DataSourceConnector();
	connector.setDatasourceConfigFilePath("/test-c3p0.xml");
	connector.startup();
	DataSource first = (DataSource) new InitialContext().lookup("testDS1");
	DataSource second = (DataSource) new InitialContext().lookup("testDS2");
	// H2's DATABASE() gives the database name, so the two answers show the pools reach different
	// databases. queryOne closes each connection it is given.
	assertEquals("C3P0ONE", H2.queryOne(first.getConnection(), "SELECT DATABASE()"));
	assertEquals("C3P0TWO", H2.queryOne(second.getConnection(), "SELECT DATABASE()"));

	connector.shutdown();
	// The data source looked up before shutdown refuses connections afterwards.
	assertThrows(SQLException.class, first::getConnection);
    }

    @Test
    public void aBadUrlFailsStartup() throws Throwable {
	C3P0DataSourceConnector connector = new C3P0DataSourceConnector();
	connector.setDatasourceConfigFilePath("test-c3p0-bad.xml");
	try {
	    assertThrows(SQLException.class, connector::startup);
	} finally {
	    // shutdown runs even when startup failed, and the test would fail if it threw there.
	    connector.shutdown();
	}
    }
}
