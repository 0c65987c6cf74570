/*
 * An interactive library-sorting puzzle panel whose whole state is a flat JSON integer array held
 * by a Host. The view reads that array through values(), rebuilds its child views from it, and
 * each button handler builds a next array and offers it to commit. The config mode picks one of
 * two puzzles: tag mode, where each book gets tag bits and three searches are run, or "migrate"
 * mode, where each book gets a shelf and a stay/move choice. Both have a first phase and, after
 * onRevise, a second. The static checks judge any array without needing a view.
 */
package com.bravavia.zanzan.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the (Context, JSONObject, Host) constructor exists, so the view is built in code and cannot
 * be inflated from XML; the annotation silences the lint about that.
 */
@SuppressLint("ViewConstructor")
public final class LibraryLabModule extends LinearLayout {
    /**
     * The module keeps no puzzle state of its own. commit returns whether the proposed array was
     * accepted, and readDetail and onRevise speak only on acceptance.
     */
    public interface Host {
        JSONArray values();

        boolean isEnabled();

        boolean commit(JSONArray nextValues);

        void announce(String message, boolean urgent);

        void speak(String message);
    }

    public final Host host;
    public final JSONObject config;
    /**
     * Any real signature contains a ':', so it never equals this empty start value and the first
     * rebuild always builds.
     */
    public String lastSignature = "";
    /**
     * Assigned only when the visualLibrary346 config flag is set; otherwise it stays null.
     */
    public GuideLibraryView visualView;

    public LibraryLabModule(Context context, JSONObject config, Host host) {
        super(context);
        this.config = config;
        this.host = host;
        setOrientation(VERTICAL);
        setPadding(getGap(), getGap(), getGap(), getGap());
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(context.getColor(R.color.zz_guided_paper));
        surface.setCornerRadius(getGap() * 2);
        setBackground(surface);
        // Must come after host is assigned, because rebuild reads host.values() and
        // host.isEnabled().
        rebuild();
    }

