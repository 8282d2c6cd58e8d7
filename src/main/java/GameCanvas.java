import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameCanvas runs the mahjong table: the game states, the rendering,
 * the key handling and the turns of the computer players.
 */
public class GameCanvas extends TableCanvas implements Runnable {

    //State flow
    public static final byte STATE_DEAL = 10, STATE_REVIEW_HAND = 12, STATE_DISCARD = 14, STATE_CLAIM = 16;
    public static final byte STATE_CHOOSE_MELD = 18, STATE_HAND_ACTION = 20, STATE_SCORE = 22, STATE_TURN = 24;
    public static final byte STATE_SELECT_PLAYER = 26, STATE_DRAW_RESULT = 28, STATE_MELD_SELECT = 30, STATE_PONG_CHOICE = 32;
    public static GameCanvas instance; //static reference to a game canvas
    private byte state; //state of the game
    private byte returnState; //state to return to after the hand review
    private byte dealCount; //deal animation
    private boolean flipped; //blinking tile animation
    private Image cupImage; //cup image
    private Image[] cupImages = {GameHelper.loadImage("/cup0.png"), GameHelper.loadImage("/cup1.png")};
    private byte claimOffset; //offset index
    private byte[] claimTiles; //claim object
    private byte cursor; //cursor
    private byte[][] options; //meld options
    private Image highlightImage; //highlight
    private boolean showHighlight; //highlight flag
    public static final byte[] titleX = {4, 4, 4, 4}; //x title
    public static final int[] titleY = {105, 15, 35, 55}; //y title
    public static final byte[] nameX = {1, 1, 1, 1}; //x name
    public static final byte[] nameY = {76, 1, 26, 51}; //y name
    public static final String[] seatNames = {"玩家", "下家", "对家", "上家"}; //list of seat names
    private byte[] pendingTiles; //pending tile
    private byte fan; //fan score
    private int basePoints; //points won or lost in this hand
    private boolean discardPending; //waiting for the human to discard
    private boolean tailDrawPending; //kong flag, next tile comes from the tail
    private boolean meldCheckPending; //check melds without drawing a tile
    private byte[] tileOptions; //claim options
    private boolean highlightChoice; //blink flag
    private Image[] shelfImages = {GameHelper.loadImage("/ablue.png"), GameHelper.loadImage("/ared.png")}; //images
    private int pendingAction; //action for the worker thread
    public boolean paused; //paused flag
    private boolean busy; //worker thread running

    /**
     * Create a GameCanvas and load any unloaded existing resources.
     */
    public GameCanvas() {
        // stripImage is shared by all canvases and loaded only once.
        if (TableCanvas.stripImage == null)
            TableCanvas.stripImage = GameHelper.loadImage("/ind.png");
        paused = false;
    }

    /**
     * Start a game from the stored settings. This method
     * is used when start a game from main menu.
     *
     * @param arg not used
     */
    public void startGame(byte arg) {
        dealCount = 0;
        // Without a stored continuation wind the wall starts at wind 0.
        String cont = BMJMIDlet.storage.getValue("CONTINUE_WIND");
        if (cont != null)
            TableCanvas.wall = new TileWall(Byte.parseByte(cont));
        else
            TableCanvas.wall = new TileWall((byte) 0);
        if (BMJMIDlet.storage.getValue("BANKER").equals("HUMAN")) {
            TableCanvas.players = new PlayerHand[]{new PlayerHand(true, Integer.parseInt(BMJMIDlet.storage.getValue("HUMAN_SCORE"))),
                    new PlayerHand(false, Integer.parseInt(BMJMIDlet.storage.getValue("HANDHELD_SCORE1"))),
                    new PlayerHand(false, Integer.parseInt(BMJMIDlet.storage.getValue("HANDHELD_SCORE2"))),
                    new PlayerHand(false, Integer.parseInt(BMJMIDlet.storage.getValue("HANDHELD_SCORE3")))};
        } else {
            TableCanvas.players = new PlayerHand[]{new PlayerHand(false, Integer.parseInt(BMJMIDlet.storage.getValue("HANDHELD_SCORE1"))),
                    new PlayerHand(true, Integer.parseInt(BMJMIDlet.storage.getValue("HUMAN_SCORE"))),
                    new PlayerHand(false, Integer.parseInt(BMJMIDlet.storage.getValue("HANDHELD_SCORE2"))),
                    new PlayerHand(false, Integer.parseInt(BMJMIDlet.storage.getValue("HANDHELD_SCORE3")))};
        }
        initScores(); //initialize the scores
        players[0].matchScore = 0;
        TableCanvas.wall.shuffle(false); //shuffle the tiles

        state = STATE_DEAL; //set a state
        scheduleUpdate(); // let repaint
    }

    /**
     * Start a new round.
     *
     * @param keepwindorder keep wind order
     */
    public void newRound(boolean keepwindorder) {
        dealCount = 0;

        if (!keepwindorder) {
            //Copy the player order
            TableCanvas.players = new PlayerHand[]{TableCanvas.players[0], TableCanvas.players[1], TableCanvas.players[2], TableCanvas.players[3]};
            //Set the banker
            BMJMIDlet.storage.putValue("BANKER", TableCanvas.players[0].isHuman() ? "HUMAN" : "HANDHELD");
            BMJMIDlet.storage.save();
            //Set the initial scores
            initScores();
            // The wind is stored only when the human holds seat 0.
            if (players[0].isHuman()) {
                BMJMIDlet.storage.putValue("WIND", wall.getWind() + "");
                BMJMIDlet.storage.save();
            }
        }
        // Every hand is reset before the new shuffle, and the new round always opens at seat 0.
        for (byte i = 0; i < TableCanvas.players.length; i++)
            TableCanvas.players[i].reset();
        TableCanvas.wall.shuffle(false); //shuffle
        TableCanvas.wall.nextWind(); //new round
        TableCanvas.turn = 0;
        state = STATE_DEAL;
        scheduleUpdate(); //let repaint
    }

    /**
     * Set a claim offset with a tile array and show the win prompt.
     *
     * @param arg    claim offset
     * @param claims tile array
     */
    public void setClaim(byte arg, byte[] claims) {
        this.claimOffset = arg; //offset
        this.claimTiles = claims; //claim tiles
        flipped = false; //reset animation
        state = STATE_CLAIM; //new state
        scheduleUpdate(); //let repaint
    }

    /**
     * Set the meld options and reset the cursor.
     *
     * @param opt options for claimed tile
     */
    public void setOptions(byte[][] opt) {
        // Resets the cursor so that it always indexes inside the new option arrays.
        this.cursor = 0;
        this.options = opt;
    }

    /**
     * Show the meld options with a blinking highlight.
     *
     * @param opt matrix of claim set
     */
    public void showOptions(byte[][] opt) {
        highlightImage = GameHelper.loadImage("/ared.png"); //shown tile highlight
        options = opt; //cache the matrix
        scheduleUpdate(); //let repaint
    }

    /**
     * Continue the turn after a meld. The next step either checks for concealed
     * melds or, after a kong, draws from the tail, and then prompts the human to discard.
     *
     * @param checkMelds true to check melds, false to draw from the tail
     */
    public void continueAfterMeld(boolean checkMelds) {
        // false marks a tail draw for the next step and true marks a meld check without a draw.
        // That step opens the human discard prompt, so no discard comes before it.
        if (!checkMelds)
            this.tailDrawPending = true;
        else this.meldCheckPending = true;
        state = STATE_TURN;
        scheduleUpdate();
    }

    /**
     * Enter the turn state. Index 1 prompts the human to discard.
     *
     * @param arg prompt index
     */
    public void openPrompt(byte arg) {
        switch (arg) {
            case 0:
                break;
            case 1:
                discardPending = true;
                break;
        }
        // Unlike setState(STATE_TURN), this starts no worker and keeps meldCheckPending and
        // tailDrawPending as they are. Case 0 changes nothing but the state.
        state = STATE_TURN; //discard prompt
    }

