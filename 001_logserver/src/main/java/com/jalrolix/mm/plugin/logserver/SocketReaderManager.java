/*
 * Keeps the set of live SocketReader workers as a lazily created singleton and caps how many may
 * exist at once. New sockets go to addSocketReader, which starts a reader or, once the cap is
 * reached, closes the socket. Readers remove themselves on stop, and stopping the manager stops
 * every reader first. The manager's own process step only sleeps, and getInfor reports connection
 * counts together with the log buffer's queue settings.
 */
package com.jalrolix.mm.plugin.logserver;

import com.jalrolix.mmserver.base.ProcessThreadMX;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public class SocketReaderManager extends ProcessThreadMX {

    /**
     * Milliseconds, so each idle process step sleeps for 100 seconds.
     */
    public static final int SLEEP_TIME = 100000;
    /**
     * Every access goes through a synchronized method of this instance.
     */
    private ArrayList<SocketReader> socketReaders = new ArrayList<SocketReader>();
    private static SocketReaderManager instance;
    public static final int DEFAUTL_MAX_CONNECTION = 100;
    public static final int DEFAULT_MAX_QUEUE = 100;
    private int maxConnection = DEFAUTL_MAX_CONNECTION;

    public int getMaxConnection() {
        return maxConnection;
    }

    public void setMaxConnection(int maxConnection) {
        this.maxConnection = maxConnection;
    }

    public static synchronized SocketReaderManager getInstance() {
        if (instance == null) {
            instance = new SocketReaderManager();
        }

        return instance;
    }

    /**
     * A failed MBean registration is printed, and the manager is still created.
     */
    private SocketReaderManager() {
        super("SocketReaderManager");
        try {
            super.registerAgent("MM:plugin=log,name=SocketReaderManager");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void process() {
        try {
            Thread.sleep(SLEEP_TIME);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public synchronized void stop() {
        try {
            // each reader removes itself from the list while stopping, so iterate over a copy
            for (SocketReader socketReader : new ArrayList<SocketReader>(socketReaders)) {
                socketReader.stop();
            }
            super.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void addSocketReader(Socket socket) {
        // With the default cap of 100 and 100 live readers, the 101st socket is closed at once.
        if (socketReaders.size() < maxConnection) {
            SocketReader socketReader = new SocketReader(socket);
            // The manager is wired in before start so the reader can remove itself whenever it
            // stops.
            socketReader.setSocketReaderManager(this);
            socketReader.start();
            socketReaders.add(socketReader);                    
        } else {
            logger.error("Can not add more connection");
            try {
                socket.close();
            } catch (IOException e) {
                logger.error("Error when close socket ", e);
            }
        }
    }

    public synchronized void removeSocketReader(SocketReader socketReader) {
        if (socketReader != null) {
            // Removing a reader that is not in the list does nothing, so a second stop of the same
            // reader leaves the list unchanged.
            socketReaders.remove(socketReader);
        }
    }

    @Override
    public synchronized String getInfor() {

        // The queue figures come from the TempLogRepository singleton.
        StringBuilder sb = new StringBuilder(super.getInfor());
        sb.append("\n");
        sb.append("Max connections: ");
        sb.append(maxConnection);
        sb.append("\nCurrent connections: ");
        sb.append(socketReaders.size());

        for (SocketReader socketReader : socketReaders) {
            sb.append("\n\t");
            sb.append(socketReader.getInfor());
        }
        sb.append("\nMax queues: ");
        sb.append(TempLogRepository.getInstance().getMaxQueue());

        sb.append("\nCurrent queues: ");
        sb.append(TempLogRepository.getInstance().getCurentQueues());
        
        sb.append("\nQueue max size: ");
        sb.append(TempLogRepository.getInstance().getQueueMaxSize());

        return sb.toString();
    }
}
