/*
 * Checks word wrapping, newline and caret breaks, height measuring and line limiting against the
 * font loaded from game data. Every test shares the one static font, and some change its
 * limitLines, drawUnderline and maxLines flags, so each test sets the flags it relies on and
 * resets them before returning.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The game's font from game.dat: glyphs 5 px wide (6 with spacing), the space 3 (4), lines 7 high
 * (8 apart). A box with bottom 1 holds one line, so layoutText returns where the second starts.
 */
class TextLayoutTest {
    static TextLayout font;

    @BeforeAll
    static void start() throws InterruptedException {
        font = Emulator.start().font;
    }

    /**
     * Lays text out from the origin, starting at character 0 with no graphics, and returns
     * layoutText's result, which is the index where the second line starts or, for align 3, a
     * pixel height.
     */
    static int layout(final String text, final int right, final int bottom, final int align) {
        return font.layoutText(null, new CharBuffer(text), 0, 0, 0, right, bottom, align);
    }

    @Test
    void aGlyphServesItsUpperCaseAndTheLastSpacingIsDropped() {
        assertNotEquals(-1, font.glyphIndex['a']);
        assertEquals(font.glyphIndex['a'], font.glyphIndex['A']);
        // A is 6, the space 4, b 6, and the trailing spacing pixel is dropped: 6 + 4 + 6 - 1 = 15.
        assertEquals(6 + 4 + 6 - 1, font.measureWidth(new CharBuffer("A b")));
    }

    @Test
    void wrapsWholeWordsAndCutsWordsWiderThanTheBox() {
        // The text "ab " takes 16 px, and "cde" would need 18 more in a 24 px box, so the whole
        // word moves down and index 3 is returned.
        assertEquals(3, layout("ab cde", 24, 1, 0));
        // Three glyphs take 18 px of the 20, and a fourth would need 24, so this one word is cut
        // at index 3.
        assertEquals(3, layout("abcdefgh", 20, 1, 0));
        // When everything fits on one line, the result is the text length.
        assertEquals(5, layout("ab cd", 100, 1, 0));
    }

    @Test
    void breaksAtNewlinesAndTitlesAndMeasuresTheHeight() {
        font.limitLines = false;
        assertEquals(2, layout("ab\ncd", 100, 1, 0));
        font.drawUnderline = false;
        assertEquals(8 + 8 - 1, layout("ab^cd", 100, 100, 3));
        font.drawUnderline = true;
        assertEquals(8 + 6 + 8 - 1, layout("ab^cd", 100, 100, 3));
        font.drawUnderline = false;
    }

    @Test
    void limitLinesSkipsTheFirstLinesAndCountsThemAll() {
        font.limitLines = true;
        font.maxLines = 1;
        // Even with maxLines 1, the result is 3, the start of "cd", and the height below covers
        // two line pitches, 8 + 8 - 1.
        assertEquals(3, layout("ab\ncd\nef", 100, 100, 0));
        assertEquals(8 + 8 - 1, layout("ab\ncd\nef", 100, 100, 3));
        font.limitLines = false;
    }
}
