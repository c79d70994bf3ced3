package sango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.BattleCanvas;
import unnamed.GameData;
import unnamed.GameText;

/**
 * The war through the canvas keys: generals 1 (and 2) of city 1 (the player's faction 1) march on
 * city 2, which general 3 of faction 2 holds. The scenario is set up here until command 3 exists.
 */
public class WarTest {

    private Sango sango;
    private GameData data;
    private BattleCanvas canvas;

    @Before
    public void start() throws Exception {
        sango = MicroEmu.start();
        data = sango.gameData;
        canvas = sango.canvas;
        GameText.firstNames = new String[] {"将"};
        GameText.lastNames = new String[] {"3"};
        GameText.eventMessages = new String[] {"", "1", "2", "3", "4", "5", "6"};
        for (int g = 1; g <= 3; g++) {
            data.generalNames[g] = "将" + g;
            data.generalStrength[g] = 70;
            data.generalIntellect[g] = 70;
            data.generalLeadership[g] = 60;
            data.generalHealth[g] = 100;
            data.generalMaxHealth[g] = 100;
            data.generalSoldiers[g] = 1000;
            data.generalTroopTypes[g] = 2;
            data.generalLevels[g] = 1;
            data.generalLoyalty[g] = 80;
        }
        city(1, 1, 2);
        city(2, 2, 1);
        data.playerFaction = 1;
    }

    @After
    public void stop() throws Exception {
        MicroEmu.stop(sango);
    }

    /** City c of faction f with the generals from 2c-1 on (city 1: 1 and 2, city 2: 3). */
    private void city(int c, int f, int generals) {
        for (int i = 0; i < generals; i++) {
            data.cityGenerals[c][i] = (short) (2 * c - 1 + i);
        }
        data.cityGeneralCounts[c] = (byte) generals;
        data.cityFactions[c] = (byte) f;
        data.cityGovernors[c] = (short) (2 * c - 1);
        data.cityLords[c] = (short) (2 * c - 1);
        data.cityGold[c] = 2000;
        data.cityFood[c] = 2000;
        data.factionCityCounts[f] = 1;
    }

    /** The player marches with the first n generals of city 1 and places them where they stand. */
    private void marchAndDeploy(int n) throws Exception {
        data.startWar((byte) 1, (byte) 2, new short[] {1, 2}, (byte) n, (short) 1, (short) 500, (short) 800, true);
        for (int i = 0; i < n; i++) {
            MicroEmu.press(sango, MicroEmu.FIRE);
        }
        waitUntil("nextState", -1, 0);
    }

    /** Moves a unit to a plain cell (x, y); player units carry 0x40 in the cell, enemy units 0x80. */
    private void put(boolean player, int x, int y) {
        byte[] xs = player ? data.unitX : data.enemyX;
        byte[] ys = player ? data.unitY : data.enemyY;
        data.terrain[ys[0]][xs[0]] &= 0x0F;
        xs[0] = (byte) x;
        ys[0] = (byte) y;
        data.terrain[y][x] = (byte) (player ? 0x40 : 0x80);
    }

    /** Selects the unit at (x, y) with the cursor and gives it command c (0 move ... 5 wait). */
    private void command(int x, int y, int c) throws Exception {
        canvas.baseX = 0;
        canvas.rowIndex = 0;
        canvas.offsetX = (short) x;
        canvas.offsetY = (short) y;
        MicroEmu.press(sango, MicroEmu.FIRE);
        for (int i = 0; i < c; i++) {
            MicroEmu.press(sango, MicroEmu.RIGHT);
        }
        MicroEmu.press(sango, MicroEmu.FIRE);
    }

    /** The player's general at (3, 4) attacks the enemy's, set next to him. */
    private void attackTheEnemyNextDoor() throws Exception {
        put(true, 3, 4);
        put(false, 4, 4);
        command(3, 4, 2);
        MicroEmu.press(sango, MicroEmu.RIGHT);
        MicroEmu.press(sango, MicroEmu.FIRE);
    }

