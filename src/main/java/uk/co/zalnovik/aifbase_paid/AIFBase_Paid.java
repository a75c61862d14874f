/*
 * Abstract base activity that holds what the game screens share: runtime-permission prompts that
 * first show an explanation dialog, a shuffled cross-promotion grid of other games, loading a
 * custom background image with downsampling and EXIF rotation, and the privacy, festive-mode,
 * permission and stats-restore dialogs. onCreate creates the message handler, checks for the Play
 * Store and sets the festive period; AfterOnCreate then runs the package-name check, and
 * handleMessage turns MESSAGE_SHOW_PRIVACY into a dialog. onCreateDialog_Base builds and wires
 * every BASE_DIALOG_* ID, and its buttons change the flags that saveSettings_Base and
 * loadSettings_Base persist. The five crossProm_* arrays are parallel and only swapIcon reorders
 * them. Subclasses must set mActivityContext, mScreenSize and the crossProm view-ID arrays before
 * the methods that read them run.
 */
package uk.co.zalnovik.aifbase_paid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import uk.co.zalnovik.basegameutils.GooglePlusGameActivity_3;
import uk.co.zalnovik.fireballUI.HelperAPIs;

public abstract class AIFBase_Paid extends GooglePlusGameActivity_3 implements Handler.Callback  {

	/**
	 * Created in onCreate with this activity as its callback, so every message goes to
	 * handleMessage; onDestroy clears it, so code that posts later must check for null.
	 */
	protected Handler mActivityHandler;
	
	
	// NETWORK CONNECTION STATE
	protected static final int NETWORK_NONE   = 0;
	/**
	 * Values returned by getNetworkConnection; when Wi-Fi and mobile are both connected, Wi-Fi
	 * wins.
	 */
	protected static final int NETWORK_WIFI   = 1;
	protected static final int NETWORK_MOBILE = 2;
	
	
	
	// PERMISSIONS REQUEST
	protected static final int MY_PERMISSIONS_REQUEST_SAVE_STATS = 401;
	protected static final int MY_PERMISSIONS_REQUEST_LOAD_STATS = 402;	
	protected static final int MY_PERMISSIONS_REQUEST_SAVE_MATCH = 403;
	protected static final int MY_PERMISSIONS_REQUEST_LOAD_MATCH = 404;
	/**
	 * Written by checkPermission just before the explanation dialog opens, so that dialog's
	 * Continue button can pick the text and later issue the request with the same permission and
	 * request code; null until the first explanation.
	 */
	protected String mPreviousPermissionExplained = null;
	protected int mPreviousPermissionIDExplained = 0;
	
 	// ADS + ANALYTICS
	protected Activity mActivityContext;
	
	private static final String CONFIG_URL = "http://config.example/nethost/config.txt";
	
	//XMAS SEASON
	protected static final int BASE_DIALOG_PRIVACY          = 700;
	/**
	 * Each dialog ID from 700 to 706 is built and wired by onCreateDialog_Base, which returns null
	 * for any other ID.
	 */
	protected static final int BASE_DIALOG_PRIVACY_MUST_ACCEPT  = 701;
	protected static final int BASE_DIALOG_XMAS             = 702;
	protected static final int BASE_DIALOG_XMAS_REVERT      = 703;
	
	protected static final int BASE_DIALOG_XMAS_BASIC       = 704;
	
	protected static final int BASE_DIALOG_EXPLAIN_PERMISSION = 705;

	protected static final int BASE_DIALOG_RESTORE_STATS_QUESTION = 706;
	
	/**
	 * Only MESSAGE_SHOW_PRIVACY has a case in handleMessage.
	 */
	protected static final int MESSAGE_SHOW_PRIVACY = 800;
	protected static final int MESSAGE_SHOW_INTERSTITIAL = 801;

	/**
	 * Set by setIsChristmasPeriod in onCreate. It is only ever set to true, never reset, so it
	 * holds for the life of the activity instance.
	 */
	protected boolean isChristmasPeriod = false;
	/**
	 * Festive flags that showXMasModeDialog reads and the festive dialogs change. DontAsk is set
	 * by Yes or No in the full dialog, Accepted only by Yes, Basic_Done by the basic dialog, and
	 * RevertPopupDone by either revert button. All are persisted through the settings methods.
	 */
	protected boolean mFestiveMode;
	protected boolean mFestiveMode_Accepted;
	protected boolean mFestiveMode_DontAsk;
	protected boolean mFestiveMode_Basic_Done;
	protected boolean mRevertPopupDone;
	protected boolean mShownPermissionExplainFirstTime;
	
	/**
	 * storeImage replaces this with the file URI of the screen-sized copy it writes. The bitmap is
	 * recycled at the start of every load.
	 */
	protected Uri mCustomBackgroundPath;
	protected Bitmap mCustomBackground = null;
	/**
	 * Revert targets are persisted as URI strings by saveSettings_Base and parsed back by
	 * loadSettings_Base; they are null when no value was saved.
	 */
	protected Uri mRevert_CustomBackgroundPath;
	protected Uri mRevert_Path2;
	protected int mRevertTo1;
	protected int mRevertTo2;
	protected int mRevertTo3;
	protected int mRevertTo4;
	
	protected int mAdHeight = 0;
	protected int mGamesSinceLastAd;
	protected int mAdNetwork_;
	/**
	 * Read as width [0] and height [1] by loadBackgroundCustomImage and scaleToScreen, so a
	 * subclass must fill it before either runs.
	 */
	protected int[] mScreenSize = null;
	protected float mDensityScale = 1.0f;
	protected int mConfigScreenSize = 0;
	protected boolean mInLandscape = false;
	protected int mConfigDensity = (int) DisplayMetrics.DENSITY_MEDIUM;
	

	/**
	 * Number of visible promotion slots: only the first this-many entries of the shuffled arrays
	 * are bound to views. processMoreGamesIconClick maps clicks for slots 0 to 11 only.
	 */
	protected int mTotalCrossPromAds = 12;
	
	/**
	 * View IDs supplied by the subclass, one per visible slot and indexed in step with the first
	 * mTotalCrossPromAds entries of the crossProm arrays.
	 */
	protected int[] crossPromTick;
	protected int[] crossPromText;
	protected int[] crossPromButtons;
	protected int[] crossPromSlots;

	/**
	 * First of five parallel arrays of 16 entries, where index i describes one game in every
	 * array. Only swapIcon reorders them, and it moves all five together. The package entries are
	 * suffixes appended to the shared package prefix.
	 */
	protected int[] crossProm_Images_Random = {	R.drawable.chess_384,          R.drawable.checkers_384, 
												R.drawable.backgammon_384,     R.drawable.fourinaline_384, 
												R.drawable.reversi_384,        R.drawable.solitaire_384, 
																				
				                                R.drawable.moveit_384,   	   R.drawable.stickyblocks_384, 
				                                R.drawable.sudoku_384,         R.drawable.spades_384, 
				                                R.drawable.hearts_384,         R.drawable.ginrummy_384, 
				                                
				                                R.drawable.go_384,             R.drawable.euchre_384,
				                                R.drawable.xox_384,            R.drawable.gomoku_384};

