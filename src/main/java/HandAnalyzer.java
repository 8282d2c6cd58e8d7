/*
 * Evaluates a mahjong hand held as an array of byte tile values. It answers four questions:
 * whether the leftover tiles form an accepted waiting shape (isComplete), whether an added tile
 * completes the hand (isWinningWith), which index to discard, and which pung, kong or chow claims
 * a given tile allows. The shape checks run greedy passes that label each tile in a parallel marks
 * array as run, triplet, pair or single. The passes differ in scan direction and in which meld
 * they try first, and any one success is enough. The searches expect tiles in ascending order,
 * because they stop as soon as values pass the one sought.
 */
import java.util.Random;

public class HandAnalyzer {

    /**
     * Labels written into a per-pass marks array, one per tile. UNMARKED is zero, so a newly
     * allocated array starts with every tile unassigned.
     */
    final public static byte UNMARKED        = 0;
    final public static byte MARK_RUN        = 1;
    final public static byte MARK_TRIPLET    = 2;
    final public static byte MARK_PAIR       = 3;
    final public static byte MARK_SINGLE     = 4;
    
    /**
     * Claim codes. CHOW_LEFT means the given tile is the lowest of the run, MIDDLE the centre and
     * RIGHT the highest, matching hasUpperRun, hasMiddleRun and hasLowerRun.
     */
    final public static byte ACTION_CHOW_LEFT  = 10;
    final public static byte ACTION_CHOW_MIDDLE= 11;
    final public static byte ACTION_CHOW_RIGHT = 12;
    final public static byte ACTION_PUNG       = 13;
    final public static byte ACTION_KONG       = 14;
    final public static byte ACTION_CONCEALED_KONG = 15;
    
    /**
     * Tile values taken from the hand at construction; the passes only read it and write their
     * results into separate marks arrays.
     */
    private byte []tiles;
    /**
     * Set only by the three-argument constructor; only getClaimOptions reads these, to decide
     * whether chow options are offered.
     */
    private byte pairCount;
    private byte meldCount;

    // 不考虑面子
    public HandAnalyzer(PlayerHand hand) {
        // pairCount and meldCount stay 0, so the chow condition in getClaimOptions is false: 0 is
        // not 0 + 1, and meldCount is not 3.
        tiles = hand.getTiles();
    }
    
    // 考虑面子
    public HandAnalyzer(PlayerHand hand, byte pairCount, byte meldCount) {
        tiles = hand.getTiles();
        this.pairCount = pairCount;
        this.meldCount = meldCount;
    }
    
    //= AI Engine================================================================

    // 手牌是否完成
    public boolean isComplete() {
        // The hand passes if any of the four greedy passes ends in a shape isValidFinal accepts.
        // One fixed meld order can strand tiles that another order would group, so several orders
        // are tried.
        return isCompleteTripletLast() || isCompleteTripletFirst() || isCompleteSeqFirst() || isCompleteSeqLast();
    }
    
    // 从后向前搜索，依次尝试刻子、对子、连牌
    private boolean isCompleteSeqLast() {
        // Each pass gets a fresh marks array, all UNMARKED, so passes never see each other's
        // choices.
        byte []marks = new byte[tiles.length];
        byte []singles = new byte[0];
        
        // 查找面子并且进行标记
        while (countSingles(marks) < 3 && countUnmarked(marks) != 0) {
            // The loop guard ensures an unmarked tile remains, so this never returns -1 here.
            byte i = findLastUnmarked(marks);
            if (
                !tryTakeTripleBefore(tiles, marks, i) && 
                !tryTakePairBefore(tiles, marks, i) && 
                !tryTakeRunBefore(tiles, marks, i)
               ) 
            {
                marks[i] = MARK_SINGLE;
                // singles holds tile values rather than indices, for the adjacency test in
                // isValidFinal.
                singles = GameHelper.appendByte(singles, tiles[i]);
            }
        } 
        
        return isValidFinal(marks, singles);
    }
    
