/*
 * Drives each city command through simulated key presses on a new game, then checks the game data
 * that the command changed. The start method seeds the dice so that every run rolls the same
 * numbers, and stop shuts the emulator down after each test. The helpers walk the screens in a
 * fixed order: newGame reaches the city menu, command opens an entry, pickCity aims the map
 * cursor, choose picks generals from a list, and result closes a result screen. Each helper first
 * asserts the action state it expects, so a test fails at the first key path that went elsewhere.
 * Some tests put in a Random whose nextInt always returns one value, to force a branch.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sango.MicroEmu;
import sango.Sango;

/** The city commands, each from the command menu by keys as the game thread routes them, on a new game. */
public class CommandTest {

    /**
     * The emulator's key codes under short names, so the key sequences in the tests stay readable.
     */
    private static final int UP = MicroEmu.UP, DOWN = MicroEmu.DOWN, LEFT = MicroEmu.LEFT, RIGHT = MicroEmu.RIGHT,
            FIRE = MicroEmu.FIRE, BACK = MicroEmu.BACK;

    private Sango sango;
    private GameData data;

    @Before
    public void start() throws Exception {
        sango = MicroEmu.start();
        data = sango.gameData;
        // Seed 1 makes the dice repeat from run to run, so outcomes that depend on rolls give the
        // same asserted numbers each time.
        data.random = new Random(1);
    }

    @After
    public void stop() throws Exception {
        MicroEmu.stop(sango);
    }

    /**
     * Reads a canvas field by its name and narrows any Number to int, so byte, short and int
     * fields all compare against int literals.
     */
    private int number(String field) throws Exception {
        return ((Number) MicroEmu.get(sango.canvas, field)).intValue();
    }

    /**
     * Keys go to the game one at a time, in the order given.
     */
    private void press(int... keys) throws Exception {
        for (int key : keys) {
            MicroEmu.press(sango, key);
        }
    }

    /** A new game as the ruler of the row, up to the menu of his first city. */
    private void newGame(int row) throws Exception {
        MicroEmu.newGame(sango, row);
        press(FIRE);
        // State 6 is the city command menu, which is also the state command() requires.
        assertEquals(6, number("actionState"));
    }

    /** Entry of group on the command menu. */
    private void command(int group, int entry) throws Exception {
        // Groups are crossed with RIGHT and then opened with FIRE, and entries are crossed with
        // RIGHT and then picked with FIRE. For example, command(1, 2) presses RIGHT, FIRE, RIGHT,
        // RIGHT, FIRE.
        assertEquals(6, number("actionState"));
        for (int i = 0; i < group; i++) {
            press(RIGHT);
        }
        press(FIRE);
        for (int i = 0; i < entry; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** The map cursor onto the city, and select. */
    private void pickCity(int city) throws Exception {
        // State 4 is the map; the grid is scanned row by row, and the cursor goes to the first
        // cell that holds the city's id.
        assertEquals(4, number("actionState"));
        byte[][] cells = (byte[][]) MicroEmu.get(sango.canvas, "mapCells");
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                if (cells[r][c] == city) {
                    // The cursor moves by the difference from its own position: from row 8 to a
                    // city on row 6 the difference is -2, so UP is pressed twice. If no cell holds
                    // the id, nothing is pressed at all.
                    move(r - number("mapCursorRow"), DOWN, UP);
                    move(c - number("mapCursorCol"), RIGHT, LEFT);
                    press(FIRE);
                    return;
                }
            }
        }
    }

    private void move(int steps, int forward, int back) throws Exception {
        // The sign of steps picks the key and its size gives the count; zero presses nothing.
        for (int i = 0; i < Math.abs(steps); i++) {
            press(steps > 0 ? forward : back);
        }
    }

