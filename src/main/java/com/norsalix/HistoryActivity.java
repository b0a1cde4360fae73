/*
 * Shows a paged, searchable list of past transactions for one service, and a details dialog for a
 * tapped entry. A background loader builds an encoded request holding the session token, search
 * text and a row offset, and posts it. It parses the JSON reply into history items and adds each
 * page to the list it keeps, and each delivery hands the activity a copy, which the adapter
 * renders with a trailing status row. Scrolling near the end, pull-to-refresh and search
 * submission all drive the same loader with id 0. Avatars come from bundled asset icons, or else a
 * letter drawn in a stored or random colour.
 */
package com.norsalix;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.ngload.EzzeLib;
import com.norsalix.database.ContactDatabase;
import com.norsalix.model.ApiKeys;
import com.norsalix.model.HistoryItem;
import com.norsalix.model.Service;
import com.norsalix.network.ApiClient;
import com.norsalix.network.HttpRequest;
import com.norsalix.network.NetworkUtil;
import com.norsalix.util.AppConfig;
import com.norsalix.util.Logger;
import com.norsalix.util.ParamEncoder;
import com.norsalix.util.SessionUtil;
import com.norsalix.util.StatusStyle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callback, refresh, scroll and click listener, so the list, the pull-down
 * gesture and the loader all report back to this one object, which owns the displayed items and
 * the restore position.
 */
