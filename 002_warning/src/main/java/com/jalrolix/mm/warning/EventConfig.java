package com.jalrolix.mm.warning;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.util.LinkedList;

import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.commons.digester.Digester;
import org.xml.sax.SAXException;

/**
 * @summary: danh sách các sự kiện cảnh báo log
 * Đối tượng cấu hình đọc ghi sự kiện và gateway tới sms cho MM lib user.
 */
public class EventConfig extends StandardMBean implements EventConfigMBean {

    //<editor-fold defaultstate="collapsed" desc="Instance">
    private static EventConfig instance;

    /**
     * Lazy singleton. The first call creates the instance, registers it and loads a path relative
     * to the working directory. A load error is only printed, and the instance is returned with
     * whatever events were added before the error.
     */
    public static EventConfig getInstance() {
        try {
            if (instance == null) {
                instance = new EventConfig();
                instance.setFilepath("../etc/MmWarning.xml");
                try {
                    instance.load(instance.getFilepath());
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            }

            return instance;

        } catch (NotCompliantMBeanException e) {
            // Only the constructor's NotCompliantMBeanException reaches here.
            throw new RuntimeException("critical error when init EventConfig!");
        }
    }

    private EventConfig() throws NotCompliantMBeanException {
        super(EventConfigMBean.class);
        try {
            // Fixed object name; a registration error is ignored.
            ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName("MMLib:name=SmsWarning"));
        } catch (Exception ex) {
        }
    }
    //</editor-fold>

    private LinkedList<Event> events = new LinkedList<Event>();
    /**
     * The same gateway object lives across reloads. Fields whose element is absent from a reloaded
     * file keep their previous values.
     */
    private SmsGateway smsGateWay = new SmsGateway();
    private String filepath;

    /**
     * Load MmWarning.xml
     *
     * @param filePath : địa chỉ file xml
     * @throws java.io.IOException
     * @throws org.xml.sax.SAXException
     */
    public void load(String filePath) throws IOException, SAXException {
        // Stored before parsing, so reload() reuses this path even if the parse fails.
        this.filepath = filePath;

        try {
            Digester digester = new Digester();
            digester.setValidating(false);
            // do not resolve external entities from the configuration file
            try {
                digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
                digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // parser does not support these features: keep its defaults
            }
            // This object stays at the bottom of the stack, so the smsgw rules call the setters
            // below on it.
            digester.push(this);

            digester.addCallMethod("root/smsgw/url", "setUrl", 0);
            digester.addCallMethod("root/smsgw/username", "setUsername", 0);
            digester.addCallMethod("root/smsgw/password", "setPassword", 0);
            digester.addCallMethod("root/smsgw/shortcode", "setShortcode", 0);
            digester.addCallMethod("root/smsgw/service", "setService", 0);

            // Each logevent element builds a new Event, which registers its own MBean and takes a
            // new id. Attributes of the element map to properties of the same name.
            digester.addObjectCreate("root/logevent", Event.class);
            digester.addSetProperties("root/logevent");
            // A call rule with the element text, not a bean property setter, because setLevel
            // takes a String while getLevel returns a Level.
            digester.addCallMethod("root/logevent/level", "setLevel", 0);
            digester.addBeanPropertySetter("root/logevent/loggername", "loggerName");
            digester.addBeanPropertySetter("root/logevent/contain", "message");
            // The text is converted to int for these three properties.
            digester.addBeanPropertySetter("root/logevent/startWarnTime", "startWarnTime");
            digester.addBeanPropertySetter("root/logevent/endWarnTime", "endWarnTime");
            digester.addBeanPropertySetter("root/logevent/interval", "interval");
            digester.addBeanPropertySetter("root/logevent/sms", "sms");
            // One call per msisdn element; repeated elements add repeated numbers.
            digester.addCallMethod("root/logevent/msisdn", "addMsisdn", 0);
            // Runs at the end of the logevent element, so only events whose element was fully read
            // are added.
            digester.addSetNext("root/logevent", "addEvent");

            File inputFile = new File(filePath);
            digester.parse(inputFile);

        } catch (IOException e) {
            throw e;
        } catch (SAXException e) {
            throw e;
        }
    }

    /**
     * @param url : set url for Message
     */
    public void setUrl(String url) {
        smsGateWay.setUrl(url);
    }

    /**
     * @param username : set username for Message
     */
    public void setUsername(String username) {
        smsGateWay.setUsername(username);
    }

    /**
     * @param password : set password for Message
     */
    public void setPassword(String password) {
        smsGateWay.setPassword(password);
    }

    /**
     * @param shortcode : set shortcode for Message
     */
    public void setShortcode(String shortcode) {
        smsGateWay.setShortcode(shortcode);
    }

    /**
     * @param service : set service for Message
     */
    public void setService(String service) {
        smsGateWay.setService(service);
    }

    /**
     * @param eventid
     * @param msisdn thêm số điện thoại nhắn cảnh báo của sự kiện
     */
    @Override
    public void add(int eventid, String msisdn) {
        synchronized (events) {
            for (Event event : events) {
                if (event.getId() == eventid) {
                    event.addMsisdn(msisdn);
                    break;
                }
            }
        }
    }

    @Override
    public void reload() throws IOException, SAXException {
        // Cleared events give up their JMX registration, as in remove(). Until load finishes the
        // list is empty, so no warnings match.
        synchronized (events) {
            for (Event event : events) {
                event.unRegisterMBean();
            }
            events.clear();
        }
        this.load(this.filepath);
    }

    //<editor-fold defaultstate="collapsed" desc="Getter/Setter">
    /**
     * @return đường dẫn file MmWarning.xml
     */
    public String getFilepath() {
        return filepath;
    }

    /**
     * @param filepath đường dẫn file MmWarning.xml
     */
    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    @Override
    public void remove(int eventid) {
        // Only the first event with the id is removed; an unknown id does nothing.
        synchronized (events) {
            Event _event = null;
            for (Event event : events) {
                if (event.getId() == eventid) {
                    _event = event;
                    break;
                }
            }

            if (_event != null) {
                events.remove(_event);
                _event.unRegisterMBean();
                _event = null;
            }
        }
    }

    @Override
    public void save() {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(this.filepath), "UTF-8")) {
            writer.write(this.toString());
        } catch (IOException e) {
            throw new RuntimeException("Cannot save " + this.filepath, e);
        }
    }

    /**
     * @return danh sách sự kiện log
     */
    public synchronized LinkedList<Event> getEvents() {
        // Returns a copy, taken under the lock that addEvent, remove and reload hold on the list,
        // so callers can iterate it while the list changes.
        synchronized (events) {
            return new LinkedList<Event>(events);
        }
    }

    /**
     * @param event : sự kiện log cần gửi canh bao sms
     */
    public void addEvent(Event event) {
        synchronized (events) {
            events.add(event);
        }
    }

    /**
     * @return Smsgateway để gửi cảnh báo sự kiện log
     */
    public SmsGateway getSmsGateWay() {
        return smsGateWay;
    }
    //</editor-fold>

    /**
     * @return chuỗi xml để ghi xuống file cấu hình MM Warning.
     */
    public String toString(String indent) {
        // Writes the gateway section first, then each event, nested one level deeper.
        StringBuilder sb = new StringBuilder("\n" + indent + "<root>\n");
        sb.append(smsGateWay.toString(indent + "   "));

        for (Event event : this.getEvents()) {
            sb.append(event.toString(indent + "   "));
        }
        sb.append("\n" + indent + "</root>");
        return sb.toString();
    }

    @Override
    public String toString() {
        return toString("");
    }
}
