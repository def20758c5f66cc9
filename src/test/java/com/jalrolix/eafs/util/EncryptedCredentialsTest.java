package com.jalrolix.eafs.util;

import static org.junit.Assert.assertEquals;

import com.jalrolix.eafs.H2;
import com.jalrolix.eafs.dataaccess.connector.AtomikosConnector;
import com.jalrolix.eafs.dataaccess.connector.C3P0DataSourceConnector;
import com.jalrolix.eafs.dataaccess.connector.HibernateConnector;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * encrypted-h2.enc holds the url, username and password of the encrypted database; the XML files
 * leave theirs empty, so only the decrypted ones can connect.
 */
public class EncryptedCredentialsTest {

    @BeforeClass
    public static void createTheDatabaseWithItsUser() throws Exception {
	H2.connect("encrypted", "eafs", "s3cret-Pass").close();
    }

    @Test
    public void c3p0ConnectsWithTheDecryptedCredentials() throws Throwable {
	C3P0DataSourceConnector connector = new C3P0DataSourceConnector();
	connector.setDatasourceConfigFilePath("test-encrypted.xml");
	connector.startup();
	try {
	    assertEquals("EAFS", currentUser((DataSource) new InitialContext().lookup("testEncryptedDS")));
	} finally {
	    connector.shutdown();
	}
    }

    @Test
    public void atomikosConnectsWithTheDecryptedCredentials() throws Throwable {
	AtomikosConnector connector = new AtomikosConnector();
	connector.setDatasourceConfigFilePath("test-encrypted-atomikos.xml");
	connector.startup();
	try {
	    assertEquals("EAFS", currentUser((DataSource) new InitialContext().lookup("testEncryptedXADS")));
	} finally {
	    connector.shutdown();
	}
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
	    connector.closeCurrentSessions();
	    connector.shutdown();
	}
    }

    private static String currentUser(DataSource dataSource) throws Exception {
	try (Connection connection = dataSource.getConnection()) {
	    ResultSet rows = connection.createStatement().executeQuery("SELECT CURRENT_USER");
	    rows.next();
	    return rows.getString(1);
	}
    }
}
