package sango;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The MIDlet's start, the title menu, the help text and quitting. */
public class StartTest {

    private Sango sango;

    @Before
    public void start() throws Exception {
        sango = MicroEmu.start();
    }

    @After
    public void stop() throws Exception {
        MicroEmu.stop(sango);
    }

    private int canvasNumber(String field) throws Exception {
        return ((Number) MicroEmu.get(sango.canvas, field)).intValue();
    }

    @Test
    public void leftAndRightWrapAroundTheFiveTitleEntries() throws Exception {
        // Five entries, 0 to 4. LEFT at 0 wraps to 4, and RIGHT at 4 wraps to 0.
        assertEquals(0, canvasNumber("selectedIndex"));
        MicroEmu.press(sango, MicroEmu.RIGHT);
        assertEquals(1, canvasNumber("selectedIndex"));
        MicroEmu.press(sango, MicroEmu.LEFT);
        MicroEmu.press(sango, MicroEmu.LEFT);
        assertEquals(4, canvasNumber("selectedIndex"));
        MicroEmu.press(sango, MicroEmu.RIGHT);
        assertEquals(0, canvasNumber("selectedIndex"));
    }

    @Test
    public void helpScrollsAndBackReturnsToTheTitle() throws Exception {
        // the phone's font: glyphs 12 pixels wide, lines 16 high. A desktop without a Chinese font
        // measures its narrow missing-glyph box, and the help text would fit on one page.
        sango.canvas.charWidth = 12;
        sango.canvas.fontHeight = 16;
        // Three RIGHTs from entry 0 reach the help entry (3).
        for (int i = 0; i < 3; i++) {
            MicroEmu.press(sango, MicroEmu.RIGHT);
        }
        MicroEmu.press(sango, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 25);
        // a paint lays the help text's 344 characters out in the 146 x 160 box: 29 lines, 10 shown
        MicroEmu.waitFor(sango, "lineCount", 29);
        // 160 pixels high / 16 per line = 10 lines shown.
        assertEquals(10, canvasNumber("visibleLines"));
        MicroEmu.press(sango, MicroEmu.DOWN);
        assertEquals(1, canvasNumber("scrollLine"));
        MicroEmu.press(sango, MicroEmu.UP);
        MicroEmu.press(sango, MicroEmu.UP);
        assertEquals(0, canvasNumber("scrollLine"));
        MicroEmu.press(sango, MicroEmu.BACK);
        MicroEmu.waitFor(sango, "actionState", 1);
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        // LEFT from entry 0 wraps to entry 4, quit.
        MicroEmu.press(sango, MicroEmu.LEFT);
        MicroEmu.press(sango, MicroEmu.FIRE);
        long end = System.currentTimeMillis() + 5000;
        // running is the MIDlet's own flag. It is polled for up to 5 s, then checked once more so
        // a timeout fails the test.
        while (((Boolean) MicroEmu.get(sango, "running")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(Boolean.FALSE, MicroEmu.get(sango, "running"));
    }
}
