/*
 * Checks the rules of GameData directly on a scenario built with no screen: the city map, the
 * tokens per city count, harvests and disasters, succession and battle resolution. Each test sets
 * the figures it needs on the shared data, calls one rule and checks the arrays it changes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import sango.MicroEmu;

/** The rules the month rests on, on a fresh scenario without a screen. */
public class GameRulesTest {

    {
        // a new game reads the custom generals from the phone's record store: an empty one here
        MicroEmu.clearRecordStore();
    }
    private final GameData data = new GameData(null);

    /**
     * A breadth-first walk from city 1 over ids 1 to 36 checks every neighbour it meets.
     */
    @Test
    public void citiesFormOneMapOfMutualNeighbours() {
        boolean[] reached = new boolean[37];
        int[] queue = new int[37];
        int head = 0;
        int tail = 0;
        queue[tail++] = 1;
        reached[1] = true;
        while (head < tail) {
            int c = queue[head++];
            int count = 0;
            for (int n = 1; n < 37; n++) {
                if (data.isAdjacent((byte) c, (byte) n)) {
                    count++;
                    // Each link must hold in both directions.
                    assertTrue(c + "-" + n, data.isAdjacent((byte) n, (byte) c));
                    if (!reached[n]) {
                        reached[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
            assertFalse(data.isAdjacent((byte) c, (byte) c));
            // Every city reached has between two and five neighbours.
            assertTrue("city " + c + " has " + count, count >= 2 && count <= 5);
        }
        // The reached flag lets each city into the queue only once, so a tail of 36 means that
        // every city was reached.
        assertEquals(36, tail);
    }

    @Test
    public void tokensGrowWithTheCities() {
        assertEquals(0, GameData.tokensFor(0));
        assertEquals(3, GameData.tokensFor(1));
        assertEquals(7, GameData.tokensFor(5));
        assertEquals(12, GameData.tokensFor(36));
    }

    @Test
    public void harvestsFillOwnedCitiesAndDisastersTakeWhatDefenceLetsThrough() {
        data.cityCommerce[32] = 300;
        data.cityPopulation[32] = 10000;
        data.cityLoyalty[32] = 100;
        data.cityGold[32] = 1000;
        data.cityGold[30] = 1000;
        data.harvest(true);
        // 300 × 2 + 10000 / 200 = 650, and the factor 150/150 leaves it at 650. Adding the 1000
        // gives 1650.
        assertEquals((300 * 2 + 10000 / 200) * 150 / 150 + 1000, data.cityGold[32]);
        // City 30 gains nothing from this harvest.
        assertEquals(1000, data.cityGold[30]);
        data.cityGold[32] = 9900;
        data.harvest(true);
        // Gold is capped at 9999.
        assertEquals(9999, data.cityGold[32]);

        data.cityFood[32] = 1000;
        data.cityDefense[32] = 0;
        data.cityFood[30] = 1000;
        data.cityDefense[30] = 500;
        data.affectedCityCount = 0;
        data.strike((byte) 32, 8);
        data.strike((byte) 30, 8);
        // Disaster 8 takes 400 of 1000 food where defence is 0, but only 200 where defence is 500.
        assertEquals(600, data.cityFood[32]);
        assertEquals(800, data.cityFood[30]);
        assertEquals(2, data.affectedCityCount);
        // Affected cities are recorded in the order they were struck.
        assertEquals(30, data.affectedCities[1]);
        // plague: a tenth of every general's soldiers
        int assigned = data.cityAssigned[32];
        data.strike((byte) 32, 9);
        // The plague takes a tenth: 1000 - 100 = 900.
        assertEquals(900, data.generalSoldiers[21]);
        assertTrue(data.cityAssigned[32] < assigned);
    }

    @Test
    public void theGeneralWithTheMostCharmSucceedsADeadLord() {
        // Lord 30 is removed from city 16 and given status 0, which leaves faction 3 without a
        // lord.
        data.removeGeneral((byte) 16, (short) 30);
        data.generalStatus[30] = 0;
        // The successor, 35, takes over both cities of the faction, the governorship of city 16
        // and full loyalty.
        assertEquals(35, data.succeed((byte) 3));
        assertEquals(35, data.factionLords[3]);
        assertEquals(35, data.cityLords[16]);
        assertEquals(35, data.cityLords[11]);
        assertEquals(35, data.cityGovernors[16]);
        assertEquals(100, data.generalLoyalty[35]);
        assertEquals(3, data.cityFactions[11]);
    }

    @Test
    public void battlesHalveTheLoserAndTheWinnerHoldsTheCity() {
        // A fixed seed makes the battle rolls the same in every run.
        data.random = new Random(1);
        // 韩猛 alone against 平原: beaten back with half his soldiers
        data.attackers[0] = 65;
        data.attackerCount = 1;
        // False means the attacker lost: general 65 drops from 600 soldiers to 300, and the city
        // keeps its owner.
        assertFalse(data.resolveBattle((byte) 28, (byte) 32));
        assertEquals(300, data.generalSoldiers[65]);
        assertEquals(data.factionLords[2], data.cityLords[32]);
        // 颜良 and 文丑 against a 平原 without soldiers: 刘备 has nowhere to go and dies
        for (int i = 0; i < data.cityGeneralCounts[32]; i++) {
            data.generalSoldiers[data.cityGenerals[32][i]] = 0;
        }
        data.citySoldiers[32] = 0;
        data.attackers[0] = 51;
        data.attackers[1] = 52;
        data.attackerCount = 2;
        assertTrue(data.resolveBattle((byte) 22, (byte) 32));
        assertEquals(data.factionLords[4], data.cityLords[32]);
        assertEquals(4, data.cityFactions[32]);
        assertEquals(32, data.generalCity[51]);
        assertEquals(2, data.cityGeneralCounts[32]);
        // Faction 2 loses its last city. Its lord gets status 0, general 21 gets status 2, and the
        // two attackers leave city 22, taking it from five generals to three.
        assertEquals(0, data.factionCityCounts[2]);
        assertEquals(0, data.generalStatus[20]);
        assertEquals(2, data.generalStatus[21]);
        assertEquals(3, data.cityGeneralCounts[22]);
    }
}
