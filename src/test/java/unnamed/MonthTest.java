/*
 * Plays a new game, the map, a month with the other factions' turns and the end of a game, all
 * through keys on the emulator. The game thread acts on its own after a key, so the tests wait for
 * a state with waitFor or by polling instead of checking right after a press. runToNextMonth keeps
 * answering event screens until the player's orders begin again, with a deadline so that a stuck
 * month fails the test rather than hanging it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sango.MicroEmu;
import sango.Sango;

/** A new game, the map, the month with the other forces' turns, and the end of a game, driven by keys. */
public class MonthTest {

    private Sango sango;
    private GameData data;

    @Before
    public void start() throws Exception {
        sango = MicroEmu.start();
        data = sango.gameData;
        data.random = new Random(1);
    }

    @After
    public void stop() throws Exception {
        MicroEmu.stop(sango);
    }

    private int state() throws Exception {
        return ((Number) MicroEmu.get(sango.canvas, "actionState")).intValue();
    }

    private void press(int key) throws Exception {
        MicroEmu.press(sango, key);
    }

    /** From the title: new game, the ruler of the row, and keys through the opening story to the map. */
    private void throughTheStory() throws Exception {
        // State 23 is the story; up to 12 FIREs are pressed while the story lasts, and then the
        // map, state 4, is awaited.
        MicroEmu.waitFor(sango, "actionState", 23);
        for (int i = 0; i < 12 && state() == 23; i++) {
            press(MicroEmu.FIRE);
        }
        MicroEmu.waitFor(sango, "actionState", 4);
    }

    /** Keys through the events until the player's orders of the next month; returns the events' texts. */
    private List<String> runToNextMonth() throws Exception {
        int month = data.month;
        List<String> events = new ArrayList<String>();
        long end = System.currentTimeMillis() + 30000;
        // Both conditions are needed, because the month changes before the player's orders phase
        // begins again.
        while (data.month == month || data.phase != GameData.ORDERS) {
            assertTrue("the month does not end", System.currentTimeMillis() < end);
            if (state() == 19) {
                // The message is read while holding the canvas lock, so the read does not overlap
                // code that holds the same lock.
                synchronized (sango.canvas) {
                    events.add((String) MicroEmu.get(sango.canvas, "message"));
                }
                press(MicroEmu.FIRE);
            } else {
                // Nothing to answer yet, so the test polls again after 20 ms.
                Thread.sleep(20);
            }
        }
        return events;
    }

    @Test
    public void newGameAsAChosenRulerReachesTheMapWithItsCityAndDate() throws Exception {
        MicroEmu.newGame(sango, 2);
        assertTrue(data.gameRunning);
        assertEquals(2, data.playerFaction);
        assertEquals("刘备", data.generalNames[data.factionLords[2]]);
        assertEquals(190, data.year);
        assertEquals(1, data.month);
        assertEquals(32, data.currentCity);
        assertEquals(data.factionLords[2], data.cityLords[32]);
        assertEquals(1, data.factionCityCounts[2]);
        assertEquals(3, data.commandTokens);
        // The cursor starts on the player's city, Pingyuan.
        assertEquals(8, ((Number) MicroEmu.get(sango.canvas, "mapCursorRow")).intValue());
        assertEquals(19, ((Number) MicroEmu.get(sango.canvas, "mapCursorCol")).intValue());
    }

    @Test
    public void theCustomRulerStartsFromTheCityHeClaimed() throws Exception {
        // what the custom ruler's choices leave on the scenario before chooseRuler(8)
        data.generalNames[229] = "自建";
        data.factionLords[8] = 229;
        data.setOwner((byte) 12, (short) 229);
        data.addGeneral((byte) 12, (short) 229);
        data.chooseRuler((byte) 8);
        throughTheStory();
        assertEquals(8, data.playerFaction);
        assertEquals(12, data.currentCity);
        assertEquals(229, data.cityLords[12]);
        assertEquals(1, data.factionCityCounts[8]);
        assertEquals(3, data.commandTokens);
    }

