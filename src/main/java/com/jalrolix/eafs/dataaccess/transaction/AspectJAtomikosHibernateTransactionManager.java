/*
 * Runs transactions through an Atomikos connector while handing the advised code a Hibernate
 * connector. Begin creates and starts a transaction, and commit and rollback go straight to the
 * Atomikos connector. Finalization adds nothing beyond the base class's per-thread cleanup.
 */
package com.jalrolix.eafs.dataaccess.transaction;

import com.jalrolix.eafs.dataaccess.aware.AtomikosHibernateAware;
import com.jalrolix.eafs.dataaccess.connector.AtomikosConnector;
import com.jalrolix.eafs.dataaccess.connector.HibernateConnector;

import org.apache.log4j.Logger;

public class AspectJAtomikosHibernateTransactionManager extends
		AbstractAspectJTransactionManager {
	private AtomikosConnector atomikosConnector;
	private HibernateConnector hibernateConnector;
	private static Logger logger = Logger
			.getLogger(AspectJAtomikosHibernateTransactionManager.class);

	protected void beginTransaction() throws Throwable {
		// A transaction is created before every begin, including the one CREATE_NEW starts right
		// after committing.
		this.atomikosConnector.createTransaction();
		this.atomikosConnector.beginTransaction();
	}

	protected void commitTransaction() throws Throwable {
		this.atomikosConnector.commitTransaction();
	}

	protected void rollbackTransaction() throws Throwable {
		this.atomikosConnector.rollbackTransaction();
	}

	/**
	 * The base finalizeTransaction already clears the thread's join points and flag; no connector
	 * cleanup is done here.
	 */
	protected void doWhenShouldFinalize() throws Throwable {
	}

	protected void injectHelper() throws Throwable {
		// The cast throws ClassCastException when the advised target does not implement
		// AtomikosHibernateAware, which aborts the call before any begin.
		AtomikosHibernateAware target = (AtomikosHibernateAware) getJoinPoint()
				.getTarget();
		// Sets the connector on the static ahh, which is shared by every target and thread.
		AtomikosHibernateAware.ahh.setConnector(this.hibernateConnector);
	}

	public AtomikosConnector getAtomikosConnector() {
		return this.atomikosConnector;
	}

	public void setAtomikosConnector(AtomikosConnector atomikosConnector) {
		this.atomikosConnector = atomikosConnector;
	}

	public HibernateConnector getHibernateConnector() {
		return this.hibernateConnector;
	}

	public void setHibernateConnector(HibernateConnector hibernateConnector) {
		this.hibernateConnector = hibernateConnector;
	}
}
