/**
 * Splits a winning hand into melds and scores it in fan. The constructor joins the held tiles with
 * the winning tile, sorts them and tries four greedy scans in a fixed order. The first scan that
 * succeeds leaves its rows in the shared melds array, and the declared actions are added after it.
 * Every pattern check reads melds except thirteen orphans, which rereads the raw tiles.
 * isWinningHand passes if any check is true, and calculateFan adds up their weights. Suited tiles
 * use the tens digit for the suit and the units digit for the rank, winds are 31 to 34 and dragons
 * 41 to 43. The two flush checks reorder melds by tile.
 */
public class HandScorer extends HandAnalyzer {
    public static final byte ZERO_TILE = 0, ONE_TILE = 1, RED_DRAGON = 41, GREEN_DRAGON = 42, WHITE_DRAGON = 43;

    // Each meld: { type (1 = run, 2 = three of a kind, 3 = pair), tile, 1 if taken from a declared action }
    private byte[][] melds;

    /**
     * seatWind holds the wind's tile code, not the raw seat. winningTile joins the held tiles
     * before any decomposition.
     */
    private byte seatWind, winningTile;

    /**
     * Kept so thirteen orphans can reread the raw tiles and so calculateFan can read the player's
     * state.
     */
    private PlayerHand playerHand;

    /**
     * seatWind arrives as a 0-based seat. Afterwards melds holds either a full split plus the
     * declared melds, or nothing at all.
     */
    public HandScorer(PlayerHand playerHand, byte winningTile, byte seatWind) {
        super(playerHand);

        this.melds = new byte[0][];
        this.playerHand = playerHand;

        // Seats 0 to 3 map onto wind codes 31 to 34, so seat 2 becomes 33, the tile
        // hasSeatWindTriplet looks for.
        this.seatWind = (byte) (seatWind + 31);
        this.winningTile = winningTile;

        // Only the concealed tiles and the winning tile are searched. Declared melds are added
        // afterwards and are never split.
        byte[] hand = GameHelper.appendByte(playerHand.getTiles(), winningTile);

        // The scans depend on ascending order: a forward scan finds partners after the smallest
        // unused tile, and a backward scan finds them before the largest.
        GameHelper.sortBytes(hand);

        // Each scan clears melds and rebuilds it, and || stops at the first scan that succeeds, so
        // melds holds that scan's rows alone. Trying several greedy orders lets a hand that one
        // order splits badly still be found by another.
        if (isRunFirstForward(hand) || isTripletFirstForward(hand) || isRunFirstBackward(hand) || isTripletFirstBackward(hand)) {
            // Each declared action becomes a meld flagged 1. A chow becomes a run keyed by its
            // lowest tile: a left chow keeps the action tile, a middle chow subtracts 1, and any
            // other action code below ACTION_PUNG subtracts 2. So a middle chow on 15 is stored as
            // the run from 14. Every non-chow action becomes a MARK_TRIPLET on the action tile.
            for (byte actionIndex = 0; actionIndex < playerHand.getActionCount(); actionIndex++)
                melds = GameHelper.appendRow(melds, new byte[] { ((playerHand.getAction(actionIndex) == ACTION_CHOW_LEFT
                        || playerHand.getAction(actionIndex) == ACTION_CHOW_MIDDLE || playerHand.getAction(actionIndex) == ACTION_CHOW_RIGHT) ? MARK_RUN
                        : MARK_TRIPLET), (byte) (playerHand.getActionTile(actionIndex) + (playerHand.getAction(actionIndex) == ACTION_CHOW_LEFT ? 0
                        : (playerHand.getAction(actionIndex) < ACTION_PUNG ? (playerHand.getAction(actionIndex) == ACTION_CHOW_MIDDLE ? -1 : -2) : 0))),
                        1 });

            // Rows are sorted on column 0, the meld type column.
            GameHelper.sortRows(melds, (byte) 0);
            
            // Returning here skips the reset below, which would otherwise drop the melds just
            // built.
            return;
        }
        // A hand that no decomposition splits, such as thirteen orphans, keeps no melds.
        melds = new byte[0][];
    }

