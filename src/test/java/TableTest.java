/*
 * Checks that the wall holds the full tile set and draws from both ends, and how PlayerHand
 * reshapes its tiles under claims, discards and kongs. Each test builds a fresh TileWall or a
 * thirteen-tile hand through HandRulesTest.hand. It then makes its calls in turn order, with
 * markPending before a discard or kong and a claim before an added kong. Finally it compares the
 * sorted tiles, the last tile and the recorded action.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The wall's tiles and draws, and what claims, discards and kongs do to a hand. */
public class TableTest {

	@Test
	public void theWallHoldsFourOfEachTile() {
		TileWall wall = new TileWall((byte) 0);
		int[] counts = new int[44];
		// 136 draws are 34 kinds times four, so any index the wall skips or repeats shows up as a
		// wrong count.
		for (short i = 0; i < 136; i++) {
			counts[wall.getTile(i)]++;
		}
		for (int tile = 0; tile < 44; tile++) {
			// Codes ending in 0 and codes 35 to 40 are gaps. So 10, 20, 30 and 37 must count zero,
			// while 41 to 43 hold four each.
			boolean real = tile % 10 != 0 && (tile <= 34 || tile >= 41);
			assertEquals("tile " + tile, real ? 4 : 0, counts[tile]);
		}
	}

	@Test
	public void drawsComeFromTheHeadAndKongsFromTheTail() {
		TileWall wall = new TileWall((byte) 3);
		assertEquals(wall.getTile((short) 0), wall.drawTile());
		assertEquals(wall.getTile((short) 1), wall.drawTile());
		assertEquals(wall.getTile((short) 135), wall.drawTailTile());
		assertEquals(wall.getTile((short) 134), wall.drawTailTile());
		// The two tail draws leave the tail index at 2, counted from the back.
		assertEquals(2, wall.getTailIndex());
		// Wind 3 steps to 0, so the wind wraps after four.
		wall.nextWind();
		assertEquals(0, wall.getWind());
	}

	@Test
	public void claimsTakeTheirTilesAndLeaveTheHighestToThrow() {
		// a chow of 5 takes one 4 and one 6
		PlayerHand hand = HandRulesTest.hand(4, 4, 6, 9, 11, 12, 13, 21, 21, 21, 31, 32, 33);
		// A middle chow on 5 needs a 4 and a 6, which leaves 11 tiles. The highest of them, 33,
		// moves to the last-tile slot as the tile to throw.
		hand.removeTiles(HandAnalyzer.ACTION_CHOW_MIDDLE, (byte) 5);
		assertArrayEquals(new byte[] {4, 9, 11, 12, 13, 21, 21, 21, 31, 32}, hand.getTiles());
		assertEquals(33, hand.getLastTile());
		assertEquals(HandAnalyzer.ACTION_CHOW_MIDDLE, hand.getAction((byte) 0));
		assertEquals(5, hand.getActionTile((byte) 0));
		// a pung takes two of three
		hand = HandRulesTest.hand(4, 4, 4, 9, 11, 12, 13, 21, 22, 23, 31, 32, 33);
		hand.removeTiles(HandAnalyzer.ACTION_PUNG, (byte) 4);
		assertArrayEquals(new byte[] {4, 9, 11, 12, 13, 21, 22, 23, 31, 32}, hand.getTiles());
	}

	@Test
	public void aDiscardTakesTheTileAtTheCursor() {
		PlayerHand hand = HandRulesTest.hand(1, 2, 3, 11, 12, 13, 21, 22, 23, 5, 5, 5, 9);
		hand.markPending((byte) 31);
		// Sorted, index 12 holds 23, which is the tile thrown. The pending 31 then joins the hand.
		hand.setCursor((byte) 12);
		hand.discardAtCursor();
		assertEquals(23, hand.getLastDiscard());
		assertArrayEquals(new byte[] {1, 2, 3, 5, 5, 5, 9, 11, 12, 13, 21, 22, 31}, hand.getTiles());
		// the cursor past the hand throws the drawn tile
		hand.markPending((byte) 34);
		hand.discardAtCursor();
		assertEquals(34, hand.getLastDiscard());
	}

	@Test
	public void kongs() {
		// the fourth tile drawn to three in the hand
		PlayerHand hand = HandRulesTest.hand(5, 5, 5, 1, 2, 3, 12, 13, 14, 21, 22, 23, 31);
		hand.markPending((byte) 5);
		// The pending 5 joins the three held 5s, all four leave the hand, and action 0 records a
		// concealed kong.
		hand.applyAction(MeldFinder.TYPE_DRAWN_TILE_KONG, (byte) 5);
		assertArrayEquals(new byte[] {1, 2, 3, 12, 13, 14, 21, 22, 23, 31}, hand.getTiles());
		assertEquals(HandAnalyzer.ACTION_CONCEALED_KONG, hand.getAction((byte) 0));
		// four in the hand: the drawn tile joins the rest
		hand = HandRulesTest.hand(7, 7, 7, 7, 1, 2, 3, 12, 13, 14, 21, 22, 31);
		hand.markPending((byte) 33);
		// The four 7s leave the hand and the pending 33 joins the remaining nine tiles, making
		// ten.
		hand.applyAction(MeldFinder.TYPE_CONCEALED_KONG, (byte) 7);
		assertArrayEquals(new byte[] {1, 2, 3, 12, 13, 14, 21, 22, 31, 33}, hand.getTiles());
		// a melded pung's fourth tile, drawn or from the hand, makes it a kong
		hand = HandRulesTest.hand(31, 31, 31, 1, 2, 3, 12, 13, 14, 21, 22, 23, 34);
		hand.removeTiles(HandAnalyzer.ACTION_PUNG, (byte) 31);
		// The expected tiles lack 34, so 34 is the tile this discard throws.
		hand.discardAtCursor();
		hand.markPending((byte) 9);
		// The held 31 completes the melded pung at action 0, which becomes a kong, while the
		// pending 9 stays in the hand.
		hand.applyAction(MeldFinder.TYPE_HELD_TILE_ADDED_KONG, (byte) 0);
		assertEquals(HandAnalyzer.ACTION_KONG, hand.getAction((byte) 0));
		assertArrayEquals(new byte[] {1, 2, 3, 9, 12, 13, 14, 21, 22, 23}, hand.getTiles());
	}
}
