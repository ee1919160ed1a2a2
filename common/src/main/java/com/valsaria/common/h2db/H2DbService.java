package com.valsaria.common.h2db;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *<p>Entry point to access the H2 database.</p>
 */
public class H2DbService {
	private static Logger logger = LoggerFactory.getLogger(H2DbService.class.getName());

	private static final String DB_DRIVER = "org.h2.Driver";
	private static final int HISTORY_STORE_RETRY_INIT_COUNT = 3;

	/**
	 * One service per database name; the map is not synchronized, so concurrent getInstance calls
	 * can race.
	 */
	private static Map<String, H2DbService> instances = new HashMap<>();

	private String dbName;
	private H2DbServiceConfig config;
	
	private H2DbService(String dbName) throws H2dbServiceException{		
		this.dbName = dbName;
		config = new H2DbServiceConfig(getProperties());

        // Ensure the folder exists
        File dbFolder = new File(config.getFolder());
        if (!dbFolder.exists()) {
            logger.debug("Creating folder: {}", dbFolder);
            // The mkdirs result is ignored; a failure surfaces later when the file or connection
            // is opened.
            dbFolder.mkdirs();
        } else {
            logger.trace("Folder {} already exist", dbFolder);
        }
	}

    /**
     * Get an instance of the H2DbService
     * @param dbName
     */
	public static H2DbService getInstance(String dbName) throws H2dbServiceException { 
		// The constructor can throw when the properties resource is missing, and then nothing is
		// cached.
		if(!instances.containsKey(dbName)){
		    H2DbService h2dbService = new H2DbService(dbName);
			instances.put(dbName, h2dbService);
		}
		return instances.get(dbName);
	}

    /**
     * Deletes a H2 instance and its db file
     * @param dbName
     */
	public static void deleteInstance(String dbName) {
        if(instances.containsKey(dbName)) {
            H2DbService instance = instances.get(dbName);
            // Construct the path to the H2 DB file
            String h2dbFileName = StringUtils.join(new String[]{instance.getH2dbFolder(), "/", dbName, ".mv.db"});
            try {
                // delete the db file
                Files.delete(Paths.get(h2dbFileName));
                logger.info("H2db file {} has been deleted", h2dbFileName);
            } catch (Exception e) {
                logger.error("Failed to remove H2DB file {}", h2dbFileName, e);
            }
            // remove the instance from the instances map
            instances.remove(dbName);
        }
    }

    /**
     * Starts the H2 service
     */
	public void start(){
        logger.info("starting H2DbService for the {} database", dbName);

        boolean started = false;

        // Up to 3 attempts; a failed open deletes the database file, so a later attempt starts
        // with an empty database.
        for(int i=0; i<HISTORY_STORE_RETRY_INIT_COUNT; i++) {
            DataSource ds = null;
            try {
                if (i > 0) {
                    logger.info("Attempting to recover the H2DB Service");
                }

                // Loads the H2 driver so the pool can resolve jdbc:h2 URLs.
                Class.forName(DB_DRIVER);

                ds = obtainDataSource();
                // open the database
                openDatabaseConnection(ds);

                started = true;

                // break out of the retry loop
                break;
            } catch (Exception e) {
                logger.error("Failed to start H2db service", e);
            } finally {
                // The pool is disposed after every attempt, including a successful one, so start
                // only checks that the database opens.
                close(ds);
            }
        }

        if(!started){
            logger.error("H2DBService start FAILED after {} retries - H2DBService is not initialized!", HISTORY_STORE_RETRY_INIT_COUNT);
        }

	}

    /**
     * Obtains a DataSource from the JdbcConnectionPool
     */
	public DataSource obtainDataSource() {
		logger.debug("obtaining data source for the {} database", dbName);

		// Create the connection pool
		JdbcConnectionPool cp = JdbcConnectionPool.create(formUrl(), config.getUser(), config.getPassword());
		// Both limits come from the properties, 100 connections and 30 by default.
		cp.setMaxConnections(config.getMaxConnections());
		cp.setLoginTimeout(config.getLoginTimeout());
		return cp;
	}
	
