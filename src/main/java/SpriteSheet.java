/*
 * Holds one image and a table of frame rectangles read from a stream, and draws a chosen frame's
 * region at a point with no transform.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one image. The stream holds a short frame count, then x, y, width and height of
 * each frame as shorts, then the PNG's int length and its bytes.
 */
public final class SpriteSheet
{
    private final short[] frameRects;
    /**
     * Decoded once in the constructor and shared by every frame.
     */
    private final Image image;
    
    public SpriteSheet(final DataInputStream dataInputStream) throws IOException {
        // Four shorts per frame: frame k starts at k << 2.
        this.frameRects = new short[dataInputStream.readShort() << 2];
        for (int i = 0; i < this.frameRects.length; ++i) {
            this.frameRects[i] = dataInputStream.readShort();
        }
        // readFully leaves the stream just past the PNG, so the next section of the caller's
        // stream starts right after it.
        final byte[] png = new byte[dataInputStream.readInt()];
        dataInputStream.readFully(png);
        // Image.createImage throws IllegalArgumentException when the bytes do not decode.
        this.image = Image.createImage(png, 0, png.length);
    }
    
    public final int frameWidth(final int frame) {
        // Frame 2's width is frameRects[10] and its height frameRects[11].
        return this.frameRects[(frame << 2) + 2];
    }
    
    public final int frameHeight(final int frame) {
        return this.frameRects[(frame << 2) + 3];
    }
    
    public final void paint(final Graphics graphics, final int frame, final int x, final int y, final int anchor) {
        final int rect = frame << 2;
        // The anchor goes straight to drawRegion, so x and y name whichever point of the frame it
        // selects. A frame past the count fails with ArrayIndexOutOfBoundsException.
        graphics.drawRegion(this.image, this.frameRects[rect], this.frameRects[rect + 1], this.frameRects[rect + 2], this.frameRects[rect + 3], Sprite.TRANS_NONE, x, y, anchor);
    }
}