    /**
     * Scans from the highest unused tile and tries a triplet, then a pair, then a run. A tile that
     * fits none is marked MARK_SINGLE.
     */
    private boolean isTripletFirstBackward(byte[] hand) {
        // Starts empty so that rows from an earlier failed scan don't carry over.
        melds = new byte[0][];

        // lock runs parallel to hand. It starts all zero, and each tile that is taken is stamped
        // with the MARK_ constant of its meld.
        byte[] lock = new byte[hand.length];

        // The scan stops once any tile is marked single, because this order then cannot split the
        // hand, or once no tile is left unmarked.
        while (countSingles(lock) == 0 && countUnmarked(lock) != 0) {
            byte lastIndex = findLastUnmarked(lock);

            // Trying a triplet before a pair keeps three equal tiles from becoming a pair plus a
            // stray tile. A tile that joins nothing is stamped single, which ends the loop.
            if(!tryTripletBefore(hand, lock, lastIndex))
                if(! tryPairBefore(hand, lock, lastIndex))
                    if(! tryRunBefore(hand, lock, lastIndex))
                        lock[lastIndex] = MARK_SINGLE;
        }

        // The flag returned here decides whether the constructor keeps the rows this scan
        // appended.
        return isValidDecomposition(lock);
    }

    /**
     * Same scan as isTripletFirstBackward, but it tries a run first, then a triplet, then a pair.
     */
    private boolean isRunFirstBackward(byte[] hand) {
        melds = new byte[0][];

        byte[] lock = new byte[hand.length];

        while (countSingles(lock) == 0 && countUnmarked(lock) != 0) {
            byte lastIndex = findLastUnmarked(lock);

            // Run first: when the largest tile is 19 and 18 and 17 are unused, this takes 17-18-19
            // even if two more 19s could form a triplet.
            if(!tryRunBefore(hand, lock, lastIndex))
                if(! tryTripletBefore(hand, lock, lastIndex))
                    if(! tryPairBefore(hand, lock, lastIndex))
                        lock[lastIndex] = MARK_SINGLE;
        }

        return isValidDecomposition(lock);
    }

    /**
     * Pairs hand[lastIndex] with an unused equal tile below it. When none is found it returns
     * false and leaves lock and melds unchanged.
     */
    private boolean tryPairBefore(byte[] hand, byte[] lock, byte lastIndex) {
        boolean meld = false;
        byte pairIndex = findUnusedBackward(hand, hand[lastIndex], lock, (byte) (lastIndex - 1));
        if (pairIndex != -1) {
            lock[lastIndex] = MARK_PAIR;
            lock[pairIndex] = MARK_PAIR;
            meld = true;
            // Flag 0 marks a concealed meld, as against 1 for a declared one.
            melds = GameHelper.appendRow(melds, new byte[] { MARK_PAIR, hand[lastIndex], 0 });
        }

        return meld;
    }

    /**
     * Needs two more unused copies below lastIndex. The second is searched below the first, so the
     * three indices differ. If only one copy is found, nothing is marked.
     */
    private boolean tryTripletBefore(byte[] hand, byte[] lock, byte lastIndex) {
        boolean meld = false;
        byte tripletIndex1 = findUnusedBackward(hand, hand[lastIndex], lock, (byte) (lastIndex - 1));
        if (tripletIndex1 != -1) {
            byte tripletIndex2 = findUnusedBackward(hand, hand[lastIndex], lock, (byte) (tripletIndex1 - 1));
            if (tripletIndex2 != -1) {
                lock[lastIndex] = MARK_TRIPLET;
                lock[tripletIndex1] = MARK_TRIPLET;
                lock[tripletIndex2] = MARK_TRIPLET;

                meld = true;
                melds = GameHelper.appendRow(melds, new byte[] { MARK_TRIPLET, hand[lastIndex], 0 });
            }
        }

        return meld;
    }