	/**
	 * disposes the data source
	 * @param ds
	 */
	public void close(DataSource ds){
		// Assumes the DataSource came from obtainDataSource; any other implementation fails the
		// cast.
		if(ds != null){
			((JdbcConnectionPool)ds).dispose();
		}
	}

    /**
     * closes the connection
     * @param connection
     */
	public void close(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.warn("Failed to close {} database connection", dbName);
            }
        }
    }

    /**
     * closes a statement
     * @param statement
     */
	public void close(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                logger.warn("Failed to close {} database statement: {}", dbName, statement);
            }
        }
    }
	
	/**
	 * sanitizes sql
	 * @param string
	 * @return
	 */
	public static String sanitizeSql(String string) {
		// Doubles embedded double quotes, then wraps the name in quotes; for example a"b becomes
		// "a""b". A null argument throws.
		String sanitizedName = string.replaceAll("\"", "\"\"");
		StringBuilder sb = new StringBuilder();
		sb.append('"').append(sanitizedName).append('"');
		return sb.toString();
	}

    /**
     * opens the database connection
     * @param connectionPool
     * @throws CirrusException
     */
	private void openDatabaseConnection(DataSource connectionPool) throws CirrusException {
	    try {
	        // Construct the path to the H2 DB file
	        File dbFile = new File(StringUtils.join(new String[]{getH2dbFolder(), "/", dbName, ".mv.db"}));
	        // Ensure the H2 DB file exists
            if (!dbFile.exists()) {
                logger.debug("Creating new DB file: {}", dbFile);
                // Failures here are only logged, so the connection attempt still goes ahead.
                dbFile.createNewFile();
            } else {
                logger.trace("DB file {} already exists", dbFile);
            }
        } catch (Exception e) {
            logger.error("Failed to ensure the DB file exists", e);
        }
        Connection conn = null;
		try {
			conn = connectionPool.getConnection();
		} catch (Exception e) {
		    // Database open failed, this probably means the db file or one of its components is corrupted.
		    // Since we have no way to recover from this state, delete everything and start from scratch.
		    logger.error("Failed to open database, resetting database files ...", e);
		    // Deletes the database file and drops this cached service, yet this object remains in
		    // use by the start retry loop.
		    deleteInstance(dbName);
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
		} finally {
			// Runs on both success and failure; close ignores a null connection.
			close(conn);
		}
	}
	
	/**
	 * get properties
	 * @return
	 * @throws H2dbServiceException
	 */
	private Properties getProperties() throws H2dbServiceException {
		// Get the properties
		Properties prop = new Properties();
		// A missing resource gives a null stream, so load throws and this reports the failure.
		try (InputStream is = getClass().getResourceAsStream("/com/valsaria/mqtt/common/h2db/h2dbService.prop")) {
			prop.load(is);
		} catch (Exception e) {
			throw new H2dbServiceException("failed to read H2 Database properties file", e);
		}
		return prop;
	}

    /**
     * forms the connection URL
     * @return
     */
	private String formUrl() {
		StringBuilder url = new StringBuilder();
		// Absolute path to database
		url.append("jdbc:h2:tcp://localhost/")
		   .append(getH2dbFolder())
		   .append('/')
		   .append(dbName);
		return url.toString();
	}

    /**
     * Derives the absolute path to the H2 DB
     * @return
     */
	public String getH2dbFolder() {
    	String h2dbFolder = config.getFolder();
		// Absolute path to H2 DB
		File fFolder = new File(h2dbFolder);
		try {
			// Falls back to the configured, possibly relative, path when canonicalisation fails.
			h2dbFolder = fFolder.getCanonicalPath();
		} catch (IOException e) {
		    logger.error("Failed ot get canonocal path", e);
		}
	    return h2dbFolder;
	}
}
