/*
 * Scene object whose type indexes shared static tables that must be loaded before any unit is
 * built. sheetSelect holds four bytes per type (sheet and frame when alive, then when dead),
 * offsetTable a base-line offset, frameData optional per-column tops, and hitPolygons eight signed
 * bytes per type. The constructor sizes the unit from its sprite frame, sideOf orders other
 * entities against its base line, containsPoint and overlaps test hits, and paint picks the alive
 * or dead frame by health.
 */
import javax.microedition.lcdui.Graphics;

public class Unit extends Entity {
    public static SpriteSheet spriteSheetA;
    public static SpriteSheet spriteSheetB;
    public static byte[] sheetSelect;
    public static byte[] offsetTable;
    public static byte[][] frameData;
    public static byte[] hitPolygons;
    public short maxHealth;
    public short health;
    public byte barVisible;
    public int hitboxOffset;
    public boolean hasHitbox;
    public byte type;
    public int posX;
    public int posY;
    public byte width;
    public byte height;
    public byte[] columnTops;
    
    public Unit(final byte type, final int posX, final int posY, final int hitPoints) {
        this.kind = 0;
        this.active = true;
        this.type = type;
        this.posX = posX;
        this.posY = posY;
        this.hasHitbox = (this.type < 42);
        this.layer = 1;
        // hitPoints passes through a byte, so values outside -128..127 wrap; for example 200
        // becomes -56.
        this.maxHealth = this.health = (short)(byte)hitPoints;
        this.barVisible = 0;
        this.columnTops = Unit.frameData[this.type];
        if (this.type > 0 && this.type < 42) {
            // Example: type 3 uses slot 12 when alive and 14 when dead, and hitboxOffset 24.
            final int slot = (this.type << 2) + ((this.health != 0) ? 0 : 2);
            final byte frame = Unit.sheetSelect[slot + 1];
            if (Unit.sheetSelect[slot] == 0) {
                this.width = (byte)Unit.spriteSheetA.frameWidth(frame);
                this.height = (byte)Unit.spriteSheetA.frameHeight(frame);
            }
            else {
                this.width = (byte)Unit.spriteSheetB.frameWidth(frame);
                this.height = (byte)Unit.spriteSheetB.frameHeight(frame);
            }
            this.hitboxOffset = this.type << 3;
        }
        switch (this.type) {
            case 0: {
                break;
            }
            case 43: {
                this.screenY = this.posY + this.height;
                break;
            }
            default: {
                this.screenY = this.posY + Unit.offsetTable[this.type];
                break;
            }
        }
    }
    
    // -1 when the entity is above this unit's base line, 1 on or below it, 0 outside its columns.
    public final int sideOf(final Entity entity) {
        int pointX = 0;
        Enemy enemy = null;
        switch (entity.kind) {
            case 1: {
                enemy = (Enemy)entity;
                // The entity is reduced to one point: an enemy's horizontal centre or a path's
                // lineX, with its screenY; other kinds use x 0.
                pointX = enemy.posX + (enemy.width >> 1);
                break;
            }
            case 2: {
                pointX = ((LinePath)entity).lineX;
                break;
            }
        }
        final int dx = pointX - this.posX;
        final int dy = entity.screenY - this.posY;
        if (dx >= 0 && dx < this.width) {
            if (dy >= 0 && dy <= this.height) {
                if (this.columnTops != null) {
                    // Example with no columnTops: posY 100 and an offsetTable value of 12 give -1
                    // for screenY 108 and 1 for 115, if height covers them.
                    if (dy < this.columnTops[dx]) {
                        return -1;
                    }
                    return 1;
                }
                else {
                    if (dy < Unit.offsetTable[this.type]) {
                        return -1;
                    }
                    return 1;
                }
            }
            else {
                final int topDy;
                // An enemy whose bottom is past the box but whose top lies within it still counts
                // as in front.
                if (entity.kind == 1 && (topDy = dy - enemy.height) >= 0 && topDy <= this.height) {
                    return 1;
                }
            }
        }
        return 0;
    }
    
