package sendmt;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Stand-in for the client of the outside SMS web service: it posts each message as an HTML form
 * to the gateway at url (SmsGatewayServer here) and returns the number that the gateway answers,
 * 0 when the message was taken.
 */
public class MtStub {

    public static final int GATEWAY_UNREACHABLE = -1;
    private String url;
    private String username;
    private String password;

    // The namespace belongs to the real service's SOAP messages; a form post has no use for it.
    public MtStub(String url, String namespace, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public int send(String requestId, String service, String shortcode, String msisdn,
            String contentType, String base64Content, String messageCount) {
        try {
            String form = "username=" + encode(username) + "&password=" + encode(password)
                    + "&requestId=" + encode(requestId) + "&service=" + encode(service)
                    + "&shortcode=" + encode(shortcode) + "&msisdn=" + encode(msisdn)
                    + "&contentType=" + encode(contentType) + "&content=" + encode(base64Content)
                    + "&messageCount=" + encode(messageCount);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            try (InputStream in = connection.getInputStream(); Scanner answer = new Scanner(in, "UTF-8")) {
                return Integer.parseInt(answer.next().trim());
            }
        } catch (Exception ex) {
            return GATEWAY_UNREACHABLE;
        }
    }

    private static String encode(String value) throws java.io.UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
}