    // 从后向前搜索，依次尝试连牌、刻子、对子
    private boolean isCompleteSeqFirst() {
        byte []marks = new byte[tiles.length];
        byte []singles = new byte[0];
        
        // 查找面子并且进行标记
        while (countSingles(marks) < 3 && countUnmarked(marks) != 0) {
            byte i = findLastUnmarked(marks);
            if (
                !tryTakeRunBefore(tiles, marks, i) && 
                !tryTakeTripleBefore(tiles, marks, i) &&
                !tryTakePairBefore(tiles, marks, i)
               ) 
            {
                marks[i] = MARK_SINGLE;
                singles = GameHelper.appendByte(singles, tiles[i]);
            }
        } 
        
        return isValidFinal(marks, singles);
    }

    // 从前向后搜索，依次尝试刻子、对子、连牌
    private boolean isCompleteTripletFirst() {
        byte []marks = new byte[tiles.length];
        byte []singles = new byte[0];
        
        // 查找面子并且进行标记
        while (countSingles(marks) < 3 && countUnmarked(marks) != 0) {
            byte i = findFirstUnmarked(marks);
            if (
                !tryTakeTripleAfter(tiles, marks, i) && 
                !tryTakePairAfter(tiles, marks, i) && 
                !tryTakeRunAfter(tiles, marks, i)
               ) 
            {
                marks[i] = MARK_SINGLE;
                singles = GameHelper.appendByte(singles, tiles[i]);
            }
        } 
        
        return isValidFinal(marks, singles);
    }

    // 从前向后搜索，依次尝试连牌、刻子、对子
    private boolean isCompleteTripletLast() {
        byte []marks = new byte[tiles.length];
        byte []singles = new byte[0];
        
        // 查找面子并且进行标记
        while (countSingles(marks) < 3 && countUnmarked(marks) != 0) {
            byte i = findFirstUnmarked(marks);
            if (
                !tryTakeRunAfter(tiles, marks, i) && 
                !tryTakeTripleAfter(tiles, marks, i) && 
                !tryTakePairAfter(tiles, marks, i)
               ) 
            {
                marks[i] = MARK_SINGLE;
                singles = GameHelper.appendByte(singles, tiles[i]);
            }
        } 
        
        return isValidFinal(marks, singles);
    }

    // 两面听，搏单张，边张也可，坎张也可
    private boolean isValidFinal(byte []marks, byte []singles) {
        boolean result = false;
        // Counts tiles marked as pair, two per pair, so 12 means six pairs.
        byte pairTiles = countPairs(marks);
        GameHelper.sortBytes(singles);
        // Accepted outright: six pairs; two pairs with no singles; or one single with no pairs.
        // Two singles with one pair pass only if the lower single is below 30 and the higher is
        // one above it (rank not 9) or two above it (rank at most 7). For example 13 with 14 or 15
        // passes, while 19 with 20 fails the rank-9 test.
        if (
            (pairTiles == 12) || 
            (pairTiles == 4 && singles.length == 0) || ((pairTiles == 0 && singles.length == 1))
       ) {
            result = true;
        } else if (singles.length == 2 && pairTiles == 2) {
                // 搏张，包括边张和嵌张
            result = 
                (
                 singles[0] < 30 &&
                 (
                  (
                    (singles[0] % 10) != 9 && ((singles[0] + 1) == singles[1])
                  ) || 
                  (
                    (singles[0] % 10) < 8 && ((singles[0] + 2) == singles[1])
                  )
                 )
                ); 
        } 
        
        return result;
    }
    
