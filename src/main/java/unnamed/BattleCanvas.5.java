package unnamed;
import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

public final class BattleCanvas extends JavaMagicGameCanvas implements CommandListener {
    private Image[] images = new Image[10];
    private Image cursorImage;
    private Image cityImage;
    private Image backgroundImage;
    private Image iconImage;
    public GameData gameData;
    private int screenWidth;
    private boolean hasMessage = false;

    public int[] colors = {16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863, 15147367, 2211047, 9299745, 6513507};   public int fontHeight = this.font.getHeight();  public String statusText = "";
    private String message = null;
    public VolumeControl volumeControl = null;    public byte menuMode = 1;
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
    public short posX;
    public short posY;
    public byte arrowIndex;
    public short cursorSlot;
    public short itemId2;
    public short endX;
    public short endY;
    public byte equipSlot;
    private byte menuColumn;
    public boolean hasItem;
    public int gridX;
    public int gridY;
    public boolean confirmed;
    public boolean connecting;
    public boolean hidden;
    private byte arrowDirection;
    private boolean inShop;
    public byte animStep;
    public byte animFrame;
    public byte actionIndex;
    public boolean animating;
    public byte actionStep;
    public boolean hasSound;
    public byte cityIndex;
    public byte counter;
    public byte centerSlot;
    public boolean finished;
    public String battleMessage;
    public int animX;