	protected String[] crossProm_Name_Random = {	 "Chess",      		    "Checkers",
											    "Backgammon",				"Four in a Line",
											    "Reversi",					"Solitaire",
											    
											     "Move it!",				"Sticky Blocks",
											    "Sudoku",					"Spades",
											    "Hearts",					"Gin Rummy",
											    
											    "Go",						"Euchre",
											    "Tic Tac Toe",				"Gomoku", };
	

	protected String[] crossProm_Package_Random = {	    "chess",            "checkers",
											    "backgammon",				"fial",
											    "rr",						"solitaire",
											    
											    "moveit",					"stickyblocks",
											    "sudoku",					"spades",
											    "hearts",					"ginrummy",
											    
											    "go",						"euchre",
											    "tictactoe",				"gomoku", };
	
	/**
	 * Priority per game, filled by getGameSpecificHardcodedPushes only for games found not
	 * installed. Any value above 0 makes prepareMoreGamesLayout try to move that game into a
	 * visible slot.
	 */
	protected int[] crossProm_Special_Random =   {    0,               0,
											   0,             0,
											   0,             0,

											   0,             0,
											   0,             0,  
									   		   0,             0,
											   
									   		   0,             0,
									   		   0,             0,};
	
	protected boolean[] crossProm_Installed_Random =   {  false,         false,
											  false,           false,
											  false,           false,

											  false,           false,
											  false,           false,  
									   		  false,           false,   
									   		  
										      false,           false,
										      false,           false, };
	
	
	/**
	 * Set by CheckGooglePlayInstalled; nothing shown here sets it back to false.
	 */
	public boolean mGooglePlayStoreInstalled = false;
	/**
	 * True between onResume and onPause.
	 */
	public boolean mRunningForeground = false;

	public AIFBase_Paid() {
	}

	/**
	 * Passes clientsToUse straight to the base activity constructor.
	 */
	public AIFBase_Paid(int clientsToUse) {
		super(clientsToUse);
	}

	/* HELPER FUNCTIONS */
	
 	protected boolean checkPermission(String permission, int error_code) {
 		// Returns true only if the permission is already granted. Otherwise it returns false and
 		// either shows the explanation dialog or asks the system directly. The outcome arrives
 		// later through the platform's permission-result callback, with error_code as the request
 		// code.
 		boolean hasPermission = false;
		if (ContextCompat.checkSelfPermission(mActivityContext, permission)
				!= PackageManager.PERMISSION_GRANTED) {
	
			// The explanation appears on the very first refusal ever, or whenever the system says
			// a rationale should be shown. Example: the first call finds the flag false, shows the
			// dialog and sets the flag (persisted by saveSettings_Base). A later call where no
			// rationale is wanted skips straight to requestPermissions.
			if(mShownPermissionExplainFirstTime == false || ActivityCompat.shouldShowRequestPermissionRationale(mActivityContext, permission))
			{
		        mPreviousPermissionExplained = permission;
		        mPreviousPermissionIDExplained = error_code;
		        // Give user some information first
				showDialog(BASE_DIALOG_EXPLAIN_PERMISSION);
				this.mShownPermissionExplainFirstTime = true;
			}
			else
			{
				ActivityCompat.requestPermissions(mActivityContext,
	                      new String[]{permission},
	                      error_code);
			}
	    } else {
	    	hasPermission = true;
	    }
		return hasPermission;
	}
	

	/**
	 * All four permission request codes share one text, picked by paid or free build. Any other
	 * code leaves the literal "not found".
	 */
	protected String getPermissionExplanation(int error_code){
		String explanation = "not found";
		
		switch(error_code){
		case MY_PERMISSIONS_REQUEST_LOAD_MATCH:
		case MY_PERMISSIONS_REQUEST_SAVE_MATCH:
		case MY_PERMISSIONS_REQUEST_LOAD_STATS:
		case MY_PERMISSIONS_REQUEST_SAVE_STATS:
			if(IsVersionPaid()){
				explanation = getString(R.string.permission_warning_paid);
			}
			else{
				explanation = getString(R.string.permission_warning);
			}
			break;
		}	
		return explanation;
	}
	
	
	/**
	 * Works in five steps: mark installed games, shuffle, pull prioritised games into view,
	 * reorder some games on IsAmazonVersion builds, then bind the first mTotalCrossPromAds entries
	 * to their views.
	 */
	protected void prepareMoreGamesLayout() {	
		
		int maxspecial = 0;
		for (int i=0;i<crossProm_Images_Random.length;i++) {
			String prefix = "uk.co.zalnovik.";
			String check = prefix + crossProm_Package_Random[i];
			// Installed status is recomputed on each call. When IsAmazonUnderground() is true,
			// only the "ultimata" package counts; otherwise the plain or the "free" package
			// counts. Only games found under neither get a priority from the subclass.
			crossProm_Installed_Random[i] = false;
			if (IsAmazonUnderground()) {
				if (packageIsInstalled(check + "ultimata",this)) {
					crossProm_Installed_Random[i] = true;
				}
			} else {
				if (packageIsInstalled(check,this)) {
					crossProm_Installed_Random[i] = true;
				} else if (packageIsInstalled(check + "free",this)) {
					crossProm_Installed_Random[i] = true;
				} else {
					crossProm_Special_Random[i] = getGameSpecificHardcodedPushes(check);
				}
			}
			if (crossProm_Special_Random[i] > 0) {
				maxspecial++;
			}
		}
		// Shuffle game order
		Random rand = new Random();
		// Runs twice the array length in random pair swaps, so 32 for 16 games. When both indices
		// are equal, swapIcon leaves everything unchanged.
		final int swapNumber = crossProm_Images_Random.length * 2;
		for (int i=0;i<swapNumber;i++) {
			int swap1 = rand.nextInt(crossProm_Images_Random.length);
			int swap2 = rand.nextInt(crossProm_Images_Random.length);
			swapIcon(swap1,swap2);
		}	
		
		// find an empty slot, if possible!
		for (int i=mTotalCrossPromAds;i<crossProm_Images_Random.length;i++) {
			if (crossProm_Special_Random[i] > 0) {
				for (int j=0;j<mTotalCrossPromAds;j++) {
					if (crossProm_Special_Random[j] == 0) {
						swapIcon(i,j);
						break;
					}
				}
			}
		}		
		// On Amazon builds, move these games to the last slot in turn
		if (IsAmazonVersion()) {
			for (int i=0;i<crossProm_Images_Random.length-1;i++) {
				if (crossProm_Package_Random[i].contentEquals("stickyblocks")) {
					swapIcon(i,crossProm_Images_Random.length-1);
					break;
				}
			}		
			for (int i=0;i<crossProm_Images_Random.length-1;i++) {
				if (crossProm_Package_Random[i].contentEquals("tictactoe")) {
					swapIcon(i,crossProm_Images_Random.length-1);
					break;
				}
			}	
			for (int i=0;i<crossProm_Images_Random.length-1;i++) {
				if (crossProm_Package_Random[i].contentEquals("gomoku")) {
					swapIcon(i,crossProm_Images_Random.length-1);
					break;
				}
			}	
		}
		
		// Installed games get a visible tick and an alpha of 70 out of 255 so they look dimmed.
		// The others get a hidden tick and full opacity, which resets views left from an earlier
		// call.
		for (int i=0;i<mTotalCrossPromAds;i++) {
			ImageButton thisbutton = (ImageButton)findViewById(crossPromButtons[i]); 
			thisbutton.setImageResource(crossProm_Images_Random[i]);
			thisbutton.setOnClickListener(getOnClickListener());
			((TextView) findViewById(crossPromText[i])).setText(crossProm_Name_Random[i]);
			if (GetFont() != null) {			
				((TextView) findViewById(crossPromText[i])).setTypeface(GetFont(), Typeface.BOLD);
			}

			if (crossProm_Installed_Random[i])
			{
				findViewById(crossPromTick[i]).setVisibility(View.VISIBLE);
				thisbutton.setAlpha(70);
			}
			else
			{
				findViewById(crossPromTick[i]).setVisibility(View.INVISIBLE);
				thisbutton.setAlpha(255);
			}
		}		
	}
	
