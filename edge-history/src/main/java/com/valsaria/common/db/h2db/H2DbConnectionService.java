package com.valsaria.common.db.h2db;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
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
 * Per-database wrapper around an H2 file and its pooled TCP connection. Instances are cached by
 * dbName in a plain HashMap with no synchronization, so callers must not create or delete
 * instances from several threads at once.
 */
public class H2DbConnectionService {

    private static Logger logger = LoggerFactory.getLogger(H2DbConnectionService.class.getName());

    private static final String DB_DRIVER = "org.h2.Driver";

    private static final int HISTORY_STORE_RETRY_INIT_COUNT = 3;

    private static final String ROOT_FOLDER = "modules/com.cirrus-link/";

    private static Map<String, H2DbConnectionService> instances = new HashMap<>();
    private String dbName;
    private String moduleId;
    private File dataDir;
    private H2DbServiceConfig config;

    /**
     * Loads the bundled properties first because the legacy folder comes from the config. That
     * folder is created eagerly even when a dataDir is given and the legacy location will not be
     * used.
     */
    private H2DbConnectionService(String dbName, String moduleId, File dataDir) throws CirrusException {
        logger.debug("Instantiating H2DbService with dbName={}, moduleId={}, and dataDir={}", dbName, moduleId, dataDir);
        this.dbName = dbName;
        this.moduleId = moduleId;
        this.dataDir = dataDir;
        this.config = new H2DbServiceConfig(getProperties());
        File dbFolder = new File(config.getFolder());
        if (!dbFolder.exists()) {
            logger.debug("Creating folder: {}", dbFolder);
            dbFolder.mkdirs();
        } else {
            logger.trace("Folder {} already exists", dbFolder);
        }
    }

    /**
     * Returns the cached instance for dbName unless its moduleId or dataDir differ. In that case a
     * new instance replaces the cached one, and the old instance's file is left alone.
     */
    public static H2DbConnectionService getInstance(String dbName, String moduleId, File dataDir) throws CirrusException {
       if (!instances.containsKey(dbName)) {
           // If no instance was found with the provided dbName, go ahead and create it
           H2DbConnectionService h2dbService = new H2DbConnectionService(dbName, moduleId, dataDir);
           instances.put(dbName, h2dbService);
       } else {
           // An instance was found with the provided dbName, so go ahead and check if there is a match on the module ID or the data directory details
           H2DbConnectionService existingH2DbService = instances.get(dbName);
           if (!foundMatch(existingH2DbService, moduleId, dataDir)) {
               // No match was found, create the new instance
               H2DbConnectionService h2dbService = new H2DbConnectionService(dbName, moduleId, dataDir);
               instances.put(dbName, h2dbService);
           }
       }
       return instances.get(dbName);
    }

    /**
     * Two null values count as equal, and one null against one non-null counts as a change. Data
     * directories are compared by absolute path, so "a" and "./a" from the same working directory
     * are treated as different.
     */
    private static boolean foundMatch(H2DbConnectionService existingH2DbService, String newModuleId, File newDataDir) {
        // Check the module ID to see if it has changed
        if (newModuleId != null || existingH2DbService.getModuleId() != null) {
            if (newModuleId == null || existingH2DbService.getModuleId() == null) {
                logger.debug("Module ID changed from {} to {}", existingH2DbService.getModuleId(), newModuleId);
                return false;
            }

            // Neither of the two values were null, do a proper check
            if (!newModuleId.equals(existingH2DbService.getModuleId())) {
                logger.debug("Module ID changed from {} to {}", existingH2DbService.getModuleId(), newModuleId);
                return false;
            }
        }
        // Check the data directory to see if it has changed
        if (newDataDir != null || existingH2DbService.getDataDir() != null) {
            if (newDataDir == null || existingH2DbService.getDataDir() == null) {
                logger.debug("Data directory changed from {} to {}", existingH2DbService.getDataDir() != null ? existingH2DbService.getDataDir().getAbsolutePath() : "null", newDataDir);
                return false;
            }

            // Neither of the two values were null, do a proper check
            if (!newDataDir.getAbsolutePath().equals(existingH2DbService.getDataDir().getAbsolutePath())) {
                logger.debug("Data directory changed from {} to {}", existingH2DbService.getDataDir() != null ? existingH2DbService.getDataDir().getAbsolutePath() : "null", newDataDir);
                return false;
            }

        }

        logger.debug("No change to moduleId ({}={}) or the dataDir ({}={}) - returning true",
                existingH2DbService.getModuleId(), newModuleId,
                existingH2DbService.getDataDir() != null ? existingH2DbService.getDataDir().getAbsoluteFile() : "null", newDataDir != null ? newDataDir.getAbsoluteFile() : null);
        return true;
    }

