/*
 * Walks through each thing a user can do, starting ReversiActivity under Robolectric and reaching
 * screens through ReversiTestBase's click, tap, key, menu and settle helpers: the demo on the
 * opening screen, the main menu and its screens, one-player and two-player games, undo, hints, the
 * d-pad, resuming a saved game, the Back dialogs, stats, settings, help, the more-games page,
 * options menus, screen transitions, the notice when the CPU moves twice, the rating prompt and
 * hardware keys. Results are read from the board's eng_ state, from view text, from preferences
 * stored in "reversi-prefs" and from the intents the activity starts.
 */
package uk.co.zalnovik.rr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/** One test for each job of the program, each started from ReversiActivity. */
public class ReversiJobsTest extends ReversiTestBase
{
    private int movesPlayed()
    {
        // The position in the move history, which counts moves made by both seats.
        return board().eng_getCurrentMoveInHistory();
    }

    private AIF_LinearLayout screen()
    {
        // The root AIF_LinearLayout of whatever screen is showing, used to read its transition
        // state.
        return (AIF_LinearLayout)activity.findViewById(R.id.AIF_LinearLayout);
    }

    private SharedPreferences preferences()
    {
        return context().getSharedPreferences("reversi-prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void splashPlaysADemoAndATapLeadsToTheMenu()
    {
        launch();
        // The opening screen shows the board in demo mode, and the demo has made moves after 6
        // simulated seconds.
        assertTrue(board().isDemo());
        settle(6000);
        assertTrue(movesPlayed() > 0);

        ((CheckBox)activity.findViewById(R.id.Intro_CheckBox)).performClick();
        long now = SystemClock.uptimeMillis();
        // obtain takes (downTime, eventTime, action, x, y, metaState); a single ACTION_UP anywhere
        // on the screen is enough to leave the opening screen.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        settle(10000);

        assertNotNull(activity.findViewById(R.id.EasyButton));
        // Ticking the opening screen's check box turned sound effects off.
        assertFalse(activity.mSoundManager.mSfxOn);
    }

    @Test
    public void mainMenuOpensEachScreen()
    {
        launch();
        click(R.id.ButtonPlay);
        // Each pair is a main-menu button and a view found only on the screen it opens: HardButton
        // opens the more-games page. Back from each one must return to the menu.
        int[][] buttonAndScreenView = { { R.id.EasyButton, R.id.PlayAsWhite }, { R.id.SettingsButton, R.id.Board1 },
                { R.id.HelpButton, R.id.Help_RulesButton }, { R.id.StatsButton, R.id.Rating }, { R.id.HardButton, R.id.CrossPromImage01 } };
        for (int[] pair : buttonAndScreenView)
        {
            click(pair[0]);
            assertNotNull(activity.findViewById(pair[1]));
            key(KeyEvent.KEYCODE_BACK);
            assertNotNull(activity.findViewById(R.id.EasyButton));
        }
        click(R.id.MediumButton);
        // MediumButton starts a game with no CPU, which is checked here without playing a move.
        assertTrue(board().isTwoPlayerGame());
    }

    @Test
    public void onePlayerSetupChoosesSideAndLevel()
    {
        launch();
        click(R.id.ButtonPlay);
        click(R.id.EasyButton);
        click(R.id.NewGameSettings_ExitButton);
        assertNotNull(activity.findViewById(R.id.EasyButton));

        click(R.id.EasyButton);
        click(R.id.PlayAsBlack);
        click(R.id.Difficulty3);
        // The selected level is drawn at full alpha (255) and the others at half (128).
        assertEquals(255, ((ImageButton)activity.findViewById(R.id.Difficulty3)).getImageAlpha());
        assertEquals(128, ((ImageButton)activity.findViewById(R.id.Difficulty1)).getImageAlpha());
        click(R.id.NewGameSettings_ContinueButton);

        // Choosing black puts the CPU at seat 0, so it has already opened by the time control
        // returns, leaving one move in history. The names follow the seats, with the CPU named by
        // its level.
        assertEquals(ReversiGridView.PLAYER_CPU, board().m_playerType[0]);
        assertEquals(ReversiGridView.PLAYER_HUMAN, board().m_playerType[1]);
        assertEquals(ReversiActivity.difficultyArray[2], board().m_AIStrength);
        assertEquals(ReversiActivity.styleArray[2], board().m_AIStyle);
        assertEquals("CPU 3", text(R.id.Name1));
        assertEquals("Player", text(R.id.Name2));
        assertEquals("the CPU opens", 1, movesPlayed());
    }

    @Test
    public void aTapPlaysAMoveAndTheCpuAnswers()
    {
        startOnePlayerGame(R.id.PlayAsWhite, R.id.Difficulty9);
        board().eng_generateLegalMoves();
        // Right after the game starts, seat 0 has 4 legal moves, and each of them is marked with a
        // base image, while 11, which is not a legal move, has none (-1). Only the second info
        // panel has a background.
        for (int n = 0; n < 4; n++)
        {
            assertTrue("legal moves are marked", board().getSquare(board().eng_getMoveData(n)[0]).baseImageID >= 0);
        }
        assertTrue(board().getSquare(11).baseImageID < 0);
        assertNull(activity.findViewById(R.id.Info1).getBackground());
        assertNotNull(activity.findViewById(R.id.Info2).getBackground());

        int move = legalMove(0);
        touch(move);
        boolean flipAnimated = false;
        for (int n = 11; n <= 88; n++)
        {
            // Only squares from 11 to 88 that getSquare returns are checked. Any square other than
            // the one played being animated shows that pieces flip.
            flipAnimated |= (n != move) && board().getSquare(n) != null && board().getSquare(n).beingAnimated;
        }
        assertTrue(flipAnimated);

        boolean thinkingShown = false;
        // Runs the main looper one task at a time so the Thinking view can be seen in between, and
        // calls waitForEngine whenever the looper has nothing left to do. The limit of 10000 steps
        // stops a hung search from running forever.
        for (int step = 0; step < 10000 && movesPlayed() < 2; step++)
        {
            thinkingShown |= activity.findViewById(R.id.Thinking).getVisibility() == View.VISIBLE;
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (shadowOf(Looper.getMainLooper()).isIdle())
            {
                waitForEngine();
            }
        }
        settle(10000);

        assertTrue("strength 23 shows the thinking animation", thinkingShown);
        assertEquals(2, movesPlayed());
        assertEquals(move, board().eng_getMoveFromHistory(0)[0]);
        int[] score = board().eng_getScore();
        assertEquals(String.valueOf(score[0]), text(R.id.Score1));
        assertEquals(String.valueOf(score[1]), text(R.id.Score2));
        // Once the CPU's reply is in, the Thinking view is hidden again and both score labels
        // match the engine's count.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.Thinking).getVisibility());
    }

    @Test
    public void twoPlayersTakeTurnsOnOneDevice()
    {
        launch();
        click(R.id.ButtonPlay);
        click(R.id.MediumButton);
        assertEquals("Player 1", text(R.id.Name1));
        assertEquals("Player 2", text(R.id.Name2));

        // In a two-player game each tap plays for whichever seat is to move, and the turn passes
        // after each tap, first to seat 1 and then back to seat 0.
        tap(legalMove(0));
        assertEquals(1, movesPlayed());
        assertEquals(1, board().eng_getCurrentPlayer());
        tap(legalMove(0));
        assertEquals(2, movesPlayed());
        assertEquals(0, board().eng_getCurrentPlayer());
    }

    @Test
    public void undoGoesBackToTheHumansTurn()
    {
        startOnePlayerGame(R.id.PlayAsWhite, R.id.Difficulty1);
        int move = legalMove(0);
        tap(move);
        assertEquals(2, movesPlayed());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ButtonUndo).getVisibility());
        // A piece is shown on a square by a floater image. Undo takes back both the human's move
        // and the CPU's reply, returning to the 2-2 start and hiding the undo button.
        assertTrue(board().getSquare(move).floaterImageID >= 0);

        click(R.id.ButtonUndo);
        assertEquals(0, movesPlayed());
        assertEquals(0, board().eng_getCurrentPlayer());
        assertEquals(2, board().eng_getScore()[0]);
        assertEquals(2, board().eng_getScore()[1]);
        assertTrue("the square loses its piece", board().getSquare(move).floaterImageID < 0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ButtonUndo).getVisibility());
    }

    @Test
    public void hintMarksTheSuggestedSquare()
    {
        startOnePlayerGame(R.id.PlayAsWhite, R.id.Difficulty1);
        // Menu item 7 is the hint. It stores a suggested empty square and draws it differently
        // from another legal square, while the move count stays at 0.
        menu(7);

        int hint = board().m_hintSquare;
        int other = legalMove(0) == hint ? legalMove(1) : legalMove(0);
        assertTrue(board().eng_getPieceOnBoard(hint) == ReversiGridView.EPieceNone && hint != other);
        assertNotEquals(board().getSquare(other).baseImageID, board().getSquare(hint).baseImageID);
        assertEquals("a hint plays nothing", 0, movesPlayed());
    }

    @Test
    public void dpadMovesTheSelectorAndCentrePlays()
    {
        startOnePlayerGame(R.id.PlayAsWhite, R.id.Difficulty1);
        key(KeyEvent.KEYCODE_DPAD_UP);
        // Pressing up moves the selector to row 3, and pressing centre plays square 34 (row 3,
        // column 4), after which the CPU answers, making 2 moves.
        assertEquals(3, board().m_selectorY);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(34, board().eng_getMoveFromHistory(0)[0]);
        assertEquals(2, movesPlayed());
    }

    @Test
    public void aGameLeftOrPausedIsResumed() throws Exception
    {
        startOnePlayerGame(R.id.PlayAsWhite, R.id.Difficulty2);
        tap(legalMove(0));
        int[] firstMove = board().eng_getMoveFromHistory(0);

        // Menu item 4 opens settings in the middle of a game; Back returns to the same game with
        // both moves still there.
        menu(4);
        assertNotNull(activity.findViewById(R.id.Board1));
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(2, movesPlayed());

        close();
        launch();
        click(R.id.ButtonPlay);
        // After a restart, ButtonPlay brings back the same moves, seats and strength. The
        // difficulty preference is 1 for the Difficulty2 button, so it counts from 0.
        assertEquals(2, movesPlayed());
        assertEquals(firstMove[0], board().eng_getMoveFromHistory(0)[0]);
        assertEquals(ReversiGridView.PLAYER_CPU, board().m_playerType[1]);
        assertEquals(ReversiActivity.difficultyArray[1], board().m_AIStrength);
        assertEquals(1, preferences().getInt("difficulty", -1));
        // openHandles counts streams left open on each file; the save written on close and the
        // read on resume must both have closed theirs.
        assertEquals("saving and resuming leave no file open", 0, openHandles("reversi-savegame.save") + openHandles("reversi-saverecords.save"));
    }

    @Test
    public void backOffersResignDrawAbandonOrCancelAndYesNoForTwo()
    {
        startOnePlayerGame(R.id.PlayAsWhite, R.id.Difficulty1);
        key(KeyEvent.KEYCODE_BACK);
        // In a one-player game, Back offers Abandon, Resign and Cancel. Cancel leaves the board in
        // place.
        assertNotNull(dialogView(R.id.AbandonButton));
        clickInDialog(R.id.CancelButton);
        assertNotNull(board());

        key(KeyEvent.KEYCODE_BACK);
        // Resigning goes to the setup screen and counts a loss on stats row 01 for the first
        // level.
        clickInDialog(R.id.ResignButton);
        assertNotNull(activity.findViewById(R.id.PlayAsWhite));
        click(R.id.NewGameSettings_ExitButton);
        click(R.id.StatsButton);
        assertEquals("1", text(R.id.LossText01));

        key(KeyEvent.KEYCODE_BACK);
        click(R.id.MediumButton);
        key(KeyEvent.KEYCODE_BACK);
        // In a two-player game Back shows only a yes/no question, and Yes removes the board.
        assertNull(dialogView(R.id.ResignButton));
        assertEquals(activity.getString(R.string.splat_confirm), dialogText(R.id.Text));
        clickInDialog(R.id.YesButton);
        assertNull(board());
    }

    @Test
    public void statsScreenShowsTheRecords() throws Exception
    {
        // level 1: 2 wins, 1 draw, 1 loss, +10; level 2: 1 loss, -3; level 3: 1 win, +5
        writeRecords(1, new int[][] { { 2, 1, 1, 10 }, { 0, 0, 1, -3 }, { 1, 0, 0, 5 } });
        launch();
        click(R.id.ButtonPlay);
        click(R.id.StatsButton);

        assertEquals("2", text(R.id.WinText01));
        assertEquals("1", text(R.id.DrawText01));
        assertEquals("1", text(R.id.LossText01));
        // Row 01 shows +2, its net margin of 10 over its 4 games with the remainder dropped; row
        // 02 shows -3 from a single game. Levels with no games show "-".
        assertEquals("+2", text(R.id.WinPCTText01));
        assertEquals("-3", text(R.id.WinPCTText02));
        assertEquals("-", text(R.id.DrawText03));
        assertEquals("-", text(R.id.WinPCTText04));
        // 10 + 1*10*5/7 + 4*10*0/2 + 9*10*2/2 = 107; (3 * 100 + 1 * 50) / 6 = 58
        assertEquals("Your rating: 107", text(R.id.Rating));
        assertEquals("Win rate: 58%", text(R.id.OverallPCT));
    }

    @Test
    public void settingsAreKeptAndRecommendOpensAChooser()
    {
        launch();
        click(R.id.ButtonPlay);
        click(R.id.SettingsButton);
        click(R.id.Board2);
        click(R.id.Piece2);
        // Read before the clicks because the starting value is not fixed. After clicking, the
        // check box and the full-screen flag must both have switched to the other setting.
        boolean statusBarHidden = ((CheckBox)activity.findViewById(R.id.Settings_CheckBox02)).isChecked();
        click(R.id.Settings_CheckBox01);
        click(R.id.Settings_CheckBox02);
        click(R.id.Settings_CheckBox03);
        click(R.id.Settings_CheckBox04);
        assertEquals(!statusBarHidden, (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        click(R.id.Settings_RecommendButton);
        assertEquals(activity.getString(R.string.recommend_warning), dialogText(R.id.Text));
        // Continue on the warning wraps a send intent carrying the recommendation subject in a
        // chooser, instead of starting the send directly.
        clickInDialog(R.id.ContinueButton);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.recommendation_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));

        click(R.id.Settings_ExitButton);
        close();
        // Board2 and Piece2 are saved as index 1. Reading with a default of true means the false
        // values below must have been written by the settings screen.
        assertEquals(1, preferences().getInt("boardSelection", 0));
        assertEquals(1, preferences().getInt("pieceSelection", 0));
        assertFalse(preferences().getBoolean("sfx", true));
        assertFalse(preferences().getBoolean("screenTransitions", true));
        assertFalse(preferences().getBoolean("showAids", true));
        assertEquals(!statusBarHidden, preferences().getBoolean("statusBar", statusBarHidden));
    }

    @Test
    public void helpAndItsRules()
    {
        launch();
        click(R.id.ButtonPlay);
        click(R.id.HelpButton);
        // The help text holds at least one link; the rules page is reached from it, and each Exit
        // goes back one level, first to help and then to the menu.
        assertTrue(((TextView)activity.findViewById(R.id.TextView02)).getUrls().length > 0);
        click(R.id.Help_RulesButton);
        assertEquals(activity.getString(R.string.help6), text(R.id.TextView05));
        click(R.id.Help_ExitButton);
        assertNotNull(activity.findViewById(R.id.Help_RulesButton));
        click(R.id.Help_ExitButton);
        assertNotNull(activity.findViewById(R.id.EasyButton));
    }

    @Test
    public void moreGamesOpenStorePages()
    {
        launch();
        click(R.id.ButtonPlay);
        click(R.id.HardButton);
        for (int id : new int[] { R.id.CrossPromImage01, R.id.CrossPromImage02, R.id.CrossPromImage03, R.id.CrossPromImage04 })
        {
            // All four promotion images are drawn, and the exit button is labelled with the back
            // string.
            assertNotNull(((ImageButton)activity.findViewById(id)).getDrawable());
        }
        assertEquals(activity.getString(R.string.back), text(R.id.CrossProm_ExitButton));

        click(R.id.CrossPromImage01);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Each image opens an ACTION_VIEW intent for a package page, and the view-all link opens a
        // page whose address ends in showAll=1.
        assertTrue(store.getDataString().contains("?p=uk.co.zalnovik."));
        click(R.id.CrossProm_ViewAll);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("showAll=1"));

        click(R.id.CrossProm_ExitButton);
        assertNotNull(activity.findViewById(R.id.EasyButton));
    }

    @Test
    public void eachScreenHasItsOptionsMenu()
    {
        launch();
        Menu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        // The opening screen's options menu has a single item, save and quit. In a game the same
        // menu is rebuilt with 6 items, including id 7, the hint.
        assertEquals(1, menu.size());
        assertEquals(activity.getString(R.string.save_and_quit), menu.getItem(0).getTitle());

        click(R.id.ButtonPlay);
        click(R.id.EasyButton);
        click(R.id.NewGameSettings_ContinueButton);
        activity.onPrepareOptionsMenu(menu);
        assertEquals(6, menu.size());
        assertNotNull(menu.findItem(7));

        // Within a game, menu item 9 opens stats, item 3 opens help, and item 5 finishes the
        // activity.
        menu(9);
        assertNotNull(activity.findViewById(R.id.Rating));
        menu(3);
        assertNotNull(activity.findViewById(R.id.Help_RulesButton));
        menu(5);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screensTransitionInAndOut()
    {
        launch();
        click(R.id.ButtonPlay);
        activity.findViewById(R.id.EasyButton).performClick();
        // A plain performClick, without settling, leaves the old menu on screen with its state at
        // GOING_OUT; the next screen appears only after the out-animation's message has run.
        assertEquals(AIF_LinearLayout.LAYOUT_STATE_GOING_OUT, screen().getLayoutState());
        assertNotNull("the menu stays while it goes out", activity.findViewById(R.id.EasyButton));
        settle(10000);
        assertNotNull(activity.findViewById(R.id.PlayAsWhite));
        assertEquals(AIF_LinearLayout.LAYOUT_STATE_IN, screen().getLayoutState());

        activity.findViewById(R.id.NewGameSettings_ContinueButton).performClick();
        // Running tasks one at a time catches the board just after it is added. It is locked, and
        // its screen is not yet IN, until settling lets the in-animation finish.
        for (int step = 0; step < 1000 && activity.findViewById(R.id.reversi) == null; step++)
        {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(board().isBoardLocked());
        assertNotEquals(AIF_LinearLayout.LAYOUT_STATE_IN, screen().getLayoutState());
        settle(10000);
        assertFalse(board().isBoardLocked());

        close();
        setPreference("screenTransitions", false);
        launch();
        activity.findViewById(R.id.ButtonPlay).performClick();
        // With transitions off, the saved game comes back without the demo. The board stays locked
        // until the queued layout message is handled, because that message is posted even when
        // there is no animation delay.
        assertFalse("without transitions the saved game comes back at once", board().isDemo());
        assertTrue(board().isBoardLocked());
        settle(10000);
        assertFalse(board().isBoardLocked());
    }

    @Test
    public void cpuMovingTwiceShowsANoticeOnce() throws Exception
    {
        // The CPU is at seat 1, and the saved moves leave seat 0 with no reply, so on resume the
        // activity shows the multimove notice before the CPU plays again.
        writeSavedGame(ReversiGridView.PLAYER_HUMAN, ReversiGridView.PLAYER_CPU, 1, 0, PASS_AFTER_SEAT_1);
        launch();
        click(R.id.ButtonPlay);
        assertEquals(activity.getString(R.string.multimove), dialogText(R.id.Text));
        assertEquals(8, movesPlayed());

        clickInDialog(R.id.ContinueButton);
        // Continue lets the CPU make its second move, stored as history entry 8. The multiMove
        // preference saved on close keeps the notice from showing again.
        assertEquals(9, movesPlayed());
        assertEquals(ReversiGridView.PLAYER_CPU, board().eng_getMoveFromHistory(8)[1]);
        close();
        assertTrue(preferences().getBoolean("multiMove", false));
    }

    @Test
    public void ratingPromptAtTheRunCountThreshold()
    {
        // A count of 0 shows no prompt on this run, but the next launch does show it. Answering No
        // stores -3000 as the run count and 1 as the rating counter.
        setPreference("runCount", 0);
        launch();
        assertFalse(dialogShowing());
        close();

        launch();
        assertEquals(activity.getString(R.string.rate_body), dialogText(R.id.Text));
        clickInDialog(R.id.NoButton);
        close();
        assertEquals(-3000, preferences().getInt("runCount", 0));
        assertEquals(1, preferences().getInt("ratingCounter", 0));
    }

    @Test
    public void volumeKeysAndDigitKeys()
    {
        startOnePlayerGame(R.id.PlayAsWhite, R.id.Difficulty1);
        AudioManager audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume keys are handled by the activity, and the key helper returns true for them.
        // Each press moves the music stream by exactly one step: 5 up to 6, then down twice to 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        tap(legalMove(0));
        // Focus is moved to the undo button first so that the digit key has to bring it back. The
        // focus listener firing shows the change went through the normal platform focus path, not
        // a field set directly.
        activity.findViewById(R.id.ButtonUndo).requestFocus();
        assertFalse(board().hasFocus());
        boolean[] toldOfFocus = { false };
        board().setOnFocusChangeListener((view, hasFocus) -> toldOfFocus[0] = hasFocus);
        key(KeyEvent.KEYCODE_5);
        assertTrue(board().hasFocus());
        assertTrue("the board's focus goes through the platform's handling", toldOfFocus[0]);
    }
}
