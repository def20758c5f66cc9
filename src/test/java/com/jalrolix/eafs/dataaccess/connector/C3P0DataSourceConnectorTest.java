package com.jalrolix.eafs.dataaccess.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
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
	assertEquals("C3P0ONE", currentDatabase(first));
	assertEquals("C3P0TWO", currentDatabase(second));

	connector.shutdown();
	assertThrows(SQLException.class, first::getConnection);
    }

    @Test
    public void aBadUrlFailsStartup() throws Throwable {
	C3P0DataSourceConnector connector = new C3P0DataSourceConnector();
	connector.setDatasourceConfigFilePath("test-c3p0-bad.xml");
	try {
	    assertThrows(SQLException.class, connector::startup);
	} finally {
	    connector.shutdown();
	}
    }

    static String currentDatabase(DataSource dataSource) throws SQLException {
	try (Connection connection = dataSource.getConnection()) {
	    ResultSet rows = connection.createStatement().executeQuery("SELECT DATABASE()");
	    rows.next();
	    return rows.getString(1);
	}
    }
}