    /**
     * Deletes the database file before dropping the cache entry. If the file delete fails, it is
     * only logged and the entry is still removed.
     */
    public static void deleteInstance(String dbName) {
        if (instances.containsKey(dbName)) {
            // An instance was found with the provided dbName, so go ahead and delete it
            instances.get(dbName).delete();
            // Remove the instance from our cache
            instances.remove(dbName);
        }
    }

    /**
     * Makes up to three attempts, each checking the file, loading the driver and test-opening a
     * connection. A failure is logged rather than thrown, so callers cannot tell from this method
     * whether the start succeeded.
     */
    public void start(int tcpPort) {
        logger.info("starting H2DbService for the {} database", dbName);
        boolean started = false;

        // start H2 if it's stopped
        for (int i = 0; i < HISTORY_STORE_RETRY_INIT_COUNT; ++i) {
            DataSource ds = null;
            try {
                //attempt to recover the H2DB Service
                if (i > 0) {
                    logger.info("Attempting to recover the H2DB Service");
                }

                ensureH2dbFileExists();

                // make sure the driver is loaded
                Class.forName(DB_DRIVER);

                // obtain data source and close it, just to test if the DB
                // can be opened
                ds = obtainDataSource(tcpPort);
                // On failure this removes this database from the cache and deletes its file. The
                // next loop iteration therefore recreates an empty file.
                openDatabaseConnection(ds);

                // If we reach here without errors, treat it as a successful start and break from the
                // loop
                started = true;
                break;
            } catch (Exception e) {
                logger.error("Failed to start H2db service", e);
            } finally {
                // The test pool is always disposed, even on success. Callers must obtain their own
                // DataSource afterwards.
                close(ds);
            }
        }
        if (!started) {
            logger.error("H2DBService start FAILED after {} retries - H2DBService is not initialized!", HISTORY_STORE_RETRY_INIT_COUNT);
        }
    }

    /**
     * Targets the file under dataDir/moduleId, or the legacy file when no dataDir is set. A null
     * path from getH2dbFilePath makes Paths.get throw, which is caught and logged.
     */
    public void delete() {
        String h2dbFileName = dataDir != null ? getH2dbFilePath() : getLegacyH2dbFile().getAbsolutePath();
        try {
            Files.delete(Paths.get(h2dbFileName));
            logger.info("H2db file {} has been deleted", h2dbFileName);
        } catch (Exception e) {
            logger.error("Failed to remove H2DB file {}", h2dbFileName, e);
        }
    }

    /**
     * Each call creates a new pool that the caller owns and must release with close(DataSource).
     */
    public DataSource obtainDataSource(int tcpPort) {
        logger.debug("obtaining data source for the {} database", dbName);
        JdbcConnectionPool cp = JdbcConnectionPool.create(formUrl(tcpPort), config.getUser(), config.getPassword());
        cp.setMaxConnections(config.getMaxConnections());
        cp.setLoginTimeout(config.getLoginTimeout());
        return cp;
    }

    /**
     * Assumes the DataSource came from obtainDataSource; any other type causes a
     * ClassCastException.
     */
    public void close(DataSource ds) {
        if (ds != null) {
            ((JdbcConnectionPool) ds).dispose();
        }
    }

