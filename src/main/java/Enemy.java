/*
 * Animated enemy actor layered on Unit with type 0. The shared sprite sheets and animTable are
 * static and must be loaded, and game set, before enemies tick or paint. setAnim picks a frame
 * list from animTable, tick steps through it each game tick and runs the state timer, and
 * paintState draws the current packed frame with the sheet chosen by enemyKind. Frames whose move
 * flag is set shift the enemy through game.moveActor instead of being drawn at their offset.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Unit
{
    public static SpriteSheet[] iconSets;
    public static SpriteSheet hairSprites;
    public static SpriteSheet bodySprites;
    public static SpriteSheet shadowSprites;
    public static SpriteSheet armSprites;
    public static SpriteSheet deathSprites;
    public static int[][][] animTable;
    public static final byte[] bobOffsets;
    public static final byte[] defaultFrames;
    public static final byte[] deathFrames;
    public static final byte[] teleportFrames;
    public static GameScreen game;
    /**
     * Selects behaviour in the constructor, reset, isHittable and paintState; kinds 5 and 6 are
     * handled apart from the rest.
     */
    public byte enemyKind;
    /**
     * Indexes into animTable; animIndex keeps the full direction 0-7 even when the set stores only
     * four directions.
     */
    public byte animSet;
    public byte animIndex;
    public byte frameIndex;
    public byte frameCount;
    public byte frameTimer;
    public byte frameDelay;
    public int packedFrame;
    public int[] frames;
    public byte[] cycle;
    public byte hitInset;
    public byte phase;
    public byte hurtTimer;
    public byte state;
    public byte stateTimer;
    
    static {
        bobOffsets = new byte[] { 10, 10, 11, 10, 10, 9, 9 };
        defaultFrames = new byte[] { 2, 14, 10, 14, 6, 19 };
        deathFrames = new byte[] { 5, 9 };
        teleportFrames = new byte[] { 3, 2, 10, 2, 16, 2, 3, 10, 16, 10, 3, 20, 16, 20, 3, 30, 16, 30, 3, 40, 16, 40 };
    }
    
    public Enemy(final int enemyKind, final int frameWidth, final int frameHeight, final int x, final int y, final int hitPoints) {
        // Unit type 0 gives a hitbox and leaves width, height and screenY to the lines below and
        // to tick.
        super((byte)0, x, y, hitPoints);
        this.kind = 1;
        this.enemyKind = (byte)enemyKind;
        this.width = (byte)frameWidth;
        this.height = (byte)frameHeight;
        // -1 matches no real set or index, so the first setAnim call never takes its
        // unchanged-animation early return; that call must give both values, since -1 there would
        // index animTable with -1.
        this.animSet = -1;
        this.animIndex = -1;
        this.frameIndex = 0;
        this.frameCount = 0;
        this.hurtTimer = 0;
        this.state = 0;
        this.stateTimer = 0;
        switch (this.enemyKind) {
            case 5: {
                this.cycle = Enemy.deathFrames;
                this.hasHitbox = false;
                this.hitInset = 0;
                break;
            }
            case 6: {
                this.cycle = Enemy.teleportFrames;
                // Same polygon slot that Unit gives type 29, since Unit stores type << 3 here and
                // 29 << 3 is 232.
                this.hitboxOffset = 232;
                this.hasHitbox = true;
                this.hitInset = 0;
                break;
            }
            default: {
                this.cycle = Enemy.defaultFrames;
                this.hasHitbox = true;
                // Shrinks the hit rectangle in isHittable by 3 pixels on every side.
                this.hitInset = 3;
                break;
            }
        }
    }
    
    public static final void loadAnimTable(final DataInputStream dataInputStream) throws IOException {
        // Layout read: set count, then per set an animation count, then per animation a frame
        // count, each as one unsigned byte, followed by that many 32-bit packed frames.
        Enemy.animTable = new int[dataInputStream.read()][][];
        for (int i = 0; i < Enemy.animTable.length; ++i) {
            Enemy.animTable[i] = new int[dataInputStream.read()][];
            for (int j = 0; j < Enemy.animTable[i].length; ++j) {
                Enemy.animTable[i][j] = new int[dataInputStream.read()];
                for (int k = 0; k < Enemy.animTable[i][j].length; ++k) {
                    Enemy.animTable[i][j][k] = dataInputStream.readInt();
                }
            }
        }
    }
    
    // Packed frame: bits 0-2 sheet, 3-10 frame, 11-16 x offset, 17-22 y offset, 23-27 delay, 28 move flag.
    private int getOffsetX() {
        return (this.packedFrame >> 11 & 0x3F) - 32;
    }
    
    private int getOffsetY() {
        return (this.packedFrame >> 17 & 0x3F) - 32;
    }
    
    private boolean hasMoveFlag() {
        return (this.packedFrame >> 28 & 0x1) == 0x1;
    }
    
    public final void tick() {
        if (!this.active) {
            return;
        }
        // Bottom edge, used as this actor's depth line, for example in Unit.sideOf.
        this.screenY = this.posY + this.height;
        // Post-decrement: a frame advances on the tick its timer was already 0, so a timer value
        // of d keeps the frame for d + 1 ticks.
        if (this.frameTimer-- == 0) {
            if (++this.frameIndex == this.frameCount) {
                // Index is reset before the callback and the finished set captured first; the
                // frame loaded after it comes from whatever frames and frameIndex hold once the
                // callback returns.
                final byte finishedSet = this.animSet;
                this.frameIndex = 0;
                Enemy.game.onAnimationEnd(this, finishedSet);
            }
            this.packedFrame = this.frames[this.frameIndex];
            this.frameTimer = this.frameDelay;
            // Move-flag frames shift the actor by their offsets each time the frame is loaded,
            // which is why paintState draws such frames at the plain position for kind 0.
            if (this.hasMoveFlag()) {
                Enemy.game.moveActor(this, this.getOffsetX(), this.getOffsetY(), -1);
            }
        }
        if (this.hurtTimer > 0) {
            --this.hurtTimer;
        }
        // When the timer expires: 3 returns to 0, and 5 goes to 7 for 30 ticks, then 8 for 8
        // ticks. After that, kind 0 costs a life and other kinds deactivate. An expiry tick skips
        // the push below.
        if (this.stateTimer-- == 0) {
            switch (this.state) {
                case 3: {
                    this.state = 0;
                    break;
                }
                case 5: {
                    this.state = 7;
                    this.stateTimer = 30;
                    break;
                }
                case 7: {
                    this.state = 8;
                    this.stateTimer = 8;
                    break;
                }
                case 8: {
                    if (this.enemyKind == 0) {
                        Enemy.game.loseLife();
                        break;
                    }
                    this.active = false;
                    break;
                }
            }
            return;
        }
        if (this.state == 5) {
            // State 5 pushes along the direction's offset pair, shifted by the remaining timer.
            // Example: offset 1 with timer 3 moves 4 px, then 2 and 1 as the timer runs down.
            Enemy.game.moveActor(this, Enemy.game.directionOffsets[this.animIndex << 1] << this.stateTimer, Enemy.game.directionOffsets[(this.animIndex << 1) + 1] << this.stateTimer, -1);
        }
    }
    
    public final void setAnim(int set, int index) {
        // -1 for either argument keeps the current value; a call that changes nothing returns at
        // once, so the running animation is not restarted.
        if (set == -1) {
            set = this.animSet;
        }
        if (index == -1) {
            index = this.animIndex;
        }
        if (set == this.animSet && index == this.animIndex) {
            return;
        }
        this.animSet = (byte)set;
        this.animIndex = (byte)index;
        final int[][] animations = Enemy.animTable[this.animSet];
        // Sets with four animations store one per direction pair: index is halved to pick frames,
        // then restored so animIndex keeps the eight-way facing. Example: index 5 plays
        // animations[2] while animIndex stays 5.
        if (animations.length == 4) {
            this.animIndex >>= 1;
        }
        this.frames = animations[this.animIndex];
        this.frameIndex = 0;
        this.frameCount = (byte)this.frames.length;
        this.packedFrame = this.frames[0];
        // frameTimer starts from the first frame's own delay bits; later frames reload frameTimer
        // from frameDelay in tick.
        this.frameTimer = (byte)(this.packedFrame >> 23 & 0x1F);
        if (animations.length == 4) {
            this.animIndex = (byte)index;
        }
        if (this.hasMoveFlag()) {
            Enemy.game.moveActor(this, this.getOffsetX(), this.getOffsetY(), -1);
        }
    }
    
    public final void aimAtTarget(final Unit unit) {
        // Faces the centre of the other unit's box.
        this.faceToward(unit.posX + (unit.width >> 1), unit.posY + (unit.height >> 1));
    }
    
    // Picks one of eight directions from the centre towards the target point.
    public final void faceToward(final int targetX, final int targetY) {
        int direction = 0;
        final int centerX = this.posX + (this.width >> 1);
        final int centerY = this.posY + (this.height >> 1);
        // |dx| below a third of the distance picks the vertical direction, below two thirds the
        // diagonal, otherwise the horizontal one. With screen y growing downward, 0 is up, then
        // clockwise to 7 up-left; a target at the centre itself gives third 0 and direction 2.
        final int third = GameScreen.approxDistance(centerX, centerY, targetX, targetY) / 3;
        final int dx = centerX - targetX;
        final int dy = centerY - targetY;
        // Example: centre (50, 50) and target (50, 80) give dx 0, dy -30; with a distance estimate
        // of 30, third is 10 and direction 4.
        if (dy < 0) {
            if (dx > 0) {
                if (dx < third) {
                    direction = 4;
                }
                else if (dx < third << 1) {
                    direction = 5;
                }
                else {
                    direction = 6;
                }
            }
            else {
                final int absDx = -dx;
                if (absDx < third) {
                    direction = 4;
                }
                else if (absDx < third << 1) {
                    direction = 3;
                }
                else {
                    direction = 2;
                }
            }
        }
        else if (dx > 0) {
            if (dx < third) {
                direction = 0;
            }
            else if (dx < third << 1) {
                direction = 7;
            }
            else {
                direction = 6;
            }
        }
        else {
            final int absDx = -dx;
            if (absDx < third) {
                direction = 0;
            }
            else if (absDx < third << 1) {
                direction = 1;
            }
            else {
                direction = 2;
            }
        }
        this.setAnim(-1, direction);
    }
    
    public final boolean isHittable(final int x, final int y, final int attackType) {
        // Dead enemies are never hit. Attack type -1 skips the immunities: type 0 cannot hit kind
        // 0, and type 1 cannot hit kind 3.
        if (this.health == 0) {
            return false;
        }
        if (attackType != -1) {
            if (attackType == 0 && this.enemyKind == 0) {
                return false;
            }
            if (attackType == 1 && this.enemyKind == 3) {
                return false;
            }
        }
        // Inclusive box shrunk by hitInset: width 16 and inset 3 accept x from posX + 3 to posX +
        // 13.
        return x >= this.posX + this.hitInset && x <= this.posX + this.width - this.hitInset && y >= this.posY + this.hitInset && y <= this.posY + this.height - this.hitInset;
    }
    
    public final void reset() {
        // Kind 5 disappears at once, kind 6 stays active with zero health so paintState draws its
        // frame 10, and other kinds play set 3 with state 6 and no hitbox.
        this.health = 0;
        switch (this.enemyKind) {
            case 5: {
                this.active = false;
                break;
            }
            case 6: {
                break;
            }
            default: {
                this.setAnim(3, -1);
                this.state = 6;
                this.hasHitbox = false;
                break;
            }
        }
    }
    
    public final void paintState(final Graphics graphics, final int layer) {
        // States 3, 4 and 8 blink, drawn only while blinkOn is set.
        if ((this.state == 3 || this.state == 4 || this.state == 8) && !Enemy.game.blinkOn) {
            return;
        }
        // The bar draws in the layer-2 pass whatever this.layer is; the body only in the pass equal
        // to it.
        if (layer == 2 && this.barVisible != 0 && this.health != 0) {
            this.paintHealthBar(graphics, Enemy.game.cameraY);
        }
        if (layer != this.layer) {
            return;
        }
        int sheet = this.packedFrame & 0x7;
        final int frame = this.packedFrame >> 3 & 0xFF;
        final int offsetX = this.getOffsetX();
        final int offsetY = this.getOffsetY();
        int drawY;
        // Bodies sit one pixel lower except on frames 0 and 3 of set 1.
        if (this.animSet == 1 && (this.frameIndex == 0 || this.frameIndex == 3)) {
            drawY = this.posY;
        }
        else {
            drawY = this.posY + 1;
        }
        switch (this.enemyKind) {
            case 0: {
                // Outside play phase 7 the frame is offset by 8 for set 1 and by 16 for sets 3 and
                // 4; in phase 7 sheet 3 is used with the raw frame.
                int iconFrame = frame;
                if (Enemy.game.playPhase != 7) {
                    switch (this.animSet) {
                        case 1: {
                            iconFrame += 8;
                            break;
                        }
                        case 3:
                        case 4: {
                            iconFrame += 16;
                            break;
                        }
                    }
                }
                else {
                    sheet = 3;
                }
                final SpriteSheet spriteSheet = Enemy.iconSets[sheet];
                // Size follows the frame drawn, so isHittable, tick's screenY and Unit checks see
                // the current frame's box.
                this.width = (byte)spriteSheet.frameWidth(iconFrame);
                this.height = (byte)spriteSheet.frameHeight(iconFrame);
                // Move-flag offsets were already applied through moveActor, so only other frames
                // are drawn at their offset.
                if (this.hasMoveFlag()) {
                    spriteSheet.paint(graphics, iconFrame, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                spriteSheet.paint(graphics, iconFrame, this.posX + offsetX, this.posY + offsetY, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 1: {
                Enemy.shadowSprites.paint(graphics, frame - 24, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 2: {
                Enemy.bodySprites.paint(graphics, 32 + frame, this.posX + 1, drawY + 11, Graphics.TOP | Graphics.LEFT);
                Enemy.hairSprites.paint(graphics, 56 + this.animIndex, this.posX, drawY, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 3: {
                if (this.animSet == 3 || this.animSet == 4) {
                    Enemy.armSprites.paint(graphics, (this.phase << 3) + frame, this.posX + offsetX, this.posY + offsetY, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                // phase selects the body band: 0-2 use frames from 0, 3-4 from 32, 5 and up from
                // 64, and it also indexes bobOffsets, which has seven entries. Example: phase 4
                // draws body 32 + frame at bob 10 and hair 32 + animIndex.
                Enemy.bodySprites.paint(graphics, ((this.phase < 3) ? 0 : ((this.phase < 5) ? 32 : 64)) + frame, this.posX + 1, drawY + Enemy.bobOffsets[this.phase], Graphics.TOP | Graphics.LEFT);
                Enemy.hairSprites.paint(graphics, (this.phase << 3) + this.animIndex, this.posX, drawY, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 5: {
                Enemy.deathSprites.paint(graphics, frame, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
                break;
            }
            // Kind 6 draws two frames while it has health and frame 10 after reset; kinds without
            // a case here, such as 4, draw nothing.
            case 6: {
                if (this.health != 0) {
                    Unit.spriteSheetA.paint(graphics, 8, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
                    Unit.spriteSheetA.paint(graphics, 9, this.posX + 7, this.posY + 1, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                Unit.spriteSheetA.paint(graphics, 10, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
    }
}
