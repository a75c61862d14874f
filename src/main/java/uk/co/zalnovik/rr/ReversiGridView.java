/*
 * Reversi board view that leaves rules, legal moves, move history and the AI search to a native
 * engine, and draws the engine's position as piece and highlight images on a 10 by 10 grid whose
 * inner squares have the ID column + row * 10. initView loads the engine and starts a match. Taps
 * and d-pad presses go through the engine's legal-move list into gameSpecificMakeMove, which plays
 * the move and staggers the flip animation. findAIMove runs the search on a background thread and
 * posts MESSAGE_REVERSI_AI_MOVE_FOUND; playAIMove then either plays that move or shows it as a
 * hint. Save and restore store the player setup and the move list, and a restore replays the moves
 * through the engine.
 */
package uk.co.zalnovik.rr;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.zalnovik.fireballUI.GridBaseView;
import uk.co.zalnovik.fireballUI.GridSquareBase;

public class ReversiGridView extends GridBaseView
{
	/**
	 * Message codes this view posts to the activity handler; cleanUpGridBaseView removes all six
	 * from the queue.
	 */
	public static final int MESSAGE_REVERSI_GAME_OVER = 101;
	public static final int MESSAGE_REVERSI_MATCH_OVER = 102;
	public static final int MESSAGE_REVERSI_PIECE_SFX = 103;
	public static final int MESSAGE_REVERSI_READY_FOR_ACTION = 104;
	public static final int MESSAGE_REVERSI_AI_MOVE_FOUND = 105;
	public static final int MESSAGE_REVERSI_SWISH_SFX = 106;
	
	/**
	 * Written as the first byte of every save; RestoreSavedGame rejects any file whose first byte
	 * is greater than this.
	 */
	public static final byte SAVE_VERSION_NUMBER_GAME = 2; 
	
	public static final int MAX_BOARD_SQUARES = 64;
	
	/**
	 * Values stored in m_playerType. isSinglePlayerGame and isTwoPlayerGame depend on HUMAN being
	 * 0 and CPU being 1, so that summing both entries counts the CPU players.
	 */
	public static final int PLAYER_HUMAN = 0;
	public static final int PLAYER_CPU = 1;
	
	/**
	 * Result codes returned by eng_testGameState. isGameOver treats every code except
	 * EGameContinues as over, EGameInvalid included.
	 */
	public static final int EGameContinues = 0;
	public static final int EGameInvalid = 1;
	public static final int EGameHomeWin = 2;
	public static final int EGameOppWin = 3;
	public static final int EGameHomeWinOnResign = 4;
	public static final int EGameOppWinOnResign = 5;
	public static final int EGameDraw = 6;
	

	/**
	 * Values returned by eng_getPieceOnBoard. Home and Opposition also index the pieceImages
	 * arrays, and EPieceNone marks an empty square.
	 */
	public static final int EHomePiece = 0;
	public static final int EOppositionPiece = 1;
	public static final int EPieceNone = 2;
	
	private boolean m_inactiveBoard;
	private int m_boardType;
	private int m_pieceType;
	
	private Button m_undoButton = null;
	
	private FrameLayout m_info1;
	private FrameLayout m_info2;
	private TextView m_score1;
	private TextView m_score2;
	
	private boolean m_showAids;
	
	/**
	 * Scratch move record that several methods replace with engine arrays. Element 0 is a square
	 * ID; in history entries, element 1 is compared with the player to move.
	 */
	public int[] mMoveData = new int[2];
	
	public int mLastMoveSquare1 = -1;
	public int mLastMoveSquare2 = -1;
	
	public boolean mFirstTimeRender = true;
	
	/**
	 * Board snapshot taken before a move is played, indexed by square ID. 100 entries cover IDs 0
	 * to 99, although only 11 to 88 are written.
	 */
	public int[] mTempBoard = new int[100];
	
	public int[] m_playerType = new int[2]; 
	public int m_AIStrength;
	public int m_AIStyle;
	/**
	 * Allocated at 256 bytes in initView, with two bytes per move, so it holds 128 moves. It is
	 * the buffer that both save and restore use.
	 */
	public byte[] mMoveHistory;
	
	public int[] mMidThinkMove;
	public int[] mMidThinkMove_Prev;
	public long mStartTime = 0;
	public long mTimeIntoMove = 0;
	public long mTargetThinkingTime = 0;
	public long mlastMidThinkUpdateTime;
	
	private ImageView m_thinkingAnim;
	
	/**
	 * Starts true and stays true until unlockBoard is called. While it is set, pointer and d-pad
	 * moves are ignored.
	 */
	public boolean m_boardLocked = true;
	
	/**
	 * STANDARD plays the chosen move; HINT only shows the AI's suggestion to the human and leaves
	 * the board unchanged.
	 */
	private static final int ANIMATION_TYPE_STANDARD = 0;
	private static final int ANIMATION_TYPE_HINT = 1;
	public int m_animateMoveType;
	public int m_hintSquare;
	public boolean m_animateHintPauseDone;
	/**
	 * Move that gameSpecificMakeMove plays or that a hint shows. Element 0 is the target square,
	 * and -1 means there is nothing to play.
	 */
	public int[] m_animateMoveInfo;

	/**
	 * Flags shared by the UI thread and the AI search thread. Setting either stop flag ends the
	 * search loop, and only m_abandonSearch also stops the result being posted.
	 */
	public boolean m_aiThinking = false;
	public boolean m_aiForceStop = false;
	public boolean m_abandonSearch = false;
	private Thread m_currentAIThread = null;
	
	/**
	 * D-pad cursor column and row, each kept between 1 and 8 by onKeyDown. The highlighted square
	 * is m_selectorX + m_selectorY * 10.
	 */
	public int m_currentLegalMoveCount;
	public int m_selectorX;
	public int m_selectorY;
	
	/**
	 * Still piece images indexed by piece value: 0 is home and 1 is opposition.
	 */
	public static final int[] pieceImages_1 =
	{
		R.drawable.p_b,
		R.drawable.p_w
	};
	
