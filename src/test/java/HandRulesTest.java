/*
 * Checks the game's rule classes directly, without the emulator. HandAnalyzer is checked for
 * winning hands, claim options and computer discards, HandScorer for fan and whether a win counts,
 * and MeldFinder for the kongs a drawn or held tile offers. hand() builds a sorted PlayerHand from
 * literal tiles. fan() writes the static TableCanvas.players and TableCanvas.turn before scoring,
 * so these tests change shared static state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the game's jobs rest on: which hands win, what may be claimed, which tile a computer
 * seat throws away, the fan a win scores, and the melds a drawn tile offers.
 */
public class HandRulesTest {

	static PlayerHand hand(int... tiles) {
		PlayerHand hand = new PlayerHand(false, 0);
		for (int tile : tiles) {
			hand.addTile((byte) tile);
		}
		// Sorted after adding, so the hand is in the order the rule classes are given elsewhere.
		hand.sortTiles();
		return hand;
	}

	@Test
	public void winningHands() {
		// three runs, a pung and the pair that the last tile makes
		assertTrue(new HandAnalyzer(hand(1, 2, 3, 11, 12, 13, 21, 22, 23, 5, 5, 5, 9)).isWinningWith((byte) 9));
		// seven pairs
		assertTrue(new HandAnalyzer(hand(1, 1, 3, 3, 5, 5, 12, 12, 14, 14, 31, 31, 41)).isWinningWith((byte) 41));
		// thirteen orphans, one of them twice
		assertTrue(new HandAnalyzer(hand(1, 9, 11, 19, 21, 29, 31, 32, 33, 34, 41, 42, 43)).isWinningWith((byte) 1));
		// the wrong last tile
		assertFalse(new HandAnalyzer(hand(1, 2, 3, 11, 12, 13, 21, 22, 23, 5, 5, 5, 9)).isWinningWith((byte) 8));
		// winds make no run
		assertFalse(new HandAnalyzer(hand(31, 32, 1, 1, 1, 5, 5, 5, 12, 12, 12, 25, 25)).isWinningWith((byte) 33));
	}

	@Test
	public void claimOptions() {
		PlayerHand hand = hand(3, 4, 6, 7, 31, 31, 33, 33, 33, 12, 15, 18, 27);
		byte[] chows = {HandAnalyzer.ACTION_CHOW_LEFT, HandAnalyzer.ACTION_CHOW_MIDDLE, HandAnalyzer.ACTION_CHOW_RIGHT};
		// only the seat after the discarder may chow, seat 0 after seat 3 too
		assertArrayEquals(chows, new HandAnalyzer(hand, (byte) 1, (byte) 0).getClaimOptions((byte) 5));
		assertArrayEquals(chows, new HandAnalyzer(hand, (byte) 0, (byte) 3).getClaimOptions((byte) 5));
		assertArrayEquals(new byte[0], new HandAnalyzer(hand, (byte) 2, (byte) 0).getClaimOptions((byte) 5));
		// a pung takes two in the hand, a kong three
		assertArrayEquals(new byte[] {HandAnalyzer.ACTION_PUNG}, new HandAnalyzer(hand, (byte) 2, (byte) 0).getClaimOptions((byte) 31));
		assertArrayEquals(new byte[] {HandAnalyzer.ACTION_PUNG, HandAnalyzer.ACTION_KONG},
				new HandAnalyzer(hand, (byte) 1, (byte) 0).getClaimOptions((byte) 33));
	}

	@Test
	public void chooseDiscardThrowsAnIsolatedTile() {
		// 33 is the only tile with no pair, run or neighbour
		assertEquals(12, new HandAnalyzer(hand(1, 1, 3, 4, 5, 12, 12, 12, 15, 16, 23, 24, 33)).chooseDiscard((byte) 27));
		// 9, 24 and 33 are isolated: the first goes, unless it is next to the drawn tile
		HandAnalyzer analyzer = new HandAnalyzer(hand(1, 1, 3, 4, 5, 9, 12, 12, 12, 15, 16, 24, 33));
		// Index 5 is the 9, the first isolated tile.
		assertEquals(5, analyzer.chooseDiscard((byte) 31));
		// The drawn 8 sits next to the 9, so the next isolated tile goes: index 11, the 24.
		assertEquals(11, analyzer.chooseDiscard((byte) 8));
	}

