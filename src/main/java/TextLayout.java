/*
 * Bitmap-font text renderer. The constructor reads a sprite-sheet font and the character code of
 * each glyph, then builds 256-entry tables mapping a char to its glyph and advance, so every char
 * drawn or measured must be below 256. layoutText word-wraps a CharBuffer into a box and hands
 * each line to drawLine, which aligns and paints glyphs. Passing null graphics lays out without
 * drawing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TextLayout
{
    public SpriteSheet font;
    public int[] glyphIndex;
    public int[] glyphAdvance;
    public int lineSpacing;
    public int yOffset;
    public boolean drawUnderline;
    public boolean limitLines;
    public int maxLines;
    
    public TextLayout(final DataInputStream dataInputStream, final boolean caseSensitive) throws IOException {
        this.drawUnderline = false;
        this.limitLines = false;
        this.font = new SpriteSheet(dataInputStream);
        // Glyph k of the font belongs to charCodes[k], each code read as one byte.
        final int[] charCodes = new int[dataInputStream.read()];
        for (int i = 0; i < charCodes.length; ++i) {
            charCodes[i] = dataInputStream.read();
        }
        // Height of glyph 0 sets the line spacing for all lines.
        this.lineSpacing = this.font.frameHeight(0);
        this.yOffset = 0;
        this.glyphIndex = new int[256];
        this.glyphAdvance = new int[256];
        for (int j = 0; j < 256; ++j) {
            this.glyphIndex[j] = -1;
            this.glyphAdvance[j] = 0;
            for (int k = 0; k < charCodes.length; ++k) {
                final int glyphChar = charCodes[k];
                // First match wins; when not case-sensitive a glyph also serves the uppercase form
                // of its code, so a font of lowercase letters draws uppercase text. Advance adds
                // one pixel of spacing; unmatched codes keep index -1 and advance 0.
                if (glyphChar == j || (!caseSensitive && Character.toUpperCase((char)glyphChar) == j)) {
                    this.glyphIndex[j] = k;
                    this.glyphAdvance[j] = this.font.frameWidth(k) + 1;
                    break;
                }
            }
        }
    }
    
    public final int measureWidth(final CharBuffer charBuffer) {
        return this.rangeWidth(charBuffer, 0, charBuffer.length);
    }
    
    private int rangeWidth(final CharBuffer charBuffer, final int from, final int to) {
        int width = 0;
        for (int i = from; i < to; ++i) {
            width += this.glyphAdvance[charBuffer.chars[i]];
        }
        // Removes the spacing after the last glyph: two glyphs 5 px wide give 6 + 6 - 1 = 11; an
        // empty range gives -1.
        return width - 1;
    }
    
    // Word-wraps the text into the box; returns the first unplaced index when the box is full.
    public final int layoutText(final Graphics graphics, final CharBuffer charBuffer, final int start, final int left, final int top, final int right, final int bottom, final int align) {
        final int maxWidth = right - left;
        int lineStart = start;
        int lineWidth = 0;
        int lineEnd = 0;
        int wordWidth = 0;
        int wordStart = 0;
        int inWord = 0;
        int lineReady = 0;
        int lineX = 0;
        int lineY = top;
        final int centerX = left + right >> 1;
        int lineCount = 0;
        // Tracks the running line width and the current word; a line ends on the last char, on a
        // '\n' or '^' not at lineStart, or when a char pushes the line past maxWidth.
        for (int index = start; index < charBuffer.length; ++index) {
            final char c = charBuffer.chars[index];
            final int glyphAdvance = this.glyphAdvance[c];
            if (index == charBuffer.length - 1) {
                lineEnd = charBuffer.length;
                lineReady = 1;
            }
            else {
                switch (c) {
                    case '\n':
                    case '^': {
                        if (index == lineStart) {
                            break;
                        }
                        wordWidth = 0;
                        wordStart = index;
                        inWord = 0;
                        lineEnd = index;
                        lineReady = 1;
                        break;
                    }
                    case ' ': {
                        // Spaces add width and end the word but never trigger a break themselves.
                        lineWidth += glyphAdvance;
                        wordWidth = 0;
                        wordStart = index;
                        inWord = 0;
                        break;
                    }
                    default: {
                        if (inWord == 0) {
                            wordStart = index;
                            inWord = 1;
                        }
                        lineWidth += glyphAdvance;
                        wordWidth += glyphAdvance;
                        if (lineWidth > maxWidth) {
                            // A word wider than the whole box breaks at this char, which starts
                            // the next line; otherwise the whole word moves down. Example with
                            // advance 6 and maxWidth 20: in abc def, d makes 30, so the line ends
                            // before d and keeps width 6.
                            if (wordWidth > maxWidth) {
                                lineEnd = index;
                                wordWidth = glyphAdvance;
                            }
                            else {
                                lineEnd = wordStart;
                                lineWidth -= wordWidth;
                            }
                            lineReady = 1;
                            break;
                        }
                        break;
                    }
                }
            }
            if (lineReady != 0) {
                if (lineY >= bottom) {
                    return lineStart;
                }
                // With limitLines, the first maxLines lines are consumed without drawing or moving
                // lineY, so maxLines counts lines to skip.
                if (!this.limitLines || lineCount >= this.maxLines) {
                    if (graphics != null) {
                        switch (align) {
                            case 0: {
                                lineX = left;
                                break;
                            }
                            case 1: {
                                lineX = centerX;
                                break;
                            }
                            case 2: {
                                lineX = right;
                                break;
                            }
                            case 3: {
                                lineX = left;
                                break;
                            }
                        }
                        this.drawLine(graphics, charBuffer, lineStart, lineEnd, lineX, lineY, align);
                    }
                    lineY += this.lineSpacing + 1;
                    // A line ended by '^' gets a 1-pixel black rule across the box, 2 px below it,
                    // with 4 more pixels after the rule.
                    if (this.drawUnderline && c == '^') {
                        lineY += 2;
                        if (graphics != null) {
                            graphics.setColor(0);
                            graphics.fillRect(left, lineY, right - left, 1);
                        }
                        lineY += 4;
                    }
                }
                // The next line starts at the break char or the moved word, carrying that word's
                // width.
                lineStart = lineEnd;
                lineWidth = wordWidth;
                ++lineCount;
                lineReady = 0;
            }
        }
        // Align 3 draws like align 0 but returns the height used, -1 when no line was laid out;
        // limitLines returns the line count; otherwise the full length means all text fit.
        if (align == 3) {
            return lineY - 1 - top;
        }
        if (this.limitLines) {
            return lineCount;
        }
        return charBuffer.length;
    }
    
    public final void drawText(final Graphics graphics, final CharBuffer charBuffer, final int x, final int y, final int align) {
        this.drawLine(graphics, charBuffer, 0, charBuffer.length, x, y, align);
    }
    
    private void drawLine(final Graphics graphics, final CharBuffer charBuffer, final int from, final int to, int x, int y, final int align) {
        // For align 1, x is the centre; for align 2, x is the right edge.
        y += this.yOffset;
        switch (align) {
            case 1: {
                x -= this.rangeWidth(charBuffer, from, to) >> 1;
                break;
            }
            case 2: {
                x -= this.rangeWidth(charBuffer, from, to);
                break;
            }
        }
        int cursorX = x;
        for (int index = from; index < to; ++index) {
            final char c = charBuffer.chars[index];
            final int glyph = this.glyphIndex[c];
            // Chars without a glyph draw nothing and advance nothing.
            if (glyph != -1) {
                this.font.paint(graphics, glyph, cursorX, y, Graphics.TOP | Graphics.LEFT);
                cursorX += this.glyphAdvance[c];
            }
        }
    }
}
