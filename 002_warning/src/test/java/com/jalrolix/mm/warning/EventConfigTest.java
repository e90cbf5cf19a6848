/*
 * Tests the EventConfig singleton against the shipped etc/MmWarning.xml, both directly and through
 * its MBeans: MMLib:name=SmsWarning for the whole configuration and
 * MMLib:type=SmsWarningList,name=Event.<id> for each event. The singleton is shared by every test,
 * so each one sets the file path and reloads before it checks anything.
 */
package com.jalrolix.mm.warning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
    private final EventConfig config = EventConfig.getInstance();

    @Test
    public void loadsTheShippedConfiguration() throws Exception {
        // the tests run in target/, beside etc/, as an application does
        config.setFilepath("../etc/MmWarning.xml");
        config.reload();

        assertEquals("http://127.0.0.1:8085/sendmt", config.getSmsGateWay().getUrl());
        assertEquals("MMWARNING", config.getSmsGateWay().getService());
        // The shipped file holds two events; the first is ERROR on com.acme.billing, matching
        // "Database", up to hour 23, every 5, for two numbers.
        assertEquals(2, config.getEvents().size());
        Event event = config.getEvents().get(0);
        assertEquals(Level.ERROR, event.getLevel());
        assertEquals("com.acme.billing", event.getLoggerName());
        assertEquals("Database", event.getMessage());
        assertEquals(23, event.getEndWarnTime());
        assertEquals(5, event.getInterval());
        assertArrayEquals(new String[]{"84900000001", "84900000002"}, event.getMsisdns());
        // Loading registers one MBean per event, named by the event's id.
        assertTrue(mbeans.isRegistered(new ObjectName("MMLib:type=SmsWarningList,name=Event." + event.getId())));
    }

    @Test
    public void addRemoveSaveAndReloadOverJmx() throws Exception {
        File file = folder.newFile("MmWarning.xml");
        // A copy in a temporary folder, so save does not write over the shipped file.
        Files.copy(new File("../etc/MmWarning.xml").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        config.setFilepath(file.getPath());
        ObjectName name = new ObjectName("MMLib:name=SmsWarning");
        mbeans.invoke(name, "reload", null, null);
        // The ids are read after the reload, from the events it loaded.
        int kept = config.getEvents().get(0).getId();
        int removed = config.getEvents().get(1).getId();

        // The signature strings pick the add(int, String) operation.
        mbeans.invoke(name, "add", new Object[]{kept, "84911111111"}, new String[]{"int", String.class.getName()});
        mbeans.invoke(name, "remove", new Object[]{removed}, new String[]{"int"});
        mbeans.invoke(name, "save", null, null);
        // Saving and then reloading proves that the add and the remove were written to the file
        // and read back.
        mbeans.invoke(name, "reload", null, null);

        String saved = (String) mbeans.invoke(name, "toString", null, null);
        assertEquals(1, config.getEvents().size());
        assertArrayEquals(new String[]{"84900000001", "84900000002", "84911111111"}, config.getEvents().get(0).getMsisdns());
        // The dump writes the gateway password out as it stands, from SmsGateway.toString.
        assertTrue(saved.contains("<password>secret</password>"));
        assertFalse(saved.contains("Fatal error"));
    }

    @Test
    public void manageOneEventOverJmx() throws Exception {
        config.setFilepath("../etc/MmWarning.xml");
        config.reload();
        Event event = config.getEvents().get(0);
        ObjectName name = new ObjectName("MMLib:type=SmsWarningList,name=Event." + event.getId());

        // Interval is passed as an Integer and Level as a String, and the level is read back as
        // LevelString.
        mbeans.setAttribute(name, new Attribute("Interval", 9));
        mbeans.setAttribute(name, new Attribute("Level", "WARN"));
        mbeans.invoke(name, "addMsisdn", new Object[]{"84922222222"}, new String[]{String.class.getName()});
        mbeans.invoke(name, "removeMsisdn", new Object[]{"84900000001"}, new String[]{String.class.getName()});

        assertEquals("WARN", mbeans.getAttribute(name, "LevelString"));
        // Removing the first number keeps the others in order and adds the new one at the end.
        assertArrayEquals(new String[]{"84900000002", "84922222222"}, (String[]) mbeans.getAttribute(name, "Msisdns"));
        assertTrue(((String) mbeans.invoke(name, "toString", null, null)).contains("<interval>9</interval>"));
    }
}
