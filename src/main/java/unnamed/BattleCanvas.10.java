package unnamed;
import com.alcatelonetouchx.JavaMagicGameCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sango.Sango;

public final class BattleCanvas extends JavaMagicGameCanvas implements
		CommandListener {
	private byte actionState = 0;

	private boolean debugEnabled = false;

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

	private byte cursorX = 0;

	private byte column = 0;

	private boolean hasMessage = false;

	private boolean confirmMode = false;

	private boolean confirmPending = false;

	private byte choiceIndex = 0;

	private byte confirmIndex = 0;

	private byte cursorCol = 0;

	private byte cursorRow2 = 0;

	public int[] colors = { 16777215, 16776960, 16741219, 3250840, 10232295,
			11339784, 16753920, 2181863, 15147367, 2211047, 9299745, 6513507 };

	public int fontHeight = font.getHeight();

	public String statusText = "";

	private String message = null;

	public byte menuMode = 1;

	public boolean paused = false;

	private byte subState;

	private byte menuCount;

	private byte[][] mapCells;

	private boolean armyMode;

	private byte itemCount;

	private byte pageCount;

	private byte pageIndex;

	private boolean inPickMode;

	public Sango sango;

	public byte attackerId;

	public boolean dirty;

	public boolean busy;

	public short posY;

	public boolean canRetreat;

	public byte arrowIndex;

	public short cursorSlot;

	public short itemId2;

	public short endY;

	public byte equipSlot;

	public int gridY;

	public boolean confirmed;

	public byte cursorRow;

	public String infoText;

	private int createCount;

	private boolean creating;

	public String[] archiveNames;

	public boolean canSelect;

	public boolean isConfirm;

	public byte[][] archives;

	private final void handlePanelKey() {
		switch (this.keyCode) {
		case 1:
			// Up, on a list page: moves the selection up one row; the yes/no prompts take no
			// vertical moves.
			if (!this.confirmMode && !this.armyMode && this.selectedIndex > 0) {
				this.selectedIndex = (byte) (this.selectedIndex - 1);
			}
			break;
		case 4:
			if (this.armyMode) {
				// In the army prompt, left and right flip between the two answers. XOR with 1
				// keeps confirmIndex at 0 or 1.
				this.confirmIndex = (byte) (this.confirmIndex ^ 0x1);
			} else if (this.confirmMode) {
				this.choiceIndex = (byte) (this.choiceIndex ^ 0x1);
			} else if (this.pageIndex > 0) {
				this.pageIndex = (byte) (this.pageIndex - 1);
				this.selectedIndex = 0;
			}
			break;
		case 2:
			// Down: the last row index allowed depends on the page. A single page allows
			// itemCount, a full page stops at 7 (8 rows, 0 to 7), and the last page stops at
			// itemCount % 8. For example, 19 items on 3 pages end at index 3 on the last page.
			byte maxIndex = 0;
			if (this.pageCount == 1) {
				maxIndex = this.itemCount;
			} else if (this.pageIndex < this.pageCount - 1) {
				maxIndex = 7;
			} else {
				maxIndex = (byte) (this.itemCount % 8);
			}
			// The row limit holds only outside the prompts. In a prompt, down is ignored.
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
				// Changing the page resets the row to 0, so the row index never points past the
				// rows on the new page.
				this.pageIndex = (byte) (this.pageIndex + 1);
				this.selectedIndex = 0;
			}
			break;
		case 32:
			// Cancel does nothing while gameData.cancelAllowed is false, so the player cannot
			// leave the list.
			if (!this.gameData.cancelAllowed)
				break;
			if (this.armyMode) {
				// Passing 1 takes the same path as choosing the second army answer on the select
				// key.
				this.gameData.answerArmyPrompt(1);
			} else if (this.gameData.singleSelect) {
				this.gameData.cancelSingleSelect(1);
			} else {
				this.gameData.cancelListSelect(1);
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

	private final void handleMenuKey2() {
		// Any key first closes an open message and is used up by doing so.
		if (this.hasMessage) {
			this.hasMessage = false;
			return;
		}
		switch (this.keyCode) {
		// The six command groups (cursorX 0 to 5) and the four sub-commands (column 0 to 3) both
		// wrap around at their ends.
		case 4:
			if (!this.confirmPending) {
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
			if (!this.confirmPending) {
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
			if (this.confirmPending) {
				this.confirmPending = false;
			} else {
				// Cancel outside the sub-command row starts currentCommand again, which is handled
				// by gameData.
				this.gameData.beginCommand(this.gameData.currentCommand);
			}
			break;
		case 16:
			// The first select opens the sub-command row at column 0. A second select runs the
			// entry chosen by the (cursorX, column) pair.
			if (!this.confirmPending) {
				this.confirmPending = true;
				this.column = 0;
			} else if ((this.confirmPending) && (this.cursorX == 0)
					&& (this.column == 0)) {
				this.gameData.beginCommandOne((byte) 1);
			} else if ((this.confirmPending) && (this.cursorX == 0)
					&& (this.column == 1)) {
				this.gameData.beginCommandThree((byte) 3);
			} else if ((this.confirmPending) && (this.cursorX == 0)
					&& (this.column == 2)) {
				this.gameData.beginCommand((byte) 2);
			} else if ((this.confirmPending) && (this.cursorX == 0)
					&& (this.column == 3)) {
				this.gameData.beginCommandTwelve((byte) 12);
			} else if ((this.confirmPending) && (this.cursorX == 1)
					&& (this.column == 0)) {
				this.gameData.beginCommand((byte) 6);
			} else if ((this.confirmPending) && (this.cursorX == 1)
					&& (this.column == 1)) {
				this.gameData.beginCommandSeven((byte) 7);
			} else if ((this.confirmPending) && (this.cursorX == 1)
					&& (this.column == 2)) {
				this.gameData.beginCommandEight((byte) 8);
			} else if ((this.confirmPending) && (this.cursorX == 1)
					&& (this.column == 3)) {
				this.gameData.beginCommandNine((byte) 9);
			} else if ((this.confirmPending) && (this.cursorX == 2)
					&& (this.column == 0)) {
				this.gameData.beginCommandTen((byte) 10);
			} else if ((this.confirmPending) && (this.cursorX == 2)
					&& (this.column == 1)) {
				this.gameData.beginCommandEleven((byte) 11);
			} else if ((this.confirmPending) && (this.cursorX == 2)
					&& (this.column == 2)) {
				this.gameData.beginCommandThirteen((byte) 13);
			} else if ((this.confirmPending) && (this.cursorX == 2)
					&& (this.column == 3)) {
				this.gameData.beginCommandFourteen((byte) 14);
			} else if ((this.confirmPending) && (this.cursorX == 3)
					&& (this.column == 0)) {
				this.gameData.beginCommandFive((byte) 5);
			} else if ((this.confirmPending) && (this.cursorX == 3)
					&& (this.column == 1)) {
				this.gameData.beginCommand((byte) 20);
			} else if ((this.confirmPending) && (this.cursorX == 3)
					&& (this.column == 2)) {
				this.gameData.beginCommandTwentyOne((byte) 21);
			} else if ((this.confirmPending) && (this.cursorX == 3)
					&& (this.column == 3)) {
				this.gameData.beginCommand((byte) 4);
			} else if ((this.confirmPending) && (this.cursorX == 4)
					&& (this.column == 0)) {
				this.gameData.beginCommandFifteen((byte) 15);
			} else if ((this.confirmPending) && (this.cursorX == 4)
					&& (this.column == 1)) {
				this.gameData.beginCommandSixteen((byte) 16);
			} else if ((this.confirmPending) && (this.cursorX == 4)
					&& (this.column == 2)) {
				this.gameData.beginCommandEighteen((byte) 18);
			} else if ((this.confirmPending) && (this.cursorX == 4)
					&& (this.column == 3)) {
				this.gameData.beginCommandNineteen((byte) 19);
			} else if ((this.confirmPending) && (this.cursorX == 5)
					&& (this.column == 0)) {
				this.gameData.beginCommand((byte) 22);
			} else if ((this.confirmPending) && (this.cursorX == 5)
					&& (this.column == 1)) {
				this.gameData.beginCommand((byte) 23);
			} else if ((this.confirmPending) && (this.cursorX == 5)
					&& (this.column == 2)) {
				// This entry changes screen instead of starting a command in gameData.
				setScreen((byte) 24);
			} else if ((this.confirmPending) && (this.cursorX == 5)
					&& (this.column == 3))
				this.sango.quitGame();
		}
	}

	public final void handleMapKey() {
		// Closing the message also sets mapState to 1 in gameData, so this key press moves no
		// cursor.
		if (this.hasMessage) {
			this.hasMessage = false;
			this.gameData.mapState = 1;
			return;
		}
		switch (this.keyCode) {
		// Command 111 exits back to screen 1. Other commands give the city pick a cancel result,
		// with 1 as the second argument.
		case 32:
			if (this.gameData.currentCommand == 111) {
				this.subState = 0;
				setScreen((byte) 1);
			} else {
				this.gameData.finishCityPick((byte) 1, 1);
			}
			break;
		case 1:
			// The map cursor stays inside rows 0 to 29 and columns 0 to 28, the bounds used to
			// index mapCells.
			if (this.cursorRow2 > 0)
				this.cursorRow2 = (byte) (this.cursorRow2 - 1);
			break;
		case 2:
			if (this.cursorRow2 < 29)
				this.cursorRow2 = (byte) (this.cursorRow2 + 1);
			break;
		case 4:
			if (this.cursorCol > 0)
				this.cursorCol = (byte) (this.cursorCol - 1);
			break;
		case 8:
			if (this.cursorCol < 28)
				this.cursorCol = (byte) (this.cursorCol + 1);
			break;
		case 16:
			switch (this.gameData.currentCommand) {
			case 20:
			case 21:
				// A mapCells value above 0 is a city id. A value of 0 or below means the cell has
				// no city, and the key falls through to updateCityStatus.
				if (this.mapCells[this.cursorRow2][this.cursorCol] > 0) {
					byte cityId = this.mapCells[this.cursorRow2][this.cursorCol];
					log(new StringBuffer().append("objCity:").append(cityId)
							.toString());
					// Commands 20 and 21 accept only a city that has an owner (owner > 0) and is
					// held by a different owner from the current city. Any other city is ignored
					// and the method returns without a status update.
					if ((this.gameData.cityOwners[cityId] > 0)
							&& (this.gameData.cityOwners[this.gameData.currentCity] != this.gameData.cityOwners[cityId])) {
						this.gameData.finishCityPick(cityId, 0);
					}
					return;
				}
				break;
			case 0:
				// Command 0 accepts only a city whose owner equals the player's force id.
				if ((this.mapCells[this.cursorRow2][this.cursorCol] > 0)
						&& (this.gameData.forceIds[this.gameData.playerSlot] == this.gameData.cityOwners[this.mapCells[this.cursorRow2][this.cursorCol]])) {
					byte cityId = this.mapCells[this.cursorRow2][this.cursorCol];
					this.gameData.finishCityPick(cityId, 0);
					return;
				}
				break;
			case 1:
			case 12:
				if (this.mapCells[this.cursorRow2][this.cursorCol] > 0) {
					byte cityId = this.mapCells[this.cursorRow2][this.cursorCol];

					// Commands 1 and 12 need a different city that has the same owner as the
					// current city and lies next to it.
					if ((this.gameData.currentCity != cityId)
							&& (this.gameData.cityOwners[this.gameData.currentCity] == this.gameData.cityOwners[cityId])
							&& (this.gameData.isAdjacent(this.gameData.currentCity, cityId))) {
						this.gameData.finishCityPick(cityId, 0);
					}
					return;
				}
				break;
			case 3:
				if (this.mapCells[this.cursorRow2][this.cursorCol] > 0) {
					byte cityId = this.mapCells[this.cursorRow2][this.cursorCol];

					// Command 3 needs a city next to the current one, held by another owner, and
					// not one isAllied reports as allied.
					if ((this.gameData.cityOwners[this.gameData.currentCity] != this.gameData.cityOwners[cityId])
							&& (this.gameData.isAdjacent(this.gameData.currentCity, cityId))
							&& (!this.gameData.isAllied(cityId))) {
						this.gameData.finishCityPick(cityId, 0);
					}
					return;
				}
				break;
			case 4:
				if (this.mapCells[this.cursorRow2][this.cursorCol] > 0) {
					byte cityId = this.mapCells[this.cursorRow2][this.cursorCol];
					this.gameData.finishCityPick(cityId, 0);
					return;
				}
				break;
			case 22:
				if (this.mapCells[this.cursorRow2][this.cursorCol] > 0) {
					byte cityId = this.mapCells[this.cursorRow2][this.cursorCol];
					// Command 22 only moves the current city to one the player owns, and then sets
					// mapState back to 1.
					if (this.gameData.cityOwners[cityId] == this.gameData.forceIds[this.gameData.playerSlot]) {
						this.gameData.currentCity = cityId;
						this.gameData.mapState = 1;
						return;
					}
				}
				break;
			case 111:
				if (this.mapCells[this.cursorRow2][this.cursorCol] > 0) {
					byte cityId = this.mapCells[this.cursorRow2][this.cursorCol];
					// Command 111 accepts only a city with owner 0. After claimCity it clears
					// currentCommand before calling chooseRuler.
					if (this.gameData.cityOwners[cityId] == 0) {
						this.gameData
								.claimCity(this.mapCells[this.cursorRow2][this.cursorCol]);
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
		// Reached by every path that did not return above, including cursor moves and rejected
		// picks.
		updateCityStatus();
	}

	public final void handleSoftKey() {
		if (this.hasMessage) {
			this.hasMessage = false;
			return;
		}
		// The canvas states listed below have their own key handlers and skip the menu logic that
		// follows.
		if (this.actionState == 4) {
			handleMapKey();
			return;
		}
		if (this.actionState == 25) {
			moveScroll();
			return;
		}
		if (this.actionState == 7) {
			handleKeyAction();
			return;
		}
		if (this.actionState == 26) {
			handleFire();
			return;
		}
		if (this.actionState == 27) {
			processKey();
			return;
		}

		switch (this.keyCode) {
		case 1:
			if (this.confirmMode)
				break;
			// The create/load toggle (createCount) holds just 0 or 1.
			if ((this.subState == 0) && (this.creating)) {
				if (this.createCount > 0)
					this.createCount -= 1;
			} else if (this.subState == 1) {
				if ((!this.inPickMode) || (this.confirmMode)
						|| (this.selectedIndex <= 0))
					break;
				this.selectedIndex = (byte) (this.selectedIndex - 1);
			} else if (this.subState == 2) {
				// The ruler list runs from 1 to 8 and wraps at both ends. The preview avatar in
				// images[3] is rebuilt after every move.
				this.selectedIndex -= 1;
				if (this.selectedIndex < 1) {
					this.selectedIndex = 8;
				}

				// Clearing the old reference first may let its memory be freed before the new
				// image is created.
				this.images[3] = null;
				this.images[3] = createAvatar(this.gameData.forceLeaders[this.gameData.forceIds[this.selectedIndex]]);
			}
			break;
		case 2:
			if (this.confirmMode)
				break;
			if ((this.subState == 0) && (this.creating)) {
				if (this.createCount < 1)
					this.createCount += 1;
			} else if (this.subState == 1) {
				// The save list holds rows 0 to 2.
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
				this.images[3] = createAvatar(this.gameData.forceLeaders[this.gameData.forceIds[this.selectedIndex]]);
			}
			break;
		case 4:
			if (this.isConfirm) {
				this.confirmIndex = (byte) (this.confirmIndex ^ 0x1);
			} else if ((this.subState == 0) && (!this.creating)) {
				// The main menu wraps between 0 and menuCount - 1.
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
				this.createCount = 0;
			} else if (this.subState == 1) {
				if (this.confirmMode) {
					this.confirmMode = false;
					this.choiceIndex = 0;
				} else if (this.inPickMode) {
					if (this.isConfirm) {
						this.isConfirm = false;
						return;
					}
					// Leaving the save list sends 5 to handleLoadChoice, the same value the 'no'
					// answer uses below.
					this.selectedIndex = 0;
					this.subState = 0;
					this.gameData.handleLoadChoice((byte) 5);
				}
			}
			break;
		case 16:
			switch (this.subState) {
			case 0:
				if (this.creating) {
					if (this.createCount == 0) {
						// A return of 0 from findFreeCustomSlot is treated as having no free
						// custom slot.
						if (findFreeCustomSlot() == 0) {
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
					// The create prompt closes after each choice, whatever the result.
					this.creating = false;
					this.createCount = 0;
					return;
				}

				switch (this.selectedIndex) {
				case 0:
					this.subState = 2;
					// The ruler list starts at 1, so forceIds[1] is the first entry shown.
					this.selectedIndex = 1;
					this.statusText = "请选择扮演君主";
					this.images[2] = loadImage(110);
					this.images[3] = createAvatar(this.gameData.forceLeaders[this.gameData.forceIds[this.selectedIndex]]);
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
					// These images are loaded only once, the first time they are needed, and then
					// kept.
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
							if (this.selectedIndex == 1) {
								// Slot 1 hands its archive straight to the load handler.
								this.gameData.loadedData = this.archives[this.selectedIndex];
								this.gameData.handleLoadChoice(this.selectedIndex);
							} else if (this.selectedIndex == 0) {
								// Slot 0 is loaded from archives[0] when present. Otherwise
								// fetchArchive must succeed first. If it fails, the method returns
								// and the confirm prompt stays open.
								if (!this.canSelect) {
									setScreen((byte) 26);
								} else if (this.archives[0] != null) {
									this.gameData.loadedData = this.archives[this.selectedIndex];
									this.gameData.handleLoadChoice(this.selectedIndex);
								} else if (fetchArchive()) {
									this.gameData.handleLoadChoice(this.selectedIndex);
								} else {
									return;
								}
							}
						} else {
							this.subState = 0;
							this.gameData.handleLoadChoice((byte) 5);
						}
					} else if ((this.selectedIndex < 1) && (!this.canSelect)) {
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
					// Entry 8 is the custom ruler, which needs an existing custom general. Entries
					// 1 to 7 go straight to chooseRuler.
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
		byte[] data = (byte[]) null;
		String path = new StringBuffer().append("/res/lib").append(resId)
				.append(".jg").toString();

		try {
			InputStream resourceAsStream = getClass().getResourceAsStream(path);
			// The array size comes from available(), and i holds the byte count actually read. A
			// failed open leaves data null, so the header writes below throw.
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
			// Only the first i bytes are decoded. On failure the method returns null.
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
		// Ids above 228 are custom avatars, stored in customAvatarIds from index 0 (id 229 maps to
		// index 0).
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
			// If the avatar cannot be loaded this returns null, and drawing code receives that
			// null.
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
		// Rows are 18 pixels apart. The highlight row uses the same offset as the names, so row i
		// is at y = 8 + 18*i.
		graphics.fillRect(11, 18 * this.selectedIndex + 8, 62, this.fontHeight);
		for (byte i = 1; i < 9; i = (byte) (i + 1)) {
			// Row 8 is the custom-ruler row. It shows fixed text instead of data from forceIds.
			if (i == 8) {
				graphics.setColor(0);
				graphics.drawString("自建", 14, 8 + 18 * i, 20);
				graphics.drawString("0", 58, 9 + 18 * i, 20);
				drawFlag(graphics, i, 47, 12 + 18 * i);
			} else {
				graphics.setColor(0);
				graphics.drawString(this.gameData.officerNames[this.gameData.forceIds[i]], 14,
						8 + 18 * i, 20);
				graphics.drawString(String.valueOf(this.gameData.rulerRatings[i]), 58,
						9 + 18 * i, 20);
				drawFlag(graphics, i, 47, 12 + 18 * i);
			}
		}
		graphics.drawImage(this.images[3], 80, 31, 20);

		graphics.setColor(16777215);
		// Only entries 1 to 7 have stats. Entry 8 shows only the custom label.
		if (this.selectedIndex < 8) {
			graphics.setColor(16777215);
			short leaderId = this.gameData.forceLeaders[this.gameData.forceIds[this.selectedIndex]];
			graphics.drawString(this.gameData.officerNames[leaderId], 125, 38, 20);

			graphics.setColor(16275794);
			this.infoText = new StringBuffer().append("LV. ")
					.append(this.gameData.officerLevels[leaderId]).toString();
			graphics.drawString(this.infoText, 130, 60, 20);
			graphics.drawString(String.valueOf(this.gameData.officerStrength[leaderId]), 98, 85,
					20);
			graphics.drawString(String.valueOf(this.gameData.officerIntelligence[leaderId]), 141, 85,
					20);
			graphics.drawString(String.valueOf(this.gameData.officerLeadership[leaderId]), 98,
					102, 20);
			graphics.drawString(String.valueOf(this.gameData.officerPolitics[leaderId]), 141,
					102, 20);
			graphics.drawString(String.valueOf(this.gameData.officerHealth[leaderId]), 98, 121,
					20);
			// Soldier counts are shown in hundreds. For example, 2500 is drawn as 25.
			graphics.drawString(String.valueOf(this.gameData.officerSoldiers[leaderId] / 100),
					141, 121, 20);
			graphics.drawString(this.gameData.skillNames[this.gameData.officerFirstSkill[leaderId]], 98,
					140, 20);
			graphics.drawString(this.gameData.skillNames[this.gameData.officerSecondSkill[leaderId]], 138,
					140, 20);
		} else {
			graphics.setColor(16777215);
			graphics.drawString("自建", 125, 38, 20);
		}

		// The cursor sits under one of two buttons spaced 47 pixels apart, picked by choiceIndex 0
		// or 1.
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
		// Only the inner part of the flag takes the force color. The outline uses a fixed color.
		graphics.setColor(this.colors[colorIndex]);
		graphics.fillRect(x + 3, y + 1, 1, 2);
		graphics.fillRect(x + 1, y + 3, 6, 3);
		// The color is set back to white so later text is not drawn in the flag color.
		graphics.setColor(16777215);
	}

	private final void drawHighlight(Graphics graphics) {
		graphics.drawRegion(this.images[3], 0, 0, 148, 21, 0, this.screenWidth >> 1, this.screenHeight - 19, 33);
		// images[3] is used as a vertical strip of 21-pixel rows. Row 0 is the bar, and row
		// cursorX + 1 is drawn over it to show the selected group.
		graphics.drawRegion(this.images[3], 0, (this.cursorX + 1) * 21, 148, 21, 0, this.screenWidth >> 1, this.screenHeight - 19, 33); 
		graphics.setColor(16776960);
		// Sub-command boxes are 36 pixels apart and are chosen by column 0 to 3.
		graphics.drawRect(21 + 36 * this.column, this.screenHeight - 37, 26, 14);
	}
}
