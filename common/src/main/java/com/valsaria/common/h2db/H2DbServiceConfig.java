/*
 * Holds the settings used to open the H2 database: folder, user, password, pool size and login
 * timeout. The Properties constructor reads each key and falls back to its default when the key is
 * absent, while the no-argument constructor leaves the strings null and the numbers zero until the
 * setters fill them. H2DbService passes the folder, user and password to the connection URL and
 * pool, and applies the two numbers to the pool.
 */
package com.valsaria.common.h2db;

import java.util.Properties;

/**
 * configuration for the H2DBService
 *
 */
public class H2DbServiceConfig {

	/**
	 * Property names
	 */
	private static final String FOLDER_PROP_NAME = "h2db.folder";
	private static final String USER_PROP_NAME = "h2db.user";
	private static final String PSWD_PROP_NAME = "h2db.password";
	private static final String MAX_CONNECTIONS_PROP_NAME = "h2db.max.connections";
	private static final String LOGIN_TIMEOUT_PROP_NAME = "h2db.login.timeout";
	
	/**
	 * Default values
	 */
	private static final String DFLT_FOLDER = "./h2";
	private static final String DFLT_USER = "sa";
	private static final String DFLT_PSWD = "";
	/**
	 * Default cap on pooled connections, used when h2db.max.connections is absent; H2DbService
	 * applies it through setMaxConnections.
	 */
	private static final int DFLT_MAX_CONNECTIONS = 100;
	/**
	 * Passed to the pool's setLoginTimeout, where DataSource login timeouts are in seconds, so the
	 * default waits thirty seconds.
	 */
	private static final int DFLT_LOGIN_TIMEOUT = 30;
	
/////////////////////////////////////////////////////////
// Instance members
/////////////////////////////////////////////////////////
	
	/**
	 * H2 DB folder name - relative to directory of execution
	 */
	private String folder;
	
	/**
	 * H2 DB user alias
	 */
	private String user;
	
	/**
	 * H2 DB user password alias
	 */
	private String password;
	
	/**
	 * Maximum number of DB connections
	 */
	private int maxConnections;
	
	/**
	 * Time to wait for DB connection
	 */
	private int loginTimeout;
	
	
	/**
	 * Constructor
	 */
	public H2DbServiceConfig(){}
	
	/**
	 * Constructor that takes an existing properties file
	 * @param props
	 */
	public H2DbServiceConfig(Properties props){
        this.folder = props.getProperty(FOLDER_PROP_NAME, DFLT_FOLDER);
    	this.user = props.getProperty(USER_PROP_NAME, DFLT_USER);
    	this.password = props.getProperty(PSWD_PROP_NAME, DFLT_PSWD);
    	// An absent key yields the default as a string, so both paths go through parseInt; a
    	// present but non-numeric value such as "ten" throws NumberFormatException out of the
    	// constructor.
    	this.maxConnections = Integer.parseInt(props.getProperty(MAX_CONNECTIONS_PROP_NAME, Integer.toString(DFLT_MAX_CONNECTIONS)));
        // Same parsing rule as maxConnections: a missing key gives the default and a non-numeric
        // value makes the constructor throw.
        this.loginTimeout = Integer.parseInt(props.getProperty(LOGIN_TIMEOUT_PROP_NAME, Integer.toString(DFLT_LOGIN_TIMEOUT)));
	}
	
    public String getFolder() {
        return folder;
    }
    public void setFolder(String folder) {
        this.folder = folder;
    }
    public String getUser() {
        return user;
    }
    public void setUser(String user) {
        this.user = user;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public int getMaxConnections() {
        return maxConnections;
    }
    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }
    public int getLoginTimeout() {
        return loginTimeout;
    }
    public void setLoginTimeout(int loginTimeout) {
        this.loginTimeout = loginTimeout;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString(){
    	StringBuilder sb = new StringBuilder();
    	
    	// The password is left out of this text; keep it out if more fields are added.
    	sb
    	.append('[').append(H2DbServiceConfig.class.getName()).append("]: ")
    	.append("folder=").append(folder)
    	.append(", user=").append(user)
    	.append(", maxConnections=").append(maxConnections)
    	.append(", loginTimeout=").append(loginTimeout);
    	
    	return sb.toString();
    }
}
