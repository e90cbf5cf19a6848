package sendmt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Stand-in for the outside SMS gateway that MtStub posts to. It sends no SMS: it checks the
 * username and password, prints one line for each message and answers 0, or 1 for wrong
 * credentials. Listens on 127.0.0.1 only.
 *
 * Usage: java -cp stubs/target/classes sendmt.SmsGatewayServer port username password
 */
public class SmsGatewayServer {

    public static final int WRONG_CREDENTIALS = 1;

    public static HttpServer start(int port, final String username, final String password) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, receive(readForm(exchange), username, password)));
        server.start();
        return server;
    }

    static int receive(Map<String, String> form, String username, String password) throws java.io.IOException {
        if (!username.equals(form.get("username")) || !password.equals(form.get("password"))) {
            System.out.println("SMS gateway: wrong username or password for " + form.get("msisdn"));
            return WRONG_CREDENTIALS;
        }
        String text = new String(Base64.getDecoder().decode(form.get("content")), "UTF-8");
        System.out.println("SMS gateway: msisdn=" + form.get("msisdn") + " shortcode=" + form.get("shortcode")
                + " service=" + form.get("service") + " text=" + text);
        return 0;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = new HashMap<String, String>();
        try (InputStream in = exchange.getRequestBody(); Scanner body = new Scanner(in, "UTF-8")) {
            String text = body.useDelimiter("\\A").hasNext() ? body.next() : "";
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int code) throws java.io.IOException {
        byte[] body = String.valueOf(code).getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("SMS gateway stand-in listening on 127.0.0.1:" + args[0]);
    }
}
