/*
 * Starts the stub server as a child JVM at most once per test JVM and gives every Spring test
 * context its address. The address lives in a static field under a class lock, so test classes
 * whose contexts differ still share one server. register fills that field on its first call, then
 * adds the server-addr property on every call; await is the polling helper the tests also use to
 * wait for asynchronous results.
 */
package wang.sunnly.nacos.example;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * Starts stubs/NacosServer.java once per test run, as a subprocess on a free port, and points the
 * library's server-addr at it.
 */
final class NacosStandIn {
    private static String address;

    private NacosStandIn() {
    }

    static synchronized void register(DynamicPropertyRegistry registry) throws Exception {
        if (address == null) {
            int port;
            // Port 0 lets the OS choose a free port, and the socket closes at once so the child
            // can bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            Process server = new ProcessBuilder(java, "stubs/NacosServer.java", String.valueOf(port)).inheritIO().start();
            // Nothing else stops the child, so it is destroyed when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Connecting succeeds only once the child is listening; a context started earlier
            // would reach no server.
            await(() -> {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            address = "127.0.0.1:" + port;
        }
        registry.add("spring.cloud.nacos.config.server-addr", () -> address);
    }

    /** Polls the condition until it holds, failing after 30 seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any sleep, so a condition that already holds returns at
        // once; otherwise it is rechecked every 100 ms.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 30 s");
            }
            Thread.sleep(100);
        }
    }
}
