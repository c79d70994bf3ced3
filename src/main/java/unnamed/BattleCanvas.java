package unnamed;

import com.alcatelonetouchx.CanvasPlus;
import com.alcatelonetouchx.JavaMagicGameCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import sango.Sango;

/**
 * Canvas for the battle and map screens. The constructor sets up its fixed tables and UI objects,
 * and the rest of its state starts at zero or false unless it is set below.
 */
public final class BattleCanvas extends JavaMagicGameCanvas implements  CommandListener 
{

    private byte loadState = 0;
    private boolean debugEnabled = false;
    /**
     * Ten image slots. releaseImages clears exactly these ten, so the loop bound there has to
     * change with this length.
     */
    private Image[] images = new Image[10];

    private Image cursorImage;
    private Image buttonImage;
    private Image tabImage;
    private Image cityImage;
    private Image titleImage;
    private Image backgroundImage;
    private Image iconImage;
    private Image iconImage2;
 
    public byte keyCode = 0;
    public GameData gameData;

    private int screenWidth;
    private int screenHeight;
    private byte selectedIndex = 0;
    private byte secondaryIndex = 0;
    private byte boostFactor = 0;
    private boolean hasMessage = false;
    private boolean confirmMode = false;
    private boolean confirmPending = false;
    private byte choiceIndex = 0;
    private byte confirmIndex = 0;
    private byte columnIndex = 0;
    private byte cursorCol = 0;
    private byte cursorRow2 = 0;

    /**
     * Colors are packed 0xRRGGBB ints; 16777215 is white (0xFFFFFF) and 16776960 is yellow
     * (0xFFFF00).
     */
    public int colors[] = {
        16777215, 16776960, 16741219, 3250840, 10232295,
        11339784, 16753920, 2181863, 15147367, 2211047,
        9299745, 6513507
    }
    ;
    /**
     * Font.getFont(0, 0, 8) is the system face, plain style, small size. fontHeight and charWidth
     * are measured once from it, so changing the font here changes every layout that uses them.
     */
    public Font font = Font.getFont(0, 0, 8);
    public int fontHeight = font.getHeight();
    /**
     * Width is measured on a single CJK glyph. CJK glyphs are full-width, so this is the widest
     * cell used for text layout.
     */
    public int charWidth = font.charWidth('\u56fd');
    public String statusText = "";
    private String message = null;
    private String introText = null;
    private String forumUrl = "www.gamesite.example/forum";
    public Player player = null;
    public VolumeControl volumeControl = null;
    public byte musicMode = 0;
    public byte menuMode = 1;
    public boolean paused = false;
    public byte[] dataBuffer;
    private byte menuIndex;
    private byte subState;
    private byte menuCount;
    private int columnSpacing;
    // city ids placed on the 32x30 map grid, 0 = no city
    private byte [][] mapCells;
    private byte selectedCount;
    private boolean armyMode;
    private short score;
    private short[] itemIds;
    private byte itemCount;
    public boolean isActive;
    private byte pageCount;
    private byte pageIndex;
    private boolean pageAdvanced;
    private boolean assignMode;
    private boolean active;
    private byte digitIndex;
    private byte digits[];
    private short cooldown;
    private byte cellIndex;
    private byte assignCounts[][];
    private short cellValue;
    private boolean errorFlag;
    private short slotLimits[];
    private short displayValues[];
    private short goldAmount;
    private boolean cityLoaded;
    private boolean confirmMode2;
    private int delta;
    private boolean inPickMode;
    public Sango midlet;
    public byte menuColumn;
    public boolean selectionLocked;
    public boolean hasWall;
    public byte arrowDirection;
    public byte shopPage;
    public byte drawLayer;
    public byte loginField;
    public byte warState;
    public byte warFlag;
    public byte cursorY;
    public byte warAction;
    public byte duelMode;
    public short mapCursorX;
    public short mapCursorY;
    public boolean conquestPending;
    public boolean inShop;
    public boolean hasGold;
    public boolean introFinished;
    public boolean archiveSaved;
    public boolean isEnabled;
    public boolean wandering;
    public boolean isOnline;
    public boolean isConfirm2;
    public byte roundIndex;
    public byte visibleRows;
    public byte highlightedOption;
    public boolean isConfirm0;
    public boolean suggestionsActive;
    public byte suggestionIndex;
    public boolean historyActive;
    public boolean archivePrompted;
    public boolean isReconnecting;
    public String promptText;
    public byte pendingAction;
    private short goldPick;
    private short foodPick;
    private boolean selectionDone;
    public short targetX;
    public short targetY;
    public boolean missionActive;
    private boolean isFileTransfer;
    public byte downloadStep;
    public short offsetX;
    public short offsetY;
    public short limitX;
    public short limitY;
    public byte pageStep;
    private byte inputIndex;
    public boolean canSelect;
    public int lastTick;
    public int pageTotal;
    public boolean keyLocked;
    public boolean redrawPending;
    public boolean showHelp;
    private byte helpPage;
    private boolean scrolling;
    private boolean scrollDone;
    private byte blinkCounter;
    public byte currentCity;
    public byte stageNumber;
    public byte targetCity;
    public byte sourceCity;
    public byte actionType;
    public boolean showMap;
    public byte commandIndex;
    public boolean commandActive;
    public byte battleRound;
    public byte attackerIndex;
    public byte defenderIndex;
    public boolean battleOver;
    public String commandPrompt;
    public byte selectedCommand;
    public boolean commandConfirmed;
    public int panelY;
    private boolean animating;
    private boolean animationDone;
    private byte animationFrame;
    private int animX;
    private int animY;
    private int animDx;
    private int animDy;
    private int animStep;
    private boolean frameDirty;
    public boolean isConfirm;
    public byte uiState;
    public Form mainForm;
    public Form passwordForm;
    public Form helpForm;
    public Command okCommand;
    public Command backCommand;
    public TextField nameField;
    public TextField spyField;
    public TextField passwordField;
    private String userName;
    private String password;
    private byte inputError;
    public String infoText;
    public byte[] heroIndex;
    public byte[] buttonLayout;
    public byte[][] generalStats;
    public short[] imageIds;
    private byte inputStage;
    private byte heroSelection;
    private boolean inputDone;
    private boolean editing2;
    public byte[][] backupSlots;
    private String inputBuffer;
    private int createCount;
    private boolean creating;
    private boolean mapLoaded;
    public String[] archiveNames;
    public byte archiveIndex;
    private String platform;
    private int lastKey;
    private boolean cancelled;
    public boolean isDownloading;
    public boolean hasSavedAccount;
    private boolean archiveCorrupted;
    private byte loginStep;
    public boolean archiveValid;
    public byte[][] cityList;
    public Dialog controller;

