/*
 * Mutable holder for one Hibernate session factory's settings: a session name, a plain config file
 * path, an encrypted config file path, an encryption flag and key=value entries, plus one
 * class-wide default session name.
 */
package com.jalrolix.eafs.dataaccess.config;

public class HibernateSessionFactoryConfig {
    /**
     * Static, so setDefaultSessionName changes the one default shared by all users of this class,
     * not a per-instance value.
     */
    private static String defaultSessionName = "default";

    private String sessionName;
    private String configFilePath;
    private String encryptedConfigFilePath;
    /**
     * Boxed and defaulting to false; setting null would make any unboxing check of it throw
     * NullPointerException.
     */
    private Boolean isEncrypted = false;
    private String[] encryptedProperties;

    public HibernateSessionFactoryConfig() {
	super();
    }

    /**
     * Leaves isEncrypted false and encryptedProperties null until their setters run.
     */
    public HibernateSessionFactoryConfig(String sessionName, String configFilePath, String encryptedConfigFilePath) {
	super();
	this.sessionName = sessionName;
	this.configFilePath = configFilePath;
	this.encryptedConfigFilePath = encryptedConfigFilePath;
    }

    public static String getDefaultSessionName() {
	return defaultSessionName;
    }

    public static void setDefaultSessionName(String defaultSessionName) {
	HibernateSessionFactoryConfig.defaultSessionName = defaultSessionName;
    }

    public String getConfigFilePath() {
	return configFilePath;
    }

    public void setConfigFilePath(String configFilePath) {
	this.configFilePath = configFilePath;
    }

    public String getEncryptedConfigFilePath() {
	return encryptedConfigFilePath;
    }

    public void setEncryptedConfigFilePath(String encryptedConfigFilePath) {
	this.encryptedConfigFilePath = encryptedConfigFilePath;
    }

    public String getSessionName() {
	return sessionName;
    }

    public void setSessionName(String sessionName) {
	this.sessionName = sessionName;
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

}
