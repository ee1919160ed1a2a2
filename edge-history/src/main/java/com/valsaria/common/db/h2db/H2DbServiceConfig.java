/*
 * Holds the H2 settings (folder, user, password, pool size and login timeout) taken from a
 * Properties object. Any key that is missing falls back to a built-in default.
 */
package com.valsaria.common.db.h2db;

import java.util.Properties;

public class H2DbServiceConfig {

    private static final String FOLDER_PROP_NAME = "h2db.folder";
    private static final String USER_PROP_NAME = "h2db.user";
    private static final String PSWD_PROP_NAME = "h2db.password";
    private static final String MAX_CONNECTIONS_PROP_NAME = "h2db.max.connections";
    private static final String LOGIN_TIMEOUT_PROP_NAME = "h2db.login.timeout";

    /**
     * Used only when the matching key is absent; a key that is present with an empty value is
     * taken as given.
     */
    private static final String DFLT_FOLDER = "./h2";
    private static final String DFLT_USER = "sa";
    private static final String DFLT_PSWD = "";
    private static final int DFLT_MAX_CONNECTIONS = 100;
    private static final int DFLT_LOGIN_TIMEOUT = 30; // seconds

    private String folder;
    private String user;
    private String password;
    private int maxConnections;
    private int loginTimeout;

    /**
     * Leaves the strings null and the two ints zero until the setters are called.
     */
    public H2DbServiceConfig() {

    }

    /**
     * Example: with no h2db.max.connections key, the default string "100" is parsed to 100. A
     * value such as "abc", or an empty value, makes Integer.parseInt throw NumberFormatException
     * out of the constructor.
     */
    public H2DbServiceConfig(Properties props) {
        folder = props.getProperty(FOLDER_PROP_NAME, DFLT_FOLDER);
        user = props.getProperty(USER_PROP_NAME, DFLT_USER);
        password = props.getProperty(PSWD_PROP_NAME, DFLT_PSWD);
        maxConnections = Integer.parseInt(props.getProperty(MAX_CONNECTIONS_PROP_NAME, Integer.toString(DFLT_MAX_CONNECTIONS)));
        loginTimeout = Integer.parseInt(props.getProperty(LOGIN_TIMEOUT_PROP_NAME, Integer.toString(DFLT_LOGIN_TIMEOUT)));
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

    /**
     * Lists every field except the password.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(H2DbServiceConfig.class.getName()).append("]: ")
                .append("folder=").append(folder).append(", user=").append(user)
                .append(", maxConnections=").append(maxConnections).append(", loginTimeout=").append(loginTimeout);
        return sb.toString();
    }
}
