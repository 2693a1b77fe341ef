/*
 * Drives the main songbook screen: a navigation drawer lists the library by title, by artist or by
 * tag, and picking a row loads that song into a fragment in the content frame. onCreate opens the
 * shared StorageAgent, binds the in-app billing service, imports any song handed over by a VIEW or
 * SEND intent, and restores the last song saved in preferences. A spinner switches the drawer
 * between tabs through selectSpinner, which swaps both the activity's items or tags list and the
 * adapter that reads it. The two header buttons toggle a multi-select edit mode whose checked
 * positions are kept in multiChoiceList and then deleted or removed from a tag. Billing results,
 * purchases, exports, instrument overlays and ads feed back into the pro flag and the options
 * menu.
 */
package com.ixledex.songbook;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SongModification so the settings, file info and tag dialogs can call back through
 * onSongUpdated and onTagUpdated once they change the current song.
 */
public class SongbookActivity extends FragmentActivity implements SongModification {

	/**
	 * A single private preferences file holds every persisted flag used here: selectedSong,
	 * isProUser, firstUse, accessPermission and chordDetection.
	 */
	private static final String SONGBOOK_PREFS = "SongBookPrefs";
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private static final String ITEM_SKU = "upgrade_pro";

	/**
	 * Request code for the WebviewActivity search screen; onActivityResult imports the song it
	 * returns only when this code comes back.
	 */
	private static final int REQUEST_CODE = 0;
	/**
	 * Request code passed to startIntentSenderForResult for the purchase flow, so onActivityResult
	 * can tell a billing result apart from a search result.
	 */
	private static final int BILLING_CODE = 1001;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private View mDrawerLeft;
	private ActionBarDrawerToggle mDrawerToggle;
	private Menu optionsMenu;
	private ImageButton mRight, mLeft;
	private Spinner mSpinner;

	private ArrayAdapter<String> spinnerAdapter;

	/* Database items */
	private ArrayList<SongItem> items = null;
	/**
	 * The tags tab reads this list and the other tabs read items; both are replaced by
	 * selectSpinner, and the adapters read these fields directly.
	 */
	private ArrayList<ListItem> tags = null;
	/**
	 * Static, so it outlives a rebuilt activity; onCreate only re-selects a song when there is no
	 * saved state, so after a rotation this still points at the song shown before.
	 */
	public static SongItem selectedSongItem;
	/**
	 * Drawer position of the loaded song, or -1 before any selection; onDrawerOpened scrolls to it
	 * the first time the drawer opens after isFirst is set.
	 */
	private int selectedPosition = -1;

	/* CharSequence */
	private CharSequence mTitle;
	/**
	 * True when tapping a drawer row loads a song, false in the tags tab, where a tap opens that
	 * tag's song list instead.
	 */
	private boolean isLeaf = true;
	/**
	 * Set whenever selectedPosition is refreshed, so the next drawer opening scrolls to the
	 * selected row exactly once.
	 */
	private boolean isFirst = true;

	/* a flag for edit mode and multi choice list */
	private static Hashtable<Integer, Integer> multiChoiceList;

	/* Current Playlist(Tag) id & title */
	private long currentListId = -1;
	/**
	 * The tag open in the fourth spinner entry; renameTag, addSongToList and the remove-from-tag
	 * action all work on currentListId.
	 */
	private String currentListTitle;

	/* items & selectMap for add list action */
	private ArrayList<SongItem> items4AddList = null;
	/**
	 * Keyed by row index in items4AddList, valued by song id; holds the rows that are checked
	 * while the add-to-tag dialog is open.
	 */
	Hashtable<Integer, Long> selectMap4AddList = null;
	/**
	 * Per row of items4AddList, true when the song was already in the tag as the dialog opened;
	 * the OK handler uses it to tell additions from removals.
	 */
	boolean[] selected4AddList = null;

	/**
	 * Whether the piano or guitar overlay is shown; it is reset by selectItem when a new song
	 * loads.
	 */
	private boolean instVisible = false;
	private PianoView pianoView = null;
	private GuitarView guitarView = null;
	private InterstitialAd mInterstitialAd;
	/**
	 * Only stored and returned here, through getAdHeight and setAdHeight.
	 */
	private int adHeight = 0;

	/**
	 * Starts from the isProUser preference, is then overwritten by queryPurchasedItems once
	 * billing connects, and is set by a successful purchase.
	 */
	private boolean isPro = false;

	/* handles "Open with..." intents from other apps */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The permission dialog is only shown here and does not block, so storage, billing and the
		// layout continue to initialise behind it.
		super.onCreate(savedInstanceState);

		/* ask user about the access permission */
		grantAccessPermission();

		/* Open StorageAgent and Loading the chord detection condition */
		StorageAgent.getInstance().open(getApplicationContext());
		// Must follow open(), because it pushes the saved chord detection flag into the
		// StorageAgent that was just opened.
		loadChordDetection();

		/* Set XML layout */
		setContentView(R.layout.activity_songbook);

		/* Connecting the Google play service */
		Intent serviceIntent =
				new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// The connection is asynchronous; mService stays null until onServiceConnected, which then
		// runs queryPurchasedItems.
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		/* Check first execution & loading last song information */
		long selectedSongId = -1;
		SharedPreferences prefs = getSharedPreferences(SONGBOOK_PREFS, Context.MODE_PRIVATE);
		selectedSongId = prefs.getLong("selectedSong", -1);
		// The interstitial is created only if this stored flag is false, so a purchase made later
		// in the session stops new ads only via the isPro checks in the click listener.
		isPro = prefs.getBoolean("isProUser", false);

		/* track screen view */
		Tracker t = ((ApplicationController)getApplication()).getTracker(
				ApplicationController.TrackerName.APP_TRACKER);
		t.enableAdvertisingIdCollection(true);
		t.setScreenName("SongbookActivity");
		t.send(new HitBuilders.ScreenViewBuilder().build());

