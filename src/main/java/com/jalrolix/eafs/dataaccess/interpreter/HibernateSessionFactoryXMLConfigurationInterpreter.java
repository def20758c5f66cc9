/*
 * Reads the XML file at the given path and builds one HibernateSessionFactoryConfig for each child
 * element of the root. It passes the whole map to the connector's applyConfiguration, together
 * with the default session name. When a child has a non-empty encryptedConfigFilePath, its config
 * is marked encrypted and carries the properties read from that file; the connector later adds
 * them to the Hibernate Configuration. Any failure is logged and rethrown, so the connector's
 * readConfiguration fails with it.
 */
package com.jalrolix.eafs.dataaccess.interpreter;

import com.jalrolix.eafs.dataaccess.config.HibernateSessionFactoryConfig;
import com.jalrolix.eafs.dataaccess.connector.AbstractDataSourceConnector;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Each child of the root element describes one session factory. It gives sessionName,
 * configFilePath (a hibernate.cfg.xml on the classpath) and optionally encryptedConfigFilePath. The
 * configs are keyed by sessionName and passed to the connector in one call, with the default session
 * name.
 */
public class HibernateSessionFactoryXMLConfigurationInterpreter extends AbstractDataSourceConfigurationInterpreter {
    private static Logger logger = Logger.getLogger(HibernateSessionFactoryXMLConfigurationInterpreter.class);

    public HibernateSessionFactoryXMLConfigurationInterpreter(AbstractDataSourceConnector conn) {
        super(conn);
    }

    @Override
    public void interprete(String datasourceConfigFilePath) throws Throwable {
        try {
            HashMap<String, HibernateSessionFactoryConfig> sessionFactoryConfigMap = new HashMap<String, HibernateSessionFactoryConfig>();
            Element root = readRootElement(datasourceConfigFilePath);
            Iterator itemsItr = root.elements().iterator();
            while(itemsItr.hasNext()) {
                Element sfNode = (Element)itemsItr.next();
                // dom4j's elementText gives null for an absent child element, so a missing
                // sessionName becomes a null key, which HashMap accepts.
                String sessionName = sfNode.elementText("sessionName");
                String configFilePath = sfNode.elementText("configFilePath");
                String ecfgFilePath = sfNode.elementText("encryptedConfigFilePath");
                HibernateSessionFactoryConfig sfCfg = new HibernateSessionFactoryConfig(sessionName, configFilePath, ecfgFilePath);
                // Null and empty both leave the config unencrypted, so an empty
                // encryptedConfigFilePath element acts like an absent one.
                if (ecfgFilePath != null && ecfgFilePath.length() > 0) {
                    sfCfg.setIsEncrypted(true);
                    sfCfg.setEncryptedProperties(readEncryptedConfigProperties(ecfgFilePath));
                }
                // A later child with the same sessionName replaces the earlier one.
                sessionFactoryConfigMap.put(sessionName, sfCfg);
                logger.info("hibernate Read: " + sfCfg.getSessionName() + ", file: " + sfCfg.getConfigFilePath() + " efile: " + sfCfg.getIsEncrypted());
            }
            // The connector gets the map only after every child has been read, so an exception in
            // any child means applyConfiguration is never called.
            this.getConn().applyConfiguration(sessionFactoryConfigMap, HibernateSessionFactoryConfig.getDefaultSessionName());
        }
        catch(Throwable tr) {
            logger.error("Loi khi doc cau hinh factory", tr);
            throw tr;
        }
    }
}