    /**
     * This runs once per repaint. Each call draws one frame and advances animFrame, so the
     * animation takes 19 calls plus one final call. After that it either hands control to the
     * command prompt (side true) or moves to the next animStep.
     */
    private final void animateCursor(Graphics g, boolean side) {
        try {

            if (side) {
                // The x position slides 4 px per frame. For example, frames 0 to 18 give x = 55 to
                // 127.
                int frame = 55 + this.animFrame * 4;
                if (this.animFrame < 19) {
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.animX, 20);
                    // The odd and even frames alternate between sheet columns at x = 300 and x =
                    // 840, which produces a flicker.
                    g.drawRegion(this.images[2], 300 + this.animFrame % 2 * 540, 0, 60, 60, 0, frame, this.animX, 20);
                    this.animFrame++;
                    return;
                }
                // animStep, actionStep and actionIndex are reset here so the next command cycle
                // starts from its first step.
                this.animStep = 1;
                this.animFrame = 0;
                g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.animX, 20);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.animX, 20);
                this.actionStep = 0;
                this.actionIndex = 0;
                this.animating = true;
                this.battleMessage = "请选择执行命令";
                return;
            }
            int frame = 5 + this.animFrame * 4;
            if (this.animFrame < 19) {
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.animX, 20);
                g.drawRegion(this.images[2], 300 + this.animFrame % 2 * 540, 0, 60, 60, 0, frame, this.animX, 20);
                this.animFrame++;
                return;
            }
            g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.animX, 20);
            g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 77, this.animX, 20);
            this.animStep++;
            this.animFrame = 0;

            return;
        } catch (Exception e) {

            return;
        }
    }

    /**
     * The first three calls show sheet columns 2 to 4, with a 4 px bob on odd frames. The fourth
     * call applies calcAttack damage from the other side.
     */
    private final void animateDamage(Graphics g, boolean side) {
        try {

            if (side) {
                byte attackPower = 0;
                if (this.animFrame < 3) {
                    attackPower = (byte) (this.animFrame + 2);
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.animX, 20);
                    g.drawRegion(this.images[2], 60 * attackPower, 0, 60, 60, 2, 55 - 8 * (attackPower % 2), this.animX, 20);
                    this.animFrame++;
                    return;
                }
                attackPower = this.gameData.calcAttack(this.posY, this.gameData.rateY, this.gameData.bonusY);
                int attackingSupplies;
                // Any result below 1 is clamped to 0 and ends the fight through startBattleAnim.
                // Otherwise supplies could go negative and the status bar would read wrong.
                if ((attackingSupplies = this.gameData.supplies[this.posX] - attackPower) < 1) {
                    this.gameData.supplies[this.posX] = 0;
                    startBattleAnim(true, 0);
                    return;
                }
                g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.animX, 20);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.animX, 20);
                this.gameData.supplies[this.posX] -= attackPower;
                this.animStep++;
                this.animFrame = 0;

                return;
            }
            byte attackPower = 0;
            if (this.animFrame < 3) {
                attackPower = (byte) (this.animFrame + 2);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.animX, 20);
                g.drawRegion(this.images[2], 60 * attackPower, 0, 60, 60, 0, 73 + 8 * (attackPower % 2), this.animX, 20);
                this.animFrame++;
                return;
            }
            attackPower = this.gameData.calcAttack(this.posX, this.gameData.rateX, this.gameData.bonusX);
            int attackingSupplies;
            if ((attackingSupplies = this.gameData.supplies[this.posY] - attackPower) < 1) {
                this.gameData.supplies[this.posY] = 0;
                startBattleAnim(false, 1);
                return;
            }
            g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 73, this.animX, 20);
            g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.animX, 20);
            this.gameData.supplies[this.posY] -= attackPower;
            this.animStep++;
            this.animFrame = 0;

            return;
        } catch (Exception e) {

            return;
        }
    }

    /**
     * The first five calls show sheet columns 0 to 4. The sixth call applies counter damage.
     */
    private final void animateTroops(Graphics g, boolean side) {
        try {

            if (side) {
                if (this.animFrame < 5) {
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.animX, 20);
                    g.drawRegion(this.images[2], 60 * this.animFrame, 0, 60, 60, 2, 51, this.animX, 20);
                    this.animFrame++;
                    return;
                }
                byte counterDamage = this.gameData.calcCounter(this.posY, this.gameData.rateY, this.gameData.bonusY);
                int updatedSupplies;
                if ((updatedSupplies = this.gameData.supplies[this.posX] - counterDamage) < 1) {
                    this.gameData.supplies[this.posX] = 0;
                    startBattleAnim(true, 0);
                    return;
                }
                g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.animX, 20);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.animX, 20);
                this.gameData.supplies[this.posX] -= counterDamage;
                this.animStep++;
                this.animFrame = 0;

                return;
            }
            if (this.animFrame < 5) {
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.animX, 20);
                g.drawRegion(this.images[2], 60 * this.animFrame, 0, 60, 60, 0, 75, this.animX, 20);
                this.animFrame++;
                return;
            }
            byte counterDamage = this.gameData.calcCounter(this.posX, this.gameData.rateX, this.gameData.bonusX);
            int updatedSupplies;
            if ((updatedSupplies = this.gameData.supplies[this.posY] - counterDamage) < 1) {
                this.gameData.supplies[this.posY] = 0;
                startBattleAnim(false, 1);
                return;
            }
            g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 73, this.animX, 20);
            g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.animX, 20);
            this.gameData.supplies[this.posY] -= counterDamage;
            this.animStep++;
            this.animFrame = 0;

            return;
        } catch (Exception e) {

            System.out.println(e.toString());
            return;
        }
    }

    /**
     * Frame steps 0 to 10 play a fixed 11-frame strip, then one more call settles the exchange.
     * Sheet columns run 5 to 10, then 0 to 4. For example, step 6 shows column 0.
     */
    public final void animateMove(Graphics g, boolean side) {
        try {

            if (side) {
                if (this.animFrame < 11) {

                    int animFrame = 0;
                    if (this.animFrame < 6) {
                        animFrame = this.animFrame + 5;
                    } else {
                        animFrame = this.animFrame - 6;
                    }
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.animX, 20);
                    g.drawRegion(this.images[2], 60 * animFrame, 0, 60, 60, 2, 51, this.animX, 20);
                    this.animFrame++;
                    return;
                }
                byte advanceDelta;
                // A positive balance costs posX that many supplies. Zero or negative costs posY,
                // handled below.
                if ((advanceDelta = this.gameData.calcBalance(this.posY, this.gameData.rateY, this.gameData.bonusY)) > 0) {
                    int updatedSupplies;
                    if ((updatedSupplies = this.gameData.supplies[this.posX] - advanceDelta) < 1) {
                        this.gameData.supplies[this.posX] = 0;
                        startBattleAnim(true, 0);
                        return;
                    }
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.animX, 20);
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.animX, 20);
                    this.gameData.supplies[this.posX] -= advanceDelta;
                    this.animStep++;
                    this.animFrame = 0;
                    return;
                }
                int updatedSupplies;
                // Here advanceDelta is zero or negative, so adding it lowers posY's supplies. A
                // zero delta still ends the step with nothing lost.
                if ((updatedSupplies = this.gameData.supplies[this.posY] + advanceDelta) < 1) {
                    this.gameData.supplies[this.posY] = 0;
                    startBattleAnim(false, 0);
                    return;
                }
                g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.animX, 20);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 51, this.animX, 20);
                this.gameData.supplies[this.posY] += advanceDelta;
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
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.animX, 20);
                g.drawRegion(this.images[2], 60 * animFrame, 0, 60, 60, 0, 75, this.animX, 20);
                this.animFrame++;
                return;
            }
            byte advanceDelta;
            // The opposite side reads the same balance with the sign reversed. A negative result
            // costs posX, and zero or positive costs posY.
            if ((advanceDelta = this.gameData.calcBalance(this.posX, this.gameData.rateX, this.gameData.bonusX)) < 0) {
                int updatedSupplies;
                if ((updatedSupplies = this.gameData.supplies[this.posX] + advanceDelta) < 1) {
                    this.gameData.supplies[this.posX] = 0;
                    startBattleAnim(true, 1);
                    return;
                }
                g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 73, this.animX, 20);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.animX, 20);
                this.gameData.supplies[this.posX] += advanceDelta;
                this.animStep++;
                this.animFrame = 0;
                return;
            }
            int updatedSupplies;
            if ((updatedSupplies = this.gameData.supplies[this.posY] - advanceDelta) < 1) {
                this.gameData.supplies[this.posY] = 0;
                startBattleAnim(false, 1);
                return;
            }
            g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 73, this.animX, 20);
            g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.animX, 20);
            this.gameData.supplies[this.posY] -= advanceDelta;
            this.animStep++;
            this.animFrame = 0;

            return;
        } catch (Exception e) {

            return;
        }
    }

    /**
     * This marks a fallen side. cityIndex 1 makes drawBattleFrame show the defeat pose on its next
     * pass. hasSound records which side fell, and pos picks the row offset used there.
     */
    private final void startBattleAnim(boolean side, int pos) {
        this.cityIndex = 1;
        this.hasSound = side;
        this.centerSlot = (byte) pos;
    }

    /**
     * Types 1 and 3 mirror each other. Type 1 runs the attack animation for side true and the
     * cursor for side false, and type 3 does the reverse. For type 2, idx picks damage (0), troops
     * (1) or move (2). Any other idx draws nothing.
     */
    private final void drawAnimation(Graphics g, int type, byte idx, boolean side) {
        if (type == 1) {
            if (side) {
                drawAttackAnimation(g, side);
            } else {
                animateCursor(g, side);
            }
        } else if (type == 2) {
            switch (idx) {
                case 0:
                    animateDamage(g, side);
                    break;
                case 1:
                    animateTroops(g, side);
                    break;
                case 2:
                    animateMove(g, side);
                    break;
            }
        } else if (type == 3) {
            if (side) {
                animateCursor(g, side);
            } else {
                drawAttackAnimation(g, side);
            }
        }
    }

    /**
     * cityIndex selects the scene. 1 is a defeat, 2 is a stand-off that ends when finished is set,
     * 3 is a one-sided pose, and any other value is the idle pose.
     */
    private final void drawBattleFrame(Graphics g) {
        drawStatusBar(g);
        if (this.cityIndex == 1) {
            if (!this.hasSound) {

                this.battleMessage = new StringBuffer(String.valueOf(this.gameData.sideNames[this.posY])).append("战亡沙场.").toString();
                // On this branch counter jumps straight to 3, so the 20 ms pause happens only
                // once. On the other branch counter rises by one per frame, so the pause happens
                // up to three times.
                if (this.counter < 3) {
                    // centerSlot shifts the fallen figure one row down the screen. Row 0 sits at y
                    // = 5, and row 1 at y = 65.
                    g.drawRegion(this.images[2], 660, 0, 60, 60, 0, 5 + 60 * this.centerSlot, this.animX + 10, 20);
                    g.drawRegion(this.images[2], 780, 0, 60, 60, 2, 51 + 64 * this.centerSlot, this.animX + 20, 20);
                    this.counter = 3;
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {

                        System.out.println(e.toString());
                    }
                } else {
                    g.drawRegion(this.images[2], 660, 0, 60, 60, 0, 5 + 60 * this.centerSlot, this.animX + 10, 20);
                    g.drawRegion(this.images[2], 780, 0, 60, 60, 2, 51 + 64 * this.centerSlot, this.animX + 20, 20);
                }
            } else {

                this.battleMessage = new StringBuffer(String.valueOf(this.gameData.sideNames[this.posX])).append("战亡沙场.").toString();
                if (this.counter < 3) {
                    g.drawRegion(this.images[2], 780, 0, 60, 60, 0, 5 + 60 * this.centerSlot, this.animX + 20, 20);
                    g.drawRegion(this.images[2], 660, 0, 60, 60, 2, 51 + 64 * this.centerSlot, this.animX + 10, 20);
                    this.counter++;
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {

                        System.out.println(e.toString());
                    }
                } else {
                    g.drawRegion(this.images[2], 780, 0, 60, 60, 0, 5 + 60 * this.centerSlot, this.animX + 20, 20);
                    g.drawRegion(this.images[2], 660, 0, 60, 60, 2, 51 + 64 * this.centerSlot, this.animX + 10, 20);
                }
            }
        } else {
            if (this.cityIndex == 2) {
                // Clearing finished and cityIndex here, and setting actionIndex to 3, hands
                // control back after the stand-off. Without it this branch would repeat every
                // frame.
                if (this.finished) {
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.animX, 20);
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.animX, 20);
                    this.finished = false;
                    this.cityIndex = 0;
                    this.actionIndex = 3;
                    this.animating = false;
                } else {
                    if (!this.hasSound) {
                        g.drawRegion(this.images[2], 660, 0, 60, 60, 0, 5, this.animX, 20);
                        g.drawRegion(this.images[2], 720, 0, 60, 60, 2, 115, this.animX, 20);
                    } else {
                        g.drawRegion(this.images[2], 720, 0, 60, 60, 0, 5, this.animX, 20);
                        g.drawRegion(this.images[2], 660, 0, 60, 60, 2, 115, this.animX, 20);
                    }

                }
                return;
            }
            if (this.cityIndex == 3) {
                if (!this.hasSound) {
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.animX, 20);
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 115, this.animX, 20);
                } else {
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 5, this.animX, 20);
                    g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.animX, 20);
                }
            } else {
                g.drawRegion(this.images[2], 300, 0, 60, 60, 0, 5, this.animX, 20);
                g.drawRegion(this.images[2], 300, 0, 60, 60, 2, 115, this.animX, 20);
            }
        }
    }

    /**
     * Both supply bars are 100 one-pixel ticks scaled by 3/4 with integer division. Each bar spans
     * 75 px: x = 10 to 84 on the left and 166 down to 92 on the right. Some ticks land on the same
     * x, and the later tick's colour wins. Supplies of 100 or more fill the bar.
     */
    private final void drawStatusBar(Graphics g) {
        g.drawImage(this.images[0], 0, 0, 20);
        g.setColor(16777215);
        // The names are centred at one quarter and three quarters of the screen width. Anchor 17
        // is top and horizontal centre.
        g.drawString(this.gameData.sideNames[this.posX], this.screenWidth >> 2, 1, 17);
        g.drawString(this.gameData.sideNames[this.posY], this.screenWidth * 3 >> 2, 1, 17);
        g.setColor(0);
        this.statusText = this.battleMessage;
        drawStatusLine(g);
        g.setColor(16275794);
        g.drawString(String.valueOf(this.gameData.supplies[this.posX]), 0, 29, 0);
        // Anchor 24 is top and right, so the posY value ends flush with the right screen edge.
        g.drawString(String.valueOf(this.gameData.supplies[this.posY]), this.screenWidth, 29, 24);
        byte i;
        for (i = 0; i < 100; i++) {
            if (i < this.gameData.supplies[this.posX]) {
                g.setColor(16275794);
            } else {
                g.setColor(16777215);
            }
            g.drawLine(10 + i * 3 / 4, 24, 10 + i * 3 / 4, 29);
        }
        for (i = 0; i < 100; i++) {
            if (i < this.gameData.supplies[this.posY]) {
                g.setColor(16275794);
            } else {
                g.setColor(16777215);
            }
            g.drawLine(166 - i * 3 / 4, 24, 166 - i * 3 / 4, 29);
        }
    }

    /**
     * equipSlot 1 shows formation select. 2 runs the event and turn phases. Any other value draws
     * nothing here.
     */
    private final void drawMainScreen(Graphics g) {
        switch (this.equipSlot) {
            case 1:
                drawFormationSelect(g);
                break;
            case 2:
                // The formation images are dropped here so they can be freed. drawFormationSelect
                // reloads them if it is shown again.
                this.backgroundImage = null;
                this.cityImage = null;
                if (this.gameData.eventType > 0) {
                    // The loss amount is only appended for event types above 4, and only when it
                    // is positive.
                    if (this.gameData.eventType > 4 && this.gameData.lossValue > 0) {
                        this.message = new StringBuffer(String.valueOf(GameText.eventMessages[this.gameData.eventType])).append(" 体力减少").append(String.valueOf(this.gameData.lossValue)).toString();
                    } else {
                        this.message = GameText.eventMessages[this.gameData.eventType];
                    }
                    // hasMessage is set only if an event was already seen before this one, so the
                    // first event alone leaves it false.
                    if (this.hasItem) {
                        this.hasMessage = true;
                    }
                    this.hasItem = true;
                    // A side with no supplies left cannot act, so the opposing side's pending
                    // action is picked instead.
                    if (this.gameData.supplies[this.posX] == 0) {
                        this.gameData.pendingAction[this.posY] = this.gameData.pickAction(false);
                    } else {
                        this.gameData.pendingAction[this.posX] = this.gameData.pickAction(true);
                    }
                } else {
                    switch (this.gameData.turnPhase) {
                        case 0:
                            // Phase 0 runs once. It picks the raid target from the selected column
                            // and moves to phase 1, so the battle screen is first drawn on the
                            // next repaint.
                            this.gameData.turnPhase = 1;
                            this.gameData.setRaidTarget(this.menuColumn);
                            this.gameData.enemyState = 1;
                            break;
                        case 1:
                            drawBattleScreen(g);
                            break;
                        case 2:
                            drawStatsPanel(g);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * The totals add entries 1 to 3 only. Entry 0 is left out. They are held in shorts, so large
     * values would wrap.
     */
    private final void drawStatsPanel(Graphics g) {
        g.drawRegion(this.images[1], 0, 65, 170, 109, 0, 3, 88, 20);
        short totalGold = 0;
        short totalFood = 0;
        for (byte i = 1; i < 4; i++) {
            totalGold += this.gameData.generalGold[i];
            totalFood += this.gameData.generalFood[i];
        }
        g.setColor(16275794);
        g.drawString(String.valueOf(totalFood), 100, 175, 20);
        g.setColor(16777215);
        g.drawImage(this.images[5], 8, 89, 20);
        g.drawString(this.gameData.sideNames[this.posX], 30, 138, 17);
        g.drawString(String.valueOf(this.gameData.supplies[this.posX]), 43, 160, 20);
        g.drawString(String.valueOf(this.gameData.reserves[this.posX]), 100, 160, 20);
        g.drawString(String.valueOf(this.gameData.turnCount), 155, 160, 20);
        g.drawString(String.valueOf(totalGold), 43, 175, 20);
        for (byte i = 0; i < 4; i++) {
            g.drawString(GameText.resourceNames[this.gameData.resourceIds[i]], 125, 90 + i * 14, 20);
        }
        // The cursor steps 14 px per row to line up with the 14 px resource list above.
        g.drawImage(this.cursorImage, 115, 95 + this.gameData.selectedRow * 14, 0);
        if (this.inShop) {
            drawShopPanel(g);
        }
    }

    /**
     * Each image is loaded only once and then kept until drawMainScreen clears it in slot 2.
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
        drawAttackAnimation(g, GameText.formationIds[0][1]);
        g.setColor(16275794);
        // Each formation box is 33 px apart. For example, column 2 draws at x = 91.
        g.drawRect(25 + this.menuColumn * 33, 114, 27, 27);
        g.drawImage(this.images[5], 29, 52, 20);
        g.drawImage(this.images[6], 107, 52, 20);
        g.setColor(16777215);
        g.drawString(this.gameData.sideNames[this.posX], 52, 102, 17);
        g.drawString(this.gameData.sideNames[this.posY], 130, 102, 17);
        g.setColor(0);
        this.statusText = "阵型选择";
        drawStatusLine(g);
    }

    private final void drawGrid(Graphics g) {
        g.setColor(0);
        int gridWidth = 0;
        int gridHeight = 0;
        // Each grid cell is 3 px, and the frame sits 1 px outside the origin at 58, 108. For
        // example, a 10 by 10 grid gives a 32 by 32 rectangle.
        this.gridX = 58;        this.gridY = 108;        g.drawRect(57, 107, this.gameData.gridWidth * 3 + 2, this.gameData.gridHeight * 3 + 2);
    }

    private final void drawBattleScreen(Graphics g) {
        drawMarkerL(g);
        g.drawRegion(this.images[1], 0, 0, 170, 65, 0, 3, 134, 20);
        g.setColor(16275794);
        // The high nibble picks the level name. For example, 0x52 >> 4 = 5.
        int goldIncome = this.gameData.pickedGold >> 4;
        int foodIncome = this.gameData.pickedFood >> 4;
        g.drawString(GameText.levelNames[goldIncome], 53, 180, 20);
        g.drawString(GameText.levelNames[foodIncome], 125, 180, 24);
        g.setColor(16777215);
        g.drawImage(this.images[5], 3, 133, 20);
        g.drawImage(this.images[6], 131, 133, 20);
        g.setColor(16777215);
        g.drawString(this.gameData.sideNames[this.posX], 24, 182, 17);
        g.drawString(this.gameData.sideNames[this.posY], 152, 182, 17);
        // Stats are refreshed before the per-row values are drawn so the numbers match the current
        // state.
        this.gameData.refreshStats();
        for (byte i = 0; i < 4; i++) {
            g.drawString(String.valueOf(this.gameData.generalGold[i]), 78, 135 + i * 14, 24);
            g.drawString(String.valueOf(this.gameData.generalFood[i]), 101, 135 + i * 14, 20);
        }
        drawGrid(g);
        // Heroes are drawn as slot type 0 and cities as type 1. This is done after the grid so
        // they appear on top of it.
        for (byte i = 0; i < this.gameData.heroCount; i++) {
            drawItemSlot(g, (byte) 0, i);
        }        for (byte i = 0; i < this.gameData.cityCount; i++) {
            drawItemSlot(g, (byte) 1, i);
        }
        // The markers are drawn last so they overlay the slots. confirmed is set by
        // setSelectionRegion.
        if (this.confirmed) {
            drawMarkerK(g);
        }
        if (this.connecting) {
            drawMarkerJ(g);
        }
        if (this.hidden) {
            drawMarkerI(g);
        }
    }

    /**
     * This draws only when the cell column is above 1. The marker goes one cell to the left, and
     * the row is clamped to 0. Cells are 16 px, shifted by arrowIndex.
     */
    private final void drawMarkerI(Graphics g) {

        if (this.gameData.cellIndex[1][0] > 1) {

            int startX = this.gameData.cellIndex[1][0] - 1;

            int startY = 0;
            if ((startY = this.gameData.cellCounts[1][0] - 1) < 0) startY = 0;
            // The marker image is loaded on first use and shared by both markers.
            if (this.images[7] == null) {
                this.images[7] = loadImage(105);
            }
            g.drawImage(this.images[7], 16 * (startX - this.arrowIndex), 16 * startY, 20);
        }
    }

    /**
     * This draws only when the column is below 13. The marker goes one cell to the right, using
     * the same 16 px scaling and row clamp as drawMarkerI.
     */
    private final void drawMarkerJ(Graphics g) {

        if (this.gameData.cellIndex[0][0] < 13) {

            int startX = this.gameData.cellIndex[0][0] + 1;

            int startY = 0;
            if ((startY = this.gameData.cellCounts[0][0] - 1) < 0) startY = 0;
            if (this.images[7] == null) {
                this.images[7] = loadImage(105);
            }
            g.drawImage(this.images[7], 16 * (startX - this.arrowIndex), 16 * startY, 20);
        }
    }

    /**
     * Cell coordinates are scaled by 16 into pixels. Only a purely vertical or purely horizontal
     * move sets the arrow. A diagonal move or a zero-length move keeps the previous arrowDirection
     * and images[3], but still sets confirmed.
     */
    public final void setSelectionRegion(byte startX, byte startY, byte endXByte, byte endYByte, boolean fromCursor) {
        this.cursorSlot = (short) (16 * startX);
        this.itemId2 = (short) (16 * startY);
        this.endX = (short) (16 * endXByte);
        this.endY = (short) (16 * endYByte);
        boolean shouldUpdate = true;
        // At level 5 of the relevant resource (gold when fromCursor is true, food otherwise), the
        // arrow is cut from column 0 of images[4] instead of column 16.
        if (this.gameData.pickedGold >> 4 == 5 && fromCursor || this.gameData.pickedFood >> 4 == 5 && !fromCursor) {
            shouldUpdate = false;
        }
        if (this.cursorSlot == this.endX && this.itemId2 < this.endY) {
            // The directions follow the keypad layout: 8 is down, 2 is up, 6 is right and 4 is
            // left. The tile is rotated with the Sprite transforms: 5 is 90°, 6 is 270°, 0 is none
            // and 2 is mirror.
            this.arrowDirection = 8;
            if (!shouldUpdate) {
                this.images[3] = Image.createImage(this.images[4], 0, 0, 16, 16, 5);
            } else {
                this.images[3] = Image.createImage(this.images[4], 16, 0, 16, 16, 5);
            }
        } else if (this.cursorSlot == this.endX && this.itemId2 > this.endY) {
            this.arrowDirection = 2;
            if (!shouldUpdate) {
                this.images[3] = Image.createImage(this.images[4], 0, 0, 16, 16, 6);
            } else {
                this.images[3] = Image.createImage(this.images[4], 16, 0, 16, 16, 6);
            }
        } else if (this.cursorSlot < this.endX && this.itemId2 == this.endY) {
            this.arrowDirection = 6;
            if (!shouldUpdate) {
                this.images[3] = Image.createImage(this.images[4], 0, 0, 16, 16, 0);
            } else {
                this.images[3] = Image.createImage(this.images[4], 16, 0, 16, 16, 0);
            }
        } else if (this.cursorSlot > this.endX && this.itemId2 == this.endY) {
            this.arrowDirection = 4;
            if (!shouldUpdate) {
                this.images[3] = Image.createImage(this.images[4], 0, 0, 16, 16, 2);
            } else {
                this.images[3] = Image.createImage(this.images[4], 16, 0, 16, 16, 2);
            }
        }
        this.confirmed = true;
    }
}
