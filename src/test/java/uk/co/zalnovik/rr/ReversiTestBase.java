/*
 * Gives tests a ReversiActivity built through Robolectric's ActivityController, with helpers that
 * act as a user would and then call settle. settle alternates waiting for the engine's worker
 * threads with 20 ms steps of the main looper's clock. controller and activity are the shared
 * state every helper reads, so launch must come first. launch closes any earlier activity, and
 * tearDown closes whatever is left after each test. Other helpers write the save-game, records and
 * preference files under the app's context.
 */
package uk.co.zalnovik.rr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import uk.co.zalnovik.fireballUI.GridSquareBase;

/**
 * Drives ReversiActivity as a person would: launches, clicks, keys and taps on the board, with the
 * main looper idled and the engine's worker thread awaited.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReversiTestBase
{
    /** Eight moves after which seat 0 wipes seat 1 out by playing 46. */
    static final int[][] WIPE_OUT = { { 34, 0 }, { 33, 1 }, { 32, 0 }, { 24, 1 }, { 15, 0 }, { 64, 1 }, { 74, 0 }, { 35, 1 } };
    /** Eight moves whose last, by seat 1, leaves seat 0 without a move. */
    static final int[][] PASS_AFTER_SEAT_1 = { { 34, 0 }, { 33, 1 }, { 32, 0 }, { 22, 1 }, { 56, 0 }, { 31, 1 }, { 11, 0 }, { 13, 1 } };

    /**
     * Null when no activity is open; close sets it back to null so that launch and tearDown never
     * close twice, while activity keeps its last value.
     */
    ActivityController<ReversiActivity> controller;
    ReversiActivity activity;

    Context context()
    {
        return RuntimeEnvironment.getApplication();
    }

    ReversiActivity launch()
    {
        if (controller != null)
        {
            close();
        }
        // setup takes the activity through create, start and resume, so it is on screen before
        // settle lets its posted work run.
        controller = Robolectric.buildActivity(ReversiActivity.class).setup();
        activity = controller.get();
        settle(1000);
        return activity;
    }

    void close()
    {
        controller.pause().stop().destroy();
        // Waiting after destroy keeps an engine thread from outliving this activity and running
        // into the next launch or test.
        waitForEngine();
        controller = null;
    }

    @After
    public void tearDown()
    {
        if (controller != null)
        {
            close();
        }
    }

    /**
     * Runs the main looper for up to virtualMs of its clock, letting each engine search finish
     * first; it stops early once nothing is left to run.
     */
    void settle(long virtualMs)
    {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Each step is 20 ms, so settle(4000) takes at most 200 steps; waiting before and after
        // idling means a search started by a posted task ends before the next step, and what it
        // posts is seen by the check below.
        for (long t = 0; t < virtualMs; t += 20)
        {
            waitForEngine();
            looper.idleFor(Duration.ofMillis(20));
            waitForEngine();
            // An idle looper with no scheduled task time has nothing left to run now or later, so
            // settle(10000) usually returns long before ten virtual seconds.
            if (looper.isIdle() && looper.getNextScheduledTaskTime().equals(Duration.ZERO))
            {
                break;
            }
        }
    }

    static void waitForEngine()
    {
        boolean searching = true;
        while (searching)
        {
            searching = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
            {
                // Any live thread whose class is nested in ReversiGridView counts as a search; the
                // scan repeats, sleeping briefly, until none is alive, so this returns only once
                // every such thread has ended.
                if (t.getClass().getName().startsWith(ReversiGridView.class.getName() + "$"))
                {
                    searching = true;
                    SystemClock.sleep(1);
                }
            }
        }
    }

    void click(int id)
    {
        View v = activity.findViewById(id);
        v.performClick();
        settle(10000);
    }

    void clickInDialog(int id)
    {
        // Acts on the most recently created dialog even if it has been dismissed; dialogShowing
        // tells whether it is still up.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        settle(10000);
    }

    View dialogView(int id)
    {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    String dialogText(int id)
    {
        return ((TextView)ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    static boolean dialogShowing()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        // False as well when no dialog has been shown yet.
        return d != null && d.isShowing();
    }

    String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    void menu(int itemId)
    {
        shadowOf(activity).clickMenuItem(itemId);
        settle(10000);
    }

    boolean key(int keyCode)
    {
        // Only the down event's result is returned; the up event is sent so the key is released,
        // and its result is dropped.
        boolean used = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle(10000);
        return used;
    }

    ReversiGridView board()
    {
        return activity.mReversiView;
    }

    /** A finger down and up on the middle of a square of the board. */
    void touch(int square)
    {
        GridSquareBase sq = board().getSquare(square);
        // The touch lands on the centre of the square, for example posX 100 and sizeX 50 give x
        // 125.
        float x = sq.posX + sq.sizeX / 2f;
        float y = sq.posY + sq.sizeY / 2f;
        long now = SystemClock.uptimeMillis();
        board().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // No settle follows here, so a caller can inspect the board before the engine replies; tap
        // adds the settle.
        board().dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    void tap(int square)
    {
        touch(square);
        settle(10000);
    }

    int legalMove(int n)
    {
        // The list is regenerated for the current position first, and the first value of the n-th
        // entry's data is returned.
        board().eng_generateLegalMoves();
        return board().eng_getMoveData(n)[0];
    }

    /** From the splash through the one-player setup into a game at the given level. */
    void startOnePlayerGame(int sideButton, int levelButton)
    {
        launch();
        click(R.id.ButtonPlay);
        click(R.id.EasyButton);
        click(sideButton);
        click(levelButton);
        click(R.id.NewGameSettings_ContinueButton);
    }

    /** Writes a saved game in the format that ReversiGridView.SaveCurrentGame writes. */
    void writeSavedGame(int player0, int player1, int strength, int style, int[][] moves) throws Exception
    {
        try (FileOutputStream out = context().openFileOutput("reversi-savegame.save", Context.MODE_PRIVATE))
        {
            // A leading 2, then five ints through intToByteArray, then a fixed 256-byte history of
            // two bytes per move, square then seat, with unused bytes left zero. More than 128
            // moves overflows the array and throws ArrayIndexOutOfBoundsException.
            out.write(2);
            for (int value : new int[] { player0, player1, strength, style, moves.length })
            {
                out.write(ReversiGridView.intToByteArray(value));
            }
            byte[] history = new byte[256];
            for (int n = 0; n < moves.length; n++)
            {
                history[n * 2] = (byte)moves[n][0];
                history[n * 2 + 1] = (byte)moves[n][1];
            }
            out.write(history);
        }
    }

    /**
     * Writes a records file: a version byte, then wins, draws, losses and points of each of the ten
     * levels, those not given being zero.
     */
    void writeRecords(int version, int[][] levels) throws Exception
    {
        try (FileOutputStream out = context().openFileOutput("reversi-saverecords.save", Context.MODE_PRIVATE))
        {
            out.write(version);
            for (int n = 0; n < 10; n++)
            {
                // Levels past the end of the given array are written as four zeros, and each given
                // row writes as many ints as it holds.
                for (int value : (n < levels.length) ? levels[n] : new int[4])
                {
                    out.write(ReversiGridView.intToByteArray(value));
                }
            }
        }
    }

    /** How many files this process holds open on the app's file of that name (Linux's /proc). */
    int openHandles(String name) throws IOException
    {
        // toRealPath resolves symbolic links and throws if the file does not exist, so the path
        // can be compared with the resolved link targets under /proc/self/fd.
        Path file = context().getFileStreamPath(name).toPath().toRealPath();
        int count = 0;
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd")))
        {
            for (Path fd : fds)
            {
                try
                {
                    // A descriptor, such as the one of this directory stream, can close between
                    // listing and reading; that read fails, and the descriptor is not counted.
                    if (Files.readSymbolicLink(fd).equals(file)) count++;
                }
                catch (IOException closedMeanwhile)
                {
                }
            }
        }
        return count;
    }

    void setPreference(String name, Object value)
    {
        android.content.SharedPreferences.Editor editor = context().getSharedPreferences("reversi-prefs", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean)
            editor.putBoolean(name, (Boolean)value);
        else
            editor.putInt(name, (Integer)value);
        // commit writes the preference before returning, so an activity launched afterwards can
        // read it.
        editor.commit();
    }
}
