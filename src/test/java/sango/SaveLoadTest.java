package sango;

import static sango.MicroEmu.BACK;
import static sango.MicroEmu.DOWN;
import static sango.MicroEmu.FIRE;
import static sango.MicroEmu.LEFT;
import static sango.MicroEmu.RIGHT;
import static sango.MicroEmu.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.GameData;

/** Saving and loading on the phone, custom generals and the settings screen. */
public class SaveLoadTest {

    private Sango sango;
    private GameData data;

    @Before
    public void start() throws Exception {
        // Every test begins on an empty phone. restart keeps the store.
        MicroEmu.clearRecordStore();
        restart();
    }

    @After
    public void stop() throws Exception {
        MicroEmu.stop(sango);
    }

    /** A new MIDlet on the same phone: the record store is kept. */
    private void restart() throws Exception {
        // The first call, from start, has no MIDlet yet.
        if (sango != null) {
            MicroEmu.stop(sango);
        }
        sango = MicroEmu.start();
        // Each MIDlet has its own GameData, so data must follow the new one.
        data = sango.gameData;
    }

    static void press(Sango sango, int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            MicroEmu.press(sango, keys[i]);
        }
    }

    private void press(int... keys) throws Exception {
        press(sango, keys);
    }

    /** From the title: a new game as 刘备 (row 2), keys through the opening story, the menu of his city. */
    static void playGame(Sango sango) throws Exception {
        MicroEmu.newGame(sango, 2);
        press(sango, FIRE);
        MicroEmu.waitFor(sango, "actionState", 6);
    }

    /** Keys through the opening story to the map. */
    static void toTheMap(Sango sango) throws Exception {
        MicroEmu.waitFor(sango, "actionState", 23);
        for (int i = 0; i < 12 && sango.gameData.screen == 23; i++) {
            MicroEmu.press(sango, FIRE);
        }
        MicroEmu.waitFor(sango, "actionState", 4);
    }

    /** The game as packed now. */
    static byte[] packed(GameData d) {
        // packSaveData fills saveData. The clone keeps later packs from changing the copy that is
        // compared against.
        d.packSaveData((byte) 0);
        return d.saveData.clone();
    }

    /** Opens the save (22) or load (23) list the way command 22 or 23 does. */
    static void openSaveMenu(Sango sango, int command) throws Exception {
        // Sets screenState as the command would and reads the slot list directly, without walking
        // the menus.
        sango.gameData.screenState = (byte) command;
        sango.gameData.readSaveList();
        MicroEmu.waitFor(sango, "actionState", 18);
    }

    /** Select on a field of a text form, then the form's OK with the text, as LCDUI does. */
    static void enter(Sango sango, TextField field, String text) throws Exception {
        MicroEmu.press(sango, FIRE);
        Display display = Display.getDisplay(sango);
        // setString followed by commandAction with okCommand acts as typing and confirming. The
        // loop waits until the canvas is shown again.
        field.setString(text);
        sango.canvas.commandAction(sango.canvas.okCommand, display.getCurrent());
        long end = System.currentTimeMillis() + 5000;
        while (display.getCurrent() != sango.canvas && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    private void waitFor(int state) throws Exception {
        MicroEmu.waitFor(sango, "actionState", state);
    }

    private String message() throws Exception {
        return (String) MicroEmu.get(sango.canvas, "message");
    }

    /** The save (22) or load (23) list, the slot, yes. */
    private void useSlot(int command, int slot) throws Exception {
        openSaveMenu(sango, command);
        for (int i = 0; i < slot; i++) {
            press(DOWN);
        }
        press(FIRE, FIRE);
    }

    @Test
    public void eachLocalSlotSavesTheGameAndLoadsItBackAlsoInANewMidletWhereTheMonthGoesOn() throws Exception {
        playGame(sango);
        byte[] game = packed(data);
        assertTrue(game.length >= 1024);
        for (int slot = 2; slot > 0; slot--) {
            useSlot(22, slot);
            waitFor(6);
            assertEquals("存储成功", message());
            press(FIRE);
        }
        for (int slot = 2; slot > 0; slot--) {
            // Changes to the running game that the load must undo. Two of them are checked by
            // value below.
            data.year = 200;
            data.cityGold[32] = 1;
            data.generalCity[21] = 1;
            data.allianceMonths[4] = 6;
            useSlot(23, slot);
            waitFor(4);
            assertArrayEquals(game, packed(data));
            // Back to city 32 and 0 months, as in the packed game.
            assertEquals(32, data.generalCity[21]);
            assertEquals(0, data.allianceMonths[4]);
        }

        // the force falls: at the title of the same MIDlet, slot 2 (memory) loads the game
        data.cityLords[32] = data.factionLords[4];
        press(BACK, FIRE);
        waitFor(1);
        press(RIGHT, FIRE);
        waitFor(18);
        // DOWN, DOWN from slot 0 reaches slot 2.
        press(DOWN, DOWN, FIRE, FIRE);
        waitFor(4);
        assertArrayEquals(game, packed(data));

        // slot 1 from the title of a new MIDlet: the map of the player's orders, and a month passes
        restart();
        press(RIGHT, FIRE);
        waitFor(18);
        assertEquals("刘备190年1月", sango.canvas.archiveNames[1]);
        press(DOWN, FIRE, FIRE);
        waitFor(4);
        assertTrue(data.gameRunning);
        assertArrayEquals(game, packed(data));
        // the player's orders (phase 3) end with the back key; the other forces act, the next month's orders
        Field dice = GameData.class.getDeclaredField("random");
        dice.setAccessible(true);
        dice.set(data, new Random(1));
        press(BACK);
        long end = System.currentTimeMillis() + 30000;
        // phase is a byte, so it is compared with a boxed Byte; an Integer 3 would never be equal.
        // The loop ends once the month is past 1 and the orders (phase 3) are back.
        while (data.month == 1 || !MicroEmu.get(data, "phase").equals((byte) 3)) {
            assertTrue("the month does not end", System.currentTimeMillis() < end);
            // Screen 19 waits for a key during the other forces' turns, and FIRE moves it on.
            if (data.screen == 19) {
                press(FIRE);
            }
            Thread.sleep(20);
        }
        // Force 2 is the player's: the orders are the player's again.
        assertEquals(2, data.activeFaction);
    }

    @Test
    public void customGeneralsAreCheckedKeptLeadANewForceAndAreDeleted() throws Exception {
        // RIGHT, RIGHT on the title reaches the custom general entry. Its form is state 27.
        press(RIGHT, RIGHT, FIRE, FIRE);
        waitFor(27);
        press(DOWN, DOWN, FIRE);
        assertEquals("武将名不能为空!", message());
        press(FIRE, UP, RIGHT);
        enter(sango, sango.canvas.generalNameField, "韩信");
        press(DOWN, FIRE);
        waitFor(1);
        assertEquals("创建成功!", message());
        // the second one from template 1, and first with the name already taken
        press(FIRE, FIRE, FIRE);
        waitFor(27);
        press(RIGHT, DOWN, RIGHT);
        enter(sango, sango.canvas.generalNameField, "韩信");
        assertEquals("武将名重复!", message());
        press(FIRE);
        enter(sango, sango.canvas.generalNameField, "项羽");
        press(DOWN, FIRE);
        waitFor(1);

        restart();
        // Custom generals are kept from index 229 on. 231 stays empty (status 0).
        assertEquals("韩信", data.generalNames[229]);
        assertEquals("项羽", data.generalNames[230]);
        assertEquals(80, data.generalStrength[230]);
        assertEquals(0, data.generalStatus[231]);
        // the custom ruler (row 8): both generals, 项羽 the lord; 宛 left of the start is held, 永安 is empty
        press(FIRE, UP, FIRE);
        waitFor(7);
        press(FIRE, DOWN, FIRE, DOWN, FIRE, FIRE);
        press(DOWN, FIRE, DOWN, FIRE, FIRE);
        waitFor(4);
        press(LEFT, FIRE);
        assertEquals("请选择空城!", message());
        press(FIRE, DOWN, LEFT, LEFT, LEFT, FIRE);
        toTheMap(sango);
        assertEquals(230, data.factionLords[8]);
        assertEquals(1, data.factionCityCounts[8]);
        assertEquals(229, data.cityGenerals[12][1]);
        assertEquals(12, data.generalCity[229]);
        assertEquals(100, data.generalLoyalty[230]);
        assertEquals(3, data.commandTokens);

        // the force falls: back at the title the custom generals are as the phone keeps them
        data.cityLords[12] = data.factionLords[4];
        press(BACK, FIRE);
        waitFor(1);
        // Read back from the phone, not from the game just lost, where loyalty was 100.
        assertEquals(2, data.generalStatus[229]);
        assertEquals(99, data.generalLoyalty[230]);

        // delete 韩信: 项羽 moves down to 229, on the phone too
        press(RIGHT, RIGHT, FIRE, DOWN, FIRE);
        waitFor(7);
        press(FIRE, DOWN, DOWN, FIRE, FIRE);
        waitFor(1);
        assertEquals("删除成功!", message());
        restart();
        assertEquals("项羽", data.generalNames[229]);
        assertEquals(80, data.generalStrength[229]);
        // The avatar entry follows 项羽 down to 229.
        assertEquals(229, data.customAvatarIds[0]);
        assertNull(data.generalNames[230]);
        // 230 is cleared, so only one custom general is left.
        assertEquals(0, data.generalStatus[230]);
    }

    @Test
    public void settingsTurnTheMusicOnAndOffAndSetTheVolume() throws Exception {
        playGame(sango);
        // Reused three times: from the city menu to the settings screen (24).
        int[] openSettings = {LEFT, FIRE, RIGHT, RIGHT, FIRE};
        press(openSettings);
        waitFor(24);
        press(LEFT, FIRE, FIRE);
        waitFor(6);
        assertTrue(sango.canvas.musicOn);
        assertNotNull(sango.canvas.player);
        press(openSettings);
        // Music off with volume 2. The volume is kept when the music is turned on again.
        press(RIGHT, DOWN, DOWN, RIGHT, RIGHT, FIRE, FIRE);
        waitFor(6);
        assertFalse(sango.canvas.musicOn);
        // There is no player while the music is off. Turning it on again makes a player and a
        // volume control.
        assertNull(sango.canvas.player);
        assertEquals(2, sango.canvas.volumeLevel);
        press(openSettings);
        press(UP, UP, LEFT, FIRE, FIRE);
        waitFor(6);
        assertNotNull(sango.canvas.player);
        assertNotNull(sango.canvas.volumeControl);
        assertEquals(2, sango.canvas.volumeLevel);
    }
}
