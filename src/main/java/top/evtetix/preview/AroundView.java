/*
 * Builds a right-to-left, scrollable city page entirely in code: a weather card on top, then a
 * loading card, an error card with retry, or a news section with topic filter chips and a paged
 * article list. Callers drive it through showLoading, showError and showContent. Each of these
 * first calls begin, which rebuilds the page only when the city or the display state changes, so
 * repeated calls with the same city and state update the existing views in place. Shared fields
 * hold the selected topic, the article limit, the news list and its filtered subset, and
 * renderVersion, which lets a deferred scroll correction detect that the page was rebuilt or
 * refiltered in the meantime.
 */
package top.evtetix.preview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Scrolling city page with a weather card and a filterable, paged news list.
 */
public final class AroundView extends ScrollView {
    /**
     * Locale for formatting temperatures and counts.
     */
    private static final Locale PERSIAN = new Locale("fa", "IR");
    /**
     * Number of articles shown at first and added on each press of the more button; limits reset
     * to it on a city or topic change.
     */
    private static final int PAGE_SIZE = 12;
    /**
     * Opaque ARGB colors: SURFACE fills cards, RAISED fills inactive buttons, ACCENT fills active
     * ones, and OUTLINE strokes both cards and inactive buttons.
     */
    private static final int BACKGROUND = 0xFF101A2A;
    private static final int SURFACE = 0xFF18273B;
    private static final int RAISED = 0xFF21334B;
    private static final int OUTLINE = 0xFF324760;
    private static final int ACCENT = 0xFF355CF5;
    private static final int ACCENT_TEXT = 0xFFB6C8FF;
    private static final int TEXT = 0xFFF0F5FF;
    private static final int MUTED = 0xFFBAC9DC;

    /**
     * Which body the page shows under the weather card; begin rebuilds the page whenever this
     * changes.
     */
    private enum State { LOADING, ERROR, CONTENT }

    private final LinearLayout page;
    private final NumberFormat numbers = NumberFormat.getNumberInstance(PERSIAN);
    /**
     * Formats article times as day, month name and 24-hour time in the Persian calendar; its time
     * zone is set in the constructor.
     */
    private final SimpleDateFormat date =
            new SimpleDateFormat("d MMMM، HH:mm", new ULocale("fa_IR@calendar=persian"));

    /**
     * Null until the first show call, so the first begin always counts as a city change.
     */
    private String cityId;
    /**
     * Selected filter label as produced by topicLabel; empty means all topics.
     */
    private String topic = "";
    /**
     * Shared by the error card's button and the refresh notice's button.
     */
    private Runnable retry;
    private State state;
    /**
     * Weather last rendered; sameWeather compares against it so unchanged data does not rebuild
     * the card.
     */
    private CityApi.Weather visibleWeather;
    private List<CityApi.News> news = Collections.emptyList();
    /**
     * Items of news that have a title and match topic, in their original order; appendArticles
     * pages through it.
     */
    private List<CityApi.News> filteredNews = Collections.emptyList();
    private Set<String> topics = Collections.emptySet();
    /**
     * How many entries of filteredNews already have article cards; never above articleLimit or the
     * list size.
     */
    private int displayed;
    private int articleLimit = PAGE_SIZE;
    /**
     * Bumped on every rebuild, filter change and scroll correction; a pending pre-draw listener
     * applies its scroll only if the value is still the one it captured.
     */
    private int renderVersion;
    private LinearLayout weatherCard;
    private LinearLayout refreshNotice;
    private TextView refreshMessage;
    private Button refreshButton;
    private LinearLayout newsSection;
    private LinearLayout filters;
    private LinearLayout articles;
    private Button more;