    /**
     * Allow the current player to take their turn and
     * deactivate any claim flags.
     *
     * @param prompt      discard prompt flag
     * @param startWorker restart the worker if there is no prompt
     */
    public void resumeTurn(boolean prompt, boolean startWorker) {
        meldCheckPending = false; //no meld check
        discardPending = prompt; //discard prompt
        state = STATE_TURN; //open for turn
        // A worker is started only when there is no prompt and startWorker is set. This worker
        // performs the next draw through stepState.
        if (!discardPending && startWorker) //no prompt
            scheduleUpdate(); //let repaint
    }

    /**
     * Set the claim options and reset the cursor.
     *
     * @param arg options for claimed tile
     */
    public void setTileOptions(byte[] arg) {
        this.cursor = 0;
        this.tileOptions = arg;
    }

    /**
     * Show the claim options with a blinking highlight.
     *
     * @param opt matrix of tile set
     */
    public void showTileChoice(byte[] opt) {
        // Starts each choice blink with the highlight off. The showTileChoice callers then enter
        // STATE_PONG_CHOICE, whose stepState step toggles the flag.
        highlightChoice = false;
        this.tileOptions = opt;
        scheduleUpdate();
    }

    /**
     * Set the state of the game and run the work that belongs to entering it:
     * a new table for the deal, the points for a won hand, the win sound and
     * the restart of the blinking animations.
     *
     * @param arg new state index
     */
    public void setState(byte arg) {
        // The previous state is kept so that STATE_REVIEW_HAND can return to it.
        byte old = this.state;
        this.state = arg;
        switch (this.state) {
            case STATE_DEAL:
                //Deal animation
                dealCount = 0;
                TableCanvas.wall = new TileWall((byte) 0);
                // Rebuilds the table from stored scores. With a human banker the human sits at
                // seat 0, otherwise at seat 1.
                if (BMJMIDlet.storage.getValue("BANKER").equals("HUMAN")) {
                    TableCanvas.players = new PlayerHand[]{new PlayerHand(true, Integer.parseInt(BMJMIDlet.storage.getValue("HUMAN_SCORE"))),
                            new PlayerHand(false, Integer.parseInt(BMJMIDlet.storage.getValue("HANDHELD_SCORE1"))),
                            new PlayerHand(false, Integer.parseInt(BMJMIDlet.storage.getValue("HANDHELD_SCORE2"))),
                            new PlayerHand(false, Integer.parseInt(BMJMIDlet.storage.getValue("HANDHELD_SCORE3")))};
                } else {
                    TableCanvas.players = new PlayerHand[]{new PlayerHand(false, Integer.parseInt(BMJMIDlet.storage.getValue("HANDHELD_SCORE1"))),
                            new PlayerHand(true, Integer.parseInt(BMJMIDlet.storage.getValue("HUMAN_SCORE"))),
                            new PlayerHand(false, Integer.parseInt(BMJMIDlet.storage.getValue("HANDHELD_SCORE2"))),
                            new PlayerHand(false, Integer.parseInt(BMJMIDlet.storage.getValue("HANDHELD_SCORE3")))};
                }
                // initScores overwrites the stored scores that were just loaded.
                initScores(); //initialize the scores
                scheduleUpdate(); //let repaint
                break;
            case STATE_TURN:
                meldCheckPending = false; //no meld check
                discardPending = false; //no discard prompt
                scheduleUpdate(); //let repaint
                break;
            case STATE_SELECT_PLAYER:
                //make a sound while pausing
                String toggle = BMJMIDlet.storage.getValue("SOUND");
                if (toggle == null || toggle.equals("true"))
                    BMJMIDlet.session.playSound(1);
                BMJMIDlet.session.vibrate(20, 500L);
                repaint();
                scheduleUpdate();
                break;
            case STATE_DISCARD:
                flipped = false; //no flip
                // The cup image used while blinking is reloaded every time a discard state is
                // entered.
                this.cupImage = GameHelper.loadImage("/cup1.png");
                scheduleUpdate(); //let repaint
                break;
            case STATE_CLAIM:
                claimOffset = 0; //no offset
                claimTiles = null; //no claim
                flipped = false; //no flip
                scheduleUpdate(); //let repaint
                break;
            case STATE_REVIEW_HAND:
                returnState = old; //old state
                break;
            case STATE_SCORE:
                //initialize
                HandScorer scorer = new HandScorer(TableCanvas.players[TableCanvas.winner],
                        TableCanvas.winner != TableCanvas.turn % 4 ? TableCanvas.players[TableCanvas.turn % 4].getLastDiscard() : TableCanvas.players[TableCanvas.winner].getLastTile(), TableCanvas.wall.getWind());
                fan = scorer.calculateFan(TableCanvas.winner == TableCanvas.turn % 4); //score
                //Set the score
                basePoints = (fan > 7 ? multiplyFan(2, 7) : multiplyFan(2, fan - 1)) * 100;
                boolean keepFunds = false; //someone is out of points
                //Set the points
                for (byte i = 0; i < TableCanvas.players.length; i++) {
                    // On a self draw the winner gains three times basePoints and each other seat
                    // loses basePoints. On a discard win only the discarder pays, so 400 points is
                    // +400 for the winner and -400 for the discarder.
                    if (TableCanvas.winner == TableCanvas.turn % 4) //self draw
                        TableCanvas.players[i].setScore(TableCanvas.players[i].getScore() + (basePoints * (TableCanvas.winner == i ? 3 : -1)));
                    else if (i == TableCanvas.winner)
                        TableCanvas.players[i].setScore(TableCanvas.players[i].getScore() + basePoints);
                    else if (i == TableCanvas.turn % 4)
                        TableCanvas.players[i].setScore(TableCanvas.players[i].getScore() - basePoints);
                    // The human's score is stored under one key and the other seats under a key
                    // built from their seat index.
                    BMJMIDlet.storage.putValue(TableCanvas.players[i].isHuman() ? "HUMAN_SCORE" : "HANDHELD_SCORE" + i, TableCanvas.players[i].getScore() + "");
                    keepFunds = keepFunds || TableCanvas.players[i].getScore() < 0;
                }
                // This runs only when some seat has dropped below zero. For example, a seat 0
                // score of 2510 adds (2510 - 10) / 100 = 25 to matchScore.
                if (keepFunds)
                    TableCanvas.players[0].matchScore += (TableCanvas.players[0].getScore() - 10) / 100;
                break;
        }

    }

    /**
     * Start a new worker thread for the next step of the current state.
     */
    public void scheduleUpdate() {
        this.pendingAction = 0;
        new Thread(this).start();
    }

    /**
     * Specifically set a game action queue index and start a new drawing thread.
     *
     * @param arg new index
     */
    public void scheduleAction(int arg) {
        this.pendingAction = arg; //given index
        new Thread(this).start(); //start thread
    }

    public void pauseAnimation() {
        paused = true;
        // Sleeps longer than a worker's 500 ms wait, so a worker that is already sleeping wakes
        // while paused is true and skips its step. This is what ends a blinking loop, because each
        // blinking step schedules the next one itself.
        try { //let the running worker skip its step
            Thread.sleep(1000L);
        } catch (Exception e) {
        }
        paused = false;
    }

