package netscape.javascript;

import java.applet.Applet;

// Stand-in for the browser Java plug-in's JSObject: a JavaScript object of the page that
// holds an applet. The page stand-in (AppletPage) places each applet's window here.
public abstract class JSObject {
    public abstract Object call(String methodName, Object... args);

    public abstract Object getMember(String name);

    public static JSObject getWindow(Applet applet) {
        return null;
    }
}
