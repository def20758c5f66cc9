/*
 * Hands out Hibernate sessions that already have an open transaction, taken from the connector,
 * and in standalone mode runs nested helper transactions on each thread. begin and end keep a
 * per-thread depth counter, and only the outermost end commits the current sessions, rolls back
 * any the commit hands back, and closes them all. Outside standalone mode, begin, end, commitAll
 * and rollbackAll do nothing. Each begin must be paired with an end in a finally block, or the
 * counter stays raised and the sessions are never committed or closed. getSequence and getSysdate
 * run native queries against Dual through these sessions.
 */
package com.jalrolix.eafs.dataaccess.helper;

import com.jalrolix.eafs.dataaccess.connector.HibernateConnector;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

public class HibernateHelper {
    // Thread local Call Counter.
    private final ThreadLocal<Integer> callCounterWrapper = new ThreadLocal<Integer>();
    /**
     * Must be set through setConnector before any session, commit or rollback call; every such
     * call dereferences it.
     */
    private HibernateConnector connector;
    /**
     * Defaults to false, so begin, end, commitAll and rollbackAll stay no-ops until it is switched
     * on.
     */
    private boolean standaloneMode = false;
    private static Logger logger = Logger.getLogger(HibernateHelper.class);

    /**
     * An unset or negative counter restarts at 1, so the first begin on a thread gives depth 1.
     */
    private void increaseCallCounter() {
        Integer currentCounter = this.callCounterWrapper.get();
        if (currentCounter == null || currentCounter < 0) {
            currentCounter = 1;
        } else {
            currentCounter += 1;
        }
        this.callCounterWrapper.set(currentCounter);
    }

    /**
     * Never goes below 0, so an extra end leaves the counter at 0 rather than negative.
     */
    private void decreaseCallCounter() {
        Integer currentCounter = this.callCounterWrapper.get();
        if (currentCounter == null || currentCounter <= 0) {
            currentCounter = 0;
        } else {
            currentCounter -= 1;
        }
        this.callCounterWrapper.set(currentCounter);
    }

    /**
     * True once the depth drops below 1; for begin, begin, end, end the first end gives 1 (false)
     * and the second gives 0 (true).
     */
    private boolean verifyCallCounter() {
        Integer currentCounter = callCounterWrapper.get();
        return currentCounter < 1;
    }

    public void begin() throws Throwable
    {
        if (!this.standaloneMode) return;
        this.increaseCallCounter();
        logger.debug("BEGIN helper transaction " + this.callCounterWrapper.get());
    }

    /**
     * NOTE: Always place this in the end transaction (finally) code block.
     */
    public void end() throws Throwable
    {
        if (!this.standaloneMode) return;
        this.decreaseCallCounter();
        logger.debug("END helper transaction " + this.callCounterWrapper.get());
        boolean shouldCloseCurrentSessions = verifyCallCounter();
        // Outermost end: commit everything, roll back what failed to commit, then close
        if (shouldCloseCurrentSessions) {
            // The commit returns the sessions that did not commit, and only those are rolled back
            // before every current session is closed.
            HashMap<String, Session> sessionsToRollBack = this.connector.commitCurrentSessions();
            if (sessionsToRollBack.size() > 0) {
                this.connector.rollBackSessions(sessionsToRollBack);
            }
            this.connector.closeCurrentSessions();
            logger.debug("COMMIT and CLOSE current sessions");
        }
    }
    public HashMap<String, Session> commitAll() throws Throwable
    {
       // Returns null outside standalone mode, so callers must check for it before reading the
       // map.
       if (!this.standaloneMode) return null;
       return this.connector.commitCurrentSessions();
    }
    public void rollbackAll() throws Throwable
    {
        if (!this.standaloneMode) return;
        // Rolls back every current session but does not close them; closing happens only in the
        // outermost end.
        this.connector.rollBackSessions(this.connector.getCurrentSessions());
    }

    public Session getSession() {
        return connector.getSessionAndBeginTransaction();
    }
    public Session getSession(int transTimeout) {
        // Uses the connector's default session name, with a transaction timeout.
        return connector.getSessionAndBeginTransaction(connector.getDefSesName(), transTimeout);
    }

    public Session getSession(String sessionName) {
        return connector.getSessionAndBeginTransaction(sessionName);
    }

    public Session getSession(String sessionName, int transTimeout) {
        return connector.getSessionAndBeginTransaction(sessionName, transTimeout);
    }
    public long getSequence(String sequenceName) throws Exception {
        // The sequence name goes straight into the SQL text; NextVal from Dual is Oracle syntax,
        // and the BigDecimal result is narrowed to long.
        String strQuery = "SELECT " + sequenceName + " .NextVal FROM Dual";
        Query queryObject = getSession().createSQLQuery(strQuery);
        BigDecimal bigDecimal = (BigDecimal) queryObject.uniqueResult();
        return bigDecimal.longValue();
    }

    public Date getSysdate() throws Exception {
        String strQuery = "SELECT sysdate as system_datetime FROM Dual";
        SQLQuery queryObject = getSession().createSQLQuery(strQuery);
        // Declaring the column as TIMESTAMP makes the result come back as a Date that keeps its
        // time of day.
        queryObject.addScalar("system_datetime",
                org.hibernate.Hibernate.TIMESTAMP);
        return (Date) queryObject.uniqueResult();
    }

    public long getSequence(String sequenceName, String sessionName) throws Exception {
        String strQuery = "SELECT " + sequenceName + " .NextVal FROM Dual";
        // Same as the one-argument form, but the sequence is read through the named session.
        Query queryObject = getSession(sessionName).createSQLQuery(strQuery);
        BigDecimal bigDecimal = (BigDecimal) queryObject.uniqueResult();
        return bigDecimal.longValue();
    }

    public HibernateConnector getConnector() {
        return connector;
    }

    public void setConnector(HibernateConnector connector) {
        this.connector = connector;
    }

    public boolean isStandaloneMode() {
        return standaloneMode;
    }

    /**
     * Set this before the first begin; changing it between a begin and its end skips the counter
     * update on one side.
     */
    public void setStandaloneMode(boolean standaloneMode) {
        this.standaloneMode = standaloneMode;
    }
}
