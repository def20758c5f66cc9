/*
 * Runs intercepted methods inside a transaction driven by an Atomikos connector, while the
 * target's helper receives the Hibernate connector. Begin, commit and rollback all delegate to
 * atomikosConnector, and finalization adds no work beyond the inherited per-thread cleanup. Both
 * connectors must be set before the first intercepted call.
 */
package com.jalrolix.eafs.dataaccess.transaction.manager;

import com.jalrolix.eafs.dataaccess.aware.AtomikosHibernateAware;
import com.jalrolix.eafs.dataaccess.connector.AtomikosConnector;
import com.jalrolix.eafs.dataaccess.connector.HibernateConnector;

import org.apache.log4j.Logger;

/**
 * 
 * Transaction manager ho tro giao dich su dung aspectj voi atomikos va hibernate.
 * 
 *
 */
public class AspectJAtomikosHibernateTransactionManager extends AbstractAspectJTransactionManager {
    private AtomikosConnector atomikosConnector;
    private HibernateConnector hibernateConnector;
    private static Logger logger = Logger.getLogger(AspectJAtomikosHibernateTransactionManager.class);
    
    protected void beginTransaction() throws Throwable {
        // Creates the transaction on the connector first, then begins it.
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
     * Left empty because no extra resource is released here.
     */
    protected void doWhenShouldFinalize() throws Throwable {
        
    }
    
    protected void injectHelper() throws Throwable {
        // The join point must already be set, and its target must be an AtomikosHibernateAware, or
        // the cast throws ClassCastException.
        AtomikosHibernateAware aware = (AtomikosHibernateAware)getJoinPoint().getTarget();
        aware.ahh.setConnector(this.hibernateConnector);
    }
    
    //Getter, setter methods
    public AtomikosConnector getAtomikosConnector() {
        return atomikosConnector;
    }

    public void setAtomikosConnector(AtomikosConnector atomikosConnector) {
        this.atomikosConnector = atomikosConnector;
    }

    public HibernateConnector getHibernateConnector() {
        return hibernateConnector;
    }

    public void setHibernateConnector(HibernateConnector hibernateConnector) {
        this.hibernateConnector = hibernateConnector;
    }
}
