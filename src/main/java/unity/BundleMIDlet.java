/*
 * Runs a suite of games inside one MIDlet. A splash canvas is shown first, then a menu built from
 * comma-separated lists of names, icons and class names whose entries line up by index. Picking an
 * entry starts a thread that loads the class by name as a Bundlet and starts it, and the MIDlet
 * lifecycle calls are passed on to whichever Bundlet is active. exitMidlet() brings the menu back.
 * When the catalog URL property is set, a More Games entry is added to those three lists, and
 * choosing it hands that URL to platformRequest.
 */
package unity;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BundleMIDlet extends MIDlet
    implements Runnable, CommandListener
{

    /**
     * A BUNDLET-NAMES application property replaces these names in getMidletNames(), but class
     * names and icons always come from these methods, so the lists must keep the same order and
     * count.
     */
    public String getBundletNames()
    {
        return "BubbleTown Demo, Peggle Demo, Luxor Demo, Chuzzle Demo";
    }

    public String getBundletClassNames()
    {
        return "unnamed.ObrBT, unnamed.GamePeggle, com.ixtatec.luxor3.Luxor, unnamed.Game";
    }

    public String getBundletIcons()
    {
        return "/icon.png, /Peggle/i.png, /Luxor/i.png, /i.png";
    }

    /**
     * Empty, so getMidletParams() finds no entries and returns null for every game.
     */
    public String getBundletParams()
    {
        return "";
    }

    /**
     * 0 is EXIT_ALWAYS; runMidlet() passes it to Bundlet.setMidlet.
     */
    public int getExitOnShellOut()
    {
        return 0;
    }

    /**
     * Holds one entry, so games past index 0 fall back to true in getDestroyOnExit(int).
     */
    public boolean[] getDestroyOnExit()
    {
        return (new boolean[] {
            true
        });
    }

    public boolean showAboutBox()
    {
        return false;
    }

    public BundleMIDlet()
    {
    }

    /**
     * Called by the platform and, once the splash ends, by SplashImpl. The first call only starts
     * the splash thread, and while the splash is showing, later calls just repaint it. After that,
     * a resume re-shows the screen recorded in _wv_gameCanvas and restarts the active Bundlet, or
     * shows the menu when no game is running.
     */
    public void startApp()
        throws MIDletStateChangeException
    {
        if(strand == null)
        {
            strand = new SplashImpl(this);
            (new Thread(strand)).start();
            return;
        }
        if(strand.displayStrand())
        {
            return;
        }
        if(_wv_gameCanvas != null)
        {
            Display display = Display.getDisplay(this);
            Displayable displayable = _wv_gameCanvas;
            Display target = display;
            _wv_gameCanvas = displayable;
            target.setCurrent(displayable);
        }
        if(activeMidlet != null)
        {
            activeMidlet.startBundlet();
            return;
        } else
        {
            displaySuiteMenu();
            return;
        }
    }

    public void pauseApp()
    {
        if(activeMidlet != null)
        {
            activeMidlet.pauseBundlet();
        }
    }

    public void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
        if(activeMidlet != null)
        {
            activeMidlet.destroyBundlet(unconditional);
        }
    }

    /**
     * Appends the More Games label, or an empty string when the catalog URL is unset; split()
     * drops that trailing empty piece. Example: "A, B" with the URL set gives [A, B, More Games].
     */
    private String[] getMidletNames()
    {
        String pointer = ((javax.microedition.midlet.MIDlet)this).getAppProperty(BUNDLET_NAMES);
        if(pointer == null)
        {
            pointer = getBundletNames();
        }
        Vector midletVector = split((new StringBuffer()).append(pointer).append(",").append(getMoreGamesItem(true)).toString(), ',');
        String names[] = new String[midletVector.size()];
        int j = 0;
        for(Enumeration i = midletVector.elements(); i.hasMoreElements();)
        {
            names[j++] = (String)i.nextElement();
        }

        return names;
    }

    /**
     * A path that fails to load leaves a null slot, so later icons keep their index; the More
     * Games slot uses MORE_GAMES_MENU_ICON as its path.
     */
    private Image[] getMidletIcons()
    {
        String pointer = getBundletIcons();
        if(pointer.length() == 0)
        {
            return null;
        }
        Vector midletVector = split((new StringBuffer()).append(pointer).append(",").append(getMoreGamesItem(false)).toString(), ',');
        Image icons[] = new Image[midletVector.size()];
        Enumeration e = midletVector.elements();
        int j = 0;
        for(; e.hasMoreElements(); j++)
        {
            try
            {
                icons[j] = Image.createImage((String)e.nextElement());
            }
            catch(IOException ignored)
            {
                icons[j] = null;
            }
        }

        return icons;
    }

    /**
     * The More Games entry gets MORE_GAMES_MENU_ICON as its class name, and run() checks for that
     * value to tell it apart from a game.
     */
    private String getMidletClass(int index)
    {
        Vector midletClasses = split((new StringBuffer()).append(getBundletClassNames()).append(",").append(getMoreGamesItem(false)).toString(), ',');
        return (String)midletClasses.elementAt(index);
    }

    /**
     * Parameters are separated by '|' per game and by ':' per pair, and each pair is split at its
     * first '='; pairs without '=' are skipped. Example: "a=1:b=2|c=3" gives {a=1, b=2} for index
     * 0 and {c=3} for index 1, and a missing entry gives null.
     */
    private Hashtable getMidletParams(int index)
    {
        Vector midletVector = split(getBundletParams(), '|');
        if(midletVector.size() > index)
        {
            midletVector = split((String)midletVector.elementAt(index), ':');
            if(midletVector.size() > 0)
            {
                Hashtable paramsHash = new Hashtable(midletVector.size());
                Enumeration e = midletVector.elements();
                do
                {
                    if(!e.hasMoreElements())
                    {
                        break;
                    }
                    String param = (String)e.nextElement();
                    int equalsIndex = param.indexOf(61);
                    if(equalsIndex > -1)
                    {
                        paramsHash.put(param.substring(0, equalsIndex), param.substring(equalsIndex + 1));
                    }
                } while(true);
                return paramsHash;
            }
        }
        return null;
    }

    private String getMidletName(int midletNumber)
    {
        String names[] = getMidletNames();
        return names[midletNumber];
    }

    private boolean getDestroyOnExit(int midletNumber)
    {
        boolean result = true;
        boolean exitList[] = getDestroyOnExit();
        if(exitList.length > midletNumber)
        {
            result = exitList[midletNumber];
        }
        return result;
    }

    private String getMoreGamesItem(boolean name)
    {
        String url = ((javax.microedition.midlet.MIDlet)this).getAppProperty(MORE_GAMES_PROPERTY);
        if(url != null && url.length() > 0)
        {
            return name ? MORE_GAMES_MENU_ITEM : MORE_GAMES_MENU_ICON;
        } else
        {
            return "";
        }
    }

    /**
     * Empty pieces in the middle are kept but an empty last piece is dropped, so "a,,b," gives [a,
     * "", b] and "" gives an empty Vector.
     */
    private Vector split(String s, char c)
    {
        Vector result = new Vector();
        int a = 0;
        int i = s.indexOf(c);
        while(i != -1)
        {
            String name = s.substring(a, i).trim();
            result.addElement(name);
            a = i + 1;
            i = s.indexOf(c, a);
        }
        String name = s.substring(a).trim();
        if(name.length() > 0)
        {
            result.addElement(name);
        }
        return result;
    }

    /**
     * Builds the implicit List once and caches it; runMidlet() clears the cache, so the menu is
     * rebuilt after a game exits. The Exit command has type 2 (Command.BACK), which
     * commandAction() treats as quit.
     */
    private void displaySuiteMenu()
    {
        if(midletSuiteMenu == null)
        {
            midletSuiteMenu = new List(((javax.microedition.midlet.MIDlet)this).getAppProperty("MIDlet-Name"), 3, getMidletNames(), getMidletIcons());
            if(showAboutBox())
            {
                Image aboutIcon = null;
                try
                {
                    aboutIcon = Image.createImage(ABOUT_MENU_ITEM_ICON);
                }
                catch(Exception ignored) { }
                midletSuiteMenu.append(ABOUT_MENU_ITEM, aboutIcon);
            }
            ((Displayable) (midletSuiteMenu)).addCommand(new Command(OK_CMD, 4, 1));
            ((Displayable) (midletSuiteMenu)).addCommand(new Command(EXIT_CMD, 2, 2));
            ((Displayable) (midletSuiteMenu)).setCommandListener(this);
        }
        Display display = Display.getDisplay(this);
        List list = midletSuiteMenu;
        Display target = display;
        // Records the menu as the screen that startApp() re-shows on resume.
        _wv_gameCanvas = list;
        target.setCurrent(list);
    }

    /**
     * Type 2 commands quit. Any other command from a screen other than the menu, such as Back on
     * the About form, returns to the menu; on the menu, the selected index picks About or a game.
     */
    public void commandAction(Command c, Displayable s)
    {
        if(c.getCommandType() == 2)
        {
            ((javax.microedition.midlet.MIDlet)this).notifyDestroyed();
        } else
        if(s != midletSuiteMenu)
        {
            displaySuiteMenu();
        } else
        {
            int menuIndex = midletSuiteMenu.getSelectedIndex();
            if(midletSuiteMenu.getString(menuIndex).equals(ABOUT_MENU_ITEM))
            {
                Form about = new Form(ABOUT_TITLE);
                about.append(ABOUT_TEXT);
                ((Displayable) (about)).addCommand(new Command(BACK_CMD, 4, 1));
                ((Displayable) (about)).addCommand(new Command(EXIT_CMD, 2, 2));
                ((Displayable) (about)).setCommandListener(this);
                Display display = Display.getDisplay(this);
                Form form = about;
                Display target = display;
                _wv_gameCanvas = form;
                target.setCurrent(form);
            } else
            {
                ((Displayable) (midletSuiteMenu)).setCommandListener(null);
                activeMidletClass = getMidletClass(menuIndex);
                activeMidletName = getMidletName(menuIndex);
                activeMidletParams = getMidletParams(menuIndex);
                activeMidletDestroyOnExit = getDestroyOnExit(menuIndex);
                Thread t = new Thread(this);
                t.start();
            }
        }
    }

    /**
     * Runs on the thread started in commandAction(), so the event thread is not held while a class
     * loads or the platform request runs.
     */
    public void run()
    {
        if(activeMidletClass.equals(MORE_GAMES_MENU_ICON))
        {
            boolean exit = true;
            try
            {
                // doShellOut() returns true unless it throws, so the MIDlet exits after a request
                // and returns to the menu on any error.
                if(!doShellOut())
                {
                    exit = false;
                }
            }
            catch(Throwable ignored)
            {
                exit = false;
            }
            if(exit)
            {
                ((javax.microedition.midlet.MIDlet)this).notifyDestroyed();
            } else
            {
                ((Displayable) (midletSuiteMenu)).setCommandListener(this);
            }
        } else
        {
            runMidlet(activeMidletClass);
        }
    }

    /**
     * Drops the menu and collects garbage before loading the game. Bundlet.setMidlet runs before
     * newInstance(), so its settings are in place when the game object is built. Any Exception,
     * such as an unknown class or one that is not a Bundlet, clears the active game and shows the
     * menu again.
     */
    private void runMidlet(String configName)
    {
        try
        {
            midletSuiteMenu = null;
            System.gc();
            Class configClass = Class.forName(configName);
            Bundlet.setMidlet(this, activeMidletName, activeMidletParams, getExitOnShellOut(), activeMidletDestroyOnExit);
            activeMidlet = (Bundlet)configClass.newInstance();
            activeMidlet.startBundlet();
        }
        catch(Exception ex)
        {
            activeMidlet = null;
            activeMidletClass = null;
            displaySuiteMenu();
        }
    }

    public void pausApp()
    {
        if(activeMidlet != null)
        {
            activeMidlet.pauseBundlet();
        }
    }

    /**
     * The menu was cleared in runMidlet(), so displaySuiteMenu() builds a fresh one with its
     * listener attached.
     */
    public void exitMidlet()
    {
        activeMidlet = null;
        activeMidletClass = null;
        System.gc();
        displaySuiteMenu();
    }

    /**
     * Opens the trimmed catalog URL and reports true, meaning exit, whatever platformRequest
     * returns.
     */
    private boolean doShellOut()
        throws Exception
    {
        String url = ((javax.microedition.midlet.MIDlet)this).getAppProperty(MORE_GAMES_PROPERTY);
        url = url.trim();
        ((javax.microedition.midlet.MIDlet)this).platformRequest(url);
        return true;
    }

    /**
     * Returns platformRequest's own answer, which is true when the platform needs the MIDlet to
     * close before handling the request.
     */
    private boolean doShellOutExitOnDevice()
        throws Exception
    {
        String url = ((javax.microedition.midlet.MIDlet)this).getAppProperty(MORE_GAMES_PROPERTY);
        url = url.trim();
        boolean result = ((javax.microedition.midlet.MIDlet)this).platformRequest(url);
        return result;
    }

    /**
     * Opens the URL but reports false, so the caller keeps running.
     */
    private boolean doShellOutExitNever()
        throws Exception
    {
        String url = ((javax.microedition.midlet.MIDlet)this).getAppProperty(MORE_GAMES_PROPERTY);
        url = url.trim();
        ((javax.microedition.midlet.MIDlet)this).platformRequest(url);
        return false;
    }

    /**
     * Registers the URL as the exit URI instead of opening it now, and reports true.
     */
    private boolean doSprintShellOut()
        throws Exception
    {
        String url = ((javax.microedition.midlet.MIDlet)this).getAppProperty(MORE_GAMES_PROPERTY);
        url = url.trim();
        com.sprintpcs.util.System.setExitURI(url);
        return true;
    }

    private static final String OK_CMD = "Ok";
    private static final String EXIT_CMD = "Exit";
    private static final String BACK_CMD = "Back";
    private static final String BUNDLET_NAMES = "BUNDLET-NAMES";
    private static final String MORE_GAMES_MENU_ITEM = "More Games";
    private static final String ABOUT_MENU_ITEM = "About Item";
    private static final String ABOUT_TITLE = "About Title";
    private static final String ABOUT_TEXT = "ABOUT BundleMIDlet";
    private static final String MORE_GAMES_MENU_ICON = "/unity/mgicon.png";
    private static final String ABOUT_MENU_ITEM_ICON = "/unity/about.png";
    private static final String MORE_GAMES_PROPERTY = "UNITYBUNDLECATALOGURL";
    private static final String MIDLET_NAMES = "Test1, Test2";
    private static final String MIDLET_CLASSES = "unity.Bundlet.TestMidlet1, unity.Bundlet.TestMidlet2";
    private static final String MIDLET_ICONS = "/icon1.png, /icon2.png";
    /**
     * Shell-out exit policies; getExitOnShellOut() returns EXIT_ALWAYS.
     */
    public static final int EXIT_DEVICE_SPECIFIC = 1;
    public static final int EXIT_ALWAYS = 0;
    public static final int EXIT_NEVER = 2;
    private List midletSuiteMenu;
    String activeMidletClass;
    String activeMidletName;
    Hashtable activeMidletParams;
    Bundlet activeMidlet;
    boolean activeMidletDestroyOnExit;
    /**
     * Last screen made current by this class, restored by startApp() on resume.
     */
    public static Displayable _wv_gameCanvas = null;
    public SplashImpl strand;

    /**
     * Full-screen splash driven by its own thread. mode 0 loads and shows the image, 1 waits, 2
     * requests the URL in the UNITYPURCHASEURL property, and -1 means finished; startApp() defers
     * to the splash while mode is 0 or above.
     */
    static class SplashImpl extends Canvas
        implements Runnable
    {

        public SplashImpl(BundleMIDlet midlet)
        {
            mode = 0;
            currentScreenImage = null;
            this.midlet = midlet;
            mode = 0;
            setFullScreenMode(true);
        }

        public SplashImpl(BundleMIDlet midlet, int mode)
        {
            this.mode = 0;
            currentScreenImage = null;
            this.midlet = midlet;
            this.mode = mode;
            setFullScreenMode(true);
        }

        /**
         * Repaints at once and returns true while the splash is active, which tells startApp() to
         * stop there.
         */
        public boolean displayStrand()
        {
            if(mode >= 0)
            {
                repaint();
                serviceRepaints();
                return true;
            } else
            {
                return false;
            }
        }

        /**
         * Mode 0 makes the splash current, loads the image and moves on to mode 1; a failed load
         * still moves on, with nothing drawn.
         */
        public void run()
        {
            if(mode == 0)
            {
                Display.getDisplay(midlet).setCurrent(this);
                System.gc();
                try
                {
                    currentScreenImage = Image.createImage(SPLASH_IMAGE);
                    mode = 1;
                    displayStrand();
                }
                catch(Exception ignored)
                {
                    mode = 1;
                }
            }
            if(mode == 1)
            {
                try
                {
                    Thread.sleep(getSplashDuration());
                }
                catch(Throwable ignored) { }
                // onLSK() may switch this instance to mode 2 during the sleep; the check then
                // leaves starting the app to the new mode-2 splash.
                if(mode == 1)
                {
                    // Set before startApp() so that call passes the splash check and shows the
                    // menu.
                    mode = -1;
                    try
                    {
                        midlet.startApp();
                    }
                    catch(Throwable ignored) { }
                    currentScreenImage = null;
                    System.gc();
                }
            } else
            if(mode == 2)
            {
                // Set to -1 first so startApp() below does not defer to this splash; if the
                // request returns true, the app is destroyed instead.
                mode = -1;
                try
                {
                    if(doShellOut())
                    {
                        stopApp();
                        return;
                    }
                }
                catch(Throwable ignored) { }
                try
                {
                    midlet.startApp();
                }
                catch(Throwable ignored) { }
                currentScreenImage = null;
                System.gc();
            }
        }

        protected void showNotify()
        {
            // The host has no current screen yet while the first one is shown, so
            // serviceRepaints() would fail here: a plain repaint is enough.
            repaint();
        }

        private void stopApp()
            throws MIDletStateChangeException
        {
            // destroyApp(true) lets any active Bundlet be destroyed before notifyDestroyed().
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }

        private boolean doShellOut()
            throws Exception
        {
            String url = ((javax.microedition.midlet.MIDlet)midlet).getAppProperty(BUY_URL);
            url = url.trim();
            ((javax.microedition.midlet.MIDlet)midlet).platformRequest(url);
            return true;
        }

        private boolean doShellOutExitOnDevice()
            throws Exception
        {
            String url = ((javax.microedition.midlet.MIDlet)midlet).getAppProperty(BUY_URL);
            url = url.trim();
            boolean result = ((javax.microedition.midlet.MIDlet)midlet).platformRequest(url);
            return result;
        }

        private boolean doShellOutExitNever()
            throws Exception
        {
            String url = ((javax.microedition.midlet.MIDlet)midlet).getAppProperty(BUY_URL);
            url = url.trim();
            ((javax.microedition.midlet.MIDlet)midlet).platformRequest(url);
            return false;
        }

        private boolean doSprintShellOut()
            throws Exception
        {
            String url = ((javax.microedition.midlet.MIDlet)midlet).getAppProperty(BUY_URL);
            url = url.trim();
            com.sprintpcs.util.System.setExitURI(url);
            return true;
        }

        /**
         * Clears to black and centres the image, clamping to the top-left corner when the image is
         * larger. Example: a 240x320 screen and a 176x208 image draw at (32, 56). Anchor 20 is TOP
         * | LEFT.
         */
        protected void paint(Graphics g)
        {
            if(currentScreenImage != null)
            {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                int dx = getWidth() - currentScreenImage.getWidth();
                int dy = getHeight() - currentScreenImage.getHeight();
                int x = dx / 2;
                int y = dy / 2;
                if(x <= 0)
                {
                    x = 0;
                }
                if(y <= 0)
                {
                    y = 0;
                }
                g.drawImage(currentScreenImage, x, y, 20);
            }
        }

        public void keyPressed(int key)
        {
            if(isShellOut() && mode == 1 && key == getLSK())
            {
                onLSK();
            }
        }

        private int getLSK()
        {
            return -6;
        }

        private boolean isShellOut()
        {
            return false;
        }

        /**
         * Moves this splash to mode 2 and replaces midlet.strand with a new mode-2 splash running
         * on its own thread.
         */
        private void onLSK()
        {
            mode = 2;
            midlet.strand = new SplashImpl(midlet, 2);
            (new Thread(midlet.strand)).start();
        }

        private int getSplashDuration()
        {
            return 3000;
        }

        /**
         * Written both by the splash thread and by onLSK() from key handling.
         */
        transient int mode;
        private Image currentScreenImage;
        private final BundleMIDlet midlet;
        private static final String SPLASH_IMAGE = "/unity/splash.png";
        private static final String BUY_URL = "UNITYPURCHASEURL";
    }

}
