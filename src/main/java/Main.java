import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * startApp can run again after pauseApp, so the null check on exit keeps one GameScreen across
 * resumes.
 */
public class Main extends MIDlet {
    public static Main exit = null;
    public static GameScreen gameCanvas = null;
    
    public final void startApp() {
        if (exit == null) {
            exit = this;
            final Display display;
            (display = Display.getDisplay(this)).setCurrent(gameCanvas = new GameScreen(display));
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
     * Synchronized, and guarded by exit, so shutdown runs once whether destroyApp or quit calls it
     * first.
     */
    private static synchronized void shutdown() {
        if (exit != null) {
            Display.getDisplay(exit).setCurrent(null);
            gameCanvas.stopMusic();
            gameCanvas.running = false;
            gameCanvas = null;
            exit.notifyDestroyed();
            exit = null;
        }
    }
}