	protected void processMoreGamesIconClick(int id){
		// Index 0 covers both the first button and any ID that matches no button.
		int index = 0;
		
		if (id == crossPromButtons[1]) {
			index = 1;
		} else if (id == crossPromButtons[2]) {
			index = 2;			
		} else if (id == crossPromButtons[3]) {
			index = 3;
		} else if (id == crossPromButtons[4]) {
			index = 4;			
		} else if (id == crossPromButtons[5]) {
			index = 5;			
		} else if (id == crossPromButtons[6]) {
			index = 6;			
		} else if (id == crossPromButtons[7]) {
			index = 7;			
		} else if (id == crossPromButtons[8]) {
			index = 8;			
		} else if (id == crossPromButtons[9]) {
			index = 9;			
		} else if (id == crossPromButtons[10]) {
			index = 10;			
		} else if (id == crossPromButtons[11]) {
			index = 11;			
		} 

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		String freePackage = "uk.co.zalnovik."+crossProm_Package_Random[index] + "free";
		
		String currentPackage = "uk.co.zalnovik."+crossProm_Package_Random[index];
		String store = "market://details?id=uk.co.zalnovik."+crossProm_Package_Random[index] + "free";
		if (IsAmazonVersion()) {
			store = "amzn://apps/android?p="+"uk.co.zalnovik."+crossProm_Package_Random[index] + "free";
		}
		
		if (IsAmazonUnderground()) {
			freePackage = "uk.co.zalnovik."+crossProm_Package_Random[index] + "ultimata";
			currentPackage = "uk.co.zalnovik."+crossProm_Package_Random[index] + "ultimata";
		}
		
		boolean alreadyRunning = false;
		// No store page opens when the chosen game is this very app, whether free or current
		// package.
		if (freePackage.contentEquals(mActivityContext.getPackageName()) ||
			currentPackage.contentEquals(mActivityContext.getPackageName())) {
			alreadyRunning = true;
		}
		
		if (packageIsInstalled(currentPackage,mActivityContext)) {
			// paid version is installed, so link to it rather than the free one
			store = "market://details?id=uk.co.zalnovik."+crossProm_Package_Random[index];
			if (IsAmazonVersion()) {
				store = "amzn://apps/android?p="+"uk.co.zalnovik."+crossProm_Package_Random[index];
			}
		}
		if (IsAmazonUnderground()) {
			store = "amzn://apps/android?p="+currentPackage + "";	
		}
		
		if (!alreadyRunning) {
			// The referrer is appended with URL-encoded = and & so it stays one query value:
			// utm_source carries Get_AppName() and utm_medium is crossprom.
			intent.setData(Uri.parse(store+ "&referrer=utm_source%3D" + this.Get_AppName()+"%26utm_medium%3Dcrossprom"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Any failure to start the store activity, such as no app handling the scheme, is
			// caught and the click does nothing.
			try
			{
			    startActivity(intent);
			}
			catch(Exception e){}
		}
	}

    /**
     * A package counts as installed only if it has a launch intent that resolves to at least one
     * default activity, so installed packages without a launcher entry report false. Any exception
     * also gives false.
     */
    protected static boolean packageIsInstalled(String name,Context c){
        boolean is_installed;
        PackageManager packageManager;
        Intent intent;

        is_installed = false;
        try{
                packageManager = c.getPackageManager();
                intent = packageManager.getLaunchIntentForPackage(name);
                if(intent != null){
                        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                                        PackageManager.MATCH_DEFAULT_ONLY);
                        if(list.size() > 0) {
                                is_installed = true;
                        }
                }
        }catch (Exception e){
                is_installed = false;
        }
        return is_installed;
}	
    
	

	/**
	 * Scans every installed package, including those with retained data from an uninstall, for the
	 * Play Store package name. Builds where IsAmazonVersion() is true skip the scan and assume
	 * true.
	 */
	void CheckGooglePlayInstalled() {
		if (IsAmazonVersion() == false) {
			List<PackageInfo> packages = getApplication().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
	
			for (PackageInfo packageInfo: packages) {
			    if (packageInfo.packageName.equals("com.android.vending")) {
			    	mGooglePlayStoreInstalled = true;
			        break;
			    }
			}
		} else {
			mGooglePlayStoreInstalled = true;
		}
	}
	

	/**
	 * Subclasses call this after their own setup. The package check it runs can finish the
	 * activity.
	 */
	protected void AfterOnCreate(boolean isFirstTime) {
		initGoogleServices();
	}
	
	public boolean useAppLovin() { return true; }	
	public boolean IsAmazonUnderground() { return false; }	

	
/**
 * Returns false for every message, so the Handler also runs its own handleMessage after this one.
 */
public boolean handleMessage(Message msg) {
	 	switch(msg.what) {
	 	case MESSAGE_SHOW_PRIVACY:
	 		showDialog(BASE_DIALOG_PRIVACY);
	 		break;
	 	}
		return false;
	}	
	
	// Checks the package name against the expected ID, closing the app on mismatch
	protected void initGoogleServices() {
		// Folds the package name into a long by shifting left one bit and ORing in each char, so
		// overlapping bits merge. Example: "ab" gives 97, then (97 << 1) | 98 = 194 | 98 = 226.
		String name = this.getPackageName();
		final int max = name.length();
		long pkid = 0;
		for (int i=0;i<max;i++) {
			// This shift can OVERFLOW so expects -ve numbers to be ok!
			pkid = pkid << 1;
			pkid = pkid | name.charAt(i);	
		}

		// GetPKID must return exactly the value this loop yields for the installed package name;
		// on mismatch the activity is finished after logging.
		if (GetPKID() != pkid) {
			Log.e("AI","Google Services Failed To Initialise");
			finish();
		}
	}
	
		
	/**
	 * Subclass hooks: build identity and paid status, app name for referrer links, the answer from
	 * the restore-stats dialog, and a screen-transition setting.
	 */
	public abstract long GetPKID();
	public abstract boolean IsVersionPaid();
	public abstract String Get_AppName();
	protected abstract void responseToRestoreOldStats(boolean restore);
	public abstract boolean Get_ScreenTransitions();
	
	// overridden in the main game, used to show ads
	protected void SetupBannerAd(ViewGroup layout) {	
	}
	/**
	 * Empty hooks for subclasses to override; the base class never calls them itself.
	 */
	protected void GetAds() {
	}
	protected void GetPopupAd() {
	}
	
	/**
	 * Returning null, the default, makes showInterstitialWarning do nothing.
	 */
	public ViewGroup GetBaseLayoutForAdWarning() {
		return null;
	}
	
	public String getRealPathFromURI(Context context, Uri uri) {
		// The cursor is closed in every path, including the early null returns and exceptions.
		// A cursor without the data column or without rows gives null.
		Cursor cursor = null;
		try { 
			// Asks the content resolver for the MediaStore DATA column and takes it from the first
			// row. loadBackgroundCustomImage uses it to find a file path for reading EXIF data.
			String[] data = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uri, data, null, null, null);
			if (cursor == null) {
				return null;
			}
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index < 0 || !cursor.moveToFirst()) {
				return null;
			}
			return cursor.getString(column_index);			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}
	
