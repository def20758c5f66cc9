/*
 * Builds Atomikos XA data sources and manages one JTA UserTransaction per thread. The inherited
 * startup calls readConfiguration, which passes datasourceConfigFilePath to an interpreter built
 * on this connector, then initDataSource. initDataSource turns each datasourceConfigMap entry into
 * a bean bound in JNDI and kept for shutdown. Transaction calls need createTransaction first on
 * the same thread.
 */
package com.jalrolix.eafs.dataaccess.connector;

import com.atomikos.icatch.jta.UserTransactionImp;
import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.jalrolix.eafs.dataaccess.config.AtomikosDataSourceConfig;
import com.jalrolix.eafs.dataaccess.interpreter.AtomikosDataSourceXMLConfigurationInterpreter;

import java.util.HashMap;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.log4j.Logger;

public class AtomikosConnector extends AbstractDataSourceConnector {

    private HashMap<String, AtomikosDataSourceConfig> datasourceConfigMap = new HashMap<>();
    private HashMap<String, AtomikosDataSourceBean> datasourceMap = new HashMap<>();
    private String datasourceConfigFilePath;
    /**
     * Static ThreadLocal: each thread sees only its own transaction, shared across every connector
     * instance on that thread.
     */
    private static final ThreadLocal<UserTransaction> transactionWrapper = new ThreadLocal<>();

    private static Logger logger = Logger.getLogger(AtomikosConnector.class);

    @Override
    protected void readConfiguration() throws Throwable {
	logger.info("Reading configuration");
	AtomikosDataSourceXMLConfigurationInterpreter xmlInterpreter = new AtomikosDataSourceXMLConfigurationInterpreter(
		this);
	xmlInterpreter.interprete(datasourceConfigFilePath);
    }

    @Override
    protected void initDataSource() throws Throwable {
	logger.info("Initiating datasources/sessionfactories");
	Context ctx = null;
	try {
	    ctx = new InitialContext();
	    for (String uniqueName : datasourceConfigMap.keySet()) {
		AtomikosDataSourceConfig dsCfg = datasourceConfigMap.get(uniqueName);
		Properties op = new Properties();
		AtomikosDataSourceBean ds = new AtomikosDataSourceBean();

		// The map key becomes the Atomikos unique resource name and, below, the JNDI name.
		ds.setUniqueResourceName(uniqueName);
		ds.setXaDataSourceClassName(dsCfg.getClassName());
		ds.setPoolSize(dsCfg.getPoolSize());

		if (dsCfg.getIsEncrypted()) {
		    injectEncryptedConfigProperties(dsCfg.getEncryptedProperties(), op);
		} else {
		    op.setProperty("URL", dsCfg.getUrl());
		    op.setProperty("user", dsCfg.getUsername());
		    op.setProperty("password", dsCfg.getPassword());
		}

		ds.setXaProperties(op);
		// rebind replaces any existing binding under this name; if a later entry fails, beans
		// already bound and stored stay in place.
		ctx.rebind(uniqueName, ds);
		datasourceMap.put(uniqueName, ds);
	    }
	} catch (Throwable ta) {
	    logger.error("Init atom hiber NOT OK", ta);
	    throw ta;
	} finally {
	    if (ctx != null) {
		ctx.close();
	    }
	}
    }

    @Override
    public void shutdown() throws Throwable {
	closeDataSources();
    }

    @Override
    protected void injectEncryptedConfigProperties(String[] properties, Properties op) throws Throwable {
	// A null properties array throws here. split with limit 2 keeps any later "=" in the value,
	// e.g. "hibernate.connection.url=jdbc:x?a=b" gives key hibernate.connection.url and value
	// jdbc:x?a=b.
	for (String property : properties) {
	    String[] temp = property.split("=", 2);
	    if (temp.length == 2) {
		String key = temp[0];
		String value = temp[1];
		if ("hibernate.connection.url".equals(key)) {
		    op.setProperty("URL", value);
		} else if ("hibernate.connection.username".equals(key)) {
		    op.setProperty("user", value);
		} else if ("hibernate.connection.password".equals(key)) {
		    op.setProperty("password", value);
		}
		// Logged for every two-part entry, mapped or not; only the key is written, never the
		// value.
		logger.info(String.format("Set property '%s' to Configuration", key));
	    }
	}
    }

    /**
     * The raw map's values must be AtomikosDataSourceConfig, or initDataSource fails with
     * ClassCastException; the map is stored as given, not copied.
     */
    @Override
    public void applyConfiguration(HashMap datasourceConfigMap, String defaultDataSourceName) throws Throwable {
	logger.info("Applying the result of configuration interpretering process");
	this.datasourceConfigMap = datasourceConfigMap;
    }

    public void beginTransaction() throws Throwable {
	// Throws NullPointerException if createTransaction has not run on this thread.
	getTransaction().begin();
    }

    public void beginTransaction(int timeout) throws Throwable {
	UserTransaction ut = getTransaction();
	ut.setTransactionTimeout(timeout);
	ut.begin();
    }

    public void commitTransaction() throws Throwable {
	UserTransaction ut = getTransaction();
	// Commits only an active transaction; any other status, such as marked for rollback, returns
	// without commit or rollback.
	if (ut != null && ut.getStatus() == Status.STATUS_ACTIVE) {
	    ut.commit();
	}
    }

    public void rollbackTransaction() throws Throwable {
	UserTransaction ut = getTransaction();
	if (ut != null && (ut.getStatus() != Status.STATUS_ROLLEDBACK && ut.getStatus() != Status.STATUS_NO_TRANSACTION)) {
	    ut.rollback();
	}
    }

    public void createTransaction() {
	UserTransactionImp imp = new UserTransactionImp();
	transactionWrapper.remove();
	// Each call installs a fresh UserTransactionImp for this thread, replacing any earlier one.
	transactionWrapper.set(imp);
    }

    private UserTransaction getTransaction() {
	return transactionWrapper.get();
    }

    private void closeDataSources() {
	for (String uniqueName : datasourceMap.keySet()) {
	    AtomikosDataSourceBean ds = datasourceMap.get(uniqueName);
	    ds.close();
	}
    }

    public String getDatasourceConfigFilePath() {
	return datasourceConfigFilePath;
    }

    public void setDatasourceConfigFilePath(String datasourceConfigFilePath) {
	this.datasourceConfigFilePath = datasourceConfigFilePath;
    }

}
