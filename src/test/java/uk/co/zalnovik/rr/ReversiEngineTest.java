/*
 * Tests the native Reversi engine through ReversiGridView's eng_ methods, on a view set up with a
 * main-looper handler and nothing else. Each test starts a fresh game, then checks the opening
 * position, flipping, rejected moves, passes, results, undo and jumps through history, and the
 * search. Moves are {square, seat} pairs, and the board is read back as 100 cells followed by the
 * side to move. The search runs as a Start call followed by Continue calls until Continue returns
 * true, after which getMoveData(-1) gives the chosen move.
 */
package uk.co.zalnovik.rr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/** The rules and the search of the native engine, through ReversiGridView's own natives. */
public class ReversiEngineTest extends ReversiTestBase
{
    /** Whole games, square by square, each move by whoever is to move. */
    static final int[] SEAT_1_WINS_52_12 = { 65, 64, 33, 46, 74, 53, 47, 37, 43, 57, 52, 73, 56, 51, 61, 84, 41, 76, 66, 34, 48, 23, 75, 35,
            67, 86, 42, 32, 25, 58, 62, 36, 68, 77, 63, 71, 24, 14, 13, 12, 83, 22, 78, 88, 28, 31, 38, 18, 26, 27, 16, 17, 85, 87, 21, 11, 72, 82, 81, 15 };
    /**
     * Squares are numbered with the row as the tens digit and the column as the units digit, from
     * 11 to 88, so the four starting pieces sit on 44, 45, 54 and 55. Each array is a whole game
     * of 60 moves, filling every empty square.
     */
    static final int[] DRAW_32_32 = { 34, 53, 66, 35, 36, 77, 63, 26, 65, 33, 52, 56, 57, 67, 47, 37, 25, 46, 32, 31, 28, 38, 88, 75, 64, 16,
            22, 72, 74, 84, 42, 18, 15, 13, 23, 51, 11, 12, 41, 24, 58, 62, 76, 68, 78, 14, 21, 87, 86, 85, 71, 43, 83, 61, 73, 81, 48, 82, 17, 27 };

    private ReversiGridView engine;

    @Before
    public void setUp()
    {
        engine = new ReversiGridView(context(), null);
        // Only the handler is given; the other view arguments are null, because these tests only
        // use the eng_ calls.
        engine.initView(new Handler(Looper.getMainLooper()), null, null, null, null, null, null, true, false, false, false, 0, 0);
        engine.eng_initNewGame(12345);
    }

    private boolean play(int square)
    {
        // Plays as whichever seat is to move, so it checks only the square and not the turn order.
        return engine.eng_playUserMove(new int[] { square, engine.eng_getCurrentPlayer() });
    }

    private void playAll(int[] squares, int count)
    {
        for (int n = 0; n < count; n++)
        {
            assertTrue("move " + n, play(squares[n]));
        }
    }

    private int[] boardAndMover()
    {
        // The board's 100 cells, border included, followed by the side to move in slot 100.
        // Comparing whole arrays therefore also catches a turn that changed when it should not
        // have.
        int[] state = new int[101];
        for (int n = 0; n < 100; n++)
        {
            state[n] = engine.eng_getPieceOnBoard(n);
        }
        state[100] = engine.eng_getCurrentPlayer();
        return state;
    }

    private int[] legalMoves()
    {
        // generateLegalMoves returns the number of moves and fills the list that getMoveData(n)
        // reads. Sorting lets tests compare the moves without depending on the order the engine
        // found them in.
        int[] moves = new int[engine.eng_generateLegalMoves()];
        for (int n = 0; n < moves.length; n++)
        {
            moves[n] = engine.eng_getMoveData(n)[0];
        }
        Arrays.sort(moves);
        return moves;
    }

    private int searchMove(int strength, int style)
    {
        engine.eng_generateAIMove_Start(strength, style);
        // Continue does one share of the search per call and returns true only once the move is
        // chosen.
        while (!engine.eng_generateAIMove_Continue())
        {
        }
        return engine.eng_getMoveData(-1)[0];
    }

    @Test
    public void openingHasFourLegalMovesForSeat0()
    {
        assertEquals(0, engine.eng_getCurrentPlayer());
        assertArrayEquals(new int[] { 34, 43, 56, 65 }, legalMoves());
        // Each side starts with 2 of the 4 centre pieces, and seat 0 has 4 replies: 34, 43, 56 and
        // 65.
        assertArrayEquals(new int[] { 2, 2 }, engine.eng_getScore());
        assertEquals(ReversiGridView.EGameContinues, engine.eng_testGameState());
    }

    @Test
    public void aMoveFlipsEveryCapturedLine()
    {
        // After these 17 moves seat 1 is to move, and playing 34 flips exactly 33, 43 and 44.
        // Every other cell must be left as it was.
        playAll(new int[] { 43, 53, 66, 33, 52, 77, 35, 65, 23, 36, 37, 51, 88, 32, 46, 26, 42 }, 17);
        int[] before = boardAndMover();
        assertEquals(1, before[100]);

        assertTrue(play(34));
        int[] after = boardAndMover();
        for (int n = 0; n < 100; n++)
        {
            boolean flipped = n == 33 || n == 43 || n == 44;
            assertEquals("square " + n, (n == 34 || flipped) ? 1 : before[n], after[n]);
        }
    }

