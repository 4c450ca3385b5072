/*
 * Installs or updates an app on macOS against an XML update server. It posts an update check for
 * an app ID and version, and a SAX handler parses the reply into a codebase URL, file name, size
 * and Base64 hash. The package is downloaded into a fresh temp directory while being hashed with
 * SHA-1, its size and hash are checked, and then the system installer runs. Progress events go to
 * the same server throughout, while status goes to JavaScript in applet mode, to a small Swing
 * window in standalone mode, or to standard output. installApplication orders the steps, and
 * checkForUpdate must fill the shared codebase, filename, fileSize and hash fields before
 * downloadAndInstall reads them.
 */
import com.sun.org.apache.xerces.internal.parsers.SAXParser;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import netscape.javascript.JSObject;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import util.Base64;

public class FacebookUpdate {
    private static final String PROD = "https://www.facebook.com/omaha/update.php";
    private static final String RIYER_SB = "http://sandbox1.dev.example/omaha/update.php";
    private static final String PLAYPEN = "http://playpen.dev.example/omaha/update.php";
    private static final String ALEXLI_SB = "http://sandbox2.dev.example/omaha/update.php";

    /**
     * ERROR and SUCCESS are sent as the eventresult attribute of an event element; the ERRCODE_
     * values below go into its errorcode attribute.
     */
    private static int ERROR = 0;

    private static int SUCCESS = 1;

    private static final String PEEP_APPID = "com.facebook.peep";

    /**
     * Event type numbers sent as the eventtype attribute; the download and install phases choose
     * between a plain and an UPDATE_ variant by isUpdate.
     */
    private static int DOWNLOAD_FINISHED = 1;

    private static int INSTALL_COMPLETE = 2;

    private static int UPDATE_COMPLETE = 3;

    private static int DOWNLOAD_STARTED = 5;

    private static int INSTALL_STARTED = 6;

    private static int NEW_APP_INSTALL_STARTED = 9;

    private static int SETUP_STARTED = 10;

    private static int SETUP_FINISHED = 11;

    private static int UPDATE_APP_STARTED = 12;

    private static int UPDATE_DL_STARTED = 13;

    private static int UPDATE_DL_FINISHED = 14;

    private static int UPDATE_INSTALL_STARTED = 15;

    private static int MACOS10_5_FILEVAULT_NOT_SUPP = 104;

    private static int ERRCODE_SUCCESS = 0;

    private static int ERRCODE_FAILED = 1;

    // Download error codes
    private static int ERRCODE_DOWNLOAD_CONN_FAILED = 2;

    private static int ERRCODE_DOWNLOAD_CONN_BAD_STATUS = 3;

    private static int ERRCODE_DOWNLOAD_FILE_SIZE_WRONG = 4;

    private static int ERRCODE_DOWNLOAD_HASH_WRONG = 5;

    // Installation error codes
    private static int ERRCODE_DMG_MOUNT_FAILED = 6;

    private static int ERRCODE_INSTALL_SCRIPT_NOT_PRESENT = 7;

    private static int ERRCODE_EXEC_CMD_FAILED = 8;

    /**
     * Selects the applet paths: arbiter_inform calls into JavaScript only when this is true, and
     * installApplication sends SETUP_STARTED and SETUP_FINISHED only then.
     */
    protected boolean isApplet;

    /**
     * Starts true and is cleared by checkForUpdate when no current version is given; it decides
     * between the update and new-install event codes.
     */
    protected boolean isUpdate = true;

    /**
     * Set by setupStandaloneInstall; when true the report methods use progressBar, progressLabel
     * and mainFrame, so buildUI must have run first.
     */
    protected boolean isStandalone = false;

    private String sep = System.getProperty("file.separator");

    /**
     * Endpoint for both update checks and events; the update.server system property replaces the
     * PROD default.
     */
    private String server = System.getProperty("update.server", PROD);

    // UI bits
    private JFrame mainFrame;

    private JProgressBar progressBar;

    private JLabel progressLabel;

    /**
     * Created only when both images load; it starts 0 pixels wide, and reportInstallSuccess widens
     * it to 16 so the check mark appears at the end.
     */
    private IconComponent checkBox;

    private javax.swing.Timer timer;

    // outputs from manifest processing
    public URL codebase;

    /**
     * Last path segment of codebase, used as the name of the downloaded file inside the temp
     * directory.
     */
    public String filename;

    /**
     * Expected byte count from the manifest; it is compared with the bytes actually read, not with
     * the Content-Length header.
     */
    public long fileSize;

    /**
     * Expected SHA-1 digest, already decoded from Base64 by the reader.
     */
    public byte[] hash;

    // Filled into the constructor
    JSObject arbiter = null;

    /**
     * arbiterJSObject may be null, in which case arbiter_inform only logs.
     */
    public FacebookUpdate(boolean isApplet, JSObject arbiterJSObject) {
        this.isApplet = isApplet;
        this.arbiter = arbiterJSObject;
    }

    // Application logic
    @SuppressWarnings("unchecked")
    private static void debug(String message) {
        System.out.println(message);
    }

    /**
     * Only PEEP_APPID has its own display name; every other ID gets the generic title, which
     * buildUI uses for the frame title and the first row.
     */
    private static String getAppName(String appID) {
        if (appID.equals(PEEP_APPID))
            return "Video Calling";
        return "Facebook Installer";
    }


    // ****************************************************************************
    // Behaviors that are tweaked when running in standalone mode vs.
    // applet.
    // ****************************************************************************

