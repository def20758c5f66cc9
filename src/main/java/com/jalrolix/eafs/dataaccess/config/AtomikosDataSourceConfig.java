package com.jalrolix.eafs.dataaccess.config;

/**
 * Settings for one XA data source. The connector uses className as the XA data source class and
 * poolSize as the size of its pool. When isEncrypted is true, encryptedProperties are used instead
 * of url, username and password.
 */
public class AtomikosDataSourceConfig {
    private String id;
    private String className;
    private int poolSize;
    private String url;
    private String username;
    private String password;
    private String encryptedConfigFilePath;
    private Boolean isEncrypted = false;
    /**
     * Entries have the form "key=value". The connector ignores entries that contain no "=".
     */
    private String[] encryptedProperties;

    public AtomikosDataSourceConfig(String id, String className, int poolSize, String url, String username,
	    String password, String encryptedConfigFilePath) {
	super();
	this.id = id;
	this.className = className;
	this.poolSize = poolSize;
	this.url = url;
	this.username = username;
	this.password = password;
	this.encryptedConfigFilePath = encryptedConfigFilePath;
    }

    public String getClassName() {
	return className;
    }

    public String getId() {
	return id;
    }

    public int getPoolSize() {
	return poolSize;
    }

    public Boolean getIsEncrypted() {
	return isEncrypted;
    }

    public void setIsEncrypted(Boolean isEncrypted) {
	this.isEncrypted = isEncrypted;
    }

    public String[] getEncryptedProperties() {
	return encryptedProperties;
    }

    public void setEncryptedProperties(String[] encryptedProperties) {
	this.encryptedProperties = encryptedProperties;
    }

    public String getPassword() {
	return password;
    }

    public String getUrl() {
	return url;
    }

    public String getUsername() {
	return username;
    }

}
