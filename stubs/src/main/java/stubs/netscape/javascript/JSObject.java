package stubs.netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser's netscape.javascript.JSObject with getWindow, the
 * bridge from an applet to its page's JavaScript (a plain stand-in: there is
 * no browser here). JDK 17's module jdk.jsobject holds the package
 * netscape.javascript without getWindow, so this one lives under stubs. and
 * its callers import it from here. getWindow fails as it does for an applet
 * outside a browser.
 */
public abstract class JSObject {

    public abstract Object eval(String script);

    public static JSObject getWindow(Applet applet) {
        throw new UnsupportedOperationException(
                "no JavaScript window: the applet is not running in a browser");
    }
}
