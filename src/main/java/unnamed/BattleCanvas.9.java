package unnamed;
import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import sango.Sango;

public final class BattleCanvas extends JavaMagicGameCanvas implements CommandListener {
	private Image[] images = new Image[10];
	public byte keyCode = 0;
	public GameData gameData;
	private byte selectedIndex = 0;
	private boolean hasMessage = false;
	private boolean confirmMode = false;
	private byte choiceIndex = 0;
	private byte confirmIndex = 0;
	public int[] colors = { 16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863, 15147367, 2211047,
			9299745, 6513507 };
	public String statusText = "";
	private String message = null;
	public Player player = null;
	public VolumeControl volumeControl = null;
	public byte musicId = 0;
	public byte volumeLevel = 1;
	public boolean soundFlag = false;
	private byte pageCount;
	private byte pageIndex;
	private boolean assignMode;
	private boolean editing;
	private boolean active;
	private byte digitIndex;
	private byte[] digits;
	private short cooldown;
	private byte cellIndex;
	private byte[][] assignCounts;
	private short cellValue;
	private boolean errorFlag;
	private short[] displayValues;
	private boolean cityLoaded;
	private boolean confirmMode2;
	public Sango sango;
	public byte battleState;
	public boolean freeMove;
	public byte attackerId;
	public byte baseX;
	public byte rowIndex;
	public byte altitude;
	public byte cellY;
	public short offsetX;
	public short offsetY;
	public boolean moveMode;
	public boolean commandMenu;
	public boolean infoMenu;
	public boolean attackMode;
	public boolean optionMode;
	public boolean pickingUnit;
	public boolean cursorMode;
	public boolean pendingAttack;
	public boolean commandChosen;
	public byte formationIndex;
	public byte maxPartySize;
	public byte currentPartyIndex;
	public boolean panelOpen;
	public boolean canSave;
	public byte stage;
	public boolean dirty;
	public boolean busy;
	public boolean confirmPending;
	public String inputText;
	public byte inputMode;
	public short posX;
	public short posY;
	public boolean optionOn;
	public byte optionValue;
	public boolean hasArchive;
	private boolean ready;
	public TextField textField;
	public String[] archiveNames;
	public byte archiveIndex;
	public boolean canSelect;
	public boolean isConfirm;
	public byte[][] archives;

	private void attack() {
		byte b = 0;
		// An attack needs the cursor on a cell of type 2, next to the attacker, and costs 2 move
		// points.
		if (this.gameData.cellType(this.gameData.mapCells[this.offsetY + this.rowIndex][this.offsetX + this.baseX]) == 2 && isAdjacent())
			if (this.gameData.movePoints >= 2) {
				for (b = 0; b < this.gameData.unitCount; b = (byte) (b + 1)) {
					// Finds the first unit standing on the cursor cell whose state is not in 1..3.
					// If no unit matches, the code falls through and leaves attack mode without
					// setting a message.
					if ((this.gameData.unitStates[b] > 0 && this.gameData.unitStates[b] <= 3) || this.gameData.unitCols[b] != (byte) (this.offsetX + this.baseX) || this.gameData.unitRows[b] != (byte) (this.rowIndex + this.offsetY))
						continue;
					break;
				}
				if (b < this.gameData.unitCount) {
					this.posY = (short) this.gameData.unitGenerals[b];
					this.gameData.movePoints -= 2;
					// The low four bits of the map cell give the side being attacked.
					this.gameData.targetSide = (byte) (this.gameData.mapCells[this.offsetY + this.rowIndex][this.offsetX + this.baseX] & 0xF);
					this.gameData.attackerGeneral = this.posX;
					this.gameData.defenderGeneral = this.posY;
					this.gameData.phase = 2;
					return;
				}
			} else {
				this.statusText = "机动力不足";
			}
		else
			this.statusText = "攻击无效!";
		this.attackMode = false;
		this.pendingAttack = false;
		this.cursorMode = true;
	}

