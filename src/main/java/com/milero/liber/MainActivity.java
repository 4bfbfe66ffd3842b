/*
 * Browses an online catalogue of authors, their works and audio tracks, plays the tracks, and
 * keeps offline copies of works. Author entries come from a bundled asset. A tap on an author
 * fetches that author's page with Ion and scrapes a Wikipedia link and the works list. A tap on a
 * work reads a saved Opere.json for it when one exists, and otherwise fetches the work page and
 * scrapes its MP3 list. Three stacked levels (authors, one author's works, one work's tracks) are
 * shown one at a time, and Back peels them off in reverse. One MediaPlayer, a paused flag, a
 * status ticker and the play button's tag coordinate single-track and whole-album playback, while
 * saveOpere writes Opere.json and numbered .mp3 files under the folder chosen by makeDir.
 */
package com.milero.liber;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fourmob.panningview.library.PanningView;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts all three list levels and is the click listener for the author list and the track list;
 * its fields are shared between UI callbacks, network callbacks and one background task.
 */
public class MainActivity extends AppCompatActivity implements MusicsAdapter.MusicClickListener, AuthorsAdapter.ItemListClickListener {

    private static final String MY_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
    private static final String MY_IN_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

	/**
	 * Heading text searched for in an author page; the works list is taken from the first <ul>
	 * after it.
	 */
	private static String elenco_opere="Elenco opere";

    private TextView status;
    private FrameLayout opereLayout;
    private FrameLayout authorLayout;
    private FrameLayout mainLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView aRecyclerView;
    private RecyclerView bRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    private AuthorsAdapter mAdapter;
    private OperasAdapter  oAdapter;

    /**
     * Author entries read from the asset, each "key=display text"; the key builds the author page
     * URL and the whole entry feeds author().
     */
    private String[] list;
	/**
	 * Works of the current author, each built from "name|link"; the link is a web URL when scraped
	 * and a local Opere.json path when read from disk.
	 */
	private AuthorOpere[] alist;
	private File ofile;
	/**
	 * Tracks of the current work: "title|source" for playable entries, and a bare title or
	 * "#heading" otherwise; the '|' test decides what album playback may play.
	 */
	private String[] mp3;
	/**
	 * Sources queued for download by saveOpere; it is non-null while LoadViewTask runs, which
	 * blocks a second save, and is cleared in onPostExecute.
	 */
	private String[] Tracks;
	private ImageView mImageView2;
	private ImageView mImageView20;
	private WebView aWebView;
	private WebView oWebView;
	/**
	 * Set before the author's Wikipedia page loads, so that the first real page to finish clears
	 * the history behind it.
	 */
	private Boolean aClearHistory;
	private int authorsAdapterPosition;
	private int mp3AdapterPosition;
	private Future future;
	private String opereAlbum="";
    private String authorNote="";
	private FloatingActionButton buttonPlay;
	/**
	 * Index of the work whose track list came from a network parse in loadOpere, and -1 after a
	 * new author is opened; it gates the save item and the status ticker.
	 */
	private int opereAdapterPosition=-1;
	/**
	 * Index of the work last chosen, set before the disk lookup; saveOpere takes the folder name
	 * from it.
	 */
	private int opereSelected=-1;
	/**
	 * lang is read from string resources in onCreate; deflang is the language asked for when the
	 * Wikipedia page has no link in lang.
	 */
	private String lang="en";
	private String deflang="en";
	private static String opera=">opera:</p>";
	private static String titolo = "\"lm_opera\" -->";
	private static String valore = "lm_album\" -->";
	private ProgressBar mProgressBar;
    private MediaPlayer mediaPlayer = null;
    private TextView authorTextView;
    private TextView authorTextView1;
    private TextView opereTextView;
	private static String elenco_mp3="<ul class=\"ll_musica_elenco_mp3\">";
	/**
	 * Source and title of the track last chosen, read from MusicsAdapter.
	 */
	public  String music;
	public  String brani;
    /**
     * Root folder for saved works, chosen once by makeDir; null until then.
     */
    public  File mPath=null;
	private RelativeLayout mBackLayout;
	private DownloadManager dm;
    /**
     * Created with the activity on the main thread, so the ticker posted to it runs there.
     */
    private Handler myHandler = new Handler();
	private long enqueue = -1;
    private AdView adView;
	public LinearLayout l2;
	public InterstitialAd interstitial;

