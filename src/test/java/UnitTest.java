/*
 * Builds real units after the emulator has loaded their tables, then checks frame choice, hit-quad
 * tests, overlap, front/behind ordering against other sprites and what reset does to each type.
 * The pixel helper paints one unit onto a fresh 30x30 mutable image and reads back a single
 * colour, so frame choice is tested by what actually gets drawn.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Units built from game.dat's tables: type 3 (sheet A, 16x20, base line 14), type 22 (sheet B,
 * 24x24 alive and 24x10 broken, a diamond quad, column tops 14 at the sides to 20 in the middle)
 * and type 29.
 */
class UnitTest {
    @BeforeAll
    static void start() throws InterruptedException {
        Emulator.start();
    }

    /**
     * Uses a new image on every call so earlier paints can't leak in, and masks off alpha so
     * results compare as plain RGB.
     */
    static int pixel(final Unit unit, final int x, final int y) {
        final Image image = Image.createImage(30, 30);
        unit.paint(image.getGraphics());
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    void healthChoosesTheFrameFromSheetSelect() {
        final Unit unit = new Unit((byte)22, 0, 0, 2);
        assertEquals(24, unit.height);
        // With health 0 the broken frame, 10 px high, is chosen.
        assertEquals(10, new Unit((byte)22, 0, 0, 0).height);
        assertEquals(0x909090, pixel(unit, 1, 20));
        unit.health = 0;
        // The broken frame ends at row 10, so row 20 keeps the blank image's white.
        assertEquals(0xFFFFFF, pixel(unit, 1, 20));
        assertEquals(0x8B5A2B, pixel(new Unit((byte)3, 0, 0, 2), 1, 1));
    }

    @Test
    void containsPointTestsTheQuadInEitherWinding() {
        final Unit unit = new Unit((byte)22, 100, 100, 2);
        assertTrue(unit.containsPoint(112, 112));
        assertFalse(unit.containsPoint(102, 102));
        assertFalse(unit.containsPoint(99, 112));
        // On an edge: inside for this winding, outside for the reverse one.
        assertTrue(unit.containsPoint(106, 106));
        // hitPolygons is shared by every unit, so it is swapped for a clone and restored
        // afterwards, which keeps other tests' units unaffected.
        final byte[] quads = Unit.hitPolygons;
        Unit.hitPolygons = quads.clone();
        // The same diamond, (0,12) (12,24) (24,12) (12,0), written over this unit's quad in the
        // opposite winding.
        System.arraycopy(new byte[] { 0, 12, 12, 24, 24, 12, 12, 0 }, 0, Unit.hitPolygons, unit.hitboxOffset, 8);
        assertTrue(unit.containsPoint(112, 112));
        assertFalse(unit.containsPoint(106, 106));
        Unit.hitPolygons = quads;
    }

    @Test
    void touchingEdgesOverlap() {
        final Unit unit = new Unit((byte)3, 0, 0, 2);
        // Type 3 is 16 wide, so at x 16 the edges touch and count as overlapping, while at 17
        // there is a gap; the same holds at 20 and 21 vertically.
        assertTrue(unit.overlaps(new Unit((byte)3, 16, 0, 2)));
        assertFalse(unit.overlaps(new Unit((byte)3, 17, 0, 2)));
        assertTrue(unit.overlaps(new Unit((byte)3, 0, 20, 2)));
        assertFalse(unit.overlaps(new Unit((byte)3, 0, 21, 2)));
    }

    @Test
    void sideOfFollowsColumnTopsTheBaseLineAndAnEnemysTopEdge() {
        final Unit prop = new Unit((byte)22, 100, 100, 2);
        final Enemy enemy = new Enemy(2, 12, 24, 106, 0, 3);
        // The prop's middle column top is 100 + 20 = 120, so feet at 119 sort behind (-1) and feet
        // at 120 sort in front (1).
        enemy.screenY = 119;
        assertEquals(-1, prop.sideOf(enemy));
        enemy.screenY = 120;
        assertEquals(1, prop.sideOf(enemy));
        // At the prop's left column the top is 14.
        enemy.posX = 94;
        enemy.screenY = 114;
        assertEquals(1, prop.sideOf(enemy));
        // At x 130 the enemy is clear of the prop's 24 px width, so neither side applies and 0 is
        // returned.
        enemy.posX = 130;
        assertEquals(0, prop.sideOf(enemy));
        final Unit box = new Unit((byte)3, 0, 0, 2);
        enemy.posX = 2;
        // The box's base line is 0 + 14: 13 sorts behind, 14 sorts in front.
        enemy.screenY = 13;
        assertEquals(-1, box.sideOf(enemy));
        enemy.screenY = 14;
        assertEquals(1, box.sideOf(enemy));
        // Feet below the box, top edge inside it: in front; a path there is beside it.
        enemy.screenY = 30;
        assertEquals(1, box.sideOf(enemy));
        final LinePath path = new LinePath(true);
        path.lineX = 8;
        path.screenY = 30;
        assertEquals(0, box.sideOf(path));
    }

    @Test
    void resetBreaksByType() {
        final Unit small = new Unit((byte)3, 0, 0, 2);
        final Unit middle = new Unit((byte)22, 0, 0, 2);
        final Unit large = new Unit((byte)29, 0, 0, 2);
        // Type 3 is deactivated, type 22 stays active but loses its hitbox so no point hits it,
        // and type 29 keeps its hitbox with health 0.
        small.reset();
        middle.reset();
        large.reset();
        assertFalse(small.active);
        assertTrue(middle.active);
        assertFalse(middle.hasHitbox);
        assertFalse(middle.containsPoint(12, 12));
        assertTrue(large.active);
        assertTrue(large.hasHitbox);
        assertEquals(0, large.health);
    }
}
