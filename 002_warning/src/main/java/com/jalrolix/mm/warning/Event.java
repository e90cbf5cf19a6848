package com.jalrolix.mm.warning;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.log4j.Level;

/**
 * @summary: Đối tượng cơ sở xác định chính bản thân sự kiện log cần cảnh báo sms. Bao gồm 2 nhóm tham số: (i) nhóm tham số
 * để xem đến hay không đến cảnh báo: (1) mức log phải tìm, (2) tên logger phải tìm và (3) nội dung phải tìm; (ii) nhóm tham số về cách thức gửi sms:
 * ( 1) bận từ khung giờ nào, (2) đến khung giờ nào không gửi, (3) tần xuất sms được gửi đến nhiều nhất là, (4) mẫu tin nhắn gửi đi, (5) danh sách số
 * điện thoại sẽ nhận cảnh báo sự kiện này.
 */
public class Event extends StandardMBean implements EventMBean {

    /**
     * Shared across all Event instances: each constructor call takes the next value, so ids start
     * at 0 and also form the JMX object name.
     */
    private static int event_id = 0;
    private int id;
    private Level level;
    private String loggerName;
    private String message;
    private String sms;
    private int interval;
    private int startWarnTime;
    private int endWarnTime;
    /**
     * Guarded by its own monitor in getMsisdns, addMsisdn and removeMsisdn. Duplicates are kept,
     * because addMsisdn does not check for them.
     */
    private LinkedList<String> msisdns = new LinkedList<String>();
    /**
     * Stays null until the first warning is recorded; checkInterval treats null as "never sent"
     * and allows sending.
     */
    private Calendar lastTime = null;

