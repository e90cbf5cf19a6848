/*
 * Starts and stops the log server as an OSGi bundle. On start it finds a properties file and reads
 * four integer settings from it. It then sizes the reader manager and the log buffer, starts the
 * reader manager and the socket listener, and publishes the buffer as a LogRepository service.
 * Stop shuts the readers down first and then the listener.
 */
package com.jalrolix.mm.plugin.logserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class LogServerActivator implements BundleActivator {

    private ServerSocketListener serverSocketListener = null;
    public static final String CONFIG_PATH_PARAMETER_NAME = "com.jalrolix.mm.plugin.logserver.configpath";
    public static final String DEFAULT_CONFIG_PATH = "../conf/logserver.cfg";
    private String configPath;
    private Logger logger = Logger.getLogger(getClass());

    /**
     * The path comes from the framework property when that is set, and otherwise from a path
     * relative to the working directory.
     */
    public void start(BundleContext context) throws Exception {
        if (context.getProperty(CONFIG_PATH_PARAMETER_NAME) == null) {
            this.configPath = DEFAULT_CONFIG_PATH;
            logger.info("Can not get config path from system properties: " + CONFIG_PATH_PARAMETER_NAME + ", use default path: " + DEFAULT_CONFIG_PATH);
        } else {
            //doc tham so tu command line
            //neu co thi se lay tu command line
            configPath = context.getProperty(CONFIG_PATH_PARAMETER_NAME);
            logger.debug("Load properties file: " + configPath);
        }
        //load tham so tu file cau hinh
        Properties properties = new Properties();

        try (FileInputStream configFile = new FileInputStream(configPath)) {
            properties.load(configFile);

            // A missing key hands Integer.parseInt a null, which throws NumberFormatException into
            // the generic catch, so nothing is started or registered.
            int port = Integer.parseInt(properties.getProperty("port"));

            int maxConnection = Integer.parseInt(properties.getProperty("maxConnection"));
            int maxQueue = Integer.parseInt(properties.getProperty("maxQueue"));
            int queueMaxSize = Integer.parseInt(properties.getProperty("queueMaxSize"));

            // The limits are set on the singletons before the threads start, so the first accepted
            // connection already sees them.
            serverSocketListener = new ServerSocketListener(port);
            SocketReaderManager.getInstance().setMaxConnection(maxConnection);
            TempLogRepository.getInstance().setMaxQueue(maxQueue);
            TempLogRepository.getInstance().setQueueMaxSize(queueMaxSize);
            SocketReaderManager.getInstance().start();
            serverSocketListener.start();
            context.registerService(LogRepository.class.getName(), TempLogRepository.getInstance(), null);
        } catch (IOException ex) {
            logger.error("Log Server: Cannot read config file: " + configPath + ex.getMessage());
        } catch (Exception e) {
            logger.error("Log Server cannot start because of error: " + e.getMessage());
        }

    }

    /**
     * The listener is null when start failed before creating it, hence the check.
     */
    public void stop(BundleContext context) throws Exception {
        SocketReaderManager.getInstance().stop();
        if (serverSocketListener != null) {
            serverSocketListener.stop();
        }
    }
}
