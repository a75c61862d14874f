/*
 * Runs a Reversi game app as a single activity that swaps whole layouts between screens: splash,
 * promotion page, main menu, new-game settings, settings, two help pages, the game board and a
 * stats table. Every screen change starts in changeCurrentStage_Request, which saves or drops the
 * game in progress and then switches either at once or after the layout's exit animation. The
 * switch itself happens in changeCurrentStage_Final, which clears the old screen with
 * cleanUpStage, builds the new one and records the route on a small back stack. The board view
 * reports progress through ActivityHandler messages, and processNextGameStage then decides whether
 * the CPU moves, the human moves or the game-over dialog appears. Settings live in shared
 * preferences, per-level results in a small binary records file, and the game in progress in a
 * save file written by the board view.
 */
package uk.co.zalnovik.rr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.sdk.HeyzapLib;

import uk.co.zalnovik.fireballUI.GridBaseView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

public class ReversiActivity extends Activity
{
    private static final boolean VERSION_PAID = true;
    private static final boolean VERSION_FOR_AMAZON = true;

    
    /**
     * Screen ids kept in mAppState and on the back stack. The value -1 means "no screen" as a
     * state and "go back" as a request. No screen uses the value 8.
     */
    private static final int REVERSI_STATE_SPLASH = 0;
    private static final int REVERSI_STATE_CROSSPROM = 1;
    private static final int REVERSI_STATE_NEWGAME = 2;
    private static final int REVERSI_STATE_NEWGAME_SETTINGS = 3;
    private static final int REVERSI_STATE_SETTINGS = 4;
    private static final int REVERSI_STATE_HELP = 5;
    private static final int REVERSI_STATE_HELP2 = 6;
    private static final int REVERSI_STATE_GAMEPLAY = 7;
    private static final int REVERSI_STATE_STATS = 9;

    private static final String REVERSI_PREFS_NAME = "reversi-prefs";
    
    private static final String SAVED_RECORDS_NAME = "reversi-saverecords.save";

    private static final String SAVED_GAME_NAME = "reversi-savegame.save";
    
    /**
     * Capacity of the back stack. pushViewStack drops any push past this many entries, so very
     * deep navigation loses its newest entries rather than writing past the array.
     */
    private static final int MAX_STACK_ENTRIES = 20;

    public static final int MESSAGE_REVERSI_KICK_OFF_ADS = 999;
    /**
     * Message id that the handler answers by showing the rating dialog. onCreateReversiActivity
     * posts it when the run count reaches the next threshold.
     */
    public static final int MESSAGE_RATING_MESSAGE = 998;

    
    /**
     * Ids of the four image buttons on the promotion screen. Slot i shows crossPromImages[i], and
     * the click handler maps a tapped id back to the same index.
     */
    private static final int[] crossPromSlots = { R.id.CrossPromImage01, R.id.CrossPromImage02, R.id.CrossPromImage03,
        R.id.CrossPromImage04 };

    /**
     * Master order of the nine promotion images. It is copied into crossPromImages before each
     * shuffle, so every visit to the promotion screen starts from the same order.
     */
    private final int[] crossPromImages_Fixed = { 
            R.drawable.src_crossprom1, 
            R.drawable.src_crossprom2, 
            R.drawable.src_crossprom3,
            R.drawable.src_crossprom4, 
            R.drawable.src_crossprom5, 
            R.drawable.src_crossprom6,
            R.drawable.src_crossprom7, 
            R.drawable.src_crossprom8, 
            R.drawable.src_crossprom9, 
        };

    /**
     * Working copy that is shuffled each time the promotion screen is built. The click handler
     * reads it to turn a tapped slot into a store link, so it must match what the slots currently
     * show.
     */
    private int[] crossPromImages = { R.drawable.src_crossprom1, R.drawable.src_crossprom2, R.drawable.src_crossprom3,
            R.drawable.src_crossprom4, R.drawable.src_crossprom5, R.drawable.src_crossprom6, R.drawable.src_crossprom7,
            R.drawable.src_crossprom8, R.drawable.src_crossprom9 };

    /**
     * Number of entries on the back stack. The entries live in mViewStackContents[0] to
     * mViewStackContents[mViewStackCurrent-1], and the top entry is the last of these.
     */
    private int mViewStackCurrent = 0;
    private int mViewStackContents[] = new int[MAX_STACK_ENTRIES];

    /**
     * Win, draw and loss counts and summed score difference for one CPU difficulty level.
     * mStatsPerLevel holds one of these per level, indexed by mDifficulty.
     */
    public class StatsForLevel
    {
        public int mWins = 0;
        public int mDraws = 0;
        public int mLosses = 0;
        public int mPoints = 0;	// summed score difference, seen from the player's side

        StatsForLevel()
        {
        }
    }

    /**
     * Ten slots, one per difficulty level, all null until onCreateReversiActivity fills them.
     * restoreGame and saveCurrentGame read and write the slots in index order, and the stats
     * screen shows them in the same order.
     */
    private StatsForLevel mStatsPerLevel[] = new StatsForLevel[10];

    /**
     * Selected board and piece styles, each 0 or 1. The settings screen sets them, and they are
     * passed to initView each time a board view is built.
     */
    private int mBoardSelection;
    private int mPieceSelection;
    private boolean mShowThinking;
    private boolean mScreenTransitions;
    private boolean mShowAids;
    boolean mMultiMoveMessageDone;
    private boolean mHideStatusBar;

    /**
     * These are loaded from and saved to preferences. Only mHandicap is read elsewhere: in
     * testLeaveGame, a value of 0 or less in a single-player game brings up the four-choice leave
     * dialog.
     */
    private int mGameTimer;
    private int mMoveTimer;
    private int mHandicap;

    /**
     * Side played by the single human: 0 for the PlayAsWhite button and 1 for PlayAsBlack.
     * setUpNewMatch receives this value, or 2 when two humans play.
     */
    int mPlayAs;
    /**
     * Level index 0 to 9, chosen on the new-game settings screen. It picks the entries of
     * difficultyArray and styleArray for the CPU and the mStatsPerLevel slot that results go to.
     * It is read from preferences without a range check, so it must stay within 0 to 9.
     */
    int mDifficulty;

    /**
     * The two arrays are paired per level. Index i gives the strength and the style passed to
     * setUpNewMatch for level i+1, and getPlayerNameID matches a CPU's strength and style against
     * the same pairs to find its level label.
     */
    static final int[] difficultyArray = { 1, 2, 3, 4, 6, 11, 13, 17, 23, 30 };
    static final int[] styleArray = { 100663360, 67108928, 67108960, 33554496, 33554464, 0,
            256, 128, 32, 0 };

    /**
     * 1 for a game against the CPU and 2 for two humans. The main-menu buttons set it, and it is
     * saved in preferences.
     */
    int mHumanPlayers;

    /**
     * Coarse screen classes worked out once in onCreateReversiActivity. The aspect picks one of
     * three game layouts. The size changes the splash button text size and the default for hiding
     * the status bar.
     */
    private int mGeneralScreenSize = 1;
    private int mGeneralScreenAspect = 1;
    private float mScreenDensity;
    
    private static final int SCREEN_SIZE_SMALL = 0;
    private static final int SCREEN_SIZE_MEDIUM = 1;
    private static final int SCREEN_SIZE_LARGE = 2;
    private static final int SCREEN_ASPECT_SHORT = 0;
    private static final int SCREEN_ASPECT_MEDIUM = 1;
    private static final int SCREEN_ASPECT_LONG = 2;

    /**
     * Created in onCreateReversiActivity. The click handler, the dialogs and the handler all play
     * sounds through it, so it must exist before any screen is shown.
     */
    SoundManager mSoundManager;

    /**
     * Indexes into sfxResourceIDs, and so into the sound manager's loaded ids. Both sounds are
     * loaded in this order in onCreateReversiActivity.
     */
    private static final int SFX_SELECT = 0;
    private static final int SFX_PIECEDROP = 1;

    private static final int[] sfxResourceIDs = { 
        R.raw.select, 
        R.raw.piecedrop
    }; 

    /**
     * The activity itself, used as the Context for the package check and the Heyzap calls in
     * processStatsAtEndOfGame.
     */
    private Activity mActivityContext;

    /**
     * Board view of the current screen. It is set on the splash and game screens and cleared to
     * null by cleanUpStage. Code that runs only on those screens calls it without a null check.
     */
    ReversiGridView mReversiView = null;

    /**
     * One handler serves board messages, layout animation messages and the rating prompt.
     * onDestroyReversiActivity drops its queued messages and sets it to null.
     */
    private ActivityHandler mActivityHandler = new ActivityHandler();

    private Typeface mChessFont = null;

    /**
     * Current screen and the screen before it, both -1 until the first screen is built.
     * changeCurrentStage_Final updates the two together before it tears down the previous screen.
     */
    private int mAppState = -1;
    private int mAppState_Previous = -1;

    /**
     * Set by onPause and cleared by onResume. While it is set, processNextGameStage neither starts
     * a CPU search nor resets the d-pad selection.
     */
    private boolean mIsPaused = false;

    /**
     * When false, Play Again in a two-player game also calls setUpNewMatch with the saved side and
     * level.
     */
    private boolean mFlip2PBoard;
    private boolean mEnpassantMessageDone;
    private boolean mCastlingMessageDone;
    private boolean mNewFeatureMessageDone_ShowThinking;
    private boolean mLastIntroSoundChoice;
    private boolean mShowTimers;

    /**
     * Launch counter that drives the rating prompt. It starts at -2, rises by one per launch, and
     * either answer in the rating dialog pushes it far negative. mRatingMessageCounter counts the
     * prompts already queued against ratingMessageThresholds.
     */
    private int mRunCount;
    int mRatingMessageCounter;
    
    /**
     * Cleared each time the game screen is built. While it is false, testLeaveGame asks for
     * confirmation before a game can be left through back or New Game.
     */
    boolean mBackIsAllowed;

    /**
     * Target stage held while the exit animation runs. The MESSAGE_LAYOUT_OUT case passes it to
     * changeCurrentStage_Final, where -1 means go back.
     */
    private int mMoveToAfterDismissLayout;