    @Test
    public void illegalOccupiedOrWrongSeatMovesChangeNothing()
    {
        int[] before = boardAndMover();
        // Four ways a move can be rejected: the square is taken, it flips nothing, it is a border
        // cell (90), or it names the wrong seat. All of them leave the board, the mover and the
        // empty history unchanged.
        assertFalse("occupied", engine.eng_playUserMove(new int[] { 44, 0 }));
        assertFalse("flips nothing", engine.eng_playUserMove(new int[] { 11, 0 }));
        assertFalse("off the board", engine.eng_playUserMove(new int[] { 90, 0 }));
        assertFalse("not the mover", engine.eng_playUserMove(new int[] { 34, 1 }));
        assertArrayEquals(before, boardAndMover());
        assertEquals(0, engine.eng_getCurrentMoveInHistory());
    }

    @Test
    public void aSeatWithoutAMovePassesAndThePassIsNotRecorded()
    {
        // After these moves seat 0 has no reply, so seat 1 moves again. Only the 8 real moves are
        // stored; the skipped turn adds no history entry.
        for (int[] move : PASS_AFTER_SEAT_1)
        {
            assertTrue(engine.eng_playUserMove(move));
        }
        assertEquals(1, engine.eng_getCurrentPlayer());
        assertEquals(8, engine.eng_getCurrentMoveInHistory());
        assertEquals(ReversiGridView.EGameContinues, engine.eng_testGameState());
    }

    @Test
    public void theEndOfAGameGivesItsResult()
    {
        for (int[] move : WIPE_OUT)
        {
            engine.eng_playUserMove(move);
        }
        // Square 46 takes every remaining piece of seat 1; a score of 0 for seat 1 ends the game
        // as a win for seat 0.
        assertTrue(play(46));
        assertEquals(ReversiGridView.EGameHomeWin, engine.eng_testGameState());
        assertEquals(0, engine.eng_getScore()[1]);

        engine.eng_initNewGame(1);
        // The game stays open through move 59; the last move, 15, fills the board at 12 to 52,
        // which is a win for seat 1 (EGameOppWin).
        playAll(SEAT_1_WINS_52_12, 59);
        assertEquals(ReversiGridView.EGameContinues, engine.eng_testGameState());
        assertTrue(play(15));
        assertArrayEquals(new int[] { 12, 52 }, engine.eng_getScore());
        assertEquals(ReversiGridView.EGameOppWin, engine.eng_testGameState());

        engine.eng_initNewGame(1);
        playAll(DRAW_32_32, 60);
        assertEquals(ReversiGridView.EGameDraw, engine.eng_testGameState());
    }

    @Test
    public void undoAndJumpRebuildThePositionFromTheHistory()
    {
        playAll(DRAW_32_32, 10);
        int[] afterTen = boardAndMover();
        playAll(Arrays.copyOfRange(DRAW_32_32, 10, 20), 10);
        int[] afterTwenty = boardAndMover();

        // Jumps work in both directions, rebuilding the position from the stored history: back to
        // move 10, then forward again to 20 with the later moves still kept.
        engine.eng_jumpToGivenMove(10);
        assertArrayEquals(afterTen, boardAndMover());
        assertEquals(10, engine.eng_getCurrentMoveInHistory());
        engine.eng_jumpToGivenMove(20);
        assertArrayEquals(afterTwenty, boardAndMover());

        for (int n = 0; n < 10; n++)
        {
            engine.eng_rewindSingleMove();
        }
        assertArrayEquals(afterTen, boardAndMover());

        // Takes a legal move other than the one DRAW_32_32 plays at index 10, so the new move must
        // replace the stored history.
        int other = legalMoves()[0] == DRAW_32_32[10] ? legalMoves()[1] : legalMoves()[0];
        assertTrue(play(other));
        assertEquals("a new move replaces the moves after it", other, engine.eng_getMoveFromHistory(10)[0]);
        // An entry past the end of the history reads back with square -1.
        assertEquals(-1, engine.eng_getMoveFromHistory(11)[0]);
    }

    @Test
    public void theSearchFindsALegalMoveWhileTheBoardIsRead() throws Exception
    {
        playAll(DRAW_32_32, 12);
        int[] before = boardAndMover();
        int[] legal = legalMoves();
        int[] found = new int[1];
        // The search runs on a second thread while this one keeps reading the board and
        // regenerating legal moves. The search must leave the visible position unchanged, and its
        // result must survive those reads.
        Thread worker = new Thread(() -> found[0] = searchMove(30, 0));
        worker.start();
        while (worker.isAlive())
        {
            assertArrayEquals(before, boardAndMover());
            assertEquals(legal.length, engine.eng_generateLegalMoves());
        }
        worker.join();
        assertTrue(Arrays.binarySearch(legal, found[0]) >= 0);
        assertEquals(found[0], engine.eng_getMoveData(-1)[0]);
    }

    @Test
    public void levelTenBeatsLevelOne()
    {
        // Index 0 of each pair is for seat 0, so seat 0 plays at the tenth level and seat 1 at the
        // first; EGameHomeWin then means the stronger side won.
        int[] strength = { ReversiActivity.difficultyArray[9], ReversiActivity.difficultyArray[0] };
        int[] style = { ReversiActivity.styleArray[9], ReversiActivity.styleArray[0] };
        while (engine.eng_testGameState() == ReversiGridView.EGameContinues)
        {
            int seat = engine.eng_getCurrentPlayer();
            // Every move the search returns must be accepted as legal, until the game ends.
            assertTrue(play(searchMove(strength[seat], style[seat])));
        }
        assertEquals(ReversiGridView.EGameHomeWin, engine.eng_testGameState());
    }
}