    private void reportException(Exception e) {
        if (isStandalone) {
            // The message dialog is modal, so in standalone mode main reaches System.exit(1) only
            // after the user dismisses it.
            JOptionPane
                    .showMessageDialog(
                            mainFrame,
                            "The Facebook Installer has encountered an error during installation.  Please try again later.",
                            "Facebook Installer", JOptionPane.ERROR_MESSAGE);
        }
        e.printStackTrace();

    }

    private void reportDownloadProgress(long done, long total) {
        if (isStandalone) {
            // Percentage from byte counts, e.g. 8192 of 32768 bytes gives 819200 / 32768 = 25;
            // multiplying before dividing keeps whole percents in integer arithmetic.
            long pct = done * 100 / total;
            if (progressBar != null) {
                progressBar.setValue((int) pct);
            }
        } else if (isApplet) {
            // JavaScript gets progress as one "done,total" string, e.g. "8192,32768".
            arbiter_inform("keystonebootstrap/download_progress", ""+done + ','
                    + total);
        } else {
            debug("Progress: " + String.valueOf(done) + "/" + String.valueOf(total));
        }
    }

    private void reportDownloadComplete() {
        if (isStandalone) {
            // Switches to an indeterminate bar while verification and installation run, because no
            // more byte counts arrive after this point.
            progressLabel.setText("Finishing up...");
            progressBar.setIndeterminate(true);
        }
        debug("Download complete.");
        arbiter_inform("keystonebootstrap/download_complete_verifying", null);
    }

    private void reportInstallSuccess(String appID) {
        if (isStandalone) {
            if (appID.equals(PEEP_APPID)) {
                progressLabel.setText("All done. Enjoy your first call!");
            } else {
                progressLabel.setText("All done.");
            }
            progressBar.setIndeterminate(false);
            if (checkBox != null)
                checkBox.setPreferredSize(new Dimension(16, 12));

            // Fader ticks every 20 ms after a 2 s pause and exits the JVM once the window has
            // faded, which is how a successful standalone run ends.
            timer = new javax.swing.Timer(20, new Fader(mainFrame));
            timer.setInitialDelay(2000);
            timer.start();
        }
        arbiter_inform("keystonebootstrap/install_script_done", null);
        debug("Installer ran OK.");
    }

    public void log(String s) {
        System.out.println(s);
    }

    private String buildTmpDir() throws Exception {
        // Create a tmpdir based on timestamp and a random number; throw exception if it exists.
        String tmpdir;
        // Name is keystone_ followed by epoch seconds and a random 0 to 1000, e.g.
        // keystone_<seconds>_42; mkdir fails if that directory already exists, and the exception
        // stops the install.
        tmpdir = System.getProperty("java.io.tmpdir") + sep + "keystone_"
                + Math.round(System.currentTimeMillis() / 1000) + "_"
                + Math.round(Math.random() * 1000);
        log("Creating tmp dir at " + tmpdir);
        File f = new File(tmpdir);
        if (!f.mkdir())
            throw new Exception("Couldn't create temp dir at " + tmpdir);
        // Deletion at exit works only on an empty directory; downloadAndInstall registers the
        // package file after this, and the JVM deletes registered paths in reverse order, so the
        // file goes first.
        f.deleteOnExit();
        return tmpdir;
    }

    /**
     * Drains one child-process stream on its own thread, logging each line prefixed with type and
     * keeping the lines for getOutput.
     */
    class StreamReader extends Thread {
        InputStream is;

        String type;

        ArrayList lines;

        StreamReader(InputStream is, String type) {
            this.is = is;
            this.type = type;
            this.lines = new ArrayList();
        }

        public ArrayList getOutput() {
            return this.lines;
        }

