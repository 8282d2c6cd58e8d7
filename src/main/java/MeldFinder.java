public class MeldFinder {

	public static final byte TYPE_WIN_TILE_TRIPLE = 0;
	public static final byte TYPE_MATCHED_WIN = 1;
	public static final byte TYPE_QUAD = 2;
	public static final byte TYPE_PAIR_WIN = 3;

	private PlayerHand hand;

	public MeldFinder(PlayerHand hand) {
		this.hand = hand;
	}

	/**
	 * Returns two parallel arrays: [0] holds TYPE_ codes and [1] holds the tile or action index
	 * for each one. Entries follow the order of the calls below.
	 */
	public byte[][] getPatterns() {
		byte[][] patterns = new byte[2][];
		patterns[0] = new byte[0];
		patterns[1] = new byte[0];

		addWinTileTriples(patterns);
		addWinTileMatches(patterns);
		addQuads(patterns);
		addTripleMatches(patterns);

		return patterns;
	}

	/**
	 * Each action 13 whose tile is still held in hand is listed. The entry carries the action
	 * index, not the tile.
	 */
	private void addTripleMatches(byte[][] patterns) {
		// check pair-win
		for (byte idx = 0; idx < hand.getActionCount(); idx++) {
			if (hand.getAction(idx) == 13) {
				byte pos = 0;
				while (pos < hand.getTileCount() && hand.getTileAt(pos) != hand.getActionTile(idx)) {
					pos++;
				}

				if (pos < hand.getTileCount()) {
					patterns[0] = GameHelper.appendByte(patterns[0], TYPE_PAIR_WIN);
					patterns[1] = GameHelper.appendByte(patterns[1], idx);
				}
			}
		}
	}

	private void addQuads(byte[][] patterns) {
		// four equal tiles in hand
		byte[] morsels = hand.getTiles();
		byte start = 0;
		byte end = 1;
		// Relies on equal tiles being adjacent. end stops at start+4, so only start..start+3 are
		// read. For example, [5,5,5,5,7] gives one quad of 5, then start jumps to 4 and the loop
		// ends.
		for (start = 0; start < morsels.length - 3; start = end) {
			for (end = (byte) (start + 1); end < start + 4 && morsels[start] == morsels[end]; end++) {
				;
			}
			if (end - start == 4) {
				patterns[0] = GameHelper.appendByte(patterns[0], TYPE_QUAD);
				patterns[1] = GameHelper.appendByte(patterns[1], morsels[start]);
			}
		}
	}

	private void addWinTileMatches(byte[][] patterns) {
		// matched-win
		for (byte idx = 0; idx < hand.getActionCount(); idx++) {
			if (hand.getAction(idx) == 13 && hand.getActionTile(idx) == hand.getLastTile()) {
				patterns[0] = GameHelper.appendByte(patterns[0], TYPE_MATCHED_WIN);
				patterns[1] = GameHelper.appendByte(patterns[1], idx);
			}
		}
	}

	private void addWinTileTriples(byte[][] patterns) {
		// three tiles in hand equal to the last tile
		byte[] morsels = hand.getTiles();
		byte sum = 0;
		for (byte i = 0; i < morsels.length; i++) {
			if (morsels[i] == hand.getLastTile()) {
				sum++;
			}
		}

		// Only exactly three copies count, so a fourth copy in hand adds nothing here.
		if (sum == 3) {
			patterns[0] = GameHelper.appendByte(patterns[0], TYPE_WIN_TILE_TRIPLE);
			patterns[1] = GameHelper.appendByte(patterns[1], hand.getLastTile());
		}
	}

}
