package unnamed;
import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.control.VolumeControl;

public final class BattleCanvas extends JavaMagicGameCanvas implements CommandListener {
    private byte actionState = 0;
    private Image[] images = new Image[10];
    private Image cursorImage;
    private Image buttonImage;
    private Image tabImage;
    private Image cityImage;
    private Image titleImage;
    private Image backgroundImage;
    private Image iconImage2;
    public byte keyCode = 0;
    public GameData gameData;
    private int screenWidth;
    private byte selectedIndex = 0;
    private byte cursorX = 0;
    private byte column = 0;
    private boolean hasMessage = false;
    private boolean confirmMode = false;
    private boolean confirmPending = false;
    private byte choiceIndex = 0;
    private byte confirmIndex = 0;
    private byte columnIndex = 0;
    public int[] colors = {16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863, 15147367, 2211047, 9299745, 6513507};
    public int fontHeight = font.getHeight();
    public int charWidth = font.charWidth('国');
    public String statusText = "";
    public VolumeControl volumeControl = null;
    public byte musicMode = 0;
    public byte menuMode = 1;
    public boolean paused = false;
    public byte[] dataBuffer;
    private int columnSpacing;
    private byte selectedCount;
    private boolean armyMode;
    private short score;
    private short[] itemIds;
    private byte itemCount;
    public boolean isActive;
    private byte pageCount;
    private byte pageIndex;
    private boolean assignMode;
    private boolean editing;
    private boolean active;
    private byte digitIndex;
    private byte[] digits;
    private short cooldown;
    private byte cellIndex;
    private short cellValue;
    private boolean errorFlag;
    private short[] slotLimits;
    private short[] displayValues;
    private short goldAmount;
    private boolean cityLoaded;
    private boolean confirmMode2;
    public byte battleState;
    public boolean freeMove;
    public boolean confirmed2;
    public byte attackerId;
    public byte baseX;
    public byte rowIndex;
    public byte altitude;
    public byte cellY;
    public byte armyType;
    public short offsetX;
    public short offsetY;
    public boolean flagD;
    public boolean flagE;
    public boolean flagF;
    public boolean attackMode;
    public boolean flagH;
    public boolean flagI;
    public boolean flagJ;
    public boolean flagK;
    public boolean flagL;
    public byte formationIndex;
    public boolean canSave;
    public byte subMode;
    public boolean dirty;
    public boolean busy;
    public boolean flagU;
    public byte cityState;
    private short transferGold;
    private short transferFood;
    public short posX;
    public short posY;
    public boolean canRetreat;
    private boolean hasWall;
    public byte arrowIndex;
    public short endX;
    public short endY;
    private byte menuColumn;
    private byte shopPage;
    public byte cursorRow;
    public byte animStep;
    public byte animFrame;
    public byte actionIndex;
    public byte enemyAction;
    public boolean animating;
    public byte actionStep;
    public boolean hasSound;
    public byte cityIndex;
    public byte counter;
    public byte centerSlot;
    public boolean finished;
    public byte duelResult;
    public boolean hasArchive;
    private boolean hasGold;
    private byte drawLayer;
    private int tickCounter;
    public TextField nameField;
    public TextField passwordField;
    private String userName;
    private String password;
    public String infoText;
    public byte[] heroIndex;
    public byte[] cityOrder;
    public byte[][] generalStats;
    public short[] imageIds;
    private byte inputStage;
    private byte heroSelection;
    private boolean inputDone;
    private boolean editing2;
    public byte[][] backupSlots;
    private String inputBuffer;
    public boolean hasSavedAccount;
    public boolean isConfirm;