    // State layout: [0] selected book, [1] read-detail mask, [2] revised flag, [3] queried-tag mask,
    // [4] ready flag, [5] current query (-1 for none), then one tag value and one move value per book.
    public static boolean isValidState(JSONObject config, JSONArray values) {
        // The length must be bookCount*2+6, e.g. 12 for three books. The integral check rejects
        // 1.5, and a huge value whose intValue differs from its doubleValue. Mask [1] stays below
        // 1<<bookCount (0..7 for three books), tag values are three-bit masks, and moves use -1
        // for "unset".
        int bookCount = config.optJSONArray("books").length();
        if (values == null || bookCount < 2 || bookCount > 6 || values.length() != bookCount * 2 + 6) return false;
        for (int i = 0; i < values.length(); i++) {
            Object value = values.opt(i);
            if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()) return false;
        }
        if (values.optInt(0) < 0 || values.optInt(0) >= bookCount) return false;
        if (values.optInt(1) < 0 || values.optInt(1) >= (1 << bookCount)) return false;
        if (values.optInt(2) < 0 || values.optInt(2) > 1) return false;
        if (values.optInt(3) < 0 || values.optInt(3) > 7) return false;
        if (values.optInt(4) < 0 || values.optInt(4) > 1) return false;
        if (values.optInt(5) < -1 || values.optInt(5) > 2) return false;
        for (int i = 0; i < bookCount; i++) {
            if (values.optInt(6 + i) < 0 || values.optInt(6 + i) > 7) return false;
            if (values.optInt(6 + bookCount + i) < -1 || values.optInt(6 + bookCount + i) > 1) return false;
        }
        return true;
    }

    public static boolean isAllBooksSelected(JSONObject config, JSONArray values) {
        int bookCount = config.optJSONArray("books").length();
        // Despite the name, this tests the read-detail mask: it is true only when every book's bit
        // in [1] is set, e.g. 7 for three books.
        return values.optInt(1) == (1 << bookCount) - 1;
    }

    /**
     * Each book's chosen value needs exactly one bit, and that bit must be among its configured
     * tags. For tags 5, choosing 4 passes, 2 fails, and 5 fails the bitCount test.
     */
    public static boolean isValidSelection(JSONObject config, JSONArray values) {
        if (!isAllBooksSelected(config, values)) return false;
        JSONArray books = config.optJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            int selected = values.optInt(6 + i);
            int tags = books.optJSONObject(i).optInt("tags");
            if (Integer.bitCount(selected) != 1 || (selected & tags) != selected) return false;
        }
        return true;
    }

    /**
     * Both the revised flag and the ready flag must be 1. In migrate mode each book's value must
     * equal newShelf, and its move must be 0 when oldShelf already equals newShelf, otherwise 1
     * (oldShelf 1, newShelf 0 needs move 1). In tag mode each value must equal the full tags mask
     * and all three searches must have run (mask 7).
     */
    public static boolean isSolved(JSONObject config, JSONArray values) {
        if (!isValidState(config, values) || !isAllBooksSelected(config, values)) return false;
        if (values.optInt(2) != 1 || values.optInt(4) != 1) return false;
        JSONArray books = config.optJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.optJSONObject(i);
            int target = book.optInt(isMigrate(config) ? "newShelf" : "tags");
            if (values.optInt(6 + i) != target) return false;
            if (isMigrate(config)) {
                int expectedMove = book.optInt("oldShelf") == target ? 0 : 1;
                if (values.optInt(6 + books.length() + i) != expectedMove) return false;
            }
        }
        return isMigrate(config) || values.optInt(3) == 7;
    }

    public static boolean isMigrate(JSONObject config) {
        return "migrate".equals(config.optString("mode"));
    }

    public void rebuild() {
        // Rebuilding is skipped when the array's JSON text and the enabled flag match the last
        // build, so repeated calls without a state change keep existing views.
        String signature = host.values() + ":" + host.isEnabled();
        if (signature.equals(lastSignature)) return;
        lastSignature = signature;
        removeAllViews();
        // With this flag, GuideLibraryView does all the rendering and none of the built-in
        // controls below are created.
        if (config.optBoolean("visualLibrary346")) {
            visualView = new GuideLibraryView(this);
            GuideLibraryView visual = visualView;
            addView(visual, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        JSONArray values = host.values();
        JSONArray books = config.optJSONArray("books");
        int selected = values.optInt(0);
        boolean revised = values.optInt(2) == 1;
        addText(getText(isMigrateMode() ? (revised ? R.string.zz_library_frequency : R.string.zz_library_topic)
                : (revised ? R.string.zz_library_multi : R.string.zz_library_single)));
        // Book buttons go two per row, so five books give rows of 2, 2 and 1.
        for (int i = 0; i < getBookCount(); i += 2) {
            LinearLayout row = addRow();
            for (int j = i; j < Math.min(i + 2, getBookCount()); j++) {
                int book = j;
                TextView title = addButton(books.optJSONObject(book).optString("title"), "library-book:" + book, row, () -> selectBook(book));
                title.setSelected(selected == book);
            }
        }
        BookIcon icon = new BookIcon();
        icon.setContentDescription(books.optJSONObject(selected).optString("title"));
        addView(icon, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.zz_library_book)));
        LinearLayout source = addRow();
        addButton(getText(R.string.zz_library_read), "library-inspect", source, this::readDetail);
        // The selected book's detail text appears only after its read bit in [1] has been set by
        // readDetail.
        if ((values.optInt(1) & (1 << selected)) != 0) addText(books.optJSONObject(selected).optString("detail"));
        // Before revising, migrate mode shows shelf labels; after revising it shows frequency
        // labels. A button is marked selected when bit j is set in the selected book's value.
        String[] labels = getResources().getStringArray(isMigrateMode()
                ? (revised ? R.array.zz_library_frequency_labels : R.array.zz_library_shelf_labels)
                : R.array.zz_library_tag_labels);
        for (int i = 0; i < labels.length; i += 2) {
            LinearLayout row = addRow();
            for (int j = i; j < Math.min(i + 2, labels.length); j++) {
                int tag = j;
                addButton(labels[j], "library-tag:" + j, row, () -> selectTag(tag))
                        .setSelected((values.optInt(6 + selected) & (1 << j)) != 0);
            }
        }
        if (!isMigrateMode()) {
            addText(getText(R.string.zz_library_search));
            String[] tagLabels = getResources().getStringArray(R.array.zz_library_tag_labels);
            // One search button per tag 0..2, each on its own row; only the index stored in [5] is
            // marked selected.
            for (int i = 0; i < 3; i++) {
                int query = i;
                addButton(tagLabels[i], "library-query:" + i, addRow(), () -> selectQuery(query))
                        .setSelected(values.optInt(5) == i);
            }
            // For the active search, each book's configured tags are compared with its chosen
            // value on that bit. Chosen books are listed as results, unchosen targets as missing,
            // and chosen non-targets as extra. Query 1 gives mask 2, so a book with tags 3 and
            // value 1 is listed as missing.
            if (values.optInt(5) >= 0) {
                int query = 1 << values.optInt(5);
                StringBuilder results = new StringBuilder();
                StringBuilder missing = new StringBuilder();
                StringBuilder extra = new StringBuilder();
                for (int i = 0; i < getBookCount(); i++) {
                    String title = books.optJSONObject(i).optString("title");
                    boolean target = (books.optJSONObject(i).optInt("tags") & query) != 0;
                    boolean chosen = (values.optInt(6 + i) & query) != 0;
                    if (chosen) results.append(title).append("\n");
                    if (target && !chosen) missing.append(title).append("\n");
                    if (!target && chosen) extra.append(title).append("\n");
                }
                addText(getContext().getString(R.string.zz_library_results,
                        results.length() == 0 ? getText(R.string.zz_library_none) : results.toString().trim()));
                if (missing.length() > 0) addText(getContext().getString(R.string.zz_library_missing, missing.toString().trim()));
                if (extra.length() > 0) addText(getContext().getString(R.string.zz_library_extra, extra.toString().trim()));
            }
        } else if (revised) {
            JSONObject book = books.optJSONObject(selected);
            // The original shelf is shown as "A" when oldShelf is 1 and as "B" for any other
            // value.
            addText(getContext().getString(R.string.zz_library_original, book.optInt("oldShelf") == 1 ? "A" : "B"));
            LinearLayout source2 = addRow();
            for (int i = 0; i < 2; i++) {
                int move = i;
                addButton(getText(i == 0 ? R.string.zz_library_stay : R.string.zz_library_move), "library-move:" + i, source2, () -> selectMove(move))
                        .setSelected(values.optInt(6 + getBookCount() + selected) == i);
            }
        }
        // The revise button exists only before revision; onRevise itself also refuses a second
        // revision.
        if (!revised) addButton(getText(isMigrateMode() ? R.string.zz_library_change : R.string.zz_library_allow_multi), "library-revise", addRow(), this::onRevise);
    }

    public void selectBook(int book) {
        // Only index 0 changes, and the commit result is ignored because nothing is spoken here.
        if (!host.isEnabled() || book < 0 || book >= getBookCount()) return;
        JSONArray next = copyState();
        putInt(next, 0, book);
        host.commit(next);
    }

    public void readDetail() {
        if (!host.isEnabled()) return;
        JSONArray next = copyState();
        boolean already = (next.optInt(1) & (1 << next.optInt(0))) != 0;
        putInt(next, 1, next.optInt(1) | (1 << next.optInt(0)));
        // When the detail was already read, short-circuiting skips commit and the detail is spoken
        // again at once. Otherwise it is spoken only if the host accepts the new read bit.
        if (already || host.commit(next)) host.speak(config.optJSONArray("books").optJSONObject(next.optInt(0)).optString("detail"));
    }

    public void selectTag(int tag) {
        // Tags run 0..2, but only 0..1 in migrate mode, matching its two shelves. The current
        // book's detail must be read first, or reportError runs.
        if (!host.isEnabled() || tag < 0 || tag > 2 || (isMigrateMode() && tag > 1)) return;
        JSONArray next = copyState();
        if ((next.optInt(1) & (1 << next.optInt(0))) == 0) {
            reportError();
            return;
        }
        int index = 6 + next.optInt(0);
        // In migrate mode, or before revision, the choice replaces the value with a single bit.
        // After revision in tag mode it toggles, so value 1 with tag 2 becomes 1^4=5.
        int mask = isMigrateMode() || next.optInt(2) == 0 ? (1 << tag) : (next.optInt(index) ^ (1 << tag));
        putInt(next, index, mask);
        // Any tag change clears the search mask and the active search, so all three searches must
        // be run again.
        putInt(next, 3, 0);
        putInt(next, 5, -1);
        host.commit(next);
    }

    public void selectQuery(int tag) {
        if (!host.isEnabled() || isMigrateMode() || tag < 0 || tag > 2) return;
        JSONArray next = copyState();
        // Searching is refused until every book's detail has been read.
        if (!isAllBooksSelected(config, next)) {
            reportError();
            return;
        }
        putInt(next, 5, tag);
        putInt(next, 3, next.optInt(3) | (1 << tag));
        // Ready is set only in the first phase, once all three searches have run (mask 7) and
        // every book has one valid tag.
        if (next.optInt(2) == 0 && next.optInt(3) == 7 && isValidSelection(config, next)) putInt(next, 4, 1);
        host.commit(next);
    }

    public void selectMove(int move) {
        if (!host.isEnabled() || !isMigrateMode() || move < 0 || move > 1) return;
        JSONArray next = copyState();
        int book = next.optInt(0);
        // Move choices open only after revision; before that, reportError runs.
        if (next.optInt(2) == 0) {
            reportError();
            return;
        }
        putInt(next, getBookCount() + 6 + book, move);
        host.commit(next);
    }

    public void onRevise() {
        if (!host.isEnabled()) return;
        JSONArray next = copyState();
        if (next.optInt(2) == 1) return;
        // In migrate mode, revising needs every detail read and every book placed on its oldShelf,
        // and revising itself sets ready. In tag mode, ready must already have been set by
        // selectQuery.
        if (isMigrateMode()) {
            if (!isAllBooksSelected(config, next)) {
                reportError();
                return;
            }
            for (int i = 0; i < getBookCount(); i++) {
                if (next.optInt(6 + i) != config.optJSONArray("books").optJSONObject(i).optInt("oldShelf")) {
                    reportError();
                    return;
                }
            }
            putInt(next, 4, 1);
        } else if (next.optInt(4) != 1) {
            reportError();
            return;
        }
        putInt(next, 2, 1);
        // Revising also clears any recorded searches and the active search, like a tag change.
        putInt(next, 3, 0);
        putInt(next, 5, -1);
        if (host.commit(next)) host.speak(config.optString("revisionSpeech"));
    }

    public LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        // Without baseline alignment, buttons whose labels wrap to different line counts are not
        // shifted vertically to line up their first text lines.
        row.setBaselineAligned(false);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    public TextView addButton(String labelText, String automationId, LinearLayout row, Runnable action) {
        TextView label = createTextView(labelText);
        // The automation id is stored as the view tag. Enabled state follows the host at build
        // time; a changed flag alters the signature and triggers a full rebuild.
        label.setTag(automationId);
        label.setFocusable(true);
        label.setEnabled(host.isEnabled());
        label.setMinHeight(getResources().getDimensionPixelSize(R.dimen.zz_library_touch));
        label.setBackground(new ButtonBackground(label, false));
        label.setOnClickListener(view -> action.run());
        // Zero width with weight 1 makes the buttons in one row share its width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(getGap() / 2, getGap() / 2, getGap() / 2, getGap() / 2);
        row.addView(label, params);
        return label;
    }

    public void addText(String text) {
        addView(createTextView(text), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public TextView createTextView(String text) {
        TextView result = new TextView(getContext());
        result.setText(text);
        result.setGravity(android.view.Gravity.CENTER);
        result.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        // getDimension already returns pixels, so the size is applied in raw px to avoid scaling
        // it twice.
        result.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_library_text));
        result.setPadding(getGap(), getGap(), getGap(), getGap());
        return result;
    }

    public final class BookIcon extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public BookIcon() {
            super(LibraryLabModule.this.getContext());
        }

        @Override public void onDraw(Canvas canvas) {
            // The cover is 60% of the width but at most 1.3 times the height, centred. At 1000x200
            // that gives min(600, 260) = 260. A stripe at 10-13% of the cover width forms the
            // spine, and three bars sit at 18%, 36% and 54% of the view height below top.
            float width = Math.min(getWidth() * 0.6F, getHeight() * 1.3F);
            float left = (getWidth() - width) / 2;
            float top = getGap();
            paint.setColor(getContext().getColor(R.color.zz_guided_green));
            canvas.drawRoundRect(left, top, left + width, getHeight() - top, getGap(), getGap(), paint);
            paint.setColor(getContext().getColor(R.color.zz_ps_gold_dark));
            canvas.drawRect(left + width * 0.1F, top, left + width * 0.13F, getHeight() - top, paint);
            paint.setColor(getContext().getColor(R.color.zz_guided_paper));
            for (int i = 0; i < 3; i++) canvas.drawRoundRect(left + width * 0.25F, top + getHeight() * (i + 1) * 0.18F,
                    left + width * 0.85F, top + getHeight() * (i + 1) * 0.18F + getGap() / 2F, 3F, 3F, paint);
        }
    }

    public String getText(int id) {
        return getContext().getString(id);
    }

    public JSONArray copyState() {
        return PlayLabWorkshopView.copyArray(host.values());
    }

    public int getBookCount() {
        return config.optJSONArray("books").length();
    }

    public boolean isMigrateMode() {
        return isMigrate(config);
    }

    public int getGap() {
        return getResources().getDimensionPixelSize(R.dimen.zz_game_gap);
    }

    public void reportError() {
        // After revision the error speech is revisionSpeech, otherwise repair. It is both
        // announced as urgent and spoken.
        String message = config.optString(host.values().optInt(2) == 1 ? "revisionSpeech" : "repair");
        host.announce(message, true);
        host.speak(message);
    }

    public String getPromptText() {
        // Unlike getPrompt, this defers to GuideLibraryView for its hint when the visual flag is
        // set.
        if (config.optBoolean("visualLibrary346")) return GuideLibraryView.hintFor(this);
        return config.optString("prompt");
    }

    public static void putInt(JSONArray array, int index, int value) {
        // JSONArray.put(int, int) declares a checked JSONException. Every index used here is
        // non-negative, so any such failure is rethrown unchecked.
        try {
            array.put(index, value);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public String getPrompt() {
        return config.optString("prompt");
    }
}
