/*
 * Checks CharBuffer's appends across growth, zero padding to a minimum width, and reading a
 * length-prefixed text from a stream before lowering it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class CharBufferTest {
    @Test
    void contentSurvivesGrowthPastTheFirstCapacity() {
        final CharBuffer text = new CharBuffer();
        text.appendString("lives: ");
        text.appendChar('x');
        // Appending ten more characters pushes the buffer past its first size.
        text.appendBuffer(new CharBuffer("0123456789"));
        // A negative number keeps its minus sign.
        text.appendInt(-42);
        assertEquals("lives: x0123456789-42", text.toString());
    }

    @Test
    void appendPaddedFillsZerosUpToTheWidthOnly() {
        final CharBuffer text = new CharBuffer();
        text.appendPadded(7, 3);
        // 1234 has more digits than width 3, so it is written whole, not cut.
        text.appendPadded(1234, 3);
        assertEquals("0071234", text.toString());
    }

    @Test
    void readsATextFromAStreamAndLowersIt() throws IOException {
        // The stream holds a big-endian short length of 4 and then one byte per character.
        // toLowerCase also lowers the accented last one, as the expected string shows.
        final CharBuffer text = new CharBuffer(new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 4, 'G', 'o', '!', (byte)0xC9 })));
        assertEquals(4, text.length);
        text.toLowerCase();
        assertEquals("go!\u00e9", text.toString());
    }
}
