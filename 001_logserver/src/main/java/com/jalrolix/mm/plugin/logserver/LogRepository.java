/*
 * Gives readers the log entries buffered for one application id.
 */
package com.jalrolix.mm.plugin.logserver;

import com.jalrolix.mm.logagent.Log;

import java.util.ArrayList;

public interface LogRepository { 
    public ArrayList<Log> getLog(String applicationID);
}