	/**
	 * Flip frames ending on the white image, which is pieceImages_1[1]. gameSpecificMakeMove plays
	 * this set when player 1 moves.
	 */
	public static final int[] pieceAnimation_w_1 =
	{
		R.drawable.p_b_01,
		R.drawable.p_b_02,
		R.drawable.p_b_03,
		R.drawable.p_b_04,
		R.drawable.p_b_05,
		R.drawable.p_b_06,
		R.drawable.p_b_07,
		R.drawable.p_b_08,
		R.drawable.p_b_09,
		R.drawable.p_b_10,
		R.drawable.p_b_11,
		R.drawable.p_w
	};
	
	/**
	 * Flip frames ending on the black image, which is pieceImages_1[0]. gameSpecificMakeMove plays
	 * this set when player 0 moves.
	 */
	public static final int[] pieceAnimation_b_1 =
	{
		R.drawable.p_w_01,
		R.drawable.p_w_02,
		R.drawable.p_w_03,
		R.drawable.p_w_04,
		R.drawable.p_w_05,
		R.drawable.p_w_06,
		R.drawable.p_w_07,
		R.drawable.p_w_08,
		R.drawable.p_w_09,
		R.drawable.p_w_10,
		R.drawable.p_w_11,
		R.drawable.p_b
	};
	
	public static final int[] pieceImages_2 =
	{
		R.drawable.p_alt_b,
		R.drawable.p_alt_w
	};
	
	/**
	 * The alternative piece set follows the same layout, ending on the opposition image, but has
	 * 11 frames where set 1 has 12.
	 */
	public static final int[] pieceAnimation_w_2 =
	{
		R.drawable.p_alt_b_01,
		R.drawable.p_alt_b_02,
		R.drawable.p_alt_b_03,
		R.drawable.p_alt_b_04,
		R.drawable.p_alt_b_05,
		R.drawable.p_alt_b_06,
		R.drawable.p_alt_b_07,
		R.drawable.p_alt_b_08,
		R.drawable.p_alt_b_09,
		R.drawable.p_alt_b_10,
		R.drawable.p_alt_w
	};
	
	public static final int[] pieceAnimation_b_2 =
	{
		R.drawable.p_alt_w_01,
		R.drawable.p_alt_w_02,
		R.drawable.p_alt_w_03,
		R.drawable.p_alt_w_04,
		R.drawable.p_alt_w_05,
		R.drawable.p_alt_w_06,
		R.drawable.p_alt_w_07,
		R.drawable.p_alt_w_08,
		R.drawable.p_alt_w_09,
		R.drawable.p_alt_w_10,
		R.drawable.p_alt_b
	};
	/**
	 * Entry points into the reversi-engine library that initView loads; none of them can be called
	 * before initView has run.
	 */
	public native int[] eng_getMoveData( int aMoveNumber );
	public native boolean eng_initNewGame( int seedValue );
	public native void eng_rewindSingleMove();
	public native void eng_jumpToGivenMove( int moveNumber );

	public native int[] eng_getScore();

	public native int eng_getGameStage();
	public native int eng_testGameState();
	public native int eng_getPieceOnBoard( int boardPosition );
	public native int eng_generateLegalMoves(  );

	public native boolean eng_playUserMove( int [] moveCoords );


	public native boolean eng_isMoveLegal( int [] moveCoords );

	public native void eng_playAIMove();
	public native int eng_getCurrentPlayer();

	public native boolean eng_generateAIMove_Start( int difficulty, int style );
	public native boolean eng_generateAIMove_Continue();

