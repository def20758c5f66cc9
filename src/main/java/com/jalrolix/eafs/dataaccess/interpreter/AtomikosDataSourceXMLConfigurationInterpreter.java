/*
 * Builds one Atomikos data source config for each child of the XML root, keyed by its id text. An
 * entry with a non-empty encryptedConfigFilePath is flagged as encrypted and carries the decrypted
 * lines of that file. The whole map goes to the connector in a single applyConfiguration call with
 * a null second argument, after every entry has parsed. Any failure is logged and rethrown
 * unchanged.
 */
package com.jalrolix.eafs.dataaccess.interpreter;

import com.jalrolix.eafs.dataaccess.config.AtomikosDataSourceConfig;
import com.jalrolix.eafs.dataaccess.connector.AbstractDataSourceConnector;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class AtomikosDataSourceXMLConfigurationInterpreter extends AbstractDataSourceConfigurationInterpreter {

    private static Logger logger = Logger.getLogger(AtomikosDataSourceXMLConfigurationInterpreter.class);

    public AtomikosDataSourceXMLConfigurationInterpreter(AbstractDataSourceConnector conn) {
        super(conn);
    }

    @Override
    public void interprete(String datasourceConfigFilePath) throws Throwable {
        try {
            HashMap<String, AtomikosDataSourceConfig> datasourceConfigMap = new HashMap<String, AtomikosDataSourceConfig>();
            Element root = readRootElement(datasourceConfigFilePath);
            // Every direct child of the root counts as one data source, whatever its tag name.
            Iterator itemsItr = root.elements().iterator();
            while(itemsItr.hasNext()) {
                Element dsNode = (Element)itemsItr.next();
                // dom4j's elementText gives null when the child is missing, so absent fields reach
                // the config as null.
                String uniqueName = dsNode.elementText("id");
                String className = dsNode.elementText("className");
                // poolSize must be integer text; a missing or non-numeric value throws
                // NumberFormatException, and the connector gets nothing from the file.
                int poolSize = Integer.parseInt(dsNode.elementText("poolSize"));
                String url = dsNode.elementText("url");
                String username = dsNode.elementText("username");
                String password = dsNode.elementText("password");
                String ecfgFilePath = dsNode.elementText("encryptedConfigFilePath");
                AtomikosDataSourceConfig dsCfg = new AtomikosDataSourceConfig(uniqueName, className, poolSize, url, username, password, ecfgFilePath);
                // A missing or empty path leaves the entry as plain, with no decryption.
                if (ecfgFilePath != null && ecfgFilePath.length() > 0) {
                    dsCfg.setIsEncrypted(true);
                    dsCfg.setEncryptedProperties(readEncryptedConfigProperties(ecfgFilePath));
                }
                // Entries with the same id overwrite each other, and the last one in the file
                // wins.
                datasourceConfigMap.put(uniqueName, dsCfg);
                logger.info("atom hiber Read: " + dsCfg.getId() + ", file: " + " efile: " + dsCfg.getIsEncrypted());
            }
            this.getConn().applyConfiguration(datasourceConfigMap, null);
        }
        catch(Throwable tr) {
            logger.error("Loi khi doc cau hinh factory", tr);
            throw tr;
        }
    }
}