public class HistoryActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<ArrayList<HistoryItem>>,
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    /**
     * Service whose history is shown; read from the intent extra "SERV" and, after recreation,
     * from the saved key "SER". Its code goes into the loader and its name into dialog titles.
     */
    private Service service;
    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    /**
     * List the adapter draws; replaced by each non-empty loader delivery, which is a copy, so
     * clearing it in reload leaves the loader's accumulated items untouched.
     */
    private ArrayList<HistoryItem> items;
    private HistoryAdapter adapter;
    /**
     * True only between a pull-to-refresh and the next delivery; the footer row hides its own
     * spinner and text while it is set, since the swipe spinner is already showing.
     */
    private boolean loading = false;
    private ContactDatabase database;


    private static int sequence = 0;
    /**
     * First visible row and its pixel offset to re-apply after recreation; -1 means nothing to
     * restore. On a fresh start the field is still 0, so the first delivery scrolls to the top
     * once.
     */
    private int savedPosition;
    private int savedTop;
    /**
     * Endpoint the loader posts to; it must be set before initLoader in onCreate because
     * onCreateLoader reads it.
     */
    private String baseUrl;

    public HistoryActivity() {
        this.items = new ArrayList<>();
        this.adapter = new HistoryAdapter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        service = (Service) getIntent().getSerializableExtra("SERV");

        if (service != null) {
            getSupportActionBar().setTitle(service.getName());
        }

        database = new ContactDatabase(this);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.historyContainer);
        listView = (ListView) findViewById(R.id.lvHistoryList);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        listView.setDrawSelectorOnTop(true);
        listView.setAdapter(adapter);

        swipeRefresh.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.blue),
                ContextCompat.getColor(this, R.color.green),
                ContextCompat.getColor(this, R.color.orange),
                ContextCompat.getColor(this, R.color.purple)
        );

        swipeRefresh.setOnRefreshListener(this);

        // The configured domain wins, otherwise a fixed host is used; either way the controller
        // path from EzzeLib is appended after a slash.
        if (AppConfig.getDomain(this) != null) {
            baseUrl = AppConfig.getDomain(this) + "/" + EzzeLib.getController();
        } else {
            baseUrl = "https://payments.example/" + EzzeLib.getController();
        }

        // Runs last so the loader is created with the final base URL and service code; its first
        // start finds no items and forces a fetch of offset 0.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final SearchView searchView = (SearchView) searchItem.getActionView();
        int imeOptions = searchView.getImeOptions();
        // Adds the search action key and keeps the keyboard from taking the full screen, so the
        // list stays in view while typing in landscape.
        searchView.setImeOptions(imeOptions | EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            // Only submitted text starts a search; typing alone returns false and leaves the
            // current list as it is.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String newText) {
                    searchView.setIconified(true);
                    searchView.clearFocus();
                    // Forced, so a search replaces the list even while a page is still loading;
                    // the query stays on the loader for every later page.
                    reload(true, newText);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("SER", service);
        // The pixel top of the first child keeps a partly scrolled row at the same place after
        // restore; with no children the offset is 0.
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        savedInstanceState.putInt("position", listView.getFirstVisiblePosition());
        savedInstanceState.putInt("top", top);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            service = (Service) savedInstanceState.getSerializable("SER");
        }

        // A missing "position" key yields -1, so onLoadFinished skips the scroll restore.
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("position", -1);
            savedTop = savedInstanceState.getInt("top", 0);
        } else {
            savedPosition = -1;
            savedTop = 0;
        }
    }

    @Override
    protected void onDestroy() {
        // Destroying the loader resets it and cancels any running fetch, so a recreated activity
        // starts again from offset 0 and applies the saved position to that new first delivery.
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Up navigation and the back key below both finish with the same slide-out animation.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent evt) {
        boolean handled = false;
        if (key == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            handled = true;
        } else {
            handled = super.onKeyDown(key, evt);
        }
        return handled;
    }

    @Override
    public void onRefresh() {
        // Set before reload so the footer stays blank until onLoadFinished clears it.
        loading = true;
        reload(true, null);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads the next page once the last visible row is within one of the end. Example: 20
        // items plus the footer give a total of 21; with firstVisibleItem 12 and 9 rows visible,
        // 21 >= 20, so a fetch starts. The visible-count check skips calls made before any row is
        // laid out, and isLoading blocks a second fetch while one is running.
        if (!isLoading() && hasMorePages() && visibleItemCount != 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
            loadData();
        }
    }

    public void reload(boolean force, String query) {
        // Without force, a reload is ignored while a page is loading. With force, the list is
        // wiped at once and setQuery resets the loader to offset 0, no items, no error and loading
        // set, before the new fetch.
        if (!isLoading() || force) {
            items.clear();
            adapter.notifyDataSetInvalidated();
            ((HistoryLoader) getSupportLoaderManager().getLoader(0)).setQuery(query);
            loadData();
        }
    }

    private void loadData() {
        // Forcing runs fetchPage on a background thread even when items already exist, so each
        // call asks for the page at the loader's current offset.
        Loader l = getSupportLoaderManager().getLoader(0);
        if (l != null) {
            l.forceLoad();
        }
    }

    private boolean isLoading() {
        Loader l = getSupportLoaderManager().getLoader(0);
        // With no loader yet this reports loading, so the scroll listener cannot fetch before the
        // loader exists.
        return (l == null) ? true : ((HistoryLoader) l).isLoadingFlag();
    }

    private boolean hasMorePages() {
        Loader l = getSupportLoaderManager().getLoader(0);
        return (l == null) ? false : ((HistoryLoader) l).hasMore();
    }

    /**
     * Public so the adapter can choose the error footer; false when no loader exists.
     */
    public boolean hasError() {
        Loader l = getSupportLoaderManager().getLoader(0);
        return (l == null) ? false : ((HistoryLoader) l).hasErrorFlag();
    }

    @Override
    public Loader<ArrayList<HistoryItem>> onCreateLoader(int i, Bundle bundle) {
        // Uses baseUrl as the endpoint, so it must be set before initLoader runs; an absent
        // service passes an empty string.
        return new HistoryLoader(this, baseUrl, service != null ? service.getCode() : "");
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<HistoryItem>> r, ArrayList<HistoryItem> result) {
        // A null or empty delivery keeps the current list, which after a reload is the cleared
        // one, so only the status footer remains on screen.
        if (result != null && result.size() > 0) {
            items = result;
        }

        adapter.notifyDataSetChanged();

        // The saved position is applied once and then dropped, so later pages do not jump the list
        // back.
        if (savedPosition != -1) {
            listView.setSelectionFromTop(savedPosition, savedTop);
            savedPosition = -1;
        }
        loading = false;

        // Ends the pull-to-refresh spinner whether or not this delivery came from a refresh.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<HistoryItem>> r) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer row is disabled through isEnabled, so clicks reach here only for item rows
        // and the position indexes items directly.
        if (items != null) {
            if (items.size() > 0) {
                showDetails(items.get(position));
            }
        }
    }

    /**
     * Builds a non-cancelable dialog whose fields are cut out of the row's display strings; only
     * the close button dismisses it.
     */
    private void showDetails(HistoryItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);

        View view = getLayoutInflater().inflate(R.layout.sms_details_dialog, null);
        TextView txtNumber = (TextView) view.findViewById(R.id.txtNumber);
        TextView txtType = (TextView) view.findViewById(R.id.txtType);
        TextView txtAmount = (TextView) view.findViewById(R.id.txtAmount);
        TextView txtCost = (TextView) view.findViewById(R.id.txtCost);
        TextView txtTrxId = (TextView) view.findViewById(R.id.txtTrxId);
        TextView txtStatus = (TextView) view.findViewById(R.id.txtStatus);
        TextView txtDateTime = (TextView) view.findViewById(R.id.txtDateTime);
        TextView txtDialogTitle = (TextView) view.findViewById(R.id.txtDialogTitle);

        // The title prefers the name stored for the item's service code and falls back to the
        // current service's name.
        database.open();
        String name = database.getName(item.getService());
        database.close();
        if (name != null) {
            txtDialogTitle.setText(name + " Details");
        } else {
            txtDialogTitle.setText(service.getName() + " Details");
        }


        builder.setView(view);

        // Parses fixed text layouts: number is "<number> <type>", line1 is two "label: value"
        // parts joined by "-", and line2 is "label: id". Example: a line1 of "Amount: 50 - Cost:
        // 1" gives amount 50 and cost 1. A string with too few parts throws at that step, and the
        // fields set after it stay as inflated.
        try {
            String split1[] = item.getNumber().split(" ");
            txtNumber.setText(split1[0].trim());
            txtType.setText(split1[1].trim());
            String split2[] = item.getLine1().trim().split("-");
            txtAmount.setText(split2[0].trim().split(":")[1].trim());
            txtCost.setText(split2[1].trim().split(":")[1].trim());
            txtDateTime.setText(item.getShowDate());
            // The status style gets the untrimmed status here, while the list rows pass the
            // trimmed one.
            StatusStyle.apply(txtStatus, item.getStatus());
            txtStatus.setText(item.getStatus());
            txtTrxId.setText(item.getLine2().trim().split(":")[1].trim());

        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }


        builder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Adapts the activity's items list plus an optional trailing status row; it reads the loader's
     * flags through the activity on every count and bind, so paging state shows after the next
     * notify.
     */
    private class HistoryAdapter extends BaseAdapter {

        private Context context;
        private ContactDatabase database;
        /**
         * Material palette used for rows whose service has neither an icon nor a stored colour.
         */
        private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

        public HistoryAdapter(Context context) {
            this.context = context;
            // Its own database handle, opened and closed around each row's colour lookup.
            this.database = new ContactDatabase(context);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Only item rows are clickable; the status row is type 1 and disabled.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            // Example: 20 items with more pages give 21 rows; a fresh loader with no items and
            // loading set gives 1 row, the footer; 20 items with paging ended and no error give
            // exactly 20.
            int count = items.size();

            // one extra row for the loading / status footer
            if ((isLoading() && items.size() == 0) || hasMorePages() || hasError())
                count += 1;

            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position past the last item is the status row, and with at most one extra row
            // that is only the last position.
            return (position >= items.size()) ? 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            return (getItemViewType(position) == 0) ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Item rows use the item's hash as id; the status row gets -1.
            return (getItemViewType(position) == 0) ? items.get(position).hashCode() : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            HistoryItem item;
            View view = convertView;

            // The status row has three states: blank during pull-to-refresh, a blank text line
            // once the loader has flagged an error (which includes an empty page), and otherwise a
            // spinner with "Loading...".
            if (getItemViewType(position) == 1) {
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.list_item_status, parent, false);
                }

                if (loading) {
                    view.findViewById(R.id.progress).setVisibility(View.GONE);
                    view.findViewById(R.id.text1).setVisibility(View.GONE);
                } else if (hasError()) {
                    view.findViewById(R.id.progress).setVisibility(View.GONE);
                    TextView errTxt = ((TextView) view.findViewById(R.id.text1));
                    errTxt.setText(" ");
                    errTxt.setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    TextView bannerTxt = ((TextView) view.findViewById(R.id.text1));
                    bannerTxt.setText("Loading...");
                    bannerTxt.setVisibility(View.VISIBLE);
                }
            } else {
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.sms_logs_list_row, parent, false);
                    holder = new ItemViewHolder();
                    holder.avatar = (ImageView) view.findViewById(R.id.imgAvatar);
                    holder.numberText = (TextView) view.findViewById(R.id.txtNumber);
                    holder.timeText = (TextView) view.findViewById(R.id.txtShowTime);
                    holder.senderRow = (TableRow) view.findViewById(R.id.tblSender);
                    holder.senderText = (TextView) view.findViewById(R.id.txtSender);
                    holder.line1Row = (TableRow) view.findViewById(R.id.tblLine1);
                    holder.line1Text = (TextView) view.findViewById(R.id.txtLine1);
                    holder.line2Row = (TableRow) view.findViewById(R.id.tblLine2);
                    holder.line2Text = (TextView) view.findViewById(R.id.txtLine2);
                    holder.statusText = (TextView) view.findViewById(R.id.txtSuccess);

                    // Picked once when a row view is inflated, so a recycled view keeps its colour
                    // and the same service can get different colours in different rows.
                    holder.avatarColor = colorGenerator.getRandomColor();

                    view.setTag(holder);
                } else {
                    holder = (ItemViewHolder) view.getTag();
                }

                item = items.get(position);

                // A letter avatar is drawn only when no bundled icon exists for the service.
                // charAt(0) needs a non-empty service code. A recycled row drops its old avatar first.
                holder.avatar.setBackgroundDrawable(null);
                holder.avatar.setImageDrawable(null);
                if (!loadServiceIcon(holder.avatar, item)) {
                    // A colour stored for the service gives a bold white uppercase letter; unknown
                    // services use the row's random colour with the library's default text style.
                    database.open();
                    if (database.contains(item.getService())) {
                        int avColor = database.getColor(item.getService());
                        Logger.log(avColor + "");
                        TextDrawable drawable1 = TextDrawable.builder().beginConfig().textColor(Color.WHITE).useFont(Typeface.DEFAULT).toUpperCase().bold().endConfig()
                                .buildRound(Character.toString(item.getService().charAt(0)).toUpperCase(),
                                        avColor
                                );
                        holder.avatar.setImageDrawable(drawable1);
                    } else {
                        TextDrawable drawable2 = TextDrawable.builder()
                                .buildRound(Character.toString(item.getService().charAt(0)).toUpperCase(),
                                        holder.avatarColor
                                );
                        holder.avatar.setImageDrawable(drawable2);
                    }

                    database.close();
                }

                holder.numberText.setText(item.getNumber());
                holder.timeText.setText(item.getShowDate());
                holder.line1Text.setText(item.getLine1());
                holder.line2Text.setText(item.getLine2());
                StatusStyle.apply(holder.statusText, item.getStatus().trim());
                holder.statusText.setText(item.getStatus());
                // The loader stores "-1" when the reply has no provider, which hides the sender
                // row; any other value is shown.
                if (!item.getProvider().equalsIgnoreCase("-1")) {
                    holder.senderRow.setVisibility(View.VISIBLE);
                    holder.senderText.setText(item.getProvider());
                } else {
                    holder.senderRow.setVisibility(View.GONE);
                }
            }
            return view;
        }

        /**
         * Caches a row's child views and its fallback avatar colour in the view tag, so recycled
         * rows skip the lookups.
         */
        private class ItemViewHolder {
            ImageView avatar;
            TextView numberText;
            TextView timeText;
            TableRow senderRow;
            TextView senderText;
            TableRow line1Row;
            TextView line1Text;
            TableRow line2Row;
            TextView line2Text;
            TextView statusText;
            int avatarColor;
        }
    }

    /**
     * Looks for an asset named after the item's service code with a .png suffix, under the folder
     * given by the service string resource, and sets it as the view's background. Returns false
     * when the asset cannot be opened, which sends the adapter to the letter avatar.
     */
    private boolean loadServiceIcon(ImageView holder, HistoryItem item) {
        InputStream stream;
        AssetManager assetManager = getAssets();
        boolean iconLoaded = false;

        try {
            stream = assetManager.open(getResources().getString(R.string.service) + "/" + item.getService() + ".png");
            holder.setBackgroundDrawable(Drawable.createFromStream(stream, item.getService()));
            stream.close();
            iconLoaded = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return iconLoaded;
    }

    /**
     * Fetches history page by page and keeps every page received since the last query reset,
     * delivering a copy of the running total each time. The UI thread reads its volatile flags
     * while fetchPage writes them on the background thread.
     */
    private static class HistoryLoader extends AsyncTaskLoader {

        /**
         * Set by setQuery, onForceLoad and fetchPage; cleared when a result arrives or loading
         * stops.
         */
        private volatile boolean loading;
        private volatile boolean error;
        //offset of the next page to fetch, or -1 if there is nothing more to fetch
        private volatile int page = -1;
        //keeps track of the results
        private List<HistoryItem> items;
        //endpoint that is called
        private String url;
        private String params;
        private String query = null;
        private Context context;

        public HistoryLoader(Context context, String url, String params) {
            super(context);
            this.context = context;
            this.url = url;
            this.params = params;
            // Passing the still-null query resets the state to offset 0, no items, no error and
            // loading set, so a new loader reports a fetch pending.
            setQuery(query);
        }

        /**
         * Every background result goes through onResultsLoaded, which merges it into the running
         * list before anything reaches the activity.
         */
        @Override
        public void deliverResult(Object data) {
            onResultsLoaded((ArrayList<HistoryItem>) data);
        }

        @Override
        public Object loadInBackground() {
            return fetchPage();
        }

        /**
         * Clearing the accumulated list and the offset makes the next delivery start from the
         * first page of the new query.
         */
        private void setQuery(String query) {
            error = false;
            page = 0;
            loading = true;
            items = null;
            this.query = query;
        }

        //called in the background thread to fetch a single page of results
        public ArrayList<HistoryItem> fetchPage() {
            loading = true;
            ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
            String encodedString = "";

            // The inner map carries the fixed HISTORY entry, the search text (empty when none) and
            // the current offset. It is encoded and nested as one value of the outer map beside
            // the action and session token, and the outer map is encoded again into a single
            // request parameter.
            Map<String, String> historyRequest = new HashMap<>();
            historyRequest.put(EzzeLib.getAction(), ApiKeys.HISTORY[0]);
            historyRequest.put(EzzeLib.getToken(), SessionUtil.getToken(context));

            Map<String, String> historyParam = new HashMap<>();
            historyParam.put(ApiKeys.HISTORY[1], ApiKeys.HISTORY[2]);
            if (query != null) {
                historyParam.put(ApiKeys.SEARCH[0], query);
            } else {
                historyParam.put(ApiKeys.SEARCH[0], "");
            }
            historyParam.put(ApiKeys.HISTORY[3], String.valueOf(page));

            historyRequest.put(EzzeLib.getParameter(), ParamEncoder.encode(historyParam));
            encodedString = ParamEncoder.encode(historyRequest);

            HttpRequest request = new HttpRequest();
            request.setUrl(url);
            request.setMethod(EzzeLib.getMethod());
            request.addParam(EzzeLib.getDefaultAction(), encodedString);
            Logger.log(page + "" + page);

            // Offline, no request is sent; the error flag is set, paging ends and an empty page is
            // returned.
            if (NetworkUtil.isConnected(context)) {
                Logger.log(request.describe());
                String response = ApiClient.send(request);
                // A fetch cancelled by a reload or a stop leaves the paging state to the next one.
                if (isLoadInBackgroundCanceled()) {
                    return null;
                }
                if (response != null && !TextUtils.isEmpty(response)) {
                    Logger.log(response);
                    error = false;
                    try {
                        // The reply must have "response" equal to VALID in any case; its "data"
                        // field is itself a JSON string, parsed again to reach the "history"
                        // array.
                        JSONObject jobj = new JSONObject(response.trim());
                        if (jobj.getString("response").equalsIgnoreCase("VALID")) {
                            jobj = new JSONObject(jobj.getString("data"));
                            JSONArray array = jobj.getJSONArray("history");
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); ++i) {
                                    jobj = array.getJSONObject(i);
                                    HistoryItem item = new HistoryItem();
                                    item.setService(jobj.getString("service"));
                                    item.setNumber(jobj.getString("number"));
                                    item.setLine1(jobj.getString("line1"));
                                    item.setLine2(jobj.getString("line2"));
                                    item.setStatus(jobj.getString("status"));
                                    item.setShowDate(jobj.getString("showDate"));
                                    if (!jobj.isNull("provider")) {
                                        item.setProvider(jobj.getString("provider"));
                                    } else {
                                        item.setProvider("-1");
                                    }
                                    items.add(item);
                                }
                                // The offset moves by the rows received. Example: offset 0 and 20
                                // rows make it 20, so the next request asks from row 20.
                                page += array.length();
                            } else {
                                // An empty page, an invalid reply, a parse failure, an empty body
                                // and no connection all set the error flag and page to -1, ending
                                // paging until setQuery resets it.
                                error = true;
                                page = -1;
                            }
                        } else {
                            error = true;
                            page = -1;
                        }
                    } catch (JSONException e) {
                        error = true;
                        page = -1;
                        e.printStackTrace();
                    }
                } else {
                    error = true;
                    page = -1;
                }
            } else {
                error = true;
                page = -1;
            }
            // Items parsed before a JSON failure are still returned and merged.
            return items;
        }

        /**
         * Merges a new page into the running list; null adds nothing and just re-sends the total.
         */
        public void onResultsLoaded(ArrayList<HistoryItem> result) {
            loading = false;
            if (result != null) {
                //add the fetched results to the total set
                if (items == null) {
                    items = result;
                } else {
                    items.addAll(result);
                }
            }

            //only deliver result to main thread if the loader was started and not stopped
            if (isStarted()) {
                // The copy keeps the activity's list separate from the one this loader appends to.
                super.deliverResult((items == null) ? null : new ArrayList<HistoryItem>(items));
            }
        }

        @Override
        protected void onStartLoading() {
            if (items != null) {
                //if we already loaded content once, re-send the old result first
                this.onResultsLoaded(null);
            } else {
                //trigger a background fetch only if we have no previous result to fall back on
                forceLoad();
            }
        }

        /**
         * A forced fetch counts as loading at once, so scrolling does not force another before it runs.
         */
        @Override
        protected void onForceLoad() {
            loading = true;
            super.onForceLoad();
        }

        @Override
        protected void onStopLoading() {
            // Clearing the flag on stop lets scrolling request a page again after a restart.
            loading = false;
            //cancel the background task in case it is still running
            cancelLoad();
        }

        @Override
        protected void onReset() {
            // Reset also cancels any running fetch and drops the collected pages.
            super.onReset();
            onStopLoading();
            items = null;
        }

        public boolean isLoadingFlag() {
            return loading;
        }

        /**
         * Paging continues until a failed or empty fetch sets the offset to -1.
         */
        public boolean hasMore() {
            return page != -1;
        }

        public boolean hasErrorFlag() {
            return error;
        }
    }
}
