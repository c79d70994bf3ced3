package unnamed;
import com.alcatelonetouchx.JavaMagicGameCanvas;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import sango.Sango;

public final class BattleCanvas extends JavaMagicGameCanvas implements CommandListener {
   private Image[] images = new Image[10];
   private Image cursorImage;
   private Image buttonImage;
   private Image tabImage;
   private Image backgroundImage;
   public byte keyCode = 0;
   public GameData gameData;
   private int screenWidth;
   private int screenHeight;
   private byte selectedIndex = 0;
   private boolean hasMessage = false;
   private boolean confirmMode = false;
   private byte choiceIndex = 0;
   private byte confirmIndex = 0;
   private byte cursorCol = 0;
   private byte cursorRow = 0;
   public int[] colors = new int[]{16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863, 15147367, 2211047, 9299745, 6513507};
   public int fontHeight = font.getHeight();
   public int charWidth = font.charWidth('\u56fd');
   public String statusText = "";
   private String message = null;
   public Player player = null;
   public VolumeControl volumeControl = null;
   public byte musicMode = 0;
   public byte menuMode = 1;
   public byte[] dataBuffer;
   private byte subState;
   private byte[][] mapCells;
   private byte selectedCount;
   private boolean armyMode;
   private short score;
   private short[] itemIds;
   private byte itemCount;
   public boolean isActive;
   private byte pageCount;
   private byte pageIndex;
   public Sango sango;
   public byte battleState;
   public byte attackerId;
   public byte baseX;
   public byte rowIndex;
   public short offsetX;
   public short offsetY;
   public boolean scoutMode;
   public boolean strategyMode;
   public boolean attackMode;
   public boolean flagU;
   public String dialogText;
   public byte cityState;
   public short posX;
   public byte arrowIndex;
   public short cursorSlot;
   public short itemId2;
   public short endX;
   public short endY;
   public byte equipSlot;
   public boolean hasItem;
   public int gridX;
   private int lastX;
   private int lastY;
   private int pageTotal;
   private int lastTick;
   public Form mainForm;
   public Form passwordForm;
   public Form helpForm;
   public Command okCommand;
   public TextField nameField;
   public TextField spyField;
   public TextField passwordField;
   private String userName;
   private String password;
   public byte[][] generalStats;
   private byte heroSelection;
   public byte[][] backupSlots;
   private String inputBuffer;

