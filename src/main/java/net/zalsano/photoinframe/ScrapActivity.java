/*
 * Runs a scrapbook editor. The image uris passed in the launching intent are decoded in the
 * background, and each becomes a ScrapView with a random tilt inside root_layout. Tool panels add
 * stickers, text labels, a frame overlay, tone-curve filters and backgrounds. scrapList, uris_list
 * and bmps are parallel lists kept in the same order, and currentImage and currentImageIndex pick
 * the entry that the flip, crop, layer and filter actions use; dispatchTouchEvent sets both when a
 * scrap is tapped. Panels are static ViewGroups switched through showView, hideView and hideAll,
 * and asset or store listings load in AsyncTasks wrapped by showLoading and hideLoading. The
 * finished square layout is rendered to a bitmap for saving or sharing, and closing asks for
 * confirmation, then waits for an interstitial before finishing.
 */
package net.zalsano.photoinframe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Scrapbook editor that places the selected images as movable scraps with stickers, texts, frames and backgrounds
 */
public class ScrapActivity extends AppCompatActivity implements AmbilWarnaDialog.OnAmbilWarnaListener, InterstitialAdListener {

    /**
     * Log tag for the folder listings, store paths and frame data written with Log.i throughout
     * this activity.
     */
    String TAG = "scrap_activity";

    /**
     * Display size in pixels, read once in onCreate. screen_width sets the side of the square
     * canvas, the button thumbnails (a fifth or a seventh of it) and the per-photo decode target.
     */
    private int screen_width;
    private int screen_height;

    /**
     * Used by dispatchTouchEvent to turn raw touch y into content coordinates. mToolBarHeight is a
     * fixed 50 dp converted to pixels, and mStatusBarHeight comes from getStatusBarHeight.
     */
    int mToolBarHeight;
    int mStatusBarHeight;

    /**
     * Request codes for startActivityForResult. onActivityResult tells results apart by these
     * values, and the crop screen uses the literal 1, so none of them may equal 1 or each other.
     */
    static final int ADD_IMAGE_RESULT = 659;
    static final int BACKGROUNDS_STORE_RESULTS = 137;
    static final int FRAMES_STORE_RESULTS = 138;
    private static final int NONE = 0;
    static final int STICKERS_STORE_RESULTS = 136;

    /**
     * Application context, set in onCreate. It is used for file paths, image decoding and some
     * toasts; dialogs and new views use ScrapActivity.this instead.
     */
    Context context;

    //Views
    public static ViewGroup scrapLayout;

    /**
     * Panels and buttons are held in static fields so the static helpers hideAll,
     * removeButtonsColors, showView and hideView can reach them. onCreate reassigns them each
     * time, so they point at the views of the most recently created editor.
     */
    public static ViewGroup backgroundsInNav;
    public static ViewGroup framesNav;
    public static ViewGroup backgroundsPackNav;
    public static ViewGroup trans_layout;
    public RelativeLayout root_layout;

    /**
     * backgroundsPackLayout holds one button per background pack, and store packs are inserted at
     * index 2. backgroundsInLayout holds the thumbnails of one pack, which showBackgrounds clears
     * and rebuilds.
     */
    public static ViewGroup backgroundsPackLayout;
    public static ViewGroup backgroundsInLayout;

    public static ViewGroup backgroundsPackScroll;
    public static ViewGroup backgroundsInScroll;
    public static ViewGroup framesLayout;

    /**
     * text_nav holds the label tools and stickers_nav holds the sticker grid. stickersBtnsLayout
     * is the strip of pack buttons, where store packs are inserted at index 0.
     */
    public static ViewGroup text_nav;
    public static ViewGroup stickers_nav;
    public static ViewGroup stickersBtnsLayout;
    private static ImageView backgroundsBackBtn;

    private static ImageView background_b;
    private static ImageView special_emoji_b;
    private static ImageView text_b;
    private static ImageView text_color_b;
    private static ImageView text_type_b;
    private static ImageView text_minus_b;
    private static ImageView text_plus_b;
    private static ImageView places_emoji_b;
    private static ImageView objects_emoji_b;
    private static ImageView smiley_emoji_b;
    private static ImageView nature_emoji_b;
    private static ImageView symbols_emoji_b;
    private static ImageView text_remove_b;
    private static ImageView text_font_b;
    private static ImageView stickers_b;
    private static ImageView flipVerBtn;
    private static ImageView flipHorBtn;
    /**
     * Frame overlay image. Code that adds or reorders scraps calls bringToFront on it again so the
     * frame stays drawn above the photos.
     */
    private static ImageView frameImg;

    private static ImageView dropUpBtn;
    private static ImageView dropDownBtn;
    private static ImageView cropBtn;
    private static ImageView borderBtn;
    private static ImageView addImageBtn;
    private static ImageView storeStickersBtn;

    //Filters
    public static ViewGroup filtersNav;
    private static ImageView filtersBtn;
    public static ViewGroup filtersLayout;

    private static ImageView framesBtn;
    private static ImageView framesStoreBtn;

    //Backgrounds
    private static ImageView backgroundStoreBtn;
    private static ImageView backgroundsRemoveBtn;
    private static ImageView backgroundsColorBtn;
    private static ImageView backgroundsPatternsBtn;
    private static ImageView backgroundsObjectsBtn;
    private static ImageView backgroundsLoveBtn;
    private static ImageView backgroundsDotsBtn;
    private static ImageView backgroundsLinesBtn;

    public static ViewGroup fonts_nav;
    public static ViewGroup background_nav;
    public static ViewGroup patterns_nav;
    public static ViewGroup bars_layout;
    /**
     * Same view as the SeekBar looked up again further down in onCreate. current_padding starts at
     * 5, and each layout in riv_list receives it on all four sides when the slider moves or a
     * panel is closed with back.
     */
    SeekBar padding_seek;
    public static int current_padding = 5;
    static GridView stickersGrid;

    public static ViewGroup collage_layout;

    public static ViewGroup actions_layout;

    //Ads
    RelativeLayout ad_layout;
    /**
     * The scrap last tapped, and its position in scrapList, uris_list and bmps. currentImage is
     * null and the index is 0 until dispatchTouchEvent selects a scrap.
     */
    ScrapView currentImage;
    int currentImageIndex;
    private AdView adView;
    private InterstitialAd interstitialAd;

    /**
     * A new interstitial is created on each call, with this activity as its listener. The ad is
     * only requested here: onAdLoaded shows it, and onInterstitialDismissed or onError finishes
     * the editor.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID");
        interstitialAd.setAdListener(this);

        interstitialAd.loadAd();
    }

    /**
     * This only runs after the user has confirmed closing in the dialog, so a failed request ends
     * the editor at once instead of leaving it open.
     */
    @Override
    public void onError(Ad ad, AdError error) {
        // The interstitial is only loaded on closing, which goes on without it.
        finish();
    }

