/*
 * Operations that EventConfig exposes over JMX under MMLib:name=SmsWarning to edit, save and
 * reload the warning list.
 */
package com.jalrolix.mm.warning;

import java.io.IOException;

import org.xml.sax.SAXException;

public interface EventConfigMBean {

    void add(int eventid, String msisdn);

    void remove(int eventid);

    void save();
    
    void reload() throws IOException, SAXException ;

    @Override
    String toString();
}
