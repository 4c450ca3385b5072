package netscape.javascript;

import java.applet.Applet;
import java.util.HashMap;
import java.util.Map;

// Stand-in for the browser Java plug-in's JSObject: a JavaScript object of the page that
// holds an applet. The page stand-in (AppletPage) places each applet's window here.
public abstract class JSObject {
    public abstract Object call(String methodName, Object... args);

    public abstract Object getMember(String name);

    // The window of each applet's page, placed here by the page that holds it.
    public static final Map<Applet, JSObject> windows = new HashMap<>();

    public static JSObject getWindow(Applet applet) {
        return windows.get(applet);
    }
}