    //< AI Engine================================================================
    
    
    // 选一张牌去掉，尽量不拆对子，搭子和连牌
    public byte chooseDiscard(byte lastTile) {
        // Returns an index into tiles, not a tile value. A candidate has no equal neighbour and,
        // for values below 30, no neighbour one or two away. The rank tests (below 8 for +2, above
        // 2 for -2) keep the two-away check inside one group of ten.
        byte []candidates = new byte[0];
        // 首先找到孤立的单张
        for (byte i = 0; i < tiles.length; i++) {
            if (
                // 没有对子
                (
                  (i >= tiles.length - 1) || 
                  (
                    tiles[i] != tiles[(byte)(i + 1)] &&
                    (
                      (tiles[i] >= 30) || 
                      ((tiles[i] + 1) != tiles[(byte)(i + 1)]) &&
                      (
                        (tiles[i] % 10) >= 8 || ((tiles[i] + 2) != tiles[(byte)(i + 1)])
                      )
                    )
                  )
                ) &&
                (
                  (i <= 0) || 
                  (
                    tiles[i] != tiles[(byte)(i - 1)] && 
                    (
                      (tiles[i] >= 30) || 
                      ((tiles[i] - 1) != tiles[(byte)(i - 1)]) &&
                      (
                        (tiles[i] % 10) <= 2 ||
                        ((tiles[i] - 2) != tiles[(byte)(i - 1)])
                      )
                    ) 
                  )
                )
            ) {
                candidates = GameHelper.appendByte(candidates, i);
            }
        }
        
        // Stays 0, the first index, when several candidates exist and every one of them equals
        // lastTile or lies one away from it.
        byte result = 0;
        if (candidates.length == 0) {
            // 无单张
            result = (byte)Math.abs(new Random().nextInt() % tiles.length);
        } else if (candidates.length == 1) {
            // 只有一张
            result = candidates[0];
        } else {
            // Takes the first candidate that neither equals lastTile nor, for lastTile below 30,
            // differs from it by one. With 3,7,12,12 and lastTile 4, index 0 (tile 3) is skipped
            // and index 1 (tile 7) is returned.
            for (byte i = 0; i < candidates.length; i++) {
                if (
                    (lastTile != tiles[candidates[i]]) && 
                    (
                        (lastTile >= 30) ||
                        (Math.abs(lastTile - tiles[candidates[i]]) != 1)
                    )
                ) {
                    result = candidates[i];
                    break;
                }
            }
        }
        return result;               
    }    
    
    //===========================================================================
    
    public byte []getClaimOptions(byte lastTile) {
        // Options are appended in the order chow left, middle, right, then pung, then kong. An
        // empty array means no claim.
        byte []result = new byte[0];
        
        // Chow options need pairCount equal to meldCount plus one, or meldCount 3 with pairCount
        // 0. Pung and kong below are checked regardless.
        if ((pairCount == meldCount + 1) ||
            (meldCount == 3 && pairCount == 0)) 
        {
            if (hasUpperRun(lastTile)) {
                result = GameHelper.appendByte(result, ACTION_CHOW_LEFT);
            }
            if (hasMiddleRun(lastTile)) {
                result = GameHelper.appendByte(result, ACTION_CHOW_MIDDLE);
            }
            if (hasLowerRun(lastTile)) {
                result = GameHelper.appendByte(result, ACTION_CHOW_RIGHT);
            }
        }
        
        if (canPung(lastTile)) {
            result = GameHelper.appendByte(result, ACTION_PUNG);
        }

        if (canKong(lastTile)) {
            result = GameHelper.appendByte(result, ACTION_KONG);
        }
        
        return result;
    }

    // 排除吃相关选项，给别人摸牌用
    public byte []getPungKongOptions(byte lastTile) {
        // Same pung and kong tests as getClaimOptions, without the chow tests or the count
        // condition.
        byte []result = new byte[0];

        if (canPung(lastTile)) {
            result = GameHelper.appendByte(result, ACTION_PUNG);
        }

        if (canKong(lastTile)) {
            result = GameHelper.appendByte(result, ACTION_KONG);
        }
        
        return result;
    }
    
    // 我能碰
    private boolean canPung(byte t) {
        // Two or more copies already held allow pung.
        return countTile(tiles, t) > 1;
    }

    // 我能杠
    private boolean canKong(byte t) {
        // Only exactly three copies held qualify.
        return countTile(tiles, t) == 3;
    }

    // 盘面上有指定牌的个数
    private byte countTile(byte []tiles, byte tile) {
        byte count = 0;

        for (byte i = 0; i < tiles.length; i++) {
            if (tiles[i] == tile) {
                count ++;
            }
        }
        
        return count;
    }

    // 取下面的牌
    private boolean hasLowerRun(byte t) {
        // 3,4,5  ->  5
        // + 2     -2   -1 
        return (
                (t < 30) &&
                (
                    (t % 10) > 2 && 
                    containsTile(tiles, (byte)(t - 1)) && 
                    containsTile(tiles, (byte)(t - 2))
                 )
        );
    }
    