    /**
     * One listener is shared by every button on every screen. Each screen registers it in
     * changeCurrentStage_Final, and cleanUpStage removes it. It acts on the view id and always
     * ends by playing the select sound.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.CrossPromImage01:
                case R.id.CrossPromImage02:
                case R.id.CrossPromImage03:
                case R.id.CrossPromImage04:
                {
                    // Turns the tapped image id into 0 to 3, the same index used by
                    // crossPromSlots, so crossPromImages[slot] is the image that slot currently
                    // shows.
                    int slot = 0;

                    if (v.getId() == R.id.CrossPromImage02)
                        slot = 1;
                    else
                    if (v.getId() == R.id.CrossPromImage03)
                        slot = 2;
                    else
                    if (v.getId() == R.id.CrossPromImage04)
                        slot = 3;

                    String storeLink = null;

                    // Each of the nine images maps to its own store page. An image not listed here
                    // leaves storeLink null, and nothing opens.
                    switch (crossPromImages[slot])
                    {
                        case R.drawable.src_crossprom1:
                            storeLink = "http://www.amazon.com/gp/mas/dl/android?p=uk.co.zalnovik.moveitfree";
                            break;

                        case R.drawable.src_crossprom2:
                            storeLink = "http://www.amazon.com/gp/mas/dl/android?p=uk.co.zalnovik.sudokufree";
                            break;

                        case R.drawable.src_crossprom3:
                            storeLink = "http://www.amazon.com/gp/mas/dl/android?p=uk.co.zalnovik.backgammonfree";
                            break;

                        case R.drawable.src_crossprom4:
                            storeLink = "http://www.amazon.com/gp/mas/dl/android?p=uk.co.zalnovik.chessfree";
                            break;

                        case R.drawable.src_crossprom5:
                            storeLink = "http://www.amazon.com/gp/mas/dl/android?p=uk.co.zalnovik.checkersfree";
                            break;

                        case R.drawable.src_crossprom6:
                            storeLink = "http://www.amazon.com/gp/mas/dl/android?p=uk.co.zalnovik.fialfree";
                            break;

                        case R.drawable.src_crossprom7:
                            storeLink = "http://www.amazon.com/gp/mas/dl/android?p=uk.co.zalnovik.spadesfree";
                            break;

                        case R.drawable.src_crossprom8:
                            storeLink = "http://www.amazon.com/gp/mas/dl/android?p=uk.co.zalnovik.heartsfree";
                            break;

                        case R.drawable.src_crossprom9:
                            storeLink = "http://www.amazon.com/gp/mas/dl/android?p=uk.co.zalnovik.gofree";
                            break;
                    }

                    if (storeLink != null)
                    {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                        storeIntent.setData(Uri.parse(storeLink));
                        // Opening the page throws when no app handles the view intent. The
                        // exception is swallowed, so the tap simply does nothing.
                        try
                        {
                            startActivity(storeIntent);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                break;

                case R.id.CrossProm_ViewAll:
                {
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                    storeIntent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=uk.co.zalnovik.rr&showAll=1"));
                    try
                    {
                        startActivity(storeIntent);
                    }
                    catch (Exception e)
                    {
                    }
                }
                break;

                case R.id.CrossProm_ExitButton:
                {
                    // When the screen before this one was the splash, the button moves forward
                    // instead of back: a readable save file resumes the game, and otherwise the
                    // main menu opens. From any other screen the button acts as back.
                    if (mAppState_Previous == REVERSI_STATE_SPLASH)
                    {
                        try
                        {
                            // Opening and closing the save file only tests that it exists.
                            // FileNotFoundException is a subclass of IOException, so a missing
                            // file lands in the catch.
                            openFileInput(SAVED_GAME_NAME).close();
                            changeCurrentStage_Request(REVERSI_STATE_GAMEPLAY, false);
                        }
                        catch (IOException e)
                        {
                            changeCurrentStage_Request(REVERSI_STATE_NEWGAME, false);
                        }
                    }
                    else
                    {
                        changeCurrentStage_Request(-1, false);
                    }
                }
                break;

                case R.id.Help_ExitButton:
                {
                    changeCurrentStage_Request(-1, false);
                }
                break;

                case R.id.Help_RulesButton:
                {
                    changeCurrentStage_Request(REVERSI_STATE_HELP2, false);
                }
                break;

                case R.id.ButtonUndo:
                {
                    // Undo works only while the board can be interrupted and the match is still
                    // running. During a hint search it only stops the search. Otherwise it stops
                    // any search, takes back one move and calls processNextGameStage, which starts
                    // the CPU again if the rewind left it to move.
                    if (mReversiView.IsGameInterruptibleNow() && !mReversiView.isMatchOver())
                    {
                        if (mReversiView.isHintThinkingInProgress())
                        {
                            mReversiView.abandonAISearch();
                        }
                        else
                        {
                            mReversiView.abandonAISearch();
                            mReversiView.rewindSingleMove(false);

                            processNextGameStage();
                        }
                    }
                }
                break;

                case R.id.EasyButton:
                {
                    // One human: go to the settings screen to pick a side and a level before play.
                    mHumanPlayers = 1;
                    changeCurrentStage_Request(REVERSI_STATE_NEWGAME_SETTINGS, false);
                }
                break;

                case R.id.MediumButton:
                {
                    // Two humans: skip side and level and go straight to the board.
                    mHumanPlayers = 2;
                    changeCurrentStage_Request(REVERSI_STATE_GAMEPLAY, false);
                }
                break;

                case R.id.SettingsButton:
                {
                    changeCurrentStage_Request(REVERSI_STATE_SETTINGS, false);
                }
                break;

                case R.id.HelpButton:
                {
                    changeCurrentStage_Request(REVERSI_STATE_HELP, false);
                }
                break;

                case R.id.StatsButton:
                {
                    changeCurrentStage_Request(REVERSI_STATE_STATS, false);
                }
                break;

                case R.id.HardButton:
                {
                    changeCurrentStage_Request(REVERSI_STATE_CROSSPROM, false);
                }
                break;

                case R.id.PlayAsWhite:
                case R.id.PlayAsBlack:
                {
                    ((ImageButton)findViewById(R.id.PlayAsWhite)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.PlayAsBlack)).setAlpha(128);
                    ((ImageButton)v).setAlpha(255);

                    if (v.getId() == R.id.PlayAsWhite)
                        mPlayAs = 0;
                    else
                        mPlayAs = 1;
                }
                break;

                case R.id.Difficulty1:
                case R.id.Difficulty2:
                case R.id.Difficulty3:
                case R.id.Difficulty4:
                case R.id.Difficulty5:
                case R.id.Difficulty6:
                case R.id.Difficulty7:
                case R.id.Difficulty8:
                case R.id.Difficulty9:
                case R.id.Difficulty10:
                {
                    ((ImageButton)findViewById(R.id.Difficulty1)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty2)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty3)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty4)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty5)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty6)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty7)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty8)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty9)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty10)).setAlpha(128);
                    ((ImageButton)v).setAlpha(255);

                    // Button n sets mDifficulty to n-1, so Difficulty1 gives 0 and Difficulty10,
                    // reached by the final else, gives 9.
                    if (v.getId() == R.id.Difficulty1)
                        mDifficulty = 0;
                    else
                    if (v.getId() == R.id.Difficulty2)
                        mDifficulty = 1;
                    else
                    if (v.getId() == R.id.Difficulty3)
                        mDifficulty = 2;
                    else
                    if (v.getId() == R.id.Difficulty4)
                        mDifficulty = 3;
                    else
                    if (v.getId() == R.id.Difficulty5)
                        mDifficulty = 4;
                    else
                    if (v.getId() == R.id.Difficulty6)
                        mDifficulty = 5;
                    else
                    if (v.getId() == R.id.Difficulty7)
                        mDifficulty = 6;
                    else
                    if (v.getId() == R.id.Difficulty8)
                        mDifficulty = 7;
                    else
                    if (v.getId() == R.id.Difficulty9)
                        mDifficulty = 8;
                    else
                        mDifficulty = 9;
                }
                break;

                case R.id.NewGameSettings_ContinueButton:
                {
                    changeCurrentStage_Request(REVERSI_STATE_GAMEPLAY, false);
                }
                break;

                case R.id.NewGameSettings_ExitButton:
                {
                    changeCurrentStage_Request(-1, false);
                }
                break;

                case R.id.Board1:
                case R.id.Board2:
                {
                    ((ImageButton)findViewById(R.id.Board1)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Board2)).setAlpha(128);
                    ((ImageButton)v).setAlpha(255);

                    if (v.getId() == R.id.Board1)
                        mBoardSelection = 0;
                    else
                        mBoardSelection = 1;
                }
                break;

                case R.id.Piece1:
                case R.id.Piece2:
                {
                    ((ImageButton)findViewById(R.id.Piece1)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Piece2)).setAlpha(128);
                    ((ImageButton)v).setAlpha(255);

                    if (v.getId() == R.id.Piece1)
                        mPieceSelection = 0;
                    else
                        mPieceSelection = 1;
                }
                break;

                case R.id.Settings_CheckBox01:
                {
                    if (((CheckBox)v).isChecked())
                        mSoundManager.mSfxOn = true;
                    else
                        mSoundManager.mSfxOn = false;

                    // The sound choice is also copied to mLastIntroSoundChoice, so the splash
                    // check box shows it on the next visit.
                    mLastIntroSoundChoice = mSoundManager.mSfxOn;
                }
                break;

                case R.id.Settings_CheckBox02:
                {
                    // The window flags change at once, so the current screen enters or leaves full
                    // screen right away. The flag is also saved and reapplied in
                    // onCreateReversiActivity.
                    if (((CheckBox)v).isChecked())
                    {
                        mHideStatusBar = true;
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    }
                    else
                    {
                        mHideStatusBar = false;
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    }
                }
                break;

                case R.id.Settings_CheckBox03:
                {
                    if (((CheckBox)v).isChecked())
                        mScreenTransitions = true;
                    else
                        mScreenTransitions = false;

                    // The new setting is pushed to the current layout at once when it has an
                    // AIF_LinearLayout, so the next screen change follows it.
                    if (findViewById(R.id.AIF_LinearLayout) != null)
                    {
                        ((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).setAnimationsActive(mScreenTransitions);
                    }
                }
                break;

                case R.id.Settings_CheckBox04:
                {
                    if (((CheckBox)v).isChecked())
                        mShowAids = true;
                    else
                        mShowAids = false;

                    if (findViewById(R.id.AIF_LinearLayout) != null)
                    {
                        ((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).setAnimationsActive(mScreenTransitions);
                    }
                }
                break;

                case R.id.Settings_ExitButton:
                {
                    changeCurrentStage_Request(-1, false);
                }
                break;

                case R.id.Settings_RecommendButton:
                {
                    // Shows the notice dialog. Its Continue button opens the share chooser.
                    showDialog(REVERSI_DIALOG_RECOMMEND_WARNING);
                }
                break;

                case R.id.ButtonPlay:
                {
                    // The splash check box sets whether sound plays, and the choice is remembered
                    // for the next splash.
                    mSoundManager.mSfxOn = ((CheckBox)findViewById(R.id.Intro_CheckBox)).isChecked();
                    mLastIntroSoundChoice = mSoundManager.mSfxOn;

                    try
                    {
                        openFileInput(SAVED_GAME_NAME).close();

                        // saved game exists, so skip over the new game screen.
                        changeCurrentStage_Request(REVERSI_STATE_GAMEPLAY, false);
                    }
                    catch (IOException e)
                    {
                        changeCurrentStage_Request(REVERSI_STATE_NEWGAME, false);
                    }
                }
                break;

                case R.id.Stats_ExitButton:
                {
                    changeCurrentStage_Request(-1, false);
                }
                break;
            }

            // Played after every click, including one that has just requested a screen change.
            mSoundManager.playSound(SFX_SELECT);
        }
    };

    
    /**
     * Returns a string resource id for the name of player 0 or 1. Two humans get player1 and
     * player2. Otherwise the human is player, and the CPU's short name includes its level, found
     * by matching the board's strength and style against the paired arrays; for example, strength
     * 6 with styleArray[4] gives cpu_5. With screenReader set, the CPU keeps the plain cpu name.
     * With no board view the result is player.
     */
    private int getPlayerNameID(int whichPlayer, boolean screenReader)
    {
        int returnValue;
        
        if (mReversiView != null)
        {
            boolean bothHuman = (mReversiView.m_playerType[0] == ReversiGridView.PLAYER_HUMAN) && (mReversiView.m_playerType[1] == ReversiGridView.PLAYER_HUMAN);
            
            int player1, player2;
            
            if (bothHuman)
            {
                player1 = R.string.player1;
                player2 = R.string.player2;                
            }
            else
            {
                // add the difficulty to the CPU name (e.g. CPU #7)
                int cpuName = R.string.cpu;
                
                if (!screenReader)
                {
                    cpuName = R.string.cpu_short;
                    
                    // If no pair matches, the short CPU name without a level is kept.
                    if ((mReversiView.m_AIStrength == ReversiActivity.difficultyArray[0]) && (mReversiView.m_AIStyle == ReversiActivity.styleArray[0]))
                        cpuName = R.string.cpu_1;
                    else
                    if ((mReversiView.m_AIStrength == ReversiActivity.difficultyArray[1]) && (mReversiView.m_AIStyle == ReversiActivity.styleArray[1]))
                        cpuName = R.string.cpu_2;
                    else
                    if ((mReversiView.m_AIStrength == ReversiActivity.difficultyArray[2]) && (mReversiView.m_AIStyle == ReversiActivity.styleArray[2]))
                        cpuName = R.string.cpu_3;
                    else
                    if ((mReversiView.m_AIStrength == ReversiActivity.difficultyArray[3]) && (mReversiView.m_AIStyle == ReversiActivity.styleArray[3]))
                        cpuName = R.string.cpu_4;
                    else
                    if ((mReversiView.m_AIStrength == ReversiActivity.difficultyArray[4]) && (mReversiView.m_AIStyle == ReversiActivity.styleArray[4]))
                        cpuName = R.string.cpu_5;
                    else
                    if ((mReversiView.m_AIStrength == ReversiActivity.difficultyArray[5]) && (mReversiView.m_AIStyle == ReversiActivity.styleArray[5]))
                        cpuName = R.string.cpu_6;
                    else
                    if ((mReversiView.m_AIStrength == ReversiActivity.difficultyArray[6]) && (mReversiView.m_AIStyle == ReversiActivity.styleArray[6]))
                        cpuName = R.string.cpu_7;
                    else
                    if ((mReversiView.m_AIStrength == ReversiActivity.difficultyArray[7]) && (mReversiView.m_AIStyle == ReversiActivity.styleArray[7]))
                        cpuName = R.string.cpu_8;
                    else
                    if ((mReversiView.m_AIStrength == ReversiActivity.difficultyArray[8]) && (mReversiView.m_AIStyle == ReversiActivity.styleArray[8]))
                        cpuName = R.string.cpu_9;
                    else
                    if ((mReversiView.m_AIStrength == ReversiActivity.difficultyArray[9]) && (mReversiView.m_AIStyle == ReversiActivity.styleArray[9]))
                        cpuName = R.string.cpu_10;
                }  

                player1 = (mReversiView.m_playerType[0] == ReversiGridView.PLAYER_HUMAN)? R.string.player : cpuName;
                player2 = (mReversiView.m_playerType[1] == ReversiGridView.PLAYER_HUMAN)? R.string.player : cpuName;               
            }
            
            returnValue = (whichPlayer == 0)? player1 : player2;
        }
        else
        {
            returnValue = R.string.player;
        }
        
        return returnValue;
    }

    /**
     * Pops the top screen id, or returns -1 when the stack is empty. changeCurrentStage_Final
     * treats -1 as leaving the app.
     */
    final int popViewStack()
    {
        int returnState = -1;

        if (mViewStackCurrent > 0)
        {
            mViewStackCurrent--;
            returnState = mViewStackContents[mViewStackCurrent];
        }

        return returnState;
    }

    /**
     * Pushes a screen id if there is room. Past MAX_STACK_ENTRIES the push is dropped without
     * notice.
     */
    private void pushViewStack(int viewState)
    {
        if (mViewStackCurrent < MAX_STACK_ENTRIES)
        {
            mViewStackContents[mViewStackCurrent] = viewState;
            mViewStackCurrent++;
        }
    }
    
