import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * startApp can run again after pauseApp, so the null check on instance keeps one GameScreen across
 * resumes.
 */
public class Main extends MIDlet {
    public static Main instance = null;
    public static GameScreen gameCanvas = null;
    
    public final void startApp() {
        if (instance == null) {
            instance = this;
            final Display display = Display.getDisplay(this);
            display.setCurrent(gameCanvas = new GameScreen(display));
        }
    }
    
    public final void pauseApp() {
        gameCanvas.pauseGame(true);
    }
    
    public final void destroyApp(final boolean unconditional) {
        shutdown();
    }
    
    public static void quit() {
        shutdown();
    }
    
    /**
     * Synchronized, and guarded by instance, so shutdown runs once whether destroyApp or quit calls
     * it first.
     */
    private static synchronized void shutdown() {
        if (instance != null) {
            Display.getDisplay(instance).setCurrent(null);
            gameCanvas.stopMusic();
            gameCanvas.running = false;
            gameCanvas = null;
            instance.notifyDestroyed();
            instance = null;
        }
    }
}
