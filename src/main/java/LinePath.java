/**
 * Moving point whose behaviour update chooses by state each tick: countdowns, stepping along a
 * Bresenham line, a falling arc, and a timed cycle. Fields are reused per mode, and every update
 * copies lineY into screenY for depth ordering.
 */
public final class LinePath extends Entity {
    public int lineX;
    public int lineY;
    public byte state;
    public byte subMode;
    public byte counter;
    public byte majorStep;
    public byte stepX;
    public byte minorStep;
    public byte stepY;
    public int errorAdvance;
    public int errorStep;
    public int error;
    
    public LinePath(final boolean active) {
        this.kind = 2;
        this.active = active;
    }
    
    // Bresenham line setup from (fromX, fromY) towards (toX, toY).
    public final void setLine(final int fromX, final int fromY, final int toX, final int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        if (dx < 0) {
            dx = -dx;
            this.stepX = -1;
        }
        else {
            this.stepX = 1;
        }
        if (dy < 0) {
            dy = -dy;
            this.stepY = -1;
        }
        else {
            this.stepY = 1;
        }
        if (dx < dy) {
            final int swap = dx;
            dx = dy;
            dy = swap;
            this.majorStep = 0;
            this.minorStep = this.stepY;
        }
        else {
            this.majorStep = this.stepX;
            this.minorStep = 0;
        }
        // Example: (0, 0) to (4, 2) gives error 0, errorAdvance 4 and errorStep -4 with x as major
        // axis; advance(4) then visits (1, 1), (2, 1), (3, 2), (4, 2).
        this.error = (dy << 1) - dx;
        this.errorAdvance = dy << 1;
        this.errorStep = dy - dx << 1;
        this.lineX = fromX;
        this.lineY = fromY;
    }
    
    public final void advance(final int steps) {
        for (int i = 0; i < steps; ++i) {
            // Negative error takes a straight step along the major axis only; otherwise a diagonal
            // step on both axes. Stepping past the end keeps going along the same line.
            if (this.error < 0) {
                this.lineX += this.majorStep;
                this.lineY += this.minorStep;
                this.error += this.errorAdvance;
            }
            else {
                this.lineX += this.stepX;
                this.lineY += this.stepY;
                this.error += this.errorStep;
            }
        }
    }
    
    public final void update(final GameScreen gameScreen) {
        switch (this.state) {
            case 1:
            case 2: {
                // Counts down; the update that finds counter at 0 deactivates, so setIdle's 16
                // keeps it active for 16 updates. This recomputation also overrides setIdle's
                // hidden flag.
                this.active = (this.counter-- > 0);
                break;
            }
            case 3: {
                this.active = (this.counter-- > 0);
                this.advance(3);
                // Three line steps per update, then the layer is refreshed for the new position.
                gameScreen.updateLayer(this);
                break;
            }
            case 4: {
                switch (this.subMode) {
                    case 0:
                    case 4: {
                        this.active = (this.counter-- > 0);
                        this.advance(3);
                        gameScreen.updateLayer(this);
                        break;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        // Arc mode reuses fields: stepX is vertical speed, stepY its per-update
                        // increase, majorStep horizontal speed, minorStep a constant lift
                        // subtracted each update, and error the y that ends the fall.
                        this.stepX += this.stepY;
                        this.lineX += this.majorStep;
                        this.lineY += this.stepX - this.minorStep;
                        if (this.lineY > this.error) {
                            // Landing in subMode 2 starts state 6; subModes 1 and 3 stop moving,
                            // with 3 staying active on layer 0 and 1 deactivating.
                            if (this.subMode == 2) {
                                this.state = 6;
                                this.counter = (byte)(15 + GameScreen.randomInt(10));
                                this.majorStep = 5;
                                this.stepX = 8;
                                this.errorAdvance = 0;
                                break;
                            }
                            this.majorStep = 0;
                            this.stepY = this.minorStep = this.stepX = 0;
                            this.active = (this.subMode == 3);
                            this.layer = 0;
                            break;
                        }
                        else {
                            gameScreen.updateLayer(this);
                            break;
                        }
                    }
                }
                break;
            }
            case 5: {
                this.active = (this.counter-- > 0);
                break;
            }
            case 6: {
                if (this.counter-- > 0) {
                    if (++this.errorAdvance == this.majorStep) {
                        this.errorAdvance = 0;
                    }
                    break;
                }
                // During the countdown errorAdvance cycles 0 to majorStep - 1; afterwards, from
                // subMode 2's values, it takes 5, 6, 7 as majorStep climbs to stepX 8, then the
                // path deactivates.
                if (this.majorStep < this.stepX) {
                    this.errorAdvance = this.majorStep++;
                    break;
                }
                this.active = false;
                break;
            }
        }
        this.screenY = this.lineY;
    }
    
    public final void setIdle(final boolean hidden) {
        this.state = 1;
        this.counter = 16;
        this.active = !hidden;
    }
}