    // Point-in-quadrilateral test: inside when all four edge cross products share a sign.
    public final boolean containsPoint(final int px, final int py) {
        if (!this.hasHitbox) {
            return false;
        }
        final int dx = px - this.posX;
        final int dy = py - this.posY;
        // Inclusive bounding box first; polygon corners are signed bytes relative to posX and
        // posY.
        if (dx < 0 || dx > this.width || dy < 0 || dy > this.height) {
            return false;
        }
        int offset = this.hitboxOffset;
        final byte x1 = Unit.hitPolygons[offset++];
        final byte y1 = Unit.hitPolygons[offset++];
        final byte x2 = Unit.hitPolygons[offset++];
        final byte y2 = Unit.hitPolygons[offset++];
        final byte x3 = Unit.hitPolygons[offset++];
        final byte y3 = Unit.hitPolygons[offset++];
        final byte x4 = Unit.hitPolygons[offset++];
        final byte y4 = Unit.hitPolygons[offset];
        final int cross1 = (dy - y1) * (x2 - x1) - (dx - x1) * (y2 - y1);
        final int cross2 = (dy - y2) * (x3 - x2) - (dx - x2) * (y3 - y2);
        final int cross3 = (dy - y3) * (x4 - x3) - (dx - x3) * (y4 - y3);
        // Only sign bits are compared, so either winding order works, and a point on an edge gives
        // 0 and sides with positive products.
        return (cross1 & 0x80000000) == (cross2 & 0x80000000) && (cross2 & 0x80000000) == (cross3 & 0x80000000)
                && (cross3 & 0x80000000) == ((dy - y4) * (x1 - x4) - (dx - x4) * (y1 - y4) & 0x80000000);
    }
    
    public final boolean overlaps(final Unit unit) {
        final int right = this.posX + this.width;
        final int bottom = this.posY + this.height;
        final int otherRight = unit.posX + unit.width;
        final int otherBottom = unit.posY + unit.height;
        // Boxes are separated only when one lies strictly left of or above the other, so touching
        // edges overlap: x 0..10 and 10..20 give true; an edge test is skipped for a zero-size
        // box.
        if ((otherRight > unit.posX && otherRight < this.posX) || (otherBottom > unit.posY && otherBottom < this.posY)
                || (right > this.posX && right < unit.posX) || (bottom > this.posY && bottom < unit.posY)) {
            return false;
        }
        return true;
    }
    
    public void reset() {
        this.health = 0;
        // Types from 20 stay active and from 26 keep their hitbox; health 0 makes paint use the
        // dead frame.
        this.active = (this.type >= 20);
        this.hasHitbox = (this.type >= 26);
    }
    
    public final void paint(final Graphics graphics) {
        final int slot = (this.type << 2) + ((this.health != 0) ? 0 : 2);
        final byte frame = Unit.sheetSelect[slot + 1];
        if (Unit.sheetSelect[slot] == 0) {
            Unit.spriteSheetA.paint(graphics, frame, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        Unit.spriteSheetB.paint(graphics, frame, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void paintHealthBar(final Graphics graphics, final int minY) {
        final int barX = this.posX + (this.width >> 1) - 13;
        int barY = this.posY - 7;
        // The bar sits 7 px above the unit unless that is above minY, and then 2 px below it.
        if (barY < minY) {
            barY = this.posY + this.height + 2;
        }
        graphics.setColor(0);
        graphics.fillRect(barX, barY, 26, 5);
        graphics.setColor(0xFF0000);
        graphics.fillRect(barX + 1, barY + 1, 24, 3);
        graphics.setColor(0x00FF00);
        // Green length is 24 * health / maxHealth: 5 of 10 gives 12 px.
        graphics.fillRect(barX + 1, barY + 1, ((this.health << 4) + (this.health << 3)) / this.maxHealth, 3);
    }
}
