/*
 * Checks GameData's battle rules against a fresh instance per test: move costs by terrain and
 * troop type, that every city map lets the attackers reach all three villages and the castle, how
 * map cells encode sides and neighbouring enemies, duel outcomes, and tactics. Private map
 * builders are reached by reflection, and random results are checked over 200 tries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import sango.MicroEmu;

/** The rules the battle rests on: move costs, the map cells, duel blows and tactics. */
public class WarRulesTest {

    {
        // a new game reads the custom generals from the phone's record store: an empty one here
        MicroEmu.clearRecordStore();
    }
    /**
     * Instance initializers run in source order, so the record store is emptied before this
     * GameData is built. JUnit makes a new test object per method, so no test sees another's
     * changes.
     */
    private final GameData data = new GameData(null);

    @Test
    public void moveCostsDependOnTerrainAndTroopTypeNotOnTheUnitBits() {
        for (int kind = 0; kind <= 4; kind++) {
            assertEquals(1, data.moveCost((byte) kind, (byte) 2));
        }
        // forest: cavalry 3, infantry 2; hills slow archers too; the bits of units and ambushes do not count
        assertEquals(3, data.moveCost((byte) 5, (byte) 1));
        // Only the low four bits pick the terrain: 0x45 still reads as kind 5 (forest), costing 2
        // for type 2.
        assertEquals(2, data.moveCost((byte) 0x45, (byte) 2));
        // 0xA6 reads as kind 6 (hills), which costs type 3 three points.
        assertEquals(3, data.moveCost((byte) 0xA6, (byte) 3));
        // mountains and the map's edge stop everyone, whatever the move points
        for (int type = 1; type <= 3; type++) {
            // Impassable cells must cost over 99, the same threshold the flood fill below treats
            // as blocked.
            assertTrue(data.moveCost((byte) 14, (byte) type) > 99);
            assertTrue(data.moveCost((byte) 15, (byte) type) > 99);
        }
    }

    @Test
    public void onEveryCitysMapTheAttackersCanWalkToTheThreeVillagesAndTheCastle() throws Exception {
        // Both methods are private, so setAccessible must be called before invoke.
        Method buildMap = GameData.class.getDeclaredMethod("buildMap", byte.class);
        Method placeArmy = GameData.class.getDeclaredMethod("placeArmy", boolean.class, short[].class, int.class, int.class, int.class);
        buildMap.setAccessible(true);
        placeArmy.setAccessible(true);
        for (byte city = 1; city <= 36; city++) {
            buildMap.invoke(data, city);
            // One-slot unit arrays and a zero count give each city an empty army before placeArmy
            // adds its single unit.
            data.unitGenerals = new short[1];
            data.unitX = new byte[1];
            data.unitY = new byte[1];
            data.unitStates = new byte[1];
            data.unitCount = 0;
            placeArmy.invoke(data, true, new short[] {1}, 1, 3, 9);
            // every cell the attackers' unit can walk to, step by step
            boolean[][] reached = new boolean[19][32];
            // A breadth-first fill stores each cell as y * 32 + x (cell 5,2 becomes 69). A cell is
            // marked before it is queued, so it enters the queue at most once, and 19 * 32 slots
            // are enough.
            int[] queue = new int[19 * 32];
            int tail = 0;
            queue[tail++] = data.unitY[0] * 32 + data.unitX[0];
            reached[data.unitY[0]][data.unitX[0]] = true;
            for (int head = 0; head < tail; head++) {
                for (int step = 0; step < 4; step++) {
                    // Steps 0 to 3 move left, right, up and down.
                    int x = queue[head] % 32 + (step == 0 ? -1 : step == 1 ? 1 : 0);
                    int y = queue[head] / 32 + (step == 2 ? -1 : step == 3 ? 1 : 0);
                    // Bounds are checked before indexing. Passability uses the type 2 cost.
                    if (x >= 0 && y >= 0 && x < 32 && y < 19 && !reached[y][x] && data.moveCost(data.terrain[y][x], (byte) 2) < 99) {
                        reached[y][x] = true;
                        queue[tail++] = y * 32 + x;
                    }
                }
            }
            int villages = 0;
            for (int y = 0; y < 19; y++) {
                for (int x = 0; x < 32; x++) {
                    int kind = data.terrain[y][x] & 0xF;
                    // Kinds 1, 3 and 4 count as villages, and each map must have exactly three,
                    // all reachable.
                    if (kind == 1 || kind == 3 || kind == 4) {
                        assertTrue("city " + city + ", village at " + x + "," + y, reached[y][x]);
                        villages++;
                    }
                }
            }
            assertEquals(3, villages);
            // the defenders stand around the castle
            assertTrue("city " + city + ", castle", reached[8][25]);
        }
    }