    /**
     * Performs a screen change at once. theNewStage -1 goes back to the popped screen and finishes
     * the activity if nothing is left. Any other value goes forward and pushes the old screen,
     * except the promotion screen, which is never pushed, so back from the screen after it skips
     * it. The old screen is torn down before setContentView replaces it, because cleanUpStage
     * looks up its views in the current content.
     */
    public void changeCurrentStage_Final(int theNewStage)
    {
        mAppState_Previous = mAppState;

    
        if (theNewStage != -1)
        {
            mAppState = theNewStage;
            
            if (mAppState_Previous != REVERSI_STATE_CROSSPROM)
            {
                // On the first call mAppState_Previous is -1, so -1 is pushed under the splash,
                // and popping back to it later finishes the activity. For example, going from the
                // splash to the board leaves [-1, SPLASH, NEWGAME, NEWGAME_SETTINGS] after the
                // extra pushes in the game case. Back then walks through settings, menu and
                // splash, and then quits.
                pushViewStack(mAppState_Previous);
            }
            
            // Starting a game from the main menu skips the settings screen. Pushing the settings
            // entry here makes back from the game land on the settings screen rather than the
            // menu.
            if ((theNewStage == REVERSI_STATE_GAMEPLAY) && (mAppState_Previous == REVERSI_STATE_NEWGAME))
            {
                // if we are doing a new game from the main menu, push a dummy entry for new game settings
                pushViewStack(REVERSI_STATE_NEWGAME_SETTINGS);
            }            
        }
        else
        {
            mAppState = popViewStack();
    
            if (mAppState == -1)
            {
                finish();
                return;
            }
        }
            
        // Runs with the old screen's ids while its layout is still in place. Nothing happens when
        // the old state is -1.
        cleanUpStage(mAppState_Previous);

        
        // Display size in pixels; it drives the splash text sizes.
        Display display = getWindowManager().getDefaultDisplay(); 
        int width = display.getWidth();
        int height = display.getHeight();

        switch (mAppState)
        {
            case REVERSI_STATE_SPLASH:
            {
                setContentView(R.layout.splash);
                
                mReversiView = (ReversiGridView)findViewById(R.id.reversi);
                // The splash builds a board view with no controls and sets up a match with side
                // -1, strength 1 and style 0. restoreGame(true) then loads only the records file
                // and leaves the saved game untouched.
                mReversiView.initView(mActivityHandler, null, null, null, null, null, null, mShowAids, false, false, false, mBoardSelection, mPieceSelection);
                mReversiView.setUpNewMatch(-1, 1, 0);

                restoreGame(true);

                findViewById(R.id.ButtonPlay).requestFocus();
                
                CheckBox checkBox = ((CheckBox)findViewById(R.id.Intro_CheckBox));
                checkBox.setChecked(mLastIntroSoundChoice);

                findViewById(R.id.hzbutton).setVisibility(View.INVISIBLE);

                // Text sizes scale with the screen in pixels. A 480 x 800 screen gives 480/24 = 20
                // px for the title and 800/26 = 30 px for the Play button, or 800/36 = 22 px on a
                // large screen.
                int textSize = width / 24;
                int buttonSize = height / 26;
                
                if (mGeneralScreenSize == SCREEN_SIZE_LARGE)
                {
                    buttonSize = height / 36;
                }
                
                ((TextView)findViewById(R.id.TextView01)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                ((Button)findViewById(R.id.ButtonPlay)).setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize);
                
                checkBox.setTypeface(mChessFont, Typeface.BOLD);
                ((Button)findViewById(R.id.ButtonPlay)).setTypeface(mChessFont, Typeface.BOLD);

                findViewById(R.id.ButtonPlay).setOnClickListener(mClickListener);
            }
            break;
            
            case REVERSI_STATE_CROSSPROM:
            {
                setContentView(R.layout.crossprom);
                
                // The exit button reads continue when the stack holds at most two entries, as
                // after the splash ([-1, SPLASH]), and back when the stack is deeper.
                if (mViewStackCurrent <= 2)
                {
                    ((TextView)findViewById(R.id.CrossProm_ExitButton)).setText(R.string.continue_message);
                }
                else
                {
                    ((TextView)findViewById(R.id.CrossProm_ExitButton)).setText(R.string.back);
                }
                
                findViewById(R.id.CrossProm_ExitButton).requestFocus();

                ((TextView)findViewById(R.id.TextView01)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.CrossProm_ViewAll)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.CrossProm_ExitButton)).setTypeface(mChessFont, Typeface.BOLD);

                Random generator = new Random();
                
                int i;
                int randIndex1, randIndex2, temp;
                
                // Restores the fixed order first, so repeated visits shuffle from the same start.
                for (i = 0; i < crossPromImages.length; i++) crossPromImages[i] = crossPromImages_Fixed[i];
    
                // Eighteen random swaps of two positions, each drawn from 0 to length-2. The last
                // image never moves during the shuffle, so the shuffle alone never puts it in one
                // of the first four slots.
                for (i = 0; i < crossPromImages.length * 2; i++)
                {
                    // shuffle...
                    randIndex1 = generator.nextInt(crossPromImages.length-1);
                    randIndex2 = generator.nextInt(crossPromImages.length-1);
                    
                    temp = crossPromImages[randIndex1];
                    crossPromImages[randIndex1] = crossPromImages[randIndex2];
                    crossPromImages[randIndex2] = temp;
                }
                
                // With a one-in-five chance, the last image is swapped into one of the four
                // visible slots, so it appears less often than the other eight.
                if (generator.nextInt(5) == 0)
                {
                    // 20% chance: swap the last image into one of the visible slots
                    int slotIndex = generator.nextInt(4);
                    int lastIndex = crossPromImages.length-1;
                    
                    temp = crossPromImages[slotIndex];
                    crossPromImages[slotIndex] = crossPromImages[lastIndex];
                    crossPromImages[lastIndex] = temp;            
                }
                
                // Only the first four entries are shown, one per slot.
                for (i = 0; i < 4; i++)
                {
                    ((ImageButton)findViewById(crossPromSlots[i])).setImageResource(crossPromImages[i]);
                }
                
                findViewById(R.id.CrossPromImage01).setOnClickListener(mClickListener);
                findViewById(R.id.CrossPromImage02).setOnClickListener(mClickListener);
                findViewById(R.id.CrossPromImage03).setOnClickListener(mClickListener);
                findViewById(R.id.CrossPromImage04).setOnClickListener(mClickListener);
                findViewById(R.id.CrossProm_ViewAll).setOnClickListener(mClickListener);
                findViewById(R.id.CrossProm_ExitButton).setOnClickListener(mClickListener);
            }
            break;
                
            case REVERSI_STATE_NEWGAME:
            {
                setContentView(R.layout.newgame);
                
                findViewById(R.id.EasyButton).requestFocus();

                ((Button)findViewById(R.id.EasyButton)).setTypeface(mChessFont, Typeface.BOLD);
                ((Button)findViewById(R.id.MediumButton)).setTypeface(mChessFont, Typeface.BOLD);
                ((Button)findViewById(R.id.SettingsButton)).setTypeface(mChessFont, Typeface.BOLD);
                ((Button)findViewById(R.id.HardButton)).setTypeface(mChessFont, Typeface.BOLD);
                ((Button)findViewById(R.id.HelpButton)).setTypeface(mChessFont, Typeface.BOLD);
                ((Button)findViewById(R.id.StatsButton)).setTypeface(mChessFont, Typeface.BOLD);
                
                findViewById(R.id.EasyButton).setOnClickListener(mClickListener);
                findViewById(R.id.MediumButton).setOnClickListener(mClickListener);
                findViewById(R.id.SettingsButton).setOnClickListener(mClickListener);
                findViewById(R.id.HardButton).setOnClickListener(mClickListener);
                findViewById(R.id.HelpButton).setOnClickListener(mClickListener);
                findViewById(R.id.StatsButton).setOnClickListener(mClickListener);
            }
            break;
            