		// Each time an ad is closed, the listener requests the next one, so showAds usually finds
		// a loaded ad.
		if (!isPro) {
			mInterstitialAd = new InterstitialAd(this);
			mInterstitialAd.setAdUnitId(AD_UNIT_ID);
			mInterstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					AdRequest adRequest = new AdRequest.Builder().build();
					mInterstitialAd.loadAd(adRequest);
				}
			});
			AdRequest adRequest = new AdRequest.Builder().build();
			mInterstitialAd.loadAd(adRequest);
		}

		/* check intent filter */
		items = StorageAgent.getInstance().getLibrary(true);
		// Both lists are loaded before the intent is handled, so the empty-library check for the
		// demo song sees the current library.
		tags = StorageAgent.getInstance().getList();
		Intent intent = getIntent();
		// An ACTION_VIEW intent carries the file URI as its data; the imported song's id replaces
		// the stored selection so the opened file is shown.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			InputStream stream = null;
			Log.d("Songbook+", "uri: " +  uri);
			/* get uri to input file */
			if (uri != null) {
				try {
					stream = getContentResolver().openInputStream(intent.getData());
				}
				catch (IOException e) {
					e.printStackTrace();
				}

				// A failed open leaves stream null and the intent is ignored; the song title
				// source is the URI's last path segment.
				if(stream != null) {
					SongItem newSong =
							StorageAgent.getInstance().importNewSong(stream, uri.getLastPathSegment());

					if (newSong != null) selectedSongId = newSong.getSongId();
					items = StorageAgent.getInstance().getLibrary(true);
				}
			}
		}
		// ACTION_SEND delivers the file through EXTRA_STREAM instead of the intent data.
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			InputStream stream = null;
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri != null) {
				try {
					stream = getContentResolver().openInputStream(uri);
				}
				catch (IOException e) {
					e.printStackTrace();
				}

				if(stream != null) {
					SongItem newSong =
							StorageAgent.getInstance().importNewSong(stream, uri.getLastPathSegment());
					if (newSong != null) selectedSongId = newSong.getSongId();
					items = StorageAgent.getInstance().getLibrary(true);
				}
			}
		}
		/* for demo song */
		else if (prefs.getBoolean("firstUse", true)) {
			/* if it's first use, we need to load demo song & save selected demo song as a pref */
			if (items.size() == 0) {
                try {
                    Log.d("Songbook+", "load demo song!!!");
                    String path = "iSongwriter.mid";
                    InputStream stream = getAssets().open(path);
                    SongItem newSong = StorageAgent.getInstance().importNewSong(stream, path);
					if (newSong != null) selectedSongId = newSong.getSongId();
					items = StorageAgent.getInstance().getLibrary(true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		}
        // firstUse is cleared after the first launch whether or not a demo song was imported, so
        // the demo is offered only once.
        if (prefs.getBoolean("firstUse", true)){
			Editor e = prefs.edit();
			e.putBoolean("firstUse",false);
			e.commit();
		}

		/* Action Bar setting */
		mTitle = getTitle();

		/* get Drawer info */
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLeft = findViewById(R.id.relative_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mSpinner = (Spinner) findViewById(R.id.list_header_spinner);
		mLeft = (ImageButton) findViewById(R.id.list_header_left);
		mRight = (ImageButton) findViewById(R.id.list_header_right);
		// The right header button is only used in the tag tabs, so it starts hidden while the
		// songs tab is shown.
		mRight.setVisibility(View.INVISIBLE);
		mLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onLeftBtnClicked();
			}
		});
		mRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onRightBtnClicked();
			}
		});

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		// TitleAdapter reads the activity's items field rather than its own copy, so items must
		// always be the list the current adapter was built with.
		mDrawerList.setAdapter(new TitleAdapter(this, R.layout.drawer_list_item, items));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		/* set multiChoiceList for edit mode */
		multiChoiceList = new Hashtable<Integer, Integer>();

		/* enable ActionBar app icon to behave as action to toggle nav drawer */
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		/* spinner adapter */
		spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Spinner order matters: positions 0, 1 and 2 are songs, artists and tags, and a fourth
		// entry is appended only while a tag's songs are open.
		spinnerAdapter.add(getResources().getString(R.string.songs));
		spinnerAdapter.add(getResources().getString(R.string.artists));
		spinnerAdapter.add(getResources().getString(R.string.tags));
		mSpinner.setAdapter(spinnerAdapter);
		mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectSpinner(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		mSpinner.setSelection(0);

		/* ActionBarDrawerToggle ties together the the proper interactions between the sliding
		 * drawer and the action bar app icon */
		mDrawerToggle = new ActionBarDrawerToggle(this,
				mDrawerLayout,
				R.drawable.ic_drawer,
				R.string.menu_open,
				R.string.menu_close ) {
			@Override
			public void onDrawerClosed(View view) {
				// Closing the drawer while in multi-select mode commits the edit, the same as
				// pressing the accept button: in the tag song view it removes the checked songs
				// from the tag, elsewhere it deletes the checked songs or tags.
				if (mDrawerList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
					if (mSpinner.getSelectedItemPosition() == 3) {
						onRightBtnClicked();
					} else {
						onLeftBtnClicked();
					}
				}
				invalidateOptionsMenu();
			}
			@Override
			public void onDrawerOpened(View drawerView) {
				// Scrolling is deferred until the drawer is opened once, because the list has no
				// laid-out rows to scroll to before that.
				if (isFirst) {
					setListSelection(selectedPosition);
					isFirst = false;
				}
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Restores the song id saved by loadSong: its current index is searched for because
		// positions shift as songs are added or deleted; if it is gone, the first song is loaded
		// instead.
		if(savedInstanceState == null && items.size() > 0) {
			/* if selected song is equal to song ID retrieved from prefernce, we need to set REAL
			 * position into current position */
			if (selectedSongId != -1) {
				boolean isFound = false;
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).getSongId() == selectedSongId) {
						/* set real position and selecT item */
						selectItem(i);
						isFound = true;
						break;
					}
				}
				if (isFound == false) selectItem(0);
			} else {
				selectItem(0);
			}
		}

		// With an empty library there is nothing to show, so the search screen is opened right
		// away; its result is handled in onActivityResult under REQUEST_CODE.
		if (savedInstanceState == null) {
			if (items.size() == 0) {
				Intent firstIntent = new Intent(this, WebviewActivity.class);
				firstIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(firstIntent, REQUEST_CODE);
				overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
			}
		}
		// Set again after the possible selectItem call, so the first drawer opening scrolls to the
		// restored row.
		isFirst = true;
	}

	/* ask user about the access permission */
	public void showAccessPermission() {
		/* set alert message */
		String inappStr  = "<h3>" + getString(R.string.inapp)   + "</h3>" + getString(R.string.inapp_desc);
		// Each section is an HTML heading followed by its description, joined into one message and
		// rendered by Html.fromHtml.
		String storageStr = "<h3>" + getString(R.string.storage)   + "</h3>" + getString(R.string.storage_desc);
		String networkStr = "<h3>" + getString(R.string.network)   + "</h3>" + getString(R.string.network_desc);
		String wakelockStr  = "<h3>" + getString(R.string.wakelock) + "</h3>" + getString(R.string.wakelock_desc) +
				"<br>";
		Spanned messageStr = Html.fromHtml(inappStr + storageStr + networkStr + wakelockStr);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SongbookActivity.this);
		alertDialogBuilder.setTitle(getString(R.string.permission));
		alertDialogBuilder.setMessage(messageStr);
		// Not cancelable, so the dialog can only be closed through its buttons, each of which
		// records the choice.
		alertDialogBuilder.setCancelable (false);
		/* if version of android is below 6.0 */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			alertDialogBuilder.setPositiveButton(getString(R.string.agree),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							SharedPreferences prefs = getSharedPreferences(SONGBOOK_PREFS, Context.MODE_PRIVATE);
							SharedPreferences.Editor prefsEd = prefs.edit();
							prefsEd.putBoolean("accessPermission", true);
							prefsEd.commit();

							dialog.cancel();
						}
					});
			alertDialogBuilder.setNegativeButton (getString(R.string.decline), new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, int which) {
					SharedPreferences prefs = getSharedPreferences(SONGBOOK_PREFS, Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsEd = prefs.edit();
					prefsEd.putBoolean("accessPermission", false);
					prefsEd.commit();

					Process.killProcess(Process.myPid());
					System.exit(1);
				}
			});
		}
		else
		{
			// From Android 6.0 permissions are requested at runtime, so this dialog is
			// informational and offers only OK.
			alertDialogBuilder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							SharedPreferences prefs = getSharedPreferences(SONGBOOK_PREFS, Context.MODE_PRIVATE);
							SharedPreferences.Editor prefsEd = prefs.edit();
							prefsEd.putBoolean("accessPermission", true);
							prefsEd.commit();

							dialog.cancel();
						}
					});
		}
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public void grantAccessPermission() {
		/* check access permission */
		SharedPreferences prefs = getSharedPreferences(SONGBOOK_PREFS, Context.MODE_PRIVATE);
		// The flag defaults to false, so the dialog appears on every launch until a positive
		// button has stored true.
		boolean accessPermission = prefs.getBoolean("accessPermission", false);
		if(!accessPermission){
			showAccessPermission();
		}
	}

	/**
	 * Called from drawer clicks for non-pro users; it shows an interstitial only if one has
	 * finished loading, and otherwise does nothing.
	 */
	private void showAds() {
		/* the ad is only created for users who were not pro at startup */
		if (mInterstitialAd == null)
			return;
		// The ad must be shown on the main thread, so calls from other threads are posted through
		// runOnUiThread.
		if ( Looper.myLooper() != Looper.getMainLooper() ) {
			runOnUiThread( new Runnable() {
				public void run() {
					if (mInterstitialAd.isLoaded()) {
						mInterstitialAd.show();
					}
				}
			} );
		}
		else {
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			}
		}
	}

	/* start activity */
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	/* stop activity */
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/* pause activity */
	@Override
	protected void onPause() {
		super.onPause();

		// Pausing playback when the activity leaves the foreground and switching the menu back to
		// the play icon keeps the buttons in step with the player.
		if (selectedSongItem != null) {
			this.updatePlayButton(false);
			SongView view = (SongView)this.findViewById(R.id.songview);
			if (view != null && view.getPlayer() != null)
				view.getPlayer().pause();
		}
	}

	/* resume activity */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/* destroy activity */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mService != null) {
			unbindService(mServiceConn);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/* If the nav drawer is open, hide action items related to the content view */
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(Gravity.START);

		// With the drawer open no song actions are inflated, so the action bar shows only
		// drawer-related items.
		if (drawerOpen) {
			return super.onCreateOptionsMenu(menu);
		}

		// optionsMenu is kept only for the full menu; left null, it makes updatePlayButton a no-op
		// while just the search item exists.
		if (selectedSongItem == null) {
			Log.d("Songbook+", "Menus : Load search only");
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.only_search, menu);
			optionsMenu = null;
		} else {
			Log.d("Songbook+", "Menus : Load full");
			// Pro and lite users get different menu resources; after a purchase
			// invalidateOptionsMenu rebuilds the menu through this method.
			if (isPro()) {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.songbook, menu);
			} else {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.songbook_lite, menu);
			}
			optionsMenu = menu;
		}

		return super.onCreateOptionsMenu(menu);
	}

	/* Called whenever we call invalidateOptionsMenu() */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/* if the nav drawer is open, hide action items related to the content view */
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(Gravity.START);
		if (drawerOpen) {
			return super.onCreateOptionsMenu(menu);
		}

		/* if song is not selected, ignore this menu */
		if (selectedSongItem == null) {
			return super.onPrepareOptionsMenu(menu);
		}

		// The play or pause icon follows the player's real state: a missing view or player counts
		// as not playing.
		SongView view = (SongView)this.findViewById(R.id.songview);
		if (view == null)
			updatePlayButton(false);
		else if (view.getPlayer() == null)
			updatePlayButton(false);
		else
			updatePlayButton(view.getPlayer().isPlaying());

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Shows exactly one of play and pause; for example playing=true hides play and pins pause to
	 * the action bar, and playing=false does the opposite.
	 */
	public void updatePlayButton(boolean playing) {
		/* OptionsMenu has not been made until now */
		if (optionsMenu == null)
			return;
		MenuItem play = optionsMenu.findItem(R.id.item_play);
		if (play != null) {
			play.setVisible(!playing);
			play.setShowAsAction(playing ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		MenuItem pause = optionsMenu.findItem(R.id.item_pause);
		if (pause != null) {
			pause.setVisible(playing);
			pause.setShowAsAction(playing ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
		}
	}

	/* load tab (artist, playlist) */
	private void selectSpinner(int position) {
		// Every tab switch leaves multi-select mode, which also ends any edit that was in
		// progress.
		mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (position == 0) {
			items.clear();
			items = StorageAgent.getInstance().getLibrary(true);
			mDrawerList.setAdapter(new TitleAdapter(getApplicationContext(), R.layout.drawer_list_item, items));
			mLeft.setBackgroundResource(R.drawable.ic_action_discard);
			mRight.setVisibility(View.INVISIBLE);
			// The tag breadcrumb entry exists only while a tag is open, so switching to one of the
			// three base tabs drops it.
			if (spinnerAdapter.getCount() == 4) {
				spinnerAdapter.remove(spinnerAdapter.getItem(3));
			}
			isLeaf = true;
		} else if (position == 1) {
			items.clear();
			items = StorageAgent.getInstance().getLibrary(false);
			mDrawerList.setAdapter(new ArtistAdapter(getApplicationContext(), R.layout.drawer_list_item, items));
			mLeft.setBackgroundResource(R.drawable.ic_action_discard);
			mRight.setVisibility(View.INVISIBLE);
			if (spinnerAdapter.getCount() == 4) {
				spinnerAdapter.remove(spinnerAdapter.getItem(3));

			}
			isLeaf = true;
		} else if (position == 2) {
			tags.clear();
			tags = StorageAgent.getInstance().getList();
			mDrawerList.setAdapter(new TagAdapter(getApplicationContext(), R.layout.drawlist_tag_item, tags));
			mLeft.setBackgroundResource(R.drawable.ic_action_discard);
			mRight.setBackgroundResource(R.drawable.ic_action_new);
			mRight.setVisibility(View.VISIBLE);
			if (spinnerAdapter.getCount() == 4) {
				spinnerAdapter.remove(spinnerAdapter.getItem(3));
			}
			isLeaf = false;
		} else if (position == 3) {
			items.clear();
			items = StorageAgent.getInstance().getListItems(currentListId);
			mDrawerList.setAdapter(new TagTitleAdapter(getApplicationContext(), R.layout.drawer_list_item, items));
			mLeft.setBackgroundResource(R.drawable.ic_action_back);
			mRight.setBackgroundResource(R.drawable.ic_action_overflow);
			isLeaf = true;
		}
		// After any song list is reloaded the loaded song's new index is found, so the next drawer
		// opening scrolls to it; the tags tab lists tags, so it is skipped.
		if (position != 2 && selectedSongItem != null) {
			/* update selected position */
			for (int i = 0; i < items.size(); i++) {
				if (selectedSongItem.getSongId() == items.get(i).getSongId()) {
					selectedPosition = i;
					isFirst = true;
					break;
				}
			}
		}
	}

	/* get action item for nav drawer */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/* Pass the event to ActionBarDrawerToggle, if it returns TRUE,
		 * then it has handled the app icon touch event */
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			// The drawer toggle takes the home icon tap first, so menu ids below only see taps on
			// real menu items.
			return true;
		}

		switch(item.getItemId()) {
			case R.id.item_export:
				share();
				break;

			// The settings dialog gets the current song, its track list and key info from the
			// loaded MIDI file; playback is paused first so changes apply to a stopped player.
			case R.id.item_setting: {
				/* to pause the player while setting menu is displayed */
				this.updatePlayButton(false);
				// show dialog
				SettingsDlgFragment dlg = new SettingsDlgFragment();
				dlg.setSongItem(selectedSongItem);
				dlg.setSongbookActivity(this);
				dlg.setListener(this);
				SongView view = (SongView)this.findViewById(R.id.songview);
				view.getPlayer().pause();
				dlg.setTrackInfos(view.getMidiFile().getTrackInfos());
				dlg.setKeyInfo(view.getMidiFile().getMetaInfo().getKeyInfo());
				dlg.show(getSupportFragmentManager(), "settings");
				break;
			}
			case R.id.item_info: {
				FileInfoDlgFragment dlg = new FileInfoDlgFragment();
				dlg.setSongItem(selectedSongItem);
				dlg.setListener(this);
				dlg.show(getSupportFragmentManager(), "fileinfo");
				break;
			}

			case R.id.item_about: {
				AboutDlgFragment dlg = new AboutDlgFragment();
				dlg.setSongbookActivity(this);
				dlg.show(getSupportFragmentManager(), "about");
				break;
			}
			case R.id.item_serch: {
				Intent intent = new Intent(this, WebviewActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(intent, REQUEST_CODE);
				overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
				break;
			}
			// The player is moved to the bar the view currently shows before it starts, so
			// playback resumes where the user is looking.
			case R.id.item_play: {
				this.updatePlayButton(true);
				SongView view = (SongView)this.findViewById(R.id.songview);
				/* need to move to current bar */
				view.getPlayer().moveToBar(view.getCurrentBar());
				view.getPlayer().play();
				break;
			}
			case R.id.item_pause: {
				this.updatePlayButton(false);
				((SongView)this.findViewById(R.id.songview)).getPlayer().pause();
				break;
			}
			// Stop rewinds both the view and the player to bar 0, so the next play starts from the
			// beginning.
			case R.id.item_stop: {
				this.updatePlayButton(false);
				SongView view = (SongView)this.findViewById(R.id.songview);
				view.setCurrentBar(0);
				view.getPlayer().moveToBar(0);
				view.getPlayer().stop();
				break;
			}
			// Toggles the instrument overlay: instrument 0 uses the piano view with the song's
			// clef, any other value uses the guitar view; hiding nulls the reference, so
			// updateInstrument stops sending notes to it.
			case R.id.item_inst: {
				if (instVisible == false) {
					if (selectedSongItem.getInstrument() == 0) {
						pianoView = (PianoView)this.findViewById(R.id.pianoview);
						pianoView.changeClef(selectedSongItem.getClef());
						pianoView.setVisibility(View.VISIBLE);
					}
					else {
						guitarView = (GuitarView)this.findViewById(R.id.guitarview);
						guitarView.setVisibility(View.VISIBLE);
					}
					instVisible = true;
				}
				else {
					if (selectedSongItem.getInstrument() == 0) {
						pianoView = (PianoView)this.findViewById(R.id.pianoview);
						pianoView.setVisibility(View.INVISIBLE);
						pianoView = null;
					}
					else {
						guitarView = (GuitarView)this.findViewById(R.id.guitarview);
						guitarView.setVisibility(View.INVISIBLE);
						guitarView = null;
					}
					instVisible = false;
				}
				break;
			}
		}

		// The result of super is returned even after a case handled the item.
		return super.onOptionsItemSelected(item);
	}

	/* Our Internal function to update keyboard or fretboard */
	public void updateInstrument(ArrayList<Integer> pianoList, ArrayList<Integer> clefList) {
		// Notes go only to an overlay that is currently shown, since hiding sets its reference to
		// null; with clef 3 the clef list is passed along, otherwise null.
		if (selectedSongItem.getInstrument() == 0 && pianoView != null) {
			if (selectedSongItem.getClef() == 3)
				pianoView.notesOn(pianoList, clefList);
			else
				pianoView.notesOn(pianoList, null);
		}

		if (selectedSongItem.getInstrument() == 1 && guitarView != null) {
			int guitarOctave = selectedSongItem.getGuitarOctave();
			// A non-zero guitar octave shifts every note by 12 semitones per octave; for example
			// note 60 with octave -1 becomes 48 and with octave 1 becomes 72.
			if (guitarOctave != 0) {
				ArrayList<Integer> guitarList = new ArrayList<Integer>();
				for (int i = 0; i < pianoList.size(); i++) {
					int n = pianoList.get(i) + 12 * guitarOctave;
					guitarList.add(n);
				}
				guitarView.notesOn(guitarList);
			}
			else
				guitarView.notesOn(pianoList);
		}
	}

	/* loading the selected song */
	private void loadSong(SongItem item) {
		/* for previous SongView */
		if (selectedSongItem != null) {
			// The previous SongView is released before its fragment is replaced, so its resources
			// are freed before the new view is built.
			SongView view = (SongView)this.findViewById(R.id.songview);
			if (view != null)
				view.releaseView();
		}

		selectedSongItem = item;
		SongViewFragment songview = new SongViewFragment();

		SharedPreferences prefs = getSharedPreferences(SONGBOOK_PREFS, Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		// The id, not the list position, is stored, because positions change as songs are added or
		// deleted; onCreate searches for this id on the next launch.
		e.putLong("selectedSong", item.getSongId());
		e.commit();

		// commitAllowingStateLoss lets a song load even after the state is saved, for example when
		// loadSong runs from onActivityResult after a purchase.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
				songview).commitAllowingStateLoss();
	}

	/* playlist (tag) item */
	private void selectItem(int position) {
		// In song tabs a tap loads the song, checks its row, updates the title and closes the
		// drawer; instVisible is reset because the new fragment starts without an overlay.
		if (isLeaf) {
			/* load Songview */
			loadSong(items.get(position));
			/* highlight select item, update selected position */
			mDrawerList.setItemChecked(position, true);
			selectedPosition = position;
			/* action bar title */
			setTitle(selectedSongItem.getTitle());
			/* close drawer */
			mDrawerLayout.closeDrawer(mDrawerLeft);
			/* menu change */
			invalidateOptionsMenu();
			instVisible = false;
		} else {
			/* load TagTitleAdapter */
			selectedPosition = position;
			// In the tags tab a tap opens the tag: its id and title are kept, its songs replace
			// items, and a "Tags > title" entry is appended and selected, which runs
			// selectSpinner(3).
			currentListId = tags.get(position).getListId();
			currentListTitle = tags.get(position).getTitle();
			items.clear();
			items = StorageAgent.getInstance().getListItems(currentListId);
			mDrawerList.setAdapter(new TagTitleAdapter(this, R.layout.drawer_list_item, items));

			spinnerAdapter.add(spinnerAdapter.getItem(2) + " > " + tags.get(position).getTitle());
			mSpinner.setSelection(3);

			mLeft.setBackgroundResource(R.drawable.ic_action_back);
			mRight.setBackgroundResource(R.drawable.ic_action_overflow);
			isLeaf = true;
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// mTitle is updated with the action bar title so both stay the same.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// show Ad. to NOT pro users when user change the selected file
			if (!isPro)
				showAds();
			selectItem(position);
		}
	}

	/* sync the drawer toggle state */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer icon with the drawer's restored open or closed state once the view
		// hierarchy is ready.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/* settings update */
	@Override
	public void onSongUpdated(boolean viewUpdated, boolean viewRebuilt, boolean progressHasMoved, boolean instrumentChanged) {
		SongView view = (SongView)findViewById(R.id.songview);
		// viewUpdated refreshes the existing view and takes precedence; only when it is false does
		// viewRebuilt reload the whole song.
		if (viewUpdated) {
			view.updateView(viewRebuilt, progressHasMoved);
		} else if (viewRebuilt) {
			view.reload(progressHasMoved);
		}
		// When the instrument changes while an overlay is shown, the old overlay is hidden and the
		// overlay matching the new instrument is shown in its place.
		if (instrumentChanged && instVisible == true) {
			if (selectedSongItem.getInstrument() == 0) {
				if (guitarView != null) {
					guitarView.setVisibility(View.INVISIBLE);
					guitarView = null;
				}

				pianoView = (PianoView)this.findViewById(R.id.pianoview);
				pianoView.changeClef(selectedSongItem.getClef());
				pianoView.setVisibility(View.VISIBLE);
			}
			else {
				if (pianoView != null) {
					pianoView.setVisibility(View.INVISIBLE);
					pianoView = null;
				}

				guitarView = (GuitarView)this.findViewById(R.id.guitarview);
				guitarView.setVisibility(View.VISIBLE);
			}
		}
	}
	/* tag update */
	@Override
	public void onTagUpdated(boolean titleUpdated, boolean metaUpdated) {
		// A changed title is pushed to both the song view and the action bar; the drawer is then
		// reloaded for the current tab so renamed or re-tagged songs show up.
		if (titleUpdated) {
			SongView view = (SongView)findViewById(R.id.songview);
			view.updateView(false, false);
			ActionBar action = getActionBar();
			action.setTitle(selectedSongItem.getTitle());
		}
		selectSpinner(mSpinner.getSelectedItemPosition());
		mDrawerList.invalidateViews();
	}

	/* scroll the drawer list to the given position */
	private void setListSelection(final int position) {
		// Posted to the list's queue so the selection runs after pending layout; the focus calls
		// around setSelection make the list scroll to that row.
		mDrawerList.post(new Runnable() {
			@Override
			public void run() {
				mDrawerList.requestFocusFromTouch();
				mDrawerList.setSelection(position);
				mDrawerList.requestFocus();
			}
		});
	}

	/**
	 * Lists songs as title over artist. getView reads the activity's items field by position, so
	 * items must be the list this adapter was given.
	 */
	public class TitleAdapter extends ArrayAdapter<SongItem> {
		Context context;
		public TitleAdapter(Context context, int resourceId,
							ArrayList<SongItem> objects) {
			super(context, resourceId, objects);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.drawer_list_item, null);
			}
			TextView titleView = (TextView) convertView.findViewById(R.id.title);
			titleView.setText(items.get(position).getTitle());
			TextView subTitleView = (TextView) convertView.findViewById(R.id.sub_title);
			subTitleView.setText(items.get(position).getArtist());
			CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.accessory);
			// The row position is stored in the row's tag so the checkbox listener can find its
			// index from the checkbox's parent.
			convertView.setTag(position);

			if (mDrawerList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
				checkbox.setVisibility(View.VISIBLE);
				// Checkbox state comes from multiChoiceList rather than from the recycled row, so
				// checks survive scrolling.
				if (multiChoiceList.get(position) != null) {
					checkbox.setChecked(true);
				} else {
					checkbox.setChecked(false);
				}
				checkbox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Assumes the checkbox's direct parent is the row's RelativeLayout root,
						// whose tag holds the position set in getView.
						int pos = (Integer) ((RelativeLayout)v.getParent()).getTag();
						if (multiChoiceList.get(pos) == null) {
							// The loaded song cannot be checked for deletion: the box is unchecked
							// at once and a toast explains why.
							if (selectedSongItem.getSongId() == items.get(pos).getSongId()) {
								((CheckBox)v).setChecked(false);
								Toast.makeText(context, context.getResources().getString(R.string.nodelete), Toast.LENGTH_SHORT).show();
							} else {
								multiChoiceList.put(pos, pos);
							}
						} else {
							multiChoiceList.remove(pos);
						}
					}
				});
			} else {
				checkbox.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Same as TitleAdapter but shows the artist as the main line and the title below it, for the
	 * artists tab whose list comes from getLibrary(false).
	 */
	public class ArtistAdapter extends ArrayAdapter<SongItem> {
		Context context;
		public ArtistAdapter(Context context, int resourceId,
							 ArrayList<SongItem> objects) {
			super(context, resourceId, objects);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.drawer_list_item, null);
			}
			TextView grpTitleView = (TextView) convertView.findViewById(R.id.title);
			grpTitleView.setText(items.get(position).getArtist());
			TextView subTitleView = (TextView) convertView.findViewById(R.id.sub_title);
			subTitleView.setText(items.get(position).getTitle());
			CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.accessory);
			convertView.setTag(position);

			if (mDrawerList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
				checkbox.setVisibility(View.VISIBLE);
				if (multiChoiceList.get(position) != null) {
					checkbox.setChecked(true);
				} else {
					checkbox.setChecked(false);
				}
				checkbox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = (Integer) ((RelativeLayout)v.getParent()).getTag();

						if (multiChoiceList.get(pos) == null) {
							if (selectedSongItem.getSongId() == items.get(pos).getSongId()) {
								((CheckBox)v).setChecked(false);
								Toast.makeText(context, context.getResources().getString(R.string.nodelete), Toast.LENGTH_SHORT).show();
							} else {
								multiChoiceList.put(pos, pos);
							}
						} else {
							multiChoiceList.remove(pos);
						}
					}
				});
			} else {
				checkbox.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Lists tags by title from the activity's tags field; checked positions here are tag indices
	 * used by onLeftBtnClicked to delete tags.
	 */
	public class TagAdapter extends ArrayAdapter<ListItem> {
		public TagAdapter(Context context, int resourceId,
						  ArrayList<ListItem> objects) {
			super(context, resourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.drawlist_tag_item, null);
			}
			TextView titleView = (TextView) convertView.findViewById(R.id.title);
			titleView.setText(tags.get(position).getTitle());
			CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.accessory);
			convertView.setTag(position);

			if (mDrawerList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
				checkbox.setVisibility(View.VISIBLE);
				if (multiChoiceList.get(position) != null) {
					checkbox.setChecked(true);
				} else {
					checkbox.setChecked(false);
				}
				checkbox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = (Integer) ((RelativeLayout)v.getParent()).getTag();
						if (multiChoiceList.get(pos) == null) {
							multiChoiceList.put(pos, pos);
						} else {
							multiChoiceList.remove(pos);
						}
					}
				});
			} else {
				checkbox.setVisibility(View.GONE);
			}
			return convertView;
		}
    }

	/**
	 * Lists a tag's songs; unlike TitleAdapter, it has no check for the loaded song, because
	 * unchecking here only removes a song from the tag.
	 */
	public class TagTitleAdapter extends ArrayAdapter<SongItem> {
		public TagTitleAdapter(Context context, int resourceId,
							   ArrayList<SongItem> objects) {
			super(context, resourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.drawer_list_item, null);
			}
			TextView titleView = (TextView) convertView.findViewById(R.id.title);
			titleView.setText(items.get(position).getTitle());
			TextView subView = (TextView) convertView.findViewById(R.id.sub_title);
			subView.setText(items.get(position).getArtist());
			CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.accessory);
			convertView.setTag(position);

			if (mDrawerList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
				checkbox.setVisibility(View.VISIBLE);
				if (multiChoiceList.get(position) != null) {
					checkbox.setChecked(true);
				} else {
					checkbox.setChecked(false);
				}
				checkbox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = (Integer) ((RelativeLayout)v.getParent()).getTag();
						if (multiChoiceList.get(pos) == null) {
							multiChoiceList.put(pos, pos);
						} else {
							multiChoiceList.remove(pos);
						}
					}
				});
			} else {
				checkbox.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/* replace oldname playlist to new name */
	private void renameTag() {
		// The edit box starts with the current tag title, so the user edits it rather than typing
		// it again.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.rename_tag));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(currentListTitle);
		builder.setView(input);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				StorageAgent.getInstance().renameList(currentListId, input.getText().toString());
				// The breadcrumb is rebuilt: removing entry 3 leaves the tags label at index 2,
				// and the new "Tags > name" text is appended back at index 3.
				spinnerAdapter.remove(spinnerAdapter.getItem(3));
				spinnerAdapter.add(spinnerAdapter.getItem(2) + " > " + input.getText());
				currentListTitle = input.getText().toString();
				mSpinner.setSelection(3);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/* listing the song and adding to playlist */
	private void addSongToList() {
		/* items4AddList is space for showing as an array adapter */
		items4AddList = StorageAgent.getInstance().getLibrary(true);
		/* add selection data */
		selectMap4AddList = new Hashtable<Integer, Long>();
		// All three arrays have one slot per library song, so a dialog row index can be used
		// directly in each of them.
		selected4AddList = new boolean[items4AddList.size()];
		String[] titleList = new String[items4AddList.size()];
		boolean[] checkedList = new boolean[items4AddList.size()];

		for (int i = 0; i < items4AddList.size(); i++) {
			titleList[i] = items4AddList.get(i).getTitle();
			boolean isFound = false;

			// A library song is pre-checked when its id is in items, which while a tag is open
			// holds that tag's songs.
			for (int j = 0; j < items.size(); j++) {
				if (items.get(j).getSongId() == items4AddList.get(i).getSongId()) {
					/* found and add previous selectMap */
					selected4AddList[i]= true;
					checkedList[i] = true;
					selectMap4AddList.put(i, items.get(j).getSongId());

					isFound = true;
					break;
				}
			}
			if (isFound == false) {
				/* not found. set selected false */
				checkedList[i]= false;
				selected4AddList[i] = false;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_song_to_list)
		.setMultiChoiceItems(titleList, checkedList, new OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				// Only the checked set is tracked while the dialog is open; the database is
				// changed only on OK.
				if (isChecked) {
					/* add song item to list, if it doesn't exist */
					if (selectMap4AddList.get(which) == null) {
						selectMap4AddList.put(which, items4AddList.get(which).getSongId());
					}
				} else {
					/* delete not selected song to list */
					if (selectMap4AddList.get(which) != null) {
						selectMap4AddList.remove(which);
					}
				}
			}
		}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				/* add song item to list, if it doesn't exist */
				Enumeration<Integer> key = selectMap4AddList.keys();
				while(key.hasMoreElements()) {
					int k = key.nextElement();
					if (selected4AddList[k] == false) {
						StorageAgent.getInstance().addListItem(selectMap4AddList.get(k), currentListId);
					}
					selected4AddList[k] = false;
				}
				/* not selected song to list */
				for (int i = 0; i < items4AddList.size(); i++) {
					if (selected4AddList[i] == true) {
						StorageAgent.getInstance().deleteListItem(items4AddList.get(i).getSongId(), currentListId);
					}
				}
				// Reloads the tag's song list so the drawer shows the new contents.
				selectSpinner(3);

				/* free space */
				items4AddList.clear();
				items4AddList = null;

				selectMap4AddList.clear();
				selectMap4AddList = null;
				selected4AddList = null;
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				/* free space */
				items4AddList.clear();
				items4AddList = null;

				selectMap4AddList.clear();
				selectMap4AddList = null;
				selected4AddList = null;
			}
		});
		builder.show();
	}

	public void createTag() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.new_tag_q));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setHint(getResources().getString(R.string.tag_name));
		builder.setView(input);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After a tag is added the tag list is reloaded and a new adapter is set, because
				// TagAdapter reads the tags field.
				StorageAgent.getInstance().addList(input.getText().toString());
				tags.clear();
				tags = StorageAgent.getInstance().getList();
				mDrawerList.setAdapter(new TagAdapter(getApplicationContext(), R.layout.drawlist_tag_item, tags));
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	private void shareAsImage() {
		SongView view = (SongView)findViewById(R.id.songview);
		// The SongView renders the score to a file and returns its path, or null on failure, in
		// which case nothing is shared.
		String fullPath = view.renderingToPdf();
		Log.d("Songbook+", String.valueOf(fullPath));

		if (fullPath != null) {
			Toast.makeText(this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fullPath)));
			intent.setType("application/zip");
			startActivity(intent);
		}
	}

	private void shareAsMIDI() {
		String realFilePath = StorageAgent.getInstance().getRealFilePath(selectedSongItem.getFilename());
		File file = new File(realFilePath);

		String fileName = null;
		// The exported name is "title.mid" with an empty artist and "title - artist.mid"
		// otherwise.
		if (selectedSongItem.getArtist().equals(""))
			fileName = selectedSongItem.getTitle() + ".mid";
		else
			fileName = selectedSongItem.getTitle() + " - " + selectedSongItem.getArtist()+ ".mid";
		// A separator in the title or artist would lead out of Downloads.
		File outFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName.replace('/', '_'));

		boolean isSucceed = true;
		/* copy to Downloads folder */
		try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(outFile)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			isSucceed = false;
		}
		// The share intent is sent only after a full copy, and it points at the copy in Downloads
		// rather than the stored file.
		if (isSucceed) {
			Toast.makeText(this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outFile));
			intent.setType("audio/midi");
			startActivity(intent);
		}
	}

	public void share() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_export)
				.setItems(R.array.export_list, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choice 0 exports the rendered score and any other choice exports the
						// MIDI file; both write to external storage.
						if (which == 0) {
							// Below Android 6.0 the write permission was granted at install, so
							// the export runs directly; from 6.0 it runs only after the permission
							// is granted, and a denial does nothing.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
								shareAsImage();
							}
							else {
								PermissionListener permissionlistener = new PermissionListener() {
									@Override
									public void onPermissionGranted() {
										shareAsImage();
									}
									@Override
									public void onPermissionDenied(List<String> deniedPermissions) {
									}
								};

								TedPermission.with(getApplicationContext())
										.setPermissionListener(permissionlistener)
										.setRationaleMessage(R.string.storage_desc)
										.setDeniedMessage(R.string.permission_desc)
										.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
										.check();
							}
						} else {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
								shareAsMIDI();
							}
							else {
								PermissionListener permissionlistener = new PermissionListener() {
									@Override
									public void onPermissionGranted() {
										shareAsMIDI();
									}
									@Override
									public void onPermissionDenied(List<String> deniedPermissions) {
									}
								};

								TedPermission.with(getApplicationContext())
										.setPermissionListener(permissionlistener)
										.setRationaleMessage(R.string.storage_desc)
										.setDeniedMessage(R.string.permission_desc)
										.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
										.check();
							}
						}
					}
				});
		builder.show();
	}

	public boolean isInstVisible() {
		return instVisible;
	}

	/* the event of Add/Delete button */
	public void onLeftBtnClicked() {
		// Positions 0 to 2 are the base tabs, where the left button toggles edit mode and then
		// deletes; on the tag breadcrumb it acts as back.
		if (mSpinner.getSelectedItemPosition() < 3) {
			if (mDrawerList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
				/* it's Delete! */
				if (mSpinner.getSelectedItemPosition() == 2) {
					// Keys are tag positions in the tags list, so each checked tag is deleted by
					// its list id.
					Enumeration<Integer> key = multiChoiceList.keys();
					while(key.hasMoreElements()) {
						int k = key.nextElement();
						StorageAgent.getInstance().deleteList(tags.get(k).getListId());
					}
				} else {
					// Keys are positions in items, so the checked songs are deleted from the
					// library.
					Enumeration<Integer> key = multiChoiceList.keys();
					while(key.hasMoreElements()) {
						int k = key.nextElement();
						StorageAgent.getInstance().deleteSong(items.get(k));
					}
				}
				// Reloading the tab also sets single-choice mode, which ends edit mode after the
				// delete.
				selectSpinner(mSpinner.getSelectedItemPosition());
				mDrawerList.invalidateViews();
			} else {
				/* it changes to edit mode */
				multiChoiceList.clear();
				mLeft.setBackgroundResource(R.drawable.ic_action_accept);
				mDrawerList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				mDrawerList.invalidateViews();
			}
		} else {
			/* End of tag song Edit mode & back to tag Edit mode */
			mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Selecting the tags tab runs selectSpinner(2), which also drops the breadcrumb entry.
			mSpinner.setSelection(2);
		}
	}

	/* the event of Rename/Cancel button */
	public void onRightBtnClicked() {
		// In the tags tab the right button creates a tag; in the tag song view it either opens the
		// options or confirms removing the checked songs.
		if (mSpinner.getSelectedItemPosition() == 2) {
			/* create a new playlist (tag) */
			createTag();
		} else {
			if (mDrawerList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
				/* delete Tag song List */
				Enumeration<Integer> key = multiChoiceList.keys();
				while(key.hasMoreElements()) {
					int k = key.nextElement();
					// Checked positions index items, which holds this tag's songs; the songs are
					// only removed from the tag, not from the library.
					StorageAgent.getInstance().deleteListItem(items.get(k).getSongId(), currentListId);
				}
				selectSpinner(mSpinner.getSelectedItemPosition());
				mDrawerList.invalidateViews();
			} else {
				/* options dialog: add songs, edit song list, rename */
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.options))
						.setItems(R.array.options_list, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The options order must match R.array.options_list: add songs,
								// edit the song list, rename.
								if (which == 0) {
									addSongToList();
								} else if (which == 1) {
									editTagTitleList();
								} else if (which == 2){
									renameTag();
								}
							}
						});
				builder.show();
			}
		}
	}

	private void editTagTitleList() {
		// Enters multi-select mode for the tag's songs with the right button as accept; the actual
		// removal happens in onRightBtnClicked or when the drawer closes.
		multiChoiceList.clear();
		mRight.setBackgroundResource(R.drawable.ic_action_accept);
		mDrawerList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mDrawerList.invalidateViews();
	}

	/* to update Library list */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == BILLING_CODE) {
			// The purchase data is a JSON string whose productId is checked against ITEM_SKU
			// before pro is granted.
			String resData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(resData);
					String sku = jo.getString("productId");
					if (sku.equals(ITEM_SKU)) {
						/* reload the song to apply the pro status */
						isPro = true;
						SharedPreferences prefs = getSharedPreferences(SONGBOOK_PREFS, Context.MODE_PRIVATE);
						SharedPreferences.Editor prefsEd = prefs.edit();
						prefsEd.putBoolean("isProUser", true);
						prefsEd.commit();
						Log.d("Songbook+", "inappbilling : sucess purchase for " + sku);

						// The loaded song is reloaded and the menu rebuilt so pro-only features
						// appear at once.
						if (selectedSongItem != null)
							loadSong(selectedSongItem);
						invalidateOptionsMenu();
					}
				}
				catch (JSONException e) {
					Log.d("Songbook+", "inappbilling : Failed to parse purchase data.");
					e.printStackTrace();
				}
			}
			else {
				Log.d("Songbook+", "inappbilling : failed to purchase item");
			}
			return;
		}
		// Anything but a successful search result is ignored; the returned data URI's path is
		// imported as a new song, and a failed import changes nothing.
		if (requestCode != REQUEST_CODE)
			return;
		if (resultCode != RESULT_OK)
			return;

		Uri uri = data.getData();
		SongItem item = StorageAgent.getInstance().importNewSong(uri.getPath());
		if (item == null)
			return;

		/* search for the selected item index */
		if (mSpinner.getSelectedItemPosition() == 1) {
			items.clear();
			items = StorageAgent.getInstance().getLibrary(false);
			mDrawerList.setAdapter(new ArtistAdapter(SongbookActivity.this, R.layout.drawer_list_item, items));
		} else {
			isLeaf = true;
			mSpinner.setSelection(0);
			items.clear();
			items = StorageAgent.getInstance().getLibrary(true);
			mDrawerList.setAdapter(new TitleAdapter(SongbookActivity.this, R.layout.drawer_list_item, items));
		}

		// Selects the imported song by id and sets isFirst, so the next drawer opening scrolls to
		// it.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getSongId() == item.getSongId()) {
				selectItem(i);
				isFirst = true;
				break;
			}
		}
	}

	public int getAdHeight() {
		return adHeight;
	}

	public void setAdHeight(int adHeight) {
		this.adHeight = adHeight;
	}

	/**
	 * Null until the billing service connects and again after it disconnects; the calls below that
	 * use it catch the exception a null value raises.
	 */
	IInAppBillingService mService;
	/* check purchased item from google play, if once it loads the activity */
	private void queryPurchasedItems() {
		boolean isPurchased = false;

		try {
			// Asks for owned in-app items with billing API version 3 and no continuation token;
			// response code 0 means success.
			Bundle ownedItems = mService.getPurchases(
					3, getPackageName(), "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				for (int i = 0; i < ownedSkus.size(); ++i) {
					String sku = ownedSkus.get(i);
					if (sku.equals(ITEM_SKU)) {
						isPurchased = true;
						break;
					}
				}
			}
		}
		catch (Exception e) {
			Log.d("Songbook+", "inappbilling : failed to queryPurchasedItems()");
			e.printStackTrace();
		}

		// Found ownership is saved as isProUser; any failure leaves isPurchased false, so isPro
		// becomes false for this session while the stored flag keeps its old value.
		if (isPurchased) {
			isPro = true;
			SharedPreferences prefs = getSharedPreferences(SONGBOOK_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEd = prefs.edit();
			prefsEd.putBoolean("isProUser", true);
			prefsEd.commit();

			Log.d("Songbook+", "inappbilling : it's pro user!!!!");
		}
		else {
			isPro = false;
		}
	}

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service) {
			// Once connected, purchases are checked at once, so isPro reflects the billing service
			// shortly after launch.
			mService = IInAppBillingService.Stub.asInterface(service);
			queryPurchasedItems();
		}
	};

	public void buyInappItem() {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(
					3, getPackageName(), ITEM_SKU, "inapp", "purchasePro");
			// The BUY_INTENT extra holds a PendingIntent for the purchase screen; its outcome
			// arrives in onActivityResult under BILLING_CODE.
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

			startIntentSenderForResult(pendingIntent.getIntentSender(), BILLING_CODE,
					new Intent(),
					0, 0, 0);
		}
		catch (Exception e) {
			Log.d("Songbook+", "inappbilling : failed request buy item for +" + ITEM_SKU);
			e.printStackTrace();
		}
	}

	public boolean isPro() {
		return isPro;
	}

	public void loadChordDetection() {
		SharedPreferences prefs = getSharedPreferences(SONGBOOK_PREFS, Context.MODE_PRIVATE);
		// Chord detection defaults to on when the preference has never been saved.
		boolean shouldDetectChord = prefs.getBoolean("chordDetection", true);
		StorageAgent.getInstance().setChordDetection(shouldDetectChord);
	}

	public void saveChordDetection(boolean value) {
		SharedPreferences prefs = getSharedPreferences(SONGBOOK_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEd = prefs.edit();
		prefsEd.putBoolean("chordDetection", value);
		// Saving the preference and updating StorageAgent together keeps the stored and the live
		// setting the same.
		prefsEd.commit();
		StorageAgent.getInstance().setChordDetection(value);
	}
}
