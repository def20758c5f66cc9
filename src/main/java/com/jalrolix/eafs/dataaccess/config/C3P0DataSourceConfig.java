/*
 * Mutable holder for one C3P0 pool's settings, read by C3P0DataSourceConnector.initDataSource: a
 * driver class name plus either plain url, username and password or, when isEncrypted is true,
 * key=value entries handed to injectEncryptedConfigProperties.
 */
package com.jalrolix.eafs.dataaccess.config;

public class C3P0DataSourceConfig {
    private String id;
    private String className;
    private String url;
    private String username;
    private String password;
    private String encryptedConfigFilePath;
    /**
     * Defaults to false, so the plain fields are used unless set; a null here makes the
     * connector's unboxing check throw NullPointerException.
     */
    private Boolean isEncrypted = false;
    /**
     * Entries of the form key=value; the connector maps only the hibernate.connection url,
     * username and password keys and ignores the rest.
     */
    private String[] encryptedProperties;

    public C3P0DataSourceConfig() {
    }

    /**
     * Leaves url, username and password null; with isEncrypted false the connector's
     * Properties.setProperty then throws NullPointerException, so these need their setters or
     * encrypted entries.
     */
    public C3P0DataSourceConfig(String id, String className) {
	this.id = id;
	this.className = className;
    }

    public C3P0DataSourceConfig(String id, String className, String url, String username, String password) {
	super();
	this.id = id;
	this.className = className;
	this.url = url;
	this.username = username;
	this.password = password;
    }

    public C3P0DataSourceConfig(String id, String className, String url, String username, String password,
	    String encryptedConfigFilePath) {
	super();
	this.id = id;
	this.className = className;
	this.url = url;
	this.username = username;
	this.password = password;
	this.encryptedConfigFilePath = encryptedConfigFilePath;
    }

    public String getClassName() {
	return className;
    }

    public void setClassName(String className) {
	this.className = className;
    }

    public String getId() {
	return id;
    }

    public void setId(String id) {
	this.id = id;
    }

    public Boolean getIsEncrypted() {
	return isEncrypted;
    }

    public void setIsEncrypted(Boolean isEncrypted) {
	this.isEncrypted = isEncrypted;
    }

    /**
     * Returns the stored array itself, so changes made to it show in this config.
     */
    public String[] getEncryptedProperties() {
	return encryptedProperties;
    }

    public void setEncryptedProperties(String[] encryptedProperties) {
	this.encryptedProperties = encryptedProperties;
    }

    public String getPassword() {
	return password;
    }

    public void setPassword(String password) {
	this.password = password;
    }

    public String getUrl() {
	return url;
    }

    public void setUrl(String url) {
	this.url = url;
    }

    public String getUsername() {
	return username;
    }

    public void setUsername(String username) {
	this.username = username;
    }

    public String getEncryptedConfigFilePath() {
	return encryptedConfigFilePath;
    }

    public void setEncryptedConfigFilePath(String encryptedConfigFilePath) {
	this.encryptedConfigFilePath = encryptedConfigFilePath;
    }

}
