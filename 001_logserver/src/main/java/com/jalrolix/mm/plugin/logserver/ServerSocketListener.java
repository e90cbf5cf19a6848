/*
 * Accepts TCP connections on a worker thread. Each pass of process() blocks in accept(), counts
 * the connection in a static counter and hands the socket to the SocketReaderManager singleton.
 * stop() first ends the loop and then closes the server socket, which frees the port and makes a
 * blocked accept() return with an exception.
 */
package com.jalrolix.mm.plugin.logserver;

import com.jalrolix.mmserver.base.ProcessThreadMX;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts the clients' connections and hands each one to the SocketReaderManager.
 */
public class ServerSocketListener extends ProcessThreadMX {

    private static int socketid = 0;
    private ServerSocket serverSocket;

    public ServerSocketListener(int port) throws IOException {
        super("ServerSocketListener");
        serverSocket = new ServerSocket(port);
        logger.info("Log Server listening on port " + port);
    }

    // The number of the last accepted connection.
    public static int getSocketid() {
        return socketid;
    }

    @Override
    protected void process() {
        try {
            Socket socket = serverSocket.accept();
            socketid++;
            SocketReaderManager.getInstance().addSocketReader(socket);
        } catch (IOException ex) {
            // Closing the socket in stop() makes a waiting accept() throw, so that exception is
            // expected and is not logged.
            if (!serverSocket.isClosed()) {
                logger.error("Error when accept connection ", ex);
            }
        }
    }

    @Override
    public void stop() {
        super.stop();
        try {
            serverSocket.close();
        } catch (IOException ex) {
            logger.error("Error when close server socket ", ex);
        }
    }
}
