/*
 * Buffers received log entries in memory, one FIFO queue per logger name, under a shared lock.
 * store appends to the matching queue and drops the oldest entry when the queue is full. getLog
 * takes entries back out one per call, looking up the caller's application id among the same
 * logger-name keys. Queues are never removed from the map, so the queue count only grows until it
 * reaches maxQueue.
 */
package com.jalrolix.mm.plugin.logserver;

import com.jalrolix.mm.logagent.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class TempLogRepository implements LogRepository {

    /**
     * Keyed by Log.getLoggerName(); store and getLog touch it only while holding lock.
     */
    Map<String, Queue<Log>> tempLogs = new HashMap<String, Queue<Log>>();
    public static final int DEFAULT_QUEUE_MAX_SIZE = 100;
    private int queueMaxSize = DEFAULT_QUEUE_MAX_SIZE;
    public static final int DEFAULT_MAX_QUEUE = 300;

    public int getMaxQueue() {
        return maxQueue;
    }

    public void setMaxQueue(int maxQueue) {
        this.maxQueue = maxQueue;
    }
    private int maxQueue = DEFAULT_MAX_QUEUE;
    private static TempLogRepository instance = null;

    private TempLogRepository() {
    }

    public static synchronized TempLogRepository getInstance() {
        if (instance == null) {
            instance = new TempLogRepository();
        }
        return instance;
    }
    private final Object lock = new Object();

    public int getCurentQueues() {
        return tempLogs.size();
    }

    public int getQueueMaxSize() {
        return queueMaxSize;
    }

    public void setQueueMaxSize(int queueMaxSize) {
        this.queueMaxSize = queueMaxSize;
    }

    public void store(Log log) {
        synchronized (lock) {
            Queue<Log> logs = tempLogs.get(log.getLoggerName());
            if (logs == null) {
                // Entries with a new logger name are dropped silently once maxQueue names exist,
                // while known names keep being accepted.
                if (tempLogs.size() >= maxQueue) {
                    return;
                }
                logs = new LinkedList<Log>();
                tempLogs.put(log.getLoggerName(), logs);
            }
            // With queueMaxSize 100 and a full queue, the head is removed before the add, so the
            // size stays at 100.
            if (logs.size() >= queueMaxSize) {
                logs.remove();
            }
            logs.add(log);

        }
    }

    // Returns at most one queued entry per call, or null when no queue exists for the id
    public ArrayList<Log> getLog(String applicationID) {

        synchronized (lock) {
            Queue<Log> logs = tempLogs.get(applicationID);
            if (logs == null) {
                return null;
            }
            ArrayList<Log> returnLog = new ArrayList<Log>();
            // A queue that exists but is empty yields an empty list rather than null.
            if (!logs.isEmpty()) {
                returnLog.add(logs.remove());
            }
            return returnLog;
        }
    }
    
}
