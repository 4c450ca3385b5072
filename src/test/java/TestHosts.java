import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

// Test helper: the update server stand-in (stubs/UpdateServer.java) as a process on a free port,
// tar packages for it, and the program's starts as processes with a HOME of their own.
class TestHosts {
    static final Path dir;

    static {
        try {
            dir = Files.createTempDirectory("facebook-update-test");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String url;

    static final List<String> serverLines = Collections.synchronizedList(new ArrayList<>());

    // A tar package that holds the one file <name>.txt.
    static Path pack(String name) throws Exception {
        Path src = Files.createDirectories(dir.resolve(name));
        Files.writeString(src.resolve(name + ".txt"), name);
        Path tar = dir.resolve(name + ".tar");
        new ProcessBuilder("tar", "-cf", tar.toString(), "-C", src.toString(), ".").inheritIO().start().waitFor();
        return tar;
    }

    // Starts the server with offers such as "com.example.app=2.0:" + pack("example").
    static void startServer(String... offers) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of(java(), "stubs/UpdateServer.java", "" + port));
        command.addAll(List.of(offers));
        Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        url = line.substring(line.indexOf("http"));
        Thread reader = new Thread(() -> out.lines().forEach(serverLines::add));
        reader.setDaemon(true);
        reader.start();
    }

    // Whether the server was told the event (such as "eventtype=2 eventresult=1") for the app.
    static boolean told(String appid, String event) throws Exception {
        for (int i = 0; i < 50; i++) {
            synchronized (serverLines) {
                for (String line : serverLines)
                    if (line.contains("appid=" + appid + " ") && line.contains(event))
                        return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    static Path home() throws Exception {
        return Files.createTempDirectory(dir, "home");
    }

    record Result(int exit, String output) {}

    // Runs a main class of the build against the server, in the given HOME.
    static Result run(Path home, Map<String, String> env, String... mainAndArgs) throws Exception {
        List<String> command = new ArrayList<>(List.of(java(), "--limit-modules", "java.se",
                "-Djava.security.manager=allow",
                "--add-exports", "java.xml/com.sun.org.apache.xerces.internal.parsers=ALL-UNNAMED",
                "-Dupdate.server=" + url, "-cp", "target/classes"));
        command.addAll(List.of(mainAndArgs));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("HOME", home.toString());
        builder.environment().putAll(env);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes());
        return new Result(process.waitFor(), output);
    }
}