    public void run() {
        //Drawing latch
        busy = true;
        // Actions 1 and 3 repaint before the wait so that the table is current before the discard.
        if (pendingAction == 1 || pendingAction == 3)
            repaint();
        // The 3000 ms wait in STATE_SELECT_PLAYER keeps the revealed winning hand on screen
        // before stepState moves on to the score screen. FIRE may have taken that step already,
        // so this worker steps only while the hand is still revealed.
        boolean reveal = state == GameCanvas.STATE_SELECT_PLAYER;
        try {
            Thread.sleep(reveal ? 3000L : 500L); //wait for animation to finish
        } catch (Exception e) {
        }
        //Sleep check
        if (!paused && (!reveal || state == GameCanvas.STATE_SELECT_PLAYER)) {
            // pendingAction is read only after the sleep, so every worker still sleeping runs the
            // value set by the last scheduleUpdate or scheduleAction call.
            switch (pendingAction) {
                case 0:
                    stepState();
                    break;
                // Action 1 lets the turn player's analyzer choose the discard first. Action 3
                // expects the caller to have set the cursor already.
                case 1: //turn
                    //Create an analyzer for the action player
                    final HandAnalyzer analyzer = new HandAnalyzer(TableCanvas.players[TableCanvas.turn % 4]);
                    //Choose an option
                    TableCanvas.players[TableCanvas.turn % 4].setCursor(analyzer.chooseDiscard(TableCanvas.players[TableCanvas.turn % 4].getLastTile()));
                    discard(); //basic turn
                    break;
                case 2: //wall exhausted
                    setState(GameCanvas.STATE_DRAW_RESULT);
                    repaint();
                    break;
                case 3:
                    discard();
                    break;
                // Action 4 means nobody took the discard, so the next seat draws.
                case 4:
                    TableCanvas.turn++;
                    stepState();
                    break;
            }
        }
        //Drawing latch
        busy = false;
    }