    /**
     * True only when HelperAPIs.getAndroidVersion() is at least 15 and below 21 on non-Amazon
     * builds. When false, loadBackgroundCustomImage applies EXIF rotation itself.
     */
    protected boolean allowCropping() {
    	if (HelperAPIs.getAndroidVersion() >= 15 && 
    		HelperAPIs.getAndroidVersion() < 21 &&
    		IsAmazonVersion() == false) {
    		return true;
    	} else {
    		return false;
    	}
    }
	
	protected void loadBackgroundCustomImage(Uri customBackgroundPath, Boolean loadFromCards) throws FileNotFoundException {
		// The old bitmap is recycled first, so a null path leaves mCustomBackground null
		// afterwards.
		if (mCustomBackground != null) {mCustomBackground.recycle();}
		mCustomBackground = null;
		if (customBackgroundPath != null) {
			// loadFromCards is auto-unboxed here, so callers must pass a non-null value. When it
			// is false, scaling is needed only if the image lies outside the app's external files
			// directory.
			boolean needScaling = loadFromCards;
			if (needScaling == false) {
				File media = getExternalFilesDir(null);
				// storeImage writes its copy into that directory already sized to the screen, so a
				// path inside it is decoded at native size.
				if (customBackgroundPath.toString().contains(media.toString())) {
					needScaling = false;
				} else {
					needScaling = true;
				}
			}
			if (needScaling) {
				// default to reading in OK resolution and scaling on insert
				BitmapFactory.Options options = new BitmapFactory.Options(); 
				// First pass reads only the dimensions. If that pass fails, the method returns
				// with mCustomBackground still null.
				options.inJustDecodeBounds = true;
				try {
					InputStream boundsStream = getContentResolver().openInputStream(customBackgroundPath);
					BitmapFactory.decodeStream(boundsStream, null, options);
					closeImageStream(boundsStream);
				} catch (Exception theException) { 
					theException.printStackTrace();
					return;
				}
				
				int imageHeight = options.outHeight;
				int imageWidth = options.outWidth;
				int largestDim = imageHeight;
				if (imageWidth > imageHeight) { largestDim = imageWidth;}
				int screenSize = mScreenSize[0];
				if (mScreenSize[1] > screenSize) { screenSize = mScreenSize[1];}
				// Integer ratio of the image's larger side to the screen's larger side, never
				// below 1. Example: a 4000-pixel image on a 1920-pixel screen gives 4000/1920 = 2.
				options.inSampleSize = largestDim / screenSize;
				if (options.inSampleSize < 1) {options.inSampleSize = 1;}	
				
				// Values above 2 are rounded up to the next power of two, covering ranges up to
				// (32, 64]; larger values stay unchanged. Example: 10000/1920 = 5, which misses
				// (2,4] but falls in (4,8], so it becomes 8 and the decode comes out smaller than
				// the ratio asked.
				if (options.inSampleSize > 2) {
					int dinSampleSize = 2;
					int rainSampleSize = 4;
					for (int i=0;i< 5;i++)
					{
						if (options.inSampleSize > dinSampleSize && options.inSampleSize <=  rainSampleSize)
						{
							options.inSampleSize = rainSampleSize;
							break;
						}
						dinSampleSize *= 2;
						rainSampleSize *= 2;
					}
				}
				
				options.inJustDecodeBounds = false;
				// A FileNotFoundException from this second open is thrown to the caller rather
				// than caught.
				InputStream imageStream = getContentResolver().openInputStream(customBackgroundPath);
				mCustomBackground = BitmapFactory.decodeStream(imageStream, null, options);
				closeImageStream(imageStream);
				
    			// If we're not cropping custom images, then deal with it here:
    			if (allowCropping() == false) {
    				// With no MediaStore path, the rotation stays 0 and the bitmap is kept as
    				// decoded.
    				int rotation = 0;
    				String path = getRealPathFromURI(this, customBackgroundPath);
    				if (path != null) rotation = getExifRotation(path);
    				
    				if (rotation != 0 && path != null) {
    				    	Matrix matrix = new Matrix();
    						matrix.postRotate(rotation);
    						// createBitmap with a rotation matrix returns a new bitmap with the
    						// rotated dimensions, and the field now points to it.
    						mCustomBackground = Bitmap.createBitmap(mCustomBackground, 0, 0, mCustomBackground.getWidth(), mCustomBackground.getHeight(), matrix, true);
   				 	}
    			}					
								
				// Storing the copy repoints mCustomBackgroundPath to a file inside the external
				// files dir. Later loads of that path with loadFromCards false therefore take the
				// native-size branch below.
				if (mCustomBackground != null) {		
					storeImage(mCustomBackground);
				}
			} else {
				// Decodes at full resolution with no sampling or rotation.
				InputStream imageStream = getContentResolver().openInputStream(customBackgroundPath);
				mCustomBackground = BitmapFactory.decodeStream(imageStream, null, null);
				closeImageStream(imageStream);
			}
		}
	}
	