        public void run() {
            try {
                // run replaces the list made in the constructor, so getOutput returns the full
                // output only after the thread has ended.
                lines = new ArrayList();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                while ((line = br.readLine()) != null) {
                    debug(type + ": " + line);
                    lines.add(line);
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs one external command from an argument list without a shell and captures its stdout
     * lines, stderr lines and exit code; getStdOut, getStdErr and returnCode are filled only after
     * run.
     */
    protected class ExecCommand {
        int returnCode;

        ArrayList stdoutLines;

        ArrayList stderrLines;

        ArrayList command;

        File directory;

        public ExecCommand(ArrayList command) {
            this.command = command;
        }

        /**
         * The whole string becomes the program path as a single argument; it is not split on
         * spaces.
         */
        public ExecCommand(String command) {
            this.command = new ArrayList();
            this.command.add(command);
        }

        public ExecCommand setDirectory(File dir) {
            this.directory = dir;
            return this;
        }

        public int run() {
            returnCode = internal_run();
            return returnCode;
        }

        private int internal_run() {
            String[] command = new String[this.command.size()];
            this.command.toArray(command);
            // cmdStr is built only for the log line; the array itself is what gets executed.
            String cmdStr = "";
            for (int i = 0; i < command.length; i++)
                cmdStr += command[i] + " ";
            debug("Executing command: " + cmdStr);
            try {
                // A null environment inherits this process's environment, and a null directory
                // means the current working directory.
                Process process = Runtime.getRuntime()
                        .exec(command, null, directory);

                // Consume stdout and stderr
                InputStream stdoutStream = process.getInputStream();
                InputStreamReader stdoutStreamReader = new InputStreamReader(
                        stdoutStream);
                BufferedReader stdoutBufferedReader = new BufferedReader(
                        stdoutStreamReader);

                InputStream stderrStream = process.getErrorStream();
                InputStreamReader stderrStreamReader = new InputStreamReader(
                        stderrStream);
                BufferedReader stderrBufferedReader = new BufferedReader(
                        stderrStreamReader);

                stdoutLines = new ArrayList();
                stderrLines = new ArrayList();

                // read stderr beside stdout, so that a full stderr pipe can't block the child
                Thread stderrReader = new Thread() {
                    public void run() {
                        try {
                            String line;
                            while ((line = stderrBufferedReader.readLine()) != null) {
                                stderrLines.add(line);
                                debug(line);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                };
                stderrReader.start();
                String line;
                // stdout is read on this thread until end of stream, which comes when the child
                // closes its output.
                while ((line = stdoutBufferedReader.readLine()) != null) {
                    this.stdoutLines.add(line);
                    debug(line);
                }
                // Joining before waitFor ensures stderrLines is complete by the time callers read
                // it.
                stderrReader.join();

                process.waitFor();
                return process.exitValue();
            } catch (IOException e) {
                e.printStackTrace();
                // -127 marks a launch or read failure and cannot be a normal exit status; callers
                // that treat nonzero as failure handle it the same way.
                return -127;
            } catch (InterruptedException e) {
                return -127;
            }
        }

        ArrayList getStdOut() {
            return this.stdoutLines;
        }

        ArrayList getStdErr() {
            return this.stderrLines;
        }
    }

    /**
     * Wraps hdiutil to attach a disk image with the -nobrowse and -owners off options, keeping the
     * mountpoint so detach can use it.
     */
    protected class DMG {
        protected String filename;

        public String mountpoint;

        protected String hdiutil;

        public DMG(String filename) {
            this.hdiutil = "/usr/bin/hdiutil";
            this.mountpoint = null;
            this.filename = filename;
        }

        public String attach() throws Exception {
            ArrayList cmdList = new ArrayList();
            cmdList.add(hdiutil);
            cmdList.add("attach");
            cmdList.add("-nobrowse");
            cmdList.add("-owners");
            cmdList.add("off");
            cmdList.add(filename);

            ExecCommand exec = new ExecCommand(cmdList);
            if (exec.run() != 0)
                throw new Exception(
                        "Bad status returned from `hdiutil attach`: "
                                + String.valueOf(exec.returnCode));

            // Scans the output from the last line backward. The first tab-separated line with at
            // least three fields whose first field starts with /dev/disk gives the mountpoint,
            // e.g. "/dev/disk3s1\tTYPE\t/Volumes/Pkg" yields /Volumes/Pkg. Lines are removed as
            // they are scanned, so stdoutLines is used up.
            while (!exec.stdoutLines.isEmpty()) {
                String line = (String) exec.stdoutLines
                        .remove(exec.stdoutLines.size() - 1);
                line = line.trim();
                if (line.length() == 0)
                    continue;
                debug(line);
                String[] elements = line.split("\\t+");
                if (elements.length >= 3 && elements[0].startsWith("/dev/disk")) {
                    mountpoint = elements[2];
                    break;
                }
            }
            if (mountpoint == null) {
                throw new Exception(
                        "Unable to deduce mountpoint from output of `hdiutil attach`");
            }
            return mountpoint;
        }

        /**
         * Detaches during garbage collection if still mounted, ignoring any error.
         */
        protected void finalize() {
            if (mountpoint != null)
                try {
                    detach();
                } catch (Exception e) {
                }
        }

        public void detach() throws Exception {
            if (mountpoint == null)
                return;
            ArrayList cmdList = new ArrayList();
            cmdList.add(hdiutil);
            cmdList.add("detach");
            cmdList.add(mountpoint);

            ExecCommand exec = new ExecCommand(cmdList);
            if (exec.run() != 0)
                throw new Exception(
                        "Bad status returned from `hdiutil detach`: "
                                + String.valueOf(exec.returnCode));
            // Clearing the mountpoint keeps finalize, or a second call, from detaching again.
            mountpoint = null;
        }
    }

    /**
     * SAX handler that takes one app ID's results from a server reply: updatecheck and event
     * elements count only inside an app element whose appid matches. isOK ends true only if such
     * an element was usable, and hasUpdate stays true unless the server answered noupdate.
     */
    protected class OmahaResponsereader extends DefaultHandler {
        protected String appID;

        public boolean isOK = false;

        public boolean hasUpdate = true;

        public URL codebase;

        public String filename;

        public long fileSize;

        public byte[] hash;

        private boolean inMatchingAppElement;

        OmahaResponsereader(String appID) {
            this.appID = appID;
            this.inMatchingAppElement = false;
        }

        private void processUpdateCheck(String localName, Attributes attributes) {
            String status = attributes.getValue("", "status");
            if (status != null && status.equals("ok")) {
                try {
                    String codebaseString = attributes.getValue("", "codebase");
                    if (codebaseString == null) {
                        debug("Codebase URL is null.");
                        return;
                    }
                    codebase = new URL(codebaseString);
                    // e.g. a codebase path of /files/app/Setup.pkg yields filename Setup.pkg; a
                    // path with no slash is used whole.
                    String path = codebase.getPath();
                    int slashIndex = path.lastIndexOf("/");
                    if (slashIndex == -1)
                        filename = path;
                    else
                        filename = path.substring(slashIndex + 1);
                } catch (Exception e) {
                    debug("Invalid URL supplied in update check response: "
                            + attributes.getValue("", "codebase"));
                    return;
                }

                String fileSizeString = attributes.getValue("", "size");
                if (fileSizeString == null) {
                    debug("Size is not set.");
                    return;
                }
                // Long.decode also accepts 0x and # hex and reads a leading 0 as octal, so "010"
                // gives 8; a non-numeric size throws, and checkForUpdate's catch reports that as
                // manifest_unusable.
                fileSize = Long.decode(fileSizeString);

                String hashString = attributes.getValue("", "hash");
                if (hashString == null) {
                    debug("Hash is not set.");
                    return;
                }
                // Each early return above leaves isOK false, so a missing codebase, size or hash
                // makes checkForUpdate throw.
                hash = Base64.decode(hashString);

                isOK = true;
            } else if ("noupdate".equals(status)) {
                isOK = true;
                hasUpdate = false;
            } else {
                debug("Status code unset or not OK");
                return;
            }
        }

        /**
         * Marks the reply usable whenever a matching event element is present; a missing or non-ok
         * status is only logged.
         */
        private void processEvent(String localName, Attributes attributes) {
            String status = attributes.getValue("", "status");
            if (status == null || !status.equals("ok")) {
                debug("Status code unset or not OK");
            }
            isOK = true;
        }

        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {
            // An app element opens the matching scope only when its appid equals the requested
            // one; a missing or different appid leaves the scope closed.
            if ((localName.equals("app"))) {
                String appid = attributes.getValue("", "appid");
                if (appid == null) {
                    debug("No app ID set in this response element");
                    return;
                } else if (!appid.equals(appID)) {
                    debug("App ID in response " + appid
                            + " is not the requested app ID " + appID);
                    return;
                } else {
                    inMatchingAppElement = true;
                }
            } else if (attributes == null) {
                debug("Null attributes for element named " + localName);
                return;
            } else if (!inMatchingAppElement) {
                return;
            } else {
                // dump all the attribute information
                for (int i = 0; i < attributes.getLength(); i++) {
                    debug("Attribute " + String.valueOf(i) + ": {"
                            + attributes.getURI(i) + "} "
                            + attributes.getLocalName(i) + " : "
                            + attributes.getValue(i));
                }

                if (localName.equals("updatecheck")) {
                    processUpdateCheck(localName, attributes);
                } else if (localName.equals("event")) {
                    processEvent(localName, attributes);
                }
            }
        }

        // Leaving an app element ends the matching app scope
        public void endElement(String uri, String localName, String qName) {
            if (localName.equals("app"))
                inMatchingAppElement = false;
        }
    }

    // Keystone update

    HttpURLConnection getConnection() throws Exception {

        // Opens a POST connection to server with caching off and output enabled, connecting here
        // before the caller writes the body; every check and event uses a new connection.
        HttpURLConnection conn = (HttpURLConnection) new URL(server)
                .openConnection();

        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.connect();

        return conn;
    }

    /**
     * Returns true when the server offers a package and false on noupdate; on every failure it
     * notifies JavaScript with an updatecheck_failed reason and rethrows.
     */
    protected boolean checkForUpdate(String appid, String currentVersion) throws Exception {
        int event = UPDATE_APP_STARTED;
        // A null version is sent as "0" and switches the run to the new-install events.
        if (currentVersion == null) {
            // version "0" marks the app as not installed
            currentVersion = "0";
            isUpdate = false;
            event = NEW_APP_INSTALL_STARTED;
        }
        // The start event goes out before the check; if the server rejects that event, sendEvent
        // throws and no check is made.
        sendEvent(appid, currentVersion, event,  SUCCESS, ERRCODE_SUCCESS);
        HttpURLConnection conn = null;
        try {
            conn = getConnection();
        } catch (Exception e) {
            arbiter_inform("keystonebootstrap/updatecheck_failed",
                    "connection_failed:" + e.toString());
            throw e;
        }

        // appid and currentVersion are placed into the XML text exactly as given.
        String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<o:gupdate xmlns:o=\"http://www.google.com/update2/request\" version=\"FacebookUpdate-1.0.0\" protocol=\"2.0\" ismachine=\"0\">\n"
                + "  <o:os version=\"MacOSX\" platform=\"mac\"/>\n"
                + "  <o:app appid=\"" + appid + "\" version=\"" + currentVersion
                + "\">\n" + "    <o:updatecheck/>\n" + "  </o:app>\n"
                + "</o:gupdate>";

        OutputStream toServer = conn.getOutputStream();
        toServer.write(data.getBytes("UTF-8"));
        toServer.close();

        InputStream fromServer = null;
        // Any status other than 200 ends the check without reading the body.
        if (conn.getResponseCode() != 200) {
            conn.disconnect();
            arbiter_inform("keystonebootstrap/updatecheck_failed",
                    "bad_http_status:"
                            + String.valueOf(conn.getResponseCode()));
            throw new Exception(
                    "Download failed: manifest retrieval returned bad status "
                            + String.valueOf(conn.getResponseCode()));
        }

        // now, parse the response XML
        OmahaResponsereader responsereader = new OmahaResponsereader(
                appid);

        try {
            fromServer = conn.getInputStream();
            XMLReader xr = new SAXParser();
            // External entities and the external DTD are switched off, so the parser reads only
            // the response body.
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            xr.setContentHandler(responsereader);
            xr.parse(new InputSource(fromServer));

            // isOK stays false when no app element with this appid held a usable updatecheck.
            if (!responsereader.isOK)
                throw new Exception(
                        "The server did not return a usable codebase URL and signature");
        } catch (Exception e) {
            arbiter_inform("keystonebootstrap/updatecheck_failed",
                    "manifest_unusable:" + e.toString());
            throw e;
        } finally {
            if (fromServer != null)
                fromServer.close();
        }

        // stuff the results into this object
        codebase = responsereader.codebase;
        filename = responsereader.filename;
        fileSize = responsereader.fileSize;
        hash = responsereader.hash;

        // On noupdate the shared fields have just been overwritten with the reader's defaults
        // (null and 0), and false makes installApplication stop.
        return responsereader.hasUpdate;

    }

    /**
     * Posts one event element for the app. A failed connection is reported to JavaScript and
     * swallowed, but a non-200 status or an unusable reply throws, so any event call in the
     * install flow can end it.
     */
    protected void sendEvent(String appid, String currentVersion, int eventType,
            int eventResult, int errorCode) throws Exception {

        // Post event data to server
        if (currentVersion == null)
            currentVersion = "0"; // the app is not installed, as in checkForUpdate

        HttpURLConnection conn = null;
        try {
            conn = getConnection();
        } catch (Exception e) {
            arbiter_inform("keystonebootstrap/event_failed",
                    "connection_failed:" + e.toString());
            return;
        }

        String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<o:gupdate xmlns:o=\"http://www.google.com/update2/request\" version=\"FacebookUpdate-1.0.0\" protocol=\"2.0\" ismachine=\"0\">\n"
                + "  <o:os version=\"MacOSX\" platform=\"mac\"/>\n"
                + "  <o:app appid=\"" + appid + "\" version=\"" + currentVersion
                + "\">\n" + "    <o:event eventtype=\"" + eventType + "\""
                + " eventresult=\"" + eventResult + "\" errorcode=\""
                + errorCode + "\"/>\n" + "  </o:app>\n" + "</o:gupdate>";

        OutputStream toServer = conn.getOutputStream();
        toServer.write(data.getBytes("UTF-8"));
        toServer.close();

        InputStream fromServer = null;
        if (conn.getResponseCode() != 200) {
            conn.disconnect();
            arbiter_inform("keystonebootstrap/event_failed",
                    "bad_http_status:"
                            + String.valueOf(conn.getResponseCode()));
            throw new Exception("Event reporting failed with status "
                    + String.valueOf(conn.getResponseCode()));
        }

        // now, parse the response XML
        OmahaResponsereader responsereader = new OmahaResponsereader(
                appid);

        try {
            fromServer = conn.getInputStream();
            XMLReader xr = new SAXParser();
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            xr.setContentHandler(responsereader);
            xr.parse(new InputSource(fromServer));

            // isOK needs a matching app element in the reply that contains an event or an
            // updatecheck.
            if (!responsereader.isOK)
                throw new Exception("The server returned invalid response");
        } catch (Exception e) {
            arbiter_inform("keystonebootstrap/event_failed", e.toString());
            throw e;
        } finally {
            if (fromServer != null)
                fromServer.close();
        }
        return;
    }

    /**
     * Needs checkForUpdate to have filled codebase, filename, fileSize and hash. Steps run in this
     * order: connect, check the status, announce the start, stream to disk while hashing, check
     * the size, check the hash, then run the installer. Most failures send an error event and a
     * JavaScript notice before throwing.
     */
    protected void downloadAndInstall(String appid, String ver)
            throws Exception {
        URL url = getDownloadUrl(codebase, appid);
        debug("Will download " + url.toString() + " -- size "
                + String.valueOf(fileSize));

        // create a temp directory and download the file into it
        String tmpDir = buildTmpDir();

        String downloadFile = tmpDir + sep + filename;
        File f = new File(downloadFile);
        f.deleteOnExit(); // take out the trash
        debug("Target filename is " + downloadFile);

        // The target file is created before connecting, so it exists even when the download fails;
        // each failure path closes it.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(
                downloadFile));

        // send download start
        int event;
        if (isUpdate) {
            event = UPDATE_DL_STARTED;
        } else {
            event = DOWNLOAD_STARTED;
        }

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // setFollowRedirects is a static setting that affects the whole JVM, not only this
        // connection.
        HttpURLConnection.setFollowRedirects(true);
        conn.setUseCaches(true);
        conn.setRequestMethod("GET");
        try {
            conn.connect();
        } catch (Exception e) {
            out.close();
            sendEvent(appid, ver, event, ERROR, ERRCODE_DOWNLOAD_CONN_FAILED);
            arbiter_inform("keystonebootstrap/download_failed",
                    "connection_failed");
            throw e;
        }

        if (conn.getResponseCode() != 200) {
            out.close();
            conn.disconnect();
            sendEvent(appid, ver, event,  ERROR,
                    ERRCODE_DOWNLOAD_CONN_BAD_STATUS);
            arbiter_inform("keystonebootstrap/download_failed",
                    "bad_http_status:"
                            + String.valueOf(conn.getResponseCode()));
            throw new Exception(
                    "Bad response code from HTTP codebase download: "
                            + String.valueOf(conn.getResponseCode()));
        }
        arbiter_inform("keystonebootstrap/download_started", null);
        // send download started
        sendEvent(appid, ver, event,  SUCCESS, ERRCODE_SUCCESS);
        // getContentLength returns -1 when the header is absent; this value only feeds progress
        // reporting.
        long total = conn.getContentLength();
        debug("Content-Length: " + String.valueOf(total));

        // hash the downloaded file as we download it
        MessageDigest md = MessageDigest.getInstance("SHA-1");

        long done = 0;
        try {
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[16 * 1024];
            int rc;
            // Each chunk of up to 16 KiB is counted, reported, written and added to the digest in
            // one pass, so the data is never read back from disk.
            while ((rc = in.read(buf)) != -1) {
                done += rc;
                reportDownloadProgress(done, total);
                out.write(buf, 0, rc);
                md.update(buf, 0, rc);
            }
            in.close();
        } catch (Exception e) {
            out.close();
            conn.disconnect();
            arbiter_inform("keystonebootstrap/download_failed",
                    "transfer_incomplete");
            throw e;
        }
        // The digest is final before the file is closed, and reportDownloadComplete runs before
        // either check.
        byte[] computedHash = md.digest();
        out.close();

        reportDownloadComplete();
        // send download finished
        if (isUpdate) {
            event = UPDATE_DL_FINISHED;
        } else {
            event = DOWNLOAD_FINISHED;
        }
        // Size is checked first, against the manifest; e.g. a manifest size of 5000 with 4096
        // bytes read fails here and the hash is never compared.
        if (done != fileSize) {
            sendEvent(appid, ver, event, ERROR,
                    ERRCODE_DOWNLOAD_FILE_SIZE_WRONG);
            arbiter_inform("keystonebootstrap/download_failed",
                    "verification_failure:size_mismatch");
            throw new Exception("Download size mismatch: expected "
                    + String.valueOf(fileSize) + ", got "
                    + String.valueOf(done) + " bytes.");
        }
        // Compares the SHA-1 of the received bytes with the Base64-decoded hash from the manifest.
        if (MessageDigest.isEqual(computedHash, hash)) {
            debug("Download hash verified OK");
            // send download finished success
            if (isUpdate) {
                sendEvent(appid, ver, UPDATE_DL_FINISHED, SUCCESS, ERRCODE_SUCCESS);
            } else {
                sendEvent(appid, ver, DOWNLOAD_FINISHED, SUCCESS, ERRCODE_SUCCESS);
            }
        } else {
            // send download finished failure
            sendEvent(appid, ver, event, ERROR,
                    ERRCODE_DOWNLOAD_HASH_WRONG);
            arbiter_inform("keystonebootstrap/download_failed",
                    "verification_failure:signature_mismatch");
            throw new Exception("Download hash verification failed.");
        }
        // send install start
        sendEvent(appid, ver, INSTALL_STARTED, SUCCESS, ERRCODE_SUCCESS);
        runInstaller(downloadFile, appid, ver);
    }

    /**
     * ps -ceo comm=tasks prints one executable name per process under a header line reading tasks,
     * and that header is removed; if ps fails, the empty list means nothing counts as running.
     */
    ArrayList getProcessList() {
        ArrayList cmd = new ArrayList();
        cmd.add("ps");
        cmd.add("-ceo");
        cmd.add("comm=tasks");
        ExecCommand exec = new ExecCommand(cmd);
        if (exec.run() != 0) {
            log("Error getting process list!");
            return new ArrayList();
        }
        ArrayList procs = exec.getStdOut();
        procs.remove(0);
        return procs;
    }

    /**
     * True when any process name contains either of the two substrings; matching is by substring,
     * so longer names containing them match too.
     */
    private boolean isSkypeRunning() {
        ArrayList<String> procs = getProcessList();
        for (String s : procs) {
            if (s.contains("SkypeRS") || s.contains("FacebookVideoCalling"))
                return true;
        }
        return false;
    }

    /**
     * Only PEEP_APPID is checked; when this returns false, installApplication returns quietly with
     * no further events.
     */
    private boolean canUpdate(String appid) {
        if (appid.equals(PEEP_APPID)) {
            if (isSkypeRunning()) {
                log("Skipping because Skype is running...");
                return false;
            }
        }
        return true;
    }

    /**
     * Its own type lets installApplication send the MACOS10_5_FILEVAULT_NOT_SUPP event before
     * rethrowing.
     */
    class MacOSFileVaultUnsupportedException extends Exception {
        MacOSFileVaultUnsupportedException() {

        }

        public String getMessage() {
            return "Mac OS 10.5 with FileVault not supported\n";
        }
    }

    /**
     * Compares dot-separated numeric parts left to right, padding the shorter one with 0: "10.5.8"
     * against "10.6.0" returns -1 at the second part, and "10.6" against "10.6.0" returns 0. A
     * part that is not a number throws NumberFormatException.
     */
    int compareVersions(String v1str, String v2str) {
        String[] v1arr = v1str.split("\\.");
        String[] v2arr = v2str.split("\\.");

        int maxLenNum = v1arr.length > v2arr.length ? v1arr.length
                : v2arr.length;

        for (int i = 0; i < maxLenNum; i++) {
            String v1 = i < v1arr.length ? v1arr[i] : "0";
            String v2 = i < v2arr.length ? v2arr[i] : "0";

            if (Integer.parseInt(v1) < Integer.parseInt(v2))
                return -1;
            else if (Integer.parseInt(v1) > Integer.parseInt(v2))
                return 1;
        }
        return 0;
    }

    /**
     * Checks only PEEP_APPID. A system version of 10.6.0 or later passes; below that, dscl reads
     * the HomeDirectory record for the path in HOME, and any first output line other than the
     * exact "No such key: HomeDirectory" message throws MacOSFileVaultUnsupportedException.
     */
    void checkSupportedPlatform(String appID) throws Exception {
        if (appID.equals(PEEP_APPID)) {
            ArrayList cmd = new ArrayList();
            cmd.add("sw_vers");
            cmd.add("-productVersion");
            ExecCommand exec = new ExecCommand(cmd);
            exec.run();

            ArrayList version = exec.getStdOut();
            // The exit status is not checked; the first stdout line is taken as the version, e.g.
            // 10.5.8.
            if (compareVersions((String) version.get(0), "10.6.0") >= 0)
                return;
            // we are in 10.5, check if filevault exists, if so, bail out our
            // installation
            String home = System.getenv("HOME");
            System.out.println(home);
            cmd.clear();
            cmd.add("dscl");
            cmd.add(".");
            cmd.add("-read");
            cmd.add(home);
            cmd.add("HomeDirectory");
            exec = new ExecCommand(cmd);
            exec.run();
            ArrayList out = exec.getStdOut();

            String str = (String) out.get(0);
            if (!str.equals("No such key: HomeDirectory")) {
                throw new MacOSFileVaultUnsupportedException();
            }

        }
    }

    /**
     * Runs the whole flow: platform check, optional setup event, running-process gate, update
     * check, then download and install, with a completion event chosen by isUpdate. Applet mode
     * brackets the check-through-install part with SETUP_STARTED and SETUP_FINISHED.
     */
    protected void installApplication(String appid, String ver) throws Exception {

        // reject unsupported platform configurations first
        try {
            // Only the platform check's own exception sends an event here; any other exception is
            // logged and rethrown without one.
            checkSupportedPlatform(appid);
        } catch (MacOSFileVaultUnsupportedException e) {
            debug(e.getMessage());
            sendEvent(appid, ver, MACOS10_5_FILEVAULT_NOT_SUPP, ERROR, ERRCODE_FAILED);
            throw e;
        } catch (Exception e) {
            debug(e.getMessage());
            throw e;
        }
        if (isApplet) {
            sendEvent( appid, ver, SETUP_STARTED, SUCCESS, ERRCODE_SUCCESS);
        }

        // isUpdate is still true at this point even when ver is null, because checkForUpdate
        // clears it later, so PEEP_APPID gets the process check on new installs too.
        if (isUpdate) {
            if (!canUpdate(appid))
                return;
        }
        try {
            // No update means a silent return, with no completion or SETUP_FINISHED event.
            if (!checkForUpdate( appid, ver)) {
                return;
            }
            downloadAndInstall(appid, ver);
            if (isUpdate) {
                sendEvent(appid, ver, UPDATE_COMPLETE, SUCCESS, ERRCODE_SUCCESS);
            } else {
                sendEvent(appid, ver, INSTALL_COMPLETE, SUCCESS, ERRCODE_SUCCESS);
            }
        } catch (Exception e) {
            // In applet mode a failure anywhere in the check, download or install sends
            // SETUP_FINISHED with ERROR before rethrowing.
            if (isApplet) {
                sendEvent(appid, ver, SETUP_FINISHED, ERROR, ERRCODE_FAILED);
            }
            throw e;
        }
        if (isApplet) {
            sendEvent(appid, ver, SETUP_FINISHED, SUCCESS, ERRCODE_SUCCESS);
        }
    }

    // ****************************************************************************
    // URL processing
    // ****************************************************************************

    private URL getDownloadUrl(URL url, String appID) throws Exception {
        // Returns the codebase unchanged; appID has no effect on the result.
        return url;
    }

    // ****************************************************************************
    // Process installer package
    // ****************************************************************************

    private void runInstaller(String filename, String appid, String ver)
            throws Exception {
        // Runs the system installer on the downloaded package with the current user's home
        // directory as target; exit status 0 counts as success.
        ArrayList cmd = new ArrayList();
        DMG dmg = null;
        File f = null;
        cmd.add("/usr/sbin/installer");
        cmd.add("-pkg");
        cmd.add(filename);
        cmd.add("-target");
        cmd.add("CurrentUserHomeDirectory");

        ExecCommand exec = new ExecCommand(cmd);
        // f is null, so the installer runs in this process's current working directory.
        if (exec.setDirectory(f).run() != 0) {
            sendEvent( appid, ver, INSTALL_COMPLETE, ERROR,
                    ERRCODE_EXEC_CMD_FAILED);
            arbiter_inform("keystonebootstrap/install_failed", "bad_status:"
                    + String.valueOf(exec.returnCode));
            if (dmg != null)
                dmg.detach();
            throw new Exception("Bad status from install script: "
                    + String.valueOf(exec.returnCode));
        }

        // INSTALL_COMPLETE is sent here and again by installApplication as its final event when
        // the run is not an update.
        sendEvent( appid, ver, INSTALL_COMPLETE, SUCCESS, ERRCODE_SUCCESS);
        reportInstallSuccess(appid);
        if (dmg != null)
            dmg.detach();
    }

    // ****************************************************************************
    // JS integration bits
    // ****************************************************************************
    public void arbiter_inform(String eventName, String data) {
        try {
            // Passes either [eventName] or [eventName, data] to the page's notifyFromApplet
            // function; a null data sends one argument, not a null second one.
            if (isApplet && arbiter != null) {
                String[] args;
                if (data == null) {
                    args = new String[1];
                } else {
                    args = new String[2];
                    args[1] = data;
                }
                args[0] = eventName;
                arbiter.call("notifyFromApplet", args);
                return;
            }
        } catch (Exception e) {

        }
        // Reached outside applet mode, with a null arbiter, or when the JavaScript call throws,
        // which is swallowed.
        log("Would fire event '" + eventName
                + "', but Arbiter object reference is NULL.");
    }

    // ****************************************************************************
    // Standalone UI bits
    // ****************************************************************************
    class Fader implements ActionListener {
        JFrame frame;

        float opacity;

        public Fader(JFrame frame) {
            this.frame = frame;
            this.opacity = 1.0f;
        }

        public void actionPerformed(ActionEvent e) {
            // From 1.0 in steps of 0.03, opacity reaches about 0.1 after roughly 30 ticks, about
            // 0.6 s at the 20 ms interval.
            opacity -= .03;
            frame.getRootPane().putClientProperty("Window.alpha",
                    new Float(opacity));
            if (opacity <= .1f) {
                frame.dispose();
                // Exits the whole JVM with status 0, ending the standalone run.
                System.exit(0);
            }
        }
    }

    /**
     * Builds a borderless, always-on-top 440x117 window centered on screen, with three stacked
     * rows: app name, progress bar, and a bottom row holding the check mark and status label.
     */
    JFrame buildUI(String appID) {
        JFrame frame = new JFrame();
        frame.setSize(new Dimension(440, 117));
        frame.setLocationRelativeTo(null);
        frame.setAlwaysOnTop(true);
        frame.setResizable(false);
        frame.setUndecorated(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setTitle(getAppName(appID) + " Installer");

        JPanel panel;

        // One column and three rows with 4-pixel gaps.
        int gridX = 1, gridY = 3, hgap = 4, vgap = 4;
        GridLayout gl = new GridLayout(gridY, gridX, hgap, vgap);
        // BackgroundImagePanel is used only when both images load; if either resource is missing
        // or unreadable, the plain panel is used and checkBox stays null.
        try {

            Image bgImage = javax.imageio.ImageIO.read(this.getClass()
                    .getResource("resources/background.png"));
            panel = new BackgroundImagePanel(bgImage, gl);

            Image checkImage = javax.imageio.ImageIO.read(this.getClass()
                    .getResource("resources/check.png"));
            checkBox = new IconComponent(checkImage);
            checkBox.setPreferredSize(new Dimension(0, 12));
        } catch (Exception e) {
            panel = new JPanel(gl);
        }
        frame.setContentPane(panel);
        // Empty insets of 28 top, 120 left, 30 bottom and 36 right hold the rows inside the
        // window.
        panel.setBorder(BorderFactory.createEmptyBorder(28, 120, 30, 36));

        progressBar = new JProgressBar();
        progressLabel = new JLabel("Downloading...");
        Font labelFont = progressLabel.getFont();
        // Keeps the label's font family and style but sets it to 11 points.
        progressLabel.setFont(new Font(labelFont.getName(), labelFont
                .getStyle(), 11));

        // First row:
        panel.add(new JLabel(getAppName(appID)), "_static");

        // second row
        panel.add(progressBar, "_progressBar");

        // third row (bottom panel)
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
        // The check mark sits left of the label, starting 0 wide until reportInstallSuccess widens
        // it.
        if (checkBox != null)
            bottomPanel.add(checkBox, "_checkbox");
        bottomPanel.add(progressLabel, "_label");
        // Added third, so it fills the bottom row; GridLayout places components by order and
        // ignores the name strings.
        panel.add(bottomPanel, "_bottomPanel");

        return frame;
    }

    /**
     * Must run before installApplication so the widgets exist when the standalone report methods
     * use them.
     */
    void setupStandaloneInstall(String appID) {
        isStandalone = true;
        this.mainFrame = buildUI(appID);
        this.mainFrame.setVisible(true);
    }

    public static void main(String[] args) {
        FacebookUpdate updater;
        String appID = null;
        String ver = null;
        updater = new FacebookUpdate(false, null);
        updater.isApplet = false;

        // With no arguments the run installs PEEP_APPID with the window shown; with arguments it
        // runs without a UI and logs to standard output.
        if (args.length == 0) {
            appID = PEEP_APPID;
            updater.setupStandaloneInstall(appID);
        } else {
            appID = args[0];
        }

        // Without a second argument ver stays null, which checkForUpdate treats as a new install.
        if (args.length >= 2) {
            ver = args[1];
        }

        try {
            updater.installApplication(appID, ver);
        } catch (Exception e) {
            updater.reportException(e);
            // Any failure ends the process with status 1 after reporting.
            System.exit(1);
        }
    }

    /**
     * Content pane that paints its image at the origin at the image's own size, without scaling.
     */
    class BackgroundImagePanel extends JPanel {
        private Image image;

        public BackgroundImagePanel(Image image, GridLayout gl) {
            super(gl);
            this.image = image;
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.drawImage(image, 0, 0, null);
        }
    }

    /**
     * Small component that paints its image at its top-left corner; its preferred size decides how
     * much of the image shows.
     */
    class IconComponent extends javax.swing.JComponent {
        private Image image;

        public IconComponent(Image image) {
            this.image = image;
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.drawImage(image, 0, 0, null);
        }
    }
}