    /**
     * Renders the graphics associated with the current
     * state of the game object.
     *
     * @param g graphics context
     */
    public void paint(Graphics g) {
        //Paint start
        byte ind = 0; //indice
        switch (state) { //change according to screen
            case STATE_DEAL:
                super.drawBackground(g);
                super.drawOverlay(g);
                super.drawStatusIcon(g);
                super.drawBoard(g); //draw board
                break;
            case STATE_DRAW_RESULT:
                super.drawBackground(g);
                super.drawOverlay(g);
                super.drawStatusIcon(g);
                for (byte i = 0; i < TableCanvas.players.length; i++) //hands
                    for (byte j = 0; j < TableCanvas.players[i].getTileCount(); j++)
                        GameHelper.drawImage(g, getHorizontalIcon(TableCanvas.players[i].getTileAt(j)), xBase[0] + j * 9, rowY[i]);
                super.drawDeck(g); //deck
                super.drawAllHands(g);
                super.drawPanel(g, (getWidth() - 106) / 2, (getHeight() - 24) / 2, 106, 24);
                g.setColor(252, 252, 216);
                g.fillRect((getWidth() - 106) / 2 + 3, (getHeight() - 24) / 2 + 3, 98, 18);
                g.setColor(0, 0, 0); //black
                GameHelper.drawText(g, "和局", (getWidth() - g.getFont().stringWidth("Draw")) / 2, (getHeight() - g.getFont().getHeight()) / 2);
                if (GameHelper.helpEnabled) {
                    super.drawPanel(g, 1, 1, getWidth(), 22);
                    g.setColor(0, 0, 0); //black
                    GameHelper.drawText(g, "继续-按5键", 4, 4);
                }
                break;
            case STATE_REVIEW_HAND:
                super.drawBackground(g);
                byte player = 0; //player
                for (byte i = 0; i < TableCanvas.players[player].getHistorySize(); i++) { //items
                    ind = (byte) (TableCanvas.players[player].isHuman() ? i : TableCanvas.players[player].getHistorySize() - i - 1);
                    // Lays the history out 13 tiles per row, 9 px apart, with rows 15 px apart.
                    // Index 14, for example, lands at x offset 9 on the second row, y = 20. A
                    // non-human history is drawn in reverse.
                    GameHelper.drawImage(g, getHorizontalIcon(TableCanvas.players[player].getHistory(ind)),
                            pageX[0] + ind % 13 * 9, 5 + ind / 13 * 15);
                }
                break;
            case STATE_DISCARD:
                super.drawBackground(g);
                super.drawOverlay(g);
                super.drawStatusIcon(g);
                super.drawBoard(g); //draw board
                super.drawDeck(g); //deck
                super.drawAllHands(g);
                //Draw the last tile
                GameHelper.drawImage(g, flipped ? cupImage : getVerticalIcon(TableCanvas.players[TableCanvas.turn % 4].getLastTile()),
                        xBase[0] + TableCanvas.players[TableCanvas.turn % 4].getTileCount() * 9 + (flipped ? 0 : 1), rowY[0] - (flipped ? 0 : 2)); //icon
                if (GameHelper.helpEnabled) {
                    super.drawPanel(g, 1, 1, getWidth(), 40);
                    g.setColor(0, 0, 0); //black
                    GameHelper.drawText(g, "吃糊-按5键", 4, 4);
                    GameHelper.drawText(g, "消除-按下键", 4, 21);
                }
                break;
            case STATE_CLAIM:
                super.drawBackground(g);
                super.drawOverlay(g);
                super.drawStatusIcon(g);
                super.drawBoard(g); //draw figures
                super.drawDeck(g); //deck
                super.drawAllHands(g);
                GameHelper.drawImage(g, cupImages[flipped ? 1 : 0], //cup
                        xBase[0] + TableCanvas.players[(TableCanvas.turn + claimOffset + 1) % 2].getTileCount() * 9, rowY[0]);
                if (GameHelper.helpEnabled) {
                    super.drawPanel(g, 1, 1, getWidth(), 40);
                    g.setColor(0, 0, 0); //black
                    GameHelper.drawText(g, "吃糊-按5键", 4, 4);
                    GameHelper.drawText(g, "放弃-按下键", 4, 21);
                }
                break;
            case STATE_PONG_CHOICE:
                super.drawBackground(g);
                super.drawOverlay(g);
                super.drawStatusIcon(g);
                super.drawBoard(g); //draw board
                super.drawDeck(g);
                super.drawAllHands(g);
                //Draw the shelf
                player = TableCanvas.players[0].isHuman() ? (byte) 0 : (byte) 1;
                GameHelper.drawImage(g, shelfImages[highlightChoice ? 1 : 0], xBase[0] + TableCanvas.players[player].getTileCount() * 9 + 2, rowY[0] + 2);
                if (GameHelper.helpEnabled) {
                    super.drawPanel(g, 1, 1, getWidth(), 40);
                    g.setColor(0, 0, 0); //black
                    GameHelper.drawText(g, "上碰杠-按上键", 4, 4);
                    GameHelper.drawText(g, "放弃-按下键", 4, 21);
                }
                break;
            case STATE_TURN:
                super.drawBackground(g);
                super.drawOverlay(g);
                super.drawStatusIcon(g);
                super.drawBoard(g); //draw board
                super.drawDeck(g); //deck
                super.drawAllHands(g);
                super.drawPlayers(g); //players
                if (TableCanvas.turn % 4 == 0 && GameHelper.helpEnabled) {
                    super.drawPanel(g, 1, 1, getWidth(), 40);
                    g.setColor(0, 0, 0); //black
                    GameHelper.drawText(g, "打牌-按5键", 4, 4);
                    GameHelper.drawText(g, "选择-按左,右键", 4, 21);
                }
                break;
            case STATE_HAND_ACTION:
                super.drawBackground(g); //background
                super.drawOverlay(g);
                super.drawStatusIcon(g);
                super.drawBoard(g); //draw board
                super.drawDeck(g); //deck
                super.drawAllHands(g);
                if (showHighlight)
                    GameHelper.drawImage(g, highlightImage, xBase[0] + TableCanvas.players[TableCanvas.players[0].isHuman() ? 0 : 1].getTileCount() * 9 + 2, rowY[0] + 2);
                else
                    super.drawPlayers(g); //players
                if (GameHelper.helpEnabled) {
                    super.drawPanel(g, 1, 1, getWidth() - 3, 40);
                    g.setColor(0, 0, 0); //black
                    GameHelper.drawText(g, "杠-按上键", 4, 4);
                    GameHelper.drawText(g, "放弃-按下键", 4, 21);
                }
                break;
            case STATE_SCORE:
                super.drawBackground(g); //background
                player = (byte) (TableCanvas.players[TableCanvas.winner].isHuman() ? 0 : 1);
                ind = (byte) (TableCanvas.players[TableCanvas.winner].isHuman() ? 1 : -1);
                //Text
                g.setColor(0, 0, 0); //black
                GameHelper.drawText(g, fan + "翻", titleX[0], titleY[0] + 1); //text
                for (byte i = 0; i < TableCanvas.players.length; i++) {
                    //Iterate through all of the seats
                    String name = seatNames[i]; //name
                    g.setColor(0); //black
                    GameHelper.drawText(g, name, nameX[i], nameY[i]); //text
                    if (TableCanvas.winner == TableCanvas.turn % 4) {
                        GameHelper.drawText(g, (TableCanvas.winner != i ? "-" : "+") + (basePoints * (TableCanvas.winner != i ? 1 : 3)), nameX[i] + 38, nameY[i]);
                    } else {
                        if (i == TableCanvas.winner)
                            GameHelper.drawText(g, "+" + basePoints, nameX[i] + 38, nameY[i]);
                        else if (i == TableCanvas.turn % 4)
                            GameHelper.drawText(g, "-" + basePoints, nameX[i] + 38, nameY[i]);
                        else
                            GameHelper.drawText(g, "+0", nameX[i] + 38, nameY[i]);
                    }
                    g.setColor(255); //blue color
                    GameHelper.drawText(g, TableCanvas.players[i].getScore() + "", nameX[i] + 38, nameY[i] + 13); //score
                }
                // Counts the leading seats with a non-negative score. When the count stops short,
                // the red banner shows: the first pair of characters when seat 0 is below zero,
                // and the second pair when a later seat is.
                byte finished = 0;
                while (finished < TableCanvas.players.length)
                    if (TableCanvas.players[finished].getScore() >= 0)
                        finished++;
                    else
                        break;
                if (finished != TableCanvas.players.length) {
                    g.setColor(16711680); //red
                    if (finished == 0) {
                        GameHelper.drawText(g, "结", nameX[0] + 100, 0);
                        GameHelper.drawText(g, "束", nameX[0] + 100, 20);
                    } else {
                        GameHelper.drawText(g, "过", nameX[0] + 100, 0);
                        GameHelper.drawText(g, "关", nameX[0] + 100, 20);
                    }
                    g.drawString("分数", getWidth() - 2, nameY[0] - 3, Graphics.TOP | Graphics.RIGHT);
                    g.drawString(players[0].matchScore + "", getWidth() - 2, nameY[0] + 13, Graphics.TOP | Graphics.RIGHT);
                }
                if (GameHelper.helpEnabled) {
                    super.drawPanel(g, getWidth() * 3 / 10, getHeight() / 2 + 40, getWidth() * 7 / 10, 22); //box
                    g.setColor(0, 0, 0); //black
                    GameHelper.drawText(g, "继续-按5键", getWidth() * 3 / 10 + 4, getHeight() / 2 + 43);
                }
                break;
            case STATE_SELECT_PLAYER:
                super.drawBackground(g);
                super.drawStatusIcon(g);
                for (byte i = 0; i < TableCanvas.players.length; i++) { //hands
                    for (byte j = 0; j < TableCanvas.players[i].getTileCount(); j++) {
                        GameHelper.drawImage(g, i != TableCanvas.winner ? getHorizontalCursor() : getHorizontalIcon(TableCanvas.players[i].getTileAt(j)), xBase[0] + j * 9, rowY[i]);
                    }
                }
                super.drawDeck(g); //deck
                super.drawAllHands(g);
                //Draw the last tile
                player = (byte) TableCanvas.winner;
                GameHelper.drawImage(g, getHorizontalIcon((TableCanvas.winner != TableCanvas.turn % 4 ? TableCanvas.players[TableCanvas.turn % 4].getLastDiscard() : TableCanvas.players[TableCanvas.winner].getLastTile())),
                        xBase[0] + TableCanvas.players[TableCanvas.winner].getTileCount() * 9 + 1, rowY[player]); //icon
                break;
            case STATE_MELD_SELECT:
                super.drawBackground(g);
                super.drawOverlay(g);
                super.drawStatusIcon(g);
                for (byte i = 0; i < TableCanvas.players.length; i++) { //hands
                    player = (byte) i; //player
                    for (byte j = 0; j < TableCanvas.players[i].getTileCount(); j++) {
                        GameHelper.drawImage(g, TableCanvas.players[i].isHuman() ? getVerticalIcon(TableCanvas.players[i].getTileAt(j)) : getVerticalCursor(), xBase[0] + j * 9,
                                rowY[player] - (TableCanvas.players[i].isHuman() && isSelectable(j) ? 2 : 0));
                    }
                }
                super.drawDeck(g); //deck
                super.drawAllHands(g);
                if (GameHelper.helpEnabled) {
                    super.drawPanel(g, 1, 1, getWidth(), 58);
                    g.setColor(0, 0, 0); //black
                    GameHelper.drawText(g, "肯定-按5键", 4, 4);
                    GameHelper.drawText(g, "选择-按左,右键", 4, 21);
                    GameHelper.drawText(g, "消除-按下键", 4, 38);
                }
                break;
            case STATE_CHOOSE_MELD:
                super.drawBackground(g);
                super.drawOverlay(g);
                super.drawStatusIcon(g);
                for (byte i = 0; i < TableCanvas.players.length; i++) { //hands
                    player = (byte) i; //player
                    for (byte j = 0; j < TableCanvas.players[i].getTileCount(); j++) {
                        GameHelper.drawImage(g, TableCanvas.players[i].isHuman() ? getVerticalIcon(TableCanvas.players[i].getTileAt(j)) : getVerticalCursor(), xBase[0] + j * 9,
                                rowY[player] - (TableCanvas.players[i].isHuman() && (isTileMatch(TableCanvas.players[i].getTileAt(j))) ? 2 : 0));
                    }
                }
                super.drawDeck(g); //deck
                super.drawAllHands(g);
                player = (byte) (TableCanvas.players[TableCanvas.turn % 4].isHuman() ? 0 : 1);
                ind = (byte) (TableCanvas.players[TableCanvas.turn % 4].isHuman() ? 1 : -1);
                // ind is +1 for a human turn player and -1 otherwise. It mirrors the last tile's
                // offset from xBase, and the tile is lifted 2 px for option kinds 0 and 1.
                GameHelper.drawImage(g, getVerticalIcon(TableCanvas.players[TableCanvas.turn % 4].getLastTile()),
                        xBase[0] + ind * TableCanvas.players[TableCanvas.turn % 4].getTileCount() * 9 + ind, rowY[player] - (options[0][cursor] == MeldFinder.TYPE_DRAWN_TILE_KONG || options[0][cursor] == MeldFinder.TYPE_DRAWN_TILE_ADDED_KONG ? 2 : 0));
                if (GameHelper.helpEnabled) {
                    super.drawPanel(g, 1, 1, getWidth() - 3, 58);
                    g.setColor(0, 0, 0); //black
                    GameHelper.drawText(g, "肯定-按5键", 4, 4);
                    GameHelper.drawText(g, "选择-按左,右键", 4, 21);
                    GameHelper.drawText(g, "消除-按下键", 4, 38);
                }
                break;
        }
        //Paint a step indicator
        if (state == GameCanvas.STATE_CLAIM || state == GameCanvas.STATE_TURN || state == GameCanvas.STATE_SELECT_PLAYER || state == GameCanvas.STATE_MELD_SELECT || state == STATE_PONG_CHOICE) {
            // The clip is one quarter of the strip wide. Shifting the strip left by turn % 4
            // quarters leaves only the active seat's frame visible. For example, an 80 px strip
            // with turn % 4 = 2 is drawn at x = 77, showing the third 20 px frame.
            g.setClip(117, 62, stripImage.getWidth() / 4, stripImage.getHeight());
            g.drawImage(stripImage, 117 - (turn % 4 * stripImage.getWidth() / 4), 62, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
        }
        //Paint end.
    }

    /**
     * This method is passed a key pressed event in the form of an
     * integer specifying which key was pressed. This method takes care
     * of the appropriate actions by cursor index.
     *
     * @param key key index
     */
    public void keyPressed(int key) {
        //Left soft key leaves to the main menu
        if (key == -6)
            Display.getDisplay(BMJMIDlet.instance).setCurrent(new MainMenu());
        else
            switch (state) {
                case STATE_DISCARD:
                    if (key == KEY_POUND) {
                        setState(STATE_REVIEW_HAND);
                    } else if (key == -6 || key == -7) {
                        Display.getDisplay(BMJMIDlet.instance).setCurrent(new PauseMenu(this));
                    } //Declare the win
                    else if (this.getGameAction(key) == Canvas.FIRE || key == KEY_NUM5) {
                        pauseAnimation();
                        // On a self draw the winner is always the turn player.
                        TableCanvas.winner = (byte) (TableCanvas.turn % 4);
                        setState(GameCanvas.STATE_SELECT_PLAYER);
                    } else if (this.getGameAction(key) == Canvas.DOWN) {
                        pauseAnimation();
                        // Passing on a self drawn win keeps the same tile and only opens the
                        // discard prompt. No new worker is started, so nothing is drawn.
                        resumeTurn(true, false); //discard instead
                    }
                    break;
                case STATE_CLAIM:
                    if (key == KEY_POUND) {
                        setState(STATE_REVIEW_HAND);
                    } else if (key == -6 || key == -7) {
                        Display.getDisplay(BMJMIDlet.instance).setCurrent(new PauseMenu(this));
                    } else if (this.getGameAction(key) == Canvas.FIRE || key == KEY_NUM5) { //win on the discard
                        pauseAnimation();
                        TableCanvas.winner = (byte) ((TableCanvas.turn + claimOffset + 1) % 2);
                        setState(STATE_SELECT_PLAYER);
                    } else if (this.getGameAction(key) == Canvas.DOWN) { //pass on the win
                        pauseAnimation();
                        // As in discard(), a win passed on the last discard ends the hand as a draw.
                        if (TableCanvas.players[(TableCanvas.turn + 1) % 4].getHistorySize() >= 84 - wall.getTailIndex()) {
                            scheduleAction(2); //draw game
                        } else if (claimTiles != null && claimTiles.length > 0) {
                            showTileChoice(claimTiles);
                            setState(STATE_PONG_CHOICE);
                        } else {
                            // With no pung or kong to offer after a passed win, play moves to the
                            // next seat, and setState(STATE_TURN) starts the draw.
                            TableCanvas.turn++;
                            setState(STATE_TURN);
                        }
                    }
                    break;
                case STATE_CHOOSE_MELD:
                    if (key == KEY_POUND) {
                        setState(STATE_REVIEW_HAND);
                    } else if (key == -6 || key == -7) {
                        Display.getDisplay(BMJMIDlet.instance).setCurrent(new PauseMenu(this));
                    } else if (this.getGameAction(key) == Canvas.RIGHT) {
                        // With a single option the cursor stays at 0. Otherwise it wraps at both
                        // ends of options[0].
                        if (options[0].length != 1) {
                            cursor += 1;
                            if (cursor == options[0].length)
                                cursor = 0;
                            repaint();
                        }
                    } else if (this.getGameAction(key) == Canvas.LEFT) {
                        if (options[0].length != 1) {
                            cursor -= 1;
                            if (cursor == -1)
                                cursor = (byte) (options[0].length - 1);
                            repaint();
                        }
                    } else if (this.getGameAction(key) == Canvas.DOWN) {
                        //Show the options
                        showOptions(options);
                        setState(STATE_HAND_ACTION);
                    } else if (this.getGameAction(key) == Canvas.FIRE || key == KEY_NUM5) {
                        TableCanvas.players[TableCanvas.turn % 4].applyAction(options[0][cursor], options[1][cursor]);
                        continueAfterMeld(false);
                    }
                    break;
                case STATE_DRAW_RESULT:
                    if (key == -6 || key == -7) {
                        Display.getDisplay(BMJMIDlet.instance).setCurrent(new PauseMenu(this));
                    } else if (this.getGameAction(key) == Canvas.FIRE || key == KEY_NUM5) {
                        TableCanvas.horizontalIcons = new Hashtable();
                        TableCanvas.verticalIcons = new Hashtable();
                        System.gc();
                        newRound(true); //draw result
                    }
                    break;
                case STATE_HAND_ACTION:
                    if (key == KEY_POUND) {
                        setState(STATE_REVIEW_HAND);
                    } else if (key == -6 || key == -7) {
                        Display.getDisplay(BMJMIDlet.instance).setCurrent(new PauseMenu(this));
                    } else if (this.getGameAction(key) == Canvas.UP) {
                        pauseAnimation();
                        setOptions(options); //revert options
                        setState(STATE_CHOOSE_MELD);
                    } else if (this.getGameAction(key) == Canvas.DOWN) {
                        pauseAnimation();
                        openPrompt((byte) 1);
                    } //Lower index
                    else if (this.getGameAction(key) == Canvas.LEFT) {
                        pauseAnimation();
                        TableCanvas.players[TableCanvas.turn % 4].prevCursor();
                        openPrompt((byte) 1);
                    } //Higher index
                    else if (this.getGameAction(key) == Canvas.RIGHT) {
                        pauseAnimation();
                        TableCanvas.players[TableCanvas.turn % 4].nextCursor();
                        openPrompt((byte) 1);
                    }
                    break;
                case STATE_TURN:
                    if (discardPending) {
                        if (key == KEY_POUND) {
                            setState(STATE_REVIEW_HAND);
                        } else if (key == -6 || key == -7) {
                            Display.getDisplay(BMJMIDlet.instance).setCurrent(new PauseMenu(this));
                        } else if (this.getGameAction(key) == Canvas.LEFT) {
                            TableCanvas.players[TableCanvas.turn % 4].prevCursor(); //Lower index
                            repaint(); //let repaint
                        } else if (this.getGameAction(key) == Canvas.RIGHT) {
                            TableCanvas.players[TableCanvas.turn % 4].nextCursor(); //Higher index
                            repaint(); //let repaint
                        } else if (this.getGameAction(key) == Canvas.FIRE || key == KEY_NUM5) {
                            // The prompt is cleared before discarding, so STATE_TURN key presses
                            // are ignored until a new prompt opens.
                            discardPending = false; //no prompt
                            discard();
                        }
                    }
                    break;
                case STATE_MELD_SELECT:
                    if (key == KEY_POUND) {
                        setState(STATE_REVIEW_HAND);
                    } else if (key == -6 || key == -7) {
                        Display.getDisplay(BMJMIDlet.instance).setCurrent(new PauseMenu(this));
                    } else if (this.getGameAction(key) == Canvas.FIRE || key == KEY_NUM5) {
                        // The discard is read before turn changes, because every call after this
                        // point uses turn % 4 for the claiming seat instead of the discarder.
                        byte lastTile = TableCanvas.players[TableCanvas.turn % 4].getLastDiscard(); //last tile
                        TableCanvas.players[TableCanvas.turn % 4].clearHistory();
                        // Moves turn on to the human's seat, the claimer, while the counter keeps
                        // growing. For example, with the human at seat 0, turn 7 becomes 8.
                        do TableCanvas.turn++; while (!TableCanvas.players[TableCanvas.turn % 4].isHuman()); //active player
                        //Take the claimed meld
                        TableCanvas.players[TableCanvas.turn % 4].removeTiles(tileOptions[cursor], lastTile);

                        String toggle = BMJMIDlet.storage.getValue("SOUND");
                        if (toggle == null || toggle.equals("true")) {
                            //Sound
                            switch (tileOptions[cursor]) {
                                case HandAnalyzer.ACTION_CHOW_LEFT:
                                case HandAnalyzer.ACTION_CHOW_MIDDLE:
                                case HandAnalyzer.ACTION_CHOW_RIGHT:
                                    BMJMIDlet.session.playSound(0);
                                    break;
                                case HandAnalyzer.ACTION_PUNG:
                                    BMJMIDlet.session.playSound(3);
                                    break;
                                case HandAnalyzer.ACTION_KONG:
                                case HandAnalyzer.ACTION_CONCEALED_KONG:
                                    BMJMIDlet.session.playSound(2);
                                    break;
                            }
                        }
                        // Option 14 leaves meldCheckPending unset and sets tailDrawPending, so the
                        // claimer's next tile is drawn from the tail. Every other option only
                        // triggers the meld check.
                        continueAfterMeld(tileOptions[cursor] != HandAnalyzer.ACTION_KONG); //draw from the tail after a kong
                    } else if (this.getGameAction(key) == Canvas.RIGHT) {
                        // The cursor wraps at both ends of tileOptions. A single option leaves it
                        // unchanged.
                        if (tileOptions.length != 1) {
                            if (cursor == tileOptions.length - 1)
                                cursor = 0;
                            else
                                cursor++;
                            repaint();
                        }
                    } else if (this.getGameAction(key) == Canvas.LEFT) {
                        if (tileOptions.length != 1) {
                            if (cursor == 0)
                                cursor = (byte) (tileOptions.length - 1);
                            else
                                cursor--;
                            repaint();
                        }
                    } else if (this.getGameAction(key) == Canvas.DOWN) {
                        showTileChoice(tileOptions);
                        setState(STATE_PONG_CHOICE);
                    }
                    break;
                case STATE_PONG_CHOICE:
                    if (key == KEY_POUND) {
                        setState(STATE_REVIEW_HAND);
                    } else if (key == -6 || key == -7) {
                        Display.getDisplay(BMJMIDlet.instance).setCurrent(new PauseMenu(this));
                    } else if (this.getGameAction(key) == Canvas.DOWN) { //Reject the action
                        pauseAnimation();
                        // Declining the claim passes the discard on, and the next seat draws
                        // through the worker started by setState.
                        TableCanvas.turn += 1; //next player
                        setState(STATE_TURN);
                    } else if (this.getGameAction(key) == Canvas.UP) { //Select an action
                        pauseAnimation();
                        setTileOptions(tileOptions); //revert options
                        setState(STATE_MELD_SELECT);
                        repaint(); //let repaint
                    }
                    break;
                case STATE_REVIEW_HAND:
                    if (key == KEY_POUND) {
                        // stepState has no case for the review state, so any blinking loop stopped
                        // while reviewing. Returning to a blinking state therefore needs a new
                        // worker.
                        state = returnState;
                        //restart the blinking animations
                        if (state == STATE_PONG_CHOICE || state == STATE_HAND_ACTION || state == STATE_DISCARD || state == STATE_CLAIM)
                            scheduleUpdate();
                    }
                    break;
                case STATE_SELECT_PLAYER:
                    if (key == -6 || key == -7) {
                        Display.getDisplay(BMJMIDlet.instance).setCurrent(new PauseMenu(this));
                    } else if (this.getGameAction(key) == Canvas.FIRE) {
                        pauseAnimation();
                        stepState();
                    }
                    break;
                case STATE_SCORE:
                    if (key == -6 || key == -7) {
                        Display.getDisplay(BMJMIDlet.instance).setCurrent(new PauseMenu(this));
                    } else if (this.getGameAction(key) == Canvas.FIRE || key == KEY_NUM5) {
                        //Clear all of the collections
                        TableCanvas.horizontalIcons = new Hashtable();
                        TableCanvas.verticalIcons = new Hashtable();
                        System.gc();
                        //Determine if a match is won
                        byte won = 0;
                        while (won < TableCanvas.players.length) //create new round
                            if (TableCanvas.players[won].getScore() >= 0)
                                won++;
                            else
                                break;
                        if (won == TableCanvas.players.length) {
                            newRound(true);
                        } else {
                            // Any seat below zero ends the match. If seat 0 is still above zero,
                            // play moves on with stage increased and the next wind stored, where
                            // wind 3 wraps to 0. Otherwise progress is saved and matchScore is
                            // offered to the high score table.
                            if (TableCanvas.players[0].getScore() > 0) {
                                stage++;
                                BMJMIDlet.storage.putValue("CONTINUE", stage + "");
                                BMJMIDlet.storage.putValue("CONTINUE_WIND", (wall.getWind() + 1) % 4 + "");
                                BMJMIDlet.storage.putValue("ACTUAL_SCORE", players[0].matchScore + "");
                                BMJMIDlet.storage.save();
                                newRound(false);
                            } else {
                                BMJMIDlet.storage.putValue("CONTINUE", stage + "");
                                BMJMIDlet.storage.putValue("CONTINUE_WIND", wall.getWind() + "");
                                BMJMIDlet.storage.putValue("ACTUAL_SCORE", players[0].matchScore + "");
                                BMJMIDlet.storage.save();

                                // findRank returning 0 sends the player to the main menu instead
                                // of the high score entry.
                                if (new HighScoreCanvas().findRank(players[0].matchScore) != 0) {
                                    new HighScoreCanvas().checkScore(players[0].matchScore);
                                } else {
                                    Display.getDisplay(BMJMIDlet.instance).setCurrent(new MainMenu());
                                }
                            }
                        }
                    }
                    break;
            }
        //Paint the graphics
        this.repaint();
    }

    /**
     * Step into the next state in the event index. This method
     * performs the deal, the blinking animations and the draws.
     */
    public void stepState() {
        switch (state) {
            case STATE_DEAL:
                // The deal runs dealCount from 0 to 16, one worker per step. Steps 0 to 11 give
                // four tiles to seat dealCount % 4, which is 12 tiles each after three laps. Steps
                // 12 to 15 give one tile to seats 0 to 3, for 13 each. Step 16 sorts every hand.
                if (dealCount == 16) {
                    for (byte i = 0; i < TableCanvas.players.length; i++)
                        TableCanvas.players[i].sortTiles(); //Sort the set
                    this.repaint(); //update
                } else if (dealCount <= 11) { //Deal four tiles
                    for (byte j = 0; j < 4; j++) {
                        TableCanvas.players[dealCount % 4].addTile(TableCanvas.wall.drawTile());
                    }
                    this.repaint(); //update
                } else { //Deal one
                    TableCanvas.players[dealCount % 4].addTile(TableCanvas.wall.drawTile());
                    this.repaint(); //update
                }
                //Deal again
                dealCount++;
                // After the sort step dealCount is 17, and the first turn starts at seat 0 instead
                // of another worker being scheduled.
                if (dealCount == 17) { //begin the game
                    TableCanvas.turn = 0;
                    setState(STATE_TURN); //change state
                } else
                    scheduleUpdate(); //update
                break;
            case STATE_DISCARD:
                flipped = !flipped;
                this.repaint();
                scheduleUpdate();
                break;
            case STATE_CLAIM:
                flipped = !flipped;
                this.repaint();
                scheduleUpdate();
                break;
            case STATE_TURN:
                // meldCheckPending means the player already holds their tile after a meld, so
                // checkConcealedMelds only checks for concealed melds and no tile is drawn.
                if (meldCheckPending) {
                    meldCheckPending = false;
                    checkConcealedMelds();
                } else {
                    // tailDrawPending makes the next tile come from the tail instead of the front
                    // of the wall. It is cleared first so it is used only once.
                    if (tailDrawPending) {
                        tailDrawPending = false;
                        takeTile(TableCanvas.wall.drawTailTile());
                    } //regular draw
                    else
                        takeTile(TableCanvas.wall.drawTile());
                }
                break;
            case STATE_HAND_ACTION:
                showHighlight = !showHighlight;
                this.repaint();
                scheduleUpdate();
                break;
            case STATE_SELECT_PLAYER:
                System.gc();
                setState(GameCanvas.STATE_SCORE);
                this.repaint(); //update
                break;
            case STATE_PONG_CHOICE:
                highlightChoice = !highlightChoice;
                this.repaint();
                scheduleUpdate();
                break;
        }
    }

    private void initScores() {
        TableCanvas.players[0].setScore(10);
        // The computer seats start higher as the stage counter grows, capped at 10000. Stage 0 gives
        // 2000, stage 3 gives 5000, and stage 8 or more gives 10000.
        TableCanvas.players[1].setScore(Math.min(2000 + TableCanvas.stage * 1000, 10000));
        TableCanvas.players[2].setScore(Math.min(2000 + TableCanvas.stage * 1000, 10000));
        TableCanvas.players[3].setScore(Math.min(2000 + TableCanvas.stage * 1000, 10000));
    }

    /**
     * Kinds 0 and 2 compare the hand tile to the option value itself. Kinds 1 and 3 compare it to
     * the tile that getActionTile maps the option value to. Any other kind never matches.
     */
    private boolean isTileMatch(byte tile) {
        //Hand tile against the chosen meld
        switch (options[0][cursor]) {
            case MeldFinder.TYPE_DRAWN_TILE_KONG:
            case MeldFinder.TYPE_CONCEALED_KONG:
                return tile == options[1][cursor];
            case MeldFinder.TYPE_DRAWN_TILE_ADDED_KONG:
            case MeldFinder.TYPE_HELD_TILE_ADDED_KONG:
                return tile == TableCanvas.players[TableCanvas.turn % 4].getActionTile(options[1][cursor]);
        }
        return false;
    }

    public void pause() {
        pauseAnimation();
    }

    private int multiplyFan(int v, int value) {
        // Returns v raised to value, by recursion on value. For example, multiplyFan(2, 3) = 8.
        return value != 0 ? v * multiplyFan(v, value - 1) : 1;
    }

    private void takeTile(byte tile) {
        //Give the drawn tile to the active player
        TableCanvas.players[TableCanvas.turn % 4].markPending(tile);
        this.repaint();
        HandAnalyzer analyzer = new HandAnalyzer(TableCanvas.players[TableCanvas.turn % 4]);
        if (analyzer.isWinningWith(TableCanvas.players[TableCanvas.turn % 4].getLastTile())) { //tile
            //Finish the turn
            if (TableCanvas.players[TableCanvas.turn % 4].isHuman()) {
                setState(GameCanvas.STATE_DISCARD); //ask the human
            } else {
                //Jump straight to scoring
                TableCanvas.winner = (byte) (TableCanvas.turn % 4);
                setState(GameCanvas.STATE_SELECT_PLAYER);
            }
        } else {
            byte[][] options = new MeldFinder(TableCanvas.players[TableCanvas.turn % 4]).getPatterns(); //Find the options
            // Concealed melds are offered only when the tail index is not 4. Otherwise the hand
            // goes straight to the discard.
            if (options[0].length != 0 && TableCanvas.wall.getTailIndex() != 4) { //kong
                if (TableCanvas.players[TableCanvas.turn % 4].isHuman()) { //humans
                    showOptions(options); //show the options
                    setState(STATE_HAND_ACTION);
                } else {
                    // A computer seat picks one of the found options at random, applies it, and
                    // then recurses with a replacement tile taken from the tail.
                    byte op = (byte) Math.abs(new Random().nextInt() % options[0].length);
                    TableCanvas.players[TableCanvas.turn % 4].applyAction(options[0][op], options[1][op]);
                    // takeTile runs again for the replacement tile, so the tail tile can itself
                    // complete a win or give another concealed meld.
                    takeTile(TableCanvas.wall.drawTailTile()); //last tile
                }
            } else {
                // A human gets the discard prompt and no worker. A computer seat discards through
                // action 1.
                if (TableCanvas.players[TableCanvas.turn % 4].isHuman())
                    discardPending = true;
                else
                    scheduleAction(1); //second
            }
        }
    }

    /**
     * Returns the first seat after the discarder that can win on the discard, or as.length (3)
     * when none can, so earlier seats take priority.
     */
    private byte findClaimant(HandAnalyzer[] as) {
        byte index = 0;
        while (index < as.length) {
            //A player who can win on the discard claims it
            if (as[index].isWinningWith(TableCanvas.players[TableCanvas.turn % 4].getLastDiscard())
                    && (new HandScorer(TableCanvas.players[(index + TableCanvas.turn + 1) % 4], TableCanvas.players[TableCanvas.turn % 4].getLastDiscard(), TableCanvas.wall.getWind()).isWinningHand()
                    || TableCanvas.players[TableCanvas.turn % 4].getState() < 2))
                break;
            index++;
        }
        return index;
    }

    /**
     * Returns the first seat after the discarder with a pung or kong option on the discard, or
     * as.length when there is none.
     */
    private byte findMeldIndex(HandAnalyzer[] as) {
        byte index = 0;
        while (index < as.length) {
            if (as[index].getPungKongOptions(TableCanvas.players[TableCanvas.turn % 4].getLastDiscard()).length != 0) {
                break;
            }
            index++;
        }
        return index;
    }

    private void checkConcealedMelds() {
        //Check for concealed melds
        byte[][] options = new MeldFinder(TableCanvas.players[TableCanvas.turn % 4]).getPatterns(); //Find the options
        if (options[0].length != 0 && wall.getTailIndex() != 4) { //kong
            if (TableCanvas.players[TableCanvas.turn % 4].isHuman()) { //humans
                showOptions(options); //show the options
                setState(STATE_HAND_ACTION);
            } else {
                //Select an option
                byte op = (byte) Math.abs(new Random().nextInt() % options[0].length);
                TableCanvas.players[TableCanvas.turn % 4].applyAction(options[0][op], options[1][op]);
                takeTile(TableCanvas.wall.drawTailTile()); //last tile
            }
        } else { //discard
            // The human has to press the fire key to discard, so no worker is started here.
            if (TableCanvas.players[TableCanvas.turn % 4].isHuman()) { //humans
                discardPending = true;
            } else {
                //Pause the game
                final Timer t = new Timer();
                // The timer delays the computer discard by 500 ms, and the worker started by
                // scheduleAction then waits another 500 ms before acting.
                t.schedule(new TimerTask() {
                    public void run() {
                        scheduleAction(1); //second
                        t.cancel(); //end the timer's thread
                    }
                }, 500L);
            }
        }
    }

    private void discard() {
        BMJMIDlet.session.playSound(4);
        TableCanvas.players[TableCanvas.turn % 4].discardAtCursor();
        this.repaint();
        HandAnalyzer[] as = new HandAnalyzer[3];
        // as[i] describes seat (turn + i + 1) % 4, which is the seats after the discarder in turn
        // order. Both the claim searches and their returned index rely on this mapping.
        for (byte index = 0; index < as.length; index++)
            as[index] = new HandAnalyzer(TableCanvas.players[(TableCanvas.turn + index + 1) % 4], (byte) ((TableCanvas.turn + index + 1) % 4), (byte) (TableCanvas.turn % 4));
        HandAnalyzer as2 = new HandAnalyzer(TableCanvas.players[(TableCanvas.turn + 1) % 4], (byte) ((TableCanvas.turn + 1) % 4), (byte) (TableCanvas.turn % 4));
        byte index2;
        if ((index2 = findClaimant(as)) != as.length) {
            //Player is human
            if (TableCanvas.players[(TableCanvas.turn + index2 + 1) % 4].isHuman())
                setClaim(index2, as[index2].getClaimOptions(TableCanvas.players[TableCanvas.turn % 4].getLastDiscard())); //rank
            else { //AI score
                TableCanvas.winner = (byte) ((TableCanvas.turn + index2 + 1) % 4);
                setState(GameCanvas.STATE_SELECT_PLAYER);
            }
        } else { //no one wins on the discard
            // The hand ends as a draw once the next seat's history size reaches 84 minus the tail
            // index. The draw is routed through a worker as action 2.
            if (TableCanvas.players[(TableCanvas.turn + 1) % 4].getHistorySize() >= 84 - wall.getTailIndex()) { //no more
                scheduleAction(2); //draw game
            } else {
                byte index3;
                if ((index3 = findMeldIndex(as)) != as.length) { //support pung/kong
                    byte[] arr = as[index3].getClaimOptions(TableCanvas.players[TableCanvas.turn % 4].getLastDiscard());
                    if (TableCanvas.players[(TableCanvas.turn + index3 + 1) % 4].isHuman()) { //humans
                        showTileChoice(arr);
                        setState(STATE_PONG_CHOICE);
                    } else {
                        // The discard is captured while turn % 4 still points at the discarder.
                        // Adding index3 + 1 then lands on the seat that as[index3] was built for.
                        byte lastTile = TableCanvas.players[TableCanvas.turn % 4].getLastDiscard(); //last tile
                        TableCanvas.players[TableCanvas.turn % 4].clearHistory();
                        TableCanvas.turn += index3 + 1; //active player
                        byte select = (byte) Math.abs(new Random().nextInt() % arr.length);
                        TableCanvas.players[TableCanvas.turn % 4].removeTiles(arr[select], lastTile);

                        String toggle = BMJMIDlet.storage.getValue("SOUND");
                        if (toggle == null || toggle.equals("true")) {
                            //Sound
                            switch (arr[select]) {
                                case HandAnalyzer.ACTION_CHOW_LEFT:
                                case HandAnalyzer.ACTION_CHOW_MIDDLE:
                                case HandAnalyzer.ACTION_CHOW_RIGHT:
                                    BMJMIDlet.session.playSound(0);
                                    break;
                                case HandAnalyzer.ACTION_PUNG:
                                    BMJMIDlet.session.playSound(3);
                                    break;
                                case HandAnalyzer.ACTION_KONG:
                                case HandAnalyzer.ACTION_CONCEALED_KONG:
                                    BMJMIDlet.session.playSound(2);
                                    break;
                            }
                        }
                        //The tile drawn
                        if (arr[select] == HandAnalyzer.ACTION_KONG) {
                            takeTile(TableCanvas.wall.drawTailTile());
                        } else {
                            //AI
                            final HandAnalyzer as3 = new HandAnalyzer(TableCanvas.players[TableCanvas.turn % 4]); //Set the analyzer
                            //Select an option
                            TableCanvas.players[TableCanvas.turn % 4].setCursor(as3.chooseDiscard(TableCanvas.players[TableCanvas.turn % 4].getLastTile()));
                            scheduleAction(3); //second
                        }
                    }
                } else { //CHOW
                    // Only the next seat, as2, is asked for these options, so any other seat can
                    // never take the discard here.
                    final byte[] arr = as2.getClaimOptions(TableCanvas.players[TableCanvas.turn % 4].getLastDiscard());
                    if (arr.length == 0) {
                        // No chow either, so a worker advances turn and draws for the next seat.
                        scheduleAction(4);
                    } else {
                        if (TableCanvas.players[(TableCanvas.turn + 1) % 4].isHuman()) {
                            showTileChoice(arr);
                            setState(STATE_PONG_CHOICE);
                        } else {
                            byte lastTile = TableCanvas.players[TableCanvas.turn % 4].getLastDiscard(); //last tile
                            TableCanvas.players[TableCanvas.turn % 4].clearHistory();
                            TableCanvas.turn += 1; //active player
                            byte select = (byte) Math.abs(new Random().nextInt() % arr.length);
                            TableCanvas.players[TableCanvas.turn % 4].removeTiles(arr[select], lastTile);

                            String toggle = BMJMIDlet.storage.getValue("SOUND");
                            if (toggle == null || toggle.equals("true")) {
                                //Sound
                                switch (arr[select]) {
                                    case HandAnalyzer.ACTION_CHOW_LEFT:
                                    case HandAnalyzer.ACTION_CHOW_MIDDLE:
                                    case HandAnalyzer.ACTION_CHOW_RIGHT:
                                        BMJMIDlet.session.playSound(0);
                                        break;
                                    case HandAnalyzer.ACTION_PUNG:
                                        BMJMIDlet.session.playSound(3);
                                        break;
                                    case HandAnalyzer.ACTION_KONG:
                                    case HandAnalyzer.ACTION_CONCEALED_KONG:
                                        BMJMIDlet.session.playSound(2);
                                        break;
                                }
                            }
                            //The tile drawn
                            if (arr[select] == HandAnalyzer.ACTION_KONG) {
                                takeTile(TableCanvas.wall.drawTailTile());
                            } else {
                                //AI
                                final HandAnalyzer as3 = new HandAnalyzer(TableCanvas.players[TableCanvas.turn % 4]); //Set the analyzer
                                //Select an option
                                TableCanvas.players[TableCanvas.turn % 4].setCursor(as3.chooseDiscard(TableCanvas.players[TableCanvas.turn % 4].getLastTile()));
                                scheduleAction(3); //second
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides which hand tiles are raised for the chosen claim. Options 10, 11 and 12 accept the
     * two tiles above the discard, one on each side of it, or the two below it, and only the first
     * copy of each value. Option 13 accepts the first two copies equal to the discard. Option 14
     * accepts every copy equal to it.
     */
    private boolean isSelectable(byte index) {
        boolean selectable = false;
        // The human's row is seat 0 when that seat is human, otherwise seat 1.
        byte player = (byte) (TableCanvas.players[0].isHuman() ? 0 : 1);
        byte prev = TableCanvas.players[TableCanvas.turn % 4].getLastDiscard();
        switch (tileOptions[cursor]) {
            case HandAnalyzer.ACTION_CHOW_LEFT:
                selectable = (TableCanvas.players[player].getTileAt(index) == prev + 1 || TableCanvas.players[player].getTileAt(index) == prev + 2) && TableCanvas.players[player].indexOfTile(TableCanvas.players[player].getTileAt(index)) == index;
                break;
            case HandAnalyzer.ACTION_CHOW_MIDDLE:
                selectable = (TableCanvas.players[player].getTileAt(index) == prev - 1 || TableCanvas.players[player].getTileAt(index) == prev + 1) && TableCanvas.players[player].indexOfTile(TableCanvas.players[player].getTileAt(index)) == index;
                break;
            case HandAnalyzer.ACTION_CHOW_RIGHT:
                selectable = (TableCanvas.players[player].getTileAt(index) == prev - 1 || TableCanvas.players[player].getTileAt(index) == prev - 2) && TableCanvas.players[player].indexOfTile(TableCanvas.players[player].getTileAt(index)) == index;
                break;
            case HandAnalyzer.ACTION_PUNG:
                selectable = TableCanvas.players[player].getTileAt(index) == prev && index - TableCanvas.players[player].indexOfTile(TableCanvas.players[player].getTileAt(index)) < 2;
                break;
            case HandAnalyzer.ACTION_KONG:
                selectable = TableCanvas.players[player].getTileAt(index) == prev;
                break;
        }
        return selectable;
    }
}
