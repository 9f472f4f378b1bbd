/*
 * Boots Main in the headless emulator once per JVM, with an in-memory record store and the system
 * class loader, then pauses the screen and waits. Later calls return the same screen.
 */
import org.microemu.app.Headless;

/**
 * Starts Main in MicroEmulator's Headless host once a JVM and pauses it, so that tests tick the
 * game themselves.
 */
final class Emulator {
    private static GameScreen screen;

    static GameScreen start() throws InterruptedException {
        // Every test class shares this screen, so state left by one class carries into the next.
        if (screen == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
            screen = Main.gameCanvas;
            screen.pauseGame(true);
            // Lets a tick that was under way end.
            Thread.sleep(200);
        }
        return screen;
    }
}
