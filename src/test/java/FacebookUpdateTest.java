import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.sun.org.apache.xerces.internal.parsers.SAXParser;

// The installer's three starts, and the rules that they rest on, against the update server stand-in.
public class FacebookUpdateTest {
    /**
     * Tar packages that the class setup alters after the server has recorded their size and SHA-1.
     */
    static Path changedHash, changedSize;

    @BeforeClass
    public static void startServer() throws Exception {
        changedHash = TestHosts.pack("hash");
        changedSize = TestHosts.pack("size");
        TestHosts.startServer("com.example.app=2.0:" + TestHosts.pack("example"),
                "com.facebook.peep=1.0:" + TestHosts.pack("peep"),
                "com.example.hash=1.0:" + changedHash, "com.example.size=1.0:" + changedSize);
        // the packages change on disk after the server published their size and hash
        byte[] bytes = Files.readAllBytes(changedHash);
        // Flipping one bit keeps the length but changes the SHA-1, so only the hash check can
        // catch it.
        bytes[0] ^= 1;
        Files.write(changedHash, bytes);
        // Appending a byte changes the length and the hash. The test expects errorcode 4 here, not
        // 5, so the size mismatch must be reported ahead of the hash mismatch.
        Files.write(changedSize, new byte[] { 1 }, StandardOpenOption.APPEND);
    }

    static TestHosts.Result run(Path home, String... args) throws Exception {
        return TestHosts.run(home, Map.of(), args);
    }

    @Test
    public void installsAnAppFromTheConsole() throws Exception {
        Path home = TestHosts.home();
        TestHosts.Result result = run(home, "FacebookUpdate", "com.example.app");
        assertEquals(0, result.exit());
        // tar pads an archive to a 10240-byte record, so a package holding one small file is
        // exactly this size.
        assertTrue(result.output(), result.output().contains("Progress: 10240/10240"));
        assertTrue(Files.exists(home.resolve("example.txt")));
        assertTrue(TestHosts.told("com.example.app", "eventtype=2 eventresult=1 errorcode=0"));
    }

    @Test
    public void updatesOnlyToANewerVersion() throws Exception {
        Path home = TestHosts.home();
        // Current 2.0 equals the offered 2.0, so the server answers noupdate and nothing is
        // extracted.
        assertEquals(0, run(home, "FacebookUpdate", "com.example.app", "2.0").exit());
        assertFalse(Files.exists(home.resolve("example.txt")));
        // 1.10 against 2.0: the first parts 1 and 2 already decide, so the update is offered and
        // installed.
        assertEquals(0, run(home, "FacebookUpdate", "com.example.app", "1.10").exit());
        assertTrue(Files.exists(home.resolve("example.txt")));
        assertTrue(TestHosts.told("com.example.app", "eventtype=3 eventresult=1 errorcode=0"));
    }

    @Test
    public void theWindowInstallsPeepAndFadesOut() throws Exception {
        Path home = TestHosts.home();
        // With no arguments the program takes its window path, which installs peep on its own.
        assertEquals(0, run(home, "FacebookUpdate").exit());
        assertTrue(Files.exists(home.resolve("peep.txt")));
    }

    @Test
    public void refusesAPackageChangedAfterTheServerStarted() throws Exception {
        Path home = TestHosts.home();
        assertEquals(1, run(home, "FacebookUpdate", "com.example.hash").exit());
        assertTrue(TestHosts.told("com.example.hash", "eventtype=1 eventresult=0 errorcode=5"));
        assertEquals(1, run(home, "FacebookUpdate", "com.example.size").exit());
        assertTrue(TestHosts.told("com.example.size", "eventtype=1 eventresult=0 errorcode=4"));
        // A failed check must leave nothing behind in HOME, neither the extracted file nor the
        // download.
        assertEquals(0, home.toFile().list().length);
    }

    @Test
    public void peepChecksTheMacAndSkypeFirst() throws Exception {
        Path home = TestHosts.home();
        // With these environment values, installing peep must fail before anything is downloaded:
        // exit 1 and event 104 with errorcode 1.
        Map<String, String> fileVault = Map.of("MACOS_VERSION", "10.5.8", "FILEVAULT_HOME", "/Users/me");
        assertEquals(1, TestHosts.run(home, fileVault, "FacebookUpdate", "com.facebook.peep").exit());
        assertTrue(TestHosts.told("com.facebook.peep", "eventtype=104 eventresult=0 errorcode=1"));

        Path skype = TestHosts.dir.resolve("SkypeRS");
        // A copy of sleep named SkypeRS gives the program a running process by that name for 60
        // seconds.
        Files.copy(Path.of("/usr/bin/sleep"), skype);
        Process running = new ProcessBuilder(skype.toString(), "60").start();
        try {
            // 0.9 is older than the offered 1.0, so an update exists. Exit 0 with HOME still empty
            // means a running SkypeRS makes the program skip the install without failing.
            assertEquals(0, run(home, "FacebookUpdate", "com.facebook.peep", "0.9").exit());
        } finally {
            // Killed in finally so the process never outlives the test.
            running.destroy();
        }
        assertEquals(0, home.toFile().list().length);
    }

    @Test
    public void anAppTheServerDoesNotOfferFailsTheUpdateCheck() throws Exception {
        // The server answers an appid it does not offer with status error-unknownApplication.
        TestHosts.Result result = run(TestHosts.home(), "FacebookUpdate", "com.example.unknown");
        assertEquals(1, result.exit());
        assertTrue(result.output(), result.output().contains("updatecheck_failed"));
    }

    @Test
    public void comparesVersionsAsNumbers() {
        FacebookUpdate updater = new FacebookUpdate(false, null);
        // 10.10 beats 10.9 because the parts compare as numbers (10 > 9), although the strings
        // compare the other way.
        assertEquals(1, updater.compareVersions("10.10", "10.9"));
        // A missing part counts as 0, so 10.6 and 10.6.0 are equal.
        assertEquals(0, updater.compareVersions("10.6", "10.6.0"));
        assertEquals(-1, updater.compareVersions("10.5.8", "10.6.0"));
    }

    @Test
    public void theResponseReaderTakesOnlyTheRequestedApp() throws Exception {
        // OmahaResponsereader is an inner class, so it needs an enclosing FacebookUpdate. It is
        // told to read only app a.
        FacebookUpdate.OmahaResponsereader reader = new FacebookUpdate(false, null).new OmahaResponsereader("a");
        String xml = "<gupdate><app appid=\"b\"><updatecheck status=\"ok\" codebase=\"http://127.0.0.1/b.tar\""
                + " size=\"1\" hash=\"AAAA\"/></app><app appid=\"a\"/></gupdate>";
        XMLReader parser = new SAXParser();
        parser.setContentHandler(reader);
        parser.parse(new InputSource(new ByteArrayInputStream(xml.getBytes())));
        // App b's ok updatecheck must not count for a, and a has no updatecheck, so the reader
        // must not report success.
        assertFalse(reader.isOK);
    }
}