    // 取中间的牌
    private boolean hasMiddleRun(byte t) {
        // 3,4,5  ->  4
        // +1   -1   +1
        return (
                (t < 30) &&
                (
                    (t % 10) > 1 &&
                    (t % 10) < 9 &&
                    containsTile(tiles, (byte)(t - 1)) &&
                    containsTile(tiles, (byte)(t + 1))
                )
        );
    }

    // 取上面的牌
    private boolean hasUpperRun(byte t) {
        // 3,4,5  ->  3
        // + 2    +1   +2 
        return (
                (t < 30) &&
                (
                    (t % 10) < 8 &&
                    containsTile(tiles, (byte)(t + 1)) &&
                    containsTile(tiles, (byte)(t + 2))
                )
        );
    }
    
    //盘面中包含指定的牌
    private boolean containsTile(byte []tiles, byte t) {
        boolean result = false;
        // Makes no use of ordering and stops at the first match.
        for (byte i = 0; !result && i < tiles.length; i++) {
            result = (tiles[i] == t);
        }

        return result;
    }                    

    //===========================================================================
    
    // 加入指定牌后能否胡牌
    public boolean isWinningWith(byte lastTile) {        
        // The candidate tile is appended and the array sorted, because the meld searches stop
        // early on the assumption that values ascend.
        byte newTiles[] = GameHelper.appendByte(tiles, lastTile);
        GameHelper.sortBytes(newTiles);

        // Thirteen orphans is checked on its own since it is not a grouping into melds. The four
        // greedy passes mirror those of isComplete but stop at the first single.
        return  
            isThirteenOrphans(newTiles) || 
            isCompleteTriplesLast(newTiles) || 
            isCompleteTriplesFirst(newTiles) ||
            isCompleteRunsFirst (newTiles) ||
            isCompleteRunsLast(newTiles);
    }
    
    // 统计指定值牌的个数
    private byte countValue(byte []tiles, byte value) {
        
        byte count = 0;
        
        for (byte i = 0; i < tiles.length; i++) {
            if (tiles[i] == value) {
                count++;
            }
        }
        
        return count;
    }
    
    // 十三幺
    private boolean isThirteenOrphans(byte []tiles) {
        // Each of these 13 values must be present, and at least one of them must appear twice.
        byte []orphans = new byte[] {
            1, 9,
            11, 19,
            21, 29,
            31, 32, 33, 34,
            41, 42, 43
        };
        
        boolean hasDouble = false;
        for (byte i = 0; i < orphans.length; i++) {
            if (!containsTile(tiles, orphans[i])) {
                return false;
            }
            // Becomes true once any listed value appears at least twice, and stays true.
            hasDouble |= (countValue(tiles, orphans[i]) > 1);
        }
        
        return hasDouble;
    }
    
    /**
     * Backward pass trying triplet, then pair, then run, in the same order as isCompleteSeqLast.
     */
    private boolean isCompleteRunsLast(byte [] tiles) {
        byte []marks = new byte[tiles.length];
        
        // 查找面子并且进行标记
        while (countSingles(marks) == 0 && countUnmarked(marks) != 0) {
            byte i = findLastUnmarked(marks);
            if (
                !tryTakeTripleBefore(tiles, marks, i) && 
                !tryTakePairBefore(tiles, marks, i) && 
                !tryTakeRunBefore(tiles, marks, i)
               ) 
            {
                marks[i] = MARK_SINGLE;
            }
        } 
        
        return isValidDecomposition(marks);
    }
    
    /**
     * Backward pass trying run first, then triplet, then pair.
     */
    private boolean isCompleteRunsFirst(byte [] tiles) {
        byte []marks = new byte[tiles.length];
        
        // 查找面子并且进行标记
        while (countSingles(marks) == 0 && countUnmarked(marks) != 0) {
            byte i = findLastUnmarked(marks);
            if (
                !tryTakeRunBefore(tiles, marks, i) && 
                !tryTakeTripleBefore(tiles, marks, i) &&
                !tryTakePairBefore(tiles, marks, i)
               ) 
            {
                marks[i] = MARK_SINGLE;
            }
        } 
        
        return isValidDecomposition(marks);
    }
    
    
    // 对前搜索一对
    private boolean tryTakePairBefore(byte []tiles, byte []marks, byte index) {
        boolean result = false;

        // Looks for an unmarked equal tile below index. When index is 0 the search starts at -1
        // and returns -1 at once.
        byte index1 = findUnusedBackward(tiles, tiles[index], marks, (byte)(index - 1));

        if (index1 != -1) {
            marks[index ] = MARK_PAIR;
            marks[index1] = MARK_PAIR;
            result = true;
        }

        return result;
    }

