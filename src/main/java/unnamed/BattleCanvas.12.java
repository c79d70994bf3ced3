package unnamed;

import com.alcatelonetouchx.JavaMagicGameCanvas;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import sango.Sango;

public final class BattleCanvas extends JavaMagicGameCanvas implements CommandListener {

    private Image[] images = new Image[10];
    private Image cursorImage, buttonImage;
    private Image backgroundImage;
    public byte keyCode = 0;
    public GameData gameData;
    private int screenWidth;
    private byte selectedIndex = 0;
    private boolean hasMessage = false;
    private byte choiceIndex = 0;

    public int[] colors = {
        0xffffff, 0xffff00, 0xff7363,
        0x319a98, 0x9c21e7, 0xad0808,
        0xffa500, 0x214ae7,
        0xe72167, 0x21bce7, 0x8de721, 0x636363,};
    public int fontHeight = font.getHeight();
    public String statusText = "";
    private String message = null;
    private String forumUrl = "www.gamehost.example/forum";
    public byte[] dataBuffer;
    private byte subState;
    public boolean isActive;
    private boolean errorFlag;
    public Sango sango;

    public boolean flagF;
    public boolean attackMode;
    public boolean flagH;
    public boolean flagI;
    public boolean flagJ;
    public boolean flagK;
    public boolean flagL;
    public byte formationIndex;
    public byte maxPartySize;
    public byte currentPartyIndex;
    public boolean canCreate;
    public boolean canSave;
    public byte auxState;
    public boolean dirty;
    public String dialogText;
    public short posY;
    public boolean canRetreat;
    public byte arrowIndex;
    public short cursorSlot;
    public short endX;
    public short endY;
    public int gridY;
    public boolean confirmed;
    public boolean connecting;
    public boolean hidden;
    public byte cursorRow;
    private int lastTick;
    public byte loginField;
    public Form mainForm, passwordForm, helpForm;
    public Command okCommand, backCommand;
    public TextField nameField, spyField, passwordField;
    private String userName, password;
    private byte inputError;
    public byte[] heroIndex;
    public byte[] cityOrder;
    public byte[][] generalStats;
    public short[] imageIds;
    private byte inputStage;
    private byte heroSelection;
    private boolean inputDone;
    private boolean editing2;
    private String inputBuffer;
    private boolean isReconnecting;
    public String[] archiveNames;
    public byte archiveIndex;
    private String platform;
    private int lastKey;
    private boolean cancelled;
    public boolean canSelect;
    public boolean hasSavedAccount;
    private boolean isDownloading;
    private byte downloadStep;
    public byte[][] archives;
    public HttpLoader controller;