    /**
     * Shared by loadOpere and LoadViewTask; whichever created the dialog last is the one the field
     * dismisses.
     */
    ProgressDialog prgDialog;
    /**
     * True while the user has paused; together with isPlaying() it tells whether a track is
     * active, because a paused player reports not playing.
     */
    private Boolean paused = false;
    /**
     * Status ticker: it shows the time left once a second and stops itself, blanking the text,
     * when the player is gone or neither playing nor paused. Example: 200000 ms total at position
     * 75000 leaves 125000 ms, shown as "2:05".
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {

            if(mediaPlayer == null || (!mediaPlayer.isPlaying() && !paused)) {
                status.setText("");
                return;
            }
            status.setText(xtime(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()));
            myHandler.postDelayed(this, 1000);
        }
    };

	/**
	 * Builds the screen: it loads author entries, wires views and listeners, picks the storage
	 * folder and sets up ads. loadAuthors and makeDir must run before the author adapter is built,
	 * because the adapter receives list and mPath.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_action_bar_layout);

		setContentView(R.layout.activity_main);

		loadAuthors();

        status = findViewById(R.id.status);
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the time toggles pause; the paused flag keeps the ticker and the
                // active-track checks working while the player is stopped mid-track.
                if(mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        paused = true;
                        mediaPlayer.pause();
                        buttonPlay.setIcon(R.mipmap.ic_play_arrow_grey300_24dp);
                    } else {
                        paused = false;
                        mediaPlayer.start();
                        buttonPlay.setIcon(R.mipmap.ic_pause_grey300_24dp);
                    }
                }
            }});

	    mRecyclerView = findViewById(R.id.my_recycler_view);
	    aRecyclerView = findViewById(R.id.a_recycler_view);
	    bRecyclerView = findViewById(R.id.b_recycler_view);
        mainLayout  = findViewById(R.id.mainLayout);
        authorLayout= findViewById(R.id.authorLayout);
        opereLayout = findViewById(R.id.opereLayout);
		authorTextView  = findViewById(R.id.textView1);
		authorTextView1 = findViewById(R.id.textView10);
		opereTextView   = findViewById(R.id.textView11);
	    aWebView   = findViewById(R.id.webView1);
	    oWebView   = findViewById(R.id.webView10);
	    mImageView2 = findViewById(R.id.imageView2);
	    mImageView20 = findViewById(R.id.imageView20);
	    buttonPlay = findViewById(R.id.buttonPlay);
	    mProgressBar=this.findViewById(R.id.progressBar);
        final PanningView panningView= findViewById(R.id.panningView);
        panningView.startPanning();

	    registerForContextMenu(aRecyclerView);
        status.setText("");
	    buttonPlay.setVisibility(View.GONE);
	    buttonPlay.setIcon(R.mipmap.ic_play_arrow_grey300_24dp);
        buttonPlay.setStrokeVisible(false);
        // All three levels start hidden; the author list appears only after the first tap on the
        // back layout.
        mainLayout.setVisibility(View.GONE);
        authorLayout.setVisibility(View.GONE);
        opereLayout.setVisibility(View.GONE);

        mBackLayout = findViewById(R.id.backLayout);

// improve performance since content not change size
	    mRecyclerView.setHasFixedSize(true);
        aRecyclerView.setHasFixedSize(true);
        bRecyclerView.setHasFixedSize(true);
	
// use a linear layout manager
	    mLayoutManager = new LinearLayoutManager(this);
	    mRecyclerView.setLayoutManager(mLayoutManager);
	    aRecyclerView.setLayoutManager(new LinearLayoutManager(this));
	    bRecyclerView.setLayoutManager(new LinearLayoutManager(this));

	    makeDir();

// specify an adapter
	    mAdapter = new AuthorsAdapter(list,mPath);
	    mRecyclerView.setAdapter(mAdapter);

	    RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, R.drawable.dividier_1);
	    mRecyclerView.addItemDecoration(itemDecoration);
	    RecyclerView.ItemDecoration aitemDecoration = new DividerItemDecoration(this, R.drawable.dividier_1);
        aRecyclerView.addItemDecoration(aitemDecoration);
        // One divider decoration instance serves both the works list and the track list.
        bRecyclerView.addItemDecoration(aitemDecoration);

	    mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        aRecyclerView.setItemAnimator(new DefaultItemAnimator());
        bRecyclerView.setItemAnimator(new DefaultItemAnimator());
	    mAdapter.setItemListClickListener(this);

	    aWebView.getSettings().setBuiltInZoomControls(true);
	    aWebView.getSettings().setSupportZoom(true);
	    aWebView.getSettings().setJavaScriptEnabled(true);
	    aWebView.getSettings().setLoadWithOverviewMode(true);

        oWebView.getSettings().setBuiltInZoomControls(true);
        oWebView.getSettings().setSupportZoom(true);
        oWebView.getSettings().setLoadWithOverviewMode(true);

        // The first tap on the splash background reveals the author list and removes this
        // listener, so later taps do nothing.
        mBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBackLayout.setBackgroundDrawable(null);
                mainLayout.setVisibility(View.VISIBLE);
                mBackLayout.setOnClickListener(null);
                panningView.setVisibility(View.GONE);
            }
        });

        // A tap pauses or resumes an active track through the status view's listener; with nothing
        // active it starts album playback.
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mediaPlayer != null && (mediaPlayer.isPlaying() || paused)){
                    status.callOnClick();
                } else
                    playOpere();
            }
        });

        // A long press goes straight to playOpere, which stops an active track instead of pausing
        // it.
        buttonPlay.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                playOpere();
                return true;
            }
        });

	    // Toggles between the works list and the author's Wikipedia page. When the page is hidden
	    // and authorNote holds a link, the history is cleared, a blank page is loaded, and then
	    // the note URL with HTML entities decoded.
	    authorTextView.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v){
			    if(aWebView.getVisibility() == View.VISIBLE){
				    aWebView.setVisibility(View.GONE);
				    aRecyclerView.setVisibility(View.VISIBLE);
                    mImageView2.setImageAlpha(255);	
			    }
			    else if(authorNote!=""){
                    mImageView2.setImageAlpha(0);
				    aRecyclerView.setVisibility(View.GONE);
                    aWebView.goBackOrForward(Integer.MIN_VALUE);
                    aWebView.clearHistory();
                    aWebView.setVisibility(View.VISIBLE);
                    aClearHistory=true;
                    mProgressBar.setVisibility(View.VISIBLE);
                    aWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                        Log.d("urlx",url);
                            view.loadUrl(url);
                            return true;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // Pages other than about:blank hide the spinner; the first of them
                            // after opening also clears history, so Back from it leaves the web
                            // view instead of returning to the blank page.
                            if (!url.contains("about:blank")) {
                                if(aClearHistory) {
                                    view.clearHistory();
                                    aClearHistory = false;
                                }
                                mProgressBar.setVisibility(View.GONE);
                            }
                            super.onPageFinished(view, url);
                            // An about:blank that finishes after the first real page has reset the
                            // flag is treated as leaving, and it runs onBackPressed to hide the
                            // view.
                            if (url.contains("about:blank") && !aClearHistory) {
                                    MainActivity.this.onBackPressed();
		                    }
                        }

                        // A certificate error asks the user whether to proceed with or cancel that
                        // load.
                        @Override
                        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage("SSL Certificate error.");
                            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.proceed();
                                }
                            });
                            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.cancel();
                                }
                            });
                            final AlertDialog dialog = builder.create();
                            dialog .show();
                        }

                    });
                    aWebView.loadUrl("about:blank");
                    aWebView.loadUrl(String.valueOf(Html.fromHtml(authorNote)));
			    }}    });


	    // Toggles between the track list and the album description held in opereAlbum, rendered
	    // from the string with no base URL.
	    opereTextView.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v){
			    if(oWebView.getVisibility() == View.VISIBLE){
				    oWebView.setVisibility(View.GONE);
				    bRecyclerView.setVisibility(View.VISIBLE);
                    mImageView20.setImageAlpha(255);
			    }
			    else {
				    bRecyclerView.setVisibility(View.GONE);
				    oWebView.setVisibility(View.VISIBLE);
                    mImageView20.setImageAlpha(0);
                    oWebView.clearHistory();
                    oWebView.loadUrl("about:blank");
                    oWebView.setInitialScale(120);
                    oWebView.loadDataWithBaseURL(null, opereAlbum,"text/html; charset=UTF-8", "UTF-8", null);
                    // Links tapped inside the description load in the same view at a smaller
                    // initial scale.
                    oWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                        {
                            view.setInitialScale(50);
                            view.getSettings().setSupportZoom(true);
                            view.getSettings().setLoadWithOverviewMode(true);
                            view.loadUrl(url);

                            return true;
                        }
                    });
                }}    });
        // Read from string resources; createAuthorData compares it with the Wikipedia edition
        // found on the author page.
        lang= getResources().getString(R.string.lang);

        // An overlay layout added over the content holds the banner at the bottom; this local
        // layout is the one that receives it.
        LinearLayout l2 = new LinearLayout(this);
        addContentView(l2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Ads are set up only when Google Play services report success.
        int k = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (k != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(k, this, 0);
        } else {
            // The interstitial is loaded here and shown on a later Back press.
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(MY_IN_UNIT_ID);
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);

            adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(MY_AD_UNIT_ID);

            l2.setGravity(Gravity.BOTTOM);
            LinearLayout.LayoutParams adsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 81f);
            adView.setLayoutParams(adsParams);
            l2.addView(adView);

            AdRequest adr = new AdRequest.Builder().build();
            adView.loadAd(adr);
            // Once the banner has loaded, the back layout gets a bottom margin equal to the banner
            // height, so its content ends above the banner.
            adView.setAdListener(new AdListener(){
                public void onAdLoaded(){
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mBackLayout.getLayoutParams();
                    params.bottomMargin = adView.getHeight();
                    mBackLayout.setLayoutParams(params);
                }
            });
        }

        Util.SUPRESS_DEBUG_EXCEPTIONS=true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {

        // The banner is destroyed first; the player below is released and nulled whatever its
        // state.
        if (adView != null) {
            adView.destroy();
        }

        // The player is reset only when it is playing or paused, and then released.
        if(mediaPlayer != null && (mediaPlayer.isPlaying() || paused)) {
	        mediaPlayer.reset();
        }
        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        super.onDestroy();
    }

    /**
     * Each Back press first shows the interstitial if one is ready, or else requests one. It then
     * undoes one layer in this order: the author web page (stepping back through its history
     * first), the album description, an active track, and then the layout level. The activity
     * closes only when none of these applied.
     */
    @Override
	public void onBackPressed() {

        if(interstitial!=null){
            if (interstitial.isLoaded()) {
                interstitial.show();
            } else {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
            }

        }

    	setProgressBarIndeterminateVisibility(false);

	    if(aWebView.getVisibility() == View.VISIBLE) {
		    if(aWebView.canGoBack()){
			    aWebView.goBack();
		    }
		    else{
			    aWebView.setVisibility(View.GONE);
			    aRecyclerView.setVisibility(View.VISIBLE);
                mImageView2.setImageAlpha(255);
		    }
            invalidateOptionsMenu();
	    }
	    else if(oWebView.getVisibility() == View.VISIBLE) {
		    oWebView.setVisibility(View.GONE);
		    bRecyclerView.setVisibility(View.VISIBLE);
            mImageView20.setImageAlpha(255);
            invalidateOptionsMenu();
	    }
        else if(mediaPlayer != null && (mediaPlayer.isPlaying() || paused)) {
		    // Stopping an active track keeps the track list on screen.
		    mediaPlayer.reset();
            resetMp3();
	    }
	    else
	    if(!ustalWidzialnosc()) {
		    super.onBackPressed();
	    }

	}

    	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_share).setIcon(R.mipmap.ic_share_grey600_24dp);
        menu.findItem(R.id.action_save).setIcon(R.mipmap.ic_file_download_grey600_24dp);
        // Saving is offered only while the play button is shown and opereAdapterPosition has been
        // set by a network load of a work.
        menu.findItem(R.id.action_save).setVisible(buttonPlay.getVisibility() == View.VISIBLE && opereAdapterPosition > -1);
        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.action_about){
			aboutBox();
		} 
		else
		if (id == R.id.action_save){
			saveOpere();
		} else 
		if (id == R.id.action_share) {

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			// The shared text is a store link built from this app's package name.
			shareIntent.putExtra(Intent.EXTRA_TEXT,"http://play.google.com/store/apps/details?id="+getPackageName());
			startActivity(Intent.createChooser(shareIntent,getResources().getText(R.string.shareit)));
		} else
			return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * Downloads the entries of Tracks one at a time to ofile/i.mp3, where i is the entry's index.
	 * A horizontal progress dialog advances one step per entry.
	 */
	private class LoadViewTask extends AsyncTask<String[], Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			prgDialog = new ProgressDialog(MainActivity.this);
            prgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            prgDialog.setTitle(authorTextView.getText().toString());
			prgDialog.setMessage("...wait");
			prgDialog.setCancelable(false);
			prgDialog.setIndeterminate(false);
			// The maximum equals the number of entries, skipped ones included, because each loop
			// pass adds one step.
			prgDialog.setMax(Tracks.length);
            prgDialog.setProgress(0);
			prgDialog.show();
		}
		@Override
		protected Void doInBackground(String[]... params)
		{
            // A one-element array, so that the download callback can reset the flag the loop
            // polls; 1 means a download is in progress.
            final int[] run= new int[]{0};
			for(int i=0;i<Tracks.length;i++){
				// Null entries are not downloaded but still advance the progress.
				if(Tracks[i]!=null && Tracks.length>0) {
					run[0]=1;
					final String music=Tracks[i];

                    // Dialog updates go through the UI thread; the message is the file name after
                    // the last '/'.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            prgDialog.setMessage(music.substring(music.lastIndexOf('/') + 1));
                        }
                    });

                    // The callback runs whether the download succeeded or failed, and either way
                    // ends the wait; the index in the file name is what loadOpereOffline maps back
                    // to the track.
                    Ion.with(MainActivity.this)
                            .load(music)
                            .write(new File(ofile, Integer.toString(i) + ".mp3"))
                            .setCallback(new FutureCallback<File>() {
                                public void onCompleted(Exception e, File file) {
                                    run[0] = 0;
                                }
                            });

					// wait for the download to finish before starting the next one
					while(run[0]==1){
						// Polls once a second until the callback runs; this blocks only the
						// background thread.
						try{
							Thread.sleep(1000);} catch(InterruptedException ex){ ex.printStackTrace();}
					}
				}
                runOnUiThread(new Runnable() {
                    public void run() {
                        prgDialog.incrementProgressBy(1);
                    }
                });
			}
			return null;
			
		}
		@Override
		protected void onPostExecute(Void result)
		{
	    	// Clearing Tracks lets saveOpere start again.
	    	Tracks=null;
			try{prgDialog.dismiss();}catch (Exception e) {e.printStackTrace();}
		}
	}

    /**
     * Steps one layout level back: from the works list to the author list, and from the track list
     * to the works list. It returns false at the author list, so the caller lets the activity
     * close.
     */
    private boolean ustalWidzialnosc(){
        boolean b = true;
        if(authorLayout.getVisibility() == View.VISIBLE) {

            authorLayout.setVisibility(View.GONE);
            opereLayout.setVisibility(View.GONE);
            bRecyclerView.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            buttonPlay.setVisibility(View.GONE);
            invalidateOptionsMenu();
        } else if(opereLayout.getVisibility() == View.VISIBLE) {

            authorLayout.setVisibility(View.VISIBLE);
            opereLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.GONE);
            buttonPlay.setVisibility(View.GONE);
            invalidateOptionsMenu();
        } else {
            b = false;
            invalidateOptionsMenu();
        }
        return b;
    }

    /**
     * Turns an entry into a display name. Text up to the first '=' is dropped, a ", vedi" tail is
     * cut, and "Last, First" becomes "First Last". Example: "k=Last, First" gives " First" + " " +
     * "" + "Last", and removing the leading space yields "First Last".
     */
    public static String author(String A) {

        String A1 = "";
        String A2 = "";

        if(A.indexOf('=')>0) A=A.substring(A.indexOf('=') + 1);

        // Text after ':' is placed between the first name and the surname, and the character just
        // before ':' is dropped. Example: "Last, First :x" gives "First x Last".
        if(A.indexOf(':')>0) {
        	A2 =A.substring(A.indexOf(':') + 1)+" ";
        	A=  A.substring(0,A.indexOf(':') - 1);
        }

        if(A.indexOf(", vedi")>0) A=A.substring(0, A.indexOf(", vedi"));

        // Without a comma the surname part is discarded, so "k=Name" yields "" and only a ':'
        // suffix survives.
        if(A.indexOf(',')>0){
            A1= A.substring(A.indexOf(',')+1);
            A=  A.substring(0, A.indexOf(','));
        }
        else
        A="";

        A=A1+" "+A2+A;

        if(A.indexOf(' ')==0) A=A.substring(1);

        return A;
    }

    /**
     * Lines are joined with no separator, so line breaks are lost.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
	    BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
	    String result="";
	    String line = "";
	    while ((line=bufferedReader.readLine())!=null) {
		    result+=line;
	    }
	    inputStream.close();
	    return result;
    }

    /**
     * Fills list from the asset. The first line is skipped as a header, lines of one character or
     * less are ignored, and entries are HTML-decoded. The capacity is 162, and unused slots stay
     * null.
     */
    private void loadAuthors(){

	    try {
		    LineNumberReader lnr = new LineNumberReader
				    (new InputStreamReader(getAssets().open("autor1.txt")));

		    int k = 162;
		    list = new String[k];
		    k=0;
		    String s=lnr.readLine();

		    while(s!=null){

			    s=lnr.readLine();

			    if(s!=null && s.length()>1){
				    list[k] = String.valueOf(Html.fromHtml(s));
				    k++;
			    }
		    }
		    lnr.close();

	    } catch (IOException e) {

		    e.printStackTrace();
	    }
    }


    /**
     * Opening an author resets the network work position, which hides the save item until a work
     * loads from the network.
     */
    public void onItemClick(int p) {
	    loadAuthor(p);
	    opereAdapterPosition=-1;
	    authorsAdapterPosition=p;
    }

	/**
	 * Fetches the author page behind a cancellable progress dialog, building the URL from the text
	 * before '=' in the entry. If the reply is empty or failed, a saved copy is shown when the
	 * adapter reports offline data for that author; otherwise a toast appears.
	 */
	private void loadAuthor(final int p) {

        setProgressBarIndeterminateVisibility(true);

	    final ProgressDialog prgDialog = new ProgressDialog(this);
	    String s=list[p];
	    s=s.substring(s.indexOf('=')+1);
	    prgDialog.setMessage(s);
	    prgDialog.setCancelable(true);
	    prgDialog.show();
	    prgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

		    @Override
		    public void onCancel(DialogInterface dialog) {
			    // Cancelling the dialog cancels the pending request held in the future field.
			    if (future != null) {
				    future.cancel();
			    }
		    }
	    });

	    s=list[p];
	    int i=s.indexOf('=');
	    s=s.substring(0,i);
	    s="http://www.liberliber.it/online/autori/autori-"+s+"/";
        future =Ion.with(this)
			    .load(s)
			    .asString()
			    .setCallback(new FutureCallback<String>() {
				    @Override
				    public void onCompleted(Exception e, String s) {
					    prgDialog.dismiss();

					    if (s != null && s.length() > 1) {
						    createAuthorData(p, s);
					    } else {
                            if(((AuthorsAdapter)mRecyclerView.getAdapter()).hasOffLineData(p))
                                createAuthorDataOffLine(p);
                            else
						    Toast.makeText(getApplicationContext(), "no internet connection, try later", Toast.LENGTH_SHORT).show();
					    }
				    }
			    });
    }

    /**
     * Finds the url of the langlinks entry for reqlang in a Wikipedia API reply. The search key
     * ends at "url":, so the extra 1 skips the value's opening quote and the value runs to the
     * next quote. "?printable=yes" is then appended. It returns "" when the key is absent, is at
     * index 0, or the value is empty.
     */
    private String getAuthorNote(String s,String reqlang){

        String x_langlinks = "{\"lang\":\""+reqlang+"\",\"url\":";
        int i = s.indexOf(x_langlinks);
        if (i > 0) {
            String s1 = s.substring(i + 1 + x_langlinks.length());
            String s2 = s1.substring(0, s1.indexOf('"'));
            if(s2.length()>0) {
                return  s2 + "?printable=yes";
            }
        }
        return "";
    }

    /**
     * Builds the works list from disk. Each subfolder of mPath/author becomes a work, named by the
     * "Album" field of its Opere.json (empty when the file is missing or unreadable) and pointing
     * at that file's path.
     */
    private void createAuthorDataOffLine(int p){
        String x = MainActivity.author(list[p]);
        File file = new File(mPath, x);
        if (file.exists()) {
            authorTextView.setText(x);
            authorTextView1.setText(x);
            File[] dlist=file.listFiles();
            int k=0;
            for (File ifile : dlist) {
                if(ifile.isDirectory())
                k++;
            }

            alist = new AuthorOpere[k];

            k=0;
            for (File ifile : dlist) {
                if(ifile.isDirectory()) {
                    String s="Opere.json";
                    File jfile= new File(ifile,s);
                    x="";
                    if(jfile.exists()) {
                        x = getFromFile(jfile);
                        try {
                            JSONObject sjo = new JSONObject(x);
                            x = sjo.getString("Album");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    alist[k] = new AuthorOpere(x+"|"+ifile.getAbsolutePath()+"/"+s);
                    k++;
                }
            }
        }

        // Saved works carry no Wikipedia link, so the note is cleared and the author image is
        // hidden.
        authorNote = "";
        mImageView2.setImageAlpha(0);

        aRecyclerView.swapAdapter(new OperasAdapter(mPath.getAbsolutePath()+"/"+MainActivity.author(list[p]),alist),true);
        ((OperasAdapter)aRecyclerView.getAdapter()).setItemListClickListener(new OperasAdapter.ItemListClickListener() {
            public void onItemClick(int p) {
                opereTextView.setText(((OperasAdapter) aRecyclerView.getAdapter()).mDataset[p].getName());
                // Works read from disk still go through loadOpere when connected; loadOpere checks
                // the saved copy first in any case.
                if(isConnected(MainActivity.this))
                loadOpere(p);
                else
                loadOpereOffline(p);
            }
        });

        mainLayout.setVisibility(View.GONE);
        authorLayout.setVisibility(View.VISIBLE);


    }
	/**
	 * Parses an author page. A link to the Italian Wikipedia, or else the Galician one, becomes
	 * authorNote. The works list under the "Elenco opere" heading then fills alist, and the works
	 * level is shown only when that heading is found.
	 */
	private void createAuthorData(final int p,String s) {
        String loclang="it";
        alist= null;
        authorNote="";

        int i = s.indexOf("://it.wikipedia.org");
        if(i<0) {
            i = s.indexOf("://gl.wikipedia.org");
            loclang="gl";
        }

        if (i > 0) {

            // The match starts at "://", so the link runs to the next '"' and the "http" prefix
            // restores the scheme; s1 is the page title, the last path segment.
            authorNote = s.substring(i);
            if(authorNote!=null) authorNote= authorNote.substring(0,authorNote.indexOf('"'));
            final String s1 = authorNote.substring(authorNote.lastIndexOf('/')+1);
            authorNote = "http" + authorNote + "?printable=yes";

            // When the UI language differs from the edition found, the langlinks API is asked for
            // the same title. The local link stays in authorNote until a reply replaces it.
            if(!lang.equals(loclang)) {
                final String sx="http://"+loclang+".wikipedia.org/w/api.php?action=query&titles="+s1+"&format=json&prop=langlinks&redirects&llprop=url";

                Ion.with(this)
                        .load(sx)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String s) {
                                if(s!=null && s.length() > 1) {

                                    String x = getAuthorNote(s,lang);

                                    // no link in the requested language: fall back to the default one
                                    if(x.length()<1){
                                        Ion.with(MainActivity.this)
                                        .load(sx+"&lllang="+deflang)
                                        .asString()
                                        .setCallback(new FutureCallback<String>() {
                                            @Override
                                            public void onCompleted(Exception e, String s) {
                                                // Only a non-empty link for deflang replaces
                                                // authorNote; otherwise the local-edition link
                                                // stays.
                                                if(s!=null && s.length() > 1 && getAuthorNote(s,deflang).length() > 0) {
                                                    authorNote = getAuthorNote(s,deflang);
                                                }
                                            }
                                        });
                                    } else
                                    authorNote = x ;
                                }
                            }
                        });
            }
        } else  mImageView2.setImageAlpha(0);

        i = s.indexOf(elenco_opere);

        if (i > 0) {
            int k=0;
            // Skips the heading and one more character, then keeps the body of the first <ul> that
            // follows.
            String ni = s.substring(i + elenco_opere.length() + 1);
            ni = ni.substring(ni.indexOf("<ul>") + 4);
            ni = ni.substring(0, ni.indexOf("</ul>"));

            // Counts "<li " openings to size alist; n++ moves past each match so that the search
            // advances.
            for (int n = 0; n >= 0; ) {
                n = ni.indexOf("<li ", n);
                if (n >= 0) {
                    k++;
                    n++;
                }

            }

            alist = new AuthorOpere[k];

            k = 0;

            String x = MainActivity.author(list[p]);

            authorTextView.setText(x);
            authorTextView1.setText(x);

            // For each item, x runs from the item opening to the next "</a>". The value between
            // the first pair of quotes after "href" becomes the link, and the text after the first
            // '>' past "href" becomes the name, stored as "name|link". Cutting ni at j moves on to
            // the next item.
            while (ni.indexOf("<li ") >= 0) {
                int j = ni.indexOf("<li ") + 4;
                x = ni.substring(j, ni.indexOf("</a>", j + 1));
                x = x.substring(x.indexOf("href") + 4);
                String xx = x;
                x = x.substring(x.indexOf("\"") + 1);
                x = x.substring(0, x.indexOf("\""));
                xx = xx.substring(xx.indexOf(">") + 1);
                alist[k] = new AuthorOpere(xx+"|"+x);
                k++;
                ni = ni.substring(j);
            }

			aRecyclerView.swapAdapter(new OperasAdapter(mPath.getAbsolutePath()+"/"+MainActivity.author(list[p]),alist),true);
			((OperasAdapter)aRecyclerView.getAdapter()).setItemListClickListener(new OperasAdapter.ItemListClickListener() {
				  // Unlike the list built from disk, this listener calls loadOpere without
				  // checking connectivity.
				  public void onItemClick(int p) {
					   opereTextView.setText(((OperasAdapter) aRecyclerView.getAdapter()).mDataset[p].getName());
					  loadOpere(p);
		  }});

            mainLayout.setVisibility(View.GONE);
            authorLayout.setVisibility(View.VISIBLE);

        }
    }

	/**
	 * Tries the saved copy first and fetches the work page only when that yields no track list. On
	 * a page containing "Formato MP3", the description HTML goes to opereAlbum and the MP3 list to
	 * createOpereData; otherwise an error is shown.
	 */
	private void loadOpere(int p){

        opereSelected=p;
        loadOpereOffline(p);
        if(mp3== null) {
            prgDialog = new ProgressDialog(this);
            String s = ((OperasAdapter) aRecyclerView.getAdapter()).mDataset[p].getAlbum();
            s = "http:" + s.substring(6);
            final int op = p;
            final Future<String> future = Ion.with(this)
                    .load(s)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String s) {
                            prgDialog.dismiss();
                            if (s != null && s.indexOf("Formato MP3") > 0) {

                                // The description starts at the post-content div. The part between
                                // the music-label paragraph and the "Artista:" metadata is cut
                                // out, and the text ends before "Cura:", or else before
                                // "Licenza:", when present.
                                opereAlbum = "<html><body>" + s.substring(s.indexOf("<div class=\"post-content\">"));
                                opereAlbum = opereAlbum.substring(0, opereAlbum.indexOf("<p class=\"ll_musica_label\">")) + "<P>" + opereAlbum.substring(opereAlbum.indexOf("<div class=\"ll_metadati_etichetta\">Artista:</div>"));

                                if (opereAlbum.indexOf("<div class=\"ll_metadati_etichetta\">Cura:</div>") > 0)
                                    opereAlbum = opereAlbum.substring(0, opereAlbum.indexOf("<div class=\"ll_metadati_etichetta\">Cura:</div>"));
                                else if (opereAlbum.indexOf("<div class=\"ll_metadati_etichetta\">Licenza:</div>") > 0)
                                    opereAlbum = opereAlbum.substring(0, opereAlbum.indexOf("<div class=\"ll_metadati_etichetta\">Licenza:</div>"));

                                opereAlbum += "<P>&nbsp</P><P>&nbsp</P></body></html>";

                                // The MP3 list is the block after "Formato MP3", found past
                                // "Formato M3U", up to the first "</ul>".
                                s = s.substring(s.indexOf("Formato M3U"));
                                int k = s.indexOf("Formato MP3");

                                s = s.substring(k);
                                k = s.indexOf("</ul>");
                                s = s.substring(0, k);

                                createOpereData(op, s);
                                // Set only here, after a successful network parse; this is what
                                // enables saving.
                                opereAdapterPosition = op;
                            } else {


                                Utils.showError(MainActivity.this, e != null ? e.getMessage() : "no tracks found, try later");
                            }
                        }
                    });
            // The dialog is shown after the request is issued, and cancelling it cancels that
            // request.
            s = ((OperasAdapter) aRecyclerView.getAdapter()).mDataset[op].getName();
            prgDialog.setMessage(s);
            prgDialog.setCancelable(true);
            prgDialog.show();
            prgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (future != null) {
                        future.cancel();
                    }
                }
            });
        }
	}

    /**
     * Album is either a web link, which is mapped to mPath/author/dir/Opere.json, or already the
     * path of a local Opere.json. Track i maps to the file "i.mp3" beside it, the same name
     * LoadViewTask writes for index i; an entry without "link" (a heading) stays its title alone.
     */
    private void loadOpereOffline(int p){

        // Cleared first, so that loadOpere can tell from mp3 == null that no saved copy was used.
        mp3= null;
        mp3AdapterPosition=0;
        String  xn= ((OperasAdapter) aRecyclerView.getAdapter()).mDataset[p].getAlbum();

        // A web link is mapped to the folder saveOpere writes, using the author name on screen and
        // the work's folder name.
        if(xn.indexOf("http")==0) {
            xn = mPath.getAbsolutePath() + "/" + authorTextView.getText().toString() + "/" + ((OperasAdapter) aRecyclerView.getAdapter()).mDataset[p].getNameDir()+"/Opere.json";
        }

        File file=new File(xn);

        if(file.exists()){
            // xn becomes the folder path with a trailing slash, the prefix for each "i.mp3".
            xn=xn.substring(0,xn.indexOf("Opere.json"));

            String x = getFromFile(file);
            try {
                JSONObject sjo = new JSONObject(x);
                x = sjo.getString("Album");
                // saveOpere stored the description Base64-encoded; it is decoded back into
                // opereAlbum here.
                opereAlbum =  new String(Base64.decode(sjo.getString("Desc"), Base64.DEFAULT));
                JSONArray sja =  sjo.getJSONArray("Tracks");

                int k = sja.length();

                mp3 = new String[k];

                for(int i=0;i<k;i++){
                    JSONObject sje = sja.getJSONObject(i);
                    mp3[i]=  sje.getString("title")+(sje.has("link") ? "|"+xn+Integer.toString(i)+".mp3" : "");
                }

                bRecyclerView.setAdapter(new MusicsAdapter(mp3));

                bRecyclerView.setVisibility(View.VISIBLE);
                buttonPlay.setVisibility(View.VISIBLE);
                mp3AdapterPosition=0;
                mainLayout.setVisibility(View.GONE);
                authorLayout.setVisibility(View.GONE);
                opereLayout.setVisibility(View.VISIBLE);

                ((MusicsAdapter) bRecyclerView.getAdapter()).setMusicClickListener(this);

                invalidateOptionsMenu();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Turns the scraped MP3 list into mp3 and shows the track level. Two passes run over the same
	 * text: the first counts items, and the second fills them, with the k < length check keeping
	 * it within that count.
	 */
	private void createOpereData(final int p,String s){
		mp3 = null;
		
        int k=0;
        String ni = s;

        while (ni.indexOf("<li>") >= 0) {
            ni = ni.substring(ni.indexOf("<li")+4);
            ni = ni.substring(ni.indexOf("</li>")+5);
            k++;
        }

        mp3 = new String[k];

        k=0;
        ni = s;

        while (ni.indexOf("<li>") >= 0) {

            String x = ni.substring(ni.indexOf("<li")+4);
            x = x.substring(0,x.indexOf("</li>"));

            // A linked item becomes "text|href" with the text HTML-decoded; for example, <li><a
            // href="u.mp3">Track 1</a></li> gives "Track 1|u.mp3". An item without a link becomes
            // "#" plus the text after its first '>', and it is not playable.
            if(x.indexOf("</a>")>-1){
				x=x.substring(x.indexOf("href=\"")+6);
                String xx=x.substring(x.indexOf("\">")+2, x.indexOf("</a>"));
                x= Html.fromHtml(xx)+"|"+x.substring(0,x.indexOf("\""));
            } else {
            	if(x.indexOf('>')>0) {
            		x=x.substring(x.indexOf('>')+1);
            	}
				x="#"+x;
			}

            if(k<mp3.length)
            mp3[k]=x;
            ni = ni.substring(ni.indexOf("</li>")+5);
            k++;
        }
        
        bRecyclerView.setAdapter(new MusicsAdapter(mp3));
        bRecyclerView.setVisibility(View.VISIBLE);
        buttonPlay.setVisibility(View.VISIBLE);
	    mp3AdapterPosition=0;
        mainLayout.setVisibility(View.GONE);
        authorLayout.setVisibility(View.GONE);
        opereLayout.setVisibility(View.VISIBLE);

        ((MusicsAdapter)bRecyclerView.getAdapter()).setMusicClickListener(this);
        invalidateOptionsMenu();

    }

    /**
     * Formats milliseconds as minutes and two-digit seconds, omitting minutes when zero and using
     * no hour field. Adding 100 and dropping the first digit pads the seconds: 5 s gives "105",
     * then "05". Examples: 125400 ms gives "2:05", 45000 ms gives "45", and 3725000 ms gives
     * "62:05".
     */
    private String xtime(int k){

        String x="";

        k=k/1000;
        int m=k/60;
        k=k%60;

        if(m>0) x=Integer.toString(m)+":";

	    String s = Integer.toString(k+100);

        return x+s.substring(1);
    }

    /**
     * Needs mp3 to be set. It removes a leading '@' from each entry and refreshes that row, then
     * restores the play icon and clears the button tag so that single-track taps work again. It
     * also blanks the status and clears paused.
     */
    public void resetMp3(){

        for(int i=0;i<mp3.length;i++){
            if(mp3[i].indexOf('@')==0) {
                mp3[i] = mp3[i].substring(1);
                bRecyclerView.getAdapter().notifyItemChanged(i);
            }
        }

        buttonPlay.setIcon(R.mipmap.ic_play_arrow_grey300_24dp);
        buttonPlay.setTag(null);
        status.setText("");
        paused=false;
        invalidateOptionsMenu();
    }

    /**
     * Plays one track with a dialog showing the title, work, author, time left and progress. It is
     * ignored while album playback owns the button tag. With a track active it stops that track,
     * and when showing is false it returns there, so the call acts as a stop toggle.
     */
    public void onMusicClick(final int p,final Boolean showing) {

        if(buttonPlay.getVisibility() == View.VISIBLE && buttonPlay.getTag() != null){
            return;
        }

	    mp3AdapterPosition=p;
        ((MusicsAdapter) bRecyclerView.getAdapter()).setSelectedItem(mp3AdapterPosition, true);
        music = ((MusicsAdapter) bRecyclerView.getAdapter()).getItemMusic(mp3AdapterPosition);
        brani = ((MusicsAdapter) bRecyclerView.getAdapter()).getItemBrani(mp3AdapterPosition);

        if(mediaPlayer != null && (mediaPlayer.isPlaying() || paused)) {
            mediaPlayer.reset();
            resetMp3();
            invalidateOptionsMenu();
            if(!showing) return;
        }

        // One player is reused; the reset calls elsewhere return it to the idle state that
        // setDataSource needs.
        if(mediaPlayer == null)
        mediaPlayer =  new MediaPlayer();
        mediaPlayer.setLooping(false);

        try {

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            dialog.setIcon(R.mipmap.ic_launcher);

            LayoutInflater inflater = getLayoutInflater();
            View v= inflater.inflate(R.layout.sound, null);
            dialog.setView(v);

            ((TextView) v.findViewById(R.id.textView1)).setText(brani);
            ((TextView) v.findViewById(R.id.textView2)).setText(opereTextView.getText());
            ((TextView) v.findViewById(R.id.textView3)).setText(authorTextView1.getText());

            final TextView txt4 = v.findViewById(R.id.textView4);
            final ProgressBar pg = v.findViewById(R.id.progressBar1);
            pg.setProgress(0);

            dialog.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                    setProgressBarIndeterminateVisibility(false);
                    mediaPlayer.reset();
                    resetMp3();
                    invalidateOptionsMenu();
                }
            });

            final AlertDialog alert  = dialog.create();

            setProgressBarIndeterminateVisibility(true);

            mediaPlayer.setDataSource(music);

            mediaPlayer.setVolume(1.0f, 1.0f);

            // Without showing, playback runs with no dialog.
            if(showing) alert.show();

            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // When the dialog was opened but is no longer showing, for example after it
                    // was dismissed without the cancel button, the next buffering update stops
                    // playback.
                    if(mp.isPlaying()) {
                        txt4.setText(xtime(mp.getDuration() - mp.getCurrentPosition()));
                        status.setText(xtime(mp.getDuration() - mp.getCurrentPosition()));
                        if(showing) {
                            if (alert.isShowing())
                                pg.setProgress(mp.getCurrentPosition());
                            else {
                                mp.reset();
                                resetMp3();
                            }
                        }
                        invalidateOptionsMenu();
                    }
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    pg.setMax(mp.getDuration());
                    txt4.setText(xtime(mp.getDuration()));
                    setProgressBarIndeterminateVisibility(false);
                    mp.start();
                    invalidateOptionsMenu();
                    buttonPlay.setIcon(R.mipmap.ic_pause_grey300_24dp);
                    // The ticker starts only when opereAdapterPosition is -1, that is, for track
                    // lists not parsed by loadOpere's network path.
                    if(opereAdapterPosition==-1)
                        myHandler.postDelayed(UpdateSongTime, 100);
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setProgressBarIndeterminateVisibility(false);
                    buttonPlay.setIcon(R.mipmap.ic_play_arrow_grey300_24dp);
                    mp.reset();
                    resetMp3();
                    alert.dismiss();
                    invalidateOptionsMenu();
                }
            });

            // Preparation is asynchronous, and playback starts in onPrepared.
            mediaPlayer.prepareAsync();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the entry at mp3AdapterPosition without a dialog and chains the next entry on
     * completion; callers point the index at a playable entry first.
     */
    public void playMp3(){

        music = ((MusicsAdapter) bRecyclerView.getAdapter()).getItemMusic(mp3AdapterPosition);
        brani = ((MusicsAdapter) bRecyclerView.getAdapter()).getItemBrani(mp3AdapterPosition);
        ((MusicsAdapter) bRecyclerView.getAdapter()).setSelectedItem(mp3AdapterPosition,true);

        if(mediaPlayer == null)
            mediaPlayer =  new MediaPlayer();
        mediaPlayer.setLooping(false);

        try {
            mediaPlayer.setDataSource(music);
            mediaPlayer.setVolume(1.0f, 1.0f);

            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    if(mp.isPlaying()) {
                        status.setText(xtime(mp.getDuration() - mp.getCurrentPosition()));
                        invalidateOptionsMenu();
                    }
                }});

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    invalidateOptionsMenu();
                    buttonPlay.setIcon(R.mipmap.ic_pause_grey300_24dp);
                    if(opereAdapterPosition==-1)
                        myHandler.postDelayed(UpdateSongTime, 100);

                }});

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setProgressBarIndeterminateVisibility(false);
                    mp.reset();
                    resetMp3();
                    invalidateOptionsMenu();
                    mp3AdapterPosition++;
                    // At the end of the list, also after a last non-playable entry, the index wraps
                    // to 0 and playback stops; it does not restart from the top.
                    if(mp3AdapterPosition>= mp3.length)
                        mp3AdapterPosition=0;
                    else {
	                    if(mp3[mp3AdapterPosition].indexOf("|")<0) //link per scaricare i libri
		                    mp3AdapterPosition++;
	                    if(mp3AdapterPosition>= mp3.length) {
	                        mp3AdapterPosition=0;
	                        return;
	                    }
	                    mp.reset();
                        resetMp3();
                        // Posting runs the next playMp3 after this callback returns. The tag is
                        // set again because resetMp3 cleared it, which keeps single-track taps
                        // blocked during album playback.
                        bRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                playMp3();
                                buttonPlay.setTag(mp3[mp3AdapterPosition]);
                            }});

                    }
                }});

            mediaPlayer.prepareAsync();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles whole-album playback. An active player (playing or paused) is stopped. Otherwise the
     * index is brought into range, one non-playable entry is skipped, and play starts. The button
     * tag set here, and again for each next track, makes onMusicClick ignore single-track taps.
     */
    public void playOpere(){

        if(mediaPlayer != null && (mediaPlayer.isPlaying() || paused)) {
            mediaPlayer.reset();
            resetMp3();
            invalidateOptionsMenu();
        } else {
            if(mp3AdapterPosition>=mp3.length)
                mp3AdapterPosition=0;
            if(mp3[mp3AdapterPosition].indexOf("|")<0) //link per scaricare i libri
                mp3AdapterPosition++;
            if(mp3AdapterPosition>=mp3.length)
                mp3AdapterPosition=0;
            playMp3();
            buttonPlay.setTag(mp3[mp3AdapterPosition]);
        }
    }

	public void loadFile(final String music,File ifile){

    }

	/**
	 * Saves the current work for offline use, only when no download is running and the device is
	 * connected. It creates the folder mPath/author/work and writes Opere.json with the album
	 * name, the Base64 description, and track titles with links. It then deletes old i.mp3 files
	 * and downloads the sources through LoadViewTask.
	 */
	public void saveOpere(){

		if(Tracks==null && isConnected(this)){

			final File file=new File(mPath,authorTextView.getText().toString());

            if(file.exists() || file.mkdirs()){

                // The folder comes from the selected work and the album name from the network
                // position; loadOpere sets both to the same index on success.
                final String nx=alist[opereSelected].getNameDir();
				ofile=new File(file,nx);

                if(ofile.exists() || ofile.mkdirs()){

                    JSONObject sjo = new JSONObject();
                    JSONArray sja = new JSONArray();
		    	    Tracks=new String[mp3.length];
                    try {
                        for(int i=0;i<mp3.length;i++){
                            JSONObject sje = new JSONObject();
				            final String music = ((MusicsAdapter) bRecyclerView.getAdapter()).getItemMusic(i);
				            final String brani = ((MusicsAdapter) bRecyclerView.getAdapter()).getItemBrani(i);
                            sje.put("title", brani);
                            sja.put(i, sje);
                            // Only entries with a source get "link", and loadOpereOffline uses
                            // that key to decide which titles map to an .mp3 file.
                            if(music!=null && music.length()>0) {
                                sje.put("link", music);
				                File efile = new File(ofile,Integer.toString(i)+".mp3");
				                if (efile.exists()) {
					                efile.delete();
				                }
                            }
				            // Entries without a source still occupy their index, so file numbers
				            // match track positions.
				            Tracks[i]=music;
                        }
                        sjo.put("Album", alist[opereAdapterPosition].getName());
                        sjo.put("Desc", Base64.encodeToString(opereAlbum.getBytes(), Base64.DEFAULT));
                        sjo.put("Tracks", sja);
                        writeToFile(sjo.toString(), new File(ofile, "Opere.json"));

                        new LoadViewTask().execute(Tracks);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }}}
	}

	/**
	 * Writes the string's bytes in the platform default charset, replacing the file; errors are
	 * only logged.
	 */
	private void writeToFile(String data,File outFile) {
		try {
			FileOutputStream outputStreamWriter = new FileOutputStream(outFile);
			try {
				outputStreamWriter.write(data.getBytes());
			} finally {
				outputStreamWriter.close();
			}
		}
		catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}

	/**
	 * Reads the file into a buffer of its length and decodes it with the default charset; a
	 * missing file has length 0, so an empty string comes back.
	 */
	private String getFromFile(File inFile) {

		int length=(int) inFile.length();
		byte[] bytes=new byte[length];
		FileInputStream in;
		try {
			in = new FileInputStream(inFile);
			try {
				in.read(bytes);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return new String(bytes);
	}	

    /**
     * Shows the app name, the about text from resources and a contact link in a WebView; newlines
     * become <br> because HTML ignores them.
     */
    public void aboutBox(){

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(R.string.app_name);
        dialog.setCancelable(true);

        WebView text = new WebView(this);
        String opis=getResources().getString(R.string.b_about_1)+"\n"+getResources().getString(R.string.b_about_2)
                + "<br><br><a href='https://play.google.com/store/apps/developer?id=ExampleDeveloper'>more apps from ExampleDeveloper...</a><br>developer@mail.example";

        opis = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body>"+opis+"</body></html>";
        opis= opis.replaceAll("\n", "<br>");

        text.loadDataWithBaseURL(null, opis, "text/html", "utf-8", null);
        dialog.setView(text);

        dialog.setIcon(getApplicationContext().getResources().getDrawable(R.mipmap.ic_launcher));
        dialog.setIcon(R.mipmap.ic_launcher);

        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Chooses mPath once. With external storage mounted, it tries a fixed removable-card path
     * first. Next it tries the last sibling of the primary storage's parent whose name starts with
     * "ext", or the first sibling when none does. Last it tries getExternalSDCardDirectory, which
     * is also where any error leads. Without mounted storage it uses a folder under the app's
     * files directory, not created here.
     */
    public void makeDir() {

        String state;

        if(mPath==null) {

            state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                try {
	                mPath = new File(new File("/mnt/extSdCard/"),"com.milero.liber");
	                mPath.mkdirs();
	                if(!mPath.exists()){
	                    File primaryExtSd= Environment.getExternalStorageDirectory();
	                    File parentDir = new File(primaryExtSd.getParent());
	                    File[] dlist=parentDir.listFiles();
	                    int k=0;
	                    for(int i=0;i<dlist.length;i++){
		                    if(dlist[i].getName().indexOf("ext")==0) {
			                    k=i;
		                    }
					    }
		                mPath= new File(dlist[k].getAbsolutePath()+"/com.milero.liber");
		                mPath.mkdirs();
	                    if(!mPath.exists()){
			                mPath = new File(getExternalSDCardDirectory(),"com.milero.liber");
			                mPath.mkdirs();
                        }
                    }
                } catch (Throwable e) {
	                mPath = new File(getExternalSDCardDirectory(),"com.milero.liber");
                    mPath.mkdirs();
                }
            } else {
                mPath = new File(getFilesDir(),"com.milero.liber");
            }
        }
    }

    /**
     * Returns the first volume root from getSdCardPaths, primary included. When that gives null,
     * it returns the first listable, writable sibling of the primary storage directory, or else
     * the primary directory itself.
     */
    public File getExternalSDCardDirectory(){

        List<String> extSD = getSdCardPaths(this, true);

        if(extSD==null) {

            File file = Environment.getExternalStorageDirectory();
            File rootDir = file.getParentFile();
            File[] files = rootDir.listFiles();

            for (File f : files) {
                if (f.list() != null && f.canWrite()) {
                    if (f.compareTo(file) != 0)
                        return f;
                }
            }
            return file;
       }

        else {
	        return new File(extSD.get(0));
	    }

    }

    /**
     * Lists the root of each mounted storage volume, found from the app's per-volume cache
     * folders, and returns null rather than an empty list. With a single volume it returns null
     * when that volume is absent or unmounted, or when primary storage is excluded and emulated.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static List<String> getSdCardPaths(final Context context, final boolean includePrimaryExternalStorage) {

        final File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);
        if (externalCacheDirs==null || externalCacheDirs.length==0)
            return null;
        if (externalCacheDirs.length == 1) {
            if (externalCacheDirs[0] == null)
                return null;
            final String storageState = EnvironmentCompat.getStorageState(externalCacheDirs[0]);
            if (!Environment.MEDIA_MOUNTED.equals(storageState))
                return null;
            if (!includePrimaryExternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Environment.isExternalStorageEmulated())
                return null;
        }
        final List<String> result = new ArrayList<>();
        // Index 0 is the primary volume; it is added when requested or when it is the only volume.
        if (includePrimaryExternalStorage || externalCacheDirs.length == 1)
            result.add(getRootOfInnerSdCardFolder(externalCacheDirs[0]));
        for (int i = 1; i < externalCacheDirs.length; ++i) {
            final File file = externalCacheDirs[i];
            if (file == null)
                continue;
            final String storageState = EnvironmentCompat.getStorageState(file);
            if (Environment.MEDIA_MOUNTED.equals(storageState))
                result.add(getRootOfInnerSdCardFolder(externalCacheDirs[i]));
        }
        if (result.isEmpty())
            return null;
        return result;
    }

    // walks up while the parent is on the same volume (same total space)
    private static String getRootOfInnerSdCardFolder(File file) {
        // Example: starting from a cache folder on a card, the loop climbs while each parent
        // reports the same total space, and stops at the card's root when the next parent is on
        // another volume.
        if (file == null)
            return null;
        final long totalSpace = file.getTotalSpace();
        while (true) {
            final File parentFile = file.getParentFile();
            if (parentFile == null || parentFile.getTotalSpace() != totalSpace)
                return file.getAbsolutePath();
            file = parentFile;
        }
    }

    /**
     * Counts only Wi-Fi and mobile as connected; any other network type, or no active network,
     * gives false.
     */
    public static boolean isConnected(Context con){

	    ConnectivityManager cm =
			    (ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    return activeNetwork != null &&
			    (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
    }
}
