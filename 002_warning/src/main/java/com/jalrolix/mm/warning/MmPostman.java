/*
 * Sends one warning text as SMS to every number in a list, using the gateway settings held by
 * EventConfig. The text is Base64-encoded once, one MtStub is built per call, and each number's
 * result is printed to standard output.
 */
package com.jalrolix.mm.warning;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

import sendmt.MtStub;

public class MmPostman {

    private static MmPostman instance;

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static MmPostman getInstance() {
        if (instance == null) {
            instance = new MmPostman();
        }
        return instance;
    }

    private MmPostman() {
    }

    /**
     * gửi sms cảnh báo
     *
     * @param message : Nội dung sms
     * @param msisdns : Số điện thoại sẽ nhận sms
     */
    public void postWarning(String message, String[] msisdns) {
        String base64Message = getBase64(message);
        SmsGateway smsgw = EventConfig.getInstance().getSmsGateWay();

        // One stub is built per postWarning call and reused for every number in the list.
        MtStub stub = new MtStub(smsgw.getUrl(), "http://smsws.org/", smsgw.getUsername(), smsgw.getPassword());
        int error = 0;
        for (String msisdn : msisdns) {
            // A non-zero return counts as failure, and the gateway settings are then printed with
            // the password masked.
            error = stub.send("0", smsgw.getService(), smsgw.getShortcode(), msisdn, "0", base64Message, "1");
            System.out.println((error != 0) ? " send sms to " + msisdn + " error" : " send sms to " + msisdn + " successful");
            if (error != 0) {
                System.out.println("url:" + smsgw.getUrl() + "\r\n"
                        + "username:" + smsgw.getUsername() + "\r\n"
                        + "password:******" + "\r\n"
                        + "service:" + smsgw.getService() + "\r\n"
                        + "shortcode:" + smsgw.getShortcode());
            }
        }
    }

    public static final int MANUAL_BRAKE_MESSAGE_POSITION = 160;

    public static String getBase64(String value) {
        String result = "";
        try {
            // The text's bytes are taken as ASCII, so characters outside it are replaced before
            // encoding; if the charset is unsupported, the empty string is returned.
            result = new String(Base64.encodeBase64(value.getBytes("ASCII")), "ASCII");
        } catch (UnsupportedEncodingException ex) {
        }
        return result;
    }
}