    private final void processKey() {
        if (hasMessage) {
            hasMessage = false;

            return;
        }

        switch (this.keyCode) {
            case 1:
                if (editing2) {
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
                if (inputDone) {
                    raiseStat(selectedIndex);
                    return;
                }
                if (inputStage > 0) {
                    inputStage--;
                }
                return;
            case 2:
                if (editing2) {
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
                if (inputDone) {
                    lowerStat(selectedIndex);
                    return;
                }
                if (inputStage < 2) {
                    inputStage++;
                }
                return;
            case 4:
                if (!inputDone && !editing2) {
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
                            inputDone = false;
                        }
                    } else {
                        choiceIndex ^= 1;
                    }
                }
                return;
            case 8:
                if (!inputDone && !editing2) {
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
                    if (editing2) {
                        editing2 = false;
                        return;
                    }
                    if ((selectedIndex > 1) && (heroSelection != 2)) {
                        inputDone = !inputDone;
                        return;
                    }
                    if (selectedIndex == 0) {
                        editing2 = true;
                        return;
                    }
                    if (selectedIndex == 1) {
                        if (helpForm == null) {
                            helpForm = new Form("武将名");
                            this.helpForm.append(nameField);
                            this.helpForm.addCommand(okCommand);
                            this.helpForm.addCommand(backCommand);
                            this.helpForm.setCommandListener(this);
                        }
                        Display.getDisplay(sango).setCurrent(helpForm);
                        return;
                    }
                    return;
                }
                if (inputStage == 2) {
                    if (choiceIndex == 0) {
                        if (inputBuffer.compareTo("") == 0) {
                            hasMessage = true;
                            message = "武将名不能为空!";
                            return;
                        }
                        log("pre create OK!");
                        try {
                            Random rnd = new Random();
                            short newID = findFreeGeneralSlot();
                            this.log(new StringBuffer("newID:").append(newID).toString());
                            gameData.generalIds[newID] = newID;
                            gameData.generalNames[newID] = inputBuffer;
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
                            gameData.customPortraits[newID - 229] = imageIds[heroIndex[heroSelection]];

                        } catch (Exception e) {
                            e.printStackTrace();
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
            g.drawString(String.valueOf(generalStats[heroSelection][i]), cityOrder[(i + 2) * 4] + 12, cityOrder[(i + 2) * 4 + 1] + 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString(inputBuffer, 124, 85, Graphics.TOP | Graphics.HCENTER);
        if (inputStage == 1 ) {
            g.setColor(0xFFFF33);
            if (editing2) {
                g.setColor(0xF85952);
            }
            g.drawRect(cityOrder[selectedIndex * 4], cityOrder[selectedIndex * 4 + 1], cityOrder[selectedIndex * 4 + 2], cityOrder[selectedIndex * 4 + 3]);
            if (inputDone) {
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
        if (isDownloading) {
            paintNetworkChoice(g);
        }
    }

    private final void handleFire() {
        switch (keyCode) {
            case 1:
                if (isDownloading) {
                    downloadStep ^= 1;
                } else {
                    if (loginField > 0) {
                        loginField--;
                    }
                }
                return;
            case 2:
                if (isDownloading) {
                    downloadStep ^= 1;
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
                    if (mainForm == null) {
                        mainForm = new Form("请输入用户名!");
                        this.mainForm.append(spyField);
                        this.mainForm.addCommand(okCommand);
                        this.mainForm.addCommand(backCommand);
                        this.mainForm.setCommandListener(this);
                    }
                    Display.getDisplay(sango).setCurrent(mainForm);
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
                    } else if (isDownloading) {
                        isDownloading = false;
                        HttpLoader.connectionMode = downloadStep;
                        doLogin();
                    } else {
                        isDownloading = true;
                    }
                    return;
                }
                if (gameData.screenState != 22 && gameData.screenState != 23) {
                    subState = 0;
                    setScreen((byte) 1);
                    return;
                }
                gameData.setScreenState(5);
                return;
            case 32:
                if (gameData.screenState != 22 && gameData.screenState != 23) {
                    subState = 0;
                    setScreen((byte) 1);
                    return;
                }
                gameData.setScreenState(5);
                return;
            default:
                return;
        }
    }

    private final void doLogin() {
        String url = "http://www.gamehost.example/ri/grl.php";
        String postfields = (new StringBuffer(String.valueOf(userName))).append(",").append(password).append(",").append(platform).toString();
        HttpLoader connector = controller;
        String type = "POST";
        isReconnecting = true;
        connector.sendText(type, url, postfields);
        while (controller.state != 0) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        isReconnecting = false;

        if (cancelled) {
            cancelled = false;
            return;
        }
        if ((lastKey < 10)) {
            String result = controller.getResponseText();

            if (result.compareTo("0") == 0) {
                hasMessage = true;
                message = "用户名或密码错误!";
            } else if ((result.compareTo("1") == 0) || (result.compareTo("2") == 0)) {
                hasMessage = true;
                message = (new StringBuffer("非法请求!错误代码:")).append(result).toString();
            } else if (result.charAt(0) == '3') {
                log("result:" + result);
                canSelect = true;
                parseArchiveInfo(result);
                log("change screen");
                setScreen((byte) 18);
                if (!hasSavedAccount) {
                    gameData.savedUserName = "";
                    gameData.savedPassword = "";
                    gameData.saveAccount();
                } else {
                    if (gameData.savedUserName != userName) {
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
            lastKey = 0;
        }
    }

    // Sends the packed save to the server in parts of 1024 bytes.
    private final boolean downloadArchive() {
        String url;
        String result;
        String type = "POSTBYTES";
        int f = gameData.packSaveData((byte) 0);
        archives[0] = new byte[f + 1];
        System.arraycopy(gameData.saveData, 0, archives[0], 0, f + 1);
        result = gameData.saveTitle;
        isReconnecting = true;
        repaint();

        byte timesTotal = (byte) (f / 1024 + 1);
        log("time:" + timesTotal);
        int remainLength = f % 1024 + 1;
        log("remainLength:" + remainLength);
        int req = Math.abs(new Random().nextInt() % 10);
        for (byte i = 0; i < timesTotal; i++) {
            if (i == 0) {
                url = (new StringBuffer("http://www.gamehost.example/ri/pr_part.php?req=")).append(req).
                        append("&part=0&un=").
                        append(userName).append("&pd=").append(password).append("&index=").append(archiveIndex).
                        append("&ua=").append(platform).
                        append("&title=").
                        append(result).
                        toString();
                controller.sendBytes(type, url, archives[0], (i * 1024), 1024);
            } else if (i == timesTotal - 1) {
                url = (new StringBuffer("http://www.gamehost.example/ri/pr_part.php?req=")).append(req).
                        append("&part=2&un=").
                        append(userName).append("&pd=").append(password).append("&index=").append(archiveIndex).
                        append("&ua=").append(platform).
                        append("&title=").
                        append(result).
                        toString();
                controller.sendBytes(type, url, archives[0], (i * 1024), remainLength);
            } else {
                url = (new StringBuffer("http://www.gamehost.example/ri/pr_part.php?req=")).append(req).
                        append("&part=1&un=").
                        append(userName).append("&pd=").append(password).append("&index=").append(archiveIndex).
                        append("&ua=").append(platform).
                        append("&title=").
                        append(result).
                        toString();
                controller.sendBytes(type, url, archives[0], i * 1024, 1024);
            }
            while (controller.state != 0) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            if (cancelled) {
                cancelled = false;
                isReconnecting = false;
                return false;
            }
            if ((lastKey >= 10)) {
                lastKey = 0;
                continue;
            }
            String res = new String(controller.data);

            log("result:" + res);
            if (res.compareTo("0") == 0) {
                hasMessage = true;
                message = "用户名或密码错误!";
                isReconnecting = false;
                return false;
            } else if (res.compareTo("1") == 0) {
                hasMessage = true;
                message = (new StringBuffer("非法请求!错误代码:")).append(res).toString();
                isReconnecting = false;
                return false;
            } else if (res.compareTo("succ") == 0) {
                if (i == (timesTotal - 1)) {
                    archiveNames[archiveIndex] = describeArchive(result);
                    isReconnecting = false;
                    return true;
                }
            }
        }
        isReconnecting = false;
        return false;
    }

    private final boolean fetchArchive() {
        String url = "http://www.gamehost.example/ri/gr.php";
        String postfields;
        postfields = (new StringBuffer(String.valueOf(userName))).append(",").
                append(password).append(",").
                append(archiveIndex).append(",").
                append(platform).toString();
        HttpLoader connector = controller;
        String type = "POST";
        isReconnecting = true;
        repaint();
        connector.sendText(type, url, postfields);
        while (controller.state != 0) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        isReconnecting = false;

        if (cancelled) {
            cancelled = false;
            return false;
        }
        if ((lastKey < 10)) {
            // a reply of 1024 bytes or more is the save itself, shorter ones are error codes
            if (controller.data.length >= 1024) {
                gameData.loadedSaveData = controller.data;
                archives[0] = null;
                archives[0] = new byte[gameData.loadedSaveData.length];
                System.arraycopy(gameData.loadedSaveData, 0, archives[0], 0, gameData.loadedSaveData.length);
                return true;
            }
            String result = new String(controller.data);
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
            lastKey = 0;
        }
        return false;
    }

    private final void parseArchiveInfo(String dataStr) {
        String dataStr2 = dataStr.substring(dataStr.indexOf(",") + 1);
        String startName;
        startName = dataStr2.substring(0, dataStr2.indexOf(","));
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
        isReconnecting = false;
        hasMessage = true;
        lastKey = type;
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
        g.drawImage(cursorImage, 22, 70 + downloadStep * fontHeight, Graphics.TOP | Graphics.LEFT);
    }
}
