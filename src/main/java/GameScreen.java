/*
 * Runs the whole game. The constructor reads every sprite sheet, table and text from /game.dat in
 * a fixed order, places six actors and three props, starts looping MIDI music and launches a
 * thread. That thread's run loop ticks, repaints and sleeps 50 ms per frame. Each tick advances
 * the actors and shots, lets living enemies aim at the player and applies contact and shot damage
 * through hit, then recentres cameraY. Key presses either move the player 4 px through moveActor,
 * which undoes blocked moves and recomputes the draw layer, or launch the first idle LinePath.
 * paint draws three layers in world space shifted by cameraY, then the lives line, the pause box
 * and the game-over text in screen space.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The game's Canvas. It loads /game.dat in one pass, builds the scene, plays /music.mid and runs
 * its own loop until running is cleared. The world is the screen's width and worldHeight tall.
 */
public final class GameScreen extends Canvas implements Runnable, CommandListener
{
    /**
     * One generator shared by every caller of randomInt.
     */
    private static final Random random = new Random();
    /**
     * Bounds moveActor's vertical range and gives the camera's lowest top row, worldHeight minus
     * the screen height.
     */
    public final int worldHeight = 400;
    // dx, dy of the eight directions, clockwise from 0 up.
    public final byte[] directionOffsets = { 0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1 };
    /**
     * The loop in run goes on while this is true and checks it once per frame.
     */
    public boolean running;
    /**
     * While true, run skips tick but still repaints, and the next key press only clears it.
     */
    public boolean paused;
    /**
     * Flips when tickCount becomes even, so it changes every second tick.
     */
    public boolean blinkOn;
    /**
     * Top world row on screen; paint translates by -cameraY. For example, with a 200-pixel screen
     * and a 24-pixel player at posY 250, tick computes 250 + 12 - 100 = 162, which is inside
     * 0..200. At posY 376 it would be 288, which clamps to 200. On a screen taller than 400 the
     * upper limit turns negative and the max with 0 wins.
     */
    public int cameraY;
    /**
     * Phase 7 is game over: ticks stop, keys are ignored and paint shows gameOverText.
     */
    public byte playPhase;
    /**
     * Starts at 3 and is shown after livesLabel. loseLife decrements it.
     */
    public int lives;
    public int tickCount;
    /**
     * The same object as enemies[0], so it is ticked and painted with the others but skipped by
     * the aiming and contact checks in tick.
     */
    public Enemy player;
    public Enemy[] enemies;
    public Unit[] units;
    /**
     * Pool of four shots. fire reuses the first inactive one, so at most four fly at once.
     */
    public LinePath[] paths;
    public TextLayout font;
    public CharBuffer livesLabel;
    public CharBuffer pauseText;
    public CharBuffer gameOverText;
    /**
     * Null when no player could be created or after stopMusic.
     */
    public Player music;
    
