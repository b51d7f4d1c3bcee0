package unity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: starts the suite in MicroEmulator's headless host in this JVM, as the README's
 * start command does, and drives it through the host's display: commands by label, keys, list
 * entries, the current screen and the game's own state (read by reflection, since the host loads
 * the suite's classes in a class loader of its own).
 */
public class Host {

    public static final int TIMEOUT = 15000;

    /** Starts the launcher with suite.jad plus the given extra descriptor lines. */
    public static void start(String... extraProperties) throws IOException {
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(Files.readAllBytes(new File("suite.jad").toPath()), "UTF-8"));
        for (String line : extraProperties)
            out.write(line + "\n");
        out.close();
        final String[] args = { "--resizableDevice", "240", "320", "--rms", "memory", "--appclasspath", "target/classes",
                "unity.BundleMIDlet", "--propertiesjad", jad.getPath() };
        Thread thread = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        final Object previous = MIDletBridge.getCurrentMIDlet();
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + TIMEOUT;
        while (MIDletBridge.getCurrentMIDlet() == previous
                || MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the suite did not start");
            sleep(20);
        }
    }

    public static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Waits until the current screen's class name ends with the given name, and returns it. */
    public static Displayable waitFor(String className) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && d.getClass().getName().endsWith(className))
                return d;
            sleep(50);
        }
        throw new AssertionError("no " + className + " screen, current: " + current());
    }

    /** Waits until the current screen is a List whose title is given. */
    public static List waitForList(String title) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d instanceof List && title.equals(d.getTitle()))
                return (List)d;
            sleep(50);
        }
        throw new AssertionError("no list " + title + ", current: " + current());
    }

    /** Waits until the suite has ended and the host's own launcher has taken its place. */
    public static void waitForEnd() {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            if (MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher) {
                // The host's log of the suite's last calls may still be on its way.
                sleep(500);
                return;
            }
            sleep(50);
        }
        throw new AssertionError("the suite is still running, current: " + current());
    }

    public static Command command(String label) {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI)commands.elementAt(i)).getCommand();
            if (label.equals(c.getLabel()))
                return c;
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    /** Fires the current screen's command with the given label. */
    public static void fire(String label) {
        // A screen may be shown a moment before its listener is set.
        for (long end = System.currentTimeMillis() + TIMEOUT; get(current(), "listener") == null
                && System.currentTimeMillis() < end;)
            sleep(20);
        display().commandAction(command(label), current());
    }

    /** Chooses an entry of the current implicit List, as the select key does. */
    public static void choose(String entry) {
        List list = (List)current();
        for (int i = 0; i < list.size(); i++)
            if (entry.equals(list.getString(i))) {
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        throw new AssertionError("no entry " + entry);
    }

    public static void key(int code) {
        display().keyPressed(code);
        sleep(30);
        // A key that ends the suite leaves no display to release it on.
        DisplayAccess display = display();
        if (display != null)
            display.keyReleased(code);
        sleep(30);
    }

    /** Reads a field of an object of the suite, or a static field when target is a Class. */
    public static Object get(Object target, String name) {
        try {
            Class c = target instanceof Class ? (Class)target : target.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target instanceof Class ? null : target);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("no field " + name);
    }

    /** A class of the suite, loaded by the host's class loader. */
    public static Class suiteClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof Class ? (Class)target : target.getClass();
        for (; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
        throw new AssertionError("no method " + name);
    }

    /** Something a test does. */
    public interface Job {
        void run() throws Exception;
    }

    /**
     * Runs the job with System.out caught, where the host logs the URLs the suite asks the
     * platform to open, and says whether the URL was opened.
     */
    public static boolean opens(String url, Job job) throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true));
        try {
            job.run();
            for (long end = System.currentTimeMillis() + TIMEOUT; !log.toString().contains(url)
                    && System.currentTimeMillis() < end;)
                sleep(50);
        } finally {
            System.setOut(out);
        }
        return log.toString().contains(url);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