    // Releases what the current screen holds, then loads what the next screen needs.
    public final synchronized void setScreen(byte screenId) {
        log("curScreenID:" + actionState);

        // Cleanup is keyed on the screen being left, so it has to run before actionState is
        // overwritten just below.
        switch (actionState) {
            case 0:
                clearImageCache(1);
                break;
            case 4:
                clearImageCache(2);
                break;
            case 5:
                clearImageCache(3);
                cityLoaded = false;
                armyMode = false;
                break;
            case 6:
                clearImageCache(4);
                confirmPending = false;
                cursorX = 0;
                column = 0;
                // falls through
            case 7:
                clearImageCache(1);
                selectedCount = 0;
                armyMode = false;
                score = 0;
                isActive = false;
                break;
            case 8:// 征兵--输入界面
                clearImageCache(3);
                for (byte index = 0; index < 4; index++) {
                    digits[index] = 0;
                }
                break;
            case 9:
                for (byte index = 0; index < 3; index++) {
                    slotLimits[index] = 0;
                }
                clearImageCache(4);
                clearImageCache(1);

                break;
            case 10:
                clearImageCache(1);
                break;
            case 11:
                clearImageCache(1);
                break;
            case 12:
                clearImageCache(6);
                for (byte index = 0; index < 4; index++) {
                    digits[index] = 0;
                }
                goldAmount = 0;
                break;
            case 13:
                clearImageCache(3);
                break;
            case 14:
                for (byte index = 0; index < 4; index++) {
                    digits[index] = 0;
                }
                clearImageCache(5);
                transferGold = 0;
                transferFood = 0;
                break;
            case 15:
                clearImageCache(1);
                break;
            case 16:
                clearImageCache(5);
                for (byte index = 0; index < 4; index++) {
                    digits[index] = 0;
                }
                hasArchive = false;
                break;
            case 17:// 购买兵器界面
                clearImageCache(2);
                columnIndex = 0;
                hasArchive = false;
                break;
            case 19:
                clearImageCache(2);
                break;
            case 20:
                clearImageCache(7);
                break;
            case 21:
                clearImageCache(10);
                hasWall = false;
                break;
            case 22:
                clearImageCache(3);
                cursorRow = 0;

                animStep = 1;
                animFrame = 0;
                actionIndex = 0;
                enemyAction = 0;
                animating = true;
                actionStep = 0;
                hasSound = false;
                cityIndex = 0;
                counter = 0;
                centerSlot = 0;
                finished = false;
                duelResult = -1;
                hasMessage = false;
                break;
            case 27:
                nameField.setString("");
                clearImageCache(2);
                break;
            default:
                break;
        }

        // From here on, actionState names the new screen, and the loads that follow depend on
        // that.
        actionState = screenId;


        log("nextScreenID:" + actionState);
        switch (actionState) {
            case 0:
                images[0] = loadImage(300);
                break;
            case 1:
                images[0] = loadImage(106);
                images[1] = loadImage(107);
                // Shared images are loaded only when they are null, so they carry over between
                // screens until releaseImages clears them.
                if (cursorImage == null) {
                    cursorImage = loadImage(109);
                }
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                // Music only changes while paused is set. Mode 0 starts track 1, and any mode
                // other than 1 stops the current track and restarts track 1.
                if (paused) {
                    if (musicMode == 0) {
                        playMusic(1);
                    } else if (musicMode != 1) {
                        stopMusic();
                        playMusic(1);
                    }
                }

                break;
            case 4:
                images[0] = loadImage(1);
                images[1] = loadImage(2);
                updateCityStatus();
                // The same rule applies here with track 2, except that mode 0 still starts track
                // 1.
                if (paused) {
                    if (musicMode == 0) {
                        playMusic(1);
                    } else if (musicMode != 2) {
                        stopMusic();
                        playMusic(2);
                    }
                }
                break;
            case 5:
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                if (titleImage == null) {
                    titleImage = loadImage(303);
                }
                images[3] = loadImage(10);
                // A target city with no stationed generals gets a placeholder avatar and opens
                // straight into army mode with the second choice selected, so tabImage stays
                // unloaded on that path.
                if (gameData.stationedCounts[gameData.targetCity] > 0) {
                    images[0] = loadImage(15);
                    images[1] = createAvatar(gameData.cityGenerals[gameData.targetCity][0]);
                    images[2] = images[1];
                    if (tabImage == null) {
                        tabImage = loadImage(14);
                    }
                } else {
                    images[1] = createAvatar((short) 0);
                    armyMode = true;
                    statusText = "城市基本信息";
                    choiceIndex = 1;
                }
                break;
            case 6:
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                if (titleImage == null) {
                    titleImage = loadImage(303);
                }
                images[0] = createAvatar(gameData.cityFaces[gameData.currentCity]);
                images[1] = loadImage(10);
                images[2] = loadImage(12);
                images[3] = loadImage(307);
                images[4] = loadImage(15);
                if (paused) {
                    if (musicMode == 0) {
                        playMusic(1);
                    } else if (musicMode != 2) {
                        stopMusic();
                        playMusic(2);
                    }
                }
                break;
            case 7:
                images[0] = loadImage(13);
                if (gameData.listCityGenerals) {
                    itemIds = gameData.cityGenerals[gameData.shownCity];
                    itemCount = gameData.generalCounts[gameData.shownCity];
                } else if (gameData.menuGroup == 3 && gameData.menuItem == 5) {
                    isActive = true;
                    itemIds = gameData.altListIds;
                    itemCount = gameData.altListCount;
                } else {
                    itemIds = gameData.listIds;
                    itemCount = gameData.listCount;
                }
                // The page count rounds up at 8 entries per page: 8 items give 1 page and 9 give
                // 2. An empty list gives (0 - 1) / 8 + 1 = 1, because Java integer division
                // truncates toward zero.
                pageCount = (byte) ((itemCount - 1) / 8 + 1);
                pageIndex = 0;
                break;
            case 8:// 征兵--输入界面
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                if (cityImage == null) {
                    cityImage = loadImage(90);
                }
                images[0] = loadImage(89);
                images[1] = loadImage(16);
                images[2] = loadImage(96);
                assignMode = false;
                editing = false;
                active = true;
                digitIndex = 0;
                cooldown = 0;
                cellIndex = 0;
                cellValue = 0;
                for (byte index = 0; index < 4; index++) {
                    digits[index] = 0;
                }
                statusText = "征100兵 需 20金";
                // This uses the same 8-per-page rounding as the list screen, but applied to the
                // generals in the current city.
                pageCount = (byte) ((gameData.generalCounts[gameData.currentCity] - 1) / 8 + 1);
                pageIndex = 0;
                break;
            case 9:
                images[1] = loadImage(16);
                images[2] = loadImage(309);
                if (cityImage == null) {
                    cityImage = loadImage(90);
                }
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                statusText = "城内金子:" + gameData.gold[gameData.currentCity] + "粮食: " + gameData.food[gameData.currentCity] + "宝:" + gameData.treasure[gameData.currentCity];
                // Caps what can be moved so the target city's gold never goes past 9999. For
                // example, with 6000 here and 5000 there, the limit is 9999 - 5000 = 4999.
                displayValues[0] =
                        gameData.gold[gameData.currentCity] + gameData.gold[gameData.targetCity] > 9999 ? (short) (9999 - gameData.gold[gameData.targetCity])
                                : gameData.gold[gameData.currentCity];
                displayValues[1] =
                        gameData.food[gameData.currentCity] + gameData.food[gameData.targetCity] > 9999 ? (short) (9999 - gameData.food[gameData.targetCity])
                                : gameData.food[gameData.currentCity];
                // Treasure uses a cap of 99 rather than 9999, so with 60 here and 50 there, at
                // most 49 can be moved.
                displayValues[2] =
                        gameData.treasure[gameData.currentCity] + gameData.treasure[gameData.targetCity] > 99 ? (short) (99 - gameData.treasure[gameData.targetCity])
                                : gameData.treasure[gameData.currentCity];


                break;
            case 10:
                if (titleImage == null) {
                    titleImage = loadImage(303);
                }
                images[0] = createAvatar(gameData.resultFace);
                statusText = "执行结果";
                break;
            case 11:
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                if (titleImage == null) {
                    titleImage = loadImage(303);
                }
                images[0] = createAvatar(gameData.selectedGeneral);
                statusText = "执行结果";
                break;
            case 12:
                goldAmount = 0;
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                if (cityImage == null) {
                    cityImage = loadImage(90);
                }
                images[1] = loadImage(16);
                images[4] = createAvatar(gameData.selectedGeneral);
                images[5] = loadImage(309);
                statusText = "君主犒赏将士";
                break;
            case 13:
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                if (cityImage == null) {
                    cityImage = loadImage(90);
                }
                images[1] = createAvatar(gameData.selectedGeneral);
                statusText = "将消耗金子" + gameData.actionValue;
                break;
            case 14:
                images[0] = loadImage(16);
                images[1] = loadImage(308);
                if (cityImage == null) {
                    cityImage = loadImage(90);
                }
                images[4] = loadImage(309);
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                displayValues[0] = gameData.gold[gameData.currentCity];
                displayValues[1] = gameData.food[gameData.currentCity];
                statusText = "城内金子:" + displayValues[0] + "粮食: " + displayValues[1];
                break;
            case 15:
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                if (cityImage == null) {
                    cityImage = loadImage(90);
                }
                short value = gameData.generalFaces[gameData.forceLeaders[gameData.chosenForces[0]]];
                images[0] = createAvatar(value);
                statusText = "请选择势力进行操作";
                break;
            case 16:
                for (byte index = 0; index < 4; index++) {
                    digits[index] = 0;
                }
                confirmMode2 = true;
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                if (cityImage == null) {
                    cityImage = loadImage(90);
                }
                images[1] = loadImage(16);
                images[2] = loadImage(308);
                images[3] = loadImage(309);

                // When hasArchive is set, the limits come from the stored amounts instead of the
                // current city's totals.
                if (hasArchive) {
                    // Gold is weighted by 4/3 against food when the pair is tested against the
                    // 9999 cap. For example, with 6000 food the gold limit is (9999 - 6000) * 3 /
                    // 4 = 2999.
                    displayValues[0] =
                            gameData.storedGold * 4 / 3 + gameData.storedFood > 9999 ? (short) ((9999 - gameData.storedFood) * 3 / 4) : gameData.storedGold;
                    // This is the mirror of the gold rule: with 3000 gold, the food limit is (9999
                    // - 3000) * 4 / 3 = 9332, and that value still fits in a short.
                    displayValues[1] =
                            gameData.storedFood * 3 / 4 + gameData.storedGold > 9999 ? (short) ((9999 - gameData.storedGold) * 4 / 3) : gameData.storedFood;
                } else {
                    displayValues[0] =
                            gameData.gold[gameData.currentCity] * 4 / 3 + gameData.food[gameData.currentCity] > 9999 ? (short) ((9999 - gameData.food[gameData.currentCity]) * 3 / 4)
                                    : gameData.gold[gameData.currentCity];
                    displayValues[1] =
                            gameData.food[gameData.currentCity] * 3 / 4 + gameData.gold[gameData.currentCity] > 9999 ? (short) ((9999 - gameData.gold[gameData.currentCity]) * 4 / 3)
                                    : gameData.food[gameData.currentCity];
                }
                break;
            case 17:// 购买兵器界面
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                images[0] = loadImage(93);
                images[1] = loadImage(16);
                statusText = "请选择购买的兵器";
                break;
            case 18:
                if (cityImage == null) {
                    cityImage = loadImage(90);
                }
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                if (cursorImage == null) {
                    cursorImage = loadImage(109);
                }
                isConfirm = false;
                statusText = "请选择记录";
                break;
            case 19:
                if (gameData.actionValue < 14) {
                    images[1] = loadImage(11);
                } else {
                    if (buttonImage == null) {
                        buttonImage = loadImage(20);
                    }
                }
                showAiEvent();
                break;
            case 20:
                // This screen drops the shared background and title images and clears the cache
                // with argument 10 before it loads its own set.
                releaseImages();
                images[0] = loadImage(2);
                images[4] = loadImage(31);
                images[5] = loadImage(51);
                images[6] = loadImage(52);
                // On this screen, mode 0 starts track 1 and any mode other than 3 switches over to
                // track 3.
                if (paused) {
                    if (musicMode == 0) {
                        playMusic(1);
                    } else if (musicMode != 3) {
                        stopMusic();
                        playMusic(3);
                    }
                }

                break;
            case 21:
                menuColumn = 0;
                // The scene type selects the page. Page 3, which comes only from type 2, also
                // loads the wall layer and sets hasWall.
                shopPage = getTypeIndex(gameData.sceneType);
                images[0] = loadImage(98);
                if (shopPage == 3) {
                    images[0] = loadImage(98);
                    images[8] = loadImage(306);
                    hasWall = true;
                }
                images[9] = loadImage(56);
                images[4] = loadImage(63);
                images[2] = loadImage(58);
                images[1] = loadImage(305);
                // posX and posY are passed in as avatar ids here.
                images[5] = createAvatar(posX);
                images[6] = createAvatar(posY);
                break;
            case 22:
                images[0] = loadImage(59);
                images[1] = loadImage(60);
                images[2] = loadImage(304);
                images[3] = createAvatar(posX);
                break;
            case 23:
                gameData.prepareEvent();
                iconImage2 = loadImage(11);
                if (gameData.actionValue == 1) {
                    images[0] = loadImage(132);
                    statusText = gameData.generalNames[gameData.forceLeaders[gameData.eventForce]] + GameData2.eventTexts[gameData.actionValue];
                    hasGold = true;
                } else {
                    images[0] = loadImage(131);
                    statusText = gameData.generalNames[gameData.forceLeaders[gameData.eventForce]] + GameData2.eventTexts[gameData.actionValue];
                    drawLayer = gameData.eventStage;
                }
                break;
            case 24:// 系统设定界面
                if (cityImage == null) {
                    cityImage = loadImage(90);
                }
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                statusText = "系统环境设置";

                // dataBuffer[0] holds the inverse of paused: 0 while paused, 1 otherwise.
                if (paused) {
                    dataBuffer[0] = 0;
                } else {
                    dataBuffer[0] = 1;
                }
                break;
            case 25:
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                statusText = "上下键滚动屏幕";
                break;
            case 26:
                // login screen
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                statusText = "输入会员信息";
                gameData.loadAccount();
                // Saved credentials are copied in only when a user name was loaded; otherwise
                // userName and password keep their earlier values.
                if (gameData.savedUserName != null) {
                    hasSavedAccount = true;
                    userName = gameData.savedUserName;
                    password = gameData.savedPassword;
                }
                break;
            case 27:
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                images[0] = loadImage(310);
                // The avatar shown is indexed through heroIndex[0], so heroIndex and imageIds have
                // to be filled before this screen opens.
                images[1] = createAvatarImage(imageIds[heroIndex[0]]);
                inputBuffer = "";
                selectedIndex = 0;
                heroSelection = 0;
                inputStage = 0;
                inputDone = false;
                editing2 = false;
                // Copies the first 5 entries of each of the 3 backup slots back into generalStats,
                // so every visit to this screen starts from the backed-up values.
                for (byte index = 0; index < 3; index++) {
                    System.arraycopy(backupSlots[index], 0, generalStats[index], 0, 5);
                }
                break;
            default:
                break;
        }

        // Clears the last key before the new screen takes input.
        keyCode = 0;
        resetState();
    }

