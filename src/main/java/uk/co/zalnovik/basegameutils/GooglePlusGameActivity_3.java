package uk.co.zalnovik.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.d_2;
import com.google.android.gms.games.multiplayer.a.i;
import com.google.android.gms.games.multiplayer.a_2;
import com.google.android.gms.games.multiplayer.g;
import com.google.android.gms.games.multiplayer.h;
import com.google.android.gms.games.multiplayer.realtime.d;

import java.util.ArrayList;

public abstract class GooglePlusGameActivity_3 extends BaseGameActivity implements
		com.google.android.gms.games.multiplayer.a.a,
		com.google.android.gms.games.multiplayer.g

{
	// Multiplayer
	protected String mNetworkMessage = null;
	protected boolean mRecapMoveInProgress = false;
	
	// Google Plus state
	protected boolean googlePlusCompatible = false;
	/**
	 * Consulted only while signed out; being signed in overrides it.
	 */
	protected boolean googlePlusSwitchedOff = false;

	public GooglePlusGameActivity_3() {
		// Requests client set 1 from BaseGameActivity.
		super(1);
	}

	public GooglePlusGameActivity_3(int requestedClients) {
		super(requestedClients);
	}

	// MULTIPLAYER VARIABLES
	static final int TOAST_DELAY = 2000;
	public static final int RC_UNUSED = 5001;
	public static final int RC_RESOLVE = 5000;
	/**
	 * -1 means nothing is pending. Values 1 to 6 choose the action run in onSignInSucceeded. Any
	 * other value is ignored.
	 */
	public int mMoveToAfterSignIn = -1;
	/**
	 * Read only when mMoveToAfterSignIn is 3.
	 */
	public String mMoveToAfterSignIn_specific;
	private AlertDialog mAlertDialog;

	// Request code used to invoke the match inbox.
	static final int RC_LOOK_AT_MATCHES = 10001;
	/**
	 * Stays null until updateMultiplayerMatch or processResult(i.d)/(i.e) stores a match; the
	 * start paths here do not assign it. The participant-slot, count and next-participant helpers
	 * read it without a null check, so they need it set.
	 */
	public com.google.android.gms.games.multiplayer.a.b mMatch;

	static final String TAG = "Multiplayer";
	// Request code used to invoke the Select Players UI.
	static final int RC_SELECT_PLAYERS = 10000;

	/**
	 * Returns the string resource id for the first stage of sign in on Google Play
	 * 
	 * @return string id
	 */
	public int getGooglePlusText1_StringID() {
		// The -1 defaults mean "not provided". Activity.findViewById returns null for -1, which is
		// why every view use below is null-checked. A subclass that supplies the text view ID must
		// also supply both string IDs, since setText is called with them whenever that view is
		// found.
		return -1;
	}
	
	/**
	 * Returns the string resource id for the second stage of sign in on Google Play
	 * 
	 * @return string id
	 */
	public int getGooglePlusText2_StringID() {
		return -1;
	}
	
	/**
	 * Returns the view resource id for Google Plus Text Views, which get the
	 * stage 1 or stage 2 text for login
	 * 
	 * @return View Resource ID
	 */
	public int getGooglePlusText_ViewID() {
		return -1;
	}
	
	/**
	 * Returns the view resource id for Google Plus Sign In buttons
	 * 
	 * @return View Resource ID
	 */
	public int getSignInButton_ViewID() {
		return -1;
	}
	
	/**
	 * Returns the view resource id for Google Plus Sign Out buttons
	 * 
	 * @return View Resource ID
	 */
	public int getSignOutButton_ViewID() {
		return -1;
	}
	
	/**
	 * Returns the view resource id for Google Plus Plus One buttons
	 * 
	 * @return View Resource ID
	 */
	public int getPlusOneButton_ViewID() {
		return -1;
	}
	
	/**
	 * Returns the view resource id for checkboxes which are used to switch off Google Plus
	 * 
	 * @return View Resource ID
	 */
	public int getSwitchOffButton_ViewID() {
		return -1;
	}
	
	/**
	 * Tests whether we're using an Amazon Version or a normal version. We can't use Google
	 * Plus on Amazon versions.
	 * 
	 * @return isAmazonVersion
	 */
	public abstract boolean IsAmazonVersion();

	/**
	 * Tests whether we're using Google Play Save Games. This is used to
	 * determine whether to load saved games on the login sequence.
	 * 
	 * @return usesCloudSave
	 */
	public abstract boolean UsesCloudSave();

	/**
	 * Tests whether we're using Google Play Multiplayer.
	 * 
	 * @return usesMultiplayer
	 */
	public abstract boolean UsesMultiplayer();

	/**
	 * Tests whether this version uses Google Plus? It's compatible if we're not
	 * using Amazon AND we're using Android 9 or above.
	 * 
	 * If you want to VARY BEHAVIOUR based on whether we're using Google Plus or
	 * not, you should be testing isGooglePlusSwitchedOn().
	 * 
	 * @return isGooglePlusCompatible
	 */
	@Override
	protected boolean isGooglePlusCompatible() {
		// A positive answer is cached in googlePlusCompatible, while a negative one is recomputed
		// on each call. IsAmazonVersion is checked first, so a true result there wins over the
		// cached flag.
		boolean result = false;

		if (!IsAmazonVersion()) {
			if (googlePlusCompatible == true) {
				result = true;
			} else {
				// Needs Android 9 or above
				if (HelperAPIs.getAndroidVersion() >= 9) {
					googlePlusCompatible = true;
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Tests whether this version is using Google Plus? This will be true if
	 * isGooglePlusCompatible() is true AND the user has not switched Google
	 * Plus off.
	 * 
	 * Use this to alter behaviour based on the use of UsesCloudSave() or
	 * UsesMultiplayer().
	 * 
	 * @return isGooglePlusSwitchedOn
	 */
	protected boolean isGooglePlusSwitchedOn() {
		// Compatible and signed in gives true; compatible and signed out gives the inverse of
		// googlePlusSwitchedOff; not compatible gives false.
		boolean result = true;

		if (isGooglePlusCompatible()) {
			if (isSignedIn()) {
				// Signed in, so must be switched on
				result = true;
			} else {
				// Signed out - trust switchedOff flag
				if (googlePlusSwitchedOff) {
					result = false;
				}
			}
		} else {
			result = false;
		}

		return result;
	}
	
	/**
	 * Font used on the sign in button
	 */
	public Typeface mGoogleFont = null;
	/**
	 * Does nothing unless isGooglePlusCompatible is true. The sign-in button always gets
	 * Roboto-Medium, loaded once from assets and cached in mGoogleFont; the other views use the
	 * caller's font and style. The asset must exist for createFromAsset to succeed.
	 */
	public void prepareSignInButtons(View.OnClickListener listener, Typeface font, int style) {
		if (isGooglePlusCompatible()) {
			
			// Set the font
			if (mGoogleFont==null)
				mGoogleFont = Typeface.createFromAsset(getAssets(),"Roboto-Medium.ttf");
			// The sign-in and sign-out views must be Buttons, and the text view a TextView, for
			// these casts to succeed.
			if (findViewById(getSignInButton_ViewID())!=null)
				((Button) findViewById(getSignInButton_ViewID())).setTypeface(mGoogleFont, Typeface.NORMAL);
			
			if (findViewById(getSignInButton_ViewID())!=null)
				findViewById(getSignInButton_ViewID()).setOnClickListener(listener);
			if (findViewById(getSignOutButton_ViewID())!=null) {
				findViewById(getSignOutButton_ViewID()).setOnClickListener(listener);
				((Button) findViewById(getSignOutButton_ViewID())).setTypeface(font, style);
			}
			if (isSignedIn()) {
				if (findViewById(getGooglePlusText_ViewID())!=null) {
					((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID());
					((TextView) findViewById(getGooglePlusText_ViewID())).setTypeface(font, style);
				}
				if (findViewById(getSignInButton_ViewID())!=null)
					findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
				if (findViewById(getSignOutButton_ViewID())!=null)
					findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
				if (getPlusOneButton_ViewID() != -1) 
					if (findViewById(getPlusOneButton_ViewID())!=null)
						findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE);
			} else {
				if (findViewById(getGooglePlusText_ViewID())!=null) {
					((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID());
					((TextView) findViewById(getGooglePlusText_ViewID())).setTypeface(font, style);
				}
				if (findViewById(getSignInButton_ViewID())!=null)
					findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);
				if (findViewById(getSignOutButton_ViewID())!=null)
					findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
				if (getPlusOneButton_ViewID() != -1) 
					if (findViewById(getPlusOneButton_ViewID())!=null)
						findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onSignInFailed() {
		// Mirrors the signed-out branch of prepareSignInButtons but leaves fonts unchanged.
		if (findViewById(getGooglePlusText_ViewID())!=null)
			((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID());
		if (findViewById(getSignInButton_ViewID())!=null)
			findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);
		if (findViewById(getSignOutButton_ViewID())!=null)
			findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
		if (getPlusOneButton_ViewID() != -1) 
			if (findViewById(getPlusOneButton_ViewID())!=null)
				findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE);
	}

	@Override
	public void onSignInSucceeded() {
		if (findViewById(getGooglePlusText_ViewID())!=null)
			((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID());
		if (findViewById(getSignInButton_ViewID())!=null)
			findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
		if (findViewById(getSignOutButton_ViewID())!=null)
			findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
		if (getPlusOneButton_ViewID() != -1) 
			if (findViewById(getPlusOneButton_ViewID())!=null)
				findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE);
		
		// Set the switch off checkbox - we can't allow it to be switched off
		if (getSwitchOffButton_ViewID() != -1) 
			if (findViewById(getSwitchOffButton_ViewID())!=null) {
				((CheckBox) findViewById(getSwitchOffButton_ViewID())).setTextColor(Color.GRAY);
				((CheckBox) findViewById(getSwitchOffButton_ViewID())).setEnabled(false);
			}
		
		// Logging
		processGoogleLogging();
		
		if (mMoveToAfterSignIn == 1) {
			// Show Achievements
			if (isSignedIn())
				startActivityForResult(
						d_2.h.a(getApiClient()), RC_UNUSED);
		} else if (mMoveToAfterSignIn == 2) {
			// Load Leaderboards
			if (isSignedIn())
				startActivityForResult(
						d_2.k.a(getApiClient()), RC_UNUSED);
		}
		else if (mMoveToAfterSignIn == 3) {
			// Load Specific Leaderboard
			if (isSignedIn())
				startActivityForResult(d_2.k.a(
						getApiClient(), mMoveToAfterSignIn_specific), RC_UNUSED);
		}
		else if (mMoveToAfterSignIn == 4) {
			// Start a match
			if (isSignedIn())
				onStartMatchClicked();
		}
		else if (mMoveToAfterSignIn == 5) {
			// Quick match
			if (isSignedIn())
				onQuickMatchClicked();
		}
		else if (mMoveToAfterSignIn == 6) {
			// Check games
			if (isSignedIn())
				onCheckGamesClicked();
		}
		// Reset after every successful sign-in, even when the action was skipped because sign-in
		// was lost, so a pending action runs at most once.
		mMoveToAfterSignIn = -1;

		// Multiplayer
		if (UsesMultiplayer()) {
			// Register listeners for invitations and match updates
			d_2.l.a(getApiClient(), this);
			d_2.m.a(getApiClient(), this);
	        
			// Init Multiplayer
			multiplayerResume();
		}

		// Snapshot saves
		if (UsesCloudSave()) {
			loadFromCloud();			
        }
	}

	/**
	 * Used to initialise Google Play level logging, if we're doing that - by
	 * default this does nothing.
	 */
	public void processGoogleLogging() {
		// Does nothing in this class - designed to be overridden by child
	}
	
	// Below is all of the multiplayer code

	/**
	 * Launch an invite inbox for the player to accept an invitation or check
	 * their matches
	 */
	public void onCheckGamesClicked() {
		Log.d(TAG, "onCheckGamesClicked");
		if (!isSignedIn()) {
			Log.d(TAG, "onCheckGamesClicked NOT SIGNED IN");
			return;
		}
		Intent intent = d_2.m.a(getApiClient());
		startActivityForResult(intent, RC_LOOK_AT_MATCHES);
	}

	/**
	 * Launch the Select Players UI to start a match.
	 */
	public void onStartMatchClicked() {
		Log.d(TAG, "onStartMatchClicked");
		if (!isSignedIn()) {
			Log.d(TAG, "onStartMatchClicked NOT SIGNED IN");
			return;
		}
		Intent intent = d_2.m.a(getApiClient(),
				1, 1, true);

		startActivityForResult(intent, RC_SELECT_PLAYERS);
	}
	
	/**
	 * Start a match with a random player
	 */
	public boolean onQuickMatchClicked() {
		// True means the request was sent, not that a match exists; the outcome arrives in
		// processResult(i.b). Unlike the Select Players path, this does not call
		// showUIPleaseWait_Specific.
		boolean result = false;

		Log.d(TAG, "onQuickMatchClicked");
		if (!isSignedIn()) {
			Log.d(TAG, "onQuickMatchClicked NOT SIGNED IN");
			return result;
		}
		result = true;
		
		// Minimum and maximum opponents are both 1, so a quick match always has two players.
		final int mMinOpponents = 1;
		final int mMaxOpponents = 1;
		Bundle autoMatchCriteria = null;

		autoMatchCriteria = d.a(mMinOpponents,
				mMaxOpponents, 0L);

		com.google.android.gms.games.multiplayer.a.d mMatchConfig = com.google.android.gms.games.multiplayer.a.d
				.e()
				.a(getMultiplayerVariant_Specific())
				.a(autoMatchCriteria)
				.a();

		com.google.android.gms.common.api.g<i.b> startMatchCallback = new com.google.android.gms.common.api.g<i.b>() {
			@Override
			public void onResult(i.b result) {
				processResult(result);
			}
		};

		d_2.m.a(getApiClient(), mMatchConfig)
				.a(startMatchCallback);

		return result;
	}

	/**
	 * Used to handle the UI whilst starting the match.
	 */
	public void showUIPleaseWait_Specific() {
		// OVERRIDDEN IN CHILD CLASS
	}

	/**
	 * Used to set up the variant required by the match (normally just by passing mSelectedVariant)
	 */
	public int getMultiplayerVariant_Specific() {
		// 0 is used as the match variant unless a subclass overrides this.
		return 0;
	}

	/**
	 * Returns the listener for invitations; none by default.
	 * 
	 * @return OnInvitationReceivedListener
	 */
	public g getOnInvitationReceivedListener() {
		return null;
	}

	// ------- ONACTIVITYRESULT -------

	/**
	 * Determine whether the user is returning from choosing which players to
	 * invite or returning from opening an existing turn-based match.
	 */
	@Override
	public void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		Log.d(TAG, "onActivityResult Start");
		// Calling super first lets BaseGameActivity see every result, including RC_UNUSED ones
		// that are not handled below.
		super.onActivityResult(requestCode, responseCode, intent);

		if (requestCode == RC_LOOK_AT_MATCHES) {
			// Returning from the 'Check Your Matches' Dialog
			if (responseCode != Activity.RESULT_OK) {
				Log.d(TAG, "onActivityResult RC_LOOK_AT_MATCHES, USER CANCELLED ");
				return;
			}
			com.google.android.gms.games.multiplayer.a.b match = (com.google.android.gms.games.multiplayer.a.b) intent
					.getParcelableExtra("turn_based_match");

			if (match != null) {
				// isDoingTurn is set before startMultiplayerMatch so the override sees whose turn
				// it is. This mirrors the start-or-update choice in processResult(i.b).
				if (match.n() == null) {
					// Match has no data yet, so start it
					isDoingTurn = (match.g() == 1);
					
					startMultiplayerMatch(match);
					updateBoardLockMultiplayer();
				} else {
					// Match has data, so bring it up to date
					updateMultiplayerMatch(match, true);
				}
			}

			// Logs null when the returned intent carried no match.
			Log.d(TAG, "onActivityResult RC_LOOK_AT_MATCHES = " + match);
		} else if (requestCode == RC_SELECT_PLAYERS) {
			// Returning from 'Select players to Invite' dialog
			if (responseCode != Activity.RESULT_OK) {
				Log.d(TAG,
						"onActivityResult RC_SELECT_PLAYERS, USER CANCELLED ");
				return;
			}
			final ArrayList<String> invitees = intent
					.getStringArrayListExtra("players");

			// get automatch criteria
			Bundle autoMatchCriteria = null;

			int minAutoMatchPlayers = intent.getIntExtra(
					"min_automatch_players", 0);
			int maxAutoMatchPlayers = intent.getIntExtra(
					"max_automatch_players", 0);

			// Both extras default to 0, so a result without them builds an invite-only match with
			// no auto-match criteria.
			if (minAutoMatchPlayers > 0) {
				autoMatchCriteria = d.a(
						minAutoMatchPlayers, maxAutoMatchPlayers, 0L);
			} else {
				autoMatchCriteria = null;
			}

			com.google.android.gms.games.multiplayer.a.d mMatchConfig = com.google.android.gms.games.multiplayer.a.d
					.e().a(invitees)
					.a(getMultiplayerVariant_Specific())
					.a(autoMatchCriteria)
					.a();

			com.google.android.gms.common.api.g<i.b> startMatchCallback = new com.google.android.gms.common.api.g<i.b>() {
				@Override
				public void onResult(i.b result) {
					processResult(result);
				}
			};

			d_2.m.a(getApiClient(), mMatchConfig).a(startMatchCallback);

			Log.d(TAG, "onActivityResult RC_SELECT_PLAYERS");
			// The wait UI is shown after the request is sent; the result may arrive later through
			// processResult(i.b).
			showUIPleaseWait_Specific();
		}
	}

	// ------- INVITATIONS -------
	/**
	 * Shows a toast when an invitation arrives.
	 */
	@Override
	public void onInvitationReceived(a_2 invitation) {
		Log.d(TAG, "onInvitationReceived");
		Toast toast = Toast.makeText(this, "An invitation has arrived from "
				+ invitation.f().f(), TOAST_DELAY);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	@Override
	public void onInvitationRemoved(String remove) {
		Log.d(TAG, "onInvitationRemoved");
		Toast toast = Toast.makeText(this, "An invitation was removed.",
				TOAST_DELAY);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	// ------- TURN BASED FRAMEWORK -------
	public void showWarning(String title, String message) {
		// NON-UI Warning alert.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(message);

		builder.setCancelable(false).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// do nothing
					}
				});
		// Only the latest dialog is kept. It cannot be cancelled, so only OK closes it.
		mAlertDialog = builder.create();

		mAlertDialog.show();
	}

	// ------- TURN BASED MATCH LISTENER -------

	/**
	 * Listens for external updates to the turn-based match.
	 */
	@Override
	public void onTurnBasedMatchReceived(com.google.android.gms.games.multiplayer.a.b match) {
		Log.d(TAG, "onTurnBasedMatchReceived ----------------------------------------------------------------");
		Toast toast = Toast.makeText(this, "A match was updated.", TOAST_DELAY);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
		// The toast always shows, but the match is applied only if testMatchNeedsToBeUpdated
		// agrees, and never with a transition.
		if (testMatchNeedsToBeUpdated(match)) {
			updateMultiplayerMatch(match, false);
		}
	}

	/**
	 * Decides whether a match should be used to update the game. By default
	 * no match is used; override in child.
	 * 
	 * @param match to check
	 * @return whether we should use this match
	 */
	public boolean testMatchNeedsToBeUpdated(com.google.android.gms.games.multiplayer.a.b match) {
		// While this returns false, incoming match updates and the results handled by
		// processResult(i.c), (i.d) and (i.e) all stop early. Subclasses must override it for turn
		// updates to reach the game.
		return false;
	}

	@Override
	public void onTurnBasedMatchRemoved(String removed) {
		Log.d(TAG, "onTurnBasedMatchRemoved");
		Toast toast = Toast
				.makeText(this, "A match was removed.", TOAST_DELAY);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	// MULTIPLAYER

	public void multiplayerResume() {
		// Default implementation is blank, override in child to implement.
	}

	// ------- MULTIPLAYER HELPERS -------

	/**
	 * Determine the Participant in the passed-in match whose Player ID matches
	 * the current one.
	 */
	public int getMultiplayerMyParticipantSlot() {
		// Needs mMatch set. Returns our index in v(), or -1 if we are not found. Example: [p1, p2]
		// with us as p2 gives 1.
		String myID =  d_2.p.a(getApiClient());
		String myParticipantSlot = mMatch.a(myID);
		
		ArrayList<String> participantIds = mMatch.v();

		for (int i=0;i<participantIds.size();i++) {
			if (participantIds.get(i).equals(myParticipantSlot)) {
				return i;
			}
		}
		
		return -1;
	}

	
	/**
	 * Get the number of participants
	 */
	public int getMultiplayerParticipantCount() {
		ArrayList<String> participantIds = mMatch.v();
		
		return participantIds.size();
	}

    /**
     * Get the name of a specific player in a match
     *  
     * @param position
     * @param withYou
     * @return String
     */
    public String getMultiplayerPlayerName(int position, boolean withYou) {
		if (mMatch!=null) {
			String myID = d_2.p.a(getApiClient());
			String myParticipantSlot = mMatch.a(myID);

			ArrayList<h> participants =
					mMatch.l();
			
			// position <= size - 1 is the bound check, so an empty list always returns null. "You"
			// is returned only when withYou is set and this entry is ours.
			if (position <= participants.size()-1) {
				h part = participants.get(position);
				if ( (myParticipantSlot != null && myParticipantSlot.equals(part.i())) && (withYou) )
					return "You";
				else {
					return part.f();
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
    }

	public int getMultiplayerPlayerStatus(int position) {
		if (mMatch!=null) {
			ArrayList<h> participants =
					mMatch.l();
			
			if (position <= participants.size()-1) {
				h part = participants.get(position);
				int result = part.b();
				return result;
			} else {
				// 0 also stands for no match or an out-of-range position, so callers cannot tell
				// those from a real status of 0.
				return 0;
			}
		} else {
			return 0;
		}
	}

    /**
     * Get the small avatar of a specific player in a match
     * 
     * @param position
     * @return Uri
     */
    public Uri getMultiplayerPlayerSmallAvatar(int position) {
		if (mMatch!=null) {
			ArrayList<h> participants =
					mMatch.l();
			
			if (position <= participants.size()-1) {
				h part = participants.get(position);
				Uri result = part.g();
				return result;
			} else {
				return null;
			}
		} else {
			return null;
		}
    }
    
	/**
	 * Return the player who has next turn.
	 * 
	 * @return Participant to have next turn
	 */
	public String getNextParticipantId() {
		// Override for anything other than a simple rotation of players
		return getNextParticipantId_AddOne();
	}
	
	/**
	 * Advances one place past our own entry in v(), wrapping only when the match cannot grow.
	 * Example: ids [A, B, C] and we are B gives C. If we are C the index becomes 3, which equals
	 * the size, so this returns A when t() is zero or less and null otherwise. The loop has no
	 * break, so the last matching entry wins.
	 */
	public String getNextParticipantId_AddOne() {
		
		// DOESN'T SUPPORT SOMEBODY LEAVING A MATCH
		Log.d(TAG, "getNextParticipantId ORIGINAL");
		String playerID =  d_2.p.a(getApiClient());
		String myParticipantSlot = mMatch.a(playerID);

		ArrayList<String> participantIds = mMatch
				.v();

		int desiredIndex = -1;
		for (int i = 0; i < participantIds.size(); i++) {
			if (participantIds.get(i).equals(myParticipantSlot)) {
				desiredIndex = i + 1;
			}
		}

		if (desiredIndex < participantIds.size()) {
			return participantIds.get(desiredIndex);
		}

		if (mMatch.t() <= 0) {
			// You've run out of automatch slots, so we start over.
			return participantIds.get(0);
		} else {
			// You have not yet fully automatched, so null will find a new
			// person.
			return null;
		}

	}
	
	/**
	 * Return the player who has next turn (i.e. finding the next after me)
	 * 
	 * @return Participant to have next turn
	 */
	public int getNextParticipantIndex() {
		// Wraps to 0 past the last entry. Example: [A, B] with us as B gives 0. If we are not in
		// the list, -1 is returned.
		Log.d(TAG, "getNextParticipantIndex");
		String playerID =  d_2.p.a(getApiClient());
		String myParticipantSlot = mMatch.a(playerID);

		ArrayList<String> participantIds = mMatch
				.v();

		int desiredIndex = -1;
		for (int i = 0; i < participantIds.size(); i++) {
			if (participantIds.get(i).equals(myParticipantSlot)) {
				desiredIndex = i + 1;
			}
		}

		if (desiredIndex >= participantIds.size()) {
			return 0;
		} else {
			return desiredIndex;
		}
	}

	/**
	 * Loads only when an avatar URI exists and the image is empty or forced is set. The result
	 * says only whether a load was requested.
	 */
	public boolean showPlayerProfileIcon(ImageView image, int position, boolean forced) {
		boolean result = false;
		ImageManager mImageManager = ImageManager.a(this);

		Uri mPlayer1PhotoURI = null;
		Drawable mDrawableOurImage = image.getDrawable();

		mPlayer1PhotoURI = getMultiplayerPlayerSmallAvatar(position);
		
		// Call ImageManager
		if ((mPlayer1PhotoURI != null)
				&& ((mDrawableOurImage == null) || forced)) {
			mImageManager.a(image, mPlayer1PhotoURI);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Passes a null match to the status check. On success the turn is cleared, the board is
	 * relocked and the end-of-match hook runs.
	 */
	private void processResult(i.a result) {
		Log.d(TAG, "TurnBasedMultiplayer.CancelMatchResult");
		final int statusCode = result.b().e();

		if (!checkStatusCode(null, statusCode)) {
			return;
		}

		// Match CANCELLED
		isDoingTurn = false;

		updateBoardLockMultiplayer();
		testForEndOfMatch_Specific();
	}

	private void processResult(i.b result) {
		// Received initiated match
		Log.d(TAG, "TurnBasedMultiplayer.InitiateMatchResult");
		final com.google.android.gms.games.multiplayer.a.b match = result.c();
		final int statusCode = result.b().e();

		// The status is checked before the match is read, so failed results never reach the start
		// or update paths.
		if (!checkStatusCode(match, statusCode)) {
			return;
		}

		isDoingTurn = (match.g() == 1);
		if (match.n() != null) {
			// This is a game that has already started, so bring it up to date
			updateMultiplayerMatch(match, true);
		} else {
			startMultiplayerMatch(match);
			updateBoardLockMultiplayer();
		}
	}

	private void processResult(i.c result) {
		Log.d(TAG, "TurnBasedMultiplayer.LeaveMatchResult");
		final com.google.android.gms.games.multiplayer.a.b match = result.c();

		// Only update if there is a match that needs updating
		if (match == null || !testMatchNeedsToBeUpdated(match)) {
			return;
		}

		final int statusCode = result.b().e();

		if (!checkStatusCode(match, statusCode)) {
			return;
		}

		// The match has been changed. Update our state accordingly.
		isDoingTurn = false;

		updateBoardLockMultiplayer();
	}

	/**
	 * testMatchNeedsToBeUpdated runs before the status check here, so the override is handed the
	 * match from a result whose status has not yet been checked.
	 */
	private void processResult(i.d result) {
		Log.d(TAG, "TurnBasedMultiplayer.LoadMatchResult");
		final com.google.android.gms.games.multiplayer.a.b match = result.c();
		
		// This method will generally test if the match has changed
		if (!testMatchNeedsToBeUpdated(match)) {
			return;
		}

		final int statusCode = result.b().e();

		if (!checkStatusCode(null, statusCode)) {
			return;
		}

		isDoingTurn = (match.g() == 1);
		if (isDoingTurn) {
			updateMultiplayerMatch(match, false);
		} else {
			// When it is not our turn only the stored match and the board lock change;
			// updateMultiplayerMatch_Specific is not called, so game state is not refreshed.
			mMatch = match;
			updateBoardLockMultiplayer();
		}
	}
	
	/**
	 * Returns true only for codes 0 and 5. Every other code goes to showErrorMessage and returns
	 * false, so callers drop the result. The match argument may be null, and the processResult
	 * overloads for i.a and i.d always pass null.
	 */
	protected boolean checkStatusCode(com.google.android.gms.games.multiplayer.a.b match, int statusCode) {
		Log.d(TAG, "checkStatusCode");
		switch (statusCode) {
		case 0:
			Log.d(TAG, "checkStatusCode, STATUS_OK");
			return true;
		case 5:
			Log.d(TAG,
					"checkStatusCode, STATUS_NETWORK_ERROR_OPERATION_DEFERRED");
			// This is OK; the action is stored by Google Play Services and
			// will be dealt with later.
			return true;
		case 2:
			Log.d(TAG, "checkStatusCode, STATUS_CLIENT_RECONNECT_REQUIRED");
			showErrorMessage(match, statusCode,
					"Games client reconnect required");
			break;
		case 6:
			Log.d(TAG,
					"checkStatusCode, STATUS_NETWORK_ERROR_OPERATION_FAILED");
			// The network call failed without storing the result.
			showErrorMessage(match, statusCode,
					"Network error: Operation failed");
			break;
		case 1:
			Log.d(TAG, "checkStatusCode, STATUS_INTERNAL_ERROR");
			// There was an internal error in the functionality of Google Play.
			showErrorMessage(match, statusCode, "Internal error");
			break;
		case 6507:
			Log.d(TAG, "checkStatusCode, STATUS_MATCH_ERROR_LOCALLY_MODIFIED");
			showErrorMessage(match, statusCode,
					"This match has locally-modified data.  "
							+ "This operation cannot be performed until the match is sent to the server.");
			break;
		case 6500:
			Log.d(TAG,
					"checkStatusCode, STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE");
			showErrorMessage(match, statusCode,
					"Invalid participant - move possibly made out of turn");
			break;
		case 6501:
			Log.d(TAG, "checkStatusCode, STATUS_MATCH_ERROR_INACTIVE_MATCH");
			showErrorMessage(match, statusCode, "This match is inactive.");
			break;
		case 6505:
			Log.d(TAG, "checkStatusCode, STATUS_MATCH_ERROR_ALREADY_REMATCHED");
			showErrorMessage(match, statusCode,
					"This rematch has already been started!");
			break;
		case 6001:
			Log.d(TAG,
					"checkStatusCode, STATUS_MULTIPLAYER_ERROR_NOT_TRUSTED_TESTER");
			showErrorMessage(match, statusCode,
					"Anyone you invite must be a trusted tester");
			break;
		default:
			Log.d(TAG, "checkStatusCode, default");
			showErrorMessage(match, statusCode, "Unexpected status");
			Log.d(TAG,
					"Did not have warning or string to deal with: "
					+ statusCode);
		}

		return false;
	}

	// Generic warning/info dialog
	public void showErrorMessage(com.google.android.gms.games.multiplayer.a.b match, int statusCode,
			String message) {
		// Default implementation is blank, please override
	}

	public void updateMultiplayerMatch_Specific(com.google.android.gms.games.multiplayer.a.b mMatch, boolean myTurn, boolean withTransition) {
		// Default implementation is blank, please override
	}

	public void loadMatch(String mMatchId) {
		Log.d(TAG, "loadMatch");
		com.google.android.gms.common.api.g<i.d> loadMatchCallback = new com.google.android.gms.common.api.g<i.d>() {
			@Override
			public void onResult(i.d result) {
				processResult(result);
			}
		};

		d_2.m.e(getApiClient(), mMatchId).a(
				loadMatchCallback);
	}

	/**
	 * Lock or unlock the board based on whose turn it is.
	 */
	public void updateBoardLockMultiplayer() {
		// Default implementation is blank, please override
	}

	// SPECIFIC METHODS BELOW
	/***
	 * Passes a match to the game logic and starts the game.
	 */
	public void startMultiplayerMatch(com.google.android.gms.games.multiplayer.a.b match) {
		// Default implementation is blank, please override
	}

	/**
	 * Stores the match and updates the game according to its status and
	 * turn status.
	 */
	public void updateMultiplayerMatch(com.google.android.gms.games.multiplayer.a.b mMatch,
			boolean isRematch) {
		// The match is stored before any hook runs, so overrides called below see it in mMatch.
		this.mMatch = mMatch;
		Log.d(TAG, "--updateMultiplayerMatch");

		if (checkMatchStatus(mMatch)) {
			// Values other than 0 to 3 do nothing. In case 0 the board lock is updated before
			// isDoingTurn is cleared, and in cases 2 and 3 the specific update runs first, so
			// those overrides still see the earlier isDoingTurn.
			switch (mMatch.g()) {
		case 0:
			Log.d(TAG, "--updateMultiplayerMatch, MATCH_TURN_STATUS_INVITED");
			updateBoardLockMultiplayer();
			isDoingTurn = false;
			break;
		case 1:
			Log.d(TAG, "--updateMultiplayerMatch, MATCH_TURN_STATUS_MY_TURN");
			isDoingTurn = (mMatch.g() == 1);
			updateMultiplayerMatch_Specific(mMatch, true, isRematch);
			Log.d(TAG, "--updateMultiplayerMatch: TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN");
			break;
		case 2:
			Log.d(TAG,
					"--updateMultiplayerMatch, MATCH_TURN_STATUS_THEIR_TURN");
			updateMultiplayerMatch_Specific(mMatch, false, isRematch);
			isDoingTurn = false;
			break;
		case 3:
			Log.d(TAG, "--updateMultiplayerMatch, MATCH_TURN_STATUS_COMPLETE");
			updateMultiplayerMatch_Specific(mMatch, false, isRematch);
			isDoingTurn = false;
			break;
			}
		} else {
			// Match is no longer active
			if (mMatch.f() == 2) {
				if (mMatch.g() != 3) {
					finishMatch();
				}
			}
			
			testForEndOfMatch_Specific();

			Log.d(TAG, "--updateMultiplayerMatch returned early");
		}
	}

	/**
	 * Returns false only for f() values 2, 4 and 3, which updateMultiplayerMatch treats as an
	 * inactive match. It also clears isDoingTurn for 2, 4, 3 and 0. Any other value leaves
	 * isDoingTurn unchanged and returns true.
	 */
	public boolean checkMatchStatus(com.google.android.gms.games.multiplayer.a.b match) {
		Log.d(TAG, "----checkMatchStatus");
		boolean result = true;
		switch (match.f()) {
		case 2:
			Log.d(TAG,
					"----checkMatchStatus, TurnBasedMatch.MATCH_STATUS_COMPLETE");
			isDoingTurn = false;
			result = false;
			break;
		case 4:
			Log.d(TAG,
					"----checkMatchStatus, TurnBasedMatch.MATCH_STATUS_CANCELED");
			isDoingTurn = false;
			result = false;
			break;
		case 3:
			Log.d(TAG,
					"----checkMatchStatus, TurnBasedMatch.MATCH_STATUS_EXPIRED");
			isDoingTurn = false;
			result = false;
			break;
		case 0:
			Log.d(TAG,
					"----checkMatchStatus, TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING");
			isDoingTurn = false;
			break;
		}
		
		return result;
	}

	/**
	 * Called when a match may have ended; override to handle it.
	 */
	public void testForEndOfMatch_Specific() {
		// Default implementation is blank, please override
	}

	/**
	 * Finishes the current match if it is our turn.
	 */
	public void finishMatch() {
		// Sends only when g() is 1. isDoingTurn is cleared straight after sending, not when the
		// result returns.
		Log.d(TAG, "finishMatch");

		if (mMatch != null) {
			isDoingTurn = (mMatch.g() == 1);

			if (isDoingTurn) {

				com.google.android.gms.common.api.g<i.e> updateUI = new com.google.android.gms.common.api.g<i.e>() {
					@Override
					public void onResult(i.e result) {
						processResult(result);
					}
				};

				d_2.m.b(getApiClient(), mMatch.c()).a(
						updateUI);

				isDoingTurn = false;
				Log.d(TAG, "finishMatch done, as it was your turn");
			} else {
				Log.d(TAG, "finishMatch not done - wasn't your turn");
			}
		}
	}

	/**
	 * You can have a situation where the game is not active but we don't want to do processing until it is (i.e.
	 * we need to restart our game loop in order to update the UI etc).
	 */
	public void startGame() {
		// Default implementation is blank, please override
	}

	/**
	 * To LEAVE means that the match continues as before, but the leaving player 
	 * will automatically lose their slot (which is less important for a game with
	 * only two players)
	 */
	public void leaveMatch() {
		// The in-turn branch calls getNextParticipantId_AddOne directly rather than
		// getNextParticipantId, so an override of the latter does not change who receives the turn
		// on leaving. The id passed on may be null.
		Log.d(TAG, "leaveMatch");
		if (mMatch != null) {
			if (mMatch.g() == 1) {
				// Leave during our turn, passing the turn on
				String nextPId = getNextParticipantId_AddOne();

				com.google.android.gms.common.api.g<i.c> updateUI = new com.google.android.gms.common.api.g<i.c>() {
					@Override
					public void onResult(i.c result) {
						processResult(result);
					}
				};

				d_2.m.a(getApiClient(),
								mMatch.c(), nextPId).a(updateUI);
			} else {
				com.google.android.gms.common.api.g<i.c> updateUI = new com.google.android.gms.common.api.g<i.c>() {
					@Override
					public void onResult(i.c result) {
						processResult(result);
					}
				};

				d_2.m.c(getApiClient(), mMatch.c())
						.a(updateUI);
			}
			isDoingTurn = false;
		}
	}

	/**
	 * Cancels the current match.
	 */
	public void cancelMatch() {
		Log.d(TAG, "cancelMatch");
		if (mMatch != null) {
			com.google.android.gms.common.api.g<i.a> updateUI = new com.google.android.gms.common.api.g<i.a>() {
				@Override
				public void onResult(i.a result) {
					processResult(result);
				}
			};

			d_2.m.d(getApiClient(), mMatch.c())
					.a(updateUI);
			isDoingTurn = false;
		}
	}

	/**
	 * Starts a rematch of the given match.
	 */
	public void rematch(com.google.android.gms.games.multiplayer.a.b mMatch) {
		// Uses the parameter, which hides the mMatch field. The result is handled like a newly
		// started match.
		Log.d(TAG, "REMATCH");
		com.google.android.gms.common.api.g<i.b> updateUI = new com.google.android.gms.common.api.g<i.b>() {
			@Override
			public void onResult(i.b result) {
				processResult(result);
			}
		};

		d_2.m
				.a(getApiClient(), mMatch.c())
				.a(updateUI);

		isDoingTurn = false;
		
		Log.d(TAG, "rematch");
	}
	
	/**
	 * Are you taking consecutive turns?
	 */
	public boolean isDoingTurn = false;

	public void saveGameBeforeLogin() {
		// Do nothing by default - children should override 
	}

	/**
	 * Same flow as processResult(i.d), except the match is passed to checkStatusCode for the error
	 * hook.
	 */
	public void processResult(i.e result) {
		Log.d(TAG, "TurnBasedMultiplayer.UpdateMatchResult");
		final com.google.android.gms.games.multiplayer.a.b match = result.c();

		// This method will generally test if the match has changed
		if (!testMatchNeedsToBeUpdated(match)) {
			return;
		}

		final int statusCode = result.b().e();

		if (!checkStatusCode(match, statusCode)) {
			return;
		}

		isDoingTurn = (match.g() == 1);
		if (isDoingTurn) {
			updateMultiplayerMatch(match, false);
		} else {
			mMatch = match;
			updateBoardLockMultiplayer();
		}
	}

	/**
	 * You must return the correct resolved data to complete a conflict.
	 */
	public byte[] onStateConflict(byte[] localData, byte[] remoteData) {
		// Returns null unless overridden.
		return null;
	}

	/**
	 * When you press load, do a user-specific implementation 
	 * of the actual load.
	 */
	public void loadFromCloud() {
		// Do nothing by default - children should override 
	}
	
	/** onStateLoaded(status, key, data)
	 * When you load a file from the cloud save, override this and pick
	 * it up. This can be used to implement "load" functionality and/or
	 * populating the UI.
	 */
	public void onStateLoaded(int statusCode, int stateKey, byte[] localData) {
		// Do nothing by default - children should override
	}
	
	
	public d.a makeBasicRoomConfigBuilder() {
		// Returns null unless overridden, so callers must handle null.
		return null;
	}

}
