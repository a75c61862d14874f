/*
 * Launches the activity, lets the main looper run in virtual time so the splash's demo game
 * advances, then clicks Play and prints each screen twice over: first the visible texts, then the
 * board. show gathers the texts by walking the view tree under AIF_LinearLayout with texts, and
 * adds the score, move number and an 8 by 8 grid only when the activity has a board.
 */
package uk.co.zalnovik.rr;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;

/**
 * The start of the program under Robolectric, its host here: launches ReversiActivity, lets the
 * splash's demo game play, taps Play and prints what a person would see on each screen. It is no
 * test and asserts nothing; the README gives its command.
 */
public class ReversiLauncher extends ReversiTestBase
{
    @Test
    public void start()
    {
        launch();
        settle(4000);
        show("splash");
        settle(4000);
        show("splash, four seconds on");
        activity.findViewById(R.id.ButtonPlay).performClick();
        settle(3000);
        show("after Play");
    }

    private void show(String screen)
    {
        StringBuilder out = new StringBuilder("\n=== " + screen + " ===\n");
        texts(activity.findViewById(R.id.AIF_LinearLayout), out);
        // board() reads activity.mReversiView, which this check allows to be null; without it only
        // the texts are printed.
        if (board() != null)
        {
            int[] score = board().eng_getScore();
            out.append("board (X black, seat 0; O white, seat 1), ").append(score[0]).append(" - ").append(score[1])
               .append(", move ").append(board().eng_getCurrentMoveInHistory()).append('\n');
            for (int row = 1; row <= 8; row++)
            {
                for (int column = 1; column <= 8; column++)
                {
                    // Squares are numbered column + row * 10, so the top left is 11 and the bottom
                    // right 88, and a piece value v picks character v + 1 of " XO.", so 0 prints X
                    // and 1 prints O as the header says.
                    out.append(" XO.".charAt(1 + board().eng_getPieceOnBoard(column + row * 10))).append(' ');
                }
                out.append('\n');
            }
        }
        System.out.print(out);
    }

    private void texts(View view, StringBuilder out)
    {
        // Only visible TextViews print, but the recursion below enters every ViewGroup whatever
        // its visibility, so a visible TextView inside a hidden layout still prints.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
        {
            out.append("[").append(((TextView)view).getText()).append("]\n");
        }
        if (view instanceof ViewGroup)
        {
            for (int n = 0; n < ((ViewGroup)view).getChildCount(); n++)
            {
                texts(((ViewGroup)view).getChildAt(n), out);
            }
        }
    }
}
