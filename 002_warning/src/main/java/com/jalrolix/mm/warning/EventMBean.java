/*
 * JMX view of one Event, registered as MMLib:type=SmsWarningList,name=Event. plus its id, through
 * which an operator reads and changes a warning's filter, hour window, interval, template and
 * phone list while running.
 */
package com.jalrolix.mm.warning;

public interface EventMBean {

    public String getSms();

    public void setSms(String sms);

    public int getEndWarnTime();

    public void setEndWarnTime(int endWarnTime);

    public int getInterval();

    public void setInterval(int interval);

    public String getLevelString();
    
    public void setLevel(String level);

    public String getLoggerName();

    public void setLoggerName(String loggerName);

    public String getMessage();

    public void setMessage(String message);

    public String[] getMsisdns();

    public void addMsisdn(String msisdn);
    
    public void removeMsisdn(String msisdn);

    public int getStartWarnTime();

    public void setStartWarnTime(int startWarnTime);

    public String toString();

    /**
     * The id is the counter value taken in the Event constructor and is also the suffix of its
     * MBean name.
     */
    public int getId();
    
}