    public void close(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.warn("Failed to close {} database connection", dbName);
            }
        }
    }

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
     * Quotes an identifier the standard SQL way by doubling embedded double quotes, e.g. my"tbl
     * becomes "my""tbl". A null input throws NullPointerException.
     */
    public static String sanitizeSql(String string) {
        String sanitizedName = string.replaceAll("\"", "\"\"");
        StringBuilder sb = new StringBuilder();
        sb.append('"').append(sanitizedName).append('"');
        return sb.toString();
    }

    /**
     * When a dataDir is set and its file is missing, any database file at the legacy location is
     * deleted before the new file is created. Its data is not moved. All errors are logged, not
     * thrown.
     */
    private void ensureH2dbFileExists() {
        try {
            File h2dbFile = dataDir != null ? getH2dbFile() : getLegacyH2dbFile();
            if (h2dbFile != null && !h2dbFile.exists()) {
                // At this point the H2db file needs to be either created for the first time or re-created
                if (dataDir != null) {
                    // If a data directory was provided, see if there is an H2 file existing in the default data directory, and delete it if so
                    File legacyH2dbFile = getLegacyH2dbFile();
                    if (legacyH2dbFile.exists()) {
                        Path srcPath = Paths.get(legacyH2dbFile.getCanonicalPath());
                        Files.delete(srcPath);
                        logger.debug("Legacy H2Db file {} has been deleted", srcPath);
                    }
                }

                // createNewFile returns false only if the file appeared in the meantime.
                if (h2dbFile.createNewFile()) {
                    logger.debug("New H2Db file: {} has been created.", h2dbFile);
                } else {
                    logger.error("Failed to create new H2Db file: {}", h2dbFile);
                }
            } else {
                logger.trace("H2Db file {} already exists", h2dbFile);
            }
        } catch (Exception e) {
            logger.error("Failed to ensure the H2Db file exists", e);
        }
    }


    /**
     * Opens and closes a connection to check that the database can be opened
     */
    private void openDatabaseConnection(DataSource connectionPool) throws CirrusException {
        // try establishing connection
        Connection conn = null;
        try {
            conn = connectionPool.getConnection();
        } catch (Exception e) {
            logger.error("Failed to open database, resetting database files ...", e);
            // deleteInstance removes the file and cache entry for dbName, which may be a newer
            // instance than this one.
            deleteInstance(dbName);
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
        } finally {
            close(conn);
        }
    }

    private Properties getProperties() throws CirrusException {
        Properties prop = new Properties();

        // A missing resource leaves is null, so prop.load throws and the failure is reported as
        // INVALID_ARGUMENT.
        try (InputStream is = this.getClass().getResourceAsStream("/com/valsaria/mqtt/common/h2db/h2dbService.prop")) {
            prop.load(is);
        } catch (Exception e) {
            throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Failed to read H2 Database properties file", e);
        }
        return prop;
    }

    private String formUrl(int tcpPort) {
        StringBuilder url = new StringBuilder();
        url.append("jdbc:h2:tcp://localhost:" + tcpPort + "/")
                .append(dataDir != null ? getH2dbFolderPath() : getLegacyH2dbFolderPath()).append('/')
                .append(dbName).append(";MODE=LEGACY");
        return url.toString();
    }

    public File getH2dbFile() {
        File h2dbFile = null;
        String h2dbFolderPath = getH2dbFolderPath();
        if (h2dbFolderPath != null) {
            // The leading "/" in the child name is resolved by File against the parent folder,
            // giving <folder>/<dbName>.mv.db.
            h2dbFile = new File(h2dbFolderPath, StringUtils.join(new String[]{"/", dbName, ".mv.db"}));
        }
        return h2dbFile;
    }

    /**
     * Returns null if the canonical path cannot be resolved.
     */
    private String getH2dbFilePath() {
        String h2dbFilePath = null;
        try {
            File h2dbFile = getH2dbFile();
            if (h2dbFile != null) {
                h2dbFilePath = h2dbFile.getCanonicalPath();
            }
        } catch (IOException e) {
            logger.error("Can't obtain H2db file path. Failed ot get canonocal path.", e);
        }
        return h2dbFilePath;
    }

    public String getH2dbFolderPath() {
        //Path of the h2db folder within the module directory under the data directory, created if missing
        String h2dbFolder = null;
        // Yields <dataDir>/modules/com.cirrus-link/<moduleId>/h2. A null dataDir resolves against
        // the working directory.
        File fFolder = new File(dataDir, StringUtils.join(new String[]{ROOT_FOLDER, StringUtils.join(new String[]{moduleId, "/h2"})}));
        try {
            h2dbFolder = fFolder.getCanonicalPath();
            // Creating the folder as a side effect of computing its path means getH2dbFile and
            // formUrl always leave the folder in place.
            if (!fFolder.exists()) {
                Files.createDirectories(Paths.get(h2dbFolder));
            }
        } catch (IOException e) {
            logger.error("Can't obtain H2db folder path. Failed ot get canonocal path.", e);
        }
        return h2dbFolder;
    }

    public File getLegacyH2dbFile() {
        return new File(getLegacyH2dbFolder(), StringUtils.join(new String[]{"/", dbName, ".mv.db"}));
    }

    public File getLegacyH2dbFolder() {
        String h2dbFolder = config.getFolder();
        return new File(h2dbFolder);
    }

    /**
     * Returns null if the canonical path of the configured folder cannot be resolved.
     */
    public String getLegacyH2dbFolderPath() {
        //Path of the h2db folder at the default location
        String h2dbFolder = null;
        File fFolder = getLegacyH2dbFolder();
        try {
            h2dbFolder = fFolder.getCanonicalPath();
        } catch (IOException e) {
            logger.error("Can't obtain legacy H2db folder path. Failed ot get canonocal path.", e);
        }
        return h2dbFolder;
    }

    protected String getModuleId() {
        return moduleId;
    }

    protected File getDataDir() {
        return dataDir;
    }
}
