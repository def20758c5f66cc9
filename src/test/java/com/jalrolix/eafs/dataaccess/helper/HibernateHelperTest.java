/*
 * Drives HibernateHelper in standalone mode over the HibernateConnector of test-hibernate.xml.
 * Nested begin and end calls are checked to commit and close only at the outermost end.
 * rollbackAll is checked to discard work before end. The sequence and sysdate helpers are checked
 * against sequences created in both databases.
 */
package com.jalrolix.eafs.dataaccess.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrolix.eafs.H2;
import com.jalrolix.eafs.dataaccess.connector.HibernateConnector;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HibernateHelperTest {
    private static HibernateConnector connector;
    private static HibernateHelper helper;

    @BeforeClass
    public static void startUp() throws Throwable {
	H2.execute("default", "CREATE TABLE IF NOT EXISTS NOTE (X VARCHAR2(20))");
	H2.execute("default", "CREATE SEQUENCE HELPER_SEQ");
	// Starting at 100 in second shows which database answered the getSequence call that names a
	// session.
	H2.execute("second", "CREATE SEQUENCE HELPER_SEQ START WITH 100");
	connector = new HibernateConnector();
	connector.setDatasourceConfigFilePath("test-hibernate.xml");
	connector.startup();
	helper = new HibernateHelper();
	helper.setConnector(connector);
	helper.setStandaloneMode(true);
    }

    @AfterClass
    public static void shutDown() throws Throwable {
	connector.shutdown();
    }

    @Test
    public void onlyTheOutermostEndCommitsAndClosesTheSessions() throws Throwable {
	helper.begin();
	helper.begin();
	Session session = insert("nested");
	// After the inner end, a new connection still counts 0 and the session is still open, so
	// nothing is committed yet.
	helper.end();
	assertEquals(0, H2.count("default", "NOTE", "nested"));
	assertTrue(session.isOpen());
	helper.end();
	assertEquals(1, H2.count("default", "NOTE", "nested"));
	assertFalse(session.isOpen());
    }

    @Test
    public void rollbackAllDiscardsTheWork() throws Throwable {
	helper.begin();
	insert("discarded");
	helper.rollbackAll();
	// end still pairs with the begin above; the count then shows that the rolled-back row was not
	// committed by it.
	helper.end();
	assertEquals(0, H2.count("default", "NOTE", "discarded"));
    }

    @Test
    public void givesTheNextSequenceValueAndTheDatabaseTime() throws Throwable {
	long first = helper.getSequence("HELPER_SEQ");
	// Two consecutive calls differ by one, whatever value the first returns.
	assertEquals(first + 1, helper.getSequence("HELPER_SEQ"));
	assertEquals(100, helper.getSequence("HELPER_SEQ", "second"));
	long now = System.currentTimeMillis();
	// getSysdate reads the database clock, which must be within 5000 ms of the JVM clock.
	assertTrue(Math.abs(helper.getSysdate().getTime() - now) < 5000);
	// These calls ran outside begin and end, so the sessions they opened are closed here directly
	// on the connector.
	connector.closeCurrentSessions();
    }

    private static Session insert(String value) {
	Session session = helper.getSession();
	session.createSQLQuery("INSERT INTO NOTE VALUES (?)").setString(0, value).executeUpdate();
	return session;
    }
}
