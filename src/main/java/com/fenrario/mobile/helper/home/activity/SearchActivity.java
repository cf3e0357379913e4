/*
 * Runs a search screen with four parts: a text field with a live suggestion list, a grid of past
 * searches, ranked word lists under category tabs, and a popup of sites to search on. Remote data
 * comes from PluginManager in a TaskExecutor background step, and each result is then applied to
 * the views inside a follow-up Runnable handed to HttpExecutor. The adapters are bound to the
 * fields hints, history, recommends and sites, so those lists are changed in place and then
 * notified. Every search ends in openSearchResult, which builds a URL, starts
 * ThirdPlatformActivity with it, saves the keyword and collapses the history grid.
 */
package com.fenrario.mobile.helper.home.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.common.dev.base.AppContext;
import com.common.dev.http.HttpExecutor;
import com.common.dev.util.ScreenAdapter;
import com.common.dev.util.TaskExecutor;
import com.common.dev.widget.ToastHelper;
import com.fenrario.mobile.helper.R;
import com.fenrario.mobile.helper.api.PluginManager;
import com.fenrario.mobile.helper.base.BaseActivity;
import com.fenrario.mobile.helper.greendao.GreenDaoUtils;
import com.fenrario.mobile.helper.greendao.SearchRecord;
import com.fenrario.mobile.helper.home.adapter.CommonAdapter;
import com.fenrario.mobile.helper.home.adapter.base.ViewHolder;
import com.fenrario.mobile.helper.home.model.ConfigItem;
import com.fenrario.mobile.helper.home.widget.NoScrollGridManager;
import com.fenrario.mobile.helper.widget.GridSpacingItemDecoration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener on most of its views and dispatches them by view id in
 * onClick, so a new clickable view needs both a setOnClickListener(this) call and a case there.
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {

    private EditText searchInput;
    private ImageButton backButton, clearButton;
    private TextView searchButton, allNetText;

    private LinearLayout titleBox;
    private TextView titleView;
    private View mask, searchBox;

    /**
     * Built on the first call to showAllNetPopup and reused on every later open.
     */
    private PopupWindow popup;
    private ScrollView contentScroll;
    private RelativeLayout historyBox;

    /**
     * Rebuilt for each suggestion row as it binds, and used only inside that bind.
     */
    private SpannableStringBuilder highlightText;
    /**
     * Length of the current input text, set in onTextChanged and read when suggestion rows bind to
     * color their leading characters.
     */
    private int inputLength;

    private LinearLayout container;
    private LayoutInflater inflater;

    /**
     * Backs hintAdapter, and is filled by typed lookups and by loadDefaultHints.
     */
    private List<String> hints = new ArrayList<>();
    /**
     * Backs historyAdapter, and is replaced from the database on each loadHistory.
     */
    private List<SearchRecord> history = new ArrayList<>();
    /**
     * Backs recommendAdapter and holds the words of the selected tab. A tab click replaces its
     * contents.
     */
    private List<String> recommends = new ArrayList<>();
    /**
     * Backs the popup's netAdapter, so the popup shows whatever parseSites added.
     */
    private List<ConfigItem> sites = new ArrayList<>();
    /**
     * Tab names in response order. A name that repeats adds another tab, but categoryWords keeps
     * only the last list under that name, so both tabs show it.
     */
    private List<String> siteNames = new ArrayList<>();
    /**
     * Linked so the words stay in the order the tabs were parsed.
     */
    private Map<String, List<String>> categoryWords = new LinkedHashMap<>();

    private CommonAdapter<String> hintAdapter;
    private CommonAdapter<SearchRecord> historyAdapter;
    private CommonAdapter<String> recommendAdapter;

    /**
     * Created together with the popup in showAllNetPopup.
     */
    private CommonAdapter<ConfigItem> netAdapter;
    private RecyclerView hintList, historyList, recommendList, popList;

    /**
     * arrowView switches between up and down images while the popup is open. expandIcon rotates
     * when the history grid expands or collapses.
     */
    private ImageView arrowView, expandIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. initViews must run before loadTopVideoList, because the loaded data
        // is put into titleBox, inflater and recommendAdapter, which initViews creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initViews();
        loadTopVideoList();
        setListeners();
    }

    /**
     * setupHistory runs before setupRecommend, and each adds its section to container, so history
     * sits above the recommendations.
     */
    private void initViews() {
        searchBox = findViewById(R.id.rl_search_box);
        mask = findViewById(R.id.mask);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        searchButton = (TextView) findViewById(R.id.txt_search);
        allNetText = (TextView) findViewById(R.id.txt_allnet);
        arrowView = (ImageView) findViewById(R.id.img_arr);
        searchInput = (EditText) findViewById(R.id.edit_search_content);
        clearButton = (ImageButton) findViewById(R.id.btn_clear);
        setupHintList();

        contentScroll = (ScrollView) findViewById(R.id.scrollview_content);
        container = (LinearLayout) findViewById(R.id.ll_container);
        inflater = LayoutInflater.from(this);

        setupHistory();
        setupRecommend();
    }

    /**
     * Set by the background task in loadTopVideoList and read later in its result step.
     */
    private String hintWord;

    /**
     * Fetches the top-list JSON once and parses the hint word, sites and tabs in the background.
     * Nothing else happens if the string is empty. The view step still runs after a JSONException
     * and uses whatever was parsed before the failure.
     */
    private void loadTopVideoList() {
        TaskExecutor.executeCached(new Runnable() {
            @Override
            public void run() {
                String words = PluginManager.getInstance().getTopVideoList();
                if (!TextUtils.isEmpty(words)) {
                    try {
                        JSONObject jsonObject = new JSONObject(words);
                        // optString gives an empty string when "wd" is missing, so the hint is
                        // then blank.
                        hintWord = jsonObject.optString("wd");
                        parseSites(jsonObject.optJSONArray("site_list"));
                        parseRecommendations(jsonObject.optJSONArray("video"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    HttpExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            searchInput.setHint(hintWord);
                            // With no tabs parsed, only the hint is applied and the tab strip
                            // stays empty.
                            if (siteNames.isEmpty() || categoryWords.isEmpty()) {
                                return;
                            }
                            // Builds one title view per tab. The underline view is stored as the
                            // title's tag so a click on the title can reach it.
                            for (int i = 0; i < siteNames.size(); i++) {
                                View titleLayout = inflater.inflate(R.layout.item_recommend_title, titleBox, false);
                                titleView = (TextView) titleLayout.findViewById(R.id.txt_title_recom);
                                View line = titleLayout.findViewById(R.id.txt_line);
                                titleView.setOnClickListener(SearchActivity.this);
                                titleView.setText(siteNames.get(i));
                                titleView.setTag(line);
                                // The underline width is set to the text width measured with the
                                // title's own paint, so it matches the text exactly rather than
                                // the view's padded width.
                                int width = (int) titleView.getPaint().measureText(siteNames.get(i));
                                ViewGroup.LayoutParams params = line.getLayoutParams();
                                params.width = width;
                                line.setLayoutParams(params);

                                titleBox.addView(titleLayout);
                                // The first tab starts selected, and selectedTitle and
                                // selectedLine record it so the next tab click can deselect it.
                                if (i == 0) {
                                    titleView.setSelected(true);
                                    selectedTitle = titleView;
                                    line.setVisibility(View.VISIBLE);
                                    selectedLine = line;
                                }
                            }
                            // The first tab's words fill the list at start. The key is certain to
                            // exist, because parseRecommendations put an entry for every name it
                            // added.
                            List<String> first = categoryWords.get(siteNames.get(0));
                            recommends.addAll(first);
                            recommendAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Turns each object in the array into a tab named by "name" whose words come from the "wd"
     * array. Empty words are skipped, and null objects or a null array add nothing.
     */
    private void parseRecommendations(JSONArray array) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    String className = object.optString("name");
                    siteNames.add(className);
                    JSONArray wds = object.optJSONArray("wd");
                    List<String> words = new ArrayList<>();
                    // an entry without words gives a tab with none
                    for (int j = 0; wds != null && j < wds.length(); j++) {
                        String movieName = wds.optString(j);
                        if (!TextUtils.isEmpty(movieName)) {
                            words.add(movieName);
                        }
                    }
                    // When a name repeats, put replaces the earlier list.
                    categoryWords.put(className, words);
                }
            }
        }
    }

    /**
     * Builds the popup's site entries. "link" goes to link, and the icon comes either from "logo"
     * (logoUrl) or from a bundled image picked by "site" (iconRes).
     */
    private void parseSites(JSONArray array) {
        // A null array leaves sites empty, and onClick then never opens the all-net popup.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    ConfigItem configItem = new ConfigItem();
                    configItem.name = object.optString("name");
                    configItem.link = object.optString("link");
                    String icon = object.optString("logo");
                    // An entry with no logo falls back to a bundled icon chosen by its site code,
                    // and an unknown code gets the default icon.
                    if (TextUtils.isEmpty(icon)) {
                        String site = object.optString("site");
                        int res;
                        switch (site) {
                            case "qqlive":
                                res = R.mipmap.ic_ss_tengx;
                                break;

                            case "bilibili":
                                res = R.mipmap.ic_ss_bili;
                                break;

                            case "mgtv":
                                res = R.mipmap.ic_ss_mg;
                                break;

                            case "iqiyi":
                                res = R.mipmap.ic_ss_aiqiyi;
                                break;

                            case "youku":
                                res = R.mipmap.ic_ss_youku;
                                break;

                            case "letv":
                                res = R.mipmap.ic_ss_le;
                                break;

                            case "souhu":
                                res = R.mipmap.ic_ss_sh;
                                break;

                            case "pptv":
                                res = R.mipmap.ic_ss_pp;
                                break;

                            default:
                                res = R.mipmap.ic_ss_moren;
                        }
                        configItem.iconRes = res;
                    } else {
                        configItem.logoUrl = icon;
                    }
                    sites.add(configItem);
                }
            }
        }
    }

    /**
     * A vertical list of suggestions. Each row highlights the typed prefix and starts a search
     * when tapped.
     */
    private void setupHintList() {
        hintList = (RecyclerView) findViewById(R.id.recyclerview_search_hint);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        hintList.setLayoutManager(manager);
        hintList.setItemAnimator(new DefaultItemAnimator());
        hintAdapter = new CommonAdapter<String>(this, R.layout.item_search_hint, hints) {
            @Override
            protected void convert(ViewHolder holder, String item, int position) {
                TextView textView = (TextView) holder.findView(R.id.txt_content);
                highlightText = new SpannableStringBuilder(item);
                // Colors the first inputLength characters. For example, input "ab" (length 2) on
                // the suggestion "abc" colors "ab". A suggestion shorter than the input is shown
                // plain, because the span end would pass its length. The length is read at bind
                // time, so it reflects the current input.
                if (inputLength <= item.length()) {
                    highlightText.setSpan(new ForegroundColorSpan(backButton.getResources().getColor(R.color.status_bar_green)), 0, inputLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(highlightText);
                } else {
                    textView.setText(item);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setText runs onTextChanged, which makes the hint list visible again.
                        // That is why the list is hidden after this call and not before it.
                        searchInput.setText(item);
                        searchInput.setCursorVisible(false);
                        // The list is left INVISIBLE here, and openSearchResult hides it only when
                        // it is VISIBLE, so it stays INVISIBLE.
                        hintList.setVisibility(View.INVISIBLE);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard using the window token of the currently focused
                        // view.
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        openSearchResult(item);
                    }
                });
            }
        };
        hintList.setAdapter(hintAdapter);
    }

    /**
     * Inflates the history section: a three-column grid of past searches with its clear controls
     * and expand icon, added to container.
     */
    private void setupHistory() {
        View view = inflater.inflate(R.layout.item_search_history, container, false);
        historyBox = (RelativeLayout) view.findViewById(R.id.rl_search_history);
        TextView clear = (TextView) view.findViewById(R.id.txt_clear);
        ImageView deleteIcon = (ImageView) view.findViewById(R.id.img_clear);
        deleteIcon.setOnClickListener(this);
        // The clear text and the clear icon both go to the same onClick case, which removes all
        // saved records.
        clear.setOnClickListener(this);
        expandIcon = (ImageView) view.findViewById(R.id.img_expand);
        expandIcon.setOnClickListener(this);
        historyList = (RecyclerView) view.findViewById(R.id.recycler_search_history);
        // Scrolling is turned off on the grid's manager. The grid's height is set in
        // updateHistoryLayout and toggleHistoryExpand.
        NoScrollGridManager manager = new NoScrollGridManager(this, 3, GridLayoutManager.VERTICAL, false);
        manager.setScrollEnabled(false);
        historyList.setLayoutManager(manager);
        // A gap of 30 units scaled to the screen. updateHistoryLayout uses the same scaled value
        // when it computes heights.
        int space = ScreenAdapter.scaleInt(this, 30);
        historyList.addItemDecoration(new GridSpacingItemDecoration(3, space, space, false));
        historyAdapter = new CommonAdapter<SearchRecord>(this, R.layout.item_history_btn, history) {
            @Override
            protected void convert(ViewHolder holder, final SearchRecord item, int position) {
                holder.setText(R.id.txt_name, item.getContent());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchInput.setText(item.getContent());
                        searchInput.setCursorVisible(false);
                        openSearchResult(item.getContent());
                    }
                });
            }
        };
        historyList.setAdapter(historyAdapter);
        container.addView(view);
    }

    /**
     * Inflates the recommendation section: the tab strip titleBox, filled later by
     * loadTopVideoList, and a two-column ranked grid over recommends.
     */
    private void setupRecommend() {
        View view = inflater.inflate(R.layout.item_search_recommend, container, false);
        titleBox = (LinearLayout) view.findViewById(R.id.ll_title_box);
        recommendList = (RecyclerView) view.findViewById(R.id.recycler_recommend);
        NoScrollGridManager manager = new NoScrollGridManager(this, 2, GridLayoutManager.VERTICAL, false);
        manager.setScrollEnabled(false);
        recommendList.setLayoutManager(manager);
        int space = ScreenAdapter.scaleInt(this, 30);
        int spaceVertical = ScreenAdapter.scaleInt(this, 22);
        RecyclerView.ItemDecoration decoration = new GridSpacingItemDecoration(2, spaceVertical, space, false);
        recommendList.addItemDecoration(decoration);

        recommendAdapter = new CommonAdapter<String>(this, R.layout.item_recomm, recommends) {
            @Override
            protected void convert(ViewHolder holder, final String item, int position) {
                final int textColor, background;
                TextView textView = (TextView) holder.findView(R.id.txt_index);
                // The first three ranks get fixed colored badges with white text. The others get
                // background 0, which is fully transparent, and the color_1c text. Both values are
                // set on every bind because holders are reused, and a reused top-rank row would
                // otherwise keep its color.
                if (position == 0) {
                    background = Color.parseColor("#f64e4e");
                    textColor = Color.WHITE;
                } else if (position == 1) {
                    background = Color.parseColor("#f6794e");
                    textColor = Color.WHITE;
                } else if (position == 2) {
                    background = Color.parseColor("#f6c54e");
                    textColor = Color.WHITE;
                } else {
                    background = 0;
                    textColor = getResources().getColor(R.color.color_1c);
                }
                textView.setBackgroundColor(background);
                textView.setTextColor(textColor);
                // The rank is one-based, so position 0 shows "1".
                holder.setText(R.id.txt_index, "" + (position + 1));
                holder.setText(R.id.txt_film_name, item);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchInput.setText(item);
                        searchInput.setCursorVisible(false);
                        openSearchResult(item);
                    }
                });
            }
        };
        recommendList.setAdapter(recommendAdapter);
        container.addView(view);
    }

    /**
     * Attaches the click, editor, focus and text listeners. It runs after initViews, because it
     * uses the views that initViews found.
     */
    private void setListeners() {
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        allNetText.setOnClickListener(this);
        arrowView.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        searchInput.setOnClickListener(this);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Handles only the keyboard's search action. The input is trimmed first, so
                // whitespace-only input shows the empty-keyword toast. Returning false leaves the
                // event unconsumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    final String word = searchInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(word)) {
                        openSearchResult(word);
                    } else {
                        ToastHelper.makeText(SearchActivity.this, "搜索关键字不能为空").show();
                    }
                }
                return false;
            }
        });
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus. Whenever the field is empty it loads the
                // default suggestions.
                if (TextUtils.isEmpty(searchInput.getText())) {
                    loadDefaultHints();
                }
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Fires for every change, including setText calls made by this class, so tapping a
                // suggestion or history item also starts a lookup.
                if (text != null) {
                    final String keyword = text.toString();
                    // Updated before any lookup so that rows which bind later highlight the
                    // current input length.
                    inputLength = keyword.length();
                    if (!keyword.isEmpty()) {
                        if (clearButton.getVisibility() != View.VISIBLE) {
                            clearButton.setVisibility(View.VISIBLE);
                        }
                        if (hintList.getVisibility() != View.VISIBLE) {
                            hintList.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The clear button becomes INVISIBLE and keeps its space, while the hint
                        // list becomes GONE.
                        clearButton.setVisibility(View.INVISIBLE);
                        hintList.setVisibility(View.GONE);
                    }
                    // Starts one background lookup per change, even for empty text. Each lookup
                    // captures the keyword it was started for.
                    TaskExecutor.executeCached(new Runnable() {
                        @Override
                        public void run() {
                            String keywords = PluginManager.getInstance().searchAssociation(keyword);
                            final List<String> suggestions = parseStringList(keywords);
                            // An empty result leaves the previous suggestions in place.
                            if (!suggestions.isEmpty()) {
                                HttpExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // a lookup that ends after a later one is for old text
                                        if (!keyword.equals(searchInput.getText().toString())) {
                                            return;
                                        }
                                        hints.clear();
                                        hints.addAll(suggestions);
                                        hintAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * The tab title and underline currently selected. Both are null until loadTopVideoList builds
     * the tabs.
     */
    private View selectedTitle;
    private View selectedLine;

    @Override
    public void onClick(View v) {
        // Each case corresponds to a view that registered this activity as its listener.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.edit_search_content:
                // Shows the cursor again, since the search paths hide it after filling in the
                // field.
                searchInput.setCursorVisible(true);
                if (TextUtils.isEmpty(searchInput.getText())) {
                    loadDefaultHints();
                }
                break;

            case R.id.btn_clear:
                // Clearing the text runs onTextChanged, which hides the clear button and the hint
                // list.
                searchInput.setText("");
                break;

            case R.id.txt_search:
                String word = searchInput.getText().toString().trim();
                if (!TextUtils.isEmpty(word)) {
                    openSearchResult(word);
                } else {
                    ToastHelper.makeText(this, "搜索关键字不能为空").show();
                }
                break;

            case R.id.txt_allnet:
            case R.id.img_arr:
                // Opens only when at least one site was parsed. The arrow image and the mask
                // change here and are set back by the popup's dismiss listener.
                if (!sites.isEmpty()) {
                    showAllNetPopup();
                    arrowView.setBackgroundResource(R.mipmap.iic_quanw_sousuo_up);
                    mask.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.txt_title_recom:
                // The tab's displayed text is used as the key into categoryWords.
                String title = ((TextView) v).getText().toString().trim();
                recommends.clear();
                List<String> categoryRecom = categoryWords.get(title);
                recommends.addAll(categoryRecom);
                recommendAdapter.notifyDataSetChanged();
                View underline = (View) v.getTag();
                // Deselects the previous tab before marking the clicked one, so that only one tab
                // and one underline show as selected.
                if (selectedLine != null && selectedTitle != null) {
                    selectedTitle.setSelected(false);
                    selectedLine.setVisibility(View.INVISIBLE);
                }
                v.setSelected(true);
                underline.setVisibility(View.VISIBLE);
                selectedLine = underline;
                selectedTitle = v;

                break;
            case R.id.txt_clear:
            case R.id.img_clear:
                // Hides the section and deletes every stored record. The in-memory history list
                // stays as it is until the next loadHistory.
                historyBox.setVisibility(View.GONE);
                GreenDaoUtils.deleteAllSearchRecord();
                break;

            case R.id.img_expand:
                toggleHistoryExpand();
                break;
        }
    }

    /**
     * Builds the popup on first use and shows it below the search box each time. It is focusable,
     * has a background drawable and is outside-touchable, so touches outside it dismiss it.
     */
    private void showAllNetPopup() {
        if (popup == null) {
            popup = new PopupWindow();
            popup.setFocusable(true);
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setOutsideTouchable(true);
            View popView = LayoutInflater.from(SearchActivity.this).inflate(R.layout.pop_allnet, null);
            popup.setContentView(popView);
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Fixed width of 236 units scaled to the screen. The height is wrap-content unless
            // showAsDropDown overrides it.
            popup.setWidth(ScreenAdapter.scaleInt(SearchActivity.this, 236));
            popList = (RecyclerView) popView.findViewById(R.id.recycler_pop);
            LinearLayoutManager layoutManager = new LinearLayoutManager(SearchActivity.this, LinearLayoutManager.VERTICAL, false);
            popList.setLayoutManager(layoutManager);
            netAdapter = new CommonAdapter<ConfigItem>(SearchActivity.this, R.layout.item_net, sites) {
                @Override
                protected void convert(ViewHolder holder, final ConfigItem item, int position) {
                    holder.setText(R.id.txt_title, item.name);
                    // The divider is hidden on the first row only.
                    holder.setVisible(R.id.line, position != 0);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Searches the tapped site's link with the current trimmed text, which
                            // may be empty, then closes the popup.
                            openSearchResult(item.link, searchInput.getText().toString().trim());
                            popup.dismiss();
                        }
                    });
                }
            };
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    arrowView.setBackgroundResource(R.mipmap.ic_quanw_sousuo_down);
                    mask.setVisibility(View.GONE);
                }
            });
            popList.setAdapter(netAdapter);
        }
        showAsDropDown(searchBox);
    }

    /**
     * On API 24 and above, sets the popup height to the distance from the anchor's visible bottom
     * to the screen bottom, so it fills the rest of the screen. For example, a screen 1920 pixels
     * tall with the box bottom at 300 gives 1620. It then drops the popup below the anchor,
     * aligned with gravity RIGHT.
     */
    public void showAsDropDown(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Rect visibleFrame = new Rect();
            v.getGlobalVisibleRect(visibleFrame);
            int height = v.getResources().getDisplayMetrics().heightPixels - visibleFrame.bottom;
            popup.setHeight(height);
        }
        popup.showAsDropDown(v, 0, 0, Gravity.RIGHT);
    }

    /**
     * Sets the history grid height once the grid has been laid out. twoRowHeight holds at most
     * two rows, and fullHeight holds every row.
     */
    private void updateHistoryLayout() {
        final int space = ScreenAdapter.scaleInt(AppContext.getContext(), 30);
        final int itemHeight = ScreenAdapter.scaleInt(this, 50);
        // Waits for the next layout pass so the grid has been laid out after the adapter change.
        historyList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, because setLayoutParams below starts another
                // layout pass and the listener would otherwise run again.
                historyList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (historyAdapter.getItemCount() > 0) {
                    int itemCount = historyAdapter.getItemCount();
                    // Rows are rounded up, so seven items give three rows. In unscaled units
                    // fullHeight is then 3 * (50 + 30) - 20 = 220.
                    int row = (itemCount / 3) + (itemCount % 3 == 0 ? 0 : 1);
                    fullHeight = row * (itemHeight + space) - ScreenAdapter.scaleInt(AppContext.getContext(), 20);

                    // Three or fewer items fill one row. Otherwise two rows plus one gap: five
                    // items give 2 * 50 + 30 = 130 in unscaled units.
                    if (itemCount <= 3) { //一行收起
                        twoRowHeight = itemHeight;
                    } else {
                        twoRowHeight = 2 * itemHeight + space;
                    }
                    ViewGroup.LayoutParams layoutParams = historyList.getLayoutParams();
                    layoutParams.height = twoRowHeight;
                    historyList.setLayoutParams(layoutParams);

                    // More than six items means more than two rows, so the expand icon appears.
                    // expanded is reset because the height was just set to twoRowHeight. With four
                    // to six items, twoRowHeight already shows every row.
                    if (itemCount > 6) { //两行收起
                        expandIcon.setVisibility(View.VISIBLE);
                        expandIcon.clearAnimation();
                        expanded = false;
                    } else {
                        expandIcon.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * An empty keyword is not stored.
     */
    private void saveSearchRecord(String part) {
        if (!TextUtils.isEmpty(part)) {
            SearchRecord record = new SearchRecord();
            record.setContent(part);
            GreenDaoUtils.insertSearchRecord(record);
        }
    }

    /**
     * Reads every stored record in the background, then shows or hides the history section. After
     * the list changes it calls updateHistoryLayout, because the row count and heights may have
     * changed.
     */
    private void loadHistory() {
        TaskExecutor.executeCached(new Runnable() {
            @Override
            public void run() {
                final List<SearchRecord> records = GreenDaoUtils.getAllSearchRecordList();
                HttpExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (records != null && !records.isEmpty()) {
                            if (historyBox.getVisibility() != View.VISIBLE) {
                                historyBox.setVisibility(View.VISIBLE);
                            }
                            history.clear();
                            history.addAll(records);
                            historyAdapter.notifyDataSetChanged();
                            updateHistoryLayout();
                        } else {
                            historyBox.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a keyword saved just before opening the result screen is shown
        // on return.
        loadHistory();
    }

    /**
     * expanded is true while the grid shows fullHeight, which is every row.
     */
    private boolean expanded;
    /**
     * Pixel heights computed in updateHistoryLayout and applied by toggleHistoryExpand and
     * openSearchResult.
     */
    private int fullHeight, twoRowHeight;

    /**
     * Reads a JSON array as strings. It never returns null: empty input gives an empty list, and a
     * parse failure keeps whatever was added before the exception.
     */
    private List<String> parseStringList(String jsonString) {
        List<String> strings = new ArrayList<>();
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    strings.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return strings;
    }

    /**
     * Looks up suggestions for the empty keyword and shows the list. Unlike a typed lookup, it
     * does not compare the result with the current text before applying it.
     */
    private void loadDefaultHints() {
        TaskExecutor.executeCached(new Runnable() {
            @Override
            public void run() {
                String allWords = PluginManager.getInstance().searchAssociation("");
                final List<String> suggestions = parseStringList(allWords);
                if (!suggestions.isEmpty()) {
                    HttpExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (hintList.getVisibility() != View.VISIBLE) {
                                hintList.setVisibility(View.VISIBLE);
                            }
                            hints.clear();
                            hints.addAll(suggestions);
                            hintAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * A search with no site, so the default search URL is used.
     */
    private void openSearchResult(String key) {
        openSearchResult(null, key);
    }

    /**
     * Acts only while the expand icon is visible, which means more than six items. Expanding
     * rotates the icon from 0 to 180 degrees and sets fullHeight. Collapsing rotates it from 180
     * to 360 degrees and sets twoRowHeight. Both animations run 350 ms with a linear interpolator.
     */
    private void toggleHistoryExpand() {
        if (expandIcon.getVisibility() == View.VISIBLE) {
            ViewGroup.LayoutParams params = historyList.getLayoutParams();
            if (expanded) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(expandIcon, "rotation", new float[]{180f, 360f}).setDuration(350);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
                params.height = twoRowHeight;
                expanded = false;
            } else {
                ObjectAnimator animator = ObjectAnimator.ofFloat(expandIcon, "rotation", new float[]{0, 180f}).setDuration(350);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
                params.height = fullHeight;
                expanded = true;
            }
            historyList.setLayoutParams(params);
        }
    }

    /**
     * Builds the result URL and opens ThirdPlatformActivity with it under "source_url". With no
     * site, PluginManager receives the raw key. With a site, it receives the UTF-8 URL-encoded
     * key.
     */
    private void openSearchResult(String site, String key) {
        if (hintList.getVisibility() == View.VISIBLE) {
            hintList.setVisibility(View.GONE);
        }
        Intent intent = new Intent(this, ThirdPlatformActivity.class);
        String url;
        if (TextUtils.isEmpty(site)) {
            url = PluginManager.getInstance().getSearchUrl(key);
        } else {
            try {
                url = PluginManager.getInstance().getSearchUrlByKey(site, URLEncoder.encode(key, "UTF-8"));
                if (TextUtils.isEmpty(url)) {
                    // When PluginManager gives no URL: an empty key on one particular host goes to
                    // a fixed page. Any other case replaces the "[@wd]" placeholder in the site
                    // link with the encoded key, so a link ending "q=[@wd]" with the key "a b"
                    // becomes "q=a+b".
                    if (TextUtils.isEmpty(key) && site.contains("soku.com")) {
                        url = "http://www.soku.com/m";
                    } else {
                        url = site.replace("[@wd]", URLEncoder.encode(key, "UTF-8"));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                //UTF-8 不存在的错误，不可能产生
                e.printStackTrace();
                // Falls back to the default search URL with an empty key.
                url = PluginManager.getInstance().getSearchUrl("");
            }
        }
        intent.putExtra("source_url", url);
        startActivity(intent);
        // The keyword is saved after the result screen is started, for site searches too. An empty
        // keyword is skipped inside saveSearchRecord.
        saveSearchRecord(key);
        // Collapses an expanded history grid with a 10 ms rotation, which is practically instant,
        // so the grid is collapsed when the user comes back.
        if (expandIcon.getVisibility() == View.VISIBLE) {
            ViewGroup.LayoutParams params = historyList.getLayoutParams();
            if (expanded) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(expandIcon, "rotation", new float[]{180f, 360f}).setDuration(10);
                animator.start();
                params.height = twoRowHeight;
                expanded = false;
            }
            historyList.setLayoutParams(params);
        }
    }
}
