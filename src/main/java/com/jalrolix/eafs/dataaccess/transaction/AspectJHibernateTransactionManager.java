/*
 * Treats a transaction as the set of Hibernate sessions the connector currently holds, so there is
 * no explicit begin. Commit asks the connector to commit those sessions and stores, per thread,
 * the ones it returns. A following rollback then targets just those, or all current sessions when
 * nothing is stored. Final cleanup closes the sessions and drops the stored map.
 */
package com.jalrolix.eafs.dataaccess.transaction;

import com.jalrolix.eafs.dataaccess.aware.HibernateAware;
import com.jalrolix.eafs.dataaccess.connector.HibernateConnector;
import com.jalrolix.eafs.dataaccess.exception.HibernateTransactionNotCommittedProperlyException;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public class AspectJHibernateTransactionManager extends
		AbstractAspectJTransactionManager {
	/**
	 * Sessions still to roll back on this thread, as returned by the connector. The map is emptied
	 * after each rollback.
	 */
	private final ThreadLocal<HashMap<String, Session>> sessionsToRollbackWrapper = new ThreadLocal<>();

	private HibernateConnector connector;
	private String transactionCommittedFailMsg = "Hibernate multidb transaction committed failed";

	private static Logger logger = Logger
			.getLogger(AspectJHibernateTransactionManager.class);

	/**
	 * Nothing to start here; commit and rollback act on the connector's current sessions.
	 */
	protected void beginTransaction() throws Throwable {
	}

	protected void commitTransaction() throws Throwable {
		HashMap<String, Session> sessionsToRollBack = this.connector
				.commitCurrentSessions();

		setSessionsToRollback(sessionsToRollBack);
		// A non-empty result fails the commit, and the base class's error path then calls
		// rollbackTransaction, which uses the stored sessions.
		if (sessionsToRollBack.size() > 0) {
			throw new HibernateTransactionNotCommittedProperlyException(
					sessionsToRollBack, this.transactionCommittedFailMsg);
		}
	}

	protected void rollbackTransaction() throws Throwable {
		HashMap<String, Session> sessionsToRollBack = getSessionsToRollback();

		// Null or empty, as after a clean commit or before any commit, falls back to every current
		// session.
		if ((sessionsToRollBack == null) || (sessionsToRollBack.size() < 1)) {
			sessionsToRollBack = this.connector.getCurrentSessions();
			setSessionsToRollback(sessionsToRollBack);
		}
		this.connector.rollBackSessions(sessionsToRollBack);
		// Cleared so a later rollback on this thread does not reuse these sessions.
		sessionsToRollBack.clear();
	}

	protected void doWhenShouldFinalize() throws Throwable {
		// Runs only when the base finalizeTransaction decides to finalize.
		this.connector.closeCurrentSessions();
		this.sessionsToRollbackWrapper.remove();
	}

	protected void injectHelper() throws Throwable {
		HibernateAware target = (HibernateAware) getJoinPoint().getTarget();
		HibernateAware.hh.setConnector(this.connector);
	}

	public HibernateConnector getConnector() {
		return this.connector;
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