    public GameScreen(final Display display) {
        // Set before any Enemy is built or ticked, so the Enemy class's shared game reference
        // already points at this screen.
        Enemy.game = this;
        try {
            // Every section below is read in sequence from this one stream with no markers. The
            // order of reads must therefore match the file's layout, and one read out of place
            // shifts everything after it.
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/game.dat"));
            Unit.spriteSheetA = new SpriteSheet(dataInputStream);
            Unit.spriteSheetB = new SpriteSheet(dataInputStream);
            Unit.sheetSelect = readBytes(dataInputStream);
            Unit.offsetTable = readBytes(dataInputStream);
            // One unsigned byte gives the number of entries, 0 to 255. Each entry is then a
            // short-length block read by readBytes.
            Unit.frameData = new byte[dataInputStream.read()][];
            for (int i = 0; i < Unit.frameData.length; ++i) {
                // A type without column tops has a length of 0 and keeps null.
                final byte[] columnTops = readBytes(dataInputStream);
                if (columnTops.length != 0) {
                    Unit.frameData[i] = columnTops;
                }
            }
            Unit.hitPolygons = readBytes(dataInputStream);
            // Four icon sheets are read back to back. Kind 0's size below comes from the first of
            // them.
            Enemy.iconSets = new SpriteSheet[4];
            for (int i = 0; i < 4; ++i) {
                Enemy.iconSets[i] = new SpriteSheet(dataInputStream);
            }
            Enemy.hairSprites = new SpriteSheet(dataInputStream);
            Enemy.bodySprites = new SpriteSheet(dataInputStream);
            Enemy.shadowSprites = new SpriteSheet(dataInputStream);
            Enemy.armSprites = new SpriteSheet(dataInputStream);
            Enemy.deathSprites = new SpriteSheet(dataInputStream);
            Enemy.loadAnimTable(dataInputStream);
            this.font = new TextLayout(dataInputStream, false);
            this.livesLabel = new CharBuffer(dataInputStream);
            this.pauseText = new CharBuffer(dataInputStream);
            this.gameOverText = new CharBuffer(dataInputStream);
            dataInputStream.close();
        }
        catch (final IOException ex) {
            // Any read failure, including a stream that ends early, becomes an unchecked
            // exception, so the screen can't be built from incomplete data.
            throw new RuntimeException(ex.toString());
        }
        // The player, kind 0, is placed at (80, 330) just below, the same spot loseLife returns it
        // to.
        this.lives = 3;
        // Each enemy is sized from its own frames: kinds 2 and 3 stack a body 11 px below the hair.
        this.enemies = new Enemy[] {
            new Enemy(0, Enemy.iconSets[0].frameWidth(0), Enemy.iconSets[0].frameHeight(0), 80, 330, 3),
            new Enemy(1, Enemy.shadowSprites.frameWidth(0), Enemy.shadowSprites.frameHeight(0), 130, 280, 2),
            new Enemy(2, Enemy.hairSprites.frameWidth(56), 11 + Enemy.bodySprites.frameHeight(32), 20, 200, 3),
            new Enemy(3, Enemy.hairSprites.frameWidth(0), 11 + Enemy.bodySprites.frameHeight(0), 140, 120, 3),
            new Enemy(5, Enemy.deathSprites.frameWidth(0), Enemy.deathSprites.frameHeight(0), 30, 60, 1),
            new Enemy(6, Unit.spriteSheetA.frameWidth(8), Unit.spriteSheetA.frameHeight(8), 100, 30, 2)
        };
        // Animation sets: 0 standing, 2 the shadow's, 5 the kind-5 actor's.
        final byte[] startSets = { 0, 2, 0, 0, 5, 0 };
        // startSets[i] pairs with enemies[i]. Every actor starts facing direction 4, which is
        // down, with frameDelay 3.
        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].setAnim(startSets[i], 4);
            this.enemies[i].frameDelay = 3;
        }
        this.player = this.enemies[0];
        // Three props of types 3, 22 and 29 at (30, 240), (110, 180) and (60, 90).
        this.units = new Unit[] { new Unit((byte)3, 30, 240, 2), new Unit((byte)22, 110, 180, 2), new Unit((byte)29, 60, 90, 3) };
        this.paths = new LinePath[4];
        for (int i = 0; i < this.paths.length; ++i) {
            this.paths[i] = new LinePath(false);
        }
        // Any command reaches commandAction, which quits whatever the command was.
        this.addCommand(new Command("Exit", Command.EXIT, 1));
        this.setCommandListener(this);
        // Without a sound device or music the game stays silent and goes on.
        try {
            this.music = Manager.createPlayer(this.getClass().getResourceAsStream("/music.mid"), "audio/midi");
            // A loop count of -1 repeats the music indefinitely.
            this.music.setLoopCount(-1);
            this.music.start();
        }
        catch (final MediaException ex) {
            this.music = null;
        }
        catch (final IOException ex) {
            this.music = null;
        }
        // running must be true before the thread starts, or run would return at once.
        this.running = true;
        new Thread(this).start();
    }
    
    /**
     * Reads a block prefixed by a signed big-endian short length, so a block holds at most 32767
     * bytes. readFully throws EOFException if the stream ends first.
     */
    private static byte[] readBytes(final DataInputStream dataInputStream) throws IOException {
        final byte[] bytes = new byte[dataInputStream.readShort()];
        dataInputStream.readFully(bytes);
        return bytes;
    }
    
    /**
     * Returns 0 to n - 1. Random.nextInt throws IllegalArgumentException when n is not positive.
     */
    public static int randomInt(final int n) {
        return GameScreen.random.nextInt(n);
    }
    
    // The larger of |dx| and |dy| plus half the smaller.
    public static int approxDistance(final int x1, final int y1, final int x2, final int y2) {
        // For (0, 0) to (3, 4): dx 3 and dy 4 give 4 + 1 = 5, the exact distance. For dx = dy = 4
        // it gives 6 against about 5.66, and the overestimate peaks near 12% when one side is half
        // the other.
        final int dx = Math.abs(x2 - x1);
        final int dy = Math.abs(y2 - y1);
        if (dx > dy) {
            return dx + (dy >> 1);
        }
        return dy + (dx >> 1);
    }
    
    /**
     * serviceRepaints waits for the pending paint, so each painted frame shows the state just
     * ticked. The fixed 50 ms sleep comes on top of tick and paint time.
     */
    public final void run() {
        while (this.running) {
            // Game over (phase 7) stops the ticks like a pause.
            if (!this.paused && this.playPhase != 7) {
                this.tick();
            }
            this.repaint();
            this.serviceRepaints();
            try {
                // An interrupt only shortens this sleep; the loop still ends only through running.
                Thread.sleep(50L);
            }
            catch (final InterruptedException ex) {}
        }
    }
    
    /**
     * Actors move and touch first, then shots move and strike, then the camera follows the
     * player's new position, so paint sees one consistent frame.
     */
    public final void tick() {
        // tickCount is incremented before the test, so blinkOn flips on ticks 2, 4, 6 and so on.
        if ((++this.tickCount & 1) == 0) {
            this.blinkOn = !this.blinkOn;
        }
        for (int i = 0; i < this.enemies.length; ++i) {
            final Enemy enemy = this.enemies[i];
            enemy.tick();
            // The player, inactive actors and dead ones with health 0 neither aim nor hurt.
            if (enemy != this.player && enemy.active && enemy.health != 0) {
                // Only in state 0 does an enemy turn toward the player; the state-3 recoil set by
                // hit keeps its facing.
                if (enemy.state == 0) {
                    enemy.aimAtTarget(this.player);
                }
                // Touching a living enemy hurts a living player in state 0, so not again while it blinks.
                if (enemy.hasHitbox && this.player.state == 0 && this.player.health != 0 && enemy.overlaps(this.player)) {
                    this.hit(this.player);
                }
            }
        }
        for (int i = 0; i < this.paths.length; ++i) {
            final LinePath path = this.paths[i];
            // Only shots in state 3, the state fire sets, are tested for hits after moving.
            if (path.active) {
                path.update(this);
                if (path.state == 3) {
                    this.checkShot(path);
                }
            }
        }
        // The camera keeps the player in the middle of the screen, inside the world.
        this.cameraY = Math.max(0, Math.min(this.worldHeight - this.getHeight(), this.player.posY + (this.player.height >> 1) - (this.getHeight() >> 1)));
    }
    
    // A shot stops at the first living enemy that it can hit, else at the first prop with a hitbox.
    private void checkShot(final LinePath shot) {
        // Enemies are tried before props and lower indices win within each array, so one shot
        // strikes at most one target.
        for (int i = 0; i < this.enemies.length; ++i) {
            // EnemyTest shows a kind-0 actor refusing 0 here, so the player's own shots pass
            // through it.
            if (this.enemies[i].isHittable(shot.lineX, shot.lineY, 0)) {
                this.hit(this.enemies[i]);
                // After setIdle(false), GameTest sees the shot's state become 1, so later ticks no
                // longer test it for hits.
                shot.setIdle(false);
                return;
            }
        }
        for (int i = 0; i < this.units.length; ++i) {
            if (this.units[i].active && this.units[i].containsPoint(shot.lineX, shot.lineY)) {
                this.hit(this.units[i]);
                shot.setIdle(false);
                return;
            }
        }
    }
    
    // One health fewer. At 0 a prop or an enemy resets as its type or kind does; the player falls
    // instead, pushed for 3 ticks, then lies down.
    private void hit(final Unit unit) {
        // The bar stays shown from the first hit on; paint draws it on layer 2 while health is not
        // 0.
        unit.barVisible = 1;
        // Decrements first, so a unit at health 1 reaches 0 and goes on to the death handling
        // below.
        if (--unit.health > 0) {
            // Only a kind-1 unit is cast to Enemy here. A surviving one enters state 3 for 10
            // ticks, and EnemyTest shows state 3 returning to 0 when its timer runs out; until
            // then it does not aim.
            if (unit.kind == 1) {
                ((Enemy)unit).state = 3;
                ((Enemy)unit).stateTimer = 10;
            }
            return;
        }
        // Returning here keeps the player out of reset, so it stays in enemies for loseLife to
        // restore.
        if (unit == this.player) {
            this.player.setAnim(3, -1);
            this.player.state = 5;
            this.player.stateTimer = 3;
            return;
        }
        // EnemyTest shows kind 5 turning inactive, kind 6 staying solid at health 0, and kind 2
        // falling into state 6 without a hitbox.
        unit.reset();
    }
    
    public final void moveActor(final Enemy actor, final int dx, final int dy, final int direction) {
        // Direction -1 moves without turning.
        if (direction != -1) {
            actor.setAnim(-1, direction);
        }
        // The move is applied first and undone on collision, so a blocked move leaves the
        // position, screenY and layer exactly as they were.
        actor.posX += dx;
        actor.posY += dy;
        // The world's edges and props with a hitbox stop the move.
        boolean blocked = actor.posX < 0 || actor.posY < 0 || actor.posX + actor.width > this.getWidth() || actor.posY + actor.height > this.worldHeight;
        for (int i = 0; i < this.units.length; ++i) {
            if (this.units[i].active && this.units[i].hasHitbox && this.units[i].overlaps(actor)) {
                blocked = true;
            }
        }
        // For example, on a 176-wide screen a 12-wide actor at posX 164 moving +4 reaches 168, and
        // 168 + 12 = 180 > 176, so it goes back to 164.
        if (blocked) {
            actor.posX -= dx;
            actor.posY -= dy;
            return;
        }
        // screenY is the actor's bottom edge, updated only after a move that stands.
        actor.screenY = actor.posY + actor.height;
        this.updateLayer(actor);
    }
    
    // The draw layer: 0 behind a prop, 2 in front of one, 1 beside all.
    public final void updateLayer(final Entity entity) {
        // Stays 1 when no active prop reports a side.
        entity.layer = 1;
        for (int i = 0; i < this.units.length; ++i) {
            final int side;
            // The first active prop with a non-zero side decides: side -1 gives layer 0 and side 1
            // gives layer 2. Later props are not consulted.
            if (this.units[i].active && (side = this.units[i].sideOf(entity)) != 0) {
                entity.layer = (byte)(side + 1);
                return;
            }
        }
    }
    
    /**
     * Called with the set that just finished; sets other than 3 get no follow-up here.
     */
    public final void onAnimationEnd(final Enemy enemy, final byte finishedSet) {
        // A finished fall (set 3) goes on lying (set 4).
        if (finishedSet == 3) {
            enemy.setAnim(4, -1);
        }
    }
    
    public final void loseLife() {
        // The state is cleared before the count, so on the last life the player is left in state 0
        // where it stands.
        this.player.state = 0;
        // With lives at 1 this call reaches 0 and ends the game without moving the player.
        if (--this.lives == 0) {
            this.playPhase = 7;
            return;
        }
        // Otherwise the player returns to its start, regains maxHealth, hides its bar and stands.
        this.player.posX = 80;
        this.player.posY = 330;
        this.player.health = this.player.maxHealth;
        this.player.barVisible = 0;
        this.player.setAnim(0, -1);
    }
    
    public final void pauseGame(final boolean paused) {
        this.paused = paused;
    }
    
    public final void stopMusic() {
        if (this.music != null) {
            // Closing a started player stops it first.
            this.music.close();
            // Clearing the field makes a second call do nothing.
            this.music = null;
        }
    }
    
    /**
     * Every command, whatever its type, quits.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        Main.quit();
    }
    
    protected final void keyPressed(final int keyCode) {
        // A key while paused only resumes, so that key is not acted on.
        if (this.paused) {
            this.pauseGame(false);
            return;
        }
        // Game over and a dead player with health 0 ignore input.
        if (this.playPhase == 7 || this.player.health == 0) {
            return;
        }
        final int action = this.getGameAction(keyCode);
        if (action == Canvas.FIRE) {
            this.fire();
            return;
        }
        // Only the four orthogonal game actions move, so keys never give diagonals 1, 3, 5 or 7.
        final int direction = (action == Canvas.UP) ? 0 : ((action == Canvas.RIGHT) ? 2 : ((action == Canvas.DOWN) ? 4 : ((action == Canvas.LEFT) ? 6 : -1)));
        if (direction != -1) {
            // Set 1, the walk, is chosen before moving, so a blocked press still turns and
            // animates the player.
            this.player.setAnim(1, -1);
            // directionOffsets holds dx at direction << 1 and dy just after it, each shifted left
            // by 2. RIGHT, direction 2, reads entries 4 and 5, (1, 0), and moves by (4, 0).
            this.moveActor(this.player, this.directionOffsets[direction << 1] << 2, this.directionOffsets[(direction << 1) + 1] << 2, direction);
        }
    }
    
    protected final void keyReleased(final int keyCode) {
        // Only a walking player returns to standing; a falling or lying one keeps its animation.
        if (this.player.animSet == 1) {
            this.player.setAnim(0, -1);
        }
    }
    
    // A shot starts at the player's centre along its facing, for 20 updates of 3 px.
    private void fire() {
        for (int i = 0; i < this.paths.length; ++i) {
            final LinePath shot = this.paths[i];
            // With all four shots in flight, the press does nothing.
            if (!shot.active) {
                final int x = this.player.posX + (this.player.width >> 1);
                final int y = this.player.posY + (this.player.height >> 1);
                // animIndex holds the direction setAnim last received, so a player facing 6, left,
                // aims one pixel left of its centre.
                shot.setLine(x, y, x + this.directionOffsets[this.player.animIndex << 1], y + this.directionOffsets[(this.player.animIndex << 1) + 1]);
                shot.state = 3;
                shot.counter = 20;
                shot.active = true;
                return;
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        graphics.setColor(0x206020);
        graphics.fillRect(0, 0, width, height);
        // From here on everything is drawn in world coordinates.
        graphics.translate(0, -this.cameraY);
        // Props paint only on pass 1, so anything drawn on pass 0 lies under them and anything on
        // pass 2 lies over them. Each active actor gets every pass through paintState.
        for (int layer = 0; layer < 3; ++layer) {
            graphics.setColor(0xFFFFFF);
            for (int i = 0; i < this.paths.length; ++i) {
                if (this.paths[i].active && this.paths[i].layer == layer) {
                    // A shot is a 3 by 3 square centred on its current point.
                    graphics.fillRect(this.paths[i].lineX - 1, this.paths[i].lineY - 1, 3, 3);
                }
            }
            for (int i = 0; i < this.units.length; ++i) {
                final Unit unit = this.units[i];
                if (unit.active && layer == 1) {
                    unit.paint(graphics);
                }
                if (unit.active && layer == 2 && unit.barVisible != 0 && unit.health != 0) {
                    // Health bars go on the last pass, over props and actors on lower layers.
                    unit.paintHealthBar(graphics, this.cameraY);
                }
            }
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i].active) {
                    this.enemies[i].paintState(graphics, layer);
                }
            }
        }
        // Undoes the camera shift, so the text below is placed in screen coordinates.
        graphics.translate(0, this.cameraY);
        // The count is appended to a new CharBuffer built from livesLabel, not to livesLabel
        // itself.
        final CharBuffer livesLine = new CharBuffer(this.livesLabel);
        livesLine.appendInt(this.lives);
        this.font.drawText(graphics, livesLine, 2, 2, 0);
        if (this.paused) {
            graphics.setColor(0x606060);
            // The pause box leaves 10 px at the sides and 40 px at the top and bottom.
            graphics.fillRect(10, 40, width - 20, height - 80);
            // Underlining is on only for this call, so other text draws without it.
            this.font.drawUnderline = true;
            this.font.layoutText(graphics, this.pauseText, 0, 14, 44, width - 14, height - 44, 0);
            this.font.drawUnderline = false;
        }
        if (this.playPhase == 7) {
            // Drawn at the screen's centre, above everything else.
            this.font.drawText(graphics, this.gameOverText, width >> 1, height >> 1, 1);
        }
    }
}
