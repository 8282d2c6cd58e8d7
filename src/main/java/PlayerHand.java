/**
 * Holds one player's mahjong hand: the sorted held tiles, a drawn tile kept apart as lastTile,
 * melds as parallel kind and tile arrays, a discard history and the score. A turn runs markPending
 * for the drawn tile, then optionally applyAction for a kong pattern from MeldFinder. The player
 * then moves the cursor with prevCursor and nextCursor and finishes with discardAtCursor. Claims
 * on another player's discard go through removeTiles, which takes the matching tiles out and
 * records the meld. The cursor ranges from 0 to the tile count, and the top value stands for the
 * drawn tile.
 */
public class PlayerHand {
	/**
	 * Advanced by markPending from 0 to 1 to 2 and then held at 2; reset leaves it.
	 */
	public byte phase;

	/**
	 * Stays true only while the actions are drawn-tile or concealed kongs; removeTiles always
	 * clears it.
	 */
	private boolean fresh;
	/**
	 * True while lastTile is held apart from tiles and waiting to be discarded.
	 */
	private boolean hasPending;
	private boolean ronAvailable;
	private boolean reacted;
	private byte cursor;
	/**
	 * Static, so all PlayerHand objects share one discard history; the constructor and reset
	 * replace it for every hand.
	 */
	private static byte[] history;
	private byte[] tiles;
	private byte[] actionTypes;
	private byte[] actionTiles;
	private boolean isHuman;
	/**
	 * The drawn or held-back tile; it is never counted in tiles.
	 */
	private byte lastTile;
	private int score;

	public int matchScore = 0;

	public PlayerHand(boolean isHuman, int score) {
		this.fresh = true;
		this.hasPending = false;
		this.ronAvailable = false;
		this.reacted = false;
		this.cursor = (byte) 13;
		history = new byte[0];
		tiles = new byte[0];
		actionTypes = new byte[0];
		actionTiles = new byte[0];
		this.isHuman = isHuman;
		this.score = score;
		this.phase = 0;
	}

