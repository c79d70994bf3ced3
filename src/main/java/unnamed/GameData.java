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
    public boolean[][] fieldUnitAlive = new boolean[2][];
    public byte[][] fieldUnitFrame = new byte[2][];
    public boolean[][] fieldUnitHit = new boolean[2][];
    public byte[][] fieldUnitPose = new byte[2][];
    public byte[][] fieldUnitX = new byte[2][];
    public byte[][] fieldUnitY = new byte[2][];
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
    public byte[][] tacticTable;
    public byte[][] terrain;
    public byte turnCount;
    public byte unitCount;
    public short[] unitGenerals;
    public byte[] unitStates;
    public byte[] unitX;
    public byte[] unitY;

    public boolean applyTactic(byte arg0) { return false; }
    public void applyTacticEffect(short target, byte[] states, byte enemyIdx, byte unitIdx, int arg4, boolean arg5) {}
    public byte calcAttack(short general, byte rate, byte bonus) { return 0; }
    public byte calcBalance(short arg0, byte arg1, byte arg2) { return 0; }
    public byte calcCounter(short arg0, byte arg1, byte arg2) { return 0; }
    public boolean canUseTactic(byte unit, byte enemy, byte tactic, boolean arg3) { return false; }
    public void endDuel(boolean arg0) {}
    public void executeTactic(int arg0, byte arg1) {}
    public int findTacticTarget(short caster, short target, byte tactic, byte[][] table) { return 0; }
    public byte getMovePoints(short general) { return 0; }
    public boolean hasSelectedHero() { return false; }
    public int moveCost(byte cell, byte troopType) { return 0; }
    public byte pickAction(boolean side) { return 0; }
    public byte pickAction(short self, short foe) { return 0; }
    public byte randomRecover() { return 0; }
    public void refreshHero(short arg0) {}
    public void refreshStats() {}
    public void resetAction() {}
    public int resolveDuel() { return 0; }
    public void retreatHero(short arg0) {}
    public void runCommand(byte city) {}
    public void setRaidTarget(byte arg0) {}
    public byte tacticActionCost(byte tactic) { return 0; }
    public byte tacticPointCost(byte arg0) { return 0; }
    public int terrainFlags(byte x, byte y) { return 0; }
    public boolean tryEscape(short arg0, short arg1) { return false; }
    public boolean tryPersuade(short arg0, short arg1) { return false; }
    public byte unitSide(byte cell) { return 0; }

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
