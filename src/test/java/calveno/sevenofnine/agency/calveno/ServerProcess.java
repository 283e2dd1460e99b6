/*
 * Starts the test HTTP server once per JVM, as a separate java process running a single source
 * file on a port found by briefly binding port 0. It publishes the server's base URL in the
 * calveno.server system property. Later calls return that property instead of starting another
 * server, and the method is synchronized so concurrent callers share a single process.
 */
package calveno.sevenofnine.agency.calveno;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/**
 * Starts the server stand-in (stubs/server/StubServer.java) on a free loopback port for the
 * JVM's lifetime and points the app at it through the calveno.server property.
 */
public final class ServerProcess {
    private ServerProcess() {
    }

    public static synchronized String start() throws Exception {
        String running = System.getProperty("calveno.server");
        if (running != null) return running;
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File java = new File(System.getProperty("java.home"), "bin/java");
        Process process = new ProcessBuilder(java.getPath(), "stubs/server/StubServer.java", String.valueOf(port))
                .redirectErrorStream(true)
                .redirectOutput(new File("target/stub-server.log"))
                .start();
        // The shutdown hook destroys the child process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        String url = "http://127.0.0.1:" + port;
        // Polls /cities up to 200 times and sleeps 100 ms only after a failed connection, about 20
        // s in all; any response code counts as ready, and if none ever arrives the URL is still
        // published.
        for (int i = 0; i < 200; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url + "/cities").openConnection();
                if (c.getResponseCode() > 0) break;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        System.setProperty("calveno.server", url);
        return url;
    }
}
