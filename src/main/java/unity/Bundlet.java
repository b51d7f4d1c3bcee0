/*
 * Wraps a host MIDlet so a game class can run as a bundle. setMidlet stores the MIDlet and its
 * launch settings in static fields that every Bundlet shares. The start, pause and destroy calls
 * forward to the subclass's startApp, pauseApp and destroyApp. setMidlet must run before any
 * method that reads midlet, or those calls fail on a null reference.
 */
package unity;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** Abstract base class for MIDlet conversion bundles */
public abstract class Bundlet {
    private static MIDlet midlet;
    private static String midletName;
    private static Hashtable midletParams;
    /**
     * Sets what platformRequest returns: 0 forces true, 2 forces false, and any other value keeps
     * the platform's answer.
     */
    private static int exitOnShellOut;
    /**
     * When false, notifyDestroyed hands the exit to exitMidlet instead of ending the MIDlet;
     * platformRequest sets it true once a request returns true.
     */
    private static boolean destroyOnExit;

    static void setMidlet(final MIDlet m, final String name, final Hashtable params, final int exitShellOut, final boolean destroy) {
        midlet = m;
        midletName = name;
        midletParams = params;
        exitOnShellOut = exitShellOut;
        destroyOnExit = destroy;
    }

    public MIDlet getMidlet() {
        return midlet;
    }

    public static Display getDisplay(final MIDlet midlet) {
        return Display.getDisplay(midlet);
    }

    public static Display getDisplay(final Bundlet bundle) {
        return Display.getDisplay(bundle.getMidlet());
    }

    public void startBundlet() throws MIDletStateChangeException {
        startApp();
    }

    public void pauseBundlet() {
        pauseApp();
    }

    public void destroyBundlet(final boolean unconditional) throws MIDletStateChangeException {
        destroyApp(unconditional);
    }

    public final void notifyDestroyed() {
        if (destroyOnExit)
            midlet.notifyDestroyed();
        else
            ((BundleMIDlet)midlet).exitMidlet();
    }

    public final void notifyPaused() {
        midlet.notifyPaused();
    }

    /**
     * Lookup order is the stored name for MIDlet-Name, then a non-empty launch parameter, then the
     * MIDlet's descriptor. An empty parameter string falls through to the descriptor value.
     */
    public final String getAppProperty(final String key) {
        if (key.equals("MIDlet-Name"))
            return midletName;
        if (midletParams != null) {
            String param = (String)midletParams.get(key);
            if ((param != null) && (param.length() > 0))
                return param;
        }
        return midlet.getAppProperty(key);
    }

    public final void resumeRequest() {
        midlet.resumeRequest();
    }

    public final boolean platformRequest(final String URL) throws IOException {
        boolean result = midlet.platformRequest(URL);
        // Example: exitOnShellOut 0 with the platform answering false still returns true and sets
        // destroyOnExit, so the next notifyDestroyed ends the MIDlet.
        if (exitOnShellOut == 0)
            result = true;
        else if (exitOnShellOut == 2)
            result = false;
        if (result)
            destroyOnExit = true;
        return result;
    }

    public final int checkPermission(final String permission) {
        return midlet.checkPermission(permission);
    }

    protected abstract void startApp() throws MIDletStateChangeException;

    protected abstract void pauseApp();

    protected abstract void destroyApp(final boolean unconditional) throws MIDletStateChangeException;

}
