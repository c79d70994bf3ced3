package unnamed;
import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BattleCanvas extends JavaMagicGameCanvas implements CommandListener {

	// 图像缓存
	private Image[] images = new Image[10];

	private Image iconImage;

	// 键码
	public byte keyCode = 0;
	// 游戏数据
	public GameData gameData;

	// 当前选中项索引
	private byte selectedIndex = 0;
	// 是否显示提示信息
	private boolean hasMessage = false;

	// 当前确认项索引
	private byte confirmIndex = 0;
	// 颜色数组
	public int[] colors = { 16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863, 15147367,
			2211047, 9299745, 6513507 };
	// 字体高度
	public int fontHeight = font.getHeight();
	// 字符宽度
	public int charWidth = font.charWidth('\u56fd');

	// 状态信息字符串
	public String statusText = "";
	// 提示信息字符串
	private String message = null;
	// 播放器
	public Player player = null;
	// 音量控制器
	public VolumeControl volumeControl = null;
	public byte musicMode = 0;
	public byte menuMode = 1;
	// 当前武将索引
	public byte battleState;
	// 初始布阵是否已完成
	public boolean freeMove;
	// 当前武将初始位置是否已设置
	public boolean confirmed2;
	public byte attackerId;
	// 视图原点X
	public byte baseX;
	// 视图原点Y
	public byte rowIndex;
	// 当前武将X坐标
	public byte altitude;
	// 当前武将Y坐标
	public byte cellY;
	// X坐标
	public byte armyIndex;
	// Y坐标
	public byte cityCursor;
	// 保存的视图原点X
	public byte kills;
	// 保存的视图原点Y
	public byte armyType;
	// 光标X偏移
	public short offsetX;
	// 光标Y偏移
	public short offsetY;
	// 是否正在移动武将
	public boolean flagD;
	// 是否正在侦察
	public boolean flagE;
	// 是否正在实施计策
	public boolean flagF;
	// 是否正在选择攻击目标
	public boolean attackMode;
	// 是否显示命令菜单
	public boolean flagH;
	// 是否正在选择计策
	public boolean flagI;
	// 是否正在选择武将
	public boolean flagJ;
	// 是否正在执行命令
	public boolean flagK;
	// 是否显示武将信息
	public boolean flagL;
	// 当前计策索引
	public byte formationIndex;
	public byte maxPartySize;
	// 命令菜单选中项
	public byte currentPartyIndex;
	// 计策实施后待确认
	public boolean canCreate;
	public boolean canSave;
	// 保存的机动力
	public byte savedActionPoints;
	public boolean dirty;
	// 是否询问进入村庄
	public boolean busy;
	// 是否询问治疗
	public boolean flagU;
	// 对话文本
	public String dialogText;
	// 当前消息编号
	public byte cityState;
	// 当前武将编号
	public short posX;
	// 目标武将编号
	public short posY;
	public boolean canRetreat;
	public byte arrowIndex;
	public byte equipSlot;
	// 菜单列索引
	private byte menuColumn;
	public boolean hasItem;
	public boolean connecting;
	private boolean conquestPending;
	// 是否正在选择计策
	private boolean inShop;
	public byte cursorRow;
	public byte actionIndex;
	public boolean animating;
	public byte cityIndex;
	public boolean finished;
	public String battleMessage;
	public byte duelResult;

	/**
	 * 处理按键输入 关闭提示信息或调整当前选项
	 */
	public final void handleBack() {
		if (hasMessage) {
			hasMessage = false;
			return;
		}
		if (duelResult > -1) {
			duelResult = -1;
			gameData.nextState = 1;
			return;
		}
		// 100 is a special cityIndex that this call just clears. Other positive values move the
		// cursor row onto that index.
		if (cityIndex == 100) {
			cityIndex = 0;
			return;
		}
		if (cityIndex > 0) {
			cursorRow = cityIndex;
			return;
		}
		if (animating) {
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
				// Option 5 is refused when loyalty is already 100, and a message is shown instead.
				if (actionIndex == 5 && gameData.loyalty[posX] == 100) {
					message = GameText.maxLoyaltyText;
					hasMessage = true;
					return;
				}
				// Option 3 triggers the dialogue only once, because finished stays true
				// afterwards.
				if (!(finished) && animating && actionIndex == 3) {
					cityIndex = 2;
					finished = true;
					battleMessage = "良禽择木,何不趁此另投明主...";
					return;
				}
				animating = false;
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
		// Slot 0 allows values 0 to 4, and the other slots allow 0 to 3. slotIndex itself stays
		// within 0 to 3.
		int maxLevel = 4;
		if (gameData.slotIndex == 0) {
			maxLevel = 5;
		}
		switch (key) {
		case 2:
			if (gameData.slotIndex > 0) {
				gameData.slotIndex -= 1;
				return;
			}
			break;
		case 4:
			if (gameData.slotCounts[gameData.slotIndex] > 0) {
				gameData.slotCounts[gameData.slotIndex] -= 1;
				return;
			}
			break;
		case 6:
			// The bound is maxLevel-1, so the largest value is 4 for slot 0 and 3 for the others.
			if (gameData.slotCounts[gameData.slotIndex] < maxLevel - 1) {
				gameData.slotCounts[gameData.slotIndex] += 1;
				return;
			}
			break;
		case 8:
			if (gameData.slotIndex < 3) {
				gameData.slotIndex += 1;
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
	public final void handleKey() {
		// 如果有消息正在显示，处理消息确认
		if (hasMessage) {
			hasMessage = false;
			// Dismissing a message takes priority over any key. hasItem moves to state 2.
			// Otherwise, a pending conquest from tactic 1 moves to state 1.
			if (hasItem) {
				hasItem = false;
				gameData.nextState = 2;
				return;
			}
			gameData.actionPhase = 1;
			if (conquestPending) {
				conquestPending = false;
				gameData.nextState = 1;
			}
			gameData.slotCounts[0] = 1;
			return;
		}
		// While connecting (set by tactic 5), key input is ignored.
		if (connecting) {
			return;
		}
		// 根据键码处理各种输入
		switch (keyCode) {
		case 1:// 上键
			if (equipSlot == 2 && !(inShop)) {
				adjustSelection(2);
				return;
			}
			break;
		case 2:// 下键
			if (equipSlot == 2 && !(inShop)) {
				adjustSelection(8);
				return;
			}
			break;
		case 4:// 左键
			if (equipSlot == 1) {
				moveMenuColumn(4);
				return;
			}
			if (gameData.actionPhase == 1) {
				if (arrowIndex > 0) {
					arrowIndex -= 1;
					return;
				}
				break;
			}
			// 选择计策时左移
			if (inShop && formationIndex > 0) {
				formationIndex -= 1;
				return;
			}
			// 调整选择值减小
			if (!inShop) {
				adjustSelection(4);
				return;
			}
			break;
		case 8:// 右键
			// 向右移动菜单列
			if (equipSlot == 1) {
				moveMenuColumn(6);
				return;
			}
			if (gameData.actionPhase == 1) {
				if (arrowIndex < 5) {
					arrowIndex += 1;
					return;
				}
				break;
			}
			// 选择计策时右移
			if (inShop && formationIndex < 5) {
				formationIndex += 1;
				return;
			}
			// 调整选择值增大
			if (!flagI) {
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
			if (inShop) {
				inShop = false;
				formationIndex = 0;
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
		switch (equipSlot) {
		case 1:
			equipSlot++;
			iconImage = null;
			return;
		case 2:
			// 施用所选计策
			if (inShop) {
				inShop = false;
				hasMessage = true;
				// 检查战术能力是否足够
				if (gameData.tacticPoints < gameData.tacticPointCost(formationIndex)) {
					message = "战术能力不够";
					return;
				}
				if (gameData.applyTactic(formationIndex)) {
					// Only the first two characters of the tactic name are shown, so every entry
					// in tacticNames must have at least two characters.
					message = new StringBuffer().append("计策[").append(GameText.tacticNames[formationIndex].substring(0, 2))
							.append("] 施用成功！").toString();
					// Tactic 1 defers the state change until its success message is dismissed in
					// handleKey.
					if (formationIndex == 1) {
						conquestPending = true;
						return;
					}
					// Tactic 5 hides the message and resets the slot selection, then enters the
					// connecting state with a 40-tick dialog timer.
					if (formationIndex == 5) {
						connecting = true;
						gameData.dialogTimer = 40;
						hasMessage = false;
						gameData.slotIndex = 0;
						gameData.slotCounts[0] = 0;
						gameData.actionPhase = 1;
						return;
					}
				} else {
					message = new StringBuffer().append("计策[").append(GameText.tacticNames[formationIndex].substring(0, 2))
							.append("] 施用失败！").toString();
				}
				return;
			}
			// 如果处于行动阶段1，进入行动阶段2
			if (gameData.actionPhase == 1) {
				gameData.actionPhase = 2;
				return;
			}
			// 选中计策项时进入计策选择
			if (gameData.slotCounts[0] == 4) {
				// Slot value 4 opens tactic selection, unless a tactic is still cooling down. In
				// that case the slot is reset to 0.
				if (gameData.tacticCooldown != 0) {
					hasMessage = true;
					message = "计策使用中!";
					gameData.slotCounts[0] = 0;
					return;
				}
				inShop = true;
				formationIndex = 0;
			} else {
				// 否则重置操作阶段
				gameData.actionPhase = 1;
			}
			// 重置状态
			gameData.slotIndex = 0;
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
	public final void processInput() {
		// 如果有消息显示，处理消息确认
		if (hasMessage) {
			hasMessage = false;
			return;
		}
		// 计策实施后返回命令菜单
		if (canCreate) {
			canCreate = false;
			flagH = true;
			flagJ = false;
			return;
		}
		// 根据当前消息编号采取不同操作
		switch (cityState) {
		case 2:
		case 3:
			gameData.nextState = 1;
			cityState = 0;
			return;
		case 4:
			cityState = 0;
			break;
		case 5:
		case 6:
		case 22:
			cityState = 0;
			gameData.resetAction();
			gameData.nextState = 4;
			break;
		case 7:
		case 9:
		case 20:
		case 21:
			cityState = 0;
			flagJ = false;
			flagK = true;
			// The retreat text is built only when a hero is selected, so heroNames is not indexed
			// otherwise.
			if (gameData.hasSelectedHero()) {
				statusText = new StringBuffer().append("撤退武将 ").append(gameData.heroNames[gameData.heroIndex])
						.toString();
			}
			return;
		case 8:
			cityState = 0;
			gameData.nextState = 1;
			return;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			gameData.nextState = 1;
		// Codes 10 to 14 fall through on purpose. They set nextState 1 and then share the
		// cityState reset with codes 15 to 19.
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			cityState = 0;
			break;
		case 100:
			cityState = 0;
			gameData.nextState = 1;
			return;
		}
		if (flagL) {
			flagL = false;
			statusText = "请选择要侦察的武将";
			return;
		}
		switch (keyCode) {
		case 1:
			handleMenuKey2();
			return;
		case 2:
			handleCommandKey2();
			return;
		case 4:
			handleCityKey();
			return;
		case 8:
			handleDiplomacyKey();
			return;
		case 16:
			processActions();
			return;
		case 32:
			if (flagK) {
				// 取消侦察
				if (flagE) {
					flagH = true;
					flagJ = false;
					flagE = false;
					flagK = false;
					offsetX = armyIndex;
					offsetY = cityCursor;
					baseX = kills;
					rowIndex = armyType;
					return;
				}
				// 取消移动
				if (flagD) {
					if (!freeMove) {
						// During initial deployment, cancelling puts the unit back on its saved
						// cell but stays in move mode. The player must still place every unit.
						gameData.unitX[battleState] = armyIndex;
						gameData.unitY[battleState] = cityCursor;
						attackerId = 3;
						altitude = armyIndex;
						cellY = cityCursor;
						offsetX = (byte) (altitude - baseX);
						offsetY = (byte) (cellY - rowIndex);
						return;
					}
					// After a free move, the first cancel undoes the step and refunds the action
					// points saved by applyCommand. A second cancel leaves move mode.
					if (dirty) {
						dirty = false;
						altitude = armyIndex;
						cellY = cityCursor;
						gameData.actionPoints = savedActionPoints;
						gameData.unitX[battleState] = altitude;
						gameData.unitY[battleState] = cellY;
						offsetX = (byte) (altitude - baseX);
						offsetY = (byte) (cellY - rowIndex);
						return;
					}
					flagK = false;
					flagD = false;
					flagH = true;
					flagJ = false;
					// The unit stays where it was, so its occupancy bit is put back before the
					// move mode is left.
					gameData.terrain[cityCursor][armyIndex] |= 0x40;
					return;
				}
				// 取消计策
				if (flagF) {
					flagI = false;
					formationIndex = 0;
					flagH = true;
					flagJ = false;
					flagF = false;
					flagK = false;
					baseX = kills;
					rowIndex = armyType;
					offsetX = armyIndex;
					offsetY = cityCursor;
					return;
				}
				if (attackMode) {
					attackMode = false;
					flagH = true;
					flagJ = false;
					return;
				}
				if (canSave && !canRetreat) {
					canSave = false;
					flagK = false;
					flagH = true;
					flagJ = false;
				}
				return;
			}
			if (flagH) {
				currentPartyIndex = 0;
				flagH = false;
				flagJ = true;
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
		if (gameData.troops[posX] == gameData.maxTroops[posX]) {
			flagJ = true;
			cityState = 15;// 毋需治疗
			return;
		}
		// 如果金钱不足，不提供治疗
		if (gameData.gold < 50) {
			flagJ = true;
			cityState = 16;// 金子不够
			return;
		}
		dialogText = "是否对武将进行治疗?";
		flagU = true;
	}

	/**
	 * 选择指定位置的单位
	 */
	private final void selectUnitAt() {
		// 检查当前选中的单位是否是我军单位
		if (gameData.terrainType(gameData.terrain[offsetY + rowIndex][offsetX + baseX]) == 1) {
			// 遍历所有单位
			for (byte unitIndex = 0; unitIndex < gameData.unitCount; unitIndex++) {
				// 如果找到单位且该单位可用
				if (gameData.unitX[unitIndex] == (byte) (offsetX + baseX)
						&& gameData.unitY[unitIndex] == (byte) (offsetY + rowIndex)
						&& (gameData.unitStatus[unitIndex] == 0 || gameData.unitStatus[unitIndex] > 3)) {

					flagJ = false;
					flagH = true;
					posX = gameData.unitIds[unitIndex];
					altitude = gameData.unitX[unitIndex];
					cellY = gameData.unitY[unitIndex];
					battleState = unitIndex;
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
		case 0:
			// 移动命令
			flagD = true;
			statusText = "武将移动";
			for (byte unitIndex = 0; unitIndex < gameData.unitCount; unitIndex++) {
				// The absolute cell is offset plus origin. For example, offsetX 2 with baseX 5
				// targets column 7.
				if (gameData.unitX[unitIndex] == offsetX + baseX && gameData.unitY[unitIndex] == offsetY + rowIndex) {

					flagD = true;
					posX = gameData.unitIds[unitIndex];
					altitude = (byte) (offsetX + baseX);
					cellY = (byte) (offsetY + rowIndex);
					battleState = unitIndex;
					armyIndex = altitude;
					cityCursor = cellY;
					savedActionPoints = gameData.actionPoints;
					// Masking with 0x3f clears bits 0x40 and 0x80 of the cell while the unit is
					// lifted. placeUnit, or cancelling the move, sets 0x40 back.
					gameData.terrain[cellY][altitude] = (byte) (gameData.terrain[cellY][altitude] & 0x3f);
					return;
				}
			}
			return;
		case 1:
			// 计策命令
			flagF = true;
			flagI = true;
			// Saves the cursor offsets and view origin. Cancelling a tactic (flagF) or a scout
			// (flagE) restores exactly these four values.
			armyIndex = (byte) (offsetX);
			cityCursor = (byte) (offsetY);
			kills = baseX;
			armyType = rowIndex;
			maxPartySize = gameData.getMovePoints(posX);
			return;

		case 2:
			// 攻击命令
			if ((gameData.terrainFlags(altitude, cellY) & 0x10) == 16) {
				// 如果该地形可以攻击
				attackMode = true;
				statusText = "选择欲攻击敌将";
			} else {
				// 否则显示无敌将提示
				statusText = "邻近无敌将!";
				flagJ = true;
				flagK = false;
			}
			return;
		case 3:
			// 侦查命令
			flagE = true;
			armyIndex = (byte) (offsetX);
			cityCursor = (byte) (offsetY);
			kills = baseX;
			armyType = rowIndex;
			statusText = "请选择要侦察的武将";
			return;
		case 4:
			// 撤退命令
			gameData.retreatHero(posX);
			if (cityState == 18) {
				// 如果是无城可退状态
				canSave = false;
				flagK = false;
				flagJ = true;
				return;
			}
			statusText = new StringBuffer().append("撤退武将 ").append(gameData.heroNames[posX]).toString();
			return;
		case 5:
			// 等待命令
			flagJ = true;
			flagK = false;
			statusText = "我军待机中...";
			gameData.nextState = 1;
			break;
		}
	}

	/**
	 * 初始化选中位置 设置当前武将的初始位置
	 */
	public final void selectInitialPosition() {
		a("call doSelPos()");
		// confirmed2 guards against repeat calls reloading the unit and masking its tile again.
		// Only the status text is rebuilt each time.
		if (!confirmed2) {
			// 获取当前单位信息
			posX = gameData.unitIds[battleState];
			altitude = gameData.unitX[battleState];
			cellY = gameData.unitY[battleState];
			armyIndex = gameData.unitX[battleState];
			cityCursor = gameData.unitY[battleState];
			// Cursor offsets are relative to the view origin. For example, with the unit at X 7
			// and baseX 3, offsetX is 4.
			offsetX = (byte) (altitude - baseX);
			offsetY = (byte) (cellY - rowIndex);
			flagK = true;
			flagD = true;
			// Lifts the unit off its cell for deployment, in the same way as the move command.
			// placeUnit restores 0x40 when the unit is dropped.
			gameData.terrain[cellY][altitude] &= 0x3f;
			attackerId = 3;
			confirmed2 = true;
		}
		statusText = new StringBuffer().append("初始位置(敌:").append(GameText.firstNames[gameData.leaderFirst])
				.append(GameText.lastNames[gameData.leaderLast]).append(")").toString();
	}

	/**
	 * 放置单位
	 */
	private final void placeUnit() {
		gameData.unitX[battleState] = altitude;
		gameData.unitY[battleState] = cellY;
		gameData.terrain[cellY][altitude] |= 0x40;
		flagK = false;
		flagD = false;
		dirty = false;
		if (!freeMove) {
			// Initial deployment walks battleState from 0 to unitCount-1. When the last unit is
			// placed, freeMove is switched on and command selection starts from unit 0.
			if (battleState == gameData.unitCount - 1) {
				freeMove = true;
				battleState = 0;
				flagJ = true;
				attackerId = 3;
				gameData.nextState = 1;
				statusText = "选择武将下命令";
				return;
			}
			// 移动下一个单位
			flagK = true;
			flagD = true;
			battleState++;
			confirmed2 = false;
			// Clearing confirmed2 makes selectInitialPosition load the next unit's coordinates
			// instead of keeping the previous ones.
			selectInitialPosition();
			return;
		}
		// 检查当前位置是否可以进入
		if (isEnterableTile(gameData.terrain[cellY][altitude])) {
			dialogText = "是否进入村庄?"; // 是否进入村庄?
			busy = true;
			return;
		}
		flagJ = true;
		statusText = "选择武将下命令";
		return;
	}

	/**
	 * 判断该地块能否进入
	 */
	private final boolean isEnterableTile(byte tile) {
		byte flags;
		// Only tiles whose low nibble is 1, 3 or 4 can be entered. processActions gives each its
		// own branch: 4 offers healing, 1 goes to state 5 and 3 goes to state 6.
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
		if (gameData.terrainType(gameData.terrain[offsetY + rowIndex][offsetX + baseX]) == 2) {
			// 遍历所有的敌方武将
			byte npcIndex = 0;
			for (; npcIndex < gameData.npcCount; npcIndex++) {
				// Skips enemies with status 1 to 3 and those not on the cursor cell. If none
				// match, npcIndex ends equal to npcCount and the method returns.
				if (((gameData.npcStatus[npcIndex] > 0 && gameData.npcStatus[npcIndex] <= 3)
						|| gameData.npcX[npcIndex] != (byte) (offsetX + baseX)
						|| gameData.npcY[npcIndex] != (byte) (offsetY + rowIndex))) {
					continue;
				}
				break;
			}
			if (npcIndex >= gameData.npcCount) {
				return;
			}

			posY = gameData.npcIds[npcIndex];
			// 生成武将头像并设置标志
			images[9] = null;
			// The old avatar is released first so that two images are not held at once while the
			// new one loads.
			images[9] = createAvatar(posY);
			flagL = true;
			statusText = "武将信息";
			return;
		} else if (gameData.terrainType(gameData.terrain[offsetY + rowIndex][offsetX + baseX]) == 1) {
			for (byte unitIndex = 0; unitIndex < gameData.unitCount; unitIndex++) {
				if (gameData.unitX[unitIndex] == (byte) (offsetX + baseX)
						&& gameData.unitY[unitIndex] == (byte) (offsetY + rowIndex)) {
					posY = gameData.unitIds[unitIndex];
					images[9] = null;
					images[9] = createAvatar(posY);
					flagL = true;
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
		if (flagU) {
			// 处理治疗
			if (confirmIndex == 0) {
				// The cost of 50 gold matches the check in offerHeal, so gold cannot drop below
				// zero here.
				gameData.gold -= 50;
				gameData.troops[posX] += gameData.randomRecover();
				// The clamp covers two cases: overshooting maxTroops, and a sum that wraps
				// negative. Both leave the unit at exactly maxTroops.
				if (gameData.troops[posX] > gameData.maxTroops[posX] || gameData.troops[posX] < 0) {
					gameData.troops[posX] = gameData.maxTroops[posX];
				}
				cityState = 17;// 体力恢复了
			} else {
				confirmIndex = 0;
			}
			flagJ = true;
			flagU = false;
			return;
		}
		if (busy) {
			// 确认进入
			if (confirmIndex == 0) {
				byte tileType;
				// The low nibble of the tile picks the service. It uses the same codes that
				// isEnterableTile accepts.
				if ((tileType = (byte) (gameData.terrain[cellY][altitude] & 0xf)) == 4) {
					offerHeal();
				} else if (tileType == 1) {
					gameData.nextState = 5;
				} else if (tileType == 3) {
					gameData.nextState = 6;
				}
			} else {
				confirmIndex = 0;
				flagJ = true;
			}
			busy = false;
			return;
		}
		if (flagJ) {
			// 选中单位
			selectUnitAt();
			return;
		}
		if (flagH) {
			// 应用命令
			flagH = false;
			// Command 0 is move. A unit with status above 3 cannot move and gets message 19
			// instead.
			if (currentPartyIndex == 0 && gameData.unitStatus[battleState] > 3) {
				// 检查武将是否中计
				cityState = 19;// 无法移动
				flagJ = true;
				return;
			}
			applyCommand(currentPartyIndex);
			currentPartyIndex = 0;
			flagK = true;
			return;
		}
		if (flagK) {
			if (flagD) {
				placeUnit();
				return;
			} else if (flagE) {
				showUnitInfo();
				return;
			} else if (attackMode) {
				selectAttackTarget();
				return;
			} else if (flagF) {
				useTactic();
				return;
			} else if (canSave) {
				// The default command index always runs command 0. Other indices are mapped
				// through commandTable.
				if (selectedIndex == gameData.defaultCommand) {
					gameData.runCommand((byte) 0);
				} else {
					gameData.runCommand(gameData.commandTable[selectedIndex]);
				}
				selectedIndex = 0;
				if (!canRetreat) {
					flagK = false;
					dialogText = "选择武将下命令"; // 选择武将下命令
					flagJ = true;
					return;
				}
				statusText = new StringBuffer().append("撤退武将 ").append(gameData.heroNames[gameData.heroIndex])
						.toString();
			}
		}
	}

	/**
	 * 使用计策
	 */
	private final void useTactic() {
		int index = 0;
		// 检查机动力是否足够
		if (flagI) {
			byte cost;
			// The cost is only checked here, when the tactic is picked. Points are deducted later,
			// after a target is chosen.
			if ((cost = gameData.tacticActionCost(formationIndex)) > gameData.actionPoints) {
				this.statusText = "机动力不足";
				flagI = false;
				flagF = false;
				formationIndex = 0;
				flagK = false;
				flagJ = true;
				return;
			}
			flagI = false;
			armyIndex = (byte) offsetX;
			cityCursor = (byte) (offsetY);
			kills = baseX;
			armyType = rowIndex;
			this.statusText = "选择计策实施地点";
			return;
		}
		// 埋伏计策单独处理
		if (formationIndex != 11) {
			// 如果选中的是敌方武将，尝试使用计策
			if (gameData.terrainType(gameData.terrain[offsetY + rowIndex][offsetX + baseX]) == 2) {
				for (byte npcIndex = 0; npcIndex < gameData.npcCount; npcIndex++) {
					if (((gameData.npcStatus[npcIndex] > 0 && gameData.npcStatus[npcIndex] <= 3)
							|| gameData.npcX[npcIndex] != (byte) (offsetX + baseX)
							|| gameData.npcY[npcIndex] != (byte) (offsetY + rowIndex))) {
						continue;
					}
					// 检查是否可以使用计策
					if (gameData.canUseTactic(battleState, npcIndex, formationIndex, true)) {
						canCreate = true;
						// 加载计策图像
						images[9] = null;
						// Tactic images start at resource 33, one per formationIndex.
						images[9] = loadImage(formationIndex + 33);
						posY = gameData.npcIds[npcIndex];
						int targetIndex;
						if ((targetIndex = gameData.findTacticTarget(posX, posY, formationIndex,
								gameData.tacticTable)) > 0) {
							// 施展计策并记录状态
							gameData.executeTactic(targetIndex, formationIndex);
							// Whatever progress the target loses from the effect is credited to
							// the caster's heroReserve. For example, a drop from 80 to 50 adds 30.
							short oldProgress = gameData.progress[posY];
							gameData.applyTacticEffect(posY, gameData.npcStatus, npcIndex, battleState,
									targetIndex, true);
							gameData.heroReserve[posX] += oldProgress - gameData.progress[posY];
							gameData.refreshHero(posX);
						} else {
							gameData.statusMessage = "计策实施失败!";
						}
						// 扣除机动力
						gameData.actionPoints -= gameData.tacticActionCost(formationIndex);
						flagF = false;
						flagK = false;
						flagJ = true;
					} else {
						// 无法使用计策提示
						this.statusText = "此地无法使用该计策";
						flagF = false;
						flagK = false;
						flagJ = true;
						formationIndex = 0;
					}
					continue;
				}
				return;
			}
		} else if ((gameData.terrain[offsetY + rowIndex][offsetX + baseX]) == 5
				&& gameData.progress[posX] >= 100) {
			canCreate = true;
			gameData.actionPoints -= gameData.tacticActionCost(formationIndex);
			gameData.statusMessage = "埋伏完毕";
			flagF = false;
			formationIndex = 0;
			flagK = false;
			flagJ = true;
			// Reserves the cell, so a second ambush cannot be placed on the same tile.
			gameData.progress[posX] -= 100;
			gameData.terrain[offsetY + rowIndex][offsetX + baseX] |= 0x20;
			return;
		}
	}

	/**
	 * 判断光标是否与当前武将相邻
	 */
	private final boolean isAdjacent() {
		// Compares the cursor's absolute cell (offset plus view origin) with the current unit's
		// cell. Only the absolute value of the summed X and Y differences is tested against 1.
		if (Math.abs(altitude - baseX - offsetX + (cellY - rowIndex - offsetY)) == 1) {
			return true;
		}
		return false;
	}
}
