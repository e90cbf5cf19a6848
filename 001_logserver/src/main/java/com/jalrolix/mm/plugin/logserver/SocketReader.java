/*
 * Serves one accepted client connection as its own worker. It wraps the socket in an
 * ObjectInputStream limited to Log and java.lang classes, then reads one object per process call
 * and stores each Log in the shared TempLogRepository singleton. Any read failure closes the
 * stream and socket and stops the reader, and that includes the end of stream when the client
 * disconnects. Stopping also removes the reader from its SocketReaderManager. The manager must be
 * injected before stop can run, and the reader registers itself as an MBean when started.
 */
package com.jalrolix.mm.plugin.logserver;

import com.jalrolix.mm.logagent.Log;
import com.jalrolix.mmserver.base.ProcessThreadMX;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;

public class SocketReader extends ProcessThreadMX {

    /**
     * Set by the manager right after construction; stop dereferences it without a check.
     */
    private SocketReaderManager socketReaderManager;
    private Socket socket;
    private ObjectInputStream objectInputStream;

    @Override
    public void start() {
        super.start();
        try {
            // The MBean name ends with the value of ServerSocketListener.getSocketid(). A
            // registration failure is only logged, and the reader keeps running.
            registerAgent("MM:plugin=Log,name=SocketReader" + ServerSocketListener.getSocketid());
        } catch (Exception ex) {
            logger.error("Can not register Mbean for Socket Reader: " + ex);
        }
    }

    public void setSocketReaderManager(SocketReaderManager socketReaderManager) {
        this.socketReaderManager = socketReaderManager;
    }
    private TempLogRepository tempLogRepository;

    public TempLogRepository getTempLogRepository() {
        return tempLogRepository;
    }

    public void setTempLogRepository(TempLogRepository tempLogRepository) {
        this.tempLogRepository = tempLogRepository;
    }

    public SocketReader(Socket socket) {
        super("SocketReader");
        this.socket = socket;
    }

    /**
     * Builds the stream at most once. Constructing an ObjectInputStream reads the serialization
     * header, so this waits until the client sends it. If that fails, the stream stays null, and
     * process then closes the socket and stops.
     */
    @Override
    protected void prepareStart() {

        try {
            if (objectInputStream == null) {
                logger.info("Trying read log from " + socket.getInetAddress());
                InputStream inputStream = socket.getInputStream();
                logger.info("Creating object input stream ... ");
                objectInputStream = new ObjectInputStream( new BufferedInputStream(inputStream)) {
                    // Only Log and the plain java.lang types are read; any other class is refused
                    // like an unknown one, which ends the connection.
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // \w does not match a dot, so java.lang.String passes while
                        // java.lang.reflect classes and array descriptors such as
                        // [Ljava.lang.String; are refused.
                        if (!desc.getName().equals(Log.class.getName()) && !desc.getName().matches("java\\.lang\\.\\w+")) {
                            throw new ClassNotFoundException("Class refused from a log client: " + desc.getName());
                        }
                        return super.resolveClass(desc);
                    }
                };
                logger.info("Created object input stream ...");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            logger.error("Error when create object input stream from socket " + socket.getInetAddress() + " " + ex);
        }
    }

    @Override
    protected void process() {

        try {
            if (objectInputStream != null) {
                Object received = null;
                try {
                    logger.info("Waiting for log.....");
                    // Blocks until a whole object arrives from the client.
                    received = objectInputStream.readObject();
                    logger.info("Get " + received);

                    // Non-Log objects such as a plain java.lang.String pass the class filter but
                    // are only logged and discarded.
                    if (received instanceof Log) {
                        Log logEntry = (Log) received;
                        TempLogRepository.getInstance().store(logEntry);
                    } else {
                        logger.info("ko phai log");
                    }

                } catch (Throwable ex) {
                    ex.printStackTrace();
                    logger.error("Error when read object from socket ", ex);
                    if (objectInputStream != null) {
                        try {
                            objectInputStream.close();
                        } catch (Exception e) {
                            logger.error("Error when close object input stream ", e);
                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e) {
                            logger.error("Error when close socket ", e);
                        }
                    }
                    // Stopping here ends the connection for good; this reader makes no attempt to
                    // reconnect.
                    stop();

                }

                // Pause only when nothing was read: readObject itself waits for the next entry.
                if (received == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        logger.error(ex);
                    }
                }

            } else {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        logger.error("Error when close socket " + e);
                    }
                }
                stop();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removal comes first, so the manager frees the connection slot even if unregistering the
     * MBean or the base stop throws.
     */
    @Override
    public void stop() {
        socketReaderManager.removeSocketReader(this);
        try {
            unregisterAgent();
            super.stop();
        } catch (Exception ex) {
            logger.error("Error when stop socket reader: " + this + ". ", ex);
        }
    }

    @Override
    public String getInfor() {
    	 StringBuilder sb = new  StringBuilder();
    	 sb.append("Address: ");
    	 sb.append(socket.getInetAddress());
    	 sb.append(" Status: ");
    	 sb.append(getStatusDesc());
         return sb.toString();
    }
}
