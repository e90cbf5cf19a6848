/*
 * Tests MmAppender against a real SmsGatewayServer on a free port. Each sending test writes a
 * config that points at that server, logs through shop.orders and checks the lines the gateway
 * printed, captured by redirecting System.out. The other tests call needWarning and the Event
 * interval check directly.
 */
package com.jalrolix.mm.warning;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sendmt.SmsGatewayServer;

public class MmAppenderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private HttpServer gateway;
    private final Logger logger = Logger.getLogger("shop.orders");
    private final MmAppender appender = new MmAppender();

    @Before
    public void startGateway() throws Exception {
        // Port 0 picks a free port; the gateway accepts only the user mm with password secret.
        gateway = SmsGatewayServer.start(0, "mm", "secret");
        logger.addAppender(appender);
        // The gateway prints from its own handler threads, so System.out is swapped for the whole
        // JVM; autoflush keeps each line in the buffer at once.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void stopGateway() {
        // Restored first so later output reaches the console again.
        System.setOut(console);
        logger.removeAppender(appender);
        gateway.stop(0);
    }

    @Test
    public void warnsEachNumberOfAMatchingEvent() throws Exception {
        // The right password, so the gateway answers 0 for each number.
        configure("secret");
        logger.error("payment service down");
        // Matches again, but the event's interval of 5 has not passed, so nothing is sent.
        logger.error("payment service down again");
        // Has no "down", so the event does not match.
        logger.error("all fine");

        String out = printed.toString();
        // The text holds the formatted log line followed by the event's sms text; "[main]" holds
        // because the logging happens on the test's main thread.
        assertTrue(out.contains("msisdn=84900000001 shortcode=8085 service=MMWARNING text=ERROR [main] shop.orders payment service down(Orders "));
        assertTrue(out.contains("send sms to 84900000001 successful"));
        assertTrue(out.contains("send sms to 84900000002 successful"));
        assertFalse("sent again within the interval", out.contains("down again"));
        assertFalse(out.contains("all fine"));
    }

    @Test
    public void wrongPasswordIsPrintedMasked() throws Exception {
        // The gateway answers 1 for a wrong password, and the appender prints an error with the
        // password masked.
        configure("not-the-password");
        logger.error("payment service down");

        String out = printed.toString();
        assertTrue(out.contains("send sms to 84900000001 error"));
        assertTrue(out.contains("password:******"));
        assertFalse(out.contains("not-the-password"));
    }

    @Test
    public void matchingRules() throws Exception {
        MmAppender rules = new MmAppender();
        // An event with no level matches only ERROR, and an empty logger name matches any logger.
        Event noLevel = event(null, "", null);
        assertFalse(rules.needWarning(logged(Level.WARN, "disk full"), noLevel));
        assertTrue(rules.needWarning(logged(Level.ERROR, "disk full"), noLevel));

        // A level given matches that level and not a lower one, and the message must contain the
        // keyword.
        Event warn = event("WARN", "shop.orders", "disk");
        assertTrue(rules.needWarning(logged(Level.WARN, "disk full"), warn));
        assertFalse(rules.needWarning(logged(Level.INFO, "disk full"), warn));
        assertFalse(rules.needWarning(logged(Level.WARN, "cpu hot"), warn));
        // The logger name "shop" does not match "shop.orders", so the name is not used as a
        // prefix.
        assertFalse(rules.needWarning(logged(Level.WARN, "disk full"), event("WARN", "shop", null)));

        Event otherHour = event(null, null, null);
        // The start and end hour are both the next hour, so the current hour is outside the
        // window; at hour 23 the window is hour 0.
        otherHour.setStartWarnTime((MmAppender.getCurrentHour() + 1) % 24);
        otherHour.setEndWarnTime(otherHour.getStartWarnTime());
        assertFalse(rules.needWarning(logged(Level.ERROR, "disk full"), otherHour));
    }

    @Test
    public void warnsAgainOnceTheIntervalHasPassed() throws Exception {
        Event event = event(null, null, null);
        // With an interval of 0, any time past the last warning is enough, and 20 ms are waited.
        event.setInterval(0);
        event.updateLastWarningTime();
        Thread.sleep(20);
        assertTrue(event.checkInterval());
    }

    private void configure(String password) throws Exception {
        File file = folder.newFile("MmWarning.xml");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("<root><smsgw><url>http://127.0.0.1:" + gateway.getAddress().getPort() + "/sendmt</url>"
                    + "<username>mm</username><password>" + password + "</password>"
                    + "<shortcode>8085</shortcode><service>MMWARNING</service></smsgw>"
                    + "<logevent><level>ERROR</level><loggername>shop.orders</loggername><contain>down</contain>"
                    + "<startWarnTime>0</startWarnTime><endWarnTime>23</endWarnTime><interval>5</interval>"
                    + "<sms>Orders</sms><msisdn>84900000001</msisdn><msisdn>84900000002</msisdn></logevent></root>");
        }
        // The path alone is not enough; reload reads the new file.
        EventConfig.getInstance().setFilepath(file.getPath());
        EventConfig.getInstance().reload();
    }

    private static Event event(String level, String loggerName, String keyword) throws Exception {
        Event event = new Event();
        if (level != null) {
            event.setLevel(level);
        }
        event.setLoggerName(loggerName);
        event.setMessage(keyword);
        // End hour 23 is the last hour of the day.
        event.setEndWarnTime(23);
        return event;
    }

    private LoggingEvent logged(Level level, String message) {
        // The null throwable gives an event without a stack trace.
        return new LoggingEvent(Logger.class.getName(), logger, level, message, null);
    }
}
