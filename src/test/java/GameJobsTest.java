/*
 * Drives the whole game inside a headless MicroEmulator. startMidlet launches the MIDlet once, and
 * the tests then run in name order against that one running game and its storage. Each test picks
 * up from whatever screen the previous one left, and later tests read what earlier ones stored, so
 * the order cannot change. A test rigs the table by rewriting the seats' hands through PlayerHand
 * and reading the wall through TableCanvas. It then presses keys on GameCanvas.instance or fires
 * soft-key commands, and polls until the game's worker reaches the expected state. Round plans one
 * orbit of draws and throws from known wall tiles, so every seat's discard is known in advance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * One test a job, through the MIDlet as MicroEmulator runs it. The tests drive the screens that the
 * game itself puts on the display, through their own keyPressed and commandAction, in name order:
 * the last one ends the MIDlet and starts it again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

	/**
	 * Tiles of 30 and up: pick() never treats them as neighbours of anything, so only an equal
	 * tile rules one out; every thrown, discard and spare tile of Round comes from here.
	 */
	private static final byte[] HONOURS = {31, 32, 33, 34, 41, 42, 43};
	/**
	 * Candidate order for even picks in Round.triples(), tried before MIDDLES and OTHERS.
	 */
	private static final byte[] TERMINALS = {1, 11, 21, 9, 19, 29};
	/**
	 * Candidate order for odd picks in Round.triples(), tried before TERMINALS and OTHERS.
	 */
	private static final byte[] MIDDLES = {5, 15, 25, 4, 14, 24, 6, 16, 26};
	private static final byte[] OTHERS = {3, 7, 13, 17, 23, 27, 2, 8, 12, 18, 22, 28};
	/**
	 * Tiles whose neighbours chow - 1 and chow + 1 stay inside the same tens group, so a hand can
	 * hold both sides of a middle chow.
	 */
	private static final byte[] CHOWS = {5, 15, 25, 4, 14, 24};
	/**
	 * Candidates for the pungs of the computer seats, picked with gap 0, so only exact repeats are
	 * avoided.
	 */
	private static final byte[] COMPUTERS = {1, 11, 21, 9, 19, 29, 2, 12, 22, 8, 18, 28};

	@BeforeClass
	public static void startMidlet() {
		// Set before Headless.main so the emulator opens no window.
		System.setProperty("java.awt.headless", "true");
		// Storage is kept in memory, so what one test stores is what a later test (and the restart
		// in j14) reads within the same run.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BMJMIDlet"});
	}

	@Test
	public void j01StartRunsTheSplashScreensThenTheMenu() throws Exception {
		// The operator and studio screens are both SplashScreen instances, so each change of
		// screen is detected by identity, not by type.
		waitFor("the operator screen", () -> current() instanceof SplashScreen);
		Displayable operator = current();
		waitFor("the studio screen", () -> current() != operator);
		Displayable studio = current();
		assertTrue(studio instanceof SplashScreen);
		waitFor("the logo", () -> current() != studio);
		((SplashScreen) current()).keyPressed(Canvas.KEY_NUM5);
		waitFor("the main menu", () -> current() instanceof MainMenu);
		// Six entries while no stored game exists; j08 expects a seventh once a stage has been
		// stored to continue.
		assertEquals(6, ((List) current()).size());
		assertEquals("开始游戏", ((List) current()).getString(0));
	}

	@Test
	public void j02NewGameDealsAndTheComputerSeatsPlay() throws Exception {
		newHand();
		for (int seat = 0; seat < 4; seat++) {
			assertEquals(13, players()[seat].getTileCount());
		}
		// The deal hands out 13 tiles to each of 4 seats, wall indices 0 to 51, so the human's
		// first draw is wall index 52.
		assertEquals(wall(52), players()[0].getLastTile());

		// Seats 1 to 3 draw wall 53, 54 and 55, and the human then draws 56, which is round.next.
		Round round = new Round(53);
		round.seatComputers();
		// Four pungs chosen away from the next draw, plus the spare honour: 13 tiles that neither
		// win nor claim anything on this orbit.
		round.seatHuman(join(pungs(round.triples(round.next)), round.spare));
		key(Canvas.KEY_NUM5);
		assertEquals(round.discard, players()[0].getLastDiscard());
		waitForPrompt("the human's next turn");

		// The discard history is read from seat 0, and it holds every seat's throw in order: the
		// human's first, then seats 1, 2 and 3.
		assertHistory(round.discard, round.thrown[0], round.thrown[1], round.thrown[2]);
		// The turn counter rose by 4 over one orbit; turn % 4 is the seat to act.
		assertEquals(4, TableCanvas.turn);
		assertEquals(round.next, players()[0].getLastTile());
		for (int seat = 1; seat < 4; seat++) {
			// each computer seat kept the tile it drew and threw its honour away
			assertEquals(13, players()[seat].getTileCount());
			// The tile each computer drew sits among its first 13 tiles, so it was kept and the
			// honour was thrown instead.
			assertTrue(players()[seat].indexOfTile(wall(52 + seat)) < 13);
		}
	}

	@Test
	public void j03ClaimsOfferPungAndChowAndPassing() throws Exception {
		newHand();
		// seat 1 throws away an honour that the human holds twice
		Round round = new Round(53);
		round.seatComputers();
		byte[] triples = round.triples(round.next);
		// Nine pung tiles + two of seat 1's throw + triples[3] + spare = 13 tiles, so seat 1's
		// discard completes a pung and nothing else.
		round.seatHuman(join(pungs(triples[0], triples[1], triples[2]), round.thrown[0], round.thrown[0], triples[3], round.spare));
		key(Canvas.KEY_NUM5);
		waitFor("the claim choice", () -> state() == GameCanvas.STATE_PONG_CHOICE);
		assertEquals(1, TableCanvas.turn % 4);
		// Pung only: the human does not follow seat 1, and holds just two of the tile.
		assertArrayEquals(new byte[] {HandAnalyzer.ACTION_PUNG}, (byte[]) game("tileOptions"));
		action(Canvas.UP);
		assertEquals(GameCanvas.STATE_MELD_SELECT, state());
		key(Canvas.KEY_NUM5);
		// pressed again at once: nothing is thrown away before the step that checks the melds
		key(Canvas.KEY_NUM5);
		waitForPrompt("the human's discard after the pung");
		PlayerHand human = players()[0];
		assertEquals(0, TableCanvas.turn % 4);
		assertEquals(1, human.getActionCount());
		assertEquals(HandAnalyzer.ACTION_PUNG, human.getAction((byte) 0));
		assertEquals(round.thrown[0], human.getActionTile((byte) 0));
		assertEquals(10, human.getTileCount());
		// The claimed tile leaves the history: only the human's opening discard remains.
		assertHistory(round.discard);

		// seat 3 throws away the tile between two of the human's: a chow, which the human passes
		round = new Round(54);
		round.seatComputers();
		// A middle tile none of the three seats draws, and at least 3 ranks from every computer
		// pung, so chow - 1 and chow + 1 belong to no pung.
		byte chow = pick(without(CHOWS, wall(54), wall(55), wall(56)), 2, round.triples);
		// Seat 3's hand is replaced, so it throws the chow tile instead of thrown[2].
		setHand(3, join(pungs(round.triples), chow));
		triples = round.triples(round.next, chow);
		round.seatHuman(join(pungs(triples[0], triples[1], triples[2]), (byte) (chow - 1), (byte) (chow + 1), triples[3], round.spare));
		key(Canvas.KEY_NUM5);
		waitFor("the chow choice", () -> state() == GameCanvas.STATE_PONG_CHOICE);
		assertEquals(3, TableCanvas.turn % 4);
		// Seat 3 sits just before the human, so the chow is offered; the pungs are 3 ranks clear
		// of the chow, so no pung is.
		assertArrayEquals(new byte[] {HandAnalyzer.ACTION_CHOW_MIDDLE}, (byte[]) game("tileOptions"));
		// Down passes the claim, and play goes on to the human's own draw.
		action(Canvas.DOWN);
		waitForPrompt("the human's draw after passing");
		assertHistory(round.discard, round.thrown[0], round.thrown[1], chow);
		assertEquals(round.next, human.getLastTile());
	}

	@Test
	public void j04DrawingTheFourthTileOffersAKongAndATailDraw() throws Exception {
		newHand();
		Round round = new Round(53);
		round.seatComputers();
		// Wall index 135 is the first tile a kong's replacement draw takes from the tail.
		byte tail = wall(135);
		byte[] triples = round.triples(round.next, tail);
		// An honour the human cannot pair with anything it meets this orbit, so the kong is the
		// only offer.
		byte single = pick(HONOURS, 0, join(round.thrown, round.discard, round.next, tail));
		// Three of round.next in the hand, so drawing it makes the fourth.
		round.seatHuman(join(pungs(round.next, triples[0], triples[1], triples[2]), single));
		key(Canvas.KEY_NUM5);
		waitFor("the kong offer", () -> state() == GameCanvas.STATE_HAND_ACTION);
		action(Canvas.UP);
		assertEquals(GameCanvas.STATE_CHOOSE_MELD, state());
		key(Canvas.KEY_NUM5);
		waitForPrompt("the discard after the replacement tile");

		PlayerHand human = players()[0];
		assertEquals(1, human.getActionCount());
		assertEquals(HandAnalyzer.ACTION_CONCEALED_KONG, human.getAction((byte) 0));
		assertEquals(round.next, human.getActionTile((byte) 0));
		assertEquals(10, human.getTileCount());
		assertEquals(tail, human.getLastTile());
		// One tile has been drawn from the tail.
		assertEquals(1, TableCanvas.wall.getTailIndex());
	}

	@Test
	public void j05WinsReachTheScoreAndMoveThePoints() throws Exception {
		newHand();
		// Each computer seat's score at the start of a hand at this stage, as the asserts below
		// expect.
		int computers = 2000 + TableCanvas.stage * 1000;
		// a self-drawn pair on four pungs of two suits: 1 fan for the draw, 3 for the pungs
		Round round = new Round(53);
		round.seatComputers();
		// Four pungs plus round.next: drawing that tile pairs it and completes the hand.
		round.seatHuman(join(pungs(round.triples(round.next)), round.next));
		key(Canvas.KEY_NUM5);
		waitFor("the self-drawn win", () -> state() == GameCanvas.STATE_DISCARD);
		key(Canvas.KEY_NUM5);
		waitForStep("the score", GameCanvas.STATE_SCORE);
		assertEquals(0, TableCanvas.winner);
		assertEquals(4, game("fan"));
		// A 4-fan self draw costs each computer seat 800, so the human gains 3 × 800 = 2400.
		assertScores(10 + 3 * 800, computers - 800, computers - 800, computers - 800);

		// the next hand: a win on seat 1's discard, 3 fan, paid by seat 1 alone
		key(Canvas.KEY_NUM5);
		waitForFirstDraw();
		// Seat 1 is at state 1 once the human is first prompted in this hand.
		assertEquals(1, players()[1].getState());
		round = new Round(53);
		round.seatComputers();
		// The single tile is seat 1's throw, so the hand wins on that discard; the pungs give it a
		// pattern.
		round.seatHuman(join(pungs(round.triples(round.next)), round.thrown[0]));
		key(Canvas.KEY_NUM5);
		waitFor("the win on the discard", () -> state() == GameCanvas.STATE_CLAIM);
		key(Canvas.KEY_NUM5);
		// fire skips the revealed hand, and 5 on the score deals the next one, within the reveal's 3 s
		action(Canvas.FIRE);
		assertEquals(GameCanvas.STATE_SCORE, state());
		assertEquals(3, game("fan"));
		// A 3-fan win on a discard costs the discarder alone 400; the others keep their losses
		// from the first hand.
		assertScores(10 + 2400 + 400, computers - 800 - 400, computers - 800, computers - 800);
		// 10 + 2400 + 400 = 2810, stored as text.
		assertEquals("2810", BMJMIDlet.storage.getValue("HUMAN_SCORE"));
		// computers - 800 - 400 for seat 1.
		assertEquals(computers - 1200 + "", BMJMIDlet.storage.getValue("HANDHELD_SCORE1"));
		key(Canvas.KEY_NUM5);
		waitForFirstDraw();
		// the reveal's own worker took no step in the new deal: 52 tiles dealt and the human's draw
		assertEquals(53, head());
	}

	@Test
	public void j06AnEmptyWallIsADrawnHand() throws Exception {
		newHand();
		byte wind = TableCanvas.wall.getWind();
		// the human's discard takes the history to 84, the whole wall
		quietSeats();
		// A hand that the tiles thrown in this test cannot complete.
		setHand(0, 1, 1, 1, 5, 5, 5, 19, 19, 19, 25, 25, 25, 33);
		// With 53 tiles gone, 83 more draws plus the human's discard make 84 history entries, and
		// 53 + 83 = 136 leaves the wall empty.
		playedOut(83, (byte) 34);
		key(Canvas.KEY_NUM5);
		waitForStep("the drawn hand", GameCanvas.STATE_DRAW_RESULT);
		key(Canvas.KEY_NUM5);
		waitForFirstDraw();
		// A drawn hand still moves the wind on: (wind + 1) % 4.
		assertEquals((wind + 1) % 4, TableCanvas.wall.getWind());
		assertEquals(13, players()[3].getTileCount());

		// seat 1 draws the wall's last tile and throws away one the human passes a win on
		byte last = wall(135);
		// An honour that is not the last tile, not the human's 34, and not 32 or 42, which
		// quietSeats gives seats 2 and 3.
		byte thrown = pick(HONOURS, 0, last, (byte) 32, (byte) 34, (byte) 42);
		byte[] triples = new byte[0];
		// Four distinct computer pungs, none of them the last tile.
		for (int k = 0; k < 4; k++) {
			triples = join(triples, pick(COMPUTERS, 0, join(triples, last)));
		}
		quietSeats();
		setHand(1, join(pungs(triples), thrown));
		setHand(0, join(pungs((byte) 1, (byte) 5, (byte) 19, (byte) 25), thrown));
		// 53 + 82 = 135, so after the human's throw seat 1 takes the very last tile.
		playedOut(82, (byte) 34);
		key(Canvas.KEY_NUM5);
		waitFor("the win offer", () -> state() == GameCanvas.STATE_CLAIM);
		// Passing the win leaves no tile to draw, so the hand ends drawn.
		action(Canvas.DOWN);
		waitForStep("the drawn hand", GameCanvas.STATE_DRAW_RESULT);
	}

	@Test
	public void j07ASeatBelowZeroEndsTheMatch() throws Exception {
		newHand();
		int stage = TableCanvas.stage;
		byte wind = TableCanvas.wall.getWind();
		// seat 1 pungs the human's first discard before its own first draw, then throws away the
		// 9 that completes the human's hand: no pattern, but 7 fan for the discarder's first turn
		setHand(1, 34, 34, 1, 1, 1, 13, 13, 13, 23, 23, 23, 9, 42);
		setHand(2, 31, 31, 31, 5, 5, 5, 11, 11, 11, 19, 19, 19, 41);
		setHand(3, 32, 32, 32, 6, 6, 6, 12, 12, 12, 29, 29, 29, 43);
		// Runs in three suits, a pung and a single 9: a plain hand that the 9 completes.
		setHand(0, 2, 3, 4, 15, 16, 17, 26, 27, 28, 22, 22, 22, 9);
		players()[0].markPending((byte) 34);
		key(Canvas.KEY_NUM5);
		waitFor("the win on seat 1's discard", () -> state() == GameCanvas.STATE_CLAIM);
		assertEquals(9, players()[1].getLastDiscard());
		key(Canvas.KEY_NUM5);
		waitForStep("the score", GameCanvas.STATE_SCORE);
		// The plain win scores 7 because the discarder is still in its first turn (see
		// HandRulesTest.everyWinAllowedOnADiscardScoresAFan).
		assertEquals(7, game("fan"));
		assertEquals(10 + 6400, players()[0].getScore());
		// The discarder alone pays 6400 for 7 fan.
		assertEquals(2000 + stage * 1000 - 6400, players()[1].getScore());

		// the human is above zero: the next stage starts, and is stored to continue
		key(Canvas.KEY_NUM5);
		waitForFirstDraw();
		assertEquals(stage + 1, TableCanvas.stage);
		GameHelper saved = GameHelper.openValid("BMahjongg");
		assertEquals(stage + 1 + "", saved.getValue("CONTINUE"));
		assertEquals((wind + 1) % 4 + "", saved.getValue("CONTINUE_WIND"));
		// The table score of 6410 is stored as 64.
		assertEquals("64", saved.getValue("ACTUAL_SCORE"));
		// A new stage resets the human to 10, and each computer seat to its starting score for the
		// higher stage.
		assertScores(10, 3000 + stage * 1000, 3000 + stage * 1000, 3000 + stage * 1000);

		// seat 1 wins on the human's discard and the human drops below zero: the match ends
		quietSeats();
		setHand(1, 1, 1, 1, 5, 5, 5, 19, 19, 19, 25, 25, 25, 41);
		setHand(0, 2, 2, 2, 6, 6, 6, 12, 12, 12, 29, 29, 29, 33);
		players()[0].markPending((byte) 41);
		// With matchScore at 0, the -390 left after paying 400 is stored below as -4.
		players()[0].matchScore = 0;
		key(Canvas.KEY_NUM5);
		waitForStep("the score", GameCanvas.STATE_SCORE);
		assertEquals(1, TableCanvas.winner);
		assertEquals(10 - 400, players()[0].getScore());
		key(Canvas.KEY_NUM5);
		// -4 ranks nowhere in the high-score table
		waitFor("the main menu", () -> current() instanceof MainMenu);
		// Ending the match keeps the stage and wind stored from the last stage change, so j08 can
		// continue it.
		assertEquals(stage + 1 + "", BMJMIDlet.storage.getValue("CONTINUE"));
		assertEquals(TableCanvas.wall.getWind() + "", BMJMIDlet.storage.getValue("CONTINUE_WIND"));
		assertEquals("-4", BMJMIDlet.storage.getValue("ACTUAL_SCORE"));
	}

	@Test
	public void j08ContinueResumesTheStoredStageAndWind() throws Exception {
		toMenu();
		String stage = BMJMIDlet.storage.getValue("CONTINUE");
		String wind = BMJMIDlet.storage.getValue("CONTINUE_WIND");
		assertNotNull("a stored game to continue", stage);
		// The seventh entry is 继续游戏, which appears only with a stored game.
		assertEquals(7, ((List) current()).size());
		// a stored computer banker seats the human at seat 1
		BMJMIDlet.storage.putValue("BANKER", "HANDHELD");
		menu("继续游戏");
		waitForFirstDraw();
		assertTrue(players()[1].isHuman());
		assertEquals(Byte.parseByte(stage), TableCanvas.stage);
		assertEquals(Byte.parseByte(wind), TableCanvas.wall.getWind());
		int computers = 2000 + TableCanvas.stage * 1000;
		assertScores(10, computers, computers, computers);

		// seats 2 and 3 throw their honours away, then the banker one that the human holds twice
		Round round = new Round(head());
		round.seatComputers();
		byte[] triples = round.triples(round.next);
		round.seatHuman(join(pungs(triples[0], triples[1], triples[2]), round.thrown[2], round.thrown[2], triples[3], round.spare));
		key(Canvas.KEY_NUM5);
		waitFor("the claim choice", () -> state() == GameCanvas.STATE_PONG_CHOICE);
		// The banker's throw, thrown[2], is what the human pungs.
		assertEquals(0, TableCanvas.turn % 4);
		action(Canvas.UP);
		key(Canvas.KEY_NUM5);
		// Confirming the pung hands the turn to the human at once, before any worker step.
		assertEquals(1, TableCanvas.turn % 4);
		waitForPrompt("the human's discard after the pung");
		// The meld belongs to seat 1, the human; the banker at seat 0 has none.
		assertEquals(0, players()[0].getActionCount());
		assertEquals(1, players()[1].getActionCount());
		assertEquals(round.thrown[2], players()[1].getActionTile((byte) 0));
		BMJMIDlet.storage.putValue("BANKER", "HUMAN");
	}

	@Test
	public void j09TheDiscardsCanBeReviewed() throws Exception {
		newHand();
		Round round = new Round(53);
		round.seatComputers();
		round.seatHuman(join(pungs(round.triples(round.next)), round.spare));
		// '#' opens the review of discards without throwing the pending tile.
		key('#');
		assertEquals(GameCanvas.STATE_REVIEW_HAND, state());
		key(Canvas.KEY_NUM5);
		// Key 5 in the review throws nothing: the history is still empty.
		assertEquals(0, players()[0].getHistorySize());
		key('#');
		// A second '#' brings the table back to the discard prompt.
		assertTrue(prompted());
		key(Canvas.KEY_NUM5);
		// Only now does key 5 throw the pending discard.
		assertHistory(round.discard);
		waitForPrompt("the human's next turn");
	}

	@Test
	public void j10ThePauseMenuAndTheSoftKeys() throws Exception {
		newHand();
		// The right soft key (-7) pauses the game.
		key(-7);
		waitFor("the pause menu", () -> current() instanceof PauseMenu);
		choose("继续游戏", "确定");
		waitFor("the table", () -> current() == GameCanvas.instance);
		assertTrue(prompted());

		key(-7);
		waitFor("the pause menu", () -> current() instanceof PauseMenu);
		choose("设置", "确定");
		waitFor("the settings", () -> current() instanceof InfoForm);
		command("确定");
		waitFor("the table", () -> current() == GameCanvas.instance);
		assertTrue(prompted());

		// The left soft key (-6) leaves the table for the main menu.
		key(-6);
		waitFor("the main menu", () -> current() instanceof MainMenu);
		newHand();
		key(-7);
		waitFor("the pause menu", () -> current() instanceof PauseMenu);
		choose("主目录", "确定");
		waitFor("the main menu", () -> current() instanceof MainMenu);
	}

	@Test
	public void j11SettingsAreStored() throws Exception {
		toMenu();
		menu("设置");
		waitFor("the settings", () -> current() instanceof InfoForm);
		ChoiceGroup switches = (ChoiceGroup) ((Form) current()).get(0);
		// Clears the first and third switches; the second is left set.
		switches.setSelectedIndex(0, false);
		switches.setSelectedIndex(2, false);
		command("确定");
		waitFor("the main menu", () -> current() instanceof MainMenu);
		// The switches take effect in GameHelper's static fields as soon as the form is confirmed.
		assertFalse(GameHelper.soundEnabled);
		assertTrue(GameHelper.helpEnabled);
		assertFalse(GameHelper.vibrationEnabled);
		GameHelper saved = GameHelper.openValid("BMahjongg");
		assertEquals("false", saved.getValue("SOUND"));
		assertEquals("true", saved.getValue("HELP"));
		assertEquals("false", saved.getValue("VIBRATION"));
	}

	@Test
	public void j12AHighScoreTakesAName() throws Exception {
		toMenu();
		menu("最高分数");
		waitFor("the high scores", () -> current() instanceof HighScoreCanvas);
		// The table's first row holds the default name before any score is entered.
		assertEquals("无名", topScore()[0]);
		command("退出");
		waitFor("the main menu", () -> current() instanceof MainMenu);

		// seat 1 wins on the human's first discard: 3 fan, 7 more for the human's first turn
		newHand();
		quietSeats();
		setHand(1, 1, 1, 1, 5, 5, 5, 19, 19, 19, 25, 25, 25, 41);
		setHand(0, 2, 2, 2, 6, 6, 6, 12, 12, 12, 29, 29, 29, 33);
		// Seat 1's hand is completed by 41, the human's pending throw.
		players()[0].markPending((byte) 41);
		// Phase 1 keeps the human in its first turn, which adds 7 fan to seat 1's 3.
		players()[0].phase = 1;
		// The stored score below, 372, is what the -12790 table score left with a matchScore of
		// 500.
		players()[0].matchScore = 500;
		key(Canvas.KEY_NUM5);
		waitForStep("the score", GameCanvas.STATE_SCORE);
		assertEquals(10 - 12800, players()[0].getScore());
		key(Canvas.KEY_NUM5);
		waitFor("the name box", () -> current() instanceof TextBox);
		((TextBox) current()).setString("Tester");
		command("确定");
		waitFor("the high scores", () -> current() instanceof HighScoreCanvas);
		assertEquals("Tester", topScore()[0]);
		assertEquals("372", topScore()[1]);
		command("退出");
		waitFor("the main menu", () -> current() instanceof MainMenu);
	}

	@Test
	public void j13HelpAndAboutGoBackToTheMenu() throws Exception {
		toMenu();
		menu("帮助");
		waitFor("the help", () -> current() instanceof InfoForm);
		assertEquals("帮助", current().getTitle());
		assertTrue(((Form) current()).size() > 0);
		command("退出");
		waitFor("the main menu", () -> current() instanceof MainMenu);
		menu("关于");
		waitFor("the about screen", () -> current() instanceof InfoForm);
		assertEquals("关于", current().getTitle());
		command("退出");
		waitFor("the main menu", () -> current() instanceof MainMenu);
	}

	@Test
	public void j14ExitEndsTheMidletAndTheNextStartReadsWhatWasStored() throws Exception {
		toMenu();
		MIDlet game = BMJMIDlet.instance;
		menu("退出");
		waitFor("the thanks screen", () -> current() instanceof SplashScreen);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);

		// a new start begins in a new VM, with the switches at their defaults
		GameHelper.soundEnabled = true;
		GameHelper.vibrationEnabled = true;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor("the next start", () -> BMJMIDlet.instance != game && current() instanceof SplashScreen);
		assertFalse(GameHelper.soundEnabled);
		assertTrue(GameHelper.helpEnabled);
		assertFalse(GameHelper.vibrationEnabled);
		// The name stored by j12 survives the restart.
		assertEquals("Tester", topScore()[0]);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * One round from the human's turn, with the next head tile at wall index head: the three seats
	 * after the human draw in turn and the k-th throws away its honour thrown[k], which nobody
	 * claims; then the human draws next. The human throws away discard, and nobody throws away spare.
	 */
	private static final class Round {
		/**
		 * The human's next draw, three tiles past head.
		 */
		final byte next;
		final byte[] thrown = new byte[3];
		final byte discard;
		final byte spare;
		/**
		 * The four pung tiles shared by every computer seat.
		 */
		final byte[] triples = new byte[4];
		/**
		 * The human's seat, fixed when the Round is made, from whose turn the orbit starts.
		 */
		final int human = TableCanvas.turn % 4;

		Round(int head) {
			next = wall(head + 3);
			// used collects every tile already spoken for, so the thrown, discard and spare
			// honours are all different.
			byte[] used = {next};
			byte[] drawn = {};
			for (int k = 0; k < 3; k++) {
				// not a tile that this seat or an earlier one draws and keeps, which would pair it
				drawn = join(drawn, wall(head + k));
				// Example: if seat 1 draws honour 31, thrown[0] skips 31 and takes the next free
				// one, so seat 1 does not pair its throw.
				thrown[k] = pick(HONOURS, 0, join(used, drawn));
				used = join(used, thrown[k]);
			}
			// The human's discard and the spare avoid every draw and throw in the orbit, so no
			// seat can claim or pair them.
			discard = pick(HONOURS, 0, used);
			spare = pick(HONOURS, 0, join(used, discard));
			// drawn already holds the three seats' draws, so no computer pung uses a tile a
			// computer will draw.
			for (int k = 0; k < 4; k++) {
				triples[k] = pick(COMPUTERS, 0, drawn);
				drawn = join(drawn, triples[k]);
			}
		}

		/** The other seats hold four pungs that none of them draws, and the honour each throws away. */
		void seatComputers() {
			for (int k = 0; k < 3; k++) {
				// (human + k + 1) % 4 is the k-th seat after the human, matching thrown[k].
				setHand((human + k + 1) % 4, join(pungs(triples), thrown[k]));
			}
		}

		/** The human holds these 13 tiles and has discard to throw away, still in its first turn. */
		void seatHuman(byte... tiles) {
			setHand(human, tiles);
			// The phase is saved around markPending and put back, so the human keeps the phase it
			// had before.
			byte phase = players()[human].phase;
			players()[human].markPending(discard);
			players()[human].phase = phase;
		}

		/**
		 * Four pungs for the human, three ranks apart from each other and from the tiles to avoid,
		 * so that they form no run: two terminals and two middle ranks of at least two suits where
		 * only the drawn tile is to be avoided.
		 */
		byte[] triples(byte... avoid) {
			byte[] result = new byte[4];
			for (int k = 0; k < 4; k++) {
				// Even picks try terminals first and odd picks middles first, giving two of each
				// where possible; gap 2 keeps every pick 3 ranks from the others and from avoid.
				// Example with avoid {3}: 1 is skipped (2 from 3) and 11 taken; then 5 is skipped
				// and 15 taken; then 21; then 25, giving {11, 15, 21, 25}.
				result[k] = pick(k % 2 == 0 ? join(TERMINALS, join(MIDDLES, OTHERS)) : join(MIDDLES, join(TERMINALS, OTHERS)), 2, avoid);
				// Each pick joins avoid, so the next one stays clear of it too.
				avoid = join(avoid, result[k]);
			}
			return result;
		}
	}

	/**
	 * Takes tiles from the wall as if they had been drawn and thrown away in turn, and leaves the
	 * human with discard to throw away next.
	 */
	private static void playedOut(int tiles, byte discard) {
		PlayerHand human = players()[0];
		// Set first, so each discardAtCursor in the loop throws this tile into the history.
		human.markPending(discard);
		for (int i = 0; i < tiles; i++) {
			// Each pass removes the next head tile, as a seat's draw would.
			TableCanvas.wall.drawTile();
			human.discardAtCursor();
		}
		// Marked again after the loop, so the next key press throws discard.
		human.markPending(discard);
	}

	/** Seats 1 to 3 hold pungs and one honour each, none of them the tiles of the fixed hands. */
	private static void quietSeats() {
		// The three honours differ, 31, 32 and 42, so no computer seat pairs another's throw.
		setHand(1, 3, 3, 3, 7, 7, 7, 13, 13, 13, 17, 17, 17, 31);
		setHand(2, 3, 3, 3, 7, 7, 7, 13, 13, 13, 17, 17, 17, 32);
		setHand(3, 3, 3, 3, 7, 7, 7, 13, 13, 13, 17, 17, 17, 42);
	}

	private static void setHand(int seat, byte... tiles) {
		PlayerHand hand = players()[seat];
		// Reset first, so the hand holds exactly these tiles, sorted.
		hand.reset();
		for (byte tile : tiles) {
			hand.addTile(tile);
		}
		hand.sortTiles();
	}

	/**
	 * Lets callers write tiles as int literals without casts.
	 */
	private static void setHand(int seat, int... tiles) {
		byte[] bytes = new byte[tiles.length];
		for (int i = 0; i < tiles.length; i++) {
			bytes[i] = (byte) tiles[i];
		}
		setHand(seat, bytes);
	}

	private static byte[] pungs(byte... tiles) {
		byte[] result = new byte[0];
		for (byte tile : tiles) {
			result = join(result, tile, tile, tile);
		}
		return result;
	}

	private static byte[] join(byte[] first, byte... more) {
		byte[] result = new byte[first.length + more.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(more, 0, result, first.length, more.length);
		return result;
	}

	/** The candidates that are none of the tiles. */
	private static byte[] without(byte[] candidates, byte... tiles) {
		byte[] result = {};
		next: for (byte tile : candidates) {
			for (byte other : tiles) {
				if (tile == other) {
					continue next;
				}
			}
			result = join(result, tile);
		}
		return result;
	}

	/** The first candidate that is none of the tiles to avoid, nor within gap ranks of one. */
	private static byte pick(byte[] candidates, int gap, byte... avoid) {
		next: for (byte tile : candidates) {
			for (byte other : avoid) {
				// Equal tiles are always rejected; below 30, tiles in the same tens group within
				// gap ranks are too. Example with gap 2: 5 is rejected against 3 (difference 2),
				// but 15 is not (another group).
				if (tile == other || tile < 30 && other < 30 && tile / 10 == other / 10 && Math.abs(tile - other) <= gap) {
					continue next;
				}
			}
			return tile;
		}
		// The candidate lists ran out, which fails the calling test.
		throw new AssertionError("no tile left to pick");
	}

	private static byte wall(int index) {
		return TableCanvas.wall.getTile((short) index);
	}

	/** The wall index of the next tile drawn from the head. */
	private static int head() throws ReflectiveOperationException {
		// headIndex is private to TileWall, so it is read by reflection.
		Field head = TileWall.class.getDeclaredField("headIndex");
		head.setAccessible(true);
		return (Short) head.get(TableCanvas.wall);
	}

	private static PlayerHand[] players() {
		return TableCanvas.players;
	}

	private static void assertHistory(byte... tiles) {
		// Every seat's throw lands in seat 0's history, so the length is checked before each tile.
		assertEquals(tiles.length, players()[0].getHistorySize());
		for (int i = 0; i < tiles.length; i++) {
			assertEquals(tiles[i], players()[0].getHistory((byte) i));
		}
	}

	private static void assertScores(int... scores) {
		for (int seat = 0; seat < 4; seat++) {
			assertEquals("seat " + seat, scores[seat], players()[seat].getScore());
		}
	}

	/** The name and the score in the first row of the stored high-score table. */
	private static String[] topScore() throws Exception {
		RecordStore store = RecordStore.openRecordStore("HiScore", false);
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		// The first record enumerated is the table's first row; its bytes are copied into the
		// stream, so the store can be closed before reading.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
		records.destroy();
		store.closeRecordStore();
		// A name and then a score, in the order the record holds them.
		return new String[] {in.readUTF(), in.readInt() + ""};
	}

	private static Displayable current() {
		return Display.getDisplay(BMJMIDlet.instance).getCurrent();
	}

	private static Object game(String field) {
		try {
			Field f = GameCanvas.class.getDeclaredField(field);
			f.setAccessible(true);
			Object value = f.get(GameCanvas.instance);
			// Byte fields are widened to Integer, so state() can cast and assertEquals compares
			// them with int literals.
			return value instanceof Byte ? Integer.valueOf((Byte) value) : value;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static int state() {
		return (Integer) game("state");
	}

	/** The table waits for the human to throw a tile away. */
	private static boolean prompted() {
		// All three must hold: the table on screen, STATE_TURN, and a discard pending.
		return current() == GameCanvas.instance && state() == GameCanvas.STATE_TURN && (Boolean) game("discardPending");
	}

	private static void key(int code) {
		// Calls the canvas directly on the test thread, without the emulator's key queue.
		GameCanvas.instance.keyPressed(code);
	}

	private static void action(int gameAction) {
		// Turns a game action into this device's key code first.
		key(GameCanvas.instance.getKeyCode(gameAction));
	}

	/** Fires the command with this label on the current screen, as its soft key does. */
	private static void command(String label) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Looks the command up by label among those of the screen now shown.
		for (Object ui : display.getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label)) {
				// Dispatches as the soft key would, to the screen's own commandAction.
				display.commandAction(command, display.getCurrent());
				return;
			}
		}
		fail("no command " + label + " on " + display.getCurrent());
	}

	private static void choose(String entry, String command) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				// The entry is selected before the command fires, so the list's handler reads it.
				list.setSelectedIndex(i, true);
				command(command);
				return;
			}
		}
		fail("no entry " + entry);
	}

	private static void menu(String entry) {
		choose(entry, "选择");
	}

	/** From a quiet table, the left soft key leaves for the main menu. */
	private static void toMenu() throws InterruptedException {
		// Off the table, the earlier test has already left the menu showing, or a screen is on its
		// way to it.
		if (current() == GameCanvas.instance) {
			key(-6);
		}
		waitFor("the main menu", () -> current() instanceof MainMenu);
	}

	/** Deals a new hand from the main menu, and waits for the human's first discard. */
	private static void newHand() throws InterruptedException {
		toMenu();
		menu("开始游戏");
		waitForFirstDraw();
	}

	/** Waits for the deal and the human's first draw; a claim, a kong or a win before it is passed over. */
	private static void waitForFirstDraw() throws InterruptedException {
		// Any offer the deal makes to the human before its first prompt counts as progress.
		BooleanSupplier offered = () -> prompted() || state() == GameCanvas.STATE_HAND_ACTION || state() == GameCanvas.STATE_DISCARD
				|| state() == GameCanvas.STATE_CLAIM || state() == GameCanvas.STATE_PONG_CHOICE;
		waitFor("the deal and the human's first draw", offered);
		while (!prompted()) {
			// Down passes the offer; the loop repeats until the plain discard prompt appears.
			action(Canvas.DOWN);
			waitFor("the human's first draw", offered);
		}
		waitForPrompt("the human's first discard");
	}

	/** Waits until a worker step has entered this state and finished its work. */
	private static void waitForStep(String what, int state) throws InterruptedException {
		// busy false means the worker has finished that step.
		waitFor(what, () -> state() == state && !(Boolean) game("busy"));
	}

	/** Waits until the table asks the human for a discard, with no worker step left to run. */
	private static void waitForPrompt(String what) throws InterruptedException {
		waitFor(what, new BooleanSupplier() {
			private long since;

			public boolean getAsBoolean() {
				// Any moment without a prompt, or with the worker busy, starts the 700 ms count
				// again.
				if (!prompted() || (Boolean) game("busy")) {
					since = 0;
				} else if (since == 0) {
					since = System.currentTimeMillis();
				}
				// The prompt must hold for over 700 ms, so a worker step starting just after the
				// check is caught.
				return since != 0 && System.currentTimeMillis() - since > 700;
			}
		});
	}

	/** The table as it stands, to tell why a wait ran out. */
	private static String table() {
		// A dump of the table, used only in the timeout message.
		StringBuilder text = new StringBuilder("state " + state() + ", turn " + TableCanvas.turn);
		for (PlayerHand hand : players()) {
			text.append("\n hand");
			for (byte tile : hand.getTiles()) {
				text.append(" " + tile);
			}
			text.append(", drawn " + hand.getLastTile());
		}
		text.append("\n discards");
		for (int i = 0; i < players()[0].getHistorySize(); i++) {
			text.append(" " + players()[0].getHistory((byte) i));
		}
		return text.toString();
	}

	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// 30 s deadline, polled every 20 ms; on timeout the failure carries the table dump.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " " + table());
			}
			Thread.sleep(20);
		}
	}
}
