/*
 * Draws every screen of a turn-based strategy game on a full-screen canvas and turns key presses
 * into changes on the shared gameData. setScreen moves actionState from one screen to the next,
 * releasing the images the old screen held and loading the ones the new screen draws. paint draws
 * the screen that matches actionState. keyPressee and keyRepeatee store a compact code in keyCode,
 * which dispatchState, handlePreGameKey, handleWarMapKey, handleClashKey and handleDuelKey read.
 * Many handlers don't switch screens themselves: they set gameData.nextState or call a gameData
 * method. Login and save sync block in polling loops on an HttpLoader, and while they wait
 * networkBusy makes paint add a wait dialog.
 */
package unnamed;

import com.alcatelonetouchx.JavaMagicGameCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import sango.Sango;



/**
 * Implements CommandListener so the forms for the user name, password and hero name report their
 * OK and back commands to commandAction. commandAction stores the entered text and puts this
 * canvas back on the display.
 */
public final class BattleCanvas extends JavaMagicGameCanvas implements  CommandListener 
{

    /**
     * Id of the screen now shown. paint and dispatchState both switch on it, and setScreen is the
     * method that changes it, running the leave step for the old value before the load step for
     * the new one. paint draws the loading screen for -1 and has no case for ids 2 and 3.
     */
    private byte actionState = 0;
    /**
     * log prints only while this is true. With it false, a log call still builds its argument
     * string but prints nothing.
     */
    private boolean debugEnabled = false;
    /**
     * Ten image slots whose meaning changes from screen to screen. setScreen fills the slots the
     * new screen draws, and releaseImages empties all ten whenever most screens are left, so a
     * slot's image never outlives the screen that loaded it unless that screen's leave step skips
     * the release.
     */
    private Image[] images = new Image[10];

    /**
     * These eight images survive screen changes because releaseImages never touches them. Each is
     * loaded the first time a screen finds it null. Only releaseScreenImages (title and
     * background), drawClashScreen's stage 2 (background and city) and confirmSelection (icon) set
     * any of them back to null.
     */
    private Image cursorImage;
    private Image buttonImage;
    private Image tabImage;
    private Image cityImage;
    private Image titleImage;
    private Image backgroundImage;
    private Image iconImage;
    private Image bannerImage;
 
    /**
     * Last key as a code: 1 up, 2 down, 4 left, 8 right, 16 select, 32 back. keyPressee and
     * keyRepeatee write it and the handlers read it. setScreen resets it to 0, so a new screen
     * does not act on the key that opened it.
     */
    public byte keyCode = 0;
    /**
     * Shared game state. The constructor leaves it null, so it has to be assigned before setScreen
     * loads any screen that reads it.
     */
    public GameData gameData;

    /**
     * The screen size is fixed at 176 by 220 in the constructor rather than read from the canvas.
     * Every layout coordinate in the draw methods is tuned to that size.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Generic cursor whose meaning belongs to the current screen: a list row, a save slot, a trade
     * direction, a create-hero field or a ruler number. resetSelection puts it back to 0 on every
     * screen change.
     */
    private byte selectedIndex = 0;
    /**
     * cursorX is the command group on the city command screen, 0 to 5. handleCommandMenuKey wraps
     * it at both ends, and drawCommandMenu draws its rectangle 27 pixels apart per group.
     */
    private byte cursorX = 0;
    /**
     * Entry inside the opened command group, 0 to 3, wrapping at both ends. setScreen rewinds it
     * together with cursorX when the command screen is left.
     */
    private byte column = 0;
    /**
     * While set, paint draws message in a dialog over the current screen. Many key handlers spend
     * the next key only on clearing it.
     */
    private boolean hasMessage = false;
    /**
     * Shows the two-button bar drawn by drawButtonBar. In this mode left and right move between
     * the two buttons instead of changing the screen's own selection.
     */
    private boolean confirmMode = false;
    private boolean subCommandsOpen = false;
    /**
     * Button picked on the two-button bar: 0 for the first and 1 for the second. The handlers flip
     * it with ^= 1 on left or right.
     */
    private byte choiceIndex = 0;
    /**
     * Cursor of the two-choice dialog drawn by drawDialogWithChoices. It is separate from
     * choiceIndex, so a dialog and a screen's own button bar each keep their own position.
     */
    private byte confirmIndex = 0;
    /**
     * Shop category on the weapon shop, 0 to 3. getShopItem uses it to pick one of four item
     * tables, and tryPayCost sends category 3 to the extra-item slot instead of the weapon slot.
     */
    private byte columnIndex = 0;
    /**
     * Map cursor cell on the strategy map, drawn at 6 pixels per cell. handleMapKey keeps the
     * column within 0 to 28 and the row within 0 to 29, and mapCells is read at this cell to find
     * a city.
     */
    private byte mapCursorCol = 0;
    private byte mapCursorRow = 0;

    /**
     * Twelve flag colours indexed by the colorIndex argument of drawFlag. drawMap passes
     * gameData.factionFlags for an owned city and 0 for a city with no lord, while drawLeaderPanel
     * passes the row number 1 to 8.
     */
    public int colors[] = {
        16777215, 16776960, 16741219, 3250840, 10232295,
        11339784, 16753920, 2181863, 15147367, 2211047,
        9299745, 6513507
    }
    ;
    /**
     * fontHeight and charWidth are measured once from this font, so changing the font here changes
     * every layout that uses them.
     */
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public int fontHeight = font.getHeight();
    /**
     * Width of one wide glyph in the small system font. drawWrappedText divides a box width by it
     * to get characters per line, so it assumes every character is this wide.
     */
    public int charWidth = font.charWidth('\u56fd');
    /**
     * Text drawn centred on the bottom line by drawStatusLine. Several draw methods assign it
     * during paint, so a value set by a key handler can be replaced on the next frame.
     */
    public String statusText = "";
    /**
     * Dialog text drawn while hasMessage is set. The AI event screen also draws it directly, and
     * drawClashScreen builds battle event text into it.
     */
    private String message = null;
    /**
     * Line last fetched by advanceIntro. It is copied into statusText, which drawStoryScreen
     * shows.
     */
    private String introText = null;
    /**
     * Text drawn under the registration label on the login screen.
     */
    private String forumUrl = "www.gamesite.example/forum";
    /**
     * Current MIDI player, made by playMusic and closed and cleared by stopMusic. setVolume does
     * nothing while it is null.
     */
    public Player player = null;
    /**
     * Volume control fetched from the player again on each setVolume call.
     */
    public VolumeControl volumeControl = null;
    /**
     * Track number last requested through musicPath, or 0 after stopMusic. setScreen compares it
     * with the track a screen wants, so it decides whether the music is restarted on a screen
     * change.
     */
    public byte currentTrack = 0;
    /**
     * Volume step 0 to 4, copied from settingValues[2] when the settings are confirmed. setVolume
     * turns it into a level of 10 + 20 * step.
     */
    public byte volumeLevel = 1;
    /**
     * Music switch. setScreen and handleOptionsKey start or change tracks only while it is true.
     */
    public boolean musicOn = false;
    /**
     * Working values of the three settings rows. Indexes 0 and 1 are switches held at 0 or 1, and
     * index 2 a level held within 0 to 4. On confirm only indexes 0 and 2 are read.
     */
    public byte[] settingValues;
    /**
     * Selected row on the settings screen, 0 to 2.
     */
    private byte menuIndex;
    /**
     * Sub-screen of the title screen: 0 main menu, 1 save list, 2 ruler choice. setScreen(1) puts
     * it back to 0.
     */
    private byte subState;
    /**
     * Number of main menu entries. Left and right wrap selectedIndex within 0 to menuCount - 1.
     */
    private byte menuCount;
    /**
     * Pixel step between the four digits of every number field. Digit n is drawn columnSpacing * n
     * to the left of the units digit.
     */
    private int columnSpacing;
    // city ids placed on the 32x30 map grid, 0 = no city
    private byte [][] mapCells;
    /**
     * Number of entries flagged in a multi-select list. toggleListItem and toggleCustomListItem
     * keep it in step with gameData.selectedFlags, and the decide row opens the confirm bar only
     * while it is above 0.
     */
    private byte selectedCount;
    /**
     * Flag reused by several screens. On the city detail screen it shows city data only, on the
     * general list it raises the dialog from showAbandonCityPrompt, and on the plan panel it shows
     * a blocking dialog.
     */
    private boolean armyMode;
    /**
     * Id of the one entry chosen in a single-select list, or 0 for none.
     */
    private short chosenItemId;
    /**
     * Entry ids of the list on screen 7. setScreen points it at an array from gameData, replacing
     * the ten-element array made in the constructor.
     */
    private short[] itemIds;
    /**
     * Number of valid entries in itemIds. The decide row sits at this index, after the last entry.
     */
    private byte itemCount;
    /**
     * Set when screen 7 lists gameData.altListIds for command 3 at step 5. drawCommandHint then
     * shows its own prompt.
     */
    public boolean choosingCommander;
    /**
     * Paging for lists of eight rows. pageCount is (count - 1) / 8 + 1 and pageIndex the page
     * shown, counted from 0.
     */
    private byte pageCount;
    private byte pageIndex;
    /**
     * Second phase of the recruit screen. It is false while the number of new soldiers is entered
     * and true while soldiers are shared among the city's generals.
     */
    private boolean assignMode;
    /**
     * True while a number is entered digit by digit. Up and down then change the digit at
     * digitIndex instead of moving the selection.
     */
    private boolean editing;
    /**
     * In assignMode, true while up and down move between generals and false while they edit the
     * chosen general's count.
     */
    private boolean choosingRow;
    /**
     * Digit being edited, 0 for units up to 3 for thousands. nextIndex (left key) moves to a
     * higher place and prevIndex (right key) to a lower one, both clamped.
     */
    private byte digitIndex;
    /**
     * Four decimal digits, units first, so {5, 2, 1, 0} holds 125. Several screens replace this
     * array with the one valueToDigits returns.
     */
    private byte digits[];
    /**
     * Soldiers not yet given to any general during assignment. Each change to a general's count is
     * taken from it or returned to it.
     */
    private short soldierPool;
    /**
     * Row of the general edited on the current assignment page, 0 to 7, or the decide row after
     * the last general.
     */
    private byte cellIndex;
    /**
     * Digit arrays for up to ten generals, indexed by the absolute row, which is pageIndex * 8 +
     * cellIndex.
     */
    private byte assignCounts[][];
    /**
     * The edited general's count before the latest digit change. The difference to the new count
     * is what moves in or out of soldierPool.
     */
    private short cellValue;
    /**
     * Raised when an amount is confirmed as zero. The screen then shows an error dialog, and the
     * handler spends the next key clearing it.
     */
    private boolean errorFlag;
    /**
     * Amounts entered on the transport screen, in the order gold, food and treasure. This matches
     * amountLimits and the rows drawn by drawTransferRows.
     */
    private short transferAmounts[];
    /**
     * Upper bound for each amount row, filled by setScreen when the transport, plan or trade
     * screen opens. exceedsDigits is used to undo any digit change that goes above it.
     */
    private short amountLimits[];
    /**
     * Gold amount entered on the reward screen. The select key stores the digits here.
     */
    private short goldAmount;
    /**
     * On the city detail screen, true while one of the city's generals is shown instead of the
     * city data.
     */
    private boolean showingGenerals;
    /**
     * First phase of the trade screen. It is true while the trade direction is picked and false
     * while the amount is entered.
     */
    private boolean choosingTradeType;
    /**
     * Amount the entered value converts to. drawTradeScreen recomputes it on every frame, and
     * handleTradeKey computes it again when a trade is applied.
     */
    private int delta;
    /**
     * Set when the title menu opens the save list. The save-list keys act only while it is true.
     */
    private boolean inPickMode;
    /**
     * Application object that owns this canvas. It supplies the Display, starts the game and
     * quits.
     */
    public Sango sango;
    /**
     * Index of the own war unit being deployed, moved or commanded, into gameData.unitX, unitY and
     * unitGenerals.
     */
    public byte currentUnit;
    /**
     * False during the first deployment, when each unit gets deploySteps free steps. It is true
     * afterwards, when each step costs gameData.movePoints.
     */
    public boolean deploymentDone;
    /**
     * Set by selectInitialPosition after it loads currentUnit, and cleared by placeUnit so that
     * the next unit gets loaded.
     */
    public boolean deployUnitLoaded;
    /**
     * Free steps left for the unit being deployed. It is set to 3 for each unit, and a move with
     * none left is refused.
     */
    public byte deploySteps;
    /**
     * Top-left map cell of the war-map view, which is 11 cells wide and 13 high.
     */
    public byte baseX;
    public byte baseY;
    /**
     * Map cell of the unit being moved. The move methods step it one cell at a time and write it
     * to gameData.unitX and unitY.
     */
    public byte cellX;
    public byte cellY;
    /**
     * Snapshots taken when a move, tactic or scout starts, so the back key can put the unit,
     * cursor and view back. savedX and savedY hold a map cell for a move but a cursor offset for a
     * tactic or scout.
     */
    public byte savedX;
    public byte savedY;
    public byte savedBaseX;
    public byte savedBaseY;
    /**
     * Cursor position inside the war-map view, in cells. The map cell under the cursor is (baseX +
     * offsetX, baseY + offsetY).
     */
    public short offsetX;
    public short offsetY;
    /**
     * Mode flags of the war map. clearWarFlags resets them all and resetWarState returns to unit
     * selection. onLeft, onRight, processActions and handleWarMapKey test them in a fixed order,
     * and more than one can be set at once.
     */
    public boolean unitMoveMode;
    public boolean scoutMode;
    public boolean tacticMode;
    public boolean attackMode;
    public boolean commandMenu;
    public boolean tacticMenu;
    public boolean selectingUnit;
    public boolean commandActive;
    public boolean infoShown;
    /**
     * Tactic shown in the map tactic list and in the clash tactic panel. The map list keeps it
     * below tacticCount, and the clash panel within 0 to 5.
     */
    public byte tacticIndex;
    /**
     * Number of tactics the chosen general knows, from gameData.countKnownTactics. adjustMenu and
     * drawTacticPanel bound tacticIndex with it.
     */
    public byte tacticCount;
    /**
     * War command picked on the command bar, 0 to 5 with wraparound. processActions passes it to
     * applyCommand.
     */
    public byte commandIndex;
    /**
     * True while the result panel of a map tactic is up. The next key closes it and reopens the
     * command bar.
     */
    public boolean tacticShown;
    public boolean retreatMenu;
    /**
     * gameData.movePoints as it was before a move began, restored when the move is cancelled.
     */
    public byte savedActionPoints;
    /**
     * True once the unit has moved at least one cell since its move began. The back key undoes
     * those steps while it is set.
     */
    public boolean dirty;
    /**
     * villagePrompt and healPrompt each show dialogText with a yes/no choice. While either is up,
     * left and right only move confirmIndex.
     */
    public boolean villagePrompt;
    public boolean healPrompt;
    public String dialogText;
    /**
     * War-map message id. It is drawn through getMessage while above 0. handleWarMapKey resets it
     * to 0 and, for several ids, also sets gameData.nextState.
     */
    public byte messageCode;
    /**
     * Amounts chosen on the plan panel. handleMarchSupplyKey fills them from the digits and passes
     * them to gameData.submitMarch.
     */
    private short goldPick;
    private short foodPick;
    /**
     * Makes the plan panel show a dialog. While it is set, left and right toggle choiceIndex.
     */
    private boolean governorPrompt;
    /**
     * General ids of the two sides in the war, clash and duel screens. targetGeneral is also the
     * scouted general. setScreen passes both to createAvatar on the clash and duel screens.
     */
    public short ownGeneral;
    public short targetGeneral;
    /**
     * When set, choosing a retreat city keeps the retreat list up, and the back key cannot close
     * it.
     */
    public boolean forcedRetreat;
    /**
     * Set for clash scenes of terrainIndex 3. drawTerrain then draws the wall tiles from
     * images[8].
     */
    private boolean hasWall;
    /**
     * First field column shown in the clash battle view, 0 to 5. Unit and arrow x positions
     * subtract scrollColumn * 16.
     */
    public byte scrollColumn;
    /**
     * Arrow position and target in field pixels, which are cells times 16. drawArrow steps arrowX
     * or arrowY toward endX or endY.
     */
    public short arrowX;
    public short arrowY;
    public short endX;
    public short endY;
    /**
     * Clash screen stage: 1 formation choice, 2 battle. confirmSelection moves it from 1 to 2.
     */
    public byte clashStage;
    /**
     * Formation chosen on the clash screen, 0 to 3. It is passed to gameData.setFormations when
     * the battle starts.
     */
    private byte menuColumn;
    /**
     * Marks that a battle event message has been built. The first frame that sees the event only
     * sets it, and later frames raise hasMessage. Clearing the message while it is set sends
     * nextState 2.
     */
    public boolean eventPending;
    /**
     * Pixel origin of the clash minimap, set by drawGrid. Each field cell takes 3 by 3 pixels from
     * this point.
     */
    public int gridX;
    public int gridY;
    /**
     * Set by startArrowShot and cleared by drawArrow when the arrow reaches its target.
     */
    public boolean arrowActive;
    /**
     * oxenPending blocks clash keys while it is set. Like enemyOxenPending, it also draws a marker
     * beside the first unit of its side.
     */
    public boolean oxenPending;
    public boolean enemyOxenPending;
    /**
     * Arrow direction set by startArrowShot: 2 when y falls, 8 when y grows, 4 when x falls and 6
     * when x grows.
     */
    private byte arrowDirection;
    /**
     * Set when tactic 1 succeeds. Clearing its success message then sends nextState 1.
     */
    private boolean withdrawPending;
    /**
     * True while the clash tactic panel is open. Left and right then change tacticIndex.
     */
    private boolean clashTacticMenu;
    /**
     * Terrain column chosen by getTypeIndex from gameData.sceneType. drawTerrain uses it to pick a
     * 64-pixel column of the tile sheet.
     */
    private byte terrainIndex;
    /**
     * Duel phase: 0 runs the exchange, and 1 to 3 settle the result in drawDuelStage.
     * handleDuelKey copies duelEnding into it.
     */
    public byte duelPhase;
    /**
     * Stage of an exchange: 1 walk in, 2 strike, 3 walk back. drawAnimation switches on it, and
     * the animate methods move it on.
     */
    public byte animStep;
    /**
     * Frame count within the current stage, reset to 0 at every stage change.
     */
    public byte animFrame;
    /**
     * Player's duel action 0 to 5, shown as a 3 by 2 grid: 0 to 2 are strikes, 3 persuade, 4
     * escape and 5 surrender.
     */
    public byte actionIndex;
    /**
     * Enemy's action from gameData.pickAction, numbered the same way as actionIndex.
     */
    public byte enemyAction;
    /**
     * True while the player picks an action. handleDuelKey clears it to start the picked action.
     */
    public boolean choosingAction;
    /**
     * 0 while the player's action runs, above 0 while the enemy's runs.
     */
    public byte actionStep;
    /**
     * Records which side a duel result favours or which side fell. drawDuelStage and
     * drawBattleFrame read it.
     */
    public boolean playerGeneralOut;
    /**
     * Outcome code of the current exchange, where 1 comes from markDuelFallen. While it is above
     * 0, drawDuelStage draws drawBattleFrame instead of the next action.
     */
    public byte duelEnding;
    /**
     * Frame count for the fall animation in drawBattleFrame, stopped at 3.
     */
    public byte counter;
    /**
     * Place of the fallen pair, 0 or 1, set by markDuelFallen.
     */
    public byte fallenOffset;
    public boolean persuadePending;
    /**
     * Duel prompt, copied into statusText by drawStatusBar on every frame.
     */
    public String battleMessage;
    /**
     * Index into GameText.duelMessages shown as a dialog, or -1 for none. handleDuelKey clears it
     * and sets nextState 1.
     */
    public byte duelResult;
    /**
     * True when the shop or trade screen was opened from a village during a war. Prices and trades
     * then use the army's gold and food, items go to ownGeneral, and results go to
     * gameData.nextState instead of finishCityCommand or closeTrade.
     */
    public boolean inVillage;
    /**
     * Top y of both duel sprites.
     */
    public int duelSpriteY;
    /**
     * skipIntro makes the next key on the story screen start the game without the intro lines.
     * introFinished has the same effect once every line has been shown.
     */
    private boolean skipIntro;
    private boolean introFinished;
    /**
     * Next intro line to fetch, 0 to 6. setScreen starts it at gameData.eventStage.
     */
    private byte introLineIndex;
    /**
     * Layout values written by drawWrappedText on each call. moveScroll reads lineCount and
     * visibleLines back for its scroll bound.
     */
    private int charsPerLine;
    private int visibleLines;
    private int lineCount;
    /**
     * First text line drawn by drawWrappedText. moveScroll is the only method that changes it.
     */
    private int scrollLine;
    /**
     * x offset of the progress marker on the loading screen.
     */
    private int loadingProgress;
    /**
     * Reentry guard for paint, set by tryBeginPaint and cleared when paint ends.
     */
    private boolean inPaint;
    /**
     * True from a key repeat until the next key release.
     */
    public boolean keyRepeating;
    /**
     * Focused login row: 0 user name, 1 password, 2 remember box, 3 buttons.
     */
    public byte loginField;
    /**
     * Text-entry forms, built on first use and kept for later visits.
     */
    public Form userNameForm;
    public Form passwordForm;
    public Form generalNameForm;
    /**
     * okCommand makes commandAction copy the field text into its value; backCommand only returns
     * to this canvas.
     */
    public Command okCommand;
    public Command backCommand;
    public TextField generalNameField;
    public TextField userNameField;
    public TextField passwordField;
    /**
     * Login values taken from the forms or from the saved account. They are sent with login and
     * save requests.
     */
    private String userName;
    private String password;
    /**
     * Login input error: 1 is a missing user name, 2 a missing password. Select clears it and
     * moves focus to row inputError - 1.
     */
    private byte inputError;
    /**
     * Scratch string for composed text. The draw methods set it back to null after drawing.
     */
    public String infoText;
    /**
     * Avatar choice per hero preset, as an index into imageIds. Preset 0 uses 0 to 4, preset 1
     * uses 5 to 9 and preset 2 a random 0 to 9.
     */
    public byte[] heroIndex;
    /**
     * Six rectangles of four bytes each (x, y, width, height) for the create-hero fields. Field n
     * starts at fieldRects[n * 4], and fields 2 to 5 hold the four stats.
     */
    public byte[] fieldRects;
    /**
     * Working stats of the three presets. Columns 0 to 3 are stats and column 4 the free points.
     * setScreen(27) copies baseStats into it.
     */
    public byte[][] generalStats;
    /**
     * Avatar ids of the create-hero screen, indexed by heroIndex.
     */
    public short[] imageIds;
    /**
     * Create-hero row group: 0 preset choice, 1 fields, 2 button bar.
     */
    private byte inputStage;
    /**
     * Hero preset 0 to 2. Preset 2 is the random preset, whose stats cannot be adjusted.
     */
    private byte heroSelection;
    /**
     * True while up and down raise or lower the selected stat.
     */
    private boolean adjustingStat;
    /**
     * True while up and down cycle the avatar.
     */
    private boolean choosingAvatar;
    /**
     * Starting stats of the presets, and lowerStat never goes below them. Row 2 stays zero,
     * because the random preset writes its values into generalStats only.
     */
    public byte[][] baseStats;
    /**
     * Name typed into the hero-name form. An empty name blocks creation.
     */
    private String newGeneralName;
    /**
     * Row of the create/delete sub-menu, 0 or 1.
     */
    private int createMenuChoice;
    /**
     * True while the create/delete sub-menu is open on the title screen.
     */
    private boolean creating;
    /**
     * True while a network request runs. paint then adds a wait dialog, and the back key aborts
     * the request.
     */
    private boolean networkBusy;
    /**
     * Label shown for each of the three save slots.
     */
    public String[] archiveNames;
    /**
     * Slot being saved or loaded, sent with upload and download requests.
     */
    public byte archiveIndex;
    /**
     * Device platform property, sent with every network request.
     */
    private String platform;
    /**
     * Last error code from setNetError, 10 to 13. The request methods treat values below 10 as no
     * error and reset it after an error.
     */
    private int netErrorCode;
    /**
     * Set when the user aborts a request. The waiting method then returns without reading a reply.
     */
    private boolean cancelled;
    /**
     * True after a successful login. Slot 0 can be used over the network only while it is set.
     */
    public boolean loggedIn;
    /**
     * The remember-login box. doLogin saves or clears the stored account depending on it.
     */
    public boolean hasSavedAccount;
    /**
     * True while the connection choice box is up on the login screen.
     */
    private boolean choosingConnection;
    /**
     * Connection choice, 0 or 1, copied into HttpLoader.useProxy before logging in.
     */
    private byte connectionChoice;
    /**
     * True while a dialog asks whether to go to the login screen.
     */
    public boolean isConfirm;
    /**
     * Byte data of each save slot, filled on save and read on load.
     */
    public byte[][] archives;
    /**
     * Network helper, built with a reference to this canvas.
     */
    public HttpLoader netLoader;

    /**
     * Gives every field its start value and builds the city map, the form fields and the network
     * helper. gameData is not assigned here.
     */
    public BattleCanvas(Sango sango)
    {
        super(false);
        settingValues = new byte[]{0, 1, 0};
        menuIndex = 0;
        subState = 0;
        menuCount = 5;
        columnSpacing = 8;
        // Each nonzero entry puts one city id on a grid cell. The ids run from 1 to 36, each placed
        // once. For example, mapCells[3][23] = 29 puts city 29 at row 3, column 23.
        mapCells = new byte[32][30];
        mapCells[3][23] = 29;
        mapCells[4][2] = 3;
        mapCells[6][13] = 17;
        mapCells[6][20] = 28;
        mapCells[7][1] = 1;
        mapCells[7][17] = 22;
        mapCells[8][19] = 32;
        mapCells[9][16] = 20;
        mapCells[10][5] = 5;
        mapCells[10][11] = 10;
        mapCells[11][14] = 13;
        mapCells[11][23] = 30;
        mapCells[12][19] = 25;
        mapCells[13][9] = 9;
        mapCells[13][17] = 19;
        mapCells[14][22] = 34;
        mapCells[15][8] = 6;
        mapCells[16][15] = 14;
        mapCells[16][20] = 23;
        mapCells[17][12] = 12;
        mapCells[18][23] = 31;
        mapCells[19][9] = 8;
        mapCells[20][14] = 15;
        mapCells[20][17] = 21;
        mapCells[20][20] = 26;
        mapCells[21][25] = 35;
        mapCells[23][5] = 4;
        mapCells[23][21] = 27;
        mapCells[24][16] = 18;
        mapCells[25][24] = 33;
        mapCells[26][12] = 11;
        mapCells[28][9] = 7;
        mapCells[28][20] = 24;
        mapCells[29][3] = 2;
        mapCells[29][16] = 16;
        mapCells[29][27] = 36;
        selectedCount = 0;
        armyMode = false;
        chosenItemId = 0;
        itemIds = new short[10];
        itemCount = 0;
        choosingCommander = false;
        pageCount = 0;
        pageIndex = 0;
        assignMode = false;
        editing = false;
        choosingRow = true;
        digitIndex = 0;
        digits = new byte[4];
        soldierPool = 0;
        cellIndex = 0;
        assignCounts = new byte[10][4];
        cellValue = 0;
        errorFlag = false;
        transferAmounts = new short[3];
        amountLimits = new short[3];
        goldAmount = 0;
        showingGenerals = false;
        choosingTradeType = false;
        delta = 0;
        inPickMode = false;
        currentUnit = 0;
        deploymentDone = false;
        deployUnitLoaded = false;
        deploySteps = 0;
        baseX = 0;
        baseY = 0;
        cellX = 0;
        cellY = 0;
        savedX = 0;
        savedY = 0;
        savedBaseX = 0;
        savedBaseY = 0;
        // The war cursor starts 3 cells in from the view corner, the same start clearWarFlags
        // uses.
        offsetX = 3;
        offsetY = 3;
        unitMoveMode = false;
        scoutMode = false;
        tacticMode = false;
        attackMode = false;
        commandMenu = false;
        tacticMenu = false;
        selectingUnit = false;
        commandActive = false;
        infoShown = false;
        tacticIndex = 0;
        // 16 is only a start value. applyCommand replaces it with the general's real tactic count.
        tacticCount = 16;
        commandIndex = 0;
        tacticShown = false;
        retreatMenu = false;
        savedActionPoints = 0;
        dirty = false;
        villagePrompt = false;
        healPrompt = false;
        messageCode = 0;
        forcedRetreat = false;
        hasWall = false;
        scrollColumn = 0;
        arrowX = 0;
        arrowY = 0;
        endX = 0;
        endY = 0;
        // The clash screen starts in formation choice.
        clashStage = 1;
        menuColumn = 0;
        eventPending = false;
        arrowActive = false;
        oxenPending = false;
        enemyOxenPending = false;
        arrowDirection = 0;
        withdrawPending = false;
        clashTacticMenu = false;
        terrainIndex = 0;
        duelPhase = 0;
        // A duel exchange starts with the walk-in stage.
        animStep = 1;
        animFrame = 0;
        actionIndex = 0;
        enemyAction = 0;
        choosingAction = true;
        actionStep = 0;
        duelEnding = 0;
        counter = 0;
        fallenOffset = 0;
        battleMessage = "\u8bf7\u9009\u62e9\u6267\u884c\u547d\u4ee4";
        // -1 means no duel result dialog is pending.
        duelResult = -1;
        inVillage = false;
        duelSpriteY = 110;
        skipIntro = false;
        introFinished = false;
        // The loading marker starts one pixel in from x 53.
        loadingProgress = 1;
        inPaint = false;
        keyRepeating = false;
        loginField = 0;
        okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
        backCommand = new Command("\u8fd4\u56de", Command.EXIT, 1);
        // The hero-name field holds at most 4 characters.
        generalNameField = new TextField("\u6b66\u5c06\u540d", "", 4, TextField.ANY);
        userNameField = new TextField("\u7528\u6237:", "", 30, TextField.ANY);
        // The password is masked and limited to 10 characters.
        passwordField = new TextField("\u53e3\u4ee4:", "", 10, TextField.PASSWORD);
        userName = "";
        password = "";
        inputError = 0;
        infoText = null;
        // Preset 1 starts at imageIds[5], the first of its five avatars. Preset 2 gets its value
        // when it is rolled.
        heroIndex = new byte[]{0, 5, 0};
        // Six create-hero field rectangles, four bytes each. For example the first one is at x 28,
        // y 84, 42 wide and 50 high.
        fieldRects = new byte[]{28, 84, 42, 50, 103, 84, 43, 14, 89, 101, 20, 15, 126, 101, 20, 15, 89, 119, 20, 15, 126, 119,
                20, 15};
        // Three rows of five stats, the same shape as baseStats below.
        generalStats = new byte[3][5];
        // Ten avatar ids: the first five for preset 0 and the last five for preset 1.
        imageIds = new short[]{234, 235, 236, 237, 238, 229, 230, 231, 232, 233};
        inputStage = 0;
        heroSelection = 0;
        adjustingStat = false;
        choosingAvatar = false;
        // Each preset has four stats and a free-point pool at index 4: 70 points for the first
        // preset and 50 for the second.
        baseStats = new byte[][]{{20, 80, 60, 60, 70}, {80, 20, 80, 50, 50}, new byte[5]};
        newGeneralName = "";
        createMenuChoice = 0;
        creating = false;
        networkBusy = false;
        // Each slot starts with the same placeholder label until a save or a login replaces it.
        archiveNames = new String[]{"\u5c1a\u65e0\u5b58\u6863", "\u5c1a\u65e0\u5b58\u6863", "\u5c1a\u65e0\u5b58\u6863"};
        archiveIndex = 0;
        platform = "";
        netErrorCode = 0;
        cancelled = false;
        loggedIn = false;
        hasSavedAccount = false;
        choosingConnection = false;
        connectionChoice = 0;
        isConfirm = false;
        archives = new byte[3][];
        netLoader = new HttpLoader(this);
        // The canvas takes the full screen, but layout uses the fixed 176 by 220 size set next
        // instead of the canvas's own size.
        setFullScreenMode(true);
        screenWidth = 176;
        screenHeight = 220;
        this.sango = sango;
        // The platform string is appended to login, upload and download requests.
        platform = System.getProperty("microedition.platform");
    }

    /**
     * Drops the references in all ten per-screen slots and asks for a collection, so the old
     * screen's images can be freed before the next screen loads its own.
     */
    private final void releaseImages(int mode)
    {
        for (int index = 0; index < 10; index++) {
            images[index] = null;
        }
        System.gc();
    }

    /**
     * Resets the selection and confirm cursors together, so a new menu never opens with a leftover
     * confirm state. cursorX and columnIndex are left unchanged.
     */
    private final void resetSelection()
    {
        selectedIndex = 0;
        confirmMode = false;
        choiceIndex = 0;
        confirmIndex = 0;
    }

