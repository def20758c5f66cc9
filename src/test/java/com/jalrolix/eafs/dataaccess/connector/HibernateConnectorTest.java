/*
 * Runs one HibernateConnector, shared by both tests, over two H2 databases named in
 * test-hibernate.xml, default and second. The first test checks that sessions are kept per name
 * and per thread. It also checks that commit and rollback act on this thread's sessions, and that
 * closing them lets the next call open a new one. The second test kills one database session so
 * that its commit fails, then checks that this session comes back in the returned map.
 */
package com.jalrolix.eafs.dataaccess.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalrolix.eafs.H2;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HibernateConnectorTest {
    private static HibernateConnector connector;

    @BeforeClass
    public static void startUp() throws Throwable {
	// IF NOT EXISTS because HibernateHelperTest creates the same table, and these in-memory
	// databases live for the whole JVM.
	H2.execute("default", "CREATE TABLE IF NOT EXISTS NOTE (X VARCHAR2(20))");
	H2.execute("second", "CREATE TABLE IF NOT EXISTS NOTE (X VARCHAR2(20))");
	connector = new HibernateConnector();
	connector.setDatasourceConfigFilePath("test-hibernate.xml");
	connector.startup();
    }

    @AfterClass
    public static void shutDown() throws Throwable {
	connector.shutdown();
    }

    @Test
    public void keepsOneSessionPerNameAndThreadAndCommitsRollsBackAndClosesThem() throws Throwable {
	Session session = connector.getSessionAndBeginTransaction();
	assertSame(session, connector.getSessionAndBeginTransaction("default"));
	assertNotSame(session, connector.getSessionAndBeginTransaction("second"));
	// supplyAsync runs on a pool thread whose ThreadLocal map starts empty, so that thread opens a
	// session of its own.
	Session otherThreads = CompletableFuture.supplyAsync(() -> connector.getSessionAndBeginTransaction()).get();
	assertNotSame(session, otherThreads);

	insert("default", "committed");
	// An empty map means every active transaction committed. count reads from a new connection, so
	// the row it sees is committed.
	assertTrue(connector.commitCurrentSessions().isEmpty());
	assertEquals(1, H2.count("default", "NOTE", "committed"));

	insert("default", "rolled back");
	// getCurrentSessions returns a copy, so the sessions are still held for closeCurrentSessions
	// below.
	connector.rollBackSessions(connector.getCurrentSessions());
	assertEquals(0, H2.count("default", "NOTE", "rolled back"));

	connector.closeCurrentSessions();
	assertFalse(session.isOpen());
	// Closing removed this thread's map, so this call opens a new session; the second close
	// releases it.
	assertNotSame(session, connector.getSessionAndBeginTransaction());
	connector.closeCurrentSessions();
    }

    @Test
    public void aFailedCommitComesBackInTheMap() throws Throwable {
	connector.getSessionAndBeginTransaction("default");
	Session broken = insert("second", "lost");
	// SESSION_ID() is this session's H2 id. ABORT_SESSION, run from another connection, kills that
	// session, so its later commit fails.
	Object sessionId = broken.createSQLQuery("SELECT SESSION_ID() FROM DUAL").uniqueResult();
	H2.execute("second", "CALL ABORT_SESSION(" + sessionId + ")");

	HashMap<String, Session> failed = connector.commitCurrentSessions();
	// Only second fails; the default session's transaction is active but has no writes, so it
	// commits.
	assertEquals(1, failed.size());
	assertSame(broken, failed.get("second"));
	connector.closeCurrentSessions();
    }

    private static Session insert(String sessionName, String value) {
	Session session = connector.getSessionAndBeginTransaction(sessionName);
	session.createSQLQuery("INSERT INTO NOTE VALUES (?)").setString(0, value).executeUpdate();
	return session;
    }
}
