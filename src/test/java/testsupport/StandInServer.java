package testsupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Starts the stand-in server (stubs/StubServer.java) once per test JVM, on a copy of stubs/data,
 * and returns that copy so that tests can read what the server stored. Surefire points the app's
 * host names at it through -Djdk.net.hosts.file=stubs/hosts.
 */
public final class StandInServer {

    // Robolectric may load this class more than once (one sandbox per configuration): the
    // started server is remembered in a JVM-wide property.
    private static final String KEY = "standin.data";

    public static synchronized File start() throws IOException {
        String started = System.getProperty(KEY);
        if (started != null) {
            return new File(started);
        }
        Path copy = Files.createTempDirectory("standin");
        Path source = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/StubServer.java", copy.toString())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        StringBuilder seen = new StringBuilder();
        String line;
        while ((line = out.readLine()) != null) {
            seen.append(line).append('\n');
            if (line.startsWith("Stand-in server on")) {
                new Thread(() -> out.lines().forEach(l -> { })).start();
                System.setProperty(KEY, copy.toString());
                return copy.toFile();
            }
        }
        throw new IOException("stand-in server did not start:\n" + seen);
    }
}
