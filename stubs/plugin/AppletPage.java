import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.security.Permission;
import java.util.List;

import netscape.javascript.JSObject;

// Stand-in for a browser page with the Java plug-in: it holds FacebookUpdateApplet with the
// parameter appid, trusts it as the plug-in trusts a signed applet, and its JavaScript objects
// print every call that the applet makes.
// Start: java --limit-modules java.se -Djava.security.manager=allow ... AppletPage <appid>
public class AppletPage implements AppletStub {
    private final String appID;

    AppletPage(String appID) {
        this.appID = appID;
    }

    // A JavaScript object of the page: a call prints the object, the method and the arguments.
    static class Script extends JSObject {
        private final String name;

        Script(String name) {
            this.name = name;
        }

        public Object call(String methodName, Object... args) {
            String line = name + "." + methodName;
            for (Object arg : args)
                line += " " + arg;
            System.out.println(line);
            return null;
        }

        // The window's members: the page's Util and the arbiters of its apps.
        public Object getMember(String member) {
            if (List.of("Util", "VideoChatPlugin", "MusicJavaInstaller").contains(member))
                return new Script(member);
            return null;
        }
    }

    // The applet on a page whose parameter appid is the given one (none when null), not yet started.
    static FacebookUpdateApplet open(String appID) {
        FacebookUpdateApplet applet = new FacebookUpdateApplet();
        applet.setStub(new AppletPage(appID));
        JSObject.windows.put(applet, new Script("window"));
        return applet;
    }

    public static void main(String[] args) {
        // the plug-in trusts a signed applet: a SecurityManager that permits all
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }
        });
        open(args[0]).start();
    }

    public String getParameter(String name) {
        return name.equals("appid") ? appID : null;
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return null;
    }

    public URL getCodeBase() {
        return null;
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
