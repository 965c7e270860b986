/*
 * These tests check Lantern's Java binding against one shared Start, run once in @BeforeClass in
 * its own directory under target/config. The fake method builds reflective proxies for the
 * binding's callback interfaces. Each void call is recorded with its arguments, and every other
 * call returns an entry from an answers map. The tests then use the static result's SOCKS5 and
 * HTTP addresses, the shared directory and the recorded callbacks, so they depend on that single
 * start having succeeded.
 */
package go.lantern;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import org.junit.*;

public class LanternTest {
    /**
     * The nanoTime suffix gives each run a directory that no earlier run has used.
     */
    static String dir = "target/config/" + System.nanoTime();
    static List<String> callbacks = new ArrayList<>();
    static Lantern.StartResult result;

    @BeforeClass public static void start() throws Exception {
        // This turns off connection reuse, so each throughProxies call opens a new connection
        // through the SOCKS proxy instead of using a pooled one.
        System.setProperty("http.keepAlive", "false");
        result = Lantern.Start(dir, 0, fake(Lantern.UserConfig.class, callbacks, Map.of()));
    }

    /** Records calls to void methods and answers the others. */
    static <T> T fake(Class<T> type, List<String> calls, Map<String, Object> answers) {
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            // The id is stored under UserId, so a later UserId() call returns what the library
            // just set.
            if (m.getName().equals("SetUserId")) answers.put("UserId", a[0]);
            // For a call with no arguments a is null, so this records plain "AfterStart" but
            // "ConfigUpdate[true]" when there is an argument.
            if (m.getReturnType() == void.class) calls.add(m.getName() + (a == null ? "" : Arrays.asList(a)));
            // A method with no entry in the map gets null.
            return answers.get(m.getName());
        }));
    }

    /** Asks the SOCKS5 proxy for the HTTP proxy's own address, which answers 500. */
    static int throughProxies() throws Exception {
        var socks = new InetSocketAddress("127.0.0.1", Integer.parseInt(result.getSOCKS5Addr().split(":")[1]));
        var url = new URL("http://" + result.getHTTPAddr());
        return ((HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.SOCKS, socks))).getResponseCode();
    }

    @Test public void startAndProtectConnections() throws Exception {
        // Start must have delivered exactly these two callbacks, in this order.
        assertEquals("[ConfigUpdate[true], AfterStart]", callbacks.toString());
        var fds = new Vector<Long>();
        Lantern.ProtectConnections("tun0", fds::add);
        assertEquals(500, throughProxies());
        Lantern.RemoveOverrides();
        assertEquals(500, throughProxies());
        // Across both proxied requests, exactly one descriptor was handed to the protect callback.
        assertEquals(1, fds.size());
        // A second Start on the same directory returns a result equal to the first.
        assertEquals(result, Lantern.Start(dir, 0, null));
        // lantern.log is a file, so a config directory beneath it cannot be created and Start must
        // throw.
        assertThrows(Exception.class, () -> Lantern.Start(dir + "/lantern.log/config", 0, null));
    }

    @Test public void proRequestsAndLoggingMetadata() throws Exception {
        var calls = new ArrayList<String>();
        // The map is mutable so that SetUserId can replace the initial UserId of 0.
        var answers = new HashMap<String, Object>(Map.of("UserId", 0L, "DeviceId", "phone", "DeviceName", "Phone"));
        Lantern.Session session = fake(Lantern.Session.class, calls, answers);
        Lantern.AddLoggingMetadata("test", "pro");
        assertTrue(Lantern.ProRequest(true, "/user-create", session));
        // The \1 backreference requires UserData to carry the same numeric id that was passed to
        // SetUserId.
        assertTrue(String.join(" ", calls).matches(
                "SetUserId\\[(\\d+)] SetToken\\[\\w+] UserData\\[, \\1, , free] AddDevice\\[phone, Phone]"));
        // Metadata added with AddLoggingMetadata must show up as "test=pro " in the log file
        // inside dir.
        assertTrue(Files.readString(Path.of(dir, "lantern.log")).contains("test=pro "));
        calls.clear();
        answers.put("StripeToken", "tok_visa");
        assertFalse(Lantern.ProRequest(true, "/purchase", session));
        assertTrue(Lantern.RemoveDevice(false, "phone", session));
        assertFalse(Lantern.RemoveDevice(false, "tablet", session));
        // Bracketed arguments are stripped, so only the method names are compared: two SetError
        // calls in total.
        assertEquals("SetError SetError", String.join(" ", calls).replaceAll("\\[.*?]", ""));
    }

    @Test public void updates() throws Exception {
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // The length of 6 matches the bytes of "update".
            x.sendResponseHeaders(200, 6);
            x.getResponseBody().write("update".getBytes());
            x.close();
        });
        server.start();
        var progress = new ArrayList<Long>();
        Lantern.DownloadUpdate("http://127.0.0.1:" + server.getAddress().getPort(), dir + "/update", false, progress::add);
        assertEquals("update", Files.readString(Path.of(dir, "update")));
        // The progress callback fires only once, with 100.
        assertEquals(List.of(100L), progress);
        assertThrows(Exception.class, () -> Lantern.CheckForUpdates(false));
    }
}
