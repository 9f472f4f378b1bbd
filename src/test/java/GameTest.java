/*
 * Drives the one game Main started. While the loop is paused, the tests set positions directly,
 * call tick and keyPressed by hand, and read pixels by painting into an offscreen image. Order
 * matters because each test inherits the state the previous one left: test 6 spends every life and
 * test 7 shuts the game down.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * What a player does, in one game that Main started in the emulator; the game over and the exit end
 * it, so they come last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {
    static GameScreen screen;

    @BeforeAll
    static void start() throws InterruptedException {
        screen = Emulator.start();
    }

    /**
     * Goes through getKeyCode so that the game action reaches keyPressed the way a real key would.
     */
    static void press(final int action, final int times) {
        for (int i = 0; i < times; ++i) {
            screen.keyPressed(screen.getKeyCode(action));
        }
    }

    /**
     * Ticks at most 500 times, then fails if the condition still does not hold.
     */
    static void tickUntil(final java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); ++i) {
            screen.tick();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Paints a whole frame into a mutable image and reads one pixel with the alpha byte masked
     * off.
     */
    static int pixel(final int x, final int y) {
        final Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    @Order(1)
    void startShowsTheSceneAndTheLivesLineAndATickMovesItOn() {
        final int[] kinds = { 0, 1, 2, 3, 5, 6 };
        for (int i = 0; i < kinds.length; ++i) {
            assertEquals(kinds[i], screen.enemies[i].enemyKind);
        }
        assertEquals(3, screen.units.length);
        assertEquals(Player.STARTED, screen.music.getState());
        final Enemy player = screen.player;
        final int ticks = screen.tickCount;
        player.posY = 250;
        screen.tick();
        assertEquals(ticks + 1, screen.tickCount);
        // 12 is half the player's height.
        assertEquals(250 + 12 - (screen.getHeight() >> 1), screen.cameraY);
        // At the world's foot the camera stops, and the player stands below the pause box.
        player.posY = 376;
        screen.tick();
        assertEquals(400 - screen.getHeight(), screen.cameraY);
        // The font's first glyph, then the player standing (icon set 0).
        assertEquals(0xFFFF00, pixel(3, 3));
        // The player's screen row is 376 - (400 - H) = H - 24, so this pixel lies 2 px into its
        // sprite.
        assertEquals(0x2040FF, pixel(player.posX + 2, screen.getHeight() - 22));
    }

    @Test
    @Order(2)
    void pauseStopsTheWorldAndAKeyResumesIt() throws InterruptedException {
        // Pausing through Main stops the ticks but not the repaints, so the pause box shows at
        // (12, 42).
        Main.instance.pauseApp();
        final int ticks = screen.tickCount;
        Thread.sleep(200);
        assertEquals(ticks, screen.tickCount);
        assertEquals(0x606060, pixel(12, 42));
        // FIRE only resumes here; no shot is launched.
        press(Canvas.FIRE, 1);
        assertFalse(screen.paused);
        Thread.sleep(200);
        assertTrue(screen.tickCount > ticks);
        // Paused again so the later tests tick by hand without the loop running alongside.
        screen.pauseGame(true);
        Thread.sleep(200);
    }

    @Test
    @Order(3)
    void actorsTurnToThePlayerAndAnimate() {
        final Enemy shadow = screen.enemies[1];
        // The player is placed 40 px right of the shadow and 10 px above it, so its next tick in
        // state 0 turns it to direction 2, right.
        screen.player.posX = shadow.posX + 40;
        screen.player.posY = shadow.posY - 10;
        final int frame = shadow.packedFrame;
        screen.tick();
        assertEquals(2, shadow.animIndex);
        tickUntil(() -> shadow.packedFrame != frame);
    }

    @Test
    @Order(4)
    void walkTurnsThePlayerAPropStopsItAndDepthFollowsTheProp() {
        final Enemy player = screen.player;
        // Below the type-29 prop at (60, 90), 28 high.
        player.posX = 62;
        player.posY = 140;
        press(Canvas.UP, 10);
        // Ten 4 px steps would reach 100, but the prop stops the player at 120 after five.
        assertEquals(120, player.posY);
        assertEquals(1, player.animSet);
        assertEquals(0, player.animIndex);
        press(Canvas.RIGHT, 1);
        // One step right from 62, and the player now faces 2.
        assertEquals(66, player.posX);
        assertEquals(2, player.animIndex);
        // The broken type-22 prop at (110, 180) has no hitbox: its column tops decide the layer.
        final Unit prop = screen.units[1];
        prop.reset();
        player.posX = 114;
        player.posY = 150;
        press(Canvas.DOWN, 2);
        // After two steps, at posY 158, the player is behind the prop; five more bring it to 178,
        // in front.
        assertEquals(0, player.layer);
        press(Canvas.DOWN, 5);
        assertEquals(178, player.posY);
        assertEquals(2, player.layer);
    }

    @Test
    @Order(5)
    void shotsHurtKillAndBreak() {
        final Enemy player = screen.player;
        final Enemy enemy = screen.enemies[3];
        // Level with the enemy and 40 px to its left, so one step right and a shot along that
        // facing reach it.
        player.posX = enemy.posX - 40;
        player.posY = enemy.posY;
        press(Canvas.RIGHT, 1);
        press(Canvas.FIRE, 1);
        // The first hit leaves 2 of its 3 health.
        tickUntil(() -> enemy.health == 2);
        assertEquals(3, enemy.state);
        assertEquals(1, enemy.barVisible);
        // The shot stops at the impact.
        assertEquals(1, screen.paths[0].state);
        press(Canvas.FIRE, 1);
        tickUntil(() -> enemy.health == 1);
        press(Canvas.FIRE, 1);
        tickUntil(() -> enemy.health == 0);
        // At 0 the enemy resets, loses its hitbox and starts falling.
        assertFalse(enemy.hasHitbox);
        final int y = enemy.posY;
        // The fall ends lying, moved down by its move frame.
        tickUntil(() -> enemy.animSet == 4);
        assertEquals(y + 4, enemy.posY);
        assertTrue(enemy.active);
        // The type-3 prop at (30, 240) vanishes after two shots from its right.
        final Unit prop = screen.units[0];
        // One step left brings the player to x 60 facing the prop, and two shots empty its health
        // of 2.
        player.posX = 64;
        player.posY = 238;
        press(Canvas.LEFT, 1);
        press(Canvas.FIRE, 1);
        tickUntil(() -> prop.health == 1);
        press(Canvas.FIRE, 1);
        tickUntil(() -> !prop.active);
    }

    @Test
    @Order(6)
    void touchingAnEnemyCostsLivesAndTheLastEndsTheGame() throws InterruptedException {
        final Enemy player = screen.player;
        final Enemy enemy = screen.enemies[2];
        // Each pass puts the player on enemies[2] and ticks until contact has cost a life;
        // loseLife leaves the player's state at 0 each time.
        for (int lives = 2; lives >= 0; --lives) {
            player.posX = enemy.posX;
            player.posY = enemy.posY;
            final int left = lives;
            tickUntil(() -> screen.lives == left);
            assertEquals(0, player.state);
        }
        assertEquals(7, screen.playPhase);
        final int y = player.posY;
        // At game over a key no longer moves the player.
        press(Canvas.UP, 1);
        assertEquals(y, player.posY);
        // Even unpaused, phase 7 keeps the loop from ticking.
        screen.pauseGame(false);
        final int ticks = screen.tickCount;
        Thread.sleep(200);
        assertEquals(ticks, screen.tickCount);
    }

    @Test
    @Order(7)
    void exitStopsTheMusicAndTheLoopOnce() {
        final Player music = screen.music;
        // quit follows destroyApp to show a second shutdown does no harm; the music ends closed
        // and the loop flag cleared.
        Main.instance.destroyApp(true);
        Main.quit();
        assertEquals(Player.CLOSED, music.getState());
        assertFalse(screen.running);
        assertNull(Main.instance);
    }
}