            case REVERSI_STATE_NEWGAME_SETTINGS:
            {
                setContentView(R.layout.newgamesettings);
                
                // With one human, the side and level buttons show the saved choice. With two
                // humans they are greyed, dimmed and disabled, because neither setting applies.
                if (mHumanPlayers == 1)
                {
                    ((ImageButton)findViewById(R.id.PlayAsWhite)).setAlpha((mPlayAs == 0)? 255 : 128);
                    ((ImageButton)findViewById(R.id.PlayAsBlack)).setAlpha((mPlayAs == 1)? 255 : 128);

                    ((ImageButton)findViewById(R.id.Difficulty1)).setAlpha((mDifficulty == 0)? 255 : 128);
                    ((ImageButton)findViewById(R.id.Difficulty2)).setAlpha((mDifficulty == 1)? 255 : 128);
                    ((ImageButton)findViewById(R.id.Difficulty3)).setAlpha((mDifficulty == 2)? 255 : 128);
                    ((ImageButton)findViewById(R.id.Difficulty4)).setAlpha((mDifficulty == 3)? 255 : 128);
                    ((ImageButton)findViewById(R.id.Difficulty5)).setAlpha((mDifficulty == 4)? 255 : 128);
                    ((ImageButton)findViewById(R.id.Difficulty6)).setAlpha((mDifficulty == 5)? 255 : 128);
                    ((ImageButton)findViewById(R.id.Difficulty7)).setAlpha((mDifficulty == 6)? 255 : 128);
                    ((ImageButton)findViewById(R.id.Difficulty8)).setAlpha((mDifficulty == 7)? 255 : 128);
                    ((ImageButton)findViewById(R.id.Difficulty9)).setAlpha((mDifficulty == 8)? 255 : 128);
                    ((ImageButton)findViewById(R.id.Difficulty10)).setAlpha((mDifficulty == 9)? 255 : 128);
                }
                else
                {
                    ((TextView)findViewById(R.id.TextView02)).setTextColor(Color.GRAY);
                    ((TextView)findViewById(R.id.TextView03)).setTextColor(Color.GRAY);
                    
                    ((ImageButton)findViewById(R.id.PlayAsWhite)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.PlayAsBlack)).setAlpha(128);

                    ((ImageButton)findViewById(R.id.Difficulty1)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty2)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty3)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty4)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty5)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty6)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty7)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty8)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty9)).setAlpha(128);
                    ((ImageButton)findViewById(R.id.Difficulty10)).setAlpha(128);
                    
                    findViewById(R.id.PlayAsWhite).setEnabled(false);
                    findViewById(R.id.PlayAsBlack).setEnabled(false);

                    findViewById(R.id.Difficulty1).setEnabled(false);
                    findViewById(R.id.Difficulty2).setEnabled(false);
                    findViewById(R.id.Difficulty3).setEnabled(false);
                    findViewById(R.id.Difficulty4).setEnabled(false);
                    findViewById(R.id.Difficulty5).setEnabled(false);
                    findViewById(R.id.Difficulty6).setEnabled(false);
                    findViewById(R.id.Difficulty7).setEnabled(false);
                    findViewById(R.id.Difficulty8).setEnabled(false);
                    findViewById(R.id.Difficulty9).setEnabled(false);
                    findViewById(R.id.Difficulty10).setEnabled(false);
                }

                ((TextView)findViewById(R.id.TextView01)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.TextView02)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.TextView03)).setTypeface(mChessFont, Typeface.BOLD);
                
                ((Button)findViewById(R.id.NewGameSettings_ContinueButton)).setTypeface(mChessFont, Typeface.BOLD);
                ((Button)findViewById(R.id.NewGameSettings_ExitButton)).setTypeface(mChessFont, Typeface.BOLD);
    
                findViewById(R.id.NewGameSettings_ContinueButton).requestFocus();
                
                findViewById(R.id.PlayAsWhite).setOnClickListener(mClickListener);
                findViewById(R.id.PlayAsBlack).setOnClickListener(mClickListener);
                findViewById(R.id.Difficulty1).setOnClickListener(mClickListener);
                findViewById(R.id.Difficulty2).setOnClickListener(mClickListener);
                findViewById(R.id.Difficulty3).setOnClickListener(mClickListener);
                findViewById(R.id.Difficulty4).setOnClickListener(mClickListener);
                findViewById(R.id.Difficulty5).setOnClickListener(mClickListener);
                findViewById(R.id.Difficulty6).setOnClickListener(mClickListener);
                findViewById(R.id.Difficulty7).setOnClickListener(mClickListener);
                findViewById(R.id.Difficulty8).setOnClickListener(mClickListener);
                findViewById(R.id.Difficulty9).setOnClickListener(mClickListener);
                findViewById(R.id.Difficulty10).setOnClickListener(mClickListener);
                
                findViewById(R.id.NewGameSettings_ContinueButton).setOnClickListener(mClickListener);
                findViewById(R.id.NewGameSettings_ExitButton).setOnClickListener(mClickListener);
            }
            break;

            case REVERSI_STATE_SETTINGS:
            {
                setContentView(R.layout.settings);

                findViewById(R.id.Settings_CheckBox01).requestFocus();

                findViewById(R.id.Board1).setOnClickListener(mClickListener);
                findViewById(R.id.Board2).setOnClickListener(mClickListener);
                findViewById(R.id.Piece1).setOnClickListener(mClickListener);
                findViewById(R.id.Piece2).setOnClickListener(mClickListener);
                findViewById(R.id.Settings_CheckBox01).setOnClickListener(mClickListener);
                findViewById(R.id.Settings_CheckBox02).setOnClickListener(mClickListener);
                findViewById(R.id.Settings_CheckBox03).setOnClickListener(mClickListener);
                findViewById(R.id.Settings_CheckBox04).setOnClickListener(mClickListener);
                findViewById(R.id.Settings_ExitButton).setOnClickListener(mClickListener);
                findViewById(R.id.Settings_RecommendButton).setOnClickListener(mClickListener);

                ((ImageButton)findViewById(R.id.Board1)).setAlpha((mBoardSelection==0)? 255 : 128);
                ((ImageButton)findViewById(R.id.Board2)).setAlpha((mBoardSelection==1)? 255 : 128);
                ((ImageButton)findViewById(R.id.Piece1)).setAlpha((mPieceSelection==0)? 255 : 128);
                ((ImageButton)findViewById(R.id.Piece2)).setAlpha((mPieceSelection==1)? 255 : 128);

                ((CheckBox)findViewById(R.id.Settings_CheckBox01)).setChecked(mSoundManager.mSfxOn);
                ((CheckBox)findViewById(R.id.Settings_CheckBox02)).setChecked(mHideStatusBar);
                ((CheckBox)findViewById(R.id.Settings_CheckBox03)).setChecked(mScreenTransitions);
                ((CheckBox)findViewById(R.id.Settings_CheckBox04)).setChecked(mShowAids);
                
                ((Button)findViewById(R.id.Settings_ExitButton)).setTypeface(mChessFont, Typeface.BOLD);
                ((Button)findViewById(R.id.Settings_RecommendButton)).setTypeface(mChessFont, Typeface.BOLD);

                ((CheckBox)findViewById(R.id.Settings_CheckBox01)).setTypeface(mChessFont, Typeface.BOLD);
                ((CheckBox)findViewById(R.id.Settings_CheckBox02)).setTypeface(mChessFont, Typeface.BOLD);
                ((CheckBox)findViewById(R.id.Settings_CheckBox03)).setTypeface(mChessFont, Typeface.BOLD);
                ((CheckBox)findViewById(R.id.Settings_CheckBox04)).setTypeface(mChessFont, Typeface.BOLD);
                
                ((TextView)findViewById(R.id.TextView01)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.TextView02)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.TextView03)).setTypeface(mChessFont, Typeface.BOLD);
            }
            break;
                
            case REVERSI_STATE_HELP:
            {
                setContentView(R.layout.help);
    
                findViewById(R.id.ScrollView).requestFocus();
                
                findViewById(R.id.Help_ExitButton).setOnClickListener(mClickListener);
                findViewById(R.id.Help_RulesButton).setOnClickListener(mClickListener);

                ((Button)findViewById(R.id.Help_ExitButton)).setTypeface(mChessFont, Typeface.BOLD);
                ((Button)findViewById(R.id.Help_RulesButton)).setTypeface(mChessFont, Typeface.BOLD);

                ((TextView)findViewById(R.id.TextView01)).setTypeface(mChessFont);
                ((TextView)findViewById(R.id.TextView02)).setTypeface(mChessFont);
                
                // Turns web addresses and similar text in the help body into tappable links.
                Linkify.addLinks(((TextView)findViewById(R.id.TextView02)), Linkify.ALL);
            }
            break;
            
            case REVERSI_STATE_HELP2:
            {
                setContentView(R.layout.help2);

                findViewById(R.id.ScrollView).requestFocus();
                
                findViewById(R.id.Help_ExitButton).setOnClickListener(mClickListener);
                
                ((Button)findViewById(R.id.Help_ExitButton)).setTypeface(mChessFont, Typeface.BOLD);

                ((TextView)findViewById(R.id.TextView01)).setTypeface(mChessFont);
                ((TextView)findViewById(R.id.TextView02)).setTypeface(mChessFont);
                ((TextView)findViewById(R.id.TextView03)).setTypeface(mChessFont);
                ((TextView)findViewById(R.id.TextView04)).setTypeface(mChessFont);
                ((TextView)findViewById(R.id.TextView05)).setTypeface(mChessFont);
                ((TextView)findViewById(R.id.TextView06)).setTypeface(mChessFont);
            }
            break;
            
            case REVERSI_STATE_GAMEPLAY:
            {
                // Each entry to the board turns the leave-game confirmation in testLeaveGame back
                // on.
                mBackIsAllowed = false;
               
                // The layout matches the screen shape found at startup: short, medium or long.
                if (mGeneralScreenAspect == SCREEN_ASPECT_SHORT)
                {
                    setContentView(R.layout.main_short);
                }
                else
                if (mGeneralScreenAspect == SCREEN_ASPECT_MEDIUM)
                {
                    setContentView(R.layout.main_medium);
                }
                else
                {
                    setContentView(R.layout.main_long);
                }
                 
                findViewById(R.id.reversi).requestFocus();

                FrameLayout info1 = (FrameLayout)findViewById(R.id.Info1);
                FrameLayout info2 = (FrameLayout)findViewById(R.id.Info2);
                TextView score1 = (TextView)findViewById(R.id.Score1);
                TextView score2 = (TextView)findViewById(R.id.Score2);
                
                ((ImageView)findViewById(R.id.Thinking)).setImageResource(R.drawable.src_thinking_anim);
                // The thinking animation starts hidden and is handed to the board view with the
                // other controls.
                findViewById(R.id.Thinking).setVisibility(View.INVISIBLE);
                
                mReversiView = (ReversiGridView)findViewById(R.id.reversi);
                // The board view receives the undo button, thinking image, name panels and score
                // fields so it can update them itself. mReversiView must be set before
                // restoreGame, which restores the game into it.
                mReversiView.initView(mActivityHandler, (Button)findViewById(R.id.ButtonUndo), (ImageView)findViewById(R.id.Thinking), info1, info2, score1, score2, mShowAids, mShowThinking, false, false, mBoardSelection, mPieceSelection);
                
                ((TextView)findViewById(R.id.Name1)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.Name2)).setTypeface(mChessFont, Typeface.BOLD);
                
                ((Button)findViewById(R.id.ButtonUndo)).setTypeface(mChessFont, Typeface.BOLD);
                
                findViewById(R.id.ButtonUndo).setOnClickListener(mClickListener);
                
                // Arriving from the menu or the settings screen starts a fresh match, and
                // restoreGame(true) reloads only the records. The human side is mPlayAs for one
                // human and 2 for two, and mDifficulty picks the strength and style.
                if ((mAppState_Previous == REVERSI_STATE_NEWGAME) || (mAppState_Previous == REVERSI_STATE_NEWGAME_SETTINGS))
                {
                    // this is a new game from scratch
                    restoreGame(true);

                    mReversiView.setUpNewMatch((mHumanPlayers == 1)? mPlayAs : 2, difficultyArray[mDifficulty], styleArray[mDifficulty]);

                    ((TextView)findViewById(R.id.Name1)).setText(getPlayerNameID(0, false));
                    ((TextView)findViewById(R.id.Name2)).setText(getPlayerNameID(1, false));
                } 
                else
                {
                    // resume the saved game if there is one
                    if ((mAppState_Previous == REVERSI_STATE_SPLASH) || ((mAppState_Previous == REVERSI_STATE_CROSSPROM) && (theNewStage != -1)))
                    {
                        pushViewStack(REVERSI_STATE_NEWGAME);
                        pushViewStack(REVERSI_STATE_NEWGAME_SETTINGS);
                    }
                    
                    // If there is no saved game, or it fails to restore, a new match is set up
                    // from the saved choices instead.
                    if (!restoreGame(false))
                    {
                        mReversiView.setUpNewMatch((mHumanPlayers == 1)? mPlayAs : 2, difficultyArray[mDifficulty], styleArray[mDifficulty]);
                    }

                    // In this branch mAppState is GAMEPLAY, so the names are written only when the
                    // restored game is not two-player.
                    if (!mReversiView.isTwoPlayerGame() || (this.mAppState != REVERSI_STATE_GAMEPLAY))
                    {
                        ((TextView)findViewById(R.id.Name1)).setText(getPlayerNameID(0, false));
                        ((TextView)findViewById(R.id.Name2)).setText(getPlayerNameID(1, false));
                    }
                }
            }
            break;

            case REVERSI_STATE_STATS:
            {
                setContentView(R.layout.stats);

                findViewById(R.id.Stats_ExitButton).setOnClickListener(mClickListener);

                ((TextView)findViewById(R.id.TextViewTitle01)).setTypeface(mChessFont, Typeface.BOLD);
                
                ((TextView)findViewById(R.id.TextView00)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.TextView01)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.TextView02)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.TextView03)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.TextView04)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.TextView05)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.TextView06)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.TextView07)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.TextView08)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.TextView09)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.TextView10)).setTypeface(mChessFont, Typeface.BOLD);

                ((TextView)findViewById(R.id.WinTextTitle)).setTypeface(mChessFont, Typeface.BOLD);

                ((TextView)findViewById(R.id.WinText01)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText02)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText03)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText04)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText05)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText06)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText07)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText08)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText09)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinText10)).setTypeface(mChessFont, Typeface.BOLD);                

                ((TextView)findViewById(R.id.DrawTextTitle)).setTypeface(mChessFont, Typeface.BOLD);

                ((TextView)findViewById(R.id.DrawText01)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.DrawText02)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.DrawText03)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.DrawText04)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.DrawText05)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.DrawText06)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.DrawText07)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.DrawText08)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.DrawText09)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.DrawText10)).setTypeface(mChessFont, Typeface.BOLD);                

                ((TextView)findViewById(R.id.LossTextTitle)).setTypeface(mChessFont, Typeface.BOLD);

                ((TextView)findViewById(R.id.LossText01)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText02)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText03)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText04)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText05)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText06)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText07)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText08)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText09)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.LossText10)).setTypeface(mChessFont, Typeface.BOLD);                

                ((TextView)findViewById(R.id.WinPCTTextTitle)).setTypeface(mChessFont, Typeface.BOLD);

                ((TextView)findViewById(R.id.WinPCTText01)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText02)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText03)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText04)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText05)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText06)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText07)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText08)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText09)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.WinPCTText10)).setTypeface(mChessFont, Typeface.BOLD);                
                
                ((TextView)findViewById(R.id.Rating)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)findViewById(R.id.OverallPCT)).setTypeface(mChessFont, Typeface.BOLD);
                
                ((TextView)findViewById(R.id.Stats_ExitButton)).setTypeface(mChessFont, Typeface.BOLD);

                // The rating starts at 10. Each level played adds (level number)² × 10 × (2W + D)
                // / (2W + D + 2L) in integer arithmetic. For example, level 3 with 3 wins, 1 draw
                // and 2 losses adds 9 × 10 × 7 / 11 = 630 / 11 = 57, giving 67 if no other level
                // has been played.
                int totalGames = 0;
                int totalWins = 0;
                int totalDraws = 0;
                
                int i;
                int level = 10;
                int gameCount;
                
                for (i = 0; i < 10; i++)
                {
                    gameCount = mStatsPerLevel[i].mWins + mStatsPerLevel[i].mLosses + mStatsPerLevel[i].mDraws;
                    
                    totalGames += gameCount;
                    totalWins += mStatsPerLevel[i].mWins;
                    totalDraws += mStatsPerLevel[i].mDraws;
                            
                    if (gameCount > 0)
                    {
                        // The multiplications run before the division, so only the final result is
                        // truncated. Levels with no games are skipped, which also keeps the
                        // divisor above zero.
                        level += (i+1) * (i+1) * 10 * (mStatsPerLevel[i].mWins * 2 + mStatsPerLevel[i].mDraws) / (mStatsPerLevel[i].mWins * 2 + mStatsPerLevel[i].mDraws + mStatsPerLevel[i].mLosses * 2); 
                    }

                    if (mStatsPerLevel[i].mWins > 0)
                    {
                        ((TextView)findViewById(winTextViews[i])).setText(String.valueOf(mStatsPerLevel[i].mWins));
                    }
                    else
                    {
                        ((TextView)findViewById(winTextViews[i])).setText("-");                        
                    }

                    if (mStatsPerLevel[i].mDraws > 0)
                    {
                        ((TextView)findViewById(drawTextViews[i])).setText(String.valueOf(mStatsPerLevel[i].mDraws));
                    }
                    else
                    {
                        ((TextView)findViewById(drawTextViews[i])).setText("-");                        
                    }

                    if (mStatsPerLevel[i].mLosses > 0)
                    {
                        ((TextView)findViewById(lossTextViews[i])).setText(String.valueOf(mStatsPerLevel[i].mLosses));
                    }
                    else
                    {
                        ((TextView)findViewById(lossTextViews[i])).setText("-");                        
                    }
                    
                    
                    // The last column shows the mean score difference per game, truncated toward
                    // zero, with + added only when the mean is positive. For example, mPoints 17
                    // over 3 games shows +5, and -5 over 3 games shows -1.
                    if (gameCount > 0)
                    {
                        if (mStatsPerLevel[i].mPoints/gameCount > 0)
                            ((TextView)findViewById(winPCTTextViews[i])).setText("+" + String.valueOf(mStatsPerLevel[i].mPoints/gameCount));
                        else
                            ((TextView)findViewById(winPCTTextViews[i])).setText(String.valueOf(mStatsPerLevel[i].mPoints/gameCount));
                    }
                    else
                    {
                        ((TextView)findViewById(winPCTTextViews[i])).setText("-");                        
                    }
                 }

                ((TextView)findViewById(R.id.Rating)).setText(getString(R.string.your_rating) + " " + "?");
                ((TextView)findViewById(R.id.OverallPCT)).setText(getString(R.string.win_rate) + "  - ");
                
                if (totalGames > 0)
                {
                    // Draws count as half a win: 3 wins, 1 draw and 2 losses give (300 + 50) / 6 =
                    // 58 percent.
                    int win_rate = (totalWins * 100 + totalDraws * 50) / totalGames;
                    
                    ((TextView)findViewById(R.id.Rating)).setText(getString(R.string.your_rating) + " " + String.valueOf(level));
                    ((TextView)findViewById(R.id.OverallPCT)).setText(getString(R.string.win_rate) + " " + String.valueOf(win_rate) + "%");
                }

            }
            break;
        }

        // Every new layout that has an AIF_LinearLayout gets the handler for its animation
        // messages and the current transition setting.
        if (findViewById(R.id.AIF_LinearLayout) != null)
        {
            ((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).setActivityHandler(mActivityHandler);
            ((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).setAnimationsActive(mScreenTransitions);
        }
    }

    /**
     * Entry point for every screen change. It closes the menu and stops the board view's handler
     * work, then deals with any game in progress. Going forward from the board saves the game when
     * it can be interrupted, and a failed save deletes the file and cancels the change. Backing
     * out of the board saves settings and records but deletes the save file. The actual switch
     * then follows, either at once or after the exit animation.
     */
    public void changeCurrentStage_Request(int theNewStage, boolean noScreenTransition)
    {
        closeOptionsMenu();

        if (mReversiView != null)
        {
            mReversiView.handlerCleanUp();
        }

        if (mAppState == REVERSI_STATE_GAMEPLAY)
        {
            if (theNewStage != -1)
            {
                if (mReversiView.IsGameInterruptibleNow())
                {
                    // saveCurrentGame also returns false while the layout is mid-animation, so a
                    // request made during an animation also drops the save file.
                    boolean gameSaved = saveCurrentGame(false);
                    
                    if (!gameSaved)
                    {
                        // we have an unsavable game - confiscate it.
                        deleteFile(SAVED_GAME_NAME);
                        return;
                    }
                }
            }
            else 
            {
                // If we are popping from the main game menu, the saved game is lost
                // otherwise, we retain it for next time we launch the game.
                
                saveCurrentGame(true);
                // The save file is deleted only after settings and records have been written by
                // saveCurrentGame(true).
                deleteFile(SAVED_GAME_NAME);
            }

        }

        // With transitions on, the change is deferred. dismissLayout runs the exit animation, and
        // the handler's MESSAGE_LAYOUT_OUT case later calls changeCurrentStage_Final with
        // mMoveToAfterDismissLayout. Only one pending target is held, so a second request made
        // before that message arrives replaces the first.
        if (noScreenTransition || !this.mScreenTransitions)
        {
            // With no transition requested, or with transitions off, the switch happens now.
            changeCurrentStage_Final(theNewStage);
        }
        else
        {
            if (findViewById(R.id.AIF_LinearLayout) != null)
            {
                mMoveToAfterDismissLayout = theNewStage;
                    
                ((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).dismissLayout();
            }
            else
            {
                // A screen without an AIF_LinearLayout has no exit animation to wait for.
                changeCurrentStage_Final(theNewStage);
            }
        }
    }

    /**
     * Tears down the screen being left, looking up its views in the content still shown. Any board
     * view is cleaned up and dropped first. Then the screen's listeners are removed and focus is
     * cleared, and the layout loses the handler and stops animating. An old stage of -1 means
     * there is no screen to tear down.
     */
    public void cleanUpStage(int theOldStage)
    {
        if (theOldStage != -1)
        {
            if (mReversiView != null)
            {
                mReversiView.cleanUpGridBaseView();
                mReversiView = null;
            }
            
            switch (theOldStage)
            {
                case REVERSI_STATE_SPLASH:
                {
                    findViewById(R.id.ButtonPlay).setOnClickListener(null);
                    findViewById(R.id.ButtonPlay).clearFocus();
                }
                break;
                
                case REVERSI_STATE_CROSSPROM:
                {
                    findViewById(R.id.CrossPromImage01).setOnClickListener(null);
                    findViewById(R.id.CrossPromImage02).setOnClickListener(null);
                    findViewById(R.id.CrossPromImage03).setOnClickListener(null);
                    findViewById(R.id.CrossPromImage04).setOnClickListener(null);
                    findViewById(R.id.CrossProm_ExitButton).setOnClickListener(null);
                    findViewById(R.id.CrossProm_ViewAll).setOnClickListener(null);

                    // Releases the promotion images from the four slots.
                    for (int i = 0; i < 4; i++)
                    {
                        ((ImageButton)findViewById(crossPromSlots[i])).setImageDrawable(null);
                    }
                    
                    findViewById(R.id.CrossPromImage01).clearFocus();
                    findViewById(R.id.CrossPromImage02).clearFocus();
                    findViewById(R.id.CrossPromImage03).clearFocus();
                    findViewById(R.id.CrossPromImage04).clearFocus();
                    findViewById(R.id.CrossProm_ExitButton).clearFocus();
                    findViewById(R.id.CrossProm_ViewAll).clearFocus();
                }
                break;
                
                case REVERSI_STATE_NEWGAME:
                {
                    findViewById(R.id.EasyButton).setOnClickListener(null);
                    findViewById(R.id.MediumButton).setOnClickListener(null);
                    findViewById(R.id.SettingsButton).setOnClickListener(null);
                    findViewById(R.id.HardButton).setOnClickListener(null);
                    findViewById(R.id.HelpButton).setOnClickListener(null);
                    findViewById(R.id.StatsButton).setOnClickListener(null);

                    findViewById(R.id.EasyButton).clearFocus();
                    findViewById(R.id.MediumButton).clearFocus();
                    findViewById(R.id.SettingsButton).clearFocus();
                    findViewById(R.id.HardButton).clearFocus();
                    findViewById(R.id.HelpButton).clearFocus();
                    findViewById(R.id.StatsButton).clearFocus();
                }
                break;
    
                case REVERSI_STATE_NEWGAME_SETTINGS:
                {
                    findViewById(R.id.PlayAsWhite).setOnClickListener(null);
                    findViewById(R.id.PlayAsBlack).setOnClickListener(null);
                    findViewById(R.id.Difficulty1).setOnClickListener(null);
                    findViewById(R.id.Difficulty2).setOnClickListener(null);
                    findViewById(R.id.Difficulty3).setOnClickListener(null);
                    findViewById(R.id.Difficulty4).setOnClickListener(null);
                    findViewById(R.id.Difficulty5).setOnClickListener(null);
                    findViewById(R.id.Difficulty6).setOnClickListener(null);
                    findViewById(R.id.Difficulty7).setOnClickListener(null);
                    findViewById(R.id.Difficulty8).setOnClickListener(null);
                    findViewById(R.id.Difficulty9).setOnClickListener(null);
                    findViewById(R.id.Difficulty10).setOnClickListener(null);
                    
                    findViewById(R.id.NewGameSettings_ContinueButton).setOnClickListener(null);
                    findViewById(R.id.NewGameSettings_ExitButton).setOnClickListener(null);
                    
                    findViewById(R.id.PlayAsWhite).clearFocus();
                    findViewById(R.id.PlayAsBlack).clearFocus();
                    findViewById(R.id.Difficulty1).clearFocus();
                    findViewById(R.id.Difficulty2).clearFocus();
                    findViewById(R.id.Difficulty3).clearFocus();
                    findViewById(R.id.Difficulty4).clearFocus();
                    findViewById(R.id.Difficulty5).clearFocus();
                    findViewById(R.id.Difficulty6).clearFocus();
                    findViewById(R.id.Difficulty7).clearFocus();
                    findViewById(R.id.Difficulty8).clearFocus();
                    findViewById(R.id.Difficulty9).clearFocus();
                    findViewById(R.id.Difficulty10).clearFocus();
                    findViewById(R.id.NewGameSettings_ContinueButton).clearFocus();
                    findViewById(R.id.NewGameSettings_ExitButton).clearFocus();
                }
                break;
    
                case REVERSI_STATE_SETTINGS:
                {
                    findViewById(R.id.Board1).setOnClickListener(null);
                    findViewById(R.id.Board2).setOnClickListener(null);
                    findViewById(R.id.Piece1).setOnClickListener(null);
                    findViewById(R.id.Piece2).setOnClickListener(null);
                    findViewById(R.id.Settings_CheckBox01).setOnClickListener(null);
                    findViewById(R.id.Settings_CheckBox02).setOnClickListener(null);
                    findViewById(R.id.Settings_CheckBox03).setOnClickListener(null);
                    findViewById(R.id.Settings_CheckBox04).setOnClickListener(null);
                    findViewById(R.id.Settings_ExitButton).setOnClickListener(null);
                    findViewById(R.id.Settings_RecommendButton).setOnClickListener(null);

                    findViewById(R.id.Board1).clearFocus();
                    findViewById(R.id.Board2).clearFocus();
                    findViewById(R.id.Piece1).clearFocus();
                    findViewById(R.id.Piece2).clearFocus();
                    findViewById(R.id.Settings_CheckBox01).clearFocus();
                    findViewById(R.id.Settings_CheckBox02).clearFocus();
                    findViewById(R.id.Settings_CheckBox03).clearFocus();
                    findViewById(R.id.Settings_CheckBox04).clearFocus();
                    findViewById(R.id.Settings_ExitButton).clearFocus();
                    findViewById(R.id.Settings_RecommendButton).clearFocus();
                }
                break;
    
                case REVERSI_STATE_HELP:
                {
                    findViewById(R.id.Help_ExitButton).setOnClickListener(null);
                    findViewById(R.id.Help_RulesButton).setOnClickListener(null);

                    findViewById(R.id.ScrollView).clearFocus();
                    findViewById(R.id.Help_ExitButton).clearFocus();
                    findViewById(R.id.Help_RulesButton).clearFocus();
                }
                break;

                case REVERSI_STATE_HELP2:
                {
                    findViewById(R.id.Help_ExitButton).setOnClickListener(null);
                    findViewById(R.id.ScrollView).clearFocus();
                    findViewById(R.id.Help_ExitButton).clearFocus();
                }
                break;

                case REVERSI_STATE_GAMEPLAY:
                {
                    findViewById(R.id.ButtonUndo).setOnClickListener(null);
                    // Clears the info panel backgrounds before the board layout is replaced.
                    findViewById(R.id.Info1).setBackgroundDrawable(null);
                    findViewById(R.id.Info2).setBackgroundDrawable(null);
                    findViewById(R.id.reversi).clearFocus();
                    findViewById(R.id.ButtonUndo).clearFocus();
                }
                break;
                
                case REVERSI_STATE_STATS:
                {
                    findViewById(R.id.Stats_ExitButton).setOnClickListener(null);
                    findViewById(R.id.Stats_ExitButton).clearFocus();
                }
                break;
            }

            if (findViewById(R.id.AIF_LinearLayout) != null)
            {
                ((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).setActivityHandler(null);
                ((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).setAnimationsActive(false);
            }
        }
    }

    /**
     * On the board, digit keys move focus to the board view so it receives them, whether they are
     * matched by key code or by the '0' to '9' characters they type. Back and the volume keys are
     * handled here, and every other key goes to the framework.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean consumed = false;

        if (mAppState == REVERSI_STATE_GAMEPLAY)
        {
            if ((event.getKeyCode() >= KeyEvent.KEYCODE_0) && (event.getKeyCode() <= KeyEvent.KEYCODE_9))
            {
                mReversiView.requestFocus();
            }

            if ((event.getUnicodeChar() >= 0x30) && (event.getUnicodeChar() <= 0x39))
            {
                mReversiView.requestFocus();
            }
        }

        // Back is always consumed and acts on key-down only, so the key-up never reaches the
        // framework's default finish. It is ignored while the layout reports a state other than
        // LAYOUT_STATE_IN. testLeaveGame may open a confirm dialog instead of allowing the change.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            consumed = true;

            if (event.getAction() != KeyEvent.ACTION_UP)
            {
                if ((findViewById(R.id.AIF_LinearLayout) != null) && (((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).getLayoutState() != AIF_LinearLayout.LAYOUT_STATE_IN))
                {
                    return true;
                }
                
                if (testLeaveGame(-1))
                {
                    changeCurrentStage_Request(-1, true);
                }
            }
        }
        else
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
        {
            consumed = true;

            // Volume keys act on key-down and repeats. They change the media stream that the game
            // sounds use and show the system volume bar.
            if (event.getAction() != KeyEvent.ACTION_UP)
            if (mSoundManager != null)
            {
                mSoundManager.increaseVolume();
            }
        }
        else
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            consumed = true;

            if (event.getAction() != KeyEvent.ACTION_UP)
            if (mSoundManager != null)
            {
                mSoundManager.decreaseVolume();
            }
        }
        else
        {
            consumed = super.dispatchKeyEvent(event);
        }
        
        return consumed;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean consumed = false;

        switch (mAppState)
        {
            case REVERSI_STATE_SPLASH:
            {
                // On the splash, an up event that no child consumes acts like the Play button, so
                // a tap anywhere else on the screen starts the game. This works only while the
                // layout reports LAYOUT_STATE_IN. The event is always reported as consumed.
                if ((ev.getAction() == MotionEvent.ACTION_UP) && ((findViewById(R.id.AIF_LinearLayout) == null) || (((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).getLayoutState() == AIF_LinearLayout.LAYOUT_STATE_IN)))
                {
                    consumed = super.dispatchTouchEvent(ev);
                    
                    if (!consumed)
                    {
                        CheckBox checkBox = ((CheckBox)findViewById(R.id.Intro_CheckBox));
                        
                        mSoundManager.mSfxOn = checkBox.isChecked();
                        mLastIntroSoundChoice = mSoundManager.mSfxOn;
                        
                        try
                        {
                            // Same save-file existence test as the Play button uses.
                            openFileInput(SAVED_GAME_NAME).close();
                            
                            // saved game exists, so skip over the new game screen.
                            changeCurrentStage_Request(REVERSI_STATE_GAMEPLAY, false);
                        }
                        catch (IOException e)
                        {
                            changeCurrentStage_Request(REVERSI_STATE_NEWGAME, false); 
                        }
                    }

                    consumed = true;
                }
                else
                {
                    consumed = super.dispatchTouchEvent(ev);
                }
            }
            break;            
            
            // Other screens use normal touch dispatch.
            default:
            {
                consumed = super.dispatchTouchEvent(ev);
            }
            break;
        }

        return consumed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Each lifecycle override forwards to a matching ...ReversiActivity method that does the
        // work.
        onCreateReversiActivity(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(int id)
    {
        return onCreateDialogReversiActivity(id);
    }

    /**
     * Dialog ids for showDialog. REVERSI_DIALOG_MULTIMOVE and REVERSI_DIALOG_RECOMMEND_WARNING
     * share one prompt layout.
     */
    private static final int REVERSI_DIALOG_GAME_OVER = 0;
    private static final int REVERSI_DIALOG_RECOMMEND_WARNING = 1;
    private static final int REVERSI_DIALOG_SPLAT_CONFIRM = 2;
    private static final int REVERSI_DIALOG_SPLAT_CONFIRM_STATS = 3;
    private static final int REVERSI_DIALOG_MULTIMOVE = 4;
    private static final int REVERSI_DIALOG_RATING = 5;

    /**
     * Builds a dialog in two passes: the first switch picks the layout and fonts, and the second
     * sets the text and button actions. Every dialog is non-cancelable. Each button calls
     * removeDialog, so the next showDialog builds the dialog afresh with current text. An unknown
     * id returns null.
     */
    protected Dialog onCreateDialogReversiActivity(final int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case REVERSI_DIALOG_GAME_OVER:
            {
                dialog = new Dialog(this, R.style.PlaqueTheme);
                dialog.setContentView(R.layout.gameoverdialog);
                dialog.setCancelable(false);

                ((TextView)dialog.findViewById(R.id.Text1)).setTypeface(mChessFont, Typeface.BOLD);
                ((TextView)dialog.findViewById(R.id.Text2)).setTypeface(mChessFont, Typeface.BOLD);

                ((Button)dialog.findViewById(R.id.UndoLastMove)).setTypeface(mChessFont, Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.PlayAgain)).setTypeface(mChessFont, Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.MainMenu)).setTypeface(mChessFont, Typeface.BOLD);
            }
            break;

            case REVERSI_DIALOG_SPLAT_CONFIRM:
            {
                dialog = new Dialog(this, R.style.PlaqueTheme);
                dialog.setContentView(R.layout.yesnodialog);
                dialog.setCancelable(false);

                ((TextView)dialog.findViewById(R.id.Text)).setTypeface(mChessFont, Typeface.BOLD);

                ((Button)dialog.findViewById(R.id.YesButton)).setTypeface(mChessFont, Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.NoButton)).setTypeface(mChessFont, Typeface.BOLD);
            }
            break;

            case REVERSI_DIALOG_SPLAT_CONFIRM_STATS:
            {
                dialog = new Dialog(this, R.style.PlaqueTheme);
                dialog.setContentView(R.layout.exitgamedialog);
                dialog.setCancelable(false);

                ((TextView)dialog.findViewById(R.id.Text)).setTypeface(mChessFont, Typeface.BOLD);

                ((Button)dialog.findViewById(R.id.ResignButton)).setTypeface(mChessFont, Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.DrawButton)).setTypeface(mChessFont, Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.AbandonButton)).setTypeface(mChessFont, Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.CancelButton)).setTypeface(mChessFont, Typeface.BOLD);
            }
            break;

            case REVERSI_DIALOG_MULTIMOVE:
            case REVERSI_DIALOG_RECOMMEND_WARNING:
            {
                dialog = new Dialog(this, R.style.PlaqueTheme);
                dialog.setContentView(R.layout.promptdialog);
                dialog.setCancelable(false);

                ((TextView)dialog.findViewById(R.id.Text)).setTypeface(mChessFont, Typeface.BOLD);

                ((Button)dialog.findViewById(R.id.ContinueButton)).setTypeface(mChessFont, Typeface.BOLD);
            }
            break;
            
            case REVERSI_DIALOG_RATING:
            {
                dialog = new Dialog(this, R.style.PlaqueTheme);
                dialog.setContentView(R.layout.ratingdialog);
                dialog.setCancelable(false);

                ((TextView)dialog.findViewById(R.id.Text)).setTypeface(mChessFont, Typeface.BOLD);

                ((Button)dialog.findViewById(R.id.YesButton)).setTypeface(mChessFont, Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.NoButton)).setTypeface(mChessFont, Typeface.BOLD);
            }
            break;
        }

        switch (id)
        {
            case REVERSI_DIALOG_GAME_OVER:
            {
                // The game-over state decides whose name heads the dialog. An opponent win,
                // whether normal or by resignation, names player 1, and every other outcome names
                // player 0.
                int analysis = mReversiView.getGameOverState();

                int whichPlayer = 0;
                int nickName = getPlayerNameID(whichPlayer, true); 

                // the opposition's wins go to the second player
                switch (analysis)
                {
                    case ReversiGridView.EGameOppWin:
                    case ReversiGridView.EGameOppWinOnResign:
                        whichPlayer = 1;			            	
                        nickName = getPlayerNameID(whichPlayer, true);
                        break;

                    default:
                    	break;
                }
                
                int[] score = mReversiView.eng_getScore();

                switch (analysis)
                {
                	case ReversiGridView.EGameHomeWin:
                	case ReversiGridView.EGameOppWin:
                	case ReversiGridView.EGameHomeWinOnResign:
                	case ReversiGridView.EGameOppWinOnResign:
                	{
                		// "win!" is used when a human beat the CPU, and "wins!" otherwise.
                		// Outcomes other than a win or a draw leave the layout's own text in place.
                		if (mReversiView.isHumanPlayer(whichPlayer) && (mReversiView.isSinglePlayerGame()))
		                    ((TextView)dialog.findViewById(R.id.Text1)).setText(getString(nickName) + " win!");
		                else
		                ((TextView)dialog.findViewById(R.id.Text1)).setText(getString(nickName) + " wins!");
		                
		                // The named player's score is written first, so with score {24, 40} and
		                // player 1 named, the line reads 40 vs 24.
		                if (whichPlayer == 0)
		                    ((TextView)dialog.findViewById(R.id.Text2)).setText(String.valueOf(score[0]) + " vs " + String.valueOf(score[1]));
		                else    
		                    ((TextView)dialog.findViewById(R.id.Text2)).setText(String.valueOf(score[1]) + " vs " + String.valueOf(score[0]));
                	}
                	break;
                	
                	case ReversiGridView.EGameDraw:
                	{
		                ((TextView)dialog.findViewById(R.id.Text1)).setText(R.string.draw);
		                ((TextView)dialog.findViewById(R.id.Text2)).setText(String.valueOf(score[0]) + " vs " + String.valueOf(score[1]));
                	}
                	break;
                }
                
                dialog.findViewById(R.id.MainMenu).setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            mSoundManager.playSound(SFX_SELECT);

                            removeDialog(id);
                            changeCurrentStage_Request(-1, false);
                        }
                    }
                );

                // Undo is hidden when no move has been played.
                dialog.findViewById(R.id.UndoLastMove).setVisibility((mReversiView.eng_getCurrentMoveInHistory() <= 0)? View.INVISIBLE : View.VISIBLE);
                
                dialog.findViewById(R.id.UndoLastMove).setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // Each action first checks that the game is still over, since the
                            // board may have changed while the dialog was open. Undo takes back
                            // one move, or two in a two-player game, then unlocks the board and
                            // restarts play.
                            if (mReversiView.isGameOver())
                            {
                                mReversiView.rewindSingleMove(false);
                                if (mReversiView.isTwoPlayerGame()) mReversiView.rewindSingleMove(false);
                    
                                mReversiView.unlockBoard();
                                mReversiView.refreshBoardState(false);
                                processNextGameStage();
                            }

                            mSoundManager.playSound(SFX_SELECT);

                            removeDialog(id);
                        }
                    }
                );

                dialog.findViewById(R.id.PlayAgain).setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            if (mReversiView.isGameOver())
                            {
                                
                                // Play Again clears the board with setUpNewGame, redraws it and
                                // continues play.
                                mReversiView.setUpNewGame();
                                
                                // In a two-player game with board flipping off, Play Again also
                                // sets up a new match with the saved side and level values.
                                if (!mFlip2PBoard && mReversiView.isTwoPlayerGame())
                                {
                                    mReversiView.setUpNewMatch(mPlayAs, ReversiActivity.difficultyArray[mDifficulty], ReversiActivity.styleArray[mDifficulty]);
                                }
                                
                                mReversiView.refreshBoardState(false);

                                processNextGameStage();
                                
                            }
    
                            mSoundManager.playSound(SFX_SELECT);
                            removeDialog(id);
                        }
                    }
                );
            }
            break;

            case REVERSI_DIALOG_RECOMMEND_WARNING:
            {
                ((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.recommend_warning));
                
                dialog.findViewById(R.id.ContinueButton).setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            mSoundManager.playSound(SFX_SELECT);

                            // A plain-text send intent opens a chooser, and the dialog is removed
                            // before the chooser opens. If no app can handle the intent, a short
                            // toast reports the failure.
                            Intent i = new Intent(Intent.ACTION_SEND);
                            
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_EMAIL, "");
                            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recommendation_subject));
                            i.putExtra(Intent.EXTRA_TEXT   , getString(R.string.recommendation_body));

                            removeDialog(id);
                            
                            try
                            {
                                startActivity(Intent.createChooser(i, getString(R.string.title_send_mail)));
                            }
                            catch(android.content.ActivityNotFoundException ex)
                            {
                                Toast.makeText(ReversiActivity.this, getString(R.string.email_fail), Toast.LENGTH_SHORT).show();
                            }                        
                        }
                    }
                );                
            }
            break;
            
            case REVERSI_DIALOG_SPLAT_CONFIRM:
            {
                ((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.splat_confirm));
                
                dialog.findViewById(R.id.YesButton).setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            mSoundManager.playSound(SFX_SELECT);

                            removeDialog(id);
                            // Yes leaves the board through the back route, which deletes the saved
                            // game.
                            changeCurrentStage_Request(-1, false);
                        }
                    }
                );                
                
                dialog.findViewById(R.id.NoButton).setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            mSoundManager.playSound(SFX_SELECT);
                            removeDialog(id);
                        }
                    }
                );                
            }
            break;

            case REVERSI_DIALOG_SPLAT_CONFIRM_STATS:
            {
                // Resign records a loss and Draw records a draw for this level before leaving.
                // Abandon leaves without recording anything, and Cancel stays on the board.
                dialog.findViewById(R.id.ResignButton).setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            mSoundManager.playSound(SFX_SELECT);

                            removeDialog(id);

                            // resigning counts as a loss at this level
                            processStatsAtEndOfGame(true, false);
                            changeCurrentStage_Request(-1, false);
                        }
                    }
                );                
                
                dialog.findViewById(R.id.DrawButton).setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            mSoundManager.playSound(SFX_SELECT);
                            
                            removeDialog(id);

                            processStatsAtEndOfGame(false, true);
                            changeCurrentStage_Request(-1, false);
                        }
                    }
                );
                
                dialog.findViewById(R.id.AbandonButton).setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            mSoundManager.playSound(SFX_SELECT);

                            removeDialog(id);
                            removeDialog(REVERSI_DIALOG_SPLAT_CONFIRM_STATS);
                            changeCurrentStage_Request(-1, false);
                        }
                    }
                );                
                
                dialog.findViewById(R.id.CancelButton).setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            mSoundManager.playSound(SFX_SELECT);
                            removeDialog(id);
                        }
                    }
                );                
            }
            break;
            
            case REVERSI_DIALOG_RATING:
            {
                dialog.findViewById(R.id.YesButton).setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            mSoundManager.playSound(SFX_SELECT);
                            removeDialog(id);
    
                            // Either answer pushes the run count far below every threshold, so no
                            // further rating prompt comes for at least 2000 launches.
                            // mRatingMessageCounter was already advanced when the prompt was
                            // queued.
                            mRunCount = -2000;
                        }
                    }
                );
                
                dialog.findViewById(R.id.NoButton).setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            mSoundManager.playSound(SFX_SELECT);

                            removeDialog(id);
                            mRunCount = -3000;
                        }
                    }
                );
            }
            break;
            
            case REVERSI_DIALOG_MULTIMOVE:
            {
                ((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.multimove));
                
                dialog.findViewById(R.id.ContinueButton).setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // Continue marks the multi-move notice as seen and starts the CPU
                            // search that processNextGameStage held back.
                            mMultiMoveMessageDone = true;
                            mSoundManager.playSound(SFX_SELECT);
                            removeDialog(id);
                        
                            mReversiView.findAIMove(false);
                        }
                    }
                );

            }
            break;
        }        

        return dialog;
    }

    /**
     * Run counts at which the rating prompt is queued, one prompt per entry. Because runCount
     * starts at -2, the first prompt comes on the fourth launch, when the count reaches 2.
     */
    private static final int[] ratingMessageThresholds = { 2, 6, 15, 30 };
    /**
     * Stats table cells per level, with index 0 for level 1. The stats screen fills row i from
     * mStatsPerLevel[i].
     */
    private static final int[] winTextViews = {R.id.WinText01, R.id.WinText02, R.id.WinText03, R.id.WinText04, R.id.WinText05, R.id.WinText06, R.id.WinText07, R.id.WinText08, R.id.WinText09, R.id.WinText10};
    private static final int[] drawTextViews = {R.id.DrawText01, R.id.DrawText02, R.id.DrawText03, R.id.DrawText04, R.id.DrawText05, R.id.DrawText06, R.id.DrawText07, R.id.DrawText08, R.id.DrawText09, R.id.DrawText10};
    private static final int[] lossTextViews = {R.id.LossText01, R.id.LossText02, R.id.LossText03, R.id.LossText04, R.id.LossText05, R.id.LossText06, R.id.LossText07, R.id.LossText08, R.id.LossText09, R.id.LossText10};
    private static final int[] winPCTTextViews = {R.id.WinPCTText01, R.id.WinPCTText02, R.id.WinPCTText03, R.id.WinPCTText04, R.id.WinPCTText05, R.id.WinPCTText06, R.id.WinPCTText07, R.id.WinPCTText08, R.id.WinPCTText09, R.id.WinPCTText10};
    
    /**
     * Receives messages from the board view and the animated layout and moves the game along. It
     * saves and continues after animations, plays CPU moves and sounds, finishes deferred screen
     * changes and handles game over.
     */
    class ActivityHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case GridBaseView.MESSAGE_ANIMATION_COMPLETE_MOVE:
                case GridBaseView.MESSAGE_ANIMATION_COMPLETE_FRAME:
                {
                    // Moves and flips save after the step unless the board is a demo, then unlock
                    // the board and keep play going.
                    if (!mReversiView.isDemo())
                    {
                        // Saving here keeps the save file current after each step, so a pause or a
                        // kill resumes from the latest board.
                        saveCurrentGame(false);
                    }

                    mReversiView.unlockBoard();
                    
                    // After a finishing move, processNextGameStage is not called from here.
                    if (!mReversiView.isGameOver())
                    {
                        processNextGameStage();
                    }
                }
                break;

                case GridBaseView.MESSAGE_ANIMATION_COMPLETE_ALPHA:
                {
                    // When an alpha animation ends after a hint move, the board view resets its
                    // hint state.
                    if (mReversiView.lastMoveWasAHint())
                    {
                        mReversiView.resetAfterHint();
                    }
                }
                break;

                case ReversiGridView.MESSAGE_REVERSI_AI_MOVE_FOUND:
                {
                    // The board view may be gone if the screen changed during the search, hence
                    // the null check.
                    if (mReversiView != null)
                        mReversiView.playAIMove();
                }
                break;

                case ReversiGridView.MESSAGE_REVERSI_PIECE_SFX:
                {
                    // The piece and swish messages both play the piece-drop sound, and demo boards
                    // stay silent.
                    if (mReversiView != null && !mReversiView.isDemo())
                        mSoundManager.playSound(SFX_PIECEDROP);
                }
                break;

                case ReversiGridView.MESSAGE_REVERSI_SWISH_SFX:
                {
                    if (mReversiView != null && !mReversiView.isDemo())
                        mSoundManager.playSound(SFX_PIECEDROP);
                }
                break;

                case AIF_LinearLayout.MESSAGE_LAYOUT_OUT:
                {
                    // Finishes the change that changeCurrentStage_Request deferred until the exit
                    // animation ended.
                    changeCurrentStage_Final(mMoveToAfterDismissLayout);
                }
                break;

                case AIF_LinearLayout.MESSAGE_LAYOUT_IN:
                {
                    if (findViewById(R.id.AIF_LinearLayout) != null)
                    {
                        ((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).animationEndMessageReceived();
                    }
                    
                    // Once a board screen's entry animation ends, the board is unlocked and play
                    // starts. If the CPU is to move, its search begins.
                    if ((mAppState == REVERSI_STATE_GAMEPLAY) || (mAppState == REVERSI_STATE_SPLASH))
                    {
                        mReversiView.unlockBoard();
                        mReversiView.refreshBoardState(false);
                        processNextGameStage();
                    }
                }
                break;

                case MESSAGE_RATING_MESSAGE:
                {
                    showDialog(REVERSI_DIALOG_RATING);
                }
                break;

                case ReversiGridView.MESSAGE_REVERSI_GAME_OVER:
                {
                    // A demo board just restarts its game. A real game records its result and
                    // closes any open leave-game dialog before the game-over dialog is shown.
                    if (!mReversiView.isDemo())
                    {
                        // Stats are recorded before the game-over dialog opens. Resignations and
                        // draws offered from the leave dialog are recorded by that dialog's
                        // buttons instead.
                        processStatsAtEndOfGame(false, false);

                        // move to game over splat
                        removeDialog(REVERSI_DIALOG_SPLAT_CONFIRM_STATS);
                        removeDialog(REVERSI_DIALOG_SPLAT_CONFIRM);
                        showDialog(REVERSI_DIALOG_GAME_OVER);
                    }
                    else
                    {
                        mReversiView.setUpNewGame();
                        mReversiView.refreshBoardState(false);
                        processNextGameStage();
                    }
                }
                break;

            }
        }
    };

    /**
     * Wraps a SoundPool of up to four streams on the media stream. initSounds must run before
     * addSound, and mSfxOn, set from preferences and the settings screens, gates every play call.
     */
    public class SoundManager
    {
        private SoundPool mSoundPool;
        private AudioManager mAudioManager;
        private Context mContext;
        public boolean mSfxOn;

        private int[] mLoadedSFXIDs;

        public void addSound(int index, int theSoundID)
        {
            // SoundPool.load returns a sample id that play needs later; it is stored at the
            // caller's index.
            mLoadedSFXIDs[index] = mSoundPool.load(mContext, theSoundID, 1);
        }

        public void decreaseVolume()
        {
            if (mAudioManager != null)
            {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
        }

        public void increaseVolume()
        {
            if (mAudioManager != null)
            {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }
        }

        public void initSounds(Context theContext, int SFXCount)
        {
            mContext = theContext;

            // Set up the audio system.
            mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
            mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

            mLoadedSFXIDs = new int[SFXCount];
        }

        public void playLoopedSound(int index)
        {
            if (mSfxOn)
            {
                // Volume follows the media stream setting as a fraction; for example, level 7 of
                // 15 plays at 7 / 15 ≈ 0.47 on both channels. A loop value of -1 makes SoundPool
                // repeat the sound until it is stopped.
                float streamVolume = (float)mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                mSoundPool.play(mLoadedSFXIDs[index], streamVolume, streamVolume, 1, -1, 1.0f);
            }
        }

        public void playSound(int index)
        {
            if (mSfxOn)
            {
                float streamVolume = (float)mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // A loop value of 0 plays the sound once at normal rate.
                mSoundPool.play(mLoadedSFXIDs[index], streamVolume, streamVolume, 1, 0, 1.0f);
            }
        }
    }

    /**
     * Sets up the activity in an order that matters. The title bar is dropped before any content
     * is set. Then the screen is classified, sounds are loaded, the stats slots are created before
     * anything reads records, preferences are read, and the rating prompt may be queued. The font
     * and window flags come next, and only then is the splash built.
     */
    public void onCreateReversiActivity(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mActivityContext = this;

        mScreenDensity = getResources().getDisplayMetrics().density;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Heyzap is not used before API level 7
        if (!(Build.VERSION.SDK.contentEquals("3") || Build.VERSION.SDK.contentEquals("4") || Build.VERSION.SDK.contentEquals("5") || Build.VERSION.SDK.contentEquals("6")))
        {
            HeyzapLib.setFlags(8388608);
            if (packageIsInstalled("com.heyzap.android", this))
            {
                HeyzapLib.load(this);
            }        
        }
        
        Display display = getWindowManager().getDefaultDisplay(); 
        int width = display.getWidth();
        int height = display.getHeight();

        // Height over width sorts screens into three shapes: 480 x 640 gives 1.33 (short), 320 x
        // 480 gives 1.5 (medium), and 480 x 800 gives 1.67 (long).
        float theRatio = ((float)height)/((float)width);
        
        mGeneralScreenAspect = SCREEN_ASPECT_MEDIUM;

        if (theRatio <= 1.4f)
        {
            mGeneralScreenAspect = SCREEN_ASPECT_SHORT;
        }
        else
        if (theRatio >= 1.6f)
        {
            mGeneralScreenAspect = SCREEN_ASPECT_LONG;
        }
        
        // The diagonal in inches comes from pixels over dpi. A 480 x 800 screen at 240 dpi is 2 by
        // 3.33 inches, about 3.89 diagonal, so medium. Below 3.4 is small, and above 4.5 is large.
        float xInches = width / getResources().getDisplayMetrics().xdpi;
        float yInches = height / getResources().getDisplayMetrics().ydpi;
        float zInches = FloatMath.sqrt(xInches * xInches + yInches * yInches);
        
        mGeneralScreenSize = SCREEN_SIZE_MEDIUM;
        
        if (zInches < 3.4f)
        {
            mGeneralScreenSize = SCREEN_SIZE_SMALL;
        }
        else
        if (zInches > 4.5)
        {
            mGeneralScreenSize = SCREEN_SIZE_LARGE;
        }        

        mSoundManager = new SoundManager();
        if (mSoundManager != null)
        {
            mSoundManager.initSounds(this, sfxResourceIDs.length);
        
            for (int i = 0; i < sfxResourceIDs.length; i++)
            {
                mSoundManager.addSound(i, sfxResourceIDs[i]);
            }
        }


        // The slots must exist before restoreGame reads the records into them on the splash.
        for (int i = 0; i < 10; i++)
        {
            mStatsPerLevel[i] = new StatsForLevel();
        }


        SharedPreferences settings = getSharedPreferences(REVERSI_PREFS_NAME, Context.MODE_PRIVATE);

        // The status bar is hidden by default except on large screens.
        mHideStatusBar = settings.getBoolean("statusBar", (mGeneralScreenSize != SCREEN_SIZE_LARGE));
        mScreenTransitions = settings.getBoolean("screenTransitions", true);
        mShowAids = settings.getBoolean("showAids", true);
        mFlip2PBoard = settings.getBoolean("flipBoard", true);

        mShowTimers = settings.getBoolean("showTimers", false);
        mShowThinking = settings.getBoolean("showThinking", true);
        mSoundManager.mSfxOn = settings.getBoolean("sfx", true);
        mEnpassantMessageDone = settings.getBoolean("enpassant", false);
        mCastlingMessageDone = settings.getBoolean("castling", false);
        mNewFeatureMessageDone_ShowThinking = settings.getBoolean("newfeature1", false);
        mLastIntroSoundChoice = settings.getBoolean("lastSoundChoice", true);
        mMultiMoveMessageDone = settings.getBoolean("multiMove", false);

        mBoardSelection = settings.getInt("boardSelection", 0);
        mPieceSelection = settings.getInt("pieceSelection", 0);

        mPlayAs = settings.getInt("playAs", 0);
        mDifficulty = settings.getInt("difficulty", 0);
        
        mHandicap = settings.getInt("handicap", 0);
        mGameTimer = settings.getInt("gametimer", 0);
        mMoveTimer = settings.getInt("movetimer", 0);

        mHumanPlayers = settings.getInt("humanPlayers", 1);

        mRunCount = settings.getInt("runCount", -2);
        mRatingMessageCounter = settings.getInt("ratingCounter", 0);


        // Counted on each launch but stored only when saveCurrentGame runs, which onPause does.
        mRunCount++;

        // At most one prompt is queued per launch, and none once all four thresholds are used.
        // Because the message is queued, the dialog appears after onCreate returns and the splash
        // exists.
        if ((mRatingMessageCounter < ratingMessageThresholds.length) && (mRunCount >= ratingMessageThresholds[mRatingMessageCounter]))
        {
            mRatingMessageCounter++;
            mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_RATING_MESSAGE));
        }

        // The font is loaded before the splash is built, since every screen applies it.
        mChessFont = Typeface.createFromAsset(getAssets(), "TheanoOldStyle-Regular.ttf");

        if (mHideStatusBar)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        

        changeCurrentStage_Final(REVERSI_STATE_SPLASH);
    }

    @Override
    public void onDestroy()
    {
        onDestroyReversiActivity();
    }

    /**
     * Tears down the current screen and drops queued handler messages, so no message reaches a
     * screen that no longer exists.
     */
    protected void onDestroyReversiActivity()
    {
        super.onDestroy();

        cleanUpStage(mAppState);

        if (mActivityHandler != null)
        {
            mActivityHandler.removeCallbacksAndMessages(null);
            mActivityHandler = null;
        }
    }

    /**
     * Item ids match those added in onPrepareOptionsMenu: 1 new game, 2 promotion, 3 how to play,
     * 4 settings, 5 quit, 7 hint, 9 stats.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        switch (item.getItemId())
        {
            case 1:
            {
                consumed = true;

                mSoundManager.playSound(SFX_SELECT);

                if (testLeaveGame(-1))
                {
                    // New Game pops one extra entry before going back, so from the board it lands
                    // on the main menu rather than on the settings screen pushed below the board.
                    popViewStack();
                    changeCurrentStage_Request(-1, false);
                }
            }
            break;

            case 2:
            {
                consumed = true;

                mSoundManager.playSound(SFX_SELECT);
                changeCurrentStage_Request(REVERSI_STATE_CROSSPROM, false);
            }
            break;

            case 3:
            {
                consumed = true;

                mSoundManager.playSound(SFX_SELECT);
                changeCurrentStage_Request(REVERSI_STATE_HELP, false);
            }
            break;

            case 4:
            {
                consumed = true;

                mSoundManager.playSound(SFX_SELECT);
                changeCurrentStage_Request(REVERSI_STATE_SETTINGS, false);
            }
            break;

            case 5:
            {
                consumed = true;

                mSoundManager.playSound(SFX_SELECT);
                // Quit finishes the activity straight away. onPause still saves, and the save file
                // is kept.
                finish();
            }
            break;

            case 7:
            {
                consumed = true;

                mSoundManager.playSound(SFX_SELECT);
                // A hint is requested only on a human turn in a game that is still running.
                if (!mReversiView.isAIMove() && !mReversiView.isGameOver()) mReversiView.findAIMove(true);
            }
            break;

            case 9:
            {
                consumed = true;
    
                mSoundManager.playSound(SFX_SELECT);
                changeCurrentStage_Request(REVERSI_STATE_STATS, false);
            }
            break;
        }

        return consumed;
    }

    @Override
    public void onPause()
    {
        onPauseReversiActivity();
    }
    
    /**
     * Saves settings, records and, on the board, the game, then marks the activity paused. On the
     * board, when the view does not report a CPU move and the game is still running, the search is
     * abandoned.
     */
    protected void onPauseReversiActivity()
    {
        super.onPause();
        saveCurrentGame(false);
        
        mIsPaused = true;
        if ((mReversiView != null) && (mAppState == REVERSI_STATE_GAMEPLAY) && !mReversiView.isAIMove() &&!mReversiView.isGameOver()) mReversiView.abandonAISearch();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean consumed = false;

        menu.clear();

        // Returning false here shows no menu at all while a move cannot be interrupted. While the
        // layout reports a state other than LAYOUT_STATE_IN, true is returned with an empty menu.
        if ((mAppState == REVERSI_STATE_GAMEPLAY) && (mReversiView != null) && !mReversiView.IsGameInterruptibleNow())
        {
            // no menu while the game can't be interrupted
        }
        else
        if ((findViewById(R.id.AIF_LinearLayout) != null) && (((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).getLayoutState() != AIF_LinearLayout.LAYOUT_STATE_IN))
        {
            consumed = true;
        }
        else
        {
            switch (mAppState)
            {
                case REVERSI_STATE_SPLASH:
                {
                    menu.add(0, 5, 0, getString(R.string.save_and_quit)).setIcon(R.drawable.ic_menu_close_clear_cancel);
                }
                break;
    
                case REVERSI_STATE_CROSSPROM:
                {
                    menu.add(0, 5, 0, getString(R.string.save_and_quit)).setIcon(R.drawable.ic_menu_close_clear_cancel);
                }
                break;
                    
                case REVERSI_STATE_NEWGAME:
                case REVERSI_STATE_NEWGAME_SETTINGS:
                case REVERSI_STATE_STATS:
                {
                    menu.add(0, 5, 0, getString(R.string.save_and_quit)).setIcon(R.drawable.ic_menu_close_clear_cancel);
                }
                break;
    
                case REVERSI_STATE_SETTINGS:
                {
                    menu.add(0, 5, 0, getString(R.string.save_and_quit)).setIcon(R.drawable.ic_menu_close_clear_cancel);
                }
                break;
    
                case REVERSI_STATE_HELP:
                case REVERSI_STATE_HELP2:
                {
                    menu.add(0, 5, 0, getString(R.string.save_and_quit)).setIcon(R.drawable.ic_menu_close_clear_cancel);
                }
                break;
    
                case REVERSI_STATE_GAMEPLAY:
                {
                    // The whole menu is empty once the game is over. The set without Hint is used
                    // while the CPU moves or a hint search runs. The set with Hint ends with a
                    // break that leaves the switch, so the second set is not added after it.
                    if (mReversiView.IsGameInterruptibleNow() && !mReversiView.isGameOver())
                    {
                        if (mReversiView.isAIMove() || mReversiView.isGameOver() || mReversiView.isHintThinkingInProgress())
                        {
                            // Thinking or Replaying? No hints.
                        }
                        else
                        {
                            menu.add(0, 1, 0, getString(R.string.new_game)).setIcon(R.drawable.ic_menu_add);
                            menu.add(0, 4, 0, getString(R.string.settings)).setIcon(R.drawable.ic_menu_preferences);
                            menu.add(0, 7, 0, getString(R.string.hint)).setIcon(R.drawable.ic_menu_help);
                            menu.add(0, 3, 0, getString(R.string.how_to_play)).setIcon(R.drawable.ic_menu_info_details);
                            menu.add(0, 5, 0, getString(R.string.save_and_quit)).setIcon(R.drawable.ic_menu_close_clear_cancel);
                            menu.add(0, 9, 0, getString(R.string.stats)).setIcon(R.drawable.ic_menu_sort_by_size);
                            
                            break;                            
                        }
                        
                        menu.add(0, 1, 0, getString(R.string.new_game)).setIcon(R.drawable.ic_menu_add);
                        menu.add(0, 4, 0, getString(R.string.settings)).setIcon(R.drawable.ic_menu_preferences);
                        menu.add(0, 3, 0, getString(R.string.how_to_play)).setIcon(R.drawable.ic_menu_info_details);
                        menu.add(0, 5, 0, getString(R.string.save_and_quit)).setIcon(R.drawable.ic_menu_close_clear_cancel);
                        menu.add(0, 9, 0, getString(R.string.stats)).setIcon(R.drawable.ic_menu_sort_by_size);
                    }
                }
                break;
            }

            consumed = true;
        }

        return consumed;
    }

    @Override
    public void onResume()
    {
        onResumeReversiActivity();
    }

    /**
     * On the splash, any dialog left over from before is removed. On the board, if the activity
     * was paused during a human turn, mIsPaused is cleared before processNextGameStage is called,
     * because that method does nothing while the flag is set.
     */
    protected void onResumeReversiActivity()
    {
        if (mAppState == REVERSI_STATE_SPLASH)
        {
            removeDialog(ReversiActivity.REVERSI_DIALOG_GAME_OVER);
            removeDialog(ReversiActivity.REVERSI_DIALOG_RECOMMEND_WARNING);
            removeDialog(ReversiActivity.REVERSI_DIALOG_SPLAT_CONFIRM);
            removeDialog(ReversiActivity.REVERSI_DIALOG_SPLAT_CONFIRM_STATS);
            removeDialog(ReversiActivity.REVERSI_DIALOG_MULTIMOVE);
            removeDialog(ReversiActivity.REVERSI_DIALOG_RATING);
        }

        if ((mReversiView != null) && mIsPaused && (mAppState == REVERSI_STATE_GAMEPLAY) && !mReversiView.isAIMove() && !mReversiView.isGameOver())
        {
            mIsPaused = false;
            processNextGameStage();
        }
        
        mIsPaused = false;
        super.onResume();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    /**
     * Advances play after a move, an animation or a resume. Nothing happens without a board, while
     * the board is inactive, or while paused. A finished game shows the game-over dialog. On a CPU
     * turn the search starts, unless the CPU has moved twice in a row and the notice has not been
     * seen; then the notice opens, and its Continue button starts the search. On a human turn the
     * d-pad selection is reset.
     */
    protected void processNextGameStage()
    {
        if ((mReversiView != null) && !mReversiView.isBoardInactive())
        {
            if (!mReversiView.isGameOver())
            {
                if (!mIsPaused)
                {
                    if (mReversiView.isAIMove())
                    {
                        // One-time warning that the CPU can move several times in a row.
                        if (!mMultiMoveMessageDone && mReversiView.cpuHasHadTwoMovesInARow())
                        {
                            showDialog(REVERSI_DIALOG_MULTIMOVE);
                        }
                        else
                        {
                            mReversiView.findAIMove(false);
                        }
                    }
                    else
                    {
                        mReversiView.resetDpadSelection();
                    }
                }
            }
            else
            {
                showDialog(REVERSI_DIALOG_GAME_OVER);
            }
        }
    }
    
    /**
     * Records the result of a single-player game under the current level; two-player games are not
     * recorded. The caller's flags take priority over the board's result: draw first, then
     * concession, then the view's won, lost or drawn checks. The score difference from the human's
     * side is added in every case, including a resignation.
     */
    protected void processStatsAtEndOfGame(boolean weConcededVsCPU, boolean weDrewVsCPU)
    {
        if (mReversiView != null && mReversiView.isSinglePlayerGame())
        {
            int[] score = mReversiView.eng_getScore();
            
            int scoreDiff = score[0] - score[1];
            
            // Flips the sign so points are always from the human's side. For example, score {20,
            // 44} with the human as player 1 gives 20 - 44 = -24, which is flipped to +24.
            if (!mReversiView.isHumanPlayer(0)) scoreDiff = -scoreDiff;
                
            mStatsPerLevel[mDifficulty].mPoints += scoreDiff;
            
            if (weDrewVsCPU)
            {
                mStatsPerLevel[mDifficulty].mDraws++;
            }
            else
            if (weConcededVsCPU)
            {
                mStatsPerLevel[mDifficulty].mLosses++;
            }
            else
            if (mReversiView.userWonVsAI())
            {
                mStatsPerLevel[mDifficulty].mWins++;
                
                // A win posts a Heyzap check-in when the Heyzap app is installed. This happens on
                // the first win at a level, mentioning the total when there is more than one, and
                // on every fifth win at that level, mentioning a clean record when there are no
                // losses. For example, a first win at level 4 with 3 wins overall posts the level
                // and the total of 3.
                if (packageIsInstalled("com.heyzap.android", mActivityContext))
                {
                    int totalWinCount = 0;
                    int i;
                    for (i = 0; i < mStatsPerLevel.length; i++)
                    {
                        totalWinCount += mStatsPerLevel[i].mWins;
                    }
                
                    if (mStatsPerLevel[mDifficulty].mWins == 1)
                    {
                        if (totalWinCount > 1)
                        {
                            HeyzapLib.checkin(mActivityContext, "I've beaten Level " + String.valueOf(mDifficulty+1) + " in Reversi! Won " + String.valueOf(totalWinCount) + " times now! (http://reversi.example/) (#GAMESTUDIO)");
                        }
                        else
                        {
                            HeyzapLib.checkin(mActivityContext, "I've beaten Level " + String.valueOf(mDifficulty+1) + " in Reversi! (http://reversi.example/) (#GAMESTUDIO)");
                        }
                    }
                    else
                    if ((mStatsPerLevel[mDifficulty].mWins % 5) == 0)
                    {
                        if (mStatsPerLevel[mDifficulty].mLosses == 0)
                        {
                            HeyzapLib.checkin(mActivityContext, "I've beaten Level " + String.valueOf(mDifficulty+1) + " in Reversi " + String.valueOf(mStatsPerLevel[mDifficulty].mWins) + " times, with no losses! (http://reversi.example/) (#GAMESTUDIO)");
                        }
                        else
                        {
                            HeyzapLib.checkin(mActivityContext, "I've beaten Level " + String.valueOf(mDifficulty+1) + " in Reversi " + String.valueOf(mStatsPerLevel[mDifficulty].mWins) + " times! (http://reversi.example/) (#GAMESTUDIO)");
                        }
                    }                        
                }
            }
            else
            if (mReversiView.userLostVsAI())
            {
                mStatsPerLevel[mDifficulty].mLosses++;
            }
            else
            if (mReversiView.userDrawVsAI())
            {
                mStatsPerLevel[mDifficulty].mDraws++;
            }
        }
    }

    /**
     * Version byte at the start of the records file. restoreGame loads the file only when this
     * byte is at most the value here.
     */
    public static final byte SAVE_VERSION_NUMBER_RECORDS = 1;

    /**
     * Reads four bytes big-endian: {0, 0, 1, 2} gives 258. b[0] is not masked, so its sign carries
     * into the result, and {0xFF, 0xFF, 0xFF, 0xFF} gives -1, matching intToByteArray.
     */
    public static final int byteArrayToInt(byte[] b)
    {
        return (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
    }

    /**
     * Writes the most significant byte first: 258 becomes {0, 0, 1, 2}. The unsigned shifts keep
     * negative values intact, so -1 becomes four 0xFF bytes.
     */
    public static final byte[] intToByteArray(int value)
    {
        return new byte[] { (byte)(value>>>24), (byte)(value>>>16), (byte)(value>>>8), (byte)value };
    }
    
    /**
     * Reports whether the package has a launch intent that resolves to at least one activity. A
     * missing intent, or any exception, gives false.
     */
    private static boolean packageIsInstalled(String packageName, Context context)
    {
        boolean installed = false;
        try
        {
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            if (intent == null)
            {
                return false;
            }
            
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size()>0)
            {
                installed = true;
            }
            else
            {
                installed = false;
            }
        } 
        catch (Exception e)
        {
            installed = false;
        }
        
        return installed;
    }    
    
    /**
     * Loads the records file into mStatsPerLevel. Then, only on the board with a board view and
     * dontTouchSavedGame false, it restores the saved game into the view. It returns false only
     * when that restore fails or the save file cannot be read, and a restore that reports failure
     * also deletes the save file. A missing records file leaves the stats as they are.
     */
    public boolean restoreGame(boolean dontTouchSavedGame)
    {
        FileInputStream fis;

        byte tempByte1[] = new byte[4];
        byte versionBuffer[] = new byte[1];
    
        try
        {
            fis = openFileInput(SAVED_RECORDS_NAME);
            
            if (fis != null)
            {
                try
                {
                    fis.read(versionBuffer);
                    
                    // A records file written in a newer format is not read, and the stats stay
                    // unchanged.
                    if (versionBuffer[0] > SAVE_VERSION_NUMBER_RECORDS)
                    {
                        assert(false);
                    }
                    else
                    {
                        // Layout: one version byte, then for each of the 10 levels its wins,
                        // draws, losses and points as 4-byte big-endian ints, 161 bytes in all.
                        int i;
                        
                        for (i = 0; i < 10; i++)
                        {
                            fis.read(tempByte1);
                            mStatsPerLevel[i].mWins = byteArrayToInt(tempByte1);
                            fis.read(tempByte1);
                            mStatsPerLevel[i].mDraws = byteArrayToInt(tempByte1);
                            fis.read(tempByte1);
                            mStatsPerLevel[i].mLosses = byteArrayToInt(tempByte1);
                            fis.read(tempByte1);
                            mStatsPerLevel[i].mPoints = byteArrayToInt(tempByte1);
                        }
                    }
                    fis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }        
        }
        catch (FileNotFoundException e)
        {
        }

        // When called from the game screen, mAppState and mReversiView are already set, so this
        // part runs. When called from the splash, or with true, it is skipped.
        if ((mAppState == REVERSI_STATE_GAMEPLAY) && (mReversiView != null) && !dontTouchSavedGame)
        {
            try
            {
                fis = openFileInput(SAVED_GAME_NAME);
                boolean restored = mReversiView.RestoreSavedGame(fis);
                fis.close();
                
                if (!restored) 
                {
                    // also toss the save game, instead of leaving it there for next startup.
                    deleteFile(SAVED_GAME_NAME);                    
                    return false;
                }                        
            }
            catch (IOException e)
            {
                // A missing save file lands here, so the caller starts a new match.
                return false;
            }
        }

        return true;
    }

    /**
     * Writes every setting to preferences and rewrites the records file. On the board, when the
     * game can be saved now and dontTouchSavedGame is false, it also writes the game through the
     * board view. It returns false when the board is mid-animation or the game save fails.
     * Anywhere else, or when the game cannot be saved now, it returns true without touching the
     * save file.
     */
    public boolean saveCurrentGame(boolean dontTouchSavedGame)
    {
        SharedPreferences settings = getSharedPreferences(REVERSI_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // "Settings"
        editor.putBoolean("statusBar", mHideStatusBar);
        editor.putBoolean("screenTransitions", mScreenTransitions);
        editor.putBoolean("showAids", mShowAids);
        editor.putBoolean("flipBoard", mFlip2PBoard);

        editor.putBoolean("showTimers", mShowTimers);
        editor.putBoolean("showThinking", mShowThinking);
        editor.putBoolean("sfx", mSoundManager.mSfxOn);
        editor.putBoolean("enpassant", mEnpassantMessageDone);
        editor.putBoolean("castling", mCastlingMessageDone);
        editor.putBoolean("newfeature1", mNewFeatureMessageDone_ShowThinking);
        editor.putBoolean("lastSoundChoice", mLastIntroSoundChoice);
        editor.putBoolean("multiMove", mMultiMoveMessageDone);
        editor.putInt("boardSelection", mBoardSelection);
        editor.putInt("pieceSelection", mPieceSelection);

        editor.putInt("playAs", mPlayAs);
        editor.putInt("difficulty", mDifficulty);
        
        editor.putInt("handicap", mHandicap); 
        editor.putInt("gametimer", mGameTimer);
        editor.putInt("movetimer", mMoveTimer);

        editor.putInt("humanPlayers", mHumanPlayers);
        
        editor.putInt("runCount", mRunCount);
        editor.putInt("ratingCounter", mRatingMessageCounter);
        
        // commit writes the preferences synchronously before returning.
        editor.commit();

        FileOutputStream fos;

        try
        {
            fos = openFileOutput(SAVED_RECORDS_NAME, Context.MODE_PRIVATE);
            
            if (fos != null)
            {
                try
                {
                    fos.write(SAVE_VERSION_NUMBER_RECORDS);
                    
                    int i;
                    
                    for (i = 0; i < 10; i++)
                    {
                        fos.write(intToByteArray(mStatsPerLevel[i].mWins));
                        fos.write(intToByteArray(mStatsPerLevel[i].mDraws));
                        fos.write(intToByteArray(mStatsPerLevel[i].mLosses));
                        fos.write(intToByteArray(mStatsPerLevel[i].mPoints));
                    }
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }        
        }
        catch (FileNotFoundException e)
        {
        }

        if ((mAppState == REVERSI_STATE_GAMEPLAY) && (mReversiView != null))
        {
            // No game save happens while the layout is animating in or out, though settings and
            // records were still written above.
            if ((findViewById(R.id.AIF_LinearLayout) != null) && (((AIF_LinearLayout)findViewById(R.id.AIF_LinearLayout)).getLayoutState() != AIF_LinearLayout.LAYOUT_STATE_IN))
            {
                return false;
            }

            if (mReversiView.IsGameSavableNow() && !dontTouchSavedGame)
            {
                try
                {
                    fos = openFileOutput(SAVED_GAME_NAME, Context.MODE_PRIVATE);
                    boolean saved = mReversiView.SaveCurrentGame(fos);
                    fos.close();
                    
                    if (!saved) return false;                        
                }
                catch (IOException e)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Decides whether a leave request may go ahead now. Off the board it always returns true. On
     * the board it returns false when the match is over or the game cannot be interrupted.
     * Otherwise it clears dragging and animations and, unless mBackIsAllowed is set, opens a
     * confirmation dialog and returns false, leaving the actual change to that dialog's buttons.
     */
    public boolean testLeaveGame(int whatTheyReallyMeant)
    {
        boolean exitsAllowed = true;

        if (mAppState ==  REVERSI_STATE_GAMEPLAY)
        {
            if (mReversiView.isMatchOver() || !mReversiView.IsGameInterruptibleNow())
            {
                return false;
            }

            mReversiView.clearAllDraggingAndAnimation();
            
            if ((whatTheyReallyMeant == -1) && 
                    !mBackIsAllowed && 
                    !mReversiView.isMatchOver())
            {
                // A single-player game with a handicap of 0 or less gets the dialog that can
                // record a resignation or a draw. Every other game gets the yes/no dialog.
                boolean use2ndConfirmation = ((mHandicap <= 0) && (mReversiView.isSinglePlayerGame()));

                if (use2ndConfirmation)
                {
                    showDialog(REVERSI_DIALOG_SPLAT_CONFIRM_STATS);
                }
                else
                {
                    showDialog(REVERSI_DIALOG_SPLAT_CONFIRM);
                }
                exitsAllowed = false;
            }
                
        }
        
        return exitsAllowed; 
    }
}
