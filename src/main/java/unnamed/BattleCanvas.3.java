package unnamed;
import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import sango.Sango;

public final class BattleCanvas extends JavaMagicGameCanvas implements CommandListener {
    private Image[] images = new Image[10];
    private Image cursorImage;
    private Image buttonImage;
    private Image tabImage;
    private Image cityImage;
    private Image titleImage;
    private Image backgroundImage;
    public GameData gameData;

    private int screenWidth;
    private int screenHeight;

    private byte selectedIndex = 0;
    private byte cursorX = 0;

    private boolean confirmMode = false;
    private boolean confirmPending = false;
    private byte choiceIndex = 0;

    public int[] colors = new int[] {
        16777215, 16776960, 16741219, 3250840, 10232295, 11339784,
        16753920, 2181863, 15147367, 2211047, 9299745, 6513507
    };

    public int fontHeight = this.font.getHeight();
    public int charWidth = this.font.charWidth('\u56fd'); // '国'

    public String statusText = "";
    public Player player = null;
    public VolumeControl volumeControl = null;
    public byte musicMode = 0;
    public byte menuMode = 1;
    public boolean paused = false;
    public byte[] dataBuffer;

    private byte subState;
    private int columnSpacing;
    private boolean armyMode;
    private short[] itemIds;
    private byte itemCount;
    public boolean isActive;
    private byte pageCount;
    private byte pageIndex;
    private boolean assignMode;
    private boolean editing;
    private byte digitIndex;
    private byte[] digits;
    private short cooldown;
    private byte cellIndex;
    private byte[][] assignCounts;
    private boolean errorFlag;
    private short[] slotLimits;
    public Sango sango;
    public byte battleState;
    public boolean freeMove;
    public boolean confirmed;
    public byte attackerId;
    public boolean dirty;
    public boolean busy;
    public boolean waiting;
    private int goldCount;
    public String infoText;
    private int createCount;
    private boolean creating;

