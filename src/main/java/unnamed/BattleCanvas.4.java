package unnamed;
import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import sango.Sango;

public final class BattleCanvas extends JavaMagicGameCanvas implements CommandListener {
    private byte actionState = 0;
    private Image[] images = new Image[10];
    private Image cursorImage;
    private Image tabImage;
    private Image cityImage;
    private Image titleImage;
    private Image backgroundImage;
    private Image iconImage2;
    public GameData gameData;
    private int screenWidth;
    private int screenHeight;
    private byte selectedIndex = 0;
    private boolean hasMessage = false;
    private boolean confirmMode = false;
    private byte choiceIndex = 0;
    private byte confirmIndex = 0;
    private byte columnIndex = 0;
    public int[] colors = new int[]{16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863, 15147367, 2211047,
            9299745, 6513507};
    public Font font = Font.getFont(0, 0, 8);
    public int fontHeight = font.getHeight();
    public int charWidth = font.charWidth('\u56fd');
    public String statusText = "";
    private String message = null;
    public Player player = null;
    public VolumeControl volumeControl = null;
    public byte musicMode = 0;
    public byte menuMode = 1;
    public byte[] dataBuffer;
    private byte menuIndex;
    private int columnSpacing;
    private boolean armyMode;
    public boolean isActive;
    private byte digitIndex;
    private byte[] digits;
    private boolean errorFlag;
    private boolean cityLoaded;
    private boolean confirmMode2;
    private int delta;
    public Sango sango;
    public byte battleState;
    public boolean confirmed2;
    public byte attackerId;
    public byte baseX;
    public byte rowIndex;
    public byte altitude;
    public byte cellY;
    public byte armyIndex;
    public byte cityCursor;
    public byte kills;
    public byte armyType;
    public short offsetX;
    public short offsetY;
    public boolean flagD;
    public byte formationIndex;
    public byte maxPartySize;
    public byte subType;
    public String dialogText;
    public short posX;
    public short posY;
    public boolean canRetreat;
    public byte arrowIndex;
    public byte cursorRow;
    public byte animStep;
    public byte animFrame;
    public byte actionIndex;
    public byte enemyAction;
    public boolean animating;
    public byte actionStep;
    public boolean hasSound;
    public byte cityIndex;
    public String battleMessage;
    public byte duelResult;
    public boolean hasArchive;
    public int animX;
    private boolean introFinished;
    private boolean archiveSaved;
    public String infoText;
    private boolean isReconnecting;
    public String[] archiveNames;
    public boolean isConfirm;