    public BattleCanvas(Sango midlet)
    {
        super(false);
        // Only the middle byte is set; a fresh byte array is zero-filled, so this leaves
        // dataBuffer as {0, 1, 0}.
        byte[] initialBuffer = new byte[3];
        initialBuffer[1] = 1;
        dataBuffer = initialBuffer;
        menuIndex = 0;
        subState = 0;
        menuCount = 5;
        columnSpacing = 8;
        // Each nonzero entry puts one city id on a grid cell. The ids set here run from 1 to 36,
        // each placed once. For example, row3[23] = 29 puts city 29 at row 3, column 23.
        byte[][] cells = new byte[32][];
        cells[0] = new byte[30];
        cells[1] = new byte[30];
        cells[2] = new byte[30];
        byte[] row3 = new byte[30];
        row3[23] = 29;
        cells[3] = row3;
        byte[] row4 = new byte[30];
        row4[2] = 3;
        cells[4] = row4;
        cells[5] = new byte[30];
        byte[] row6 = new byte[30];
        row6[13] = 17;
        row6[20] = 28;
        cells[6] = row6;
        byte[] row7 = new byte[30];
        row7[1] = 1;
        row7[17] = 22;
        cells[7] = row7;
        byte[] row8 = new byte[30];
        row8[19] = 32;
        cells[8] = row8;
        byte[] row9 = new byte[30];
        row9[16] = 20;
        cells[9] = row9;
        byte[] row10 = new byte[30];
        row10[5] = 5;
        row10[11] = 10;
        cells[10] = row10;
        byte[] row11 = new byte[30];
        row11[14] = 13;
        row11[23] = 30;
        cells[11] = row11;
        byte[] row12 = new byte[30];
        row12[19] = 25;
        cells[12] = row12;
        byte[] row13 = new byte[30];
        row13[9] = 9;
        row13[17] = 19;
        cells[13] = row13;
        byte[] row14 = new byte[30];
        row14[22] = 34;
        cells[14] = row14;
        byte[] row15 = new byte[30];
        row15[8] = 6;
        cells[15] = row15;
        byte[] row16 = new byte[30];
        row16[15] = 14;
        row16[20] = 23;
        cells[16] = row16;
        byte[] row17 = new byte[30];
        row17[12] = 12;
        cells[17] = row17;
        byte[] row18 = new byte[30];
        row18[23] = 31;
        cells[18] = row18;
        byte[] row19 = new byte[30];
        row19[9] = 8;
        cells[19] = row19;
        byte[] row20 = new byte[30];
        row20[14] = 15;
        row20[17] = 21;
        row20[20] = 26;
        cells[20] = row20;
        byte[] row21 = new byte[30];
        row21[25] = 35;
        cells[21] = row21;
        cells[22] = new byte[30];
        byte[] row23 = new byte[30];
        row23[5] = 4;
        row23[21] = 27;
        cells[23] = row23;
        byte[] row24 = new byte[30];
        row24[16] = 18;
        cells[24] = row24;
        byte[] row25 = new byte[30];
        row25[24] = 33;
        cells[25] = row25;
        byte[] row26 = new byte[30];
        row26[12] = 11;
        cells[26] = row26;
        cells[27] = new byte[30];
        byte[] row28 = new byte[30];
        row28[9] = 7;
        row28[20] = 24;
        cells[28] = row28;
        byte[] row29 = new byte[30];
        row29[3] = 2;
        row29[16] = 16;
        row29[27] = 36;
        cells[29] = row29;
        cells[30] = new byte[30];
        cells[31] = new byte[30];
        mapCells = cells;
        selectedCount = 0;
        armyMode = false;
        score = 0;
        // itemIds holds up to ten entries and itemCount tracks how many are in use, so the count
        // must stay at or below 10.
        itemIds = new short[10];
        itemCount = 0;
        isActive = false;
        pageCount = 0;
        pageIndex = 0;
        pageAdvanced = false;
        assignMode = false;
        active = true;
        digitIndex = 0;
        digits = new byte[4];
        cooldown = 0;
        cellIndex = 0;
        // Ten rows of four counters each, sized to line up with the ten-entry itemIds.
        assignCounts = new byte[10][4];
        cellValue = 0;
        errorFlag = false;
        slotLimits = new short[3];
        displayValues = new short[3];
        goldAmount = 0;
        cityLoaded = false;
        confirmMode2 = false;
        delta = 0;
        inPickMode = false;
        menuColumn = 0;
        selectionLocked = false;
        hasWall = false;
        arrowDirection = 0;
        shopPage = 0;
        drawLayer = 0;
        loginField = 0;
        warState = 0;
        warFlag = 0;
        cursorY = 0;
        warAction = 0;
        duelMode = 0;
        // The map cursor starts at (3, 3) rather than the origin.
        mapCursorX = 3;
        mapCursorY = 3;
        conquestPending = false;
        inShop = false;
        hasGold = false;
        introFinished = false;
        archiveSaved = false;
        isEnabled = false;
        wandering = false;
        isOnline = false;
        isConfirm2 = false;
        roundIndex = 0;
        // visibleRows sets how many rows of the map are shown at once. At 16 rows, scrolling moves
        // a window over the 32-row grid.
        visibleRows = 16;
        highlightedOption = 0;
        isConfirm0 = false;
        suggestionsActive = false;
        suggestionIndex = 0;
        historyActive = false;
        archivePrompted = false;
        isReconnecting = false;
        pendingAction = 0;
        missionActive = false;
        isFileTransfer = false;
        downloadStep = 0;
        offsetX = 0;
        offsetY = 0;
        limitX = 0;
        limitY = 0;
        pageStep = 1;
        inputIndex = 0;
        canSelect = false;
        keyLocked = false;
        redrawPending = false;
        showHelp = false;
        helpPage = 0;
        scrolling = false;
        scrollDone = false;
        blinkCounter = 0;
        currentCity = 0;
        stageNumber = 1;
        targetCity = 0;
        sourceCity = 0;
        actionType = 0;
        showMap = true;
        commandIndex = 0;
        battleRound = 0;
        attackerIndex = 0;
        defenderIndex = 0;
        commandPrompt = "\u8bf7\u9009\u62e9\u6267\u884c\u547d\u4ee4";
        // -1 means no command is selected yet, because valid selections start at 0.
        selectedCommand = -1;
        commandConfirmed = false;
        panelY = 110;
        animating = false;
        animationDone = false;
        animStep = 1;
        frameDirty = false;
        isConfirm = false;
        uiState = 0;
        // Command types 4 and 7 are Command.OK and Command.EXIT in MIDP, both with priority 1.
        okCommand = new Command("\u786e\u5b9a", 4, 1);
        backCommand = new Command("\u8fd4\u56de", 7, 1);
        // The hero-name field holds at most 4 characters with no input constraint.
        nameField = new TextField("\u6b66\u5c06\u540d", "", 4, 0);
        spyField = new TextField("\u7528\u6237:", "", 30, 0);
        // Constraint 65536 is TextField.PASSWORD, so the entry is masked; the password is limited
        // to 10 characters.
        passwordField = new TextField("\u53e3\u4ee4:", "", 10, 65536);
        userName = "";
        password = "";
        inputError = 0;
        infoText = null;
        // As with dataBuffer, only index 1 is set, which gives {0, 5, 0}.
        byte[] heroDefaults = new byte[3];
        heroDefaults[1] = 5;
        heroIndex = heroDefaults;
        // Read as groups of four bytes, probably x, y, width and height, which gives six
        // rectangles. Their numbers fit inside the 176x220 screen; for example, the first is 28,84
        // with size 42x50.
        buttonLayout = new byte[]{28, 84, 42, 50, 103, 84, 43, 14, 89, 101, 20, 15, 126, 101, 20, 15, 89, 119, 20, 15, 126, 119,
                20, 15};
        // Three rows of five stats, the same shape as backupSlots below.
        generalStats = new byte[3][5];
        // Ten image ids, one for each slot of the images array.
        imageIds = new short[]{234, 235, 236, 237, 238, 229, 230, 231, 232, 233};
        inputStage = 0;
        heroSelection = 0;
        inputDone = false;
        editing2 = false;
        // Two preset five-value rows plus an all-zero third row. generalStats has the same 3x5
        // shape.
        backupSlots = new byte[][]{{20, 80, 60, 60, 70}, {80, 20, 80, 50, 50}, new byte[5]};
        inputBuffer = "";
        createCount = 0;
        creating = false;
        mapLoaded = false;
        // Three save slots, each starting with the same placeholder label.
        archiveNames = new String[]{"\u5c1a\u65e0\u5b58\u6863", "\u5c1a\u65e0\u5b58\u6863", "\u5c1a\u65e0\u5b58\u6863"};
        archiveIndex = 0;
        platform = "";
        lastKey = 0;
        cancelled = false;
        isDownloading = false;
        hasSavedAccount = false;
        archiveCorrupted = false;
        loginStep = 0;
        archiveValid = false;
        cityList = new byte[3][];
        controller = new Dialog(this);
        ((CanvasPlus) this).setFullScreenMode(true);
        // The size is fixed at 176x220 instead of read from getWidth/getHeight, so all layout
        // numbers assume this resolution.
        screenWidth = 176;
        screenHeight = 220;
        this.midlet = midlet;
        // This can be null when the device does not define the property, which replaces the "" set
        // earlier.
        platform = System.getProperty("microedition.platform");
    }

    /**
     * The mode argument is never read. Every call clears all ten slots.
     */
    private final void releaseImages(int mode)
    {
        for (int index = 0; index < 10; index++) {
            images[index] = null;
        }
        // Dropping the references before System.gc() lets the image memory be reclaimed on small
        // heaps. The gc call itself is only a hint to the VM.
        System.gc();
    }

    /**
     * Resets the selection and confirm cursors together, so a new menu never opens with a leftover
     * confirm state. secondaryIndex and columnIndex are left unchanged.
     */
    private final void resetSelection()
    {
        selectedIndex = 0;
        confirmMode = false;
        choiceIndex = 0;
        confirmIndex = 0;
    }
}