    private final void drawAssignScreen(Graphics graphics) {
        // Two layouts: without assignMode a single four-digit total is edited; with assignMode
        // reserves are split across the city's generals page by page.
        if(!this.assignMode) {
            graphics.drawImage(this.backgroundImage, 0, 0, 20);
            graphics.drawImage(this.cityImage, this.screenWidth >> 1, 40, 17);
            graphics.drawImage(this.images[0], this.screenWidth >> 1, 56, 17);
            this.drawStatusLine(graphics);
            this.drawTitle(graphics, GameText.menuTitles[0][2]);
            graphics.setColor(16777215);
            int i = 0;
            int i1 = 0;
            graphics.drawString(String.valueOf(this.gameData.cityTroops[this.gameData.currentCity]), 92, 54, 20);
            graphics.drawString(String.valueOf(this.gameData.totalTroops(this.gameData.cityGenerals[this.gameData.currentCity], this.gameData.cityGeneralCounts[this.gameData.currentCity])), 92, 77, 20);
            graphics.drawString(String.valueOf(this.gameData.cityReserves[this.gameData.currentCity]), 92, 97, 20);
            // The digit cursor moves left one column per digitIndex step, matching the digit
            // layout below.
            graphics.drawImage(this.images[1], 119 - this.columnSpacing * this.digitIndex, 116, 20);
            graphics.setColor(16776960);

            for(byte digit = 0; digit < 4; ++digit) {
                // digits[] holds the edited number lowest digit first, and right-anchored (anchor
                // 24) columns step left from x = 127.
                graphics.drawString(String.valueOf(this.digits[digit]), 127 - this.columnSpacing * digit, 117, 24);
            }

            if(this.confirmMode) {
                this.drawButtonBar(graphics, this.choiceIndex);
            }

            return;
        }

        int i = 0;
        int i1 = 0;
        graphics.setColor(0);
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        graphics.drawImage(this.images[2], 122, this.screenHeight - 2, 36);
        graphics.drawString(String.valueOf(this.cooldown), 140, this.screenHeight - 2, 36);
        graphics.drawString("\u8bf7\u5206\u914d\u540e\u5907\u5175", 60, this.screenHeight - 2, 33);
        this.drawTitle(graphics, GameText.menuTitles[0][2]);
        graphics.drawImage(this.cursorImage, 22, 33 + 18 * this.cellIndex, 0);
        // With one page, rows use their absolute index as the screen line and the confirm entry
        // follows the last general directly.
        if(this.pageCount == 1) {
            for(byte row = 0; row < this.gameData.cityGeneralCounts[this.gameData.currentCity]; ++row) {
                if(row == this.cellIndex) {
                    if(this.editing) {
                        // The digit cursor is drawn 4 pixels above the text row (26 vs 30) and
                        // steps left by columnSpacing per digit, since digit 0 is the rightmost
                        // column.
                        graphics.drawImage(this.images[1], 146 - this.columnSpacing * this.digitIndex, 26 + 18 * row, 20);
                    }

                    graphics.setColor(16275794);
                } else {
                    graphics.setColor(0);
                }

                graphics.drawString(this.gameData.generalNames[this.gameData.cityGenerals[this.gameData.currentCity][row]], 30, 30 + 18 * row, 20);
                graphics.drawString(GameText.classNames[this.gameData.generalClasses[this.gameData.cityGenerals[this.gameData.currentCity][row]]], 80, 30 + 18 * row, 20);

                for(byte digit = 0; digit < 4; ++digit) {
                    // assignCounts[row] holds the four decimal digits of one general's count,
                    // lowest digit first; digit d is drawn at x = 146 - columnSpacing*d, so digit
                    // 0 is rightmost.
                    graphics.drawString(String.valueOf(this.assignCounts[row][digit]), 146 - this.columnSpacing * digit, 30 + 18 * row, 20);
                }
            }

            graphics.setColor(0);
            graphics.drawString("\u51b3\u5b9a", 30, 30 + 18 * this.gameData.cityGeneralCounts[this.gameData.currentCity], 20);
        } else if(this.pageIndex < this.pageCount - 1) {
            // eight rows per page
            for(byte row = (byte) (this.pageIndex * 8); row < (this.pageIndex + 1) * 8; ++row) {
                // Screen line within the page: row 11 on page 1 gives line 3, drawn at y = 30 + 54
                // = 84.
                int line = row % 8;
                // cellIndex is relative to the current page, so the absolute row is cellIndex +
                // pageIndex*8; for example cellIndex 2 on page 1 highlights row 10.
                if(row == this.cellIndex + this.pageIndex * 8) {
                    if(this.editing) {
                        graphics.drawImage(this.images[1], 146 - this.columnSpacing * this.digitIndex, 26 + 18 * line, 20);
                    }

                    graphics.setColor(16275794);
                } else {
                    graphics.setColor(0);
                }

                graphics.drawString(this.gameData.generalNames[this.gameData.cityGenerals[this.gameData.currentCity][row]], 30, 30 + 18 * line, 20);
                graphics.drawString(GameText.classNames[this.gameData.generalClasses[this.gameData.cityGenerals[this.gameData.currentCity][row]]], 80, 30 + 18 * line, 20);

                for(byte digit = 0; digit < 4; ++digit) {
                    graphics.drawString(String.valueOf(this.assignCounts[row][digit]), 146 - this.columnSpacing * digit, 30 + 18 * line, 20);
                }
            }
        } else if(this.pageIndex == this.pageCount - 1) {
            // The last page runs only to the real general count, so a partial page draws fewer
            // than eight rows.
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
                graphics.drawString(GameText.classNames[this.gameData.generalClasses[this.gameData.cityGenerals[this.gameData.currentCity][row]]], 80, 30 + 18 * line, 20);

                for(byte digit = 0; digit < 4; ++digit) {
                    graphics.drawString(String.valueOf(this.assignCounts[row][digit]), 146 - this.columnSpacing * digit, 30 + 18 * line, 20);
                }
            }

            graphics.setColor(0);
            // The confirm entry sits just after the last general on the last page: with 13
            // generals it lands on line 13 % 8 = 5. If the count is an exact multiple of 8, this
            // gives line 0 and overlaps the page's first row.
            graphics.drawString("\u51b3\u5b9a", 30, 30 + 18 * (this.gameData.cityGeneralCounts[this.gameData.currentCity] % 8), 20);
        }

