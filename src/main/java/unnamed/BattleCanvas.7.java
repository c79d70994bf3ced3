package unnamed;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import com.alcatelonetouchx.JavaMagicGameCanvas;

import sango.Sango;

public final class BattleCanvas extends JavaMagicGameCanvas implements CommandListener {
    private byte actionState = 0;
    private Image[] images = new Image[10];

    public byte keyCode = 0;
    public GameData gameData;

    private byte selectedIndex = 0;
    private boolean hasMessage = false;
    private boolean confirmMode = false;
    private byte choiceIndex = 0;
    private byte columnIndex = 0;
    public int[] colors = new int[]{16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863,
            15147367, 2211047, 9299745, 6513507};

    public int fontHeight = font.getHeight();
    public int charWidth = font.charWidth('国');
    public String statusText = "";

    private String message = null;
    private String introText = null;
    public Player player = null;

    public byte musicMode = 0;
    public byte menuMode = 1;
    public boolean paused = false;
    public byte[] dataBuffer;
    private byte menuIndex;
    private boolean armyMode;
    private boolean editing;
    private byte digitIndex;
    private byte[] digits;
    private boolean errorFlag;
    private short[] slotLimits;
    private short[] displayValues;
    private short goldAmount;
    public Sango sango;
    public byte battleState;
    public byte attackerId;
    public byte baseX;
    public byte rowIndex;
    public byte altitude;
    public byte cellY;
    public byte armyIndex;
    public byte cityCursor;
    public byte kills;
    public byte armyType;
    public boolean dirty;
    public boolean busy;
    public boolean toggled;
    public String dialogText;
    public byte cityState;
    private short goldPick;
    private short foodPick;
    private boolean selectionLocked;
    public short posX;
    public short posY;
    public boolean canRetreat;
    public boolean confirmed;
    public boolean hasArchive;
    private boolean hasGold;
    private boolean introFinished;
    private byte drawLayer;
    private int lastY;
    private int pageTotal;
    private int lastTick;
    public boolean isEnabled;
    private boolean isReconnecting;
    private boolean cancelled;

    /**
     * Builds the message and picture for the current AI event. Cases 14 through 19 leave images[0]
     * unchanged, case 15 shows nothing, and unknown types set nothing.
     */
    public final void showAiEvent() {
        log(new StringBuffer("AI事件类型:").append(gameData.aiEventType).toString());
        switch (gameData.aiEventType) {
            case 1:
                images[0] = loadImage(120);
                message = new StringBuffer(String.valueOf(gameData.personNames[gameData.forceLords[gameData.currentForce]])).append(" 军攻打 ").append(gameData.cityNames[gameData.targetCity])
                        .append("...").toString();
                return;
            case 2:
                images[0] = loadImage(121);
                message = new StringBuffer(String.valueOf(gameData.personNames[gameData.forceLords[gameData.currentForce]])).append(" 占领空城 ")
                        .append(gameData.cityNames[gameData.targetCity]).append("!").toString();
                return;
            case 3:
                images[0] = loadImage(120);
                // Case 3 always names person 0 and city 0 instead of the current force and target.
                message = new StringBuffer(String.valueOf(gameData.personNames[0])).append(" 军攻打 ").append(gameData.cityNames[0])
                        .append("...").toString();
                return;
            case 4:
                images[0] = loadImage(122);
                message = new StringBuffer(String.valueOf(gameData.personNames[gameData.forceLords[gameData.currentForce]])).append(" 军攻占了 ")
                        .append(gameData.cityNames[gameData.targetCity]).append("!").toString();
                return;
            case 5:
                images[0] = loadImage(123);
                message = new StringBuffer(String.valueOf(gameData.personNames[gameData.forceLords[gameData.currentForce]])).append(" 军攻打 ").append(gameData.cityNames[gameData.targetCity])
                        .append("失败了!").toString();
                return;
            case 6:
                images[0] = loadImage(124);
                message = " 发生旱灾!波及城市:";
                // Each affected city name is added after a space. A count of 0 leaves only the
                // heading.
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
                message = new StringBuffer(String.valueOf(gameData.personNames[gameData.selectedPerson])).append("跟随 ").append(gameData.personNames[gameData.eventPerson])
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
                message = new StringBuffer(String.valueOf(gameData.personNames[gameData.eventLords[gameData.eventForce]])).append("　同盟解除!").toString();
                return;
            case 15:
                return;
            case 16:
                message = new StringBuffer(String.valueOf(gameData.personNames[gameData.eventPerson])).append("正与敌方会谈中...").toString();
                return;
            case 17:
                message = new StringBuffer("糟了,").append(gameData.personNames[gameData.eventPerson]).append("投奔了")
                        .append(gameData.personNames[gameData.forceLords[gameData.currentForce]]).toString();
                return;
            case 18:
                message = new StringBuffer(String.valueOf(gameData.personNames[gameData.eventPerson])).append(" 势力灭亡了!").toString();
                return;
            case 19:
                message = new StringBuffer(String.valueOf(gameData.personNames[gameData.eventPerson])).append("死亡,新君主 ")
                        .append(gameData.personNames[gameData.eventLords[gameData.eventForce]]).append(" 继位!").toString();
                return;
        }
    }

