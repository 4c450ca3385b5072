import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

// The applet on its page (stubs/plugin/AppletPage) against the update server stand-in.
public class FacebookUpdateAppletTest {
    /**
     * Script prints the object name, the method and each argument separated by spaces, so every
     * expected page line is this prefix followed by the status the applet reports.
     */
    static final String ARBITER = "VideoChatPlugin.notifyFromApplet keystonebootstrap/";

    @Test
    public void installsTheAppAndTellsThePage() throws Exception {
        TestHosts.startServer("com.facebook.peep=1.0:" + TestHosts.pack("applet"));
        Path home = TestHosts.home();
        // No extra environment; the child JVM runs AppletPage.main, whose SecurityManager permits
        // everything, so the applet counts as trusted.
        TestHosts.Result result = TestHosts.run(home, Map.of(), "AppletPage", "com.facebook.peep");
        String output = result.output();
        assertEquals(output, 0, result.exit());
        assertTrue(output, output.contains(ARBITER + "download_started"));
        assertTrue(output, output.contains(ARBITER + "install_successful"));
        assertTrue(Files.exists(home.resolve("applet.txt")));
        // told polls the server's output lines up to 50 times, 100 ms apart, because a background
        // thread collects them.
        assertTrue(TestHosts.told("com.facebook.peep", "eventtype=11 eventresult=1 errorcode=0"));
    }

    // What the page prints while the applet, on a page of the given appid, starts in this JVM.
    static String start(String appID) {
        PrintStream out = System.out;
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        // Autoflush makes each println from Script land in the buffer at once.
        System.setOut(new PrintStream(page, true));
        try {
            AppletPage.open(appID).start();
        } finally {
            // Restored in finally so a throwing start still leaves System.out as it was for later
            // tests.
            System.setOut(out);
        }
        return page.toString();
    }

    @Test
    public void installsNothingUntrustedOrWithoutAnAppid() {
        // this JVM has no SecurityManager: the applet is not trusted
        String untrusted = start("com.facebook.peep");
        assertTrue(untrusted, untrusted.contains(ARBITER + "fatal_error applet_untrusted"));
        assertFalse(untrusted, untrusted.contains("Starting installation"));

        // With null, getParameter("appid") gives null, as if the page set no appid.
        String noAppid = start(null);
        assertTrue(noAppid, noAppid.contains("Util.log oops, appID parameter was not set"));
        assertFalse(noAppid, noAppid.contains("notifyFromApplet"));
    }
}
