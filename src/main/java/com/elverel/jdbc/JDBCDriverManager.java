/*
 * Finds JDBC drivers in two places and opens connections with them. On class initialization it
 * loads drivers from the application class path through ServiceLoader. It then loads "isolated"
 * drivers from the jars and directories named in the jdbc.drivers.isolated property, each group
 * through its own URLClassLoader, into a shared static list. getConnection and loadDriver consult
 * the drivers registered with DriverManager first and use that isolated list only as a fallback.
 */
package com.elverel.jdbc;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCDriverManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(JDBCDriverManager.class);
    /**
     * Isolated drivers in load order; getDriverFromIsolatedDrivers returns the first one that
     * accepts a URL, so earlier entries win over later ones with the same URL prefix.
     */
    private static List<Driver> isolatedDrivers = new ArrayList<Driver>();

    static { 
        // Class-path drivers load before isolated ones, once, on first use of the class; failures
        // inside loadDriversImpl are logged rather than thrown.
        loadInitialDrivers();
        loadIsolatedDrivers();
    }

    private JDBCDriverManager() {}
    
    private static void loadInitialDrivers() {
        LOGGER.info("Loading drivers from classpath.");
        // ServiceLoader.load(Class) uses the thread context classloader, so providers declared
        // under META-INF/services/java.sql.Driver on the application class path are instantiated
        // here.
        ServiceLoader<Driver> loadedDrivers = ServiceLoader.load(Driver.class);
        Iterator<Driver> driversIterator = loadedDrivers.iterator();
        loadDriversImpl(driversIterator);
    }

    // Reads the "jdbc.drivers.isolated" system property, a class path of jars and directories.
    private static void loadIsolatedDrivers() {
	    String jdbcDriverClassPath = System.getProperty("jdbc.drivers.isolated");
	    if (jdbcDriverClassPath == null || jdbcDriverClassPath.isEmpty()) {
	    	return;
	    }
	    LOGGER.info("Loading isolated drivers from " + jdbcDriverClassPath);
	    // Each directory gets its own classloader; all jars listed directly share one classloader.
        List<URL> singleJarfileList = new ArrayList<URL>();
        // Example on Linux: "/opt/a.jar::/opt/drv" puts a.jar into the shared list, skips the
        // empty entry between the two colons, and gives every jar found under /opt/drv its own
        // separate classloader.
        String[] drivers = jdbcDriverClassPath.split(getClassPathSeparator());
        for(String driverStr : drivers) {
            if(!driverStr.isEmpty()) {
                Path driverPath = Paths.get(driverStr);
                // Anything that is not a directory, including a path that does not exist, is taken
                // as a jar and only turned into a URL here.
                if(driverPath.toFile().isDirectory()) {
                    List<URL> fileList = new ArrayList<URL>();
                    listJars(driverStr, fileList);
                    loadIsolatedDriversFromJarList(fileList);
                } else {
                    try{
                        singleJarfileList.add(driverPath.toUri().toURL());
                    }catch(MalformedURLException e) {
                        LOGGER.error("Add jar fail for: "+driverStr, e);           
                    }
                }
            }
        }
        // Runs after the loop, so all directly listed jars share one classloader, and their
        // drivers are added after those from directories.
        loadIsolatedDriversFromJarList(singleJarfileList);
    }

    /**
     * Drains the iterator, instantiating each provider. A Throwable from next(), such as a
     * ServiceConfigurationError from a broken jar, skips only that provider, while one from
     * hasNext() ends the loop. Returns the drivers that loaded, possibly none.
     */
    private static List<Driver> loadDriversImpl(Iterator<Driver> driversIterator) {
    	List<Driver> drivers = new ArrayList<Driver>();
        try {
            while (driversIterator.hasNext()) {
                try {
                    Driver driver = driversIterator.next();
                    LOGGER.info("Loaded {} from {}", driver.getClass().getName(), getDriverLocation(driver));
                    drivers.add(driver);
                } catch (Throwable th) {
                    LOGGER.error("Exception while loading drivers.", th);
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Exception while loading drivers.", t);
        }
        
        return drivers;
    }
    
    /**
     * Returns the jar or directory the driver class came from, or an empty string when the class
     * has no CodeSource or the lookup throws.
     */
    public static String getDriverLocation(Driver d) {
        String location = "";
        try {
            CodeSource cs = d.getClass().getProtectionDomain().getCodeSource();
            if (cs != null) {
                location = cs.getLocation().toString();
            }
        } catch (Exception ex) {
            // location stays empty
        }
        return location;
    }
    
    private static String getClassPathSeparator() {
        String pathSeparator = ":";
        // Any os.name containing "win" in any letter case selects ";", and every other system uses
        // ":".
        if(System.getProperty("os.name").toLowerCase().contains("win")) {
            pathSeparator = ";";
        }
        return pathSeparator;
    }

    static void loadIsolatedDriversFromJarList(List<URL> fileList) {
        if(fileList.isEmpty()) {
            return;
        }

        // newInstance without a parent argument delegates to the system classloader first.
        URLClassLoader loader = URLClassLoader.newInstance(fileList.toArray(new URL[0]));
        List<String> jars = fileList.stream().map(URL::toString).collect(Collectors.toList());
        LOGGER.info("Created classloader for " + String.join(getClassPathSeparator(), jars));
        
        ServiceLoader<Driver> loadedDrivers = ServiceLoader.load(Driver.class, loader);
        List<Driver> drivers = loadDriversImpl(loadedDrivers.iterator());

        // Remove drivers that are loaded already from isolated drivers
        // We need to compare class names instead of the driver objects.
        // Because the classes that are loaded in different classloaders
        // can never be equal.
        Set<String> loadedDriverNames = isolatedDrivers.stream()
                    .map(driver -> driver.getClass().getName())
                    .collect(Collectors.toSet());

        // The name set is built before this batch is added, so two jars in one batch that carry
        // the same driver class both stay in the list.
        drivers = drivers.stream()
                    .filter(driver -> !loadedDriverNames.contains(driver.getClass().getName()))
                    .collect(Collectors.toList());

        isolatedDrivers.addAll(drivers);
    }

    /**
     * Adds a URL for every file at any depth under the directory whose name ends in ".jar" in any
     * case; a non-directory path is added as is.
     */
    private static void listJars(String driver, List<URL> fileList){
        Path driverPath = Paths.get(driver);
        if(driverPath.toFile().isDirectory()) {
            try (Stream<Path> paths = Files.walk(driverPath)) {
                    paths
                    .filter(t -> {
                        String fileName = t.toString().toLowerCase();
                        return fileName.endsWith(".jar");
                    })
                    .forEach(path -> {
                        try{fileList.add(path.toUri().toURL());} catch(MalformedURLException e1) {LOGGER.error("listJars fail:", e1);}});
            } catch (IOException e) {
                LOGGER.error("listJars fail:", e);
            }
        } else {
            try {fileList.add(driverPath.toUri().toURL());} catch(MalformedURLException e) {LOGGER.error("listJars fail:", e);}
        }
    }

   /**
    * Never returns null: when nothing matches it throws SQLState 08001, and an SQLException from
    * acceptsURL propagates and ends the scan.
    */
   private static Driver getDriverFromIsolatedDrivers(String connectString) throws SQLException {
        for (Driver driver: isolatedDrivers) {
            if(driver.acceptsURL(connectString)){
                return driver;
            }
        }
        throw new SQLException("No suitable driver", "08001");
    }
   
   	/**
   	 *    Duplicates part of the JDBC DriverManager lookup: tries the drivers registered with
   	 *    the DriverManager, then falls back to the isolated drivers.
   	 */
    
	public static Connection getConnection(String url, java.util.Properties info) throws SQLException {
		Driver d = null;
		
		java.util.Enumeration<Driver> drivers = DriverManager.getDrivers();
        /* Try the drivers registered with the DriverManager first,
         * then the isolated drivers afterwards.
         */
		
        SQLException reason = null;
        String driverName = "";
        String driverVersion = "";
        // Only SQLExceptions are caught per driver, so one failing driver does not stop the rest,
        // and reason keeps the first one. driverName and driverVersion are overwritten by every
        // accepting driver, so they name the last one tried.
        while (drivers.hasMoreElements()) {
        	d = drivers.nextElement();
            try {
            	if (!d.acceptsURL(url)) {
            		continue;
                }
                driverName = d.getClass().getName();
                driverVersion = Integer.toString(d.getMajorVersion()) + "." + Integer.toString(d.getMinorVersion());
                	LOGGER.debug("Trying " + d.getClass() + 
                			" driver from: " + JDBCDriverManager.getDriverLocation(d) + ", driver version: " + driverVersion);
                	java.sql.Connection c = d.connect(url, info);
            	if (c == null) {
            		continue;
                }
            	LOGGER.info("Connected using driver {" + d.getClass().getName() + "} from DriverManager.");
                return (c);
            } catch (java.sql.SQLException ex) {
                if (reason == null) {
                    reason = ex;
                }
            }
    	}
        // Any SQLException from a registered driver ends the lookup here, so isolated drivers are
        // tried only when every registered driver rejected the URL or returned null.
        if (reason != null) {
            LOGGER.error("GetConnection failed: " + reason);
            throw new SQLExceptionWithDriverInfo(reason, driverName, driverVersion);
        }
        
        /* This code reaching means that it was not possible to 
         * get a JDBC Connection through the DriverManager. 
         * Now lookup the isolated drivers.
         */
        Driver isolatedDriver = getDriverFromIsolatedDrivers(url);
        // When no isolated driver accepts the URL, the 08001 exception from
        // getDriverFromIsolatedDrivers has already left this method.
        if(isolatedDriver != null) {
            String isolatedDriverName = isolatedDriver.getClass().getName();
            String isolatedDriverVersion = Integer.toString(
                    isolatedDriver.getMajorVersion()) + "." + 
                    Integer.toString(isolatedDriver.getMinorVersion()
                );
            LOGGER.debug("Trying isolated " + isolatedDriver.getClass() + 
                    " driver from: " + JDBCDriverManager.getDriverLocation(isolatedDriver) + 
                    ", driver version: " + isolatedDriverVersion);
            try {
                java.sql.Connection c = isolatedDriver.connect(url, info);
                // Only the first accepting isolated driver is tried; a null here leads to the "No
                // suitable driver found" exception below.
                if (c != null) {
                    LOGGER.info("Connected using driver {" + isolatedDriver.getClass().getName() + 
                            "} from isolatedDriver.");
                    return c;
                }
            } catch(SQLException ex) {
                LOGGER.error("GetConnection with isolated driver failed: " + ex);
                throw new SQLExceptionWithDriverInfo(ex, isolatedDriverName, isolatedDriverVersion);
            }
        }

        /* We were not able to get a connection from a registered or isolated
         * jdbc driver for this url
         */
         throw new SQLException("No suitable driver found for " + url, "08001");
	}
	
	/**
	 * Resolves a driver without connecting. If DriverManager.getDriver throws, the isolated list
	 * is searched. If that also fails, the error is rethrown as SQLState IM003 with the original
	 * vendor code, and an 08001 failure gets a fixed message.
	 */
	public static Driver loadDriver(String connectString) throws Exception {
		
		StubDriver.register();

		try {
			// Try to find a JDBC driver registered with the DriverManager
			Driver d = DriverManager.getDriver(connectString);
			LOGGER.info("Get driver from DriverManager.");
			return d;
		}  catch (SQLException ee) {
			try {
				Driver d = JDBCDriverManager.getDriverFromIsolatedDrivers(connectString);
				LOGGER.info("Get driver from isolatedDrivers.");
				return d;

			} catch (SQLException e) {
				String errorMessage = e.getMessage();
				// SQLState "08001" means "No suitable driver"
				if (e.getSQLState().equals("08001")) {
					errorMessage = "No suitable driver installed, or the URL is incorrect";
				}
					// If no drivers, fail and send an error message.
				throw new SQLException(errorMessage, "IM003", e.getErrorCode());
			}
		
		}
	
	}
    
}