	public native int eng_getTotalMovesInHistory();
	public native int[] eng_getMoveFromHistory( int index );
	public native int eng_getCurrentMoveInHistory();
	/**
	 * Grid passed to defineGrid. The -1 border surrounds IDs of the form row * 10 + column. The
	 * flip walk in gameSpecificMakeMove treats any ID whose last digit is 0 or 9, or whose tens
	 * digit is 0 or 9, as the border.
	 */
	public final short[][] basicBoardIDs =
	{
		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
		{-1,11,12,13,14,15,16,17,18,-1},
		{-1,21,22,23,24,25,26,27,28,-1},
		{-1,31,32,33,34,35,36,37,38,-1},
		{-1,41,42,43,44,45,46,47,48,-1},
		{-1,51,52,53,54,55,56,57,58,-1},
		{-1,61,62,63,64,65,66,67,68,-1},
		{-1,71,72,73,74,75,76,77,78,-1},
		{-1,81,82,83,84,85,86,87,88,-1},
		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1}
	};
	
	/**
	 * Column widths for defineGrid: the border columns are 12 wide and the play columns 76, giving
	 * 2 * 12 + 8 * 76 = 632 across.
	 */
	public final short[][] basicBoardEstateX =
    {
		{12,76,76,76,76,76,76,76,76,12},
		{12,76,76,76,76,76,76,76,76,12},
		{12,76,76,76,76,76,76,76,76,12},
		{12,76,76,76,76,76,76,76,76,12},
		{12,76,76,76,76,76,76,76,76,12},
		{12,76,76,76,76,76,76,76,76,12},
		{12,76,76,76,76,76,76,76,76,12},
		{12,76,76,76,76,76,76,76,76,12},
		{12,76,76,76,76,76,76,76,76,12},
		{12,76,76,76,76,76,76,76,76,12}
    };
	
	/**
	 * Row heights, with the same 12 and 76 split as the column widths.
	 */
	public final short[][] basicBoardEstateY =
    {
		{12,12,12,12,12,12,12,12,12,12},
		{76,76,76,76,76,76,76,76,76,76},
		{76,76,76,76,76,76,76,76,76,76},
		{76,76,76,76,76,76,76,76,76,76},
		{76,76,76,76,76,76,76,76,76,76},
		{76,76,76,76,76,76,76,76,76,76},
		{76,76,76,76,76,76,76,76,76,76},
		{76,76,76,76,76,76,76,76,76,76},
		{76,76,76,76,76,76,76,76,76,76},
		{12,12,12,12,12,12,12,12,12,12}
    };
	
	public ReversiGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ReversiGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Reads four bytes as a big-endian int and needs at least four bytes. b[0] is left unmasked
	 * because the shift by 24 pushes out its sign-extended bits; {0,0,1,2} gives 258.
	 */
	public static final int byteArrayToInt(byte[] b) 
	{
        return b[0] << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
    }
	
    /**
     * Inverse of byteArrayToInt: 258 becomes {0,0,1,2}.
     */
    public static final byte[] intToByteArray(int value) {
        return new byte[] {
                (byte)(value >>> 24),
                (byte)(value >>> 16),
                (byte)(value >>> 8),
                (byte)value};
    }
    
    /**
     * The game can be interrupted only in MODE_GAMEPLAY and while the board is unlocked.
     */
    public boolean IsGameInterruptibleNow()
    {
        boolean done = false;
        if( viewAccessMode == MODE_GAMEPLAY )
        {
        	done = !isBoardLocked();
        }
        
        return done;        
    }
    
    /**
     * Unlike IsGameInterruptibleNow, this ignores the board lock and depends only on the view
     * being in gameplay mode.
     */
    public boolean IsGameSavableNow()
    {
        boolean done = false;
        if( viewAccessMode == MODE_GAMEPLAY )
        {
            done = true;
        }
        
        return done;
    }
    
    /**
     * Reads the format written by SaveCurrentGame and accepts version bytes up to
     * SAVE_VERSION_NUMBER_GAME. Moves are replayed through the engine on a fresh game, so the
     * engine rebuilds the position itself.
     */
    public boolean RestoreSavedGame(FileInputStream file)
    {
    	try
    	{
	    	// One four-byte buffer is reused for every int field, read in the order
	    	// SaveCurrentGame wrote them.
	    	byte[] fourZeros = new byte[4];
	    	byte[] version = new byte[1];
	    	version[0] = 0;
	    	
	    	file.read(version);
	    	if( version[0] <= SAVE_VERSION_NUMBER_GAME )
	    	{
		    	
		    	file.read(fourZeros);
		    	m_playerType[0] = byteArrayToInt( fourZeros );
	
		    	file.read(fourZeros);
		    	m_playerType[1] = byteArrayToInt( fourZeros );
	
		    	file.read(fourZeros);
		    	m_AIStrength = byteArrayToInt( fourZeros );
		
		    	file.read(fourZeros);
		    	m_AIStyle = byteArrayToInt( fourZeros );
		    	
		    	file.read(fourZeros);
		        int moveCount = byteArrayToInt( fourZeros );
		        // A single read into the 256-byte buffer takes the moves stored at the end of the
		        // file.
		        if( moveCount > 0 )
		        {
		        	file.read(mMoveHistory);
		        }		
		        // Called after the fields are read, because it resets only the engine and cursor
		        // state and keeps the player types and AI settings just loaded.
		        setUpNewGame();
		        
		        for( int n=0; n<moveCount; n++ )
		        {
		        	// Each move is two signed bytes; square IDs go no higher than 88, so they come
		        	// back unchanged.
		        	mMoveData[0] = mMoveHistory[n*2];
		        	mMoveData[1] = mMoveHistory[n*2+1];
		        	eng_playUserMove( mMoveData  ); 
		        }
		        mPieceSelected = false;
	    	}
	    	else
	    	{
	    		return false;
	    	}
    	}
    	catch( IOException ioe )
    	{
    		ioe.printStackTrace();
    		return false;
    	}
        return true;
    }
    
    public boolean SaveCurrentGame( FileOutputStream file )
    {
        try
        {
        	// We start with a byte to define the save format
        	byte version = SAVE_VERSION_NUMBER_GAME;
            file.write(version);
 
            // next the player types and the AI settings,
            // followed by the actual moves (length, then data)
            file.write(intToByteArray(m_playerType[0]));
            file.write(intToByteArray(m_playerType[1]));
            file.write(intToByteArray(m_AIStrength));
            file.write(intToByteArray(m_AIStyle));
            
            // Saves moves only up to the engine's current history position, which is not the same
            // call as eng_getTotalMovesInHistory.
            int moveCount = eng_getCurrentMoveInHistory();
            file.write( intToByteArray(moveCount) );
            
            for( int n=0; n<moveCount; n++ )
            {
	            mMoveData = eng_getMoveFromHistory( n );
	            // Each int is cut to its low 8 bits when stored, so only values in byte range
	            // survive a save.
	            mMoveHistory[n*2] = (byte) mMoveData[0];
	            mMoveHistory[n*2+1] = (byte) mMoveData[1];
            }
            // Writes the whole 256-byte buffer rather than moveCount * 2 bytes; RestoreSavedGame
            // reads it back with one read into a buffer of the same size.
            if( eng_getCurrentMoveInHistory() > 0 )
            {
            	file.write( mMoveHistory );
            }
            
        }
        catch( IOException ioe )
        {
        	ioe.printStackTrace();
        	return false;
        }

        return true;
    }
	
    /**
     * True only on an AI turn in a non-demo game when the last recorded move's element 1 equals
     * the player now to move, meaning the same side is moving again.
     */
    public boolean cpuHasHadTwoMovesInARow()
	{
		boolean twoCPUMovesInARow = false;
		if( isAIMove() && !isDemo() && eng_getCurrentMoveInHistory() > 0 ) 
		{
			mMoveData = eng_getMoveFromHistory( eng_getCurrentMoveInHistory() - 1 );
			if( mMoveData[1] == eng_getCurrentPlayer() )
			{
				twoCPUMovesInARow = true;
			}
			else
			{
				twoCPUMovesInARow = false;
			}
		}
		
		return twoCPUMovesInARow;
	}
    
	/**
	 * The search thread sees the flag, leaves its loop and posts nothing. This call does not wait
	 * for the thread; it only hides the thinking animation.
	 */
	public void abandonAISearch()
	{
		m_abandonSearch = true;
		if( m_thinkingAnim != null )
    	{
        	AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();  
        	if( frameAnimation != null )
        	{
	        	frameAnimation.stop();
	        	m_thinkingAnim.setVisibility(INVISIBLE);
        	}
        }		
	}
	
	/**
	 * mHasFocus controls whether refreshBoardState draws the d-pad highlight. The board is redrawn
	 * only once the grid is defined, the view is in gameplay and the board is unlocked.
	 */
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		mHasFocus = gainFocus;
		invalidate();
		if( gridDefinition != null && viewAccessMode == MODE_GAMEPLAY && !isBoardLocked() )
		{
			refreshBoardState(false);
		}
	}
	/**
	 * Ends the search loop, but unlike abandonAISearch the thread still posts
	 * MESSAGE_REVERSI_AI_MOVE_FOUND if the handler is set.
	 */
	public void forceAIStop()
	{
		m_aiForceStop = true;
	}
	
	/**
	 * Starts a background search on an AI turn, or on a human turn when isHint is set. Hints use
	 * the fixed difficulty 20 and style 0, so the thinking animation, which needs a strength of 23
	 * or more, never shows for them. Returns true only when a thread was started.
	 */
	public boolean findAIMove( boolean isHint )
	{
		int difficulty = 20;
		boolean moveBeingFound = false;
		int style = 0;
		
		if( isAIMove() || ( !isAIMove() && isHint ) )
		{
			m_animateMoveType = ANIMATION_TYPE_STANDARD;
			if( isHint )
			{
				// A hint redraws the board first and resets the pause flag that
				// gameSpecificGetNextAnimation uses.
				refreshBoardState(true);
				m_animateHintPauseDone = false;
				m_animateMoveType = ANIMATION_TYPE_HINT;
			}
			else
			{	
				difficulty = m_AIStrength;
				style = m_AIStyle;
			}
			// Focus is removed during the search so the d-pad cannot act; playAIMove restores it.
			setFocusable(false);
			
			final int strength_final = difficulty;
			final int style_final = style;
			// animate in brain to show we're thinking
			if( m_thinkingAnim != null && strength_final >= 23 )
        	{
	        	m_thinkingAnim.setVisibility(VISIBLE);
	        	AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();  
	        	if( frameAnimation != null )
	        	{
	        		frameAnimation.stop();
	        		frameAnimation.start();
	        	}
        	}
			
			moveBeingFound = true;
			// Flags are reset before the new thread starts, so a stop requested before it runs
			// still stops it.
			m_aiThinking = true;
			m_aiForceStop = false;		
			m_abandonSearch = false;
			m_currentAIThread = new Thread() 
	        {
				public void run() 
				{
					eng_generateAIMove_Start( strength_final, style_final );
					
					
					// Busy loop: each Continue call advances the search, and it returns true once
					// a move is found.
					while( !eng_generateAIMove_Continue() && !m_aiForceStop && !m_abandonSearch )	
					{
					}
					
					m_aiThinking = false;	
					m_aiForceStop = false;	
								
					// An abandoned search posts nothing, so no stale move reaches the handler. The
					// field is read once, as cleanup may clear it at any time.
					Handler handler = mActivityHandler;
					if( handler != null && !m_abandonSearch )
					{
						handler.sendMessage( handler.obtainMessage( MESSAGE_REVERSI_AI_MOVE_FOUND ) );
					}
					// Reset once the thread has finished, so the next search starts without a
					// stale abandon request.
					m_abandonSearch = false;
				}
			};
			
	    	m_currentAIThread.start();
		}
		
		return moveBeingFound;
	}

	/**
	 * For a hint, the first call queues a blank alpha pause with no move (element 0 is -1) and
	 * returns true. The next call returns false, and standard moves add no further animation.
	 */
	@Override
	public boolean gameSpecificGetNextAnimation()
	{
		boolean moreAnims = false;
		if( m_animateMoveType != ANIMATION_TYPE_STANDARD ) 
		{
			if( m_animateMoveType == ANIMATION_TYPE_HINT )
			{
				if( !m_animateHintPauseDone )
				{
					// This long blank pause is to give the user time to see the recommended given move
					m_animateMoveInfo[0] = -1;
					setupAnimation_Alpha(255, 255, 0, 20, 0, 20, false);
					m_animateHintPauseDone = true;
					moreAnims = true;
				}
			}
		}
		return moreAnims;
	}
	/**
	 * One walking cursor per direction, used in the flip walk of gameSpecificMakeMove.
	 */
	public short[] currentPositions = new short[8]; 

	/**
	 * ID offsets for the eight directions. With ID = column + row * 10, +1 is the next column, +10
	 * the next row, +11 and +9 the diagonals, and the negatives the opposite ways.
	 */
	public final short[] shifts = 
		{
			1, 11, 10, 9, -1, -11, -10, -9
		};
	
	/**
	 * Home is player index 0. The user wins when their own side's win code comes back, whether the
	 * opponent lost on the board or resigned.
	 */
	public boolean userWonVsAI()
	{
		boolean userWonVsCPU = false;
		
		if( isSinglePlayerGame() )
		{
			int result = eng_testGameState();
			
			if( ( m_playerType[1] == PLAYER_HUMAN && ( result == EGameOppWin || result == EGameOppWinOnResign ) ) ||
				( m_playerType[0] == PLAYER_HUMAN && ( result == EGameHomeWin || result == EGameHomeWinOnResign ) ) )
			{
				userWonVsCPU = true;
			}
		}
		
		return userWonVsCPU;
	}
	
	/**
	 * Mirror of userWonVsAI: the user loses when the side opposite the human wins.
	 */
	public boolean userLostVsAI()
	{
		boolean userLostVsCPU = false;
		
		if( isSinglePlayerGame() )
		{
			int result = eng_testGameState();
			
			if( ( m_playerType[0] == PLAYER_HUMAN && ( result == EGameOppWin || result == EGameOppWinOnResign ) ) ||
				( m_playerType[1] == PLAYER_HUMAN && ( result == EGameHomeWin || result == EGameHomeWinOnResign ) ) )
			{
				userLostVsCPU = true;
			}
		}
		
		return userLostVsCPU;
	}
	
	public boolean userDrawVsAI()
	{
		boolean userDrewVsCPU = false;
		
		if( isSinglePlayerGame() )
		{
			int result = eng_testGameState();
			
			if( ( result == EGameDraw ) )
			{
				userDrewVsCPU = true;
			}
		}
		
		return userDrewVsCPU;
	}
	
	public boolean isSinglePlayerGame()
	{
		return m_playerType[0] + m_playerType[1] == 1;
	}
	
	public boolean isTwoPlayerGame()
	{
		return m_playerType[0] + m_playerType[1] == 0;
	}
	
	/**
	 * Any value other than PLAYER_CPU counts as human.
	 */
	public boolean isHumanPlayer(int player)
	{
		return m_playerType[player] != PLAYER_CPU;
	}
	
	public boolean isBoardInactive()
	{
		return m_inactiveBoard;
	}
	
	@Override
	public boolean isGameOver()
	{
		return eng_testGameState() != EGameContinues;
	}
	
	// Game is over but the board is still shown to the user
	public boolean inGameOverPausedState()
	{
		return isGameOver() && !m_boardLocked && !m_inactiveBoard && !isDemo();
	}
	
	public boolean lastMoveWasAHint()
	{
		return m_animateMoveType == ANIMATION_TYPE_HINT;
	}
	
	/**
	 * Rebuilds every square image from the engine on each call; nothing is kept from the previous
	 * frame.
	 */
	@Override
	public void refreshBoardState(boolean redrawGraphicsHint)
	{
		if( mFirstTimeRender )
		{
			int[] frontPieceImages;
			int[] backPieceImages;
			frontPieceImages = pieceAnimation_w_1;
			backPieceImages = pieceAnimation_b_1;
			if( m_pieceType == 1 )
			{
				frontPieceImages = pieceAnimation_w_2;
				backPieceImages = pieceAnimation_b_2;	
			}
			// pre-load pieces once, at game start, so there will be no flushing later on
			for( int n=0; n<frontPieceImages.length; n++ )
			{	
				// Every call targets square 45 only so that each flip frame gets loaded into the
				// bitmap pool. The real pieces, square 45 included, are drawn later in this method
				// after the temp data is cleared.
				loadFloaterImage(45, frontPieceImages[n],(short) -1);	
				loadFloaterImage(45, backPieceImages[n],(short) -1);	
			}
			mFirstTimeRender = false;
		}
		
		clearGridSquareTempData();
		
		if( m_boardType == 0 )
		{
			loadBackgroundImage( R.drawable.board );
		}
		else
		{
			loadBackgroundImage( R.drawable.board_alt );
		}
		// Check for any valid moves for the current player
		m_currentLegalMoveCount = eng_generateLegalMoves();
		
		int[] imageSet = pieceImages_1;
		if( m_pieceType == 1 )
		{
			imageSet = pieceImages_2;
		}
		
	
		int squareIndex;
		int piece;
		for (int i = 1; i <= 8; i++)
		{
			for (int j = 1; j <= 8; j++)
			{
				// i is the column and j the row, so i=3 and j=5 gives square 53.
				squareIndex= i + (j * 10);
				piece = eng_getPieceOnBoard(squareIndex);
				if( piece != EPieceNone )
				{
					loadFloaterImage(squareIndex, imageSet[piece],(short) piece);	
				}
				if( squareIndex == m_hintSquare )
				{
					loadBaseImage(squareIndex, R.drawable.highlight_hint);
				}
			}
		}
		
		// Legal-move markers appear only on a human turn outside demo games. The hint square keeps
		// its hint highlight instead of the plain marker.
		if( m_showAids && !isDemo() && !isAIMove() )
		{
			int moveTarget;
			for( int n=0;n<m_currentLegalMoveCount;n++)
			{
				mMoveData = eng_getMoveData( n );
				moveTarget = mMoveData[0];
				if( moveTarget == m_hintSquare )
				{
					loadBaseImage(moveTarget, R.drawable.highlight_hint);
				}
				else
				{
					loadBaseImage(moveTarget, R.drawable.highlight_legal_move);
				}
			}
		}
		
		if( m_info1 != null && m_info2 != null )
		{
			
			// The shadow goes on the panel of the player who is not moving: when player 0 is to
			// move, info1 is cleared and info2 is shadowed.
			if( eng_getCurrentPlayer() == 0 )
			{
				m_info1.setBackgroundDrawable(null);
				m_info2.setBackgroundResource(R.drawable.player_info_shadow_right);	
			}
			else
			{
				m_info2.setBackgroundDrawable(null);
				m_info1.setBackgroundResource(R.drawable.player_info_shadow_left);	
			}
			int[] scoreSet = eng_getScore();
			m_score1.setText( String.valueOf( scoreSet[0] ) );
			m_score2.setText( String.valueOf( scoreSet[1] ) );		
		}
		
		if( m_undoButton != null )
		{
			boolean canUndo = true;
			// The same condition rewindSingleMove checks, so the button is shown only when an undo
			// would do something.
			if( viewAccessMode != MODE_GAMEPLAY || eng_getCurrentMoveInHistory() <= 0 )
			{
				canUndo = false;
			}
			m_undoButton.setVisibility(canUndo ? VISIBLE : INVISIBLE);	
			m_undoButton.setEnabled(canUndo);
		}
		
		if( mHasFocus && !isGameOver() )
		{
			loadBaseImage( m_selectorX + m_selectorY * 10, R.drawable.highlight_dpad_light );
		}

		invalidate();
	}
	
	/**
	 * Returns the engine's result code; this is 0 while the game continues, because EGameContinues
	 * is 0.
	 */
	public int getGameOverState()
	{
		int gameOver = eng_testGameState();
		if( gameOver == EGameContinues )
		{
			gameOver = 0;
		}
		return gameOver;
	}
	
	/**
	 * Maps the result to a side: home wins give 0 and opposition wins give 1 (the PLAYER_HUMAN and
	 * PLAYER_CPU values), a draw gives 2, and anything else gives -1.
	 */
	public int getWinner()
	{
		int winner = -1;
		switch( eng_testGameState() )
		{
			case EGameContinues:
				winner = -1;
				break;
			case EGameInvalid:
				winner = -1;
				break;
			case EGameHomeWin:
				winner = PLAYER_HUMAN;
				break;
			case EGameOppWin:
				winner = PLAYER_CPU;
				break;
			case EGameHomeWinOnResign:
				winner = PLAYER_HUMAN;
				break;
			case EGameOppWinOnResign:
				winner = PLAYER_CPU;
				break;
			case EGameDraw:
				winner = 2;
				break;
			default:
				break;
		}
		return winner;
	}

	/**
	 * Demo and inactive boards are never made focusable, so the d-pad cannot drive them.
	 */
	public void onSizeChangedSpecific(int newWidth, int newHeight)
	{
		if( isDemo() || m_inactiveBoard )
		{
			setFocusable(false);
		}
	}
	
	/**
	 * No square is ever a drag target; moves are made by tapping or with the d-pad.
	 */
	@Override
	public boolean gameSpecificIsLegalDragTarget(int squareID)
	{
		return false;
	}
	
	/**
	 * A match here is a single game.
	 */
	public boolean isMatchOver()
	{
		return isGameOver();
	}
	
	public void postRefreshGridPositionsSpecific(int deviceWidth, int deviceHeight )
	{
		
	}
	
	public void postAnimationRefreshBoardState(boolean isDragging)
	{
		refreshBoardState(isDragging);
	}
	
	public void updateScoresAndStats()
	{
		isGameOver();
	}
	
	/**
	 * Moves the engine to the given move, then redraws from the engine's new position.
	 */
	public void repositionGameInReview(int moveNumber)
	{
		eng_jumpToGivenMove(moveNumber);
		refreshBoardState(false);
	}
	
	/**
	 * Clears the selection and hint state, then gives focus back to the board for the d-pad.
	 */
	public void resetAfterHint()
	{
		mHighlightedID = -1;
		mPieceSelected = false;
		
		refreshBoardState(false);
		resetDpadSelection();
	}	
	
	public void resetDpadSelection()
	{
		if( !isDemo() )
		{
			setFocusable( true );
			requestFocus();
		}
	}

	/**
	 * Animations, the handler and bitmaps are cleared first; then the AI thread is told to stop
	 * and the reference to it is dropped.
	 */
	@Override
	public void cleanUpGridBaseView()
	{
		clearAllDraggingAndAnimation();
		handlerCleanUp();
		clearAllBitmaps();
		
		if( m_currentAIThread != null  )
		{
			forceAIStop();
			
			Thread dyingThread = m_currentAIThread;
			m_currentAIThread = null;
			dyingThread.interrupt();
			
        	m_aiThinking = false;	
		}
		
		if( mActivityHandler != null )
		{ 
	        // The base view's completion messages are removed alongside this view's own.
	        mActivityHandler.removeMessages(MESSAGE_ANIMATION_COMPLETE_MOVE);
	        mActivityHandler.removeMessages(MESSAGE_ANIMATION_COMPLETE_FRAME);
	        mActivityHandler.removeMessages(MESSAGE_ANIMATION_COMPLETE_ALPHA);
	        mActivityHandler.removeMessages(MESSAGE_ANIMATION_COMPLETE_CUSTOM);
			
	        mActivityHandler.removeMessages(MESSAGE_REVERSI_GAME_OVER);
	        mActivityHandler.removeMessages(MESSAGE_REVERSI_MATCH_OVER);
	        mActivityHandler.removeMessages(MESSAGE_REVERSI_PIECE_SFX);
	        mActivityHandler.removeMessages(MESSAGE_REVERSI_READY_FOR_ACTION);
	        mActivityHandler.removeMessages(MESSAGE_REVERSI_AI_MOVE_FOUND);
	        mActivityHandler.removeMessages(MESSAGE_REVERSI_SWISH_SFX);
	        
		}
		// Once this is null, the AI thread's null check skips its post.
		mActivityHandler = null;

		
	}
	
	// Plays the move found by the AI search, or shows it as a hint
    public boolean playAIMove()
    {
    	
    	// Index -1 fetches the move the search found, where the legal-move loops use indexes 0 and
    	// up.
    	m_animateMoveInfo = eng_getMoveData(-1);
    	m_hintSquare = -1;
    	if( m_animateMoveType == ANIMATION_TYPE_HINT )
		{
    		m_hintSquare = m_animateMoveInfo[0];
		}
    	if( m_thinkingAnim != null )
    	{
        	AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();  
        	if( frameAnimation != null )
        	{
	        	frameAnimation.stop();
	        	m_thinkingAnim.setVisibility(INVISIBLE);
        	}
        }
    	if( !isDemo() && !m_inactiveBoard )
    	{
    		setFocusable(true);
    	}
		
    	// A hint clears the square's highlight, puts the mover's piece on the suggested square and
    	// animates its alpha, but leaves the engine unchanged.
    	if( m_animateMoveType == ANIMATION_TYPE_HINT )
		{
    		int[] pieceImages_Current = pieceImages_1;
    		if( m_pieceType == 1 )
    		{
    			pieceImages_Current = pieceImages_2;
    		}
    		loadBaseImage(m_animateMoveInfo[0], -1);
			loadFloaterImage(m_animateMoveInfo[0], pieceImages_Current[eng_getCurrentPlayer()],(short) eng_getCurrentPlayer());	
			setBeingAnimated_SquareID(m_animateMoveInfo[0]);
			setupAnimation_Alpha(255, 56, 0, 30, 3, 10, false);
		}
		else
		{	
			gameSpecificMakeMove(false);
		}
    	
    	return true;
    } // end playAIMove()
    
	@Override
	public int gameSpecificDragFunction(short pointerScreenX, short pointerScreenY)
	{
		return 1;
	}
	
	// Number of bitmaps to hold in our pool
	// Make sure it's big enough to handle all baked moves, or we'll get flushing
	@Override
	public int getMaxBitmaps()
	{
		return 100;
	}
	
	/**
	 * Returns false for hints and for an empty move; otherwise it returns whether the engine
	 * accepted the move.
	 */
	@Override
	public boolean gameSpecificMakeMove(boolean inMiddleOfDrag)
	{
		boolean moveWasMade = false;
		
		if( m_animateMoveType == ANIMATION_TYPE_HINT )
		{
			return false;
		}
		
		if( m_animateMoveInfo[0] == -1 )
		{
			return false;
		}
		
		int prevPlayer = eng_getCurrentPlayer();
		
		int[] pieceImages_Current = pieceImages_1;
		if( m_pieceType == 1 )
		{
			pieceImages_Current = pieceImages_2;
		}

		// The board is snapshotted before the move so that the flip walk can tell which squares
		// the engine changed.
		for (int i = 1; i <= 8; i++)
		{
			for (int j = 1; j <= 8; j++)
			{
				mTempBoard[i + j * 10]= eng_getPieceOnBoard(i + j * 10);
			}
		}
		
		if( eng_playUserMove( m_animateMoveInfo ) )
		{
			mTimeIntoMove = 0;
			moveWasMade = true;
			m_hintSquare = -1;
			
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_REVERSI_PIECE_SFX));
			
			// The played square shows the mover's still piece at once; only the flipped squares
			// animate.
			loadFloaterImage(m_animateMoveInfo[0], pieceImages_Current[prevPlayer],(short) prevPlayer);	
			
			// Clears every legal-move, hint and cursor highlight before the animation.
			for (int i = 1; i <= 8; i++)
			{
				for (int j = 1; j <= 8; j++)
				{
					loadBaseImage( i + j * 10, -1 );
				}
			}
			
			int rounds = 0;
			int maxRounds = 0;
			// Each cursor starts one step from the played square and is set to -1 if that step
			// lands on the border, so a move at 81 loses its directions through row 9.
			for( int n=0; n<8; n++ )
			{
				currentPositions[n] = (short) m_animateMoveInfo[0];
				currentPositions[n]+= shifts[n];
				if( ( currentPositions[n] % 10 == 0 ) || ( currentPositions[n] % 10 == 9 ) || ( currentPositions[n] / 10 == 0 ) || ( currentPositions[n] / 10 == 9 )  )
				{
					currentPositions[n] = -1;
				}
			}
			
			// Walk out from the played square in all eight directions, staggering the flip of each changed piece by its distance
			boolean dirsDone = false;
			// Each round moves every live cursor one step outward, so a changed piece at distance
			// d waits 2 * (d - 1) frames. Example: from 34 going +11, square 45 has offset 0 and
			// 56 has offset -2. The walk ends once every cursor has reached the border.
			while( dirsDone == false )
			{
				dirsDone = true;
				for( int n=0; n<8; n++ )
				{
					if( currentPositions[n] != -1 )
					{
						if( eng_getPieceOnBoard(currentPositions[n]) != mTempBoard[currentPositions[n]] )
						{
							if( m_animateMoveInfo[0]!=currentPositions[n] )
							{
								setBeingAnimated_SquareID(currentPositions[n]);
								setFrameAnimOffset_SquareID(currentPositions[n],-(rounds*2));
								// Rounds only increase, so the last assignment holds the delay of
								// the farthest flipped piece.
								maxRounds = rounds*2;
							}
						}
						currentPositions[n]+= shifts[n];
						if( ( currentPositions[n] % 10 == 0 ) || ( currentPositions[n] % 10 == 9 ) || ( currentPositions[n] / 10 == 0 ) || ( currentPositions[n] / 10 == 9 ) )
						{
							currentPositions[n] = -1;
						}
						else
						{
							dirsDone = false;
						}
					}
				}
				rounds++;
			}
			
			int[] frontPieceImages;
			int[] backPieceImages;
			frontPieceImages = pieceAnimation_w_1;
			backPieceImages = pieceAnimation_b_1;
			if( m_pieceType == 1 )
			{
				frontPieceImages = pieceAnimation_w_2;
				backPieceImages = pieceAnimation_b_2;	
			}

			int msDuration = 80;
			// Player 0 gets the frame set that ends on its own piece image, and player 1 the other
			// set.
			if( prevPlayer == 0 )
			{
				setupAnimation_Frame( backPieceImages, maxRounds, 0, 0, msDuration, false);
			}
			else
			{
				setupAnimation_Frame( frontPieceImages, maxRounds, 0, 0, msDuration, false);
			}
			if( isGameOver() )
			{
				updateScoresAndStats();
				// The game-over message waits for the whole animation plus one second. With
				// maxRounds 4: (12 + 4) * 80 = 1280 ms, so it is sent after 2280 ms.
				msDuration = ( pieceAnimation_b_1.length + maxRounds ) * msDuration;
				mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_REVERSI_GAME_OVER), msDuration + 1000 );
			}
		}
		return moveWasMade;
	}
	
	/**
	 * Seeds the engine from the uptime clock and puts the cursor on square 44. Player types and AI
	 * settings are left unchanged.
	 */
	public void setUpNewGame()
	{
		eng_initNewGame( (int) SystemClock.elapsedRealtime() );
		m_hintSquare = -1;
		mHighlightedID = -1;
		mPieceSelected = false;
		mTimeIntoMove = 0;
		m_selectorX = 4;
		m_selectorY = 4;
	}

	/**
	 * Has to run before any engine call, because it loads the native library. The board starts
	 * locked, and the default match has a human as player 0 against AI strength 30 with style 0.
	 */
	public boolean initView(Handler handler, Button undoButton, ImageView thinkingAnim, FrameLayout info1, FrameLayout info2, 
			TextView score1, TextView score2, boolean applyAidsPref, boolean offlineOnly, boolean bDifficultyEnabled, boolean inactiveBoard, int boardType, int pieceType )
	{
		InitGridBaseView( handler );
		
    	System.loadLibrary("reversi-engine");
		
    	mMoveHistory = new byte[256]; // two bytes per move
    	
    	m_boardLocked = true;
    	
    	m_undoButton = undoButton;
    	
    	m_info1 = info1;
    	m_info2 = info2;
    	m_score1 = score1;
    	m_score2 = score2;
    	
    	m_showAids = applyAidsPref;
    	
		m_thinkingAnim = thinkingAnim;
		
		m_inactiveBoard = inactiveBoard;
		
		m_boardType = boardType;
		m_pieceType = pieceType;
		
		defineGrid( basicBoardIDs, basicBoardEstateX, basicBoardEstateY );
		
		mViewInitialised = true;
		mKeepSelectionAfterPointerPress = true;
		mTouchBooleanOnConsume = false;
		setUpNewMatch( 0, 30, 0 );

		return true;
	}
	
	// Could be human, CPU or demo player. Slightly awkward.
	public boolean isAIMove()
	{
		// A demo game always counts as an AI move; otherwise the answer depends on the type of the
		// player to move.
		boolean ai = true;
		
		if( !isDemo() )
		{
			int currentPlayer = eng_getCurrentPlayer();
			if( m_playerType[currentPlayer] != PLAYER_CPU )
			{
				ai = false;
			}
		}
		
		return ai;
	}
	
	// Move only by human.
	public boolean isHumanPieceMove()
	{
		boolean moveByHuman = false;
		
		if( !isGameOver() && !isAIMove() )
		{
			moveByHuman = true;
		}
		
		return moveByHuman;
	}
	

	/**
	 * True only while a hint search for a human turn is running; the pointer and key handlers
	 * abandon it when the user acts.
	 */
	public boolean isHintThinkingInProgress()
	{
		boolean thinking = false;
		
		if( m_aiThinking && isHumanPieceMove() && m_animateMoveType == ANIMATION_TYPE_HINT  )
		{
			thinking = true;
		}
		
		return thinking;
	}

	/**
	 * Rewinds one move, then keeps rewinding while it is an AI's turn. In human-versus-CPU play,
	 * undoing the CPU's reply also undoes the human's move before it, so the human is to move
	 * again. Each step also cancels any running search.
	 */
	public void rewindSingleMove(boolean thisIsHintRewind)
	{
		if( viewAccessMode != MODE_GAMEPLAY || eng_getCurrentMoveInHistory() <= 0   )
		{
			return;
		}
		if( thisIsHintRewind )
		{
			mHighlightedID = -1;
		}
		do
		{
			// Rewind once
			eng_rewindSingleMove();
			refreshBoardState(false);
			
			// ... skipping back again if previous move was AI's
			mHighlightedID = -1;
			m_hintSquare = -1;
			mPieceSelected = false;
			m_abandonSearch = true;
			resetDpadSelection();
			
		}
		while( isAIMove() && eng_getCurrentMoveInHistory() > 0 );


	}
	
	public boolean isAIThinking()
	{
		return m_aiThinking;
	}
	
	/**
	 * A demo is a game where both sides are CPU.
	 */
	public boolean isDemo()
	{
		boolean isDemo = false;
		if( m_playerType[0] == PLAYER_CPU && m_playerType[1] == PLAYER_CPU )
		{
			isDemo = true;
		}
		
		return isDemo;
	}
	
	/**
	 * playersFirstMove -1 sets up a CPU-versus-CPU demo, 0 makes the human player 0, 1 makes the
	 * human player 1, and any other value makes both players human.
	 */
	public void setUpNewMatch( int playersFirstMove, int aiDifficulty, int aiStyle )
	{
		if( playersFirstMove == -1 )
		{
			// This is actually a demo of the CPU vs CPU
			m_playerType[0] = PLAYER_CPU;
			m_playerType[1] = PLAYER_CPU;
		}
		else
		{
			if( playersFirstMove == 0 )
			{
				m_playerType[0] = PLAYER_HUMAN;
				m_playerType[1] = PLAYER_CPU;
			}
			else if( playersFirstMove == 1 )
			{
				m_playerType[1] = PLAYER_HUMAN;
				m_playerType[0] = PLAYER_CPU;
			}
			else
			{
				m_playerType[0] = PLAYER_HUMAN;
				m_playerType[1] = PLAYER_HUMAN;
			}
		}
		m_AIStrength = aiDifficulty;
		m_AIStyle = aiStyle;
		setUpNewGame();
	}
	
	public void unlockBoard()
	{
		m_boardLocked = false;
	}
	
	public boolean isBoardLocked()
	{
		return m_boardLocked;
	}

	public void setTextView(TextView textView)
	{

	}

	@Override
	public int gameSpecificFinishDrag(short pointerScreenX, short pointerScreenY)
	{
		return 0;
	}

	/**
	 * Ignores taps after the game ends and on locked or inactive boards. A tap during a hint
	 * search abandons the search. The tapped square is played only if it matches a legal move, and
	 * the method returns true only when a move was made.
	 */
	@Override
	public boolean selectPieceFromPointer(short pointerScreenX, short pointerScreenY)
	{
		boolean pieceSelected = false;
		if( isGameOver() || m_boardLocked || isBoardInactive() )
		{
			return false;
		}

		if( isHintThinkingInProgress() )
		{
			abandonAISearch();
		}
		GridSquareBase testSquare = getSquareFromPointer(pointerScreenX, pointerScreenY);
		if( testSquare != null && isHumanPieceMove() )
		{
			// Check for any valid moves for the current player
			m_currentLegalMoveCount = eng_generateLegalMoves();
			
			for(int loop = 0; loop<m_currentLegalMoveCount; loop++)
			{
				m_animateMoveInfo = eng_getMoveData(loop);
				if(m_animateMoveInfo[0] == testSquare.id )
				{
					m_animateMoveType = ANIMATION_TYPE_STANDARD;
					gameSpecificMakeMove(false);
					return true;
				}
			}
			return pieceSelected;
		}
		else
		{
			return pieceSelected;
		}
	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		boolean dpadCenterPressed = false;
		// Handles input only under the same conditions as a tap. An arrow key at the board's edge
		// changes nothing and goes on to super.onKeyDown.
		if( viewAccessMode == MODE_GAMEPLAY && msg.getAction() == KeyEvent.ACTION_DOWN && !isGameOver() && !m_boardLocked && !isBoardInactive() )
		{
			if( isHintThinkingInProgress() )
			{
				abandonAISearch();
			}
			if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT)
			{
				if( m_selectorX > 1 )
				{
					m_selectorX--;
					refreshBoardState(false);
					return true;
				}
			}
			else if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT)
			{
				if( m_selectorX < 8 )
				{
					m_selectorX++;
					refreshBoardState(false);
					return true;
				}
			}
			else if(keyCode==KeyEvent.KEYCODE_DPAD_UP)
			{
				if( m_selectorY > 1 )
				{
					m_selectorY--;
					refreshBoardState(false);
					return true;
				}
			}
			else if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN)
			{
				if( m_selectorY < 8 )
				{
					m_selectorY++;
					refreshBoardState(false);
					return true;
				}
			}
			else if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER) 
			{
				dpadCenterPressed = true;
			}
			
			// The cursor square is played only if it is among the engine's legal moves; otherwise
			// the key goes to the base view.
			if( dpadCenterPressed )
			{
				int selectedMove = m_selectorX + m_selectorY * 10;
				m_currentLegalMoveCount = eng_generateLegalMoves();
				for(int loop = 0; loop<m_currentLegalMoveCount; loop++)
				{
					m_animateMoveInfo = eng_getMoveData(loop);
					if(m_animateMoveInfo[0] == selectedMove )
					{
						m_animateMoveType = ANIMATION_TYPE_STANDARD;
						gameSpecificMakeMove(false);
						return true;
					}
				}
				
			}
		}
		return super.onKeyDown(keyCode, msg);
	}
}
