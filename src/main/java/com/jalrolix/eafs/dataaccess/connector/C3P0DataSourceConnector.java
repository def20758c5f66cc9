/*
 * Builds C3P0 pooled JDBC data sources, binds each into JNDI under its map key and keeps it for
 * shutdown. The inherited startup calls readConfiguration, which passes datasourceConfigFilePath
 * to an interpreter built on this connector, then initDataSource over datasourceConfigMap, which
 * applyConfiguration replaces. Connection settings come from the plain config fields or, when
 * encrypted, from key=value entries.
 */
package com.jalrolix.eafs.dataaccess.connector;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;
import com.jalrolix.eafs.dataaccess.config.C3P0DataSourceConfig;
import com.jalrolix.eafs.dataaccess.interpreter.C3P0DataSourceXMLConfigurationInterpreter;

import java.util.HashMap;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public class C3P0DataSourceConnector extends AbstractDataSourceConnector {
    private HashMap<String, C3P0DataSourceConfig> datasourceConfigMap = new HashMap<>();
    private HashMap<String, ComboPooledDataSource> datasourceMap = new HashMap<>();
    private String datasourceConfigFilePath;

    private static Logger logger = Logger.getLogger(C3P0DataSourceConnector.class);

    @Override
    protected void injectEncryptedConfigProperties(String[] properties, Properties op) throws Throwable {
	for (String property : properties) {
	    // The limit of 2 keeps later "=" in the value. Entries without "=", and keys other than
	    // url, username and password, are skipped.
	    String[] temp = property.split("=", 2);
	    if (temp.length == 2) {
		String key = temp[0];
		String value = temp[1];
		// Maps the hibernate.connection keys onto the names initDataSource reads back; unmapped
		// keys are still logged but add nothing.
		if ("hibernate.connection.url".equals(key)) {
		    op.setProperty("jdbcUrl", value);
		} else if ("hibernate.connection.username".equals(key)) {
		    op.setProperty("user", value);
		} else if ("hibernate.connection.password".equals(key)) {
		    op.setProperty("password", value);
		}
		logger.info(String.format("Set property '%s' to Configuration", key));
	    }
	}
    }

    @Override
    protected void readConfiguration() throws Throwable {
	logger.info("Reading configuration");
	C3P0DataSourceXMLConfigurationInterpreter xmlInterpreter = new C3P0DataSourceXMLConfigurationInterpreter(this);
	xmlInterpreter.interprete(datasourceConfigFilePath);
    }

    @Override
    protected void initDataSource() throws Throwable {
	logger.info("Initiating datasources/sessionfactories");
	Context ctx = null;
	try {
	    ctx = new InitialContext();
	    for (String uniqueName : datasourceConfigMap.keySet()) {
		C3P0DataSourceConfig dsCfg = datasourceConfigMap.get(uniqueName);
		Properties op = new Properties();
		ComboPooledDataSource cpds = new ComboPooledDataSource();

		cpds.setDriverClass(dsCfg.getClassName());

		if (dsCfg.getIsEncrypted()) {
		    injectEncryptedConfigProperties(dsCfg.getEncryptedProperties(), op);
		} else {
		    op.setProperty("jdbcUrl", dsCfg.getUrl());
		    op.setProperty("user", dsCfg.getUsername());
		    op.setProperty("password", dsCfg.getPassword());
		}
		// Copying through op lets both branches feed the same setters; a key missing from the
		// encrypted entries leaves that setting null.
		cpds.setJdbcUrl(op.getProperty("jdbcUrl"));
		cpds.setUser(op.getProperty("user"));
		cpds.setPassword(op.getProperty("password"));

		// rebind replaces any existing binding of this name.
		ctx.rebind(uniqueName, cpds);
		datasourceMap.put(uniqueName, cpds);
		// A test connection is opened and closed at once so bad settings fail during startup; the
		// pool is already in datasourceMap then, so shutdown still closes it.
		cpds.getConnection().close();
	    }
	} catch (Throwable ta) {
	    logger.error("Init c3p0 NOT OK", ta);
	    throw ta;
	} finally {
	    if (ctx != null) {
		ctx.close();
	    }
	}
    }

    /**
     * Stores the raw map as given; its values must be C3P0DataSourceConfig or initDataSource
     * throws ClassCastException.
     */
    @Override
    public void applyConfiguration(HashMap datasourceConfigMap, String defaultDataSourceName) throws Throwable {
	logger.info("Applying the result of configuration interpretering process");
	this.datasourceConfigMap = datasourceConfigMap;
    }

    @Override
    public void shutdown() throws Throwable {
	closeDataSources();
    }

    private void closeDataSources() throws Throwable {
	for (String uniqueName : datasourceMap.keySet()) {
	    ComboPooledDataSource cpds = datasourceMap.get(uniqueName);
	    // DataSources.destroy is then called on the same pool; entries stay in the map and in
	    // JNDI.
	    cpds.close();
	    DataSources.destroy(cpds);
	}
    }

    public String getDatasourceConfigFilePath() {
	return datasourceConfigFilePath;
    }

    public void setDatasourceConfigFilePath(String datasourceConfigFilePath) {
	this.datasourceConfigFilePath = datasourceConfigFilePath;
    }

}
