/*
 * Growable char array used as a reusable text builder: callers append strings, other buffers,
 * numbers and single chars, and read chars and length directly. Every append checks room first and
 * calls ensureCapacity, which reallocates to the exact size asked. Each reallocation raises growth
 * by one, up to 16, so the slack added on later grows increases.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public final class CharBuffer
{
    /**
     * Only the first length entries hold text, and after any append length stays below
     * chars.length.
     */
    public char[] chars;
    public int length;
    public int growth;
    
    static {
        Calendar.getInstance();
        new Date();
    }
    
    /**
     * Drops the array; any later append or toString on this buffer then fails, so it must not be
     * used afterwards.
     */
    public final void release() {
        this.chars = null;
        System.gc();
    }
    
    public CharBuffer() {
        this.length = 0;
        this.growth = 1;
        this.ensureCapacity(8);
    }
    
    public CharBuffer(final String s) {
        this.length = 0;
        this.growth = 1;
        // Allocates exactly s.length(), so the append below finds no spare slot and reallocates
        // once more to s.length() plus growth.
        this.ensureCapacity(s.length());
        this.appendString(s);
    }
    
    public CharBuffer(final CharBuffer charBuffer) {
        this.length = 0;
        this.growth = 1;
        this.ensureCapacity(charBuffer.length);
        this.appendBuffer(charBuffer);
    }
    
    public CharBuffer(final DataInputStream dataInputStream) throws IOException {
        // Reads a signed 16-bit count, then one byte per char, so only codes 0-255 are stored; the
        // array is exactly full, so the first append reallocates.
        this.length = dataInputStream.readShort();
        this.growth = 1;
        this.chars = new char[this.length];
        for (int i = 0; i < this.length; ++i) {
            this.chars[i] = (char)dataInputStream.read();
        }
    }
    
    public final void appendString(final String s) {
        final int length = s.length();
        if (this.length + length >= this.chars.length) {
            this.ensureCapacity(this.length + length + this.growth);
        }
        s.getChars(0, length, this.chars, this.length);
        this.length += length;
    }
    
    public final void appendBuffer(final CharBuffer charBuffer) {
        final int length = charBuffer.length;
        if (this.length + length >= this.chars.length) {
            this.ensureCapacity(this.length + length + this.growth);
        }
        System.arraycopy(charBuffer.chars, 0, this.chars, this.length, length);
        this.length += length;
    }
    
    public final void appendInt(final int value) {
        this.appendString(String.valueOf(value));
    }
    
    /**
     * Left-pads with zeros: value 7 with width 3 gives 007, and a value already wider than width
     * gets no padding.
     */
    public final void appendPadded(final int value, final int width) {
        final String digits = String.valueOf(value);
        for (int i = 0; i < width - digits.length(); ++i) {
            this.appendChar('0');
        }
        this.appendString(digits);
    }
    
    public final void appendChar(final char c) {
        if (this.length + 1 >= this.chars.length) {
            this.ensureCapacity(this.length + 1 + this.growth);
        }
        this.chars[this.length] = c;
        ++this.length;
    }
    
    private void ensureCapacity(final int capacity) {
        if (this.chars == null || capacity > this.chars.length) {
            final char[] chars = new char[capacity];
            if (this.length > 0) {
                System.arraycopy(this.chars, 0, chars, 0, this.length);
            }
            if (this.growth < 16) {
                ++this.growth;
            }
            this.chars = chars;
        }
    }
    
    public final void toLowerCase() {
        for (int i = 0; i < this.length; ++i) {
            this.chars[i] = Character.toLowerCase(this.chars[i]);
        }
    }
    
    public final String toString() {
        return new String(this.chars, 0, this.length);
    }
}
