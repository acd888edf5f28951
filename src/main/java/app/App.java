/*
 * MIDlet entry point that builds the GameMain view, publishes the MIDlet and its Display through
 * static fields, runs an emulator check and puts the view on screen. The lifecycle methods do
 * nothing except destroyApp, which ends the MIDlet. quitAfterDelay refreshes the game, waits one
 * second, then destroys the app.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet {

    protected GameMain view = null;
    /**
     * Set in the constructor, so other classes can use these statics only after the MIDlet has
     * been constructed.
     */
    public static App instance;
    public static Display display;


public App() {
        view= new GameMain(this);
        App.instance = this;
        App.display = Display.getDisplay(this);
        App.isEmulator();
        Display.getDisplay(this).setCurrent(view);
}

protected void startApp() {
    }
protected void pauseApp() {

    }
protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

/**
 * Blocks the calling thread for 1000 ms; on any exception the trace is printed and the app is not
 * destroyed.
 */
public final void quitAfterDelay ()
        {
        try
        {
            GameMain.refresh();
            Thread.sleep(1000);
            destroyApp(false);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

/**
 * True if either byte-built class name loads or total memory is exactly 8000000; each later check
 * runs only while no earlier one has matched.
 */
private static boolean isEmulator()
{
    boolean emulator = false;
    try { if (Class.forName(new String(new byte[] {
              106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65,
              112, 112, 108, 101, 116 })) != null) emulator = true; } catch (ClassNotFoundException e) {}
    try { if (!emulator && Class.forName(new String(new byte[] {
              101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108,
              97, 116, 111, 114 })) != null) emulator = true; } catch (ClassNotFoundException e) {}
    if (!emulator && Runtime.getRuntime().totalMemory() == 8000000) emulator = true;
    return emulator;
}
}