    @Test
    public void cellsTellTheSideOfTheirUnitAndAnEnemyNextDoor() {
        assertEquals(1, data.unitSide((byte) 0x45));
        assertEquals(2, data.unitSide((byte) 0x85));
        assertEquals(0, data.unitSide((byte) 0x25));
        data.terrain = new byte[19][32];
        data.terrain[5][5] = 6;
        data.terrain[5][6] = (byte) 0x80;
        // Expects 0x16: the cell's hills kind 6 plus the 0x10 bit for the 0x80 unit beside it.
        // Cell 5,4 is not beside that unit, so its 0x10 bit must stay clear.
        assertEquals(0x16, data.terrainFlags((byte) 5, (byte) 5));
        assertEquals(0, data.terrainFlags((byte) 5, (byte) 4) & 0x10);
    }

    @Test
    public void duelBlowsGrowWithStrengthAndARulerIsNeverWonOver() {
        data.generalLevels[1] = 1;
        data.generalLoyalty[2] = 100;
        // The results are random, so each property is checked on 200 tries.
        for (int i = 0; i < 200; i++) {
            assertTrue(data.calcAttack((short) 1, (byte) 100, (byte) 0) > data.calcAttack((short) 1, (byte) 10, (byte) 0));
            int allOut = data.calcAllOutBlow((short) 1, (byte) 50, (byte) 0);
            // Since && binds tighter than ||, a blow is either at least 30 or a backfire between
            // -15 and -8.
            assertTrue(allOut >= 30 || allOut <= -8 && allOut >= -15);
            assertFalse(data.tryPersuade((short) 1, (short) 2));
        }
    }

    @Test
    public void tacticsWorkByIntellectWithinRangeAndOnTheirTerrain() {
        // A fixed seed makes the 200 draws repeatable, so the 170 and 30 thresholds cannot fail by
        // chance.
        data.random.setSeed(1);
        data.generalIntellect[1] = 100;
        data.generalIntellect[2] = 0;
        int smart = 0;
        int dull = 0;
        for (int i = 0; i < 200; i++) {
            int fire = data.findTacticTarget((short) 1, (short) 2, (byte) 0, data.tacticTable);
            assertTrue(fire == 0 || fire >= 110);
            smart += fire > 0 ? 1 : 0;
            dull += data.findTacticTarget((short) 2, (short) 1, (byte) 0, data.tacticTable) > 0 ? 1 : 0;
        }
        assertTrue(smart > 170 && dull < 30);
        // the clever know all twelve, ambush (11) included; the dull only the first
        assertEquals(12, data.countKnownTactics((short) 1));
        assertEquals(12, GameText.mapTacticHelp.length);
        assertEquals(1, data.countKnownTactics((short) 2));
        assertEquals(data.tacticTable[11][0], data.tacticActionCost((byte) 11));
        // four cells at most, and tactic 3 only on hills
        data.terrain = new byte[19][32];
        // The unit is at 2,2 and the enemies at columns 6 and 7, four and five cells away, so only
        // enemy 0 is within range.
        data.unitX = new byte[] {2};
        data.unitY = new byte[] {2};
        data.enemyX = new byte[] {6, 7};
        data.enemyY = new byte[] {2, 2};
        assertTrue(data.canUseTactic((byte) 0, (byte) 0, (byte) 0, true));
        assertFalse(data.canUseTactic((byte) 0, (byte) 1, (byte) 0, true));
        assertFalse(data.canUseTactic((byte) 0, (byte) 0, (byte) 3, true));
        // Putting hills under enemy 0 lets tactic 3 reach it.
        data.terrain[2][6] = 6;
        assertTrue(data.canUseTactic((byte) 0, (byte) 0, (byte) 3, true));
        // a gold raid (5) moves the enemy's gold to the army, no more than there is
        data.enemyGold = 20;
        data.armyGold = 100;
        data.findTacticTarget((short) 1, (short) 2, (byte) 5, data.tacticTable);
        data.applyTacticEffect((short) 2, new byte[1], (byte) 0, (byte) 0, 45, true);
        assertEquals(0, data.enemyGold);
        // The enemy held only 20 gold, so it ends at 0 and the army at 100 + 20 = 120.
        assertEquals(120, data.armyGold);
    }
}
