/*
 * Checks that the C3P0, Atomikos and Hibernate connectors each start from their XML config and
 * still reach the database as user EAFS, so each must be using the credentials from the decrypted
 * file. C3P0 and Atomikos are checked through the DataSource they bind in JNDI, and Hibernate
 * through a SQL query on its session.
 */
package com.jalrolix.eafs.util;

import static org.junit.Assert.assertEquals;

import com.jalrolix.eafs.H2;
import com.jalrolix.eafs.dataaccess.connector.AbstractDataSourceConnector;
import com.jalrolix.eafs.dataaccess.connector.AtomikosConnector;
import com.jalrolix.eafs.dataaccess.connector.C3P0DataSourceConnector;
import com.jalrolix.eafs.dataaccess.connector.HibernateConnector;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * encrypted-h2.enc holds the url, username and password of the encrypted database, then the
 * driver class, which must not take the password's place; the XML files leave theirs empty, so only
 * the decrypted ones can connect.
 */
public class EncryptedCredentialsTest {

    @BeforeClass
    public static void createTheDatabaseWithItsUser() throws Exception {
	// Runs once before any test, with the user and password the connectors must end up using; the
	// result is closed straight away.
	H2.connect("encrypted", "eafs", "s3cret-Pass").close();
    }

    @Test
    public void c3p0ConnectsWithTheDecryptedCredentials() throws Throwable {
	C3P0DataSourceConnector connector = new C3P0DataSourceConnector();
	// The Hibernate test uses this same config, while Atomikos has its own; the JNDI name passed
	// next must match the data source this file declares.
	connector.setDatasourceConfigFilePath("test-encrypted.xml");
	assertBindsADataSourceThatConnectsAsEafs(connector, "testEncryptedDS");
    }

    @Test
    public void atomikosConnectsWithTheDecryptedCredentials() throws Throwable {
	AtomikosConnector connector = new AtomikosConnector();
	connector.setDatasourceConfigFilePath("test-encrypted-atomikos.xml");
	assertBindsADataSourceThatConnectsAsEafs(connector, "testEncryptedXADS");
    }

    @Test
    public void hibernateConnectsWithTheDecryptedCredentials() throws Throwable {
	HibernateConnector connector = new HibernateConnector();
	connector.setDatasourceConfigFilePath("test-encrypted.xml");
	connector.startup();
	try {
	    assertEquals("EAFS", connector.getSessionAndBeginTransaction("encrypted")
		    .createSQLQuery("SELECT CURRENT_USER FROM DUAL").uniqueResult());
	} finally {
	    // Sessions are closed inside finally, before shutdown, so a failed assertion still
	    // releases the session and transaction opened above.
	    connector.closeCurrentSessions();
	    connector.shutdown();
	}
    }

    private static void assertBindsADataSourceThatConnectsAsEafs(AbstractDataSourceConnector connector,
	    String jndiName) throws Throwable {
	// Startup must come before the lookup, because the JNDI name is only bound once the connector
	// starts; the finally block shuts it down again for the next test.
	connector.startup();
	try {
	    DataSource dataSource = (DataSource) new InitialContext().lookup(jndiName);
	    assertEquals("EAFS", H2.queryOne(dataSource.getConnection(), "SELECT CURRENT_USER"));
	} finally {
	    connector.shutdown();
	}
    }
}
