package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's model and engine: the canvas reads these fields and calls these methods.
 */
public class GameData {

    // ---- Joining the canvas and the game thread ----

    private final BattleCanvas canvas;
    /** The screen this class last opened; the game thread routes keys of screens 20-22 by it. */
    public byte screen;
    /** True from the opening story until the game ends: keys go to the in-game handlers (the story's too). */
    public boolean gameRunning;

    /**
     * The scenario is loaded at once. loadScenario calls nothing on the canvas, which has no
     * reference to this object yet.
     */
    public GameData(BattleCanvas canvas) {
        this.canvas = canvas;
        loadScenario();
    }

    /** Opens a screen of the canvas and remembers it for the key routing. */
    void showScreen(int id) {
        // A screen the canvas opens through setScreen directly does not change screen. Keys then
        // keep going by the last screen opened here.
        screen = (byte) id;
        canvas.setScreen((byte) id);
    }

    /** One step of the game thread, after the key of this tick has been handled. */
    public void tick() {
        // The month and AI steps run before the war tick, so a war that an AI step opens is
        // already polled in the same tick.
        runTurn();
        warTick();
    }

    // ---- Scenario, new game, the month turn, AI turns and events ----

    public byte activeFaction;
    public byte[] affectedCities = new byte[37];
    public byte affectedCityCount;
    public short aiEventType;
    public short[] cityAgriculture = new short[37];
    public short[] cityAssigned = new short[37];
    public short[] cityCommerce = new short[37];
    public short[] cityDefense = new short[37];
    public byte[] cityFactions = new byte[37];
    public short[] cityFood = new short[37];
    public byte[] cityGeneralCounts = new byte[37];
    /**
     * Ten generals a city at most, captives held there included. addGeneral does not check this
     * itself; the checks come before it is called.
     */
    public short[][] cityGenerals = new short[37][10];
    public short[] cityGold = new short[37];
    public short[] cityGovernors = new short[37];
    public short[] cityLords = new short[37];
    public short[] cityLoyalty = new short[37];
    public String[] cityNames = new String[37];
    public short[] cityPopulation = new short[37];
    public byte[] cityScale = new byte[37];
    public short[] citySoldiers = new short[37];
    public short[] cityStability = new short[37];
    public byte[] cityTreasure = new byte[37];
    public byte commandStep;
    public byte commandTokens;
    public byte currentCity;
    public byte currentCommand;
    public byte eventForce;
    public short eventPerson;
    public byte eventStage;
    public byte[] factionCityCounts = new byte[9];
    public byte factionCount;
    public byte[] factionFlags = new byte[9];
    public short[] factionLords = new short[9];
    public byte[] factionOrder = new byte[8];
    /**
     * Index 0 stands for nobody (loadScenario names it 无). Generals 1-228 come from the scenario,
     * 229-231 are the custom generals kept on the phone.
     */
    public byte[] generalAge = new byte[232];
    public boolean[] generalCaptured = new boolean[232];
    public byte[] generalCharm = new byte[232];
    public short[] generalExperience = new short[232];
    public short[] generalFaces = new short[232];
    public byte[] generalHealth = new byte[232];
    public byte[] generalIntellect = new byte[232];
    public byte[] generalLeadership = new byte[232];
    public byte[] generalLevels = new byte[232];
    public byte[] generalLoyalty = new byte[232];
    public byte[] generalMaxHealth = new byte[232];
    public String[] generalNames = new String[232];
    public byte[] generalPolitics = new byte[232];
    public short[] generalSoldiers = new short[232];
    /** 0 = not in the game (dead, or a free custom slot), 1 = serving in a city, 2 = serving nobody. */
    public byte[] generalStatus = new byte[232];
    public byte[] generalStrength = new byte[232];
    public byte[] generalTroopTypes = new byte[232];
    public byte month;
    public byte nextState;
    public byte playerFaction;
    public byte[] rulerChoices = new byte[9];
    public byte[] rulerRatings = new byte[9];
    public int score;
    public byte screenState;
    public byte unification;
    public short year;

    /** The city a general is in: where he serves, or where he can be found when he serves nobody. */
    public byte[] generalCity = new byte[232];
    /** Months the player's alliance with each force still runs; 0 = no alliance. */
    public byte[] allianceMonths = new byte[9];
    /** The generals who march in the AI attack under way: aiCity picks them, the battle reads them. */
    public short[] attackers = new short[10];
    public byte attackerCount;
    /** Where the engine is: one of the phases below; step and cursor walk through the phase. */
    byte phase;
    private byte step;
    private short cursor;

    static final byte NO_GAME = 0, OPENING = 1, MONTH = 2, ORDERS = 3, AI_TURNS = 4, WAR = 5, LOST = 6, ENDING = 7;
    /** Ticks an AI event stays up unless a key ends it. */
    private static final byte EVENT_TICKS = 40;
    /** Ticks the map shows a force's name before it acts. */
    private static final byte MAP_TICKS = 8;

    /** The engine's dice; a test may put a seeded one here. */
    Random random = new Random();
    private byte waitTicks;
    private byte aiTokens;
    private byte attackFrom;
    private byte attackTo;
    /** The force whose city is attacked, checked for its fall or its lord's death after the battle. */
    private byte attackedForce;
    private byte[][] neighbours = new byte[37][];
    private short startYear;
    private byte startMonth;

    private static final String[] OPENING_LINES = {
        "东汉末年,宦官外戚交替专权,朝政日非,民不聊生。",
        "中平元年,张角以太平道聚众起事,黄巾遍于天下,各地豪强乘势而起。",
        "中平六年,灵帝驾崩,董卓引西凉兵入洛阳,废少帝,立献帝,独揽朝政。",
        "初平元年,关东诸侯推袁绍为盟主,起兵讨伐董卓。",
        "诸侯各怀异志,盟军终究离散,天下从此陷入群雄割据之势。",
        "乱世之中,谁能收拾河山,一统天下?"
    };
    private static final String[] ENDING_LINES = {
        "历经连年征战,群雄或降或灭,四海终归一统。",
        null,
        "从此干戈止息,百姓得以休养生息。",
        "一代霸业,永载史册!"
    };

    /** Starts a new game as force n (8 = the custom ruler, whose city is already claimed) with the opening story. */
    public void chooseRuler(byte n) {
        // Force 8's city and generals were set up on the loaded scenario by claimCity; reloading
        // here would throw them away.
        if (n != 8) {
            loadScenario();
        }
        playerFaction = n;
        activeFaction = n;
        // Recounted after playerFaction is set, because the diplomacy list leaves out the player's
        // force and the unification is the player's share.
        countCities();
        currentCity = capital();
        score = 0;
        nextState = 0;
        phase = OPENING;
        gameRunning = true;
        showScreen(23);
    }

    /**
     * Called by screen 23 as it opens: type 2 is the opening story from line 0, type 0 the unification from
     * line 3 (type 1 would be a one-key screen without story or score).
     */
    public void prepareEvent() {
        eventForce = playerFaction;
        if (phase == ENDING) {
            aiEventType = 0;
            eventStage = 3;
        } else {
            aiEventType = 2;
            eventStage = 0;
        }
    }

    public String introLine(byte line) {
        String lord = generalNames[factionLords[playerFaction]];
        if (phase == ENDING) {
            if (line == 4) {
                return lord + "于" + year + "年" + month + "月平定天下,统一中原。";
            }
            return ENDING_LINES[line - 3];
        }
        if (line < 6) {
            return OPENING_LINES[line];
        }
        int generals = 0;
        // Cities 1-36 are the map; index 0 of the city arrays is no city. The count includes the
        // captives held in the player's cities, as cityGeneralCounts lists them.
        for (int c = 1; c < 37; c++) {
            if (cityFactions[c] == playerFaction) {
                generals += cityGeneralCounts[c];
            }
        }
        return lord + "起于" + cityNames[capital()] + ",麾下武将" + generals + "人,据城"
                + factionCityCounts[playerFaction] + "座。逐鹿天下,在此一举!";
    }

    public boolean isAdjacent(byte city, byte city1) {
        // Only city's own list is searched, so adjacency goes one way, as the scenario lists it
        // for that city.
        byte[] list = neighbours[city];
        for (int i = 0; i < list.length; i++) {
            if (list[i] == city1) {
                return true;
            }
        }
        return false;
    }

    /** True while the player is allied with the force. */
    public boolean isAllied(byte faction) {
        return allianceMonths[faction] > 0;
    }

    /** Closes the result of a command (screens 10 and 11); a refused command costs no token. */
    public void dismissMessage() {
        if (commandStep == REFUSED) {
            cancelCommand();
        } else {
            finishCommand();
        }
    }

    /**
     * A command is over and costs one token. The orders go on from the city's menu, or from the map if the
     * city is no longer the player's; with no tokens left the other forces take their turns.
     */
    public void finishCommand() {
        currentCommand = 0;
        commandStep = 0;
        // The guard keeps tokens at 0 when a command ends with none left.
        if (commandTokens > 0) {
            commandTokens--;
        }
        // Checked before the next screen. A command that won the last city or lost the last one
        // ends the game, and gameOver has then opened its own screen.
        if (gameOver()) {
            return;
        }
        if (commandTokens == 0) {
            endOrders();
        } else if (cityFactions[currentCity] == playerFaction) {
            showScreen(6);
        } else {
            resumeOrders();
        }
    }

    /** The map for the player's orders (command 0: pick a city); a loaded game goes on from here too. */
    public void resumeOrders() {
        phase = ORDERS;
        activeFaction = playerFaction;
        currentCommand = 0;
        canvas.moveCursorToCurrent();
        showScreen(4);
    }

    /** A key on screen 19 ends the event early. */
    public void skipEvent() {
        if (waitTicks > 0) {
            // 1, not 0: runTurn counts it down to 0 on the next tick and the waiting step runs at
            // once. At 0 nothing waits and the key changes nothing.
            waitTicks = 1;
        }
    }

    /** An AI battle is over: the AI's turn goes on with its outcome (event 4 or 5). */
    public void endWar(boolean attackerWon) {
        phase = AI_TURNS;
        // Step 3 is aiStep's default branch. It checks the attacked force through afterBattle
        // before the force's next city acts.
        step = 3;
        currentCity = attackFrom;
        selectedCity = attackTo;
        showEvent(attackerWon ? 4 : 5);
    }

    /** Tokens a month for a force of this many cities: three with one city, one more for each further city. */
    static byte tokensFor(int cities) {
        // Example: 1 city gives 3 tokens, 5 cities give 7, 10 or more give 12. A force without
        // cities gets none.
        return (byte) (cities == 0 ? 0 : Math.min(2 + cities, 12));
    }

    private void runTurn() {
        switch (phase) {
            case OPENING:
            case ENDING:
            case LOST:
                // the story's last key, or the map message that ends a lost game, writes nextState 1
                if (nextState == 1) {
                    nextState = 0;
                    if (phase == OPENING) {
                        startOrders();
                    } else {
                        endGame();
                    }
                }
                break;
            case MONTH:
            case AI_TURNS:
                // At 0 the step runs at once. Otherwise it runs on the tick the count reaches 0,
                // so EVENT_TICKS holds an event for 40 ticks.
                if (waitTicks > 0 && --waitTicks > 0) {
                    break;
                }
                if (phase == MONTH) {
                    monthStep();
                } else {
                    aiStep();
                }
                break;
            default:
                break;
        }
    }

    private void startOrders() {
        // Every general may act again, and the tokens are counted from the cities the player holds
        // now.
        clearActed();
        countCities();
        commandTokens = tokensFor(factionCityCounts[playerFaction]);
        currentCity = capital();
        resumeOrders();
    }

    /** Back on the map, or the last token spent: the other forces act, then the next month begins. */
    private void endOrders() {
        if (gameOver()) {
            return;
        }
        phase = AI_TURNS;
        step = 0;
        // Force 0 is no force: the do-while in aiStep's step 0 raises this to 1 before its first
        // check.
        activeFaction = 0;
        waitTicks = 0;
        aiStep();
    }

    /** Ends the game when the player holds every city (the ending story) or has lost his last city or lord. */
    private boolean gameOver() {
        countCities();
        // Cities 1-36 are the whole map, so 36 is unification. Example score: 24 months after the
        // start gives 10000 - 480 = 9520. From 495 months on it stays at the floor of 100.
        if (factionCityCounts[playerFaction] == 36) {
            int months = (year - startYear) * 12 + month - startMonth;
            score = Math.max(100, 10000 - months * 20);
            nextState = 0;
            phase = ENDING;
            showScreen(23);
            return true;
        }
        if (factionCityCounts[playerFaction] == 0) {
            lose(5);
            return true;
        }
        // Status 0: the player's lord is dead.
        if (generalStatus[factionLords[playerFaction]] == 0) {
            lose(2);
            return true;
        }
        return false;
    }

    /** The map with the lord's fall (2 his death, 5 the end of his force); its key returns to the title. */
    private void lose(int type) {
        phase = LOST;
        // Cleared so that only the key on the map message that follows ends the game.
        nextState = 0;
        activeFaction = playerFaction;
        showScreen(4);
        canvas.showLordEvent((byte) type, factionLords[playerFaction], (short) 0);
    }

    private void endGame() {
        phase = NO_GAME;
        gameRunning = false;
        // A fresh scenario for the title, so the next new game starts from the scenario, not from
        // the game just ended.
        loadScenario();
        showScreen(1);
    }

    private void showEvent(int type) {
        aiEventType = (short) type;
        showScreen(19);
        waitTicks = EVENT_TICKS;
    }

    private void newMonth() {
        // Only in January does every general still in the game (status not 0) grow a year older,
        // including those serving nobody.
        if (++month > 12) {
            month = 1;
            year++;
            for (int g = 1; g < 232; g++) {
                if (generalStatus[g] != 0) {
                    generalAge[g]++;
                }
            }
        }
        activeFaction = playerFaction;
        phase = MONTH;
        step = 0;
    }

    /** The events at the start of a month, one at a time; then the player's orders. */
    private void monthStep() {
        // The loop passes over steps that have nothing to show within the same tick. A step that
        // shows an event has already advanced step and returns; the next call, after the event's
        // wait, goes on from the next step.
        while (phase == MONTH) {
            switch (step) {
                case 0:
                    step = 1;
                    if (month == 1) {
                        harvest(true);
                        showEvent(10);
                        return;
                    }
                    break;
                case 1:
                    step = 2;
                    if (month == 7) {
                        harvest(false);
                        showEvent(11);
                        return;
                    }
                    break;
                case 2:
                    step = 3;
                    // A 10% chance a month of one disaster (types 6-9). It hits a random city 1-36
                    // and every neighbour the scenario lists for it.
                    if (random.nextInt(100) < 10) {
                        int type = 6 + random.nextInt(4);
                        byte centre = (byte) (1 + random.nextInt(36));
                        // Reset before strike fills it, so the event screen lists only this
                        // month's cities.
                        affectedCityCount = 0;
                        strike(centre, type);
                        for (int i = 0; i < neighbours[centre].length; i++) {
                            strike(neighbours[centre][i], type);
                        }
                        showEvent(type);
                        return;
                    }
                    break;
                case 3:
                    step = 4;
                    // cursor is set up for step 4, which walks forces 1-8.
                    cursor = 1;
                    if (riots()) {
                        showEvent(13);
                        return;
                    }
                    break;
                case 4:
                    // alliances that run out, force by force
                    while (cursor < 9) {
                        // cursor keeps its place across ticks, so every force whose alliance runs
                        // out this month gets its own event in turn.
                        byte f = (byte) cursor++;
                        // Only running alliances are counted down; one at 0 stays at 0.
                        if (allianceMonths[f] > 0 && --allianceMonths[f] == 0) {
                            eventForce = f;
                            showEvent(14);
                            return;
                        }
                    }
                    step = 5;
                    cursor = 1;
                    break;
                case 5:
                    // One general event a tick at most. cursor goes on after the general who
                    // caused it, once the wait is over.
                    while (cursor < 232) {
                        if (generalEvent(cursor++)) {
                            return;
                        }
                    }
                    step = 6;
                    cursor = 1;
                    break;
                case 6:
                    while (cursor < 9) {
                        if (lordDies((byte) cursor++)) {
                            return;
                        }
                    }
                    step = 7;
                    break;
                default:
                    // Step 7: the month's events are over and the player's orders begin.
                    startOrders();
                    return;
            }
        }
    }

    /** Gold (true) or food harvest of every city that has a lord; the city's rule (统治) scales it. */
    void harvest(boolean gold) {
        for (int c = 1; c < 37; c++) {
            if (cityLords[c] == 0) {
                continue;
            }
            // Example with commerce 100, agriculture 100, 5000 people and rule 50. The gold gain
            // is 200 + 25 = 225, scaled by 100/150 to 150; the food gain is 400 + 50 = 450, scaled
            // to 300.
            int gain = gold ? cityCommerce[c] * 2 + cityPopulation[c] / 200
                    : cityAgriculture[c] * 4 + cityPopulation[c] / 100;
            // The rule scales the gain from a third (rule 0) to the full amount (rule 100). Each
            // store is then capped at 9999.
            gain = gain * (50 + cityLoyalty[c]) / 150;
            if (gold) {
                cityGold[c] = (short) Math.min(9999, cityGold[c] + gain);
            } else {
                cityFood[c] = (short) Math.min(9999, cityFood[c] + gain);
            }
        }
    }

    /** A disaster (6 drought, 7 flood, 8 locusts, 9 plague) hits a city; its disaster defence spares part of it. */
    void strike(byte c, int type) {
        // The city is listed for the event screen: the centre first, then its neighbours in list
        // order.
        affectedCities[affectedCityCount++] = c;
        // through is 1000 at defence 0 and falls as defence rises. At defence 500, half of each
        // loss gets through.
        int through = 1000 - cityDefense[c];
        switch (type) {
            case 6:
                cityFood[c] = cut(cityFood[c], 30, through);
                cityAgriculture[c] = cut(cityAgriculture[c], 10, through);
                break;
            case 7:
                cityAgriculture[c] = cut(cityAgriculture[c], 15, through);
                cityCommerce[c] = cut(cityCommerce[c], 10, through);
                cityPopulation[c] = cut(cityPopulation[c], 5, through);
                break;
            case 8:
                cityFood[c] = cut(cityFood[c], 40, through);
                break;
            default:
                cityPopulation[c] = cut(cityPopulation[c], 15, through);
                citySoldiers[c] = cut(citySoldiers[c], 20, through);
                // Plague also cuts every listed general's soldiers by up to a tenth, captives
                // included. cityAssigned is then recounted.
                for (int i = 0; i < cityGeneralCounts[c]; i++) {
                    short g = cityGenerals[c][i];
                    generalSoldiers[g] = cut(generalSoldiers[g], 10, through);
                }
                countSoldiers(c);
                break;
        }
    }

    /** Takes percent of a value, times through/1000. */
    private static short cut(int value, int percent, int through) {
        // Example: value 1000, percent 30, through 500 gives 1000 - 150 = 850. With through 1000
        // it is a plain percentage. The product stays within int for any short value and
        // percentages up to 50.
        return (short) (value - value * percent * through / 100000);
    }

    /** Cities under a lord whose rule (统治) is below 30 may riot: order, gold and people are lost. */
    private boolean riots() {
        affectedCityCount = 0;
        for (int c = 1; c < 37; c++) {
            // Example: rule 20 riots with a 30% chance, rule 0 with 90%. Cities without a lord
            // never riot.
            if (cityLords[c] != 0 && cityLoyalty[c] < 30 && random.nextInt(100) < (30 - cityLoyalty[c]) * 3) {
                affectedCities[affectedCityCount++] = (byte) c;
                // Stability stops at 0. Gold and people lose a plain 10% and 5%.
                cityStability[c] = (short) Math.max(0, cityStability[c] - 10);
                cityGold[c] = cut(cityGold[c], 10, 1000);
                cityPopulation[c] = cut(cityPopulation[c], 5, 1000);
            }
        }
        return affectedCityCount > 0;
    }

