package com.jalrolix.eafs.dataaccess.interpreter;

import com.jalrolix.eafs.dataaccess.connector.AbstractDataSourceConnector;
import com.jalrolix.eafs.util.EncryptDecryptUtil;

import java.net.URL;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

public abstract class AbstractDataSourceConfigurationInterpreter {
    private AbstractDataSourceConnector conn;
    private static Logger logger = org.apache.log4j.Logger.getLogger(AbstractDataSourceConfigurationInterpreter.class);

    public AbstractDataSourceConfigurationInterpreter(AbstractDataSourceConnector conn) {
        this.conn = conn;
    }

    public abstract void interprete(String datasourceConfigFilePath) throws Throwable;

    /**
     * The path is resolved on the context class loader and URL-decoded, so %20 becomes a space, to
     * give a file system path. If the resource is missing, getResource returns null and this
     * throws. The decrypted text is split on CRLF only, one property per line.
     */
    protected String[] readEncryptedConfigProperties(String encryptedFilePath) throws Throwable {
        logger.info("Reading encrypted file: " + encryptedFilePath);
        URL file = Thread.currentThread().getContextClassLoader().getResource(encryptedFilePath);
        String decryptString = EncryptDecryptUtil.decryptFile(URLDecoder.decode(file.getPath()));
        String[] properties = decryptString.split("\r\n");
        logger.info("Number of encrypted properties: " + properties.length);
        return properties;
    }

    public AbstractDataSourceConnector getConn() {
        return conn;
    }

    public void setConn(AbstractDataSourceConnector conn) {
        this.conn = conn;
    }
}
