import java.applet.Applet;

import netscape.javascript.JSObject;

public class FacebookUpdateApplet extends Applet {
    private boolean started = false;

    protected JSObject window;
    protected JSObject util;
    protected JSObject arbiter; // may be null;

    public void log(String s) {
        if (util != null) {
            try {
                String[] args = { s };
                util.call("log", args);
            }
            catch(Exception e) {
            }
        }
	else {
	    System.out.println(s);
	}
    }

    // Check to see if we can write to the disk.  This tells us
    // whether or not the applet is signed and the user trusts it.
    private boolean canWriteToFilesystem() {
        SecurityManager sm = System.getSecurityManager();
        if(sm == null)
            return false;

        try {
            sm.checkRead(System.getProperty("java.io.tmpdir"));
            return true;
        }
        catch(SecurityException e) {
            return false;
        }
    }

    public Object getArbiter(String appID) throws Exception {
        if (appID.equals("com.facebook.peep")) {
            return window.getMember("VideoChatPlugin");
        } else if (appID.equals("com.facebook.vibes")) {
            return window.getMember("MusicJavaInstaller");
        }
        else {
            throw new Exception("no class found for arbiter");
        }
    }

    public void start() {
	if (started) {
            return;
        }

        // get current window via JSObject package
        window = JSObject.getWindow(this);
        if (window == null) {
            log("Couldn't get window object");
            return;
        }

        // try to get a Util object from javascript
        util = null;
        arbiter = null;
        try {
            Object u = window.getMember("Util");
            if (u != null) {
                util = (JSObject)u;
            }
        }
        catch (Exception e) {
        }

        // verify that needed parameters have been passed
        String appID = getParameter("appid");
        if (appID == null) {
	    log("oops, appID parameter was not set");
            return;
	}

        // try to get the right arbiter class
        try {
            Object a = getArbiter(appID);
            if (a != null) {
                arbiter = (JSObject)a;
            }
        }
        catch (Exception e) {
            log("Got exeption getting arbiter object: " + e.getMessage());
        }


        // see if we're trusted
        FacebookUpdate updater = new FacebookUpdate(true, arbiter);
        if (!canWriteToFilesystem()) {
            updater.arbiter_inform("keystonebootstrap/fatal_error", "applet_untrusted");
            return;
        }
        log("Applet Startup OK");
        started = true;

        // install the app given by appID
	try {
            log("Starting installation of app " + appID);
            updater.installApplication(appID, null);
            log("Install seems to've succeeded.");
	    updater.arbiter_inform("keystonebootstrap/install_successful", null);
	} catch (Exception e) {
	    log("Exception during install: " + e.toString());
	    updater.arbiter_inform("keystonebootstrap/fatal_error", e.toString());
            e.printStackTrace();
        }
    }
}