    /**
     * The player's side of general g this month: serving nobody in a player city, he may join (the more
     * charm the lord has, the likelier); serving with loyalty below 50 he may talk with the enemy, and below
     * 30 go over to a neighbouring enemy city.
     */
    private boolean generalEvent(short g) {
        byte c = generalCity[g];
        if (generalStatus[g] == 0 || cityFactions[c] != playerFaction) {
            return false;
        }
        short lord = factionLords[playerFaction];
        if (generalStatus[g] == 2) {
            // Charm is out of 1000 here. A lord with charm 80 wins over such a general with an 8%
            // chance a month, if the city has room.
            if (cityGeneralCounts[c] < 10 && random.nextInt(1000) < generalCharm[lord]) {
                eventPerson = cityGovernors[c];
                selectedGeneral = g;
                generalLoyalty[g] = 70;
                addGeneral(c, g);
                showEvent(12);
                return true;
            }
            return false;
        }
        int loyalty = generalLoyalty[g];
        // The player's lord is never disloyal, and loyalty 50 or more gives no event.
        if (g == lord || loyalty >= 50) {
            return false;
        }
        int roll = random.nextInt(100);
        // One roll serves both checks. Example at loyalty 20: below 20 he defects, from 20 to 29
        // he only talks (50 - 20 = 30). He never leaves a city where he is the only general, so
        // the city keeps its lord.
        if (loyalty < 30 && roll < (30 - loyalty) * 2 && cityGeneralCounts[c] > 1) {
            for (int i = 0; i < neighbours[c].length; i++) {
                byte t = neighbours[c][i];
                // The first listed neighbour of another force with room takes him. With none, he
                // may still talk with the enemy below.
                if (cityFactions[t] != 0 && cityFactions[t] != playerFaction && cityGeneralCounts[t] < 10) {
                    removeGeneral(c, g);
                    addGeneral(t, g);
                    generalLoyalty[g] = 60;
                    eventPerson = g;
                    currentCity = t;
                    showEvent(17);
                    return true;
                }
            }
        }
        if (roll < 50 - loyalty) {
            eventPerson = g;
            showEvent(16);
            return true;
        }
        return false;
    }

    /** An old lord may die: the player's game is lost, another force passes to its heir. */
    private boolean lordDies(byte f) {
        short lord = factionLords[f];
        // Example monthly chance: age 60 gives 2 in 200 (1%), age 70 gives 12 in 200 (6%). A lord
        // below 60, or whose force holds no city, never dies here.
        if (lord == 0 || factionCityCounts[f] == 0 || generalAge[lord] < 60 || random.nextInt(200) >= generalAge[lord] - 58) {
            return false;
        }
        // He leaves his city first, so a city he empties loses its lord and countCities sees the
        // force as it is now.
        removeGeneral(generalCity[lord], lord);
        generalStatus[lord] = 0;
        countCities();
        if (f == playerFaction) {
            lose(2);
        } else {
            passOn(f, lord);
        }
        return true;
    }

    /** Force f has lost its lord: it falls (18) when it holds no city, else his heir takes over (19). */
    private void passOn(byte f, short lord) {
        eventPerson = lord;
        eventForce = f;
        showEvent(loseLord(f) ? 18 : 19);
    }

    /** Force f has lost its lord or its last city: it falls (true) when it holds no city, else his heir takes over. */
    private boolean loseLord(byte f) {
        if (factionCityCounts[f] == 0) {
            // The fallen force keeps no lord and no alliance with the player.
            factionLords[f] = 0;
            allianceMonths[f] = 0;
            return true;
        }
        succeed(f);
        return false;
    }

    /** True when force f holds no city, or its lord is dead or another force's captive. */
    private boolean lordLost(byte f) {
        short lord = factionLords[f];
        return factionCityCounts[f] == 0 || generalStatus[lord] == 0 || generalCaptured[lord];
    }

    /** The lord of force f is gone: the force's general with the most charm becomes its lord. Returns him. */
    short succeed(byte f) {
        short old = factionLords[f];
        short heir = 0;
        for (short g = 1; g < 232; g++) {
            // Status 1 in one of the force's cities qualifies. Among equal charm the lowest id
            // wins, since only a higher charm replaces the heir.
            if (generalStatus[g] == 1 && cityFactions[generalCity[g]] == f
                    && (heir == 0 || generalCharm[g] > generalCharm[heir])) {
                heir = g;
            }
        }
        factionLords[f] = heir;
        generalLoyalty[heir] = 100;
        for (int c = 1; c < 37; c++) {
            // Every city of the old lord passes to the heir and gets a governor anew, because the
            // old lord governed his own city. countCities then maps these cities to the force
            // through its new lord.
            if (cityLords[c] == old) {
                cityLords[c] = heir;
                pickGovernor(c);
            }
        }
        countCities();
        return heir;
    }

