package sango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sango.MicroEmu.FIRE;
import static sango.MicroEmu.RIGHT;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.BattleCanvas;
import unnamed.GameData;

/**
 * The war by keys in a new game as 刘备 (general 20) of 平原 (city 32): 袁绍 (general 50, force 4) attacks
 * 平原 at the end of the orders, or 刘备 marches on 南皮 (city 28) as command 3 does.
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
        // The dice are seeded before the new game, so every roll of the war repeats from run to
        // run.
        java.lang.reflect.Field dice = GameData.class.getDeclaredField("random");
        dice.setAccessible(true);
        dice.set(data, new Random(1));
        MicroEmu.newGame(sango, 2);
    }

    @After
    public void stop() throws Exception {
        MicroEmu.stop(sango);
    }

    /** 平原 without soldiers: the orders end, 袁绍 attacks it and the player deploys. */
    private void defend() throws Exception {
        // cityGeneralCounts bounds the list of 平原's generals whose soldiers are emptied.
        for (int i = 0; i < data.cityGeneralCounts[32]; i++) {
            data.generalSoldiers[data.cityGenerals[32][i]] = 0;
        }
        data.citySoldiers[32] = 0;
        key(MicroEmu.BACK);
        long end = System.currentTimeMillis() + 30000;
        // Screen 20 is the battle map. The wait gives up after 30 s.
        while (data.screen != 20) {
            assertTrue(System.currentTimeMillis() < end);
            // events are cut short, but the attack on 平原 runs out by itself
            if (data.screen == 19 && !(data.aiEventType == 1 && data.selectedCity == 32)) {
                key(FIRE);
            }
            Thread.sleep(20);
        }
        // the deployment begins; the enemy is named after its lord
        waitUntil(canvas, "statusText", "初始位置(敌:袁军)");
        deploy();
    }

    /** Command 3: 刘备 marches on 南皮 with 500 gold and 800 food; 袁绍 holds it alone. */
    private void marchAndDeploy() throws Exception {
        data.cityGeneralCounts[28] = 1;
        for (short g : new short[] {53, 56, 57, 63, 65}) {
            data.generalStatus[g] = 2;
        }
        data.startWar((byte) 32, (byte) 28, new short[] {20}, (byte) 1, (short) 20, (short) 500, (short) 800, true);
        deploy();
    }

    /** Places the player's units where they stand. */
    private void deploy() throws Exception {
        // One FIRE per unit places each where it stands.
        key(FIRE, data.unitCount);
        waitUntil(data, "nextState", 0);
    }

    /** Moves unit 0 of a side to a plain cell (x, y). */
    private void put(boolean player, int x, int y) {
        byte[] xs = player ? data.unitX : data.enemyX;
        byte[] ys = player ? data.unitY : data.enemyY;
        // The low 4 bits of a cell are its ground and the high bits mark a unit (0x40 player, 0x80
        // enemy). The old cell is cleared first so each unit leaves only one mark.
        data.terrain[ys[0]][xs[0]] &= 0x0F;
        xs[0] = (byte) x;
        ys[0] = (byte) y;
        // The new cell's ground becomes 0, plain ground.
        data.terrain[y][x] = (byte) (player ? 0x40 : 0x80);
    }

    /** Selects the unit at (x, y) with the cursor and gives it command c (0 move ... 5 wait). */
    private void command(int x, int y, int c) throws Exception {
        // With base 0, the cursor offset is the cell itself.
        canvas.baseX = 0;
        canvas.baseY = 0;
        canvas.offsetX = (short) x;
        canvas.offsetY = (short) y;
        key(FIRE);
        // Each RIGHT moves the command bar one step, from 0 (move) to command c.
        key(RIGHT, c);
        key(FIRE);
    }

    /** The player's general at (3, 4) attacks the enemy's, set next to him. */
    private void attackTheEnemyNextDoor() throws Exception {
        put(true, 3, 4);
        put(false, 4, 4);
        command(3, 4, 2);
        // RIGHT points the target at the enemy just east of (3, 4).
        key(RIGHT);
        key(FIRE);
    }

    private void key(int code) throws Exception {
        MicroEmu.press(sango, code);
    }

    private void key(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            MicroEmu.press(sango, code);
        }
    }

    /** Waits until a field, private or not, shows the value. */
    private void waitUntil(Object target, String field, Object value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        Object now;
        // Compares text forms, so a byte field can be matched by an int or a string.
        while (!String.valueOf(now = MicroEmu.get(target, field)).equals(String.valueOf(value))) {
            assertTrue(field + " stays " + now, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void anAiAttackIsDefendedOnTheBattleMapAndTheAiTurnGoesOn() throws Exception {
        int food = data.cityFood[32];
        defend();
        // the attacking city sent all but its governor
        byte from = data.currentCity;
        assertEquals(1, data.cityGeneralCounts[from]);
        assertEquals(5, data.unitCount);
        assertEquals(from, data.generalCity[data.enemyGenerals[0]]);
        assertEquals(2, data.unitSide(data.terrain[data.enemyY[0]][data.enemyX[0]]));
        // The gold that stayed at home plus the gold the army carried. All of it must be home
        // again after the retreat.
        int gold = data.cityGold[from] + data.enemyGold;
        // the enemy moves first; without food it flees at the end of the day
        data.enemyFood = 0;
        waitUntil(data, "warPhase", 2);
        command(data.unitX[0], data.unitY[0], 5);
        waitUntil(canvas, "messageCode", 6);
        key(FIRE);
        // the AI's turn (phase 4) goes on with the attack's failure
        waitUntil(data, "aiEventType", 5);
        assertEquals(19, data.screen);
        // 平原 ate 1 a general; the attackers and their gold are home
        assertEquals(2, data.cityFactions[32]);
        assertEquals(food - 5, data.cityFood[32]);
        // The governor plus every attacker that came back.
        assertEquals(1 + data.enemyCount, data.cityGeneralCounts[from]);
        assertEquals(gold, data.cityGold[from]);
        assertEquals("4", String.valueOf(MicroEmu.get(data, "phase")));
    }

    @Test
    public void aDefenceWithoutFoodRetreatsAndLosesTheGame() throws Exception {
        defend();
        data.armyFood = 0;
        waitUntil(data, "warPhase", 2);
        command(data.unitX[0], data.unitY[0], 5);
        waitUntil(canvas, "messageCode", 7);
        assertEquals(0, data.retreatCityCount);
        // no city to go to: 刘备 is taken (and dies), the others serve nobody
        key(FIRE, 6);
        waitUntil(canvas, "message", "刘备 势力灭亡了!");
        assertEquals("6", String.valueOf(MicroEmu.get(data, "phase")));
        // 袁绍 (50) now holds 平原.
        assertEquals(50, data.cityLords[32]);
        assertEquals(0, data.generalStatus[20]);
        assertEquals(2, data.generalStatus[21]);
    }

    @Test
    public void attacksLeadToClashAndDuelAndWinningTakesTheCity() throws Exception {
        // 60 soldiers give the clash something to lose, checked below as fewer than 60.
        data.generalSoldiers[50] = 60;
        marchAndDeploy();
        attackTheEnemyNextDoor();
        waitUntil(data, "screen", 21);
        key(FIRE);
        long end = System.currentTimeMillis() + 15000;
        while (data.screen == 21) {
            assertTrue(System.currentTimeMillis() < end);
            if (((Boolean) MicroEmu.get(canvas, "hasMessage")).booleanValue()) {
                key(FIRE);
            }
            Thread.sleep(20);
        }
        // the clash's losses stay; without soldiers and hurt, 袁绍 must duel
        assertEquals(20, data.screen);
        assertTrue(data.generalSoldiers[50] < 60);
        // No soldiers and health 1 force a duel (screen 22) on the next attack.
        data.generalSoldiers[50] = 0;
        data.generalHealth[50] = 1;
        attackTheEnemyNextDoor();
        waitUntil(data, "screen", 22);
        key(FIRE);
        end = System.currentTimeMillis() + 10000;
        // Runs until duelEnding is set and duelResult is 0 or more. FIRE is pressed only when the
        // ending waits at phase 0.
        while (canvas.duelEnding == 0 || canvas.duelResult < 0) {
            assertTrue(System.currentTimeMillis() < end);
            if (canvas.duelEnding == 1 && canvas.duelPhase == 0) {
                key(FIRE);
            }
            Thread.sleep(20);
        }
        key(FIRE);
        waitUntil(data, "screen", 20);
        byte fate = data.enemyStates[0];
        // Fate 2 is a captive and 1 is dead, as the checks on generalCaptured and generalStatus
        // below bear out.
        assertTrue(fate == 1 || fate == 2);
        // nobody holds the field for the enemy: the city is the player's
        waitUntil(canvas, "messageCode", 5);
        key(FIRE);
        // the command is over: a token spent, the city menu back
        MicroEmu.waitFor(sango, "actionState", 6);
        // A new game has 3 tokens, and the march spent one.
        assertEquals(2, data.commandTokens);
        assertEquals(20, data.cityLords[28]);
        // 袁绍 is dead or a captive in 南皮; force 4 has an heir
        assertEquals(fate == 2, data.generalCaptured[50]);
        assertEquals(fate == 2 ? 1 : 0, data.generalStatus[50]);
        assertEquals(fate == 2 ? 2 : 1, data.cityGeneralCounts[28]);
        assertTrue(data.factionLords[4] != 50 && data.generalStatus[data.factionLords[4]] == 1);
    }

    @Test
    public void tacticsAndMovesSpendMovePointsAndAVillageHeals() throws Exception {
        marchAndDeploy();
        put(true, 3, 4);
        put(false, 6, 4);
        // tactic 0 three cells away costs 3 of 2 + 3 a general + leadership 78 / 20
        command(3, 4, 1);
        key(FIRE);
        key(RIGHT, 3);
        key(FIRE);
        // 2 + 3 + 78 / 20 = 2 + 3 + 3 = 8 points in integer arithmetic, less 3 for the tactic: 5.
        assertEquals(8 - 3, data.movePoints);
        // a key closes the result; the command bar opens again
        key(FIRE);
        // 2 points are too few for the tactic, so "机动力不足" is shown.
        data.movePoints = 2;
        key(RIGHT);
        key(FIRE);
        key(FIRE);
        assertEquals("机动力不足", canvas.statusText);
        // a step onto the healer's village costs 1; without points none
        data.terrain[4][4] = 4;
        data.terrain[4][5] = 0;
        command(3, 4, 0);
        key(RIGHT);
        assertEquals(2 - 1, data.movePoints);
        data.movePoints = 0;
        // With 0 points RIGHT does not move the unit, so it stays at x = 4.
        key(RIGHT);
        assertEquals(4, data.unitX[0]);
        // enter, heal for 50 gold
        data.generalHealth[20] = 50;
        key(FIRE, 3);
        assertEquals(17, canvas.messageCode);
        // The 500 gold carried, less 50 for healing.
        assertEquals(450, data.armyGold);
        assertTrue(data.generalHealth[20] >= 70 && data.generalHealth[20] <= 90);
    }

    /** 刘备 steps onto the weapon-shop village of 南皮's map from the west, enters it and chooses an item. */
    private void buyInTheVillage(int shopX, int shopY, int column, int row) throws Exception {
        put(true, shopX - 1, shopY);
        command(shopX - 1, shopY, 0);
        key(RIGHT);
        key(FIRE, 2);
        waitUntil(data, "screen", 17);
        key(RIGHT, column);
        key(MicroEmu.DOWN, row);
        key(FIRE, 2);
    }

    @Test
    public void theVillageWeaponShopSellsAtTheCitysLevelForTheArmysGold() throws Exception {
        marchAndDeploy();
        int shopX = 0;
        int shopY = 0;
        // The map is 32 by 19. The last cell with ground 1 in row order is taken as the weapon
        // shop.
        for (int y = 0; y < 19; y++) {
            for (int x = 0; x < 32; x++) {
                if ((data.terrain[y][x] & 0xF) == 1) {
                    shopX = x;
                    shopY = y;
                }
            }
        }
        byte level = data.cityShopLevels[28];
        byte item = data.weaponShopItems[level][0];
        // One gold short of the first item: the buy is refused with message 12 and no gold is
        // taken.
        data.armyGold = (short) (data.skillCosts[item] - 1);
        buyInTheVillage(shopX, shopY, 0, 0);
        waitUntil(canvas, "messageCode", 12);
        assertEquals(data.skillCosts[item] - 1, data.armyGold);
        // the back key closes the message (select would also pick the unit under the cursor)
        key(MicroEmu.BACK);
        // 的卢 (22) wants strength above 90: 刘备 has 78
        int horse = 0;
        while (data.horseShopItems[level][horse] != 22) {
            horse++;
        }
        data.armyGold = 500;
        buyInTheVillage(shopX, shopY, 2, horse);
        // Message 13: 刘备's strength is too low for the horse.
        waitUntil(canvas, "messageCode", 13);
        key(MicroEmu.BACK);
        buyInTheVillage(shopX, shopY, 0, 0);
        waitUntil(canvas, "messageCode", 11);
        assertEquals(20, data.screen);
        assertEquals(500 - data.skillCosts[item], data.armyGold);
        assertEquals(item, data.generalWeapon[20]);
    }

    @Test
    public void aRetreatLeavesTheWarAndTheLastOneLosesIt() throws Exception {
        marchAndDeploy();
        // the army took its gold and food out of its city
        assertEquals(800 - 500, data.cityGold[32]);
        assertEquals(2400 - 800, data.cityFood[32]);
        command(data.unitX[0], data.unitY[0], 4);
        // 平原 is the retreat city.
        assertEquals(32, data.retreatCities[0]);
        key(FIRE);
        assertEquals(32, data.generalCity[20]);
        assertEquals(20, data.cityGovernors[32]);
        waitUntil(canvas, "messageCode", 4);
        key(FIRE);
        // the command is over; what the army carried is back
        MicroEmu.waitFor(sango, "actionState", 6);
        assertEquals(2, data.commandTokens);
        assertEquals(800, data.cityGold[32]);
        assertEquals(2400, data.cityFood[32]);
        // 南皮 stays with force 4.
        assertEquals(4, data.cityFactions[28]);
    }
}