    public AroundView(Context context) {
        super(context);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setFillViewport(true);
        setClipToPadding(false);
        setBackgroundColor(BACKGROUND);
        page = column();
        page.setPadding(dp(16), dp(20), dp(16), dp(24));
        addView(page, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // At most one decimal and no grouping separators, so 23.46 formats as 23.5.
        numbers.setMaximumFractionDigits(1);
        numbers.setGroupingUsed(false);
        date.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
    }

    public void setOnRetry(Runnable retry) { this.retry = retry; }

    /**
     * Shows the weather card and a spinner card; a repeat call for the same city while loading
     * only refreshes the weather card.
     */
    public void showLoading(City city, CityApi.Weather nextWeather) {
        boolean reset = begin(city, State.LOADING);
        // Runs after begin so that on a reset the weather card becomes the first child of the
        // freshly cleared page.
        updateWeather(city, nextWeather);
        if (!reset) return;
        LinearLayout box = card(page);
        ProgressBar progress = new ProgressBar(getContext());
        progress.setIndeterminateTintList(ColorStateList.valueOf(ACCENT_TEXT));
        box.addView(progress, new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView label = paragraph("در حال دریافت خبرهای شهر…", 15, MUTED);
        label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(box, label, 12);
    }

    public void showError(City city, CityApi.Weather nextWeather) {
        boolean reset = begin(city, State.ERROR);
        updateWeather(city, nextWeather);
        if (!reset) return;
        LinearLayout box = card(page);
        add(box, heading("خبرهای شهر دریافت نشد", 18), 0);
        add(box, paragraph("اتصال اینترنت را بررسی کن و دوباره تلاش کن.", 15, MUTED), 7);
        add(box, retryButton(), 12);
    }

    private Button retryButton() {
        Button retry = button("تلاش دوباره", true);
        // Reads the field at click time, so a later setOnRetry call affects existing buttons; does
        // nothing while no callback is set.
        retry.setOnClickListener(ignored -> { if (this.retry != null) this.retry.run(); });
        return retry;
    }

    /**
     * Either builds the news section from scratch (reset) or patches the existing one, then keeps
     * the reader's place in the news list if content above it changed height.
     */
    public void showContent(City city, CityApi.Feed next,
                            boolean refreshFailed, boolean refreshing) {
        boolean reset = begin(city, State.CONTENT);
        // Captured before any view changes so the correction below can compare old and new
        // positions; on reset there is no section yet and begin has already scrolled to the top.
        int oldScroll = getScrollY();
        int oldNewsTop = reset ? 0 : newsSection.getTop();
        boolean weatherChanged = updateWeather(city, next.weather);
        boolean layoutChanged = reset;
        if (reset) {
            refreshNotice = card(page);
            refreshNotice.setVisibility(View.GONE);
            refreshMessage = paragraph("", 15, MUTED);
            refreshMessage.setAccessibilityLiveRegion(
                    View.ACCESSIBILITY_LIVE_REGION_POLITE);
            add(refreshNotice, refreshMessage, 0);
            refreshButton = retryButton();
            add(refreshNotice, refreshButton, 8);
            newsSection = column();
            add(page, newsSection, 24);
            add(newsSection, heading("خبرهای شهر", 21), 0);
            filters = column();
            add(newsSection, filters, 0);
            articles = column();
            add(newsSection, articles, 0);
            more = button("خبرهای بیشتر", false);
            // Raises the limit by one page and appends only the new cards instead of rebuilding
            // the list.
            more.setOnClickListener(ignored -> {
                articleLimit += PAGE_SIZE;
                appendArticles(true);
            });
            add(newsSection, more, 12);
        }
        int visibility = refreshFailed ? View.VISIBLE : View.GONE;
        // Showing or hiding the notice shifts the news section, which calls for the scroll
        // correction.
        if (refreshNotice.getVisibility() != visibility) layoutChanged = true;
        refreshNotice.setVisibility(visibility);
        if (refreshFailed) {
            refreshMessage.setText(refreshing
                    ? "در حال بررسی خبرهای تازه…"
                    : "خبرها به\u200cروز نشدند؛ آخرین خبرهای دریافت\u200cشده نمایش داده می\u200cشوند.");
            // Disabled while refreshing, so another retry cannot start until the current one ends.
            refreshButton.setEnabled(!refreshing);
        }
        // On reset the list is always rebuilt because begin emptied every field; otherwise only
        // when an item actually differs.
        if (reset || !sameNews(news, next.news)) updateNews(next.news);
        // Applies only when the reader had scrolled to or past the news section. Example: scrolled
        // to 900 with the news top at 600; if the weather card grows by 40 the new top is 640 and
        // the listener scrolls to 940, keeping the same article on screen.
        if (!reset && (weatherChanged || layoutChanged) && oldScroll >= oldNewsTop
                && oldScroll > 0) keepNewsPosition(oldScroll, oldNewsTop);
    }

    /**
     * Creates the weather card on first use after a reset, otherwise reuses it; returns false
     * without touching views when the weather equals what is shown, true after re-rendering.
     */
    private boolean updateWeather(City city, CityApi.Weather next) {
        if (weatherCard == null) {
            weatherCard = card(page);
        } else if (sameWeather(visibleWeather, next)) {
            return false;
        }
        visibleWeather = next;
        renderWeather(city, next);
        return true;
    }

    /** Clears the page when the city or state changes; returns whether it did. */
    private boolean begin(City city, State nextState) {
        // cityId is null before the first call, so the first call always counts as a new city.
        boolean sameCity = city.id.equals(cityId);
        if (!sameCity) {
            cityId = city.id;
            // A new city drops the selected topic and paging; a state change for the same city
            // keeps them.
            topic = "";
            articleLimit = PAGE_SIZE;
        }
        // Same city and same state: leave the views in place so callers can update them.
        if (sameCity && state == nextState) return false;
        state = nextState;
        // Invalidates any pending scroll correction captured against the old views.
        renderVersion++;
        // Emptied so updateNews rebuilds the filter row even when the topics match those of the
        // previous page.
        topics = Collections.emptySet();
        news = Collections.emptyList();
        filteredNews = Collections.emptyList();
        visibleWeather = null;
        page.removeAllViews();
        weatherCard = null;
        newsSection = null;
        filters = null;
        articles = null;
        more = null;
        scrollTo(0, 0);
        return true;
    }

    /**
     * Defers the adjustment to the next pre-draw, when layout has given newsSection its updated
     * top.
     */
    private void keepNewsPosition(int oldScroll, int oldNewsTop) {
        final int version = ++renderVersion;
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // One-shot: removed first so it runs once even when the adjustment is skipped.
                getViewTreeObserver().removeOnPreDrawListener(this);
                // Skipped if the page was rebuilt or refiltered since, or if the user has already
                // scrolled away from the captured offset.
                if (version == renderVersion && getScrollY() == oldScroll) {
                    scrollTo(0, oldScroll + newsSection.getTop() - oldNewsTop);
                }
                return true;
            }
        });
    }

    private void renderWeather(City city, CityApi.Weather weather) {
        LinearLayout box = weatherCard;
        box.removeAllViews();
        add(box, heading("هوای " + city.label, 16), 0);
        if (weather == null) {
            add(box, paragraph("در حال دریافت هواشناسی…", 15, MUTED), 7);
            return;
        }
        // Trimmed and lower-cased for comparison; a null status becomes empty, which counts as
        // usable.
        String status = clean(weather.status).toLowerCase(Locale.ROOT);
        // The temperature is shown only when present and finite and the status is not one of the
        // three that mark the data unusable.
        boolean usable = weather.temperature != null && !Double.isNaN(weather.temperature)
                && !Double.isInfinite(weather.temperature)
                && !status.equals("expired") && !status.equals("unavailable")
                && !status.equals("disabled");
        if (!usable) {
            add(box, paragraph("داده\u0654 تازه فعلاً در دسترس نیست.", 15, MUTED), 7);
            return;
        }
        add(box, heading(numbers.format(weather.temperature) + " °C", 32), 4);
        String label = clean(weather.label);
        if (notEmpty(label)) add(box, paragraph(label, 14, MUTED), 4);
        // These statuses still show the value but add a note that it is the last saved reading.
        if (status.equals("stale") || status.equals("offline")
                || status.equals("cached")) {
            add(box, paragraph("آخرین داده\u0654 ذخیره\u200cشده", 14, ACCENT_TEXT), 6);
        }
    }

    /**
     * Two nulls are equal; the boxed temperature is compared by value through Objects.equals.
     */
    private static boolean sameWeather(CityApi.Weather a, CityApi.Weather b) {
        return a == b || a != null && b != null
                && Objects.equals(a.temperature, b.temperature)
                && Objects.equals(a.status, b.status)
                && Objects.equals(a.label, b.label);
    }

    /**
     * Element-wise comparison in order, so a reordering counts as a change; identical references
     * short-circuit, otherwise publishedAt and the five text fields must all match.
     */
    private static boolean sameNews(List<CityApi.News> a, List<CityApi.News> b) {
        if (a == b) return true;
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            CityApi.News old = a.get(i);
            CityApi.News fresh = b.get(i);
            if (old != fresh && (old.publishedAt != fresh.publishedAt
                    || !Objects.equals(old.category, fresh.category)
                    || !Objects.equals(old.title, fresh.title)
                    || !Objects.equals(old.summary, fresh.summary)
                    || !Objects.equals(old.sourceName, fresh.sourceName)
                    || !Objects.equals(old.sourceUrl, fresh.sourceUrl))) return false;
        }
        return true;
    }

    private void updateNews(List<CityApi.News> next) {
        news = next;
        Set<String> nextTopics = new LinkedHashSet<>();
        for (CityApi.News item : news) {
            // Only titled items contribute topics, matching the filter in showArticles; the
            // LinkedHashSet keeps first-seen order, which becomes the chip order.
            if (notEmpty(item.title)) nextTopics.add(topicLabel(item.category));
        }
        // Drops the selection when no filter row will be shown (fewer than two topics) or when the
        // topic has disappeared, so the list never stays filtered with no chip to clear it.
        if (!topic.isEmpty() && (nextTopics.size() < 2 || !nextTopics.contains(topic))) {
            topic = "";
            articleLimit = PAGE_SIZE;
        }
        // Set equality ignores order, so the chips are rebuilt only when the set of topics itself
        // changes and otherwise keep their selection.
        if (!topics.equals(nextTopics)) {
            topics = nextTopics;
            filters.removeAllViews();
            // A single topic gets no filter row, since "all" would show the same items.
            if (topics.size() > 1) addFilters();
        }
        showArticles();
    }

    private void addFilters() {
        HorizontalScrollView scroll = new HorizontalScrollView(getContext());
        scroll.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        // The "all" chip carries the empty value, which matches topic when no filter is selected.
        addFilter(row, "همه", "");
        for (String item : topics) addFilter(row, item, item);
        scroll.addView(row);
        add(filters, scroll, 10);
    }

    private void addFilter(LinearLayout row, String label, String value) {
        Button chip = button(label, topic.equals(value));
        // The click handler compares each chip's tag with topic to restyle the whole row.
        chip.setTag(value);
        chip.setSelected(topic.equals(value));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(dp(8));
        row.addView(chip, params);
        chip.setOnClickListener(ignored -> {
            // Tapping the selected chip again does nothing, so the list and paging are not reset.
            if (topic.equals(value)) return;
            topic = value;
            articleLimit = PAGE_SIZE;
            // Cancels a pending scroll correction whose offsets no longer fit the refiltered list.
            renderVersion++;
            for (int i = 0; i < row.getChildCount(); i++) {
                // The cast holds because addFilters puts only chips in this row.
                Button candidate = (Button) row.getChildAt(i);
                boolean selected = topic.equals(candidate.getTag());
                candidate.setSelected(selected);
                styleButton(candidate, selected);
            }
            showArticles();
        });
    }

    /**
     * Rebuilds the article list from scratch for the current topic, resets displayed, and shows an
     * empty-state card when nothing matches; appendArticles then adds up to articleLimit cards.
     */
    private void showArticles() {
        articles.removeAllViews();
        filteredNews = new ArrayList<>();
        displayed = 0;
        for (CityApi.News item : news) {
            if (notEmpty(item.title) && (topic.isEmpty()
                    || topic.equals(topicLabel(item.category)))) {
                filteredNews.add(item);
            }
        }
        if (filteredNews.isEmpty()) {
            LinearLayout empty = card(articles);
            add(empty, heading("هنوز خبری ثبت نشده", 18), 0);
            add(empty, paragraph("خبرهای تازه\u0654 این شهر اینجا نمایش داده می\u200cشوند.", 15, MUTED), 6);
        }
        appendArticles(false);
    }

    /**
     * Adds cards from index displayed up to min(articleLimit, filteredNews.size()). Example: 30
     * matches and a limit of 24 after one press; cards 12 through 23 are added, remaining is 6, so
     * the button stays visible and its description says 6 more.
     */
    private void appendArticles(boolean userRequestedMore) {
        int limit = Math.min(articleLimit, filteredNews.size());
        TextView first = null;
        int added = limit - displayed;
        while (displayed < limit) {
            CityApi.News item = filteredNews.get(displayed);
            TextView title = addArticle(articles, item, topicLabel(item.category));
            if (first == null) first = title;
            displayed++;
        }
        int remaining = filteredNews.size() - displayed;
        more.setVisibility(remaining > 0 ? View.VISIBLE : View.GONE);
        more.setContentDescription(
                "نمایش " + numbers.format(Math.min(PAGE_SIZE, remaining)) + " خبر دیگر");
        // Focus and the spoken announcement happen only after a press of the more button that
        // added cards, never on rebuilds.
        if (userRequestedMore && first != null) {
            // Focus moves only outside touch mode, that is, for keyboard-style navigation.
            if (!isInTouchMode()) {
                first.setFocusable(true);
                first.requestFocus();
            }
            announceForAccessibility(numbers.format(added)
                    + " خبر دیگر نمایش داده شد.");
        }
    }

    /**
     * Returns the title view so appendArticles can move focus to the first new article.
     */
    private TextView addArticle(LinearLayout parent, CityApi.News item,
                                String category) {
        LinearLayout card = card(parent);
        add(card, paragraph(category, 13, ACCENT_TEXT), 0);
        TextView title = heading(item.title, 18);
        add(card, title, 5);
        if (notEmpty(item.summary)) add(card, paragraph(item.summary, 15, MUTED), 7);
        String source = clean(item.sourceName);
        if (source.isEmpty()) source = "گزارش محلی";
        // A non-positive publishedAt is treated as unknown and no time is shown; otherwise it is
        // read as epoch milliseconds.
        String when = item.publishedAt > 0
                ? "  ·  " + date.format(new Date(item.publishedAt)) : "";
        add(card, paragraph(source + when, 13, MUTED), 12);
        // The open-in-source button appears only when the URL passes sourceUri.
        Uri uri = sourceUri(item.sourceUrl);
        if (uri != null) {
            Button sourceButton = button("خواندن در منبع", false);
            sourceButton.setOnClickListener(ignored -> openSource(uri));
            add(card, sourceButton, 10);
        }
        return title;
    }

    /**
     * Accepts only https URLs with a non-empty host and no user-info part; blank or other input
     * yields null.
     */
    private Uri sourceUri(String raw) {
        if (!notEmpty(raw)) return null;
        Uri uri = Uri.parse(raw.trim());
        return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getUserInfo() == null && notEmpty(uri.getHost()) ? uri : null;
    }

    /**
     * CATEGORY_BROWSABLE limits handlers to those accepting web links, and NEW_TASK allows the
     * start from a non-activity context; a missing handler or a refused launch shows a short toast
     * instead.
     */
    private void openSource(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(getContext(), "پیوند منبع باز نشد.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps category keys, trimmed and case-insensitive, to display labels; several keys share a
     * label, so "road" and " Roads" give the same one, and null or blank falls into the general
     * label.
     */
    private static String topicLabel(String v) {
        switch (clean(v).toLowerCase(Locale.ROOT)) {
            case "services": return "شهر و خدمات";
            case "road": case "roads": return "مسیرها";
            case "power": return "قطعی برق";
            case "education": case "school": return "آموزش";
            case "place": case "business": return "خبر مکان\u200cها";
            case "event": case "events": return "برنامه\u200cها";
            case "economy": return "اقتصاد و اشتغال";
            case "sport": case "sports": return "ورزش";
            case "culture": return "فرهنگ و میراث";
            case "important": return "مهم";
            case "weather": return "هواشناسی";
            case "general": case "other": case "": return "عمومی";
            default:
                // Unknown categories are shown as-is only when they contain Persian/Arabic letters.
                String fallback = clean(v);
                return fallback.matches(".*[\\u0600-\\u06ff].*") ? fallback : "عمومی";
        }
    }

    /**
     * Null-safe trim; notEmpty therefore treats whitespace-only text as empty.
     */
    private static String clean(String v) { return v == null ? "" : v.trim(); }
    private static boolean notEmpty(String v) { return !clean(v).isEmpty(); }

    private LinearLayout column() {
        LinearLayout out = new LinearLayout(getContext());
        out.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        out.setOrientation(LinearLayout.VERTICAL);
        return out;
    }

    /**
     * Creates a rounded, outlined vertical card and appends it to parent with a 12 dp top gap;
     * callers fill it afterwards.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout out = column();
        out.setPadding(dp(16), dp(14), dp(16), dp(14));
        out.setBackground(surface(SURFACE, 18, OUTLINE));
        add(parent, out, 12);
        return out;
    }

    private TextView paragraph(String text, int sp, int color) {
        TextView out = new TextView(getContext());
        out.setText(text);
        out.setTextSize(sp);
        out.setTextColor(color);
        out.setGravity(Gravity.START);
        out.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        out.setLineSpacing(dp(3), 1.0f);
        out.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        return out;
    }

    private TextView heading(String text, int sp) {
        TextView out = paragraph(text, sp, TEXT);
        out.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // setAccessibilityHeading exists only from API 28, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            out.setAccessibilityHeading(true);
        }
        return out;
    }

    private Button button(String text, boolean active) {
        Button out = new Button(getContext());
        out.setText(text);
        out.setTextSize(14);
        out.setAllCaps(false);
        out.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        out.setMinHeight(dp(48));
        out.setMinimumWidth(dp(48));
        out.setPadding(dp(14), dp(4), dp(14), dp(4));
        out.setGravity(Gravity.CENTER);
        // Removing the state list animator drops the default press elevation, keeping buttons flat
        // on the custom background.
        out.setStateListAnimator(null);
        styleButton(out, active);
        return out;
    }

    /**
     * Called again on filter clicks; each call replaces the background with a fresh ripple over an
     * accent or raised fill.
     */
    private void styleButton(Button out, boolean active) {
        out.setTextColor(active ? Color.WHITE : TEXT);
        out.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                surface(active ? ACCENT : RAISED, 13, active ? ACCENT : OUTLINE), null));
    }

    private GradientDrawable surface(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Full width, own height.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * Converts dp to pixels with rounding, so 16 dp at density 2.75 gives 44 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
