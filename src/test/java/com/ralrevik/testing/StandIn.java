package com.ralrevik.testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * 在独立进程中启动替身后台（stubs/server），每个测试一份新的数据
 */
public final class StandIn {
    /**
     * Holds the one running server; start, stop and the shutdown hook all read it.
     */
    private static Process sProcess;

    /** 启动一份新的后台，返回它的地址（如 http://127.0.0.1:40123） */
    public static synchronized String start() throws Exception {
        stop();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "standin.StandInServer", String.valueOf(port), "stubs/server/seed.json");
        // With stderr merged into stdout, one reader can see the readiness line and the drain
        // thread empties both streams.
        builder.redirectErrorStream(true);
        sProcess = builder.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(sProcess.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.contains("listening on")) {
                break;
            }
        }
        // A null line means the process closed its output before it ever printed the readiness
        // line.
        if (line == null) {
            throw new IllegalStateException("stand-in server did not start");
        }
        // 之后的输出照常读走，以免管道写满
        Thread drain = new Thread(() -> {
            try {
                while (reader.readLine() != null) { }
            } catch (Exception ignored) { }
        });
        drain.setDaemon(true);
        drain.start();
        return "http://127.0.0.1:" + port;
    }

    public static synchronized void stop() throws InterruptedException {
        if (sProcess != null) {
            sProcess.destroy();
            // Waits at most five seconds, and the field is cleared even if the process has not
            // exited by then.
            sProcess.waitFor(5, TimeUnit.SECONDS);
            sProcess = null;
        }
    }

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (sProcess != null) {
                sProcess.destroyForcibly();
            }
        }));
    }

    private StandIn() { }
}
