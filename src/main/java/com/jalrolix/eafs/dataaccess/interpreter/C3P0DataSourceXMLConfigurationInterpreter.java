/*
 * Reads each child of the XML root into a C3P0 data source config keyed by its jndiName text.
 * Entries with a non-empty encryptedConfigFilePath are flagged as encrypted and carry the
 * decrypted lines of that file. After the loop, the full map is handed to the connector in one
 * applyConfiguration call with a null second argument. Failures are logged and rethrown.
 */
package com.jalrolix.eafs.dataaccess.interpreter;

import com.jalrolix.eafs.dataaccess.config.C3P0DataSourceConfig;
import com.jalrolix.eafs.dataaccess.connector.AbstractDataSourceConnector;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class C3P0DataSourceXMLConfigurationInterpreter extends AbstractDataSourceConfigurationInterpreter {
    private static Logger logger = Logger.getLogger(C3P0DataSourceXMLConfigurationInterpreter.class);

    public C3P0DataSourceXMLConfigurationInterpreter(AbstractDataSourceConnector conn) {
        super(conn);
    }

    @Override
    public void interprete(String datasourceConfigFilePath) throws Throwable {
        try {
            HashMap<String, C3P0DataSourceConfig> datasourceConfigMap = new HashMap<String, C3P0DataSourceConfig>();
            Element root = readRootElement(datasourceConfigFilePath);
            Iterator itemsItr = root.elements().iterator();
            while(itemsItr.hasNext()) {
                Element dsNode = (Element)itemsItr.next();
                // The key comes from jndiName, and a repeated name replaces the earlier entry in
                // the map.
                String uniqueName = dsNode.elementText("jndiName");
                String className = dsNode.elementText("className");
                String url = dsNode.elementText("url");
                String username = dsNode.elementText("username");
                String password = dsNode.elementText("password");
                String ecfgFilePath = dsNode.elementText("encryptedConfigFilePath");
                // Unlike the Atomikos entries, no pool size is read here.
                C3P0DataSourceConfig dsCfg = new C3P0DataSourceConfig(uniqueName,className,url,username,password,ecfgFilePath);
                if (ecfgFilePath != null && ecfgFilePath.length() > 0) {
                    dsCfg.setIsEncrypted(true);
                    dsCfg.setEncryptedProperties(readEncryptedConfigProperties(ecfgFilePath));
                }
                datasourceConfigMap.put(uniqueName, dsCfg);
                logger.info("atom hiber Read: " + dsCfg.getId() + ", file: " + " efile: " + dsCfg.getIsEncrypted());
            }
            // Runs only if every entry parsed; any exception earlier means the connector is never
            // called.
            this.getConn().applyConfiguration(datasourceConfigMap, null);
        }
        catch(Throwable tr) {
            logger.error("Loi khi doc cau hinh factory", tr);
            throw tr;
        }
    }
}
