package unnamed;

/**
 * The game's model and engine: the canvas reads these fields and calls these methods.
 */
public class GameData {

    // ---- Joining the canvas and the game thread ----

    private final BattleCanvas canvas;
    /** The screen this class last opened; the game thread routes keys of screens 20-22 by it. */
    public byte screen;
    /** True from the end of the opening story until the game ends. */
    public boolean gameRunning;

    public GameData(BattleCanvas canvas) {
        this.canvas = canvas;
    }

    /** Opens a screen of the canvas and remembers it for the key routing. */
    void showScreen(int id) {
        screen = (byte) id;
        canvas.setScreen((byte) id);
    }

    /** One step of the game thread, after the key of this tick has been handled. */
    public void tick() {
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
    public byte[] factionOrder;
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

    public void applyGeneralChoice() {}
    public void applyLordChoice() {}
    public void chooseRuler(byte arg0) {}
    public void dismissMessage() {}
    public String introLine(byte arg0) { return ""; }
    public boolean isAdjacent(byte city, byte city1) { return false; }
    public boolean isAllied(byte arg0) { return false; }
    public void claimCity(byte city) {}
    public void prepareEvent() {}
    public void useItem(byte faction, int choice) {}

    // ---- City commands, lists and the shop ----

    public byte altListCount;
    public short[] altListIds;
    public byte[][] armorShopItems;
    public byte[] armyCommandDone;
    public boolean cancelAllowed;
    public byte[] cityShopLevels = new byte[37];
    public byte[] commandDone = new byte[37];
    public String commandMessage;
    public boolean confirmRequired;
    public boolean[] generalActed = new boolean[232];
    public byte[] generalExtraItem = new byte[232];
    public byte[] generalWeapon = new byte[232];
    public byte[][] horseShopItems;
    public byte infoPage;
    public String[] itemNames;
    public boolean listCityGenerals;
    public byte listCount;
    public short[] listIds;
    public short resultFace;
    public byte resultType;
    public short resultValue;
    public byte selectedCity;
    public boolean[] selectedFlags = new boolean[232];
    public short selectedGeneral;
    public byte shownCity;
    public boolean singleSelect;
    public short[] skillCosts;
    public byte specialShopIndex;
    public byte[] specialShopLevels;
    public byte[][] toolShopItems;
    public byte[][] weaponShopItems;

    public void answerArmyPrompt(int arg0) {}
    public void answerDialog(int arg0) {}
    public void beginCommand(byte arg0) {}
    public void beginCommandEight(byte arg0) {}
    public void beginCommandEighteen(byte arg0) {}
    public void beginCommandEleven(byte arg0) {}
    public void beginCommandFifteen(byte arg0) {}
    public void beginCommandFive(byte arg0) {}
    public void beginCommandFourteen(byte arg0) {}
    public void beginCommandNine(byte arg0) {}
    public void beginCommandNineteen(byte arg0) {}
    public void beginCommandOne(byte arg0) {}
    public void beginCommandSeven(byte arg0) {}
    public void beginCommandSixteen(byte arg0) {}
    public void beginCommandTen(byte arg0) {}
    public void beginCommandThirteen(byte arg0) {}
    public void beginCommandThree(byte arg0) {}
    public void beginCommandTwelve(byte arg0) {}
    public void beginCommandTwentyOne(byte arg0) {}
    public void closeGeneralList() {}
    public void closeRecruit(int arg0) {}
    public void closeTrade(int arg0) {}
    public void finishCityCommand(int arg0) {}
    public void finishCityPick(byte city, int cancel) {}
    public void finishMultiSelection(int arg0) {}
    public void finishSingleSelection(int arg0) {}
    public void recruit(short amount, byte city) {}
    public void submitAmount(short amount, int cancel) {}
    public void submitExchange(short food, short gold, int choice) {}
    public void submitTroops(int choice, short[] amounts) {}
    public int totalTroops(short[] generals, byte count) { return 0; }

    // ---- War: battle map, army clash, duel ----
    //
    // Sides: the "unit" arrays are always the player's generals, the "enemy" arrays the other side,
    // whichever side attacks. A unit state is 0 on the field, 1 killed, 2 captured, 3 gone (retreated,
    // fled or changed sides); above 3 the unit is on the field but trapped (4: for its side's next
    // phase, 5: one phase more). Troop types: 1 cavalry, 2 infantry, 3 archers.

    /** Dice of the war; a test may seed it. */
    java.util.Random random = new java.util.Random();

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
    public short[] generalFood = new short[4];
    public short[] generalGold = new short[4];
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
    public byte pickedFood;
    public byte pickedGold;
    public byte rateX;
    public byte rateY;
    public byte[] retreatCities;
    public short retreatCityCount;
    public byte sceneType;
    public byte[] slotCounts = new byte[4];
    public byte slotIndex;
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
    private static final int OWN = 0x40, FOE = 0x80, AMBUSH = 0x20, FOE_NEAR = 0x10;
    private static final byte MAP_W = 32, MAP_H = 19;
    private static final int BLOCKED = 127;
    /** Move cost of each terrain kind for cavalry, infantry and archers. */
    private static final byte[][] MOVE_COSTS = {
        {1, 1, 1}, {1, 1, 1}, {2, 1, 1}, {1, 1, 1}, {1, 1, 1}, {3, 2, 2}, {3, 2, 3}, {3, 2, 2},
        {3, 2, 2}, {3, 2, 2}, {3, 2, 2}, {3, 2, 2}, {3, 2, 2}, {4, 3, 3},
        {BLOCKED, BLOCKED, BLOCKED}, {BLOCKED, BLOCKED, BLOCKED}
    };
    private static final byte DAMAGE = 0, TRAP = 1, FOOD = 2, GOLD = 3;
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
    private static final byte[] ATTACK_MOD = {100, 120, 110, 90}, DEFENSE_MOD = {100, 90, 100, 120};
    private static final byte[] TACTIC_POINTS = {1, 3, 2, 2, 2, 4};
    // Clash orders (GameText.resourceNames) and events (GameText.eventMessages)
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
     * Starts a war and opens the battle map for the player's deployment.
     * attackerCity: the city the army marches from; defenderCity: the attacked city, whose map is
     * fought on and whose generals, gold and food defend it. attackers/count: the marching generals,
     * taken out of attackerCity; commander: their leader. gold/food: what the army carries, taken out
     * of attackerCity's stores. playerAttacks: true for the player's command 3, false when an AI force
     * attacks a player city.
     */
    public void startWar(byte attackerCity, byte defenderCity, short[] attackers, byte count, short commander,
            short gold, short food, boolean playerAttacks) {
        this.playerAttacks = playerAttacks;
        warAttackerCity = attackerCity;
        warCity = defenderCity;
        attackerFaction = cityFactions[attackerCity];
        defenderFaction = cityFactions[defenderCity];
        cityGold[attackerCity] -= gold;
        cityFood[attackerCity] -= food;
        for (int i = 0; i < count; i++) {
            removeFromCity(attackerCity, attackers[i]);
        }
        short[] defenders = new short[10];
        byte defenderCount = cityGeneralCounts[defenderCity];
        System.arraycopy(cityGenerals[defenderCity], 0, defenders, 0, defenderCount);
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
        placeArmy(!playerAttacks, defenders, defenderCount, 25, 8);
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
        setLeaderName(enemyCommander);
        buildRetreatList();
        battleDay = 1;
        isPlayerTurn = true;
        movePoints = sidePoints(true);
        enemyMovePoints = 0;
        pendingMessage = 0;
        nextState = 0;
        warPhase = W_DEPLOY;
        canvas.clearWarFlags();
        showScreen(20);
        canvas.initCenterPos2();
        canvas.selectInitialPosition();
    }

    /** One tick of the running war: polls the canvas mailboxes and drives the phase that runs. */
    private void warTick() {
        switch (warPhase) {
            case W_DEPLOY:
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
                if (canvas.cityState == 0) {
                    nextState = 0;
                    continueWith(msgNext);
                }
                break;
            case W_CLASH:
                clashTick();
                break;
            case W_DUEL:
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
                if (activeUnits(true) == 0) {
                    canvas.canSave = false;
                    canvas.canRetreat = false;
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
            canvas.cityState = 5;
            warPhase = W_END;
        } else {
            checkWarEnd();
        }
    }

    private void showMessage(int code, byte next) {
        canvas.cityState = (byte) code;
        msgNext = next;
        warPhase = W_MSG;
    }

    private void continueWith(byte phase) {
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
        java.util.Random dice = new java.util.Random(city * 7919L);
        terrain = new byte[MAP_H][MAP_W];
        for (int y = 0; y < MAP_H; y++) {
            for (int x = 0; x < MAP_W; x++) {
                terrain[y][x] = x == MAP_W - 1 || y == MAP_H - 1 ? EDGE : PLAIN;
            }
        }
        byte[] kinds = {FOREST, HILLS, WOODS, MOUNTAIN};
        for (int i = 0; i < 16; i++) {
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
        for (int y = 8; y < 10; y++) {
            for (int x = 25; x < 27; x++) {
                terrain[y][x] = CASTLE;
            }
        }
        byte[] villages = {HEAL_VILLAGE, SHOP_VILLAGE, MARKET_VILLAGE};
        for (int i = 0; i < villages.length; i++) {
            int x = 6 + i * 7 + dice.nextInt(4);
            int y = 2 + dice.nextInt(MAP_H - 5);
            terrain[y][x] = villages[i];
        }
    }

    /** Puts an army on free, passable cells around (ax, ay), nearest first. */
    private void placeArmy(boolean player, short[] generals, int count, int ax, int ay) {
        int placed = 0;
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
        byte i = player ? unitCount++ : enemyCount++;
        generals(player)[i] = general;
        xs(player)[i] = (byte) x;
        ys(player)[i] = (byte) y;
        states(player)[i] = 0;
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
        terrain[ys(player)[i]][xs(player)[i]] &= ~(player ? OWN : FOE);
    }

    /** A general changes sides on his cell (persuaded or surrendered). */
    private void changeSides(boolean player, int i) {
        leaveField(player, i, 3);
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
            if (onField(player, i) && (cell & 0xF) == CASTLE && (cell & (player ? OWN : FOE)) != 0) {
                return true;
            }
        }
        return false;
    }

    /** The enemy commander's name as indexes into GameText.firstNames and lastNames. */
    private void setLeaderName(short general) {
        String name = generalNames[general];
        leaderFirst = 0;
        leaderLast = 0;
        for (int i = 0; i < GameText.firstNames.length; i++) {
            for (int j = 0; j < GameText.lastNames.length; j++) {
                if ((GameText.firstNames[i] + GameText.lastNames[j]).equals(name)) {
                    leaderFirst = (byte) i;
                    leaderLast = (byte) j;
                    return;
                }
            }
        }
    }

    /** 机动力 of a side for one phase: 3 a general on the field, more with a good commander. */
    private byte sidePoints(boolean player) {
        int points = 2 + 3 * activeUnits(player) + generalLeadership[player ? playerCommander : enemyCommander] / 20;
        return (byte) Math.min(points, 99);
    }

    /** Food a side eats in a day: one a general and one per 50 soldiers. */
    private int dailyFood(boolean player) {
        int food = 0;
        for (int i = 0; i < count(player); i++) {
            if (onField(player, i)) {
                food += 1 + generalSoldiers[generals(player)[i]] / 50;
            }
        }
        return food;
    }

    public int moveCost(byte cell, byte troopType) {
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
            canvas.flagJ = false;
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
        int own = dailyFood(true);
        int foe = dailyFood(false);
        boolean ownStarves = armyFood < own;
        boolean foeStarves = enemyFood < foe;
        armyFood = (short) (ownStarves ? 0 : armyFood - own);
        enemyFood = (short) (foeStarves ? 0 : enemyFood - foe);
        if (ownStarves) {
            forceRetreat(7);
        } else if (foeStarves) {
            canvas.cityState = 6;
            warPhase = W_END;
        } else if (battleDay > LAST_DAY) {
            if (playerAttacks) {
                forceRetreat(20);
            } else {
                canvas.cityState = 5;
                warPhase = W_END;
            }
        } else {
            startSidePhase(playerAttacks);
        }
    }

    /** Ends the war when one side has nobody left on the field. */
    private boolean checkWarEnd() {
        if (activeUnits(false) == 0) {
            canvas.cityState = 5;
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

    /** The player's army has to leave: each general in turn picks a city (cityState 7, 9, 20, 21). */
    private void forceRetreat(int code) {
        canvas.resetWarState();
        canvas.canSave = true;
        canvas.canRetreat = true;
        isPlayerTurn = true;
        canvas.cityState = (byte) code;
        warPhase = W_RETREAT;
    }

    public void resetAction() {
        isPlayerTurn = false;
        movePoints = 0;
        enemyMovePoints = 0;
    }

    // ---- Retreat ----

    /** The cities the player's generals can retreat to: the city they marched from and own neighbours. */
    private void buildRetreatList() {
        byte playerFactionId = playerAttacks ? attackerFaction : defenderFaction;
        retreatCities = new byte[37];
        retreatCityCount = 0;
        if (playerAttacks) {
            retreatCities[retreatCityCount++] = warAttackerCity;
        }
        for (byte c = 1; c < 37; c++) {
            if (c != warCity && c != warAttackerCity && cityFactions[c] == playerFactionId && isAdjacent(warCity, c)) {
                retreatCities[retreatCityCount++] = c;
            }
        }
    }

    /** Where an enemy general retreats to: the city he came from, or a neighbour of his side; 0 if none. */
    private byte enemyRetreatCity() {
        if (!playerAttacks) {
            return warAttackerCity;
        }
        for (byte c = 1; c < 37; c++) {
            if (c != warCity && cityFactions[c] == defenderFaction && isAdjacent(warCity, c)) {
                return c;
            }
        }
        return 0;
    }

    /** Command 撤退: shows the retreat cities, or message 18 when there is none. */
    public void retreatHero(short general) {
        attackerGeneral = general;
        if (retreatCityCount == 0) {
            canvas.cityState = 18;
            return;
        }
        canvas.canRetreat = false;
        canvas.canSave = true;
    }

    /** The general attackerGeneral leaves the war for a city, or leaves service with city 0 (下野). */
    public void runCommand(byte city) {
        int i = indexOf(true, attackerGeneral);
        if (city == 0 && generalLoyalty[attackerGeneral] == 100) {
            // a ruler with nowhere to go is taken
            leaveField(true, i, 2);
        } else {
            leaveField(true, i, 3);
            if (city != 0) {
                addToCity(city, attackerGeneral);
                lastRetreatCity = city;
            }
        }
        if (canvas.canRetreat && hasSelectedHero()) {
            return;
        }
        canvas.canSave = false;
        canvas.canRetreat = false;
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

    private void removeFromCity(byte city, short general) {
        short[] list = cityGenerals[city];
        for (int i = 0; i < cityGeneralCounts[city]; i++) {
            if (list[i] == general) {
                System.arraycopy(list, i + 1, list, i, cityGeneralCounts[city] - i - 1);
                list[--cityGeneralCounts[city]] = 0;
                return;
            }
        }
    }

    private void addToCity(byte city, short general) {
        if (cityGeneralCounts[city] < cityGenerals[city].length) {
            cityGenerals[city][cityGeneralCounts[city]++] = general;
        }
    }

    // ---- The end of the war ----

    /**
     * Ends the war: the winner's generals hold the war city with its prisoners and the stores left,
     * the loser's remaining generals go back (or are taken when they have nowhere to go), then the
     * month goes on.
     */
    void warEnded(boolean attackerWon) {
        warPhase = W_NONE;
        boolean winnerIsPlayer = attackerWon == playerAttacks;
        // the loser's generals still on the field go home, or are taken
        boolean loser = !winnerIsPlayer;
        byte loserCity = winnerIsPlayer ? enemyRetreatCity() : playerAttacks ? warAttackerCity : 0;
        for (int i = 0; i < count(loser); i++) {
            if (onField(loser, i)) {
                if (loserCity != 0) {
                    leaveField(loser, i, 3);
                    addToCity(loserCity, generals(loser)[i]);
                } else {
                    leaveField(loser, i, 2);
                }
            }
        }
        byte city = warCity;
        cityGeneralCounts[city] = 0;
        java.util.Arrays.fill(cityGenerals[city], (short) 0);
        short commander = winnerIsPlayer ? playerCommander : enemyCommander;
        short governor = 0;
        for (int i = 0; i < count(winnerIsPlayer); i++) {
            short g = generals(winnerIsPlayer)[i];
            if (onField(winnerIsPlayer, i) || states(winnerIsPlayer)[i] == 2) {
                // the winner's own prisoners are freed
                generalCaptured[g] = false;
                addToCity(city, g);
                if (governor == 0 || g == commander) {
                    governor = g;
                }
            }
        }
        for (int i = 0; i < count(loser); i++) {
            if (states(loser)[i] == 2) {
                generalCaptured[generals(loser)[i]] = true;
                addToCity(city, generals(loser)[i]);
            }
        }
        short winGold = winnerIsPlayer ? armyGold : enemyGold;
        short winFood = winnerIsPlayer ? armyFood : enemyFood;
        short loseGold = winnerIsPlayer ? enemyGold : armyGold;
        short loseFood = winnerIsPlayer ? enemyFood : armyFood;
        if (attackerWon) {
            // the defender's stores fall to the attacker
            cityGold[city] = (short) Math.min(9999, winGold + loseGold);
            cityFood[city] = (short) Math.min(9999, winFood + loseFood);
            factionCityCounts[defenderFaction]--;
            factionCityCounts[attackerFaction]++;
            cityFactions[city] = attackerFaction;
            cityLords[city] = cityLords[warAttackerCity];
        } else {
            cityGold[city] = winGold;
            cityFood[city] = winFood;
            byte home = playerAttacks && lastRetreatCity != 0 ? lastRetreatCity : warAttackerCity;
            cityGold[home] = (short) Math.min(9999, cityGold[home] + loseGold);
            cityFood[home] = (short) Math.min(9999, cityFood[home] + loseFood);
        }
        cityGovernors[city] = governor;
        continueAfterWar();
    }

    /**
     * STUB for the month code: called once a war is over and the city and generals have been settled;
     * it opens the next screen and goes on with the month or the AI turn.
     */
    void continueAfterWar() {
    }

    // ---- Fights: the clash or the duel between two generals ----

    /** A player unit and an enemy unit fight: the army clash, or a duel when a side has no soldiers. */
    private void beginFight(int unit, int enemy, byte returnPhase) {
        fightUnit = unit;
        fightEnemy = enemy;
        fightReturn = returnPhase;
        canvas.posX = unitGenerals[unit];
        canvas.posY = enemyGenerals[enemy];
        if (returnPhase == W_ENEMY) {
            // the enemy attacks: the battle is fought on the player's cell
            sceneType = (byte) (terrain[unitY[unit]][unitX[unit]] & 0xF);
        }
        if (generalSoldiers[canvas.posX] == 0 || generalSoldiers[canvas.posY] == 0) {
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
            canvas.flagJ = false;
        }
        if (checkWarEnd()) {
            return;
        }
        if (pendingMessage != 0) {
            showMessage(pendingMessage, fightReturn);
            pendingMessage = 0;
        } else {
            warPhase = fightReturn;
        }
    }

    // ---- The clash (screen 21) ----

    private void startClash() {
        clashGeneral[0] = canvas.posX;
        clashGeneral[1] = canvas.posY;
        for (int s = 0; s < 2; s++) {
            short g = clashGeneral[s];
            clashPower[s] = (short) (10 + (generalStrength[g] + generalLeadership[g]) / 2 + 2 * generalLevels[g]);
            clashKills[s] = 0;
            boostSteps[s] = 0;
            confuseSteps[s] = 0;
        }
        canvas.equipSlot = 1;
        canvas.connecting = false;
        canvas.hidden = false;
        canvas.arrowIndex = 0;
        actionPhase = 0;
        enemyState = 0;
        eventType = 0;
        lossValue = 0;
        slotIndex = 0;
        slotCounts[0] = HOLD;
        enemyOrders[0] = HOLD;
        for (int r = 1; r < 4; r++) {
            slotCounts[r] = ADVANCE;
            enemyOrders[r] = ADVANCE;
        }
        tacticPoints = (byte) (generalIntellect[canvas.posX] / 10);
        enemyTacticPoints = generalIntellect[canvas.posY] / 10;
        tacticCooldown = 0;
        dialogTimer = 0;
        enemyTacticTimer = 0;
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
     * the soldiers split over the rows by formation. The high nibble of pickedGold/pickedFood is the
     * formation of each side.
     */
    public void setRaidTarget(byte formation) {
        clashFormation[0] = formation;
        clashFormation[1] = (byte) random.nextInt(4);
        pickedGold = (byte) (clashFormation[0] << 4);
        pickedFood = (byte) (clashFormation[1] << 4);
        // in a castle the attacked side stands behind a wall with a gate in the middle
        int wallSide = sceneType == CASTLE ? (fightReturn == W_PLAYER ? 1 : 0) : -1;
        for (int y = 0; y < FIELD_H; y++) {
            java.util.Arrays.fill(fieldWallMap[y], (byte) 0);
            if (wallSide >= 0) {
                fieldWallMap[y][wallSide == 0 ? 5 : 10] = (byte) (y == 3 ? 0x10 : y == 0 || y == 6 ? 0x02 : 0x20);
            }
        }
        for (int s = 0; s < 2; s++) {
            java.util.Arrays.fill(fieldUnitAlive[s], false);
            int n = 0;
            placeFieldUnit(s, n++, 0, 1, 3, 0);
            int soldiers = generalSoldiers[clashGeneral[s]];
            for (int r = 1; r < 4; r++) {
                int rowSoldiers = soldiers * ROW_SHARE[clashFormation[s]][r - 1] / 100;
                int sprites = rowSoldiers == 0 ? 0 : Math.min(3, 1 + rowSoldiers / 300);
                byte[] lines = ROW_LINES[r];
                for (int k = 0; k < sprites; k++) {
                    int each = rowSoldiers / sprites + (k == 0 ? rowSoldiers % sprites : 0);
                    placeFieldUnit(s, n++, r, 3 + ROW_FRONT[clashFormation[s]][r - 1] - k / lines.length,
                            lines[k % lines.length], each);
                }
            }
            if (s == 0) {
                heroCount = (byte) n;
            } else {
                cityCount = (byte) n;
            }
        }
    }

    /** Places a clash unit; x counts from the side's own edge (side 1 stands mirrored on the right). */
    private void placeFieldUnit(int side, int j, int row, int x, int y, int soldiers) {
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
        for (int j = 1; j < fieldUnits(side); j++) {
            if (fieldUnitAlive[side][j]) {
                n += fieldSoldiers[side][j];
            }
        }
        return n;
    }

    /** The figures of the clash panel: row 0 is each general's health, rows 1-3 their soldiers. */
    public void refreshStats() {
        generalGold[0] = generalHealth[clashGeneral[0]];
        generalFood[0] = generalHealth[clashGeneral[1]];
        for (int r = 1; r < 4; r++) {
            generalGold[r] = rowSoldiers(0, r);
            generalFood[r] = rowSoldiers(1, r);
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
        if (dialogTimer > 0 && --dialogTimer == 0) {
            canvas.connecting = false;
            fireOxen(0);
        }
        if (enemyTacticTimer > 0 && --enemyTacticTimer == 0) {
            canvas.hidden = false;
            fireOxen(1);
        }
        if (enemyState != 1 || eventType != 0 || actionPhase != 1 || ++clashTimer < CLASH_DELAY) {
            return;
        }
        clashTimer = 0;
        clashStep();
    }

    /** One step of the clash: every unit acts on the order of its row, then the end is checked. */
    private void clashStep() {
        if (clashSteps++ % 5 == 0) {
            enemyClashOrders();
        }
        for (int s = 0; s < 2 && eventType == 0; s++) {
            if (confuseSteps[s] > 0) {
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
        byte order = s == 0 ? slotCounts[fieldRow[s][j]] : enemyOrders[fieldRow[s][j]];
        int x = fieldUnitX[s][j];
        int y = fieldUnitY[s][j];
        int t = -1;
        for (int k = 0; k < fieldUnits(o); k++) {
            if (fieldUnitAlive[o][k] && (t < 0 || distance(x, y, fieldUnitX[o][k], fieldUnitY[o][k])
                    < distance(x, y, fieldUnitX[o][t], fieldUnitY[o][t]))) {
                t = k;
            }
        }
        if (t >= 0 && order != FALL_BACK && distance(x, y, fieldUnitX[o][t], fieldUnitY[o][t]) == 1) {
            fieldUnitPose[s][j] = 0;
            strike(s, j, t);
            return;
        }
        if (j > 0 && order != FALL_BACK && generalTroopTypes[clashGeneral[s]] == 3) {
            // archers shoot along their line, over walls, up to three cells
            for (int k = 0; k < fieldUnits(o); k++) {
                int dx = (fieldUnitX[o][k] - x) * dir;
                if (fieldUnitAlive[o][k] && k > 0 && fieldUnitY[o][k] == y && dx > 0 && dx <= 3) {
                    if (!canvas.confirmed) {
                        canvas.setSelectionRegion((byte) x, (byte) y, fieldUnitX[o][k], (byte) y, s == 0);
                    }
                    fieldUnitPose[s][j] = 0;
                    strike(s, j, k);
                    return;
                }
            }
        }
        int nx = x;
        int ny = y;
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
            damage = 2 * generalStrength[clashGeneral[s]] + random.nextInt(20);
        } else {
            damage = 5 + fieldSoldiers[s][j] * clashPower[s] * ATTACK_MOD[clashFormation[s]]
                    / (clashPower[o] * DEFENSE_MOD[clashFormation[o]] * 4) + random.nextInt(10);
        }
        if (boostSteps[s] > 0) {
            damage = damage * 3 / 2;
        }
        clashKills[s] += hurt(o, t, damage);
    }

    /** Takes soldiers from a clash unit, which falls at 0; returns the soldiers lost. */
    private int hurt(int side, int j, int damage) {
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
        byte order = troops(1) * 10 < troops(0) * 3 ? FALL_BACK : near ? CHARGE : ADVANCE;
        if (sceneType == CASTLE && fightReturn == W_PLAYER && order == ADVANCE) {
            order = HOLD;
        }
        enemyOrders[0] = pickAction(false);
        for (int r = 1; r < 4; r++) {
            enemyOrders[r] = order;
        }
        if (enemyTacticTimer == 0 && enemyTacticPoints >= TACTIC_POINTS[5] && random.nextInt(20) == 0) {
            enemyTacticPoints -= TACTIC_POINTS[5];
            enemyTacticTimer = 40;
            canvas.hidden = true;
        }
    }

    /** The order the side's general (row 0) takes: fall back when hurt, charge when stronger. */
    public byte pickAction(boolean side) {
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
            if (generalHealth[clashGeneral[side]] == 0) {
                // the general is down and taken
                leaveField(side == 0, side == 0 ? fightUnit : fightEnemy, 2);
                endClash(false);
            } else {
                // the player's general takes the order the canvas picked for him (pendingAction)
                slotCounts[0] = pendingAction[clashGeneral[0]];
            }
        } else {
            endClash(false);
        }
    }

    /** The clash is over: its losses and experience go to the two generals. */
    private void endClash(boolean toDuel) {
        for (int s = 0; s < 2; s++) {
            short g = clashGeneral[s];
            generalSoldiers[g] = (short) troops(s);
            generalExperience[g] += clashKills[s] / 10;
            refreshHero(g);
        }
        canvas.connecting = false;
        canvas.hidden = false;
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
        tacticPoints -= TACTIC_POINTS[tactic];
        tacticCooldown = 100;
        int chance = Math.max(10, Math.min(90, 50 + generalIntellect[clashGeneral[0]] - generalIntellect[clashGeneral[1]]));
        if (random.nextInt(100) >= chance) {
            return false;
        }
        switch (tactic) {
            case 0:
                for (int j = 1; j < cityCount; j++) {
                    if (fieldUnitAlive[1][j]) {
                        hurt(1, j, 20 + fieldSoldiers[1][j] / 10);
                    }
                }
                break;
            case 2:
                boostSteps[0] = 25;
                break;
            case 3:
                confuseSteps[1] = 15;
                break;
            case 4:
                strikeLines(1, fieldUnitY[0][0], 4);
                break;
        }
        return true;
    }

    /** The fire charge of a side lands on the enemy lines around its general. */
    private void fireOxen(int side) {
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
        short own = canvas.posX;
        short foe = canvas.posY;
        rateX = generalStrength[own];
        rateY = generalStrength[foe];
        bonusX = (byte) (generalWeapon[own] / 4);
        bonusY = (byte) (generalWeapon[foe] / 4);
        duelDone = 0;
        duelOutcome = 0;
        duelFate = -1;
        duelEscape = 0;
        nextState = 0;
        warPhase = W_DUEL;
        showScreen(22);
    }

    /** Damage of a plain blow (action 0) of the general (health is 100 at most). */
    public byte calcAttack(short general, byte rate, byte bonus) {
        return (byte) (10 + rate / 6 + bonus + generalLevels[general] / 4 + random.nextInt(6));
    }

    /** Damage of a heavy blow (action 1): less sure than a plain one. */
    public byte calcCounter(short general, byte rate, byte bonus) {
        return (byte) (rate / 5 + bonus + generalLevels[general] / 4 + random.nextInt(16));
    }

    /** The all-out blow (action 2): above 0 it hurts the other general, below 0 the general himself. */
    public byte calcBalance(short general, byte rate, byte bonus) {
        if (random.nextInt(100) < 35 + rate / 4) {
            return (byte) (20 + rate / 5 + bonus + generalLevels[general] / 4);
        }
        return (byte) -(8 + random.nextInt(8));
    }

    /** The enemy's duel action: 0-2 blows, 3 persuade, 4 flee, 5 surrender. */
    public byte pickAction(short self, short foe) {
        if (generalHealth[self] < 10 && generalLoyalty[self] < 60 && generalLoyalty[self] != 100) {
            return 5;
        }
        if (generalHealth[self] < 15 && generalHealth[foe] > 40 && random.nextInt(3) == 0) {
            return 4;
        }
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
        int chance = (100 - generalLoyalty[b]) / 2 + (generalCharm[a] - generalCharm[b]) / 4 + (100 - generalHealth[b]) / 4;
        return random.nextInt(100) < chance;
    }

    /** General a tries to get away from general b. */
    public boolean tryEscape(short a, short b) {
        int chance = 40 + (generalStrength[a] - generalStrength[b]) / 2 + generalHealth[a] / 5;
        return random.nextInt(100) < chance;
    }

    /** The enemy general fell: he is killed (duelMessages 0) or taken (1). Asked once a paint. */
    public int resolveDuel() {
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
        short own = canvas.posX;
        short foe = canvas.posY;
        if (duelEscape != 0) {
            boolean player = duelEscape == 2;
            byte city = player ? (retreatCityCount > 0 ? retreatCities[0] : 0) : enemyRetreatCity();
            if (city != 0) {
                leaveField(player, player ? fightUnit : fightEnemy, 3);
                addToCity(city, player ? own : foe);
            }
            if (!player) {
                pendingMessage = 3;
            }
        } else if (duelOutcome == 1) {
            leaveField(false, fightEnemy, duelFate == 0 ? 1 : 2);
            generalExperience[own] += 100;
            refreshHero(own);
        } else if (duelOutcome == 2) {
            boolean killed = random.nextBoolean();
            leaveField(true, fightUnit, killed ? 1 : 2);
            if (killed && generalLoyalty[own] == 100) {
                pendingMessage = 8;
            }
        } else if (duelOutcome == 3) {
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
        return (byte) (20 + random.nextInt(21));
    }

    /** Opens the village weapon shop (17) or market (16) for the general canvas.posX. */
    private void openVillage(boolean weaponShop) {
        villageShop = (byte) (weaponShop ? 1 : 0);
        selectedGeneral = canvas.posX;
        specialShopIndex = warCity;
        canvas.hasArchive = true;
        warPhase = W_SHOP;
        showScreen(weaponShop ? 17 : 16);
    }

    // ---- Map tactics ----

    /** The number of map tactics a general knows (the canvas offers tactics 0 to this - 1). */
    public byte getMovePoints(short general) {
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
        return distance(xs(player)[unit], ys(player)[unit], tx, ty) <= TACTIC_RANGE
                && (need < 0 || (terrain[ty][tx] & 0xF) == need);
    }

    /**
     * Rolls a tactic of caster on target: the chance grows with the caster's intellect over the
     * target's. Returns its strength (soldiers, trapped phases, food or gold), or 0 when it fails.
     */
    public int findTacticTarget(short caster, short target, byte tactic, byte[][] table) {
        lastTactic = tactic;
        lastTarget = target;
        int chance = Math.max(5, Math.min(95, 50 + generalIntellect[caster] - generalIntellect[target]));
        if (random.nextInt(100) >= chance) {
            return 0;
        }
        int power = table[tactic][2];
        switch (table[tactic][1]) {
            case DAMAGE:
                return power * (10 + generalIntellect[caster] + random.nextInt(generalIntellect[caster] + 1));
            case FOOD:
                return power * (50 + random.nextInt(51));
            case GOLD:
                return power * (30 + random.nextInt(31));
            default:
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
                int taken = Math.min(amount, player ? enemyGold : armyGold);
                enemyGold += player ? -taken : taken;
                armyGold += player ? taken : -taken;
                break;
        }
    }

    /** Raises the general's level while his experience covers it (200 a level). */
    public void refreshHero(short general) {
        while (generalExperience[general] >= 200 * generalLevels[general] && generalLevels[general] < 99) {
            generalExperience[general] -= 200 * generalLevels[general];
            generalLevels[general]++;
        }
    }

    // ---- The enemy's phase on the map ----

    /** One action of the enemy: attack a neighbour, try a tactic, or step toward its goal. */
    private void enemyStep() {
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
        if (!aiTried && p >= 0) {
            aiTried = true;
            if (enemyTactic(i, p)) {
                return;
            }
        }
        // the attacker goes for the castle or the nearest general; the defender waits for them
        int tx = p < 0 ? 25 : unitX[p];
        int ty = p < 0 ? 8 : unitY[p];
        if (!playerAttacks && distance(enemyX[i], enemyY[i], 25, 8) < d) {
            tx = 25;
            ty = 8;
        } else if (playerAttacks && d > 6) {
            nextEnemy();
            return;
        }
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
        byte tactic = (byte) random.nextInt(Math.min(getMovePoints(caster), AMBUSH_TACTIC));
        if (random.nextInt(2) == 0 || tacticActionCost(tactic) > enemyMovePoints
                || !canUseTactic((byte) i, (byte) p, tactic, false)) {
            return false;
        }
        enemyMovePoints -= tacticActionCost(tactic);
        short target = unitGenerals[p];
        int amount = findTacticTarget(caster, target, tactic, tacticTable);
        if (amount > 0) {
            executeTactic(amount, tactic);
            short soldiers = generalSoldiers[target];
            applyTacticEffect(target, unitStates, (byte) p, (byte) i, amount, false);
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
            java.util.Arrays.fill(steps[y], BLOCKED * BLOCKED);
        }
        int[] queue = new int[MAP_W * MAP_H];
        int head = 0;
        int tail = 0;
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
        for (int k = 0; k < 4; k++) {
            int nx = x + dx[k];
            int ny = y + dy[k];
            if (nx >= 0 && ny >= 0 && nx < MAP_W && ny < MAP_H && steps[ny][nx] < BLOCKED * BLOCKED
                    && (bestX < 0 || steps[ny][nx] < steps[bestY][bestX])) {
                bestX = nx;
                bestY = ny;
            }
        }
        if (bestX < 0 || (bestX == tx && bestY == ty && unitSide(terrain[ty][tx]) != 0)
                || moveCost(terrain[bestY][bestX], type) > enemyMovePoints) {
            return false;
        }
        enemyMovePoints -= moveCost(terrain[bestY][bestX], type);
        terrain[y][x] &= ~FOE;
        enemyX[i] = (byte) bestX;
        enemyY[i] = (byte) bestY;
        terrain[bestY][bestX] |= FOE;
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

    public short[] customAvatarIds = new short[3];
    public byte[] loadData;

    public void closeSaveMenu(int arg0) {}
    public void compactGenerals() {}
    public void deleteSelectedGenerals() {}
    public boolean hasCustomGeneral() { return false; }
    public void loadSlot(byte arg0) {}
    public int packSaveRecord() { return 0; }
    public void readSaveList() {}
    public void saveGenerals() {}

    // ---- Online archive ----

    public byte[] saveData;
    public String saveTitle;
    public String savedPassword;
    public String savedUserName;

    public void loadAccount() {}
    public int packSaveData(byte arg0) { return 0; }
    public void saveAccount() {}
}