    /**
     * Shows the ad as soon as it arrives. interstitialAd is assigned before loadAd is called, so
     * the field is set by the time this callback runs.
     */
    @Override
    public void onAdLoaded(Ad ad) {

        if (interstitialAd != null) {
            interstitialAd.show();
        }

    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    /**
     * Completes the close flow started by the confirmation dialog: the editor ends only after the
     * user dismisses the ad.
     */
    @Override
    public void onInterstitialDismissed(Ad ad) {
        finish();
    }

    /**
     * Inflates the save and share actions; onOptionsItemSelected handles their ids.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_scrap, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The Up arrow first runs checkBack, which either asks to close or shuts the open panels. Its
     * id matches no case below, so it then falls to the default branch and goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            checkBack();
        }
// Take appropriate action for each action item click
        switch (item.getItemId()) {
            case R.id.share_on_instagram_btn:
                shareOnInstagram();
                return true;
            case R.id.save_image_btn:
                savePhoto();
                return true;
            case R.id.share_other_btn:
                shareOnOther();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * images_count is set once to the number of uris in the intent before decoding. It is the
     * divisor for every later decode size, including added and cropped images.
     */
    int images_count = 0;
    /**
     * text_array holds up to total_texts (10) labels, and current_texts_in_array is both the count
     * and the next free slot. A removed label is only set to GONE, so it keeps its slot and still
     * counts toward the limit of 10.
     */
    int current_texts_in_array = 0;

    int total_texts = 10;

    TextView[] text_array = new TextView[total_texts];
    private int clicks_count = 0;
    /**
     * Display density cut down to an int, so 2.625 becomes 2 and 1.5 becomes 1. It scales the
     * 5-unit margins and paddings of the thumbnail buttons.
     */
    int density;
    /**
     * mStickers and scrapList follow the StickerView and ScrapView children of root_layout.
     * dispatchTouchEvent hit-tests in list order, and the order of scrapList matches uris_list and
     * bmps.
     */
    ArrayList<StickerView> mStickers = new ArrayList<StickerView>();
    ArrayList<ScrapView> scrapList = new ArrayList<ScrapView>();

    private ArrayList<String> uris_list = new ArrayList<>();
    ArrayList<Bitmap> bmps = new ArrayList<>();
    ArrayList<RelativeLayout> riv_list = new ArrayList<>();

    /**
     * Reports the screen start to analytics; onStop sends the matching stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /**
     * Releases the banner and the interstitial. hideLoading dismisses any open progress dialog so
     * it is not left on a window that is going away.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        hideLoading();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Looks up the platform dimen named status_bar_height. If getIdentifier returns 0 because no
     * such resource exists, the height is 0 and touch offsets use only the toolbar height.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Square params one fifth of the screen wide, shared by every background thumbnail in
     * showBackgrounds. showFilters and showFrames build their own local params with the same name.
     */
    LinearLayout.LayoutParams aparams;
    /**
     * The label that the text tools edit. It is set when a label is created and stays null until
     * then, which is why those tools catch NullPointerException.
     */
    public static TextView current_text;
    /**
     * Color the color dialog opens with, and the starting value of the background fade. 0 means
     * nothing has been picked yet, and openDialog then opens at white. It is overwritten with
     * every color confirmed in openDialog, text colors included.
     */
    private int current_backgroud_color;
    ImageView back_view;

    /**
     * One tone-curve filter shared by all filter buttons; each tap reloads it from the chosen
     * curve asset before gpuImage applies it to each photo.
     */
    GPUImageToneCurveFilter filter;
    GPUImage gpuImage;
    GPUImage gpufilter;
    /**
     * Last typeface created. showFonts sets it for each preview and again when a font is tapped,
     * and the tapped font's background task then applies it to current_text.
     */
    Typeface currnt_font;
    Float text_size;
    /**
     * Added to the base label size, so a new label is 1 + 32 = 33 sp.
     */
    float mRatio = 1;
    /**
     * Read from preferences in onCreate. save_on_share decides whether shareOnInstagram shows the
     * saved path in a toast.
     */
    boolean save_on_share;
    boolean suggested_color;

    /**
     * Binds every panel and button, reads the output settings, places the banner, wires all tool
     * listeners, and rebuilds the store pack buttons from preferences. It then decodes the
     * intent's images in the background and turns each into a scrap.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the shared Tracker instance.
        setContentView(R.layout.activity_scrap);
        MyApplication application = (MyApplication) getApplication();
        application.getTracker(MyApplication.TrackerName.APP_TRACKER);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // 50 dp converted to pixels, for example 150 px at density 3.
        mStatusBarHeight = getStatusBarHeight();
        mToolBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

        root_layout = (RelativeLayout) findViewById(R.id.root);
        back_view = (ImageView) findViewById(R.id.back_v);
        background_nav = (ViewGroup) findViewById(R.id.backgrounds_nav);
        fonts_nav = (ViewGroup) findViewById(R.id.fonts_nav);
        text_nav = (ViewGroup) findViewById(R.id.text_nav);
        bars_layout = (ViewGroup) findViewById(R.id.sliders_layout);
        stickersBtnsLayout = (ViewGroup) findViewById(R.id.stickers_btns_layout);

        backgroundsPackLayout = (ViewGroup) findViewById(R.id.backgrounds_pack_layout);
        backgroundsPackScroll = (ViewGroup) findViewById(R.id.backgrounds_pack_scroll);
        backgroundsInLayout = (ViewGroup) findViewById(R.id.backgrounds_in_layout);
        backgroundsInScroll = (ViewGroup) findViewById(R.id.backgrounds_in_scroll);

        backgroundsInNav = (ViewGroup) findViewById(R.id.backgrounds_in_nav);
        backgroundsPackNav = (ViewGroup) findViewById(R.id.backgrounds_pack_nav);
        filtersLayout = (ViewGroup) findViewById(R.id.effects_layout);
        filtersNav = (ViewGroup) findViewById(R.id.effects_nav);

        scrapLayout = (ViewGroup) findViewById(R.id.scrap_layout);

        framesNav = (ViewGroup) findViewById(R.id.frames_nav);
        framesLayout = (ViewGroup) findViewById(R.id.frames_layout);

        padding_seek = (SeekBar) findViewById(R.id.padding_slider);
        stickers_nav = (ViewGroup) findViewById(R.id.stickers_nav);
        stickersGrid = (GridView) findViewById(R.id.stickers_grid);

        background_b = (ImageView) findViewById(R.id.background_btn);
        text_b = (ImageView) findViewById(R.id.text_btn);

        text_color_b = (ImageView) findViewById(R.id.text_color_btn);
        text_type_b = (ImageView) findViewById(R.id.text_type_btn);
        text_minus_b = (ImageView) findViewById(R.id.text_minus_btn);
        text_plus_b = (ImageView) findViewById(R.id.text_plus_btn);
        text_remove_b = (ImageView) findViewById(R.id.text_remove_btn);
        text_font_b = (ImageView) findViewById(R.id.text_font_btn);
        flipVerBtn = (ImageView) findViewById(R.id.flip_v_btn);
        flipHorBtn = (ImageView) findViewById(R.id.flip_h_btn);
        stickers_b = (ImageView) findViewById(R.id.stickers_btn);
        storeStickersBtn = (ImageView) findViewById(R.id.stickers_store_btn);

        backgroundsBackBtn = (ImageView) findViewById(R.id.backgrounds_back_btn);
        backgroundsLinesBtn = (ImageView) findViewById(R.id.backgrounds_lines_btn);
        backgroundsDotsBtn = (ImageView) findViewById(R.id.backgrounds_dots_btn);

        backgroundsLoveBtn = (ImageView) findViewById(R.id.backgrounds_love_btn);
        backgroundsObjectsBtn = (ImageView) findViewById(R.id.backgrounds_objects_btn);
        backgroundsPatternsBtn = (ImageView) findViewById(R.id.backgrounds_patterns_btn);
        backgroundsRemoveBtn = (ImageView) findViewById(R.id.backgrounds_remove_btn);
        backgroundsColorBtn = (ImageView) findViewById(R.id.backgrounds_color_btn);
        backgroundStoreBtn = (ImageView) findViewById(R.id.backgrounds_store_btn);
        addImageBtn = (ImageView) findViewById(R.id.add_image_btn);

        borderBtn = (ImageView) findViewById(R.id.borders_btn);

        dropUpBtn = (ImageView) findViewById(R.id.drop_up_btn);
        dropDownBtn = (ImageView) findViewById(R.id.drop_down_btn);
        cropBtn = (ImageView) findViewById(R.id.image_crop_btn);

        filtersBtn = (ImageView) findViewById(R.id.filters_btn);

        framesBtn = (ImageView) findViewById(R.id.frames_btn);
        framesStoreBtn = (ImageView) findViewById(R.id.frames_store_btn);

        smiley_emoji_b = (ImageView) findViewById(R.id.smiley_emoji_btn);
        symbols_emoji_b = (ImageView) findViewById(R.id.symbols_emoji_btn);
        places_emoji_b = (ImageView) findViewById(R.id.places_emoji_btn);
        objects_emoji_b = (ImageView) findViewById(R.id.objects_emoji_btn);
        nature_emoji_b = (ImageView) findViewById(R.id.nature_emoji_btn);
        special_emoji_b = (ImageView) findViewById(R.id.special_emoji_btn);

        frameImg = (ImageView) findViewById(R.id.frameImg);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screen_width = size.x;
        screen_height = size.y;

        // The int cast drops the fraction, as noted on the field.
        density = (int) getApplicationContext().getResources().getDisplayMetrics().density;
        context = getApplicationContext();
        filter = new GPUImageToneCurveFilter();
        gpufilter = new GPUImage(this);
        gpuImage = new GPUImage(this);

        // Each setting is stored as an index into a resource string array and then read from that
        // array. If no value is saved, type uses index 0 and quality and size use index 3. A
        // stored index outside an array's bounds would throw here.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        photo_type = getResources().getStringArray(R.array.photoTypeValues)[prefs.getInt("photo_type", 0)];
        image_quality = Integer.parseInt(getResources().getStringArray(R.array.photoQualityValues)[prefs.getInt("photo_quality", 3)]);
        save_on_share = prefs.getBoolean("save_on_share", false);
        suggested_color = prefs.getBoolean("suggested_color", false);
        image_size = Integer.parseInt(getResources().getStringArray(R.array.photoSizeValues)[prefs.getInt("photo_size", 3)]);

        // The banner goes into ad_layout. root_layout is placed below that view, and
        // dispatchTouchEvent subtracts its height from touch y.
        ad_layout = (RelativeLayout) findViewById(R.id.ad_layout);
        adView = new AdView(this, "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_320_50);
        ad_layout.addView(adView);
        adView.loadAd();
        aparams = new LinearLayout.LayoutParams(screen_width / 5, screen_width / 5);
        fonts_board = (LinearLayout) findViewById(R.id.fonts_layout);

        // Rebuilds the frame list each time the panel opens. showFrames clears framesLayout first,
        // so frames added through the store appear without duplicates.
        framesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unselectTexts();
                hideAll();

                showFrames();

                showView(framesNav);
            }
        });

        // Opens the store for frames, using the type string borders; the chosen frame comes back
        // under FRAMES_STORE_RESULTS.
        framesStoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ScrapActivity.this, StoreActivity.class);
                i.putExtra("store_type", "borders");
                startActivityForResult(i, FRAMES_STORE_RESULTS);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        // Filter buttons are built once. filters_loaded is set as soon as showFilters starts its
        // task, so a second tap while it is still loading does not add a second set.
        filtersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unselectTexts();
                hideAll();
                try {
                    if (!filters_loaded) {
                        showFilters();
                        filters_loaded = true;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                showView(filtersNav);
            }
        });

        // Puts the selected scrap at child index 1 of its parent, below every child after it, and
        // then moves its entries to the front of all three lists so list order still follows
        // drawing order. Example: lists [A, B, C] with index 2 become [C, A, B] with index 0.
        dropDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendViewToBack(currentImage);
                root_layout.invalidate();

                scrapList.remove(currentImageIndex);
                scrapList.add(0, currentImage);

                String currentUri = uris_list.get(currentImageIndex);
                uris_list.remove(currentImageIndex);
                uris_list.add(0, currentUri);

                Bitmap currentBmp = bmps.get(currentImageIndex);
                bmps.remove(currentImageIndex);
                bmps.add(0, currentBmp);

                currentImageIndex = 0;

                frameImg.bringToFront();
                root_layout.invalidate();
            }
        });
        // Raises the selected scrap and moves its entries to the end of the lists. Example: [A, B,
        // C] with index 0 becomes [B, C, A] with index 2. The frame and then each sticker are
        // raised after it, so stickers end above the frame and the frame above the photos.
        dropUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScrapView sv = scrapList.get(currentImageIndex);
                sv.bringToFront();
                scrapList.remove(currentImageIndex);
                scrapList.add(scrapList.size(), currentImage);

                String currentUri = uris_list.get(currentImageIndex);
                uris_list.remove(currentImageIndex);
                uris_list.add(uris_list.size(), currentUri);

                Bitmap currentBmp = bmps.get(currentImageIndex);
                bmps.remove(currentImageIndex);
                bmps.add(bmps.size(), currentBmp);

                currentImageIndex = uris_list.size() - 1;

                frameImg.bringToFront();
                for(StickerView stickerView : mStickers){
                    stickerView.bringToFront();
                }
                root_layout.invalidate();
            }
        });
        // Sends the uri of the selected image to CropActivity under request code 1. The cropped
        // result replaces that image's uri and bitmap in onActivityResult.
        cropBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent i = new Intent(ScrapActivity.this, CropActivity.class);
                i.putExtra("image_uri", Uri.parse(uris_list.get(currentImageIndex)));
                startActivityForResult(i, 1);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });
        // Flip mode 1 for the vertical button (mode 2 on the next button). The flipped bitmap
        // replaces the entry in bmps and is passed to setWaterMark with false and 0, where
        // addScrap passes true and a random angle. The catch covers currentImage still being null
        // before any tap.
        flipVerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    bmps.set(currentImageIndex, ImageEffects.flip(bmps.get(currentImageIndex), 1));
                    currentImage.setWaterMark(bmps.get(currentImageIndex), false, 0);
                    currentImage.setFocusable(true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        flipHorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    bmps.set(currentImageIndex, ImageEffects.flip(bmps.get(currentImageIndex), 2));
                    currentImage.setWaterMark(bmps.get(currentImageIndex), false, 0);
                    currentImage.setFocusable(true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // Toggles one border setting for every scrap. addScrap also applies isWithBorder, so
        // scraps added later match.
        borderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isWithBorder = !isWithBorder;

                for (int i = 0; i < scrapList.size(); i++) {
                    ScrapView sv = scrapList.get(i);
                    sv.setBorder(isWithBorder);
                }
            }
        });

        backgroundsColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBackgroundColor();
            }
        });
        backgroundsRemoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBackgroundNull();
            }
        });
        // Goes back from a pack's thumbnails to the list of packs, closing every other panel and
        // clearing text selection.
        backgroundsBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeButtonsColors();
                hideAll();
                unselectTexts();

                showView(background_nav);
                showView(backgroundsPackNav);
            }
        });
        backgroundStoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ScrapActivity.this, StoreActivity.class);
                i.putExtra("store_type", "backgrounds");
                startActivityForResult(i, BACKGROUNDS_STORE_RESULTS);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        // Caps the collage at 6 scraps; below that, picks one image from the media store, which
        // onActivityResult appends under ADD_IMAGE_RESULT.
        addImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scrapList.size() >= 6) {
                    Toast.makeText(ScrapActivity.this, R.string.collage_total_images_alert, Toast.LENGTH_SHORT).show();
                } else {
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryIntent, ADD_IMAGE_RESULT);
                }
            }
        });
        // Each built-in pack button clears the highlight on its siblings, marks itself, lists
        // assets under backgrounds/<name>, and swaps the pack bar for the thumbnail bar.
        backgroundsDotsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClicksCount();

                unselectButtons(backgroundsPackLayout);

                v.setBackgroundResource(R.drawable.buttons_border);
                showBackgrounds("dots", true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);
            }
        });
        backgroundsLinesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClicksCount();

                unselectButtons(backgroundsPackLayout);

                v.setBackgroundResource(R.drawable.buttons_border);
                showBackgrounds("lines", true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);
            }
        });
        backgroundsPatternsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClicksCount();

                unselectButtons(backgroundsPackLayout);

                v.setBackgroundResource(R.drawable.buttons_border);
                showBackgrounds("patterns", true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);
            }
        });
        backgroundsObjectsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClicksCount();

                unselectButtons(backgroundsPackLayout);

                v.setBackgroundResource(R.drawable.buttons_border);
                showBackgrounds("objects", true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);
            }
        });
        backgroundsLoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClicksCount();

                unselectButtons(backgroundsPackLayout);

                v.setBackgroundResource(R.drawable.buttons_border);
                showBackgrounds("love", true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);
            }
        });

        storeStickersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ScrapActivity.this, StoreActivity.class);
                i.putExtra("store_type", "stickers");
                startActivityForResult(i, STICKERS_STORE_RESULTS);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });
        // The main sticker button always opens the special pack and highlights its button,
        // whichever pack was shown last.
        stickers_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClicksCount();
                hideAll();
                unselectButtons(stickersBtnsLayout);
                special_emoji_b.setBackgroundResource(R.drawable.buttons_border);
                showStickers("emoji/special", true);
                showView(stickers_nav);
            }
        });
        // Each emoji button names a folder under the stickers assets directory; showStickers lists
        // it and fills the grid.
        smiley_emoji_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClicksCount();
                hideAll();
                unselectButtons(stickersBtnsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                showView(stickers_nav);
                showStickers("emoji/smiley", true);
            }
        });
        nature_emoji_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClicksCount();
                hideAll();
                unselectButtons(stickersBtnsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                showView(stickers_nav);
                showStickers("emoji/nature", true);
            }
        });
        special_emoji_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClicksCount();
                unselectButtons(stickersBtnsLayout);

                v.setBackgroundResource(R.drawable.buttons_border);
                hideAll();
                showView(stickers_nav);
                showStickers("emoji/special", true);
            }
        });
        symbols_emoji_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClicksCount();
                unselectButtons(stickersBtnsLayout);

                v.setBackgroundResource(R.drawable.buttons_border);
                hideAll();
                showView(stickers_nav);
                showStickers("emoji/symbols", true);
            }
        });
        places_emoji_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClicksCount();
                unselectButtons(stickersBtnsLayout);

                v.setBackgroundResource(R.drawable.buttons_border);
                hideAll();
                showView(stickers_nav);
                showStickers("emoji/places", true);
            }
        });
        objects_emoji_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClicksCount();
                hideAll();
                unselectButtons(stickersBtnsLayout);

                v.setBackgroundResource(R.drawable.buttons_border);
                showView(stickers_nav);
                showStickers("emoji/objects", true);
            }
        });

        // Rebuilds the store sticker packs saved as a JSON array. Each entry's folder key names a
        // directory under the app's files dir whose icon is <folder>/<folder>.png. Each button is
        // inserted at index 0, so [p1, p2] gives p2 first and p1 second, both ahead of the
        // built-in buttons.
        String store_in_json = prefs.getString("stickers_store_in", "[]");
        try {
            JSONArray store_in = new JSONArray(store_in_json);
            for (int i = 0; i < store_in.length(); i++) {

                final JSONObject j = store_in.getJSONObject(i);


                ImageView newStickers = new ImageView(ScrapActivity.this);

                newStickers.setPadding(10, 10, 10, 10);

                File outputFile = new File(context.getFilesDir().getAbsolutePath());
                Log.i(TAG, "store file: " + outputFile.getAbsolutePath());
                Bitmap b = ImageLoader.getInstance().loadImageSync("file:///" + outputFile.getAbsolutePath() + "/" + j.getString("folder") + "/" + j.getString("folder") + ".png");

                newStickers.setImageBitmap(b);
                newStickers.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            unselectButtons(stickersBtnsLayout);
                            v.setBackgroundResource(R.drawable.buttons_border);


                            showStickers(j.getString("folder"), false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The view only has layout params after addView, so the size of one seventh of the
                // screen is set afterwards.
                stickersBtnsLayout.addView(newStickers, 0);
                newStickers.getLayoutParams().height = screen_width / 7;
                newStickers.getLayoutParams().width = screen_width / 7;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        stickersBtnsLayout.getLayoutParams().height = screen_width / 7;

        // Same rebuild for background packs, with a <folder>/<folder>.jpg icon. Each new button
        // goes to index 2, after the first two children, pushing earlier store packs to the right.
        String backgrounds_store = prefs.getString("backgrounds_store_in", "[]");
        try {
            JSONArray backgrounds_store_in = new JSONArray(backgrounds_store);
            for (int i = 0; i < backgrounds_store_in.length(); i++) {

                final JSONObject j = backgrounds_store_in.getJSONObject(i);


                final ImageView newBackgrounds = new ImageView(ScrapActivity.this);

                newBackgrounds.setPadding(10, 10, 10, 10);

                File outputFile = new File(context.getFilesDir().getAbsolutePath());
                Log.i(TAG, "store file: " + outputFile.getAbsolutePath());
                Bitmap b = ImageLoader.getInstance().loadImageSync("file:///" + outputFile.getAbsolutePath() + "/" + j.getString("folder") + "/" + j.getString("folder") + ".jpg");

                newBackgrounds.setImageBitmap(b);
                newBackgrounds.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            checkClicksCount();

                            unselectButtons(backgroundsPackLayout);
                            v.setBackgroundResource(R.drawable.buttons_border);
                            showBackgrounds(j.getString("folder"), false);
                            hideView(backgroundsPackNav);
                            showView(backgroundsInNav);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                backgroundsPackLayout.addView(newBackgrounds, 2);
                newBackgrounds.getLayoutParams().height = screen_width / 5;
                newBackgrounds.getLayoutParams().width = screen_width / 5;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Live padding control: every change is applied at once to each layout in riv_list and
        // kept in current_padding.
        SeekBar seekbar = (SeekBar) findViewById(R.id.padding_slider);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar arg0) {
            }

            public void onStartTrackingTouch(SeekBar arg0) {
            }

            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                current_padding = progresValue;
                for (int i = 0; i < riv_list.size(); i++) {
                    riv_list.get(i).setPadding(current_padding, current_padding, current_padding, current_padding);
                }
            }
        });

        // Allows at most total_texts labels. On a non-empty entry it opens the text tools, creates
        // the label in the next free slot, and marks it as current.
        text_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (current_texts_in_array < total_texts) {
                        checkClicksCount();
                        new MaterialDialog.Builder(ScrapActivity.this)
                                .content(R.string.enter_your_text)
                                .positiveText(R.string.ok)
                                .negativeText(R.string.cancel)
                                .theme(Theme.LIGHT)
                                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                                .input(R.string.enter_text, R.string.empty, false, new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                        // matches("") is true only for an empty string; text made
                                        // only of spaces still creates a label.
                                        String added_text = input.toString();
                                        if (added_text.matches("")) {
                                            Toast.makeText(ScrapActivity.this, R.string.text_empty, Toast.LENGTH_SHORT).show();
                                        } else {

                                            removeButtonsColors();
                                            unselectTexts();
                                            hideAll();
                                            showView(fonts_nav);
                                            showView(text_nav);

                                            // The label is added to root_layout so it is part of
                                            // the rendered image. It gets the selection border,
                                            // becomes current_text, and only then is the counter
                                            // moved to the next slot.
                                            text_array[current_texts_in_array] = new TextView(ScrapActivity.this);

                                            text_array[current_texts_in_array].setText(added_text);
                                            text_array[current_texts_in_array].setSingleLine(true);

                                            text_array[current_texts_in_array].setIncludeFontPadding(false);

                                            // 1 + 32 gives 33 sp, in white and on one line. The -5
                                            // top margin only shifts where the label starts before
                                            // it is dragged.
                                            text_array[current_texts_in_array].setTextSize(mRatio + 32);
                                            text_array[current_texts_in_array].setTextColor(Color.WHITE);
                                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            layoutParams.topMargin = -5;
                                            text_array[current_texts_in_array].setLayoutParams(layoutParams);
                                            text_array[current_texts_in_array].setOnTouchListener(new ScrapTextTouchListener());


                                            root_layout.addView(text_array[current_texts_in_array]);

                                            text_array[current_texts_in_array].setBackgroundResource(R.drawable.text_border);
                                            current_text = text_array[current_texts_in_array];
                                            current_texts_in_array++;

                                        }
                                    }
                                }).callback(new MaterialDialog.ButtonCallback() {
                        }).show();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

        });

        // Builds the font previews on first use only, then shows the font strip.
        text_font_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClicksCount();
                try {
                    if (!fonts_loaded) {
                        showFonts();
                        fonts_loaded = true;
                    }
                    showView(fonts_nav);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens the color dialog with alpha enabled and target 3, which sets the text color of
        // current_text.
        text_color_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClicksCount();
                try {
                    hideView(fonts_nav);
                    openDialog(true, 3);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Pre-fills the dialog with the current label's text and replaces it on confirm. With no
        // label yet, current_text.getText throws and the catch handles it.
        text_type_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClicksCount();
                try {
                    hideView(fonts_nav);
                    removeButtonsColors();

                    String old_text = current_text.getText().toString();
                    new MaterialDialog.Builder(ScrapActivity.this)
                            .content(R.string.enter_your_text)
                            .positiveText(R.string.ok)
                            .negativeText(R.string.cancel)
                            .theme(Theme.LIGHT)
                            .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                            .input("", old_text, new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                    current_text.setText(input.toString());
                                }
                            }).callback(new MaterialDialog.ButtonCallback() {
                    }).show();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX; the plain
        // setTextSize(float) would read it as sp. Example: 33 sp at density 3 is 99 px, and the
        // press makes it 102 px.
        text_plus_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    text_size = current_text.getTextSize();
                    Float new_size = text_size + 3;
                    current_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, new_size);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Same pixel arithmetic downward, 3 px per press; for example 102 px becomes 99 px.
        text_minus_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    text_size = current_text.getTextSize();
                    Float new_size = text_size - 3;
                    current_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, new_size);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Hides the current label with GONE, so it takes no space in the render, but it keeps its
        // slot in text_array.
        text_remove_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClicksCount();
                try {
                    current_text.setVisibility(View.GONE);
                    hideAll();
                    removeButtonsColors();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        background_b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkClicksCount();
                unselectTexts();
                removeButtonsColors();
                hideAll();
                showView(background_nav);
                showView(backgroundsPackNav);
            }

        });

        // Reset before the background decode fills it, so bmps matches uris_list index for index.
        bmps = new ArrayList<>();

        final LinearLayout.LayoutParams views_params = new LinearLayout.LayoutParams(screen_width / 5, screen_width / 5);
        views_params.setMargins(5 * density, 5 * density, 5 * density, 5 * density);

        // Decodes the picked images off the UI thread. Each one is sampled to about screen_width /
        // images_count pixels per side; for example, three images on a 1080 px wide screen give
        // 360. A decode that throws IOException is skipped, and its uri dropped from uris_list.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The intent's list replaces uris_list. If the extras or the list are missing,
                    // the NullPointerException is caught, bmps stays empty, and onPostExecute
                    // takes the cannot-load path.
                    Bundle bd = getIntent().getExtras();
                    uris_list = bd.getStringArrayList("uris_list");

                    images_count = uris_list.size();
                    for (int i = 0; i < uris_list.size(); i++) {
                        try {


                            Bitmap b = Provider.decodeSampledBitmapFromResource(context, Uri.parse(uris_list.get(i)), screen_width / images_count, screen_width / images_count);
                            bmps.add(b);


                        } catch (IOException e) {
                            e.printStackTrace();
                            // Removing and stepping the index back re-reads the same position,
                            // which now holds the next uri. Example: a failure at 1 in [a, b, c]
                            // leaves [a, c], and the next pass decodes c at index 1.
                            uris_list.remove(i--);
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                showLoading();
                unselectTexts();


            }

            @Override
            protected void onPostExecute(Void result) {

                // With one decoded image or none, the user is told and sent back to MainActivity
                // with FLAG_ACTIVITY_CLEAR_TOP.
                if (bmps.size() <= 1) {
                    Toast.makeText(ScrapActivity.this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(ScrapActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

                // Makes the canvas a screen_width square below the ad, so a 1080 px wide screen
                // gives a 1080 by 1080 canvas and the render is always square.
                RelativeLayout.LayoutParams backparams = new RelativeLayout.LayoutParams(screen_width, screen_width);
                backparams.addRule(RelativeLayout.BELOW, ad_layout.getId());
                root_layout.setLayoutParams(backparams);

                // Scraps are added in list order, so each later one draws above the earlier ones
                // and index order matches drawing order.
                for (int i = 0; i < bmps.size(); i++) {
                    addScrap(bmps.get(i));
                }

                back_view.setBackgroundColor(Color.BLACK);
                hideLoading();
            }
        }.execute();
    }

    String photo_type;
    int image_quality;
    int image_res;
    int image_size;

    /**
     * Shares the collage. onPreExecute removes label borders and sticker focus so they are not
     * captured. The layout is rendered and scaled in the background, then Provider.sharePhoto
     * writes it and returns a path, or null on failure. The saved path is shown only when
     * save_on_share is set, and the share intent is built with the flag true.
     */
    public void shareOnInstagram() {
        new AsyncTask<RelativeLayout, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(RelativeLayout... params) {
                Bitmap bmp = null;
                try {
                    bmp = Provider.getCacheBitMap(params[0]);
                    // Scaled to an image_size square. The canvas is square, so proportions are
                    // kept; for example a 1080 px canvas with a size of 2048 is scaled up.
                    bmp = Bitmap.createScaledBitmap(bmp, image_size, image_size, true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return bmp;
            }

            @Override
            protected void onPreExecute() {
                showLoading();
                unselectTexts();
                resetStickersFocus();
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                try {

                    String path = Provider.sharePhoto(getApplicationContext(), result, image_quality, save_on_share, photo_type);
                    if (path == null) {

                        Toast save_toast = Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT);
                        save_toast.show();
                    } else {
                        if (save_on_share) {
                            Toast save_toast = Toast.makeText(context, path, Toast.LENGTH_SHORT);
                            save_toast.show();
                        }
                        Intent intent = Provider.shareIntent("image/*", path, "#luxphotoinframe", true);

                        startActivity(Intent.createChooser(intent, "Share to"));


                    }
                } catch (NullPointerException e) {
                    Toast save_toast = Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT);
                    save_toast.show();
                    e.printStackTrace();
                }

                hideLoading();

            }
        }.execute(root_layout);
    }