    /** Waits until a field of the game data, or an entry of an array field, shows the value. */
    private void waitUntil(String field, int index, Object value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        Object now;
        while (!String.valueOf(now = index < 0 ? MicroEmu.get(data, field)
                : java.lang.reflect.Array.get(MicroEmu.get(data, field), index)).equals(String.valueOf(value))) {
            assertTrue(field + " stays " + now, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void waitForMessage(int code) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (canvas.cityState != code) {
            assertTrue("cityState stays " + canvas.cityState, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void marchingOnACityOpensItsBattleMapWithBothArmies() throws Exception {
        marchAndDeploy(2);
        assertEquals(20, data.screen);
        assertEquals(20, ((Number) MicroEmu.get(canvas, "actionState")).intValue());
        assertEquals(2, data.unitCount);
        assertEquals(1, data.enemyCount);
        assertEquals(3, data.enemyGenerals[0]);
        for (int i = 0; i < 2; i++) {
            assertEquals(1, data.unitSide(data.terrain[data.unitY[i]][data.unitX[i]]));
        }
        assertEquals(2, data.unitSide(data.terrain[data.enemyY[0]][data.enemyX[0]]));
        // the army left its city with the gold and food it carries; the defenders use their city's
        assertEquals(0, data.cityGeneralCounts[1]);
        assertEquals(1500, data.cityGold[1]);
        assertEquals(1200, data.cityFood[1]);
        assertEquals(800, data.armyFood);
        assertEquals(2000, data.enemyGold);
        assertTrue(data.isPlayerTurn);
        // 2 + 3 a general + leadership 60 / 20
        assertEquals(11, data.movePoints);
    }

    @Test
    public void aMoveSpendsMovePointsIsRefusedPastThemAndAVillageHeals() throws Exception {
        marchAndDeploy(1);
        put(true, 3, 4);
        data.terrain[4][4] = 4;
        data.terrain[4][5] = 0;
        command(3, 4, 0);
        MicroEmu.press(sango, MicroEmu.RIGHT);
        assertEquals(4, data.unitX[0]);
        assertEquals(8 - 1, data.movePoints);
        data.movePoints = 0;
        MicroEmu.press(sango, MicroEmu.RIGHT);
        assertEquals(4, data.unitX[0]);
        assertEquals(0, data.movePoints);
        // placed on the healer's village: enter, heal for 50 gold
        data.generalHealth[1] = 50;
        for (int i = 0; i < 3; i++) {
            MicroEmu.press(sango, MicroEmu.FIRE);
        }
        assertEquals(17, canvas.cityState);
        assertEquals(450, data.armyGold);
        assertTrue(data.generalHealth[1] >= 70 && data.generalHealth[1] <= 90);
    }

    @Test
    public void anAttackOnAnArmyLeadsToTheClashWhoseLossesStayWithTheGenerals() throws Exception {
        data.generalSoldiers[3] = 60;
        marchAndDeploy(1);
        attackTheEnemyNextDoor();
        waitUntil("screen", -1, 21);
        assertEquals(8 - 2, data.movePoints);
        MicroEmu.press(sango, MicroEmu.FIRE);
        long end = System.currentTimeMillis() + 15000;
        while (data.screen == 21) {
            assertTrue(System.currentTimeMillis() < end);
            if (((Boolean) MicroEmu.get(canvas, "hasMessage")).booleanValue()) {
                MicroEmu.press(sango, MicroEmu.FIRE);
            }
            Thread.sleep(20);
        }
        assertEquals(20, data.screen);
        assertTrue(data.generalSoldiers[3] < 60);
    }

    @Test
    public void aDuelWonTakesTheEnemyAndWinningTakesTheCity() throws Exception {
        data.generalSoldiers[3] = 0;
        data.generalHealth[3] = 1;
        marchAndDeploy(1);
        attackTheEnemyNextDoor();
        waitUntil("screen", -1, 22);
        MicroEmu.press(sango, MicroEmu.FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (canvas.cityIndex == 0 || canvas.duelResult < 0) {
            assertTrue(System.currentTimeMillis() < end);
            if (canvas.cityIndex == 1 && canvas.cursorRow == 0) {
                MicroEmu.press(sango, MicroEmu.FIRE);
            }
            Thread.sleep(20);
        }
        MicroEmu.press(sango, MicroEmu.FIRE);
        waitUntil("screen", -1, 20);
        byte fate = data.enemyStates[0];
        assertTrue(fate == 1 || fate == 2);
        assertEquals(0, data.terrain[4][4] & 0x80);
        // nobody holds the field for the enemy: they fled, and the city is the player's
        waitForMessage(5);
        MicroEmu.press(sango, MicroEmu.FIRE);
        waitUntil("cityFactions", 2, 1);
        assertEquals(1, data.cityFactions[2]);
        assertEquals(1, data.cityLords[2]);
        assertEquals(1, data.cityGenerals[2][0]);
        assertEquals(fate == 2, data.generalCaptured[3]);
        assertEquals(fate == 2 ? 2 : 1, data.cityGeneralCounts[2]);
    }

    @Test
    public void aTacticSpendsItsCostAndIsRefusedWithoutIt() throws Exception {
        marchAndDeploy(1);
        put(true, 3, 4);
        put(false, 6, 4);
        command(3, 4, 1);
        MicroEmu.press(sango, MicroEmu.FIRE);
        for (int i = 0; i < 3; i++) {
            MicroEmu.press(sango, MicroEmu.RIGHT);
        }
        MicroEmu.press(sango, MicroEmu.FIRE);
        assertEquals(8 - 3, data.movePoints);
        // the result panel closes on a key and the command bar opens again
        MicroEmu.press(sango, MicroEmu.FIRE);
        data.movePoints = 2;
        MicroEmu.press(sango, MicroEmu.RIGHT);
        MicroEmu.press(sango, MicroEmu.FIRE);
        MicroEmu.press(sango, MicroEmu.FIRE);
        assertEquals("机动力不足", canvas.statusText);
        assertEquals(2, data.movePoints);
    }

    @Test
    public void aRetreatLeavesTheWarAndTheLastOneLosesIt() throws Exception {
        marchAndDeploy(1);
        put(true, 3, 4);
        command(3, 4, 4);
        assertTrue(canvas.canSave);
        assertEquals(1, data.retreatCities[0]);
        MicroEmu.press(sango, MicroEmu.FIRE);
        assertEquals(3, data.unitStates[0]);
        assertEquals(1, data.cityGenerals[1][1]);
        waitForMessage(4);
        MicroEmu.press(sango, MicroEmu.FIRE);
        // the city stays the enemy's; what the army carried goes back with the general
        waitUntil("cityGold", 1, 2000);
        assertEquals(2, data.cityFactions[2]);
        assertEquals(3, data.cityGenerals[2][0]);
    }

    @Test
    public void eachDayEatsFoodAndAnArmyWithoutFoodMustRetreat() throws Exception {
        marchAndDeploy(1);
        put(true, 3, 4);
        command(3, 4, 5);
        waitUntil("battleDay", -1, 2);
        // a general eats 1 and 1 per 50 soldiers
        assertEquals(800 - 21, data.armyFood);
        assertEquals(2000 - 21, data.enemyFood);
        data.armyFood = 5;
        waitUntil("isPlayerTurn", -1, true);
        command(3, 4, 5);
        waitForMessage(7);
        assertEquals(0, data.armyFood);
        assertTrue(canvas.canRetreat);
        MicroEmu.press(sango, MicroEmu.FIRE);
        MicroEmu.press(sango, MicroEmu.FIRE);
        assertEquals(3, data.unitStates[0]);
        assertEquals(2, data.cityFactions[2]);
    }
}
