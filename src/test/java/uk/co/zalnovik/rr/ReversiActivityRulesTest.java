/*
 * Drives ReversiActivity under Robolectric through ReversiTestBase's helpers, covering outcomes
 * that span screens: a finished game's result dialog and its stats row after a restart, undo after
 * the end, the back key walking from a game to closing, record and save files that are older,
 * newer or unreadable, the CPU's name at each level, a send with no receiver, and the demo
 * restarting. Tests that need a second run call close and then launch. The second run then reads
 * only what the first one left in preferences and files.
 */
package uk.co.zalnovik.rr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths of ReversiActivity that the jobs rest on. */
public class ReversiActivityRulesTest extends ReversiTestBase
{
    /**
     * Used after writeSavedGame: ButtonPlay on the opening screen brings back the saved game if
     * there is one, as the unreadable-save test below shows by its fallback.
     */
    private void resumeSavedGame()
    {
        launch();
        click(R.id.ButtonPlay);
    }

    @Test
    public void aGameWonToItsEndIsCountedAndShownAfterARestart() throws Exception
    {
        // The stats rows are numbered from 1 while the difficulty preference counts from 0, so
        // difficulty 4 is checked on row 05 below, and difficulty 5 on row 06 in the next test.
        setPreference("difficulty", 4);
        writeSavedGame(ReversiGridView.PLAYER_HUMAN, ReversiGridView.PLAYER_CPU, 6, 33554464, WIPE_OUT);
        resumeSavedGame();
        // Square 46 ends the WIPE_OUT game with the other seat left on no pieces, as
        // ReversiEngineTest checks directly.
        tap(46);

        assertEquals("Player win!", dialogText(R.id.Text1));
        int[] score = board().eng_getScore();
        // The second text is the final score with the loser's 0. The stats row below shows the
        // same margin as +score[0], because this is the row's only game.
        assertEquals(score[0] + " vs 0", dialogText(R.id.Text2));
        clickInDialog(R.id.MainMenu);
        close();

        launch();
        click(R.id.ButtonPlay);
        click(R.id.StatsButton);
        assertEquals("1", text(R.id.WinText05));
        assertEquals("+" + score[0], text(R.id.WinPCTText05));
    }

    @Test
    public void aGameLostToItsEndIsCountedAndPlayAgainStartsAfresh() throws Exception
    {
        setPreference("difficulty", 5);
        writeSavedGame(ReversiGridView.PLAYER_CPU, ReversiGridView.PLAYER_HUMAN, 11, 0, WIPE_OUT);
        resumeSavedGame();

        // The CPU is at seat 0 here, so on resume it makes the finishing move itself, and it is
        // stored as history entry 8, right after the eight WIPE_OUT moves.
        assertEquals("the CPU wipes the player out", 46, board().eng_getMoveFromHistory(8)[0]);
        assertEquals("CPU wins!", dialogText(R.id.Text1));
        clickInDialog(R.id.PlayAgain);
        assertFalse(board().isGameOver());
        // Play again keeps the CPU at seat 0, so by the time control returns it has already opened
        // the new game, which makes one move in history.
        assertEquals("the CPU opens the new game", 1, board().eng_getCurrentMoveInHistory());
        close();

        launch();
        click(R.id.ButtonPlay);
        // Menu item 9 opens the stats screen, as eachScreenHasItsOptionsMenu also shows.
        menu(9);
        assertEquals("1", text(R.id.LossText06));
        // A count of zero shows as "-", not "0".
        assertEquals("-", text(R.id.WinText06));
    }

    @Test
    public void undoLastMoveAfterTheEndReturnsToThePlayersTurn() throws Exception
    {
        writeSavedGame(ReversiGridView.PLAYER_HUMAN, ReversiGridView.PLAYER_CPU, 6, 0, WIPE_OUT);
        resumeSavedGame();
        tap(46);
        // Once the game is over, the board returns false for Back, so the activity gets the key.
        assertFalse("the ended game leaves keys to the activity", board().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        clickInDialog(R.id.UndoLastMove);

        // Undo drops the finishing move 46, leaving the eight WIPE_OUT moves with seat 0, the
        // human, to move again, and the board is unlocked for a tap.
        assertEquals(8, board().eng_getCurrentMoveInHistory());
        assertEquals(0, board().eng_getCurrentPlayer());
        assertFalse(board().isBoardLocked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ButtonUndo).getVisibility());
    }