    /**
     * Draws the city detail page in three modes: armyMode shows city stats only, cityLoaded shows
     * one officer of the selected city, otherwise city stats plus lord and governor names.
     */
    private final void advanceIntro(Graphics graphics) {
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
            graphics.drawString(String.valueOf(gameData.cityLevels[gameData.selectedCity]), 74, 99, 17);
            // Population is shown in thousands and troops in hundreds, truncated; for example
            // 23456 people shows as 23 and 1250 troops as 12.
            int populationThousands = gameData.cityPopulations[gameData.selectedCity] / 1000;
            int troopsHundreds = gameData.cityTroops[gameData.selectedCity] / 100;
            graphics.drawString(String.valueOf(populationThousands), 61, 116, 17);
            graphics.drawString(String.valueOf(gameData.cityGold[gameData.selectedCity]), 96, 116, 17);
            graphics.drawString(String.valueOf(troopsHundreds), 133, 116, 17);
            graphics.drawString(String.valueOf(gameData.cityFarming[gameData.selectedCity]), 61, 131, 17);
            graphics.drawString(String.valueOf(gameData.cityCommerce[gameData.selectedCity]), 96, 131, 17);
            graphics.drawString(String.valueOf(gameData.cityDefense[gameData.selectedCity]), 133, 131, 17);
            graphics.drawString(String.valueOf(gameData.cityOrder[gameData.selectedCity]), 66, 146, 17);
            graphics.drawString(String.valueOf(gameData.cityLoyalty[gameData.selectedCity]), 123, 146, 17);
        } else if (cityLoaded) {
            int left = 0;
            int top = 0;
            statusText = "该城武将信息,上下键翻页";
            graphics.drawImage(images[2], 40, 47, 20);
            graphics.setColor(0);
            graphics.drawRect(40, 47, images[2].getWidth(), images[2].getHeight());

            // Lays the eight stat icons out in two columns, 60 pixels apart, with four rows 16
            // pixels apart: icon 5 lands at x 95, y 134.
            for (byte icon = 0; icon < 8; ++icon) {
                graphics.drawRegion(images[0], icon * 15, 0, 15, 15, 0, 35 + icon % 2 * 60, icon / 2 * 16 + 102, 0);
            }

            // selectedIndex indexes this city's officer list, so it must stay below that list's
            // length; the page keys move it.
            short officerId = gameData.cityOfficers[gameData.selectedCity][selectedIndex];
            graphics.setColor(16777215);
            graphics.drawString(gameData.officerNames[officerId], 103, 56, 20);
            graphics.setColor(16275794);
            infoText = (new StringBuffer()).append("LV. ").append(gameData.officerLevels[officerId]).toString();
            graphics.drawString(infoText, 115, 75, 20);
            infoText = null;
            graphics.drawString(String.valueOf(gameData.officerAttack[officerId]), 53, 103, 20);
            graphics.drawString(String.valueOf(gameData.officerDefense[officerId]), 113, 103, 20);
            graphics.drawString(String.valueOf(gameData.officerSoldiers[officerId]), 53, 119, 20);
            graphics.drawString(String.valueOf(gameData.officerMaxSoldiers[officerId]), 113, 119, 20);
            graphics.drawString(String.valueOf(gameData.officerExperience[officerId]), 53, 135, 20);
            graphics.drawString(String.valueOf(gameData.officerLoyalty[officerId]), 113, 135, 20);
            graphics.drawString(gameData.itemNames[gameData.officerWeapons[officerId]], 53, 151, 20);
            graphics.drawString(gameData.itemNames[gameData.officerArmors[officerId]], 113, 151, 20);
            graphics.drawRegion(tabImage, 87, 0, 29, 17, 0, 42, 177, 0);
            graphics.drawRegion(tabImage, 29, 0, 29, 17, 0, 92, 177, 0);
            // The cursor moves 50 pixels per choice, matching the two tabs drawn at x 42 and 92.
            graphics.drawImage(cursorImage, 33 + choiceIndex * 50, 181, 0);
        } else {
            int left = 0;
            int top = 0;
            graphics.drawImage(images[3], screenWidth >> 1, 48, 17);
            graphics.drawImage(images[1], 102, 65, 20);
            graphics.setColor(16777215);
            graphics.drawString(gameData.cityNames[gameData.selectedCity], 75, 45, 17);
            graphics.drawString(gameData.officerNames[gameData.cityLordIds[gameData.selectedCity]], 74, 66, 17);
            graphics.drawString(gameData.officerNames[gameData.cityGovernorIds[gameData.selectedCity]], 74, 81, 17);
            graphics.drawString(String.valueOf(gameData.cityLevels[gameData.selectedCity]), 74, 99, 17);
            int populationThousands = gameData.cityPopulations[gameData.selectedCity] / 1000;
            int troopsHundreds = gameData.cityTroops[gameData.selectedCity] / 100;
            graphics.drawString(String.valueOf(populationThousands), 61, 116, 17);
            graphics.drawString(String.valueOf(gameData.cityGold[gameData.selectedCity]), 96, 116, 17);
            graphics.drawString(String.valueOf(troopsHundreds), 133, 116, 17);
            graphics.drawString(String.valueOf(gameData.cityFarming[gameData.selectedCity]), 61, 131, 17);
            graphics.drawString(String.valueOf(gameData.cityCommerce[gameData.selectedCity]), 96, 131, 17);
            graphics.drawString(String.valueOf(gameData.cityDefense[gameData.selectedCity]), 133, 131, 17);
            graphics.drawString(String.valueOf(gameData.cityOrder[gameData.selectedCity]), 66, 146, 17);
            graphics.drawString(String.valueOf(gameData.cityLoyalty[gameData.selectedCity]), 123, 146, 17);
            graphics.drawRegion(tabImage, 58, 0, 29, 17, 0, 42, 177, 0);
            graphics.drawRegion(tabImage, 29, 0, 29, 17, 0, 92, 177, 0);
            graphics.drawImage(cursorImage, 33 + choiceIndex * 50, 181, 0);
        }

