/*
 * Shows a catalogue of one item kind (stickers, backgrounds, pips, frames or borders), chosen by
 * the "store_type" intent extra, and installs the item the user taps. onCreate reads the installed
 * records from shared preferences, then fetches the catalogue JSON. It drops entries whose id is
 * already installed and fills a grid plus parallel lists indexed by grid position. A tap downloads
 * and unzips that entry's archive, appends its record to the installed list, saves it under the
 * same preference key and returns the id as the result. The store then loads an interstitial ad
 * and finishes through its callbacks.
 */
package net.zalsano.photoinframe;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.github.kittinunf.fuel.Fuel;
import com.github.kittinunf.fuel.core.FuelError;
import com.github.kittinunf.fuel.core.Handler;
import com.github.kittinunf.fuel.core.Request;
import com.github.kittinunf.fuel.core.Response;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends AppCompatActivity implements InterstitialAdListener {
    Context context;
    GridView store_grid;
    MaterialDialog dialog;
    /**
     * jArray holds the raw server catalogue, store_in the installed records read from preferences,
     * and store_list only the not-yet-installed catalogue objects that back the grid; only
     * store_list is initialised here, store_in is assigned in onCreate.
     */
    JSONArray jArray,store_in,store_list = new JSONArray();
    /**
     * These six lists run parallel to store_list: index i in each describes grid cell i, which is
     * how a click position finds its zip URL, id and metadata, so every add must go to all six
     * together.
     */
    ArrayList<String> store_zip = new ArrayList<>();
    ArrayList<String> store_ids = new ArrayList<>();
    ArrayList<String> store_folders = new ArrayList<>();
    ArrayList<String> store_titles = new ArrayList<>();
    ArrayList<String> store_types = new ArrayList<>();
    ArrayList<String> store_prices = new ArrayList<>();
    String store_type,storeUrl;
    /**
     * Catalogue endpoints, one per store type; the matching one is picked in the background step
     * of onCreate.
     */
    static final String STORE_STICKERS_URL = "http://www.photo-store.example/api/store/getStickersList";
    static final String STORE_BACKGROUNDS_URL = "http://www.photo-store.example/api/store/getBackgroundsList";
    static final String STORE_FRAMES_URL = "http://www.photo-store.example/api/store/getFramesList";
    static final String STORE_BORDERS_URL = "http://www.photo-store.example/api/store/getBordersList";
    static final String STORE_PIP_URL = "http://www.photo-store.example/api/pip/getPips";
    static final String TAG = "store_activity";
    RelativeLayout ad_layout;
    private AdView adView;
    private InterstitialAd interstitialAd;

    /**
     * Releases both ad objects before the activity goes away; the interstitial stays null unless
     * an install completed.
     */
    @Override protected void onDestroy() { if (adView != null) { adView.destroy(); } if (interstitialAd != null) { interstitialAd.destroy(); } super.onDestroy(); }

    /**
     * Builds a new interstitial on each call and registers this activity for its callbacks;
     * displaying it happens in onAdLoaded, not here.
     */
    private void loadInterstitialAd() { interstitialAd = new InterstitialAd(this, "FB_INTERSTITIAL_PLACEMENT_ID"); interstitialAd.setAdListener(this); interstitialAd.loadAd(); }

    // The interstitial is loaded after an install; the store finishes once it is dismissed or fails.
    @Override public void onError(Ad ad, AdError error) { finish(); }
    /**
     * The interstitial is shown as soon as it finishes loading; nothing else triggers its display.
     */
    @Override public void onAdLoaded(Ad ad) { interstitialAd.show(); }
    @Override public void onAdClicked(Ad ad) {}

    /**
     * Record of one pip entry's id, thumbnail and zip URL, serialisable to the same key names the
     * pip catalogue uses.
     */
    public class Pip {
        private String id,thumb,zipfile;

        /**
         * Null-safe comparison: two null ids match, and a null argument never matches a non-null
         * stored id.
         */
        public Boolean checkId(String id) { return id == null ? this.id == null : id.equals(this.id); }

        public void set(String id, String thumb, String zipfile) {
            this.id = id;
            this.thumb = thumb;
            this.zipfile = zipfile;
        }

        /**
         * Builds a fresh JSONObject on every call, so changing the returned object does not alter
         * this Pip.
         */
        public JSONObject get() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("thumb", thumb);
            json.put("zipfile", zipfile);
            return json;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        // Get tracker.
        ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);

        // Toolbar
        ActionBar actionBar = getSupportActionBar();
        // The up arrow enabled here is handled by the android.R.id.home case in
        // onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // The application context is kept for the directory and file work done later in the
        // install task.
        context = getApplicationContext();
        store_grid = (GridView)findViewById(R.id.store_grid);

        // FB - Ads
        ad_layout = (RelativeLayout) findViewById(R.id.ad_layout);
        // The banner is created and requested independently of the catalogue request, before any
        // store data loads.
        adView = new AdView(this, "FB_BANNER_PLACEMENT_ID", AdSize.BANNER_320_50);
        // Add the ad view to your activity layout
        ad_layout.addView(adView);
        // Request an ad
        adView.loadAd();

        // Fetch extras
        Bundle extra = getIntent().getExtras();
        // store_type drives everything downstream: preference key, catalogue URL, which JSON
        // fields are read, grid layout and how an install is recorded; the code recognises five
        // values.
        store_type = extra.getString("store_type");

        // Load the list of already installed items
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(StoreActivity.this);
        String store_in_json = "";
        // Each type keeps its installed records under "<type>_store_in"; the "[]" default makes a
        // first visit parse to an empty array, so nothing is filtered out.
        if(store_type.equals("stickers")) store_in_json = sharedPreferences.getString("stickers_store_in", "[]");
        else if(store_type.equals("backgrounds")) store_in_json = sharedPreferences.getString("backgrounds_store_in", "[]");
        else if(store_type.equals("pips")) store_in_json = sharedPreferences.getString("pips_store_in", "[]");
        else if(store_type.equals("frames")) store_in_json = sharedPreferences.getString("frames_store_in", "[]");
        else if(store_type.equals("borders")) store_in_json = sharedPreferences.getString("borders_store_in", "[]");

        Log.i(TAG, "store_in_json: "+store_in_json);
        try { store_in = new JSONArray(store_in_json); } catch (JSONException e) { e.printStackTrace(); }

    // Asynctask start
        new AsyncTask<Void, Void, Void>() {
            // Runs on the UI thread before the background step, so the spinner is up before the
            // request starts; the request's success and failure handlers close it.
            @Override protected void onPreExecute() { showLoading(); }

            @SuppressLint("LongLogTag")
            @Override
            protected Void doInBackground(Void... params) {
                    // Init server request fields
                    if(store_type.equals("stickers")) storeUrl = STORE_STICKERS_URL;
                    else if(store_type.equals("backgrounds")) storeUrl = STORE_BACKGROUNDS_URL;
                    else if(store_type.equals("pips")) storeUrl = STORE_PIP_URL;
                    else if(store_type.equals("frames")) storeUrl = STORE_FRAMES_URL;
                    else if(store_type.equals("borders")) storeUrl = STORE_BORDERS_URL;

                    // Fuel's responseString with a Handler is asynchronous: this call returns at
                    // once and the handler runs later, so doInBackground can finish and
                    // onPostExecute can run before the data arrives.
                    Fuel.get(storeUrl).responseString(new Handler<String>() {
                        @Override
                        public void success(@NotNull Request request, @NotNull Response response, String data) {
                            Log.i(TAG, "DATA: " + data);
                            try {
                                // Expects a top-level JSON array; a parse error or missing field
                                // jumps to the catch, leaving items added so far in the lists and
                                // skipping the adapter setup, while the spinner is still hidden
                                // afterwards.
                                jArray = new JSONArray(data);
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject jObject = jArray.getJSONObject(i);
                                    // The four metadata strings stay empty for pips, frames and
                                    // borders, so each list still gets exactly one entry per shown
                                    // item.
                                    String folder = "", title = "", type = "", price = "", thumb;
                                    // Grid-style types (pips, frames, borders) carry a "thumb"
                                    // image; list-style types (stickers, backgrounds) carry a
                                    // "cover" plus folder, title, type and price.
                                    if(store_type.equals("pips") || store_type.equals("frames") || store_type.equals("borders")) thumb = jObject.getString("thumb");
                                    else thumb = jObject.getString("cover");
                                    Log.i(TAG, "thumb: " + thumb);
                                    String zipfile = jObject.getString("zipfile");
                                    String id = jObject.getString("id");
                                    if(!store_type.equals("pips") && !store_type.equals("frames") && !store_type.equals("borders")) { folder = jObject.getString("folder"); title = jObject.getString("title"); type = jObject.getString("type"); price = jObject.getString("price"); }
                                    Boolean in_store = false;
                                    // Linear scan of the installed records by id; with installed
                                    // ids "3" and "7", catalogue entry "7" is skipped and "5" is
                                    // kept. The match uses equals on the stored value, so both ids
                                    // must be strings to compare equal.
                                    for(int j=0; j<store_in.length(); j++){
                                        JSONObject o = store_in.getJSONObject(j);
                                        if(o.get("id").equals(id)) { in_store = true; break; }
                                    }
                                    if(!in_store) {
                                        store_list.put(jObject);
                                        store_zip.add(zipfile); store_ids.add(id);   store_folders.add(folder);   store_titles.add(title); store_types.add(type); store_prices.add(price);
                                    }
                                }
                                StoreAdapter store_adapter = new StoreAdapter(StoreActivity.this, store_list, store_type);
                                store_grid.setAdapter(store_adapter);
                                // Grid-style types show three square thumbnails per row with
                                // 10-pixel gaps; list-style types show one full-width cover per
                                // row without gaps.
                                if(store_type.equals("pips") || store_type.equals("frames") || store_type.equals("borders")) { store_grid.setNumColumns(3); store_grid.setVerticalSpacing(10); store_grid.setHorizontalSpacing(10); }
                                else { store_grid.setNumColumns(1); store_grid.setVerticalSpacing(0); store_grid.setHorizontalSpacing(0); }
                            } catch (JSONException e) { Log.e("JSONException", "Error: " + e.toString()); }
                            hideLoading();
                        }
                        @Override
                        public void failure(@NotNull Request request, @NotNull Response response, @NotNull FuelError fuelError) {
                            // On a request failure the user gets a toast and the grid stays empty;
                            // no retry is attempted.
                            Log.i(TAG, "DATA: " + fuelError.getException().getMessage());
                            Toast.makeText(StoreActivity.this, R.string.cant_load_store, Toast.LENGTH_SHORT).show();
                            hideLoading();
                        }
                    });
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // One listener serves every cell; position indexes the parallel lists, so it is
                // meaningful only once the success handler has filled them.
                store_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // Asynctask start
                        new AsyncTask<String, String, String>(){
                            // Indeterminate, light-themed dialog kept in a field so onPostExecute
                            // can dismiss it.
                            @Override protected void onPreExecute() { MaterialDialog.Builder builder = new MaterialDialog.Builder(StoreActivity.this).title(R.string.downloading).content(R.string.please_wait).progress(true, 0).theme(Theme.LIGHT); dialog = builder.build(); dialog.show(); }
                            @Override protected String doInBackground(String... params) {
                                // Download zip
                                String folder_path = context.getDir(store_folders.get(position), 0).getAbsolutePath();
                                Log.i("Store", "folder  path: " + folder_path);
                                // Returns a file path that onPostExecute passes to unzip, or an
                                // empty string, which onPostExecute treats as failure.
                                return Decompress.download(params[0], folder_path);
                            }
                            @Override protected void onPostExecute(String result) {
                                if(result.equals("")) Toast.makeText(StoreActivity.this, R.string.cant_load_store, Toast.LENGTH_SHORT).show();
                                else {
                                    // Unzips into the entry's folder; a false result shows the
                                    // load-failure toast and records nothing.
                                    Boolean unzip = Decompress.unzip(result, context, store_folders.get(position));
                                    if(unzip) {
                                        try {
                                            if(store_type.equals("pips") || store_type.equals("frames") || store_type.equals("borders")) {
                                                // Grid-style archives describe themselves: the saved
                                                // record is whatever conf.json holds after
                                                // unzipping, and its "id" becomes the result.
                                                String config = Provider.readFile(context, "conf.json");
                                                JSONObject j = new JSONObject(config);
                                                store_in.put(j);
                                                // The whole installed array, old entries plus the
                                                // new one, is rewritten to preferences as one
                                                // string.
                                                String new_store_in = store_in.toString();
                                                Log.i(TAG, "new Store In: " + new_store_in);
                                                if (store_type.equals("pips")) PrefUtils.saveString(getApplicationContext(), "pips_store_in", new_store_in);
                                                else if (store_type.equals("frames")) PrefUtils.saveString(getApplicationContext(), "frames_store_in", new_store_in);
                                                else if (store_type.equals("borders")) PrefUtils.saveString(getApplicationContext(), "borders_store_in", new_store_in);

                                                // The caller receives the installed id in the
                                                // "result" extra with RESULT_OK; the activity itself
                                                // finishes only later, through the ad callbacks.
                                                Intent returnIntent = new Intent();
                                                returnIntent.putExtra("result", j.getString("id"));
                                                setResult(RESULT_OK, returnIntent);
                                            } else {
                                                // List-style records are rebuilt from the parallel
                                                // lists at the clicked position, keeping the
                                                // catalogue fields except the cover and zip URL.
                                                JSONObject innerObject = new JSONObject();
                                                innerObject.put("id", store_ids.get(position));
                                                innerObject.put("folder", store_folders.get(position));
                                                innerObject.put("title", store_titles.get(position));
                                                innerObject.put("price", store_prices.get(position));
                                                innerObject.put("type", store_types.get(position));

                                                store_in.put(innerObject);
                                                String new_store_in = store_in.toString();
                                                Log.i(TAG, "new Store In: " + new_store_in);
                                                if (store_type.equals("stickers")) PrefUtils.saveString(getApplicationContext(), "stickers_store_in", new_store_in);
                                                else if (store_type.equals("backgrounds")) PrefUtils.saveString(getApplicationContext(), "backgrounds_store_in", new_store_in);

                                                Intent returnIntent = new Intent();
                                                returnIntent.putExtra("result", innerObject.getString("id"));
                                                setResult(RESULT_OK, returnIntent);
                                            }
                                            // Reached only after a successful unzip and save; a
                                            // JSONException skips it, so the store then stays
                                            // open.
                                            loadInterstitialAd();
                                        } catch (JSONException e) { e.printStackTrace(); }
                                    } else Toast.makeText(StoreActivity.this, R.string.cant_load_store, Toast.LENGTH_SHORT).show();
                                }
                                // Dismissed after both the failure toast and the install branch.
                                dialog.dismiss();
                            }
                        }.execute(store_zip.get(position));
                    }
                });
            }
        }.execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public void showLoading(){
        // setContentView follows show() so the custom layout replaces the one the dialog installs
        // when it is first shown.
        pd=new ProgressDialog(this,R.style.progress_dialog);
        pd.show();
        pd.setContentView(R.layout.progress_dialog);
    }

    public void hideLoading(){
        // The null check and reset make repeated calls harmless; the success and failure handlers
        // each call this once.
        if(pd!=null){
            pd.dismiss();
            pd=null;
        }
    }
    private ProgressDialog pd;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_store, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The up button returns RESULT_CANCELED, letting the caller tell that the user left
            // without installing.
            case android.R.id.home:
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED,returnIntent);
                finish();
                break;
            default:
                // Other items go to the framework, whose return value tells whether they were
                // handled.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //INTERSTITIAL ADS
    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        // Closing the interstitial ends the store, delivering the result set during the install.
        finish();
    }
}