	/**
	 * Accepts null. An IOException on close is printed and otherwise ignored.
	 */
	private void closeImageStream(InputStream imageStream) {
		if (imageStream != null) {
			try {
				imageStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Width becomes mScreenSize[0] and height keeps the aspect ratio. Example: a 2000×1000 source
	 * on a 1080-wide screen has ratio 2.0 and becomes 1080×540.
	 */
	public Bitmap scaleToScreen(Bitmap source, boolean interpolation) {
		float ratio  = (float)source.getWidth() / (float)source.getHeight();
		return Bitmap.createScaledBitmap(source, mScreenSize[0], (int)(mScreenSize[0]/ratio), interpolation);
	}
	
	private void storeImage(Bitmap theImage) {
		// Always the same file name, so each store overwrites the previous copy. On any I/O error,
		// mCustomBackgroundPath keeps its old value.
		File pictureFile = new File(getExternalFilesDir(null), "custombackground.tmp");
		if (pictureFile == null) {
			Log.d("AI",  "Error creating media file, check storage permissions: ");
			return;
		}
		try {
			Bitmap tosave = scaleToScreen(theImage, true);
			FileOutputStream fos = new FileOutputStream(pictureFile);
			// PNG is lossless, so the quality argument has no effect.
			tosave.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
			this.mCustomBackgroundPath = Uri.fromFile(pictureFile);
			return;
		} catch (FileNotFoundException e) {
			Log.d("AI", "File not found: " + e.getMessage());
		} catch (IOException e) {
			Log.d("AI", "Error accessing file: " + e.getMessage());
		}		
	}	
	
	public void showInterstitialWarning() {
		// Inflates the loading layout into the subclass's container and attaches the base click
		// listener to both of its views.
		if (GetBaseLayoutForAdWarning() != null) {
			ViewGroup layout = GetBaseLayoutForAdWarning();
			LayoutInflater li = this.getLayoutInflater();
			li.inflate(R.layout.interstitial_loading,layout);
			findViewById(R.id.InterstitialLoading).setOnClickListener(mClickListenerBase);
			findViewById(R.id.CloseInterstitialWarning).setOnClickListener(mClickListenerBase);
		}
	}
	
	private View.OnClickListener mClickListenerBase = new View.OnClickListener()
	{
		public void onClick(View v) {
			if (v.getId() == R.id.CloseInterstitialWarning) {
			}
		}
	};	
	
	/**
	 * Maps the EXIF orientation tag to clockwise degrees. Example: tag value 6,
	 * ORIENTATION_ROTATE_90, gives 90. Mirrored or transposed orientations, a missing tag, a
	 * non-numeric value or any exception give 0.
	 */
	public static int getExifRotation(String imgPath) {		
		try {
			ExifInterface exif = new ExifInterface(imgPath);
			String rotationAmount = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			if (!TextUtils.isEmpty(rotationAmount)) {
				int rotationParam = Integer.parseInt(rotationAmount);
				switch (rotationParam) {
				case ExifInterface.ORIENTATION_NORMAL:
					return 0;
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
				}
			}
			else {
				return 0;
			}
		}
		catch (Exception e) {
			return 0;
		}
	}    
    
	public abstract void HideActionBar();
	public abstract void ShowActionBar();
	public abstract int GetDialogBackground();
	public abstract int GetDialogStyle();
	public abstract Typeface GetFont();
	
	public abstract boolean GetLargeAdsOk();  
	
    protected void ShowPopupAd(boolean exit, boolean fade, boolean splitFont)  {
    }
 
	public abstract boolean DoPrivacyPolicy();
	
	public void PostCloseXmasDialog() {
	}

	/**
	 * Queries Wi-Fi and mobile separately by type. A missing service or a null NetworkInfo counts
	 * as not connected.
	 */
	protected int getNetworkConnection() {
		int networkState = NETWORK_NONE;
		
        boolean isWifi = false;
        boolean isMobile = false;
        ConnectivityManager connManager= (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if(connManager != null) {
                NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                isWifi = (info != null) ? info.isConnected() : false;
                info = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                isMobile = (info != null) ? info.isConnected() : false;
        }
        if (isWifi) {
        	networkState = NETWORK_WIFI;
        } else if (isMobile) {
        	networkState = NETWORK_MOBILE;
        }
        
        return networkState;
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is created after super.onCreate, so messages sent before this point have
		// nowhere to go.
		mActivityHandler = new Handler(this);
		CheckGooglePlayInstalled();
		setIsChristmasPeriod();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping pending callbacks and messages keeps a queued MESSAGE_SHOW_PRIVACY from calling
		// showDialog on a destroyed activity.
		if (mActivityHandler != null) {
			mActivityHandler.removeCallbacksAndMessages(null);
			mActivityHandler = null;
		}
	}

	@Override
	protected void onPause() {
		mRunningForeground = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		mRunningForeground = true;
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Builds in two phases: the first switch inflates the layout, background and fonts, and the
	 * second attaches button behaviour. Every dialog is non-cancelable, and each button calls
	 * removeDialog rather than dismiss, so the next showDialog rebuilds it and rereads state such
	 * as mPrivacy_WarnedOnce and the permission text.
	 */
	protected Dialog onCreateDialog_Base(final int ID) {
		Dialog dialog = null;
		switch(ID) {
		case BASE_DIALOG_PRIVACY:
			dialog = new Dialog(this,GetDialogStyle());
			dialog.setContentView(R.layout.dialog_privacy);
			dialog.setCancelable(false);
			LinearLayout root1 = (LinearLayout)dialog.findViewById(R.id.RootView);
			 root1.setBackgroundResource(GetDialogBackground());
			 if(GetFont() != null) {				
				 ((TextView)dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
				 ((Button)dialog.findViewById(R.id.NoButton)).setTypeface(GetFont(), Typeface.BOLD);
				 ((Button)dialog.findViewById(R.id.YesButton)).setTypeface(GetFont(), Typeface.BOLD);
				 ((TextView)dialog.findViewById(R.id.Text_Privacy)).setTypeface(GetFont(), Typeface.BOLD);
			 }
			 ((TextView)dialog.findViewById(R.id.Text_Privacy)).setMovementMethod(LinkMovementMethod.getInstance());
			break;     
		case BASE_DIALOG_PRIVACY_MUST_ACCEPT:
			dialog = new Dialog(this,GetDialogStyle());
			 dialog.setContentView(R.layout.dialog_privacy_prompt);
			 dialog.setCancelable(false);		
			 // root1, declared in the first case, is reused here because all cases share one
			 // switch scope.
			 root1 = (LinearLayout)dialog.findViewById(R.id.RootView);
			 root1.setBackgroundResource(GetDialogBackground());
			 if(GetFont() != null) {				
				 ((TextView)dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
				 ((Button)dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(), Typeface.BOLD);			
			 }
			 break;
		case BASE_DIALOG_XMAS:
			dialog = new Dialog(this,GetDialogStyle());
			dialog.setContentView(R.layout.dialog_xmas);
			dialog.setCancelable(false);
			// The image views are optional in the layouts, so each is looked up and set only if
			// present.
			if (dialog.findViewById(R.id.ImageView01) != null) {
				ImageView iv = (ImageView) dialog.findViewById(R.id.ImageView01);
				iv.setImageResource(GetDialogImageXmas());
			}
			 root1 = (LinearLayout)dialog.findViewById(R.id.RootView);
			 root1.setBackgroundResource(GetDialogBackgroundXmas());
			 if(GetFont() != null) {				
				((TextView)dialog.findViewById(R.id.Text1)).setTypeface(GetFont(), Typeface.BOLD);
				((TextView)dialog.findViewById(R.id.Text2)).setTypeface(GetFont(), Typeface.BOLD);
				((Button)dialog.findViewById(R.id.NoButton)).setTypeface(GetFont(), Typeface.BOLD);
				((Button)dialog.findViewById(R.id.YesButton)).setTypeface(GetFont(), Typeface.BOLD);
				((Button)dialog.findViewById(R.id.MaybeButton)).setTypeface(GetFont(), Typeface.BOLD);		
			 }
			break;   	
		case BASE_DIALOG_XMAS_BASIC:
			dialog = new Dialog(this,GetDialogStyle());
			dialog.setContentView(R.layout.dialog_xmas_basic);
			dialog.setCancelable(false);
			if (dialog.findViewById(R.id.ImageView01) != null) {
				ImageView iv = (ImageView) dialog.findViewById(R.id.ImageView01);
				iv.setImageResource(GetDialogImageXmas());
			}
			if (dialog.findViewById(R.id.ImageView02) != null) {
				ImageView iv = (ImageView) dialog.findViewById(R.id.ImageView02);
				iv.setImageResource(GetDialogImageXmas_Settings());
			}
			 root1 = (LinearLayout)dialog.findViewById(R.id.RootView);
			 root1.setBackgroundResource(GetDialogBackgroundXmas());
			 if(GetFont() != null) {				
				((TextView)dialog.findViewById(R.id.Text1)).setTypeface(GetFont(), Typeface.BOLD);
				((TextView)dialog.findViewById(R.id.Text2)).setTypeface(GetFont(), Typeface.BOLD);
				((Button)dialog.findViewById(R.id.MaybeButton)).setTypeface(GetFont(), Typeface.BOLD);		
			 }
			break;   	                
		case BASE_DIALOG_EXPLAIN_PERMISSION:
			dialog = new Dialog(this,GetDialogStyle());
			dialog.setContentView(R.layout.dialog_base_prompt);
			root1 = (LinearLayout)dialog.findViewById(R.id.RootView);
			 root1.setBackgroundResource(GetDialogBackground());
			 dialog.setCancelable(false);
			 if(GetFont() != null) {				
				 ((TextView)dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
				 ((TextView)dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(), Typeface.BOLD);
			 }
			break;   
		case BASE_DIALOG_RESTORE_STATS_QUESTION:
			dialog = new Dialog(this,GetDialogStyle());
			dialog.setContentView(R.layout.dialog_base_yesno);
			root1 = (LinearLayout)dialog.findViewById(R.id.RootView);
			root1.setBackgroundResource(GetDialogBackground());
			dialog.setCancelable(false);
			 if(GetFont() != null) {				
				 ((TextView)dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
				 ((TextView)dialog.findViewById(R.id.YesButton)).setTypeface(GetFont(), Typeface.BOLD);
				 ((TextView)dialog.findViewById(R.id.NoButton)).setTypeface(GetFont(), Typeface.BOLD);
			 }
			break;   				

		case BASE_DIALOG_XMAS_REVERT:
			dialog = new Dialog(this,GetDialogStyle());
			dialog.setContentView(R.layout.dialog_xmas_revert);
			dialog.setCancelable(false);
			if (dialog.findViewById(R.id.ImageView01) != null) {
				ImageView iv = (ImageView) dialog.findViewById(R.id.ImageView01);
				iv.setImageResource(GetDialogImageXmas());
			}
			 root1 = (LinearLayout)dialog.findViewById(R.id.RootView);
			 root1.setBackgroundResource(GetDialogBackgroundXmas());
			 if(GetFont() != null) {				
				 ((TextView)dialog.findViewById(R.id.Text1)).setTypeface(GetFont(), Typeface.BOLD);
				 ((TextView)dialog.findViewById(R.id.Text2)).setTypeface(GetFont(), Typeface.BOLD);
				 ((TextView)dialog.findViewById(R.id.Text3)).setTypeface(GetFont(), Typeface.BOLD);
				((Button)dialog.findViewById(R.id.RevertButton)).setTypeface(GetFont(), Typeface.BOLD);
				((Button)dialog.findViewById(R.id.KeepButton)).setTypeface(GetFont(), Typeface.BOLD);		
			 }
			break;      	
		}
		if (dialog != null) {
	        // Cancel can only come from code, since every dialog is non-cancelable. It still
	        // removes the dialog so it is rebuilt next time.
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
	            public void onCancel(DialogInterface dialog1)
	            {
	                removeDialog(ID);
	            }
	        });
			switch(ID) {
			case BASE_DIALOG_PRIVACY:	        
		        // Privacy flow: the first No opens the must-accept dialog, whose Continue sets
		        // mPrivacy_WarnedOnce and reopens this dialog. There No reads Exit and finishes
		        // the activity. Yes records acceptance and starts ads and analytics.
		        if (mPrivacy_WarnedOnce) {
		        	((Button)dialog.findViewById(R.id.NoButton)).setText(R.string.exit);
				} else {
					((Button)dialog.findViewById(R.id.NoButton)).setText(R.string.no);
				}
		       	((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	removeDialog(ID);
		            	mPrivacyAccepted_ = true;
						InitAdAndAnalyticsStuff(true);
		            }
		        });	
		       	((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	if (mPrivacy_WarnedOnce) {
		            		finish();
		            	} else {
							removeDialog(ID);
							showDialog(BASE_DIALOG_PRIVACY_MUST_ACCEPT);
		            	}
		            }
		        });
				break;	  
			case BASE_DIALOG_PRIVACY_MUST_ACCEPT:
		        ((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.must_accept));
		        ((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	removeDialog(ID);
		            	mPrivacy_WarnedOnce = true;
		            	showDialog(BASE_DIALOG_PRIVACY);
		            }
		        });
		        break;
			case BASE_DIALOG_XMAS:
		       	((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {  
            			// No sets never-ask-again and keeps festive mode off. Yes also records
            			// acceptance and switches festive mode on. Maybe only closes, so the
            			// dialog can appear again the next time showXMasModeDialog's conditions
            			// hold.
            			mFestiveMode_DontAsk = true;
            			mFestiveMode = false;
		            	removeDialog(ID);
		            	leaveIntroScreen(true);
		            	PostCloseXmasDialog();
		            }
		        });	
		       	((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {  
		            	mFestiveMode_DontAsk = true;
		            	mFestiveMode_Accepted = true;
		            	mFestiveMode = true;
            			switchToFestiveMode();
		            	removeDialog(ID);
		            	leaveIntroScreen(true);
		            	PostCloseXmasDialog();
		            }
		        });	
		       	((Button)dialog.findViewById(R.id.MaybeButton)).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {  		            		        
		            	removeDialog(ID);
		            	leaveIntroScreen(true);
		            	PostCloseXmasDialog();
		            }
		        });	
				break;
			case BASE_DIALOG_XMAS_BASIC:		           			
		       	((Button)dialog.findViewById(R.id.MaybeButton)).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {  		            		        
            			// Marks the intro-screen prompt as shown so showXMasModeDialog never picks
            			// the basic dialog again.
            			mFestiveMode_Basic_Done = true;
		            	removeDialog(ID);
		            	leaveIntroScreen(true);
		            }
		        });	
				break;                    
			case BASE_DIALOG_EXPLAIN_PERMISSION:		           			
		        ((TextView)dialog.findViewById(R.id.Text)).setText(getPermissionExplanation(mPreviousPermissionIDExplained));
		        ((Button)dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {  
		            	removeDialog(ID);	            	
		            	if (mPreviousPermissionExplained != null && ContextCompat.checkSelfPermission(mActivityContext, mPreviousPermissionExplained)
							!= PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(mActivityContext,
									new String[]{mPreviousPermissionExplained},mPreviousPermissionIDExplained);	
		            	}
		            }
		        });		 
                break;		           			
			case BASE_DIALOG_XMAS_REVERT:  				
			       	((Button)dialog.findViewById(R.id.RevertButton)).setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View view) {  
			            	// Either button marks the revert prompt as shown; only Revert turns
			            	// festive mode off.
			            	mRevertPopupDone = true;
			            	mFestiveMode = false;
	            			switchOffFestiveMode();
			            	removeDialog(ID);
			            	PostCloseXmasDialog();
			            }
			        });	 
			       	((Button)dialog.findViewById(R.id.KeepButton)).setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View view) {  		           			
			            	mRevertPopupDone = true;
			            	removeDialog(ID);
			            	PostCloseXmasDialog();
			            }
			        });	                  
				break;   
			case BASE_DIALOG_RESTORE_STATS_QUESTION:
		        ((TextView)dialog.findViewById(R.id.Text)).setText(R.string.restore_stats_question);
		        ((TextView)dialog.findViewById(R.id.YesButton)).setText(R.string.store_stats_question_yes);
		        ((TextView)dialog.findViewById(R.id.NoButton)).setText(R.string.no_thanks);
		        ((Button)dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	// The answer goes to the subclass before the dialog is removed.
		            	responseToRestoreOldStats(true);
		            	removeDialog(ID);
		            }
		        });	
		        ((Button)dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	responseToRestoreOldStats(false);
		            	removeDialog(ID);
		            }
		        });				                  
			}
		}
		return dialog;
	}
	

	protected Random mRandy = new Random();
	
	/**
	 * Set by the privacy dialog's Yes button and persisted under "mPrivacyAccepted".
	 */
	protected boolean mPrivacyAccepted_;
	/**
	 * Not persisted, so each new activity instance starts the privacy flow from its first No
	 * again.
	 */
	private boolean mPrivacy_WarnedOnce = false;
	/**
	 * Default festive hooks: the festive background falls back to the normal dialog background and
	 * both images are resource 0. The remaining hooks do nothing unless overridden.
	 */
	public int GetDialogBackgroundXmas() { return GetDialogBackground(); }
	public int GetDialogImageXmas() { return 0; }
	public int GetDialogImageXmas_Settings() { return 0; }
	protected void InitAdAndAnalyticsStuff(boolean loadAll) { }
	public void switchOffFestiveMode() { }
	public void switchToFestiveMode() { }
	public void runAfterAIFNETConnect() { }
	protected void trackerPageLog(String what) { }
	protected void trackerSend(String category, String action, String label, int value) { }
	public void leaveIntroScreen(boolean animate) { }
	//RANDOMISE CROSSPROMO
	public void swapIcon(int i,int j) {
		// Swaps entries i and j in all five parallel arrays, so every index still describes one
		// game. Both indices must be within the 16 entries.
		int iIcon = crossProm_Images_Random[i];
		crossProm_Images_Random[i] = crossProm_Images_Random[j];
		crossProm_Images_Random[j] = iIcon;
		
		String iName = crossProm_Name_Random[i];
		crossProm_Name_Random[i] = crossProm_Name_Random[j];
		crossProm_Name_Random[j] = iName;
		
		String iPackage = crossProm_Package_Random[i];
		crossProm_Package_Random[i] = crossProm_Package_Random[j];
		crossProm_Package_Random[j] = iPackage;
		
		int iSpecial = crossProm_Special_Random[i];
		crossProm_Special_Random[i] = crossProm_Special_Random[j];
		crossProm_Special_Random[j] = iSpecial;
		
		boolean iInstalled = crossProm_Installed_Random[i];
		crossProm_Installed_Random[i] = crossProm_Installed_Random[j];
		crossProm_Installed_Random[j] = iInstalled;
	}
	

	/**
	 * A value above 0 marks a not-installed game to be pulled into a visible slot. The listener is
	 * attached to every promotion button.
	 */
	public abstract int getGameSpecificHardcodedPushes(String check);
	public abstract View.OnClickListener getOnClickListener();

	public void saveSettings_Base(Editor ed) {
		// Writes only into the editor; the caller must commit or apply it.
		ed.putInt("adNetwork", mAdNetwork_);
		
     	ed.putBoolean("mPrivacyAccepted", mPrivacyAccepted_);
     	ed.putInt("mGamesSinceLastAd", mGamesSinceLastAd);

     	ed.putBoolean("mFestiveMode", mFestiveMode);
     	ed.putBoolean("mFestiveMode_DontAsk", mFestiveMode_DontAsk);
     	ed.putBoolean("mFestiveMode_Basic_Done", mFestiveMode_Basic_Done);
     	ed.putBoolean("mRevertPopupDone", mRevertPopupDone);
     	ed.putBoolean("mFestiveMode_Accepted", mFestiveMode_Accepted);
     	ed.putBoolean("mShownPermissionExplainFirstTime", mShownPermissionExplainFirstTime);
     	ed.putInt("mRevertTo1", mRevertTo1);
     	ed.putInt("mRevertTo2", mRevertTo2);
     	ed.putInt("mRevertTo3", mRevertTo3);
     	ed.putInt("mRevertTo4", mRevertTo4);
		if (mRevert_CustomBackgroundPath != null) {
			ed.putString("revert_customBackground", mRevert_CustomBackgroundPath.toString());
		} else {
			// Putting a null string is treated by the SharedPreferences editor as removing the
			// key, so the load below reads null.
			ed.putString("revert_customBackground", null);
		}  
		if (mRevert_Path2 != null) {
			ed.putString("revert_customCardBack", mRevert_Path2.toString());
		} else {
			ed.putString("revert_customCardBack", null);
		}  
	}
	
	public void loadSettings_Base(SharedPreferences savedSettings)
	{
		// The EU status is recomputed on each load instead of being read from storage.
		mIsEUUser = isInEU();
		mPrivacyAccepted_ = savedSettings.getBoolean("mPrivacyAccepted", false);
		mGamesSinceLastAd = savedSettings.getInt("mGamesSinceLastAd", 0);
		
     	mFestiveMode = savedSettings.getBoolean("mFestiveMode", false);
     	mFestiveMode_DontAsk = savedSettings.getBoolean("mFestiveMode_DontAsk", false);
     	mFestiveMode_Basic_Done = savedSettings.getBoolean("mFestiveMode_Basic_Done", false);
     	mRevertPopupDone = savedSettings.getBoolean("mRevertPopupDone", false);
     	// When the key is absent, this falls back to the festive-mode value just loaded.
     	mFestiveMode_Accepted = savedSettings.getBoolean("mFestiveMode_Accepted", mFestiveMode);
     	mShownPermissionExplainFirstTime = savedSettings.getBoolean("mShownPermissionExplainFirstTime", false);
     	mRevertTo1 = savedSettings.getInt("mRevertTo1", 0);
     	mRevertTo2 = savedSettings.getInt("mRevertTo2", 0);
     	mRevertTo3 = savedSettings.getInt("mRevertTo3", 0);
     	mRevertTo4 = savedSettings.getInt("mRevertTo4", 0);
		try {
			mRevert_CustomBackgroundPath = null;
			String storePath = savedSettings.getString("revert_customBackground", null);
			if (storePath != null) {
				mRevert_CustomBackgroundPath = Uri.parse(storePath);
			}
			mRevert_Path2 = null;
			storePath = savedSettings.getString("revert_customCardBack", null);
			if (storePath != null) {
				mRevert_Path2 = Uri.parse(storePath);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} 
		
	}
	
    protected void setIsChristmasPeriod() {
    	// Uses the device's default time zone and locale. Month constants are zero-based, which is
    	// why they are compared with Calendar.NOVEMBER and similar constants.
    	Calendar thecal = Calendar.getInstance();
    	int month = thecal.get(Calendar.MONTH);
    	int dayOfMonth = thecal.get(Calendar.DAY_OF_MONTH);
    
    	// The period covers all of December, November from day 29, and January up to day 2.
    	if(month == Calendar.DECEMBER) {
    		isChristmasPeriod = true;
    	}
    	else if(month == Calendar.NOVEMBER && dayOfMonth >= 29) {
    		isChristmasPeriod = true;
    	}
    	else if(month == Calendar.JANUARY && dayOfMonth <= 2) {
    		isChristmasPeriod = true;
    	}
    	
    }
    
    protected boolean showXMasModeDialog(boolean introScreen) {
    	// Checks three cases in order. In the period, with festive mode off, never declined and
    	// the intro screen showing, it shows the basic dialog once. The same case off the intro
    	// screen shows the full dialog. Any time festive mode is on, accepted and not yet offered
    	// a revert, and off the intro screen, it shows the revert dialog. Returns true only when
    	// it shows a dialog.
    	if (isChristmasPeriod && mFestiveMode_DontAsk == false && mFestiveMode == false && introScreen && mFestiveMode_Basic_Done == false) {
			showDialog(BASE_DIALOG_XMAS_BASIC);
			return true;
		} else if (isChristmasPeriod && mFestiveMode_DontAsk == false  && mFestiveMode == false && introScreen == false) {
			showDialog(BASE_DIALOG_XMAS);
			return true;
    	} else if (mRevertPopupDone == false && mFestiveMode && introScreen == false && mFestiveMode_Accepted) {
			showDialog(BASE_DIALOG_XMAS_REVERT);
			return true;
    	} else {
    		return false;
    	}
    }
    
    protected boolean mIsEUUser;
    /**
     * Returns true on the first match, checking in order: SIM country, network country (non-CDMA
     * phones only), default time-zone ID and calendar time-zone ID. If nothing matched, the
     * lookupFailed flag decides the result.
     */
    protected boolean isInEU() {
    	List<String> euIsoCodes = new ArrayList<String>();

    	euIsoCodes.add("AT");
    	euIsoCodes.add("BE");
    	euIsoCodes.add("BG");
    	euIsoCodes.add("HR");
    	euIsoCodes.add("CY");
    	euIsoCodes.add("CZ");
    	euIsoCodes.add("DK");
    	euIsoCodes.add("EE");
    	euIsoCodes.add("FI");
    	euIsoCodes.add("FR");
    	euIsoCodes.add("GF");
    	euIsoCodes.add("PF");
    	euIsoCodes.add("TF");
    	euIsoCodes.add("DE");
    	euIsoCodes.add("GR");
    	euIsoCodes.add("HU");
    	euIsoCodes.add("IE");
    	euIsoCodes.add("IT");
    	euIsoCodes.add("LV");
    	euIsoCodes.add("LT");
    	euIsoCodes.add("LU");
    	euIsoCodes.add("MT");
    	euIsoCodes.add("NL");
    	euIsoCodes.add("PL");
    	euIsoCodes.add("PT");
    	euIsoCodes.add("RO");
    	euIsoCodes.add("SK");
    	euIsoCodes.add("SI");
    	euIsoCodes.add("ES");
    	euIsoCodes.add("SE");
    	euIsoCodes.add("ES");
    	euIsoCodes.add("GB");
    	
    	// stays set if any lookup fails, in which case the user is treated as EU
    	boolean lookupFailed = true;
    	
        try {
            TelephonyManager telephone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = telephone.getSimCountryIso();
            if (countryCode != null && countryCode.length() == 2) {
                countryCode = countryCode.toUpperCase();
	        	for (int i=0;i<euIsoCodes.size();i++) {
	        		if(euIsoCodes.get(i).equalsIgnoreCase(countryCode)) {
	       				Log.i("AI","is EU User (sim)");
						return true;
	        		}
	        	}
            }
            // Reached only when the SIM lookup finishes without an exception; this is the only
            // place the flag is cleared.
            lookupFailed = false;
        } catch (Exception e) {
        }

        try {
        	TelephonyManager telephonemanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);     
        	if (telephonemanager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {  
		    	String cotryiso = telephonemanager.getNetworkCountryIso();
		        if(cotryiso != null && cotryiso.length() == 2) {
		            cotryiso = cotryiso.toUpperCase();
		        	for (int i=0;i<euIsoCodes.size();i++) {
		        		if(euIsoCodes.get(i).equalsIgnoreCase(cotryiso)) {
		        			Log.i("AI","is EU User (net)");   		        			
		    				return true;		        			
		        		}
		        	}
		        }
        	}
        } catch (Exception e) {
            lookupFailed = true;
        }
                        
        try {
            String country = TimeZone.getDefault().getID().toLowerCase();
            // A zone ID needs at least 10 characters to be tested, for example "europe/paris".
            // Shorter IDs such as "utc" set lookupFailed, so the method then returns true.
            if(country.length() >= 10)
            {
            	if (country.contains("euro")) {
            		Log.i("AI","is EU User (time)");
    				return true;
            	}
            } else {
            	lookupFailed = true;
            }
        } catch (Exception e) {
            lookupFailed = true;
        }
        
        try { 
            String timeZone = Calendar.getInstance().getTimeZone().getID().toLowerCase();
            if(timeZone.length() >= 10) {
            	if (timeZone.contains("euro")) {
            		Log.i("AI","is EU User (time)");
    				return true;
            	}
            } else {
            	lookupFailed = true;
            }
        } catch (Exception e) {
        	lookupFailed = true;
        }
        
        // Example: SIM and network both "us" and zone "America/New_York" (16 characters, no
        // "euro") leave the flag false, so the result is false.
        if (lookupFailed) { 
        	Log.i("AI","is EU User (err)");
        	return true;
        }   
        return false;
    }
}