    private boolean tryRunBefore(byte[] hand, byte[] lock, byte lastIndex) {
        boolean meld = false;

        // Only suited tiles of rank 3 or more can end a run. 13 gives 11-12-13, while 12 and any
        // code above 30 are skipped.
        if (hand[lastIndex] <= 30 && hand[lastIndex] % 10 >= 3) {
            byte chowIndex1 = findUnusedBackward(hand, (byte) (hand[lastIndex] - 1), lock, (byte) (lastIndex - 1));
            if (chowIndex1 != -1) {
                // The tile two below is searched below the index of the tile one below, which
                // works because the hand is sorted ascending.
                byte chowIndex2 = findUnusedBackward(hand, (byte) (hand[lastIndex] - 2), lock, (byte) (chowIndex1 - 1));
                if (chowIndex2 != -1) {
                    lock[lastIndex] = MARK_RUN;
                    lock[chowIndex1] = MARK_RUN;
                    lock[chowIndex2] = MARK_RUN;

                    meld = true;
                    // The run is keyed by its lowest tile, hand[chowIndex2], the same key the
                    // forward scan and the declared chows use.
                    melds = GameHelper.appendRow(melds, new byte[] { MARK_RUN, hand[chowIndex2], 0 });
                }
            }
        }

        return meld;
    }

    /**
     * Mirrors isTripletFirstBackward: it always works on the smallest unused tile and looks for
     * partners after it.
     */
    private boolean isTripletFirstForward(byte[] hand) {
        melds = new byte[0][];

        byte[] lock = new byte[hand.length];

        while (countSingles(lock) == 0 && countUnmarked(lock) != 0) {
            byte firstIndex = findFirstUnmarked(lock);

            if(!tryTripletAfter(hand, lock, firstIndex))
                if(! tryPairAfter(hand, lock, firstIndex))
                    if(! tryRunAfter(hand, lock, firstIndex))
                        lock[firstIndex] = MARK_SINGLE;
        }

        return isValidDecomposition(lock);
    }

    private boolean isRunFirstForward(byte[] hand) {
        melds = new byte[0][];

        byte[] lock = new byte[hand.length];

        while (countSingles(lock) == 0 && countUnmarked(lock) != 0) {
            byte firstIndex = findFirstUnmarked(lock);

            if(!tryRunAfter(hand, lock, firstIndex))
                if(! tryTripletAfter(hand, lock, firstIndex))
                    if(! tryPairAfter(hand, lock, firstIndex))
                        lock[firstIndex] = MARK_SINGLE;
        }

        return isValidDecomposition(lock);
    }

    /**
     * Pairs the smallest unused tile with the next unused equal tile after it.
     */
    private boolean tryPairAfter(byte[] hand, byte[] lock, byte firstIndex) {
        boolean meld = false;
        byte pairIndex = findUnusedForward(hand, hand[firstIndex], lock, (byte) (firstIndex + 1));
        if (pairIndex != -1) {
            lock[firstIndex] = MARK_PAIR;
            lock[pairIndex] = MARK_PAIR;

            meld = true;

            melds = GameHelper.appendRow(melds, new byte[] { MARK_PAIR, hand[firstIndex], 0 });
        }

        return meld;
    }

    private boolean tryTripletAfter(byte[] hand, byte[] lock, byte firstIndex) {
        boolean meld = false;
        byte tripletIndex1 = findUnusedForward(hand, hand[firstIndex], lock, (byte) (firstIndex + 1));
        if (tripletIndex1 != -1) {
            // The second copy is searched after the first, so three distinct indices are stamped.
            byte tripletIndex2 = findUnusedForward(hand, hand[firstIndex], lock, (byte) (tripletIndex1 + 1));
            if (tripletIndex2 != -1) {
                lock[firstIndex] = MARK_TRIPLET;
                lock[tripletIndex1] = MARK_TRIPLET;
                lock[tripletIndex2] = MARK_TRIPLET;

                meld = true;
                melds = GameHelper.appendRow(melds, new byte[] { MARK_TRIPLET, hand[firstIndex], 0 });
            }
        }

        return meld;
    }