    /**
     * Maps a scene type to a shop page. Types 0, 1, 3 and 4 give 0, type 6 gives 1, types 5 and 7
     * to 12 give 2, and type 2 gives 3. Any other type falls back to 0.
     */
    private final byte getTypeIndex(byte type) {
        byte typeIndex = 0;
        switch (type) {
            case 0:
            case 1:
            case 3:
            case 4:
                typeIndex = 0;
                break;
            case 2:
                typeIndex = 3;
                break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                typeIndex = 2;
                break;
            case 6:
                typeIndex = 1;
                break;
        }
        return typeIndex;
    }

    /**
     * Places the view origin 3 cells up and left of army 0, then clamps it so baseX stays in 0..21
     * and rowIndex in 0..6. For example, an army at x = 2 gives -1, which is clamped to 0.
     */
    public final void initCenterPos2() {
        log("call initCenterPos()");
        baseX = (byte) (gameData.armyX[0] - 3);
        rowIndex = (byte) (gameData.armyY[0] - 3);
        if (baseX < 0) baseX = 0;
        else if (baseX > 21) baseX = 21;
        if (rowIndex < 0) rowIndex = 0;
        else if (rowIndex > 6) rowIndex = 6;
    }

    /**
     * Resets every battle flag and position ahead of a new battle. offsetX and offsetY go back to
     * 3, not 0.
     */
    public final void clearWarFlags() {
        log("call clearWarFlag()");
        flagD = false;
        flagE = false;
        flagF = false;
        attackMode = false;
        flagH = false;
        flagI = false;
        flagJ = false;
        flagK = false;
        flagL = false;
        freeMove = false;
        canSave = false;
        confirmed2 = false;
        attackerId = 0;
        baseX = 0;
        rowIndex = 0;
        altitude = 0;
        cellY = 0;
        offsetX = 3;
        offsetY = 3;
        endX = 0;
        endY = 0;
        confirmIndex = 0;
        formationIndex = 0;
        subMode = 0;
        dirty = false;
        busy = false;
        flagU = false;
        cityState = 0;
        canRetreat = false;
        hasWall = false;
        battleState = 0;
    }

