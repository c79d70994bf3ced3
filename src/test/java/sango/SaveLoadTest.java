package sango;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        MicroEmu.clearRecordStore();
        restart();
    }

    @After
    public void stop() throws Exception {
        MicroEmu.stop(sango);
    }

    /** A new MIDlet on the same phone: the record store is kept. */
    private void restart() throws Exception {
        if (sango != null) {
            MicroEmu.stop(sango);
        }
        sango = MicroEmu.start();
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

    /** The names of the built-in generals, as the scenario gives them. */
    static void nameGenerals(GameData d) {
        for (short g = 1; g < 229; g++) {
            d.generalNames[g] = "将" + g;
            d.generalFaces[g] = g;
        }
    }

    /**
     * A game in progress, put straight into the model (until the new-game code is joined; then
     * start one with the keys), at the city command menu.
     */
    static void playGame(Sango sango) throws Exception {
        GameData d = sango.gameData;
        nameGenerals(d);
        d.year = 195;
        d.month = 7;
        d.playerFaction = 2;
        d.activeFaction = 2;
        d.factionLords[2] = 12;
        d.currentCity = 5;
        d.cityLords[5] = 12;
        d.cityFactions[5] = 2;
        d.cityGovernors[5] = 12;
        d.cityGenerals[5][0] = 12;
        d.cityGeneralCounts[5] = 1;
        d.cityGold[5] = 1234;
        d.generalSoldiers[12] = 800;
        d.generalCaptured[40] = true;
        d.commandTokens = 3;
        sango.showGame();
        sango.canvas.setScreen((byte) 6);
    }

    /** The game as packed now. */
    static byte[] packed(GameData d) {
        d.packSaveData((byte) 0);
        return d.saveData.clone();
    }

    /** Opens the save (22) or load (23) list the way command 22 or 23 does. */
    static void openSaveMenu(Sango sango, int command) throws Exception {
        sango.gameData.screenState = (byte) command;
        sango.gameData.readSaveList();
        MicroEmu.waitFor(sango, "actionState", 18);
    }

    /** Select on a field of a text form, then the form's OK with the text, as LCDUI does. */
    static void enter(Sango sango, TextField field, String text) throws Exception {
        MicroEmu.press(sango, MicroEmu.FIRE);
        Display display = Display.getDisplay(sango);
        field.setString(text);
        sango.canvas.commandAction(sango.canvas.okCommand, display.getCurrent());
        long end = System.currentTimeMillis() + 5000;
        while (display.getCurrent() != sango.canvas && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    private String message() throws Exception {
        return (String) MicroEmu.get(sango.canvas, "message");
    }

    private void changeGame() {
        data.year = 200;
        data.cityGold[5] = 1;
        data.generalCaptured[40] = false;
    }

    @Test
    public void eachLocalSlotSavesTheGameAndLoadsItBackAlsoInANewMidlet() throws Exception {
        playGame(sango);
        byte[] game = packed(data);
        assertTrue(game.length >= 1024);
        openSaveMenu(sango, 22);
        press(MicroEmu.DOWN, MicroEmu.DOWN, MicroEmu.FIRE, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 6);
        assertEquals("存储成功", message());
        press(MicroEmu.FIRE);
        openSaveMenu(sango, 22);
        press(MicroEmu.DOWN, MicroEmu.FIRE, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 6);
        press(MicroEmu.FIRE);

        changeGame();
        openSaveMenu(sango, 23);
        press(MicroEmu.DOWN, MicroEmu.DOWN, MicroEmu.FIRE, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 4);
        assertArrayEquals(game, packed(data));
        changeGame();
        openSaveMenu(sango, 23);
        press(MicroEmu.DOWN, MicroEmu.FIRE, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 4);
        assertArrayEquals(game, packed(data));

        // slot 1 from the title of a new MIDlet
        restart();
        nameGenerals(data);
        press(MicroEmu.RIGHT, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 18);
        assertEquals("将12195年7月", sango.canvas.archiveNames[1]);
        press(MicroEmu.DOWN, MicroEmu.FIRE, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 4);
        assertTrue(data.gameRunning);
        assertEquals(1234, data.cityGold[5]);
        assertArrayEquals(game, packed(data));
    }

    @Test
    public void customGeneralsAreCheckedKeptLeadANewForceAndAreDeleted() throws Exception {
        nameGenerals(data);
        press(MicroEmu.RIGHT, MicroEmu.RIGHT, MicroEmu.FIRE, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 27);
        press(MicroEmu.DOWN, MicroEmu.DOWN, MicroEmu.FIRE);
        assertEquals("武将名不能为空!", message());
        press(MicroEmu.FIRE, MicroEmu.UP, MicroEmu.RIGHT);
        enter(sango, sango.canvas.nameField, "张飞");
        press(MicroEmu.DOWN, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 1);
        assertEquals("创建成功!", message());
        // the second one from template 1, and first with the name already taken
        press(MicroEmu.FIRE, MicroEmu.FIRE, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 27);
        press(MicroEmu.RIGHT, MicroEmu.DOWN, MicroEmu.RIGHT);
        enter(sango, sango.canvas.nameField, "张飞");
        assertEquals("武将名重复!", message());
        press(MicroEmu.FIRE);
        enter(sango, sango.canvas.nameField, "赵云");
        press(MicroEmu.DOWN, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 1);

        restart();
        assertEquals("张飞", data.generalNames[229]);
        assertEquals("赵云", data.generalNames[230]);
        assertEquals(80, data.generalStrength[230]);
        assertEquals(0, data.generalStatus[231]);
        // the custom ruler (row 8): both generals, 赵云 the lord, the empty city 14 left of the start
        press(MicroEmu.FIRE, MicroEmu.UP, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 7);
        press(MicroEmu.FIRE, MicroEmu.DOWN, MicroEmu.FIRE, MicroEmu.DOWN, MicroEmu.FIRE, MicroEmu.FIRE);
        press(MicroEmu.DOWN, MicroEmu.FIRE, MicroEmu.DOWN, MicroEmu.FIRE, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 4);
        press(MicroEmu.LEFT, MicroEmu.FIRE);
        assertEquals(230, data.factionLords[8]);
        assertEquals(230, data.cityLords[14]);
        assertEquals(8, data.cityFactions[14]);
        assertEquals(2, data.cityGeneralCounts[14]);
        assertEquals(229, data.cityGenerals[14][1]);
        assertEquals(1, data.generalStatus[229]);

        // delete 张飞: 赵云 moves down to 229, on the phone too
        restart();
        press(MicroEmu.RIGHT, MicroEmu.RIGHT, MicroEmu.FIRE, MicroEmu.DOWN, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 7);
        press(MicroEmu.FIRE, MicroEmu.DOWN, MicroEmu.DOWN, MicroEmu.FIRE, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 1);
        assertEquals("删除成功!", message());
        restart();
        assertEquals("赵云", data.generalNames[229]);
        assertEquals(80, data.generalStrength[229]);
        assertEquals(229, data.customAvatarIds[0]);
        assertNull(data.generalNames[230]);
        assertEquals(0, data.generalStatus[230]);
    }

    @Test
    public void settingsTurnTheMusicOnAndOffAndSetTheVolume() throws Exception {
        playGame(sango);
        int[] openSettings = {MicroEmu.LEFT, MicroEmu.FIRE, MicroEmu.RIGHT, MicroEmu.RIGHT, MicroEmu.FIRE};
        press(openSettings);
        MicroEmu.waitFor(sango, "actionState", 24);
        press(MicroEmu.LEFT, MicroEmu.FIRE, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 6);
        assertTrue(sango.canvas.paused);
        assertNotNull(sango.canvas.player);
        press(openSettings);
        press(MicroEmu.RIGHT, MicroEmu.DOWN, MicroEmu.DOWN, MicroEmu.RIGHT, MicroEmu.RIGHT, MicroEmu.FIRE, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 6);
        assertFalse(sango.canvas.paused);
        assertNull(sango.canvas.player);
        assertEquals(2, sango.canvas.menuMode);
        press(openSettings);
        press(MicroEmu.UP, MicroEmu.UP, MicroEmu.LEFT, MicroEmu.FIRE, MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 6);
        assertNotNull(sango.canvas.player);
        assertNotNull(sango.canvas.volumeControl);
        assertEquals(2, sango.canvas.menuMode);
    }
}
