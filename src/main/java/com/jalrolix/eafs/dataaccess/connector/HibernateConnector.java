package com.jalrolix.eafs.dataaccess.connector;

import com.jalrolix.eafs.dataaccess.config.HibernateSessionFactoryConfig;
import com.jalrolix.eafs.dataaccess.interpreter.HibernateSessionFactoryXMLConfigurationInterpreter;
import com.jalrolix.eafs.dataaccess.transaction.TransactionAttribute;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

public class HibernateConnector extends AbstractDataSourceConnector {
    /**
     * Keys are the session names.
     */
    private HashMap<String, HibernateSessionFactoryConfig> sessionFactoryConfigMap = new HashMap<>();
    private HashMap<String, SessionFactory> sessionFactoryMap = new HashMap<>();
    private String datasourceConfigFilePath;
    private String defSesName;
    /**
     * Holds this thread's sessions, one per session name.
     */
    private final ThreadLocal<HashMap<String, Session>> currentSessionsWrapper = ThreadLocal.withInitial(HashMap::new);

    private static Logger logger = Logger.getLogger(HibernateConnector.class);

    @Override
    protected void readConfiguration() throws Throwable {
	logger.info("Reading configuration");
	HibernateSessionFactoryXMLConfigurationInterpreter xmlInterpreter = new HibernateSessionFactoryXMLConfigurationInterpreter(
		this);
	xmlInterpreter.interprete(datasourceConfigFilePath);
    }

    @Override
    protected void initDataSource() throws Throwable {
	logger.info("Initiating datasources/sessionfactories");
	try {
	    for (String sessionName : sessionFactoryConfigMap.keySet()) {
		HibernateSessionFactoryConfig sfCfg = sessionFactoryConfigMap.get(sessionName);
		Configuration cfg = new Configuration().configure(sfCfg.getConfigFilePath());
		// Encrypted entries add to, or replace, the connection settings of the config file.
		if (sfCfg.getIsEncrypted()) {
		    Properties op = new Properties();
		    injectEncryptedConfigProperties(sfCfg.getEncryptedProperties(), op);
		    cfg.addProperties(op);
		}
		sessionFactoryMap.put(sessionName, cfg.buildSessionFactory());
	    }
	} catch (Throwable ta) {
	    logger.error("Init hibernate NOT OK", ta);
	    throw ta;
	}
    }

    /**
     * The keys are Hibernate's own (hibernate.connection.url, .username, .password), so each entry
     * is kept as it is. Entries without "=" are skipped.
     */
    @Override
    protected void injectEncryptedConfigProperties(String[] properties, Properties op) throws Throwable {
	for (String property : properties) {
	    String[] temp = property.split("=", 2);
	    if (temp.length == 2) {
		op.setProperty(temp[0], temp[1]);
		logger.info(String.format("Set property '%s' to Configuration", temp[0]));
	    }
	}
    }

    @Override
    public void applyConfiguration(HashMap datasourceConfigMap, String defaultDataSourceName) throws Throwable {
	logger.info("Applying the result of configuration interpretering process");
	this.sessionFactoryConfigMap = datasourceConfigMap;
	this.defSesName = defaultDataSourceName;
    }

    @Override
    public void shutdown() throws Throwable {
	for (SessionFactory sessionFactory : sessionFactoryMap.values()) {
	    sessionFactory.close();
	}
    }

    public Session getSessionAndBeginTransaction() {
	return getSessionAndBeginTransaction(defSesName);
    }

    public Session getSessionAndBeginTransaction(String sessionName) {
	return getSessionAndBeginTransaction(sessionName, TransactionAttribute.timeout);
    }

    /**
     * Opens the thread's session of that name on first use, or when the one held is closed, and
     * begins its transaction whenever it is not active, so that after a commit the next call begins
     * again.
     */
    public Session getSessionAndBeginTransaction(String sessionName, int timeout) {
	HashMap<String, Session> sessions = currentSessionsWrapper.get();
	Session session = sessions.get(sessionName);
	if (session == null || !session.isOpen()) {
	    session = sessionFactoryMap.get(sessionName).openSession();
	    sessions.put(sessionName, session);
	}
	Transaction transaction = session.getTransaction();
	if (!transaction.isActive()) {
	    transaction.setTimeout(timeout);
	    transaction.begin();
	}
	return session;
    }

    /**
     * A copy of this thread's sessions, so that a caller that clears it leaves them held for
     * closeCurrentSessions.
     */
    public HashMap<String, Session> getCurrentSessions() {
	return new HashMap<>(currentSessionsWrapper.get());
    }

    /**
     * Returns the sessions whose commit failed, empty when all committed.
     */
    public HashMap<String, Session> commitCurrentSessions() {
	return (HashMap<String, Session>) commitCurrentSessionsWithExceptionHandling().get(0);
    }

    /**
     * Item 0 holds the sessions whose commit failed, item 1 the last exception caught, or null.
     */
    public List commitCurrentSessionsWithExceptionHandling() {
	HashMap<String, Session> sessionsToRollBack = new HashMap<>();
	Throwable caughtException = null;
	for (Map.Entry<String, Session> entry : currentSessionsWrapper.get().entrySet()) {
	    Transaction transaction = entry.getValue().getTransaction();
	    if (transaction.isActive()) {
		try {
		    transaction.commit();
		} catch (Throwable ta) {
		    logger.error("Commit session NOT OK: " + entry.getKey(), ta);
		    sessionsToRollBack.put(entry.getKey(), entry.getValue());
		    caughtException = ta;
		}
	    }
	}
	return Arrays.asList(sessionsToRollBack, caughtException);
    }

    public void rollBackSessions(HashMap<String, Session> sessions) {
	for (Session session : sessions.values()) {
	    Transaction transaction = session.getTransaction();
	    if (transaction.isActive()) {
		transaction.rollback();
	    }
	}
    }

    public void closeCurrentSessions() {
	for (Session session : currentSessionsWrapper.get().values()) {
	    if (session.isOpen()) {
		session.close();
	    }
	}
	currentSessionsWrapper.remove();
    }

    public String getDefSesName() {
	return defSesName;
    }

    public String getDatasourceConfigFilePath() {
	return datasourceConfigFilePath;
    }

    public void setDatasourceConfigFilePath(String datasourceConfigFilePath) {
	this.datasourceConfigFilePath = datasourceConfigFilePath;
    }

}