   /**
    * Every value shown belongs to the city in gameData.currentCity. The anchor 17 centres each
    * string horizontally on its x and hangs it from its y.
    */
   private final void drawGeneralStats(Graphics graphics) {
      graphics.setColor(16275794);
      this.drawDate(graphics);
      graphics.drawString(String.valueOf(this.gameData.commandTokens), 133, 45, 17);
      graphics.setColor(16777215);
      graphics.drawString(this.gameData.cityNames[this.gameData.currentCity], 75, 45, 17);
      graphics.drawString(this.gameData.generalNames[this.gameData.factionLords[this.gameData.activeFaction]], 74, 66, 17);
      graphics.drawString(this.gameData.generalNames[this.gameData.cityGovernors[this.gameData.currentCity]], 74, 81, 17);
      graphics.drawString(String.valueOf(this.gameData.cityScale[this.gameData.currentCity]), 74, 99, 17);
      // Population is shown in thousands and food in hundreds, so 25300 people shows as 25 and
      // 4560 food shows as 45.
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

   /**
    * The map is 32 rows by 29 columns of 6-pixel cells. A cell value above zero is a city index
    * into the gameData city arrays.
    */
   private final void drawMap(Graphics graphics) {
      if (this.gameData.activeFaction != this.gameData.playerFaction) {
         this.statusText = (new StringBuffer(String.valueOf(this.gameData.generalNames[this.gameData.factionLords[this.gameData.activeFaction]]))).append(" 战略中.....").toString();
      }

      graphics.drawImage(this.images[0], 0, 0, 20);
      if (this.gameData.currentCommand == 4) {
         this.drawTitle(graphics, GameText.menuTexts[3][3]);
      } else if (this.gameData.currentCommand == 111 || this.gameData.currentCommand == 112) {
         this.drawTitle(graphics, "选城建都");
      } else {
         this.drawDate(graphics);
      }

      // The row loop runs first, so a city at col 10, row 4 gets its flag drawn at pixel (60, 24).
      for(byte row = 0; row < 32; ++row) {
         for(byte col = 0; col < 29; ++col) {
            if (this.mapCells[row][col] > 0) {
               // An owned city takes the flag of every faction from 1 to 8 whose lord matches the
               // city's lord. A city without a lord gets flag 0.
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
      // The cursor is drawn only on the player's turn or during command 112. While another faction
      // acts, the status line names its lord instead.
      if (this.gameData.activeFaction == this.gameData.playerFaction || this.gameData.currentCommand == 112) {
         graphics.drawImage(this.images[1], this.cursorCol * 6 + 3, this.cursorRow * 6 + 3, 20);
      }

   }

   /**
    * A city under the cursor is described by its name, its lord when it has one, and an alliance
    * mark. An empty cell shows a prompt that depends on the current command.
    */
   private final void updateCityStatus() {
      this.log((new StringBuffer("cmd:")).append(this.gameData.currentCommand).toString());
      String text;
      if (this.mapCells[this.cursorRow][this.cursorCol] > 0) {
         text = (new StringBuffer("城池: ")).append(this.gameData.cityNames[this.mapCells[this.cursorRow][this.cursorCol]]).toString();
         if (this.gameData.cityLords[this.mapCells[this.cursorRow][this.cursorCol]] > 0) {
            text = (new StringBuffer(String.valueOf(text))).append(" 君主:").append(this.gameData.generalNames[this.gameData.cityLords[this.mapCells[this.cursorRow][this.cursorCol]]]).toString();
         }

         if (this.gameData.isAllied(this.gameData.cityFactions[this.mapCells[this.cursorRow][this.cursorCol]])) {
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
      // The month is printed modulo 13, so month values stay within 0 to 12.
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

   /**
    * The style argument is never read. confirmIndex picks which of the two choice tabs, 50 pixels
    * apart, the cursor sits beside.
    */
   private final void drawDialogWithChoices(Graphics graphics, String text, byte style) {
      if (this.buttonImage == null) {
         this.buttonImage = this.loadImage(20);
      }

      if (this.tabImage == null) {
         this.tabImage = this.loadImage(14);
      }

      graphics.drawImage(this.buttonImage, 88, 50, 17);
      graphics.setColor(16777215);
      this.drawWrappedText(graphics, text, 20, 65, 130, 95);
      // cursorImage is loaded only inside drawWrappedText, so a wrapped text must have needed
      // paging before this draw can show it.
      graphics.drawImage(this.cursorImage, 35 + 50 * this.confirmIndex, 105, 0);
      graphics.drawRegion(this.tabImage, 0, 0, 29, 17, 0, 46, 100, 20);
      graphics.drawRegion(this.tabImage, 29, 0, 29, 17, 0, 96, 100, 20);
   }

   private final void drawTitle(Graphics graphics, String text) {
      graphics.setColor(16275794);
      graphics.drawString(text, this.screenWidth >> 1, 1, 17);
   }

   /**
    * On command 4 the cursor stays where it is unless its column is 0, so a scouting target chosen
    * earlier is kept.
    */
   public final void moveCursorToCurrent() {
      if (this.gameData.currentCommand != 4 || this.cursorCol == 0) {
         for(byte row = 0; row < 32; ++row) {
            for(byte col = 0; col < 29; ++col) {
               if (this.mapCells[row][col] == this.gameData.currentCity) {
                  this.cursorCol = col;
                  this.cursorRow = row;
                  break;
               }
            }
         }

      }
   }

   /**
    * The entry one past the last item, at index == itemCount, acts as the confirm entry. It opens
    * confirm mode only once something is selected.
    */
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
    * score holds the id of the single chosen entry, with 0 meaning none. Choosing a new entry
    * clears the old flag first, and choosing the same entry again deselects it.
    */
   private final void toggleSingleItem() {
      int index = this.selectedIndex + this.pageIndex * 8;
      if (!this.confirmMode && index < this.itemCount) {
         if (this.score > 0) {
            this.gameData.selectedFlags[this.score] = false;
            if (this.itemIds[index] != this.score) {
               this.gameData.selectedFlags[this.itemIds[index]] = true;
               this.score = this.itemIds[index];
            } else {
               this.score = 0;
            }
         } else {
            this.score = this.itemIds[index];
            this.gameData.selectedFlags[this.score] = true;
         }
      } else if (this.confirmMode) {
         this.gameData.finishSingleSelection(this.choiceIndex);
      } else if (index == this.itemCount && this.score > 0) {
         // When no confirmation is required, the selection finishes at once without a yes/no step.
         if (!this.gameData.confirmRequired) {
            this.gameData.finishSingleSelection(this.choiceIndex);
         } else {
            this.confirmMode = true;
         }
      }

   }

   public final void requestRepaint() {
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
      if (this.strategyMode) {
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

      if (this.gameData.unitSide(this.gameData.battleMap[this.offsetY + this.rowIndex][this.offsetX + this.baseX]) == 1) {
         for(byte unit = 0; unit < this.gameData.unitCount; ++unit) {
            if (this.gameData.unitX[unit] == (byte)(this.offsetX + this.baseX) && this.gameData.unitY[unit] == (byte)(this.offsetY + this.rowIndex) && (this.gameData.unitStates[unit] == 0 || this.gameData.unitStates[unit] > 3)) {
               this.statusText = (new StringBuffer("武将: ")).append(this.gameData.generalNames[this.gameData.unitGenerals[unit]]).toString();
               return;
            }
         }

         return;
      }

      if (this.gameData.unitSide(this.gameData.battleMap[this.offsetY + this.rowIndex][this.offsetX + this.baseX]) == 2) {
         this.statusText = "敌将!";
         return;
      }

      this.statusText = "选择武将下命令";
   }

   /**
    * lastX is the number of characters per line and lastY the number of lines that fit. pageTotal
    * counts the lines the text needs. With width 130, charWidth 12, height 95, fontHeight 16 and
    * 23 characters, that gives 10 characters per line, 5 visible lines and 3 lines in total.
    */
   private final void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
      this.lastX = width / this.charWidth;
      this.lastY = height / this.fontHeight;
      this.pageTotal = (text.length() - 1) / this.lastX + 1;
      int endLine;
      // Drawing starts at line lastTick and shows at most lastY lines, capped at the last line of
      // the text.
      if ((endLine = this.lastTick + this.lastY) > this.pageTotal) {
         endLine = this.pageTotal;
      }

      int end;
      for(int line = this.lastTick; line < endLine; ++line) {
         int start;
         if ((end = (start = line * this.lastX) + this.lastX) > text.length()) {
            end = text.length();
         }

         graphics.drawString(text.substring(start, end), this.screenWidth >> 1, y + this.fontHeight * ((line - this.lastTick) % this.lastY), 17);
      }

      // The clip is reset before the arrows are drawn because they lie outside the text box.
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      // Arrows appear only when the text has more lines than fit. The upper one shows when lines
      // are scrolled off the top, and the lower one when lines remain below.
      if (this.pageTotal > this.lastY) {
         if (this.cursorImage == null) {
            this.cursorImage = this.loadImage(109);
         }

         if (this.lastTick > 0) {
            graphics.drawRegion(this.cursorImage, 0, 0, 6, 8, 6, this.screenWidth >> 1, 20, 17);
         }

         if (endLine < this.pageTotal) {
            graphics.drawRegion(this.cursorImage, 0, 0, 6, 8, 5, this.screenWidth >> 1, this.screenHeight - 20, 33);
         }
      }

   }

   public final void playMusic(int track) {
      String path = this.musicPath((byte)track);

      try {
         // The stream is read from the jar as MIDI. Any failure is logged and leaves the game
         // silent instead of stopping it.
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
         this.player.realize();
         // Volume is applied after realize(), because setVolume does nothing on a closed player.
         this.setVolume(this.menuMode);
         this.player.setLoopCount(10);
         this.player.start();
         System.gc();
      } catch (Exception e) {
         this.log((new StringBuffer("music error:")).append(e.toString()).toString());
      }
   }

   /**
    * This also records the track in musicMode, so calling it changes state even without playing.
    * Track 3 maps to /res/music/3.mid.
    */
   public final String musicPath(byte track) {
      this.musicMode = track;
      return (new StringBuffer("/res/music/")).append(track).append(".mid").toString();
   }

   /**
    * Only MediaException is caught here, so this expects a player to exist.
    */
   public final void stopMusic() {
      try {
         this.player.stop();
         this.player.close();
         this.player = null;
         this.musicMode = 0;
      } catch (MediaException e) {
         this.log((new StringBuffer("close Music error:")).append(e.toString()).toString());
      }
   }

   public final void setVolume(byte level) {
      // Player state 0 is CLOSED, so a closed player is never touched.
      if (this.player != null && this.player.getState() > 0) {
         this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
         // The level maps linearly onto the 0 to 100 volume scale. Level 0 gives 10 and level 2
         // gives 50.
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

   /**
    * Stat codes start at 2, so stat - 2 indexes the first four entries. Index 4 holds the unspent
    * points. A point moves from the pool to the stat only while the stat is below 99 and points
    * remain.
    */
   private final void raiseStat(byte stat) {
      if (this.generalStats[this.heroSelection][stat - 2] < 99 && this.generalStats[this.heroSelection][4] > 0) {
         ++this.generalStats[this.heroSelection][stat - 2];
         --this.generalStats[this.heroSelection][4];
      }

   }

   /**
    * A stat can only be lowered down to its value in backupSlots, and each lowering returns one
    * point to the pool at index 4.
    */
   private final void lowerStat(byte stat) {
      if (this.generalStats[this.heroSelection][stat - 2] > this.backupSlots[this.heroSelection][stat - 2]) {
         --this.generalStats[this.heroSelection][stat - 2];
         ++this.generalStats[this.heroSelection][4];
      }

   }

   /**
    * Each of the four values is 0 to 999 divided by 10, plus 1, which gives 1 to 100. The clamp
    * then keeps the result between 1 and 99.
    */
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

   /**
    * Whichever form was confirmed or cancelled, the display always returns to this canvas.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.okCommand) {
         if (displayable == this.mainForm) {
            this.userName = this.spyField.getString();
         } else if (displayable == this.passwordForm) {
            this.password = this.passwordField.getString();
         } else if (displayable == this.helpForm) {
            this.inputBuffer = this.nameField.getString().trim();

            // The loop bound is re-evaluated on every pass. When no free slot exists it is 0 and
            // no names are compared. A duplicate name clears the input and raises a message.
            for(short general = 1; general < this.findFreeGeneralSlot(); ++general) {
               if (this.inputBuffer.compareTo(this.gameData.generalNames[general]) == 0) {
                  this.hasMessage = true;
                  this.message = "武将名重复!";
                  this.inputBuffer = "";
                  break;
               }
            }
         }
      }

      Display.getDisplay(this.sango).setCurrent(this);
   }

   /**
    * Only slots 229 to 231 are checked, and the first one with status 0 is returned. A result of 0
    * means all three are taken.
    */
   private final short findFreeGeneralSlot() {
      for(short slot = 229; slot < 232; ++slot) {
         if (this.gameData.generalStatus[slot] == 0) {
            return slot;
         }
      }

      return 0;
   }

   /**
    * Key codes are bit values. In confirm mode the left and right codes 4 and 8 flip choiceIndex
    * between 0 and 1, and the up and down codes are ignored.
    */
   private final void handleKeyAction() {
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
         // On a single page the cursor may reach index itemCount, the confirm entry. Inner pages
         // stop at 7, and the last page stops at itemCount % 8, so 19 items leave 3 on page 3.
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

         // Changing page always puts the cursor back on the first row.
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
         if (!this.gameData.singleSelection) {
            this.confirmAction();
         } else {
            this.confirmCityChoice();
         }

         return;
      // Code 32 resets subState and returns to screen 1. Falling into default changes nothing.
      case 32:
         this.subState = 0;
         this.setScreen((byte)1);
      default:
      }
   }

   /**
    * The multi-selection variant of confirm. choiceIndex 0 applies the action for command 112 or
    * 113, and any other choice goes back to screen 1.
    */
   private final void confirmAction() {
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

            // Command 112 ends by switching to 111, the capital-choice step, on screen 7.
            if (this.gameData.currentCommand == 112) {
               this.gameData.applyGeneralChoice();
               this.gameData.currentCommand = 111;
               this.setScreen((byte)7);
               return;
            }

            if (this.gameData.currentCommand == 113) {
               // The selected generals are deleted before the list is compacted, so compacting
               // works on the already-cleared entries.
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

   /**
    * The single-selection variant of confirm. On acceptance the cursor is placed at cell (16,16)
    * before the map screen opens for command 111.
    */
   private final void confirmCityChoice() {
      int index = this.selectedIndex + this.pageIndex * 8;
      if (!this.confirmMode && index < this.itemCount) {
         if (this.score > 0) {
            this.gameData.selectedFlags[this.score] = false;
            if (this.itemIds[index] != this.score) {
               this.gameData.selectedFlags[this.itemIds[index]] = true;
               this.score = this.itemIds[index];
            } else {
               this.score = 0;
            }
         } else {
            this.score = this.itemIds[index];
            this.gameData.selectedFlags[this.score] = true;
         }
      } else {
         if (this.confirmMode) {
            if (this.choiceIndex == 0) {
               this.gameData.applyLordChoice();
               this.cursorCol = 16;
               this.cursorRow = 16;
               this.gameData.currentCommand = 111;
               this.setScreen((byte)4);
               return;
            }

            this.subState = 0;
            this.setScreen((byte)1);
            return;
         }

         if (index != this.itemCount || this.score <= 0) {
            return;
         }

         if (!this.gameData.confirmRequired) {
            this.gameData.finishSingleSelection(this.choiceIndex);
            return;
         }

         this.confirmMode = true;
      }

   }
}
