/*
 * Shows the licences from a JSON catalog on the class path as a searchable list, with a detail
 * page for each library. Both pages are built in code into one root layout, which is cleared and
 * rebuilt on each switch. The selected field decides which page shows: null means the list, and a
 * library id means its detail page. onSaveInstanceState stores the selection, the search text, the
 * list position and the detail scroll, and onCreate restores them. Back leaves a detail page for
 * the list before it closes the activity.
 */
package net.renvezo.galaxyservicepanel;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The licences of what the module ships or builds against: a searchable list and a detail page
 * per library.
 */
public class LicensesActivity extends Activity {
    /**
     * The text field names a separate resource holding the full licence text, or is null. When
     * reference is true, the detail page adds a reference-only note. Notices appear under their
     * own heading.
     */
    public record Library(
            String id,
            String name,
            String version,
            String license,
            String text,
            boolean reference,
            List<String> notices) {}

    private static final String CATALOG = "licenses.json";

    /**
     * root is package-private, as are selected and the helpers further down.
     */
    LinearLayout root;
    String selected;
    /**
     * libraries stays null when the catalog fails to load, and onCreate then stops before any page
     * is built.
     */
    private List<Library> libraries;
    /**
     * visible backs the adapter, and filter clears and refills it in place, so the adapter keeps
     * the same list object.
     */
    private final ArrayList<Library> visible = new ArrayList<>();
    private String query = "";
    /**
     * listPosition and listTop hold the first visible row and its pixel offset, which
     * setSelectionFromTop restores.
     */
    private int listPosition;
    private int listTop;
    private ListView list;
    private LicensesFilterAdapter adapter;
    private TextView empty;
    private ScrollView detail;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setTitle(R.string.legal_title);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), 0);
        setContentView(root);
        // Any load or parse failure leaves only an error line on screen, with no search, list or
        // detail page.
        try {
            libraries = catalog();
        } catch (IOException | org.json.JSONException | RuntimeException error) {
            root.addView(text(getString(R.string.legal_load_error), false));
            return;
        }
        if (saved != null) {
            selected = saved.getString("selected");
            query = saved.getString("query", "");
            listPosition = saved.getInt("list_position");
            listTop = saved.getInt("list_top");
        }
        // find returns null both when nothing was selected and when a saved id is no longer in the
        // catalog. In either case the list shows.
        Library library = find(selected);
        if (library != null) {
            showDetail(library, saved == null ? null : saved.getBundle("detail"));
        } else {
            selected = null;
            showList();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // While a detail page shows, list is null, so the position kept from earlier is saved
        // unchanged.
        if (list != null && list.isAttachedToWindow()) rememberList();
        out.putString("selected", selected);
        out.putString("query", query);
        out.putInt("list_position", listPosition);
        out.putInt("list_top", listTop);
        // A scroll offset is saved only while a detail page is open, because showList clears
        // detail.
        if (selected != null && detail != null) {
            Bundle state = new Bundle();
            state.putInt("scroll", detail.getScrollY());
            out.putBundle("detail", state);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (selected != null) {
            selected = null;
            showList();
        } else {
            super.onBackPressed();
        }
    }

    private List<Library> catalog() throws IOException, org.json.JSONException {
        // Each library entry needs every key read below. A missing key throws a JSONException,
        // which onCreate catches.
        JSONArray entries = new JSONObject(resource(CATALOG)).getJSONArray("libraries");
        List<Library> result = new ArrayList<>();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.getJSONObject(index);
            JSONArray notices = entry.getJSONArray("notices");
            List<String> lines = new ArrayList<>();
            for (int notice = 0; notice < notices.length(); notice++) lines.add(notices.getString(notice));
            result.add(new Library(
                    entry.getString("id"),
                    entry.getString("name"),
                    entry.getString("version"),
                    entry.getString("license"),
                    entry.isNull("text") ? null : entry.getString("text"),
                    entry.getBoolean("reference"),
                    lines));
        }
        return result;
    }

    private static String resource(String name) throws IOException {
        // The resource is read through the class loader, not from Android assets, and
        // try-with-resources closes the stream.
        try (InputStream input = LicensesActivity.class.getClassLoader().getResourceAsStream(name)) {
            if (input == null) throw new IOException("Missing " + name);
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The search is linear and returns the first library with a matching id.
     */
    private Library find(String id) {
        if (id == null) return null;
        for (Library library : libraries) {
            if (library.id().equals(id)) return library;
        }
        return null;
    }

    private void showList() {
        root.removeAllViews();
        // Clearing detail stops onSaveInstanceState from saving a scroll offset for a page that is
        // gone.
        detail = null;
        MaterialTextView title = text(getString(R.string.legal_title), true);
        title.setTextSize(22);
        root.addView(title);
        root.addView(text(getString(R.string.legal_catalog_hint), false));
        EditText search = new EditText(this);
        search.setId(R.id.license_search);
        search.setHint(R.string.legal_search);
        search.setSingleLine(true);
        // The text is set before the watcher is attached, so restoring the query does not run
        // filter an extra time.
        search.setText(query);
        root.addView(search);
        empty = text(getString(R.string.legal_no_results), false);
        root.addView(empty);
        list = new ListView(this);
        list.setId(R.id.license_list);
        list.setDividerHeight(dp(8));
        adapter = new LicensesFilterAdapter(visible, this);
        list.setAdapter(adapter);
        // A height of 0 with weight 1 lets the list take the height left below the title, the
        // hint, the search box and the empty message.
        root.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // filter must run after adapter and empty exist, because it updates both.
        filter(query);
        list.setSelectionFromTop(listPosition, listTop);
        // Filters as the user types.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
    }

    // Keeps the libraries whose name or licence contains the search text.
    private void filter(String text) {
        query = text;
        // Trimming and lowercasing with Locale.ROOT make " mit " match "MIT License". A blank
        // query becomes "", which every name contains, so the whole catalog shows.
        String needle = TextCompatibility.INSTANCE.strip(text).toLowerCase(Locale.ROOT);
        visible.clear();
        for (Library library : libraries) {
            if (library.name().toLowerCase(Locale.ROOT).contains(needle)
                    || library.license().toLowerCase(Locale.ROOT).contains(needle)) {
                visible.add(library);
            }
        }
        adapter.notifyDataSetChanged();
        // The no-results text shows only when nothing matches.
        empty.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
    }

    void rememberList() {
        if (list == null) return;
        listPosition = list.getFirstVisiblePosition();
        View first = list.getChildAt(0);
        // With no child views the offset falls back to 0. Otherwise it is the first row's top,
        // which is negative when that row is partly scrolled off.
        listTop = first == null ? 0 : first.getTop();
    }

    void showDetail(Library library, Bundle state) {
        selected = library.id();
        root.removeAllViews();
        // Setting list to null keeps onSaveInstanceState from reading a list that is no longer
        // attached.
        list = null;
        detail = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        detail.addView(content);
        MaterialButton back = new MaterialButton(this);
        back.setText(R.string.legal_back);
        // The in-page back button follows the same path as the system back, returning to the list.
        back.setOnClickListener(view -> onBackPressed());
        content.addView(back);
        MaterialTextView name = text(title(library), true);
        name.setTextSize(22);
        content.addView(name);
        // The version line is left out when the version is blank.
        if (!TextCompatibility.INSTANCE.isBlank(version(library))) content.addView(text(version(library), false));
        content.addView(text(library.license(), false));
        if (library.reference()) content.addView(text(getString(R.string.legal_reference_only), false));
        if (library.text() != null) {
            content.addView(text(getString(R.string.legal_license_text), true));
            MaterialTextView license;
            try {
                // When the licence text resource can't be read, the error message takes its place
                // on the page.
                license = text(resource(library.text()), false);
            } catch (IOException error) {
                license = text(getString(R.string.legal_load_error), false);
            }
            license.setId(R.id.license_text);
            license.setTypeface(Typeface.MONOSPACE);
            license.setTextSize(12);
            content.addView(license);
        }
        if (!library.notices().isEmpty()) {
            content.addView(text(getString(R.string.legal_distribution_notices), true));
            for (String notice : library.notices()) content.addView(text(notice, false));
        }
        root.addView(detail, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        if (state != null) {
            int scroll = state.getInt("scroll");
            // The scroll is posted because ScrollView clamps scrollTo to its child's measured
            // height, which is still zero before the first layout pass.
            detail.post(() -> detail.scrollTo(0, scroll));
        }
    }

    String title(Library library) {
        return library.name();
    }

    String version(Library library) {
        return library.version();
    }

    /**
     * Strong text is 16 sp in a medium sans-serif face, and other text is 14 sp. Both get 4 dp of
     * padding above and below.
     */
    MaterialTextView text(String value, boolean strong) {
        MaterialTextView view = new MaterialTextView(this);
        view.setText(value);
        view.setTextSize(strong ? 16 : 14);
        if (strong) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    int dp(int value) {
        // The dp value is scaled by the display density and rounded, for example 16 dp at density
        // 2.625 gives 42 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