    private boolean tryRunAfter(byte[] hand, byte[] lock, byte firstIndex) {
        boolean meld = false;
        // Rank 7 is the highest that can start a run. 17 takes 18 and 19, while 18 would need 20,
        // so it is refused.
        if (hand[firstIndex] <= 30 && hand[firstIndex] % 10 <= 7) {
            byte chowIndex1 = findUnusedForward(hand, (byte) (hand[firstIndex] + 1), lock, (byte) (firstIndex + 1));
            if (chowIndex1 != -1) {
                byte chowIndex2 = findUnusedForward(hand, (byte) (hand[firstIndex] + 2), lock, (byte) (chowIndex1 + 1));
                if (chowIndex2 != -1) {
                    lock[firstIndex] = MARK_RUN;
                    lock[chowIndex1] = MARK_RUN;
                    lock[chowIndex2] = MARK_RUN;

                    meld = true;
                    melds = GameHelper.appendRow(melds, new byte[] { MARK_RUN, hand[firstIndex], 0 });
                }
            }
        }

        return meld;
    }

    /**
     * One true pattern is enough. The state-based 7 that calculateFan adds at its end is not
     * tested here.
     */
    public boolean isWinningHand() {
        return isThirteenOrphans() || hasSeatWindTriplet() || hasRedDragon() || hasGreenDragon() || hasWhiteDragon() || isAllRuns()
                || isAllTriplets() || isNoTerminals() || isMixedTerminals() || isAllTerminals() || isSmallThreeDragons() || isSmallWinds()
                || isAllHonors() || isHalfFlush() || isFullFlush() || isBigThreeDragons() || isBigWinds();
    }

    /**
     * Returns at the first match, and false for an empty hand.
     */
    private boolean containsTile(byte[] hand, byte tile) {
        boolean isContained = false;
        for (byte handIndex = 0; !isContained && handIndex < hand.length; handIndex++)
            isContained = hand[handIndex] == tile;

        return isContained;
    }

    private byte countTile(byte[] hand, byte tile) {
        byte count = 0;
        for (byte handIndex = 0; handIndex < hand.length; handIndex++)
            if (hand[handIndex] == tile)
                count++;

        return count;
    }

    // 国士无双
    private boolean isThirteenOrphans() {
        boolean meld = false;

        // The thirteen required tiles are ranks 1 and 9 of each suit, the four winds and the three
        // dragons.
        byte[] orphans = new byte[] { 1, 9, 11, 19, 21, 29, 31, 32, 33, 34, RED_DRAGON, GREEN_DRAGON, WHITE_DRAGON };
        // Reads the raw tiles rather than melds, because a hand with no meld split leaves melds
        // empty.
        byte[] hand = GameHelper.appendByte(playerHand.getTiles(), winningTile);

        GameHelper.sortBytes(hand);

        // A missing orphan ends the check at once. Otherwise meld turns true when any orphan has
        // two copies, and it stays true.
        for (byte orphansIndex = 0; orphansIndex < orphans.length; orphansIndex++)
            if (!containsTile(hand, orphans[orphansIndex]))
                return false;
            else  // One of the orphans must appear twice
                meld = countTile(hand, orphans[orphansIndex]) > 1 || meld;

        return meld;
    }

    // 大三元
    private boolean isBigThreeDragons() {
        // Needs only the three dragon triplets, whatever the other melds are.
        return hasRedDragon() && hasGreenDragon() && hasWhiteDragon();
    }

    private boolean isFullFlush() {
        boolean meld = false;
        if (melds.length == 0)
            return meld;

        // Sorting on column 1 puts the lowest tile code first. This reorders the shared melds
        // array for every later check.
        GameHelper.sortRows(melds, (byte) 1);

        // If the lowest tile is an honor, there is no suited meld at all. Tiles 12, 14, 17 and 19
        // all give 1 from /10 and pass, while any honor gives 3 or 4 and fails.
        if (melds[0][1] <= 30) {
            meld = true;

            for (byte meldIndex = 0; meld && meldIndex < melds.length; meldIndex++)
                meld = ((melds[meldIndex][1] / 10) == (melds[0][1] / 10));
        }

        return meld;
    }

    // 清幺九
    private boolean isAllTerminals() {
        // Starting true lets the loop stop at the first run, honor or middle rank.
        boolean meld = true;
        if (melds.length == 0)
            return false;

        for (byte meldIndex = 0; meld && meldIndex < melds.length; meldIndex++)
            meld = (melds[meldIndex][0] != MARK_RUN && melds[meldIndex][1] < 30 && (melds[meldIndex][1] % 10 == 1 || melds[meldIndex][1] % 10 == 9));

        return meld;
    }