    /**
     * Create object, increase event_id by 1.
     */
    public Event() throws NotCompliantMBeanException {
        // Only the methods declared in EventMBean are exposed over JMX; the other public methods
        // are not.
        super(EventMBean.class);
        try {
            // The id must be assigned before registration, because the object name is built from
            // getId().
            id = event_id++;
            // Any registration error, such as the name already being in use, is ignored. The Event
            // still works but may not appear in JMX.
            ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName("MMLib:type=SmsWarningList,name=Event." + this.getId()));
        } catch (Exception ex) {
        }
    }

    /**
     * Thu hoi bien quan ly su kien nay khoi he thong quan tri MBean
     */
    public void unRegisterMBean() {
        try {
            // This name must match the one built in the constructor. Errors, such as the name not
            // being registered, are ignored.
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName("MMLib:type=SmsWarningList,name=Event." + this.getId()));
        } catch (Exception ex) {
        }
    }

    /**
     * Kiem tra so lan gui sms voi su kien cung loai khong qua tan suat cho phep.
     *
     * @return : true neu cho phep gui su kien hien tai den so dien thoai dich.
     */
    public boolean checkInterval() {
        if (lastTime == null) {
            return true;
        }

        // Example: interval 5 and now 10:07 give a cutoff of 10:02. A lastTime of 10:01 allows
        // sending; 10:03 does not.
        Calendar currDate = Calendar.getInstance();
        currDate.add(Calendar.MINUTE, - this.interval);
        // after() is strict, so a lastTime exactly at the cutoff still blocks sending. With
        // interval 0 the cutoff is now, which allows any earlier lastTime.
        if (currDate.after(lastTime)) {
            return true;
        }

        return false;
    }

    /**
     * Cap nhat thoi gian gui sms canh bao su kien nay gan nhat. Phuc vu cho kiem soat tan suat gui sms cung su kien.
     */
    public void updateLastWarningTime() {
        // Called after sending. It is separate from checkInterval, so the check and this update
        // are not one atomic step.
        this.lastTime = Calendar.getInstance();
    }

    /**
     * @summary @return: mẫu tin trong sms
     */
    public String getSms() {
        return sms;
    }

    /**
     * @param sms: mẫu tin nhắn gửi nhắn cảnh báo sự kiện
     */
    public void setSms(String sms) {
        this.sms = sms;
    }

    /**
     * @return: Thời gian kết thúc gửi (0-23)
     */
    public int getEndWarnTime() {
        return endWarnTime;
    }

    /**
     * @param endWarnTime : Thời gian kết thúc gửi (0-23)
     */
    public void setEndWarnTime(int endWarnTime) {
        this.endWarnTime = endWarnTime;
    }

    /**
     * @return: khoảng thời gian tối thiểu giữa hai lần gửi cảnh báo sự kiện này, tính theo đơn vị phút
     */
    public int getInterval() {
        return interval;
    }

    /**
     * @param interval : khoảng thời gian tối thiểu giữa hai lần gửi cảnh báo sự kiện này, tính theo đơn vị phút
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * @return: cấp độ phải nhỏ hơn hoặc bằng level của log event thì mới gửi sms.
     */
    public Level getLevel() {
        return level;
    }

    /**
     * @param level : cấp độ phải nhỏ hơn hoặc bằng level của log event thì mới gửi sms.
     */
    public void setLevel(String level) {
        // Takes a level name and converts it with log4j. An unrecognised name falls back to
        // log4j's default (DEBUG), so after this call the level is not null.
        this.level = Level.toLevel(level);
    }

    /**
     * @return: LoggerName cần tìm kiếm sự kiện lỗi, nếu bằng rỗng là tìm kiếm cả trong các file khác.
     */
    public String getLoggerName() {
        return loggerName;
    }

    /***
     * @param loggerName : LoggerName cần tìm kiếm sự kiện lỗi, nếu bằng rỗng là tìm kiếm cả trong các file khác.
     */
    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    /**
     * @return: từ khóa cần tìm trong chuỗi message của sự kiện log, cho phép như null
     */
    public String getMessage() {
        return message;
    }

    /***
     * @param message : từ khóa cần tìm trong chuỗi message của sự kiện log
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return: danh sách các số điện thoại cần cảnh báo
     */
    public String[] getMsisdns() {
        String[] s = null;
        // The copy is made under the lock so callers can iterate the array without holding it. The
        // array reflects the list at one moment.
        synchronized (msisdns) {
            s = new String[this.msisdns.size()];
            for (int i = 0; i < msisdns.size(); i++) {
                s[i] = msisdns.get(i);
            }
        }
        return s;
    }

    /**
     * @param msisdn: thêm 1 sdt nhận cảnh báo sự kiện này vào hệ thống
     */
    public void addMsisdn(String msisdn) {
        synchronized (msisdns) {
            msisdns.add(msisdn);
        }
    }

    /**
     * @param msisdn: xóa 1 sdt nhận cảnh báo sự kiện này khỏi hệ thống
     */
    public void removeMsisdn(String msisdn) {
        synchronized (msisdns) {
            msisdns.remove(msisdn);
        }
    }

    /**
     * @return: bắt đầu gửi cảnh báo nếu thời gian ở mức này của ngày (0-23)
     */
    public int getStartWarnTime() {
        return startWarnTime;
    }

    /**
     * @param startWarnTime: bắt đầu gửi cảnh báo nếu thời gian ở mức này của ngày (0-23)
     */
    public void setStartWarnTime(int startWarnTime) {
        this.startWarnTime = startWarnTime;
    }

    /**
     * @param indent : số khoảng trống tab để formart view đẹp
     * @return Chuỗi text miêu tả thong tin chi tiết chung về sự kiện log này.
     */
    public String toString(String indent) {
        // Uses the element names that EventConfig.load reads (loggername, contain, msisdn, ...).
        // Null fields print as the text "null".
        StringBuilder sb = new StringBuilder("\n" + indent + "<logevent>\n");
        sb.append(indent + "   <id>" + this.getId() + "</id>\n");
        // The level is null only if setLevel was never called.
        sb.append(indent +"   <level>" + (this.getLevel() !=null?this.getLevel().toString():"null") + "</level>\n");
        sb.append(indent +"   <loggername>" + this.getLoggerName() + "</loggername>\n");
        sb.append(indent +"   <contain>" + this.getMessage() + "</contain>\n");
        sb.append(indent +"   <startWarnTime>" + this.getStartWarnTime() + "</startWarnTime>\n");
        sb.append(indent +"   <endWarnTime>" + this.getEndWarnTime() + "</endWarnTime>\n");
        sb.append(indent +"   <interval>" + this.getInterval() + "</interval>\n");
        sb.append(indent +"   <sms>" + this.getSms() + "</sms>\n");
        for (String msisdn : this.getMsisdns()) {
            sb.append(indent +"   <msisdn>" + msisdn + "</msisdn>\n");
        }
        sb.append(indent +"</logevent>\n");
        return sb.toString();
    }

    public int getId() {
        return id;
    }

    /**
     * The JMX form of the level, so clients need no log4j classes.
     */
    public String getLevelString() {
        return this.getLevel().toString();
    }

    @Override
    public String toString() {
        return this.toString("");
    }

    @Override
    protected String getDescription(MBeanInfo info) {
        return "Thể hiện một sự kiện tổng hợp các điều kiện và cấu hình lọc, gửi tin nhắn cảnh báo";
    }

    @Override
    protected String getDescription(MBeanOperationInfo info) {
        // Parameter type names are collected so that only the one-String-parameter form of each
        // operation gets a description.
        MBeanParameterInfo[] params = info.getSignature();
        String[] signature = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            signature[i] = params[i].getType();
        }
        String[] methodSignature = new String[]{String.class.getName()};

        if (info.getName().equals("removeMsisdn") && Arrays.equals(signature, methodSignature)) {
            return "Xóa một số điện thoại khỏi danh sách nhận cảnh báo sự kiện này (ví dụ 849000000)";
        }

        if (info.getName().equals("addMsisdn") && Arrays.equals(signature, methodSignature)) {
            return "Thêm một số điện thoại nhận cảnh báo sự kiện này (ví dụ 849000000)";
        }
        // Matched by name alone, whatever the signature.
        if (info.getName().equals("toString")) {
            return "Nội dung của sự kiện và các cấu hình của cảnh báo sms này";
        }
        // null means no description for any other operation.
        return null;
    }

    @Override
    protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
        if (op.getName().equals("addMsisdn")) {
            switch (sequence) {
                case 0:
                    return "Số điện thoại cần nhận sự kiện cảnh báo bằng sms";
            }
        }

        if (op.getName().equals("removeMsisdn")) {
            switch (sequence) {
                case 0:
                    return "Số điện thoại ngừng nhận sự kiện cảnh báo bằng sms";
            }
        }

        return null;
    }

    @Override
    protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
        if (op.getName().equals("addMsisdn")) {
            switch (sequence) {
                case 0:
                    return "msisdn";
            }
        }

        if (op.getName().equals("removeMsisdn")) {
            switch (sequence) {
                case 0:
                    return "msisdn";
            }
        }

        return null;
    }
}