    /** On the general list (one page): selects the generals (in list order), then 决定 and, for several, OK. */
    private void choose(int... ids) throws Exception {
        // State 7 is the general list; itemIds holds the ids in display order, and itemCount is
        // the number of rows.
        assertEquals(7, number("actionState"));
        short[] items = (short[]) MicroEmu.get(sango.canvas, "itemIds");
        int count = number("itemCount");
        int at = 0;
        for (int id : ids) {
            int row = 0;
            // Each id must be on the list; the search has no bound other than the array itself.
            while (items[row] != id) {
                row++;
            }
            // The move is relative to the row last selected, so consecutive ids may lie above or
            // below one another.
            move(row - at, DOWN, UP);
            at = row;
            press(FIRE);
        }
        // The confirm entry sits at row itemCount, just below the last general. With 7 rows and
        // the cursor on row 2, DOWN is pressed 5 times.
        move(count - at, DOWN, UP);
        press(FIRE);
        // A list that allows several picks needs a second FIRE for its OK; a single-select list
        // does not.
        if (!data.singleSelect) {
            press(FIRE);
        }
    }

    /** The result screen of a command shows the text; a key closes it. */
    private void result(String text) throws Exception {
        // State 10 is the result screen; the message must match exactly, and FIRE closes the
        // screen.
        assertEquals(10, number("actionState"));
        assertEquals(text, data.commandMessage);
        press(FIRE);
    }

    @Test
    public void moveTakesGeneralsToANeighbourWithANewGovernorAndNotBeyondTenGenerals() throws Exception {
        newGame(1);
        assertEquals(25, data.currentCity);
        assertEquals(1, data.cityGovernors[25]);
        command(0, 0);
        pickCity(19);
        // Generals 1 and 2 leave, and 1 is the governor of 25, so the city must get a new governor
        // before the move finishes.
        choose(1, 2);
        // the governor (the lord) leaves: one of those who stay is appointed
        assertEquals(7, number("actionState"));
        // Five generals stay behind, so city 25 held seven before the move.
        assertEquals(5, data.listCount);
        choose(5);
        result("曹操等2人移动到许昌。");
        assertEquals(3, data.commandTokens);
        assertEquals(5, data.cityGeneralCounts[25]);
        // City 19 goes from six generals to eight.
        assertEquals(8, data.cityGeneralCounts[19]);
        assertEquals(19, data.generalCity[1]);
        assertEquals(5, data.cityGovernors[25]);
        assertEquals(1, data.cityGovernors[19]);
        // The assigned troops of city 19 are worked out again over its eight generals after they
        // arrive.
        assertEquals(data.totalTroops(data.cityGenerals[19], (byte) 8), data.cityAssigned[19]);
        // the five others would make 13 there
        command(0, 0);
        pickCity(19);
        // Eight generals plus these five would make 13, which is over ten. The move is refused,
        // nothing changes and no token is spent.
        choose(5, 6, 9, 11, 13);
        result("许昌容纳不下这么多武将!");
        assertEquals(6, number("actionState"));
        assertEquals(3, data.commandTokens);
        assertEquals(5, data.cityGeneralCounts[25]);
    }

    @Test
    public void attackWithEveryGeneralAsksToLeaveTheCityThenConquersAnEmptyNeighbour() throws Exception {
        newGame(2);
        assertEquals(32, data.currentCity);
        // Liu Bei has no city of his own next to Pingyuan
        command(0, 0);
        // A refusal spends no token: the count stays 3.
        result("没有相邻的我方城池!");
        assertEquals(3, data.commandTokens);
        command(0, 1);
        pickCity(20);
        choose(20, 21, 22, 23, 24);
        // armyMode means that every general has been picked and the game asks to leave the city
        // empty.
        assertTrue((Boolean) MicroEmu.get(sango.canvas, "armyMode"));
        // no: choose again
        press(RIGHT, FIRE);
        assertEquals(7, number("actionState"));
        assertFalse((Boolean) MicroEmu.get(sango.canvas, "armyMode"));
        choose(20, 21, 22, 23, 24);
        // This time the answer is yes.
        press(FIRE);
        // the commander among the five
        assertEquals(5, data.commandStep);
        assertTrue((Boolean) MicroEmu.get(sango.canvas, "choosingCommander"));
        choose(21);
        // State 14 is the entry of the gold and food the army carries.
        assertEquals(14, number("actionState"));
        // 100 gold (left field) and 200 food
        press(FIRE, LEFT, LEFT, UP, FIRE, RIGHT, FIRE, LEFT, LEFT, UP, UP, FIRE, DOWN, FIRE);
        // The commander chosen comes first among the five marching generals.
        assertEquals(21, data.altListIds[0]);
        assertEquals(5, data.altListCount);
        result("攻占了河内!");
        assertEquals(data.factionLords[2], data.cityLords[20]);
        assertEquals(5, data.cityGeneralCounts[20]);
        assertEquals(0, data.cityLords[32]);
        // The city that was left behind keeps what the army did not carry away.
        assertEquals(700, data.cityGold[32]);
        assertEquals(2200, data.cityFood[32]);
        assertEquals(1100, data.cityGold[20]);
        assertEquals(2800, data.cityFood[20]);
        // Pingyuan is no longer his: the orders go on from the map
        assertEquals(4, number("actionState"));
        // The attack spent one token, and the two refusals spent none.
        assertEquals(2, data.commandTokens);
        // With no city left to command, the player is back on the map, still in the orders phase.
        assertEquals(GameData.ORDERS, data.phase);
    }