	/** The fan of hand won with last, on a self draw or on a discard by a seat at that state. */
	static byte fan(PlayerHand hand, int last, boolean selfDrawn, int discarderState) {
		PlayerHand discarder = new PlayerHand(false, 0);
		discarder.phase = (byte) discarderState;
		// Winner phase 2 is past its first turn, so no first-turn fan is added for the winner.
		hand.phase = 2;
		// The same discarder object fills all three other seats, so whichever seat discarded has
		// discarderState.
		TableCanvas.players = new PlayerHand[] {hand, discarder, discarder, discarder};
		// Turn 1 makes seat 1 the discarder; turn 0 is the winner's own draw.
		TableCanvas.turn = (byte) (selfDrawn ? 0 : 1);
		return new HandScorer(hand, (byte) last, (byte) 0).calculateFan(selfDrawn);
	}

	@Test
	public void fanAddsUpThePatterns() {
		// four pungs and a pair, 3 fan, and 1 for the self draw
		assertEquals(4, fan(hand(1, 1, 1, 5, 5, 5, 19, 19, 19, 25, 25, 25, 41), 41, true, 2));
		// a red dragon pung
		assertEquals(1, fan(hand(1, 2, 3, 14, 15, 16, 25, 26, 27, 41, 41, 41, 9), 9, false, 2));
		// one suit: full flush 4 and, as every suit meld is in it, 3 more
		assertEquals(7, fan(hand(1, 1, 1, 2, 3, 4, 5, 6, 7, 8, 8, 8, 9), 9, false, 2));
		// terminal pungs beside a red dragon pung: the dragon, mixed terminals and pungs, not all terminals
		assertEquals(5, fan(hand(1, 1, 1, 9, 9, 9, 19, 19, 19, 41, 41, 41, 21), 21, false, 2));
		// thirteen orphans splits into no melds, so it scores 7 and no pattern besides
		assertEquals(7, fan(hand(1, 9, 11, 19, 21, 29, 31, 32, 33, 34, 41, 42, 43), 43, false, 2));
		// 7 on the first turn of the winner's self draw
		PlayerHand first = hand(1, 1, 1, 5, 5, 5, 19, 19, 19, 25, 25, 25, 41);
		// Phase 1 puts the winner in its first turn: 4 + 7 = 11.
		first.phase = 1;
		assertEquals(11, new HandScorer(first, (byte) 41, (byte) 0).calculateFan(true));
	}

	@Test
	public void everyWinAllowedOnADiscardScoresAFan() {
		// runs in three suits, a pung and a terminal pair: no pattern at all
		PlayerHand plain = hand(2, 3, 4, 15, 16, 17, 26, 27, 28, 22, 22, 22, 9);
		assertTrue(new HandAnalyzer(plain).isWinningWith((byte) 9));
		// Structurally complete, but with no scoring pattern.
		assertFalse(new HandScorer(plain, (byte) 9, (byte) 0).isWinningHand());
		// such a win is allowed while the discarder is below state 2, and then scores 7
		assertEquals(7, fan(plain, 9, false, 0));
		assertEquals(7, fan(plain, 9, false, 1));
		// With the discarder at state 2 the plain hand scores nothing.
		assertEquals(0, fan(plain, 9, false, 2));
		// a hand with a pattern wins at any state
		assertTrue(new HandScorer(hand(1, 1, 1, 5, 5, 5, 19, 19, 19, 25, 25, 25, 41), (byte) 41, (byte) 0).isWinningHand());
	}

	@Test
	public void meldFinderPatterns() {
		// three in the hand and the fourth drawn
		PlayerHand hand = hand(5, 5, 5, 1, 2, 3, 12, 13, 14, 21, 22, 23, 31);
		hand.markPending((byte) 5);
		// Two rows: the pattern types found, then one tile or meld index for each.
		assertArrayEquals(new byte[][] {{MeldFinder.TYPE_DRAWN_TILE_KONG}, {5}}, new MeldFinder(hand).getPatterns());
		// four in the hand
		hand = hand(7, 7, 7, 7, 1, 2, 3, 12, 13, 14, 21, 22, 31);
		hand.markPending((byte) 33);
		assertArrayEquals(new byte[][] {{MeldFinder.TYPE_CONCEALED_KONG}, {7}}, new MeldFinder(hand).getPatterns());
		// a melded pung and its fourth tile, drawn or still in the hand: the meld's index
		hand = hand(31, 31, 31, 1, 2, 3, 12, 13, 14, 21, 22, 23, 34);
		// The 31 pung becomes meld 0; the discard leaves the hand as after a claim, before the
		// fourth 31 is drawn.
		hand.removeTiles(HandAnalyzer.ACTION_PUNG, (byte) 31);
		hand.discardAtCursor();
		hand.markPending((byte) 31);
		// One 31 is both drawn and held, so both added-kong types point at meld index 0.
		assertArrayEquals(new byte[][] {{MeldFinder.TYPE_DRAWN_TILE_ADDED_KONG, MeldFinder.TYPE_HELD_TILE_ADDED_KONG}, {0, 0}},
				new MeldFinder(hand).getPatterns());
	}
}