    /**
     * Same capture path as shareOnInstagram, but the saved path is always shown and the share
     * intent is built with the flag false.
     */
    public void shareOnOther() {
        new AsyncTask<RelativeLayout, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(RelativeLayout... params) {
                Bitmap bmp = null;
                try {
                    bmp = Provider.getCacheBitMap(params[0]);
                    bmp = Bitmap.createScaledBitmap(bmp, image_size, image_size, true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return bmp;
            }

            @Override
            protected void onPreExecute() {
                showLoading();
                unselectTexts();
                resetStickersFocus();
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                try {

                    String path = Provider.sharePhoto(getApplicationContext(), result, image_quality, save_on_share, photo_type);
                    if (path == null) {

                        Toast save_toast = Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT);
                        save_toast.show();
                    } else {
                        Toast save_toast = Toast.makeText(context, path, Toast.LENGTH_SHORT);
                        save_toast.show();
                        Intent intent = Provider.shareIntent("image/*", path, "#luxphotoinframe", false);

                        startActivity(Intent.createChooser(intent, "Share to"));
                    }
                } catch (NullPointerException e) {
                    Toast save_toast = Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT);
                    save_toast.show();
                    e.printStackTrace();
                }

                hideLoading();

            }
        }.execute(root_layout);
    }


    /**
     * The one progress dialog in use. hideLoading dismisses it and sets it to null, so extra
     * hideLoading calls do nothing.
     */
    private ProgressDialog pd;
    LinearLayout fonts_board;

    String[] fonts_list;

    /**
     * Lists the tone-curve files under assets/filters in the background and adds one button per
     * file. Button i uses Constants.backgrounds_res[i] as its icon, so that array needs at least
     * as many entries as there are curve files.
     */
    public void showFilters() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Void doInBackground(Void... params) {


                try {
                    filters_list = getAssets().list("filters");
                } catch (IOException e) {
                    e.printStackTrace();
                }


                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // filters_list starts as an empty array, so if listing fails the loop adds no
                // buttons.
                for (int i = 0; i < filters_list.length; i++) {
                    ImageView b_button = new ImageView(ScrapActivity.this);

                    LinearLayout.LayoutParams aparams = new LinearLayout.LayoutParams(screen_width / 5, screen_width / 5);
                    int marg = 5 * density;
                    aparams.setMargins(marg, marg, marg, marg);
                    b_button.setLayoutParams(aparams);
                    b_button.setBackgroundColor(Color.TRANSPARENT);
                    b_button.setScaleType(ImageView.ScaleType.CENTER);
                    b_button.setImageResource(Constants.backgrounds_res[i]);
                    final int finalI = i;
                    b_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reloads the shared curve from the tapped file, then decodes each uri
                            // again at the usual size and filters it. Each filter therefore starts
                            // from the source photos, not from an earlier filtered result.
                            new AsyncTask<Void, Void, ArrayList<Bitmap>>() {
                                @Override
                                protected void onPreExecute() {
                                    showLoading();
                                }

                                @Override
                                protected ArrayList<Bitmap> doInBackground(Void... params) {

                                    AssetManager as = getAssets();

                                    try {
                                        InputStream is = as.open("filters/" + filters_list[finalI]);
                                        filter.setFromCurveFileInputStream(is);
                                        is.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }


                                    try {
                                        ArrayList<Bitmap> list = new ArrayList<>();
                                        for (int i = 0; i < uris_list.size(); i++) {

                                            Bitmap b = Provider.decodeSampledBitmapFromResource(context, Uri.parse(uris_list.get(i)), screen_width / images_count, screen_width / images_count);
                                            gpuImage.setImage(b);
                                            gpuImage.setFilter(filter);
                                            list.add(gpuImage.getBitmapWithFilterApplied());
                                        }

                                        return list;
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(ArrayList<Bitmap> result) {

                                    try {

                                        // Filtered bitmap i goes to scrap i, which relies on
                                        // scrapList and uris_list being in the same order.
                                        for(int i = 0; i < scrapList.size(); i++){
                                            ScrapView sv = scrapList.get(i);
                                            sv.setWaterMark(result.get(i), false, 0);
                                            sv.setFocusable(false);
                                        }
                                        result.clear();
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }

                                    hideLoading();
                                }
                            }.execute();
                        }
                    });
                    filtersLayout.addView(b_button);
                }

                hideLoading();
            }
        }.execute();
    }

    /**
     * Lists the files of one background pack, either from assets or from the store folder under
     * the files dir, and shows a thumbnail for each. Tapping a thumbnail loads the full image and
     * sets it as the canvas background.
     */
    private void showBackgrounds(final String backgrounds, final boolean inAssets) {
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected String[] doInBackground(Void... params) {

                String[] ss;
                try {
                    Log.i(TAG, "backgrounds: " + backgrounds);
                    if (inAssets) {
                        ss = getAssets().list("backgrounds/" + backgrounds);
                    } else {
                        File file = new File(context.getFilesDir().getAbsolutePath() + "/" + backgrounds);
                        Log.i(TAG, "backgrounds folder: " + file);
                        ss = file.list();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ss = null;
                }
                return ss;
            }

            @Override
            protected void onPostExecute(String[] result) {
                backgroundsInLayout.removeAllViews();

                for (String r : result) {
                    Log.i(TAG, "res: " + r);
                }

                Log.i(TAG, "res count: " + result.length);

                for (final String background_path : result) {
                    // The <pack>.jpg file is the pack's own icon, the one the store rows in
                    // onCreate load, so it is not listed as a background.
                    if (!background_path.equals(backgrounds + ".jpg")) {
                        ImageView b_button = new ImageView(ScrapActivity.this);

                        b_button.setLayoutParams(aparams);
                        b_button.setPadding(5 * density, 5 * density, 5 * density, 5 * density);
                        b_button.setBackgroundColor(Color.TRANSPARENT);

                        if (inAssets) {
                            // Thumbnails are decoded on the UI thread; store images are fitted to
                            // 128 by 128, while asset images load at full size.
                            b_button.setImageBitmap(ImageLoader.getInstance().loadImageSync("assets://backgrounds/" + backgrounds + "/" + background_path));
                        } else {
                            ImageSize targetSize = new ImageSize(128, 128); // result Bitmap will be fit to this size
                            b_button.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + context.getFilesDir().getAbsolutePath() + "/" + backgrounds + "/" + background_path, targetSize));
                        }


                        b_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                unselectButtons(backgroundsInLayout);
                                v.setBackgroundResource(R.drawable.buttons_border);
                                new AsyncTask<Void, Void, Bitmap>() {

                                    @Override
                                    protected void onPreExecute() {
                                        showLoading();
                                    }

                                    @Override
                                    protected Bitmap doInBackground(Void... params) {
                                        Bitmap bitmap = null;
                                        try {
                                            bitmap = inAssets ? ImageLoader.getInstance().loadImageSync("assets://backgrounds/" + backgrounds + "/" + background_path) :
                                                    ImageLoader.getInstance().loadImageSync("file:///" + context.getFilesDir().getAbsolutePath() + "/" + backgrounds + "/" + background_path);
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }

                                        return bitmap;
                                    }

                                    @Override
                                    protected void onPostExecute(Bitmap result) {
                                        // small images are tiled, larger ones are shown as they are
                                        if (result.getWidth() > 128) {
                                            back_view.setImageBitmap(result);
                                        } else {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), result);
                                                bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                                                // The image is cleared first so the tiled drawable
                                                // behind it is visible.
                                                back_view.setImageBitmap(null);
                                                back_view.setBackground(bitmapDrawable);
                                            } else {
                                                back_view.setImageBitmap(result);
                                            }
                                        }

                                        hideLoading();
                                    }
                                }.execute();
                            }
                        });
                        backgroundsInLayout.addView(b_button);
                    }
                }
                hideLoading();
            }
        }.execute();
    }

    /**
     * Removes the view and re-adds it at index 1, keeping the parent's first child below it. A
     * view with no parent is left as it is.
     */
    public static void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (parent != null) {
            parent.removeView(child);
            parent.addView(child, 1);
        }
    }

    /**
     * Clears any picture, marks the remove button, and sets the canvas background to white.
     */
    private void setBackgroundNull() {
        back_view.setImageBitmap(null);
        unselectButtons(backgroundsPackLayout);
        backgroundsRemoveBtn.setBackgroundResource(R.drawable.buttons_border);

        back_view.setBackgroundColor(Color.WHITE);
    }

    private void setBackgroundColor() {
        try {
            unselectButtons(backgroundsPackLayout);
            backgroundsColorBtn.setBackgroundResource(R.drawable.buttons_border);

            // Alpha is off for the canvas color, and target 1 runs the animated background fade.
            openDialog(false, 1);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the files of one sticker pack and binds them to the grid through StickerAdapter.
     * Tapping a cell loads that file on the UI thread, adds it as a new sticker, and closes the
     * panels.
     */
    private void showStickers(final String stickers, final boolean inAssets) {
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected String[] doInBackground(Void... params) {

                String[] ss;
                try {
                    Log.i(TAG, "stickers: " + stickers);
                    if (inAssets) {
                        ss = getAssets().list("stickers/" + stickers);
                    } else {
                        File file = new File(context.getFilesDir().getAbsolutePath() + "/" + stickers);
                        Log.i(TAG, "stickers folder: " + file);
                        ss = file.list();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ss = null;
                }
                return ss;
            }

            @Override
            protected void onPostExecute(final String[] result) {

                for (String r : result) {
                    Log.i(TAG, "res: " + r);
                }

                Log.i(TAG, "res count: " + result.length);
                StickerAdapter stickersAdapter = new StickerAdapter(ScrapActivity.this, result, stickers, inAssets);
                stickersGrid.setAdapter(stickersAdapter);
                stickersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (inAssets) {
                            addStickerItem(ImageLoader.getInstance().loadImageSync("assets://stickers/" + stickers + "/" + result[position]));
                        } else {
                            addStickerItem(ImageLoader.getInstance().loadImageSync("file:///" + context.getFilesDir().getAbsolutePath() + "/" + stickers + "/" + result[position]));
                        }
                        unselectTexts();
                        hideAll();
                        removeButtonsColors();
                    }
                });

                hideLoading();
            }
        }.execute();
    }

    /**
     * Loaded flags for the font strip and the filter buttons. isWithBorder starts true, so scraps
     * have borders until the border button is pressed.
     */
    Boolean fonts_loaded = false;
    String[] filters_list = new String[0];
    boolean filters_loaded = false;
    boolean isWithBorder = true;

    /**
     * Handles the crop result and the three store results, and appends images picked from the
     * gallery; each branch first checks its own result code.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // result of cropping the current image
        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {
                try {
                    // The cropped uri replaces the old one, so later filter decodes use the
                    // cropped picture. The bitmap is decoded at the same screen_width /
                    // images_count size.
                    Uri file_uri = data.getParcelableExtra("result");
                    uris_list.set(currentImageIndex, String.valueOf(file_uri));


                    Bitmap b = Provider.decodeSampledBitmapFromResource(context, file_uri, screen_width / images_count, screen_width / images_count);
                    bmps.set(currentImageIndex, b);

                    currentImage.setWaterMark(b, true, 0);
                    File file = new File(String.valueOf(file_uri));
                    file.delete();
                } catch (NullPointerException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ScrapActivity.this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
                        }
                    });
                    e.printStackTrace();
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == STICKERS_STORE_RESULTS) {
            // Finds the first stored pack whose id matches the returned id, adds its button at
            // index 0 as onCreate does, and stops at that match.
            if (resultCode == RESULT_OK && data != null) {


                String stickers_id = data.getStringExtra("result");

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String stickers_in_json = prefs.getString("stickers_store_in", "[]");
                Log.i(TAG, "store_in_json: " + stickers_in_json);

                try {
                    JSONArray store_in = new JSONArray(stickers_in_json);
                    for (int storeIndex = 0; storeIndex < store_in.length(); storeIndex++) {
                        final JSONObject j = store_in.getJSONObject(storeIndex);
                        if (j.get("id").equals(stickers_id)) {

                            ImageView newStickers = new ImageView(ScrapActivity.this);

                            newStickers.setPadding(10, 10, 10, 10);

                            File outputFile = new File(context.getFilesDir().getAbsolutePath());
                            Log.i(TAG, "store file: " + outputFile.getAbsolutePath());
                            Bitmap b = ImageLoader.getInstance().loadImageSync("file:///" + outputFile.getAbsolutePath() + "/" + j.getString("folder") + "/" + j.getString("folder") + ".png");

                            newStickers.setImageBitmap(b);
                            newStickers.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        unselectButtons(stickersBtnsLayout);
                                        v.setBackgroundResource(R.drawable.buttons_border);


                                        showStickers(j.getString("folder"), false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            stickersBtnsLayout.addView(newStickers, 0);
                            newStickers.getLayoutParams().height = screen_width / 7;
                            newStickers.getLayoutParams().width = screen_width / 7;
                            break;
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (requestCode == BACKGROUNDS_STORE_RESULTS) {
            // Same lookup for a background pack; its button goes to index 2 like the rows built in
            // onCreate.
            if (resultCode == RESULT_OK && data != null) {


                String backgrounds_id = data.getStringExtra("result");

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String backgrounds_in_json = prefs.getString("backgrounds_store_in", "[]");
                Log.i(TAG, "store_in_json: " + backgrounds_in_json);

                try {
                    JSONArray store_in = new JSONArray(backgrounds_in_json);
                    for (int storeIndex = 0; storeIndex < store_in.length(); storeIndex++) {
                        final JSONObject j = store_in.getJSONObject(storeIndex);
                        if (j.get("id").equals(backgrounds_id)) {

                            ImageView newBackgrounds = new ImageView(ScrapActivity.this);

                            newBackgrounds.setPadding(10, 10, 10, 10);

                            File outputFile = new File(context.getFilesDir().getAbsolutePath());
                            Log.i(TAG, "store file: " + outputFile.getAbsolutePath());
                            Bitmap b = ImageLoader.getInstance().loadImageSync("file:///" + outputFile.getAbsolutePath() + "/" + j.getString("folder") + "/" + j.getString("folder") + ".jpg");

                            newBackgrounds.setImageBitmap(b);
                            newBackgrounds.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        checkClicksCount();

                                        unselectButtons(backgroundsPackLayout);
                                        v.setBackgroundResource(R.drawable.buttons_border);
                                        showBackgrounds(j.getString("folder"), false);
                                        hideView(backgroundsPackNav);
                                        showView(backgroundsInNav);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            backgroundsPackLayout.addView(newBackgrounds, 2);
                            newBackgrounds.getLayoutParams().height = screen_width / 5;
                            newBackgrounds.getLayoutParams().width = screen_width / 5;
                            break;
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (requestCode == FRAMES_STORE_RESULTS) {
            // Finds the stored frame by id and shows its image. With no match current_object stays
            // empty, getString("frame") throws, b stays null, and the overlay is cleared. The
            // frame list is then rebuilt so it includes the new entry.
            if (resultCode == RESULT_OK && data != null) {

                JSONObject current_object = new JSONObject();
                String pip_id = data.getStringExtra("result");
                Log.i(TAG, "frame id: " + pip_id);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String store_in_json = prefs.getString("borders_store_in", "[]");
                Log.i(TAG, "store_in_json: " + store_in_json);

                try {
                    JSONArray store_in = new JSONArray(store_in_json);
                    for (int i = 0; i < store_in.length(); i++) {
                        JSONObject j = store_in.getJSONObject(i);
                        if (j.get("id").equals(pip_id)) {
                            current_object = j;
                            break;
                        }
                    }

                    Bitmap b = null;
                    try {
                        File outputFile = new File(context.getFilesDir().getAbsolutePath(), current_object.getString("frame"));
                        b = ImageLoader.getInstance().loadImageSync("file:///" + outputFile.getAbsolutePath());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    frameImg.setImageBitmap(b);
                    framesLayout.removeAllViews();
                    showFrames();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == ADD_IMAGE_RESULT) {//one image is selected from gallery
            // Decodes the picked image at the usual size and appends it to bmps, scrapList and
            // uris_list. Any exception before bmps.add leaves all three lists unchanged and only
            // shows a toast.
            if (resultCode == RESULT_OK && data != null) {
                try {
                    //get image uri with gallery
                    Uri selectedImage = data.getData();

                    Bitmap b = Provider.decodeSampledBitmapFromResource(context, selectedImage, screen_width / images_count, screen_width / images_count);
                    bmps.add(b);
                    addScrap(b);

                    uris_list.add(String.valueOf(selectedImage));

                    frameImg.bringToFront();
                    root_layout.invalidate();

                } catch (Exception e) {
                    Toast.makeText(this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    JSONArray frames;

    public void showFrames() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... params) {

                try {

                    frames = Provider.loadBorders(context);
                    for (int i = 0; i < frames.length(); i++) {

                        JSONObject o1 = frames.getJSONObject(i);
                        Log.i(TAG, "frame: " + o1.getString("frame"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // Cleared here as well, so calling this again never duplicates buttons.
                framesLayout.removeAllViews();
                for (int i = 0; i < frames.length(); i++) {
                    JSONObject o1 = null;
                    try {
                        o1 = frames.getJSONObject(i);
                        Log.i(TAG, "json: " + o1.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e1) {
                        e1.printStackTrace();
                    }

                    ImageView b_button = new ImageView(ScrapActivity.this);

                    LinearLayout.LayoutParams aparams = new LinearLayout.LayoutParams(screen_width / 5, screen_width / 5);
                    int marg = 5 * density;
                    aparams.setMargins(marg, marg, marg, marg);
                    b_button.setLayoutParams(aparams);
                    b_button.setBackgroundColor(Color.TRANSPARENT);
                    b_button.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    try {
                        if (o1.has("assets") && o1.getString("assets").equals("1")) {
                            b_button.setImageResource(Constants.borders_res[o1.getInt("res")]);
                        } else {
                            b_button.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + context.getFilesDir().getAbsolutePath() + "/" + o1.getString("thumb")));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final JSONObject finalO = o1;
                    b_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bitmap b = null;
                            try {
                                if (finalO.getString("assets").equals("1")) {
                                    b = ImageLoader.getInstance().loadImageSync("assets://" + finalO.getString("frame"));
                                } else {
                                    b = ImageLoader.getInstance().loadImageSync("file:///" + context.getFilesDir().getAbsolutePath() + "/" + finalO.getString("frame"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            frameImg.setImageBitmap(b);
                        }
                    });
                    framesLayout.addView(b_button);
                }
            }
        }.execute();


    }

    private void showFonts() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Void doInBackground(Void... params) {


                try {
                    fonts_list = getAssets().list("fonts");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                for (final String font_name : fonts_list) {

                    TextView font_txt = new TextView(ScrapActivity.this);

                    try {
                        getAssets().open("fonts/" + font_name).close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    font_txt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        currnt_font = Typeface.createFromAsset(getAssets(), "fonts/" + font_name);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    current_text.setTypeface(currnt_font);
                                }
                            }.execute();
                        }
                    });
                    try {
                        font_txt.setText("Az");
                        font_txt.setPadding(10, 0, 10, 0);
                        font_txt.setTextSize(24);
                        font_txt.setTextColor(Color.BLACK);
                        font_txt.setBackgroundColor(Color.TRANSPARENT);
                        currnt_font = Typeface.createFromAsset(getAssets(), "fonts/" + font_name);
                        font_txt.setTypeface(currnt_font);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    fonts_board.addView(font_txt);
                }

                hideLoading();
            }
        }.execute();


    }

    /**
     * On ACTION_DOWN, touches at or below the top of scrapLayout pass straight through so the tool
     * buttons work. Touches above it clear all focus and are hit-tested on the canvas. Every event
     * still reaches super, so the views get it too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int ys = (int) (ev.getY() - mStatusBarHeight - mToolBarHeight);

            Rect layoutRect = new Rect();

            scrapLayout.getHitRect(layoutRect);

            if (ys >= scrapLayout.getY()) {
                return super.dispatchTouchEvent(ev);
            }

            resetStickersFocus();
            resetScrapFocus();
            // Canvas y also subtracts the banner, since root_layout sits below it. Example: raw y
            // 600 with a 75 px status bar, a 150 px toolbar and a 150 px banner gives 225.
            int x = (int) ev.getX(), y = (int) ev.getY() - mStatusBarHeight - mToolBarHeight - ad_layout.getHeight();

            hideView(scrapLayout);

            boolean isFocus = false;
            // Stickers are tested before scraps. Each hit clears earlier focus, so the last hit in
            // the list wins. No selection happens while the sticker panel is open.
            for (StickerView stickerView : mStickers) {
                boolean isControl = stickerView.isInController(x, y);
                boolean isDelete = stickerView.isInDelete(x, y);
                boolean isContains = stickerView.getContentRect().contains(x, y);
                if ((isContains || isDelete || isControl) && stickers_nav.getVisibility() != View.VISIBLE) {
                    resetStickersFocus();
                    resetScrapFocus();
                    unselectTexts();

                    stickerView.setFocusable(true);
                    isFocus = true;
                    stickerView.bringToFront();

                    root_layout.invalidate();
                }
            }


            // Only if no sticker was hit. The last scrap hit in scrapList, which is the topmost
            // one, becomes currentImage with its index, and the scrap tools are shown.
            if (!isFocus) {
                for (int i = 0; i < scrapList.size(); i++) {
                    ScrapView scrapView = scrapList.get(i);
                    boolean isControl = scrapView.isInController(x, y);
                    boolean isDelete = scrapView.isInDelete(x, y);
                    boolean isContains = scrapView.getContentRect().contains(x, y);
                    if ((isContains || isDelete || isControl) && stickers_nav.getVisibility() != View.VISIBLE) {
                        resetStickersFocus();
                        resetScrapFocus();
                        unselectTexts();

                        scrapView.setFocusable(true);

                        currentImageIndex = i;
                        currentImage = scrapView;

                        hideAll();
                        showView(scrapLayout);
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void resetStickersFocus() {
        for (StickerView view : mStickers) {
            view.setFocusable(false);
        }
    }

    private void resetScrapFocus() {
        for (ScrapView view : scrapList) {
            view.setFocusable(false);
        }
    }

    /**
     * Adds a full-canvas StickerView after everything else, so it draws on top. Its delete
     * callback removes it from mStickers so hit-testing skips it.
     */
    private void addStickerItem(final Bitmap bmp) {
        resetStickersFocus();
        final StickerView stickerView = new StickerView(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, root_layout.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, root_layout.getId());

        root_layout.addView(stickerView, params);

        stickerView.setWaterMark(bmp);
        mStickers.add(stickerView);

        stickerView.setOnStickerDeleteListener(new StickerView.OnStickerDeleteListener() {
            @Override
            public void onDelete(StickerView stickerView) {
                if (mStickers.contains(stickerView)) {
                    mStickers.remove(stickerView);
                }
            }
        });
    }


    /**
     * Adds a full-canvas ScrapView tilted by nextInt(90) - 45, which is -45 to 44 degrees, and
     * appends it to scrapList. The caller adds the matching bmps and uris_list entries.
     */
    private void addScrap(@NonNull final Bitmap bmp) {
        resetStickersFocus();
        final ScrapView scrapView = new ScrapView(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, root_layout.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, root_layout.getId());

        int rotate = new Random().nextInt(90) - 45;
        Log.i(TAG, "rotate: " + rotate);
        root_layout.addView(scrapView, params);

        scrapView.setWaterMark(bmp, true, rotate);
        scrapView.setBorder(isWithBorder);
        scrapList.add(scrapView);

        scrapView.setOnStickerDeleteListener(new ScrapView.OnStickerDeleteListener() {
            @Override
            public void onDelete(ScrapView scrapView) {
                if (scrapList.contains(scrapView)) {
                    scrapList.remove(scrapView);
                    // The other lists lose the entry at currentImageIndex. They stay aligned with
                    // scrapList only when the deleted scrap is the one last selected by a tap.
                    uris_list.remove(currentImageIndex);
                    bmps.remove(currentImageIndex);
                }
            }
        });

        frameImg.bringToFront();
        root_layout.invalidate();
    }

    /**
     * Handles the first back press only (repeat count 0). With no panel showing it asks to close;
     * otherwise it closes the panels and reapplies padding. filtersNav and the background
     * sub-panels are not checked here. Panels count as visible until their 100 ms fade ends.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (bars_layout.getVisibility() != View.VISIBLE && background_nav.getVisibility() != View.VISIBLE && text_nav.getVisibility() != View.VISIBLE && fonts_nav.getVisibility() != View.VISIBLE && stickers_nav.getVisibility() != View.VISIBLE && scrapLayout.getVisibility() != View.VISIBLE && framesNav.getVisibility() != View.VISIBLE) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.confirm_close_body)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The interstitial is only requested here; onAdLoaded
                                        // shows it when it arrives, and the editor finishes once
                                        // it is dismissed or fails.
                                        loadInterstitialAd();
                                    }
                                }).setNegativeButton(R.string.no, null).show();
                unselectTexts();
                resetStickersFocus();
                return true;
            } else {
                hideAll();
                resetStickersFocus();
                for (int i = 0; i < riv_list.size(); i++) {
                    riv_list.get(i).setPadding(current_padding, current_padding, current_padding, current_padding);
                }
                unselectTexts();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();

    }


    public void displayInterstitial() {
    }

    public void checkClicksCount() {
    }

    /**
     * Opens the color picker. Target 1 fades the canvas background over 600 ms from the last color
     * through ArgbEvaluator, target 2 colors the label background, and target 3 colors the label
     * text. Every confirmed color is then stored in current_backgroud_color, so the next dialog
     * opens at the last pick.
     */
    void openDialog(final boolean supportsAlpha, final int dest_color) {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, current_backgroud_color == 0 ? Color.WHITE : current_backgroud_color, supportsAlpha, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                checkClicksCount();
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                checkClicksCount();
                // The mask drops alpha for the log, so 0xFF336699 prints as #336699.
                Log.i("color is: ", String.format("#%06X", 0xFFFFFF & color));
                if (dest_color == 1) {
                    final ValueAnimator anim = new ValueAnimator();

                    // When no color has been picked yet the start value is 0, fully transparent,
                    // so the first fade comes in from transparent.
                    anim.setIntValues(current_backgroud_color, color);
                    anim.setEvaluator(new ArgbEvaluator());
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            back_view.setImageBitmap(null);
                            back_view.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                            current_backgroud_color = (Integer) valueAnimator.getAnimatedValue();
                        }
                    });

                    anim.setDuration(600);
                    anim.start();
                } else if (dest_color == 2) {
                    try {
                        current_text.setBackgroundColor(color);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else if (dest_color == 3) {
                    try {
                        current_text.setTextColor(color);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                current_backgroud_color = color;
            }
        });
        dialog.show();

    }

    /**
     * Fades to alpha 0 over 100 ms and only then sets INVISIBLE, so the panel keeps its layout
     * space and reads as VISIBLE until the fade ends.
     */
    public static void hideView(final View v) {

        v.animate().alpha(0.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Fades out every tool panel except bars_layout; with hideView each stays INVISIBLE and keeps
     * its space.
     */
    public static void hideAll() {
        hideView(text_nav);
        hideView(scrapLayout);

        hideView(fonts_nav);
        hideView(background_nav);
        hideView(filtersNav);
        hideView(stickers_nav);
        hideView(backgroundsInNav);
        hideView(backgroundsPackNav);
        hideView(framesNav);
    }

    /**
     * Like hideView, but ends with GONE, so the view's space is freed.
     */
    public void goneView(final View v) {

        v.animate().alpha(0.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Alpha goes to 1 while the view may still be INVISIBLE, and it becomes VISIBLE only when the
     * 100 ms run ends, so a hidden panel appears after that delay.
     */
    public static void showView(final View v) {

        v.animate().alpha(1.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Clears the selection border from every label created so far; slots below
     * current_texts_in_array are always filled, because the counter moves only after a slot is
     * assigned.
     */
    public void unselectTexts() {
        try {
            for (int i = 0; i < current_texts_in_array; i++) {
                text_array[i].setBackgroundResource(0);
            }
            hideView(text_nav);
            hideView(fonts_nav);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the background of each direct child of root; callers then mark the chosen button.
     */
    public void unselectButtons(ViewGroup root) {
        int i;
        for (i = 0; i < root.getChildCount(); i++) {
            root.getChildAt(i).setBackgroundResource(0);
        }
    }

    /**
     * Restores the default backgrounds of the main text, background and sticker buttons and the
     * text sub-buttons.
     */
    public static void removeButtonsColors() {
        background_b.setBackgroundResource(R.drawable.button_change_color);

        text_color_b.setBackgroundResource(R.drawable.sub_button_change_color);
        text_b.setBackgroundResource(R.drawable.button_change_color);
        text_type_b.setBackgroundResource(R.drawable.sub_button_change_color);
        text_minus_b.setBackgroundResource(R.drawable.sub_button_change_color);
        text_plus_b.setBackgroundResource(R.drawable.sub_button_change_color);
        text_remove_b.setBackgroundResource(R.drawable.sub_button_change_color);


        stickers_b.setBackgroundResource(R.drawable.button_change_color);

    }

    /**
     * The String version parses a color string; the int version treats its argument as a color
     * resource id.
     */
    public void setButtonColor(View v, String color) {
        v.setBackgroundColor(Color.parseColor(color));
    }

    public void setButtonColor(View v, int color) {
        v.setBackgroundColor(getResources().getColor(color));
    }

    /**
     * Shows a dialog with a custom style and layout and replaces the pd reference. Callers pair
     * each call with hideLoading when their task finishes.
     */
    public void showLoading() {

        pd = new ProgressDialog(ScrapActivity.this, R.style.progress_dialog);
        pd.show();
        pd.setContentView(R.layout.progress_dialog);


    }

    public void hideLoading() {

        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    /**
     * Same capture as the share methods, but Provider.savePicture writes the file and the
     * resulting path, or a failure message, is shown in a toast.
     */
    public void savePhoto() {
        new AsyncTask<RelativeLayout, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(RelativeLayout... params) {
                Bitmap bmp = null;
                try {
                    bmp = Provider.getCacheBitMap(params[0]);
                    bmp = Bitmap.createScaledBitmap(bmp, image_size, image_size, true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return bmp;
            }

            @Override
            protected void onPreExecute() {
                showLoading();
                unselectTexts();
                resetStickersFocus();

            }

            @Override
            protected void onPostExecute(Bitmap result) {
                try {

                    String filepath = Provider.savePicture(getApplicationContext(), result, image_quality, photo_type);
                    if (filepath == null) {
                        Toast save_toast = Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT);
                        save_toast.show();
                    } else {
                        Toast save_toast = Toast.makeText(getApplicationContext(), filepath, Toast.LENGTH_SHORT);
                        save_toast.show();
                    }
                } catch (NullPointerException e) {
                    Toast save_toast = Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT);
                    save_toast.show();
                    e.printStackTrace();
                }

                hideLoading();

            }
        }.execute(root_layout);
    }

    /**
     * Up-arrow version of the back check, which also resets the button colors. It returns true
     * when the close dialog was shown and false when panels were closed instead.
     */
    public Boolean checkBack() {
        if (bars_layout.getVisibility() != View.VISIBLE && background_nav.getVisibility() != View.VISIBLE && text_nav.getVisibility() != View.VISIBLE && fonts_nav.getVisibility() != View.VISIBLE && scrapLayout.getVisibility() != View.VISIBLE && stickers_nav.getVisibility() != View.VISIBLE && framesNav.getVisibility() != View.VISIBLE) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.confirm_close_body)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    loadInterstitialAd();
                                }
                            }).setNegativeButton(R.string.no, null).show();
            unselectTexts();
            resetStickersFocus();
            return true;
        } else {
            hideAll();
            removeButtonsColors();
            unselectTexts();
            resetStickersFocus();
            return false;
        }
    }

    /**
     * Interface methods left empty; openDialog gives each dialog its own listener.
     */
    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {

    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {

    }
}