    @Test
    public void attackOnAHeldCityMarchesIntoTheWar() throws Exception {
        newGame(2);
        // Values taken before the attack, to check what the march removes.
        int gold = data.cityGold[32];
        int generals = data.cityGeneralCounts[32];
        command(0, 1);
        pickCity(28);
        choose(21);
        assertEquals(14, number("actionState"));
        press(FIRE, LEFT, LEFT, UP, FIRE, RIGHT, FIRE, LEFT, LEFT, UP, UP, FIRE, DOWN, FIRE);
        // the battle map of 南皮 with both armies: 关羽 with what he carries against its defenders
        MicroEmu.waitFor(sango, "actionState", 20);
        assertEquals(1, data.unitCount);
        assertEquals(21, data.unitGenerals[0]);
        assertTrue(data.enemyCount > 0);
        assertEquals(100, data.armyGold);
        assertEquals(200, data.armyFood);
        // Only the 100 gold the army carries leaves the city, and only Guan Yu is gone from its
        // count.
        assertEquals(gold - 100, data.cityGold[32]);
        assertEquals(generals - 1, data.cityGeneralCounts[32]);
    }

    @Test
    public void recruitIsCappedByGoldCostsPeopleAndTheSoldiersAreShared() throws Exception {
        newGame(1);
        data.cityGold[25] = 50;
        command(0, 2);
        assertEquals(8, number("actionState"));
        // 300 asked: 50 gold pay for 250 at most, so the hundreds stop at 200
        press(LEFT, LEFT, UP, UP, UP, FIRE, FIRE);
        assertEquals(10, data.cityGold[25]);
        // Each recruited soldier comes out of the population.
        assertEquals(20000 - 200, data.cityPopulation[25]);
        // The 200 new soldiers join the 900 already held in reserve.
        assertEquals(900 + 200, data.citySoldiers[25]);
        // 100 of the reserve to Xi Zhicai (row 4: 300), then 决定 below the seven generals
        press(DOWN, DOWN, DOWN, DOWN, FIRE, LEFT, LEFT, UP, FIRE, DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals(6, number("actionState"));
        assertEquals(3, data.commandTokens);
        // 300 soldiers plus the 100 given make 400.
        assertEquals(400, data.generalSoldiers[9]);
        // The 100 handed to the general leave the reserve: 1100 - 100.
        assertEquals(1000, data.citySoldiers[25]);
        // The assigned troops of city 25 are worked out again over its seven generals.
        assertEquals(data.totalTroops(data.cityGenerals[25], (byte) 7), data.cityAssigned[25]);
        // 10 gold cannot pay for a hundred
        command(0, 2);
        // 10 gold are under the 20 a hundred soldiers cost, so nothing is recruited and no token
        // is spent.
        result("金子不足,无法征兵!");
        assertEquals(3, data.commandTokens);
    }

    @Test
    public void transportMovesGoldAndFoodToANeighbour() throws Exception {
        newGame(1);
        command(0, 3);
        pickCity(19);
        assertEquals(9, number("actionState"));
        press(FIRE, LEFT, LEFT, UP, FIRE, DOWN, FIRE, UP, UP, FIRE, DOWN, DOWN, FIRE);
        result("向许昌输送金子100,粮食200,宝物0。");
        // The 100 gold and 200 food leave city 25 (1400 and 3200 before) and reach city 19 (1800
        // and 3800 before).
        assertEquals(1300, data.cityGold[25]);
        assertEquals(1900, data.cityGold[19]);
        assertEquals(3000, data.cityFood[25]);
        assertEquals(4000, data.cityFood[19]);
        assertEquals(3, data.commandTokens);
    }

    @Test
    public void searchFindsWhatItsResultSaysAndEachGeneralSearchesOnceAMonth() throws Exception {
        newGame(2);
        // Generals 21 and 22 each search once, and the values are recorded before each search to
        // compare the find.
        for (int g = 21; g <= 22; g++) {
            int gold = data.cityGold[32];
            int food = data.cityFood[32];
            int treasure = data.cityTreasure[32];
            int generals = data.cityGeneralCounts[32];
            command(1, 0);
            choose(g);
            assertEquals(11, number("actionState"));
            // Result types 1, 2 and 5 add gold, food and one treasure; type 3 adds a general to
            // the city.
            assertEquals(gold + (data.resultType == 1 ? data.resultValue : 0), data.cityGold[32]);
            assertEquals(food + (data.resultType == 2 ? data.resultValue : 0), data.cityFood[32]);
            assertEquals(treasure + (data.resultType == 5 ? 1 : 0), data.cityTreasure[32]);
            assertEquals(generals + (data.resultType == 3 ? 1 : 0), data.cityGeneralCounts[32]);
            // Only types 3 and 4 name a general, who is the one selected.
            if (data.resultType >= 3 && data.resultType <= 4) {
                // the general found: one of the two who serve nobody in Pingyuan
                assertTrue(data.selectedGeneral == 208 || data.selectedGeneral == 209);
            }
            // The general is now marked as having acted this month.
            assertTrue(data.generalActed[g]);
            press(FIRE);
        }
        // The two searches spent two of the three tokens.
        assertEquals(1, data.commandTokens);
        command(1, 0);
        choose(21);
        // A general who already acted is refused, and no token is spent.
        result("关羽本月已经行动过了!");
        assertEquals(1, data.commandTokens);
        // a gold find adds 20 at least: the dice at 0 find the free general, who joins
        data.random = new Random() {
            public int nextInt(int n) {
                return 0;
            }
        };
        command(1, 0);
        choose(23);
        assertEquals(3, data.resultType);
        // The general who is found joins city 32 with status 1 and loyalty 70.
        assertEquals(1, data.generalStatus[data.selectedGeneral]);
        assertEquals(32, data.generalCity[data.selectedGeneral]);
        assertEquals(70, data.generalLoyalty[data.selectedGeneral]);
    }

    @Test
    public void personnelPersuadesACaptiveRewardsAGeneralAndAppointsAGovernor() throws Exception {
        newGame(1);
        command(1, 1);
        result("城中没有俘虏!");
        // Yan Liang taken in Pingyuan's wars: held in Puyang; the lord's charm 90 beats his loyalty 92 by 44
        data.removeGeneral((byte) 22, (short) 51);
        data.addGeneral((byte) 25, (short) 51);
        data.generalCaptured[51] = true;
        // Every roll returns 43, which fixes the outcome of the persuasion.
        data.random = new Random() {
            public int nextInt(int n) {
                return 43;
            }
        };
        command(1, 1);
        choose(51);
        result("颜良投降了我军!");
        assertFalse(data.generalCaptured[51]);
        // The persuaded captive is freed and starts with loyalty 60.
        assertEquals(60, data.generalLoyalty[51]);
        assertEquals(3, data.commandTokens);
        // a treasure is worth 200: Yu Jin's loyalty 85 + 20, at most 99; the lord is not on the list
        command(1, 2);
        // The city now has eight generals; leaving out the lord gives 7.
        assertEquals(7, data.listCount);
        choose(11);
        assertEquals(12, number("actionState"));
        // RIGHT picks the treasure as the reward instead of gold.
        press(RIGHT, DOWN, FIRE);
        result("于禁的忠诚度上升到99。");
        // One treasure is spent, leaving 3.
        assertEquals(3, data.cityTreasure[25]);
        // 100 gold: Yue Jin's 88 + 10
        command(1, 2);
        choose(6);
        press(FIRE, LEFT, LEFT, UP, FIRE, DOWN, FIRE);
        result("乐进的忠诚度上升到98。");
        // The 100 gold reward comes out of 1400.
        assertEquals(1300, data.cityGold[25]);
        // The two rewards spent two tokens.
        assertEquals(1, data.commandTokens);
        command(1, 3);
        choose(11);
        assertEquals(11, data.cityGovernors[25]);
        result("任命于禁为濮阳太守。");
    }

    @Test
    public void developmentCostsGoldRaisesTheFigureByPoliticsOrCharmAndNeedsAFreshGeneral() throws Exception {
        newGame(1);
        command(2, 0);
        choose(1);
        assertEquals(13, number("actionState"));
        assertEquals(50, data.aiEventType);
        press(FIRE);
        // Cao Cao's politics 94: 10 + 9
        result("曹操开发农业,农业上升到379。");
        // Development costs 50 gold: 1400 - 50.
        assertEquals(1350, data.cityGold[25]);
        command(2, 1);
        choose(1);
        // Cao Cao acted this month, so he is refused even for another kind of development.
        result("曹操本月已经行动过了!");
        command(2, 1);
        choose(9);
        press(FIRE);
        result("戏志才发展工业,工业上升到337。");
        // 40 gold fall short of the 50 needed, so the command is refused before the list is shown.
        data.cityGold[25] = 40;
        command(2, 2);
        result("金子不足!需要金子50。");
        // Two developments spent two tokens, and the refusals spent none.
        assertEquals(2, data.commandTokens);
        data.cityGold[25] = 1000;
        command(2, 3);
        choose(13);
        // back on the dialog calls it off
        press(BACK);
        assertEquals(6, number("actionState"));
        command(2, 3);
        choose(13);
        press(FIRE);
        // Cheng Yu's charm 60: rule +6, 600 more people
        result("程昱巡视安民,统治上升到71。");
        assertEquals(20600, data.cityPopulation[25]);
        assertEquals(950, data.cityGold[25]);
        // The third development spends the last token but one.
        assertEquals(1, data.commandTokens);
    }

    @Test
    public void diplomacyMakesAnAllianceSowsDiscordAndLuresAGeneralButNeverALord() throws Exception {
        newGame(1);
        // Every roll is 0, so each attempt that depends on the dice succeeds.
        data.random = new Random() {
            public int nextInt(int n) {
                return 0;
            }
        };
        command(3, 0);
        // State 15 is the screen for choosing a faction to ally with.
        assertEquals(15, number("actionState"));
        press(FIRE, FIRE);
        result("刘备同意与我军结盟!");
        assertTrue(data.isAllied((byte) 2));
        // The alliance lasts 12 months.
        assertEquals(12, data.allianceMonths[2]);
        command(3, 1);
        pickCity(22);
        // For a foreign city, the list shows that city's generals.
        assertTrue(data.listCityGenerals);
        choose(51);
        // Sowing discord takes 10 off the loyalty of general 51.
        result("颜良的忠诚度下降到82。");
        command(3, 2);
        pickCity(22);
        choose(51);
        result("颜良投奔了我军!");
        assertEquals(25, data.generalCity[51]);
        // The lured general makes city 25 hold eight generals.
        assertEquals(8, data.cityGeneralCounts[25]);
        // Like a persuaded captive, the lured general starts with loyalty 60.
        assertEquals(60, data.generalLoyalty[51]);
        // Yuan Shao himself (loyalty 100) never comes
        command(3, 2);
        pickCity(28);
        choose(50);
        // Even a roll of 0 does not lure the lord, and he stays in city 28.
        result("袁绍拒绝了招揽。");
        assertEquals(28, data.generalCity[50]);
    }

    @Test
    public void scoutShowsAnyCityTradeAndTheSaveListCostNoMoreThanTheirToken() throws Exception {
        newGame(1);
        command(3, 3);
        pickCity(22);
        // State 5 is the city information screen of the selected city.
        assertEquals(5, number("actionState"));
        assertEquals(22, data.selectedCity);
        // the generals' pages, back to the city, then leave
        press(FIRE, FIRE, RIGHT, FIRE);
        assertEquals(6, number("actionState"));
        // Scouting costs no token.
        assertEquals(3, data.commandTokens);
        // 300 gold buy 400 food
        command(4, 0);
        assertEquals(16, number("actionState"));
        // 300 gold are traded for 400 food: gold goes from 1400 to 1100, and food from 3200 to
        // 3600.
        press(FIRE, LEFT, LEFT, UP, UP, UP, FIRE, FIRE);
        assertEquals(6, number("actionState"));
        assertEquals(1100, data.cityGold[25]);
        assertEquals(3600, data.cityFood[25]);
        // The trade spends one token.
        assertEquals(2, data.commandTokens);
        command(5, 0);
        assertEquals(18, number("actionState"));
        // The save list opens as screen 22, and leaving it with BACK costs no token.
        assertEquals(22, data.screenState);
        press(BACK);
        assertEquals(6, number("actionState"));
        assertEquals(2, data.commandTokens);
    }

    @Test
    public void theShopSellsByGoldAndAbilityAFamousItemLowersItAndWeaponsAndTreasureAreTraded() throws Exception {
        newGame(1);
        // City 25 starts with shop level 1.
        assertEquals(1, data.cityShopLevels[25]);
        // Xiahou Dun buys the first weapon, 长枪 for 150
        command(4, 1);
        choose(2);
        assertEquals(17, number("actionState"));
        press(FIRE, FIRE);
        assertEquals(6, number("actionState"));
        // The first weapon, id 3, costs 150: 1400 - 150 = 1250.
        assertEquals(3, data.generalWeapon[2]);
        assertEquals(1250, data.cityGold[25]);
        assertEquals(3, data.commandTokens);
        // the horse 的卢 (800) wants strength above 90: his is 90
        command(4, 1);
        choose(2);
        // This key path leads to the 800-gold horse on the shop's list.
        press(RIGHT, RIGHT, DOWN, DOWN, DOWN, FIRE, FIRE);
        // A strength of 90 does not pass the check, so the purchase is refused.
        result("夏侯惇无能力使用此兵器!");
        data.generalStrength[2] = 96;
        // 700 gold are under the price of 800.
        data.cityGold[25] = 700;
        command(4, 1);
        choose(2);
        press(RIGHT, RIGHT, DOWN, DOWN, DOWN, FIRE, FIRE);
        result("金子不足,无法购买兵器!");
        data.cityGold[25] = 1000;
        command(4, 1);
        choose(2);
        press(RIGHT, RIGHT, DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals(22, data.generalWeapon[2]);
        // The purchase takes 800 of 1000 gold.
        assertEquals(200, data.cityGold[25]);
        // Selling the famous item lowers the city's shop level from 1 to 0.
        assertEquals(0, data.cityShopLevels[25]);
        assertEquals(2, data.commandTokens);
        command(4, 2);
        choose(2);
        // Selling returns half of the price of 800.
        result("夏侯惇卖掉的卢,得金子400。");
        assertEquals(0, data.generalWeapon[2]);
        // 200 + 400 = 600.
        assertEquals(600, data.cityGold[25]);
        command(4, 3);
        // A treasure costs 200 gold, and the city's treasures go from 4 to 5.
        assertEquals(400, data.cityGold[25]);
        assertEquals(5, data.cityTreasure[25]);
        assertEquals("花费金子200,购得宝物一件。", data.commandMessage);
    }
}