        graphics.setColor(16777215);
        // Page indicator is one-based: pageIndex 0 of 3 shows "1/3". infoText is only a scratch
        // buffer and is cleared right after drawing.
        this.infoText = (new StringBuffer(String.valueOf(this.pageIndex + 1))).append("/").append(this.pageCount).toString();
        graphics.drawString(this.infoText, this.screenWidth >> 1, 176, 17);
        graphics.drawImage(this.cursorImage, 104, 181, 20);
        // The same cursor sprite is drawn twice, once as-is and once with transform 2 (mirrored),
        // to give the right and left page arrows.
        graphics.drawRegion(this.cursorImage, 0, 0, 6, 8, 2, 76, 181, 24);
        this.infoText = null;
        if(this.confirmMode) {
            this.drawButtonBar(graphics, this.choiceIndex);
        }
    }

    private final void drawVersionScreen(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.images[0], this.screenWidth >> 1, this.screenHeight >> 1, 3);
        graphics.setColor(0);
        graphics.drawString("3.2.2", this.screenWidth, this.screenHeight, 40);
    }

    private final void drawLoadingScreen(Graphics graphics) {
        // A collection is requested before each loading frame so that memory can be freed while
        // resources load.
        System.gc();
        graphics.drawImage(this.images[0], 0, 0, 0);
        graphics.drawString("\u8f7d\u5165\u4e2d...", this.screenWidth >> 1, 40, 17);
        graphics.setColor(16776960);
        // The progress marker moves right as goldCount grows, starting from x = 53.
        graphics.fillRect(53 + this.goldCount, 89, 5, 5);
    }

    private final void drawAbandonCityScreen(Graphics graphics) {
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

    private final void drawCommandHint(Graphics graphics) {
        if(this.isActive) {
            this.statusText = "\u8bf7\u4efb\u547d\u519b\u961f\u4e3b\u5c06";
        } else if(this.gameData.commandId != 3 || this.gameData.commandStep != 3) {
            if(this.gameData.commandId != 9 && this.gameData.commandId != 100 && (this.gameData.commandId != 1 || this.gameData.commandStep != 2)) {
                if(this.gameData.commandId == 7) {
                    this.statusText = GameText.commandPrompt;
                } else if(this.gameData.commandId == 20) {
                    this.statusText = "\u8bf7\u9009\u62e9\u79bb\u95f4\u7684\u6b66\u5c06";
                } else if(this.gameData.commandId == 21) {
                    this.statusText = "\u8bf7\u9009\u62e9\u8981\u62db\u63fd\u6b66\u5c06";
                } else if(this.gameData.commandId == 22) {
                    this.statusText = GameText.strategyPrompt;
                } else if(this.gameData.commandId == 112) {
                    this.statusText = GameText.attackPrompt;
                } else if(this.gameData.commandId == 111) {
                    this.statusText = GameText.defendPrompt;
                } else if(this.gameData.commandId == 113) {
                    this.statusText = GameText.supportPrompt;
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

    private final void drawButtonBar(Graphics graphics, byte slot) {
        if(this.tabImage == null) {
            // Both images load lazily on first use, so the button bar can be drawn from any screen
            // without preloading them.
            this.tabImage = this.loadImage(14);
        }

        if(this.cursorImage == null) {
            this.cursorImage = this.loadImage(109);
        }

        // The cursor steps 45 pixels per slot, which matches the two tab halves drawn at x 55 and
        // 100.
        graphics.drawImage(this.cursorImage, 47 + 45 * slot, 175, 0);
        // tabImage holds both buttons side by side, each 29x17; the left half is drawn first and
        // the right half at x offset 29.
        graphics.drawRegion(this.tabImage, 0, 0, 29, 17, 0, 55, 170, 20);
        graphics.drawRegion(this.tabImage, 29, 0, 29, 17, 0, 100, 170, 20);
    }

    private final void drawTeamList(Graphics graphics) {
        int i = 0;
        int i1 = 0;
        if(this.pageCount == 1) {
            byte row;
            for(row = 0; row < this.itemCount; ++row) {
                // Generals already marked as acted are drawn in the highlight colour; the others
                // are drawn in white.
                if(this.gameData.generalActed[this.itemIds[row]]) {
                    graphics.setColor(16275794);
                } else {
                    graphics.setColor(16777215);
                }

                graphics.drawString(this.gameData.generalNames[this.itemIds[row]], 15, 22 + 18 * row, 20);
                graphics.drawString(String.valueOf(this.gameData.generalForce[this.itemIds[row]]), 65, 22 + 18 * row, 17);
                graphics.drawString(String.valueOf(this.gameData.generalIntellect[this.itemIds[row]]), 88, 22 + 18 * row, 17);
                graphics.drawString(String.valueOf(this.gameData.generalPolitics[this.itemIds[row]]), 111, 22 + 18 * row, 17);
                graphics.drawString(String.valueOf(this.gameData.generalCharm[this.itemIds[row]]), 134, 22 + 18 * row, 17);
                // Loyalty above 99 is shown as "--" rather than a number.
                if(this.gameData.generalLoyalty[this.itemIds[row]] > 99) {
                    graphics.drawString("--", 157, 22 + 18 * row, 17);
                } else {
                    graphics.drawString(String.valueOf(this.gameData.generalLoyalty[this.itemIds[row]]), 157, 22 + 18 * row, 17);
                }
            }

            graphics.setColor(16777215);
            graphics.drawString("\u51b3\u5b9a", 15, 22 + 18 * row, 20);
        } else {
            if(this.pageIndex < this.pageCount - 1) {
                // Same paging as the assign screen: eight rows per page, a byte row index, and
                // line = row % 8 for the screen position.
                for(byte row = (byte) (this.pageIndex * 8); row < (this.pageIndex + 1) * 8; ++row) {
                    if(this.gameData.generalActed[this.itemIds[row]]) {
                        graphics.setColor(16275794);
                    } else {
                        graphics.setColor(16777215);
                    }

                    int line = row % 8;
                    graphics.drawString(this.gameData.generalNames[this.itemIds[row]], 15, 22 + 18 * line, 20);
                    graphics.drawString(String.valueOf(this.gameData.generalForce[this.itemIds[row]]), 65, 22 + 18 * line, 17);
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
                    graphics.drawString(String.valueOf(this.gameData.generalForce[this.itemIds[row]]), 65, 22 + 18 * line, 17);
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
                // The confirm entry follows the last item on the final page; an item count that is
                // a multiple of 8 puts it on line 0 over the first row.
                graphics.drawString("\u51b3\u5b9a", 15, 22 + 18 * (this.itemCount % 8), 20);
            }

            graphics.setColor(16777215);
            this.infoText = (new StringBuffer(String.valueOf(this.pageIndex + 1))).append("/").append(this.pageCount).toString();
            graphics.drawString(this.infoText, this.screenWidth >> 1, 176, 17);
            graphics.drawImage(this.cursorImage, 104, 181, 20);
            graphics.drawRegion(this.cursorImage, 0, 0, 6, 8, 2, 76, 181, 24);
            this.infoText = null;
        }

        // The cursor is placed by selectedIndex as a screen line, so it must stay page-relative
        // (0..8).
        graphics.drawImage(this.cursorImage, 8, 27 + 18 * this.selectedIndex, 0);
    }

    private final void drawCreateDeleteMenu(Graphics graphics) {
        switch(this.subState) {
        case 0:
            graphics.drawImage(this.images[0], 0, 0, 20);
            // images[1] is a strip of 56x18 frames, and selectedIndex picks frame
            // 56*selectedIndex.
            graphics.drawRegion(this.images[1], 56 * this.selectedIndex, 0, 56, 18, 0, this.screenWidth >> 1, this.screenHeight - 22, 17);
            if(this.creating) {
                graphics.drawImage(this.buttonImage, this.screenWidth >> 1, 50, 17);
                graphics.setColor(16777215);
                graphics.drawString("\u521b\u5efa\u6b66\u5c06", this.screenWidth >> 1, 65, 17);
                graphics.drawString("\u5220\u9664\u6b66\u5c06", this.screenWidth >> 1, 65 + this.fontHeight, 17);
                // The cursor sits two character widths plus 10 pixels left of the centred menu
                // text and steps down one font height per createCount.
                graphics.drawImage(this.cursorImage, (this.screenWidth >> 1) - 2 * this.charWidth - 10, 70 + this.createCount * this.fontHeight, 20);
            }
            break;
        case 2:
            this.drawLeaderPanel(graphics);
        }

    }

    private final void drawSlotSelect(Graphics graphics) {
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        graphics.drawImage(this.titleImage, this.screenWidth >> 1, 40, 17);
        graphics.drawImage(this.images[2], 11, this.screenHeight - 3, 36);
        graphics.drawImage(this.images[1], this.screenWidth >> 1, 48, 17);
        graphics.drawImage(this.images[0], 102, 65, 20);
        // This draws a 15x15 cell taken from x = 120 in images[4].
        graphics.drawRegion(this.images[4], 120, 0, 15, 15, 0, 110, 46, 0);
        graphics.setColor(16776960);
        // Slot boxes are 27 pixels apart; cursorX picks the box along the bottom edge.
        graphics.drawRect(9 + 27 * this.cursorX, this.screenHeight - 16, 25, 14);
        this.drawGeneralStats(graphics);
        if(this.confirmPending) {
            this.drawHighlight(graphics);
        }

    }

    private final void drawExecuteCommand(Graphics graphics) {
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        graphics.drawImage(this.titleImage, this.screenWidth >> 1, 32, 17);
        graphics.drawImage(this.images[0], this.screenWidth >> 1, 45, 17);
        graphics.setColor(16777215);
        this.drawWrappedText(graphics, this.gameData.commandMessage, 28, 113, 120, 60);
        this.drawStatusLine(graphics);
        this.drawTitle(graphics, "\u6267\u884c\u6307\u4ee4");
    }

    private final void drawTransferScreen(Graphics graphics) {
        int i = 0;
        int i1 = 0;
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        graphics.drawImage(this.cityImage, this.screenWidth >> 1, 40, 17);
        graphics.setColor(16776960);
        this.drawTroopCounts(graphics);
        // The editable digits are hidden while the confirm bar is shown.
        if(!this.confirmMode) {
            for(byte digit = 0; digit < 4; ++digit) {
                if(this.digitIndex == digit && this.editing) {
                    graphics.setColor(16275794);
                } else {
                    graphics.setColor(16777215);
                }

                // The selected row's number is drawn as four editable digits, with rows 25 pixels
                // apart starting at y = 60.
                graphics.drawString(String.valueOf(this.digits[digit]), 115 - this.columnSpacing * digit, 60 + this.selectedIndex * 25, 20);
            }

            if(this.editing) {
                graphics.drawImage(this.images[1], 115 - this.columnSpacing * this.digitIndex, 58 + this.selectedIndex * 25, 20);
            }
        }

        this.drawTitle(graphics, GameText.menuTitles[0][3]);
        this.drawStatusLine(graphics);
        if(this.errorFlag) {
            // This error dialog is drawn over the screen while errorFlag is set; the bar below
            // still follows confirmMode on its own.
            this.drawDialog(graphics, "\u8f93\u9001\u6570\u91cf\u4e0d\u80fd\u5168\u4e3a\u7a7a!");
        }

        if(this.confirmMode) {
            this.drawButtonBar(graphics, this.choiceIndex);
        }

    }

    // The selected row's count is drawn by the caller as editable digits.
    private final void drawTroopCounts(Graphics graphics) {
        int i = 0;
        int i1 = 0;
        // selectedIndex 0..2 picks the row being edited: that row's label uses its highlighted
        // sprite (y 0, 30 or 60) and its limit number is left to the caller, while the other two
        // show their stored slotLimits. Any other value draws all three read-only.
        if(this.selectedIndex == 0) {
            graphics.drawRegion(this.images[2], 0, 0, 27, 15, 0, 50, 61, 17);
            graphics.drawRegion(this.images[2], 0, 45, 27, 15, 0, 50, 86, 17);
            graphics.drawRegion(this.images[2], 0, 75, 27, 15, 0, 50, 111, 17);
            graphics.drawString(String.valueOf(this.slotLimits[1]), 110, 86, 17);
            graphics.drawString(String.valueOf(this.slotLimits[2]), 110, 111, 17);
        } else if(this.selectedIndex == 1) {
            graphics.drawRegion(this.images[2], 0, 15, 27, 15, 0, 50, 61, 17);
            graphics.drawRegion(this.images[2], 0, 30, 27, 15, 0, 50, 86, 17);
            graphics.drawRegion(this.images[2], 0, 75, 27, 15, 0, 50, 111, 17);
            graphics.drawString(String.valueOf(this.slotLimits[0]), 110, 61, 17);
            graphics.drawString(String.valueOf(this.slotLimits[2]), 110, 111, 17);
        } else if(this.selectedIndex == 2) {
            graphics.drawRegion(this.images[2], 0, 15, 27, 15, 0, 50, 61, 17);
            graphics.drawRegion(this.images[2], 0, 45, 27, 15, 0, 50, 86, 17);
            graphics.drawRegion(this.images[2], 0, 60, 27, 15, 0, 50, 111, 17);
            graphics.drawString(String.valueOf(this.slotLimits[0]), 110, 61, 17);
            graphics.drawString(String.valueOf(this.slotLimits[1]), 110, 86, 17);
        } else {
            graphics.drawRegion(this.images[2], 0, 15, 27, 15, 0, 50, 61, 17);
            graphics.drawRegion(this.images[2], 0, 45, 27, 15, 0, 50, 86, 17);
            graphics.drawRegion(this.images[2], 0, 75, 27, 15, 0, 50, 111, 17);
            graphics.drawString(String.valueOf(this.slotLimits[0]), 110, 61, 17);
            graphics.drawString(String.valueOf(this.slotLimits[1]), 110, 86, 17);
            graphics.drawString(String.valueOf(this.slotLimits[2]), 110, 111, 17);
        }

    }

    private final void drawCityTitle(Graphics graphics) {
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        graphics.drawImage(this.titleImage, this.screenWidth >> 1, 27, 17);
        graphics.drawImage(this.images[0], this.screenWidth >> 1, 48, 17);
        this.drawTitle(graphics, GameText.menuTitles[1][0]);
        this.drawStatusLine(graphics);
        graphics.setColor(16777215);
        // Result types 1 and 2 append resultValue to their text; the others show the text alone.
        if(this.gameData.resultType != 1 && this.gameData.resultType != 2) {
            graphics.drawString(GameText.resultTexts[this.gameData.resultType], this.screenWidth >> 1, 108, 17);
        } else {
            this.infoText = (new StringBuffer(String.valueOf(GameText.resultTexts[this.gameData.resultType]))).append(this.gameData.resultValue).toString();
            graphics.drawString(this.infoText, this.screenWidth >> 1, 108, 17);
            this.infoText = null;
        }

    }

    private final void drawPowerCity(Graphics graphics) {
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        graphics.drawImage(this.cityImage, this.screenWidth >> 1, 40, 17);
        // The up arrow appears only when a previous faction exists.
        if(this.selectedIndex > 0) {
            graphics.drawRegion(this.cursorImage, 0, 0, 6, 8, 6, this.screenWidth >> 1, 50, 17);
        }

        // The down arrow appears only before the last faction, so selectedIndex must stay within
        // 0..factionCount-1.
        if(this.selectedIndex < this.gameData.factionCount - 1) {
            graphics.drawRegion(this.cursorImage, 0, 0, 6, 8, 5, this.screenWidth >> 1, 142, 33);
        }

        graphics.drawImage(this.images[0], 105, 67, 20);
        graphics.setColor(16777215);
        // factionOrder maps the list position to a faction id, and factionRulers maps that id to a
        // general index for the name lookup.
        this.infoText = (new StringBuffer("\u52bf\u529b: ")).append(this.gameData.generalNames[this.gameData.factionRulers[this.gameData.factionOrder[this.selectedIndex]]]).toString();
        graphics.drawString(this.infoText, 30, 67, 20);
        this.infoText = (new StringBuffer("\u57ce\u6c60\u6570: ")).append(this.gameData.factionCityCounts[this.gameData.factionOrder[this.selectedIndex]]).toString();
        graphics.drawString(this.infoText, 30, 90, 20);
        this.drawTitle(graphics, GameText.menuTitles[3][0]);
        this.drawStatusLine(graphics);
        if(this.confirmMode) {
            this.drawButtonBar(graphics, this.choiceIndex);
        }

    }
}