    /**
     * Unlike clearWarFlags, this resets only the lettered flags and sets flagJ to true.
     */
    public final void resetWarState() {
        flagD = false;
        flagE = false;
        flagF = false;
        attackMode = false;
        flagH = false;
        flagI = false;
        flagJ = true;
        flagK = false;
        flagL = false;
    }

    private final void releaseImages() {
        titleImage = null;
        backgroundImage = null;
        clearImageCache(10);
    }

    /**
     * Draws one of four city info pages, picked by gameData.infoPage. Any value other than 0..3
     * draws no stat lines but still indexes the title table.
     */
    private final void drawCityInfo(Graphics graphics) {
        int offsetY = 0;
        int offsetX = 0;

        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(cityImage, screenWidth >> 1, 40, 17);
        graphics.drawImage(images[1], 107, 59, 20);
        graphics.setColor(16777215);
        graphics.drawRegion(tabImage, 58, 0, 29, 17, 0, 50, 62, 17);
        graphics.drawString(gameData.generalNames[gameData.selectedGeneral], 83, 62, 17);
        switch (gameData.infoPage) {
            case 0:
                infoText = "粮食: " + gameData.food[gameData.currentCity];
                graphics.drawString(infoText, 30, 82, 20);
                infoText = "农业: " + gameData.agriculture[gameData.currentCity];
                graphics.drawString("农业: " + gameData.agriculture[gameData.currentCity], 30, 102, 20);
                break;
            case 1:
                infoText = "金子: " + gameData.gold[gameData.currentCity];
                graphics.drawString(infoText, 30, 82, 20);
                infoText = "工业: " + gameData.industry[gameData.currentCity];
                graphics.drawString(infoText, 30, 102, 20);
                break;

            case 2:
                infoText = "统治: " + gameData.rule[gameData.currentCity];
                graphics.drawString(infoText, 30, 82, 20);
                infoText = "防灾: " + gameData.disasterDefense[gameData.currentCity];
                graphics.drawString(infoText, 30, 102, 20);
                break;
            case 3:
                infoText = "统治: " + gameData.rule[gameData.currentCity];
                graphics.drawString(infoText, 30, 82, 20);
                infoText = "人口: " + gameData.population[gameData.currentCity];
                graphics.drawString(infoText, 30, 102, 20);
                break;
        }
        // infoText is cleared once drawing is done, so it holds nothing between frames.
        infoText = null;
        drawTitle(graphics, GameData2.titles[2][gameData.infoPage]);
        drawStatusLine(graphics);
        drawButtonBar(graphics, choiceIndex);
    }

