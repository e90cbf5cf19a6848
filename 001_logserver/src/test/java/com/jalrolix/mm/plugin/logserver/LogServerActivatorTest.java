/*
 * Starts the log server plugin inside an embedded Felix framework with a config file that names a
 * free port, then drives it through real sockets, the OSGi service registry and the platform MBean
 * server. Readers work on their own threads, so the checks poll with waitFor instead of asserting
 * at once. The listener's static connection counter and the TempLogRepository singleton outlive
 * each test, so tests read them relative to their current values.
 */
package com.jalrolix.mm.plugin.logserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalrolix.mm.logagent.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class LogServerActivatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
    private Framework framework;
    private BundleContext context;
    private LogServerActivator activator = new LogServerActivator();
    private int port;

    @After
    public void stopAll() throws Exception {
        // framework is still null when a test failed before startWith; the activator is stopped
        // before the framework so its sockets and threads end while the context is still valid.
        if (framework != null) {
            activator.stop(context);
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    @Test
    public void startReceiveAndServe() throws Exception {
        // Up to ten connections are allowed, so the two clients below are never refused.
        startWith(settings(10));
        ServiceReference<?> reference = context.getServiceReference(LogRepository.class.getName());
        LogRepository repository = (LogRepository) context.getService(reference);

        try (Socket client = new Socket("127.0.0.1", port)) {
            ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
            out.writeObject(new Log("job.app", "first"));
            // A String sits between the Log entries; the entries after it still arrive, so an
            // object of a java.lang class is skipped without ending the connection.
            out.writeObject("not a log");
            for (int i = 2; i <= 5; i++) {
                out.writeObject(new Log("job.app", "entry " + i));
            }
            long sent = System.currentTimeMillis();
            out.flush();

            // Each getLog call hands out one entry (see queueLimitsAndOneEntryACall), so repeated
            // nextLog calls walk the queue in the order sent.
            assertEquals("job.app: first", nextLog(repository, "job.app").toString());
            for (int i = 2; i <= 5; i++) {
                assertEquals("job.app: entry " + i, nextLog(repository, "job.app").toString());
            }
            // The client socket is still open here, so this proves that entries are stored while
            // the stream goes on, not when it ends.
            assertTrue("entries are read as they come", System.currentTimeMillis() - sent < 3000);
            // After five reads the queue for job.app exists but is empty, while a logger that
            // never logged has no queue at all and gives null.
            assertTrue(repository.getLog("job.app").isEmpty());
            assertNull(repository.getLog("job.unknown"));
        }

        // a class other than Log and java.lang's is not read: it ends the connection
        try (Socket client = new Socket("127.0.0.1", port)) {
            ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
            out.writeObject(new java.util.Date());
            out.flush();
            // The server ends the connection, so the client's read sees end of stream.
            assertClosedByServer(client);
        }
    }

    @Test
    public void monitorAndStop() throws Exception {
        startWith(settings(10));
        // The counter is static and keeps counting across tests, so the next connection gets the
        // current value plus one, and its reader's MBean is named after that number.
        int first = ServerSocketListener.getSocketid() + 1;
        try (Socket client = new Socket("127.0.0.1", port)) {
            waitFor(() -> infor().contains("Current connections: 1"));
            assertTrue(infor().startsWith("Name: SocketReaderManager Status: running"));
            waitFor(() -> mbeans.isRegistered(new ObjectName("MM:plugin=Log,name=SocketReader" + first)));
            assertTrue(((String) mbeans.getAttribute(new ObjectName("MM:plugin=Log,name=SocketReader" + first), "Infor")).endsWith("Status: running"));
        }
        // the closed connection ends its reader
        waitFor(() -> infor().contains("Current connections: 0"));
        // When the client closes, its reader unregisters its MBean as well as leaving the count.
        assertFalse(mbeans.isRegistered(new ObjectName("MM:plugin=Log,name=SocketReader" + first)));
        // so do connections closed at once, while the listener is still adding their readers
        for (int i = 0; i < 200; i++) {
            // Connect and close at once, so most readers find a closed stream before or while they
            // are added.
            new Socket("127.0.0.1", port).close();
        }
        // With a counter of 7 before this test, first is 8 and all 200 extra connections are
        // accepted once it reaches 208.
        waitFor(() -> ServerSocketListener.getSocketid() == first + 200);
        waitFor(() -> infor().contains("Current connections: 0"));

        try (Socket client = new Socket("127.0.0.1", port)) {
            waitFor(() -> infor().contains("Current connections: 1"));
            // Stopping with a client still connected: status and count are checked right after
            // stop() returns, so the readers are ended within the call.
            activator.stop(context);
            assertTrue(infor().startsWith("Name: SocketReaderManager Status: stopped"));
            assertTrue(infor().contains("Current connections: 0"));
            // Binding the same port only works once the listener's server socket is closed; a
            // BindException means it is still bound, so the check retries.
            waitFor(() -> {
                try (ServerSocket again = new ServerSocket(port)) {
                    return true;
                } catch (java.net.BindException ex) {
                    return false;
                }
            });
        }
    }

    @Test
    public void connectionLimit() throws Exception {
        // A limit of one connection.
        startWith(settings(1));
        // The counter value before the three clients connect.
        int accepted = ServerSocketListener.getSocketid();
        try (Socket a = new Socket("127.0.0.1", port); Socket b = new Socket("127.0.0.1", port);
                Socket c = new Socket("127.0.0.1", port)) {
            // the listener takes the third connection only once the second was handed on
            waitFor(() -> ServerSocketListener.getSocketid() == accepted + 3);
            // Only the first connection got a reader; b went over the limit of one.
            assertTrue(infor().contains("Current connections: 1"));
            // c is not checked because the counter is raised before addSocketReader, so its
            // hand-off may still be running.
            assertClosedByServer(b);
        }
    }

    @Test
    public void missingOrBrokenSettingsAreLoggedAndNothingStarts() throws Exception {
        StringWriter log = new StringWriter();
        // SimpleLayout writes "LEVEL - message", which is the form the checks below search for.
        Logger.getLogger(LogServerActivator.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        // The file does not exist, so no configuration can be read.
        startWith(new File(folder.getRoot(), "missing.cfg"));
        assertTrue(log.toString().contains("ERROR - Log Server: Cannot read config file"));
        // Nothing started, so no LogRepository service was registered.
        assertNull(context.getServiceReference(LogRepository.class.getName()));
        // startWith replaces framework, so the first one is stopped here; @After only stops the
        // last.
        framework.stop();
        framework.waitForStop(10000);

        File broken = folder.newFile("broken.cfg");
        try (FileWriter writer = new FileWriter(broken)) {
            // maxConnection is not a number, so the config file is read but the start fails.
            writer.write("port=4560\nmaxConnection=many\n");
        }
        startWith(broken);
        assertTrue(log.toString().contains("ERROR - Log Server cannot start because of error"));
        assertNull(context.getServiceReference(LogRepository.class.getName()));
    }

    @Test
    public void queueLimitsAndOneEntryACall() {
        TempLogRepository repository = TempLogRepository.getInstance();
        // Allows exactly one new queue whatever earlier tests left in the shared repository.
        repository.setMaxQueue(repository.getCurentQueues() + 1);
        repository.setQueueMaxSize(2);
        repository.store(new Log("rule.app", "1"));
        repository.store(new Log("rule.app", "2"));
        // Queue size is 2: after 1 and 2 the queue is [1, 2], and storing 3 drops the oldest,
        // giving [2, 3].
        repository.store(new Log("rule.app", "3"));
        // No room for a second new queue, so this entry is dropped and rule.other never gets a
        // queue.
        repository.store(new Log("rule.other", "no room for a new queue"));

        // The first call returns [2], the next [3] and the third an empty list.
        assertEquals("rule.app: 2", repository.getLog("rule.app").get(0).toString());
        assertEquals(1, repository.getLog("rule.app").size());
        assertTrue(repository.getLog("rule.app").isEmpty());
        assertNull(repository.getLog("rule.other"));
    }

    private File settings(int maxConnection) throws Exception {
        // Port 0 lets the system choose a free port, which is then released for the server to
        // bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // newFile fails if the name already exists, so settings can be called once per test.
        File cfg = folder.newFile("logserver.cfg");
        try (FileWriter writer = new FileWriter(cfg)) {
            writer.write("port=" + port + "\nmaxConnection=" + maxConnection + "\nmaxQueue=10\nqueueMaxSize=10\n");
        }
        return cfg;
    }

    // Felix hands the activator the context of a running framework.
    private void startWith(File cfg) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        // A fresh storage folder gives each framework its own bundle cache.
        config.put("org.osgi.framework.storage", folder.newFolder().getPath());
        // The config path goes in as a framework property, which the activator gets through the
        // bundle context.
        config.put(LogServerActivator.CONFIG_PATH_PARAMETER_NAME, cfg.getPath());
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        context = framework.getBundleContext();
        // A fresh activator for each start, so nothing from an earlier start carries over.
        activator = new LogServerActivator();
        activator.start(context);
    }

    private String infor() throws Exception {
        return (String) mbeans.getAttribute(new ObjectName("MM:plugin=log,name=SocketReaderManager"), "Infor");
    }

    private static Log nextLog(LogRepository repository, String loggerName) throws Exception {
        // A one-element array lets the lambda hand its result back.
        Log[] next = new Log[1];
        waitFor(() -> {
            List<Log> logs = repository.getLog(loggerName);
            // getLog gives null until a first entry for this logger has created its queue.
            if (logs != null && !logs.isEmpty()) {
                next[0] = logs.get(0);
            }
            return next[0] != null;
        });
        return next[0];
    }

    private static void assertClosedByServer(Socket client) throws Exception {
        // Without a timeout a connection the server left open would make read() block forever;
        // with it the test fails with a timeout.
        client.setSoTimeout(5000);
        assertEquals(-1, client.getInputStream().read());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 10 seconds; an exception thrown by the condition ends the
        // wait and fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
