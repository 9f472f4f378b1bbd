/*
 * Builds loose Enemy objects next to the running game and ticks them by hand, checking animation
 * choice and timing, state timers, facing, hit tests and reset per kind. Emulator.start must run
 * first so that game.dat's tables are already loaded into Enemy.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Enemies away from the game's props, with game.dat's animations: set 1 walks in eight
 * directions (delay 2), set 3 falls in four (three frames of delay 3, the second moving 4 px
 * down) and set 4 lies.
 */
class EnemyTest {
    @BeforeAll
    static void start() throws InterruptedException {
        Emulator.start();
    }

    static Enemy enemy(final int kind) {
        // Each is 12 by 25 at (130, 330), so its centre is (136, 342).
        return new Enemy(kind, 12, 25, 130, 330, 3);
    }

    static void tick(final Enemy enemy, final int times) {
        for (int i = 0; i < times; ++i) {
            enemy.tick();
        }
    }

    @Test
    void setAnimKeepsWhatIsMinusOneAndHalvesFourAnimationSets() {
        final Enemy enemy = enemy(2);
        enemy.setAnim(1, 2);
        tick(enemy, 3);
        // Three ticks are enough to leave walk frame 0.
        assertEquals(1, enemy.frameIndex);
        // Repeating the current set or direction, or passing -1 for either, keeps the running
        // animation and its frame.
        enemy.setAnim(1, -1);
        enemy.setAnim(-1, 2);
        assertEquals(1, enemy.frameIndex);
        enemy.setAnim(-1, 3);
        // A new direction picks that direction's frame list and restarts at frame 0.
        assertSame(Enemy.animTable[1][3], enemy.frames);
        assertEquals(0, enemy.frameIndex);
        enemy.setAnim(3, 5);
        // Set 3 has four directions, so direction 5 reads list 5 >> 1 = 2 while animIndex keeps 5.
        assertSame(Enemy.animTable[3][2], enemy.frames);
        assertEquals(5, enemy.animIndex);
    }

    @Test
    void tickTimesFramesMovesOnMoveFramesAndCallsBackAtTheEnd() {
        final Enemy enemy = enemy(2);
        enemy.frameDelay = 1;
        enemy.setAnim(3, 0);
        // The first frame's own delay of 3 shows it 4 ticks, then frameDelay 1 shows each 2.
        tick(enemy, 3);
        assertEquals(0, enemy.frameIndex);
        tick(enemy, 1);
        assertEquals(1, enemy.frameIndex);
        // Frame 1 is the move frame, so posY goes from 330 to 334 as soon as it shows.
        assertEquals(334, enemy.posY);
        tick(enemy, 2);
        assertEquals(2, enemy.frameIndex);
        tick(enemy, 1);
        // Set 3 is still shown for one tick after its last frame; on the next tick the game's
        // onAnimationEnd turns it into set 4.
        assertEquals(3, enemy.animSet);
        tick(enemy, 1);
        assertEquals(4, enemy.animSet);
    }

    @Test
    void statesRunOutInTurn() {
        final Enemy enemy = enemy(2);
        enemy.setAnim(0, 4);
        enemy.state = 3;
        // A timer of 1 holds state 3 through one tick, and the state ends on the second.
        enemy.stateTimer = 1;
        tick(enemy, 1);
        assertEquals(3, enemy.state);
        tick(enemy, 1);
        assertEquals(0, enemy.state);
        // The push along the facing (down) halves each tick; the expiry tick does not push.
        enemy.state = 5;
        enemy.stateTimer = 3;
        // From 330 the push adds 4, 2 and 1, then nothing on the expiry tick.
        final int[] ys = { 334, 336, 337, 337 };
        for (int i = 0; i < ys.length; ++i) {
            tick(enemy, 1);
            assertEquals(ys[i], enemy.posY);
        }
        // State 7 lasts 31 ticks before 8, and state 8 keeps the enemy active for 8 more ticks
        // before the 9th clears it.
        assertEquals(7, enemy.state);
        tick(enemy, 30);
        assertEquals(7, enemy.state);
        tick(enemy, 1);
        assertEquals(8, enemy.state);
        tick(enemy, 8);
        assertTrue(enemy.active);
        tick(enemy, 1);
        assertFalse(enemy.active);
    }

    @Test
    void faceTowardPicksOneOfEightDirections() {
        final Enemy enemy = enemy(2);
        enemy.setAnim(0, 0);
        // Clockwise from up, around the centre (136, 342).
        final int[] offsets = { 0, -30, 15, -30, 30, 0, 15, 30, 0, 30, -15, 30, -30, 0, -15, -30 };
        for (int direction = 0; direction < 8; ++direction) {
            // Diagonals use a 1:2 offset and still count as diagonal; for example, (151, 312)
            // gives 1, up-right.
            enemy.faceToward(136 + offsets[direction << 1], 342 + offsets[(direction << 1) + 1]);
            assertEquals(direction, enemy.animIndex);
        }
    }

    @Test
    void isHittableHonoursImmunitiesAndTheInset() {
        final Enemy player = enemy(0);
        // The player, kind 0, refuses 0 but accepts -1.
        assertFalse(player.isHittable(136, 342, 0));
        assertTrue(player.isHittable(136, 342, -1));
        final Enemy enemy = enemy(3);
        assertFalse(enemy.isHittable(136, 342, 1));
        // Kind 3 counts only inside its box shrunk by 3 px: 133 and 139 across, and 333 to 352
        // down, are in, while 132 and 353 are out.
        assertTrue(enemy.isHittable(133, 333, 0));
        assertFalse(enemy.isHittable(132, 342, 0));
        assertTrue(enemy.isHittable(139, 352, 0));
        assertFalse(enemy.isHittable(136, 353, 0));
        // Kind 5 has no inset, so its top-left corner already counts.
        assertTrue(enemy(5).isHittable(130, 330, 0));
        enemy.health = 0;
        // Health 0 refuses even -1.
        assertFalse(enemy.isHittable(136, 342, -1));
    }

    @Test
    void resetByKind() {
        final Enemy vanishing = enemy(5);
        final Enemy still = enemy(6);
        final Enemy falling = enemy(2);
        falling.setAnim(0, 2);
        vanishing.reset();
        still.reset();
        falling.reset();
        assertFalse(vanishing.active);
        assertTrue(still.active);
        assertTrue(still.hasHitbox);
        assertEquals(0, still.health);
        // Kind 2 starts falling in set 3, enters state 6 and loses its hitbox, while kind 6 keeps
        // its hitbox at health 0.
        assertEquals(3, falling.animSet);
        assertEquals(6, falling.state);
        assertFalse(falling.hasHitbox);
    }
}