    // Releases what the current screen holds, then loads what the next screen needs.
    public final synchronized void setScreen(byte screenId) {
        // The first switch runs on the screen being left and drops its images and leftover input
        // state. The second switch runs on the new screen and loads what it draws.
        log("curScreenID:" + actionState);

        switch (actionState) {
            case 0:
                releaseImages(1);
                break;
            case 4:
                releaseImages(2);
                break;
            case 5:
                releaseImages(3);
                // Leaving the city detail screen clears both of its view flags, so the next visit
                // starts on the city page.
                showingGenerals = false;
                armyMode = false;
                break;
            case 6:
                releaseImages(4);
                // Leaving the command menu closes the sub-command bar and rewinds its cursors,
                // then also runs the general-list cleanup below.
                subCommandsOpen = false;
                cursorX = 0;
                column = 0;
                // falls through
            case 7:
                releaseImages(1);
                // The general list's own selection state is cleared here. gameData.selectedFlags
                // is not touched.
                selectedCount = 0;
                armyMode = false;
                chosenItemId = 0;
                choosingCommander = false;
                break;
            case 8:// 征兵--输入界面
                releaseImages(3);
                // The four digits are cleared so the next number entry starts at 0.
                for (byte index = 0; index < 4; index++) {
                    digits[index] = 0;
                }
                break;
            case 9:
                // Transport amounts are cleared so the next transport starts empty.
                for (byte index = 0; index < 3; index++) {
                    transferAmounts[index] = 0;
                }
                releaseImages(4);
                releaseImages(1);

                break;
            case 10:
                releaseImages(1);
                break;
            case 11:
                releaseImages(1);
                break;
            case 12:
                // Leaving the reward screen clears its digits and its gold amount.
                releaseImages(6);
                for (byte index = 0; index < 4; index++) {
                    digits[index] = 0;
                }
                goldAmount = 0;
                break;
            case 13:
                releaseImages(3);
                break;
            case 14:
                for (byte index = 0; index < 4; index++) {
                    digits[index] = 0;
                }
                releaseImages(5);
                // The plan amounts are cleared along with the digits.
                goldPick = 0;
                foodPick = 0;
                break;
            case 15:
                releaseImages(1);
                break;
            case 16:
                releaseImages(5);
                for (byte index = 0; index < 4; index++) {
                    digits[index] = 0;
                }
                // inVillage is cleared when the trade or shop screen is left, so the next trade
                // uses the city's stores again.
                inVillage = false;
                break;
            case 17:// 购买兵器界面
                releaseImages(2);
                columnIndex = 0;
                inVillage = false;
                break;
            case 19:
                releaseImages(2);
                break;
            case 20:
                releaseImages(7);
                break;
            case 21:
                releaseImages(10);
                hasWall = false;
                break;
            case 22:
                releaseImages(3);
                // Leaving the duel puts every duel field back to its constructor value, so the
                // next duel starts in phase 0 with the player choosing.
                duelPhase = 0;

                animStep = 1;
                animFrame = 0;
                actionIndex = 0;
                enemyAction = 0;
                choosingAction = true;
                actionStep = 0;
                playerGeneralOut = false;
                duelEnding = 0;
                counter = 0;
                fallenOffset = 0;
                persuadePending = false;
                duelResult = -1;
                hasMessage = false;
                break;
            case 27:
                // The name field is emptied so the next hero starts without the old name.
                generalNameField.setString("");
                releaseImages(2);
                break;
            default:
                break;
        }

        // actionState changes only after the leave step, so the leave switch above still saw the
        // old screen.
        actionState = screenId;


        log("nextScreenID:" + actionState);
        switch (actionState) {
            case 0:
                images[0] = loadImage(300);
                break;
            case 1:
                // The title screen always opens on the main menu.
                subState = 0;
                images[0] = loadImage(106);
                images[1] = loadImage(107);
                if (cursorImage == null) {
                    cursorImage = loadImage(109);
                }
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                // Music only changes while musicOn is set. Mode 0 starts track 1, and any mode
                // other than 1 stops the current track and restarts track 1.
                if (musicOn) {
                    if (currentTrack == 0) {
                        playMusic(1);
                    } else if (currentTrack != 1) {
                        stopMusic();
                        playMusic(1);
                    }
                }

                break;
            case 4:
                images[0] = loadImage(1);
                images[1] = loadImage(2);
                // Sets the status line for whatever city the map cursor is on.
                updateCityStatus();
                if (musicOn) {
                    if (currentTrack == 0) {
                        playMusic(1);
                    } else if (currentTrack != 2) {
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
                // With generals in the city, slots 1 and 2 both get the first general's avatar.
                // With none, the screen shows city data only.
                if (gameData.cityGeneralCounts[gameData.selectedCity] > 0) {
                    images[0] = loadImage(15);
                    images[1] = createAvatar(gameData.cityGenerals[gameData.selectedCity][0]);
                    images[2] = images[1];
                    if (tabImage == null) {
                        tabImage = loadImage(14);
                    }
                } else {
                    // Avatar 0 stands in for a city without generals.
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
                // The command menu shows the avatar of the current city's governor.
                images[0] = createAvatar(gameData.cityGovernors[gameData.currentCity]);
                images[1] = loadImage(10);
                images[2] = loadImage(12);
                images[3] = loadImage(307);
                images[4] = loadImage(15);
                if (musicOn) {
                    if (currentTrack == 0) {
                        playMusic(1);
                    } else if (currentTrack != 2) {
                        stopMusic();
                        playMusic(2);
                    }
                }
                break;
            case 7:
                images[0] = loadImage(13);
                // The list source depends on the command: the shown city's generals when
                // listCityGenerals is set, the alternative list for command 3 at step 5, and
                // listIds otherwise.
                if (gameData.listCityGenerals) {
                    itemIds = gameData.cityGenerals[gameData.shownCity];
                    itemCount = gameData.cityGeneralCounts[gameData.shownCity];
                } else if (gameData.currentCommand == 3 && gameData.commandStep == 5) {
                    choosingCommander = true;
                    itemIds = gameData.altListIds;
                    itemCount = gameData.altListCount;
                } else {
                    itemIds = gameData.listIds;
                    itemCount = gameData.listCount;
                }
                // For example 17 entries give 16 / 8 + 1 = 3 pages, and 0 entries give -1 / 8 + 1
                // = 1 page, because integer division truncates toward zero.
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
                // The recruit screen always opens in its first phase, with all editing state
                // cleared.
                assignMode = false;
                editing = false;
                choosingRow = true;
                digitIndex = 0;
                soldierPool = 0;
                cellIndex = 0;
                cellValue = 0;
                for (byte index = 0; index < 4; index++) {
                    digits[index] = 0;
                }
                statusText = "征100兵 需 20金";
                // Pages for the assignment phase, eight generals each.
                pageCount = (byte) ((gameData.cityGeneralCounts[gameData.currentCity] - 1) / 8 + 1);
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
                statusText = "城内金子:" + gameData.cityGold[gameData.currentCity] + "粮食: " + gameData.cityFood[gameData.currentCity] + "宝:" + gameData.cityTreasure[gameData.currentCity];
                // Each limit is what the current city can send without taking the selected city
                // past its cap: 9999 for gold and food and 99 for treasure. For example 5000 gold
                // sent to a city holding 6000 would make 11000, so the limit becomes 9999 - 6000 =
                // 3999.
                amountLimits[0] =
                        gameData.cityGold[gameData.currentCity] + gameData.cityGold[gameData.selectedCity] > 9999 ? (short) (9999 - gameData.cityGold[gameData.selectedCity])
                                : gameData.cityGold[gameData.currentCity];
                amountLimits[1] =
                        gameData.cityFood[gameData.currentCity] + gameData.cityFood[gameData.selectedCity] > 9999 ? (short) (9999 - gameData.cityFood[gameData.selectedCity])
                                : gameData.cityFood[gameData.currentCity];
                amountLimits[2] =
                        gameData.cityTreasure[gameData.currentCity] + gameData.cityTreasure[gameData.selectedCity] > 99 ? (short) (99 - gameData.cityTreasure[gameData.selectedCity])
                                : gameData.cityTreasure[gameData.currentCity];


                break;
            case 10:
                if (titleImage == null) {
                    titleImage = loadImage(303);
                }
                // Avatar of the general tied to the command result.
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
                statusText = "将消耗金子" + gameData.aiEventType;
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
                // The plan amounts are bounded by the current city's gold and food.
                amountLimits[0] = gameData.cityGold[gameData.currentCity];
                amountLimits[1] = gameData.cityFood[gameData.currentCity];
                statusText = "城内金子:" + amountLimits[0] + "粮食: " + amountLimits[1];
                break;
            case 15:
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                if (cityImage == null) {
                    cityImage = loadImage(90);
                }
                // factionOrder[0] is the faction that selectedIndex 0 shows on the alliance
                // screen.
                short value = gameData.generalFaces[gameData.factionLords[gameData.factionOrder[0]]];
                images[0] = createAvatar(value);
                statusText = "请选择势力进行操作";
                break;
            case 16:
                for (byte index = 0; index < 4; index++) {
                    digits[index] = 0;
                }
                // The trade screen opens on the direction choice.
                choosingTradeType = true;
                if (backgroundImage == null) {
                    backgroundImage = loadImage(302);
                }
                if (cityImage == null) {
                    cityImage = loadImage(90);
                }
                images[1] = loadImage(16);
                images[2] = loadImage(308);
                images[3] = loadImage(309);

                // When inVillage is set, the limits come from the stored amounts instead of the
                // current city's totals.
                if (inVillage) {
                    amountLimits[0] =
                            gameData.armyGold * 4 / 3 + gameData.armyFood > 9999 ? (short) ((9999 - gameData.armyFood) * 3 / 4) : gameData.armyGold;
                    amountLimits[1] =
                            gameData.armyFood * 3 / 4 + gameData.armyGold > 9999 ? (short) ((9999 - gameData.armyGold) * 4 / 3) : gameData.armyFood;
                } else {
                    // Gold trades at 4 food per 3 gold, so each limit stops the other store
                    // passing 9999. For example with 3000 gold and 6000 food, 3000 * 4 / 3 + 6000
                    // = 10000 is too much, and the gold limit becomes (9999 - 6000) * 3 / 4 =
                    // 2999.
                    amountLimits[0] =
                            gameData.cityGold[gameData.currentCity] * 4 / 3 + gameData.cityFood[gameData.currentCity] > 9999 ? (short) ((9999 - gameData.cityFood[gameData.currentCity]) * 3 / 4)
                                    : gameData.cityGold[gameData.currentCity];
                    amountLimits[1] =
                            gameData.cityFood[gameData.currentCity] * 3 / 4 + gameData.cityGold[gameData.currentCity] > 9999 ? (short) ((9999 - gameData.cityGold[gameData.currentCity]) * 4 / 3)
                                    : gameData.cityFood[gameData.currentCity];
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
                // The save list opens without the network prompt.
                isConfirm = false;
                statusText = "请选择记录";
                break;
            case 19:
                // Events below 14 use a full-screen picture under a header image. Later events are
                // drawn as a dialog and need the dialog frame.
                if (gameData.aiEventType < 14) {
                    images[1] = loadImage(11);
                } else {
                    if (buttonImage == null) {
                        buttonImage = loadImage(20);
                    }
                }
                // showAiEvent loads the event picture and builds message.
                showAiEvent();
                break;
            case 20:
                // The war map uses neither title nor background, so those shared images are
                // released along with the ten slots.
                releaseScreenImages();
                images[0] = loadImage(2);
                images[4] = loadImage(31);
                images[5] = loadImage(51);
                images[6] = loadImage(52);
                if (musicOn) {
                    if (currentTrack == 0) {
                        playMusic(1);
                    } else if (currentTrack != 3) {
                        stopMusic();
                        playMusic(3);
                    }
                }

                break;
            case 21:
                menuColumn = 0;
                // Terrain column for the scene. Column 3, which getTypeIndex gives for scene type
                // 2, also gets the wall sheet and the hasWall flag.
                terrainIndex = getTypeIndex(gameData.sceneType);
                images[0] = loadImage(98);
                if (terrainIndex == 3) {
                    images[0] = loadImage(98);
                    images[8] = loadImage(306);
                    hasWall = true;
                }
                images[9] = loadImage(56);
                images[4] = loadImage(63);
                images[2] = loadImage(58);
                images[1] = loadImage(305);
                // ownGeneral and targetGeneral are passed in as avatar ids here.
                images[5] = createAvatar(ownGeneral);
                images[6] = createAvatar(targetGeneral);
                break;
            case 22:
                images[0] = loadImage(59);
                images[1] = loadImage(60);
                images[2] = loadImage(304);
                images[3] = createAvatar(ownGeneral);
                break;
            case 23:
                // gameData.prepareEvent runs before the event fields are read.
                gameData.prepareEvent();
                bannerImage = loadImage(11);
                // Event 1 skips the intro lines, so the next key goes straight to the game. Other
                // events start their lines at gameData.eventStage.
                if (gameData.aiEventType == 1) {
                    images[0] = loadImage(132);
                    statusText = gameData.generalNames[gameData.factionLords[gameData.eventForce]] + GameText.eventTexts[gameData.aiEventType];
                    skipIntro = true;
                } else {
                    images[0] = loadImage(131);
                    statusText = gameData.generalNames[gameData.factionLords[gameData.eventForce]] + GameText.eventTexts[gameData.aiEventType];
                    introLineIndex = gameData.eventStage;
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

                // settingValues[0] holds the inverse of musicOn: 0 while the music is on, 1 otherwise.
                if (musicOn) {
                    settingValues[0] = 0;
                } else {
                    settingValues[0] = 1;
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
                // loadAccount runs before the saved names are read. A stored user name fills both
                // login values and ticks the remember box.
                gameData.loadAccount();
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
                // The screen opens on preset 0 with its current avatar.
                images[1] = createAvatarImage(imageIds[heroIndex[0]]);
                newGeneralName = "";
                selectedIndex = 0;
                heroSelection = 0;
                inputStage = 0;
                adjustingStat = false;
                choosingAvatar = false;
                // The working stats are reset from the presets on every visit, so points spent on
                // an earlier visit come back.
                for (byte index = 0; index < 3; index++) {
                    System.arraycopy(baseStats[index], 0, generalStats[index], 0, 5);
                }
                break;
            default:
                break;
        }

        // keyCode is cleared so the key that caused this switch is not handled again by the new
        // screen, and resetSelection rewinds the shared cursors.
        keyCode = 0;
        resetSelection();
    }

    /**
     * Maps a scene type to a terrain column: 2 gives 3, 6 gives 1, 5 and 7 to 12 give 2, and 0, 1,
     * 3, 4 or any unlisted type give 0.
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
     * and baseY in 0..6. For example, an army at x = 2 gives -1, which is clamped to 0.
     */
    public final void centerViewOnFirstUnit() {
        log("call initCenterPos()");
        baseX = (byte) (gameData.unitX[0] - 3);
        baseY = (byte) (gameData.unitY[0] - 3);
        if (baseX < 0) baseX = 0;
        else if (baseX > 21) baseX = 21;
        if (baseY < 0) baseY = 0;
        else if (baseY > 6) baseY = 6;
    }

    /**
     * Resets all war-map state: every mode flag, the deployment counters and snapshots, the view
     * origin, the cursor at cell (3, 3) of the view, the arrow target and the prompts.
     */
    public final void clearWarFlags() {
        log("call clearWarFlag()");
        unitMoveMode = false;
        scoutMode = false;
        tacticMode = false;
        attackMode = false;
        commandMenu = false;
        tacticMenu = false;
        selectingUnit = false;
        commandActive = false;
        infoShown = false;
        deploymentDone = false;
        retreatMenu = false;
        deployUnitLoaded = false;
        deploySteps = 0;
        baseX = 0;
        baseY = 0;
        cellX = 0;
        cellY = 0;
        offsetX = 3;
        offsetY = 3;
        endX = 0;
        endY = 0;
        confirmIndex = 0;
        tacticIndex = 0;
        savedActionPoints = 0;
        dirty = false;
        villagePrompt = false;
        healPrompt = false;
        messageCode = 0;
        forcedRetreat = false;
        hasWall = false;
        currentUnit = 0;
    }

    /**
     * Unlike clearWarFlags, this resets only the command and mode flags and sets selectingUnit to true.
     */
    public final void resetWarState() {
        unitMoveMode = false;
        scoutMode = false;
        tacticMode = false;
        attackMode = false;
        commandMenu = false;
        tacticMenu = false;
        selectingUnit = true;
        commandActive = false;
        infoShown = false;
    }

    /**
     * Drops the title and background images together with the ten slots, for screens that draw
     * neither.
     */
    private final void releaseScreenImages() {
        titleImage = null;
        backgroundImage = null;
        releaseImages(10);
    }

    /**
     * City info screen 13: backdrop, the selected general's name on a plate, then one pair of city
     * values chosen by gameData.infoPage, a title for that page and the button bar.
     */
    private final void drawCityInfo(Graphics graphics) {
        int offsetY = 0;
        int offsetX = 0;

        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(cityImage, screenWidth >> 1, 40, 17);
        graphics.drawImage(images[1], 107, 59, 20);
        graphics.setColor(16777215);
        // Source x 58 picks the third 29-pixel tab of the tab sheet as the name plate.
        graphics.drawRegion(tabImage, 58, 0, 29, 17, 0, 50, 62, 17);
        graphics.drawString(gameData.generalNames[gameData.selectedGeneral], 83, 62, 17);
        switch (gameData.infoPage) {
            case 0:
                infoText = "粮食: " + gameData.cityFood[gameData.currentCity];
                graphics.drawString(infoText, 30, 82, 20);
                infoText = "农业: " + gameData.cityAgriculture[gameData.currentCity];
                graphics.drawString("农业: " + gameData.cityAgriculture[gameData.currentCity], 30, 102, 20);
                break;
            case 1:
                infoText = "金子: " + gameData.cityGold[gameData.currentCity];
                graphics.drawString(infoText, 30, 82, 20);
                infoText = "工业: " + gameData.cityCommerce[gameData.currentCity];
                graphics.drawString(infoText, 30, 102, 20);
                break;

            case 2:
                infoText = "统治: " + gameData.cityLoyalty[gameData.currentCity];
                graphics.drawString(infoText, 30, 82, 20);
                infoText = "防灾: " + gameData.cityDefense[gameData.currentCity];
                graphics.drawString(infoText, 30, 102, 20);
                break;
            case 3:
                infoText = "统治: " + gameData.cityLoyalty[gameData.currentCity];
                graphics.drawString(infoText, 30, 82, 20);
                infoText = "人口: " + gameData.cityPopulation[gameData.currentCity];
                graphics.drawString(infoText, 30, 102, 20);
                break;
        }
        infoText = null;
        // titles[2] holds one title per info page, indexed the same way as the switch above.
        drawTitle(graphics, GameText.titles[2][gameData.infoPage]);
        drawStatusLine(graphics);
        drawButtonBar(graphics, choiceIndex);
    }

    /**
     * Reward screen 12. There are two options whose labels swap highlight with selectedIndex, and
     * the amount shows as editable digits while editing or as goldAmount otherwise.
     */
    private final void drawRewardPanel(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(cityImage, screenWidth >> 1, 40, 17);
        graphics.drawImage(images[4], 55, 55, 17);
        graphics.drawRegion(tabImage, 58, 0, 29, 17, 0, 95, 58, 20);
        graphics.drawString(gameData.generalNames[gameData.selectedGeneral], 97, 86, 20);
        // The label sheet is a column of 15-pixel rows. With selectedIndex 0 the left label uses
        // row 0 and the right one row 5; with 1 they use rows 1 and 4.
        graphics.drawRegion(images[5], 0, 15 * selectedIndex, 27, 15, 0, 30, 115, 20);
        graphics.drawRegion(images[5], 0, 75 - 15 * selectedIndex, 27, 15, 0, 120, 115, 20);
        if (editing) {
            for (byte index = 0; index < 4; index++) {
                if (digitIndex == index) {
                    graphics.setColor(16275794);
                } else {
                    graphics.setColor(16777215);
                }
                // Digits are drawn right to left, units at x 100 and thousands at x 76, with the
                // edited one in the highlight colour.
                graphics.drawString(String.valueOf(digits[index]), 100 - columnSpacing * index, 114, 24);
            }

            graphics.drawImage(images[1], 92 - columnSpacing * digitIndex, 112, 20);
        } else {
            graphics.drawString(String.valueOf(goldAmount), 86, 114, 17);
        }
        drawTitle(graphics, GameText.titles[1][2]);
        drawStatusLine(graphics);
        if (errorFlag) {
            drawDialog(graphics, "奖赏黄金不能为0!");
        }
        if (confirmMode) {
            drawButtonBar(graphics, choiceIndex);
        }
    }

    /**
     * Recruit screen 8. The first phase shows the city's gold, troops and soldiers above a
     * four-digit entry. The second lists the city's generals with troop type and editable counts,
     * eight per page, plus a decide row.
     */
    private final void drawAssignScreen(Graphics graphics) {
        if(!this.assignMode) {
            graphics.drawImage(this.backgroundImage, 0, 0, 20);
            graphics.drawImage(this.cityImage, this.screenWidth >> 1, 40, 17);
            graphics.drawImage(this.images[0], this.screenWidth >> 1, 56, 17);
            this.drawStatusLine(graphics);
            this.drawTitle(graphics, GameText.titles[0][2]);
            graphics.setColor(16777215);
            graphics.drawString(String.valueOf(this.gameData.cityGold[this.gameData.currentCity]), 92, 54, 20);
            // Soldiers held by all the city's generals, summed by gameData.totalTroops.
            graphics.drawString(String.valueOf(this.gameData.totalTroops(this.gameData.cityGenerals[this.gameData.currentCity], this.gameData.cityGeneralCounts[this.gameData.currentCity])), 92, 77, 20);
            graphics.drawString(String.valueOf(this.gameData.citySoldiers[this.gameData.currentCity]), 92, 97, 20);
            graphics.drawImage(this.images[1], 119 - this.columnSpacing * this.digitIndex, 116, 20);
            graphics.setColor(16776960);

            for(byte digit = 0; digit < 4; ++digit) {
                graphics.drawString(String.valueOf(this.digits[digit]), 127 - this.columnSpacing * digit, 117, 24);
            }

            if(this.confirmMode) {
                this.drawButtonBar(graphics, this.choiceIndex);
            }

            return;
        }

        // Second phase: soldierPool is shown at the bottom, and the row cursor follows cellIndex.
        graphics.setColor(0);
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        graphics.drawImage(this.images[2], 122, this.screenHeight - 2, 36);
        graphics.drawString(String.valueOf(this.soldierPool), 140, this.screenHeight - 2, 36);
        graphics.drawString("\u8bf7\u5206\u914d\u540e\u5907\u5175", 60, this.screenHeight - 2, 33);
        this.drawTitle(graphics, GameText.titles[0][2]);
        graphics.drawImage(this.cursorImage, 22, 33 + 18 * this.cellIndex, 0);
        // A single page lists every general, with the decide row just after the last one.
        if(this.pageCount == 1) {
            for(byte row = 0; row < this.gameData.cityGeneralCounts[this.gameData.currentCity]; ++row) {
                if(row == this.cellIndex) {
                    if(this.editing) {
                        graphics.drawImage(this.images[1], 146 - this.columnSpacing * this.digitIndex, 26 + 18 * row, 20);
                    }

                    graphics.setColor(16275794);
                } else {
                    graphics.setColor(0);
                }

                graphics.drawString(this.gameData.generalNames[this.gameData.cityGenerals[this.gameData.currentCity][row]], 30, 30 + 18 * row, 20);
                graphics.drawString(GameText.classNames[this.gameData.generalTroopTypes[this.gameData.cityGenerals[this.gameData.currentCity][row]]], 80, 30 + 18 * row, 20);

                for(byte digit = 0; digit < 4; ++digit) {
                    graphics.drawString(String.valueOf(this.assignCounts[row][digit]), 146 - this.columnSpacing * digit, 30 + 18 * row, 20);
                }
            }

            graphics.setColor(0);
            graphics.drawString("\u51b3\u5b9a", 30, 30 + 18 * this.gameData.cityGeneralCounts[this.gameData.currentCity], 20);
        } else if(this.pageIndex < this.pageCount - 1) {
            // eight rows per page
            for(byte row = (byte) (this.pageIndex * 8); row < (this.pageIndex + 1) * 8; ++row) {
                int line = row % 8;
                if(row == this.cellIndex + this.pageIndex * 8) {
                    if(this.editing) {
                        graphics.drawImage(this.images[1], 146 - this.columnSpacing * this.digitIndex, 26 + 18 * line, 20);
                    }

                    graphics.setColor(16275794);
                } else {
                    graphics.setColor(0);
                }

                graphics.drawString(this.gameData.generalNames[this.gameData.cityGenerals[this.gameData.currentCity][row]], 30, 30 + 18 * line, 20);
                graphics.drawString(GameText.classNames[this.gameData.generalTroopTypes[this.gameData.cityGenerals[this.gameData.currentCity][row]]], 80, 30 + 18 * line, 20);

                for(byte digit = 0; digit < 4; ++digit) {
                    graphics.drawString(String.valueOf(this.assignCounts[row][digit]), 146 - this.columnSpacing * digit, 30 + 18 * line, 20);
                }
            }
        } else if(this.pageIndex == this.pageCount - 1) {
            // The last page lists only the remaining generals, with the decide row after them at
            // count % 8.
            for(byte row = (byte) (this.pageIndex * 8); row < this.gameData.cityGeneralCounts[this.gameData.currentCity]; ++row) {
                int line = row % 8;
                if(row == this.cellIndex + this.pageIndex * 8) {
                    if(this.editing) {
                        graphics.drawImage(this.images[1], 146 - this.columnSpacing * this.digitIndex, 26 + 18 * line, 20);
                    }

                    graphics.setColor(16275794);
                } else {
                    graphics.setColor(0);
                }

                graphics.drawString(this.gameData.generalNames[this.gameData.cityGenerals[this.gameData.currentCity][row]], 30, 30 + 18 * line, 20);
                graphics.drawString(GameText.classNames[this.gameData.generalTroopTypes[this.gameData.cityGenerals[this.gameData.currentCity][row]]], 80, 30 + 18 * line, 20);

                for(byte digit = 0; digit < 4; ++digit) {
                    graphics.drawString(String.valueOf(this.assignCounts[row][digit]), 146 - this.columnSpacing * digit, 30 + 18 * line, 20);
                }
            }

            graphics.setColor(0);
            graphics.drawString("\u51b3\u5b9a", 30, 30 + 18 * (this.gameData.cityGeneralCounts[this.gameData.currentCity] % 8), 20);
        }

        graphics.setColor(16777215);
        // Page indicator such as 2/3, with an arrow on each side. The left arrow is the cursor
        // sprite mirrored by transform 2.
        this.infoText = (new StringBuffer(String.valueOf(this.pageIndex + 1))).append("/").append(this.pageCount).toString();
        graphics.drawString(this.infoText, this.screenWidth >> 1, 176, 17);
        graphics.drawImage(this.cursorImage, 104, 181, 20);
        graphics.drawRegion(this.cursorImage, 0, 0, 6, 8, 2, 76, 181, 24);
        this.infoText = null;
        if(this.confirmMode) {
            this.drawButtonBar(graphics, this.choiceIndex);
        }
    }

    /**
     * Version screen: a centred logo on a filled background and the version text in the
     * bottom-right corner, where anchor 40 is bottom and right.
     */
    private final void drawVersionScreen(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.images[0], this.screenWidth >> 1, this.screenHeight >> 1, 3);
        graphics.setColor(0);
        graphics.drawString("3.2.2", this.screenWidth, this.screenHeight, 40);
    }

    /**
     * Loading screen: an image, a label and a progress marker. A collection is requested each time
     * it is drawn.
     */
    private final void drawLoadingScreen(Graphics graphics) {
        System.gc();
        graphics.drawImage(this.images[0], 0, 0, 0);
        graphics.drawString("\u8f7d\u5165\u4e2d...", this.screenWidth >> 1, 40, 17);
        graphics.setColor(16776960);
        // The progress marker moves right as loadingProgress grows, starting from x = 53.
        graphics.fillRect(53 + this.loadingProgress, 89, 5, 5);
    }

    /**
     * General list screen 7: the table, a command prompt, the button bar in confirm mode, and the
     * dialog from showAbandonCityPrompt while armyMode is set.
     */
    private final void drawGeneralListScreen(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawImage(this.images[0], 0, 0, 20);
        this.drawTeamList(graphics);
        this.drawCommandHint(graphics);
        if(this.confirmMode) {
            this.drawButtonBar(graphics, this.choiceIndex);
        }

        if(this.armyMode) {
            this.drawDialogWithChoices(graphics, "\u662f\u5426\u653e\u5f03\u6b64\u57ce\u5e02\uff1f", (byte)0);
        }

    }

    /**
     * Picks the status prompt from the current command and its step. choosingCommander comes
     * first. Command 3 at step 3, and commands 9 and 100 or command 1 at step 2, all end on one
     * shared prompt. Commands 7, 20, 21, 22, 111, 112 and 113 have their own, and any other gets a
     * generic prompt.
     */
    private final void drawCommandHint(Graphics graphics) {
        if(this.choosingCommander) {
            this.statusText = "\u8bf7\u4efb\u547d\u519b\u961f\u4e3b\u5c06";
        } else if(this.gameData.currentCommand != 3 || this.gameData.commandStep != 3) {
            if(this.gameData.currentCommand != 9 && this.gameData.currentCommand != 100 && (this.gameData.currentCommand != 1 || this.gameData.commandStep != 2)) {
                if(this.gameData.currentCommand == 7) {
                    this.statusText = GameText.commandPrompt;
                } else if(this.gameData.currentCommand == 20) {
                    this.statusText = "\u8bf7\u9009\u62e9\u79bb\u95f4\u7684\u6b66\u5c06";
                } else if(this.gameData.currentCommand == 21) {
                    this.statusText = "\u8bf7\u9009\u62e9\u8981\u62db\u63fd\u6b66\u5c06";
                } else if(this.gameData.currentCommand == 22) {
                    this.statusText = GameText.strategyPrompt;
                } else if(this.gameData.currentCommand == 112) {
                    this.statusText = GameText.customGeneralsPrompt;
                } else if(this.gameData.currentCommand == 111) {
                    this.statusText = GameText.rulerPrompt;
                } else if(this.gameData.currentCommand == 113) {
                    this.statusText = GameText.deleteGeneralsPrompt;
                } else {
                    this.statusText = "\u9009\u62e9\u6267\u884c\u6b66\u5c06";
                }
            } else {
                this.statusText = "\u8bf7\u4efb\u547d\u65b0\u592a\u5b88";
            }
        } else {
            this.statusText = "\u8bf7\u4efb\u547d\u65b0\u592a\u5b88";
        }

        this.drawStatusLine(graphics);
    }

    /**
     * Draws the two-button bar at the bottom. Slot 0 puts the cursor at x 47 and slot 1 at x 92.
     * tabImage and cursorImage are loaded here if no screen has loaded them yet.
     */
    private final void drawButtonBar(Graphics graphics, byte slot) {
        if(this.tabImage == null) {
            this.tabImage = this.loadImage(14);
        }

        if(this.cursorImage == null) {
            this.cursorImage = this.loadImage(109);
        }

        graphics.drawImage(this.cursorImage, 47 + 45 * slot, 175, 0);
        graphics.drawRegion(this.tabImage, 0, 0, 29, 17, 0, 55, 170, 20);
        graphics.drawRegion(this.tabImage, 29, 0, 29, 17, 0, 100, 170, 20);
    }

    /**
     * Draws the general table: name, four stats and loyalty, with generals that already acted in
     * the highlight colour. A loyalty above 99 shows as --. Paging follows the same three cases as
     * drawAssignScreen.
     */
    private final void drawTeamList(Graphics graphics) {
        if(this.pageCount == 1) {
            byte row;
            for(row = 0; row < this.itemCount; ++row) {
                if(this.gameData.generalActed[this.itemIds[row]]) {
                    graphics.setColor(16275794);
                } else {
                    graphics.setColor(16777215);
                }

                graphics.drawString(this.gameData.generalNames[this.itemIds[row]], 15, 22 + 18 * row, 20);
                graphics.drawString(String.valueOf(this.gameData.generalStrength[this.itemIds[row]]), 65, 22 + 18 * row, 17);
                graphics.drawString(String.valueOf(this.gameData.generalIntellect[this.itemIds[row]]), 88, 22 + 18 * row, 17);
                graphics.drawString(String.valueOf(this.gameData.generalPolitics[this.itemIds[row]]), 111, 22 + 18 * row, 17);
                graphics.drawString(String.valueOf(this.gameData.generalCharm[this.itemIds[row]]), 134, 22 + 18 * row, 17);
                if(this.gameData.generalLoyalty[this.itemIds[row]] > 99) {
                    graphics.drawString("--", 157, 22 + 18 * row, 17);
                } else {
                    graphics.drawString(String.valueOf(this.gameData.generalLoyalty[this.itemIds[row]]), 157, 22 + 18 * row, 17);
                }
            }

            graphics.setColor(16777215);
            // row has reached itemCount here, so the decide row sits just under the last entry.
            graphics.drawString("\u51b3\u5b9a", 15, 22 + 18 * row, 20);
        } else {
            if(this.pageIndex < this.pageCount - 1) {
                for(byte row = (byte) (this.pageIndex * 8); row < (this.pageIndex + 1) * 8; ++row) {
                    if(this.gameData.generalActed[this.itemIds[row]]) {
                        graphics.setColor(16275794);
                    } else {
                        graphics.setColor(16777215);
                    }

                    int line = row % 8;
                    graphics.drawString(this.gameData.generalNames[this.itemIds[row]], 15, 22 + 18 * line, 20);
                    graphics.drawString(String.valueOf(this.gameData.generalStrength[this.itemIds[row]]), 65, 22 + 18 * line, 17);
                    graphics.drawString(String.valueOf(this.gameData.generalIntellect[this.itemIds[row]]), 88, 22 + 18 * line, 17);
                    graphics.drawString(String.valueOf(this.gameData.generalPolitics[this.itemIds[row]]), 111, 22 + 18 * line, 17);
                    graphics.drawString(String.valueOf(this.gameData.generalCharm[this.itemIds[row]]), 134, 22 + 18 * line, 17);
                    if(this.gameData.generalLoyalty[this.itemIds[row]] > 99) {
                        graphics.drawString("--", 157, 22 + 18 * line, 17);
                    } else {
                        graphics.drawString(String.valueOf(this.gameData.generalLoyalty[this.itemIds[row]]), 157, 22 + 18 * line, 17);
                    }
                }
            } else if(this.pageIndex == this.pageCount - 1) {
                for(byte row = (byte) (this.pageIndex * 8); row < this.itemCount; ++row) {
                    if(this.gameData.generalActed[this.itemIds[row]]) {
                        graphics.setColor(16275794);
                    } else {
                        graphics.setColor(16777215);
                    }

                    int line = row % 8;
                    graphics.drawString(this.gameData.generalNames[this.itemIds[row]], 15, 22 + 18 * line, 20);
                    graphics.drawString(String.valueOf(this.gameData.generalStrength[this.itemIds[row]]), 65, 22 + 18 * line, 17);
                    graphics.drawString(String.valueOf(this.gameData.generalIntellect[this.itemIds[row]]), 88, 22 + 18 * line, 17);
                    graphics.drawString(String.valueOf(this.gameData.generalPolitics[this.itemIds[row]]), 111, 22 + 18 * line, 17);
                    graphics.drawString(String.valueOf(this.gameData.generalCharm[this.itemIds[row]]), 134, 22 + 18 * line, 17);
                    if(this.gameData.generalLoyalty[this.itemIds[row]] > 99) {
                        graphics.drawString("--", 157, 22 + 18 * line, 17);
                    } else {
                        graphics.drawString(String.valueOf(this.gameData.generalLoyalty[this.itemIds[row]]), 157, 22 + 18 * line, 17);
                    }
                }

                graphics.setColor(16777215);
                graphics.drawString("\u51b3\u5b9a", 15, 22 + 18 * (this.itemCount % 8), 20);
            }

            graphics.setColor(16777215);
            this.infoText = (new StringBuffer(String.valueOf(this.pageIndex + 1))).append("/").append(this.pageCount).toString();
            graphics.drawString(this.infoText, this.screenWidth >> 1, 176, 17);
            graphics.drawImage(this.cursorImage, 104, 181, 20);
            graphics.drawRegion(this.cursorImage, 0, 0, 6, 8, 2, 76, 181, 24);
            this.infoText = null;
        }

        // The row cursor is drawn last, at selectedIndex on the current page.
        graphics.drawImage(this.cursorImage, 8, 27 + 18 * this.selectedIndex, 0);
    }

    /**
     * Title screen. Sub-state 0 draws the menu with the selected entry's 56-pixel label from
     * images[1], plus the create/delete box while creating is set. Sub-state 2 draws the ruler
     * choice, and other sub-states draw nothing here.
     */
    private final void drawTitleMenu(Graphics graphics) {
        switch(this.subState) {
        case 0:
            graphics.drawImage(this.images[0], 0, 0, 20);
            graphics.drawRegion(this.images[1], 56 * this.selectedIndex, 0, 56, 18, 0, this.screenWidth >> 1, this.screenHeight - 22, 17);
            if(this.creating) {
                graphics.drawImage(this.buttonImage, this.screenWidth >> 1, 50, 17);
                graphics.setColor(16777215);
                graphics.drawString("\u521b\u5efa\u6b66\u5c06", this.screenWidth >> 1, 65, 17);
                graphics.drawString("\u5220\u9664\u6b66\u5c06", this.screenWidth >> 1, 65 + this.fontHeight, 17);
                // The cursor sits two character widths plus 10 pixels left of the centred menu
                // text and steps down one font height per createMenuChoice.
                graphics.drawImage(this.cursorImage, (this.screenWidth >> 1) - 2 * this.charWidth - 10, 70 + this.createMenuChoice * this.fontHeight, 20);
            }
            break;
        case 2:
            this.drawLeaderPanel(graphics);
        }

    }

    /**
     * City command screen 6: city stats, the command bar with a rectangle around group cursorX
     * and, while it is open, the sub-command bar.
     */
    private final void drawCommandMenu(Graphics graphics) {
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        graphics.drawImage(this.titleImage, this.screenWidth >> 1, 40, 17);
        graphics.drawImage(this.images[2], 11, this.screenHeight - 3, 36);
        graphics.drawImage(this.images[1], this.screenWidth >> 1, 48, 17);
        graphics.drawImage(this.images[0], 102, 65, 20);
        graphics.drawRegion(this.images[4], 120, 0, 15, 15, 0, 110, 46, 0);
        graphics.setColor(16776960);
        graphics.drawRect(9 + 27 * this.cursorX, this.screenHeight - 16, 25, 14);
        this.drawCityStats(graphics);
        if(this.subCommandsOpen) {
            this.drawSubCommandBar(graphics);
        }

    }

    /**
     * Result screen 10 for a run command. commandMessage is wrapped into a 120 by 60 box.
     */
    private final void drawExecuteCommand(Graphics graphics) {
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        graphics.drawImage(this.titleImage, this.screenWidth >> 1, 32, 17);
        graphics.drawImage(this.images[0], this.screenWidth >> 1, 45, 17);
        graphics.setColor(16777215);
        this.drawWrappedText(graphics, this.gameData.commandMessage, 28, 113, 120, 60);
        this.drawStatusLine(graphics);
        this.drawTitle(graphics, "\u6267\u884c\u6307\u4ee4");
    }

    /**
     * Transport screen 9: three amount rows, with the selected row shown as editable digits unless
     * the button bar is up.
     */
    private final void drawTransferScreen(Graphics graphics) {
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        graphics.drawImage(this.cityImage, this.screenWidth >> 1, 40, 17);
        graphics.setColor(16776960);
        this.drawTransferRows(graphics);
        if(!this.confirmMode) {
            for(byte digit = 0; digit < 4; ++digit) {
                if(this.digitIndex == digit && this.editing) {
                    graphics.setColor(16275794);
                } else {
                    graphics.setColor(16777215);
                }

                // Each row is 25 pixels below the one before, so row 2 draws its digits at y 110.
                graphics.drawString(String.valueOf(this.digits[digit]), 115 - this.columnSpacing * digit, 60 + this.selectedIndex * 25, 20);
            }

            if(this.editing) {
                graphics.drawImage(this.images[1], 115 - this.columnSpacing * this.digitIndex, 58 + this.selectedIndex * 25, 20);
            }
        }

        this.drawTitle(graphics, GameText.titles[0][3]);
        this.drawStatusLine(graphics);
        if(this.errorFlag) {
            this.drawDialog(graphics, "\u8f93\u9001\u6570\u91cf\u4e0d\u80fd\u5168\u4e3a\u7a7a!");
        }

        if(this.confirmMode) {
            this.drawButtonBar(graphics, this.choiceIndex);
        }

    }

    // The selected row's count is drawn by the caller as editable digits.
    private final void drawTransferRows(Graphics graphics) {
        // selectedIndex 0..2 picks the row being edited: that row's label uses its highlighted
        // sprite (y 0, 30 or 60) and its limit number is left to the caller, while the other two
        // show their stored transferAmounts. Any other value draws all three read-only.
        if(this.selectedIndex == 0) {
            graphics.drawRegion(this.images[2], 0, 0, 27, 15, 0, 50, 61, 17);
            graphics.drawRegion(this.images[2], 0, 45, 27, 15, 0, 50, 86, 17);
            graphics.drawRegion(this.images[2], 0, 75, 27, 15, 0, 50, 111, 17);
            graphics.drawString(String.valueOf(this.transferAmounts[1]), 110, 86, 17);
            graphics.drawString(String.valueOf(this.transferAmounts[2]), 110, 111, 17);
        } else if(this.selectedIndex == 1) {
            graphics.drawRegion(this.images[2], 0, 15, 27, 15, 0, 50, 61, 17);
            graphics.drawRegion(this.images[2], 0, 30, 27, 15, 0, 50, 86, 17);
            graphics.drawRegion(this.images[2], 0, 75, 27, 15, 0, 50, 111, 17);
            graphics.drawString(String.valueOf(this.transferAmounts[0]), 110, 61, 17);
            graphics.drawString(String.valueOf(this.transferAmounts[2]), 110, 111, 17);
        } else if(this.selectedIndex == 2) {
            graphics.drawRegion(this.images[2], 0, 15, 27, 15, 0, 50, 61, 17);
            graphics.drawRegion(this.images[2], 0, 45, 27, 15, 0, 50, 86, 17);
            graphics.drawRegion(this.images[2], 0, 60, 27, 15, 0, 50, 111, 17);
            graphics.drawString(String.valueOf(this.transferAmounts[0]), 110, 61, 17);
            graphics.drawString(String.valueOf(this.transferAmounts[1]), 110, 86, 17);
        } else {
            graphics.drawRegion(this.images[2], 0, 15, 27, 15, 0, 50, 61, 17);
            graphics.drawRegion(this.images[2], 0, 45, 27, 15, 0, 50, 86, 17);
            graphics.drawRegion(this.images[2], 0, 75, 27, 15, 0, 50, 111, 17);
            graphics.drawString(String.valueOf(this.transferAmounts[0]), 110, 61, 17);
            graphics.drawString(String.valueOf(this.transferAmounts[1]), 110, 86, 17);
            graphics.drawString(String.valueOf(this.transferAmounts[2]), 110, 111, 17);
        }

    }

    /**
     * Search result screen 11. Result types 1 and 2 append gameData.resultValue to the text.
     */
    private final void drawSearchResult(Graphics graphics) {
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        graphics.drawImage(this.titleImage, this.screenWidth >> 1, 27, 17);
        graphics.drawImage(this.images[0], this.screenWidth >> 1, 48, 17);
        this.drawTitle(graphics, GameText.titles[1][0]);
        this.drawStatusLine(graphics);
        graphics.setColor(16777215);
        if(this.gameData.resultType != 1 && this.gameData.resultType != 2) {
            graphics.drawString(GameText.resultTexts[this.gameData.resultType], this.screenWidth >> 1, 108, 17);
        } else {
            this.infoText = (new StringBuffer(String.valueOf(GameText.resultTexts[this.gameData.resultType]))).append(this.gameData.resultValue).toString();
            graphics.drawString(this.infoText, this.screenWidth >> 1, 108, 17);
            this.infoText = null;
        }

    }

    /**
     * Alliance screen 15 shows one faction at a time. The up and down arrows appear only while
     * there is a previous or next faction.
     */
    private final void drawAllianceScreen(Graphics graphics) {
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        graphics.drawImage(this.cityImage, this.screenWidth >> 1, 40, 17);
        if(this.selectedIndex > 0) {
            // Transforms 6 and 5 rotate the same cursor sprite into the up and down arrows.
            graphics.drawRegion(this.cursorImage, 0, 0, 6, 8, 6, this.screenWidth >> 1, 50, 17);
        }

        if(this.selectedIndex < this.gameData.factionCount - 1) {
            graphics.drawRegion(this.cursorImage, 0, 0, 6, 8, 5, this.screenWidth >> 1, 142, 33);
        }

        graphics.drawImage(this.images[0], 105, 67, 20);
        graphics.setColor(16777215);
        // factionOrder maps the list position to a faction id, and factionLords maps that id to a
        // general index for the name lookup.
        this.infoText = (new StringBuffer("\u52bf\u529b: ")).append(this.gameData.generalNames[this.gameData.factionLords[this.gameData.factionOrder[this.selectedIndex]]]).toString();
        graphics.drawString(this.infoText, 30, 67, 20);
        this.infoText = (new StringBuffer("\u57ce\u6c60\u6570: ")).append(this.gameData.factionCityCounts[this.gameData.factionOrder[this.selectedIndex]]).toString();
        graphics.drawString(this.infoText, 30, 90, 20);
        this.drawTitle(graphics, GameText.titles[3][0]);
        this.drawStatusLine(graphics);
        if(this.confirmMode) {
            this.drawButtonBar(graphics, this.choiceIndex);
        }

    }


    /**
     * Draws the city detail page in three modes: armyMode shows city stats only, showingGenerals shows
     * one officer of the selected city, otherwise city stats plus lord and governor names.
     */
    private final void drawCityDetail(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(titleImage, screenWidth >> 1, 40, 17);
        graphics.setColor(16275794);
        drawTitle(graphics, GameText.titles[3][3]);
        if (armyMode) {
            int left = 0;
            int top = 0;
            graphics.drawImage(images[3], screenWidth >> 1, 48, 17);
            graphics.drawImage(images[1], 102, 65, 20);
            graphics.setColor(16777215);
            graphics.drawString(gameData.cityNames[gameData.selectedCity], 75, 45, 17);
            graphics.drawString(String.valueOf(gameData.cityScale[gameData.selectedCity]), 74, 99, 17);
            // Population is shown in thousands and cityFood in hundreds, so 45678 people show as
            // 45 and 4567 food as 45.
            int populationThousands = gameData.cityPopulation[gameData.selectedCity] / 1000;
            int troopsHundreds = gameData.cityFood[gameData.selectedCity] / 100;
            graphics.drawString(String.valueOf(populationThousands), 61, 116, 17);
            graphics.drawString(String.valueOf(gameData.cityGold[gameData.selectedCity]), 96, 116, 17);
            graphics.drawString(String.valueOf(troopsHundreds), 133, 116, 17);
            graphics.drawString(String.valueOf(gameData.cityAgriculture[gameData.selectedCity]), 61, 131, 17);
            graphics.drawString(String.valueOf(gameData.cityCommerce[gameData.selectedCity]), 96, 131, 17);
            graphics.drawString(String.valueOf(gameData.cityDefense[gameData.selectedCity]), 133, 131, 17);
            graphics.drawString(String.valueOf(gameData.cityLoyalty[gameData.selectedCity]), 66, 146, 17);
            graphics.drawString(String.valueOf(gameData.cityStability[gameData.selectedCity]), 123, 146, 17);
        } else if (showingGenerals) {
            int left = 0;
            int top = 0;
            statusText = "该城武将信息,上下键翻页";
            graphics.drawImage(images[2], 40, 47, 20);
            graphics.setColor(0);
            graphics.drawRect(40, 47, images[2].getWidth(), images[2].getHeight());

            // Eight stat icons in two columns 60 pixels apart and four rows 16 pixels apart.
            for (byte icon = 0; icon < 8; ++icon) {
                graphics.drawRegion(images[0], icon * 15, 0, 15, 15, 0, 35 + icon % 2 * 60, icon / 2 * 16 + 102, 0);
            }

            // selectedIndex is the general's position among the selected city's generals.
            short officerId = gameData.cityGenerals[gameData.selectedCity][selectedIndex];
            graphics.setColor(16777215);
            graphics.drawString(gameData.generalNames[officerId], 103, 56, 20);
            graphics.setColor(16275794);
            infoText = (new StringBuffer()).append("LV. ").append(gameData.generalLevels[officerId]).toString();
            graphics.drawString(infoText, 115, 75, 20);
            infoText = null;
            graphics.drawString(String.valueOf(gameData.generalStrength[officerId]), 53, 103, 20);
            graphics.drawString(String.valueOf(gameData.generalIntellect[officerId]), 113, 103, 20);
            graphics.drawString(String.valueOf(gameData.generalHealth[officerId]), 53, 119, 20);
            graphics.drawString(String.valueOf(gameData.generalLeadership[officerId]), 113, 119, 20);
            graphics.drawString(String.valueOf(gameData.generalSoldiers[officerId]), 53, 135, 20);
            graphics.drawString(String.valueOf(gameData.generalLoyalty[officerId]), 113, 135, 20);
            graphics.drawString(gameData.itemNames[gameData.generalWeapon[officerId]], 53, 151, 20);
            graphics.drawString(gameData.itemNames[gameData.generalExtraItem[officerId]], 113, 151, 20);
            // Source x 87 and 29 pick the fourth and second tabs as the two buttons. The city
            // branch below uses the third tab in place of the fourth.
            graphics.drawRegion(tabImage, 87, 0, 29, 17, 0, 42, 177, 0);
            graphics.drawRegion(tabImage, 29, 0, 29, 17, 0, 92, 177, 0);
            graphics.drawImage(cursorImage, 33 + choiceIndex * 50, 181, 0);
        } else {
            int left = 0;
            int top = 0;
            graphics.drawImage(images[3], screenWidth >> 1, 48, 17);
            graphics.drawImage(images[1], 102, 65, 20);
            graphics.setColor(16777215);
            graphics.drawString(gameData.cityNames[gameData.selectedCity], 75, 45, 17);
            graphics.drawString(gameData.generalNames[gameData.cityLords[gameData.selectedCity]], 74, 66, 17);
            graphics.drawString(gameData.generalNames[gameData.cityGovernors[gameData.selectedCity]], 74, 81, 17);
            graphics.drawString(String.valueOf(gameData.cityScale[gameData.selectedCity]), 74, 99, 17);
            int populationThousands = gameData.cityPopulation[gameData.selectedCity] / 1000;
            int troopsHundreds = gameData.cityFood[gameData.selectedCity] / 100;
            graphics.drawString(String.valueOf(populationThousands), 61, 116, 17);
            graphics.drawString(String.valueOf(gameData.cityGold[gameData.selectedCity]), 96, 116, 17);
            graphics.drawString(String.valueOf(troopsHundreds), 133, 116, 17);
            graphics.drawString(String.valueOf(gameData.cityAgriculture[gameData.selectedCity]), 61, 131, 17);
            graphics.drawString(String.valueOf(gameData.cityCommerce[gameData.selectedCity]), 96, 131, 17);
            graphics.drawString(String.valueOf(gameData.cityDefense[gameData.selectedCity]), 133, 131, 17);
            graphics.drawString(String.valueOf(gameData.cityLoyalty[gameData.selectedCity]), 66, 146, 17);
            graphics.drawString(String.valueOf(gameData.cityStability[gameData.selectedCity]), 123, 146, 17);
            graphics.drawRegion(tabImage, 58, 0, 29, 17, 0, 42, 177, 0);
            graphics.drawRegion(tabImage, 29, 0, 29, 17, 0, 92, 177, 0);
            graphics.drawImage(cursorImage, 33 + choiceIndex * 50, 181, 0);
        }

        this.drawStatusLine(graphics);
    }

    /**
     * Exchange screen: the first phase (choosingTradeType true) chooses grain or gold, the second
     * enters a four-digit amount and shows what it converts to.
     */
    private final void drawTradeScreen(Graphics graphics) {
        // Amount phase: delta is what the entered amount buys, 4/3 of it for option 0 and 3/4 of
        // it for option 1, using integer division. So 300 gives 400, and 400 gives 300.
        if (!choosingTradeType) {
            short amount = digitsToValue(digits);
            if (selectedIndex == 0) {
                delta = amount * 4 / 3;
            } else {
                delta = 3 * amount / 4;
            }

            graphics.drawImage(backgroundImage, 0, 0, 20);
            graphics.drawImage(cityImage, screenWidth >> 1, 40, 17);
            statusText = "100米 可易 75金";
            // The picture of the chosen direction goes in the middle, and the two 27-pixel labels
            // swap sides with selectedIndex, 81 pixels apart.
            graphics.drawRegion(images[2], 32 * selectedIndex, 0, 32, 39, 0, 88, 60, 17);
            int left = 0;
            int top = 0;
            graphics.drawRegion(images[3], 0, 30, 27, 15, 0, 104 - 81 * selectedIndex, 118, 20);
            graphics.drawRegion(images[3], 0, 0, 27, 15, 0, 23 + 81 * selectedIndex, 118, 20);
            graphics.setColor(16777215);
            graphics.drawString("= ", 90, 117, 20);
            graphics.drawString(String.valueOf(delta), 132, 118, 20);

            byte digit;
            for (digit = 0; digit < 4; ++digit) {
                if (digitIndex == digit) {
                    graphics.setColor(16275794);
                } else {
                    graphics.setColor(16777215);
                }

                graphics.drawString(String.valueOf(digits[digit]), 80 - columnSpacing * digit, 118, 24);
            }

            graphics.drawImage(images[1], 72 - columnSpacing * digitIndex, 115, 20);
            if (errorFlag) {
                drawDialog(graphics, "购买数量不能为0!");
            }

            if (confirmMode) {
                drawButtonBar(graphics, choiceIndex);
            }
        } else {
            graphics.setColor(16777215);
            graphics.drawImage(backgroundImage, 0, 0, 20);
            graphics.drawImage(cityImage, screenWidth >> 1, 40, 17);
            // Direction phase: both pictures side by side, with the cursor 60 pixels further right
            // for option 1.
            graphics.drawRegion(images[2], 0, 0, 32, 39, 0, 40, 70, 20);
            graphics.drawRegion(images[2], 32, 0, 32, 39, 0, 100, 70, 20);
            graphics.drawImage(cursorImage, 31 + 60 * selectedIndex, 86, 0);
            if (selectedIndex == 0) {
                statusText = "购买粮食";
            } else {
                statusText = "购买黄金";
            }
        }

        drawTitle(graphics, GameText.titles[4][0]);
        this.drawStatusLine(graphics);
    }

    /**
     * Shop screen 17: an arrow over category columnIndex and the four items of that category with
     * names and costs.
     */
    private final void drawItemList(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(images[0], screenWidth >> 1, 40, 17);
        this.drawTitle(graphics, GameText.titles[4][1]);
        this.drawStatusLine(graphics);
        // The category arrow is the cursor sprite turned by transform 5, 36 pixels per category.
        graphics.drawRegion(cursorImage, 0, 0, 6, 8, 5, 30 + columnIndex * 36, 35, 20);
        graphics.drawImage(cursorImage, 20, 75 + 20 * selectedIndex, 0);

        byte option;
        byte itemId;
        for (option = 0; option < 4; ++option) {
            if (option == selectedIndex) {
                graphics.setColor(16275794);
            } else {
                graphics.setColor(16777215);
            }

            itemId = getShopItem(columnIndex, option);
            infoText = (new StringBuffer()).append(gameData.itemNames[itemId]).append("  需金: ").append(gameData.skillCosts[itemId]).toString();
            graphics.drawString(infoText, 28, 71 + 20 * option, 0);
            infoText = null;
        }

        if (confirmMode) {
            drawButtonBar(graphics, choiceIndex);
        }
    }

    /**
     * Returns the item id in the given row of the given category, for the shop level of the
     * current city or, in a village, of specialShopIndex. Categories 0 to 3 read the weapon,
     * armor, horse and tool tables, and any other column returns 0.
     */
    private final byte getShopItem(byte column, byte row) {
        byte result = 0;
        byte group;
        if (!inVillage) {
            group = gameData.cityShopLevels[gameData.currentCity];
        } else {
            group = gameData.cityShopLevels[gameData.specialShopIndex];
        }
        switch (column) {
            case 0:
                result = gameData.weaponShopItems[group][row];
                break;
            case 1:
                result = gameData.armorShopItems[group][row];
                break;
            case 2:
                result = gameData.horseShopItems[group][row];
                break;
            case 3:
                result = gameData.toolShopItems[group][row];
                break;
        }

        return result;
    }


    /**
     * Save slot screen 18: three slots with their labels, the selected one in the highlight colour
     * with a cursor, plus the button bar and the network prompt.
     */
    private final void drawSaveSlots(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(cityImage, screenWidth >> 1, 40, 17);
        this.drawStatusLine(graphics);
        // The title depends on which state led here, so the same slot list serves both purposes
        // keyed by screenState 22.
        if (gameData.screenState == 22) {
            this.drawTitle(graphics, GameText.titles[5][0]);
        } else {
            this.drawTitle(graphics, GameText.titles[5][1]);
        }

        // Slot numbers are shown counting from 1, so slot 0 reads as 1.
        for (byte slot = 0; slot <= 2; ++slot) {
            if (selectedIndex == slot) {
                graphics.setColor(16275794);
                graphics.drawImage(cursorImage, 30, 62 + 22 * slot, 20);
            } else {
                graphics.setColor(16777215);
            }

            infoText = (new StringBuffer()).append(String.valueOf(slot + 1)).append(".").append(archiveNames[slot]).append(GameText.slotLabels[slot]).toString();
            graphics.drawString(infoText, screenWidth >> 1, 60 + 22 * slot, 17);
            infoText = null;
        }

        if (confirmMode) {
            drawButtonBar(graphics, choiceIndex);
        }

        if (isConfirm) {
            drawDialogWithChoices(graphics, "是否同步网络存档数据?", confirmIndex);
        }

    }

    // Returns true while a paint is already running; otherwise marks one as started.
    public final synchronized boolean tryBeginPaint() {
        if (!inPaint) {
            inPaint = true;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Draws the current screen. tryBeginPaint lets one paint run at a time, and a call made while
     * one runs returns at once. Exceptions are caught inside, so inPaint is cleared after an
     * exception as well.
     */
    public final void paint(Graphics graphics) {
        if (tryBeginPaint()) {
            return;
        }

        try {
            // The font is set on every paint, so what is drawn matches fontHeight and charWidth.
            graphics.setFont(font);
            switch (actionState) {
                case -1:
                    drawLoadingScreen(graphics);
                break;
                case 0:
                    drawVersionScreen(graphics);
                break;
                case 1:
                    drawTitleMenu(graphics);
                break;
                case 4:
                    drawMap(graphics);
                break;
                case 5:
                    drawCityDetail(graphics);
                break;
                case 6:
                    drawCommandMenu(graphics);
                break;
                case 7:
                    drawGeneralListScreen(graphics);
                break;
                case 8:
                    drawAssignScreen(graphics);
                break;
                case 9:
                    drawTransferScreen(graphics);
                break;
                case 10:
                    drawExecuteCommand(graphics);
                break;
                case 11:
                    drawSearchResult(graphics);
                break;
                case 12:
                    drawRewardPanel(graphics);
                break;
                case 13:
                    drawCityInfo(graphics);
                break;
                case 14:
                    drawPlanPanel(graphics);
                break;
                case 15:
                    drawAllianceScreen(graphics);
                break;
                case 16:
                    drawTradeScreen(graphics);
                break;
                case 17:
                    drawItemList(graphics);
                break;
                case 18:
                    this.drawSaveSlots(graphics);
                break;
                case 19:
                    this.drawAiEventScreen(graphics);
                break;
                case 20:
                    drawWarMap(graphics);
                break;
                case 21:
                    this.drawClashScreen(graphics);
                break;
                case 22:
                    drawDuelStage(graphics);
                break;
                case 23:
                    this.drawStoryScreen(graphics);
                break;
                case 24:
                    this.drawSettingsMenu(graphics);
                    break;
                case 25:
                    drawAbout(graphics);
                break;
                case 26:
                    paintLogin(graphics);
                break;
                case 27:
                    paintCreateHero(graphics);
                break;
                default:
                break;
            }

            // The message dialog and then the network wait dialog are drawn over whatever screen
            // was drawn.
            if (hasMessage) {
                drawDialog(graphics, message);
            }

            if (networkBusy) {
                this.paintNetworkWait(graphics);
            }
        } catch (Exception e) {
            Exception error = e;
            logException(e);
        }

        inPaint = false;
    }

    private final void drawSettingsMenu(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(cityImage, screenWidth >> 1, 40, 17);
        this.drawTitle(graphics, GameText.titles[5][2]);
        graphics.setColor(16777215);

        byte row;
        byte option;
        for (option = 0; option < 3; ++option) {
            if (menuIndex == option) {
                graphics.setColor(16776960);
            } else {
                graphics.setColor(16777215);
            }

            graphics.drawString(GameText.settingNames[option], 25, 60 + option * 30, 20);
        }

        // The first two settings are on/off switches; settingValues[0] and settingValues[1] hold the
        // chosen switch index, 0 or 1, and that label is highlighted.
        for (option = 0; option < 2; ++option) {
            for (row = 0; row < 2; ++row) {
                if (settingValues[row] == option) {
                    graphics.setColor(16776960);
                } else {
                    graphics.setColor(16777215);
                }

                graphics.drawString(GameText.switchNames[option], 60 + option * 30, 60 + row * 30, 20);
            }
        }

        // The third setting has five levels held in settingValues[2], from 0 to 4, with labels 20
        // pixels apart.
        for (option = 0; option < 5; ++option) {
            if (settingValues[2] == option) {
                graphics.setColor(16776960);
            } else {
                graphics.setColor(16777215);
            }

            graphics.drawString(GameText.levelNames[option], 55 + option * 20, 120, 20);
        }

        if (confirmMode) {
            drawButtonBar(graphics, choiceIndex);
        }

        this.drawStatusLine(graphics);
    }

    /**
     * Event story screen 23: picture, frame and banner, then either the current intro line or,
     * once the intro is over, the unification and score.
     */
    private final void drawStoryScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (introFinished) {
            graphics.drawImage(images[0], screenWidth >> 1, 24, 17);
            graphics.setColor(10053120);
            graphics.drawRect(12, 24, images[0].getWidth(), images[0].getHeight());
            graphics.drawImage(bannerImage, screenWidth >> 1, 16, 17);
            infoText = (new StringBuffer()).append("统一度:").append(gameData.unification).append(" 分数:").append(gameData.score).toString();
            statusText = infoText;
            infoText = null;
            graphics.setColor(16776960);
            drawWrappedText(graphics, statusText, 8, 135, 150, 70);
        } else {
            graphics.drawImage(images[0], screenWidth >> 1, 24, 17);
            graphics.setColor(10053120);
            graphics.drawRect(12, 24, images[0].getWidth(), images[0].getHeight());
            graphics.drawImage(bannerImage, screenWidth >> 1, 16, 17);
            graphics.setColor(16776960);
            drawWrappedText(graphics, statusText, 8, 135, 150, 70);
        }

    }

    /**
     * Duel flow by duelPhase: 0 animates or finishes the exchange, 1 and 2 record the outcome, 3
     * ends the duel. playerGeneralOut records which side the result favours.
     */
    private final void drawDuelStage(Graphics graphics) {
        try {
            switch (duelPhase) {
                case 0:
                    // duelEnding above zero means the exchange already has a result (2 surrender, 3
                    // escape, 100 failed), so the result frame is drawn instead of another action.
                    if (duelEnding > 0) {
                        drawBattleFrame(graphics);
                    } else {
                        drawDuelAction(graphics);
                    }
                    break;
                case 1:
                    if (playerGeneralOut) {
                        gameData.duelOutcome = 2;
                    } else {
                        gameData.duelOutcome = 1;
                        // resolveDuel is asked for a result only when playerGeneralOut is false; a
                        // negative result marks the duel done with no dialog.
                        duelResult = (byte) gameData.resolveDuel();
                    }

                    if (duelResult < 0) {
                        gameData.duelDone = 1;
                    }
                    break;
                case 2:
                    if (playerGeneralOut) {
                        gameData.duelOutcome = 4;
                    } else {
                        gameData.duelOutcome = 3;
                    }
                    gameData.duelDone = 1;
                    break;
                case 3:
                    if (playerGeneralOut) {
                        gameData.endDuel(false);
                    } else {
                        gameData.endDuel(true);
                    }
                    gameData.duelDone = 1;
                    break;
            }

            if (duelResult > -1) {
                drawDialog(graphics, getDuelText(duelResult));
            }
        } catch (Exception e) {
            log((new StringBuffer()).append("Duel Paint() error!").append(e.toString()).toString());
        }

    }

    /**
     * Text for a duel result code, read straight from GameText.duelMessages.
     */
    private final String getDuelText(byte result) {
        return GameText.duelMessages[result];
    }

    /**
     * One frame of the duel. While choosing, both fighters stand and the cursor sits on the action
     * grid. Otherwise the player's action runs while actionStep is 0 and the enemy's afterwards.
     */
    private final void drawDuelAction(Graphics graphics) {
        this.drawStatusBar(graphics);
        if (choosingAction) {
            graphics.drawRegion(images[2], 300, 0, 60, 60, 0, 5, duelSpriteY, 20);
            graphics.drawRegion(images[2], 300, 0, 60, 60, 2, 115, duelSpriteY, 20);
            graphics.drawImage(images[1], 5, 37, 20);
            graphics.drawImage(images[3], 12, 42, 20);

            // Three actions per row, 37 pixels apart across and 24 down. Action 4 is column 1 of
            // row 1, at x 97 and y 76.
            int column = actionIndex % 3;
            int row = actionIndex / 3;
            if (cursorImage == null) {
                cursorImage = loadImage(109);
            }

            graphics.drawImage(cursorImage, 60 + 37 * column, 52 + 24 * row, 0);
        } else if (actionStep == 0) {
            // Strikes 0 to 2 animate over several frames. Actions 3, 4 and 5 settle at once
            // through gameData and set duelEnding.
            switch (actionIndex) {
                case 0:
                case 1:
                case 2:
                    battleMessage = "攻击敌方中...";
                    drawAnimation(graphics, animStep, actionIndex, false);
                    break;
                case 3:
                    if (gameData.tryPersuade(ownGeneral, targetGeneral)) {
                        duelEnding = 2;
                        playerGeneralOut = false;
                        battleMessage = "成功招降!";
                    } else {
                        duelEnding = 100;
                        battleMessage = "招降失败!";
                        // A failed persuasion hands the turn to the enemy and waits 500 ms inside
                        // paint.
                        ++actionStep;
                        pause(500);
                    }
                    break;
                case 4:
                    if (gameData.tryEscape(ownGeneral, targetGeneral)) {
                        duelEnding = 3;
                        playerGeneralOut = true;
                        battleMessage = "自军成功撤离!";
                    } else {
                        duelEnding = 100;
                        battleMessage = "撤退失败...";
                    }

                    // Escape hands the turn over whether it worked or not.
                    ++actionStep;
                    break;
                case 5:
                    duelEnding = 2;
                    playerGeneralOut = true;
                    battleMessage = "我方投降!";
            }
        } else {
            // Enemy turn: the same codes as the player's, with the two generals swapped in the
            // gameData calls and the opposite side favoured.
            switch (enemyAction) {
                case 0:
                case 1:
                case 2:
                    battleMessage = "敌方武将攻击中....";
                    drawAnimation(graphics, animStep, enemyAction, true);
                    break;
                case 3:
                    if (gameData.tryPersuade(targetGeneral, ownGeneral)) {
                        duelEnding = 2;
                        playerGeneralOut = true;
                        battleMessage = "成功招降!";
                    } else {
                        duelEnding = 100;
                        battleMessage = "招降失败!";
                        // A failed enemy persuasion gives the choice back to the player.
                        actionIndex = 0;
                        choosingAction = true;
                        actionStep = 0;
                        pause(500);
                    }
                    break;
                case 4:
                    if (gameData.tryEscape(targetGeneral, ownGeneral)) {
                        duelEnding = 3;
                        playerGeneralOut = false;
                        battleMessage = "敌方武将逃窜!";
                    } else {
                        duelEnding = 100;
                        battleMessage = "敌方遁逃失败!";
                    }

                    actionIndex = 0;
                    choosingAction = true;
                    actionStep = 0;
                    break;
                case 5:
                    duelEnding = 2;
                    playerGeneralOut = false;
                    battleMessage = "敌方武将归降!";
            }
        }

    }

    /**
     * Walks one fighter 4 pixels left per call. With enemyTurn the enemy comes in from x 115 over
     * 17 frames, stops at 51, and animStep moves on to the strike. Otherwise the player walks back
     * from x 75 over 20 frames, after which the turn passes to the enemy and gameData.pickAction
     * picks its action.
     */
    private final void animateMoveLeft(Graphics graphics, boolean enemyTurn) {
        try {
            int x;
            if (enemyTurn) {
                x = 115 - animFrame * 4;
                if (animFrame < 17) {
                    graphics.drawRegion(images[2], 300, 0, 60, 60, 0, 5, duelSpriteY, 20);
                    // Odd frames read the sheet 540 pixels further right, so the walking sprite
                    // alternates between two poses.
                    graphics.drawRegion(images[2], 300 + animFrame % 2 * 540, 0, 60, 60, 2, x, duelSpriteY, 20);
                    // The 20 ms sleep runs inside paint and sets the walking pace.
                    Thread.sleep(20L);
                    ++animFrame;
                } else {
                    ++animStep;
                    animFrame = 0;
                    graphics.drawRegion(images[2], 300, 0, 60, 60, 0, 5, duelSpriteY, 20);
                    graphics.drawRegion(images[2], 300, 0, 60, 60, 2, 51, duelSpriteY, 20);
                }
            } else {
                x = 75 - animFrame * 4;
                if (animFrame < 20) {
                    graphics.drawRegion(images[2], 300, 0, 60, 60, 2, 115, duelSpriteY, 20);
                    graphics.drawRegion(images[2], 300 + animFrame % 2 * 540, 0, 60, 60, 2, x, duelSpriteY, 20);
                    Thread.sleep(20L);
                    ++animFrame;
                } else {
                    animStep = 1;
                    animFrame = 0;
                    graphics.drawRegion(images[2], 300, 0, 60, 60, 0, 5, duelSpriteY, 20);
                    graphics.drawRegion(images[2], 300, 0, 60, 60, 2, 115, duelSpriteY, 20);
                    ++actionStep;
                    enemyAction = gameData.pickAction(targetGeneral, ownGeneral);
                }
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }

    }

    /**
     * Walks a fighter 4 pixels right per call for 19 frames. With side true the enemy walks back
     * from x 55, and the player is then asked for the next action. Otherwise the player comes in
     * from x 5, stops at 77, and animStep moves on to the strike.
     */
    private final void animateMoveRight(Graphics g, boolean side) {
        try {

            if (side) {
                int frame = 55 + this.animFrame * 4;
                if (this.animFrame < 19) {
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.duelSpriteY, 20);
                    g.drawRegion(this.images[2], 300 + this.animFrame % 2 * 540, 0, 60, 60, 0, frame, this.duelSpriteY, 20);
                    this.animFrame++;
                    return;
                }
                this.animStep = 1;
                this.animFrame = 0;
                g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.duelSpriteY, 20);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.duelSpriteY, 20);
                this.actionStep = 0;
                this.actionIndex = 0;
                this.choosingAction = true;
                this.battleMessage = "请选择执行命令";
                return;
            }
            int frame = 5 + this.animFrame * 4;
            if (this.animFrame < 19) {
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.duelSpriteY, 20);
                g.drawRegion(this.images[2], 300 + this.animFrame % 2 * 540, 0, 60, 60, 0, frame, this.duelSpriteY, 20);
                this.animFrame++;
                return;
            }
            g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.duelSpriteY, 20);
            g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 77, this.duelSpriteY, 20);
            this.animStep++;
            this.animFrame = 0;

            return;
        } catch (Exception e) {

            return;
        }
    }

    /**
     * Three frames of a plain strike, then damage. attackPower first holds the sheet column, 2 to
     * 4, and is then reused for the damage from gameData.calcAttack. With side true the enemy hits
     * ownGeneral using rateY and bonusY; otherwise the player hits targetGeneral using rateX and
     * bonusX.
     */
    private final void animatePlainBlow(Graphics g, boolean side) {
        try {

            if (side) {
                byte attackPower = 0;
                if (this.animFrame < 3) {
                    attackPower = (byte) (this.animFrame + 2);
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.duelSpriteY, 20);
                    // Columns 2 and 4 put the striker at x 55 and column 3 at x 47.
                    g.drawRegion(this.images[2], 60 * attackPower, 0, 60, 60, 2, 55 - 8 * (attackPower % 2), this.duelSpriteY, 20);
                    this.animFrame++;
                    return;
                }
                attackPower = this.gameData.calcAttack(this.targetGeneral, this.gameData.rateY, this.gameData.bonusY);
                int attackingSupplies;
                // Any result below 1 is clamped to 0 and ends the fight through markDuelFallen.
                // Otherwise supplies could go negative and the status bar would read wrong.
                if ((attackingSupplies = this.gameData.generalHealth[this.ownGeneral] - attackPower) < 1) {
                    this.gameData.generalHealth[this.ownGeneral] = 0;
                    markDuelFallen(true, 0);
                    return;
                }
                g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.duelSpriteY, 20);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.duelSpriteY, 20);
                this.gameData.generalHealth[this.ownGeneral] -= attackPower;
                this.animStep++;
                this.animFrame = 0;

                return;
            }
            byte attackPower = 0;
            if (this.animFrame < 3) {
                attackPower = (byte) (this.animFrame + 2);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.duelSpriteY, 20);
                g.drawRegion(this.images[2], 60 * attackPower, 0, 60, 60, 0, 73 + 8 * (attackPower % 2), this.duelSpriteY, 20);
                this.animFrame++;
                return;
            }
            attackPower = this.gameData.calcAttack(this.ownGeneral, this.gameData.rateX, this.gameData.bonusX);
            int attackingSupplies;
            if ((attackingSupplies = this.gameData.generalHealth[this.targetGeneral] - attackPower) < 1) {
                this.gameData.generalHealth[this.targetGeneral] = 0;
                markDuelFallen(false, 1);
                return;
            }
            g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 73, this.duelSpriteY, 20);
            g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.duelSpriteY, 20);
            this.gameData.generalHealth[this.targetGeneral] -= attackPower;
            this.animStep++;
            this.animFrame = 0;

            return;
        } catch (Exception e) {

            return;
        }
    }

    /**
     * Heavy strike: five frames from sheet columns 0 to 4, then damage from
     * gameData.calcHeavyBlow, with the same side rules as animatePlainBlow.
     */
    private final void animateHeavyBlow(Graphics g, boolean side) {
        try {

            if (side) {
                if (this.animFrame < 5) {
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.duelSpriteY, 20);
                    g.drawRegion(this.images[2], 60 * this.animFrame, 0, 60, 60, 2, 51, this.duelSpriteY, 20);
                    this.animFrame++;
                    return;
                }
                byte counterDamage = this.gameData.calcHeavyBlow(this.targetGeneral, this.gameData.rateY, this.gameData.bonusY);
                int updatedSupplies;
                if ((updatedSupplies = this.gameData.generalHealth[this.ownGeneral] - counterDamage) < 1) {
                    this.gameData.generalHealth[this.ownGeneral] = 0;
                    markDuelFallen(true, 0);
                    return;
                }
                g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.duelSpriteY, 20);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.duelSpriteY, 20);
                this.gameData.generalHealth[this.ownGeneral] -= counterDamage;
                this.animStep++;
                this.animFrame = 0;

                return;
            }
            if (this.animFrame < 5) {
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.duelSpriteY, 20);
                g.drawRegion(this.images[2], 60 * this.animFrame, 0, 60, 60, 0, 75, this.duelSpriteY, 20);
                this.animFrame++;
                return;
            }
            byte counterDamage = this.gameData.calcHeavyBlow(this.ownGeneral, this.gameData.rateX, this.gameData.bonusX);
            int updatedSupplies;
            if ((updatedSupplies = this.gameData.generalHealth[this.targetGeneral] - counterDamage) < 1) {
                this.gameData.generalHealth[this.targetGeneral] = 0;
                markDuelFallen(false, 1);
                return;
            }
            g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 73, this.duelSpriteY, 20);
            g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.duelSpriteY, 20);
            this.gameData.generalHealth[this.targetGeneral] -= counterDamage;
            this.animStep++;
            this.animFrame = 0;

            return;
        } catch (Exception e) {

            System.out.println(e.toString());
            return;
        }
    }

    /**
     * All-out strike: eleven frames, then gameData.calcAllOutBlow returns a balance whose sign
     * picks which general loses supplies.
     */
    public final void animateAllOutBlow(Graphics g, boolean side) {
        try {

            if (side) {
                if (this.animFrame < 11) {

                    int animFrame = 0;
                    // Frames 0 to 5 use sheet columns 5 to 10, and frames 6 to 10 wrap to columns
                    // 0 to 4.
                    if (this.animFrame < 6) {
                        animFrame = this.animFrame + 5;
                    } else {
                        animFrame = this.animFrame - 6;
                    }
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.duelSpriteY, 20);
                    g.drawRegion(this.images[2], 60 * animFrame, 0, 60, 60, 2, 51, this.duelSpriteY, 20);
                    this.animFrame++;
                    return;
                }
                byte advanceDelta;
                // A positive balance costs ownGeneral that many supplies. Zero or negative costs targetGeneral,
                // handled below.
                if ((advanceDelta = this.gameData.calcAllOutBlow(this.targetGeneral, this.gameData.rateY, this.gameData.bonusY)) > 0) {
                    int updatedSupplies;
                    if ((updatedSupplies = this.gameData.generalHealth[this.ownGeneral] - advanceDelta) < 1) {
                        this.gameData.generalHealth[this.ownGeneral] = 0;
                        markDuelFallen(true, 0);
                        return;
                    }
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.duelSpriteY, 20);
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.duelSpriteY, 20);
                    this.gameData.generalHealth[this.ownGeneral] -= advanceDelta;
                    this.animStep++;
                    this.animFrame = 0;
                    return;
                }
                int updatedSupplies;
                // Here advanceDelta is zero or negative, so adding it lowers targetGeneral's supplies. A
                // zero delta still ends the step with nothing lost.
                if ((updatedSupplies = this.gameData.generalHealth[this.targetGeneral] + advanceDelta) < 1) {
                    this.gameData.generalHealth[this.targetGeneral] = 0;
                    markDuelFallen(false, 0);
                    return;
                }
                g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.duelSpriteY, 20);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.duelSpriteY, 20);
                this.gameData.generalHealth[this.targetGeneral] += advanceDelta;
                this.animStep++;
                this.animFrame = 0;
                return;
            }
            if (this.animFrame < 11) {

                int animFrame = 0;
                if (this.animFrame < 6) {
                    animFrame = this.animFrame + 5;
                } else {
                    animFrame = this.animFrame - 6;
                }
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.duelSpriteY, 20);
                g.drawRegion(this.images[2], 60 * animFrame, 0, 60, 60, 0, 75, this.duelSpriteY, 20);
                this.animFrame++;
                return;
            }
            byte advanceDelta;
            // The opposite side reads the same balance with the sign reversed. A negative result
            // costs ownGeneral, and zero or positive costs targetGeneral.
            if ((advanceDelta = this.gameData.calcAllOutBlow(this.ownGeneral, this.gameData.rateX, this.gameData.bonusX)) < 0) {
                int updatedSupplies;
                if ((updatedSupplies = this.gameData.generalHealth[this.ownGeneral] + advanceDelta) < 1) {
                    this.gameData.generalHealth[this.ownGeneral] = 0;
                    markDuelFallen(true, 1);
                    return;
                }
                g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 73, this.duelSpriteY, 20);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.duelSpriteY, 20);
                this.gameData.generalHealth[this.ownGeneral] += advanceDelta;
                this.animStep++;
                this.animFrame = 0;
                return;
            }
            int updatedSupplies;
            if ((updatedSupplies = this.gameData.generalHealth[this.targetGeneral] - advanceDelta) < 1) {
                this.gameData.generalHealth[this.targetGeneral] = 0;
                markDuelFallen(false, 1);
                return;
            }
            g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 73, this.duelSpriteY, 20);
            g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.duelSpriteY, 20);
            this.gameData.generalHealth[this.targetGeneral] -= advanceDelta;
            this.animStep++;
            this.animFrame = 0;

            return;
        } catch (Exception e) {

            return;
        }
    }

    /**
     * This marks a fallen side. duelEnding 1 makes drawBattleFrame show the defeat pose on its next
     * pass. playerGeneralOut records which side fell, and pos picks the row offset used there.
     */
    private final void markDuelFallen(boolean side, int pos) {
        this.duelEnding = 1;
        this.playerGeneralOut = side;
        this.fallenOffset = (byte) pos;
    }

    /**
     * Runs one stage of an exchange. type is animStep: 1 walks the striker in, 2 strikes with the
     * blow chosen by idx, 3 walks it back. side true is the enemy, whose walk-in uses
     * animateMoveLeft while the player's uses animateMoveRight; stage 3 reverses this.
     */
    private final void drawAnimation(Graphics g, int type, byte idx, boolean side) {
        if (type == 1) {
            if (side) {
                animateMoveLeft(g, side);
            } else {
                animateMoveRight(g, side);
            }
        } else if (type == 2) {
            switch (idx) {
                case 0:
                    animatePlainBlow(g, side);
                    break;
                case 1:
                    animateHeavyBlow(g, side);
                    break;
                case 2:
                    animateAllOutBlow(g, side);
                    break;
            }
        } else if (type == 3) {
            if (side) {
                animateMoveRight(g, side);
            } else {
                animateMoveLeft(g, side);
            }
        }
    }

    /**
     * duelEnding selects the scene. 1 is a defeat, 2 is a stand-off that ends when persuadePending is set,
     * 3 is a one-sided pose, and any other value is the idle pose.
     */
    private final void drawBattleFrame(Graphics g) {
        drawStatusBar(g);
        if (this.duelEnding == 1) {
            // Each side's fall is drawn with a 20 ms pause while counter is below 3 and without
            // the pause once it reaches 3. battleMessage names the fallen general.
            if (!this.playerGeneralOut) {

                this.battleMessage = new StringBuffer(String.valueOf(this.gameData.generalNames[this.targetGeneral])).append("战亡沙场.").toString();
                if (this.counter < 3) {
                    // fallenOffset shifts the fallen figure right by one place. Place 0 sits at x
                    // = 5, and place 1 at x = 65.
                    g.drawRegion(this.images[2], 660, 0, 60, 60, 0, 5 + 60 * this.fallenOffset, this.duelSpriteY + 10, 20);
                    g.drawRegion(this.images[2], 780, 0, 60, 60, 2, 51 + 64 * this.fallenOffset, this.duelSpriteY + 20, 20);
                    this.counter = 3;
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {

                        System.out.println(e.toString());
                    }
                } else {
                    g.drawRegion(this.images[2], 660, 0, 60, 60, 0, 5 + 60 * this.fallenOffset, this.duelSpriteY + 10, 20);
                    g.drawRegion(this.images[2], 780, 0, 60, 60, 2, 51 + 64 * this.fallenOffset, this.duelSpriteY + 20, 20);
                }
            } else {

                this.battleMessage = new StringBuffer(String.valueOf(this.gameData.generalNames[this.ownGeneral])).append("战亡沙场.").toString();
                if (this.counter < 3) {
                    g.drawRegion(this.images[2], 780, 0, 60, 60, 0, 5 + 60 * this.fallenOffset, this.duelSpriteY + 20, 20);
                    g.drawRegion(this.images[2], 660, 0, 60, 60, 2, 51 + 64 * this.fallenOffset, this.duelSpriteY + 10, 20);
                    this.counter++;
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {

                        System.out.println(e.toString());
                    }
                } else {
                    g.drawRegion(this.images[2], 780, 0, 60, 60, 0, 5 + 60 * this.fallenOffset, this.duelSpriteY + 20, 20);
                    g.drawRegion(this.images[2], 660, 0, 60, 60, 2, 51 + 64 * this.fallenOffset, this.duelSpriteY + 10, 20);
                }
            }
        } else {
            if (this.duelEnding == 2) {
                // Clearing persuadePending and duelEnding here, and setting actionIndex to 3, hands
                // control back after the stand-off. Without it this branch would repeat every
                // frame.
                if (this.persuadePending) {
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.duelSpriteY, 20);
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.duelSpriteY, 20);
                    this.persuadePending = false;
                    this.duelEnding = 0;
                    this.actionIndex = 3;
                    this.choosingAction = false;
                } else {
                    if (!this.playerGeneralOut) {
                        g.drawRegion(this.images[2], 660, 0, 60, 60, 0, 5, this.duelSpriteY, 20);
                        g.drawRegion(this.images[2], 720, 0, 60, 60, 2, 115, this.duelSpriteY, 20);
                    } else {
                        g.drawRegion(this.images[2], 720, 0, 60, 60, 0, 5, this.duelSpriteY, 20);
                        g.drawRegion(this.images[2], 660, 0, 60, 60, 2, 115, this.duelSpriteY, 20);
                    }

                }
                return;
            }
            // duelEnding 3 draws both sprites with the same transform: 0 when playerGeneralOut is
            // false and 2 when it is true.
            if (this.duelEnding == 3) {
                if (!this.playerGeneralOut) {
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.duelSpriteY, 20);
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 115, this.duelSpriteY, 20);
                } else {
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 5, this.duelSpriteY, 20);
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.duelSpriteY, 20);
                }
            } else {
                g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.duelSpriteY, 20);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.duelSpriteY, 20);
            }
        }
    }

    /**
     * Duel header: both names, battleMessage on the status line, both supply values and two bars.
     */
    private final void drawStatusBar(Graphics g) {
        g.drawImage(this.images[0], 0, 0, 20);
        g.setColor(16777215);
        g.drawString(this.gameData.generalNames[this.ownGeneral], this.screenWidth >> 2, 1, 17);
        g.drawString(this.gameData.generalNames[this.targetGeneral], this.screenWidth * 3 >> 2, 1, 17);
        g.setColor(0);
        this.statusText = this.battleMessage;
        drawStatusLine(g);
        g.setColor(16275794);
        g.drawString(String.valueOf(this.gameData.generalHealth[this.ownGeneral]), 0, 29, 0);
        // Anchor 24 is top and right, so the targetGeneral value ends flush with the right screen edge.
        g.drawString(String.valueOf(this.gameData.generalHealth[this.targetGeneral]), this.screenWidth, 29, 24);
        byte i;
        // Each bar has 100 one-pixel lines placed i * 3 / 4 apart, so a full bar is 75 pixels
        // wide. Lines below the supply value are lit: 40 lights the first 40 lines, about 30
        // pixels, and values above 100 still show a full bar.
        for (i = 0; i < 100; i++) {
            if (i < this.gameData.generalHealth[this.ownGeneral]) {
                g.setColor(16275794);
            } else {
                g.setColor(16777215);
            }
            g.drawLine(10 + i * 3 / 4, 24, 10 + i * 3 / 4, 29);
        }
        for (i = 0; i < 100; i++) {
            if (i < this.gameData.generalHealth[this.targetGeneral]) {
                g.setColor(16275794);
            } else {
                g.setColor(16777215);
            }
            // The target's bar grows leftward from x 166.
            g.drawLine(166 - i * 3 / 4, 24, 166 - i * 3 / 4, 29);
        }
    }

    /**
     * clashStage 1 shows formation select. 2 runs the event and turn phases. Any other value draws
     * nothing here.
     */
    private final void drawClashScreen(Graphics g) {
        switch (this.clashStage) {
            case 1:
                drawFormationSelect(g);
                break;
            case 2:
                // The battle stage drops the backdrop images used for formation choice.
                this.backgroundImage = null;
                this.cityImage = null;
                // A pending battle event takes the frame. Its message is built here, and from the
                // second frame on the dialog is raised.
                if (this.gameData.eventType > 0) {
                    if (this.gameData.eventType > 4 && this.gameData.lossValue > 0) {
                        this.message = new StringBuffer(String.valueOf(GameText.eventMessages[this.gameData.eventType])).append(" 体力减少").append(String.valueOf(this.gameData.lossValue)).toString();
                    } else {
                        this.message = GameText.eventMessages[this.gameData.eventType];
                    }
                    if (this.eventPending) {
                        this.hasMessage = true;
                    }
                    this.eventPending = true;
                    // When ownGeneral's supplies are 0 the action is picked for targetGeneral;
                    // otherwise it is picked for ownGeneral.
                    if (this.gameData.generalHealth[this.ownGeneral] == 0) {
                        this.gameData.pendingAction[this.targetGeneral] = this.gameData.pickAction(false);
                    } else {
                        this.gameData.pendingAction[this.ownGeneral] = this.gameData.pickAction(true);
                    }
                } else {
                    switch (this.gameData.actionPhase) {
                        case 0:
                            // Phase 0 starts the battle once: the chosen formation goes to
                            // gameData and phase 1 begins.
                            this.gameData.actionPhase = 1;
                            this.gameData.setFormations(this.menuColumn);
                            this.gameData.enemyState = 1;
                            break;
                        case 1:
                            drawBattleScreen(g);
                            break;
                        case 2:
                            drawOrdersPanel(g);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Orders panel: troop totals, the general's values and the turn count, one order per row with
     * the cursor on gameData.orderRow, and the clash tactic panel on top while it is open.
     */
    private final void drawOrdersPanel(Graphics g) {
        g.drawRegion(this.images[1], 0, 65, 170, 109, 0, 3, 88, 20);
        short totalGold = 0;
        short totalFood = 0;
        // Rows 1 to 3 are summed, and row 0 is left out of both totals.
        for (byte i = 1; i < 4; i++) {
            totalGold += this.gameData.ownRowTroops[i];
            totalFood += this.gameData.enemyRowTroops[i];
        }
        g.setColor(16275794);
        g.drawString(String.valueOf(totalFood), 100, 175, 20);
        g.setColor(16777215);
        g.drawImage(this.images[5], 8, 89, 20);
        g.drawString(this.gameData.generalNames[this.ownGeneral], 30, 138, 17);
        g.drawString(String.valueOf(this.gameData.generalHealth[this.ownGeneral]), 43, 160, 20);
        g.drawString(String.valueOf(this.gameData.generalSoldiers[this.ownGeneral]), 100, 160, 20);
        g.drawString(String.valueOf(this.gameData.turnCount), 155, 160, 20);
        g.drawString(String.valueOf(totalGold), 43, 175, 20);
        for (byte i = 0; i < 4; i++) {
            g.drawString(GameText.orderNames[this.gameData.rowOrders[i]], 125, 90 + i * 14, 20);
        }
        g.drawImage(this.cursorImage, 115, 95 + this.gameData.orderRow * 14, 0);
        if (this.clashTacticMenu) {
            drawClashTacticPanel(g);
        }
    }

    /**
     * Each image is loaded only once and then kept until drawClashScreen clears it in slot 2.
     */
    private final void drawFormationSelect(Graphics g) {
        if (this.backgroundImage == null) {
            this.backgroundImage = loadImage(302);
        }        if (this.cityImage == null) {
            this.cityImage = loadImage(90);
        }
        g.drawImage(this.backgroundImage, 0, 0, 20);
        g.drawImage(this.cityImage, this.screenWidth >> 1, 40, 17);
        if (this.iconImage == null) {
            this.iconImage = loadImage(49);
        }
        g.drawImage(this.iconImage, this.screenWidth >> 1, 73, 17);
        drawTitle(g, GameText.titles[0][1]);
        g.setColor(16275794);
        g.drawRect(25 + this.menuColumn * 33, 114, 27, 27);
        g.drawImage(this.images[5], 29, 52, 20);
        g.drawImage(this.images[6], 107, 52, 20);
        g.setColor(16777215);
        g.drawString(this.gameData.generalNames[this.ownGeneral], 52, 102, 17);
        g.drawString(this.gameData.generalNames[this.targetGeneral], 130, 102, 17);
        g.setColor(0);
        this.statusText = "阵型选择";
        drawStatusLine(g);
    }

    /**
     * Outlines the minimap one pixel outside the field, which takes 3 pixels per cell. A 20 by 10
     * field gets a 62 by 32 outline from (57, 107).
     */
    private final void drawGrid(Graphics g) {
        g.setColor(0);
        int gridWidth = 0;
        int gridHeight = 0;
        this.gridX = 58;        this.gridY = 108;        g.drawRect(57, 107, this.gameData.gridWidth * 3 + 2, this.gameData.gridHeight * 3 + 2);
    }

    /**
     * Battle view: terrain, the status plate, both formation names, both avatars and names, the
     * four row troop counts, the minimap, each side's units, and finally any arrow or ox markers.
     */
    private final void drawBattleScreen(Graphics g) {
        drawTerrain(g);
        g.drawRegion(this.images[1], 0, 0, 170, 65, 0, 3, 134, 20);
        g.setColor(16275794);
        // The formation index is the code shifted right by 4, so code 0x52 names formation 5.
        int goldIncome = this.gameData.ownFormationCode >> 4;
        int foodIncome = this.gameData.enemyFormationCode >> 4;
        g.drawString(GameText.formationNames[goldIncome], 53, 180, 20);
        g.drawString(GameText.formationNames[foodIncome], 125, 180, 24);
        g.setColor(16777215);
        g.drawImage(this.images[5], 3, 133, 20);
        g.drawImage(this.images[6], 131, 133, 20);
        g.setColor(16777215);
        g.drawString(this.gameData.generalNames[this.ownGeneral], 24, 182, 17);
        g.drawString(this.gameData.generalNames[this.targetGeneral], 152, 182, 17);
        // refreshStats runs before the row troops are read.
        this.gameData.refreshStats();
        for (byte i = 0; i < 4; i++) {
            g.drawString(String.valueOf(this.gameData.ownRowTroops[i]), 78, 135 + i * 14, 24);
            g.drawString(String.valueOf(this.gameData.enemyRowTroops[i]), 101, 135 + i * 14, 20);
        }
        drawGrid(g);
        for (byte i = 0; i < this.gameData.heroCount; i++) {
            drawCellState(g, (byte) 0, i);
        }        for (byte i = 0; i < this.gameData.cityCount; i++) {
            drawCellState(g, (byte) 1, i);
        }
        // The markers are drawn last so they overlay the slots. arrowActive is set by
        // startArrowShot.
        if (this.arrowActive) {
            drawArrow(g);
        }
        if (this.oxenPending) {
            drawOwnOxenMarker(g);
        }
        if (this.enemyOxenPending) {
            drawEnemyOxenMarker(g);
        }
    }

    /**
     * This draws only when the cell column is above 1. The marker goes one cell to the left, and
     * the row is clamped to 0. Cells are 16 px, shifted by scrollColumn.
     */
    private final void drawEnemyOxenMarker(Graphics g) {

        if (this.gameData.fieldUnitX[1][0] > 1) {

            int startX = this.gameData.fieldUnitX[1][0] - 1;

            int startY = 0;
            if ((startY = this.gameData.fieldUnitY[1][0] - 1) < 0) startY = 0;
            if (this.images[7] == null) {
                this.images[7] = loadImage(105);
            }
            g.drawImage(this.images[7], 16 * (startX - this.scrollColumn), 16 * startY, 20);
        }
    }

    /**
     * This draws only when the column is below 13. The marker goes one cell to the right, using
     * the same 16 px scaling and row clamp as drawEnemyOxenMarker.
     */
    private final void drawOwnOxenMarker(Graphics g) {

        if (this.gameData.fieldUnitX[0][0] < 13) {

            int startX = this.gameData.fieldUnitX[0][0] + 1;

            int startY = 0;
            if ((startY = this.gameData.fieldUnitY[0][0] - 1) < 0) startY = 0;
            if (this.images[7] == null) {
                this.images[7] = loadImage(105);
            }
            g.drawImage(this.images[7], 16 * (startX - this.scrollColumn), 16 * startY, 20);
        }
    }

    /**
     * Cell coordinates are scaled by 16 into pixels. Only a purely vertical or purely horizontal
     * move sets the arrow. A diagonal move or a zero-length move keeps the previous arrowDirection
     * and images[3], but still sets arrowActive.
     */
    public final void startArrowShot(byte startX, byte startY, byte endXByte, byte endYByte, boolean fromCursor) {
        // Positions are stored in pixels, so cell 3 becomes 48.
        this.arrowX = (short) (16 * startX);
        this.arrowY = (short) (16 * startY);
        this.endX = (short) (16 * endXByte);
        this.endY = (short) (16 * endYByte);
        boolean shouldUpdate = true;
        // shouldUpdate is false when the formation index of the side given by fromCursor is 5: the
        // cursor side checks its own formation, the other side the enemy's. The arrow frame then
        // comes from x 0 of images[4] instead of x 16.
        if (this.gameData.ownFormationCode >> 4 == 5 && fromCursor || this.gameData.enemyFormationCode >> 4 == 5 && !fromCursor) {
            shouldUpdate = false;
        }
        if (this.arrowX == this.endX && this.arrowY < this.endY) {
            this.arrowDirection = 8;
            if (!shouldUpdate) {
                // Transforms 5, 6, 0 and 2 rotate or mirror the one sprite to face down, up, right
                // and left.
                this.images[3] = Image.createImage(this.images[4], 0, 0, 16, 16, 5);
            } else {
                this.images[3] = Image.createImage(this.images[4], 16, 0, 16, 16, 5);
            }
        } else if (this.arrowX == this.endX && this.arrowY > this.endY) {
            this.arrowDirection = 2;
            if (!shouldUpdate) {
                this.images[3] = Image.createImage(this.images[4], 0, 0, 16, 16, 6);
            } else {
                this.images[3] = Image.createImage(this.images[4], 16, 0, 16, 16, 6);
            }
        } else if (this.arrowX < this.endX && this.arrowY == this.endY) {
            this.arrowDirection = 6;
            if (!shouldUpdate) {
                this.images[3] = Image.createImage(this.images[4], 0, 0, 16, 16, 0);
            } else {
                this.images[3] = Image.createImage(this.images[4], 16, 0, 16, 16, 0);
            }
        } else if (this.arrowX > this.endX && this.arrowY == this.endY) {
            this.arrowDirection = 4;
            if (!shouldUpdate) {
                this.images[3] = Image.createImage(this.images[4], 0, 0, 16, 16, 2);
            } else {
                this.images[3] = Image.createImage(this.images[4], 16, 0, 16, 16, 2);
            }
        }
        this.arrowActive = true;
    }

	// Moves the arrow 8 pixels toward its target; it disappears once the target is reached.
	private final void drawArrow(Graphics g) {
		// Start and target are both multiples of 16, so steps of 8 always land exactly on the
		// target. Going from 32 to 0 takes four moving frames, and the arrow vanishes on the
		// fifth.
		switch (arrowDirection) {
			case 2:
				if (arrowY != endY)
					arrowY -= 8;
				else
					arrowActive = false;
				break;
			case 4:
				if (arrowX != endX)
					arrowX -= 8;
				else
					arrowActive = false;
				break;
			case 6:
				if (arrowX != endX)
					arrowX += 8;
				else
					arrowActive = false;
				break;
			case 8:
				if (arrowY != endY)
					arrowY += 8;
				else
					arrowActive = false;
				break;
		}
		// x is shifted by the scroll so the arrow moves with the view.
		if (arrowActive)
			g.drawImage(images[3], arrowX - scrollColumn * 16, arrowY, 20);
	}

	/**
	 * Minimap mark at 3 pixels per cell. A first argument of 0 picks one colour and any other the
	 * second. A second argument of 0 draws a filled 3 by 3 square and any other a 3 by 3 outline.
	 */
	private final void drawCellMarker(Graphics g, byte i, byte j) {
		if (i == 0)
			g.setColor(0xffffff);
		else
			g.setColor(0xf85952);
		if (j == 0)
			g.fillRect(gridX + gameData.fieldUnitX[i][j] * 3, gridY + gameData.fieldUnitY[i][j] * 3, 3, 3);
		else
			g.drawRect(gridX + gameData.fieldUnitX[i][j] * 3, gridY + gameData.fieldUnitY[i][j] * 3, 2, 2);
	}

	/**
	 * Draws a live field unit: its sprite only while its column is in view, then its minimap mark.
	 */
	private final void drawCellState(Graphics g, byte i, byte j) {
		if (gameData.fieldUnitAlive[i][j]) {
			int k;
			// k is the on-screen column after scrolling; only columns 0 to 10 fit the 176-pixel
			// width. For example, fieldUnitX 14 with scrollColumn 5 gives k 9, at x 144.
			if ((k = gameData.fieldUnitX[i][j] - scrollColumn) >= 0 && k < 11) {
				drawCellSprite(g, i, j, k);
				// The fieldUnitHit flag is one-shot: the overlay is drawn on one frame and the flag is then
				// cleared.
				if (gameData.fieldUnitHit[i][j]) {
					gameData.fieldUnitHit[i][j] = false;
					g.drawImage(images[2], k * 16, gameData.fieldUnitY[i][j] * 16, 20);
				}
			}
			// The minimap mark is drawn even for units scrolled out of view.
			drawCellMarker(g, i, j);
		}
	}

	private final void drawCellSprite(Graphics g, byte i, byte j, int k) {
		// fieldUnitPose picks the frame group in the sheet. Groups 2 and 3 share frames, and group 2 is drawn
		// mirrored (transform 2). Group 0 starts 4 frames in and group 1 starts 8 frames in. The
		// sheet row is the side index i.
		switch (gameData.fieldUnitPose[i][j]) {
			case 2:
				g.drawRegion(images[9], gameData.fieldUnitFrame[i][j] * 16, i * 16, 16, 16, 2, k * 16,
						gameData.fieldUnitY[i][j] * 16, 0);
				return;
			case 0:
				g.drawRegion(images[9], (gameData.fieldUnitFrame[i][j] + 4) * 16, i * 16, 16, 16, 0, k * 16,
						gameData.fieldUnitY[i][j] * 16, 0);
				return;
			case 1:
				g.drawRegion(images[9], (gameData.fieldUnitFrame[i][j] + 8) * 16, i * 16, 16, 16, 0, k * 16,
						gameData.fieldUnitY[i][j] * 16, 0);
				return;
			case 3:
				g.drawRegion(images[9], gameData.fieldUnitFrame[i][j] * 16, i * 16, 16, 16, 0, k * 16,
						gameData.fieldUnitY[i][j] * 16, 0);
				return;
		}
	}

	private final void drawTerrain(Graphics g) {
		// Fills a 3-by-4 grid of 64-pixel tiles, which is 192 by 256 pixels. terrainIndex selects
		// which 64-pixel column of the sheet is used.
		for (byte i = 0; i < 4; i++)
			for (byte j = 0; j < 3; j++)
				g.drawRegion(images[0], terrainIndex * 64, 0, 64, 64, 0, j * 64, i * 64, 0);

		if (hasWall) {
			for (byte i = 0; i < 11; i++)
				g.drawRegion(images[8], 0, 0, 16, 16, 0, i * 16, 112, 20);

			for (byte i = 0; i < 11; i++)
				for (byte j = 0; j < 7; j++) {
					byte dir;
					// Each visible cell's wall flags are masked and turned into a frame, and cells
					// that give -1 are skipped.
					if ((dir = wallFrame((byte) (gameData.fieldWallMap[j][i + scrollColumn] & 0x32))) > -1)
						g.drawRegion(images[8], dir * 16, 0, 16, 16, 0, i * 16, j * 16, 20);
				}
		}
	}

	// Maps a masked wall flag to its sprite frame; -1 means nothing is drawn.
	private final byte wallFrame(byte dir) {
		switch (dir) {
			case 0:
				return -1;
			case 2:
				return 1;
			case 16:
				return 2;
			case 32:
				return 0;
			default:
				return 0;
		}
	}

	/**
	 * Plan panel 14: two amounts side by side, with labels swapped by selectedIndex. While
	 * editing, the chosen side shows digits and the other side its stored value.
	 */
	private final void drawPlanPanel(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, 20);
		g.drawImage(cityImage, screenWidth >> 1, 40, 17);
		g.drawRegion(images[1], 32, 0, 32, 39, 0, 52, 68, 17);
		g.drawRegion(images[1], 0, 0, 32, 39, 0, 128, 68, 17);
		g.drawRegion(images[4], 0, selectedIndex * 15, 27, 15, 0, 33, 118, 17);
		g.drawRegion(images[4], 0, 45 - selectedIndex * 15, 27, 15, 0, 104, 118, 17);
		g.setColor(0xffffff);
		if (editing) {
			// Editing side 0 puts the digits on the left and shows goldPick on the right; side 1
			// does the reverse.
			if (selectedIndex == 0)
				g.drawString(String.valueOf(goldPick), 140, 117, 17);
			else
				g.drawString(String.valueOf(foodPick), 66, 117, 17);
			for (byte i = 0; i < 4; i++) {
				if (digitIndex == i)
					g.setColor(0xf85952);
				else
					g.setColor(0xffffff);
				// Digits shift 70 pixels right for side 1.
				g.drawString(String.valueOf(digits[i]), 75 - 8 * i + 70 * selectedIndex, 117, 20);
			}
			g.drawImage(images[0], 75 - 8 * digitIndex + 70 * selectedIndex, 115, 20);
		} else {
			g.drawString(String.valueOf(goldPick), 140, 117, 17);
			g.drawString(String.valueOf(foodPick), 66, 117, 17);
		}
		drawStatusLine(g);
		if (confirmMode)
			drawButtonBar(g, choiceIndex);
		drawTitle(g, GameText.titles[0][1]);

		// armyMode takes precedence over governorPrompt; only one dialog is shown.
		if (armyMode)
			drawDialog(g, "\u8be5\u57ce\u5df2\u7ecf\u65e0\u4eba\u628a\u5b88!");
		else if (governorPrompt)
			drawDialog(g, "\u8bf7\u4efb\u547d\u65b0\u592a\u5b88");
	}

	/**
	 * War map: tiles first, then units and the overlays.
	 */
	private final void drawWarMap(Graphics g) {
		drawTiles(g);
		drawWarUnitsAndHud(g);
	}

	private final void drawTiles(Graphics g) {
		// The view is 13 rows by 11 columns of 16-pixel tiles, offset by baseY and baseX. The
		// low 4 bits of each map byte give the terrain kind.
		for (byte row = 0; row < 13; row++)
			for (byte col = 0; col < 11; col++) {
				int tile;
				// Kinds 0, 2, 6, 1/3/4 and 7 to 12 map to sheet frames 6, 17, 13, 16 and 9. Kind 5
				// draws its own frame 5 and then frame 7 on top, and kinds 13 to 15 use their own
				// number as the frame.
				switch (tile = gameData.terrain[row + baseY][col + baseX] & 0xf) {
					case 5:
						g.drawRegion(images[4], tile * 16, 0, 16, 16, 0, col * 16, row * 16, 20);
						tile = 7;
						break;
					case 0:
						tile = 6;
						break;
					case 6:
						tile = 13;
						break;
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
						tile = 9;
						break;
					case 1:
					case 3:
					case 4:
						tile = 16;
						break;
					case 2:
						tile = 17;
						break;
				}
				g.drawRegion(images[4], tile * 16, 0, 16, 16, 0, col * 16, row * 16, 20);
			}
		g.setColor(0xffffff);
	}

	/**
	 * True when a map cell lies inside the 11 by 13 view. Cell (baseX + 10, baseY + 12) is the
	 * last one inside.
	 */
	private final boolean inView(int tx, int ty) {
		return tx >= baseX && ty >= baseY && tx - baseX < 11 && ty - baseY < 13;
	}

	/**
	 * Units standing on terrain kind 2 are not drawn on the war map.
	 */
	private final boolean isOpen(int tx, int ty) {
		if ((gameData.terrain[ty][tx] & 0xf) == 2)
			return false;
		return true;
	}

	/**
	 * Outlines one 16-pixel cell and restores the drawing colour.
	 */
	public final void drawCursor(Graphics g, int x, int y) {
		g.setColor(0xf85952);
		g.drawRect(x, y, 15, 15);
		g.setColor(0xffffff);
	}

	/**
	 * Pop-up for targetGeneral: avatar from images[9], name, level and eight stat fields in two
	 * columns.
	 */
	public final void drawGeneralInfo(Graphics g) {
		int width = 130;
		int height = 135;
		int x = 23;
		int y = 25;
		int k = 0;
		int l = 0;
		g.setColor(0xa29948);
		g.fillRect(x, y, width, height);
		g.setColor(0x996600);
		g.drawRect(x, y, width, height);
		if (images[3] == null)
			images[3] = loadImage(15);
		for (byte i = 0; i < 8; i++)
			g.drawRegion(images[3], i * 15, 0, 15, 15, 0, x + 12 + (i % 2) * 50, y + 64 + (i / 2) * 16, 0);
		g.drawImage(images[9], x + 12, y + 9, 20);
		g.setColor(0xffffff);
		g.drawString(gameData.generalNames[targetGeneral], x + 72, y + 18, 20);
		infoText = new StringBuffer("LV. ").append(gameData.generalLevels[targetGeneral]).toString();
		g.drawString(infoText, x + 82, y + 39, 20);
		infoText = null;
		g.drawString(String.valueOf(gameData.generalStrength[targetGeneral]), x + 32, y + 63, 20);
		g.drawString(String.valueOf(gameData.generalIntellect[targetGeneral]), x + 88, y + 63, 20);
		g.drawString(String.valueOf(gameData.generalHealth[targetGeneral]), x + 32, y + 80, 20);
		g.drawString(String.valueOf(gameData.generalLeadership[targetGeneral]), x + 88, y + 80, 20);
		g.drawString(String.valueOf(gameData.generalSoldiers[targetGeneral]), x + 32, y + 97, 20);
		g.drawString(String.valueOf(gameData.generalLoyalty[targetGeneral]), x + 88, y + 97, 20);
		g.drawString(gameData.itemNames[gameData.generalWeapon[targetGeneral]], x + 32, y + 113, 20);
		g.drawString(gameData.itemNames[gameData.generalExtraItem[targetGeneral]], x + 82, y + 113, 20);
	}

	/**
	 * Map tactic list pop-up: name and help text of tacticIndex, with the neighbouring tactic
	 * names as hints.
	 */
	private final void drawTacticPanel(Graphics g) {
		int width = 152;
		int height = 130;
		int x = 12;
		int y = 27;
		if (images[7] == null)
			images[7] = loadImage(11);
		g.setColor(0xa29948);
		g.fillRect(x, y, width, height);
		g.setColor(0x996600);
		g.drawRect(x, y, width, height);
		g.drawLine(x, 110, x + width, 110);
		g.drawImage(images[7], screenWidth >> 1, y - 7, 17);
		g.setColor(0xffff00);
		g.drawString(GameText.mapTacticNames[tacticIndex], screenWidth >> 1, 130, 17);
		g.setColor(0xffffff);
		drawWrappedText(g, GameText.mapTacticHelp[tacticIndex], x + 3, y + 8, width - 2, 80);
		// Neighbour hints appear only while a previous or next entry exists, from 0 to
		// tacticCount - 1.
		if (tacticIndex < tacticCount - 1) {
			g.drawString(GameText.mapTacticNames[tacticIndex + 1], x + width - 1, 135, 24);
			g.drawImage(cursorImage, x + width + 3, 135, 20);
		}
		if (tacticIndex > 0) {
			g.drawString(GameText.mapTacticNames[tacticIndex - 1], x + 1, 135, 20);
			g.drawRegion(cursorImage, 0, 0, 6, 8, 2, x - 3, 135, 24);
		}
		statusText = "\u8bf7\u9009\u62e9\u4f7f\u7528\u8ba1\u7b56";
	}

	/**
	 * Clash tactic pop-up for tactics 0 to 5, with help text and the tactic points left.
	 */
	public final void drawClashTacticPanel(Graphics g) {
		int width = 152;
		int height = 140;
		int x = 12;
		int y = 27;
		if (bannerImage == null)
			bannerImage = loadImage(11);
		g.setColor(0xa29948);
		g.fillRect(x, y, width, height);
		g.setColor(0x996600);
		g.drawRect(x, y, width, height);
		g.drawLine(x, 120, x + width, 120);
		g.drawImage(bannerImage, screenWidth >> 1, y - 7, 17);
		g.setColor(0xffff00);
		g.drawString(GameText.tacticNames[tacticIndex], screenWidth >> 1, 130, 17);
		g.setColor(0xffffff);
		drawWrappedText(g, GameText.tacticHelp[tacticIndex], x + 3, y + 8, width - 12, 80);
		g.drawString(new StringBuffer("\u5269\u4f59\u8ba1\u7b56\u70b9:").append(gameData.tacticPoints).toString(),
				screenWidth >> 1, 90, 17);
		if (tacticIndex < 5) {
			g.drawString(GameText.tacticNames[tacticIndex + 1], x + width - 1, 135, 24);
			g.drawImage(cursorImage, x + width + 3, 135, 20);
		}
		if (tacticIndex > 0) {
			g.drawString(GameText.tacticNames[tacticIndex - 1], x + 1, 135, 20);
			g.drawRegion(cursorImage, 0, 0, 6, 8, 2, x - 3, 135, 24);
		}
	}

	public final void drawRetreatList(Graphics g) {
		int width = 152;
		int height = 110;
		int x = 12;
		int y = 27;
		if (images[8] == null)
			images[8] = loadImage(11);
		g.setColor(0xa29948);
		g.fillRect(x, y, width, height);
		g.setColor(0x996600);
		g.drawRect(x, y, width, height);
		g.drawImage(images[8], screenWidth >> 1, y - 7, 17);
		// Entries form a grid 3 wide, 40 by 35 pixels per cell. The extra slot at index retreatCityCount
		// is labelled only while the retreating general's loyalty is not 100.
		for (byte i = 0; i <= gameData.retreatCityCount; i++) {
			int col = i % 3;
			int row = i / 3;
			if (i == gameData.retreatCityCount) {
				if (gameData.generalLoyalty[gameData.attackerGeneral] != 100) {
					g.setColor(0xf85952);
					g.drawString("\u4e0b\u91ce", x + 13 + col * 40, y + 3 + row * 35, 20);
				}
			} else {
				g.setColor(0);
				g.drawString(gameData.cityNames[gameData.retreatCities[i]], x + 13 + col * 40, y + 3 + row * 35, 20);
			}
		}
		// The cursor follows selectedIndex on the same grid, 3 wide.
		int col = selectedIndex % 3;
		int row = selectedIndex / 3;
		g.drawImage(cursorImage, x + 5 + col * 40, y + 7 + row * 35, 0);
	}

	/**
	 * Draws the war units and the HUD. Units in states 1 to 3 are hidden, as are units out of view
	 * or on kind-2 terrain. An exception ends the frame's overlays without a message.
	 */
	private final void drawWarUnitsAndHud(Graphics g) {
		try {
			for (byte i = 0; i < gameData.unitCount; i++)
				if ((gameData.unitStates[i] == 0 || gameData.unitStates[i] > 3)
						&& inView(gameData.unitX[i], gameData.unitY[i])
						&& isOpen(gameData.unitX[i], gameData.unitY[i])) {
					// The sprite column is soldiers / 100, so 450 soldiers use column 4. Own rows
					// start at troop type - 1 and enemy rows at troop type + 2.
					int j = gameData.generalSoldiers[gameData.unitGenerals[i]] / 100;
					g.drawRegion(images[5], j * 15, (gameData.generalTroopTypes[gameData.unitGenerals[i]] - 1) * 15, 16, 16, 0,
							(gameData.unitX[i] - baseX) * 16, (gameData.unitY[i] - baseY) * 16, 20);
				}

			for (byte i = 0; i < gameData.enemyCount; i++)
				if ((gameData.enemyStates[i] == 0 || gameData.enemyStates[i] > 3)
						&& inView(gameData.enemyX[i], gameData.enemyY[i])
						&& isOpen(gameData.enemyX[i], gameData.enemyY[i])) {
					int j = gameData.generalSoldiers[gameData.enemyGenerals[i]] / 100;
					g.drawRegion(images[5], j * 15, (gameData.generalTroopTypes[gameData.enemyGenerals[i]] + 2) * 15, 16, 16, 0,
							(gameData.enemyX[i] - baseX) * 16, (gameData.enemyY[i] - baseY) * 16, 20);
				}

			// The marker is drawn only on the player's turns; unitMoveMode switches from the image to the cell
			// outline.
			if (gameData.isPlayerTurn)
				if (!unitMoveMode)
					g.drawImage(images[0], offsetX * 16 + 8, offsetY * 16 + 8, 20);
				else
					drawCursor(g, (cellX - baseX) * 16, (cellY - baseY) * 16);
			// The command bar sprite is anchored bottom-left (anchor 36). Its highlighted row is
			// drawn over it while the command bar is open.
			g.drawRegion(images[6], 0, 0, 176, 19, 0, 0, screenHeight, 36);
			if (commandMenu) {
				statusText = "";
				g.drawRegion(images[6], 0, 19, 176, 19, 0, 0, screenHeight, 36);
				g.setColor(0xffff00);
				// The command rectangle steps 27 pixels per command index, as on the city command
				// bar.
				g.drawRect(9 + 27 * commandIndex - 1, screenHeight - 16, 25, 13);
				g.setColor(0xffffff);
			}
			// isPlayerTurn decides which side's movement, food and gold are listed. The text is
			// right-aligned to the screen edge, with anchor 24.
			if (gameData.isPlayerTurn) {
				infoText = new StringBuffer("\u673a\u52a8\u529b:").append(String.valueOf(gameData.movePoints))
						.toString();
				g.drawString(infoText, screenWidth, 5, 24);
				infoText = new StringBuffer("\u7cae\u98df: ")
						.append(String.valueOf(gameData.armyFood)).toString();
				g.drawString(infoText, screenWidth, 25, 24);
				infoText = new StringBuffer("\u91d1\u5b50: ")
						.append(String.valueOf(gameData.armyGold)).toString();
				g.drawString(infoText, screenWidth, 45, 24);
			} else {
				infoText = new StringBuffer("\u673a\u52a8\u529b:").append(String.valueOf(gameData.enemyMovePoints))
						.toString();
				g.drawString(infoText, screenWidth, 5, 24);
				infoText = new StringBuffer("\u7cae\u98df: ")
						.append(String.valueOf(gameData.enemyFood)).toString();
				g.drawString(infoText, screenWidth, 25, 24);
				infoText = new StringBuffer("\u91d1\u5b50: ")
						.append(String.valueOf(gameData.enemyGold)).toString();
				g.drawString(infoText, screenWidth, 45, 24);
			}

			infoText = null;
			String weatherText;
			// The day text stops at day 30.
			if (gameData.battleDay > 30)
				weatherText = GameText.battleDayText(30);
			else
				weatherText = GameText.battleDayText(gameData.battleDay);
			g.drawString(weatherText, 3, 3, 20);
			if (infoShown)
				drawGeneralInfo(g);
			if (tacticMenu)
				drawTacticPanel(g);
			int x, y, w, h;
			// The tactic result panel also pulls the cursor back onto the acting unit's cell.
			if (tacticShown) {
				x = 11;
				y = 28;
				w = 153;
				h = 140;
				g.setColor(0xa29948);
				g.fillRect(x, y, w, h);
				g.drawImage(images[9], screenWidth >> 1, y, 17);
				g.setColor(0x996600);
				g.drawRect(x, y, w, h);
				g.drawImage(images[7], screenWidth >> 1, y - 8, 17);
				g.setColor(0xffffff);
				g.drawString(getMessage(100), screenWidth >> 1, y + 97, 17);
				offsetX = (byte) (cellX - baseX);
				offsetY = (byte) (cellY - baseY);
				statusText = new StringBuffer("\u4f7f\u7528\u8ba1\u7b56: ").append(GameText.mapTacticNames[tacticIndex])
						.toString();
			}
			if (retreatMenu)
				drawRetreatList(g);
			if (messageCode > 0)
				drawDialog(g, getMessage((int) messageCode));
			// images[1] is dropped whenever no prompt is up.
			if (villagePrompt || healPrompt)
				drawDialogWithChoices(g, dialogText, confirmIndex);
			else
				images[1] = null;
			drawStatusLine(g);
		} catch (Exception e) {
			return;
		}
	}

	private final void drawAiEventScreen(Graphics g) {
		// Values of aiEventType below 14 use the full-screen layout, and later values use a plain dialog.
		if (gameData.aiEventType < 14) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawImage(images[0], screenWidth >> 1, 24, 17);
			g.setColor(0x996600);
			g.drawRect(12, 24, images[0].getWidth(), images[0].getHeight());
			g.drawImage(images[1], screenWidth >> 1, 16, 17);
			g.setColor(0xffffff);
			drawWrappedText(g, message, 10, 150, 150, 100);
		} else
			drawDialog(g, message);
	}

    /**
     * Loads the picture for an AI event and builds message. Events 1 to 13 set a picture, while 14
     * and later set only text, and 15 keeps the previous message. Events 6 to 9 and 13 append each
     * affected city's name after a space.
     */
    public final void showAiEvent() {
        log(new StringBuffer("AI事件类型:").append(gameData.aiEventType).toString());
        switch (gameData.aiEventType) {
            case 1:
                images[0] = loadImage(120);
                message = new StringBuffer(String.valueOf(gameData.generalNames[gameData.cityLords[gameData.currentCity]])).append(" 军攻打 ").append(gameData.cityNames[gameData.selectedCity])
                        .append("...").toString();
                return;
            case 2:
                images[0] = loadImage(121);
                message = new StringBuffer(String.valueOf(gameData.generalNames[gameData.cityLords[gameData.currentCity]])).append(" 占领空城 ")
                        .append(gameData.cityNames[gameData.selectedCity]).append("!").toString();
                return;
            case 3:
                images[0] = loadImage(120);
                message = new StringBuffer(String.valueOf(gameData.generalNames[gameData.cityLords[gameData.currentCity]])).append(" 军攻打 ").append(gameData.cityNames[gameData.selectedCity])
                        .append("...").toString();
                return;
            case 4:
                images[0] = loadImage(122);
                message = new StringBuffer(String.valueOf(gameData.generalNames[gameData.cityLords[gameData.currentCity]])).append(" 军攻占了 ")
                        .append(gameData.cityNames[gameData.selectedCity]).append("!").toString();
                return;
            case 5:
                images[0] = loadImage(123);
                message = new StringBuffer(String.valueOf(gameData.generalNames[gameData.cityLords[gameData.currentCity]])).append(" 军攻打 ").append(gameData.cityNames[gameData.selectedCity])
                        .append("失败了!").toString();
                return;
            case 6:
                images[0] = loadImage(124);
                message = " 发生旱灾!波及城市:";
                for (byte i = 0; i < gameData.affectedCityCount; i++) {
                    message = new StringBuffer(String.valueOf(message)).append(" ").append(gameData.cityNames[gameData.affectedCities[i]]).toString();
                }
                return;
            case 7:
                images[0] = loadImage(125);
                message = "发生水灾!波及城市:";
                for (byte i = 0; i < gameData.affectedCityCount; i++) {
                    message = new StringBuffer(String.valueOf(message)).append(" ").append(gameData.cityNames[gameData.affectedCities[i]]).toString();
                }
                return;
            case 8:
                images[0] = loadImage(126);
                message = "发生蝗灾!波及城市:";
                for (byte i = 0; i < gameData.affectedCityCount; i++) {
                    message = new StringBuffer(String.valueOf(message)).append(" ").append(gameData.cityNames[gameData.affectedCities[i]]).toString();
                }
                return;
            case 9:
                images[0] = loadImage(127);
                message = "发生瘟疫!波及城市:";
                for (byte i = 0; i < gameData.affectedCityCount; i++) {
                    message = new StringBuffer(String.valueOf(message)).append(" ").append(gameData.cityNames[gameData.affectedCities[i]]).toString();
                }
                return;
            case 10:
                images[0] = loadImage(128);
                message = "收金的季节到了!";
                return;
            case 11:
                images[0] = loadImage(129);
                message = "收粮的季节到了!";
                return;
            case 12:
                images[0] = loadImage(130);
                message = new StringBuffer(String.valueOf(gameData.generalNames[gameData.selectedGeneral])).append("跟随 ").append(gameData.generalNames[gameData.eventPerson])
                        .append(" 加入我军为君主效力!").toString();
                return;
            case 13:
                images[0] = loadImage(136);
                message = "百姓发生骚乱,波及城市:";
                for (byte i = 0; i < gameData.affectedCityCount; i++) {
                    message = new StringBuffer(String.valueOf(message)).append(" ").append(gameData.cityNames[gameData.affectedCities[i]]).toString();
                }
                return;
            case 14:
                message = new StringBuffer(String.valueOf(gameData.generalNames[gameData.factionLords[gameData.eventForce]])).append("　同盟解除!").toString();
                return;
            case 15:
                return;
            case 16:
                message = new StringBuffer(String.valueOf(gameData.generalNames[gameData.eventPerson])).append("正与敌方会谈中...").toString();
                return;
            case 17:
                message = new StringBuffer("糟了,").append(gameData.generalNames[gameData.eventPerson]).append("投奔了")
                        .append(gameData.generalNames[gameData.cityLords[gameData.currentCity]]).toString();
                return;
            case 18:
                message = new StringBuffer(String.valueOf(gameData.generalNames[gameData.eventPerson])).append(" 势力灭亡了!").toString();
                return;
            case 19:
                message = new StringBuffer(String.valueOf(gameData.generalNames[gameData.eventPerson])).append("死亡,新君主 ")
                        .append(gameData.generalNames[gameData.factionLords[gameData.eventForce]]).append(" 继位!").toString();
                return;
        }
    }

    /**
     * Shows a lord event as a dialog. hasMessage is set before the switch, so an event type other
     * than 2, 5 or 6 shows the message that was already there.
     */
    public final void showLordEvent(final byte eventType, final short subjectIdx, final short replacementIdx) {
        final String newLordName;
        final String subjectName;
        this.hasMessage = true;
        switch (eventType) {
            case 2:
                this.message = new StringBuffer(String.valueOf(this.gameData.generalNames[subjectIdx])).
                        append("　君主死亡!").toString();
                break;
            case 5:
                this.message = new StringBuffer(String.valueOf(this.gameData.generalNames[subjectIdx])).
                        append(" 势力灭亡了!").toString();
                break;
            case 6:
                subjectName = this.gameData.generalNames[subjectIdx];
                newLordName = this.gameData.generalNames[replacementIdx];
                this.message = new StringBuffer(String.valueOf(subjectName)).
                        append("死亡,新君主 ").
                        append(newLordName).
                        append(" 继位!").toString();
                break;
        }
    }

    /**
     * Releasing any key clears keyRepeating, which the repeat handler had set.
     */
    public final void keyReleasee(final int keyCode) {
        this.keyRepeating = false;
    }

    /**
     * Repeats only the four directions; select and back do not repeat. The negative codes are the
     * navigation keys, and 50, 52, 54 and 56 are the characters 2, 4, 6 and 8.
     */
    public final void keyRepeatee(final int keyCode) {
        this.keyRepeating = true;
        switch (keyCode) {
            case -4:
            case 54:
                this.keyCode = 8;
                break;
            case -3:
            case 52:
                this.keyCode = 4;
                break;
            case -2:
            case 56:
                this.keyCode = 2;
                break;
            case -1:
            case 50:
                this.keyCode = 1;
                break;
        }
    }
    /**
     * Turns a key press into keyCode. -7 or 7 is back and -5 or 5 is select. While a request runs,
     * back aborts it and sets no key code.
     */
    public final void keyPressee(final int keyCode) {
        switch (keyCode) {
            case -7:
            case 55:
                if (networkBusy) {
                    HttpLoader.abort();
                    this.cancelled = true;
                    return;
                }
                this.keyCode = 32;
                break;
            case -5:
            case 53:
                this.keyCode = 16;
                return;
            case -4:
            case 54:
                this.keyCode = 8;
                return;
            case -3:
            case 52:
                this.keyCode = 4;
                return;
            case -2:
            case 56:
                this.keyCode = 2;
                return;
            case -1:
            case 50:
                this.keyCode = 1;
                return;
        }

    }

    // Passes the pressed key to the handler of the current screen.
    public final void dispatchState() {
        switch (actionState) {
            case 4:
                handleMapKey();
                break;
            case 5:
                // With armyMode the city screen shows data only, so any key closes it.
                if (armyMode && keyCode > 0) {
                    gameData.closeGeneralList();
                    break;
                }
                handleCityDetailKey();
                break;
            case 6:
                handleCommandMenuKey();
                break;
            case 7:
                handleGeneralListKey();
                break;
            case 8:
                handleAmountKey();
                break;
            case 9:
                handleTransferKey();
                break;
            case 10:
                // The result screen closes on any key.
                if (keyCode > 0) {
                    gameData.dismissMessage();
                    break;
                }
                break;
            // Case 11 dismisses the message and then falls through into case 12, so the same key
            // also reaches handleRewardKey; adding a break here changes how that screen
            // responds.
            case 11:
                if (keyCode > 0) {
                    gameData.dismissMessage();
                }
            case 12:
                handleRewardKey();
                break;
            case 13:
                handleDialogKey();
                break;
            case 14:
                handleMarchSupplyKey();
                break;
            case 15:
                handleAllianceKey();
                break;
            case 16:
                handleTradeKey();
                break;
            case 17:
                handleWeaponShopKey();
                break;
            case 18:
                handleSaveSlotKey();
                break;
            case 23:
                advanceIntro();
                break;
            case 24:
                handleOptionsKey();
                break;
            case 26:
                handleLoginKey();
                break;
        }
    }

    private final void advanceIntro() {
        // Once the intro has finished, or skipIntro is set, the next key starts the game with
        // nextState 1.
        if (introFinished || skipIntro) {
            introFinished = false;
            gameData.nextState = 1;
            sango.showGame();
            return;
        }
        // Seven intro lines, 0 to 6, are shown one per key. The key after the last line sets
        // introFinished.
        if (introLineIndex < 7) {
            introText = gameData.introLine(introLineIndex);
            statusText = introText;
            ++introLineIndex;
        } else {
            introFinished = true;
        }

    }

    /**
     * About-screen keys. Up and down scroll one line within 0 to lineCount - visibleLines, using
     * the values drawWrappedText left from the last frame. Back rewinds the text and returns to
     * the title.
     */
    private final void moveScroll() {
        switch (keyCode) {
            case 1:
                // 上键 - 向上滚动
                if (scrollLine > 0) {
                    scrollLine--;
                }
                return;
            case 2:
                // 下键 - 向下滚动
                if (scrollLine < lineCount - visibleLines) {
                    scrollLine++;
                }
                return;
            case 32:
                // 返回
                scrollLine = 0;
                setScreen((byte) 1);
                return;
            default:
                return;
        }
    }

    /**
     * Plan panel keys. While editing, up and down change one digit and are undone when the value
     * passes amountLimits[selectedIndex]. Select opens and closes editing, loading the digits from
     * the stored amount and storing them back. In confirm mode select submits the plan with the
     * chosen button.
     */
    private final void handleMarchSupplyKey() {
        switch (keyCode) {
            // 上
            case 1:
                if (editing) {
                    // For example with a limit of 250 and 240 entered, raising the tens digit
                    // gives 250, which stays. Raising it again gives 260, which is undone.
                    incDigit(digits, digitIndex);
                    if (exceedsDigits(amountLimits[selectedIndex], digits)) {
                        decDigit(digits, digitIndex);
                        return;
                    }
                } else {
                    if (!confirmMode) {
                        selectedIndex = 0;
                        return;
                    }
                    if (confirmMode) {
                        confirmMode = false;
                        choiceIndex = 0;
                        return;
                    }
                }
                return;
            // 下
            case 2:
                if (editing) {
                    decDigit(digits, digitIndex);
                    if (exceedsDigits(amountLimits[selectedIndex], digits)) {
                        incDigit(digits, digitIndex);
                        return;
                    }
                } else {
                    if (!confirmMode) {
                        confirmMode = true;
                        return;
                    }
                }
                return;
            // 左
            case 4:
                if (editing) {
                    digitIndex = nextIndex(digitIndex);
                } else if (confirmMode || armyMode || governorPrompt) {
                    // Left and right toggle choiceIndex whenever a button bar or a dialog is up.
                    choiceIndex ^= 1;
                } else {
                    selectedIndex = 0;
                }
                return;
            // 右
            case 8:
                if (editing) {
                    digitIndex = prevIndex(digitIndex);
                } else if (confirmMode || armyMode || governorPrompt) {
                    choiceIndex ^= 1;
                } else {
                    selectedIndex = 1;
                }
                return;
            // 选择
            case 16:
                if (confirmMode) {
                    if (choiceIndex == 0) {
                        gameData.submitMarch(foodPick, goldPick, 0);
                    } else {
                        gameData.submitMarch(foodPick, goldPick, 1);
                    }
                    return;
                }
                if (!confirmMode) {
                    if (editing) {
                        if (selectedIndex == 0) {
                            foodPick = digitsToValue(digits);
                        } else {
                            goldPick = digitsToValue(digits);
                        }
                    } else {
                        if (selectedIndex == 0) {
                            digits = valueToDigits(foodPick);
                        } else {
                            digits = valueToDigits(goldPick);
                        }
                        digitIndex = 0;
                    }
                    editing = !editing;
                    return;
                }
                if (confirmMode) {
                    confirmMode = false;
                    if (choiceIndex == 0) {
                        if (selectedIndex == 0) {
                            foodPick = digitsToValue(digits);
                        } else {
                            goldPick = digitsToValue(digits);
                        }
                        gameData.submitMarch(foodPick, goldPick, 0);
                    } else {
                        gameData.submitMarch(foodPick, goldPick, 0);
                    }
                    return;
                }
                return;
            default:
        }
    }

    /**
     * Reward screen keys. An error dialog takes the next key and returns to editing.
     */
    private final void handleRewardKey() {
        if (errorFlag) {
            errorFlag = false;
            confirmMode = false;
            editing = true;
            return;
        }

        switch (keyCode) {
            // 上
            case 1:
                if (editing) {
                    incDigit(digits, digitIndex);
                    // The cap is the lower of the city's gold and 100, so a city with 60 gold
                    // allows at most 60.
                    short maxValue = gameData.cityGold[gameData.currentCity];
                    if (maxValue > 100) {
                        maxValue = 100;
                    }
                    if (exceedsDigits(maxValue, digits)) {
                        decDigit(digits, digitIndex);
                        return;
                    }
                } else {
                    confirmMode = false;
                    return;
                }
                return;

            // 下
            case 2:
                if (editing) {
                    decDigit(digits, digitIndex);
                    short maxValue = gameData.cityGold[gameData.currentCity];
                    if (maxValue > 100) {
                        maxValue = 100;
                    }

                    if (exceedsDigits(maxValue, digits)) {
                        incDigit(digits, digitIndex);
                        return;
                    }
                } else {
                    confirmMode = true;
                    return;
                }
                return;

            // 左
            case 4:
                if (editing) {
                    digitIndex = nextIndex(digitIndex);
                    return;
                }
                if (!confirmMode) {
                    selectedIndex = 0;
                    return;
                }
                if (confirmMode) {
                    choiceIndex ^= 1;
                    return;
                }
                return;

            // 右
            case 8:
                if (editing) {
                    digitIndex = prevIndex(digitIndex);
                    return;
                }

                if (!confirmMode) {  // 非确认模式
                    // The second option can be chosen only while the city holds treasure. Choosing
                    // it resets the amount to 0.
                    if (gameData.cityTreasure[gameData.currentCity] > 0) {
                        selectedIndex = 1;
                        goldAmount = 0;
                        digits = valueToDigits(goldAmount);
                        return;
                    }
                    return;
                }
                if (confirmMode) {  // 确认模式
                    choiceIndex ^= 1;
                    return;
                }
                return;

            // 选择
            case 16:
                // 金钱数量选择
                if (selectedIndex == 0) {
                    // On option 0, select flips editing and stores the digits in goldAmount, in
                    // confirm mode as well.
                    editing = !editing;
                    digitIndex = 0;
                    goldAmount = digitsToValue(digits);
                    log(new StringBuffer("gold:").append(goldAmount).toString());
                }

                if (confirmMode) {  // 确认模式
                    if (errorFlag) {
                        errorFlag = false;
                        confirmMode = false;
                        return;
                    }

                    // The first button submits goldAmount with 0, refused when the amount is 0, or
                    // 200 for the second option. The second button submits with 1.
                    if (choiceIndex == 0) {
                        if (selectedIndex == 0) {
                            if (goldAmount == 0) {  // 金钱值为 0
                                errorFlag = true;
                                return;
                            }

                            errorFlag = false;
                            gameData.submitReward(goldAmount, 0);
                            log("go here");
                            return;
                        }
                        gameData.submitReward((short) 200, 0);
                        return;
                    }
                    gameData.submitReward((short) 0, 1);
                    return;
                }

                return;

            // 模式
            case 32:
                // Back submits a zero amount with 1, the same as the second button.
                gameData.submitReward((short) 0, 1);
                return;

            default:
                return;
        }
    }

    /**
     * Transport keys. Rows 0 to 2 are the amounts and row 3 is the button bar: moving down onto
     * row 3 opens it and moving up from it closes it. Moving between rows reloads the digits from
     * that row's stored amount.
     */
    private final void handleTransferKey() {
        // An error dialog takes the next key and puts the cursor back on the first row.
        if (errorFlag && keyCode > 0) {
            errorFlag = false;
            confirmMode = false;
            selectedIndex = 0;
            return;
        }
        switch (keyCode) {

            // 上
            case 1:
                if (selectedIndex == 3) {
                    confirmMode = false;
                }

                if (!editing && !confirmMode) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    }
                    digits = valueToDigits(transferAmounts[selectedIndex]);
                    return;
                }

                if (editing) {  // 数据编辑状态
                    incDigit(digits, digitIndex);
                    if (exceedsDigits(amountLimits[selectedIndex], digits)) {
                        decDigit(digits, digitIndex);
                        return;
                    }
                }
                return;

            // 下
            case 2:
                if (!editing && !confirmMode) {
                    if (selectedIndex < 3) {
                        selectedIndex++;
                    }

                    if (selectedIndex == 3) {
                        confirmMode = true;
                        return;
                    }
                    digits = valueToDigits(transferAmounts[selectedIndex]);
                    return;
                }

                if (editing) {  // 数据编辑状态
                    decDigit(digits, digitIndex);
                    if (exceedsDigits(amountLimits[selectedIndex], digits)) {
                        incDigit(digits, digitIndex);
                        return;
                    }
                }
                return;

            // 左
            case 4:
                // Left moves to a higher digit and right to a lower one, within 0 to 3.
                if (!confirmMode && digitIndex < 3) {
                    digitIndex++;
                }

                if (confirmMode) {
                    choiceIndex ^= 1;
                    return;
                }
                return;

            // 右
            case 8:
                if (!confirmMode && digitIndex > 0) {
                    digitIndex--;
                }

                if (confirmMode) {
                    choiceIndex ^= 1;
                }
                return;

            // 选择
            case 16:
                // Select outside confirm mode toggles editing. Leaving the field stores the digits
                // and entering it loads them.
                if (!confirmMode) {  // 非确认状态
                    if (editing) {
                        transferAmounts[selectedIndex] = digitsToValue(digits);
                    } else {
                        digits = valueToDigits(transferAmounts[selectedIndex]);
                    }

                    editing = !editing;
                    return;
                }

                // The first button refuses an all-zero transport with an error dialog. The second
                // submits with 1.
                if (choiceIndex == 0) {
                    if (!isTransferEmpty()) {
                        gameData.submitTransport(0, transferAmounts);
                    } else {
                        errorFlag = true;
                    }
                } else {
                    gameData.submitTransport(1, transferAmounts);
                }
            default:
        }
    }

    /**
     * True when all three transport amounts are 0.
     */
    private final boolean isTransferEmpty() {
        for (byte i = 0; i < 3; i++) {
            if (transferAmounts[i] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shop keys. Up and down pick one of four rows, left and right one of four categories, which
     * resets the row. Select first opens the confirm bar and then buys or leaves; back leaves.
     * Leaving sets nextState 2 in a village or calls finishCityCommand(1) in a city.
     */
    private final void handleWeaponShopKey() {
        switch (keyCode) {
            // 上
            case 1:
                if (confirmMode) {
                    return;
                }

                if (selectedIndex > 0) {
                    selectedIndex--;
                }
                return;

            // 下
            case 2:
                if (confirmMode) {
                    return;
                }

                if (selectedIndex < 3) {
                    selectedIndex++;
                }
                return;

            // 左
            case 4:
                if (!confirmMode && columnIndex > 0) {
                    columnIndex--;
                    selectedIndex = 0;
                }

                if (confirmMode) {
                    choiceIndex ^= 1;
                }
                return;

            // 右
            case 8:
                if (!confirmMode && columnIndex < 3) {
                    columnIndex++;
                    selectedIndex = 0;
                }

                if (confirmMode) {
                    choiceIndex ^= 1;
                }
                return;

            // 选择
            case 16:
                if (!confirmMode) {
                    confirmMode = true;
                    return;
                }

                if (choiceIndex == 0) {
                    buySelectedItem();
                    return;
                }

                if (inVillage) {
                    gameData.nextState = 2;
                } else {
                    gameData.finishCityCommand(1);
                }
                return;

            // 模式
            case 32:
                if (inVillage) {
                    gameData.nextState = 2;
                } else {
                    gameData.finishCityCommand(1);
                }
                return;
        }

    }

    private final void buySelectedItem() {
        // Each branch ends with either gameData.nextState (when inVillage) or finishCityCommand:
        // 0 on success, 2 when gold is short, 3 when the stat gate fails. Both paths have to keep
        // the same outcome codes.
        byte type = getShopItem(columnIndex, selectedIndex);
        // Types 15 and 23 need strength above 95; a value of exactly 95 is rejected and no gold
        // is taken.
        if (type == 15 || type == 23) {
            if (gameData.generalStrength[gameData.selectedGeneral] <= 95) {
                if (inVillage) {
                    gameData.nextState = 4;
                } else {
                    gameData.finishCityCommand(3);
                }
                return;
            }
            if (tryPayCost(type)) {
                if (!inVillage) {
                    gameData.commandDone[gameData.currentCity] = 1;
                    gameData.finishCityCommand(0);
                } else {
                    gameData.commandDone[gameData.specialShopIndex] = 1;
                    gameData.nextState = 1;
                }
            } else {
                if (inVillage) {
                    gameData.nextState = 3;
                } else {
                    gameData.finishCityCommand(2);
                }
            }
            return;
        }
        // Type 22 requires strength above 90, and type 30 below requires intellect above
        // 90. Any other type skips the stat gate and only checks gold.
        if (type == 22) {
            if (gameData.generalStrength[gameData.selectedGeneral] <= 90) {
                if (inVillage) {
                    gameData.nextState = 4;
                } else {
                    gameData.finishCityCommand(3);
                }
                return;
            }
            if (tryPayCost(type)) {
                if (!inVillage) {
                    gameData.commandDone[gameData.currentCity] = 1;
                    gameData.finishCityCommand(0);
                } else {
                    gameData.commandDone[gameData.specialShopIndex] = 1;
                    gameData.nextState = 1;
                }
            } else {
                if (inVillage) {
                    gameData.nextState = 3;
                } else {
                    gameData.finishCityCommand(2);
                }
            }
            return;
        }
        if (type == 30) {
            if (gameData.generalIntellect[gameData.selectedGeneral] <= 90) {
                if (inVillage) {
                    gameData.nextState = 4;
                } else {
                    gameData.finishCityCommand(3);
                }
                return;
            }
            if (tryPayCost(type)) {
                if (!inVillage) {
                    gameData.commandDone[gameData.currentCity] = 1;
                    gameData.finishCityCommand(0);
                } else {
                    gameData.commandDone[gameData.specialShopIndex] = 1;
                    gameData.nextState = 1;
                }
            } else {
                if (inVillage) {
                    gameData.nextState = 3;
                } else {
                    gameData.finishCityCommand(2);
                }
            }
            return;
        }
        // For types without a stat gate, commandDone is not set, so the shop keeps its level.
        if (tryPayCost(type)) {
            if (inVillage) {
                gameData.nextState = 1;
            } else {
                gameData.finishCityCommand(0);
            }
            return;
        }
        if (inVillage) {
            gameData.nextState = 3;
        } else {
            gameData.finishCityCommand(2);
        }
        return;
    }

    /**
     * Gold is deducted only when it covers the full cost; otherwise nothing changes and false is
     * returned. With inVillage, the army's gold is spent and the item is written at ownGeneral;
     * otherwise the current city's gold is spent and the item goes to selectedGeneral. Column 3
     * writes to generalExtraItem and every other column writes to generalWeapon.
     */
    private final boolean tryPayCost(final byte type) {
        short cost = gameData.skillCosts[type];
        if (inVillage) {
            if (gameData.armyGold < cost) {
                return false;
            }
            gameData.armyGold -= cost;
            if (columnIndex == 3) {
                gameData.generalExtraItem[ownGeneral] = type;
            } else {
                gameData.generalWeapon[ownGeneral] = type;
            }
        } else {
            if (gameData.cityGold[gameData.currentCity] < cost) {
                return false;
            }
            gameData.cityGold[gameData.currentCity] -= cost;
            if (columnIndex == 3) {
                gameData.generalExtraItem[gameData.selectedGeneral] = type;
            } else {
                gameData.generalWeapon[gameData.selectedGeneral] = type;
            }
        }
        return true;
    }

    /**
     * Settings keys. Up and down pick a row, left and right change its value within its range, and
     * select first opens the confirm bar. Either button then returns to screen 6, but only the
     * first applies the music and volume values. Back returns without applying.
     */
    private final void handleOptionsKey() {
        switch (keyCode) {
            // up
            case 1:
                if (menuIndex > 0) {
                    menuIndex--;
                }
                return;

            // down
            case 2:
                if (menuIndex < 2) {
                    menuIndex++;
                }
                return;

            // left
            case 4:
                if (confirmMode) {
                    choiceIndex = 0;
                    return;
                }
                // A byte at 0 goes to -1 and is clamped back, so left at the bottom does nothing.
                settingValues[menuIndex]--;
                if (settingValues[menuIndex] < 0) {
                    settingValues[menuIndex] = 0;
                }
                return;

            // right
            case 8:
                if (confirmMode) {
                    choiceIndex = 1;
                    return;
                }
                settingValues[menuIndex]++;
                if (menuIndex < 2 && settingValues[menuIndex] > 1) {
                    settingValues[menuIndex] = 1;

                }
                if (menuIndex == 2 && settingValues[menuIndex] > 4) {
                    settingValues[menuIndex] = 4;
                }
                return;

            // select
            case 16:
                if (!confirmMode) {
                    confirmMode = true;
                    return;
                }
                if (choiceIndex == 0) {
                    // Option 0 set to zero turns the music on. Music starts only when it is on and
                    // currentTrack is 0; otherwise the image cache is cleared, and music stops when
                    // it is off with currentTrack above 0.
                    volumeLevel = settingValues[2];
                    if (settingValues[0] == 0) {
                        musicOn = true;
                    } else {
                        musicOn = false;
                    }
                    if (musicOn) {
                        if (currentTrack == 0) {
                            playMusic(1);
                        } else {
                            setVolume(volumeLevel);
                        }
                    } else if (currentTrack > 0) {
                        setVolume(volumeLevel);
                        stopMusic();
                    }
                }
                setScreen((byte) 6);
                return;

            // mode, return
            case 32:
                setScreen((byte) 6);
                return;
        }
    }

	/**
	 * 处理按键输入 关闭提示信息或调整当前选项
	 */
	public final void handleDuelKey() {
		// Checks run in a fixed order: a message, a result dialog, a failed attempt, an outcome,
		// and only then the action grid.
		if (hasMessage) {
			hasMessage = false;
			return;
		}
		// Closing a result dialog ends the duel through nextState 1.
		if (duelResult > -1) {
			duelResult = -1;
			gameData.nextState = 1;
			return;
		}
		// 100 is a special duelEnding that this call just clears. Other positive values move the
		// cursor row onto that index.
		if (duelEnding == 100) {
			duelEnding = 0;
			return;
		}
		// An outcome from 1 to 3 becomes duelPhase, which drawDuelStage then settles.
		if (duelEnding > 0) {
			duelPhase = duelEnding;
			return;
		}
		if (choosingAction) {
			switch (keyCode) {
			case 4:
				if (actionIndex > 0) {
					actionIndex -= 1;
					return;
				}
				break;
			case 8:
				if (actionIndex < 5) {
					actionIndex += 1;
					return;
				}
				break;
			case 16:
				// Action 5 is refused while ownGeneral's loyalty is 100, with
				// GameText.maxLoyaltyText as the message.
				if (actionIndex == 5 && gameData.generalLoyalty[ownGeneral] == 100) {
					message = GameText.maxLoyaltyText;
					hasMessage = true;
					return;
				}
				// Option 3 triggers the dialogue only while persuadePending is clear; the next frame
				// clears it again and starts action 3.
				if (!(persuadePending) && choosingAction && actionIndex == 3) {
					duelEnding = 2;
					persuadePending = true;
					battleMessage = "良禽择木,何不趁此另投明主...";
					return;
				}
				// Any other select starts the chosen action on the next frame.
				choosingAction = false;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 调整选择项 处理左右上下键调整某项数值
	 * 
	 * @param key 键值
	 */
	private final void adjustSelection(int key) {
		// Slot 0 allows values 0 to 4, and the other slots allow 0 to 3. orderRow itself stays
		// within 0 to 3.
		int maxLevel = 4;
		if (gameData.orderRow == 0) {
			maxLevel = 5;
		}
		switch (key) {
		case 2:
			if (gameData.orderRow > 0) {
				gameData.orderRow -= 1;
				return;
			}
			break;
		case 4:
			if (gameData.rowOrders[gameData.orderRow] > 0) {
				gameData.rowOrders[gameData.orderRow] -= 1;
				return;
			}
			break;
		case 6:
			// For example on row 0 with order 3, right raises it to 4, which confirmSelection
			// treats as opening the tactic panel. A further right does nothing.
			if (gameData.rowOrders[gameData.orderRow] < maxLevel - 1) {
				gameData.rowOrders[gameData.orderRow] += 1;
				return;
			}
			break;
		case 8:
			if (gameData.orderRow < 3) {
				gameData.orderRow += 1;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 移动菜单列 处理左右键移动菜单位置
	 * 
	 * @param key 键值
	 */
	private final void moveMenuColumn(int key) {
		// Moves the formation choice within 0 to 3. Keys 4 and 6 are left and right.
		switch (key) {
		case 4:
			if (menuColumn > 0) {
				menuColumn -= 1;
				return;
			}
			break;
		case 6:
			if (menuColumn < 3) {
				menuColumn += 1;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 处理键盘输入 根据当前状态处理上下左右和确认键
	 */
	public final void handleClashKey() {
		// 如果有消息正在显示，处理消息确认
		if (hasMessage) {
			hasMessage = false;
			// Dismissing a message takes priority over any key. eventPending moves to state 2.
			// Otherwise, a pending conquest from tactic 1 moves to state 1.
			if (eventPending) {
				eventPending = false;
				gameData.nextState = 2;
				return;
			}
			gameData.actionPhase = 1;
			if (withdrawPending) {
				withdrawPending = false;
				gameData.nextState = 1;
			}
			gameData.rowOrders[0] = 1;
			return;
		}
		// While oxenPending (set by tactic 5), key input is ignored.
		if (oxenPending) {
			return;
		}
		// 根据键码处理各种输入
		switch (keyCode) {
		case 1:// 上键
			// Up and down move the order row only in the battle stage with the tactic panel
			// closed.
			if (clashStage == 2 && !(clashTacticMenu)) {
				adjustSelection(2);
				return;
			}
			break;
		case 2:// 下键
			if (clashStage == 2 && !(clashTacticMenu)) {
				adjustSelection(8);
				return;
			}
			break;
		case 4:// 左键
			if (clashStage == 1) {
				moveMenuColumn(4);
				return;
			}
			// In phase 1, left and right scroll the field view within columns 0 to 5.
			if (gameData.actionPhase == 1) {
				if (scrollColumn > 0) {
					scrollColumn -= 1;
					return;
				}
				break;
			}
			// 选择计策时左移
			if (clashTacticMenu && tacticIndex > 0) {
				tacticIndex -= 1;
				return;
			}
			// 调整选择值减小
			if (!clashTacticMenu) {
				adjustSelection(4);
				return;
			}
			break;
		case 8:// 右键
			// 向右移动菜单列
			if (clashStage == 1) {
				moveMenuColumn(6);
				return;
			}
			if (gameData.actionPhase == 1) {
				if (scrollColumn < 5) {
					scrollColumn += 1;
					return;
				}
				break;
			}
			// 选择计策时右移
			if (clashTacticMenu && tacticIndex < 5) {
				tacticIndex += 1;
				return;
			}
			// 调整选择值增大
			if (!tacticMenu) {
				adjustSelection(6);
				return;
			}
			break;
		case 16:// 确认键
			// 确认当前操作
			confirmSelection();
			break;
		case 32:// 取消键
			// 取消当前操作
			if (gameData.actionPhase == 2) {
				gameData.actionPhase = 1;
			}
			// 如果正在选择计策，退出选择
			if (clashTacticMenu) {
				clashTacticMenu = false;
				tacticIndex = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 确认当前选择 处理不同状态下的确认操作
	 */
	private final void confirmSelection() {
		switch (clashStage) {
		case 1:
			// Leaving formation choice drops the formation picture.
			clashStage++;
			iconImage = null;
			return;
		case 2:
			// 施用所选计策
			if (clashTacticMenu) {
				// The panel closes and a message is raised. With fewer points than
				// gameData.tacticPointCost(tacticIndex), the tactic is not applied.
				clashTacticMenu = false;
				hasMessage = true;
				// 检查战术能力是否足够
				if (gameData.tacticPoints < gameData.tacticPointCost(tacticIndex)) {
					message = "战术能力不够";
					return;
				}
				if (gameData.applyTactic(tacticIndex)) {
					message = new StringBuffer().append("计策[").append(GameText.tacticNames[tacticIndex].substring(0, 2))
							.append("] 施用成功！").toString();
					// Tactic 1 defers the state change until its success message is dismissed in
					// handleClashKey.
					if (tacticIndex == 1) {
						withdrawPending = true;
						return;
					}
					// Tactic 5 hides the message and resets the slot selection, then sets
					// oxenPending with a 40-tick dialog timer.
					if (tacticIndex == 5) {
						oxenPending = true;
						gameData.dialogTimer = 40;
						hasMessage = false;
						gameData.orderRow = 0;
						gameData.rowOrders[0] = 0;
						gameData.actionPhase = 1;
						return;
					}
				} else {
					message = new StringBuffer().append("计策[").append(GameText.tacticNames[tacticIndex].substring(0, 2))
							.append("] 施用失败！").toString();
				}
				return;
			}
			// 如果处于行动阶段1，进入行动阶段2
			if (gameData.actionPhase == 1) {
				// Select in phase 1 opens the orders panel.
				gameData.actionPhase = 2;
				return;
			}
			// 选中计策项时进入计策选择
			if (gameData.rowOrders[0] == 4) {
				// Order 4 on row 0 opens the tactic panel, unless a tactic is still running, in
				// which case the order drops back to 0.
				if (gameData.tacticCooldown != 0) {
					hasMessage = true;
					message = "计策使用中!";
					gameData.rowOrders[0] = 0;
					return;
				}
				clashTacticMenu = true;
				tacticIndex = 0;
			} else {
				// 否则重置操作阶段
				gameData.actionPhase = 1;
			}
			// 重置状态
			gameData.orderRow = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * 获取游戏中的消息 根据编号返回对应的消息文本
	 * 
	 * @param code 消息编号
	 * @return 消息文本
	 */
	private final String getMessage(int code) {
		// Text for a war-map message code. Codes 4 and 100 return gameData.statusMessage and
		// unknown codes an empty string. Code 8 also sets nextState 1, and because
		// drawWarUnitsAndHud calls this method, that happens during paint.
		String text = "";
		switch (code) {
		case 2:
			text = "敌军攻打我军!";
			break;
		case 3:
			text = "敌将遁逃!";
			break;
		case 4:
			text = gameData.statusMessage;
			break;
		case 5:
			text = "敌方全军逃窜!";
			break;
		case 6:
			text = "敌方粮草耗竭,已全军逃窜!";
			break;
		case 7:
			text = "我军粮草耗竭,全军撤退!";
			break;
		case 8:
			text = "君主战亡!";
			gameData.nextState = 1;
			break;
		case 9:
			text = "君主所在城市被攻占,无可退城市!";
			break;
		case 10:
			text = "退出村庄!";
			break;
		case 11:
			text = "武器购买成功!";
			break;
		case 12:
			text = "金子不足,无法购买兵器!";
			break;
		case 13:
			text = "阁下无能力购买此兵器!";
			break;
		case 14:
			text = "购买成功!";
			break;
		case 15:
			text = "当前武将毋需治疗!";
			break;
		case 16:
			text = "金子不够,无法进行治疗!";
			break;
		case 17:
			text = "武将体力恢复了";
			break;
		case 18:
			text = "无城可退，背水一战吧";
			break;
		case 19:
			text = "武将中计,无法动弹!";
			break;
		case 20:
			text = "战争回合结束！";
			break;
		case 21:
			text = "敌军占领我方城池!";
			break;
		case 100:
			text = gameData.statusMessage;
			break;
		}
		return text;
	}

	/**
	 * 处理输入事件 根据当前状态处理不同的用户输入
	 */
	public final void handleWarMapKey() {
		// 如果有消息显示，处理消息确认
		if (hasMessage) {
			hasMessage = false;
			return;
		}
		// 计策实施后返回命令菜单
		if (tacticShown) {
			tacticShown = false;
			commandMenu = true;
			selectingUnit = false;
			return;
		}
		// 根据当前消息编号采取不同操作
		switch (messageCode) {
		case 2:
		case 3:
			gameData.nextState = 1;
			messageCode = 0;
			return;
		case 4:
			messageCode = 0;
			break;
		case 5:
		case 6:
		case 22:
			messageCode = 0;
			gameData.resetAction();
			gameData.nextState = 4;
			break;
		case 7:
		case 9:
		case 20:
		case 21:
			messageCode = 0;
			selectingUnit = false;
			commandActive = true;
			// The retreat text is built only when a hero is selected, so generalNames is not indexed
			// otherwise.
			if (gameData.hasSelectedHero()) {
				statusText = new StringBuffer().append("撤退武将 ").append(gameData.generalNames[gameData.attackerGeneral])
						.toString();
			}
			return;
		case 8:
			messageCode = 0;
			gameData.nextState = 1;
			return;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			gameData.nextState = 1;
		// Codes 10 to 14 fall through on purpose. They set nextState 1 and then share the
		// messageCode reset with codes 15 to 19.
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			messageCode = 0;
			break;
		case 100:
			messageCode = 0;
			gameData.nextState = 1;
			return;
		}
		if (infoShown) {
			infoShown = false;
			statusText = "请选择要侦察的武将";
			return;
		}
		switch (keyCode) {
		case 1:
			onUp();
			return;
		case 2:
			onDown();
			return;
		case 4:
			onLeft();
			return;
		case 8:
			onRight();
			return;
		case 16:
			processActions();
			return;
		case 32:
			if (commandActive) {
				// 取消侦察
				if (scoutMode) {
					commandMenu = true;
					selectingUnit = false;
					scoutMode = false;
					commandActive = false;
					offsetX = savedX;
					offsetY = savedY;
					baseX = savedBaseX;
					baseY = savedBaseY;
					return;
				}
				// 取消移动
				if (unitMoveMode) {
					// Before deployment is done, back puts the unit on its starting cell and gives
					// back all three free steps.
					if (!deploymentDone) {
						gameData.unitX[currentUnit] = savedX;
						gameData.unitY[currentUnit] = savedY;
						deploySteps = 3;
						cellX = savedX;
						cellY = savedY;
						offsetX = (byte) (cellX - baseX);
						offsetY = (byte) (cellY - baseY);
						return;
					}
					// After a move, back undoes all its steps and restores movePoints.
					if (dirty) {
						dirty = false;
						cellX = savedX;
						cellY = savedY;
						gameData.movePoints = savedActionPoints;
						gameData.unitX[currentUnit] = cellX;
						gameData.unitY[currentUnit] = cellY;
						offsetX = (byte) (cellX - baseX);
						offsetY = (byte) (cellY - baseY);
						return;
					}
					// With no step taken, back leaves move mode and sets the tile's 0x40 bit
					// again, which applyCommand cleared when the move began.
					commandActive = false;
					unitMoveMode = false;
					commandMenu = true;
					selectingUnit = false;
					gameData.terrain[savedY][savedX] |= 0x40;
					return;
				}
				// 取消计策
				if (tacticMode) {
					tacticMenu = false;
					tacticIndex = 0;
					commandMenu = true;
					selectingUnit = false;
					tacticMode = false;
					commandActive = false;
					baseX = savedBaseX;
					baseY = savedBaseY;
					offsetX = savedX;
					offsetY = savedY;
					return;
				}
				if (attackMode) {
					attackMode = false;
					commandMenu = true;
					selectingUnit = false;
					return;
				}
				// A forced retreat cannot be backed out of.
				if (retreatMenu && !forcedRetreat) {
					retreatMenu = false;
					commandActive = false;
					commandMenu = true;
					selectingUnit = false;
				}
				return;
			}
			// Back on the command bar returns to unit selection.
			if (commandMenu) {
				commandIndex = 0;
				commandMenu = false;
				selectingUnit = true;
				statusText = "选择武将下命令";
			}
			break;
		}
	}

	/**
	 * 提供治疗服务
	 */
	private final void offerHeal() {
		// 如果体力已满，不提供治疗
		if (gameData.generalHealth[ownGeneral] == gameData.generalMaxHealth[ownGeneral]) {
			selectingUnit = true;
			messageCode = 15;// 毋需治疗
			return;
		}
		// 如果金钱不足，不提供治疗
		if (gameData.armyGold < 50) {
			selectingUnit = true;
			messageCode = 16;// 金子不够
			return;
		}
		// Reaching here means health is below the maximum and the army has at least 50 gold.
		// processActions charges the 50 when yes is chosen.
		dialogText = "是否对武将进行治疗?";
		healPrompt = true;
	}

	/**
	 * 选择指定位置的单位
	 */
	private final void selectUnitAt() {
		// 检查当前选中的单位是否是我军单位
		if (gameData.unitSide(gameData.terrain[offsetY + baseY][offsetX + baseX]) == 1) {
			// 遍历所有单位
			for (byte unitIndex = 0; unitIndex < gameData.unitCount; unitIndex++) {
				// 如果找到单位且该单位可用
				if (gameData.unitX[unitIndex] == (byte) (offsetX + baseX)
						&& gameData.unitY[unitIndex] == (byte) (offsetY + baseY)
						&& (gameData.unitStates[unitIndex] == 0 || gameData.unitStates[unitIndex] > 3)) {

					// The cursor cell's own unit, if it is not in states 1 to 3, becomes the
					// commanded unit and the command bar opens.
					selectingUnit = false;
					commandMenu = true;
					ownGeneral = gameData.unitGenerals[unitIndex];
					cellX = gameData.unitX[unitIndex];
					cellY = gameData.unitY[unitIndex];
					currentUnit = unitIndex;
				}
			}
			return;
		}
	}

	/**
	 * 应用命令
	 * 
	 * @param command 命令代码
	 */
	private final void applyCommand(byte command) {
		// 根据命令类型处理
		switch (command) {
		// Command 0 starts a move of the unit under the cursor. It records the cell and movePoints
		// for a cancel and clears the tile's top two bits with & 0x3f.
		case 0:
			// 移动命令
			unitMoveMode = true;
			statusText = "武将移动";
			for (byte unitIndex = 0; unitIndex < gameData.unitCount; unitIndex++) {
				if (gameData.unitX[unitIndex] == offsetX + baseX && gameData.unitY[unitIndex] == offsetY + baseY) {

					unitMoveMode = true;
					ownGeneral = gameData.unitGenerals[unitIndex];
					cellX = (byte) (offsetX + baseX);
					cellY = (byte) (offsetY + baseY);
					currentUnit = unitIndex;
					savedX = cellX;
					savedY = cellY;
					savedActionPoints = gameData.movePoints;
					gameData.terrain[cellY][cellX] = (byte) (gameData.terrain[cellY][cellX] & 0x3f);
					return;
				}
			}
			return;
		case 1:
			// 计策命令
			tacticMode = true;
			tacticMenu = true;
			// Saves the cursor offsets and view origin. Cancelling a tactic (tacticMode) or a scout
			// (scoutMode) restores exactly these four values.
			savedX = (byte) (offsetX);
			savedY = (byte) (offsetY);
			savedBaseX = baseX;
			savedBaseY = baseY;
			tacticCount = gameData.countKnownTactics(ownGeneral);
			return;

		// Attack is offered only when terrainFlags reports bit 0x10 at the unit's cell; otherwise
		// unit selection resumes.
		case 2:
			// 攻击命令
			if ((gameData.terrainFlags(cellX, cellY) & 0x10) == 16) {
				// 如果该地形可以攻击
				attackMode = true;
				statusText = "选择欲攻击敌将";
			} else {
				// 否则显示无敌将提示
				statusText = "邻近无敌将!";
				selectingUnit = true;
				commandActive = false;
			}
			return;
		case 3:
			// 侦查命令
			scoutMode = true;
			savedX = (byte) (offsetX);
			savedY = (byte) (offsetY);
			savedBaseX = baseX;
			savedBaseY = baseY;
			statusText = "请选择要侦察的武将";
			return;
		// gameData.retreatHero may set messageCode 18, and then unit selection resumes.
		case 4:
			// 撤退命令
			gameData.retreatHero(ownGeneral);
			if (messageCode == 18) {
				// 如果是无城可退状态
				retreatMenu = false;
				commandActive = false;
				selectingUnit = true;
				return;
			}
			statusText = new StringBuffer().append("撤退武将 ").append(gameData.generalNames[ownGeneral]).toString();
			return;
		// Waiting ends the turn with nextState 1.
		case 5:
			// 等待命令
			selectingUnit = true;
			commandActive = false;
			statusText = "我军待机中...";
			gameData.nextState = 1;
			break;
		}
	}

	/**
	 * 初始化选中位置 设置当前武将的初始位置
	 */
	public final void selectInitialPosition() {
		log("call doSelPos()");
		// deployUnitLoaded guards against repeat calls reloading the unit and masking its tile again.
		// Only the status text is rebuilt each time.
		if (!deployUnitLoaded) {
			// 获取当前单位信息
			ownGeneral = gameData.unitGenerals[currentUnit];
			cellX = gameData.unitX[currentUnit];
			cellY = gameData.unitY[currentUnit];
			savedX = gameData.unitX[currentUnit];
			savedY = gameData.unitY[currentUnit];
			offsetX = (byte) (cellX - baseX);
			offsetY = (byte) (cellY - baseY);
			commandActive = true;
			unitMoveMode = true;
			gameData.terrain[cellY][cellX] &= 0x3f;
			deploySteps = 3;
			deployUnitLoaded = true;
		}
		statusText = new StringBuffer().append("初始位置(敌:").append(GameText.surnames[gameData.leaderFirst])
				.append(GameText.armySuffixes[gameData.leaderLast]).append(")").toString();
	}

	/**
	 * 放置单位
	 */
	private final void placeUnit() {
		// Fixes the unit on its cell and sets the tile's 0x40 bit.
		gameData.unitX[currentUnit] = cellX;
		gameData.unitY[currentUnit] = cellY;
		gameData.terrain[cellY][cellX] |= 0x40;
		commandActive = false;
		unitMoveMode = false;
		dirty = false;
		if (!deploymentDone) {
			// Initial deployment walks currentUnit from 0 to unitCount-1. When the last unit is
			// placed, deploymentDone is switched on and command selection starts from unit 0.
			if (currentUnit == gameData.unitCount - 1) {
				deploymentDone = true;
				currentUnit = 0;
				selectingUnit = true;
				deploySteps = 3;
				gameData.nextState = 1;
				statusText = "选择武将下命令";
				return;
			}
			// 移动下一个单位
			commandActive = true;
			unitMoveMode = true;
			currentUnit++;
			deployUnitLoaded = false;
			// Clearing deployUnitLoaded makes selectInitialPosition load the next unit's coordinates
			// instead of keeping the previous ones.
			selectInitialPosition();
			return;
		}
		// 检查当前位置是否可以进入
		if (isEnterableTile(gameData.terrain[cellY][cellX])) {
			// After deployment, stopping on terrain kind 1, 3 or 4 asks whether to enter.
			dialogText = "是否进入村庄?"; // 是否进入村庄?
			villagePrompt = true;
			return;
		}
		selectingUnit = true;
		statusText = "选择武将下命令";
		return;
	}

	/**
	 * 判断该地块能否进入
	 */
	private final boolean isEnterableTile(byte tile) {
		// True for terrain kinds 1, 3 and 4 in the low four bits.
		byte flags;
		if ((flags = (byte) (tile & 0xf)) != 3 && flags != 4 && flags != 1) {
			return false;
		}
		return true;
	}

	/**
	 * 显示单位信息
	 */
	private final void showUnitInfo() {
		// 如果该位置是敌方单位，显示武将信息
		if (gameData.unitSide(gameData.terrain[offsetY + baseY][offsetX + baseX]) == 2) {
			// 遍历所有的敌方武将
			byte npcIndex = 0;
			for (; npcIndex < gameData.enemyCount; npcIndex++) {
				// Skips enemies with status 1 to 3 and those not on the cursor cell. If none
				// match, npcIndex ends equal to enemyCount and the method returns.
				if (((gameData.enemyStates[npcIndex] > 0 && gameData.enemyStates[npcIndex] <= 3)
						|| gameData.enemyX[npcIndex] != (byte) (offsetX + baseX)
						|| gameData.enemyY[npcIndex] != (byte) (offsetY + baseY))) {
					continue;
				}
				break;
			}
			if (npcIndex >= gameData.enemyCount) {
				return;
			}

			targetGeneral = gameData.enemyGenerals[npcIndex];
			// 生成武将头像并设置标志
			images[9] = null;
			images[9] = createAvatar(targetGeneral);
			infoShown = true;
			statusText = "武将信息";
			return;
		} else if (gameData.unitSide(gameData.terrain[offsetY + baseY][offsetX + baseX]) == 1) {
			for (byte unitIndex = 0; unitIndex < gameData.unitCount; unitIndex++) {
				if (gameData.unitX[unitIndex] == (byte) (offsetX + baseX)
						&& gameData.unitY[unitIndex] == (byte) (offsetY + baseY)) {
					targetGeneral = gameData.unitGenerals[unitIndex];
					images[9] = null;
					images[9] = createAvatar(targetGeneral);
					infoShown = true;
					statusText = "武将信息";
					return;
				}
			}
		}
	}

	/**
	 * 处理各种游戏动作
	 */
	private final void processActions() {
		// Select on the war map, checked in order: heal prompt, village prompt, unit selection,
		// command bar, then the running command.
		if (healPrompt) {
			// 处理治疗
			if (confirmIndex == 0) {
				gameData.armyGold -= 50;
				// randomRecover is added to the general's health, then capped at generalMaxHealth.
				gameData.generalHealth[ownGeneral] += gameData.randomRecover();
				// The clamp covers two cases: overshooting generalMaxHealth, and a sum that wraps
				// negative. Both leave the unit at exactly generalMaxHealth.
				if (gameData.generalHealth[ownGeneral] > gameData.generalMaxHealth[ownGeneral] || gameData.generalHealth[ownGeneral] < 0) {
					gameData.generalHealth[ownGeneral] = gameData.generalMaxHealth[ownGeneral];
				}
				messageCode = 17;// 体力恢复了
			} else {
				confirmIndex = 0;
			}
			selectingUnit = true;
			healPrompt = false;
			return;
		}
		if (villagePrompt) {
			// 确认进入
			if (confirmIndex == 0) {
				byte tileType;
				// Kind 4 offers healing, kind 1 sets nextState 5 and kind 3 sets nextState 6.
				if ((tileType = (byte) (gameData.terrain[cellY][cellX] & 0xf)) == 4) {
					offerHeal();
				} else if (tileType == 1) {
					gameData.nextState = 5;
				} else if (tileType == 3) {
					gameData.nextState = 6;
				}
			} else {
				confirmIndex = 0;
				selectingUnit = true;
			}
			villagePrompt = false;
			return;
		}
		if (selectingUnit) {
			// 选中单位
			selectUnitAt();
			return;
		}
		if (commandMenu) {
			// 应用命令
			commandMenu = false;
			// A unit in a state above 3 cannot take command 0 and gets message 19.
			if (commandIndex == 0 && gameData.unitStates[currentUnit] > 3) {
				// 检查武将是否中计
				messageCode = 19;// 无法移动
				selectingUnit = true;
				return;
			}
			applyCommand(commandIndex);
			commandIndex = 0;
			commandActive = true;
			return;
		}
		if (commandActive) {
			if (unitMoveMode) {
				placeUnit();
				return;
			} else if (scoutMode) {
				showUnitInfo();
				return;
			} else if (attackMode) {
				attack();
				return;
			} else if (tacticMode) {
				useTactic();
				return;
			} else if (retreatMenu) {
				// The entry after the cities (下野) passes 0; the others pass their city from
				// retreatCities.
				if (selectedIndex == gameData.retreatCityCount) {
					gameData.retreatGeneralTo((byte) 0);
				} else {
					gameData.retreatGeneralTo(gameData.retreatCities[selectedIndex]);
				}
				selectedIndex = 0;
				if (!forcedRetreat) {
					commandActive = false;
					statusText = "选择武将下命令"; // 选择武将下命令
					selectingUnit = true;
					return;
				}
				statusText = new StringBuffer().append("撤退武将 ").append(gameData.generalNames[gameData.attackerGeneral])
						.toString();
			}
		}
	}

	/**
	 * 使用计策
	 */
	private final void useTactic() {
		// Called twice per tactic. With tacticMenu set, it checks the move cost and switches to
		// choosing a target cell; the next call applies the tactic at the cursor.
		int index = 0;
		// 检查机动力是否足够
		if (tacticMenu) {
			byte cost;
			if ((cost = gameData.tacticActionCost(tacticIndex)) > gameData.movePoints) {
				this.statusText = "机动力不足";
				tacticMenu = false;
				tacticMode = false;
				tacticIndex = 0;
				commandActive = false;
				selectingUnit = true;
				return;
			}
			tacticMenu = false;
			savedX = (byte) offsetX;
			savedY = (byte) (offsetY);
			savedBaseX = baseX;
			savedBaseY = baseY;
			this.statusText = "选择计策实施地点";
			return;
		}
		// 埋伏计策单独处理
		if (tacticIndex != 11) {
			// 如果选中的是敌方武将，尝试使用计策
			if (gameData.unitSide(gameData.terrain[offsetY + baseY][offsetX + baseX]) == 2) {
				// Only an enemy at the cursor that is not in states 1 to 3 can be targeted, and
				// canUseTactic decides whether the tactic applies there.
				for (byte npcIndex = 0; npcIndex < gameData.enemyCount; npcIndex++) {
					if (((gameData.enemyStates[npcIndex] > 0 && gameData.enemyStates[npcIndex] <= 3)
							|| gameData.enemyX[npcIndex] != (byte) (offsetX + baseX)
							|| gameData.enemyY[npcIndex] != (byte) (offsetY + baseY))) {
						continue;
					}
					// 检查是否可以使用计策
					if (gameData.canUseTactic(currentUnit, npcIndex, tacticIndex, true)) {
						// Once canUseTactic allows it, the panel is shown and the move cost is
						// paid whether or not findTacticTarget finds a target.
						tacticShown = true;
						// 加载计策图像
						images[9] = null;
						// Tactic images start at resource 33, one per tacticIndex.
						images[9] = loadImage(tacticIndex + 33);
						targetGeneral = gameData.enemyGenerals[npcIndex];
						int targetIndex;
						if ((targetIndex = gameData.findTacticTarget(ownGeneral, targetGeneral, tacticIndex,
								gameData.tacticTable)) > 0) {
							// 施展计策并记录状态
							gameData.executeTactic(targetIndex, tacticIndex);
							// Whatever soldiers the target loses from the effect are credited to
							// the caster's generalExperience. For example, a drop from 80 to 50 adds 30.
							short oldProgress = gameData.generalSoldiers[targetGeneral];
							gameData.applyTacticEffect(targetGeneral, gameData.enemyStates, npcIndex, currentUnit,
									targetIndex, true);
							gameData.generalExperience[ownGeneral] += oldProgress - gameData.generalSoldiers[targetGeneral];
							gameData.refreshHero(ownGeneral);
						} else {
							gameData.statusMessage = "计策实施失败!";
						}
						// 扣除机动力
						gameData.movePoints -= gameData.tacticActionCost(tacticIndex);
						tacticMode = false;
						commandActive = false;
						selectingUnit = true;
					} else {
						// 无法使用计策提示
						this.statusText = "此地无法使用该计策";
						tacticMode = false;
						commandActive = false;
						selectingUnit = true;
						tacticIndex = 0;
					}
					continue;
				}
				return;
			}
		} else if ((gameData.terrain[offsetY + baseY][offsetX + baseX]) == 5
				&& gameData.generalSoldiers[ownGeneral] >= 100) {
			// Tactic 11 needs a cursor cell byte of exactly 5 and at least 100 soldiers. It costs
			// 100 soldiers and sets bit 0x20 on that cell.
			tacticShown = true;
			gameData.movePoints -= gameData.tacticActionCost(tacticIndex);
			gameData.statusMessage = "埋伏完毕";
			tacticMode = false;
			tacticIndex = 0;
			commandActive = false;
			selectingUnit = true;
			gameData.generalSoldiers[ownGeneral] -= 100;
			gameData.terrain[offsetY + baseY][offsetX + baseX] |= 0x20;
			return;
		}
	}

	/**
	 * 判断光标是否与当前武将相邻
	 */
	private final boolean isAdjacent() {
		if (Math.abs(cellX - baseX - offsetX + (cellY - baseY - offsetY)) == 1) {
			return true;
		}
		return false;
	}

	private void attack() {
		byte b = 0;
		if (this.gameData.unitSide(this.gameData.terrain[this.offsetY + this.baseY][this.offsetX + this.baseX]) == 2 && isAdjacent())
			if (this.gameData.movePoints >= 2) {
				for (b = 0; b < this.gameData.enemyCount; b = (byte) (b + 1)) {
					if ((this.gameData.enemyStates[b] > 0 && this.gameData.enemyStates[b] <= 3) || this.gameData.enemyX[b] != (byte) (this.offsetX + this.baseX) || this.gameData.enemyY[b] != (byte) (this.baseY + this.offsetY))
						continue;
					break;
				}
				if (b < this.gameData.enemyCount) {
					this.targetGeneral = this.gameData.enemyGenerals[b];
					this.gameData.movePoints -= 2;
					this.gameData.sceneType = (byte) (this.gameData.terrain[this.offsetY + this.baseY][this.offsetX + this.baseX] & 0xF);
					this.gameData.attackerGeneral = this.ownGeneral;
					this.gameData.defenderGeneral = this.targetGeneral;
					this.gameData.nextState = 2;
					return;
				}
			} else {
				this.statusText = "机动力不足";
			}
		else
			this.statusText = "攻击无效!";
		this.attackMode = false;
		this.commandActive = false;
		this.selectingUnit = true;
	}

	/**
	 * Steps commandIndex through 0..5, wrapping at both ends. Other keys are ignored.
	 */
	private final void cycleOption(int i) {
		switch (i) {
		default:
			return;
		case 4:
			if (this.commandIndex > 0) {
				this.commandIndex = (byte) (this.commandIndex - 1);
				return;
			}
			this.commandIndex = 5;
			return;
		case 6:
			break;
		}
		if (this.commandIndex < 5) {
			this.commandIndex = (byte) (this.commandIndex + 1);
			return;
		}
		this.commandIndex = 0;
	}

	private final void moveCursor(int i) {
		switch (i) {
		case 2:
			if (this.offsetY > 0) {
				this.offsetY = (short) (this.offsetY - 1);
				break;
			}
			if (this.baseY > 0)
				this.baseY = (byte) (this.baseY - 1);
			break;
		case 4:
			if (this.offsetX > 0) {
				this.offsetX = (short) (this.offsetX - 1);
			} else if (this.baseX > 0) {
				this.baseX = (byte) (this.baseX - 1);
			}
			break;
		case 6:
			if (this.offsetX < 10) {
				this.offsetX = (short) (this.offsetX + 1);
			} else if (this.baseX < this.gameData.mapWidth - 12) {
				this.baseX = (byte) (this.baseX + 1);
			}
			break;
		case 8:
			if (this.offsetY < 11) {
				this.offsetY = (short) (this.offsetY + 1);
			} else if (this.baseY < this.gameData.mapHeight - 13) {
				this.baseY = (byte) (this.baseY + 1);
			}
			break;
		default:
			break;
		}
		updateBattleStatus();
	}

	/**
	 * Keeps tacticIndex within 0..tacticCount-1 by undoing a step that leaves that range. Up
	 * and down do nothing here.
	 */
	private final void adjustMenu(int i) {
		switch (i) {
		case 4:
			this.tacticIndex = (byte) (this.tacticIndex - 1);
			if (this.tacticIndex < 0)
				this.tacticIndex = (byte) (this.tacticIndex + 1);
			break;
		case 6:
			this.tacticIndex = (byte) (this.tacticIndex + 1);
			if (this.tacticIndex > this.tacticCount - 1)
				this.tacticIndex = (byte) (this.tacticIndex - 1);
			break;
		default:
			return;
		}
	}

	private final void selectCity(int paramInt) {
		log("go to selCity");
		switch (paramInt) {
		case 4:
			this.selectedIndex = (byte) (this.selectedIndex - 1);
			if (this.selectedIndex < 0) {
				this.selectedIndex = 0;
				return;
			}
			break;
		case 6:
			this.selectedIndex = (byte) (this.selectedIndex + 1);
			if (this.selectedIndex >= this.gameData.retreatCityCount)
				if (this.gameData.generalLoyalty[this.gameData.attackerGeneral] != 100) {
					this.selectedIndex = (byte) this.gameData.retreatCityCount;
				} else {
					this.selectedIndex = (byte) (this.selectedIndex - 1);
				}
			break;
		default:
			break;
		}
	}

	private final void onLeft() {
		if (this.villagePrompt || this.healPrompt) {
			this.confirmIndex = 0;
			return;
		}
		// In unitMoveMode, cellX is the unit's column and cellY its row. The bounds leave room to
		// read the neighbouring cell inside the map.
		if (this.unitMoveMode && this.cellX > 0) {
			moveUnitLeft();
			return;
		}
		if (this.commandMenu) {
			cycleOption(4);
			return;
		}
		if ((!this.selectingUnit) && ((!this.scoutMode) || (this.infoShown)) && ((!this.tacticMode) || (this.tacticMenu)) && (!this.attackMode)) {
			if (this.tacticMenu) {
				adjustMenu(4);
			} else if (this.retreatMenu) {
				selectCity(4);
			}
		} else
			moveCursor(4);
	}

	private final void onRight() {
		if (this.villagePrompt || this.healPrompt) {
			this.confirmIndex = 1;
			return;
		}
		if (this.unitMoveMode && this.cellX < this.gameData.mapWidth - 2) {
			moveUnitRight();
			return;
		}
		if (this.commandMenu) {
			cycleOption(6);
			return;
		}
		if ((!this.selectingUnit) && ((!this.scoutMode) || (this.infoShown)) && ((!this.tacticMode) || (this.tacticMenu)) && (!this.attackMode)) {
			if (this.tacticMenu) {
				adjustMenu(6);
			} else if (this.retreatMenu) {
				selectCity(6);
			}
		} else
			moveCursor(6);
	}

	private final void onUp() {
		if (this.unitMoveMode && this.cellY > 0) {
			moveUnitUp();
			return;
		}
		if (this.tacticMenu)
			adjustMenu(2);
		else if (this.selectingUnit || ((this.scoutMode) && (!this.infoShown)) || ((this.tacticMode) && (!this.tacticMenu)) || (this.attackMode))
			moveCursor(2);
	}

	private final void onDown() {
		if (this.unitMoveMode && this.cellY < this.gameData.mapHeight - 2) {
			moveUnitDown();
			return;
		}
		if (this.tacticMenu)
			adjustMenu(8);
		else if (this.selectingUnit || ((this.scoutMode) && (!this.infoShown)) || ((this.tacticMode) && (!this.tacticMenu)) || (this.attackMode))
			moveCursor(8);
	}

	/**
	 * A unit can only enter cells of type 0, and only if moveCost for its troop type fits in
	 * movePoints. With deploymentDone the cost is paid from movePoints. Otherwise each step uses one
	 * deploySteps count, and a count of 0 blocks the move.
	 */
	private void moveUnitUp() {
		if (this.gameData.unitSide(this.gameData.terrain[this.cellY - 1][this.cellX]) == 0) {
			int i = this.gameData.moveCost(this.gameData.terrain[this.cellY - 1][this.cellX], this.gameData.generalTroopTypes[this.ownGeneral]);
			log(new StringBuffer("aStep:").append(i).append("-").append(this.gameData.movePoints).toString());
			if (i <= this.gameData.movePoints) {
				if (this.deploymentDone) {
					this.gameData.movePoints -= i;
				} else {
					if (this.deploySteps <= 0)
						return;
					this.deploySteps = (byte) (this.deploySteps - 1);
				}
				if (this.offsetY > 0) {
					this.offsetY = (short) (this.offsetY - 1);
				} else {
					this.baseY = (byte) (this.baseY - 1);
				}

				this.dirty = true;
				this.cellY = (byte) (this.cellY - 1);
				this.gameData.unitY[this.currentUnit] = this.cellY;
			}
		}
		log(new StringBuffer("curP:").append(this.gameData.unitX[this.currentUnit]).append("-").append(this.gameData.unitY[this.currentUnit]).toString());
	}

	private void moveUnitLeft() {
		if (this.gameData.unitSide(this.gameData.terrain[this.cellY][this.cellX - 1]) != 0) {
			return;
		}
		int i = this.gameData.moveCost(this.gameData.terrain[this.cellY][this.cellX - 1], this.gameData.generalTroopTypes[this.ownGeneral]);
		if (i > this.gameData.movePoints) {
			return;
		}
		if (this.deploymentDone) {
			this.gameData.movePoints -= i;
		} else {
			if (this.deploySteps <= 0)
				return;
			this.deploySteps = (byte) (this.deploySteps - 1);
		}
		if (this.offsetX > 0) {
			this.offsetX = (short) (this.offsetX - 1);
		} else {
			this.baseX = (byte) (this.baseX - 1);
		}
		this.cellX = (byte) (this.cellX - 1);
		this.gameData.unitX[this.currentUnit] = this.cellX;
		this.dirty = true;
	}

	private void moveUnitRight() {
		if (this.gameData.unitSide(this.gameData.terrain[this.cellY][this.cellX + 1]) != 0) {
			return;
		}
		int i = this.gameData.moveCost(this.gameData.terrain[this.cellY][this.cellX + 1], this.gameData.generalTroopTypes[this.ownGeneral]);
		if (i > this.gameData.movePoints) {
			return;
		}
		if (this.deploymentDone) {
			this.gameData.movePoints -= i;
		} else {
			if (this.deploySteps <= 0) {
				return;
			}
			this.deploySteps = (byte) (this.deploySteps - 1);
		}
		if (this.offsetX < 10) {
			this.offsetX = (short) (this.offsetX + 1);
		} else if (this.baseX < this.gameData.mapWidth - 12) {
			this.baseX = (byte) (this.baseX + 1);
		}
		this.cellX = (byte) (this.cellX + 1);
		this.gameData.unitX[this.currentUnit] = this.cellX;
		this.dirty = true;
	}

	private void moveUnitDown() {
		if (this.gameData.unitSide(this.gameData.terrain[this.cellY + 1][this.cellX]) != 0) {
			return;
		}
		int i = this.gameData.moveCost(this.gameData.terrain[this.cellY + 1][this.cellX], this.gameData.generalTroopTypes[this.ownGeneral]);
		if (i > this.gameData.movePoints) {
			return;
		}
		if (this.deploymentDone) {
			this.gameData.movePoints -= i;
		} else {
			if (this.deploySteps <= 0) {
				return;
			}
			this.deploySteps = (byte) (this.deploySteps - 1);
		}
		if (this.offsetY < 11) {
			this.offsetY = (short) (this.offsetY + 1);
		} else if (this.baseY < this.gameData.mapHeight - 13) {
			this.baseY = (byte) (this.baseY + 1);
		}
		this.cellY = (byte) (this.cellY + 1);
		this.gameData.unitY[this.currentUnit] = this.cellY;
		this.dirty = true;
	}

	private final void handleSaveSlotKey() {
		if (this.hasMessage) {
			this.hasMessage = false;
			return;
		}

		switch (this.keyCode) {
		case 1:
			if ((!this.confirmMode) && (this.selectedIndex > 0) && (!this.isConfirm)) {
				this.selectedIndex = (byte) (this.selectedIndex - 1);
				return;
			}
			break;
		case 2:
			// slot 2 is the last save slot
			if ((!this.confirmMode) && (this.selectedIndex < 2) && (!this.isConfirm)) {
				this.selectedIndex = (byte) (this.selectedIndex + 1);
				return;
			}
			break;
		case 4:
		case 8:
			if (this.isConfirm) {
				this.confirmIndex = (byte) (this.confirmIndex ^ 1);
				return;
			}
			if (this.confirmMode) {
				this.choiceIndex = (byte) (this.choiceIndex ^ 1);
				return;
			}
			break;
		case 16:
			if (this.isConfirm) {
				if (this.confirmIndex == 0) {
					setScreen((byte) 26);
					return;
				}
				this.isConfirm = false;
				return;
			}
			if (this.confirmMode) {
				if (this.choiceIndex == 0) {
					int i;
					// Each save slot stores its data differently. Slot 2 is packed locally. Slot 1
					// uses packSaveRecord, which can return -1. Slot 0 uses uploadArchive.
					this.archiveIndex = this.selectedIndex;
					if (this.gameData.screenState == 22) {
						if (this.selectedIndex == 2) {
							i = this.gameData.packSaveData((byte) 0);
							// The slot array is sized to the packed length, and exactly that many
							// bytes are copied from gameData.saveData.
							this.archives[this.selectedIndex] = null;
							this.archives[this.selectedIndex] = new byte[i];
							System.arraycopy(this.gameData.saveData, 0, this.archives[this.selectedIndex], 0, i);
							this.archiveNames[2] = describeArchive(this.gameData.saveTitle);
							this.hasMessage = true;
							this.message = "存储成功";
							this.gameData.closeSaveMenu(5);
							return;
						}
						if (this.selectedIndex == 1) {
							if ((i = this.gameData.packSaveRecord()) == -1) {
								this.hasMessage = true;
								this.message = "存储失败, 请稍后再试";
								return;
							}
							this.archives[this.selectedIndex] = null;
							this.archives[this.selectedIndex] = new byte[i];
							System.arraycopy(this.gameData.saveData, 0, this.archives[this.selectedIndex], 0, i);
							this.archiveNames[1] = describeArchive(this.gameData.saveTitle);
							this.hasMessage = true;
							this.message = "存储成功";
							this.gameData.closeSaveMenu(5);
							return;
						}
						if (this.selectedIndex == 0) {
							if (uploadArchive()) {
								this.hasMessage = true;
								this.message = "存储成功";
								this.gameData.closeSaveMenu(this.archiveIndex);
								return;
							}
							this.gameData.closeSaveMenu(5);
							return;
						}
						break;
					}
					if (this.gameData.screenState == 23) {
						if (this.selectedIndex == 1) {
							if (this.archives[0] != null) {
								this.gameData.loadData = this.archives[this.selectedIndex];
								this.gameData.closeSaveMenu(this.selectedIndex);
								return;
							}
							this.gameData.loadSlot(this.selectedIndex);
							this.gameData.closeSaveMenu(this.selectedIndex);
							return;
						}
						if (this.selectedIndex == 2) {
							this.gameData.loadData = this.archives[this.selectedIndex];
							this.gameData.closeSaveMenu(this.selectedIndex);
							return;
						}
						if (this.selectedIndex == 0) {
							// Slot 0 can only be loaded when loggedIn is set. Otherwise the game
							// switches to screen 26.
							if (this.loggedIn) {
								if (this.archives[0] != null) {
									this.gameData.loadData = this.archives[this.selectedIndex];
									this.gameData.closeSaveMenu(this.selectedIndex);
									return;
								}
								if (fetchArchive()) {
									this.gameData.closeSaveMenu(this.selectedIndex);
									return;
								}
								break;
							}
							setScreen((byte) 26);
							return;
						}
					}
					break;
				}
				this.gameData.closeSaveMenu(5);
				return;
			}
			// Choosing slot 0 while loggedIn is false asks for confirmation first. Confirming
			// jumps to screen 26.
			if (this.selectedIndex < 1 && !this.loggedIn) {
				this.isConfirm = true;
				this.confirmIndex = 0;
				return;
			}
			if ((this.archiveNames[this.selectedIndex].compareTo("尚无存档") == 0) && (this.gameData.screenState != 22))
				break;
			this.confirmMode = true;
			return;
		case 32:
			if (this.isConfirm) {
				this.isConfirm = false;
				return;
			}
			this.gameData.closeSaveMenu(5);
			break;
		default:
			break;
		}
	}

	private final void handleTradeKey() {
		switch (this.keyCode) {
		case 1:
			if ((this.choosingTradeType) || (this.confirmMode))
				break;

			incDigit(this.digits, this.digitIndex);
			if (exceedsDigits(this.amountLimits[this.selectedIndex], this.digits)) {
				decDigit(this.digits, this.digitIndex);
				return;
			}
			break;
		case 2:
			if ((this.choosingTradeType) || (this.confirmMode))
				break;

			decDigit(this.digits, this.digitIndex);
			if (exceedsDigits(this.amountLimits[this.selectedIndex], this.digits)) {
				incDigit(this.digits, this.digitIndex);
				return;
			}
			break;
		case 4:
			if (this.choosingTradeType) {
				this.selectedIndex ^= 1;
			} else if (!this.confirmMode) {
				this.digitIndex = nextIndex(this.digitIndex);
			} else {
				this.choiceIndex ^= 1;
			}
			return;
		case 8:
			if (this.choosingTradeType) {
				this.selectedIndex ^= 1;
			} else if (!this.confirmMode) {
				this.digitIndex = prevIndex(this.digitIndex);
			} else {
				this.choiceIndex ^= 1;
			}
			return;
		case 16:
			if (this.choosingTradeType) {
				this.choosingTradeType = false;
			} else if (!this.confirmMode)
				this.confirmMode = true;
			else if (this.confirmMode)
				if (this.errorFlag) {
					this.errorFlag = false;
					this.confirmMode = false;
				} else {
					if (this.choiceIndex == 0) {
						short s;
						if ((s = digitsToValue(this.digits)) == 0) {
							this.errorFlag = true;
							break;
						}
						if (this.selectedIndex == 0) {
							this.delta = (s * 4 / 3);
							// inVillage selects the global gold and food. Otherwise the current
							// city's stores are used.
							if (this.inVillage) {
								this.gameData.armyGold -= s;
								this.gameData.armyFood += (short) this.delta;
							} else {
								this.gameData.cityGold[this.gameData.currentCity] -= s;
								this.gameData.cityFood[this.gameData.currentCity] += (short) this.delta;
							}
						} else {
							this.delta = (3 * s / 4);
							if (this.inVillage) {
								this.gameData.armyFood -= s;
								this.gameData.armyGold += (short) this.delta;
							} else {
								this.gameData.cityFood[this.gameData.currentCity] -= s;
								this.gameData.cityGold[this.gameData.currentCity] += (short) this.delta;
							}
						}
					}
					// With inVillage the result goes into phase as choiceIndex + 1, so 1 means
					// confirmed and 2 means declined, the same as back.
					if (this.inVillage)
						this.gameData.nextState = (byte) (this.choiceIndex + 1);
					else {
						this.gameData.closeTrade(this.choiceIndex);
					}
				}
			break;
		case 32:
			if (this.inVillage) {
				this.gameData.nextState = 2;
				break;
			}

			this.gameData.closeTrade(1);
			break;
		default:
			break;
		}
	}

	private final void handleCityDetailKey() {
		switch (this.keyCode) {
		case 1:
			if (this.showingGenerals) {
				this.selectedIndex -= 1;
				if (this.selectedIndex > -1) {
					this.images[2] = null;
					this.images[2] = createAvatar(this.gameData.cityGenerals[this.gameData.selectedCity][this.selectedIndex]);
				} else {
					this.selectedIndex += 1;
				}
			}
			break;
		case 2:
			if (this.showingGenerals) {
				this.selectedIndex += 1;
				if (this.selectedIndex < this.gameData.cityGeneralCounts[this.gameData.selectedCity]) {
					this.images[2] = null;
					this.images[2] = createAvatar(this.gameData.cityGenerals[this.gameData.selectedCity][this.selectedIndex]);
				} else {
					this.selectedIndex -= 1;
				}
			}
			break;
		case 4:
		case 8:
			this.choiceIndex ^= 1;
			break;
		case 16:
			if (this.showingGenerals) {
				this.showingGenerals = false;
				if (this.choiceIndex == 1) {
					this.gameData.closeGeneralList();
				}
			} else if (this.choiceIndex == 0) {
				this.showingGenerals = true;
			} else {
				this.gameData.closeGeneralList();
			}
			break;
		case 32:
			this.gameData.closeGeneralList();
			break;
		default:
		}

	}

	private final void handleAllianceKey() {
		switch (this.keyCode) {
		case 16:
			if (this.confirmMode) {
				this.gameData.proposeAlliance(this.gameData.factionOrder[this.selectedIndex], this.choiceIndex);
			} else {
				this.confirmMode = true;
			}
			break;
		case 32:
			this.gameData.proposeAlliance(this.gameData.factionOrder[this.selectedIndex], 1);
			break;
		case 1:
			if ((this.confirmMode) || (this.selectedIndex <= 0))
				break;

			this.images[0] = null;
			this.selectedIndex -= 1;
			short s = this.gameData.generalFaces[this.gameData.factionLords[this.gameData.factionOrder[this.selectedIndex]]];
			this.images[0] = createAvatar(s);
			break;
		case 2:
			if ((this.confirmMode) || (this.selectedIndex >= this.gameData.factionCount - 1))
				break;

			this.images[0] = null;
			this.selectedIndex += 1;
			s = this.gameData.generalFaces[this.gameData.factionLords[this.gameData.factionOrder[this.selectedIndex]]];
			this.images[0] = createAvatar(s);
			break;
		case 4:
		case 8:
			if (this.confirmMode)
				this.choiceIndex ^= 1;
			break;
		default:
		}

	}

	private final void handleDialogKey() {
		switch (this.keyCode) {
		case 4:
		case 8:
			this.choiceIndex ^= 1;
			break;
		case 16:
			this.gameData.answerDevelop(this.choiceIndex);
			break;
		case 32:
			this.gameData.answerDevelop(1);
			break;
		default:
		}
	}

	private final void incDigit(byte[] digits, byte index) {
		if (digits[index] < 9)
			digits[index] = (byte) (digits[index] + 1);
		else
			digits[index] = 0;
	}

	private final void decDigit(byte[] digits, byte index) {
		if (digits[index] > 0)
			digits[index] = (byte) (digits[index] - 1);
		else
			digits[index] = 9;
	}

	private final boolean exceedsDigits(int j, byte[] digits) {
		short s;
		if ((s = digitsToValue(digits)) > j) {
			return true;
		}

		return false;
	}

	private final short digitsToValue(byte[] digits) {
		return (short) (digits[3] * 1000 + digits[2] * 100 + digits[1] * 10 + digits[0]);
	}

	private final byte nextIndex(byte index) {
		if (index < 3)
			index = (byte) (index + 1);
		return index;
	}

	private final byte prevIndex(byte index) {
		if (index > 0)
			index = (byte) (index - 1);

		return index;
	}

	// Splits a value into decimal digits, lowest first; from 1000 on only the thousands digit is set.
	private final byte[] valueToDigits(short s) {
		byte[] arrayOfByte = new byte[4];
		arrayOfByte[3] = (byte) (s / 1000);
		if (arrayOfByte[3] == 0) {
			arrayOfByte[2] = (byte) (s / 100);
			arrayOfByte[1] = (byte) (s / 10 % 10);
			arrayOfByte[0] = (byte) (s % 10);
		}

		return arrayOfByte;
	}

	private final void handleAmountKey() {
		switch (this.keyCode) {
		case 1:
			if ((this.assignMode) && (!this.confirmMode)) {
				if (this.choosingRow) {
					if (this.cellIndex > 0) {
						this.cellIndex = (byte) (this.cellIndex - 1);
						return;
					}
					break;
				}
				incDigit(this.assignCounts[(this.cellIndex + this.pageIndex * 8)], this.digitIndex);
				int i;
				if ((i = this.soldierPool + this.cellValue) > 1000) {
					i = 1000;
				}
				if (exceedsDigits(i, this.assignCounts[(this.cellIndex + this.pageIndex * 8)]))
					decDigit(this.assignCounts[(this.cellIndex + this.pageIndex * 8)], this.digitIndex);
				// Moves the change in this entry out of the pool. Raising an entry from 200 to 250
				// takes 50 from soldierPool, and a digit that wrapped to a lower value gives soldiers
				// back.
				this.soldierPool = (short) (this.soldierPool - (digitsToValue(this.assignCounts[(this.cellIndex + this.pageIndex * 8)]) - this.cellValue));
				this.cellValue = digitsToValue(this.assignCounts[(this.cellIndex + this.pageIndex * 8)]);
				return;
			}
			if (!this.confirmMode) {
				if (this.gameData.citySoldiers[this.gameData.currentCity] >= 9900) {
					return;
				}
				incDigit(this.digits, this.digitIndex);
				int i;
				if ((i = 9900 - this.gameData.citySoldiers[this.gameData.currentCity]) > this.gameData.cityGold[this.gameData.currentCity] * 5) {
					i = this.gameData.cityGold[this.gameData.currentCity] * 5;
				}
				if (i > this.gameData.cityPopulation[this.gameData.currentCity]) {
					i = this.gameData.cityPopulation[this.gameData.currentCity];
				}
				if (exceedsDigits(i, this.digits)) {
					decDigit(this.digits, this.digitIndex);
					return;
				}
			}
			break;
		case 2:
			if ((this.assignMode) && (!this.confirmMode)) {
				if (this.choosingRow) {
					int last = 0;
					if (this.pageCount == 1) {
						last = this.gameData.cityGeneralCounts[this.gameData.currentCity];
					} else if (this.pageIndex < this.pageCount - 1) {
						last = 7;
					} else {
						last = this.gameData.cityGeneralCounts[this.gameData.currentCity] % 8;
					}

					if (this.cellIndex < last) {
						this.cellIndex = (byte) (this.cellIndex + 1);
						return;
					}
					break;
				}
				decDigit(this.assignCounts[(this.cellIndex + this.pageIndex * 8)], this.digitIndex);
				short s;
				if (((s = (short) (this.soldierPool - digitsToValue(this.assignCounts[(this.cellIndex + this.pageIndex * 8)]) + this.cellValue)) <= 9900) && (digitsToValue(this.assignCounts[(this.cellIndex + this.pageIndex * 8)]) <= 1000) && (s >= 0)) {
					this.soldierPool = s;
					this.cellValue = digitsToValue(this.assignCounts[(this.cellIndex + this.pageIndex * 8)]);
					return;
				}
				incDigit(this.assignCounts[(this.cellIndex + this.pageIndex * 8)], this.digitIndex);
				return;
			}
			if (!this.confirmMode) {
				if (this.gameData.citySoldiers[this.gameData.currentCity] >= 9900) {
					return;
				}
				decDigit(this.digits, this.digitIndex);
				int i;
				if ((i = 9900 - this.gameData.citySoldiers[this.gameData.currentCity]) > this.gameData.cityGold[this.gameData.currentCity] * 5) {
					i = this.gameData.cityGold[this.gameData.currentCity] * 5;
				}
				if (i > this.gameData.cityPopulation[this.gameData.currentCity]) {
					i = this.gameData.cityPopulation[this.gameData.currentCity];
				}
				if (exceedsDigits(i, this.digits)) {
					incDigit(this.digits, this.digitIndex);
					return;
				}
			}
			break;
		case 4:
			if (this.assignMode) {
				if (this.editing) {
					this.digitIndex = nextIndex(this.digitIndex);
				} else if (this.pageIndex > 0) {
					this.pageIndex = (byte) (this.pageIndex - 1);
					this.cellIndex = 0;
				}

				if (this.confirmMode) {
					this.choiceIndex = (byte) (this.choiceIndex ^ 1);
					return;
				}
				break;
			}
			if (this.confirmMode) {
				this.choiceIndex = (byte) (this.choiceIndex ^ 1);
				return;
			}
			this.digitIndex = nextIndex(this.digitIndex);
			return;
		case 8:
			if (this.assignMode) {
				if (this.editing) {
					this.digitIndex = prevIndex(this.digitIndex);
				} else if (this.pageIndex < this.pageCount - 1) {
					this.pageIndex = (byte) (this.pageIndex + 1);
					this.cellIndex = 0;
				}

				if (this.confirmMode) {
					this.choiceIndex = (byte) (this.choiceIndex ^ 1);
					return;
				}
				break;
			}
			if (this.confirmMode) {
				this.choiceIndex = (byte) (this.choiceIndex ^ 1);
				return;
			}
			this.digitIndex = prevIndex(this.digitIndex);
			return;
		case 16:
			if (this.assignMode) {
				if ((!this.confirmMode) && (this.cellIndex + this.pageIndex * 8 == this.gameData.cityGeneralCounts[this.gameData.currentCity])) {
					this.confirmMode = true;
					return;
				}

				if (this.confirmMode) {
					if (this.choiceIndex == 0) {
						this.gameData.cityAssigned[this.gameData.currentCity] = 0;
						for (byte b = 0; b < this.gameData.cityGeneralCounts[this.gameData.currentCity]; b = (byte) (b + 1)) {
							this.gameData.generalSoldiers[this.gameData.cityGenerals[this.gameData.currentCity][b]] = digitsToValue(this.assignCounts[b]);
							this.gameData.cityAssigned[this.gameData.currentCity] += this.gameData.generalSoldiers[this.gameData.cityGenerals[this.gameData.currentCity][b]];
						}

						this.gameData.citySoldiers[this.gameData.currentCity] = this.soldierPool;
					}
					this.gameData.closeRecruit(0);
					return;
				}

				if (!this.editing) {
					this.editing = true;
					this.choosingRow = false;
					this.cellValue = digitsToValue(this.assignCounts[(this.cellIndex + this.pageIndex * 8)]);
				} else {
					this.digitIndex = 0;
					this.editing = false;
					this.choosingRow = true;
				}
				return;
			}
			if (!this.confirmMode) {
				this.confirmMode = true;
				return;
			}
			if (this.choiceIndex == 0) {
				short s = digitsToValue(this.digits);
				this.gameData.recruit(s, this.gameData.currentCity);
				this.digitIndex = 0;
				this.assignMode = true;
				this.confirmMode = false;
				for (byte b = 0; b < this.gameData.cityGeneralCounts[this.gameData.currentCity]; b = (byte) (b + 1))
					this.assignCounts[b] = valueToDigits(this.gameData.generalSoldiers[this.gameData.cityGenerals[this.gameData.currentCity][b]]);
				this.soldierPool = this.gameData.citySoldiers[this.gameData.currentCity];
				return;
			}
			this.gameData.closeRecruit(1);
			return;
		case 32:
			if (this.assignMode) {
				this.gameData.closeRecruit(0);
				return;
			}
			this.gameData.closeRecruit(1);
			break;
		default:
			break;
		}

	}

	private final void handleGeneralListKey() {
		switch (this.keyCode) {
		case 1:
			if (!this.confirmMode && !this.armyMode && this.selectedIndex > 0) {
				this.selectedIndex = (byte) (this.selectedIndex - 1);
			}
			break;
		case 4:
			if (this.armyMode) {
				this.confirmIndex = (byte) (this.confirmIndex ^ 0x1);
			} else if (this.confirmMode) {
				this.choiceIndex = (byte) (this.choiceIndex ^ 0x1);
			} else if (this.pageIndex > 0) {
				this.pageIndex = (byte) (this.pageIndex - 1);
				this.selectedIndex = 0;
			}
			break;
		case 2:
			byte maxIndex = 0;
			if (this.pageCount == 1) {
				maxIndex = this.itemCount;
			} else if (this.pageIndex < this.pageCount - 1) {
				maxIndex = 7;
			} else {
				maxIndex = (byte) (this.itemCount % 8);
			}
			if (!this.confirmMode && !this.armyMode
					&& this.selectedIndex < maxIndex) {
				this.selectedIndex = (byte) (this.selectedIndex + 1);
			}
			break;
		case 8:
			if (this.armyMode) {
				this.confirmIndex = (byte) (this.confirmIndex ^ 0x1);
			} else if (this.confirmMode) {
				this.choiceIndex = (byte) (this.choiceIndex ^ 0x1);
			} else if (this.pageIndex < this.pageCount - 1) {
				this.pageIndex = (byte) (this.pageIndex + 1);
				this.selectedIndex = 0;
			}
			break;
		case 32:
			if (!this.gameData.cancelAllowed)
				break;
			if (this.armyMode) {
				this.gameData.answerArmyPrompt(1);
			} else if (this.gameData.singleSelect) {
				this.gameData.finishSingleSelection(1);
			} else {
				this.gameData.finishMultiSelection(1);
			}
			break;
		case 16:
			if (this.armyMode) {
				if (this.confirmIndex == 0) {
					this.gameData.answerArmyPrompt(0);
				} else {
					this.gameData.answerArmyPrompt(1);
				}
			} else if (this.gameData.singleSelect) {
				toggleSingleItem();
			} else {
				toggleListItem();
			}
			break;
		}
	}

	private final void handleCommandMenuKey() {
		if (this.hasMessage) {
			this.hasMessage = false;
			return;
		}
		switch (this.keyCode) {
		case 4:
			if (!this.subCommandsOpen) {
				if (this.cursorX > 0) {
					this.cursorX = (byte) (this.cursorX - 1);
				} else {
					this.cursorX = 5;
				}
			} else if (this.column > 0) {
				this.column = (byte) (this.column - 1);
			} else {
				this.column = 3;
			}
			break;
		case 8:
			if (!this.subCommandsOpen) {
				if (this.cursorX < 5) {
					this.cursorX = (byte) (this.cursorX + 1);
				} else {
					this.cursorX = 0;
				}
			} else if (this.column < 3) {
				this.column = (byte) (this.column + 1);
			} else {
				this.column = 0;
			}
			break;
		case 32:
			if (this.subCommandsOpen) {
				this.subCommandsOpen = false;
			} else {
				this.gameData.beginCommand(this.gameData.currentCommand);
			}
			break;
		case 16:
			if (!this.subCommandsOpen) {
				this.subCommandsOpen = true;
				this.column = 0;
			} else if ((this.subCommandsOpen) && (this.cursorX == 0)
					&& (this.column == 0)) {
				this.gameData.beginCommandOne((byte) 1);
			} else if ((this.subCommandsOpen) && (this.cursorX == 0)
					&& (this.column == 1)) {
				this.gameData.beginCommandThree((byte) 3);
			} else if ((this.subCommandsOpen) && (this.cursorX == 0)
					&& (this.column == 2)) {
				this.gameData.beginCommand((byte) 2);
			} else if ((this.subCommandsOpen) && (this.cursorX == 0)
					&& (this.column == 3)) {
				this.gameData.beginCommandTwelve((byte) 12);
			} else if ((this.subCommandsOpen) && (this.cursorX == 1)
					&& (this.column == 0)) {
				this.gameData.beginCommand((byte) 6);
			} else if ((this.subCommandsOpen) && (this.cursorX == 1)
					&& (this.column == 1)) {
				this.gameData.beginCommandSeven((byte) 7);
			} else if ((this.subCommandsOpen) && (this.cursorX == 1)
					&& (this.column == 2)) {
				this.gameData.beginCommandEight((byte) 8);
			} else if ((this.subCommandsOpen) && (this.cursorX == 1)
					&& (this.column == 3)) {
				this.gameData.beginCommandNine((byte) 9);
			} else if ((this.subCommandsOpen) && (this.cursorX == 2)
					&& (this.column == 0)) {
				this.gameData.beginCommandTen((byte) 10);
			} else if ((this.subCommandsOpen) && (this.cursorX == 2)
					&& (this.column == 1)) {
				this.gameData.beginCommandEleven((byte) 11);
			} else if ((this.subCommandsOpen) && (this.cursorX == 2)
					&& (this.column == 2)) {
				this.gameData.beginCommandThirteen((byte) 13);
			} else if ((this.subCommandsOpen) && (this.cursorX == 2)
					&& (this.column == 3)) {
				this.gameData.beginCommandFourteen((byte) 14);
			} else if ((this.subCommandsOpen) && (this.cursorX == 3)
					&& (this.column == 0)) {
				this.gameData.beginCommandFive((byte) 5);
			} else if ((this.subCommandsOpen) && (this.cursorX == 3)
					&& (this.column == 1)) {
				this.gameData.beginCommand((byte) 20);
			} else if ((this.subCommandsOpen) && (this.cursorX == 3)
					&& (this.column == 2)) {
				this.gameData.beginCommandTwentyOne((byte) 21);
			} else if ((this.subCommandsOpen) && (this.cursorX == 3)
					&& (this.column == 3)) {
				this.gameData.beginCommand((byte) 4);
			} else if ((this.subCommandsOpen) && (this.cursorX == 4)
					&& (this.column == 0)) {
				this.gameData.beginCommandFifteen((byte) 15);
			} else if ((this.subCommandsOpen) && (this.cursorX == 4)
					&& (this.column == 1)) {
				this.gameData.beginCommandSixteen((byte) 16);
			} else if ((this.subCommandsOpen) && (this.cursorX == 4)
					&& (this.column == 2)) {
				this.gameData.beginCommandEighteen((byte) 18);
			} else if ((this.subCommandsOpen) && (this.cursorX == 4)
					&& (this.column == 3)) {
				this.gameData.beginCommandNineteen((byte) 19);
			} else if ((this.subCommandsOpen) && (this.cursorX == 5)
					&& (this.column == 0)) {
				this.gameData.beginCommand((byte) 22);
			} else if ((this.subCommandsOpen) && (this.cursorX == 5)
					&& (this.column == 1)) {
				this.gameData.beginCommand((byte) 23);
			} else if ((this.subCommandsOpen) && (this.cursorX == 5)
					&& (this.column == 2)) {
				setScreen((byte) 24);
			} else if ((this.subCommandsOpen) && (this.cursorX == 5)
					&& (this.column == 3))
				this.sango.quitGame();
		}
	}

	public final void handleMapKey() {
		// Closing the message also sets nextState to 1 in gameData, so this key press moves no
		// cursor.
		if (this.hasMessage) {
			this.hasMessage = false;
			this.gameData.nextState = 1;
			return;
		}
		switch (this.keyCode) {
		case 32:
			if (this.gameData.currentCommand == 111) {
				this.subState = 0;
				setScreen((byte) 1);
			} else {
				this.gameData.finishCityPick((byte) 1, 1);
			}
			break;
		case 1:
			if (this.mapCursorRow > 0)
				this.mapCursorRow = (byte) (this.mapCursorRow - 1);
			break;
		case 2:
			if (this.mapCursorRow < 29)
				this.mapCursorRow = (byte) (this.mapCursorRow + 1);
			break;
		case 4:
			if (this.mapCursorCol > 0)
				this.mapCursorCol = (byte) (this.mapCursorCol - 1);
			break;
		case 8:
			if (this.mapCursorCol < 28)
				this.mapCursorCol = (byte) (this.mapCursorCol + 1);
			break;
		case 16:
			switch (this.gameData.currentCommand) {
			case 20:
			case 21:
				if (this.mapCells[this.mapCursorRow][this.mapCursorCol] > 0) {
					byte cityId = this.mapCells[this.mapCursorRow][this.mapCursorCol];
					log(new StringBuffer().append("objCity:").append(cityId)
							.toString());
					if ((this.gameData.cityLords[cityId] > 0)
							&& (this.gameData.cityLords[this.gameData.currentCity] != this.gameData.cityLords[cityId])) {
						this.gameData.finishCityPick(cityId, 0);
					}
					return;
				}
				break;
			case 0:
				if ((this.mapCells[this.mapCursorRow][this.mapCursorCol] > 0)
						&& (this.gameData.factionLords[this.gameData.playerFaction] == this.gameData.cityLords[this.mapCells[this.mapCursorRow][this.mapCursorCol]])) {
					byte cityId = this.mapCells[this.mapCursorRow][this.mapCursorCol];
					this.gameData.finishCityPick(cityId, 0);
					return;
				}
				break;
			case 1:
			case 12:
				if (this.mapCells[this.mapCursorRow][this.mapCursorCol] > 0) {
					byte cityId = this.mapCells[this.mapCursorRow][this.mapCursorCol];

					if ((this.gameData.currentCity != cityId)
							&& (this.gameData.cityLords[this.gameData.currentCity] == this.gameData.cityLords[cityId])
							&& (this.gameData.isAdjacent(this.gameData.currentCity, cityId))) {
						this.gameData.finishCityPick(cityId, 0);
					}
					return;
				}
				break;
			case 3:
				if (this.mapCells[this.mapCursorRow][this.mapCursorCol] > 0) {
					byte cityId = this.mapCells[this.mapCursorRow][this.mapCursorCol];

					if ((this.gameData.cityLords[this.gameData.currentCity] != this.gameData.cityLords[cityId])
							&& (this.gameData.isAdjacent(this.gameData.currentCity, cityId))
							&& (!this.gameData.isAllied(this.gameData.cityFactions[cityId]))) {
						this.gameData.finishCityPick(cityId, 0);
					}
					return;
				}
				break;
			case 4:
				if (this.mapCells[this.mapCursorRow][this.mapCursorCol] > 0) {
					byte cityId = this.mapCells[this.mapCursorRow][this.mapCursorCol];
					this.gameData.finishCityPick(cityId, 0);
					return;
				}
				break;
			case 22:
				if (this.mapCells[this.mapCursorRow][this.mapCursorCol] > 0) {
					byte cityId = this.mapCells[this.mapCursorRow][this.mapCursorCol];
					// Command 22 only moves the current city to one the player owns, and then sets
					// nextState back to 1.
					if (this.gameData.cityLords[cityId] == this.gameData.factionLords[this.gameData.playerFaction]) {
						this.gameData.currentCity = cityId;
						this.gameData.nextState = 1;
						return;
					}
				}
				break;
			case 111:
				if (this.mapCells[this.mapCursorRow][this.mapCursorCol] > 0) {
					byte cityId = this.mapCells[this.mapCursorRow][this.mapCursorCol];
					if (this.gameData.cityLords[cityId] == 0) {
						this.gameData
								.claimCity(this.mapCells[this.mapCursorRow][this.mapCursorCol]);
						this.gameData.currentCommand = 0;
						this.gameData.chooseRuler((byte) 8);
						return;
					} else {
						this.hasMessage = true;
						this.message = "请选择空城!";
					}

				}
				break;
			}
		}
		updateCityStatus();
	}

	public final void handlePreGameKey() {
		if (this.hasMessage) {
			this.hasMessage = false;
			return;
		}
		if (this.actionState == 4) {
			handleMapKey();
			return;
		}
		if (this.actionState == 25) {
			moveScroll();
			return;
		}
		if (this.actionState == 7) {
			handleCustomListKey();
			return;
		}
		if (this.actionState == 26) {
			handleLoginKey();
			return;
		}
		if (this.actionState == 27) {
			handleCreateHeroKey();
			return;
		}

		switch (this.keyCode) {
		case 1:
			if (this.confirmMode)
				break;
			// The create/load toggle (createMenuChoice) holds just 0 or 1.
			if ((this.subState == 0) && (this.creating)) {
				if (this.createMenuChoice > 0)
					this.createMenuChoice -= 1;
			} else if (this.subState == 1) {
				if ((!this.inPickMode) || (this.confirmMode)
						|| (this.selectedIndex <= 0))
					break;
				this.selectedIndex = (byte) (this.selectedIndex - 1);
			} else if (this.subState == 2) {
				this.selectedIndex -= 1;
				if (this.selectedIndex < 1) {
					this.selectedIndex = 8;
				}

				this.images[3] = null;
				this.images[3] = createAvatar(this.gameData.generalFaces[this.gameData.factionLords[this.selectedIndex]]);
			}
			break;
		case 2:
			if (this.confirmMode)
				break;
			if ((this.subState == 0) && (this.creating)) {
				if (this.createMenuChoice < 1)
					this.createMenuChoice += 1;
			} else if (this.subState == 1) {
				if ((!this.inPickMode) || (this.confirmMode)
						|| (this.selectedIndex >= 2))
					break;
				this.selectedIndex = (byte) (this.selectedIndex + 1);
			} else if (this.subState == 2) {
				this.selectedIndex += 1;
				if (this.selectedIndex > 8) {
					this.selectedIndex = 1;
				}

				this.images[3] = null;
				this.images[3] = createAvatar(this.gameData.generalFaces[this.gameData.factionLords[this.selectedIndex]]);
			}
			break;
		case 4:
			if (this.isConfirm) {
				this.confirmIndex = (byte) (this.confirmIndex ^ 0x1);
			} else if ((this.subState == 0) && (!this.creating)) {
				this.selectedIndex = (byte) (this.selectedIndex - 1);
				if (this.selectedIndex < 0)
					this.selectedIndex = (byte) (this.menuCount - 1);
			} else if ((this.subState == 2) || (this.confirmMode)) {
				this.choiceIndex = (byte) (this.choiceIndex ^ 0x1);
			}
			break;
		case 8:
			if (this.isConfirm) {
				this.confirmIndex = (byte) (this.confirmIndex ^ 0x1);
			} else if ((this.subState == 0) && (!this.creating)) {
				this.selectedIndex = (byte) (this.selectedIndex + 1);
				if (this.selectedIndex > this.menuCount - 1)
					this.selectedIndex = 0;
			} else if ((this.subState == 2) || (this.confirmMode)) {
				this.choiceIndex = (byte) (this.choiceIndex ^ 0x1);
			}
			break;
		case 32:
			if (this.creating) {
				this.creating = false;
				this.createMenuChoice = 0;
			} else if (this.subState == 1) {
				if (this.confirmMode) {
					this.confirmMode = false;
					this.choiceIndex = 0;
				} else if (this.inPickMode) {
					if (this.isConfirm) {
						this.isConfirm = false;
						return;
					}
					// Leaving the save list sends 5 to closeSaveMenu, the same value the 'no'
					// answer uses below.
					this.selectedIndex = 0;
					this.subState = 0;
					this.gameData.closeSaveMenu((byte) 5);
				}
			}
			break;
		case 16:
			switch (this.subState) {
			case 0:
				if (this.creating) {
					if (this.createMenuChoice == 0) {
						// A return of 0 from findFreeGeneralSlot is treated as having no free
						// custom slot.
						if (findFreeGeneralSlot() == 0) {
							this.hasMessage = true;
							this.message = "自建武将数量已满!";
						} else {
							setScreen((byte) 27);
						}
					} else if (this.gameData.hasCustomGeneral()) {
						this.gameData.currentCommand = 113;
						setScreen((byte) 7);
					} else {
						this.hasMessage = true;
						this.message = "尚无自建武将!";
					}
					this.creating = false;
					this.createMenuChoice = 0;
					return;
				}

				switch (this.selectedIndex) {
				case 0:
					this.subState = 2;
					// The ruler list starts at 1, so factionLords[1] is the first entry shown.
					this.selectedIndex = 1;
					this.statusText = "请选择扮演君主";
					this.images[2] = loadImage(110);
					this.images[3] = createAvatar(this.gameData.generalFaces[this.gameData.factionLords[this.selectedIndex]]);
					break;
				case 1:
					this.subState = 1;
					this.inPickMode = true;
					this.gameData.readSaveList();
					break;
				case 3:
					setScreen((byte) 25);
					break;
				case 2:
					this.creating = true;
					if (this.buttonImage == null) {
						this.buttonImage = loadImage(20);
					}
					if (this.cursorImage == null) {
						this.cursorImage = loadImage(109);
					}
					break;
				case 4:
					this.sango.quitGame();
				}
				break;
			case 1:
				if (this.inPickMode) {
					if (this.isConfirm) {
						if (this.confirmIndex == 0) {
							setScreen((byte) 26);
						}

						this.isConfirm = false;
						return;
					}
					if (this.confirmMode) {
						if (this.choiceIndex == 0) {
							if (this.selectedIndex >= 1) {
								// Slots 1 and 2 hand their archive straight to the load handler.
								this.gameData.loadData = this.archives[this.selectedIndex];
								this.gameData.closeSaveMenu(this.selectedIndex);
							} else if (this.selectedIndex == 0) {
								if (!this.loggedIn) {
									setScreen((byte) 26);
								} else if (this.archives[0] != null) {
									this.gameData.loadData = this.archives[this.selectedIndex];
									this.gameData.closeSaveMenu(this.selectedIndex);
								} else if (fetchArchive()) {
									this.gameData.closeSaveMenu(this.selectedIndex);
								} else {
									return;
								}
							}
						} else {
							this.subState = 0;
							this.gameData.closeSaveMenu((byte) 5);
						}
					} else if ((this.selectedIndex < 1) && (!this.loggedIn)) {
						this.isConfirm = true;
						this.confirmIndex = 0;
					} else if (this.archiveNames[this.selectedIndex]
							.compareTo("尚无存档") != 0) {
						this.confirmMode = true;
					}
				}
				break;
			case 2:
				if (this.choiceIndex == 0) {
					if (this.selectedIndex == 8) {
						log(new StringBuffer().append("result:")
								.append(this.gameData.hasCustomGeneral()).toString());
						if (this.gameData.hasCustomGeneral()) {
							this.gameData.currentCommand = 112;
							setScreen((byte) 7);
						} else {
							this.hasMessage = true;
							this.message = "武将尚未创建!";
						}
					} else {
						this.gameData
								.chooseRuler(this.gameData.rulerChoices[this.selectedIndex]);
					}
				} else {
					this.selectedIndex = 0;
					this.choiceIndex = 0;
					this.subState = 0;
				}
			}
		}
	}

	private final synchronized Image loadImage(int resId) {
		log(new StringBuffer().append("*****createImage:").append(resId)
				.toString());
		Image image = null;
		int i = 0;
		byte[] data = null;
		String path = new StringBuffer().append("/res/lib").append(resId)
				.append(".jg").toString();

		try {
			InputStream resourceAsStream = getClass().getResourceAsStream(path);
			data = new byte[i = resourceAsStream.available()];
			i = resourceAsStream.read(data);
			resourceAsStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(new StringBuffer()
					.append("Load resource error - ").append(path).toString());
		}
		// Restore the PNG signature and IHDR chunk header missing from the stored file
		data[0] = -119;
		data[1] = 80;
		data[2] = 78;
		data[3] = 71;
		data[4] = 13;
		data[5] = 10;
		data[6] = 26;
		data[7] = 10;
		data[8] = 0;
		data[9] = 0;
		data[10] = 0;
		data[11] = 13;
		data[12] = 73;
		data[13] = 72;
		data[14] = 68;
		data[15] = 82;
		try {
			image = Image.createImage(data, 0, i);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Create Image Error!")
					.append(path).toString());
		}

		return image;
	}

	private final Image createAvatar(short avatarId) {
		log(new StringBuffer().append("*****createAvatar:").append(avatarId)
				.toString());
		if (avatarId > 228) {
			avatarId = this.gameData.customAvatarIds[avatarId - 229];
		}

		return createAvatarImage(avatarId);
	}

	private final Image createAvatarImage(short avatarId) {
		log(new StringBuffer().append("*****createAvatar2:").append(avatarId)
				.toString());
		Image image = null;
		String path = new StringBuffer().append("/res/avatar/").append(avatarId).append(".png").toString();

		try {
			image = Image.createImage(path);
		} catch (Exception e) {
			log(new StringBuffer().append("Load avatar2 error - ")
					.append(avatarId).toString());
		}

		return image;
	}

	public final void log(String msg) {
		if (this.debugEnabled)
			System.out.println(msg);
	}

	private final void drawLeaderPanel(Graphics graphics) {
		graphics.drawImage(this.backgroundImage, 0, 0, 0);
		graphics.drawImage(this.images[2], 73, 24, 20);
		graphics.setColor(12359020);
		graphics.fillRect(11, 18 * this.selectedIndex + 8, 62, this.fontHeight);
		for (byte i = 1; i < 9; i = (byte) (i + 1)) {
			// Row 8 is the custom-ruler row. It shows fixed text instead of data from factionLords.
			if (i == 8) {
				graphics.setColor(0);
				graphics.drawString("自建", 14, 8 + 18 * i, 20);
				graphics.drawString("0", 58, 9 + 18 * i, 20);
				drawFlag(graphics, i, 47, 12 + 18 * i);
			} else {
				graphics.setColor(0);
				graphics.drawString(this.gameData.generalNames[this.gameData.factionLords[i]], 14,
						8 + 18 * i, 20);
				graphics.drawString(String.valueOf(this.gameData.rulerRatings[i]), 58,
						9 + 18 * i, 20);
				drawFlag(graphics, i, 47, 12 + 18 * i);
			}
		}
		graphics.drawImage(this.images[3], 80, 31, 20);

		graphics.setColor(16777215);
		if (this.selectedIndex < 8) {
			graphics.setColor(16777215);
			short leaderId = this.gameData.generalFaces[this.gameData.factionLords[this.selectedIndex]];
			graphics.drawString(this.gameData.generalNames[leaderId], 125, 38, 20);

			graphics.setColor(16275794);
			this.infoText = new StringBuffer().append("LV. ")
					.append(this.gameData.generalLevels[leaderId]).toString();
			graphics.drawString(this.infoText, 130, 60, 20);
			graphics.drawString(String.valueOf(this.gameData.generalStrength[leaderId]), 98, 85,
					20);
			graphics.drawString(String.valueOf(this.gameData.generalIntellect[leaderId]), 141, 85,
					20);
			graphics.drawString(String.valueOf(this.gameData.generalLeadership[leaderId]), 98,
					102, 20);
			graphics.drawString(String.valueOf(this.gameData.generalPolitics[leaderId]), 141,
					102, 20);
			graphics.drawString(String.valueOf(this.gameData.generalHealth[leaderId]), 98, 121,
					20);
			graphics.drawString(String.valueOf(this.gameData.generalSoldiers[leaderId] / 100),
					141, 121, 20);
			graphics.drawString(this.gameData.itemNames[this.gameData.generalWeapon[leaderId]], 98,
					140, 20);
			graphics.drawString(this.gameData.itemNames[this.gameData.generalExtraItem[leaderId]], 138,
					140, 20);
		} else {
			graphics.setColor(16777215);
			graphics.drawString("自建", 125, 38, 20);
		}

		graphics.drawImage(this.cursorImage, 70 + this.choiceIndex * 47, 178, 0);
		if (this.tabImage == null) {
			this.tabImage = loadImage(14);
		}
		graphics.drawRegion(this.tabImage, 0, 0, 29, 17, 0, 78, 172, 20);
		graphics.drawRegion(this.tabImage, 29, 0, 29, 17, 0, 125, 172, 20);
		drawTitle(graphics, "君主选择");
		drawStatusLine(graphics);
	}

	private final void drawFlag(Graphics graphics, byte colorIndex, int x, int y) {
		graphics.setColor(16579836);
		graphics.fillRect(x + 2, y, 4, 2);
		graphics.fillRect(x, y + 2, 8, 5);
		graphics.setColor(this.colors[colorIndex]);
		graphics.fillRect(x + 3, y + 1, 1, 2);
		graphics.fillRect(x + 1, y + 3, 6, 3);
		graphics.setColor(16777215);
	}

	private final void drawSubCommandBar(Graphics graphics) {
		graphics.drawRegion(this.images[3], 0, 0, 148, 21, 0, this.screenWidth >> 1, this.screenHeight - 19, 33);
		graphics.drawRegion(this.images[3], 0, (this.cursorX + 1) * 21, 148, 21, 0, this.screenWidth >> 1, this.screenHeight - 19, 33); 
		graphics.setColor(16776960);
		graphics.drawRect(21 + 36 * this.column, this.screenHeight - 37, 26, 14);
	}

   private final void drawCityStats(Graphics graphics) {
      graphics.setColor(16275794);
      this.drawDate(graphics);
      graphics.drawString(String.valueOf(this.gameData.commandTokens), 133, 45, 17);
      graphics.setColor(16777215);
      graphics.drawString(this.gameData.cityNames[this.gameData.currentCity], 75, 45, 17);
      graphics.drawString(this.gameData.generalNames[this.gameData.factionLords[this.gameData.activeFaction]], 74, 66, 17);
      graphics.drawString(this.gameData.generalNames[this.gameData.cityGovernors[this.gameData.currentCity]], 74, 81, 17);
      graphics.drawString(String.valueOf(this.gameData.cityScale[this.gameData.currentCity]), 74, 99, 17);
      int population = this.gameData.cityPopulation[this.gameData.currentCity] / 1000;
      int food = this.gameData.cityFood[this.gameData.currentCity] / 100;
      graphics.drawString(String.valueOf(population), 61, 116, 17);
      graphics.drawString(String.valueOf(this.gameData.cityGold[this.gameData.currentCity]), 96, 116, 17);
      graphics.drawString(String.valueOf(food), 133, 116, 17);
      graphics.drawString(String.valueOf(this.gameData.cityAgriculture[this.gameData.currentCity]), 61, 131, 17);
      graphics.drawString(String.valueOf(this.gameData.cityCommerce[this.gameData.currentCity]), 96, 131, 17);
      graphics.drawString(String.valueOf(this.gameData.cityDefense[this.gameData.currentCity]), 133, 131, 17);
      graphics.drawString(String.valueOf(this.gameData.cityLoyalty[this.gameData.currentCity]), 66, 146, 17);
      graphics.drawString(String.valueOf(this.gameData.cityStability[this.gameData.currentCity]), 123, 146, 17);
   }

   private final void drawMap(Graphics graphics) {
      if (this.gameData.activeFaction != this.gameData.playerFaction) {
         this.statusText = (new StringBuffer(String.valueOf(this.gameData.generalNames[this.gameData.factionLords[this.gameData.activeFaction]]))).append(" 战略中.....").toString();
      }

      graphics.drawImage(this.images[0], 0, 0, 20);
      if (this.gameData.currentCommand == 4) {
         this.drawTitle(graphics, GameText.titles[3][3]);
      } else if (this.gameData.currentCommand == 111 || this.gameData.currentCommand == 112) {
         this.drawTitle(graphics, "选城建都");
      } else {
         this.drawDate(graphics);
      }

      for(byte row = 0; row < 32; ++row) {
         for(byte col = 0; col < 29; ++col) {
            if (this.mapCells[row][col] > 0) {
               if (this.gameData.cityLords[this.mapCells[row][col]] > 0) {
                  for(byte faction = 1; faction < 9; ++faction) {
                     if (this.gameData.cityLords[this.mapCells[row][col]] == this.gameData.factionLords[faction]) {
                        this.drawFlag(graphics, this.gameData.factionFlags[faction], col * 6, row * 6);
                     }
                  }
               } else {
                  this.drawFlag(graphics, (byte)0, col * 6, row * 6);
               }
            }
         }
      }

      this.drawStatusLine(graphics);
      if (this.gameData.activeFaction == this.gameData.playerFaction || this.gameData.currentCommand == 112) {
         graphics.drawImage(this.images[1], this.mapCursorCol * 6 + 3, this.mapCursorRow * 6 + 3, 20);
      }

   }

   private final void updateCityStatus() {
      this.log((new StringBuffer("cmd:")).append(this.gameData.currentCommand).toString());
      String text;
      if (this.mapCells[this.mapCursorRow][this.mapCursorCol] > 0) {
         text = (new StringBuffer("城池: ")).append(this.gameData.cityNames[this.mapCells[this.mapCursorRow][this.mapCursorCol]]).toString();
         if (this.gameData.cityLords[this.mapCells[this.mapCursorRow][this.mapCursorCol]] > 0) {
            text = (new StringBuffer(String.valueOf(text))).append(" 君主:").append(this.gameData.generalNames[this.gameData.cityLords[this.mapCells[this.mapCursorRow][this.mapCursorCol]]]).toString();
         }

         if (this.gameData.isAllied(this.gameData.cityFactions[this.mapCells[this.mapCursorRow][this.mapCursorCol]])) {
            text = (new StringBuffer(String.valueOf(text))).append("(盟)").toString();
         }
      } else if (this.gameData.currentCommand != 1 && this.gameData.currentCommand != 20 && this.gameData.currentCommand != 12 && this.gameData.currentCommand != 21) {
         if (this.gameData.currentCommand == 22) {
            text = GameText.targetCityPrompt;
         } else if (this.gameData.currentCommand == 3) {
            text = "欲攻打何城?";
         } else if (this.gameData.currentCommand == 4) {
            text = "请选择侦查的城池";
         } else if (this.gameData.currentCommand == 111) {
            text = GameText.capitalCityPrompt;
         } else {
            text = "对何州郡下令";
         }
      } else {
         text = "请选择目的城池";
      }

      this.statusText = text;
   }

   private final void drawDate(Graphics graphics) {
      this.drawTitle(graphics, (new StringBuffer(String.valueOf(String.valueOf(this.gameData.year)))).append("年").append(String.valueOf(this.gameData.month % 13)).append("月").toString());
   }

   private final void drawDialog(Graphics graphics, String text) {
      if (this.buttonImage == null) {
         this.buttonImage = this.loadImage(20);
      }

      graphics.drawImage(this.buttonImage, 88, 50, 17);
      graphics.setColor(16777215);
      this.drawWrappedText(graphics, text, 20, 65, 130, 95);
   }

   private final void drawDialogWithChoices(Graphics graphics, String text, byte style) {
      if (this.buttonImage == null) {
         this.buttonImage = this.loadImage(20);
      }

      if (this.tabImage == null) {
         this.tabImage = this.loadImage(14);
      }

      if (this.cursorImage == null) {
         this.cursorImage = this.loadImage(109);
      }

      graphics.drawImage(this.buttonImage, 88, 50, 17);
      graphics.setColor(16777215);
      this.drawWrappedText(graphics, text, 20, 65, 130, 95);
      graphics.drawImage(this.cursorImage, 35 + 50 * this.confirmIndex, 105, 0);
      graphics.drawRegion(this.tabImage, 0, 0, 29, 17, 0, 46, 100, 20);
      graphics.drawRegion(this.tabImage, 29, 0, 29, 17, 0, 96, 100, 20);
   }

   private final void drawTitle(Graphics graphics, String text) {
      graphics.setColor(16275794);
      graphics.drawString(text, this.screenWidth >> 1, 1, 17);
   }

   public final void moveCursorToCurrent() {
      if (this.gameData.currentCommand != 4 || this.mapCursorCol == 0) {
         for(byte row = 0; row < 32; ++row) {
            for(byte col = 0; col < 29; ++col) {
               if (this.mapCells[row][col] == this.gameData.currentCity) {
                  this.mapCursorCol = col;
                  this.mapCursorRow = row;
                  break;
               }
            }
         }

      }
   }

   private final void toggleListItem() {
      // Entry index across pages of eight entries
      int index = this.selectedIndex + this.pageIndex * 8;
      if (!this.confirmMode && index < this.itemCount) {
         if (!this.gameData.selectedFlags[this.itemIds[index]]) {
            this.gameData.selectedFlags[this.itemIds[index]] = true;
            ++this.selectedCount;
         } else {
            this.gameData.selectedFlags[this.itemIds[index]] = false;
            --this.selectedCount;
         }
      } else if (this.confirmMode) {
         this.gameData.finishMultiSelection(this.choiceIndex);
      } else if (index == this.itemCount && this.selectedCount > 0) {
         this.confirmMode = true;
      }

   }

   /**
    * chosenItemId holds the id of the single chosen entry, with 0 meaning none. Choosing a new entry
    * clears the old flag first, and choosing the same entry again deselects it.
    */
   private final void toggleSingleItem() {
      int index = this.selectedIndex + this.pageIndex * 8;
      if (!this.confirmMode && index < this.itemCount) {
         if (this.chosenItemId > 0) {
            this.gameData.selectedFlags[this.chosenItemId] = false;
            if (this.itemIds[index] != this.chosenItemId) {
               this.gameData.selectedFlags[this.itemIds[index]] = true;
               this.chosenItemId = this.itemIds[index];
            } else {
               this.chosenItemId = 0;
            }
         } else {
            this.chosenItemId = this.itemIds[index];
            this.gameData.selectedFlags[this.chosenItemId] = true;
         }
      } else if (this.confirmMode) {
         this.gameData.finishSingleSelection(this.choiceIndex);
      } else if (index == this.itemCount && this.chosenItemId > 0) {
         if (!this.gameData.confirmRequired) {
            this.gameData.finishSingleSelection(this.choiceIndex);
         } else {
            this.confirmMode = true;
         }
      }

   }

   public final void showAbandonCityPrompt() {
      this.armyMode = true;
   }

   public final void pause(int millis) {
      try {
         Thread.sleep((long)millis);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }

   public final void drawStatusLine(Graphics graphics) {
      graphics.setColor(0);
      graphics.drawString(this.statusText, this.screenWidth >> 1, this.screenHeight - 2, 33);
   }

   public final void updateBattleStatus() {
      if (this.tacticMode) {
         this.statusText = "选择计策实施地点";
         return;
      }

      if (this.scoutMode) {
         this.statusText = "请选择要侦察的武将";
         return;
      }

      if (this.attackMode) {
         this.statusText = "选择欲攻击敌将";
         return;
      }

      if (this.gameData.unitSide(this.gameData.terrain[this.offsetY + this.baseY][this.offsetX + this.baseX]) == 1) {
         for(byte unit = 0; unit < this.gameData.unitCount; ++unit) {
            if (this.gameData.unitX[unit] == (byte)(this.offsetX + this.baseX) && this.gameData.unitY[unit] == (byte)(this.offsetY + this.baseY) && (this.gameData.unitStates[unit] == 0 || this.gameData.unitStates[unit] > 3)) {
               this.statusText = (new StringBuffer("武将: ")).append(this.gameData.generalNames[this.gameData.unitGenerals[unit]]).toString();
               return;
            }
         }

         return;
      }

      if (this.gameData.unitSide(this.gameData.terrain[this.offsetY + this.baseY][this.offsetX + this.baseX]) == 2) {
         this.statusText = "敌将!";
         return;
      }

      this.statusText = "选择武将下命令";
   }

   /**
    * charsPerLine is the number of characters per line and visibleLines the number of lines that
    * fit. lineCount counts the lines the text needs. With width 130, charWidth 12, height 95, fontHeight 16 and
    * 23 characters, that gives 10 characters per line, 5 visible lines and 3 lines in total.
    */
   private final void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
      this.charsPerLine = width / this.charWidth;
      this.visibleLines = height / this.fontHeight;
      this.lineCount = (text.length() - 1) / this.charsPerLine + 1;
      int endLine;
      // Drawing starts at line scrollLine and shows at most visibleLines lines, capped at the last line of
      // the text.
      if ((endLine = this.scrollLine + this.visibleLines) > this.lineCount) {
         endLine = this.lineCount;
      }

      int end;
      for(int line = this.scrollLine; line < endLine; ++line) {
         int start;
         if ((end = (start = line * this.charsPerLine) + this.charsPerLine) > text.length()) {
            end = text.length();
         }

         graphics.drawString(text.substring(start, end), this.screenWidth >> 1, y + this.fontHeight * ((line - this.scrollLine) % this.visibleLines), 17);
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      if (this.lineCount > this.visibleLines) {
         if (this.cursorImage == null) {
            this.cursorImage = this.loadImage(109);
         }

         if (this.scrollLine > 0) {
            graphics.drawRegion(this.cursorImage, 0, 0, 6, 8, 6, this.screenWidth >> 1, 20, 17);
         }

         if (endLine < this.lineCount) {
            graphics.drawRegion(this.cursorImage, 0, 0, 6, 8, 5, this.screenWidth >> 1, this.screenHeight - 20, 33);
         }
      }

   }

   public final void playMusic(int track) {
      String path = this.musicPath((byte)track);

      try {
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
         this.player.realize();
         this.setVolume(this.volumeLevel);
         this.player.setLoopCount(10);
         this.player.start();
         System.gc();
      } catch (Exception e) {
         this.log((new StringBuffer("music error:")).append(e.toString()).toString());
      }
   }

   /**
    * This also records the track in currentTrack, so calling it changes state even without playing.
    * Track 3 maps to /res/music/3.mid.
    */
   public final String musicPath(byte track) {
      this.currentTrack = track;
      return (new StringBuffer("/res/music/")).append(track).append(".mid").toString();
   }

   public final void stopMusic() {
      try {
         this.player.stop();
         this.player.close();
         this.player = null;
         this.currentTrack = 0;
      } catch (MediaException e) {
         this.log((new StringBuffer("close Music error:")).append(e.toString()).toString());
      }
   }

   public final void setVolume(byte level) {
      if (this.player != null && this.player.getState() > 0) {
         this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
         this.volumeControl.setLevel(10 + level * 20);
      }
   }

   private final void drawAbout(Graphics graphics) {
      if (this.backgroundImage == null) {
         this.backgroundImage = this.loadImage(302);
      }

      graphics.drawImage(this.backgroundImage, 0, 0, 0);
      this.drawStatusLine(graphics);
      this.drawTitle(graphics, "关于游戏");
      graphics.setColor(0);
      this.drawWrappedText(graphics, "《霸王的大陆Mobile》采用了指令牌游戏系统，君主拥有城数越多，每月可以发布指令的令牌越多。在只有一座城的情况下每月只可以做三件事。搜索武将主要取决于君主的德行，德行值越高越容易让武将加入旗下。游戏中还首创了以人望值决定行动力的概念。外交策略共有三项，分别为同盟、离间和招揽。同盟是与其它国家签定互不侵犯条约，离间用来降低敌方武将的忠诚度，招揽即将对方武将拉至麾下。游戏最大的亮点还是在于其战争系统，阵型的设定和重大作用让战争过程充满策略性。    游戏键盘操作设置:导航方向键或数字键盘2,8,4,6分别为'上下左右的方向选择',导航的确认键或数字键5为'确认',手机右软建或数字键7为'取消'.更多游戏信息,请访问官方网站http://www.mobilegames.example", 15, 35, this.screenWidth - 30, this.screenHeight - 60);
   }

   public static final void logException(Exception e) {
      e.toString();
   }

   private final void raiseStat(byte stat) {
      if (this.generalStats[this.heroSelection][stat - 2] < 99 && this.generalStats[this.heroSelection][4] > 0) {
         ++this.generalStats[this.heroSelection][stat - 2];
         --this.generalStats[this.heroSelection][4];
      }

   }

   /**
    * A stat can only be lowered down to its value in baseStats, and each lowering returns one
    * point to the pool at index 4.
    */
   private final void lowerStat(byte stat) {
      if (this.generalStats[this.heroSelection][stat - 2] > this.baseStats[this.heroSelection][stat - 2]) {
         --this.generalStats[this.heroSelection][stat - 2];
         ++this.generalStats[this.heroSelection][4];
      }

   }

   private final byte[] generateRandomStats() {
      Random random = new Random();
      byte[] stats = new byte[4];

      for(byte n = 0; n < 4; ++n) {
         stats[n] = (byte)(Math.abs(random.nextInt()) % 1000 / 10 + 1);
         if (stats[n] > 99) {
            stats[n] = 99;
         }
      }

      return stats;
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.okCommand) {
         if (displayable == this.userNameForm) {
            this.userName = this.userNameField.getString();
         } else if (displayable == this.passwordForm) {
            this.password = this.passwordField.getString();
         } else if (displayable == this.generalNameForm) {
            this.newGeneralName = this.generalNameField.getString().trim();

            for(short general = 1; general < this.findFreeGeneralSlot(); ++general) {
               if (this.newGeneralName.compareTo(this.gameData.generalNames[general]) == 0) {
                  this.hasMessage = true;
                  this.message = "武将名重复!";
                  this.newGeneralName = "";
                  break;
               }
            }
         }
      }

      Display.getDisplay(this.sango).setCurrent(this);
   }

   private final short findFreeGeneralSlot() {
      for(short slot = 229; slot < 232; ++slot) {
         if (this.gameData.generalStatus[slot] == 0) {
            return slot;
         }
      }

      return 0;
   }

   private final void handleCustomListKey() {
      byte lastIndex;
      switch(this.keyCode) {
      case 1:
         if (this.confirmMode) {
            return;
         }

         if (this.selectedIndex > 0) {
            --this.selectedIndex;
         }

         return;
      case 2:
         if (this.pageCount == 1) {
            lastIndex = this.itemCount;
         } else if (this.pageIndex < this.pageCount - 1) {
            lastIndex = 7;
         } else {
            lastIndex = (byte)(this.itemCount % 8);
         }

         if (this.confirmMode) {
            return;
         }

         if (this.selectedIndex < lastIndex) {
            ++this.selectedIndex;
         }

         return;
      case 4:
         if (this.confirmMode) {
            this.choiceIndex = (byte)(this.choiceIndex ^ 1);
            return;
         }

         if (this.pageIndex > 0) {
            --this.pageIndex;
            this.selectedIndex = 0;
         }

         return;
      case 8:
         if (this.confirmMode) {
            this.choiceIndex = (byte)(this.choiceIndex ^ 1);
            return;
         }

         if (this.pageIndex < this.pageCount - 1) {
            ++this.pageIndex;
            this.selectedIndex = 0;
         }

         return;
      case 16:
         if (!this.gameData.singleSelect) {
            this.toggleCustomListItem();
         } else {
            this.toggleCustomRulerItem();
         }

         return;
      case 32:
         this.subState = 0;
         this.setScreen((byte)1);
      default:
      }
   }

   private final void toggleCustomListItem() {
      int index = this.selectedIndex + this.pageIndex * 8;
      if (!this.confirmMode && index < this.itemCount) {
         if (!this.gameData.selectedFlags[this.itemIds[index]]) {
            this.gameData.selectedFlags[this.itemIds[index]] = true;
            ++this.selectedCount;
         } else {
            this.gameData.selectedFlags[this.itemIds[index]] = false;
            --this.selectedCount;
         }
      } else {
         if (this.confirmMode) {
            if (this.choiceIndex != 0) {
               this.subState = 0;
               this.setScreen((byte)1);
               return;
            }

            if (this.gameData.currentCommand == 112) {
               this.gameData.applyGeneralChoice();
               this.gameData.currentCommand = 111;
               this.setScreen((byte)7);
               return;
            }

            if (this.gameData.currentCommand == 113) {
               this.gameData.deleteSelectedGenerals();
               this.gameData.compactGenerals();
               this.subState = 0;
               this.hasMessage = true;
               this.message = "删除成功!";
               this.setScreen((byte)1);
               return;
            }
         } else if (index == this.itemCount && this.selectedCount > 0) {
            this.confirmMode = true;
            return;
         }

      }
   }

   private final void toggleCustomRulerItem() {
      int index = this.selectedIndex + this.pageIndex * 8;
      if (!this.confirmMode && index < this.itemCount) {
         if (this.chosenItemId > 0) {
            this.gameData.selectedFlags[this.chosenItemId] = false;
            if (this.itemIds[index] != this.chosenItemId) {
               this.gameData.selectedFlags[this.itemIds[index]] = true;
               this.chosenItemId = this.itemIds[index];
            } else {
               this.chosenItemId = 0;
            }
         } else {
            this.chosenItemId = this.itemIds[index];
            this.gameData.selectedFlags[this.chosenItemId] = true;
         }
      } else {
         if (this.confirmMode) {
            if (this.choiceIndex == 0) {
               this.gameData.applyLordChoice();
               this.mapCursorCol = 16;
               this.mapCursorRow = 16;
               this.gameData.currentCommand = 111;
               this.setScreen((byte)4);
               return;
            }

            this.subState = 0;
            this.setScreen((byte)1);
            return;
         }

         if (index != this.itemCount || this.chosenItemId <= 0) {
            return;
         }

         if (!this.gameData.confirmRequired) {
            this.gameData.finishSingleSelection(this.choiceIndex);
            return;
         }

         this.confirmMode = true;
      }

   }

    private final void handleCreateHeroKey() {
        if (hasMessage) {
            hasMessage = false;

            return;
        }

        switch (this.keyCode) {
            case 1:
                if (choosingAvatar) {
                    if (heroSelection == 0) {
                        if (heroIndex[0] > 0) {
                            heroIndex[0] = (byte) (heroIndex[0] - 1);
                        } else {
                            heroIndex[0] = (byte) 4;
                        }
                        images[1] = null;
                        images[1] = createAvatarImage(imageIds[heroIndex[0]]);
                    } else if (heroSelection == 1) {
                        if (heroIndex[1] > 5) {
                            heroIndex[1] = (byte) (heroIndex[1] - 1);
                        } else {
                            heroIndex[1] = (byte) 9;
                        }
                        images[1] = null;
                        images[1] = createAvatarImage(imageIds[heroIndex[1]]);
                    }
                    return;
                }
                if (adjustingStat) {
                    raiseStat(selectedIndex);
                    return;
                }
                if (inputStage > 0) {
                    inputStage--;
                }
                return;
            case 2:
                if (choosingAvatar) {
                    if (heroSelection == 0) {
                        if (heroIndex[0] < 4) {
                            heroIndex[0] = (byte) (heroIndex[0] + 1);
                        } else {
                            heroIndex[0] = (byte) 0;
                        }
                        images[1] = null;
                        images[1] = createAvatarImage(imageIds[heroIndex[0]]);
                    } else if (heroSelection == 1) {
                        if (heroIndex[1] < 9) {
                            heroIndex[1] = (byte) (heroIndex[1] + 1);
                        } else {
                            heroIndex[1] = (byte) 5;
                        }
                        images[1] = null;
                        images[1] = createAvatarImage(imageIds[heroIndex[1]]);
                    }
                    return;
                }
                if (adjustingStat) {
                    lowerStat(selectedIndex);
                    return;
                }
                if (inputStage < 2) {
                    inputStage++;
                }
                return;
            case 4:
                if (!adjustingStat && !choosingAvatar) {
                    if (inputStage == 0) {
                        if (heroSelection > 0) {
                            heroSelection--;

                            if (heroSelection == 0) {
                                images[1] = null;
                                images[1] = createAvatarImage(imageIds[0]);
                            } else if (heroSelection == 1) {
                                images[1] = null;
                                images[1] = createAvatarImage(imageIds[5]);
                            }
                        }
                    } else if (inputStage == 1) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        } else {
                            selectedIndex = 5;
                        }
                        if (selectedIndex < 2) {
                            adjustingStat = false;
                        }
                    } else {
                        choiceIndex ^= 1;
                    }
                }
                return;
            case 8:
                if (!adjustingStat && !choosingAvatar) {
                    if (inputStage == 0) {
                        if (heroSelection < 2) {
                            heroSelection++;

                            if (heroSelection == 0) {
                                images[1] = null;
                                images[1] = createAvatarImage(imageIds[0]);
                            } else if (heroSelection == 1) {
                                images[1] = null;
                                images[1] = createAvatarImage(imageIds[5]);
                            }
                        }
                        if (heroSelection == 2) {

                            byte[] ranNum;
                            ranNum = generateRandomStats();
                            heroIndex[2] = (byte) (ranNum[0] % 10);
                            images[1] = null;
                            images[1] = createAvatarImage(imageIds[heroIndex[2]]);
                            for (byte ii = 0; ii < 4; ii++) {
                                generalStats[2][ii] = ranNum[ii];
                            }
                        }
                    } else if (inputStage == 1) {
                        if (selectedIndex < 5) {
                            selectedIndex++;
                        } else {
                            selectedIndex = 0;
                        }
                    } else {
                        choiceIndex ^= 1;
                    }
                }
                return;
            case 16:
                if (inputStage == 1) {
                    if (choosingAvatar) {
                        choosingAvatar = false;
                        return;
                    }
                    if ((selectedIndex > 1) && (heroSelection != 2)) {
                        adjustingStat = !adjustingStat;
                        return;
                    }
                    if (selectedIndex == 0) {
                        choosingAvatar = true;
                        return;
                    }
                    if (selectedIndex == 1) {
                        if (generalNameForm == null) {
                            generalNameForm = new Form("武将名");
                            this.generalNameForm.append(generalNameField);
                            this.generalNameForm.addCommand(okCommand);
                            this.generalNameForm.addCommand(backCommand);
                            this.generalNameForm.setCommandListener(this);
                        }
                        Display.getDisplay(sango).setCurrent(generalNameForm);
                        return;
                    }
                    return;
                }
                if (inputStage == 2) {
                    if (choiceIndex == 0) {
                        if (newGeneralName.compareTo("") == 0) {
                            hasMessage = true;
                            message = "武将名不能为空!";
                            return;
                        }
                        log("pre create OK!");
                        try {
                            Random rnd = new Random();
                            short newID = findFreeGeneralSlot();
                            this.log(new StringBuffer("newID:").append(newID).toString());
                            gameData.generalFaces[newID] = newID;
                            gameData.generalNames[newID] = newGeneralName;
                            gameData.generalLevels[newID] = 1;
                            gameData.generalTroopTypes[newID] = (byte) ((Math.abs(rnd.nextInt()) % 3) + 1);
                            gameData.generalSoldiers[newID] = 500;

                            gameData.generalHealth[newID] = generalStats[heroSelection][2];
                            gameData.generalMaxHealth[newID] = generalStats[heroSelection][2];

                            gameData.generalStrength[newID] = generalStats[heroSelection][0];

                            gameData.generalIntellect[newID] = generalStats[heroSelection][1];
                            gameData.generalLeadership[newID] = generalStats[heroSelection][3];
                            gameData.generalLoyalty[newID] = 99;

                            gameData.generalExperience[newID] = 0;

                            gameData.generalStatus[newID] = 0;

                            gameData.generalAge[newID] = 24;

                            gameData.generalCaptured[newID] = false;
                            // custom generals start at id 229
                            gameData.customAvatarIds[newID - 229] = imageIds[heroIndex[heroSelection]];

                        } catch (Exception e) {
                            e.printStackTrace();
                            hasMessage = true;
                            message = "创建失败!";
                            setScreen((byte) 1);
                            selectedIndex = 2;
                            return;
                        }
                        gameData.saveGenerals();

                        hasMessage = true;
                        message = "创建成功!";

                        setScreen((byte) 1);
                        selectedIndex = 2;
                        log("create OK!");
                        return;
                    }

                    setScreen((byte) 1);
                    selectedIndex = 2;
                    return;
                }
                return;
            case 32:
                setScreen((byte) 1);
                selectedIndex = 2;
                return;
            default:
                return;
        }
    }

    private final void paintCreateHero(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
        g.drawImage(images[0], screenWidth >> 1, 25, Graphics.TOP | Graphics.HCENTER);
        drawTitle(g, "自建武将");
        statusText = "设置自建武将参数";
        drawStatusLine(g);

        if (inputStage == 0 ) {
            g.setColor(0xFFFF33);
        } else {
            g.setColor(0xFFFFFF);
        }
        if (heroSelection < 2) {
            g.drawRect(31 + heroSelection * 45, 50, 28, 16);
        } else {
            g.drawRect(116, 50, 28, 16);
        }

        g.drawImage(images[1], 28, 84, 0);

        g.setColor(0xFFFF33);
        g.drawString(String.valueOf(generalStats[heroSelection][4]), 102, 152, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xF85952);
        for (byte i = 0; i < 4; i++) {
            g.drawString(String.valueOf(generalStats[heroSelection][i]), fieldRects[(i + 2) * 4] + 12, fieldRects[(i + 2) * 4 + 1] + 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString(newGeneralName, 124, 85, Graphics.TOP | Graphics.HCENTER);
        if (inputStage == 1 ) {
            g.setColor(0xFFFF33);
            if (choosingAvatar) {
                g.setColor(0xF85952);
            }
            g.drawRect(fieldRects[selectedIndex * 4], fieldRects[selectedIndex * 4 + 1], fieldRects[selectedIndex * 4 + 2], fieldRects[selectedIndex * 4 + 3]);
            if (adjustingStat) {
                g.setColor(0xF85952);
                g.drawRect(88, 151, 28, 13);
            }
        }
        if (inputStage == 2) {
            drawButtonBar(g, choiceIndex);
        }
    }

    private final void paintLogin(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
        drawTitle(g, "用户登陆");
        drawStatusLine(g);
        g.drawString("用户:", 20, 50, 0);
        g.drawString(userName, 65, 50, 0);
        g.drawString("口令:", 20, 80, 0);
        if (password.compareTo("") != 0) {
            g.drawString("******", 65, 80, 0);
        }
        g.drawString("记住登陆信息", screenWidth >> 1, 110, Graphics.TOP | Graphics.HCENTER);
        g.drawRect(30, 112, 8, 8);
        if (hasSavedAccount) {
            g.setColor(0xFFFF00);
            g.fillRect(32, 114, 5, 5);
        }
        for (byte i = 0; i < 3; i++) {
            if (loginField == i) {
                g.setColor(0xFFFF00);
            } else {
                g.setColor(0);
            }
            if (i == 2) {
                g.drawRect(30, 112, 8, 8);
            } else {
                g.drawRect(55, 48 + i * 30, 80, 20);
            }
        }
        g.setColor(0xFFFF00);
        drawWrappedText(g, "[帐户免费注册地址]", 5, 110 + fontHeight, 176, fontHeight * 2);
        g.drawString(forumUrl, screenWidth >> 1, 110 + fontHeight * 2, Graphics.TOP | Graphics.HCENTER);
        if (loginField == 3) {
            drawButtonBar(g, choiceIndex);
        }
        if (inputError == 1) {
            drawDialog(g, "请输入用户名!");
        } else if (inputError == 2) {
            drawDialog(g, "请输入口令!");
        }
        if (choosingConnection) {
            paintNetworkChoice(g);
        }
    }

    private final void handleLoginKey() {
        switch (keyCode) {
            case 1:
                if (choosingConnection) {
                    connectionChoice ^= 1;
                } else {
                    if (loginField > 0) {
                        loginField--;
                    }
                }
                return;
            case 2:
                if (choosingConnection) {
                    connectionChoice ^= 1;
                } else {
                    if (loginField < 3) {
                        loginField++;
                    }
                }
                return;
            case 4:
            case 8:
                choiceIndex ^= 1;
                return;
            case 16:
                if (inputError > 0) {
                    loginField = (byte) (inputError - 1);
                    inputError = 0;
                    return;
                }

                if (loginField == 0) {
                    if (userNameForm == null) {
                        userNameForm = new Form("请输入用户名!");
                        this.userNameForm.append(userNameField);
                        this.userNameForm.addCommand(okCommand);
                        this.userNameForm.addCommand(backCommand);
                        this.userNameForm.setCommandListener(this);
                    }
                    Display.getDisplay(sango).setCurrent(userNameForm);
                    return;
                } else if (loginField == 1) {
                    if (passwordForm == null) {
                        passwordForm = new Form("请输入口令!");
                        this.passwordForm.append(passwordField);
                        this.passwordForm.addCommand(okCommand);
                        this.passwordForm.addCommand(backCommand);
                        this.passwordForm.setCommandListener(this);
                    }
                    Display.getDisplay(sango).setCurrent(passwordForm);
                    return;
                } else if (loginField == 2) {
                    hasSavedAccount = !hasSavedAccount;
                    return;
                }
                if (choiceIndex == 0) {
                    if (userName.compareTo("") == 0) {
                        inputError = 1;
                    } else if (password.compareTo("") == 0) {
                        inputError = 2;
                    } else if (choosingConnection) {
                        choosingConnection = false;
                        HttpLoader.useProxy = connectionChoice;
                        doLogin();
                    } else {
                        choosingConnection = true;
                    }
                    return;
                }
                if (gameData.screenState != 22 && gameData.screenState != 23) {
                    subState = 0;
                    setScreen((byte) 1);
                    return;
                }
                gameData.closeSaveMenu(5);
                return;
            case 32:
                if (gameData.screenState != 22 && gameData.screenState != 23) {
                    subState = 0;
                    setScreen((byte) 1);
                    return;
                }
                gameData.closeSaveMenu(5);
                return;
            default:
                return;
        }
    }

    private final void doLogin() {
        String url = "http://www.gamehost.example/ri/grl.php";
        String postfields = (new StringBuffer(String.valueOf(userName))).append(",").append(password).append(",").append(platform).toString();
        HttpLoader connector = netLoader;
        String type = "POST";
        networkBusy = true;
        connector.sendText(type, url, postfields);
        while (netLoader.state != 0) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        networkBusy = false;

        if (cancelled) {
            cancelled = false;
            return;
        }
        if ((netErrorCode < 10)) {
            String result = netLoader.getResponseText();

            if (result.compareTo("0") == 0) {
                hasMessage = true;
                message = "用户名或密码错误!";
            } else if ((result.compareTo("1") == 0) || (result.compareTo("2") == 0)) {
                hasMessage = true;
                message = (new StringBuffer("非法请求!错误代码:")).append(result).toString();
            } else if (result.startsWith("3")) {
                log("result:" + result);
                loggedIn = true;
                parseArchiveInfo(result);
                log("change screen");
                setScreen((byte) 18);
                if (!hasSavedAccount) {
                    gameData.savedUserName = "";
                    gameData.savedPassword = "";
                    gameData.saveAccount();
                } else {
                    if (!userName.equals(gameData.savedUserName) || !password.equals(gameData.savedPassword)) {
                        gameData.savedUserName = userName;
                        gameData.savedPassword = password;
                        gameData.saveAccount();
                    }
                }
            } else {
                hasMessage = true;
                message = "服务器连接失败!";
            }
        } else {
            netErrorCode = 0;
        }
    }

    // Sends the packed save to the server in parts of 1024 bytes.
    private final boolean uploadArchive() {
        String url;
        String result;
        String type = "POSTBYTES";
        int f = gameData.packSaveData((byte) 0);
        archives[0] = new byte[f + 1];
        System.arraycopy(gameData.saveData, 0, archives[0], 0, f + 1);
        result = gameData.saveTitle;
        networkBusy = true;
        repaint();

        byte timesTotal = (byte) (f / 1024 + 1);
        log("time:" + timesTotal);
        int remainLength = f % 1024 + 1;
        log("remainLength:" + remainLength);
        int req = Math.abs(new Random().nextInt() % 10);
        // the user name and password go into each part's query, percent-encoded
        String encodedName = HttpLoader.encodeQuery(userName), encodedPassword = HttpLoader.encodeQuery(password);
        for (byte i = 0; i < timesTotal; i++) {
            if (i == 0) {
                url = (new StringBuffer("http://www.gamehost.example/ri/pr_part.php?req=")).append(req).
                        append("&part=0&un=").
                        append(encodedName).append("&pd=").append(encodedPassword).append("&index=").append(archiveIndex).
                        append("&ua=").append(platform).
                        append("&title=").
                        append(result).
                        toString();
                netLoader.sendBytes(type, url, archives[0], (i * 1024), 1024);
            } else if (i == timesTotal - 1) {
                url = (new StringBuffer("http://www.gamehost.example/ri/pr_part.php?req=")).append(req).
                        append("&part=2&un=").
                        append(encodedName).append("&pd=").append(encodedPassword).append("&index=").append(archiveIndex).
                        append("&ua=").append(platform).
                        append("&title=").
                        append(result).
                        toString();
                netLoader.sendBytes(type, url, archives[0], (i * 1024), remainLength);
            } else {
                url = (new StringBuffer("http://www.gamehost.example/ri/pr_part.php?req=")).append(req).
                        append("&part=1&un=").
                        append(encodedName).append("&pd=").append(encodedPassword).append("&index=").append(archiveIndex).
                        append("&ua=").append(platform).
                        append("&title=").
                        append(result).
                        toString();
                netLoader.sendBytes(type, url, archives[0], i * 1024, 1024);
            }
            while (netLoader.state != 0) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            if (cancelled) {
                cancelled = false;
                networkBusy = false;
                return false;
            }
            // a part that fails ends the upload: setNetError has shown the error
            if ((netErrorCode >= 10)) {
                netErrorCode = 0;
                return false;
            }
            String res = new String(netLoader.data);

            log("result:" + res);
            if (res.compareTo("0") == 0) {
                hasMessage = true;
                message = "用户名或密码错误!";
                networkBusy = false;
                return false;
            } else if (res.compareTo("1") == 0) {
                hasMessage = true;
                message = (new StringBuffer("非法请求!错误代码:")).append(res).toString();
                networkBusy = false;
                return false;
            } else if (res.compareTo("succ") == 0) {
                if (i == (timesTotal - 1)) {
                    archiveNames[archiveIndex] = describeArchive(result);
                    networkBusy = false;
                    return true;
                }
            }
        }
        networkBusy = false;
        return false;
    }

    private final boolean fetchArchive() {
        String url = "http://www.gamehost.example/ri/gr.php";
        String postfields;
        postfields = (new StringBuffer(String.valueOf(userName))).append(",").
                append(password).append(",").
                append(archiveIndex).append(",").
                append(platform).toString();
        HttpLoader connector = netLoader;
        String type = "POST";
        networkBusy = true;
        repaint();
        connector.sendText(type, url, postfields);
        while (netLoader.state != 0) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        networkBusy = false;

        if (cancelled) {
            cancelled = false;
            return false;
        }
        if ((netErrorCode < 10)) {
            // a reply of 1024 bytes or more is the save itself, shorter ones are error codes
            if (netLoader.data.length >= 1024) {
                gameData.loadData = netLoader.data;
                archives[0] = null;
                archives[0] = new byte[gameData.loadData.length];
                System.arraycopy(gameData.loadData, 0, archives[0], 0, gameData.loadData.length);
                return true;
            }
            String result = new String(netLoader.data);
            if (result.compareTo("0") == 0) {
                hasMessage = true;
                message = "用户名或密码错误!";
                return false;
            } else if ((result.compareTo("1") == 0) || (result.compareTo("2") == 0) || (result.compareTo("3") == 0)) {
                hasMessage = true;
                message = (new StringBuffer("非法请求!错误代码:")).append(result).toString();
                return false;
            }
        } else {
            netErrorCode = 0;
        }
        return false;
    }

    private final void parseArchiveInfo(String dataStr) {
        String rest = dataStr.substring(dataStr.indexOf(",") + 1);
        String startName;
        startName = rest.substring(0, rest.indexOf(","));
        if (startName.compareTo("0") == 0) {
            archiveNames[0] = "尚无存档";
        } else {
            archiveNames[0] = describeArchive(startName);
        }
    }

    public final String describeArchive(String dataStr) {
        short dataValues[] = new short[3];
        short i = 0;
        for (; i < 3; i++) {
            dataValues[i] = Short.parseShort(dataStr.substring(0, dataStr.indexOf("_")));
            dataStr = dataStr.substring(dataStr.indexOf("_") + 1);
        }
        if (dataValues[0] > 228) {
            return new StringBuffer("自建").append(dataValues[1]).append("年").append(dataValues[2]).append("月").toString();
        } else {
            return new StringBuffer(String.valueOf(gameData.generalNames[dataValues[0]])).append(dataValues[1]).append("年").append(dataValues[2]).append("月").toString();
        }
    }

    public final void setNetError(byte type) {
        networkBusy = false;
        hasMessage = true;
        netErrorCode = type;
        switch (type) {
            case 10:
                message = "网络打开失败!请检查网络设置";
                break;

            case 11:
                message = "数据传输失败!";
                break;

            case 12:
                message = "网络关闭失败!";
                break;
            case 13:
                message = "服务器连接失败!";
                break;
        }
    }

    private final void paintNetworkWait(Graphics g) {
        drawDialog(g, "访问网络中...");
    }

    private final void paintNetworkChoice(Graphics g) {
        g.drawImage(buttonImage, screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString("GPRS直连接", screenWidth >> 1, 65, Graphics.TOP | Graphics.HCENTER);
        g.drawString("移动梦网代理", screenWidth >> 1, 65 + fontHeight, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(cursorImage, 22, 70 + connectionChoice * fontHeight, Graphics.TOP | Graphics.LEFT);
    }
}
