package com.jalrolix.mmserver.base;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * A worker on a thread of its own: start() runs prepareStart() once, then process() again and
 * again until stop(). The object can be registered in the platform MBean server.
 */
public abstract class ProcessThreadMX implements Runnable, ProcessThreadMXMBean {

    protected Logger logger = Logger.getLogger(getClass());
    private String name;
    private volatile Thread thread;
    private ObjectName objectName;

    public ProcessThreadMX(String name) {
        this.name = name;
    }

    public void start() {
        Thread worker = new Thread(this, name);
        worker.setDaemon(true);
        thread = worker;
        worker.start();
    }

    // The worker ends once its current process() returns; so stop() may be called from it too.
    public void stop() {
        thread = null;
    }

    public void run() {
        prepareStart();
        while (thread == Thread.currentThread()) {
            process();
        }
    }

    protected void prepareStart() {
    }

    protected abstract void process();

    public void registerAgent(String objectName) throws Exception {
        ObjectName name = new ObjectName(objectName);
        ManagementFactory.getPlatformMBeanServer().registerMBean(this, name);
        this.objectName = name;
    }

    public void unregisterAgent() throws Exception {
        if (objectName != null) {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
            objectName = null;
        }
    }

    public String getStatusDesc() {
        return thread != null ? "running" : "stopped";
    }

    public String getInfor() {
        return "Name: " + name + " Status: " + getStatusDesc();
    }
}