    /**
     * Sets hasMessage for every event type, including types that do not set a message, so an
     * earlier message may be shown.
     */
    public final void showLordEvent(final byte eventType, final short subjectIdx, final short replacementIdx) {
        final String newLordName;
        final String subjectName;
        this.hasMessage = true;
        switch (eventType) {
            case 2:
                this.message = new StringBuffer(String.valueOf(this.gameData.personNames[subjectIdx])).
                        append("　君主死亡!").toString();
                break;
            case 5:
                this.message = new StringBuffer(String.valueOf(this.gameData.personNames[subjectIdx])).
                        append(" 势力灭亡了!").toString();
                break;
            case 6:
                subjectName = this.gameData.personNames[subjectIdx];
                newLordName = this.gameData.personNames[replacementIdx];
                this.message = new StringBuffer(String.valueOf(subjectName)).
                        append("死亡,新君主 ").
                        append(newLordName).
                        append(" 继位!").toString();
                break;
        }
    }

    /**
     * Releasing any key clears isEnabled, which the repeat handler had set.
     */
    public final void keyReleasee(final int keyCode) {
        this.isEnabled = false;
    }

    public final void keyRepeatee(final int keyCode) {
        // The repeat handler maps only the four direction keys, so holding select or back does not
        // repeat them. Each key is available as a soft or navigation code and as a keypad digit.
        this.isEnabled = true;
        switch (keyCode) {
            case -4:
            case 54:
                // Direction codes are bit values: 1 up, 2 down, 4 left, 8 right, 16 select, 32
                // back.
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
    public final void keyPressee(final int keyCode) {
        switch (keyCode) {
            case -7:
            case 55:
                // While reconnecting, the back key aborts the dialog and sets cancelled rather
                // than acting as a key.
                if (isReconnecting) {
                    Dialog.abort();
                    this.cancelled = true;
                    return;
                }
                // This case uses break while the other cases return; both end the method in the
                // same way.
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
                // In army mode, any key only dismisses the army message and the list never
                // receives it.
                if (armyMode && keyCode > 0) {
                    gameData.dismissArmyMessage();
                    break;
                }
                handleListKey();
                break;
            case 6:
                handleMenuKey2();
                break;
            case 7:
                handlePanelKey();
                break;
            case 8:
                handleAmountKey();
                break;
            case 9:
                handleTroopKey();
                break;
            case 10:
                if (keyCode > 0) {
                    gameData.dismissMessage();
                    break;
                }
                break;
            // Case 11 dismisses the message and then falls through into case 12, so the same key
            // also reaches handleDiplomacyKey; adding a break here changes how that screen
            // responds.
            case 11:
                if (keyCode > 0) {
                    gameData.dismissMessage();
                }
            case 12:
                handleDiplomacyKey();
                break;
            case 13:
                handleCommandKey();
                break;
            case 14:
                handleCommandKey2();
                break;
            case 15:
                handleItemKey();
                break;
            case 16:
                handleEditKey();
                break;
            case 17:
                handleCityKey();
                break;
            case 18:
                handleMenuKey();
                break;
            case 23:
                advanceIntro();
                break;
            case 24:
                handleOptionsKey();
                break;
            case 26:
                handleFire();
                break;
        }
    }

    private final void advanceIntro() {
        // Once the intro has finished, or hasGold is set, the next key starts the game with
        // nextState 1. Execution still continues to the line logic below.
        if (introFinished || hasGold) {
            introFinished = false;
            gameData.nextState = 1;
            sango.showGame();
        }
        // Shows intro lines 0 through 6, one per key press, and then marks the intro finished.
        if (drawLayer < 7) {
            introText = gameData.introLine(drawLayer);
            statusText = introText;
            ++drawLayer;
        } else {
            introFinished = true;
        }

    }

    private final void moveScroll() {
        switch (keyCode) {
            case 1:
                // 上键 - 向上滚动
                if (lastTick > 0) {
                    lastTick--;
                }
                return;
            case 2:
                // 下键 - 向下滚动
                if (lastTick < pageTotal - lastY) {
                    lastTick++;
                }
                return;
            case 32:
                // 返回
                lastTick = 0;
                setScreen((byte) 1);
                return;
            default:
                return;
        }
    }

    private final void handleCommandKey2() {
        switch (keyCode) {
            // 上
            case 1:
                if (editing) {
                    incDigit(digits, digitIndex);
                    // The digit step is undone if the result would be larger than the display
                    // value of the selected field.
                    if (exceedsDigits(displayValues[selectedIndex], digits)) {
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
                    if (exceedsDigits(displayValues[selectedIndex], digits)) {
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
                } else if (confirmMode || armyMode || selectionLocked) {
                    // While confirming, or in army or locked selection mode, left and right switch
                    // between the two choices instead of moving the field.
                    choiceIndex ^= 1;
                } else {
                    selectedIndex = 0;
                }
                return;
            // 右
            case 8:
                if (editing) {
                    digitIndex = prevIndex(digitIndex);
                } else if (confirmMode || armyMode || selectionLocked) {
                    choiceIndex ^= 1;
                } else {
                    selectedIndex = 1;
                }
                return;
            // 选择
            case 16:
                // In confirm mode, select sends the current food and gold picks; choiceIndex is
                // passed along as the second submission flag.
                if (confirmMode) {
                    if (choiceIndex == 0) {
                        gameData.submitExchange(foodPick, goldPick, 0);
                    } else {
                        gameData.submitExchange(foodPick, goldPick, 1);
                    }
                    return;
                }
                if (!confirmMode) {
                    // The first press copies the chosen value into digits, and the second press
                    // writes the digits back. Editing toggles on each press.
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
                // This branch is never reached, since both confirmMode cases return earlier in
                // this method.
                if (confirmMode) {
                    confirmMode = false;
                    if (choiceIndex == 0) {
                        if (selectedIndex == 0) {
                            foodPick = digitsToValue(digits);
                        } else {
                            goldPick = digitsToValue(digits);
                        }
                        gameData.submitExchange(foodPick, goldPick, 0);
                    } else {
                        gameData.submitExchange(foodPick, goldPick, 0);
                    }
                    return;
                }
                return;
            default:
        }
    }

    private final void handleDiplomacyKey() {
        // When an error message is showing, any key closes it and returns to digit editing,
        // without treating the key as input.
        if (errorFlag) {
            errorFlag = false;
            confirmMode = false;
            editing = true;
            return;
        }

        switch (keyCode) {
            // 上
            case 1:
                // Adjusting a digit is undone if the new number would exceed the limit, so the
                // displayed digits stay within range.
                if (editing) {
                    incDigit(digits, digitIndex);
                    // The editable amount is limited to the force's gold, with a maximum of 100.
                    // For example, gold 350 allows at most 100, and gold 40 allows at most 40.
                    short maxValue = gameData.forceGold[gameData.currentForce];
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
                    short maxValue = gameData.forceGold[gameData.currentForce];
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
                    // The second option can be chosen only when the force has supplies. Choosing
                    // it resets the amount to 0.
                    if (gameData.forceSupplies[gameData.currentForce] > 0) {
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

                    if (choiceIndex == 0) {
                        if (selectedIndex == 0) {
                            // A zero amount is refused and the error flag is set. The next key
                            // clears the flag at the top of this method.
                            if (goldAmount == 0) {  // 金钱值为 0
                                errorFlag = true;
                                return;
                            }

                            errorFlag = false;
                            gameData.submitAmount(goldAmount, 0);
                            log("go here");
                            return;
                        }
                        // When the second field is selected, a fixed amount of 200 is sent instead
                        // of the edited value.
                        gameData.submitAmount((short) 200, 0);
                        return;
                    }
                    gameData.submitAmount((short) 0, 1);
                    return;
                }

                return;

            // 模式
            case 32:
                gameData.submitAmount((short) 0, 1);
                return;

            default:
                return;
        }
    }

    private final void handleTroopKey() {
        // A key pressed while the error is showing only dismisses it and moves back to the first
        // row.
        if (errorFlag && keyCode > 0) {
            errorFlag = false;
            confirmMode = false;
            selectedIndex = 0;
            return;
        }
        switch (keyCode) {

            // 上
            case 1:
                // Row 3 is the confirm row. Moving up from it leaves confirm mode, and the same
                // step then moves selection back to row 2.
                if (selectedIndex == 3) {
                    confirmMode = false;
                }

                if (!editing && !confirmMode) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    }
                    // The digit buffer is reloaded from the slot of the newly selected row, so
                    // editing begins from its stored value.
                    digits = valueToDigits(slotLimits[selectedIndex]);
                    return;
                }

                if (editing) {  // 数据编辑状态
                    incDigit(digits, digitIndex);
                    if (exceedsDigits(displayValues[selectedIndex], digits)) {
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

                    // Moving down to row 3 turns on confirm mode and leaves the digit buffer
                    // unchanged, since no slot is edited there.
                    if (selectedIndex == 3) {
                        confirmMode = true;
                        return;
                    }
                    digits = valueToDigits(slotLimits[selectedIndex]);
                    return;
                }

                if (editing) {  // 数据编辑状态
                    decDigit(digits, digitIndex);
                    if (exceedsDigits(displayValues[selectedIndex], digits)) {
                        incDigit(digits, digitIndex);
                        return;
                    }
                }
                return;

            // 左
            case 4:
                // Left moves to a higher digit position and right to a lower one; the position
                // stays between 0 and 3.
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
                if (!confirmMode) {  // 非确认状态
                    if (editing) {
                        slotLimits[selectedIndex] = digitsToValue(digits);
                    } else {
                        digits = valueToDigits(slotLimits[selectedIndex]);
                    }

                    editing = !editing;
                    return;
                }

                // Confirm is refused while all three slots are zero, and the error flag is set.
                // The cancel choice submits whatever slots exist.
                if (choiceIndex == 0) {
                    if (!noTroopsLeft()) {
                        gameData.submitTroops(0, slotLimits);
                    } else {
                        errorFlag = true;
                    }
                } else {
                    gameData.submitTroops(1, slotLimits);
                }
            default:
        }
    }

    /**
     * Returns true only if slots 0 through 2 are all zero or negative.
     */
    private final boolean noTroopsLeft() {
        for (byte i = 0; i < 3; i++) {
            if (slotLimits[i] > 0) {
                return false;
            }
        }
        return true;
    }

    private final void handleCityKey() {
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
                // Columns range from 0 to 3, and changing column moves the selection back to the
                // first row.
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
                    handleCityAction();
                    return;
                }

                // Cancelling with an archive hands control back through nextState 2; without one,
                // it ends the command with code 1.
                if (hasArchive) {
                    gameData.nextState = 2;
                } else {
                    gameData.finishCityCommand(1);
                }
                return;

            // 模式
            case 32:
                if (hasArchive) {
                    gameData.nextState = 2;
                } else {
                    gameData.finishCityCommand(1);
                }
                return;
        }

    }

    private final void handleCityAction() {
        // Each branch ends with either gameData.nextState (when hasArchive) or finishCityCommand:
        // 0 on success, 2 when gold is short, 3 when the stat gate fails. Both paths have to keep
        // the same outcome codes.
        byte type = getStatValue(columnIndex, selectedIndex);
        // Types 15 and 23 need primaryStat above 95; a value of exactly 95 is rejected and no gold
        // is taken.
        if (type == 15 || type == 23) {
            if (gameData.primaryStat[gameData.selectedPerson] <= 95) {
                if (hasArchive) {
                    gameData.nextState = 4;
                } else {
                    gameData.finishCityCommand(3);
                }
                return;
            }
            if (tryPayCost(type)) {
                if (!hasArchive) {
                    gameData.commandDone[gameData.currentForce] = 1;
                    gameData.finishCityCommand(0);
                } else {
                    gameData.armyCommandDone[gameData.currentArmy] = 1;
                    gameData.nextState = 1;
                }
            } else {
                if (hasArchive) {
                    gameData.nextState = 3;
                } else {
                    gameData.finishCityCommand(2);
                }
            }
            return;
        }
        // Type 22 requires primaryStat above 90, and type 30 below requires secondaryStat above
        // 90. Any other type skips the stat gate and only checks gold.
        if (type == 22) {
            if (gameData.primaryStat[gameData.selectedPerson] <= 90) {
                if (hasArchive) {
                    gameData.nextState = 4;
                } else {
                    gameData.finishCityCommand(3);
                }
                return;
            }
            if (tryPayCost(type)) {
                if (!hasArchive) {
                    gameData.commandDone[gameData.currentForce] = 1;
                    gameData.finishCityCommand(0);
                } else {
                    gameData.armyCommandDone[gameData.currentArmy] = 1;
                    gameData.nextState = 1;
                }
            } else {
                if (hasArchive) {
                    gameData.nextState = 3;
                } else {
                    gameData.finishCityCommand(2);
                }
            }
            return;
        }
        if (type == 30) {
            if (gameData.secondaryStat[gameData.selectedPerson] <= 90) {
                if (hasArchive) {
                    gameData.nextState = 4;
                } else {
                    gameData.finishCityCommand(3);
                }
                return;
            }
            if (tryPayCost(type)) {
                if (!hasArchive) {
                    gameData.commandDone[gameData.currentForce] = 1;
                    gameData.finishCityCommand(0);
                } else {
                    gameData.armyCommandDone[gameData.currentArmy] = 1;
                    gameData.nextState = 1;
                }
            } else {
                if (hasArchive) {
                    gameData.nextState = 3;
                } else {
                    gameData.finishCityCommand(2);
                }
            }
            return;
        }
        // For types without a stat gate, neither commandDone nor armyCommandDone is set, so the
        // force or army is not marked as having used its command.
        if (tryPayCost(type)) {
            if (hasArchive) {
                gameData.nextState = 1;
            } else {
                gameData.finishCityCommand(0);
            }
            return;
        }
        if (hasArchive) {
            gameData.nextState = 3;
        } else {
            gameData.finishCityCommand(2);
        }
        return;
    }

    /**
     * Gold is deducted only when it covers the full cost; otherwise nothing changes and false is
     * returned. With hasArchive, the army's gold is spent and the skill is written at posX;
     * otherwise the current force's gold is spent and the skill goes to selectedPerson. Column 3
     * writes to extraSkills and every other column writes to skills.
     */
    private final boolean tryPayCost(final byte type) {
        short cost = gameData.skillCosts[type];
        if (hasArchive) {
            if (gameData.armyGold < cost) {
                return false;
            }
            gameData.armyGold -= cost;
            if (columnIndex == 3) {
                gameData.extraSkills[posX] = type;
            } else {
                gameData.skills[posX] = type;
            }
        } else {
            if (gameData.forceGold[gameData.currentForce] < cost) {
                return false;
            }
            gameData.forceGold[gameData.currentForce] -= cost;
            if (columnIndex == 3) {
                gameData.extraSkills[gameData.selectedPerson] = type;
            } else {
                gameData.skills[gameData.selectedPerson] = type;
            }
        }
        return true;
    }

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
                // Each option is kept within its limit: options 0 and 1 are 0 or 1, and option 2
                // is 0 through 4.
                dataBuffer[menuIndex]--;
                if (dataBuffer[menuIndex] < 0) {
                    dataBuffer[menuIndex] = 0;
                }
                return;

            // right
            case 8:
                if (confirmMode) {
                    choiceIndex = 1;
                    return;
                }
                dataBuffer[menuIndex]++;
                if (menuIndex < 2 && dataBuffer[menuIndex] > 1) {
                    dataBuffer[menuIndex] = 1;

                }
                if (menuIndex == 2 && dataBuffer[menuIndex] > 4) {
                    dataBuffer[menuIndex] = 4;
                }
                return;

            // select
            case 16:
                if (!confirmMode) {
                    confirmMode = true;
                    return;
                }
                if (choiceIndex == 0) {
                    // Option 0 set to zero sets paused. Music starts only when paused and
                    // musicMode is 0; otherwise the image cache is cleared, and music stops when
                    // unpaused with musicMode above 0.
                    menuMode = dataBuffer[2];
                    if (dataBuffer[0] == 0) {
                        paused = true;
                    } else {
                        paused = false;
                    }
                    if (paused) {
                        if (musicMode == 0) {
                            playMusic(1);
                        } else {
                            clearImageCache(menuMode);
                        }
                    } else if (musicMode > 0) {
                        clearImageCache(menuMode);
                        stopMusic();
                    }
                }
                // Both the confirm and cancel choices return to screen 6; only choice 0 applies
                // the settings.
                setScreen((byte) 6);
                return;

            // mode, return
            case 32:
                setScreen((byte) 6);
                return;
        }
    }
}
