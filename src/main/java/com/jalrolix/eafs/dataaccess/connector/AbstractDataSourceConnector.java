package com.jalrolix.eafs.dataaccess.connector;

import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class AbstractDataSourceConnector {

    private static Logger logger = Logger.getLogger(AbstractDataSourceConnector.class);

    /**
     * initDataSource builds from what readConfiguration produced, so this order must hold. Any
     * Throwable stops startup and propagates.
     */
    public void startup() throws Throwable {
	logger.info("Starting up connector");
	readConfiguration();
	initDataSource();
    }

    /**
     * Subclasses map "key=value" entries onto the driver property names they need in op.
     */
    protected abstract void injectEncryptedConfigProperties(String[] properties, Properties op) throws Throwable;

    /**
     * Read configuration file and store the result into HashMap Placeholder
     *
     * @throws Throwable
     */
    protected abstract void readConfiguration() throws Throwable;

    /**
     * Create and store datasource/hibernate session factory (for subclass)
     *
     * @throws Throwable
     */

    protected abstract void initDataSource() throws Throwable;

    /**
     * Apply the HashMap result of reading configuration file to the placeholder on the run-time application's memory
     *
     * @throws Throwable
     */

    public abstract void applyConfiguration(HashMap datasourceConfigMap, String defaultDataSourceName)
	    throws Throwable;

    /**
     * Close HibernateSessionFactories and DataSources
     *
     * @throws Throwable
     */
    public abstract void shutdown() throws Throwable;
}