    @Test
    public void theMapOpensTheMenuOfOwnCitiesOnly() throws Exception {
        MicroEmu.newGame(sango, 2);
        press(MicroEmu.UP);
        press(MicroEmu.UP);
        press(MicroEmu.RIGHT);
        press(MicroEmu.FIRE);
        assertEquals(4, state());
        // FIRE on a foreign city only shows its status and leaves the map in state 4.
        assertEquals("城池: 南皮 君主:袁绍", MicroEmu.get(sango.canvas, "statusText"));
        press(MicroEmu.DOWN);
        press(MicroEmu.DOWN);
        press(MicroEmu.LEFT);
        press(MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 6);
        assertEquals(32, data.currentCity);
        // BACK from the city menu returns to the map, still in the orders phase.
        press(MicroEmu.BACK);
        MicroEmu.waitFor(sango, "actionState", 4);
        assertEquals(GameData.ORDERS, data.phase);
    }

    @Test
    public void aMonthPassesWithTheOtherForcesActionsShownAsEvents() throws Exception {
        MicroEmu.newGame(sango, 2);
        // BACK on the map ends the player's orders and lets the other factions act.
        press(MicroEmu.BACK);
        List<String> events = runToNextMonth();
        assertTrue(events.toString(), events.contains("曹操 占领空城 北海!"));
        assertEquals(data.factionLords[1], data.cityLords[30]);
        assertEquals(2, data.month);
        assertEquals(2, data.activeFaction);
        // The month refills the tokens from the player's city count.
        assertEquals(GameData.tokensFor(data.factionCityCounts[2]), data.commandTokens);
    }

    @Test
    public void theCommandTokensRunOutAndEndTheMonth() throws Exception {
        MicroEmu.newGame(sango, 2);
        data.commandMessage = "";
        for (int tokens = 3; tokens > 1; tokens--) {
            assertEquals(tokens, data.commandTokens);
            // Each result screen that is closed spends one token: 3, then 2, then 1.
            data.showScreen(10);
            press(MicroEmu.FIRE);
            assertEquals(6, state());
        }
        data.showScreen(10);
        press(MicroEmu.FIRE);
        // Closing the last one leaves 0 tokens and passes the turn to another faction.
        assertEquals(0, data.commandTokens);
        assertTrue(data.activeFaction != 2);
        runToNextMonth();
        assertEquals(3, data.commandTokens);
    }

    @Test
    public void theGameEndsOnUnificationAndOnTheLossOfTheLastCity() throws Exception {
        MicroEmu.newGame(sango, 2);
        // Every city is given to the player's lord so that the next check finds unification.
        for (int c = 1; c < 37; c++) {
            data.cityLords[c] = data.factionLords[2];
        }
        press(MicroEmu.BACK);
        MicroEmu.waitFor(sango, "actionState", 23);
        // Full unification gives 100, and the score is 10000.
        assertEquals(100, data.unification);
        assertEquals(10000, data.score);
        for (int i = 0; i < 10 && state() == 23; i++) {
            press(MicroEmu.FIRE);
        }
        MicroEmu.waitFor(sango, "actionState", 1);
        assertFalse(data.gameRunning);
        assertEquals(0, ((Number) MicroEmu.get(sango.canvas, "subState")).intValue());
        // After the game ends, city 22 has faction 4's lord again.
        assertEquals(data.factionLords[4], data.cityLords[22]);

        MicroEmu.newGame(sango, 2);
        // Losing Pingyuan, the player's only city, wipes out the faction when the month is
        // checked.
        data.cityLords[32] = data.factionLords[4];
        press(MicroEmu.BACK);
        assertEquals(Boolean.TRUE, MicroEmu.get(sango.canvas, "hasMessage"));
        assertEquals("刘备 势力灭亡了!", MicroEmu.get(sango.canvas, "message"));
        press(MicroEmu.FIRE);
        MicroEmu.waitFor(sango, "actionState", 1);
        assertFalse(data.gameRunning);
    }
}
