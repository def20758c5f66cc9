/*
 * Manages transactions only through the Hibernate sessions held by the connector; beginning a
 * transaction does nothing, so the work runs on the connector's current sessions. Commit asks the
 * connector to commit all current sessions and records, per thread, the sessions that failed and
 * need rollback. Rollback uses that record, or all current sessions when the record is empty, and
 * then clears it. Finalization closes the current sessions and drops the per-thread record.
 */
package com.jalrolix.eafs.dataaccess.transaction.manager;

import com.jalrolix.eafs.dataaccess.aware.HibernateAware;
import com.jalrolix.eafs.dataaccess.connector.HibernateConnector;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * 
 * Transaction manager quan ly va xu ly cac giao dich - aspectj va hibernate.
 * 
 *
 */
public class AspectJHibernateTransactionManager extends
        AbstractAspectJTransactionManager {
    /**
     * Holds this thread's sessions to roll back, keyed by name; commit or rollback fills it, and
     * doWhenShouldFinalize removes it.
     */
    private final ThreadLocal<HashMap<String, Session>> sessionsToRollbackWrapper = new ThreadLocal<>();
    private HibernateConnector connector;
    private String transactionCommittedFailMsg = "Hibernate multidb transaction committed failed";
    private static Logger logger = Logger.getLogger(AspectJHibernateTransactionManager.class);

    protected void beginTransaction() throws Throwable {

    }

    protected void commitTransaction() throws Throwable {
        List result = connector
                .commitCurrentSessionsWithExceptionHandling();
        // The connector returns a two-element list: index 0 is the map of sessions to roll back,
        // and index 1 is the exception it caught. The map is stored even when it is empty.
        HashMap<String, Session> sessionsToRollBack = (HashMap<String, Session>) result.get(0);
        Throwable caughtException = (Throwable) result.get(1);
        setSessionsToRollback(sessionsToRollBack);
        
        // Throws only when both are present, so a non-null exception with an empty map passes
        // silently.
        if (sessionsToRollBack.size() > 0 && caughtException != null) {
            throw caughtException;
        }
    }

    protected void rollbackTransaction() throws Throwable {
        HashMap<String, Session> sessionsToRollBack = getSessionsToRollback();
        // Example: after a commit where no session failed, the stored map is empty, so rollback
        // falls back to every current session.
        if(sessionsToRollBack == null || sessionsToRollBack.size() < 1) {
            sessionsToRollBack = connector.getCurrentSessions();
            setSessionsToRollback(sessionsToRollBack);
        }
        connector.rollBackSessions(sessionsToRollBack);
        // Clearing empties the map held in the thread-local, so the next rollback fetches the
        // current sessions again.
        sessionsToRollBack.clear();
    }

    protected void doWhenShouldFinalize() throws Throwable {
        connector.closeCurrentSessions();
        this.sessionsToRollbackWrapper.remove();
    }

    protected void injectHelper() throws Throwable {
        HibernateAware aware = (HibernateAware)getJoinPoint().getTarget();
        aware.hh.setConnector(connector);
    }

    // Getter, setter methods
    public HibernateConnector getConnector() {
        return connector;
    }

    public void setConnector(HibernateConnector connector) {
        this.connector = connector;
    }
    
    public HashMap<String, Session> getSessionsToRollback() {
        return this.sessionsToRollbackWrapper.get();
    }
    
    public void setSessionsToRollback(HashMap<String, Session> sessMap) {
        this.sessionsToRollbackWrapper.set(sessMap);
    }

}
