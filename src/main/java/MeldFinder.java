/**
 * Lists the kongs a hand may declare on its own turn. getPatterns returns two parallel arrays:
 * patterns[0] holds a kind code and patterns[1] its argument. For the two kinds that take tiles
 * from the hand the argument is a tile; for the two that upgrade a pung it is an index into the
 * hand's melds. Both arrays start empty and each check appends, so entries come grouped by kind
 * from 0 to 3. PlayerHand.applyAction takes one kind and argument pair back.
 */
public class MeldFinder {

	public static final byte TYPE_DRAWN_TILE_KONG = 0;
	public static final byte TYPE_DRAWN_TILE_ADDED_KONG = 1;
	public static final byte TYPE_CONCEALED_KONG = 2;
	public static final byte TYPE_HELD_TILE_ADDED_KONG = 3;

	private PlayerHand hand;

	public MeldFinder(PlayerHand hand) {
		this.hand = hand;
	}

	public byte[][] getPatterns() {
		byte[][] patterns = new byte[2][];
		patterns[0] = new byte[0];
		patterns[1] = new byte[0];

		addDrawnTileKongs(patterns);
		addDrawnTileAddedKongs(patterns);
		addConcealedKongs(patterns);
		addHeldTileAddedKongs(patterns);

		return patterns;
	}

	/**
	 * Each pung whose tile is still held in hand is listed. The entry carries the action
	 * index, not the tile.
	 */
	private void addHeldTileAddedKongs(byte[][] patterns) {
		// a held tile that matches a pung
		for (byte idx = 0; idx < hand.getActionCount(); idx++) {
			if (hand.getAction(idx) == HandAnalyzer.ACTION_PUNG) {
				byte pos = 0;
				// Linear search of the held tiles for the pung's tile; pos equal to the tile count
				// means no copy is held.
				while (pos < hand.getTileCount() && hand.getTileAt(pos) != hand.getActionTile(idx)) {
					pos++;
				}

				if (pos < hand.getTileCount()) {
					patterns[0] = GameHelper.appendByte(patterns[0], TYPE_HELD_TILE_ADDED_KONG);
					patterns[1] = GameHelper.appendByte(patterns[1], idx);
				}
			}
		}
	}

	private void addConcealedKongs(byte[][] patterns) {
		// four equal tiles in hand
		byte[] tiles = hand.getTiles();
		byte start = 0;
		byte end = 1;
		// Runs of equal tiles are found by jumping start to the end of each run, which needs
		// sorted tiles. For 3, 3, 3, 3, 7 the inner loop stops with end 4, a run of four, so tile
		// 3 is listed.
		for (start = 0; start < tiles.length - 3; start = end) {
			for (end = (byte) (start + 1); end < start + 4 && tiles[start] == tiles[end]; end++) {
				;
			}
			if (end - start == 4) {
				patterns[0] = GameHelper.appendByte(patterns[0], TYPE_CONCEALED_KONG);
				patterns[1] = GameHelper.appendByte(patterns[1], tiles[start]);
			}
		}
	}

	private void addDrawnTileAddedKongs(byte[][] patterns) {
		// the drawn tile matches a pung
		for (byte idx = 0; idx < hand.getActionCount(); idx++) {
			// The argument is the meld index idx, which applyAction uses to turn that pung into a
			// kong.
			if (hand.getAction(idx) == HandAnalyzer.ACTION_PUNG && hand.getActionTile(idx) == hand.getLastTile()) {
				patterns[0] = GameHelper.appendByte(patterns[0], TYPE_DRAWN_TILE_ADDED_KONG);
				patterns[1] = GameHelper.appendByte(patterns[1], idx);
			}
		}
	}

	private void addDrawnTileKongs(byte[][] patterns) {
		// three tiles in hand equal to the last tile
		byte[] tiles = hand.getTiles();
		byte count = 0;
		for (byte i = 0; i < tiles.length; i++) {
			if (tiles[i] == hand.getLastTile()) {
				count++;
			}
		}

		// Three held copies plus the drawn tile make four.
		if (count == 3) {
			patterns[0] = GameHelper.appendByte(patterns[0], TYPE_DRAWN_TILE_KONG);
			patterns[1] = GameHelper.appendByte(patterns[1], hand.getLastTile());
		}
	}

}
