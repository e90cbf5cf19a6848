package com.jalrolix.mmserver.base;

/**
 * The JMX view of a ProcessThreadMX.
 */
public interface ProcessThreadMXMBean {

    public String getInfor();

    public String getStatusDesc();
}