        this.drawStatusLine(graphics);
    }

    /**
     * Exchange screen: the first phase (confirmMode2 true) chooses grain or gold, the second
     * enters a four-digit amount and shows what it converts to.
     */
    private final void shopPageDraw(Graphics graphics) {
        if (!confirmMode2) {
            short amount = digitsToValue(digits);
            if (selectedIndex == 0) {
                // Rate is 3 to 4 in either direction with integer division: 300 becomes 400 for
                // choice 0, and 400 becomes 300 for choice 1; small amounts round down, so 1 under
                // choice 1 gives 0.
                delta = amount * 4 / 3;
            } else {
                delta = 3 * amount / 4;
            }

            graphics.drawImage(backgroundImage, 0, 0, 20);
            graphics.drawImage(cityImage, screenWidth >> 1, 40, 17);
            statusText = "100米 可易 75金";
            graphics.drawRegion(images[2], 32 * selectedIndex, 0, 32, 39, 0, 88, 60, 17);
            int left = 0;
            int top = 0;
            // The two unit icons swap sides with the selection: 81 pixels is the distance between
            // the left slot at 23 and the right slot at 104.
            graphics.drawRegion(images[3], 0, 30, 27, 15, 0, 104 - 81 * selectedIndex, 118, 20);
            graphics.drawRegion(images[3], 0, 0, 27, 15, 0, 23 + 81 * selectedIndex, 118, 20);
            graphics.setColor(16777215);
            graphics.drawString("= ", 90, 117, 20);
            graphics.drawString(String.valueOf(delta), 132, 118, 20);

            byte digit;
            // Digit 0 is the rightmost; each higher digit is drawn columnSpacing pixels further
            // left, and the one at digitIndex is highlighted.
            for (digit = 0; digit < 4; ++digit) {
                if (digitIndex == digit) {
                    graphics.setColor(16275794);
                } else {
                    graphics.setColor(16777215);
                }

                graphics.drawString(String.valueOf(digits[digit]), 80 - columnSpacing * digit, 118, 24);
            }

            // The digit cursor follows the same leftward offset as the digits so it stays under
            // the active digit.
            graphics.drawImage(images[1], 72 - columnSpacing * digitIndex, 115, 20);
            // Shown when the entered amount is zero.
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

    private final void drawItemList(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(images[0], screenWidth >> 1, 40, 17);
        this.drawTitle(graphics, GameText.titles[4][1]);
        this.drawStatusLine(graphics);
        // Column arrow steps 36 pixels per shop category (weapons, armor, horses, tools).
        graphics.drawRegion(cursorImage, 0, 0, 6, 8, 5, 30 + columnIndex * 36, 35, 20);
        graphics.drawImage(cursorImage, 20, 75 + 20 * selectedIndex, 0);

        byte option;
        byte itemId;
        // Every shop list has exactly four rows; the item tables must hold at least four entries
        // per group.
        for (option = 0; option < 4; ++option) {
            if (option == selectedIndex) {
                graphics.setColor(16275794);
            } else {
                graphics.setColor(16777215);
            }

            // Looks up the item id for the current category column and row; prices and names are
            // then read by that id.
            itemId = getStatValue(columnIndex, option);
            infoText = (new StringBuffer()).append(gameData.itemNames[itemId]).append("  需金: ").append(gameData.itemPrices[itemId]).toString();
            graphics.drawString(infoText, 28, 71 + 20 * option, 0);
            infoText = null;
        }

        if (confirmMode) {
            drawButtonBar(graphics, choiceIndex);
        }
    }

    private final byte getStatValue(byte b1, byte b2) {
        byte result = 0;
        byte group;
        if (!hasArchive) {
            group = gameData.cityShopLevels[gameData.currentCity];
        } else {
            group = gameData.specialShopLevels[gameData.specialShopIndex];
        }
        switch (b1) {
            case 0:
                result = gameData.weaponShopItems[group][b2];
                break;
            case 1:
                result = gameData.armorShopItems[group][b2];
                break;
            case 2:
                result = gameData.horseShopItems[group][b2];
                break;
            case 3:
                result = gameData.toolShopItems[group][b2];
                break;
        }

        return result;
    }


    private final void drawMainMenu(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(cityImage, screenWidth >> 1, 40, 17);
        this.drawStatusLine(graphics);
        // The title depends on which state led here, so the same slot list serves both purposes
        // keyed by previousState 22.
        if (gameData.previousState == 22) {
            this.drawTitle(graphics, GameText.titles[5][0]);
        } else {
            this.drawTitle(graphics, GameText.titles[5][1]);
        }

        // Three slots, numbered 1 to 3 for display; archiveNames must hold at least three entries.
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

        // The sync question is drawn last so it covers the slot list and button bar.
        if (isConfirm) {
            drawDialogWithChoices(graphics, "是否同步网络存档数据?", confirmIndex);
        }

    }

    // Returns true while a paint is already running; otherwise marks one as started.
    public final synchronized boolean tryBeginPaint() {
        if (!archiveSaved) {
            archiveSaved = true;
            return false;
        } else {
            return true;
        }
    }

    public final void paint(Graphics graphics) {
        // A paint that overlaps a running one is dropped, not queued; the next repaint request
        // redraws the current state.
        if (tryBeginPaint()) {
            return;
        }

        try {
            graphics.setFont(font);
            // actionState picks the screen to draw; values 2 and 3 and any unlisted value draw
            // nothing, leaving only the message and network overlays.
            switch (actionState) {
                case -1:
                    drawLoadingScreen(graphics);
                break;
                case 0:
                    drawVersionScreen(graphics);
                break;
                case 1:
                    drawCreateDeleteMenu(graphics);
                break;
                case 4:
                    drawMap(graphics);
                break;
                case 5:
                    advanceIntro(graphics);
                break;
                case 6:
                    drawSlotSelect(graphics);
                break;
                case 7:
                    drawAbandonCityScreen(graphics);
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
                    drawCityTitle(graphics);
                break;
                case 12:
                    drawRewardPanel(graphics);
                break;
                case 13:
                    drawCityInfo(graphics);
                break;
                case 14:
                    drawRoster(graphics);
                break;
                case 15:
                    drawPowerCity(graphics);
                break;
                case 16:
                    shopPageDraw(graphics);
                break;
                case 17:
                    drawItemList(graphics);
                break;
                case 18:
                    this.drawMainMenu(graphics);
                break;
                case 19:
                    this.drawCityPanel(graphics);
                break;
                case 20:
                    drawOrderMenu(graphics);
                break;
                case 21:
                    this.drawMainScreen(graphics);
                break;
                case 22:
                    drawDuelStage(graphics);
                break;
                case 23:
                    this.drawMessageBox(graphics);
                break;
                case 24:
                    this.drawSettingsMenu(graphics);
                    break;
                case 25:
                    drawAboutScreen(graphics);
                break;
                case 26:
                    paintCreateHero(graphics);
                break;
                case 27:
                    paintLogin(graphics);
                break;
                default:
                break;
            }

            // Overlays are drawn after the screen so they sit on top of it; the message dialog
            // comes before the network wait panel.
            if (hasMessage) {
                drawDialog(graphics, message);
            }

            if (isReconnecting) {
                this.paintNetworkWait(graphics);
            }
        } catch (Exception e) {
            Exception error = e;
            logException(e);
        }

        // Cleared outside the try so that an exception inside a screen still releases the guard;
        // if this line were skipped, every later paint would return at once.
        archiveSaved = false;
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

        // The first two settings are on/off switches; dataBuffer[0] and dataBuffer[1] hold the
        // chosen switch index, 0 or 1, and that label is highlighted.
        for (option = 0; option < 2; ++option) {
            for (row = 0; row < 2; ++row) {
                if (dataBuffer[row] == option) {
                    graphics.setColor(16776960);
                } else {
                    graphics.setColor(16777215);
                }

                graphics.drawString(GameText.switchNames[option], 60 + option * 30, 60 + row * 30, 20);
            }
        }

        // The third setting has five levels held in dataBuffer[2], from 0 to 4, with labels 20
        // pixels apart.
        for (option = 0; option < 5; ++option) {
            if (dataBuffer[2] == option) {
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

    private final void drawMessageBox(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // After the intro, the status line is replaced with the unification and score summary
        // before it is wrapped into the box.
        if (introFinished) {
            graphics.drawImage(images[0], screenWidth >> 1, 24, 17);
            graphics.setColor(10053120);
            graphics.drawRect(12, 24, images[0].getWidth(), images[0].getHeight());
            graphics.drawImage(iconImage2, screenWidth >> 1, 16, 17);
            infoText = (new StringBuffer()).append("统一度:").append(gameData.unification).append(" 分数:").append(gameData.score).toString();
            statusText = infoText;
            infoText = null;
            graphics.setColor(16776960);
            drawWrappedText(graphics, statusText, 8, 135, 150, 70);
        } else {
            graphics.drawImage(images[0], screenWidth >> 1, 24, 17);
            graphics.setColor(10053120);
            graphics.drawRect(12, 24, images[0].getWidth(), images[0].getHeight());
            graphics.drawImage(iconImage2, screenWidth >> 1, 16, 17);
            graphics.setColor(16776960);
            drawWrappedText(graphics, statusText, 8, 135, 150, 70);
        }

    }

    /**
     * Duel flow by cursorRow: 0 animates or finishes the exchange, 1 and 2 record the outcome, 3
     * ends the duel. hasSound records which side the result favours.
     */
    private final void drawDuelStage(Graphics graphics) {
        try {
            switch (cursorRow) {
                case 0:
                    // cityIndex above zero means the exchange already has a result (2 surrender, 3
                    // escape, 100 failed), so the result frame is drawn instead of another action.
                    if (cityIndex > 0) {
                        drawBattleFrame(graphics);
                    } else {
                        drawDuelAction(graphics);
                    }
                    break;
                case 1:
                    if (hasSound) {
                        gameData.duelOutcome = 2;
                    } else {
                        gameData.duelOutcome = 1;
                        // resolveDuel is asked for a result only when hasSound is false; a
                        // negative result marks the duel done with no dialog.
                        duelResult = (byte) gameData.resolveDuel();
                    }

                    if (duelResult < 0) {
                        gameData.duelDone = 1;
                    }
                    break;
                case 2:
                    if (hasSound) {
                        gameData.duelOutcome = 4;
                    } else {
                        gameData.duelOutcome = 3;
                    }
                    gameData.duelDone = 1;
                    break;
                case 3:
                    if (hasSound) {
                        gameData.endDuel(false);
                    } else {
                        gameData.endDuel(true);
                    }
                    gameData.duelDone = 1;
                    break;
            }

            // duelResult indexes duelMessages, so any value of 0 or more must be a valid index.
            if (duelResult > -1) {
                drawDialog(graphics, getDuelText(duelResult));
            }
        } catch (Exception e) {
            log((new StringBuffer()).append("Duel Paint() error!").append(e.toString()).toString());
        }

    }

    private final String getDuelText(byte result) {
        return GameText.duelMessages[result];
    }

    private final void drawDuelAction(Graphics graphics) {
        this.drawStatusBar(graphics);
        if (animating) {
            graphics.drawRegion(images[2], 300, 0, 60, 60, 0, 5, animX, 20);
            graphics.drawRegion(images[2], 300, 0, 60, 60, 2, 115, animX, 20);
            graphics.drawImage(images[1], 5, 37, 20);
            graphics.drawImage(images[3], 12, 42, 20);

            // The six actions sit in a three-column grid: action 4 is column 1, row 1, at x 97, y
            // 76.
            int column = actionIndex % 3;
            int row = actionIndex / 3;
            // The cursor image is loaded on demand here, since this screen can be reached without
            // it.
            if (cursorImage == null) {
                cursorImage = loadImage(109);
            }

            graphics.drawImage(cursorImage, 60 + 37 * column, 52 + 24 * row, 0);
        } else if (actionStep == 0) {
            switch (actionIndex) {
                case 0:
                case 1:
                case 2:
                    battleMessage = "攻击敌方中...";
                    drawAnimation(graphics, animStep, actionIndex, false);
                    break;
                case 3:
                    // Arguments are in attacker, defender order, so the enemy's turn below passes
                    // them swapped.
                    if (gameData.tryPersuade(posX, posY)) {
                        cityIndex = 2;
                        hasSound = false;
                        battleMessage = "成功招降!";
                    } else {
                        cityIndex = 100;
                        battleMessage = "招降失败!";
                        ++actionStep;
                        pause(500);
                    }
                    break;
                case 4:
                    if (gameData.tryEscape(posX, posY)) {
                        cityIndex = 3;
                        hasSound = true;
                        battleMessage = "自军成功撤离!";
                    } else {
                        cityIndex = 100;
                        battleMessage = "撤退失败...";
                    }

                    ++actionStep;
                    break;
                case 5:
                    cityIndex = 2;
                    hasSound = true;
                    battleMessage = "我方投降!";
            }
        } else {
            switch (enemyAction) {
                case 0:
                case 1:
                case 2:
                    battleMessage = "敌方武将攻击中....";
                    drawAnimation(graphics, animStep, enemyAction, true);
                    break;
                case 3:
                    if (gameData.tryPersuade(posY, posX)) {
                        cityIndex = 2;
                        hasSound = true;
                        battleMessage = "成功招降!";
                    } else {
                        cityIndex = 100;
                        battleMessage = "招降失败!";
                        // Resetting these three hands control back to the player's action grid.
                        actionIndex = 0;
                        animating = true;
                        actionStep = 0;
                        pause(500);
                    }
                    break;
                case 4:
                    if (gameData.tryEscape(posY, posX)) {
                        cityIndex = 3;
                        hasSound = false;
                        battleMessage = "敌方武将逃窜!";
                    } else {
                        cityIndex = 100;
                        battleMessage = "敌方遁逃失败!";
                    }

                    actionIndex = 0;
                    animating = true;
                    actionStep = 0;
                    break;
                case 5:
                    cityIndex = 2;
                    hasSound = false;
                    battleMessage = "敌方武将归降!";
            }
        }

    }

    /**
     * Each call draws one frame and advances animFrame, so repeated repaints drive the animation.
     * The player's strike runs 20 frames and ends by asking the enemy for an action; the enemy
     * strike runs 17 frames and then advances animStep.
     */
    private final void drawAttackAnimation(Graphics graphics, boolean enemyTurn) {
        try {
            int x;
            if (enemyTurn) {
                x = 115 - animFrame * 4;
                if (animFrame < 17) {
                    graphics.drawRegion(images[2], 300, 0, 60, 60, 0, 5, animX, 20);
                    // Alternates between two sprite frames 540 pixels apart in the sheet on every
                    // step, while the attacker moves 4 pixels left.
                    graphics.drawRegion(images[2], 300 + animFrame % 2 * 540, 0, 60, 60, 2, x, animX, 20);
                    // Sleeping here blocks the painting thread for 20 ms per frame, which sets the
                    // animation speed.
                    Thread.sleep(20L);
                    ++animFrame;
                } else {
                    ++animStep;
                    animFrame = 0;
                    graphics.drawRegion(images[2], 300, 0, 60, 60, 0, 5, animX, 20);
                    graphics.drawRegion(images[2], 300, 0, 60, 60, 2, 51, animX, 20);
                }
            } else {
                x = 75 - animFrame * 4;
                if (animFrame < 20) {
                    graphics.drawRegion(images[2], 300, 0, 60, 60, 2, 115, animX, 20);
                    graphics.drawRegion(images[2], 300 + animFrame % 2 * 540, 0, 60, 60, 2, x, animX, 20);
                    Thread.sleep(20L);
                    ++animFrame;
                } else {
                    animStep = 1;
                    animFrame = 0;
                    graphics.drawRegion(images[2], 300, 0, 60, 60, 0, 5, animX, 20);
                    graphics.drawRegion(images[2], 300, 0, 60, 60, 2, 115, animX, 20);
                    ++actionStep;
                    enemyAction = gameData.pickAction(posY, posX);
                }
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }

    }

}
