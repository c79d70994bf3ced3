package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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

    public void chooseRuler(byte arg0) {}
    public void dismissMessage() {}
    public String introLine(byte arg0) { return ""; }
    public boolean isAdjacent(byte city, byte city1) { return false; }
    public boolean isAllied(byte arg0) { return false; }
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

    // the custom generals live on the phone: read them as the game data is made
    {
        readGenerals(readRecord(GENERAL_STORE));
    }

    /**
     * Every field of a game in progress, in save order: written while packing, read back while
     * unpacking. A field added to the game is one more line here.
     */
    private void gameFields() throws IOException {
        year = shortValue(year);
        month = byteValue(month);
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
        for (int c = 0; c < 37; c++) {
            shorts(cityGenerals[c], 0, 10);
        }
        generalFields(0, 232);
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
        customAvatarIds[g - 229] = shortValue(customAvatarIds[g - 229]);
    }

    private byte byteValue(byte value) throws IOException {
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
        boolean load = slot != 5 && screenState != 22;
        screenState = 0;
        if (load) {
            // the in-game list hands slot 1 over from memory only when slot 0 is also there
            if (loadData == null && slot == 1) {
                loadSlot((byte) 1);
            }
            if (loadData != null && unpackGame(loadData)) {
                loadData = null;
                if (!gameRunning) {
                    canvas.sango.showGame();
                }
                currentCommand = 0;
                activeFaction = playerFaction;
                canvas.moveCursorToCurrent();
                showScreen(4);
                return;
            }
        }
        showScreen(gameRunning ? 6 : 1);
    }

    /**
     * True when a custom general exists. The title asks this right before it opens the list of
     * custom generals (command 112: the custom ruler's force, 113: delete), so the list is made
     * here: every custom slot in use (status not 0, the slots findFreeGeneralSlot skips).
     */
    public boolean hasCustomGeneral() {
        if (listIds == null) {
            listIds = new short[3];
        }
        listCount = 0;
        for (short g = 229; g < 232; g++) {
            selectedFlags[g] = false;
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
            if (selectedFlags[g]) {
                selectedFlags[g] = false;
                followers[followerCount++] = g;
            }
        }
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
                followers[i] = followers[0];
                followers[0] = g;
            }
        }
        factionLords[8] = followers[0];
        singleSelect = false;
        confirmRequired = false;
    }

    /** The custom ruler's capital: the empty city becomes force 8's, with its generals, the lord governing. */
    public void claimCity(byte city) {
        short lord = factionLords[8];
        cityLords[city] = lord;
        cityFactions[city] = 8;
        cityGovernors[city] = lord;
        int soldiers = cityAssigned[city];
        for (int i = 0; i < followerCount; i++) {
            short g = followers[i];
            cityGenerals[city][cityGeneralCounts[city]++] = g;
            generalStatus[g] = 1;
            soldiers += generalSoldiers[g];
        }
        cityAssigned[city] = (short) soldiers;
    }

    /**
     * The editor (state 27) has filled the first free custom slot (status 0, as findFreeGeneralSlot
     * finds it): the slot is taken from now on (status 2: in the game, serving nobody yet), and the
     * custom generals are stored on the phone.
     */
    public void saveGenerals() {
        for (int g = 229; g < 232; g++) {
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
        readGenerals(kept.toByteArray());
        for (short g = 229; g < 232; g++) {
            // a custom general's face is his own id (createAvatar maps it through customAvatarIds)
            generalFaces[g] = g;
        }
        writeGenerals();
    }

    private void writeGenerals() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        packOut = new DataOutputStream(buffer);
        try {
            for (int g = 229; g < 232; g++) {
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
        saveTitle = factionLords[playerFaction] + "_" + year + "_" + month + "_";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(MIN_SAVE * 8);
        packOut = new DataOutputStream(buffer);
        try {
            packOut.writeUTF(saveTitle);
            gameFields();
            do {
                packOut.writeByte(0);
            } while (buffer.size() < MIN_SAVE);
        } catch (IOException e) {
            // a byte array stream does not fail
        } finally {
            packOut = null;
        }
        saveData = buffer.toByteArray();
        return saveData.length - 1;
    }

    /** Keeps the login's account on the phone ("" when the player chose not to keep it). */
    public void saveAccount() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeUTF(savedUserName);
            out.writeUTF(savedPassword);
        } catch (IOException e) {
            // a byte array stream does not fail
        }
        writeRecord(ACCOUNT_STORE, buffer.toByteArray(), buffer.size());
    }
}
