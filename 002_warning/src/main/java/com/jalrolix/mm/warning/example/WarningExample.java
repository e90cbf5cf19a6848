package com.jalrolix.mm.warning.example;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An application that logs through log4j with MmAppender in its log4j.properties.
 *
 * Usage: WarningExample level loggerName text [level loggerName text ...]
 */
public class WarningExample {

    public static void main(String[] args) {
        for (int i = 0; i + 2 < args.length; i += 3) {
            Logger.getLogger(args[i + 1]).log(Level.toLevel(args[i]), args[i + 2]);
        }
    }
}