    // 对前搜索一刻
    private boolean tryTakeTripleBefore(byte []tiles, byte []marks, byte index) {
        boolean result = false;

        byte index1 = findUnusedBackward(tiles, tiles[index], marks, (byte)(index - 1));

        if (index1 != -1) {
            // The second copy is searched below the first, so the three indices are distinct.
            byte index2 = findUnusedBackward(tiles, tiles[index], marks, (byte)(index1 - 1));

            if (index2 != -1) {
                // Marks are written only after both copies are found, so a failed attempt leaves
                // marks unchanged for the next try.
                marks[index ] = MARK_TRIPLET;
                marks[index1] = MARK_TRIPLET;
                marks[index2] = MARK_TRIPLET;
                result = true;
            }
        } 

        return result;
    }
    
    // 对前搜索一个连牌
    private boolean tryTakeRunBefore(byte []tiles, byte []marks, byte index) {
        boolean result = false;

        // Needs rank 3 or higher so that value-1 and value-2 stay within the same group of ten.
        // For 15 it seeks 14 below index, then 13 below that 14.
        if (tiles[index] <= 30 && (tiles[index] % 10) >= 3) {
            byte index1 = findUnusedBackward(tiles, (byte)(tiles[index] - 1), marks, (byte)(index - 1));

            if (index1 != -1) {
                byte index2 = findUnusedBackward(tiles, (byte)(tiles[index] - 2), marks, (byte)(index1 - 1));

                if (index2 != -1) {
                    marks[index ] = MARK_RUN;
                    marks[index1] = MARK_RUN;
                    marks[index2] = MARK_RUN;
                    result = true;
                }
            }
        }

        return result;
    }
    
    
    /**
     * Walks down from 'from' and stops once values fall below 'tile', since earlier entries are
     * smaller. Returns -1 if no unmarked match exists or if from is negative.
     */
    protected byte findUnusedBackward(
        byte []tiles, byte tile, byte []marks, byte from) 
    {
        byte result = -1;
        byte i = from;
        // 能找到值更大的才搜索
        for (; result == -1 && i >= 0 && tiles[i] >= tile; i--) {
            // 找对应值
            if (tiles[i] == tile) {
                // 找无标记
                if (marks[i] == UNMARKED) {
                    // 找到
                    result = i;
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the highest unmarked index, or -1 when every entry is marked.
     */
    protected byte findLastUnmarked(byte []bytes) {
        byte result;
        for (result = (byte)(bytes.length - 1); result >= 0 && bytes[result] != UNMARKED; result--);
        return result;
    }
    
    /**
     * Forward pass trying triplet, then pair, then run.
     */
    private boolean isCompleteTriplesFirst(byte []tiles) {
        byte []marks = new byte[tiles.length];
        
        // 查找面子并且进行标记
        while (countSingles(marks) == 0 && countUnmarked(marks) != 0) {
            byte i = findFirstUnmarked(marks);
            if (
                !tryTakeTripleAfter(tiles, marks, i) && 
                !tryTakePairAfter(tiles, marks, i) && 
                !tryTakeRunAfter(tiles, marks, i)
               ) 
            {
                marks[i] = MARK_SINGLE;
            }
        } 
        
        return isValidDecomposition(marks);
    }
    
    /**
     * Forward pass trying run, then triplet, then pair.
     */
    private boolean isCompleteTriplesLast(byte []tiles) {
        byte []marks = new byte[tiles.length];
        
        // 查找面子并且进行标记
        while (countSingles(marks) == 0 && countUnmarked(marks) != 0) {
            byte i = findFirstUnmarked(marks);
            if (
                !tryTakeRunAfter(tiles, marks, i) && 
                !tryTakeTripleAfter(tiles, marks, i) && 
                !tryTakePairAfter(tiles, marks, i)
               ) 
            {
                marks[i] = MARK_SINGLE;
            }
        } 
        
        return isValidDecomposition(marks);
    }
    
    // 单吊
    protected boolean isValidDecomposition(byte []marks) {
        boolean result = false;
        
        if (countSingles(marks) == 0) {
            // Counts tiles, not pairs: 2 is one pair with every other tile in runs or triplets,
            // and 14 is seven pairs.
            byte pairTiles = countPairs(marks);

            // 可胡七小对
            result = (pairTiles == 2 || pairTiles == 14);
        }
        
        return result;
    }

    private byte countPairs(byte []marks) {
        return countOccurrences(marks, MARK_PAIR);
    }
    
    // 对后搜索一对
    private boolean tryTakePairAfter(byte []tiles, byte []marks, byte index) {
        boolean result = false;

        // When index is the last position the search starts at tiles.length and returns -1 at
        // once.
        byte index1 = findUnusedForward(tiles, tiles[index], marks, (byte)(index + 1));

        if (index1 != -1) {
            marks[index ] = MARK_PAIR;
            marks[index1] = MARK_PAIR;
            result = true;
        }

        return result;
    }

    // 对后搜索一刻
    private boolean tryTakeTripleAfter(byte []tiles, byte []marks, byte index) {
        boolean result = false;

        byte index1 = findUnusedForward(tiles, tiles[index], marks, (byte)(index + 1));

        if (index1 != -1) {
            byte index2 = findUnusedForward(tiles, tiles[index], marks, (byte)(index1 + 1));

            if (index2 != -1) {
                marks[index ] = MARK_TRIPLET;
                marks[index1] = MARK_TRIPLET;
                marks[index2] = MARK_TRIPLET;
                result = true;
            }
        } 

        return result;
    }
    
    // 对后搜索一个连牌
    private boolean tryTakeRunAfter(byte []tiles, byte []marks, byte index) {
        boolean result = false;

        // Needs rank 7 or lower so that value+1 and value+2 stay within the same group of ten. For
        // 15 it seeks 16 above index, then 17 above that 16.
        if (tiles[index] <= 30 && (tiles[index] % 10) <= 7) {
            byte index1 = findUnusedForward(tiles, (byte)(tiles[index] + 1), marks, (byte)(index + 1));

            if (index1 != -1) {
                byte index2 = findUnusedForward(tiles, (byte)(tiles[index] + 2), marks, (byte)(index1 + 1));

                if (index2 != -1) {
                    marks[index ] = MARK_RUN;
                    marks[index1] = MARK_RUN;
                    marks[index2] = MARK_RUN;
                    result = true;
                }
            }
        }

        return result;
    }
    
    // 向后搜索
    protected byte findUnusedForward(
        byte []tiles, byte tile, byte []marks, byte from) 
    {
        // Mirror of findUnusedBackward: stops once values exceed 'tile', and returns -1 when no
        // unmarked match is found.
        byte result = -1;
        byte i = from;
        // 能找到值更小的才搜索
        for (; result == -1 && i < tiles.length && tiles[i] <= tile; i++) {
            // 找对应值
            if (tiles[i] == tile) {
                // 找无标记
                if (marks[i] == UNMARKED) {
                    // 找到
                    result = i;
                }
            }
        } 
        return result;
    }
    
    // 查找第一张无标记牌
    protected byte findFirstUnmarked(byte []bytes) {
        // Returns bytes.length rather than -1 when every entry is marked. The callers call it only
        // while countUnmarked is nonzero.
        byte result;
        for (result = 0; result < bytes.length && bytes[result] != UNMARKED; result++);
        return result;
    }
    
    // 未标记牌数
    protected byte countUnmarked(byte []bytes) {
        return countOccurrences(bytes, UNMARKED);
    }
    
    // 标记为单张的牌数
    protected byte countSingles(byte []bytes) {
        return countOccurrences(bytes, MARK_SINGLE);
    }

    // 指定标记的牌的个数
    private byte countOccurrences(byte []bytes, byte mark) {
        byte count = 0;
        for (byte i = 0; i < bytes.length; i++) {
            if (bytes[i] == mark) {
                count ++;
            }
        }
        return count;
    }
    
}