	/**
	 * Steps currentPartyIndex through 0..5, wrapping at both ends. Other keys are ignored.
	 */
	private final void cycleOption(int i) {
		switch (i) {
		default:
			return;
		case 4:
			if (this.currentPartyIndex > 0) {
				this.currentPartyIndex = (byte) (this.currentPartyIndex - 1);
				return;
			}
			this.currentPartyIndex = 5;
			return;
		case 6:
			break;
		}
		if (this.currentPartyIndex < 5) {
			this.currentPartyIndex = (byte) (this.currentPartyIndex + 1);
			return;
		}
		this.currentPartyIndex = 0;
	}

	/**
	 * The cursor first moves inside the visible window, columns 0..10 and rows 0..11. At the
	 * window edge it scrolls the map origin instead. The origin stops at mapWidth - 12 and
	 * mapHeight - 13.
	 */
	private final void moveCursor(int i) {
		switch (i) {
		case 2:
			if (this.offsetY > 0) {
				this.offsetY = (short) (this.offsetY - 1);
				break;
			}
			if (this.rowIndex > 0)
				this.rowIndex = (byte) (this.rowIndex - 1);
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
			} else if (this.rowIndex < this.gameData.mapHeight - 13) {
				this.rowIndex = (byte) (this.rowIndex + 1);
			}
			break;
		default:
			break;
		}
		updateHint();
	}

	/**
	 * Keeps formationIndex within 0..maxPartySize-1 by undoing a step that leaves that range. Up
	 * and down do nothing here.
	 */
	private final void adjustMenu(int i) {
		switch (i) {
		case 4:
			this.formationIndex = (byte) (this.formationIndex - 1);
			if (this.formationIndex < 0)
				this.formationIndex = (byte) (this.formationIndex + 1);
			break;
		case 6:
			this.formationIndex = (byte) (this.formationIndex + 1);
			if (this.formationIndex > this.maxPartySize - 1)
				this.formationIndex = (byte) (this.formationIndex - 1);
			break;
		default:
			return;
		}
	}

	/**
	 * Moving right may land one past the last selectable city, unless the attacking general's
	 * status is 100. In that case the index stays on the last city.
	 */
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
			if (this.selectedIndex >= this.gameData.selectableCount)
				if (this.gameData.generalStatus[this.gameData.attackerGeneral] != 100) {
					this.selectedIndex = (byte) this.gameData.selectableCount;
				} else {
					this.selectedIndex = (byte) (this.selectedIndex - 1);
				}
			break;
		default:
			break;
		}
	}

	private final void onLeft() {
		// While a yes/no prompt is open, left picks 0 and right picks 1, and the map does not
		// move.
		if (this.busy || this.confirmPending) {
			this.confirmIndex = 0;
			return;
		}
		// In moveMode, altitude is the unit's column and cellY its row. The bounds leave room to
		// read the neighbouring cell inside the map.
		if (this.moveMode && this.altitude > 0) {
			moveLeftCity();
			return;
		}
		if (this.optionMode) {
			cycleOption(4);
			return;
		}
		if ((!this.cursorMode) && ((!this.commandMenu) || (this.commandChosen)) && ((!this.infoMenu) || (this.pickingUnit)) && (!this.attackMode)) {
			if (this.pickingUnit) {
				adjustMenu(4);
			} else if (this.canSave) {
				selectCity(4);
			}
		} else
			moveCursor(4);
	}

	private final void onRight() {
		if (this.busy || this.confirmPending) {
			this.confirmIndex = 1;
			return;
		}
		if (this.moveMode && this.altitude < this.gameData.mapWidth - 2) {
			moveRightCity();
			return;
		}
		if (this.optionMode) {
			cycleOption(6);
			return;
		}
		if ((!this.cursorMode) && ((!this.commandMenu) || (this.commandChosen)) && ((!this.infoMenu) || (this.pickingUnit)) && (!this.attackMode)) {
			if (this.pickingUnit) {
				adjustMenu(6);
			} else if (this.canSave) {
				selectCity(6);
			}
		} else
			moveCursor(6);
	}

	private final void onUp() {
		if (this.moveMode && this.cellY > 0) {
			moveUpCity();
			return;
		}
		if (this.pickingUnit)
			adjustMenu(2);
		else if (this.cursorMode || ((this.commandMenu) && (!this.commandChosen)) || ((this.infoMenu) && (!this.pickingUnit)) || (this.attackMode))
			moveCursor(2);
	}

	private final void onDown() {
		if (this.moveMode && this.cellY < this.gameData.mapHeight - 2) {
			moveDownCity();
			return;
		}
		if (this.pickingUnit)
			adjustMenu(8);
		else if (this.cursorMode || ((this.commandMenu) && (!this.commandChosen)) || ((this.infoMenu) && (!this.pickingUnit)) || (this.attackMode))
			moveCursor(8);
	}

	/**
	 * A unit can only enter cells of type 0, and only if moveCost for its troop type fits in
	 * movePoints. With freeMove the cost is paid from movePoints. Otherwise each step uses one
	 * attackerId count, and a count of 0 blocks the move.
	 */
	private void moveUpCity() {
		if (this.gameData.cellType(this.gameData.mapCells[this.cellY - 1][this.altitude]) == 0) {
			int i = this.gameData.moveCost(this.gameData.mapCells[this.cellY - 1][this.altitude], this.gameData.troopTypes[this.posX]);
			log(new StringBuffer("aStep:").append(i).append("-").append(this.gameData.movePoints).toString());
			if (i <= this.gameData.movePoints) {
				if (this.freeMove) {
					this.gameData.movePoints -= i;
				} else {
					if (this.attackerId <= 0)
						return;
					this.attackerId = (byte) (this.attackerId - 1);
				}
				// The view scrolls with the unit so the unit stays on screen. The unit's new
				// position is then written back to the party arrays.
				if (this.offsetY > 0) {
					this.offsetY = (short) (this.offsetY - 1);
				} else {
					this.rowIndex = (byte) (this.rowIndex - 1);
				}

				this.dirty = true;
				this.cellY = (byte) (this.cellY - 1);
				this.gameData.partyRows[this.battleState] = this.cellY;
			}
		}
		log(new StringBuffer("curP:").append(this.gameData.partyCols[this.battleState]).append("-").append(this.gameData.partyRows[this.battleState]).toString());
	}

	private void moveLeftCity() {
		if (this.gameData.cellType(this.gameData.mapCells[this.cellY][this.altitude - 1]) != 0) {
			return;
		}
		int i = this.gameData.moveCost(this.gameData.mapCells[this.cellY][this.altitude - 1], this.gameData.troopTypes[this.posX]);
		if (i > this.gameData.movePoints) {
			return;
		}
		if (this.freeMove) {
			this.gameData.movePoints -= i;
		} else {
			if (this.attackerId <= 0)
				return;
			this.attackerId = (byte) (this.attackerId - 1);
		}
		if (this.offsetX > 0) {
			this.offsetX = (short) (this.offsetX - 1);
		} else {
			this.baseX = (byte) (this.baseX - 1);
		}
		this.altitude = (byte) (this.altitude - 1);
		this.gameData.partyCols[this.battleState] = this.altitude;
		this.dirty = true;
	}

	private void moveRightCity() {
		if (this.gameData.cellType(this.gameData.mapCells[this.cellY][this.altitude + 1]) != 0) {
			return;
		}
		int i = this.gameData.moveCost(this.gameData.mapCells[this.cellY][this.altitude + 1], this.gameData.troopTypes[this.posX]);
		if (i > this.gameData.movePoints) {
			return;
		}
		if (this.freeMove) {
			this.gameData.movePoints -= i;
		} else {
			if (this.attackerId <= 0) {
				return;
			}
			this.attackerId = (byte) (this.attackerId - 1);
		}
		// At the right edge of the window, the view scrolls only while the map has more columns to
		// show.
		if (this.offsetX < 10) {
			this.offsetX = (short) (this.offsetX + 1);
		} else if (this.baseX < this.gameData.mapWidth - 12) {
			this.baseX = (byte) (this.baseX + 1);
		}
		this.altitude = (byte) (this.altitude + 1);
		this.gameData.partyCols[this.battleState] = this.altitude;
		this.dirty = true;
	}

	private void moveDownCity() {
		if (this.gameData.cellType(this.gameData.mapCells[this.cellY + 1][this.altitude]) != 0) {
			return;
		}
		int i = this.gameData.moveCost(this.gameData.mapCells[this.cellY + 1][this.altitude], this.gameData.troopTypes[this.posX]);
		if (i > this.gameData.movePoints) {
			return;
		}
		if (this.freeMove) {
			this.gameData.movePoints -= i;
		} else {
			if (this.attackerId <= 0) {
				return;
			}
			this.attackerId = (byte) (this.attackerId - 1);
		}
		if (this.offsetY < 11) {
			this.offsetY = (short) (this.offsetY + 1);
		} else if (this.rowIndex < this.gameData.mapHeight - 13) {
			this.rowIndex = (byte) (this.rowIndex + 1);
		}
		this.cellY = (byte) (this.cellY + 1);
		this.gameData.partyRows[this.battleState] = this.cellY;
		this.dirty = true;
	}

	private final void handleMenuKey() {
		if (this.hasMessage) {
			this.hasMessage = false;
			return;
		}

		// Keys as used here: 1 and 2 move the selection, 4 and 8 toggle a choice, 16 confirms and
		// 32 backs out.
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
				// XOR with 1 flips between the two answers, 0 and 1.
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
					// uses packSaveRecord, which can return -1. Slot 0 uses downloadArchive.
					this.archiveIndex = this.selectedIndex;
					if (this.gameData.menuMode == 22) {
						if (this.selectedIndex == 2) {
							i = this.gameData.packSave((byte) 0);
							// The slot array is sized to the packed length, and exactly that many
							// bytes are copied from packBuffer.
							this.archives[this.selectedIndex] = null;
							this.archives[this.selectedIndex] = new byte[i];
							System.arraycopy(this.gameData.packBuffer, 0, this.archives[this.selectedIndex], 0, i);
							this.archiveNames[2] = saveLabel(this.gameData.saveTime);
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
							System.arraycopy(this.gameData.packBuffer, 0, this.archives[this.selectedIndex], 0, i);
							this.archiveNames[1] = saveLabel(this.gameData.saveTime);
							this.hasMessage = true;
							this.message = "存储成功";
							this.gameData.closeSaveMenu(5);
							return;
						}
						if (this.selectedIndex == 0) {
							if (downloadArchive()) {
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
					if (this.gameData.menuMode == 23) {
						if (this.selectedIndex == 1) {
							// Slot 1 loads from memory when slot 0 holds an archive. Otherwise it
							// reads the stored slot.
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
							// Slot 0 can only be loaded when canSelect is set. Otherwise the game
							// switches to screen 26.
							if (this.canSelect) {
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
			// Choosing slot 0 while canSelect is false asks for confirmation first. Confirming
			// jumps to screen 26.
			if (this.selectedIndex < 1 && !this.canSelect) {
				this.isConfirm = true;
				this.confirmIndex = 0;
				return;
			}
			// A slot still showing the empty label can be saved into but not loaded from.
			if ((this.archiveNames[this.selectedIndex].compareTo("尚无存档") == 0) && (this.gameData.menuMode != 22))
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

	private int delta;

	private final void handleEditKey() {
		switch (this.keyCode) {
		case 1:
			if ((this.confirmMode2) || (this.confirmMode))
				break;

			incDigit(this.digits, this.digitIndex);
			if (exceedsDigits(this.displayValues[this.selectedIndex], this.digits)) {
				decDigit(this.digits, this.digitIndex);
				return;
			}
			break;
		case 2:
			if ((this.confirmMode2) || (this.confirmMode))
				break;

			decDigit(this.digits, this.digitIndex);
			if (exceedsDigits(this.displayValues[this.selectedIndex], this.digits)) {
				incDigit(this.digits, this.digitIndex);
				return;
			}
			break;
		case 4:
			if (this.confirmMode2) {
				this.selectedIndex ^= 1;
			} else if (!this.confirmMode) {
				this.digitIndex = nextIndex(this.digitIndex);
			} else {
				this.choiceIndex ^= 1;
			}
			return;
		case 8:
			if (this.confirmMode2) {
				this.selectedIndex ^= 1;
			} else if (!this.confirmMode) {
				this.digitIndex = prevIndex(this.digitIndex);
			} else {
				this.choiceIndex ^= 1;
			}
			return;
		case 16:
			if (this.confirmMode2) {
				this.confirmMode2 = false;
			} else if (!this.confirmMode)
				this.confirmMode = true;
			else if (this.confirmMode)
				if (this.errorFlag) {
					this.errorFlag = false;
					this.confirmMode = false;
				} else {
					if (this.choiceIndex == 0) {
						short s;
						// An amount of zero only raises errorFlag. The next OK clears it and
						// leaves confirmMode.
						if ((s = digitsToValue(this.digits)) == 0) {
							this.errorFlag = true;
							break;
						}
						if (this.selectedIndex == 0) {
							// Gold buys food at 4/3 and food sells for gold at 3/4, both with
							// integer division. For example, 300 gold gives 400 food, and 10 food
							// gives 7 gold.
							this.delta = (s * 4 / 3);
							// hasArchive selects the global gold and food. Otherwise the current
							// city's stores are used.
							if (this.hasArchive) {
								this.gameData.gold -= s;
								this.gameData.food += (short) this.delta;
							} else {
								this.gameData.cityGold[this.gameData.currentCity] -= s;
								this.gameData.cityFood[this.gameData.currentCity] += (short) this.delta;
							}
						} else {
							this.delta = (3 * s / 4);
							if (this.hasArchive) {
								this.gameData.food -= s;
								this.gameData.gold += (short) this.delta;
							} else {
								this.gameData.cityFood[this.gameData.currentCity] -= s;
								this.gameData.cityGold[this.gameData.currentCity] += (short) this.delta;
							}
						}
					}
					// With hasArchive the result goes into phase as choiceIndex + 1, so 1 means
					// confirmed and 2 means declined, the same as back.
					if (this.hasArchive)
						this.gameData.phase = (byte) (this.choiceIndex + 1);
					else {
						this.gameData.closeTrade(this.choiceIndex);
					}
				}
			break;
		case 32:
			if (this.hasArchive) {
				this.gameData.phase = 2;
				break;
			}

			this.gameData.closeTrade(1);
			break;
		default:
			break;
		}
	}

	private final void handleListKey() {
		switch (this.keyCode) {
		case 1:
			if (this.cityLoaded) {
				// The selection stays within the city's general list, and the portrait is rebuilt
				// only when the index actually changes.
				this.selectedIndex -= 1;
				if (this.selectedIndex > -1) {
					this.images[2] = null;
					this.images[2] = createAvatar(this.gameData.cityGenerals[this.gameData.viewedCity][this.selectedIndex]);
				} else {
					this.selectedIndex += 1;
				}
			}
			break;
		case 2:
			if (this.cityLoaded) {
				this.selectedIndex += 1;
				if (this.selectedIndex < this.gameData.cityGeneralCounts[this.gameData.viewedCity]) {
					this.images[2] = null;
					this.images[2] = createAvatar(this.gameData.cityGenerals[this.gameData.viewedCity][this.selectedIndex]);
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
			if (this.cityLoaded) {
				this.cityLoaded = false;
				// Closing the loaded list with choice 1 also leaves the screen. Choice 0 returns
				// to the first view.
				if (this.choiceIndex == 1) {
					this.gameData.closeGeneralList();
				}
			} else if (this.choiceIndex == 0) {
				this.cityLoaded = true;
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

	private final void handleItemKey() {
		switch (this.keyCode) {
		case 16:
			if (this.confirmMode) {
				// The item is used with the chosen answer. Back always passes 1.
				this.gameData.useItem(this.gameData.itemList[this.selectedIndex], this.choiceIndex);
			} else {
				this.confirmMode = true;
			}
			break;
		case 32:
			this.gameData.useItem(this.gameData.itemList[this.selectedIndex], 1);
			break;
		case 1:
			if ((this.confirmMode) || (this.selectedIndex <= 0))
				break;

			this.images[0] = null;
			this.selectedIndex -= 1;
			// The portrait shown is the face of the item's owner.
			short s = this.gameData.faceIds[this.gameData.itemOwners[this.gameData.itemList[this.selectedIndex]]];
			this.images[0] = createAvatar(s);
			break;
		case 2:
			if ((this.confirmMode) || (this.selectedIndex >= this.gameData.itemCount - 1))
				break;

			this.images[0] = null;
			this.selectedIndex += 1;
			s = this.gameData.faceIds[this.gameData.itemOwners[this.gameData.itemList[this.selectedIndex]]];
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
			// Back answers the dialog with 1, the same as choosing the second option.
			this.gameData.answerDialog(this.choiceIndex);
			break;
		case 32:
			this.gameData.answerDialog(1);
			break;
		default:
		}
	}

	/**
	 * Wraps 9 to 0, and decDigit wraps 0 to 9. A single step can therefore jump the value by up to
	 * 9000, which is why callers recheck the limit.
	 */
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

	/**
	 * True when the number in the digits is larger than the limit j. Callers use this to undo the
	 * last digit step.
	 */
	private final boolean exceedsDigits(int j, byte[] digits) {
		short s;
		if ((s = digitsToValue(digits)) > j) {
			return true;
		}

		return false;
	}

	/**
	 * Digits are stored lowest first. For example, {5,2,0,1} gives 1025.
	 */
	private final short digitsToValue(byte[] digits) {
		return (short) (digits[3] * 1000 + digits[2] * 100 + digits[1] * 10 + digits[0]);
	}

	/**
	 * Clamps the digit cursor to 0..3 with no wrap. prevIndex does the same at the bottom.
	 */
	private final byte nextIndex(byte byte0) {
		if (byte0 < 3)
			byte0 = (byte) (byte0 + 1);
		return byte0;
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

	private final void handlePanelKey() {
		switch (this.keyCode) {
		case 1:
			if ((this.assignMode) && (!this.confirmMode)) {
				if (this.active) {
					if (this.cellIndex > 0) {
						this.cellIndex = (byte) (this.cellIndex - 1);
						return;
					}
					break;
				}
				incDigit(this.assignCounts[(this.cellIndex + this.pageIndex * 8)], this.digitIndex);
				int i;
				// Caps the new entry at the soldiers still in the pool plus what this entry
				// already holds, and never above 1000. For example, a pool of 300 with 200 already
				// on this entry gives a cap of 500.
				if ((i = this.cooldown + this.cellValue) > 1000) {
					i = 1000;
				}
				if (exceedsDigits(i, this.assignCounts[(this.cellIndex + this.pageIndex * 8)]))
					decDigit(this.assignCounts[(this.cellIndex + this.pageIndex * 8)], this.digitIndex);
				// Moves the change in this entry out of the pool. Raising an entry from 200 to 250
				// takes 50 from cooldown, and a digit that wrapped to a lower value gives soldiers
				// back.
				this.cooldown = (short) (this.cooldown - (digitsToValue(this.assignCounts[(this.cellIndex + this.pageIndex * 8)]) - this.cellValue));
				this.cellValue = digitsToValue(this.assignCounts[(this.cellIndex + this.pageIndex * 8)]);
				return;
			}
			if (!this.confirmMode) {
				// A city already at 9900 soldiers leaves the digits untouched, so the cap below
				// can never go negative.
				if (this.gameData.citySoldiers[this.gameData.currentCity] >= 9900) {
					return;
				}
				incDigit(this.digits, this.digitIndex);
				int i;
				// The recruit amount is the smallest of: room below 9900, five soldiers per gold,
				// and the population. For example, 9000 soldiers, 100 gold and 800 people give
				// min(900, 500, 800) = 500.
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
				if (this.active) {
					int last = 0;
					// Pages hold 8 generals, and this is the highest cell the cursor may reach on
					// the current page. With one page, or on the last page, the cursor can go one
					// past the last general, onto the row checked for confirmation below. For
					// example, with 10 generals, page 0 stops at 7 and page 1 stops at 2 (overall
					// index 10).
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
				// Keeps a decrement only if the pool stays within 0..9900 and the entry stays at
				// or below 1000. Otherwise the digit is stepped back up. A 0 that wraps to 9 can
				// break these limits.
				if (((s = (short) (this.cooldown - digitsToValue(this.assignCounts[(this.cellIndex + this.pageIndex * 8)]) + this.cellValue)) <= 9900) && (digitsToValue(this.assignCounts[(this.cellIndex + this.pageIndex * 8)]) <= 1000) && (s >= 0)) {
					this.cooldown = s;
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
				// Only the cell one past the last general opens the confirmation. On any other
				// cell, OK toggles digit editing for that general.
				if ((!this.confirmMode) && (this.cellIndex + this.pageIndex * 8 == this.gameData.cityGeneralCounts[this.gameData.currentCity])) {
					this.confirmMode = true;
					return;
				}

				if (this.confirmMode) {
					if (this.choiceIndex == 0) {
						// The assigned total is rebuilt from scratch, so the old per-general
						// values do not add up twice.
						this.gameData.cityAssigned[this.gameData.currentCity] = 0;
						for (byte b = 0; b < this.gameData.cityGeneralCounts[this.gameData.currentCity]; b = (byte) (b + 1)) {
							this.gameData.generalSoldiers[this.gameData.cityGenerals[this.gameData.currentCity][b]] = digitsToValue(this.assignCounts[b]);
							this.gameData.cityAssigned[this.gameData.currentCity] += this.gameData.generalSoldiers[this.gameData.cityGenerals[this.gameData.currentCity][b]];
						}

						// The remaining pool becomes the city's unassigned soldiers.
						this.gameData.citySoldiers[this.gameData.currentCity] = this.cooldown;
					}
					this.gameData.closeRecruit(0);
					return;
				}

				if (!this.editing) {
					this.editing = true;
					this.active = false;
					this.cellValue = digitsToValue(this.assignCounts[(this.cellIndex + this.pageIndex * 8)]);
				} else {
					this.digitIndex = 0;
					this.editing = false;
					this.active = true;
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
				// Loads each general's current soldiers into editable digits before assignment
				// starts. The pool starts from the city soldiers as they stand after recruiting.
				for (byte b = 0; b < this.gameData.cityGeneralCounts[this.gameData.currentCity]; b = (byte) (b + 1))
					this.assignCounts[b] = valueToDigits(this.gameData.generalSoldiers[this.gameData.cityGenerals[this.gameData.currentCity][b]]);
				this.cooldown = this.gameData.citySoldiers[this.gameData.currentCity];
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

}
