/*
 * Checks LinePath's line stepping, its counters, and its falling and growing states, using the
 * shared emulator screen only as the game passed to update. Fields are set directly to put a path
 * into a given state.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LinePathTest {
    static GameScreen screen;

    @BeforeAll
    static void start() throws InterruptedException {
        screen = Emulator.start();
    }

    /**
     * Steps one point per advance(1) from (0, 0) and compares each point with the expected pairs.
     */
    static void assertTrace(final int toX, final int toY, final int... points) {
        final LinePath path = new LinePath(true);
        path.setLine(0, 0, toX, toY);
        for (int i = 0; i < points.length; i += 2) {
            path.advance(1);
            assertEquals(points[i], path.lineX);
            assertEquals(points[i + 1], path.lineY);
        }
    }

    @Test
    void setLineAndAdvanceTraceFlatAndSteepLines() {
        // (4, 2) is flat, so x steps every time and y every second step; (-2, 4) is steep, so y
        // leads.
        assertTrace(4, 2, 1, 1, 2, 1, 3, 2, 4, 2);
        assertTrace(-2, 4, -1, 1, -1, 2, -2, 3, -2, 4);
    }

    @Test
    void idleAndMovingPathsRunOutTheirCounters() {
        final LinePath path = new LinePath(false);
        // setIdle(true) deactivates the path at once.
        path.setIdle(true);
        assertFalse(path.active);
        path.setIdle(false);
        // After setIdle(false) the path stays active for 16 updates and ends on the 17th.
        for (int i = 0; i < 16; ++i) {
            path.update(screen);
        }
        assertTrue(path.active);
        path.update(screen);
        assertFalse(path.active);
        // State 3 and state 4's sub-mode 4 move three steps an update.
        for (int mode = 3; mode <= 4; ++mode) {
            path.setLine(0, 0, 1, 0);
            path.state = (byte)mode;
            path.subMode = 4;
            path.counter = 1;
            // One update moves 3 px along x and uses up counter 1; the next update ends the path.
            path.update(screen);
            assertTrue(path.active);
            assertEquals(3, path.lineX);
            path.update(screen);
            assertFalse(path.active);
        }
    }

    /**
     * A state-4 path from (0, 10), falling toward a limit of 20 on layer 1, in the given sub-mode.
     */
    static LinePath fall(final int subMode) {
        final LinePath path = new LinePath(true);
        path.state = 4;
        path.subMode = (byte)subMode;
        path.lineY = 10;
        path.error = 20;
        path.stepX = -4;
        path.stepY = 2;
        path.majorStep = 1;
        path.minorStep = 1;
        path.layer = 1;
        return path;
    }

    @Test
    void fallingPathsStopPastTheirLimit() {
        final LinePath path = fall(1);
        // The speed grows -2, 0, 2, 4, 6: y 7, 6, 7, 10, 15, then 22 is past 20.
        final int[] ys = { 7, 6, 7, 10, 15 };
        for (int i = 0; i < ys.length; ++i) {
            path.update(screen);
            assertEquals(ys[i], path.lineY);
            assertEquals(ys[i], path.screenY);
        }
        path.update(screen);
        // Once past its limit the path stops at x 6, drops to layer 0 and stays there on later
        // updates.
        assertEquals(6, path.lineX);
        assertFalse(path.active);
        assertEquals(0, path.layer);
        path.update(screen);
        assertEquals(6, path.lineX);
        // Sub-mode 3 stays active through the same six updates.
        final LinePath visible = fall(3);
        for (int i = 0; i < 6; ++i) {
            visible.update(screen);
        }
        assertTrue(visible.active);
    }

    @Test
    void subModeTwoTurnsIntoStateSixThatGrowsAndEnds() {
        final LinePath path = fall(2);
        for (int i = 0; i < 6; ++i) {
            path.update(screen);
        }
        assertEquals(6, path.state);
        // State 6 begins with a random counter from 15 to 24.
        assertTrue(path.counter >= 15 && path.counter < 25);
        path.counter = 6;
        // Six updates count down cycling 0..4, then majorStep grows to 8.
        final int[] cycle = { 1, 2, 3, 4, 0, 1, 5, 6, 7 };
        for (int i = 0; i < cycle.length; ++i) {
            path.update(screen);
            assertEquals(cycle[i], path.errorAdvance);
        }
        // At majorStep 8 the path ends on the next update.
        assertEquals(8, path.majorStep);
        assertTrue(path.active);
        path.update(screen);
        assertFalse(path.active);
    }
}