	public void applyAction(byte action, byte tile) {
		if (fresh) {
			fresh = (action == MeldFinder.TYPE_DRAWN_TILE_KONG || action == MeldFinder.TYPE_CONCEALED_KONG);
		}

		// For the two added-kong kinds, tile is an index into actionTypes, matching MeldFinder's
		// argument; for the others it is a tile.
		switch (action) {
			case MeldFinder.TYPE_DRAWN_TILE_KONG:
				// Removes every copy of lastTile, and the drawn tile is not put back, so the hand
				// shrinks by three and the meld is recorded as concealed.
				byte[] newTiles = new byte[tiles.length - 3];
				byte i = 0, j = 0;
				for (i = 0; i < tiles.length; i++) {
					if (tiles[i] != lastTile) {
						newTiles[j++] = tiles[i];
					}
				}
				actionTypes = GameHelper.appendByte(actionTypes, HandAnalyzer.ACTION_CONCEALED_KONG);
				actionTiles = GameHelper.appendByte(actionTiles, lastTile);
				tiles = newTiles;
				break;
			case MeldFinder.TYPE_DRAWN_TILE_ADDED_KONG:
				actionTypes[tile] = HandAnalyzer.ACTION_KONG;
				break;
			case MeldFinder.TYPE_CONCEALED_KONG:
				newTiles = new byte[tiles.length - 4];
				i = 0;
				j = 0;
				for (i = 0; i < tiles.length; i++) {
					if (tiles[i] != tile) {
						newTiles[j++] = tiles[i];
					}
				}
				actionTypes = GameHelper.appendByte(actionTypes, HandAnalyzer.ACTION_CONCEALED_KONG);
				actionTiles = GameHelper.appendByte(actionTiles, tile);
				// The drawn tile joins the hand in place of the four removed, then the hand is
				// re-sorted.
				tiles = GameHelper.appendByte(newTiles, lastTile);
				GameHelper.sortBytes(tiles);
				break;
			case MeldFinder.TYPE_HELD_TILE_ADDED_KONG:
				actionTypes[tile] = HandAnalyzer.ACTION_KONG;
				i = 0;
				j = 0;
				// Removes the held copy of the pung's tile and takes in the drawn tile, so the
				// tile count stays the same.
				newTiles = new byte[tiles.length - 1];
				for (i = 0; i < tiles.length; i++) {
					if (tiles[i] != actionTiles[tile]) {
						newTiles[j++] = tiles[i];
					}
				}
				tiles = GameHelper.appendByte(newTiles, lastTile);
				GameHelper.sortBytes(tiles);
				break;
		}
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getScore() {
		return this.score;
	}

	public boolean isFresh() {
		return fresh;
	}

	/**
	 * Score, phase and matchScore are kept across a reset.
	 */
	public void reset() {
		this.history = new byte[0];
		this.tiles = new byte[0];
		this.actionTypes = new byte[0];
		this.actionTiles = new byte[0];
		this.hasPending = false;
		this.fresh = true;
		this.ronAvailable = false;
		this.reacted = false;
		this.cursor = (byte) 13;
	}

	public void resetClaim() {
		ronAvailable = false;
	}

	/**
	 * The drawn-tile flag is read by isPendingFlag.
	 */
	public boolean isRonAvailable() {
		return ronAvailable;
	}

	public void resetRon() {
		this.ronAvailable = false;
	}

	public void resetReacted() {
		this.reacted = false;
	}

	public boolean isReacted() {
		return reacted;
	}

	public byte getActionTile(byte idx) {
		return actionTiles[idx];

	}

	public byte getAction(byte idx) {
		return actionTypes[idx];
	}

	public byte getActionCount() {
		return (byte) actionTypes.length;
	}

	public void clearHistory() {
		history = GameHelper.dropLastByte(history);
	}

	// 移除手牌并记录动作
	public void removeTiles(byte action, byte tile) {
		this.fresh = false;
		byte i = 0;
		byte j = 0;
		byte[] newTiles = new byte[tiles.length - 2];

		switch (action) {
			case HandAnalyzer.ACTION_CHOW_LEFT:
			case HandAnalyzer.ACTION_CHOW_MIDDLE:
			case HandAnalyzer.ACTION_CHOW_RIGHT:
				for (i = 0; i < tiles.length; i++) {
					try {
						// Offsets per kind: LEFT takes tile+1 and tile+2, MIDDLE takes tile-1 and
						// tile+1, RIGHT takes tile-2 and tile-1. For a middle chow on 5, the first
						// 4 and the first 6 are skipped.
						if ((tiles[i] == tile + (action == HandAnalyzer.ACTION_CHOW_LEFT ? 1 : action == HandAnalyzer.ACTION_CHOW_MIDDLE
									? (-1) : (-2)))
								|| (tiles[i] == tile + (action == HandAnalyzer.ACTION_CHOW_LEFT
									? 2 : action == HandAnalyzer.ACTION_CHOW_MIDDLE ? 1 : (-1)))) {
							if (indexOfTile(tiles[i]) == i) { // the tile is removed only once
								continue;
							}
						}
						newTiles[j++] = tiles[i];
					} catch (Exception e) {
					}
				}
				// setTiles moves the last remaining tile out as the pending tile, so the player
				// discards after claiming.
				setTiles(newTiles);
				break;
			case HandAnalyzer.ACTION_PUNG:
				byte cnt = 0;
				for (i = 0; i < tiles.length; i++) {
					try {
						// Only the first two copies are taken; any third stays in hand.
						if (tiles[i] == tile && cnt < 2) {
							cnt++;
						} else {
							newTiles[j++] = tiles[i];
						}
					} catch (Exception e) {
					}
				}
				setTiles(newTiles);
				break;
			default:
				// Any other action removes every copy of tile, counting them first to size the
				// array, and sets no pending tile.
				j = 0;
				for (i = 0; i < tiles.length; i++) {
					if (tiles[i] != tile) {
						j++;
					}
				}
				i = 0;
				newTiles = new byte[j];
				j = 0;
				for (i = 0; i < tiles.length; i++) {
					if (tiles[i] != tile) {
						newTiles[j++] = tiles[i];
					}
				}
				tiles = newTiles;
				this.cursor = (byte) tiles.length;
		}
		recordAction(action, tile);
	}

	private void recordAction(byte action, byte tile) {
		actionTypes = GameHelper.appendByte(actionTypes, action);
		actionTiles = GameHelper.appendByte(actionTiles, tile);
	}

	private void setTiles(byte[] newTiles) {
		lastTile = newTiles[newTiles.length - 1];
		hasPending = true;
		tiles = GameHelper.dropLastByte(newTiles);
		this.cursor = (byte) tiles.length;
	}

	public byte indexOfTile(byte tile) {
		// tiles should be valid
		byte i = 0;
		// Returns the first index holding tile, or the tile count when it is absent; for 2, 4, 4
		// and tile 4 it returns 1.
		while (tile != tiles[i]) {
			i++;
			if (i >= tiles.length) {
				break;
			}
		}

		return i;
	}

	public void setCursor(byte cursor) {
		this.cursor = cursor;
	}

	public byte getLastDiscard() {
		return history[history.length - 1];
	}

	public byte getHistory(byte idx) {
		return history[idx];
	}

	public byte getHistorySize() {
		return (byte) history.length;
	}

	public void discardAtCursor() {
		hasPending = false;
		if (this.cursor == tiles.length) { //pending tile
			history = GameHelper.appendByte(history, lastTile);
		} else {
			// The chosen tile is discarded and the drawn tile takes its slot before re-sorting.
			// With tiles 1, 3, 5, a drawn 4 and cursor 1, history gains 3 and the hand becomes 1,
			// 4, 5.
			history = GameHelper.appendByte(history, tiles[this.cursor]);
			tiles[this.cursor] = lastTile;
			GameHelper.sortBytes(tiles);
		}
		this.cursor = (byte) tiles.length;
	}

	public byte[] getTiles() {
		return tiles;
	}

	public byte getCursor() {
		return cursor;
	}

	public void prevCursor() {
		// The cursor cycles over the tile count plus one slots; with 13 tiles, prev from 0 goes to
		// 13 and next from 13 goes to 0.
		this.cursor = this.cursor != 0 ? (byte) (this.cursor - 1) : (byte) tiles.length;
	}

	public void nextCursor() {
		this.cursor = this.cursor != tiles.length ? (byte) (this.cursor + 1) : (byte) 0;
	}

	public void markPending(byte lastTile) {
		if (this.phase == 0) {
			this.phase = 1;
		} else if (this.phase == 1) {
			this.phase = 2;
		}
		hasPending = true;
		this.lastTile = lastTile;
		// Pointing at the pending slot makes the drawn tile the default discard.
		this.cursor = (byte) tiles.length;
	}

	public byte getState() {
		return phase;
	}

	public byte getLastTile() {
		return lastTile;
	}

	public boolean isPendingFlag() {
		return hasPending;
	}

	public boolean isHuman() {
		return isHuman;
	}

	public byte getTileAt(byte idx) {
		return tiles[idx];
	}

	public byte getTileCount() {
		return tiles != null ? (byte) tiles.length : (byte) 0;
	}

	public void addTile(byte tile) {
		tiles = GameHelper.appendByte(tiles, tile);
	}

	public void sortTiles() {
		GameHelper.sortBytes(tiles);
	}
}