    /**
     * MediumButton starts a two-player game. Back with Yes then ends it and shows the setup
     * screen, with the level buttons turned off because no CPU is playing.
     */
    @Test
    public void backWalksTheViewStackDownToClosing()
    {
        launch();
        click(R.id.ButtonPlay);
        click(R.id.MediumButton);
        key(KeyEvent.KEYCODE_BACK);
        clickInDialog(R.id.YesButton);

        assertFalse("two players see the setup screen greyed", activity.findViewById(R.id.Difficulty1).isEnabled());
        // Each later Back goes down one screen, from setup to the main menu to the opening screen,
        // and only the Back pressed on the opening screen finishes the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertNotNull(activity.findViewById(R.id.EasyButton));
        key(KeyEvent.KEYCODE_BACK);
        assertNotNull(activity.findViewById(R.id.ButtonPlay));
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recordsOfAnOlderVersionAreReadAndOfANewerOneIgnored() throws Exception
    {
        // The first argument is the records' format version: version 0 is still read here, while
        // version 2 below is skipped, leaving every row empty and the rating shown as "?".
        writeRecords(0, new int[][] { { 3, 0, 0, 30 } });
        launch();
        click(R.id.ButtonPlay);
        click(R.id.StatsButton);
        assertEquals("3", text(R.id.WinText01));
        close();

        writeRecords(2, new int[][] { { 7, 0, 0, 30 } });
        launch();
        click(R.id.ButtonPlay);
        click(R.id.StatsButton);
        assertEquals("-", text(R.id.WinText01));
        assertEquals(activity.getString(R.string.your_rating) + " ?", text(R.id.Rating));
    }

    @Test
    public void anUnreadableSavedGameIsDeletedAndAFreshMatchStarts() throws Exception
    {
        setPreference("difficulty", 3);
        writeSavedGame(ReversiGridView.PLAYER_HUMAN, ReversiGridView.PLAYER_CPU, 6, 0, WIPE_OUT);
        byte[] unreadable = java.nio.file.Files.readAllBytes(savedGame().toPath());
        // Overwriting the first byte makes the restore fail, after which the activity deletes the
        // file and starts an empty game at the stored difficulty of 3.
        unreadable[0] = 3;
        java.nio.file.Files.write(savedGame().toPath(), unreadable);

        resumeSavedGame();
        assertFalse(savedGame().exists());
        assertEquals(0, board().eng_getCurrentMoveInHistory());
        assertEquals(ReversiActivity.difficultyArray[3], board().m_AIStrength);

        // A stream that is already closed makes both calls below fail; each reports the failure by
        // returning false rather than by throwing.
        FileOutputStream out = context().openFileOutput("reversi-savegame.save", Context.MODE_PRIVATE);
        out.close();
        assertFalse("a save that fails is reported", board().SaveCurrentGame(out));
        FileInputStream in = context().openFileInput("reversi-savegame.save");
        in.close();
        assertFalse("a restore that fails is reported", board().RestoreSavedGame(in));
    }

    private File savedGame()
    {
        return context().getFileStreamPath("reversi-savegame.save");
    }

    @Test
    public void theCpuIsNamedByItsLevel() throws Exception
    {
        int[] levels = { R.id.Difficulty1, R.id.Difficulty2, R.id.Difficulty3, R.id.Difficulty4, R.id.Difficulty5, R.id.Difficulty6,
                R.id.Difficulty7, R.id.Difficulty8, R.id.Difficulty9, R.id.Difficulty10 };
        // With transitions off, each click shows its screen without waiting on animations, so the
        // loop can click through ten games in a row.
        setPreference("screenTransitions", false);
        launch();
        click(R.id.ButtonPlay);
        click(R.id.EasyButton);
        for (int n = 0; n < levels.length; n++)
        {
            click(levels[n]);
            click(R.id.NewGameSettings_ContinueButton);
            assertEquals("CPU " + (n + 1), text(R.id.Name2));
            // Back followed by Abandon returns to the setup screen, which lets the next pass click
            // the next level straight away.
            key(KeyEvent.KEYCODE_BACK);
            clickInDialog(R.id.AbandonButton);
        }
        close();

        // The test's own message says strength 5 matches no level, so the name drops the number
        // and shows plain "CPU". The empty move list saves a game with no moves yet.
        writeSavedGame(ReversiGridView.PLAYER_HUMAN, ReversiGridView.PLAYER_CPU, 5, 0, new int[0][]);
        resumeSavedGame();
        assertEquals("no level plays at strength 5", "CPU", text(R.id.Name2));
    }

    @Test
    public void recommendShowsAToastWhereNothingCanSend()
    {
        launch();
        click(R.id.ButtonPlay);
        click(R.id.SettingsButton);
        // With checkActivities on, Robolectric makes startActivity throw when nothing can handle
        // the intent, which is the case where the activity must show the email_fail toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(R.id.Settings_RecommendButton);
        clickInDialog(R.id.ContinueButton);
        assertEquals(activity.getString(R.string.email_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDemoRestartsWhenItsGameIsOver()
    {
        launch();
        // Up to 300 simulated seconds are allowed for the demo to finish; the 5 seconds after that
        // must be enough for it to start again, with fewer than 10 moves played.
        for (int n = 0; n < 300 && !board().isGameOver(); n++)
        {
            settle(1000);
        }
        assertTrue(board().isGameOver());
        settle(5000);
        assertFalse(board().isGameOver());
        assertTrue(board().eng_getCurrentMoveInHistory() < 10);
    }
}
