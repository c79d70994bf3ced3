package unnamed;
import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BattleCanvas extends JavaMagicGameCanvas implements CommandListener {
	private Image[] images = new Image[10];
	private Image cursorImage;
	private Image buttonImage;
	private Image tabImage;
	private Image cityImage;
	private Image titleImage;
	private Image backgroundImage;
	private Image iconImage;
	private Image iconImage2;

	public GameData gameData;

	private int screenWidth;
	private int screenHeight;
	private byte selectedIndex = 0;

	private boolean confirmMode = false;
	private boolean confirmPending = false;
	private byte choiceIndex = 0;
	private byte confirmIndex = 0;
	private byte columnIndex = 0;
	private byte cursorCol = 0;

	public int[] colors = { 16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863, 15147367,
			2211047, 9299745, 6513507 };

	public int fontHeight = font.getHeight();
	public int charWidth = font.charWidth('\u56fd');
	public String statusText = "";
	private String message = null;

	public Player player = null;
	public VolumeControl volumeControl = null;
	public byte menuMode = 1;
	private byte menuIndex;
	private byte subState;
	private boolean armyMode;
	private boolean editing;
	private byte digitIndex;
	private byte[] digits;

	public byte attackerId;

	public byte baseX;
	public byte rowIndex;
	public byte altitude;
	public byte cellY;
	public short offsetX;
	public short offsetY;
	public boolean flagD;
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
	public byte selectedCity;
	public boolean busy;
	public boolean flagU;
	public String dialogText;
	public byte cityState;
	private short goldPick;
	private short foodPick;
	private boolean selectionLocked;
	public short posY;
	private boolean hasWall;
	public byte arrowIndex;
	public short cursorSlot;
	public short itemId2;
	public short endX;
	public short endY;
	public int gridX;
	public int gridY;
	public boolean confirmed;
	private byte arrowDirection;
	private byte shopPage;
	public boolean finished;
	public String infoText;

	public byte[][] backupSlots;
	public String[] archiveNames;

	// Moves the arrow 8 pixels toward its target; it disappears once the target is reached.
	private final void drawArrow(Graphics g) {
		switch (arrowDirection) {
			case 2:
				if (itemId2 != endY)
					itemId2 -= 8;
				else
					confirmed = false;
				break;
			case 4:
				if (cursorSlot != endX)
					cursorSlot -= 8;
				else
					confirmed = false;
				break;
			case 6:
				if (cursorSlot != endX)
					cursorSlot += 8;
				else
					confirmed = false;
				break;
			case 8:
				if (itemId2 != endY)
					itemId2 += 8;
				else
					confirmed = false;
				break;
		}
		if (confirmed)
			g.drawImage(images[3], cursorSlot - arrowIndex * 16, itemId2, 20);
	}

	/**
	 * Draws one cell on the minimap at 3 pixels per cell. Side 0 is white and the other red; entry
	 * 0 is filled and the rest are outlined.
	 */
	private final void drawCellMarker(Graphics g, byte i, byte j) {
		if (i == 0)
			g.setColor(0xffffff);
		else
			g.setColor(0xf85952);
		if (j == 0)
			g.fillRect(gridX + gameData.bS[i][j] * 3, gridY + gameData.bT[i][j] * 3, 3, 3);
		else
			g.drawRect(gridX + gameData.bS[i][j] * 3, gridY + gameData.bT[i][j] * 3, 2, 2);
	}

	private final void drawCellState(Graphics g, byte i, byte j) {
		if (gameData.cb[i][j]) {
			int k;
			// k is the on-screen column after scrolling; only columns 0 to 10 fit the 176-pixel
			// width. For example, bS 14 with arrowIndex 5 gives k 9, at x 144.
			if ((k = gameData.bS[i][j] - arrowIndex) >= 0 && k < 11) {
				drawCellSprite(g, i, j, k);
				// The ca flag is one-shot: the overlay is drawn on one frame and the flag is then
				// cleared.
				if (gameData.ca[i][j]) {
					gameData.ca[i][j] = false;
					g.drawImage(images[2], k * 16, gameData.bT[i][j] * 16, 20);
				}
			}
			drawCellMarker(g, i, j);
		}
	}

	private final void drawCellSprite(Graphics g, byte i, byte j, int k) {
		// bX picks the frame group in the sheet. Groups 2 and 3 share frames, and group 2 is drawn
		// mirrored (transform 2). Group 0 starts 4 frames in and group 1 starts 8 frames in. The
		// sheet row is the side index i.
		switch (gameData.bX[i][j]) {
			case 2:
				g.drawRegion(images[9], gameData.bU[i][j] * 16, i * 16, 16, 16, 2, k * 16,
						gameData.bT[i][j] * 16, 0);
				return;
			case 0:
				g.drawRegion(images[9], (gameData.bU[i][j] + 4) * 16, i * 16, 16, 16, 0, k * 16,
						gameData.bT[i][j] * 16, 0);
				return;
			case 1:
				g.drawRegion(images[9], (gameData.bU[i][j] + 8) * 16, i * 16, 16, 16, 0, k * 16,
						gameData.bT[i][j] * 16, 0);
				return;
			case 3:
				g.drawRegion(images[9], gameData.bU[i][j] * 16, i * 16, 16, 16, 0, k * 16,
						gameData.bT[i][j] * 16, 0);
				return;
		}
	}

	private final void drawTerrain(Graphics g) {
		// Fills a 3-by-4 grid of 64-pixel tiles, which is 192 by 256 pixels. shopPage selects
		// which 64-pixel column of the sheet is used.
		for (byte i = 0; i < 4; i++)
			for (byte j = 0; j < 3; j++)
				g.drawRegion(images[0], shopPage * 64, 0, 64, 64, 0, j * 64, i * 64, 0);

		if (hasWall) {
			// The wall base row is fixed at y 112.
			for (byte i = 0; i < 11; i++)
				g.drawRegion(images[8], 0, 0, 16, 16, 0, i * 16, 112, 20);

			for (byte i = 0; i < 11; i++)
				for (byte j = 0; j < 7; j++) {
					byte dir;
					// The mask 0x32 keeps only flags 0x02, 0x10 and 0x20, shifted by the same
					// scroll as the cells.
					if ((dir = toDirection((byte) (gameData.bK[j][i + arrowIndex] & 0x32))) > -1)
						g.drawRegion(images[8], dir * 16, 0, 16, 16, 0, i * 16, j * 16, 20);
				}
		}
	}

	// Maps a masked wall flag to its sprite frame; -1 means nothing is drawn.
	private final byte toDirection(byte dir) {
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

	private final void drawPlanPanel(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, 20);
		g.drawImage(cityImage, screenWidth >> 1, 40, 17);
		g.drawRegion(images[1], 32, 0, 32, 39, 0, 52, 68, 17);
		g.drawRegion(images[1], 0, 0, 32, 39, 0, 128, 68, 17);
		// The two badges take mirrored rows of the strip. Index 0 uses rows 0 and 45, and index 3
		// uses rows 45 and 0.
		g.drawRegion(images[4], 0, selectedIndex * 15, 27, 15, 0, 33, 118, 17);
		g.drawRegion(images[4], 0, 45 - selectedIndex * 15, 27, 15, 0, 104, 118, 17);
		g.setColor(0xffffff);
		if (editing) {
			if (selectedIndex == 0)
				g.drawString(String.valueOf(goldPick), 140, 117, 17);
			else
				g.drawString(String.valueOf(foodPick), 66, 117, 17);
			for (byte i = 0; i < 4; i++) {
				if (digitIndex == i)
					g.setColor(0xf85952);
				else
					g.setColor(0xffffff);
				// Digit 0 is drawn rightmost and each higher digit 8 pixels further left. The
				// whole group shifts 70 pixels when selectedIndex is 1. For example, with index 1,
				// digit 2 lands at x 129.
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
		drawTitle(g, GameText.b[0][1]);

		// armyMode takes precedence over selectionLocked; only one dialog is shown.
		if (armyMode)
			drawDialog(g, "\u8be5\u57ce\u5df2\u7ecf\u65e0\u4eba\u628a\u5b88!");
		else if (selectionLocked)
			drawDialog(g, "\u8bf7\u4efb\u547d\u65b0\u592a\u5b88");
	}

	private final void drawMapAll(Graphics g) {
		drawTiles(g);
		drawFieldScreen(g);
	}

	private final void drawTiles(Graphics g) {
		// The view is 13 rows by 11 columns of 16-pixel tiles, offset by rowIndex and baseX. The
		// low 4 bits of each map byte give the terrain kind.
		for (byte row = 0; row < 13; row++)
			for (byte col = 0; col < 11; col++) {
				int tile;
				switch (tile = gameData.bm[row + rowIndex][col + baseX] & 0xf) {
					// Kind 5 draws its own frame first and then frame 7 over it. Kinds not listed,
					// 13 to 15, use their own value as the frame.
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
	 * Tests the same 11-by-13 window that drawTiles shows.
	 */
	private final boolean inView(int tx, int ty) {
		return tx >= baseX && ty >= rowIndex && tx - baseX < 11 && ty - rowIndex < 13;
	}

	/**
	 * Units standing on terrain kind 2 are not drawn.
	 */
	private final boolean isOpen(int tx, int ty) {
		if ((gameData.bm[ty][tx] & 0xf) == 2)
			return false;
		return true;
	}

	public final void drawCursor(Graphics g, int x, int y) {
		g.setColor(0xf85952);
		g.drawRect(x, y, 15, 15);
		g.setColor(0xffffff);
	}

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
		// Eight stat icons sit in two columns 50 pixels apart and rows 16 pixels apart.
		for (byte i = 0; i < 8; i++)
			g.drawRegion(images[3], i * 15, 0, 15, 15, 0, x + 12 + (i % 2) * 50, y + 64 + (i / 2) * 16, 0);
		g.drawImage(images[9], x + 12, y + 9, 20);
		g.setColor(0xffffff);
		g.drawString(gameData.G[posY], x + 72, y + 18, 20);
		infoText = new StringBuffer("LV. ").append(gameData.H[posY]).toString();
		g.drawString(infoText, x + 82, y + 39, 20);
		infoText = null;
		g.drawString(String.valueOf(gameData.M[posY]), x + 32, y + 63, 20);
		g.drawString(String.valueOf(gameData.N[posY]), x + 88, y + 63, 20);
		g.drawString(String.valueOf(gameData.L[posY]), x + 32, y + 80, 20);
		g.drawString(String.valueOf(gameData.O[posY]), x + 88, y + 80, 20);
		g.drawString(String.valueOf(gameData.J[posY]), x + 32, y + 97, 20);
		g.drawString(String.valueOf(gameData.P[posY]), x + 88, y + 97, 20);
		g.drawString(gameData.ad[gameData.R[posY]], x + 32, y + 113, 20);
		g.drawString(gameData.ad[gameData.S[posY]], x + 82, y + 113, 20);
	}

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
		g.drawString(GameText.e[formationIndex], screenWidth >> 1, 130, 17);
		g.setColor(0xffffff);
		drawWrappedText(g, GameText.q[formationIndex], x + 3, y + 8, width - 2, 80);
		// Neighbour hints appear only while a previous or next entry exists, from 0 to
		// maxPartySize - 1.
		if (formationIndex < maxPartySize - 1) {
			g.drawString(GameText.e[formationIndex + 1], x + width - 1, 135, 24);
			g.drawImage(cursorImage, x + width + 3, 135, 20);
		}
		if (formationIndex > 0) {
			g.drawString(GameText.e[formationIndex - 1], x + 1, 135, 20);
			g.drawRegion(cursorImage, 0, 0, 6, 8, 2, x - 3, 135, 24);
		}
		statusText = "\u8bf7\u9009\u62e9\u4f7f\u7528\u8ba1\u7b56";
	}

	public final void drawRemainPanel(Graphics g) {
		int width = 152;
		int height = 140;
		int x = 12;
		int y = 27;
		if (iconImage2 == null)
			iconImage2 = loadImage(11);
		g.setColor(0xa29948);
		g.fillRect(x, y, width, height);
		g.setColor(0x996600);
		g.drawRect(x, y, width, height);
		g.drawLine(x, 120, x + width, 120);
		g.drawImage(iconImage2, screenWidth >> 1, y - 7, 17);
		g.setColor(0xffff00);
		g.drawString(GameText.k[formationIndex], screenWidth >> 1, 130, 17);
		g.setColor(0xffffff);
		drawWrappedText(g, GameText.r[formationIndex], x + 3, y + 8, width - 12, 80);
		g.drawString(new StringBuffer("\u5269\u4f59\u8ba1\u7b56\u70b9:").append(gameData.bN).toString(),
				screenWidth >> 1, 90, 17);
		// This list has a fixed upper bound, so index 5 is the last entry.
		if (formationIndex < 5) {
			g.drawString(GameText.k[formationIndex + 1], x + width - 1, 135, 24);
			g.drawImage(cursorImage, x + width + 3, 135, 20);
		}
		if (formationIndex > 0) {
			g.drawString(GameText.k[formationIndex - 1], x + 1, 135, 20);
			g.drawRegion(cursorImage, 0, 0, 6, 8, 2, x - 3, 135, 24);
		}
	}

	public final void drawArchiveList(Graphics g) {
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
		// Entries form a grid 3 wide, 40 by 35 pixels per cell. The extra slot at index aS is
		// labelled only while P[ax] is not 100.
		for (byte i = 0; i <= gameData.aS; i++) {
			int col = i % 3;
			int row = i / 3;
			if (i == gameData.aS) {
				if (gameData.P[gameData.ax] != 100) {
					g.setColor(0xf85952);
					g.drawString("\u4e0b\u91ce", x + 13 + col * 40, y + 3 + row * 35, 20);
				}
			} else {
				g.setColor(0);
				g.drawString(gameData.h[gameData.aR[i]], x + 13 + col * 40, y + 3 + row * 35, 20);
			}
		}
		// The cursor uses the same 3-column layout, so selectedIndex 4 is column 1, row 1.
		int col = selectedIndex % 3;
		int row = selectedIndex / 3;
		g.drawImage(cursorImage, x + 5 + col * 40, y + 7 + row * 35, 0);
	}

	private final void drawFieldScreen(Graphics g) {
		// Any exception ends the frame early, leaving whatever was already drawn on screen.
		try {
			for (byte i = 0; i < gameData.bi; i++)
				if ((gameData.bu[i] == 0 || gameData.bu[i] > 3)
						&& inView(gameData.bq[i], gameData.br[i])
						&& isOpen(gameData.bq[i], gameData.br[i])) {
					// The hundreds of J pick the sprite column, for example 250 gives column 2.
					// The first group uses sheet rows I-1 and the second group uses rows I+2.
					int j = gameData.J[gameData.bg[i]] / 100;
					g.drawRegion(images[5], j * 15, (gameData.I[gameData.bg[i]] - 1) * 15, 16, 16, 0,
							(gameData.bq[i] - baseX) * 16, (gameData.br[i] - rowIndex) * 16, 20);
				}

			for (byte i = 0; i < gameData.bj; i++)
				if ((gameData.bv[i] == 0 || gameData.bv[i] > 3)
						&& inView(gameData.bs[i], gameData.bt[i])
						&& isOpen(gameData.bs[i], gameData.bt[i])) {
					int j = gameData.J[gameData.bh[i]] / 100;
					g.drawRegion(images[5], j * 15, (gameData.I[gameData.bh[i]] + 2) * 15, 16, 16, 0,
							(gameData.bs[i] - baseX) * 16, (gameData.bt[i] - rowIndex) * 16, 20);
				}

			// The marker is drawn only on bB turns; flagD switches from the image to the cell
			// outline.
			if (gameData.bB)
				if (!flagD)
					g.drawImage(images[0], offsetX * 16 + 8, offsetY * 16 + 8, 20);
				else
					drawCursor(g, (altitude - baseX) * 16, (cellY - rowIndex) * 16);
			// Anchor 36 is bottom-left, so the bar sits on the bottom edge.
			g.drawRegion(images[6], 0, 0, 176, 19, 0, 0, screenHeight, 36);
			if (flagH) {
				statusText = "";
				g.drawRegion(images[6], 0, 19, 176, 19, 0, 0, screenHeight, 36);
				g.setColor(0xffff00);
				// The highlight box steps 27 pixels per party slot.
				g.drawRect(9 + 27 * currentPartyIndex - 1, screenHeight - 16, 25, 13);
				g.setColor(0xffffff);
			}
			// bB decides which side's movement, food and gold are listed. The text is
			// right-aligned to the screen edge, with anchor 24.
			if (gameData.bB) {
				infoText = new StringBuffer("\u673a\u52a8\u529b:").append(String.valueOf(gameData.bk))
						.toString();
				g.drawString(infoText, screenWidth, 5, 24);
				infoText = new StringBuffer("\u7cae\u98df: ")
						.append(String.valueOf(gameData.bd)).toString();
				g.drawString(infoText, screenWidth, 25, 24);
				infoText = new StringBuffer("\u91d1\u5b50: ")
						.append(String.valueOf(gameData.bc)).toString();
				g.drawString(infoText, screenWidth, 45, 24);
			} else {
				infoText = new StringBuffer("\u673a\u52a8\u529b:").append(String.valueOf(gameData.bl))
						.toString();
				g.drawString(infoText, screenWidth, 5, 24);
				infoText = new StringBuffer("\u7cae\u98df: ")
						.append(String.valueOf(gameData.bf)).toString();
				g.drawString(infoText, screenWidth, 25, 24);
				infoText = new StringBuffer("\u91d1\u5b50: ")
						.append(String.valueOf(gameData.be)).toString();
				g.drawString(infoText, screenWidth, 45, 24);
			}

			infoText = null;
			String weatherText;
			// Values above 30 share the text for 30.
			if (gameData.bA > 30)
				weatherText = GameText.a(30);
			else
				weatherText = GameText.a(gameData.bA);
			g.drawString(weatherText, 3, 3, 20);
			if (flagL)
				drawGeneralInfo(g);
			if (flagI)
				drawTacticPanel(g);
			int x, y, w, h;
			if (canCreate) {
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
				// The selected cell is stored relative to the view and narrowed to byte.
				offsetX = (byte) (altitude - baseX);
				offsetY = (byte) (cellY - rowIndex);
				statusText = new StringBuffer("\u4f7f\u7528\u8ba1\u7b56: ").append(GameText.e[formationIndex])
						.toString();
			}
			if (canSave)
				drawArchiveList(g);
			if (cityState > 0)
				drawDialog(g, getMessage((int) cityState));
			// images[1] is released whenever no choice dialog is open.
			if (busy || flagU)
				drawDialogWithChoices(g, dialogText, confirmIndex);
			else
				images[1] = null;
			drawStatusLine(g);
		} catch (Exception e) {
			return;
		}
	}

	private final void drawIntroScreen(Graphics g) {
		// Values of aO below 14 use the full-screen layout, and later values use a plain dialog.
		if (gameData.aO < 14) {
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
}