    /** The other forces' turns, one action at a time; then the next month. */
    private void aiStep() {
        while (phase == AI_TURNS) {
            switch (step) {
                case 0:
                    // the next force that still holds cities
                    do {
                        // Skips the player's force and forces without cities. Reaching 9 means
                        // every force has acted this month.
                        activeFaction++;
                    } while (activeFaction < 9 && (activeFaction == playerFaction || factionCityCounts[activeFaction] == 0));
                    if (activeFaction == 9) {
                        newMonth();
                        return;
                    }
                    aiTokens = tokensFor(factionCityCounts[activeFaction]);
                    step = 1;
                    cursor = 1;
                    // The map shows the acting force for MAP_TICKS before its first city acts.
                    showScreen(4);
                    waitTicks = MAP_TICKS;
                    return;
                case 1:
                    // One token a city, in city order, and cursor keeps its place across events.
                    // tokensFor gives a force of up to twelve cities a token for each; a larger
                    // force acts only with its first twelve cities by id.
                    while (cursor < 37 && aiTokens > 0) {
                        byte c = (byte) cursor++;
                        if (cityFactions[c] == activeFaction) {
                            aiTokens--;
                            if (aiCity(c)) {
                                return;
                            }
                        }
                    }
                    step = 0;
                    break;
                case 2:
                    // the attack was announced: the battle
                    attackedForce = cityFactions[attackTo];
                    if (attackedForce == playerFaction) {
                        marchOnPlayer();
                    } else {
                        // A battle between two AI forces is settled at once; endWar goes on with
                        // event 4 or 5.
                        endWar(resolveBattle(attackFrom, attackTo));
                    }
                    return;
                default:
                    // after the battle: the attacked force may have fallen or lost its lord
                    step = 1;
                    if (afterBattle()) {
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * One command of an AI force in its city c, under the player's rules: take in a general who serves
     * nobody, occupy an empty neighbour (event 2), attack a neighbour it outweighs by half (event 1), or
     * else recruit and develop. Returns true when an event is on the screen.
     */
    private boolean aiCity(byte c) {
        short lord = factionLords[activeFaction];
        for (short g = 1; g < 232; g++) {
            if (generalStatus[g] == 2 && generalCity[g] == c && cityGeneralCounts[c] < 10
                    && random.nextInt(400) < generalCharm[lord]) {
                generalLoyalty[g] = 70;
                addGeneral(c, g);
            }
        }
        currentCity = c;
        // Only a city with two or more generals expands or attacks, so it always keeps a general.
        if (cityGeneralCounts[c] > 1) {
            for (int i = 0; i < neighbours[c].length; i++) {
                byte n = neighbours[c][i];
                if (cityLords[n] == 0) {
                    // the last general who is not the governor holds the new city
                    short g = cityGenerals[c][cityGeneralCounts[c] - 1];
                    // The governor stays; with at least two generals the one before the last
                    // exists.
                    if (g == cityGovernors[c]) {
                        g = cityGenerals[c][cityGeneralCounts[c] - 2];
                    }
                    removeGeneral(c, g);
                    // The owner is set first, so addGeneral finds the city's lord in place; the
                    // general becomes governor when the city has none.
                    setOwner(n, lord);
                    addGeneral(n, g);
                    countCities();
                    selectedCity = n;
                    showEvent(2);
                    return true;
                }
            }
            // The attack force is every general but the governor who leads soldiers; their power
            // is summed.
            attackerCount = 0;
            int power = 0;
            for (int i = 0; i < cityGeneralCounts[c]; i++) {
                short g = cityGenerals[c][i];
                if (g != cityGovernors[c] && generalSoldiers[g] > 0) {
                    attackers[attackerCount++] = g;
                    power += power(g);
                }
            }
            byte target = 0;
            int weakest = 0;
            for (int i = 0; i < neighbours[c].length; i++) {
                byte n = neighbours[c][i];
                // Any neighbour of another force; the player's cities are spared while the player
                // is allied with this force.
                if (cityFactions[n] != activeFaction && !(cityFactions[n] == playerFaction && isAllied(activeFaction))) {
                    int defence = defence(n);
                    // The attackers need more than one and a half times the target's defence: a
                    // defence of 1000 needs power above 1500. Of those neighbours, the weakest is
                    // chosen.
                    if (power * 2 > defence * 3 && (target == 0 || defence < weakest)) {
                        target = n;
                        weakest = defence;
                    }
                }
            }
            if (target != 0) {
                attackFrom = c;
                attackTo = target;
                selectedCity = target;
                // step 2 makes the next aiStep call fight the battle once the event's wait is
                // over.
                step = 2;
                showEvent(1);
                return true;
            }
        }
        develop(c);
        return false;
    }

    /**
     * The attackers march on the player's city, who defends it on the battle map: the best leader
     * commands, the army carries half its city's gold and the food of the longest war.
     */
    private void marchOnPlayer() {
        short commander = attackers[0];
        int food = 0;
        for (int i = 0; i < attackerCount; i++) {
            short g = attackers[i];
            // The highest leadership commands; on a tie the earlier general keeps command.
            if (generalLeadership[g] > generalLeadership[commander]) {
                commander = g;
            }
            // Food for LAST_DAY days, one a general and one per 50 soldiers each day, as dailyFood
            // counts it. A general with 300 soldiers needs (1 + 6) * 30 = 210.
            food += (1 + generalSoldiers[g] / 50) * LAST_DAY;
        }
        // startWar takes the gold and food out of the attacking city; the food is capped by what
        // the city has.
        startWar(attackFrom, attackTo, attackers, attackerCount, commander, (short) (cityGold[attackFrom] / 2),
                (short) Math.min(food, cityFood[attackFrom]), false);
    }

    /** Recruits (100 soldiers for 20 gold, up to 1000 a general) or, with nothing to recruit, farms or trades. */
    private void develop(byte c) {
        int need = 0;
        for (int i = 0; i < cityGeneralCounts[c]; i++) {
            need += 1000 - generalSoldiers[cityGenerals[c][i]];
        }
        // Recruits up to the room under 1000 a general, five soldiers a gold, never taking the
        // people below 3000, rounded down to hundreds. Example: room 2000, gold 300 and 4250
        // people give min(2000, 1500, 1250) = 1200 soldiers for 240 gold.
        int n = Math.min(need, Math.min(cityGold[c] * 5, cityPopulation[c] - 3000)) / 100 * 100;
        if (n >= 100) {
            cityGold[c] -= n / 5;
            cityPopulation[c] -= n;
            // The soldiers fill the city's generals in list order.
            for (int i = 0; i < cityGeneralCounts[c] && n > 0; i++) {
                short g = cityGenerals[c][i];
                int add = Math.min(n, 1000 - generalSoldiers[g]);
                generalSoldiers[g] += add;
                n -= add;
            }
            countSoldiers(c);
        } else if (cityGold[c] >= 60) {
            int gain = 10 + generalPolitics[cityGovernors[c]] / 10;
            cityGold[c] -= 50;
            if (cityAgriculture[c] <= cityCommerce[c]) {
                cityAgriculture[c] = (short) Math.min(999, cityAgriculture[c] + gain);
            } else {
                cityCommerce[c] = (short) Math.min(999, cityCommerce[c] + gain);
            }
        }
    }

    private int power(short g) {
        // Example: 1000 soldiers, leadership 80 and strength 90 give 1000 * 225 / 100 = 2250.
        return generalSoldiers[g] * (100 + generalLeadership[g] + generalStrength[g] / 2) / 100;
    }

    /** Strength of a city's defence: its generals, half its reserve soldiers, and a fifth more for the walls. */
    private int defence(byte c) {
        // Example: a reserve of 2000 and one general of power 2250 give (1000 + 2250) * 6 / 5 =
        // 3900.
        int sum = citySoldiers[c] / 2;
        for (int i = 0; i < cityGeneralCounts[c]; i++) {
            sum += power(cityGenerals[c][i]);
        }
        return sum * 6 / 5;
    }

    /**
     * The attackers march from one city on the other; the stronger side after the dice wins. The loser loses
     * half his soldiers, the winner up to 30%. Winning attackers hold the city; its generals retreat to a
     * neighbouring city of their lord, or serve nobody, and a lord with nowhere to go dies.
     */
    boolean resolveBattle(byte from, byte to) {
        int attack = 0;
        for (int i = 0; i < attackerCount; i++) {
            attack += power(attackers[i]);
        }
        // Each side's power is scaled by a roll of 80-120%; a tie goes to the defender.
        attack = attack * (80 + random.nextInt(41)) / 100;
        int defend = defence(to) * (80 + random.nextInt(41)) / 100;
        boolean won = attack > defend;
        // Example: attack 2000 against defence 1000 wins, and the attackers lose 1000 * 30 / 2000
        // = 15%. The loser always loses 50%, the winner at most 30%. max(1, ...) keeps a zero
        // power from dividing by zero.
        int winnerLoss = won ? defend * 30 / Math.max(1, attack) : attack * 30 / Math.max(1, defend);
        int attackLoss = won ? winnerLoss : 50;
        int defendLoss = won ? 50 : winnerLoss;
        for (int i = 0; i < attackerCount; i++) {
            generalSoldiers[attackers[i]] = cut(generalSoldiers[attackers[i]], attackLoss, 1000);
        }
        // Every general listed in the city, captives included, loses soldiers along with the
        // reserve.
        for (int i = 0; i < cityGeneralCounts[to]; i++) {
            short g = cityGenerals[to][i];
            generalSoldiers[g] = cut(generalSoldiers[g], defendLoss, 1000);
        }
        citySoldiers[to] = cut(citySoldiers[to], defendLoss, 1000);
        countSoldiers(from);
        countSoldiers(to);
        if (won) {
            short loser = cityLords[to];
            // removeGeneral shifts the list down, so index 0 is the next general until the city is
            // empty. The last one out clears the city's lord.
            while (cityGeneralCounts[to] > 0) {
                short g = cityGenerals[to][0];
                removeGeneral(to, g);
                byte refuge = 0;
                // The last listed neighbour of the same lord with room is taken.
                for (int i = 0; i < neighbours[to].length; i++) {
                    byte n = neighbours[to][i];
                    if (cityLords[n] == loser && cityGeneralCounts[n] < 10) {
                        refuge = n;
                    }
                }
                if (refuge != 0) {
                    addGeneral(refuge, g);
                } else if (g == loser) {
                    generalStatus[g] = 0;
                } else {
                    release(g, to);
                }
            }
            // The city is empty and lordless by now. It passes to the attackers' lord, and they
            // move in from their home city.
            setOwner(to, cityLords[from]);
            for (int i = 0; i < attackerCount; i++) {
                removeGeneral(from, attackers[i]);
                addGeneral(to, attackers[i]);
            }
            countCities();
        }
        return won;
    }

    /** After a battle: the player may have lost; another attacked force may have fallen (18) or its lord died (19). */
    private boolean afterBattle() {
        byte f = attackedForce;
        attackedForce = 0;
        // 0: no force held the city, or the check was already made.
        if (f == 0) {
            return false;
        }
        if (f == playerFaction) {
            // The player's city was attacked, and losing it may end the game.
            return gameOver();
        }
        if (!lordLost(f)) {
            return false;
        }
        passOn(f, factionLords[f]);
        return true;
    }

    /**
     * Reads res/scenario.txt into a fresh model: cities, forces, generals 1..228, items and the date;
     * the custom generals 229..231 as the phone keeps them.
     */
    private void loadScenario() {
        String text = "";
        try {
            InputStream in = getClass().getResourceAsStream("/res/scenario.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The bytes are decoded as UTF-8 all at once, so a character split between two
            // 1024-byte reads still decodes whole.
            text = new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Counts and governors are cleared before any general record adds to them.
        for (int c = 0; c < 37; c++) {
            cityGeneralCounts[c] = 0;
            cityGovernors[c] = 0;
        }
        // Generals 0-228 are cleared and each shows his own id as face; 229-231 are restored from
        // the phone by readCustomGenerals.
        for (int g = 0; g < 229; g++) {
            generalStatus[g] = 0;
            generalFaces[g] = (short) g;
        }
        readCustomGenerals();
        generalNames[0] = "无";
        // Fresh item tables for each scenario, for item ids 0-31.
        itemNames = new String[32];
        skillCosts = new short[32];
        for (byte f = 1; f < 9; f++) {
            factionLords[f] = 0;
            // Each force starts with its own number as flag and ruler entry.
            factionFlags[f] = f;
            rulerChoices[f] = f;
            allianceMonths[f] = 0;
        }
        // No game runs until a ruler is chosen or a game is loaded.
        phase = NO_GAME;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            // Blank lines and lines starting with # are skipped; the rest are comma-separated
            // records.
            if (line.length() > 0 && line.charAt(0) != '#') {
                readRecord(split(line, ','));
            }
        }
        for (int c = 1; c < 37; c++) {
            // Done after every record is read, since a city's generals may be listed after it.
            pickGovernor(c);
            countSoldiers(c);
            openShop(c);
        }
        countCities();
    }

    private void readRecord(String[] f) {
        int id = Integer.parseInt(f[1]);
        // Field 1 is the id in every record kind; in a date record it is the year.
        if (f[0].equals("date")) {
            year = startYear = (short) id;
            month = startMonth = (byte) Integer.parseInt(f[2]);
        } else if (f[0].equals("force")) {
            // A force record must come before that force's cities, which copy its lord as they are
            // read.
            factionLords[id] = (short) Integer.parseInt(f[2]);
            rulerRatings[id] = (byte) Integer.parseInt(f[3]);
        } else if (f[0].equals("city")) {
            cityNames[id] = f[2];
            cityFactions[id] = (byte) Integer.parseInt(f[3]);
            cityLords[id] = factionLords[cityFactions[id]];
            cityGold[id] = (short) Integer.parseInt(f[4]);
            cityFood[id] = (short) Integer.parseInt(f[5]);
            cityTreasure[id] = (byte) Integer.parseInt(f[6]);
            cityPopulation[id] = (short) Integer.parseInt(f[7]);
            citySoldiers[id] = (short) Integer.parseInt(f[8]);
            cityAgriculture[id] = (short) Integer.parseInt(f[9]);
            cityCommerce[id] = (short) Integer.parseInt(f[10]);
            cityDefense[id] = (short) Integer.parseInt(f[11]);
            cityScale[id] = (byte) Integer.parseInt(f[12]);
            cityLoyalty[id] = (short) Integer.parseInt(f[13]);
            cityStability[id] = (short) Integer.parseInt(f[14]);
            // Field 15 holds the neighbours, separated by spaces.
            String[] list = split(f[15], ' ');
            neighbours[id] = new byte[list.length];
            for (int i = 0; i < list.length; i++) {
                neighbours[id][i] = (byte) Integer.parseInt(list[i]);
            }
        } else if (f[0].equals("general")) {
            generalNames[id] = f[2];
            generalLevels[id] = (byte) Integer.parseInt(f[3]);
            generalStrength[id] = (byte) Integer.parseInt(f[4]);
            generalIntellect[id] = (byte) Integer.parseInt(f[5]);
            generalLeadership[id] = (byte) Integer.parseInt(f[6]);
            generalPolitics[id] = (byte) Integer.parseInt(f[7]);
            generalCharm[id] = (byte) Integer.parseInt(f[8]);
            generalHealth[id] = generalMaxHealth[id] = (byte) Integer.parseInt(f[9]);
            generalSoldiers[id] = (short) Integer.parseInt(f[10]);
            generalLoyalty[id] = (byte) Integer.parseInt(f[11]);
            generalTroopTypes[id] = (byte) Integer.parseInt(f[12]);
            generalWeapon[id] = (byte) Integer.parseInt(f[13]);
            generalExtraItem[id] = (byte) Integer.parseInt(f[14]);
            generalAge[id] = (byte) Integer.parseInt(f[15]);
            generalExperience[id] = 0;
            // Cleared before addGeneral, which reads it when choosing the governor.
            generalCaptured[id] = false;
            byte city = (byte) Integer.parseInt(f[16]);
            // Loyalty 0 in the scenario means serving nobody, to be found in the given city.
            if (generalLoyalty[id] > 0) {
                addGeneral(city, (short) id);
            } else {
                generalStatus[id] = 2;
                generalCity[id] = city;
            }
        } else if (f[0].equals("item")) {
            itemNames[id] = f[2];
            skillCosts[id] = (short) Integer.parseInt(f[3]);
        }
    }

    private static String[] split(String s, char separator) {
        // Empty fields are kept: "a,,b" gives three parts, and a separator at the end gives an
        // empty last part.
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Recounts the forces' cities, each city's force, the diplomacy list (factionOrder) and the unification. */
    void countCities() {
        for (int f = 0; f < 9; f++) {
            // Force 0 counts the cities without a lord.
            factionCityCounts[f] = 0;
        }
        for (int c = 1; c < 37; c++) {
            cityFactions[c] = factionOf(cityLords[c]);
            factionCityCounts[cityFactions[c]]++;
        }
        factionCount = 0;
        for (byte f = 1; f < 9; f++) {
            // The list leaves out the player's force and holds at most eight of forces 1-8.
            if (f != playerFaction && factionCityCounts[f] > 0) {
                factionOrder[factionCount++] = f;
            }
        }
        // Percent of the 36 cities, rounded down: 18 cities give 50.
        unification = (byte) (factionCityCounts[playerFaction] * 100 / 36);
    }

    private byte factionOf(short lord) {
        for (byte f = 1; f < 9; f++) {
            // Lord 0 never matches, so a city without a lord is force 0 even while a fallen
            // force's lord entry is also 0.
            if (lord != 0 && factionLords[f] == lord) {
                return f;
            }
        }
        return 0;
    }

    /** The player's first city, the lord's own if he holds one. */
    private byte capital() {
        // The lord's own city first, else the first city of his by id; 0 when he holds none.
        short lord = factionLords[playerFaction];
        byte first = 0;
        for (byte c = 1; c < 37; c++) {
            if (cityLords[c] == lord && lord != 0) {
                if (generalCity[lord] == c) {
                    return c;
                }
                if (first == 0) {
                    first = c;
                }
            }
        }
        return first;
    }

    void setOwner(byte c, short lord) {
        // The forces' city counts are not updated here; countCities does that.
        cityLords[c] = lord;
        cityFactions[c] = factionOf(lord);
    }

    /** General g serves in city c from now on. */
    void addGeneral(byte c, short g) {
        cityGenerals[c][cityGeneralCounts[c]++] = g;
        generalCity[g] = c;
        generalStatus[g] = 1;
        // The new general governs only a city that has no governor, or his own city as its lord. A
        // captive never governs.
        if (!generalCaptured[g] && (cityGovernors[c] == 0 || g == cityLords[c])) {
            cityGovernors[c] = g;
        }
        countSoldiers(c);
    }

    /** General g leaves city c; a city left without generals has no lord. */
    void removeGeneral(byte c, short g) {
        int n = cityGeneralCounts[c];
        for (int i = 0; i < n; i++) {
            if (cityGenerals[c][i] == g) {
                // The list is shifted down to stay packed. A general not in the list leaves it as
                // it is.
                System.arraycopy(cityGenerals[c], i + 1, cityGenerals[c], i, n - i - 1);
                cityGeneralCounts[c]--;
                break;
            }
        }
        // An emptied city has no lord.
        if (cityGeneralCounts[c] == 0) {
            setOwner(c, (short) 0);
        }
        if (cityGovernors[c] == g) {
            pickGovernor(c);
        }
        countSoldiers(c);
    }

    /** General g serves nobody from now on; he can be found in city c. */
    private void release(short g, byte c) {
        generalStatus[g] = 2;
        generalCity[g] = c;
        // Loyalty 0 as for the scenario's free generals; a freed captive is no longer held.
        generalLoyalty[g] = 0;
        generalCaptured[g] = false;
    }

    /** The lord governs his own city; otherwise the general with the most leadership and politics. Captives never do. */
    private void pickGovernor(int c) {
        short best = 0;
        for (int i = 0; i < cityGeneralCounts[c]; i++) {
            short g = cityGenerals[c][i];
            // The lord governs wherever he is listed. Otherwise the best sum of leadership and
            // politics governs, and a tie keeps the earlier one. Nobody (0) when only captives are
            // there.
            if (g == cityLords[c]) {
                best = g;
                break;
            }
            if (generalCaptured[g]) {
                continue;
            }
            if (best == 0 || generalLeadership[g] + generalPolitics[g] > generalLeadership[best] + generalPolitics[best]) {
                best = g;
            }
        }
        cityGovernors[c] = best;
    }

    /** cityAssigned: the soldiers the city's generals lead. */
    private void countSoldiers(int c) {
        int sum = 0;
        for (int i = 0; i < cityGeneralCounts[c]; i++) {
            sum += generalSoldiers[cityGenerals[c][i]];
        }
        cityAssigned[c] = (short) sum;
    }

    // ---- City commands, lists and the shop ----

    public byte altListCount;
    /** The generals of the army under way (command 3): list 7 at step 5 picks their commander among them. */
    public short[] altListIds = new short[10];
    /**
     * The shop's columns [shop level][row]: item ids. The famous items (ability-gated: 15, 22, 23, 30)
     * are sold at the top level (3), 的卢 (22) everywhere.
     */
    public byte[][] armorShopItems = {{16, 17, 18, 19}, {16, 17, 18, 19}, {17, 18, 19, 20}, {17, 18, 19, 20}};
    public boolean cancelAllowed;
    /** Shop level 0-3 of each city (scale 1-2, 3, 4, 5); a famous item sold lowers it by one. */
    public byte[] cityShopLevels = new byte[37];
    /** Set by the shop screen when a famous (ability-gated) item was sold in the city, or in its village in a war. */
    public byte[] commandDone = new byte[37];
    public String commandMessage;
    public boolean confirmRequired;
    /** Generals who carried out a command this month (drawn highlighted on the list). */
    public boolean[] generalActed = new boolean[232];
    public byte[] generalExtraItem = new byte[232];
    public byte[] generalWeapon = new byte[232];
    public byte[][] horseShopItems = {{21, 24, 25, 22}, {21, 24, 25, 22}, {21, 22, 24, 25}, {21, 22, 23, 24}};
    public byte infoPage;
    public String[] itemNames;
    public boolean listCityGenerals;
    public byte listCount;
    public short[] listIds = new short[10];
    public short resultFace;
    public byte resultType;
    public short resultValue;
    public byte selectedCity;
    public boolean[] selectedFlags = new boolean[232];
    public short selectedGeneral;
    public byte shownCity;
    public boolean singleSelect;
    public short[] skillCosts;
    /** The city whose shop level and famous-item mark the village weapon shop of a war uses: the war's city. */
    public byte specialShopIndex;
    public byte[][] toolShopItems = {{26, 27, 28, 29}, {26, 27, 28, 29}, {26, 27, 29, 31}, {27, 28, 30, 31}};
    public byte[][] weaponShopItems = {{1, 2, 3, 4}, {3, 4, 5, 6}, {7, 8, 9, 10}, {12, 13, 14, 15}};

    /** commandStep of a command refused before it did anything: its message costs no token. */
    private static final byte REFUSED = -1;
    /** Gold a development (10, 11, 13, 14) costs; screen 13 shows it. */
    private static final short DEVELOP_COST = 50;
    /** What a treasure is worth: the reward screen gives it as 200, command 19 buys one for 200 gold. */
    private static final short TREASURE_VALUE = 200;
    /** Which generals of a city the list offers. */
    private static final int ALL = 0, CAPTIVES = 1, NOT_LORD = 2, ARMED = 3;
    private static final String[] DEVELOPED = {"农业", "工业", "防灾", "统治"};

    /** The generals chosen on the list. */
    private short[] picked = new short[10];
    private byte pickedCount;
    /** Commands 1 and 3: who governs the city once the chosen generals have left (0: nobody stays). */
    private short governor;

    /** The menu's plain commands: 0 back to the map, 2 recruit, 4 scout, 6 search, 20 sow discord, 22/23 save/load. */
    public void beginCommand(byte command) {
        byte c = currentCity;
        switch (command) {
            case 0:
                resumeOrders();
                break;
            case 2:
                currentCommand = command;
                // Recruiting needs 20 gold, 100 people and a reserve below 9900.
                if (cityGold[c] < 20) {
                    refuse("金子不足,无法征兵!");
                } else if (cityPopulation[c] < 100) {
                    refuse("人口不足,无法征兵!");
                } else if (citySoldiers[c] >= 9900) {
                    refuse("城中士兵已满!");
                } else {
                    showScreen(8);
                }
                break;
            case 6:
                chooseGeneral(command, ALL, null);
                break;
            case 22:
            case 23:
                // screenState tells closeSaveMenu whether the list was opened to save (22) or to
                // load (23).
                screenState = command;
                readSaveList();
                break;
            default:
                // 4 any city, 20 a city of another force
                pickCity(command);
                break;
        }
    }

    /** Move generals to a neighbouring own city. */
    public void beginCommandOne(byte command) {
        // Moving and transport both need an own neighbour.
        if (hasNeighbour(true)) {
            pickCity(command);
        } else {
            refuse("没有相邻的我方城池!");
        }
    }

    /** Attack a neighbouring city of another force that is not allied. */
    public void beginCommandThree(byte command) {
        if (hasNeighbour(false)) {
            pickCity(command);
        } else {
            refuse("没有可以攻打的城池!");
        }
    }

    /** Transport gold, food and treasure to a neighbouring own city. */
    public void beginCommandTwelve(byte command) {
        beginCommandOne(command);
    }

    /** Persuade a captive held in the city to serve the player. */
    public void beginCommandSeven(byte command) {
        chooseGeneral(command, CAPTIVES, "城中没有俘虏!");
    }

    /** Reward a general (not the lord) with gold or a treasure. */
    public void beginCommandEight(byte command) {
        // With nothing to reward with, the command is refused before the list opens.
        if (cityGold[currentCity] == 0 && cityTreasure[currentCity] == 0) {
            refuse("没有可以赏赐的金子和宝物!");
        } else {
            chooseGeneral(command, NOT_LORD, "没有可以犒赏的武将!");
        }
    }

    /** Appoint the city's governor. */
    public void beginCommandNine(byte command) {
        chooseGeneral(command, ALL, null);
    }

    public void beginCommandTen(byte command) {
        develop(command, 0);
    }

    public void beginCommandEleven(byte command) {
        develop(command, 1);
    }

    public void beginCommandThirteen(byte command) {
        develop(command, 2);
    }

    public void beginCommandFourteen(byte command) {
        develop(command, 3);
    }

    /** Propose an alliance to one of the other forces (screen 15). */
    public void beginCommandFive(byte command) {
        currentCommand = command;
        // Recounted so that factionCount and factionOrder match the cities as they are now.
        countCities();
        if (factionCount == 0) {
            refuse("没有可以结盟的势力!");
        } else {
            showScreen(15);
        }
    }

    /** Lure a general of another force's city into this one. */
    public void beginCommandTwentyOne(byte command) {
        if (cityGeneralCounts[currentCity] >= 10) {
            refuse("城中武将已满!");
        } else {
            pickCity(command);
        }
    }

    /** Trade food and gold in the city's market (screen 16). */
    public void beginCommandFifteen(byte command) {
        currentCommand = command;
        if (cityGold[currentCity] == 0 && cityFood[currentCity] == 0) {
            refuse("没有可以交易的金子和粮食!");
        } else {
            showScreen(16);
        }
    }

    /** Buy a weapon, armour, horse or tool for a general (screen 17). */
    public void beginCommandSixteen(byte command) {
        chooseGeneral(command, ALL, null);
    }

    /** Sell a general's weapon for half its price. */
    public void beginCommandEighteen(byte command) {
        chooseGeneral(command, ARMED, "没有可以出售的兵器!");
    }

    /** Buy a treasure for the city for 200 gold. */
    public void beginCommandNineteen(byte command) {
        byte c = currentCity;
        currentCommand = command;
        // The gold is taken at once; this command has no screen of its own.
        if (cityGold[c] < TREASURE_VALUE) {
            refuse("金子不足,无法购买宝物!");
        } else if (cityTreasure[c] >= 99) {
            refuse("城中宝物已满!");
        } else {
            cityGold[c] -= TREASURE_VALUE;
            cityTreasure[c]++;
            result(cityGovernors[c], "花费金子" + TREASURE_VALUE + ",购得宝物一件。");
        }
    }

    /**
     * Command 0 picks the city to command; back ends the month's orders. Keys on the map while the
     * other forces move change nothing. For a command's target, back calls the command off.
     */
    public void finishCityPick(byte city, int cancel) {
        if (currentCommand == 0) {
            // Outside the orders (the map shown during the other forces' turns) a pick does
            // nothing.
            if (phase != ORDERS) {
                return;
            }
            // Back on the city pick ends the player's orders for the month, unused tokens
            // included.
            if (cancel == 1) {
                endOrders();
            } else {
                currentCity = city;
                showScreen(6);
            }
            return;
        }
        if (cancel == 1) {
            cancelCommand();
            return;
        }
        selectedCity = city;
        switch (currentCommand) {
            case 1:
            case 3:
                // step 1 (move) or 2 (attack): the generals who go
                commandStep = (byte) (currentCommand == 1 ? 1 : 2);
                listOwn(ALL);
                openList(false);
                break;
            case 4:
                showScreen(5);
                break;
            case 12:
                showScreen(9);
                break;
            default:
                // 20, 21: that city's generals
                listCityGenerals = true;
                shownCity = city;
                openList(true);
                break;
        }
    }

    /** List 7 with several generals chosen (commands 1 and 3); 1 calls the command off. */
    public void finishMultiSelection(int choice) {
        // The flags are read and cleared first, also when the command is called off.
        readPicks(true);
        if (choice == 1) {
            cancelCommand();
        } else if (currentCommand == 1 && cityGeneralCounts[selectedCity] + pickedCount > 10) {
            refuse(cityNames[selectedCity] + "容纳不下这么多武将!");
        } else if (pickedCount == listCount) {
            // everybody leaves: "是否放弃此城市？"
            canvas.showAbandonCityPrompt();
        } else {
            afterPicks();
        }
    }

    /** The city is left empty: 0 goes on, 1 chooses the generals again. */
    public void answerArmyPrompt(int answer) {
        if (answer == 0) {
            afterPicks();
        } else {
            openList(false);
        }
    }

    /** List 7 with one general chosen; 1 calls the command off. */
    public void finishSingleSelection(int choice) {
        short g = readPicks(false);
        if (choice == 1) {
            cancelCommand();
            return;
        }
        switch (currentCommand) {
            case 1:
            case 3:
                // Step 5 picks the commander; steps 2 and 3 pick the new governor.
                if (commandStep == 5) {
                    provisions(g);
                } else {
                    governor = g;
                    march();
                }
                break;
            case 6:
            case 10:
            case 11:
            case 13:
            case 14:
                // Searching and developing need a general who has not acted this month.
                if (generalActed[g]) {
                    refuse(generalNames[g] + "本月已经行动过了!");
                } else if (currentCommand == 6) {
                    search(g);
                } else {
                    selectedGeneral = g;
                    // aiEventType carries the cost to screen 13 here.
                    aiEventType = DEVELOP_COST;
                    showScreen(13);
                }
                break;
            case 7:
                persuade(g);
                break;
            case 9:
                // The appointed general governs until a move or pickGovernor changes it.
                cityGovernors[currentCity] = g;
                result(g, "任命" + generalNames[g] + "为" + cityNames[currentCity] + "太守。");
                break;
            case 18:
                sellWeapon(g);
                break;
            case 20:
                sowDiscord(g);
                break;
            case 21:
                lure(g);
                break;
            default:
                // 8 the reward (screen 12), 16 the shop (screen 17)
                selectedGeneral = g;
                showScreen(currentCommand == 8 ? 12 : 17);
                break;
        }
    }

    /** Screen 8: amount soldiers join the city's reserve for 20 gold a hundred (rounded up), out of its people. */
    public void recruit(short amount, byte city) {
        // 20 gold a hundred soldiers, rounded up: 100 soldiers cost 20 gold, 101 cost 21.
        cityGold[city] -= (amount + 4) / 5;
        cityPopulation[city] -= amount;
        citySoldiers[city] += amount;
    }

    /** Screen 8 is left: 0 after the soldiers were shared out (or back while sharing), 1 before recruiting. */
    public void closeRecruit(int choice) {
        if (choice == 1) {
            cancelCommand();
        } else {
            finishCommand();
        }
    }

    /** The soldiers the generals lead. */
    public int totalTroops(short[] generals, byte count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += generalSoldiers[generals[i]];
        }
        return sum;
    }

    /** Screen 9: gold, food and treasure go to the picked city; 1 calls it off. */
    public void submitTransport(int choice, short[] amounts) {
        if (choice == 1) {
            cancelCommand();
            return;
        }
        byte from = currentCity;
        byte to = selectedCity;
        // The amounts move as screen 9 gives them, with no cap here.
        cityGold[from] -= amounts[0];
        cityGold[to] += amounts[0];
        cityFood[from] -= amounts[1];
        cityFood[to] += amounts[1];
        cityTreasure[from] -= amounts[2];
        cityTreasure[to] += amounts[2];
        result(cityGovernors[from], "向" + cityNames[to] + "输送金子" + amounts[0] + ",粮食" + amounts[1]
                + ",宝物" + amounts[2] + "。");
    }

    /**
     * Screen 14: the army marches with the gold (the left field, capped by the city's gold) and food
     * it carries, the commander first of the picked generals: a held city is fought for in a war, an
     * empty one is taken as it stands. 1 calls the attack off.
     */
    public void submitMarch(short gold, short food, int choice) {
        if (choice == 1) {
            cancelCommand();
            return;
        }
        byte from = currentCity;
        byte to = selectedCity;
        if (governor != 0) {
            // The governor chosen at step 2 or 3 takes over the city the army leaves.
            cityGovernors[from] = governor;
        }
        // A held city means a war, and startWar takes the gold and food out itself. An empty city
        // is taken here and gets the stores, capped at 9999.
        if (cityLords[to] != 0) {
            startWar(from, to, altListIds, altListCount, altListIds[0], gold, food, true);
            return;
        }
        cityGold[from] -= gold;
        cityFood[from] -= food;
        cityGold[to] = (short) Math.min(9999, cityGold[to] + gold);
        cityFood[to] = (short) Math.min(9999, cityFood[to] + food);
        for (int i = 0; i < altListCount; i++) {
            removeGeneral(from, altListIds[i]);
            addGeneral(to, altListIds[i]);
        }
        // The player's lord owns it, then pickGovernor finds the best of the new generals.
        setOwner(to, factionLords[playerFaction]);
        pickGovernor(to);
        result(altListIds[0], "攻占了" + cityNames[to] + "!");
    }

    /** Screen 12: the reward (gold up to 100, or 200 for a treasure) raises loyalty by a tenth of it. */
    public void submitReward(short amount, int cancel) {
        if (cancel == 1) {
            cancelCommand();
            return;
        }
        byte c = currentCity;
        short g = selectedGeneral;
        // An amount of TREASURE_VALUE means a treasure, not gold. A treasure raises loyalty by 20,
        // 100 gold by 10.
        if (amount == TREASURE_VALUE) {
            cityTreasure[c]--;
        } else {
            cityGold[c] -= amount;
        }
        // Capped at 99: persuade, lure and sowDiscord treat loyalty above 99 as a lord's.
        generalLoyalty[g] = (byte) Math.min(99, generalLoyalty[g] + amount / 10);
        result(g, generalNames[g] + "的忠诚度上升到" + generalLoyalty[g] + "。");
    }

    /** Screen 13: 0 develops the city (infoPage: agriculture, commerce, disaster defence, rule and people). */
    public void answerDevelop(int choice) {
        if (choice == 1) {
            cancelCommand();
            return;
        }
        byte c = currentCity;
        short g = selectedGeneral;
        // Example: politics 85 raises the value by 18.
        int gain = 10 + generalPolitics[g] / 10;
        short value;
        cityGold[c] -= DEVELOP_COST;
        generalActed[g] = true;
        switch (infoPage) {
            case 0:
                value = cityAgriculture[c] = raise(cityAgriculture[c], gain, 999);
                break;
            case 1:
                value = cityCommerce[c] = raise(cityCommerce[c], gain, 999);
                break;
            case 2:
                value = cityDefense[c] = raise(cityDefense[c], gain, 999);
                break;
            default:
                // The rule page also brings people. Charm 80 adds 800 people (up to 32000) and 7
                // rule (up to 100).
                cityPopulation[c] = raise(cityPopulation[c], generalCharm[g] * 10, 32000);
                value = cityLoyalty[c] = raise(cityLoyalty[c], 3 + generalCharm[g] / 20, 100);
                break;
        }
        result(g, generalNames[g] + GameText.titles[2][infoPage] + "," + DEVELOPED[infoPage] + "上升到" + value + "。");
    }

    /**
     * Screen 15: propose an alliance of 12 months to the force; the likelier the more charm the
     * lord has and the more cities the player holds than that force. 1 calls it off.
     */
    public void proposeAlliance(byte faction, int choice) {
        if (choice == 1) {
            cancelCommand();
            return;
        }
        short lord = factionLords[faction];
        if (isAllied(faction)) {
            refuse("已经与" + generalNames[lord] + "结盟!");
            return;
        }
        // Example: charm 80 and five cities against three give 40 + 20 = 60%. A chance of 0 or
        // less is a sure refusal.
        int chance = generalCharm[factionLords[playerFaction]] / 2
                + (factionCityCounts[playerFaction] - factionCityCounts[faction]) * 10;
        if (random.nextInt(100) < chance) {
            allianceMonths[faction] = 12;
            result(lord, generalNames[lord] + "同意与我军结盟!");
        } else {
            result(lord, generalNames[lord] + "拒绝了同盟。");
        }
    }

    /** Screen 5 (the scouted city) is closed. */
    public void closeGeneralList() {
        finishCommand();
    }

    /** Screen 16: the canvas has traded; 1 is called off. */
    public void closeTrade(int choice) {
        if (choice == 1) {
            cancelCommand();
        } else {
            finishCommand();
        }
    }

    /** Screen 17: 0 bought (a famous item lowers the city's shop), 1 called off, 2 short of gold, 3 not able. */
    public void finishCityCommand(int code) {
        byte c = currentCity;
        switch (code) {
            case 0:
                // Only the sale of a famous item lowers the shop, by one and never below level 0.
                if (commandDone[c] == 1) {
                    commandDone[c] = 0;
                    if (cityShopLevels[c] > 0) {
                        cityShopLevels[c]--;
                    }
                }
                finishCommand();
                break;
            case 1:
                cancelCommand();
                break;
            case 2:
                refuse("金子不足,无法购买兵器!");
                break;
            default:
                refuse(generalNames[selectedGeneral] + "无能力使用此兵器!");
                break;
        }
    }

    /** A new scenario: each city's shop by its scale, nothing sold yet. */
    private void openShop(int c) {
        // Scale 1-2 gives level 0, 3 gives 1, 4 gives 2, 5 and above 3.
        cityShopLevels[c] = (byte) Math.max(0, Math.min(3, cityScale[c] - 2));
        commandDone[c] = 0;
    }

    /** The month's orders begin: nobody has acted yet. */
    private void clearActed() {
        for (int g = 0; g < 232; g++) {
            generalActed[g] = false;
        }
    }

    private void pickCity(byte command) {
        currentCommand = command;
        commandStep = 0;
        canvas.moveCursorToCurrent();
        showScreen(4);
    }

    /** True when the current city has an own neighbour (own), or one of another force that is not allied. */
    private boolean hasNeighbour(boolean own) {
        byte[] list = neighbours[currentCity];
        for (int i = 0; i < list.length; i++) {
            byte n = list[i];
            // Own means the same lord as the current city, not the same force number.
            boolean mine = cityLords[n] == cityLords[currentCity];
            // Read as own ? mine : (!mine && !isAllied(...)).
            if (own ? mine : !mine && !isAllied(cityFactions[n])) {
                return true;
            }
        }
        return false;
    }

    /** A command whose first screen is one general of the city; none on the list refuses it with none. */
    private void chooseGeneral(byte command, int which, String none) {
        currentCommand = command;
        commandStep = 0;
        listOwn(which);
        if (listCount == 0) {
            refuse(none);
        } else {
            openList(true);
        }
    }

    private void develop(byte command, int page) {
        infoPage = (byte) page;
        if (cityGold[currentCity] < DEVELOP_COST) {
            refuse("金子不足!需要金子" + DEVELOP_COST + "。");
        } else {
            chooseGeneral(command, ALL, null);
        }
    }

    /** listIds: the generals of the current city that the list offers (captives only for CAPTIVES). */
    private void listOwn(int which) {
        byte c = currentCity;
        listCityGenerals = false;
        listCount = 0;
        for (int i = 0; i < cityGeneralCounts[c]; i++) {
            short g = cityGenerals[c][i];
            // Read as CAPTIVES ? captured : (not captured and the other filters). CAPTIVES lists
            // only captives, every other kind only free generals.
            if (which == CAPTIVES ? generalCaptured[g] : !generalCaptured[g]
                    && (which != NOT_LORD || g != factionLords[playerFaction])
                    && (which != ARMED || generalWeapon[g] != 0)) {
                listIds[listCount++] = g;
            }
        }
    }

    /** Screen 7 on listIds (or shownCity's generals), nobody chosen yet; back calls the command off. */
    private void openList(boolean single) {
        // Every flag is cleared, so picks from the last list are not carried over.
        for (int g = 0; g < 232; g++) {
            selectedFlags[g] = false;
        }
        singleSelect = single;
        confirmRequired = false;
        cancelAllowed = true;
        showScreen(7);
    }

    /** The first general flagged on the list; several go into picked. The flags are cleared. */
    private short readPicks(boolean several) {
        // The first flagged general is the lowest id, not the first on the list.
        short first = 0;
        if (several) {
            pickedCount = 0;
        }
        for (short g = 0; g < 232; g++) {
            if (selectedFlags[g]) {
                selectedFlags[g] = false;
                if (first == 0) {
                    first = g;
                }
                if (several) {
                    picked[pickedCount++] = g;
                }
            }
        }
        return first;
    }

    private boolean isPicked(short g) {
        for (int i = 0; i < pickedCount; i++) {
            if (picked[i] == g) {
                return true;
            }
        }
        return false;
    }

    /** Commands 1 and 3: the governor goes with them, so one of those who stay is appointed (step 2 / 3). */
    private void afterPicks() {
        // The governor stays unless he is among those who leave.
        governor = cityGovernors[currentCity];
        if (isPicked(governor)) {
            byte n = 0;
            for (int i = 0; i < listCount; i++) {
                if (!isPicked(listIds[i])) {
                    // The list is narrowed to those who stay. With one left he governs at once;
                    // with several the player picks (step 2 for a move, 3 for an attack); with
                    // none nobody governs (0).
                    listIds[n++] = listIds[i];
                }
            }
            listCount = n;
            governor = n > 0 ? listIds[0] : 0;
            if (n > 1) {
                commandStep = (byte) (currentCommand == 1 ? 2 : 3);
                openList(true);
                return;
            }
        }
        march();
    }

    /** Command 1 moves the picked generals; command 3 has their commander chosen (step 5) when there are several. */
    private void march() {
        if (currentCommand == 1) {
            byte from = currentCity;
            for (int i = 0; i < pickedCount; i++) {
                removeGeneral(from, picked[i]);
                addGeneral(selectedCity, picked[i]);
            }
            // removeGeneral has already replaced a departing governor with pickGovernor's choice;
            // the player's choice overrides it.
            if (governor != 0) {
                cityGovernors[from] = governor;
            }
            result(picked[0], generalNames[picked[0]] + (pickedCount > 1 ? "等" + pickedCount + "人" : "")
                    + "移动到" + cityNames[selectedCity] + "。");
            return;
        }
        // altListIds keeps the army for the commander's list at step 5 and for submitMarch.
        System.arraycopy(picked, 0, altListIds, 0, pickedCount);
        altListCount = pickedCount;
        if (pickedCount > 1) {
            commandStep = 5;
            openList(true);
        } else {
            provisions(picked[0]);
        }
    }

    /** Command 3: the commander marches first; then the gold and food to carry (screen 14). */
    private void provisions(short commander) {
        for (int i = 0; i < altListCount; i++) {
            // The commander swaps places with the first general. submitMarch and startWar take
            // altListIds[0] as the commander.
            if (altListIds[i] == commander) {
                altListIds[i] = altListIds[0];
                altListIds[0] = commander;
            }
        }
        commandStep = 6;
        showScreen(14);
    }

    /**
     * Command 6 by general g (screen 11): a general who serves nobody here may be found (the more
     * intellect, the likelier) and join (the more charm the lord has); else gold, food, a treasure
     * or nothing.
     */
    private void search(short g) {
        byte c = currentCity;
        short found = 0;
        for (short h = 1; h < 232; h++) {
            // The last general by id who serves nobody here is the one that may be found.
            if (generalStatus[h] == 2 && generalCity[h] == c) {
                found = h;
            }
        }
        generalActed[g] = true;
        selectedGeneral = g;
        resultValue = 0;
        // Rolled before the find check. When nobody is found, the result is 30% gold, 30% food, 5%
        // a treasure (while under 99), else nothing.
        int roll = random.nextInt(100);
        // Example: intellect 80 finds him with a 60% chance. He joins with the lord's charm as
        // percent chance, if the city has room.
        if (found != 0 && random.nextInt(100) < 20 + generalIntellect[g] / 2) {
            // his face on the result
            selectedGeneral = found;
            resultType = 4;
            if (cityGeneralCounts[c] < 10 && random.nextInt(100) < generalCharm[factionLords[playerFaction]]) {
                generalLoyalty[found] = 70;
                addGeneral(c, found);
                resultType = 3;
            }
        } else if (roll < 30) {
            resultType = 1;
            // Example: intellect 80 finds 20-180 gold; the food below would be 50-370.
            resultValue = (short) (20 + random.nextInt(generalIntellect[g] * 2 + 1));
            cityGold[c] = (short) Math.min(9999, cityGold[c] + resultValue);
        } else if (roll < 60) {
            resultType = 2;
            resultValue = (short) (50 + random.nextInt(generalIntellect[g] * 4 + 1));
            cityFood[c] = (short) Math.min(9999, cityFood[c] + resultValue);
        } else if (roll < 65 && cityTreasure[c] < 99) {
            resultType = 5;
            cityTreasure[c]++;
        } else {
            resultType = 0;
        }
        showScreen(11);
    }

    /** Command 7: the captive serves the player if the lord's charm wins over his loyalty; a lord never does. */
    private void persuade(short g) {
        // Loyalty above 99 marks a lord, who never gives in.
        if (generalLoyalty[g] > 99) {
            result(g, GameText.maxLoyaltyText);
        } else if (random.nextInt(100) < generalCharm[factionLords[playerFaction]] - generalLoyalty[g] / 2) {
            generalCaptured[g] = false;
            generalLoyalty[g] = 60;
            result(g, generalNames[g] + "投降了我军!");
        } else {
            result(g, generalNames[g] + "拒绝投降。");
        }
    }

    /** Command 18: the general's weapon is sold for half its price. */
    private void sellWeapon(short g) {
        byte c = currentCity;
        byte item = generalWeapon[g];
        int price = skillCosts[item] / 2;
        cityGold[c] = (short) Math.min(9999, cityGold[c] + price);
        generalWeapon[g] = 0;
        result(g, generalNames[g] + "卖掉" + itemNames[item] + ",得金子" + price + "。");
    }

    /** Command 20: the governor's wits against the general's: his loyalty falls by 10-20. A lord is not moved. */
    private void sowDiscord(short g) {
        short own = cityGovernors[currentCity];
        // Example: a governor's intellect of 70 against 60 gives 60%.
        int chance = generalLoyalty[g] > 99 ? 0 : 50 + generalIntellect[own] - generalIntellect[g];
        if (random.nextInt(100) < chance) {
            generalLoyalty[g] = (byte) Math.max(0, generalLoyalty[g] - 10 - random.nextInt(11));
            result(g, generalNames[g] + "的忠诚度下降到" + generalLoyalty[g] + "。");
        } else {
            result(g, "离间" + generalNames[g] + "失败了。");
        }
    }

    /** Command 21: the general comes over if the lord's charm beats his loyalty; a lord never does. */
    private void lure(short g) {
        // Example: charm 80 against loyalty 50 gives 30%. Room in the current city was checked
        // when the command began.
        int chance = generalLoyalty[g] > 99 ? 0 : generalCharm[factionLords[playerFaction]] - generalLoyalty[g];
        if (random.nextInt(100) < chance) {
            removeGeneral(selectedCity, g);
            generalLoyalty[g] = 60;
            addGeneral(currentCity, g);
            result(g, generalNames[g] + "投奔了我军!");
        } else {
            result(g, generalNames[g] + "拒绝了招揽。");
        }
    }

    private static short raise(int value, int gain, int cap) {
        return (short) Math.min(cap, value + gain);
    }

    /** The command is done: its result on screen 10 with g's face; the key that closes it spends a token. */
    private void result(short g, String text) {
        resultFace = generalFaces[g];
        commandMessage = text;
        showScreen(10);
    }

    /** The command cannot be done: its reason on screen 10; closing it returns to the menu without a token. */
    private void refuse(String text) {
        // REFUSED makes dismissMessage call the command off instead of spending a token.
        commandStep = REFUSED;
        result(cityGovernors[currentCity], text);
    }

    /** The command is called off before it did anything: back to the city's menu, no token spent. */
    private void cancelCommand() {
        currentCommand = 0;
        commandStep = 0;
        showScreen(6);
    }

    // ---- War: battle map, army clash, duel ----
    //
    // Sides: the "unit" arrays are always the player's generals, the "enemy" arrays the other side,
    // whichever side attacks. A unit state is 0 on the field, 1 killed, 2 captured, 3 gone (retreated,
    // fled or changed sides); above 3 the unit is on the field but trapped (4: for its side's next
    // phase, 5: one phase more). Troop types: 1 cavalry, 2 infantry, 3 archers.

    public byte actionPhase;
    public short armyFood;
    public short armyGold;
    public short attackerGeneral;
    public byte battleDay;
    public byte bonusX;
    public byte bonusY;
    public byte cityCount;
    public short defenderGeneral;
    public byte dialogTimer;
    public byte duelDone;
    public byte duelOutcome;
    public byte enemyCount;
    public short enemyFood;
    public short[] enemyGenerals;
    public short enemyGold;
    public byte enemyMovePoints;
    public byte enemyState;
    public byte[] enemyStates;
    public byte[] enemyX;
    public byte[] enemyY;
    public byte eventType;
    public boolean[][] fieldUnitAlive = new boolean[2][FIELD_UNITS];
    public byte[][] fieldUnitFrame = new byte[2][FIELD_UNITS];
    public boolean[][] fieldUnitHit = new boolean[2][FIELD_UNITS];
    public byte[][] fieldUnitPose = new byte[2][FIELD_UNITS];
    public byte[][] fieldUnitX = new byte[2][FIELD_UNITS];
    public byte[][] fieldUnitY = new byte[2][FIELD_UNITS];
    public byte[][] fieldWallMap = new byte[7][16];
    public short[] enemyRowTroops = new short[4];
    public short[] ownRowTroops = new short[4];
    public byte gridHeight;
    public byte gridWidth;
    public byte heroCount;
    public boolean isPlayerTurn;
    public byte leaderFirst;
    public byte leaderLast;
    public short lossValue;
    public byte mapHeight;
    public byte mapWidth;
    public byte movePoints;
    public byte[] pendingAction = new byte[232];
    public byte enemyFormationCode;
    public byte ownFormationCode;
    public byte rateX;
    public byte rateY;
    public byte[] retreatCities;
    public short retreatCityCount;
    public byte sceneType;
    public byte[] rowOrders = new byte[4];
    public byte orderRow;
    public String statusMessage;
    public byte tacticCooldown;
    public byte tacticPoints;
    /** Map tactics 0-11: {move points, effect, power, terrain the target must stand on or -1}. */
    public byte[][] tacticTable = {
        {3, DAMAGE, 1, -1}, {3, TRAP, 1, -1}, {4, FOOD, 1, -1}, {4, DAMAGE, 2, HILLS},
        {5, TRAP, 2, -1}, {4, GOLD, 1, -1}, {5, DAMAGE, 3, FOREST}, {6, FOOD, 2, -1},
        {6, DAMAGE, 3, RIVER}, {7, TRAP, 3, -1}, {8, DAMAGE, 4, -1},
        // 11 is the ambush, which the canvas lays on a bare forest cell itself
        {6, TRAP, 0, FOREST}
    };
    public byte[][] terrain;
    public byte turnCount;
    public byte unitCount;
    public short[] unitGenerals;
    public byte[] unitStates;
    public byte[] unitX;
    public byte[] unitY;

    // Terrain kinds, the low nibble of a map cell (drawTiles draws 1, 3 and 4 as villages, 2 as the
    // castle, whose units are hidden); the high bits mark the player's units, the enemy's and an ambush.
    private static final byte PLAIN = 0, SHOP_VILLAGE = 1, CASTLE = 2, MARKET_VILLAGE = 3, HEAL_VILLAGE = 4,
            FOREST = 5, HILLS = 6, WOODS = 7, RIVER = 13, MOUNTAIN = 14, EDGE = 15;
    /**
     * OWN and FOE mark a unit's cell and are cleared when it leaves. AMBUSH marks a laid ambush
     * until an enemy steps on it. FOE_NEAR appears only in terrainFlags' result.
     */
    private static final int OWN = 0x40, FOE = 0x80, AMBUSH = 0x20, FOE_NEAR = 0x10;
    private static final byte MAP_W = 32, MAP_H = 19;
    /**
     * 127 means impassable; placing and the route search take only costs below it.
     */
    private static final int BLOCKED = 127;
    /** Move cost of each terrain kind for cavalry, infantry and archers. */
    private static final byte[][] MOVE_COSTS = {
        {1, 1, 1}, {1, 1, 1}, {2, 1, 1}, {1, 1, 1}, {1, 1, 1}, {3, 2, 2}, {3, 2, 3}, {3, 2, 2},
        {3, 2, 2}, {3, 2, 2}, {3, 2, 2}, {3, 2, 2}, {3, 2, 2}, {4, 3, 3},
        {BLOCKED, BLOCKED, BLOCKED}, {BLOCKED, BLOCKED, BLOCKED}
    };
    /**
     * The effect kinds in column 1 of tacticTable.
     */
    private static final byte DAMAGE = 0, TRAP = 1, FOOD = 2, GOLD = 3;
    /**
     * Measured as Manhattan distance.
     */
    private static final int TACTIC_RANGE = 4;
    private static final byte AMBUSH_TACTIC = 11;
    /** Days a war lasts at most; the canvas shows the text of day 30 beyond it. */
    private static final int LAST_DAY = 30;

    // War phases of warTick
    private static final byte W_NONE = 0, W_DEPLOY = 1, W_PLAYER = 2, W_ENEMY = 3, W_MSG = 4, W_CLASH = 5,
            W_DUEL = 6, W_SHOP = 7, W_RETREAT = 8, W_END = 9, W_FIGHT = 10, W_LOSE = 11;
    /** Ticks between two enemy actions on the map and between two steps of the clash. */
    private static final int AI_DELAY = 3, CLASH_DELAY = 4;

    private byte warPhase;
    private byte msgNext;
    private byte fightReturn;
    private byte pendingMessage;
    private boolean playerAttacks;
    private byte warCity;
    private byte warAttackerCity;
    private byte attackerFaction;
    private byte defenderFaction;
    private short playerCommander;
    private short enemyCommander;
    private byte lastRetreatCity;
    private int fightUnit;
    private int fightEnemy;
    private int aiIndex;
    private int aiMoves;
    private boolean aiTried;
    private int aiTimer;
    private byte lastTactic;
    private short lastTarget;
    private byte villageShop;
    private byte duelFate;
    private byte duelEscape;

    // The clash: side 0 is the player's general (left), side 1 the enemy's (right). Unit 0 of a side
    // is its general, the others are troops of rows 1-3.
    private static final int FIELD_UNITS = 10, FIELD_W = 16, FIELD_H = 7;
    /** Share of the soldiers per row (1-3) in each formation. */
    private static final byte[][] ROW_SHARE = {{34, 33, 33}, {25, 50, 25}, {40, 20, 40}, {34, 33, 33}};
    /** Cells a row stands forward in each formation. */
    private static final byte[][] ROW_FRONT = {{0, 0, 0}, {0, 1, 0}, {1, 0, 1}, {0, 0, 0}};
    private static final byte[][] ROW_LINES = {{3}, {0, 1}, {2, 3, 4}, {5, 6}};
    /**
     * Percent modifiers indexed by formation 0-3.
     */
    private static final byte[] ATTACK_MOD = {100, 120, 110, 90}, DEFENSE_MOD = {100, 90, 100, 120};
    /**
     * Tactic points each clash tactic 0-5 costs.
     */
    private static final byte[] TACTIC_POINTS = {1, 3, 2, 2, 2, 4};
    // Clash orders (GameText.orderNames) and events (GameText.eventMessages)
    private static final byte HOLD = 0, ADVANCE = 1, CHARGE = 2, FALL_BACK = 3;
    private static final byte EV_FOE_ROUTED = 1, EV_OWN_ROUTED = 2, EV_DUEL = 3, EV_TIME_UP = 4,
            EV_OWN_HIT = 5, EV_FOE_HIT = 6;
    private final short[][] fieldSoldiers = new short[2][FIELD_UNITS];
    private final byte[][] fieldRow = new byte[2][FIELD_UNITS];
    private final short[] clashGeneral = new short[2];
    private final byte[] clashFormation = new byte[2];
    private final short[] clashPower = new short[2];
    private final int[] clashKills = new int[2];
    private final int[] boostSteps = new int[2];
    private final int[] confuseSteps = new int[2];
    private final byte[] enemyOrders = new byte[4];
    private int clashTimer;
    private int clashSteps;
    private int enemyTacticPoints;
    private int enemyTacticTimer;

    /**
     * The one entry of a war on the battle map: an AI force attacks a player's city (from the AI's turn)
     * or the player attacks with command 3; a battle between two AI forces is settled by resolveBattle.
     * Called on the game thread; it opens the battle map for the player's deployment, and at its end
     * the month goes on where it was (continueAfterWar).
     * attackerCity: the city the army marches from; defenderCity: the attacked city, whose map is
     * fought on and whose generals, gold and food defend it. attackers/count: the marching generals,
     * taken out of attackerCity here; commander: their leader. gold/food: what the army carries,
     * taken out of attackerCity's stores here. playerAttacks: true for the player's command 3, false
     * when an AI force attacks a player city.
     */
    public void startWar(byte attackerCity, byte defenderCity, short[] attackers, byte count, short commander,
            short gold, short food, boolean playerAttacks) {
        // phase WAR stops the month and AI steps in runTurn until the war ends.
        phase = WAR;
        this.playerAttacks = playerAttacks;
        lastRetreatCity = 0;
        warAttackerCity = attackerCity;
        warCity = defenderCity;
        attackerFaction = cityFactions[attackerCity];
        defenderFaction = cityFactions[defenderCity];
        // The carried stores leave the attacking city here; warEnded places them by the outcome.
        cityGold[attackerCity] -= gold;
        cityFood[attackerCity] -= food;
        for (int i = 0; i < count; i++) {
            // The marching generals leave the city, and removeGeneral clears its lord if none
            // stay.
            removeGeneral(attackerCity, attackers[i]);
        }
        // the city's generals defend it, not the captives it holds
        short[] defenders = new short[10];
        byte defenderCount = 0;
        for (int i = 0; i < cityGeneralCounts[defenderCity]; i++) {
            if (!generalCaptured[cityGenerals[defenderCity][i]]) {
                defenders[defenderCount++] = cityGenerals[defenderCity][i];
            }
        }
        // The governor leads the defence. It is 0 when nobody defends, and the war then ends
        // below.
        short defenderLeader = cityGovernors[defenderCity] != 0 ? cityGovernors[defenderCity] : defenders[0];

        mapWidth = MAP_W;
        mapHeight = MAP_H;
        buildMap(defenderCity);
        unitGenerals = new short[20];
        unitX = new byte[20];
        unitY = new byte[20];
        unitStates = new byte[20];
        unitCount = 0;
        enemyGenerals = new short[20];
        enemyX = new byte[20];
        enemyY = new byte[20];
        enemyStates = new byte[20];
        enemyCount = 0;
        // the attackers come in from the west, the defenders hold the castle
        placeArmy(playerAttacks, attackers, count, 3, 9);
        // placeArmy's first argument picks the arrays: the player's side always gets unitX/unitY.
        placeArmy(!playerAttacks, defenders, defenderCount, 25, 8);
        // The player's side always uses armyGold/armyFood, whichever side attacks.
        if (playerAttacks) {
            playerCommander = commander;
            enemyCommander = defenderLeader;
            armyGold = gold;
            armyFood = food;
            enemyGold = cityGold[defenderCity];
            enemyFood = cityFood[defenderCity];
        } else {
            playerCommander = defenderLeader;
            enemyCommander = commander;
            armyGold = cityGold[defenderCity];
            armyFood = cityFood[defenderCity];
            enemyGold = gold;
            enemyFood = food;
        }
        if (defenderCount == 0) {
            // nobody defends the city: it falls at once
            warEnded(true);
            return;
        }
        // The enemy lord's surname for the deployment status.
        setLeaderName(sideLord(false));
        buildRetreatList();
        battleDay = 1;
        isPlayerTurn = true;
        // The player's move points are shown during deployment.
        movePoints = sidePoints(true);
        enemyMovePoints = 0;
        pendingMessage = 0;
        nextState = 0;
        warPhase = W_DEPLOY;
        canvas.clearWarFlags();
        showScreen(20);
        canvas.centerViewOnFirstUnit();
        canvas.selectInitialPosition();
    }

    /** One tick of the running war: polls the canvas mailboxes and drives the phase that runs. */
    private void warTick() {
        switch (warPhase) {
            case W_DEPLOY:
                // The canvas writes nextState 1 when deployment is done, and the attacker moves
                // first.
                if (nextState == 1) {
                    nextState = 0;
                    startSidePhase(playerAttacks);
                }
                break;
            case W_PLAYER:
                playerTick();
                break;
            case W_ENEMY:
                if (++aiTimer >= AI_DELAY) {
                    aiTimer = 0;
                    enemyStep();
                }
                break;
            case W_MSG:
                // The canvas clears messageCode when the player closes the message.
                if (canvas.messageCode == 0) {
                    nextState = 0;
                    continueWith(msgNext);
                }
                break;
            case W_CLASH:
                clashTick();
                break;
            case W_DUEL:
                // Read as duelDone == 1 || (duelOutcome == 1 && nextState == 1).
                if (duelDone == 1 || duelOutcome == 1 && nextState == 1) {
                    finishDuel();
                }
                break;
            case W_SHOP:
                if (nextState != 0) {
                    // weapon shop: bought / left / gold short / not able; market: traded / left
                    byte code = villageShop != 0 ? new byte[] {0, 11, 10, 12, 13}[nextState] : new byte[] {0, 14, 10}[nextState];
                    nextState = 0;
                    showScreen(20);
                    canvas.resetWarState();
                    showMessage(code, W_PLAYER);
                }
                break;
            case W_RETREAT:
                // The retreat ends when the last player unit has left the field, and the player's
                // side then loses.
                if (activeUnits(true) == 0) {
                    canvas.retreatMenu = false;
                    canvas.forcedRetreat = false;
                    warEnded(!playerAttacks);
                }
                break;
            case W_END:
                // the player acknowledged the enemy's flight (messages 5 and 6)
                if (nextState == 4) {
                    nextState = 0;
                    warEnded(playerAttacks);
                }
                break;
        }
    }

    private void playerTick() {
        // The canvas's requests come first: 1 ends the phase, 2 attacks, 5 and 6 open a village.
        if (nextState == 1) {
            // 待机: the player ends the phase
            nextState = 0;
            endSidePhase(true);
        } else if (nextState == 2) {
            nextState = 0;
            beginFight(indexOf(true, attackerGeneral), indexOf(false, defenderGeneral), W_PLAYER);
        } else if (nextState == 5 || nextState == 6) {
            openVillage(nextState == 5);
            nextState = 0;
        } else if (playerAttacks && holdsCastle(true)) {
            canvas.messageCode = 5;
            warPhase = W_END;
        } else {
            checkWarEnd();
        }
    }

    private void showMessage(int code, byte next) {
        canvas.messageCode = (byte) code;
        msgNext = next;
        warPhase = W_MSG;
    }

    private void continueWith(byte phase) {
        // W_FIGHT starts the fight an enemy unit announced; W_LOSE ends the war lost.
        if (phase == W_FIGHT) {
            beginFight(fightUnit, fightEnemy, W_ENEMY);
        } else if (phase == W_LOSE) {
            warEnded(!playerAttacks);
        } else {
            warPhase = phase;
        }
    }

    // ---- The map ----

    /** Lays out the map of a city: the same city always gives the same map. */
    private void buildMap(byte city) {
        // Seeded by the city, so the layout is the same in every war there.
        Random dice = new Random(city * 7919L);
        terrain = new byte[MAP_H][MAP_W];
        for (int y = 0; y < MAP_H; y++) {
            for (int x = 0; x < MAP_W; x++) {
                // The last column and the last row are the map's impassable edge.
                terrain[y][x] = x == MAP_W - 1 || y == MAP_H - 1 ? EDGE : PLAIN;
            }
        }
        byte[] kinds = {FOREST, HILLS, WOODS, MOUNTAIN};
        for (int i = 0; i < 16; i++) {
            // Patch centres stay off the edge. Patches are diamonds of radius 1-2, cycling through
            // forest, hills, woods and mountain.
            int cx = 1 + dice.nextInt(MAP_W - 3);
            int cy = 1 + dice.nextInt(MAP_H - 3);
            int r = 1 + dice.nextInt(2);
            for (int y = cy - r; y <= cy + r; y++) {
                for (int x = cx - r; x <= cx + r; x++) {
                    if (y >= 0 && x >= 0 && y < MAP_H - 1 && x < MAP_W - 1 && Math.abs(x - cx) + Math.abs(y - cy) <= r) {
                        terrain[y][x] = kinds[i % 4];
                    }
                }
            }
        }
        // a river winds from north to south between the two armies
        int rx = 13 + dice.nextInt(4);
        for (int y = 0; y < MAP_H - 1; y++) {
            terrain[y][rx] = RIVER;
            rx = Math.max(10, Math.min(20, rx + dice.nextInt(3) - 1));
        }
        // The castle (x 25-26, y 8-9) is laid after the patches and the river, so it is always
        // there.
        for (int y = 8; y < 10; y++) {
            for (int x = 25; x < 27; x++) {
                terrain[y][x] = CASTLE;
            }
        }
        byte[] villages = {HEAL_VILLAGE, SHOP_VILLAGE, MARKET_VILLAGE};
        for (int i = 0; i < villages.length; i++) {
            // Villages stand in columns 6-9, 13-16 and 20-23 and rows 2-15, so the four cells
            // around each stay on the map.
            int x = 6 + i * 7 + dice.nextInt(4);
            int y = 2 + dice.nextInt(MAP_H - 5);
            terrain[y][x] = villages[i];
            // no mountain closes the way into a village from its four sides
            for (int d = -1; d <= 1; d += 2) {
                terrain[y + d][x] = terrain[y + d][x] == MOUNTAIN ? PLAIN : terrain[y + d][x];
                terrain[y][x + d] = terrain[y][x + d] == MOUNTAIN ? PLAIN : terrain[y][x + d];
            }
        }
    }

    /** Puts an army on free, passable cells around (ax, ay), nearest first. */
    private void placeArmy(boolean player, short[] generals, int count, int ax, int ay) {
        int placed = 0;
        // Cells are taken ring by ring (square rings of radius r around the anchor), each ring top
        // to bottom and left to right. Only cells infantry can enter, with no unit and no village,
        // are used.
        for (int r = 0; placed < count && r < MAP_W; r++) {
            for (int y = ay - r; y <= ay + r && placed < count; y++) {
                for (int x = ax - r; x <= ax + r && placed < count; x++) {
                    if (y >= 0 && x >= 0 && y < MAP_H - 1 && x < MAP_W - 1 && Math.max(Math.abs(x - ax), Math.abs(y - ay)) == r
                            && unitSide(terrain[y][x]) == 0 && moveCost(terrain[y][x], (byte) 2) < BLOCKED
                            && !isVillage(terrain[y][x])) {
                        addUnit(player, generals[placed++], x, y);
                    }
                }
            }
        }
    }

    private static boolean isVillage(byte cell) {
        int kind = cell & 0xF;
        return kind == SHOP_VILLAGE || kind == MARKET_VILLAGE || kind == HEAL_VILLAGE;
    }

    private void addUnit(boolean player, short general, int x, int y) {
        // Appends to the side's arrays, which have room for 20 units.
        byte i = player ? unitCount++ : enemyCount++;
        generals(player)[i] = general;
        xs(player)[i] = (byte) x;
        ys(player)[i] = (byte) y;
        states(player)[i] = 0;
        // The cell is marked so that unitSide and the route search see the unit.
        terrain[y][x] |= player ? OWN : FOE;
    }

    private short[] generals(boolean player) {
        return player ? unitGenerals : enemyGenerals;
    }

    private byte[] xs(boolean player) {
        return player ? unitX : enemyX;
    }

    private byte[] ys(boolean player) {
        return player ? unitY : enemyY;
    }

    private byte[] states(boolean player) {
        return player ? unitStates : enemyStates;
    }

    private int count(boolean player) {
        return player ? unitCount : enemyCount;
    }

    private boolean onField(boolean player, int i) {
        byte state = states(player)[i];
        return state == 0 || state > 3;
    }

    private int activeUnits(boolean player) {
        int n = 0;
        for (int i = 0; i < count(player); i++) {
            if (onField(player, i)) {
                n++;
            }
        }
        return n;
    }

    private int indexOf(boolean player, short general) {
        for (int i = 0; i < count(player); i++) {
            if (generals(player)[i] == general && onField(player, i)) {
                return i;
            }
        }
        return -1;
    }

    /** Takes a unit off the field: 1 killed, 2 captured, 3 gone. */
    private void leaveField(boolean player, int i, int state) {
        states(player)[i] = (byte) state;
        // The cell's mark goes; the unit's last position stays recorded.
        terrain[ys(player)[i]][xs(player)[i]] &= ~(player ? OWN : FOE);
    }

    /** A general changes sides on his cell (persuaded or surrendered). */
    private void changeSides(boolean player, int i) {
        leaveField(player, i, 3);
        // The general keeps his soldiers and fights on for the other side on the same cell, with
        // loyalty 60.
        generalLoyalty[generals(player)[i]] = 60;
        addUnit(!player, generals(player)[i], xs(player)[i], ys(player)[i]);
    }

    private static int distance(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    /** The unit of one side nearest to a cell, or -1. */
    private int nearestUnit(boolean player, int x, int y) {
        int best = -1;
        for (int i = 0; i < count(player); i++) {
            // Manhattan distance; a tie keeps the lower index.
            if (onField(player, i) && (best < 0
                    || distance(x, y, xs(player)[i], ys(player)[i]) < distance(x, y, xs(player)[best], ys(player)[best]))) {
                best = i;
            }
        }
        return best;
    }

    private boolean holdsCastle(boolean player) {
        for (int i = 0; i < count(player); i++) {
            byte cell = terrain[ys(player)[i]][xs(player)[i]];
            // Only a unit of this side on a castle cell counts.
            if (onField(player, i) && (cell & 0xF) == CASTLE && (cell & (player ? OWN : FOE)) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The enemy army as the deployment status names it: the surname of its lord (the longest entry
     * of GameText.surnames his name begins with, 0 when none) before GameText.armySuffixes[0].
     */
    private void setLeaderName(short lord) {
        String name = generalNames[lord];
        leaderFirst = 0;
        // Entry 0 is the fallback. The longest matching surname wins, so a surname is not cut to a
        // shorter one that is its prefix.
        for (int i = 1; i < GameText.surnames.length; i++) {
            if (name.startsWith(GameText.surnames[i])
                    && GameText.surnames[i].length() > GameText.surnames[leaderFirst].length()) {
                leaderFirst = (byte) i;
            }
        }
    }

    /** 机动力 of a side for one phase: 3 a general on the field, more with a good commander. */
    private byte sidePoints(boolean player) {
        // Example: 4 generals on the field and a commander with leadership 80 give 2 + 12 + 4 =
        // 18; capped at 99.
        int points = 2 + 3 * activeUnits(player) + generalLeadership[player ? playerCommander : enemyCommander] / 20;
        return (byte) Math.min(points, 99);
    }

    /** Food a side eats in a day: one a general and one per 50 soldiers. */
    private int dailyFood(boolean player) {
        int food = 0;
        for (int i = 0; i < count(player); i++) {
            if (onField(player, i)) {
                // Example: 300 soldiers eat 1 + 6 = 7 a day.
                food += 1 + generalSoldiers[generals(player)[i]] / 50;
            }
        }
        return food;
    }

    public int moveCost(byte cell, byte troopType) {
        // Only the low nibble is the terrain kind; troop types 1-3 pick the column.
        return MOVE_COSTS[cell & 0xF][troopType - 1];
    }

    public byte unitSide(byte cell) {
        if ((cell & OWN) != 0) {
            return 1;
        }
        return (byte) ((cell & FOE) != 0 ? 2 : 0);
    }

    /** The terrain kind of a cell, with 0x10 when an enemy unit stands next to it. */
    public int terrainFlags(byte x, byte y) {
        int flags = terrain[y][x] & 0xF;
        int[] dx = {0, 0, -1, 1};
        int[] dy = {-1, 1, 0, 0};
        for (int d = 0; d < 4; d++) {
            int nx = x + dx[d];
            int ny = y + dy[d];
            // Only the four orthogonal neighbours count.
            if (nx >= 0 && ny >= 0 && nx < MAP_W && ny < MAP_H && (terrain[ny][nx] & FOE) != 0) {
                flags |= FOE_NEAR;
            }
        }
        return flags;
    }

    // ---- Phases and days ----

    /** Starts the phase of the player's side (true) or of the enemy (false). */
    private void startSidePhase(boolean player) {
        isPlayerTurn = player;
        canvas.resetWarState();
        if (player) {
            movePoints = sidePoints(true);
            warPhase = W_PLAYER;
        } else {
            // the player only looks on while the enemy moves
            canvas.selectingUnit = false;
            movePoints = 0;
            enemyMovePoints = sidePoints(false);
            aiIndex = 0;
            aiMoves = 0;
            aiTried = false;
            aiTimer = 0;
            warPhase = W_ENEMY;
        }
    }

    private void endSidePhase(boolean player) {
        byte[] states = states(player);
        for (int i = 0; i < count(player); i++) {
            if (states[i] > 3) {
                // A trap counts down at the end of its own side's phase: 6, 5, 4, then free (0).
                // TRAP power 3 (state 6) holds three phases, power 1 (state 4) one.
                states[i] = (byte) (states[i] == 4 ? 0 : states[i] - 1);
            }
        }
        // the attacker moves first, so a day ends with the defender's phase
        if (player == playerAttacks) {
            startSidePhase(!player);
        } else {
            endDay();
        }
    }

    private void endDay() {
        battleDay++;
        // Both sides eat when the day turns; a side that cannot pay has its food set to 0.
        int own = dailyFood(true);
        int foe = dailyFood(false);
        boolean ownStarves = armyFood < own;
        boolean foeStarves = enemyFood < foe;
        armyFood = (short) (ownStarves ? 0 : armyFood - own);
        enemyFood = (short) (foeStarves ? 0 : enemyFood - foe);
        // The player's hunger is checked first: when both sides starve, the player's army
        // retreats.
        if (ownStarves) {
            forceRetreat(7);
        } else if (foeStarves) {
            canvas.messageCode = 6;
            warPhase = W_END;
        } else if (battleDay > LAST_DAY) {
            if (playerAttacks) {
                forceRetreat(20);
            } else {
                canvas.messageCode = 5;
                warPhase = W_END;
            }
        } else {
            startSidePhase(playerAttacks);
        }
    }

    /** Ends the war when one side has nobody left on the field. */
    private boolean checkWarEnd() {
        // The enemy side is checked first, so a field empty on both sides counts as a win.
        if (activeUnits(false) == 0) {
            canvas.messageCode = 5;
            warPhase = W_END;
            return true;
        }
        if (activeUnits(true) == 0) {
            statusMessage = "我军战败!";
            showMessage(4, W_LOSE);
            return true;
        }
        return false;
    }

    /** The player's army has to leave: each general in turn picks a city (messageCode 7, 9, 20, 21). */
    private void forceRetreat(int code) {
        canvas.resetWarState();
        // retreatMenu and forcedRetreat make the canvas ask each general in turn for a city.
        canvas.retreatMenu = true;
        canvas.forcedRetreat = true;
        isPlayerTurn = true;
        canvas.messageCode = (byte) code;
        warPhase = W_RETREAT;
    }

    public void resetAction() {
        isPlayerTurn = false;
        movePoints = 0;
        enemyMovePoints = 0;
    }

    // ---- Retreat ----

    /** The cities the player's generals can retreat to: the city they marched from and own neighbours with room. */
    private void buildRetreatList() {
        retreatCities = new byte[37];
        retreatCityCount = 0;
        if (playerAttacks) {
            // The home city comes first. warEnded and finishDuel send a beaten or escaping player
            // general to retreatCities[0].
            retreatCities[retreatCityCount++] = warAttackerCity;
        }
        for (byte c = 1; c < 37; c++) {
            if (c != warAttackerCity && isRefuge(c, playerFaction)) {
                retreatCities[retreatCityCount++] = c;
            }
        }
    }

    /** Where an enemy general retreats to: the city he came from, or a neighbour of his side; 0 if none. */
    private byte enemyRetreatCity() {
        if (!playerAttacks) {
            // An attacking AI army goes back where it came from; a defending one goes to the first
            // neighbour of its force with room, by id.
            return warAttackerCity;
        }
        for (byte c = 1; c < 37; c++) {
            if (isRefuge(c, defenderFaction)) {
                return c;
            }
        }
        return 0;
    }

    /** A neighbour of the war city that force f holds and that has room for a general. */
    private boolean isRefuge(byte c, byte f) {
        return isAdjacent(warCity, c) && cityFactions[c] == f && cityGeneralCounts[c] < 10;
    }

    /** The lord of the player's side (true) or of the other side. */
    private short sideLord(boolean player) {
        return factionLords[player ? playerFaction : playerAttacks ? defenderFaction : attackerFaction];
    }

    /** Command 撤退: shows the retreat cities, or message 18 when there is none. */
    public void retreatHero(short general) {
        attackerGeneral = general;
        if (retreatCityCount == 0) {
            canvas.messageCode = 18;
            return;
        }
        canvas.forcedRetreat = false;
        canvas.retreatMenu = true;
    }

    /** The general attackerGeneral leaves the war for a city, or leaves service with city 0 (下野). */
    public void retreatGeneralTo(byte city) {
        int i = indexOf(true, attackerGeneral);
        // Loyalty 100 marks the ruler: leaving service (city 0) makes him taken instead.
        if (city == 0 && generalLoyalty[attackerGeneral] == 100) {
            // a ruler with nowhere to go is taken
            leaveField(true, i, 2);
        } else {
            leaveField(true, i, 3);
            if (city != 0) {
                join(attackerGeneral, city, sideLord(true));
                lastRetreatCity = city;
            } else {
                // A defending general still serves in the war city and leaves it before he serves
                // nobody there.
                leaveCity(attackerGeneral);
                release(attackerGeneral, warCity);
            }
        }
        // In a forced retreat the menu stays open while a general remains, and hasSelectedHero has
        // made him attackerGeneral.
        if (canvas.forcedRetreat && hasSelectedHero()) {
            return;
        }
        canvas.retreatMenu = false;
        canvas.forcedRetreat = false;
    }

    /** Picks the next general of a forced retreat as attackerGeneral; false when all are gone. */
    public boolean hasSelectedHero() {
        for (int i = 0; i < unitCount; i++) {
            if (onField(true, i)) {
                attackerGeneral = unitGenerals[i];
                return true;
            }
        }
        return false;
    }

    /** General g leaves the city where he serves (a marching general has left it already). */
    private void leaveCity(short g) {
        if (generalStatus[g] == 1) {
            removeGeneral(generalCity[g], g);
        }
    }

    /**
     * General g leaves his city and serves in city c, which falls to lord when it has none (an
     * emptied home city); in a full city he serves nobody.
     */
    private void join(short g, byte c, short lord) {
        leaveCity(g);
        // A full city cannot take him, so he serves nobody there.
        if (cityGeneralCounts[c] == 10) {
            release(g, c);
            return;
        }
        // An empty city, such as a home city the whole army left, falls to the lord.
        if (cityLords[c] == 0) {
            setOwner(c, lord);
        }
        addGeneral(c, g);
    }

    // ---- The end of the war ----

    /**
     * Ends the war: the loser's generals still on the field go back (or are taken when they have
     * nowhere to go), the dead leave the game, the winner's generals hold the war city with the
     * stores left and the loser's generals they took (the player keeps them as captives, another
     * force lets them go and a taken ruler dies); then the month goes on.
     */
    void warEnded(boolean attackerWon) {
        warPhase = W_NONE;
        // The player's side won when the player attacked and the attacker won, or when he defended
        // and the defender won.
        boolean winnerIsPlayer = attackerWon == playerAttacks;
        boolean loser = !winnerIsPlayer;
        // For the enemy the loser's city is its retreat city; for the player it is the first
        // retreat city. With none (0), the loser's generals on the field are taken.
        byte loserCity = winnerIsPlayer ? enemyRetreatCity() : retreatCityCount > 0 ? retreatCities[0] : 0;
        for (int i = 0; i < count(loser); i++) {
            if (onField(loser, i)) {
                if (loserCity != 0) {
                    leaveField(loser, i, 3);
                    join(generals(loser)[i], loserCity, sideLord(loser));
                } else {
                    leaveField(loser, i, 2);
                }
            }
        }
        // state 3: gone already (to a city, to nobody, or over to the other side, listed there too)
        byte city = warCity;
        for (int s = 0; s < 2; s++) {
            boolean player = s == 0;
            for (int i = 0; i < count(player); i++) {
                short g = generals(player)[i];
                // Every general not gone leaves the city he serves in, so the join calls below
                // place him anew. The killed leave the game.
                if (states(player)[i] != 3) {
                    leaveCity(g);
                }
                if (states(player)[i] == 1) {
                    generalStatus[g] = 0;
                    generalCaptured[g] = false;
                }
            }
        }
        // captives of a city that falls go free
        while (attackerWon && cityGeneralCounts[city] > 0) {
            short g = cityGenerals[city][0];
            removeGeneral(city, g);
            release(g, city);
        }
        // The war city goes to the winner's lord, also when the defender held it.
        short lord = sideLord(winnerIsPlayer);
        setOwner(city, lord);
        for (int i = 0; i < count(winnerIsPlayer); i++) {
            // Only generals still on the field, or taken by the loser, join the city; the killed
            // and the gone do not.
            if (onField(winnerIsPlayer, i) || states(winnerIsPlayer)[i] == 2) {
                // the winner's own generals that the loser had taken are free again
                generalCaptured[generals(winnerIsPlayer)[i]] = false;
                join(generals(winnerIsPlayer)[i], city, lord);
            }
        }
        for (int i = 0; i < count(loser); i++) {
            short g = generals(loser)[i];
            if (states(loser)[i] != 2) {
                continue;
            }
            if (winnerIsPlayer) {
                // The player keeps taken generals as captives in the city.
                generalCaptured[g] = true;
                join(g, city, lord);
            } else if (g == factionLords[playerFaction]) {
                generalStatus[g] = 0;
            } else {
                release(g, city);
            }
        }
        pickGovernor(city);
        short winGold = winnerIsPlayer ? armyGold : enemyGold;
        short winFood = winnerIsPlayer ? armyFood : enemyFood;
        short loseGold = winnerIsPlayer ? enemyGold : armyGold;
        short loseFood = winnerIsPlayer ? enemyFood : armyFood;
        if (attackerWon) {
            // the defender's stores fall to the attacker
            cityGold[city] = (short) Math.min(9999, winGold + loseGold);
            cityFood[city] = (short) Math.min(9999, winFood + loseFood);
        } else {
            cityGold[city] = winGold;
            cityFood[city] = winFood;
            // The attacker's stores go home: to the city the player last retreated to when one
            // did, else to the city the army came from.
            byte home = playerAttacks && lastRetreatCity != 0 ? lastRetreatCity : warAttackerCity;
            cityGold[home] = (short) Math.min(9999, cityGold[home] + loseGold);
            cityFood[home] = (short) Math.min(9999, cityFood[home] + loseFood);
        }
        countCities();
        continueAfterWar(attackerWon);
    }

    /**
     * The month goes on where the war broke in: an AI attack goes on with the AI's turn (event 4 or
     * 5, then the player's fall or the end of the game is checked); the player's command 3 is over,
     * after the attacked force fell or got an heir for a lord it lost (finishCommand: the token is
     * spent, the end of the game checked, then the city menu or the next phase).
     */
    private void continueAfterWar(boolean attackerWon) {
        if (!playerAttacks) {
            endWar(attackerWon);
            return;
        }
        phase = ORDERS;
        // The attacked force may have lost its last city or its lord. Before the token is spent it
        // falls or gets an heir.
        if (defenderFaction != 0 && lordLost(defenderFaction)) {
            loseLord(defenderFaction);
        }
        finishCommand();
    }

    // ---- Fights: the clash or the duel between two generals ----

    /** A player unit and an enemy unit fight: the army clash, or a duel when a side has no soldiers. */
    private void beginFight(int unit, int enemy, byte returnPhase) {
        fightUnit = unit;
        fightEnemy = enemy;
        fightReturn = returnPhase;
        canvas.ownGeneral = unitGenerals[unit];
        canvas.targetGeneral = enemyGenerals[enemy];
        if (returnPhase == W_ENEMY) {
            // the enemy attacks: the battle is fought on the player's cell
            sceneType = (byte) (terrain[unitY[unit]][unitX[unit]] & 0xF);
        }
        // A side without soldiers cannot clash, so the generals duel.
        if (generalSoldiers[canvas.ownGeneral] == 0 || generalSoldiers[canvas.targetGeneral] == 0) {
            startDuel();
        } else {
            startClash();
        }
    }

    /** Back on the map after a fight: end the war, show what happened, or go on. */
    private void afterFight() {
        showScreen(20);
        canvas.resetWarState();
        if (fightReturn == W_ENEMY) {
            canvas.selectingUnit = false;
        }
        // An empty field ends the war before any pending message.
        if (checkWarEnd()) {
            return;
        }
        if (pendingMessage != 0) {
            // the death of the player's ruler (8) loses the war
            showMessage(pendingMessage, pendingMessage == 8 ? W_LOSE : fightReturn);
            pendingMessage = 0;
        } else {
            warPhase = fightReturn;
        }
    }

    // ---- The clash (screen 21) ----

    private void startClash() {
        clashGeneral[0] = canvas.ownGeneral;
        clashGeneral[1] = canvas.targetGeneral;
        for (int s = 0; s < 2; s++) {
            short g = clashGeneral[s];
            // Example: strength 90, leadership 80 and level 5 give 10 + 85 + 10 = 105.
            clashPower[s] = (short) (10 + (generalStrength[g] + generalLeadership[g]) / 2 + 2 * generalLevels[g]);
            clashKills[s] = 0;
            boostSteps[s] = 0;
            confuseSteps[s] = 0;
        }
        canvas.clashStage = 1;
        canvas.oxenPending = false;
        canvas.enemyOxenPending = false;
        canvas.scrollColumn = 0;
        actionPhase = 0;
        enemyState = 0;
        eventType = 0;
        lossValue = 0;
        orderRow = 0;
        // At the start the generals hold and their troops advance.
        rowOrders[0] = HOLD;
        enemyOrders[0] = HOLD;
        for (int r = 1; r < 4; r++) {
            rowOrders[r] = ADVANCE;
            enemyOrders[r] = ADVANCE;
        }
        // Tactic points are a tenth of intellect.
        tacticPoints = (byte) (generalIntellect[canvas.ownGeneral] / 10);
        enemyTacticPoints = generalIntellect[canvas.targetGeneral] / 10;
        tacticCooldown = 0;
        dialogTimer = 0;
        enemyTacticTimer = 0;
        // The clash lasts 60 steps at most, then time is up.
        turnCount = 60;
        clashSteps = 0;
        clashTimer = 0;
        gridWidth = FIELD_W;
        gridHeight = FIELD_H;
        heroCount = 0;
        cityCount = 0;
        nextState = 0;
        warPhase = W_CLASH;
        showScreen(21);
    }

    /**
     * The player chose a formation (0-3): the enemy picks its own and both armies take the field,
     * the soldiers split over the rows by formation. The high nibble of ownFormationCode/enemyFormationCode is the
     * formation of each side.
     */
    public void setFormations(byte formation) {
        clashFormation[0] = formation;
        // The enemy's formation is random.
        clashFormation[1] = (byte) random.nextInt(4);
        ownFormationCode = (byte) (clashFormation[0] << 4);
        enemyFormationCode = (byte) (clashFormation[1] << 4);
        // in a castle the attacked side stands behind a wall with a gate in the middle
        int wallSide = sceneType == CASTLE ? (fightReturn == W_PLAYER ? 1 : 0) : -1;
        for (int y = 0; y < FIELD_H; y++) {
            Arrays.fill(fieldWallMap[y], (byte) 0);
            if (wallSide >= 0) {
                // Row 3 is the gate (0x10), which fieldFree lets through. The other wall cells
                // carry 0x02 or 0x20 and block.
                fieldWallMap[y][wallSide == 0 ? 5 : 10] = (byte) (y == 3 ? 0x10 : y == 0 || y == 6 ? 0x02 : 0x20);
            }
        }
        for (int s = 0; s < 2; s++) {
            Arrays.fill(fieldUnitAlive[s], false);
            int n = 0;
            placeFieldUnit(s, n++, 0, 1, 3, 0);
            int soldiers = generalSoldiers[clashGeneral[s]];
            for (int r = 1; r < 4; r++) {
                // Example: 1000 soldiers in formation 1 give rows of 250, 500 and 250. A row gets
                // one sprite, plus one for each 300 soldiers, up to three, so the 500 row gets two
                // sprites of 250.
                int rowSoldiers = soldiers * ROW_SHARE[clashFormation[s]][r - 1] / 100;
                int sprites = rowSoldiers == 0 ? 0 : Math.min(3, 1 + rowSoldiers / 300);
                byte[] lines = ROW_LINES[r];
                for (int k = 0; k < sprites; k++) {
                    // The first sprite takes the remainder, so the sprites add up to the row's
                    // soldiers.
                    int each = rowSoldiers / sprites + (k == 0 ? rowSoldiers % sprites : 0);
                    // Sprites beyond the row's lines stand one cell further back.
                    placeFieldUnit(s, n++, r, 3 + ROW_FRONT[clashFormation[s]][r - 1] - k / lines.length,
                            lines[k % lines.length], each);
                }
            }
            if (s == 0) {
                // The field units of each side: at most 1 + 3 * 3 = 10, the size of the arrays.
                heroCount = (byte) n;
            } else {
                cityCount = (byte) n;
            }
        }
    }

    /** Places a clash unit; x counts from the side's own edge (side 1 stands mirrored on the right). */
    private void placeFieldUnit(int side, int j, int row, int x, int y, int soldiers) {
        // Example: x 1 on side 1 is column 14.
        fieldUnitX[side][j] = (byte) (side == 0 ? x : FIELD_W - 1 - x);
        fieldUnitY[side][j] = (byte) y;
        fieldRow[side][j] = (byte) row;
        fieldSoldiers[side][j] = (short) soldiers;
        fieldUnitAlive[side][j] = true;
        fieldUnitHit[side][j] = false;
        fieldUnitFrame[side][j] = 0;
        fieldUnitPose[side][j] = 1;
    }

    private int fieldUnits(int side) {
        return side == 0 ? heroCount : cityCount;
    }

    private int troops(int side) {
        int n = 0;
        // Starts at 1, so the general's own unit is not counted.
        for (int j = 1; j < fieldUnits(side); j++) {
            if (fieldUnitAlive[side][j]) {
                n += fieldSoldiers[side][j];
            }
        }
        return n;
    }

    /** The figures of the clash panel: row 0 is each general's health, rows 1-3 their soldiers. */
    public void refreshStats() {
        ownRowTroops[0] = generalHealth[clashGeneral[0]];
        enemyRowTroops[0] = generalHealth[clashGeneral[1]];
        for (int r = 1; r < 4; r++) {
            ownRowTroops[r] = rowSoldiers(0, r);
            enemyRowTroops[r] = rowSoldiers(1, r);
        }
    }

    private short rowSoldiers(int side, int row) {
        int n = 0;
        for (int j = 1; j < fieldUnits(side); j++) {
            if (fieldUnitAlive[side][j] && fieldRow[side][j] == row) {
                n += fieldSoldiers[side][j];
            }
        }
        return (short) n;
    }

    private void clashTick() {
        if (nextState == 1) {
            // 计策 1 (撤兵) succeeded: the armies part
            nextState = 0;
            endClash(false);
            return;
        }
        // nextState 2: the player closed the event on screen.
        if (nextState == 2) {
            nextState = 0;
            if (eventType != 0) {
                clashEventDone();
            }
            return;
        }
        if (tacticCooldown > 0) {
            tacticCooldown--;
        }
        // The player's fire charge lands when its timer runs out; the enemy's works the same way
        // below.
        if (dialogTimer > 0 && --dialogTimer == 0) {
            canvas.oxenPending = false;
            fireOxen(0);
        }
        if (enemyTacticTimer > 0 && --enemyTacticTimer == 0) {
            canvas.enemyOxenPending = false;
            fireOxen(1);
        }
        // A step runs only while the clash is on (enemyState and actionPhase 1, set by the canvas)
        // and no event waits, every CLASH_DELAY ticks.
        if (enemyState != 1 || eventType != 0 || actionPhase != 1 || ++clashTimer < CLASH_DELAY) {
            return;
        }
        clashTimer = 0;
        clashStep();
    }

    /** One step of the clash: every unit acts on the order of its row, then the end is checked. */
    private void clashStep() {
        // The enemy reconsiders its orders every fifth step, starting with the first.
        if (clashSteps++ % 5 == 0) {
            enemyClashOrders();
        }
        // The player's side acts first, and the first event stops the step.
        for (int s = 0; s < 2 && eventType == 0; s++) {
            if (confuseSteps[s] > 0) {
                // A confused side loses its whole action for the step.
                confuseSteps[s]--;
                continue;
            }
            if (boostSteps[s] > 0) {
                boostSteps[s]--;
            }
            for (int j = 0; j < fieldUnits(s) && eventType == 0; j++) {
                if (fieldUnitAlive[s][j]) {
                    fieldUnitFrame[s][j] = (byte) ((fieldUnitFrame[s][j] + 1) & 3);
                    actUnit(s, j);
                }
            }
        }
        if (eventType != 0) {
            return;
        }
        // The enemy's rout is checked first.
        if (troops(1) == 0) {
            eventType = EV_FOE_ROUTED;
        } else if (troops(0) == 0) {
            eventType = EV_OWN_ROUTED;
        } else if (--turnCount <= 0) {
            eventType = EV_TIME_UP;
        }
    }

    private void actUnit(int s, int j) {
        int o = 1 - s;
        int dir = s == 0 ? 1 : -1;
        byte order = s == 0 ? rowOrders[fieldRow[s][j]] : enemyOrders[fieldRow[s][j]];
        int x = fieldUnitX[s][j];
        int y = fieldUnitY[s][j];
        int t = -1;
        // The nearest living unit of the other side by Manhattan distance; a tie keeps the lower
        // index.
        for (int k = 0; k < fieldUnits(o); k++) {
            if (fieldUnitAlive[o][k] && (t < 0 || distance(x, y, fieldUnitX[o][k], fieldUnitY[o][k])
                    < distance(x, y, fieldUnitX[o][t], fieldUnitY[o][t]))) {
                t = k;
            }
        }
        // Next to an enemy, every order but falling back fights.
        if (t >= 0 && order != FALL_BACK && distance(x, y, fieldUnitX[o][t], fieldUnitY[o][t]) == 1) {
            fieldUnitPose[s][j] = 0;
            strike(s, j, t);
            return;
        }
        // Only troops (not the general) of a general with troop type 3 shoot, and only at troops
        // on their own line, 1-3 cells ahead.
        if (j > 0 && order != FALL_BACK && generalTroopTypes[clashGeneral[s]] == 3) {
            // archers shoot along their line, over walls, up to three cells
            for (int k = 0; k < fieldUnits(o); k++) {
                int dx = (fieldUnitX[o][k] - x) * dir;
                if (fieldUnitAlive[o][k] && k > 0 && fieldUnitY[o][k] == y && dx > 0 && dx <= 3) {
                    if (!canvas.arrowActive) {
                        canvas.startArrowShot((byte) x, (byte) y, fieldUnitX[o][k], (byte) y, s == 0);
                    }
                    fieldUnitPose[s][j] = 0;
                    strike(s, j, k);
                    return;
                }
            }
        }
        int nx = x;
        int ny = y;
        // Advance goes straight ahead. A charge closes on the nearest target, across first and
        // then along the line. Hold stays put.
        if (order == ADVANCE) {
            nx += dir;
        } else if (order == CHARGE && t >= 0) {
            if (fieldUnitX[o][t] != x) {
                nx += fieldUnitX[o][t] > x ? 1 : -1;
            } else {
                ny += fieldUnitY[o][t] > y ? 1 : -1;
            }
        } else if (order == FALL_BACK) {
            nx -= dir;
        }
        // A blocked move leaves the unit standing.
        if ((nx != x || ny != y) && fieldFree(nx, ny)) {
            fieldUnitX[s][j] = (byte) nx;
            fieldUnitY[s][j] = (byte) ny;
            fieldUnitPose[s][j] = (byte) (order == FALL_BACK ? 2 : 3);
        } else {
            fieldUnitPose[s][j] = 1;
        }
    }

    private boolean fieldFree(int x, int y) {
        if (x < 0 || y < 0 || x >= FIELD_W || y >= FIELD_H || (fieldWallMap[y][x] & 0x22) != 0) {
            return false;
        }
        for (int s = 0; s < 2; s++) {
            for (int j = 0; j < fieldUnits(s); j++) {
                if (fieldUnitAlive[s][j] && fieldUnitX[s][j] == x && fieldUnitY[s][j] == y) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Unit j of side s hits unit t of the other side. */
    private void strike(int s, int j, int t) {
        int o = 1 - s;
        // When the general is hit: by the other general it becomes a duel; by troops there is a
        // 30% chance he loses 3-8 health, never going below 0.
        if (t == 0) {
            if (j == 0) {
                eventType = EV_DUEL;
            } else if (random.nextInt(100) < 30) {
                // troops reach the general: he loses health
                short g = clashGeneral[o];
                lossValue = (short) Math.min(generalHealth[g], 3 + random.nextInt(6));
                generalHealth[g] -= lossValue;
                eventType = o == 0 ? EV_OWN_HIT : EV_FOE_HIT;
            }
            return;
        }
        int damage;
        if (j == 0) {
            // A general against troops does twice his strength plus 0-19.
            damage = 2 * generalStrength[clashGeneral[s]] + random.nextInt(20);
        } else {
            // Example: 300 soldiers with power 105 in formation 1 against power 100 in formation 0
            // do 5 + 300 * 105 * 120 / 40000 = 5 + 94, plus 0-9.
            damage = 5 + fieldSoldiers[s][j] * clashPower[s] * ATTACK_MOD[clashFormation[s]]
                    / (clashPower[o] * DEFENSE_MOD[clashFormation[o]] * 4) + random.nextInt(10);
        }
        if (boostSteps[s] > 0) {
            // A roused side does half again as much.
            damage = damage * 3 / 2;
        }
        clashKills[s] += hurt(o, t, damage);
    }

    /** Takes soldiers from a clash unit, which falls at 0; returns the soldiers lost. */
    private int hurt(int side, int j, int damage) {
        // Never more than the unit has.
        damage = Math.min(damage, fieldSoldiers[side][j]);
        fieldSoldiers[side][j] -= damage;
        fieldUnitHit[side][j] = true;
        if (fieldSoldiers[side][j] == 0) {
            fieldUnitAlive[side][j] = false;
        }
        return damage;
    }

    /** The enemy's orders: charge when near, fall back when beaten, hold behind a wall. */
    private void enemyClashOrders() {
        boolean near = false;
        for (int j = 1; j < cityCount; j++) {
            for (int k = 0; k < heroCount; k++) {
                if (fieldUnitAlive[1][j] && fieldUnitAlive[0][k]
                        && distance(fieldUnitX[1][j], fieldUnitY[1][j], fieldUnitX[0][k], fieldUnitY[0][k]) <= 4) {
                    near = true;
                }
            }
        }
        // The enemy falls back below 30% of the player's troops, charges when within four cells,
        // and otherwise advances.
        byte order = troops(1) * 10 < troops(0) * 3 ? FALL_BACK : near ? CHARGE : ADVANCE;
        // Defending a castle (the player attacks), it stays behind its wall instead of advancing.
        if (sceneType == CASTLE && fightReturn == W_PLAYER && order == ADVANCE) {
            order = HOLD;
        }
        enemyOrders[0] = pickAction(false);
        for (int r = 1; r < 4; r++) {
            enemyOrders[r] = order;
        }
        // With 4 points (the fire charge's cost) and no charge waiting, there is a 1-in-20 chance
        // each order round. The charge lands 40 ticks later.
        if (enemyTacticTimer == 0 && enemyTacticPoints >= TACTIC_POINTS[5] && random.nextInt(20) == 0) {
            enemyTacticPoints -= TACTIC_POINTS[5];
            enemyTacticTimer = 40;
            canvas.enemyOxenPending = true;
        }
    }

    /** The order the side's general (row 0) takes: fall back when hurt, charge when stronger. */
    public byte pickAction(boolean side) {
        // side true is the player's general (field side 0).
        int s = side ? 0 : 1;
        if (generalHealth[clashGeneral[s]] < 30) {
            return FALL_BACK;
        }
        return troops(s) >= troops(1 - s) ? CHARGE : HOLD;
    }

    /** The player acknowledged a clash event. */
    private void clashEventDone() {
        byte event = eventType;
        eventType = 0;
        lossValue = 0;
        if (event == EV_DUEL) {
            endClash(true);
        } else if (event == EV_OWN_HIT || event == EV_FOE_HIT) {
            int side = event == EV_OWN_HIT ? 0 : 1;
            // At 0 health the general is taken and the clash ends.
            if (generalHealth[clashGeneral[side]] == 0) {
                // the general is down and taken
                leaveField(side == 0, side == 0 ? fightUnit : fightEnemy, 2);
                endClash(false);
            } else {
                // the player's general takes the order the canvas picked for him (pendingAction)
                rowOrders[0] = pendingAction[clashGeneral[0]];
            }
        } else {
            // A rout or time up ends the clash.
            endClash(false);
        }
    }

    /** The clash is over: its losses and experience go to the two generals. */
    private void endClash(boolean toDuel) {
        for (int s = 0; s < 2; s++) {
            short g = clashGeneral[s];
            // Each general leads what is left of his troops, and a tenth of the soldiers his side
            // killed becomes experience.
            generalSoldiers[g] = (short) troops(s);
            generalExperience[g] += clashKills[s] / 10;
            refreshHero(g);
        }
        canvas.oxenPending = false;
        canvas.enemyOxenPending = false;
        dialogTimer = 0;
        enemyTacticTimer = 0;
        if (toDuel) {
            startDuel();
        } else {
            afterFight();
        }
    }

    public byte tacticPointCost(byte tactic) {
        return TACTIC_POINTS[tactic];
    }

    /**
     * The player's clash tactic: 0 volley on all enemy troops, 1 withdraw (the canvas then ends the
     * clash), 2 rouse the troops, 3 confuse the enemy, 4 rocks on the enemy near the general, 5 a
     * fire charge that strikes when dialogTimer runs out. The points are spent, success or not.
     */
    public boolean applyTactic(byte tactic) {
        // The points and a cooldown of 100 ticks are spent before the roll.
        tacticPoints -= TACTIC_POINTS[tactic];
        tacticCooldown = 100;
        // Example: intellect 80 against 60 gives 70%; the chance stays within 10-90%.
        int chance = Math.max(10, Math.min(90, 50 + generalIntellect[clashGeneral[0]] - generalIntellect[clashGeneral[1]]));
        if (random.nextInt(100) >= chance) {
            return false;
        }
        // Tactics 1 and 5 only need the roll here; the canvas carries them out.
        switch (tactic) {
            case 0:
                for (int j = 1; j < cityCount; j++) {
                    if (fieldUnitAlive[1][j]) {
                        // Each enemy troop loses 20 plus a tenth of its soldiers.
                        hurt(1, j, 20 + fieldSoldiers[1][j] / 10);
                    }
                }
                break;
            case 2:
                // Rousing lasts 25 steps, confusion 15.
                boostSteps[0] = 25;
                break;
            case 3:
                confuseSteps[1] = 15;
                break;
            case 4:
                // On the three lines around the player's general, each troop loses a quarter plus
                // 10.
                strikeLines(1, fieldUnitY[0][0], 4);
                break;
        }
        return true;
    }

    /** The fire charge of a side lands on the enemy lines around its general. */
    private void fireOxen(int side) {
        // On the three lines around the casting general's line, each troop loses half plus 10.
        strikeLines(1 - side, fieldUnitY[side][0], 2);
    }

    /** Takes a share (1/divisor) of the soldiers of side's troops on the three lines around y. */
    private void strikeLines(int side, int y, int divisor) {
        for (int j = 1; j < fieldUnits(side); j++) {
            if (fieldUnitAlive[side][j] && Math.abs(fieldUnitY[side][j] - y) <= 1) {
                hurt(side, j, 10 + fieldSoldiers[side][j] / divisor);
            }
        }
    }

    // ---- The duel (screen 22) ----

    private void startDuel() {
        short own = canvas.ownGeneral;
        short foe = canvas.targetGeneral;
        rateX = generalStrength[own];
        rateY = generalStrength[foe];
        // The weapon bonus is the item id divided by 4.
        bonusX = (byte) (generalWeapon[own] / 4);
        bonusY = (byte) (generalWeapon[foe] / 4);
        duelDone = 0;
        duelOutcome = 0;
        // -1: the fate is not rolled yet.
        duelFate = -1;
        duelEscape = 0;
        nextState = 0;
        warPhase = W_DUEL;
        showScreen(22);
    }

    /** Damage of a plain blow (action 0) of the general (health is 100 at most). */
    public byte calcAttack(short general, byte rate, byte bonus) {
        // Example: strength 90, bonus 3 and level 8 give 10 + 15 + 3 + 2 plus 0-5, so 30-35.
        return (byte) (10 + rate / 6 + bonus + generalLevels[general] / 4 + random.nextInt(6));
    }

    /** Damage of a heavy blow (action 1): less sure than a plain one. */
    public byte calcHeavyBlow(short general, byte rate, byte bonus) {
        // Example with the same general: 18 + 3 + 2 plus 0-15, so 23-38.
        return (byte) (rate / 5 + bonus + generalLevels[general] / 4 + random.nextInt(16));
    }

    /** The all-out blow (action 2): above 0 it hurts the other general, below 0 the general himself. */
    public byte calcAllOutBlow(short general, byte rate, byte bonus) {
        // Example: strength 90 hits with a 57% chance for 20 + 18 + 3 + 2 = 43 (bonus 3, level 8).
        // A miss costs the general himself 8-15.
        if (random.nextInt(100) < 35 + rate / 4) {
            return (byte) (20 + rate / 5 + bonus + generalLevels[general] / 4);
        }
        return (byte) -(8 + random.nextInt(8));
    }

    /** The enemy's duel action: 0-2 blows, 3 persuade, 4 flee, 5 surrender. */
    public byte pickAction(short self, short foe) {
        // Surrender needs health under 10 and loyalty under 60.
        if (generalHealth[self] < 10 && generalLoyalty[self] < 60 && generalLoyalty[self] != 100) {
            return 5;
        }
        // Flees a third of the time when under 15 health against a foe above 40.
        if (generalHealth[self] < 15 && generalHealth[foe] > 40 && random.nextInt(3) == 0) {
            return 4;
        }
        // Persuades a quarter of the time when the foe is under 20 health.
        if (generalHealth[foe] < 20 && random.nextInt(4) == 0) {
            return 3;
        }
        return (byte) random.nextInt(3);
    }

    /** General a tries to win general b over: never a ruler; loyal, healthy generals seldom. */
    public boolean tryPersuade(short a, short b) {
        if (generalLoyalty[b] == 100) {
            return false;
        }
        // Example: loyalty 60, charm 80 against 60 and health 40 give 20 + 5 + 15 = 40%.
        int chance = (100 - generalLoyalty[b]) / 2 + (generalCharm[a] - generalCharm[b]) / 4 + (100 - generalHealth[b]) / 4;
        return random.nextInt(100) < chance;
    }

    /** General a tries to get away from general b. */
    public boolean tryEscape(short a, short b) {
        // Example: strength 90 against 70 and health 50 give 40 + 10 + 10 = 60%.
        int chance = 40 + (generalStrength[a] - generalStrength[b]) / 2 + generalHealth[a] / 5;
        return random.nextInt(100) < chance;
    }

    /** The enemy general fell: he is killed (duelMessages 0) or taken (1). Asked once a paint. */
    public int resolveDuel() {
        // Rolled once a duel and kept, so every paint shows the same fate.
        if (duelFate < 0) {
            duelFate = (byte) random.nextInt(2);
        }
        return duelFate;
    }

    /** A general got away: true the enemy, false the player's. */
    public void endDuel(boolean enemyFled) {
        duelEscape = (byte) (enemyFled ? 1 : 2);
    }

    private void finishDuel() {
        short own = canvas.ownGeneral;
        short foe = canvas.targetGeneral;
        if (duelEscape != 0) {
            boolean player = duelEscape == 2;
            // A player general escapes to the first retreat city. With no city he stays on the
            // field.
            byte city = player ? (retreatCityCount > 0 ? retreatCities[0] : 0) : enemyRetreatCity();
            if (city != 0) {
                leaveField(player, player ? fightUnit : fightEnemy, 3);
                join(player ? own : foe, city, sideLord(player));
            }
            if (!player) {
                // Message 3 tells of the enemy's flight.
                pendingMessage = 3;
            }
        } else if (duelOutcome == 1) {
            // The enemy fell: the fate rolled for the paint decides killed or taken, and the
            // winner gains 100 experience.
            leaveField(false, fightEnemy, duelFate == 0 ? 1 : 2);
            generalExperience[own] += 100;
            refreshHero(own);
        } else if (duelOutcome == 2) {
            // The player's general is killed or taken by a coin toss; his ruler killed loses the
            // war (message 8).
            boolean killed = random.nextBoolean();
            leaveField(true, fightUnit, killed ? 1 : 2);
            if (killed && generalLoyalty[own] == 100) {
                pendingMessage = 8;
            }
        } else if (duelOutcome == 3) {
            // 3: the enemy comes over; 4: the player's general goes over.
            changeSides(false, fightEnemy);
        } else if (duelOutcome == 4) {
            changeSides(true, fightUnit);
        }
        duelDone = 0;
        duelOutcome = 0;
        nextState = 0;
        afterFight();
    }

    // ---- Villages ----

    /** randomRecover: the health a village healer gives back for 50 gold. */
    public byte randomRecover() {
        // 20-40 health.
        return (byte) (20 + random.nextInt(21));
    }

    /** Opens the village weapon shop (17) or market (16) for the general canvas.ownGeneral. */
    private void openVillage(boolean weaponShop) {
        villageShop = (byte) (weaponShop ? 1 : 0);
        selectedGeneral = canvas.ownGeneral;
        // The war city's shop level and famous-item mark are used.
        specialShopIndex = warCity;
        canvas.inVillage = true;
        warPhase = W_SHOP;
        showScreen(weaponShop ? 17 : 16);
    }

    // ---- Map tactics ----

    /** The number of map tactics a general knows (the canvas offers tactics 0 to this - 1). */
    public byte countKnownTactics(short general) {
        // Example: intellect 80 knows 11 tactics, intellect 0 knows 1; never more than 12.
        return (byte) Math.min(12, 1 + generalIntellect[general] / 8);
    }

    public byte tacticActionCost(byte tactic) {
        return tacticTable[tactic][0];
    }

    /**
     * Whether a unit may use a tactic on a unit of the other side: the target within four cells and
     * on the terrain the tactic needs. player: the caster is the player's unit.
     */
    public boolean canUseTactic(byte unit, byte enemy, byte tactic, boolean player) {
        int tx = xs(!player)[enemy];
        int ty = ys(!player)[enemy];
        int need = tacticTable[tactic][3];
        // The target cell's terrain kind is its low nibble.
        return distance(xs(player)[unit], ys(player)[unit], tx, ty) <= TACTIC_RANGE
                && (need < 0 || (terrain[ty][tx] & 0xF) == need);
    }

    /**
     * Rolls a tactic of caster on target: the chance grows with the caster's intellect over the
     * target's. Returns its strength (soldiers, trapped phases, food or gold), or 0 when it fails.
     */
    public int findTacticTarget(short caster, short target, byte tactic, byte[][] table) {
        // Kept for executeTactic and applyTacticEffect.
        lastTactic = tactic;
        lastTarget = target;
        // Example: intellect 80 against 60 gives 70%; the chance stays within 5-95%.
        int chance = Math.max(5, Math.min(95, 50 + generalIntellect[caster] - generalIntellect[target]));
        if (random.nextInt(100) >= chance) {
            return 0;
        }
        int power = table[tactic][2];
        switch (table[tactic][1]) {
            case DAMAGE:
                // Example: power 2 and intellect 80 give 2 * (90 + 0..80), so 180-340 soldiers.
                return power * (10 + generalIntellect[caster] + random.nextInt(generalIntellect[caster] + 1));
            case FOOD:
                return power * (50 + random.nextInt(51));
            case GOLD:
                return power * (30 + random.nextInt(31));
            default:
                // A trap returns its power, the phases it holds.
                return power;
        }
    }

    /** Tells what a tactic that worked did (statusMessage, shown by the canvas). */
    public void executeTactic(int amount, byte tactic) {
        String name = generalNames[lastTarget];
        switch (tacticTable[tactic][1]) {
            case DAMAGE:
                statusMessage = name + "损兵" + amount;
                break;
            case TRAP:
                statusMessage = name + "中计,无法动弹!";
                break;
            case FOOD:
                statusMessage = name + "军粮草损失" + amount;
                break;
            default:
                statusMessage = name + "军金子被劫" + amount;
        }
    }

    /**
     * Applies the last tactic that worked to target (unit enemyIdx of the side whose states are
     * given); unitIdx is the caster's unit. player: the caster is the player's.
     */
    public void applyTacticEffect(short target, byte[] states, byte enemyIdx, byte unitIdx, int amount, boolean player) {
        switch (tacticTable[lastTactic][1]) {
            case DAMAGE:
                generalSoldiers[target] = (short) Math.max(0, generalSoldiers[target] - amount);
                break;
            case TRAP:
                // 3 + power gives states 4-6, counted down by endSidePhase.
                states[enemyIdx] = (byte) (3 + amount);
                break;
            case FOOD:
                if (player) {
                    enemyFood = (short) Math.max(0, enemyFood - amount);
                } else {
                    armyFood = (short) Math.max(0, armyFood - amount);
                }
                break;
            case GOLD:
                // Gold moves from the target's side to the caster's, no more than the target's
                // side has.
                int taken = Math.min(amount, player ? enemyGold : armyGold);
                enemyGold += player ? -taken : taken;
                armyGold += player ? taken : -taken;
                break;
        }
    }

    /** Raises the general's level while his experience covers it (200 a level). */
    public void refreshHero(short general) {
        // Level L costs 200 * L experience. Example: level 3 with 700 reaches level 4 with 100
        // left. Level 99 is the cap.
        while (generalExperience[general] >= 200 * generalLevels[general] && generalLevels[general] < 99) {
            generalExperience[general] -= 200 * generalLevels[general];
            generalLevels[general]++;
        }
    }

    // ---- The enemy's phase on the map ----

    /** One action of the enemy: attack a neighbour, try a tactic, or step toward its goal. */
    private void enemyStep() {
        // Units that are trapped or off the field are passed over.
        while (aiIndex < enemyCount && enemyStates[aiIndex] != 0) {
            nextEnemy();
        }
        if (aiIndex >= enemyCount || enemyMovePoints <= 0) {
            endSidePhase(false);
            return;
        }
        int i = aiIndex;
        int p = nearestUnit(true, enemyX[i], enemyY[i]);
        int d = p < 0 ? BLOCKED : distance(enemyX[i], enemyY[i], unitX[p], unitY[p]);
        if (d == 1) {
            // Attacking a neighbour costs 2 points; with fewer, the unit's turn is over. The fight
            // starts after message 2.
            if (enemyMovePoints >= 2) {
                enemyMovePoints -= 2;
                fightUnit = p;
                fightEnemy = i;
                nextEnemy();
                showMessage(2, W_FIGHT);
            } else {
                nextEnemy();
            }
            return;
        }
        // One tactic attempt per unit per phase.
        if (!aiTried && p >= 0) {
            aiTried = true;
            if (enemyTactic(i, p)) {
                return;
            }
        }
        // the attacker goes for the castle or the nearest general; the defender waits for them
        int tx = p < 0 ? 25 : unitX[p];
        int ty = p < 0 ? 8 : unitY[p];
        // An attacking enemy goes for the castle (25, 8) when it is nearer than the player's
        // nearest unit. A defending enemy moves only against units within six cells.
        if (!playerAttacks && distance(enemyX[i], enemyY[i], 25, 8) < d) {
            tx = 25;
            ty = 8;
        } else if (playerAttacks && d > 6) {
            nextEnemy();
            return;
        }
        // Up to four steps per unit, one step per action.
        if (aiMoves < 4 && enemyStepToward(i, tx, ty)) {
            aiMoves++;
        } else {
            nextEnemy();
        }
    }

    private void nextEnemy() {
        aiIndex++;
        aiMoves = 0;
        aiTried = false;
    }

    /** The enemy unit i may try a tactic on the player's unit p; true when it spent its action. */
    private boolean enemyTactic(int i, int p) {
        short caster = enemyGenerals[i];
        // The ambush (11) is never chosen by the enemy.
        byte tactic = (byte) random.nextInt(Math.min(countKnownTactics(caster), AMBUSH_TACTIC));
        // Half the time the unit does not try. A tactic it cannot pay for or reach is not tried.
        if (random.nextInt(2) == 0 || tacticActionCost(tactic) > enemyMovePoints
                || !canUseTactic((byte) i, (byte) p, tactic, false)) {
            return false;
        }
        // The points are spent even when the roll fails, and true ends the unit's attempt.
        enemyMovePoints -= tacticActionCost(tactic);
        short target = unitGenerals[p];
        int amount = findTacticTarget(caster, target, tactic, tacticTable);
        if (amount > 0) {
            executeTactic(amount, tactic);
            short soldiers = generalSoldiers[target];
            applyTacticEffect(target, unitStates, (byte) p, (byte) i, amount, false);
            // The caster earns the soldiers the target lost as experience.
            generalExperience[caster] += soldiers - generalSoldiers[target];
            refreshHero(caster);
            showMessage(4, W_ENEMY);
        }
        return true;
    }

    /**
     * Moves enemy unit i one cell along the shortest way to (tx, ty) around units and impassable
     * ground, if it can pay for the step.
     */
    private boolean enemyStepToward(int i, int tx, int ty) {
        byte type = generalTroopTypes[enemyGenerals[i]];
        // steps from the goal to every free cell the unit may walk on (cells of the canvas' move range)
        int[][] steps = new int[MAP_H][MAP_W];
        for (int y = 0; y < MAP_H; y++) {
            // BLOCKED * BLOCKED marks a cell not reached.
            Arrays.fill(steps[y], BLOCKED * BLOCKED);
        }
        int[] queue = new int[MAP_W * MAP_H];
        int head = 0;
        int tail = 0;
        // Breadth-first from the goal, one step a cell whatever its cost. The goal counts even
        // when a unit stands on it.
        steps[ty][tx] = 0;
        queue[tail++] = ty * MAP_W + tx;
        int[] dx = {0, 0, -1, 1};
        int[] dy = {-1, 1, 0, 0};
        while (head < tail) {
            int x = queue[head] % MAP_W;
            int y = queue[head++] / MAP_W;
            for (int k = 0; k < 4; k++) {
                int nx = x + dx[k];
                int ny = y + dy[k];
                // Only inner cells (not the edge row or column) with no unit that this troop type
                // can enter.
                if (nx >= 0 && ny >= 0 && nx <= MAP_W - 2 && ny <= MAP_H - 2 && steps[ny][nx] > steps[y][x] + 1
                        && unitSide(terrain[ny][nx]) == 0 && moveCost(terrain[ny][nx], type) < BLOCKED) {
                    steps[ny][nx] = steps[y][x] + 1;
                    queue[tail++] = ny * MAP_W + nx;
                }
            }
        }
        int x = enemyX[i];
        int y = enemyY[i];
        int bestX = -1;
        int bestY = 0;
        // The unit steps to its neighbour nearest the goal. Its own cell holds a unit, so the
        // search never numbers it.
        for (int k = 0; k < 4; k++) {
            int nx = x + dx[k];
            int ny = y + dy[k];
            if (nx >= 0 && ny >= 0 && nx < MAP_W && ny < MAP_H && steps[ny][nx] < BLOCKED * BLOCKED
                    && (bestX < 0 || steps[ny][nx] < steps[bestY][bestX])) {
                bestX = nx;
                bestY = ny;
            }
        }
        // No step onto a goal with a unit on it, nor a step that costs more than the points left.
        if (bestX < 0 || (bestX == tx && bestY == ty && unitSide(terrain[ty][tx]) != 0)
                || moveCost(terrain[bestY][bestX], type) > enemyMovePoints) {
            return false;
        }
        enemyMovePoints -= moveCost(terrain[bestY][bestX], type);
        terrain[y][x] &= ~FOE;
        enemyX[i] = (byte) bestX;
        enemyY[i] = (byte) bestY;
        terrain[bestY][bestX] |= FOE;
        // The ambush costs 200-300 soldiers (no more than he has) and traps the unit for two of
        // its phases (state 5).
        if ((terrain[bestY][bestX] & AMBUSH) != 0) {
            // the player's ambush strikes and pins the unit down
            terrain[bestY][bestX] &= ~AMBUSH;
            short g = enemyGenerals[i];
            int loss = Math.min(generalSoldiers[g], 200 + random.nextInt(101));
            generalSoldiers[g] -= loss;
            enemyStates[i] = 5;
            statusMessage = generalNames[g] + "中了埋伏,损兵" + loss;
            nextEnemy();
            showMessage(4, W_ENEMY);
        } else if (!playerAttacks && (terrain[bestY][bestX] & 0xF) == CASTLE) {
            forceRetreat(retreatCityCount == 0 ? 9 : 21);
        }
        return true;
    }

    // ---- Saves, custom generals, account ----

    /** Record stores on the phone: save slot N is SAVE_STORE + N (slot 1), then the custom generals and the account. */
    private static final String SAVE_STORE = "save", GENERAL_STORE = "generals", ACCOUNT_STORE = "account";
    /** The smallest packed game: the online download takes a reply of 1024 bytes or more as a save. */
    private static final int MIN_SAVE = 1024;

    public short[] customAvatarIds = new short[3];
    /** The game the save/load list is about to restore (a slot's bytes, or the downloaded archive). */
    public byte[] loadData;

    /** While packing, the stream the fields are written to; while unpacking, the one they are read from. */
    private DataOutputStream packOut;
    private DataInputStream packIn;
    /** The custom ruler's generals, chosen on list 112; list 111 puts the lord first. */
    private short[] followers = new short[3];
    private byte followerCount;

    /**
     * Every field of a game in progress, in save order: written while packing, read back while
     * unpacking. A field added to the game is one more line here.
     */
    private void gameFields() throws IOException {
        // The order and types here are the byte layout of a save. Packing and unpacking run this
        // same method, so they always agree, but a change makes bytes of the other layout read
        // wrong.
        year = shortValue(year);
        month = byteValue(month);
        startYear = shortValue(startYear);
        startMonth = byteValue(startMonth);
        playerFaction = byteValue(playerFaction);
        activeFaction = byteValue(activeFaction);
        currentCity = byteValue(currentCity);
        commandTokens = byteValue(commandTokens);
        score = intValue(score);
        unification = byteValue(unification);
        factionCount = byteValue(factionCount);
        shorts(factionLords, 0, 9);
        bytes(factionFlags, 0, 9);
        bytes(factionCityCounts, 0, 9);
        bytes(rulerChoices, 0, 9);
        bytes(rulerRatings, 0, 9);
        bytes(allianceMonths, 0, 9);
        bytes(factionOrder, 0, 8);
        shorts(cityLords, 0, 37);
        shorts(cityGovernors, 0, 37);
        bytes(cityFactions, 0, 37);
        shorts(cityGold, 0, 37);
        shorts(cityFood, 0, 37);
        bytes(cityTreasure, 0, 37);
        shorts(cityPopulation, 0, 37);
        shorts(citySoldiers, 0, 37);
        shorts(cityAssigned, 0, 37);
        shorts(cityAgriculture, 0, 37);
        shorts(cityCommerce, 0, 37);
        shorts(cityDefense, 0, 37);
        bytes(cityScale, 0, 37);
        shorts(cityLoyalty, 0, 37);
        shorts(cityStability, 0, 37);
        bytes(cityShopLevels, 0, 37);
        bytes(commandDone, 0, 37);
        bytes(cityGeneralCounts, 0, 37);
        // All ten general slots of each city are packed, the empty ones too.
        for (int c = 0; c < 37; c++) {
            shorts(cityGenerals[c], 0, 10);
        }
        generalFields(0, 232);
        bytes(generalCity, 0, 232);
        flags(generalActed, 0, 232);
        shorts(customAvatarIds, 0, 3);
    }

    /** The fields of generals from..to-1: a game packs them all, the custom generals' record 229-231. */
    private void generalFields(int from, int to) throws IOException {
        strings(generalNames, from, to);
        shorts(generalFaces, from, to);
        bytes(generalLevels, from, to);
        bytes(generalStrength, from, to);
        bytes(generalIntellect, from, to);
        bytes(generalLeadership, from, to);
        bytes(generalPolitics, from, to);
        bytes(generalCharm, from, to);
        bytes(generalHealth, from, to);
        bytes(generalMaxHealth, from, to);
        shorts(generalSoldiers, from, to);
        bytes(generalLoyalty, from, to);
        shorts(generalExperience, from, to);
        bytes(generalAge, from, to);
        bytes(generalStatus, from, to);
        bytes(generalTroopTypes, from, to);
        flags(generalCaptured, from, to);
        bytes(generalWeapon, from, to);
        bytes(generalExtraItem, from, to);
    }

    /** One custom general (229-231) as the record store keeps him: his fields and his avatar. */
    private void customGeneral(int g) throws IOException {
        generalFields(g, g + 1);
        // Custom general 229 uses avatar slot 0.
        customAvatarIds[g - 229] = shortValue(customAvatarIds[g - 229]);
    }

    private byte byteValue(byte value) throws IOException {
        // packOut set means packing; otherwise packIn is set, as the callers arrange.
        if (packOut != null) {
            packOut.writeByte(value);
            return value;
        }
        return packIn.readByte();
    }

    private short shortValue(short value) throws IOException {
        if (packOut != null) {
            packOut.writeShort(value);
            return value;
        }
        return packIn.readShort();
    }

    private int intValue(int value) throws IOException {
        if (packOut != null) {
            packOut.writeInt(value);
            return value;
        }
        return packIn.readInt();
    }

    private void bytes(byte[] values, int from, int to) throws IOException {
        for (int i = from; i < to; i++) {
            values[i] = byteValue(values[i]);
        }
    }

    private void shorts(short[] values, int from, int to) throws IOException {
        for (int i = from; i < to; i++) {
            values[i] = shortValue(values[i]);
        }
    }

    private void flags(boolean[] values, int from, int to) throws IOException {
        for (int i = from; i < to; i++) {
            if (packOut != null) {
                packOut.writeBoolean(values[i]);
            } else {
                values[i] = packIn.readBoolean();
            }
        }
    }

    /** Strings as UTF; a missing one (null) is kept as "" and read back as null. */
    private void strings(String[] values, int from, int to) throws IOException {
        for (int i = from; i < to; i++) {
            if (packOut != null) {
                // null and "" both pack as "", and an empty name comes back as null.
                packOut.writeUTF(values[i] == null ? "" : values[i]);
            } else {
                String s = packIn.readUTF();
                values[i] = s.length() == 0 ? null : s;
            }
        }
    }

    /** Restores the game packed in data (its title, then gameFields); false if the bytes are no game. */
    private boolean unpackGame(byte[] data) {
        packIn = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // The title comes first; readSaveList reads only the title to label the slot.
            saveTitle = packIn.readUTF();
            gameFields();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            packIn = null;
        }
    }

    /**
     * Packs the game into saveData and stores it in the record store as slot 1. Returns the
     * number of bytes stored, or -1 when the phone cannot store them.
     */
    public int packSaveRecord() {
        // packSaveData returns the last index, so + 1 is the full length, padding included.
        int length = packSaveData((byte) 0) + 1;
        return writeRecord(SAVE_STORE + 1, saveData, length) ? length : -1;
    }

    /** Reads a save slot from the record store into loadData (null if the slot is empty). */
    public void loadSlot(byte slot) {
        loadData = readRecord(SAVE_STORE + slot);
    }

    /**
     * Opens the save/load list (state 18). Slot 1 is read from the record store for its label and
     * its bytes; slot 2 (memory) and slot 0 (online) keep what the canvas holds. The title's load
     * entry calls this; so does command 22 or 23 after setting screenState.
     */
    public void readSaveList() {
        // Slot 1's bytes are kept only when a title can be read from them.
        byte[] data = readRecord(SAVE_STORE + 1);
        if (data != null) {
            try {
                String title = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
                canvas.archives[1] = data;
                canvas.archiveNames[1] = canvas.describeArchive(title);
            } catch (IOException e) {
                // not a game: the slot stays empty
            }
        }
        showScreen(18);
    }

    /**
     * Leaves the save/load list. 5 is back; on the save menu (screenState 22) every slot is
     * already saved. Otherwise slot is the slot just loaded: the game is restored from loadData
     * and goes on at the map, also when it was loaded from the title.
     */
    public void closeSaveMenu(int slot) {
        // 5 is back, and on the save menu nothing is loaded.
        boolean load = slot != 5 && screenState != 22;
        screenState = 0;
        if (load) {
            // the in-game list hands slot 1 over from memory only when slot 0 is also there
            if (loadData == null && slot == 1) {
                loadSlot((byte) 1);
            }
            if (loadData != null && unpackGame(loadData)) {
                loadData = null;
                // A game loaded from the title starts running first.
                if (!gameRunning) {
                    canvas.sango.showGame();
                }
                resumeOrders();
                return;
            }
        }
        // Back to the city menu in a game, otherwise to the title.
        showScreen(gameRunning ? 6 : 1);
    }

    /**
     * True when a custom general exists. The title asks this right before it opens the list of
     * custom generals (command 112: the custom ruler's force, 113: delete), so the list is made
     * here: every custom slot in use (status not 0, the slots findFreeGeneralSlot skips).
     */
    public boolean hasCustomGeneral() {
        // The null case gives room for the three custom slots.
        if (listIds == null) {
            listIds = new short[3];
        }
        listCount = 0;
        for (short g = 229; g < 232; g++) {
            selectedFlags[g] = false;
            // Status not 0: the slot is in use.
            if (generalStatus[g] != 0) {
                listIds[listCount++] = g;
            }
        }
        listCityGenerals = false;
        singleSelect = false;
        return listCount > 0;
    }

    /** List 112 is confirmed: the flagged custom generals form the new force; list 111 picks its lord among them. */
    public void applyGeneralChoice() {
        followerCount = 0;
        for (int i = 0; i < listCount; i++) {
            short g = listIds[i];
            // In list order, at most three: the custom slots.
            if (selectedFlags[g]) {
                selectedFlags[g] = false;
                followers[followerCount++] = g;
            }
        }
        // List 111 offers only the chosen generals.
        System.arraycopy(followers, 0, listIds, 0, followerCount);
        listCount = followerCount;
        singleSelect = true;
        confirmRequired = true;
    }

    /** List 111 is confirmed: the flagged general is the lord of force 8, the custom ruler. */
    public void applyLordChoice() {
        for (int i = 0; i < followerCount; i++) {
            short g = followers[i];
            if (selectedFlags[g]) {
                selectedFlags[g] = false;
                // Swaps the chosen lord to the front; followers[0] is the lord from here on.
                followers[i] = followers[0];
                followers[0] = g;
            }
        }
        factionLords[8] = followers[0];
        singleSelect = false;
        confirmRequired = false;
    }

    /**
     * The custom ruler's capital: the empty city becomes force 8's, with its generals serving there
     * and the lord (loyalty 100, as every lord) governing.
     */
    public void claimCity(byte city) {
        short lord = factionLords[8];
        // The owner is set first, so addGeneral makes the lord governor when he is added.
        setOwner(city, lord);
        for (int i = 0; i < followerCount; i++) {
            addGeneral(city, followers[i]);
        }
        // Loyalty 100 is what the rest of the code treats as a ruler's.
        generalLoyalty[lord] = 100;
    }

    /**
     * The editor (state 27) has filled the first free custom slot (status 0, as findFreeGeneralSlot
     * finds it): the slot is taken from now on (status 2: in the game, serving nobody yet), and the
     * custom generals are stored on the phone.
     */
    public void saveGenerals() {
        for (int g = 229; g < 232; g++) {
            // The first free slot is the one the editor filled.
            if (generalStatus[g] == 0) {
                generalStatus[g] = 2;
                break;
            }
        }
        writeGenerals();
    }

    /** List 113 is confirmed: the flagged custom generals are deleted; their slots are free again. */
    public void deleteSelectedGenerals() {
        for (int g = 229; g < 232; g++) {
            if (selectedFlags[g]) {
                selectedFlags[g] = false;
                generalStatus[g] = 0;
                // The name goes too, so a freed slot packs as "".
                generalNames[g] = null;
            }
        }
    }

    /**
     * Moves the custom generals left after a delete down to 229, 230, ... so that the names before
     * the first free slot are all in use (the editor's duplicate check reads them), clears the
     * slots after them and stores the result on the phone.
     */
    public void compactGenerals() {
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        packOut = new DataOutputStream(kept);
        try {
            for (int g = 229; g < 232; g++) {
                // Only slots in use are packed, in order, so they read back into 229, 230 and so
                // on.
                if (generalStatus[g] != 0) {
                    customGeneral(g);
                }
            }
            // zeros read back as free slots
            packOut.write(new byte[256]);
        } catch (IOException e) {
            // a byte array stream does not fail
        } finally {
            packOut = null;
        }
        // The 256 zero bytes cover the free records after them. A record with an empty name is 25
        // bytes, so three fit, and zeros read back as status 0 and a null name.
        readGenerals(kept.toByteArray());
        // The moved generals bring their old faces, so every custom slot faces its own id again.
        for (short g = 229; g < 232; g++) {
            // a custom general's face is his own id (createAvatar maps it through customAvatarIds)
            generalFaces[g] = g;
        }
        writeGenerals();
    }

    /**
     * The custom generals as the phone keeps them, in no city: a new scenario starts from them, not
     * from what a game made of them.
     */
    private void readCustomGenerals() {
        for (int g = 229; g < 232; g++) {
            // Cleared first, so with no record on the phone every custom slot is free.
            generalStatus[g] = 0;
            generalNames[g] = null;
            generalCity[g] = 0;
        }
        readGenerals(readRecord(GENERAL_STORE));
    }

    private void writeGenerals() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        packOut = new DataOutputStream(buffer);
        try {
            for (int g = 229; g < 232; g++) {
                // All three slots are written, free ones too, so the record always holds three.
                customGeneral(g);
            }
        } catch (IOException e) {
            // a byte array stream does not fail
        } finally {
            packOut = null;
        }
        byte[] data = buffer.toByteArray();
        writeRecord(GENERAL_STORE, data, data.length);
    }

    private void readGenerals(byte[] data) {
        if (data == null) {
            return;
        }
        packIn = new DataInputStream(new ByteArrayInputStream(data));
        try {
            for (int g = 229; g < 232; g++) {
                customGeneral(g);
            }
        } catch (IOException e) {
            // a short record: the slots after it stay as they are
        } finally {
            packIn = null;
        }
    }

    /** Keeps data[0..length) as the one record of the store; false if the phone cannot. */
    private static boolean writeRecord(String name, byte[] data, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // A new store has no record. The one record is then id 1, the first id a record store
            // hands out.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, length);
            } else {
                store.setRecord(1, data, 0, length);
            }
            return true;
        } catch (RecordStoreException e) {
            return false;
        } finally {
            close(store);
        }
    }

    /** The one record of the store, or null if there is none. */
    private static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            // Opened without creating it: a missing store throws RecordStoreNotFoundException, a
            // RecordStoreException, and reads as null.
            store = RecordStore.openRecordStore(name, false);
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } catch (RecordStoreException e) {
            return null;
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                // nothing left to do with it
            }
        }
    }

    // ---- Online archive ----

    /** The packed game (packSaveData): slot 2 and slot 1 copy it, the upload sends it. */
    public byte[] saveData;
    /** The packed game's title, "<leader id>_<year>_<month>_", as describeArchive and the server read it. */
    public String saveTitle;
    /** The account kept on the phone (null: none); the login screen fills its fields from them. */
    public String savedPassword;
    public String savedUserName;

    /** Reads the account kept on the phone; an empty user name (login without "remember") is none. */
    public void loadAccount() {
        savedUserName = null;
        savedPassword = null;
        byte[] data = readRecord(ACCOUNT_STORE);
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                String user = in.readUTF();
                String password = in.readUTF();
                // An empty user name means no account is kept.
                if (user.length() > 0) {
                    savedUserName = user;
                    savedPassword = password;
                }
            } catch (IOException e) {
                // no account
            }
        }
    }

    /**
     * Packs the game into saveData, after its title (saveTitle, the leader's id: a custom leader's
     * is above 228), padded with zeros to at least 1024 bytes and to at least one zero byte at the
     * end. Returns the index of the last byte, as the upload counts (f + 1 bytes, f / 1024 + 1
     * parts); slot 2's copy of that many bytes leaves out only the last zero. mode is 0 for the
     * whole game, the only packing the canvas asks for.
     */
    public int packSaveData(byte mode) {
        // Example title: lord 12 in year 190, month 3 gives "12_190_3_".
        saveTitle = factionLords[playerFaction] + "_" + year + "_" + month + "_";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(MIN_SAVE * 8);
        packOut = new DataOutputStream(buffer);
        try {
            packOut.writeUTF(saveTitle);
            gameFields();
            // The do-while writes at least one zero byte, and more until the buffer holds 1024.
            do {
                packOut.writeByte(0);
            } while (buffer.size() < MIN_SAVE);
        } catch (IOException e) {
            // a byte array stream does not fail
        } finally {
            packOut = null;
        }
        saveData = buffer.toByteArray();
        // Example: a game of 900 bytes is padded to 1024 and 1023 is returned. One of 1500 bytes
        // gets one zero and returns 1500.
        return saveData.length - 1;
    }

    /** Keeps the login's account on the phone ("" when the player chose not to keep it). */
    public void saveAccount() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            // The two strings go in the order loadAccount reads them.
            out.writeUTF(savedUserName);
            out.writeUTF(savedPassword);
        } catch (IOException e) {
            // a byte array stream does not fail
        }
        writeRecord(ACCOUNT_STORE, buffer.toByteArray(), buffer.size());
    }
}