    private final void drawRewardPanel(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(cityImage, screenWidth >> 1, 40, 17);
        graphics.drawImage(images[4], 55, 55, 17);
        graphics.drawRegion(tabImage, 58, 0, 29, 17, 0, 95, 58, 20);
        graphics.drawString(gameData.generalNames[gameData.selectedGeneral], 97, 86, 20);
        // The two regions step through the strip in opposite directions, 15 pixels per index.
        // Index 0 shows rows 0 and 75, and index 1 shows rows 15 and 60.
        graphics.drawRegion(images[5], 0, 15 * selectedIndex, 27, 15, 0, 30, 115, 20);
        graphics.drawRegion(images[5], 0, 75 - 15 * selectedIndex, 27, 15, 0, 120, 115, 20);
        if (editing) {
            for (byte index = 0; index < 4; index++) {
                if (digitIndex == index) {
                    graphics.setColor(16275794);
                } else {
                    graphics.setColor(16777215);
                }
                // Digit 0 is drawn furthest right and each later digit moves left by
                // columnSpacing, so digits[0] is the lowest place.
                graphics.drawString(String.valueOf(digits[index]), 100 - columnSpacing * index, 114, 24);
            }

            graphics.drawImage(images[1], 92 - columnSpacing * digitIndex, 112, 20);
        } else {
            graphics.drawString(String.valueOf(goldAmount), 86, 114, 17);
        }
        drawTitle(graphics, GameData2.titles[1][2]);
        drawStatusLine(graphics);
        // The error dialog is drawn over the panel while errorFlag is set.
        if (errorFlag) {
            drawDialog(graphics, "奖赏黄金不能为0!");
        }
        if (confirmMode) {
            drawButtonBar(graphics, choiceIndex);
        }
    }
}