    private boolean isHalfFlush() {
        boolean meld = false;

        if (melds.length == 0)
            return false;

        GameHelper.sortRows(melds, (byte) 1);
        if (melds[0][1] < 30) {
            meld = true;
            // The loop stops at the first honor, and after sorting all honors come last, so only
            // suited melds are compared. Melds 12, 15, 17 and 33 pass. A hand with no honors also
            // passes, so a full flush scores both this and isFullFlush.
            for (byte meldIndex = 0; meld && meldIndex < melds.length && melds[meldIndex][1] < 30; meldIndex++)
                meld = ((melds[meldIndex][1] / 10) == (melds[0][1] / 10));
        }

        return meld;
    }

    // 小三元
    private boolean isSmallThreeDragons() {
        // The first pair meld found is taken as the pair; without one the hand has no pair.
        byte[] pair = null;
        byte meldIndex = 0;
        if (melds.length == 0)
            return false;

        while (pair == null && meldIndex < melds.length) {
            if (melds[meldIndex][0] == MARK_PAIR)
                pair = melds[meldIndex];
            else
                meldIndex++;
        }

        boolean red = hasRedDragon(), green = hasGreenDragon(), white = hasWhiteDragon();

        // Needs two dragon triplets plus a pair of the third dragon. Red and green triplets with a
        // white pair pass. Three dragon triplets leave no dragon pair and fail here.
        return pair != null && ((red && green && pair[1] == WHITE_DRAGON) || (red && pair[1] == GREEN_DRAGON && white) || (pair[1] == RED_DRAGON && green && white));
    }

    // 小四喜
    private boolean isSmallWinds() {
        byte meldCount = 0;
        boolean pairFound = false;
        if (melds.length == 0)
            return false;

        for (byte meldIndex = 0; meldIndex < melds.length; meldIndex++) {
            // Wind codes run from 31 to 34. A wind pair sets the flag, and each wind triplet is
            // counted.
            if (melds[meldIndex][0] == MARK_PAIR && melds[meldIndex][1] >= 31 && melds[meldIndex][1] <= 34)
                pairFound = true;
            else if (melds[meldIndex][0] == MARK_TRIPLET && melds[meldIndex][1] >= 31 && melds[meldIndex][1] <= 34)
                meldCount++;
        }

        // Exactly three triplets are required, so four wind triplets fail here and score through
        // isBigWinds.
        return (meldCount == 3 && pairFound);
    }

    private boolean isBigWinds() {
        byte meldCount = 0;
        if (melds.length == 0)
            return false;

        for (byte meldIndex = 0; meldIndex < melds.length; meldIndex++)
            if (melds[meldIndex][0] == MARK_TRIPLET && melds[meldIndex][1] >= 31 && melds[meldIndex][1] <= 34)
                meldCount++;

        return meldCount == 4;
    }

    private boolean isAllHonors() {
        if (melds.length == 0)
            return false;

        // Any meld below 30 is suited, and it fails the hand.
        for (int meldIndex = 0; meldIndex < melds.length; meldIndex++)
            if (melds[meldIndex][1] < 30)
                return false;

        return true;
    }

    private boolean isAllTriplets() {
        boolean meld = false;
        // Exactly one pair is required, which also rejects an empty melds array, and every other
        // meld must be a triplet.
        if (countPairs() == 1) {
            meld = true;
            for (byte meldIndex = 0; meld && meldIndex < melds.length; meldIndex++)
                meld = (melds[meldIndex][0] == MARK_TRIPLET || melds[meldIndex][0] == MARK_PAIR);
        }

        return meld;
    }

    private boolean isMixedTerminals() {
        boolean meld = true;
        if (melds.length == 0)
            return false;

        // A run passes only if it starts on rank 1 or 7, so it holds a 1 or a 9; for example, 17
        // means 17-18-19. Any other meld must be an honor or a suited 1 or 9.
        for (byte meldIndex = 0; meld && meldIndex < melds.length; meldIndex++)
            if (melds[meldIndex][0] == MARK_RUN)
                meld = (melds[meldIndex][1] % 10 == 1 || melds[meldIndex][1] % 10 == 7);
            else
                meld = (melds[meldIndex][1] > 30 || (melds[meldIndex][1] < 30 && (melds[meldIndex][1] % 10 == 1 || melds[meldIndex][1] % 10 == 9)));

        return meld;
    }

