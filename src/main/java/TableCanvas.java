/*
 * Base canvas for the mahjong table, drawing from static state shared by every subclass: the
 * players' hands, the wall, the turn and the stage. Tile images are built once through GameHelper
 * and cached in two Hashtables, one per orientation, keyed by the tile number as text. A cursor or
 * back image is cached under "C". The draw methods lay out hand rows, melds, discards and the wind
 * icon using the coordinate tables, and drawOverlay is an empty hook.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TableCanvas extends FullCanvas {

	public static final byte PLAYER_COUNT = 4;

	protected static final byte TOP_MARGIN = 84;
	protected static final byte ROW_SPACING = 3;
	protected static final byte HAND_OFFSET = 12;

	protected static Image stripImage;

	/**
	 * Two-entry layout tables; the shown drawing code reads only index 0, except iconX and iconY,
	 * which are read at k % 2.
	 */
	public static final byte[] xBase = {0, 120};
	public static final byte[] rowY = {110, 3, 21, 39};
	public static final byte[] pageX = {0, 115};
	public static final byte[] pageY = {58, 36};
	public static final byte[] tileX = {120, 0};
	public static final byte[] tileY = {111, 5, 23, 41};
	public static final byte[] boxX = {102, 9};
	public static final byte[] boxY = {103, 29};
	public static final byte[] iconX = {113, 9};
	public static final byte[] iconY = {80, 33};

	/**
	 * Static, so a built icon is reused by every canvas for the life of the class; the "C" key
	 * cannot collide with the numeric tile keys.
	 */
	protected static Hashtable horizontalIcons = new Hashtable();
	protected static Hashtable verticalIcons = new Hashtable();

	public static byte turn;
	protected static byte winner;
	public static PlayerHand[] players;
	protected static TileWall wall;
	protected static byte stage;

	protected Image getHorizontalCursor() {
		Image result;
		result = (Image) horizontalIcons.get("C");
		if (result == null) {
			result = GameHelper.loadImage("/hc.png");
			horizontalIcons.put("C", result);
		}
		return result;
	}

	protected Image getVerticalCursor() {
		Image result;
		result = (Image) verticalIcons.get("C");
		if (result == null) {
			result = GameHelper.loadImage("/vc.png");
			verticalIcons.put("C", result);
		}
		return result;
	}

	protected Image getHorizontalIcon(byte tile) {
		Image result;
		result = (Image) horizontalIcons.get("" + tile);
		if (result == null) {
			result = GameHelper.createHorizontalIcon(tile);
			horizontalIcons.put("" + tile, result);
		}
		return result;
	}

	protected Image getVerticalIcon(byte tile) {
		Image result;
		result = (Image) verticalIcons.get("" + tile);
		if (result == null) {
			result = GameHelper.createVerticalIcon(tile);
			verticalIcons.put("" + tile, result);
		}
		return result;
	}

	/**
	 * For each player with a pending tile, draws it one slot past the hand at tileCount*9+1. Human
	 * players see the face of the last tile and others see the back image. The tile is raised 2
	 * pixels when the cursor sits on that extra slot, that is, when cursor equals tileCount.
	 */
	protected void drawPlayers(Graphics graphics) {
		int k, scale;
		for (k = 0, scale = 1; k < players.length; k++) {
			if (players[k].isPendingFlag()) {
				GameHelper.drawImage(graphics, players[k].isHuman() ? getVerticalIcon(players[k]
						.getLastTile())
						: getVerticalCursor(), xBase[0] + scale
						* players[k].getTileCount() * 9 + scale,
						rowY[k]
								- (players[k].getCursor() != players[k]
										.getTileCount() ? 0 : 2));
			}
		}
	}

	protected void drawAllHands(Graphics graphics) {
		int k;
		for (k = 0; k < players.length; k++) {
			drawHand(graphics, (byte) k);
		}
	}

	// Actions 10-12 show a run of three tiles; 13-15 show three equal
	// tiles, 14 and 15 with a fourth one on top
	protected void drawHand(Graphics graphics, byte index) {
		byte k, l;
		int scale;
		// Meld k takes slots 3k to 3k+2, drawn leftward from x 120 in 9-pixel steps, so meld 1
		// fills x 93, 84 and 75.
		for (k = 0, scale = 1; k < players[index].getActionCount(); k++) {
			if (players[index].getAction(k) != HandAnalyzer.ACTION_CHOW_LEFT
					&& players[index].getAction(k) != HandAnalyzer.ACTION_CHOW_MIDDLE
					&& players[index].getAction(k) != HandAnalyzer.ACTION_CHOW_RIGHT) {
				if (players[index].getAction(k) == HandAnalyzer.ACTION_PUNG
						|| players[index].getAction(k) == HandAnalyzer.ACTION_KONG
						|| players[index].getAction(k) == HandAnalyzer.ACTION_CONCEALED_KONG) {
					for (l = 0; l < 3; l++) {
						GameHelper
								.drawImage(
										graphics,
										players[index].getAction(k) != HandAnalyzer.ACTION_CONCEALED_KONG ? getHorizontalIcon(players[index]
												.getActionTile(k))
												: getHorizontalCursor(),
										tileX[0] - scale * (k * 3 + l) * 9,
										tileY[index]);
					}
					// The fourth tile of a kong sits 5 pixels up over the middle slot. It is face
					// up for open kongs and for the human's concealed kongs, and a back image for
					// other players' concealed kongs.
					if (players[index].getAction(k) != HandAnalyzer.ACTION_PUNG) {
						GameHelper
								.drawImage(
										graphics,
										!players[index].isHuman()
												&& players[index].getAction(k) != HandAnalyzer.ACTION_KONG ? getHorizontalCursor()
												: getHorizontalIcon(players[index]
														.getActionTile(k)),
										tileX[0] - scale * (k * 3 + 1) * 9,
										tileY[index] - 5);
					}
				}
			} else {
				// The stored tile always goes in the middle slot. The rightmost slot gets tile+1
				// for LEFT, tile-1 for MIDDLE and tile-2 for RIGHT, and the leftmost slot gets
				// tile+2, tile+1 and tile-1. So a LEFT chow on 14 shows 16, 14, 15 from left to
				// right.
				GameHelper.drawImage(graphics, getHorizontalIcon((byte) (players[index]
						.getActionTile(k) + ((players[index].getAction(k) != HandAnalyzer.ACTION_CHOW_LEFT) ? (players[index]
						.getAction(k) != HandAnalyzer.ACTION_CHOW_MIDDLE ? -2 : -1)
						: 1))), tileX[0] - scale * k * 3 * 9,
						tileY[index]);
				GameHelper.drawImage(graphics, getHorizontalIcon(players[index]
						.getActionTile(k)), tileX[0] - scale
						* (k * 3 + 1) * 9, tileY[index]);
				GameHelper.drawImage(graphics, getHorizontalIcon((byte) (players[index]
						.getActionTile(k) + ((players[index].getAction(k) != HandAnalyzer.ACTION_CHOW_LEFT) ? (players[index]
						.getAction(k) != HandAnalyzer.ACTION_CHOW_MIDDLE ? -1 : 1)
						: 2))), tileX[0] - scale * (k * 3 + 2) * 9,
						tileY[index]);
			}
		}
	}

	protected void drawDeck(Graphics graphics) {
		int k, start;
		// Shows only the latest page of 36 discards, 12 per row and 16 pixels per row. With 40
		// entries the start is 39/36*36 = 36, so four tiles fill the first row. With 0 entries,
		// -1/36 truncates to 0 and nothing is drawn.
		start = (players[0].getHistorySize() - 1) / 36 * 36;
		for (k = start; k < players[0].getHistorySize(); k++) {
			GameHelper
					.drawImage(graphics, getHorizontalIcon(players[0]
							.getHistory((byte) k)), pageX[0] + (k - start)
							% 12 * 9,
							pageY[0] + ((k - start) / 12) * 16);
		}
	}

	protected void drawBoard(Graphics graphics) {
		int k;
		byte l;
		int clipPosition;
		// Human rows show faces and others show backs. The tile under the current player's cursor
		// is raised 2 pixels.
		for (k = 0; k < players.length; k++) {
			for (l = 0; l < players[k].getTileCount(); l++) {
				GameHelper.drawImage(graphics, players[k].isHuman() ? getVerticalIcon(players[k]
						.getTileAt(l))
						: getVerticalCursor(), xBase[0] + 1 * l * 9, rowY[k]
						- (turn % 4 == k && players[turn % 4].getCursor() == l ? 2
								: 0));
			}
			// For players other than 0, clips to a quarter-width box right after the last tile and
			// shifts the strip left by k quarters, so quarter k shows there. For example, with a
			// 40-wide strip, player 2 with 5 tiles clips x 45-54 and draws the strip at x 25,
			// exposing its pixels 20-29. The clip is then reset to the full canvas.
			if (k != 0) {
				clipPosition = players[k].getTileCount() * 9;
				graphics.setClip(clipPosition, rowY[k], stripImage.getWidth()
						/ PLAYER_COUNT, stripImage.getHeight());
				graphics.drawImage(stripImage, clipPosition
						- (k * stripImage.getWidth() / PLAYER_COUNT), rowY[k],
						Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, getWidth(), getHeight());
			}
		}
	}

	protected void drawStatusIcon(Graphics graphics) {
		int k;
		boolean ourBanker;
		// The banker flag comes from the persisted BANKER entry; k is fixed at 0, so the icon
		// always lands at iconX[0]+2, iconY[0]+2.
		ourBanker = BMJMIDlet.storage.getValue("BANKER").equals("HUMAN");
		k = 0;
		GameHelper.drawImage(graphics, GameHelper.createWindIcon(wall.getWind(),
				ourBanker), iconX[k % 2] + 2, iconY[k % 2] + 2);
	}

	protected void drawOverlay(Graphics graphics) {
	}

	protected void drawBackground(Graphics graphics) {
		graphics.setColor(94, 169, 95);
		graphics.fillRect(0, 0, getWidth(), getHeight());
	}

	/**
	 * Narrows the width by 3 first, then paints an outer orange fill, a black inset, a brown
	 * outline and a pale fill inset by 3 pixels, each over the last.
	 */
	protected void drawPanel(Graphics graphics, int x, int y, int width,
			int height) {
		width -= 3;
		graphics.setColor(204, 135, 73);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
		graphics.setColor(141, 84, 31);
		graphics.drawRect(x + 1, y + 1, width - 1, height - 2);
		graphics.setColor(0xFCFCD8);
		graphics.fillRect(x + 3, y + 3, width - 5, height - 6);
	}

}
