/*
 * Base for interpreters that read a data source XML file from the classpath and pass the parsed
 * entries to a connector. Subclasses implement interprete and use readRootElement to parse the
 * file. For entries whose settings sit in a separate file, they call
 * readEncryptedConfigProperties, which decrypts that file into lines.
 */
package com.jalrolix.eafs.dataaccess.interpreter;

import com.jalrolix.eafs.dataaccess.connector.AbstractDataSourceConnector;
import com.jalrolix.eafs.util.EncryptDecryptUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public abstract class AbstractDataSourceConfigurationInterpreter {
    private AbstractDataSourceConnector conn;
    private static Logger logger = Logger.getLogger(AbstractDataSourceConfigurationInterpreter.class);

    public AbstractDataSourceConfigurationInterpreter(AbstractDataSourceConnector conn) {
        this.conn = conn;
    }

    public abstract void interprete(String datasourceConfigFilePath) throws Throwable;

    /**
     * Reads the XML file at the given classpath path and returns its root element, whose children
     * are the entries.
     */
    protected Element readRootElement(String datasourceConfigFilePath) throws Throwable {
        String path = datasourceConfigFilePath;
        // The leading slash is stripped because ClassLoader resource names are relative and do not
        // resolve with one.
        if (path.startsWith("/")) {path = path.substring(1);}
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // Looked up through the thread's context class loader, so the file must be on that
        // loader's classpath.
        InputStream xml = classLoader.getResourceAsStream(path);
        SAXReader reader = new SAXReader();
        // Do not resolve external entities
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = reader.read(xml);
        return doc.getRootElement();
    }

    protected String[] readEncryptedConfigProperties(String encryptedFilePath) throws Throwable {
        logger.info("Reading encrypted file: " + encryptedFilePath);
        // The URL path is URL-decoded, for example %20 becomes a space, so the decryption gets a
        // real file system path.
        URL file = Thread.currentThread().getContextClassLoader().getResource(encryptedFilePath);
        String decryptString = EncryptDecryptUtil.decryptFile(URLDecoder.decode(file.getPath()));
        // Splits on CRLF only, so each Windows-style line becomes one property and text with bare
        // LF endings stays as a single element.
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