    private boolean isNoTerminals() {
        boolean meld = true;
        if (melds.length == 0)
            return false;

        for (byte meldIndex = 0; meld && meldIndex < melds.length; meldIndex++)
            switch (melds[meldIndex][0]) {
            case MARK_RUN:
                meld = (melds[meldIndex][1] % 10 != 1 && melds[meldIndex][1] % 10 != 7);
                break;
            case MARK_TRIPLET:
            case MARK_PAIR:
                meld = (melds[meldIndex][1] <= 30 && melds[meldIndex][1] % 10 != 1 && melds[meldIndex][1] % 10 != 9);
            }

        return meld;
    }

    private boolean isAllRuns() {
        if (melds.length == 0)
            return false;

        // One pair, and every other meld a run.
        return (countPairs() == 1 && countTriplets() == 0);
    }

    private byte countTriplets() {
        return countTilesOfType(MARK_TRIPLET);
    }

    private byte countPairs() {
        return countTilesOfType(MARK_PAIR);
    }

    /**
     * Counts melds, not tiles, whose type column equals type.
     */
    private byte countTilesOfType(byte type) {
        byte count = 0;
        for (byte meldIndex = 0; meldIndex < melds.length; meldIndex++)
            if (melds[meldIndex][0] == type)
                count++;

        return count;
    }

    private boolean hasWhiteDragon() {
        return hasTripletOf(WHITE_DRAGON);
    }

    private boolean hasGreenDragon() {
        return hasTripletOf(GREEN_DRAGON);
    }

    private boolean hasRedDragon() {
        return hasTripletOf(RED_DRAGON);
    }

    private boolean hasSeatWindTriplet() {
        return hasTripletOf(seatWind);
    }

    /**
     * Only MARK_TRIPLET rows count, so a pair of the tile gives false. Declared non-chow actions
     * are stored as triplets, so they count too.
     */
    private boolean hasTripletOf(byte tile) {
        boolean meld = false;
        for (byte meldIndex = 0; meldIndex < melds.length; meldIndex++)
            if (melds[meldIndex][0] == MARK_TRIPLET && melds[meldIndex][1] == tile) {
                meld = true;
                break;
            }

        return meld;
    }

    /**
     * Each true check adds its weight, and overlapping patterns add together. The largest possible
     * sum is 59 (8 from the one-point items plus 51 from the rest), which fits in a byte.
     */
    public byte calculateFan(boolean selfDrawn) {
        byte fan = 0;
        if (selfDrawn)
            fan++;

        if (hasSeatWindTriplet())
            fan++;

        if (hasRedDragon())
            fan++;

        if (hasGreenDragon())
            fan++;

        if (hasWhiteDragon())
            fan++;

        if (isAllRuns())
            fan++;

        if (isNoTerminals())
            fan++;

        if (isMixedTerminals())
            fan++;

        // A full flush also passes isHalfFlush, so such a hand collects 3 plus 4 from the two
        // flush checks.
        if (isAllTriplets())
            fan += 3;

        if (isAllHonors())
            fan += 6;

        if (isSmallThreeDragons())
            fan += 3;

        if (isSmallWinds())
            fan += 3;

        if (isHalfFlush())
            fan += 3;

        if (isAllTerminals())
            fan += 3;

        if (isFullFlush())
            fan += 4;

        if (isBigThreeDragons())
            fan += 6;

        if (isBigWinds())
            fan += 6;

        // When melds is empty, every meld-based check above is false. Only this check, the
        // self-draw point and the state bonus can then add fan.
        if (isThirteenOrphans())
            fan += 7;

        // Adds 7 on a self-draw when this hand's player is at state 1, and on a discard when the
        // discarder (the player at TableCanvas.turn modulo 4) is below state 2, the same rule that
        // lets GameCanvas.findClaimant allow a win with no pattern.
        if (selfDrawn && playerHand.getState() == 1)
            fan += 7;
        else if (!selfDrawn && TableCanvas.players[TableCanvas.turn % 4].getState() < 2)
            fan += 7;

        return fan;
    }
}
