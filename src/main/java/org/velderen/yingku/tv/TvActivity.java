/*
 * Base activity for the TV screens: it builds the shared layout of navigation rail, header and
 * content column, and provides factories for themed widgets. It runs background work and delivers
 * results only while the activity is alive. It also moves D-pad focus between the rail and the
 * content. The palette fields start dark and onCreate switches them to light before any view
 * exists, so widgets must be built after onCreate. screen() fills root, header, content and
 * currentNav, which the key and focus handling read. Focus is remembered in FocusMemory objects,
 * captured when focus leaves for the rail or the activity pauses, and restored later.
 */
package org.velderen.yingku.tv;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Consumer;

public abstract class TvActivity extends Activity {
    /**
     * Palette fields are left non-final so onCreate can swap every one for the light theme; views
     * built earlier would keep the dark values. DARK is the text colour used on primary buttons,
     * whose fill is ACCENT.
     */
    int INK = 0xffe6f2ff;
    int MUTED = 0xff8599b2;
    int ACCENT = 0xff00b8e6;
    int BG = 0xff0b101a;
    int PANEL = 0xff141c29;
    int LINE = 0xff223045;
    int DARK = 0xff0b101a;
    int SELECTED = 0xff1d2a3d;
    int RAIL = 0xff111925;

    LinearLayout root;
    LinearLayout header;
    LinearLayout content;
    TextView status;
    Button currentNav;
    /**
     * Focus position inside content, captured just before a D-pad left jump to the rail and
     * restored by the next D-pad right from currentNav.
     */
    FocusMemory contentFocus;
    /**
     * Captured in onPause for every screen except PlayerActivity, and reapplied on each onResume
     * until the next pause overwrites it.
     */
    FocusMemory pausedFocus;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Futures from execute(), kept only so onDestroy can cancel them.
     */
    final List<Future<?>> tasks = new ArrayList<>();

    /**
     * Runs on the App.work executor; a thrown Exception is routed to error() instead of Done.
     */
    interface Work { Object run() throws Exception; }
    interface Done { void done(Object value); }

    /**
     * A null token removes every pending callback and message. cancel(true) interrupts work still
     * running, and any result that still arrives is dropped by the isDestroyed check in execute.
     */
    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        for (Future<?> task : tasks) task.cancel(true);
        tasks.clear();
        super.onDestroy();
    }

    @Override public void onPause() {
        if (!(this instanceof PlayerActivity)) pausedFocus = FocusMemory.capture(root);
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        if (pausedFocus != null && root != null) {
            final FocusMemory memory = pausedFocus;
            // Restoration is posted to the root's queue instead of run inline, so it happens after
            // the resume work and the tree can accept focus.
            root.post(() -> memory.restore(root));
        }
    }

    /**
     * Converts dp to pixels, rounding half up for positive values. At density 1.5, dp(3) gives 3 ×
     * 1.5 + 0.5 = 5.0, so 5 px, and dp(20) gives 30.5, truncated to 30 px.
     */
    int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    @Override public void onCreate(android.os.Bundle state) {
        // The theme must be set before super.onCreate to take effect. A missing preference or
        // App.preferences being null keeps the dark palette, and only the exact value "light"
        // switches.
        if (App.preferences != null && App.preferences.getString("libreTheme", "dark").equals("light")) {
            setTheme(android.R.style.Theme_Material_Light_NoActionBar);
            INK = 0xff1a1a1a;
            MUTED = 0xff5f6368;
            ACCENT = 0xff2563eb;
            BG = 0xfff6f7f9;
            PANEL = 0xffffffff;
            DARK = 0xffffffff;
            LINE = 0xffe0e3e8;
            SELECTED = 0xffe9ecf0;
            RAIL = 0xffeef1f6;
        }
        super.onCreate(state);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Builds the whole screen and calls setContentView, so it must run after onCreate.
     * DetailActivity and UpdateActivity get no rail and no left padding on the main column, and
     * the header shows the title plus a tab that finishes the activity.
     */
    void screen(String title) {
        root = row();
        root.setGravity(Gravity.TOP);
        root.setPadding(dp(24), dp(20), dp(28), dp(16));
        root.setClipChildren(false);
        root.setBackgroundColor(BG);

        if (!(this instanceof DetailActivity) && !(this instanceof UpdateActivity)) {
            LinearLayout sidebar = column();
            sidebar.setPadding(dp(8), dp(12), dp(12), dp(10));
            sidebar.setBackground(shape(RAIL, Color.TRANSPARENT, 16));
            LinearLayout brand = row();
            ImageView logo = new ImageView(this);
            logo.setImageResource(R.drawable.icon);
            brand.addView(logo, new LinearLayout.LayoutParams(dp(32), dp(32)));
            TextView word = text("LibreTV", 20, INK);
            word.setTypeface(null, Typeface.BOLD);
            word.setPadding(dp(6), 0, 0, 0);
            brand.addView(word);
            sidebar.addView(brand);
            gap(sidebar, 24);
            // Entries of labels and targets are index-aligned and match LineIcon types 0 to 5.
            // Indices 3 and 4 both open LibraryActivity and differ only by the "mode" extra.
            String[] labels = {"首页", "分类", "搜索", "收藏", "记录", "设置"};
            Class<?>[] targets = {
                MainActivity.class, BrowseActivity.class, SearchActivity.class,
                LibraryActivity.class, LibraryActivity.class, SettingsActivity.class
            };
            for (int i = 0; i < labels.length; i++) {
                final int item = i;
                Button nav = tab(labels[i], v -> {
                    // Tapping the rail item of the current screen does nothing, except in
                    // LibraryActivity when the tapped item's mode differs. In favorites mode,
                    // tapping index 4 compares "favorites" with "history", so the guard fails and
                    // history opens, while tapping index 3 returns early.
                    if (targets[item] == getClass()
                            && !(this instanceof LibraryActivity
                            && !java.util.Objects.equals(
                                getIntent().getStringExtra("mode"),
                                item == 3 ? "favorites" : "history"))) return;
                    Intent intent = new Intent(this, targets[item]);
                    // Home clears the activities above an existing MainActivity and reuses it
                    // instead of stacking a new copy.
                    if (item == 0) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if (item == 3 || item == 4) intent.putExtra("mode", item == 3 ? "favorites" : "history");
                    startActivity(intent);
                    // Every screen except MainActivity finishes itself, so rail navigation
                    // replaces it rather than piling screens onto the back stack.
                    if (!(this instanceof MainActivity)) finish();
                });
                nav.setPadding(dp(12), 0, dp(12), 0);
                nav.setCompoundDrawablePadding(dp(10));
                nav.setCompoundDrawablesWithIntrinsicBounds(new LineIcon(i), null, null, null);
                // An item is highlighted when its target is this class, and for LibraryActivity
                // only when the mode also matches. This keeps favorites and history from lighting
                // up together.
                boolean selected = (targets[i] == getClass()
                    || (this instanceof UpdateActivity && i == 5))
                    && (!(this instanceof LibraryActivity)
                    || java.util.Objects.equals(getIntent().getStringExtra("mode"),
                        i == 3 ? "favorites" : "history"));
                nav.setActivated(selected);
                // currentNav stays null when no item matches, and dispatchKeyEvent then skips all
                // rail handling.
                if (selected) currentNav = nav;
                // Items stay disabled until App.catalog is loaded, and disabled items use the
                // muted text and dark disabled shape from action() and surface().
                nav.setEnabled(App.catalog != null);
                sidebar.addView(nav, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
                gap(sidebar, 4);
            }
            TextView version = text("LibreTV " + versionName(), 12, MUTED);
            // Zero height with weight 1 takes all remaining rail height, so the version label sits
            // at the bottom.
            LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            versionParams.gravity = Gravity.BOTTOM;
            version.setGravity(Gravity.BOTTOM);
            sidebar.addView(version, versionParams);
            root.addView(sidebar, new LinearLayout.LayoutParams(dp(120), LinearLayout.LayoutParams.MATCH_PARENT));
        }

        LinearLayout main = column();
        if (!(this instanceof DetailActivity) && !(this instanceof UpdateActivity)) {
            main.setPadding(dp(24), 0, 0, 0);
        }
        // Zero width with weight 1 lets the main column take all the width beside the 120dp rail.
        root.addView(main, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        header = row();
        TextView heading = text(title, 24, INK);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(heading, new LinearLayout.LayoutParams(0, dp(48), 1));
        if (!(this instanceof MainActivity)) header.addView(tab("返回", v -> finish()));
        main.addView(header);

        // The polite live region makes accessibility services announce text changes made through
        // busy() and error().
        status = text("", 14, MUTED);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(0, dp(4), 0, dp(8));
        status.setMaxLines(2);
        content = column();
        // Zero height with weight 1 lets content fill the height below the header.
        main.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * setTextSize(int) is in sp, so sizes follow the user's font scale. Font padding is removed so
     * the fixed row heights centre text exactly.
     */
    TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setFontFeatureSettings("kern");
        view.setIncludeFontPadding(false);
        return view;
    }

    TextView heading(String value) {
        TextView view = text(value, 21, INK);
        view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, dp(16), 0, dp(10));
        return view;
    }

    /**
     * Radius is given in dp. A stroke of 2dp is added only when stroke is not Color.TRANSPARENT.
     */
    android.graphics.drawable.GradientDrawable shape(
        int fill, int stroke, int radius
    ) {
        android.graphics.drawable.GradientDrawable drawable =
            new android.graphics.drawable.GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != Color.TRANSPARENT) drawable.setStroke(dp(2), stroke);
        return drawable;
    }

    /**
     * StateListDrawable uses the first state set that matches, in the order added. Disabled
     * therefore wins over focus, focus over pressed, and activated shows only when neither
     * applies, with the empty set as fallback. A focused, activated rail tab shows the SELECTED
     * fill with an ACCENT outline. Unfocused, it shows SELECTED without an outline, and an
     * inactive tab is transparent.
     */
    StateListDrawable surface(boolean accent, boolean navigation) {
        StateListDrawable state = new StateListDrawable();
        // Disabled controls recede without changing layout bounds.
        state.addState(new int[] { -android.R.attr.state_enabled }, shape(0xff202937, Color.TRANSPARENT, 10));
        state.addState(new int[] { android.R.attr.state_focused }, shape(accent ? INK : SELECTED, ACCENT, 10));
        state.addState(new int[] { android.R.attr.state_pressed }, shape(accent ? INK : SELECTED, ACCENT, 10));
        state.addState(new int[] { android.R.attr.state_activated }, shape(SELECTED, Color.TRANSPARENT, 10));
        state.addState(new int[] {}, shape(accent ? ACCENT : navigation ? Color.TRANSPARENT : PANEL, Color.TRANSPARENT, 10));
        return state;
    }

    Button button(String textValue, View.OnClickListener listener) {
        return action(textValue, false, false, listener);
    }

    Button primary(String textValue, View.OnClickListener listener) {
        return action(textValue, true, false, listener);
    }

    Button tab(String textValue, View.OnClickListener listener) {
        return action(textValue, false, true, listener);
    }

    /**
     * Zeroing both the view and widget minimum sizes lets the fixed 48dp height and 16dp side
     * padding decide the size. Text turns MUTED when disabled, and primary buttons draw DARK text
     * on their ACCENT fill.
     */
    Button action(String textValue, boolean primary, boolean navigation, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(textValue);
        view.setTextSize(16);
        view.setTextColor(new ColorStateList(new int[][]{
            new int[]{-android.R.attr.state_enabled},
            new int[]{}
        }, new int[]{MUTED, primary ? DARK : INK}));
        view.setAllCaps(false);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        view.setMinHeight(0);
        view.setMinimumHeight(0);
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        // Removing the state list animator and elevation drops the default raised shadow, leaving
        // the surface drawable as the only feedback.
        view.setStateListAnimator(null);
        view.setElevation(0);
        view.setBackground(surface(primary, navigation));
        view.setFocusable(true);
        view.setPadding(dp(16), 0, dp(16), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48));
        // Give sibling actions visual separation for distance viewing
        // and D-pad navigation.
        params.setMargins(dp(3), dp(3), dp(3), dp(3));
        view.setLayoutParams(params);
        // The key is built from the label, which lets FocusMemory find this button again on a
        // rebuilt screen.
        FocusMemory.identify(view, "action:" + textValue);
        view.setOnClickListener(listener);
        return view;
    }

    void gap(LinearLayout parent, int height) {
        // A 1px-wide spacer, so it adds vertical space without taking visible width.
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    void posterStyle(ImageView image) {
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(shape(PANEL, Color.TRANSPARENT, 10));
        // Clipping to the outline of the rounded background gives the poster 10dp rounded corners.
        // The image is hidden from accessibility because the card carries the description.
        image.setClipToOutline(true);
        image.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        );
    }

    /**
     * Builds a poster card. The title always takes exactly two lines, so cards in one row keep the
     * same height. The meta line shows remarks, or year and category when remarks are empty. A
     * forcedWidth of 0 or less leaves layout params to the caller, and a null click adds no
     * listener.
     */
    View movieCard(
        Models.Movie movie, int forcedWidth, int posterHeight,
        Runnable click, boolean focusable
    ) {
        LinearLayout item = column();
        item.setPadding(dp(5), dp(5), dp(5), dp(7));
        item.setBackground(surface(false, true));
        item.setFocusable(focusable);
        item.setOnFocusChangeListener(this::focusEffect);
        // The movie key identifies the card for FocusMemory, so focus can return to the same title
        // after the screen is rebuilt.
        FocusMemory.identify(item, "movie:" + movie.key());
        item.setContentDescription(
            movie.title + "，" + movie.year + "，"
                + movie.remarks + "，" + movie.sourceName
        );
        ImageView poster = new ImageView(this);
        posterStyle(poster);
        item.addView(poster, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(posterHeight)));
        App.poster(poster, movie);
        TextView title = text(movie.title, 17, INK);
        title.setMaxLines(2);
        title.setMinLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView meta = text(movie.remarks.isEmpty()
            ? DetailActivity.join(movie.year, movie.category) : movie.remarks, 13, MUTED);
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(meta, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(22)));
        if (click != null) item.setOnClickListener(v -> click.run());
        if (forcedWidth > 0) item.setLayoutParams(new LinearLayout.LayoutParams(dp(forcedWidth), LinearLayout.LayoutParams.WRAP_CONTENT));
        return item;
    }

    /**
     * Shows body in a dialog docked to the right edge. Its width is the smaller of 560dp and the
     * screen width, it fills the full height, and it dims the screen behind to 35%. The
     * transparent window background lets the frame's rounded panel shape show.
     */
    Dialog sidePanel(String title, View body) {
        Dialog panel = new Dialog(this);
        LinearLayout frame = column();
        frame.setPadding(dp(28), dp(24), dp(28), dp(24));
        frame.setBackground(shape(PANEL, LINE, 16));
        LinearLayout head = row();
        head.addView(heading(title), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        head.addView(tab("关闭", v -> panel.dismiss()));
        frame.addView(head);
        frame.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        panel.setContentView(frame);
        Window window = panel.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.RIGHT);
            window.setLayout(Math.min(dp(560), getResources().getDisplayMetrics().widthPixels), ViewGroup.LayoutParams.MATCH_PARENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.35f);
        }
        return panel;
    }

    void focusEffect(View view, boolean focused) {
        // Cancelling first stops a running animation from finishing at a stale scale when focus
        // moves quickly.
        view.animate().cancel();
        // Motion is reduced when preferences are unavailable, when the user asks for it, or on API
        // 26 and above when system animators are off. In that case the scale is set at once.
        boolean reduce = App.preferences == null
            || App.preferences.getBoolean("reduceMotion", false)
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled());
        // A 1.025 scale grows a 200px-wide card by 5px.
        float scale = focused ? 1.025f : 1f;
        if (reduce) {
            view.setScaleX(scale);
            view.setScaleY(scale);
        } else {
            view.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
        }
    }

    void openMovie(Models.Movie movie) {
        startActivity(App.movieIntent(this, DetailActivity.class, movie));
    }

    /**
     * Lists only sources with canBrowse, appending a marker to those that cannot search. selected
     * stays -1, so nothing is preselected, when no key equals current. The chosen key goes to
     * action after the dialog closes, and names and browseable share indices.
     */
    void chooseSource(String current, Consumer<String> action) {
        List<Models.Source> browseable = new ArrayList<>();
        for (Models.Source source : App.catalog.sources)
            if (source.canBrowse) browseable.add(source);
        String[] names = new String[browseable.size()];
        int selected = -1;
        for (int index = 0; index < names.length; ++index) {
            Models.Source source = browseable.get(index);
            names[index] = source.name + (source.canSearch ? "" : "（仅浏览）");
            if (source.key.equals(current)) selected = index;
        }
        new AlertDialog.Builder(this).setTitle("选择可浏览来源")
            .setSingleChoiceItems(names, selected, (dialog, index) -> {
                dialog.dismiss();
                action.accept(browseable.get(index).key);
            })
            .setNegativeButton("取消", null).show();
    }

    ScrollView scroll(LinearLayout parent, LinearLayout view) {
        ScrollView scroll = new ScrollView(this);
        // The key is built from the activity class name, so each screen's scroll view is
        // identified separately for focus memory.
        FocusMemory.identify(scroll, "scroll:" + getClass().getSimpleName());
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.addView(view);
        parent.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return scroll;
    }

    /**
     * Any failure while reading package info yields an empty string, so the rail label then shows
     * only the app name.
     */
    String versionName() {
        try {
            return Presentation.version(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Searches depth-first, checking children in order before the group itself, and returns the
     * first shown view that is focusable and enabled. A hidden view ends the search of its whole
     * subtree, and null means nothing qualifies.
     */
    View firstControl(View root) {
        if (root == null || !root.isShown()) return null;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); ++index) {
                View child = firstControl(group.getChildAt(index));
                if (child != null) return child;
            }
        }
        return root.isFocusable() && root.isEnabled() ? root : null;
    }

    @Override public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN && currentNav != null && content != null) {
            View focus = getCurrentFocus();
            // D-pad right only from the highlighted rail item: restore the remembered content
            // focus, else focus the first control. The key is consumed even when nothing takes
            // focus.
            if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_DPAD_RIGHT && focus == currentNav) {
                if (contentFocus == null || !contentFocus.restore(content)) {
                    View first = firstControl(content);
                    if (first != null) first.requestFocus();
                }
                return true;
            }
            // Moving left returns to the navigation rail only from the leading
            // edge of the content; otherwise normal D-pad traversal applies.
            if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_DPAD_LEFT && focus != null) {
                // Walks up from the focused view toward content, and the first scrolling container
                // met decides the outcome. A ScrollView always sends focus to the rail. A
                // HorizontalScrollView does so only when the first child of its inner group holds
                // focus, and a GridView only in column 0. With 5 columns, position 10 gives 10 % 5
                // = 0 and jumps, while 7 gives 2 and breaks. Reaching content without such a
                // container keeps normal traversal.
                for (View local = focus; local != null && local != content; ) {
                    if (local instanceof HorizontalScrollView) {
                        HorizontalScrollView rail = (HorizontalScrollView) local;
                        View child = rail.getChildCount() > 0 ? rail.getChildAt(0) : null;
                        if (!(child instanceof ViewGroup)) break;
                        ViewGroup group = (ViewGroup) child;
                        if (group.getChildCount() <= 0 || !group.getChildAt(0).hasFocus()) break;
                    } else if (local instanceof AbsListView) {
                        AbsListView list = (AbsListView) local;
                        if (list instanceof GridView && list.getSelectedItemPosition()
                                % Math.max(1, ((GridView) list).getNumColumns()) != 0) break;
                    } else if (!(local instanceof ScrollView)) {
                        // A later item of a plain horizontal row keeps normal traversal.
                        if (local.getParent() instanceof LinearLayout && ((LinearLayout) local.getParent()).getOrientation()
                                == LinearLayout.HORIZONTAL && ((LinearLayout) local.getParent()).indexOfChild(local) > 0) break;
                        local = local.getParent() instanceof View
                            ? (View) local.getParent() : null;
                        continue;
                    }
                    // Focus is captured before moving, so the next D-pad right can return to the
                    // same place.
                    contentFocus = FocusMemory.capture(content);
                    currentNav.requestFocus();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /** Draws the small line icons of the navigation rail. */
    final class LineIcon extends android.graphics.drawable.Drawable {
        /**
         * Icons are drawn on a 24-unit grid scaled to the bounds. For a 40px bound the scale is
         * 40/24, about 1.67. INK is read at draw time, so the icon follows the current palette.
         */
        final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        final int type;
        LineIcon(int type) {
            this.type = type;
            setBounds(0, 0, dp(20), dp(20));
        }
        @Override public void draw(android.graphics.Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            paint.setColor(INK);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            android.graphics.Path path = new android.graphics.Path();
            // Some cases draw straight onto the canvas and others build the path that is stroked
            // after the switch. For the categories and search icons the path stays empty and draws
            // nothing.
            switch (type) {
                case 0: // home
                    path.moveTo(3, 11); path.lineTo(12, 3); path.lineTo(21, 11);
                    path.moveTo(6, 10); path.lineTo(6, 21); path.lineTo(18, 21); path.lineTo(18, 10);
                    break;
                case 1: // categories
                    canvas.drawRoundRect(3, 3, 10, 10, 1, 1, paint);
                    canvas.drawRoundRect(14, 3, 21, 10, 1, 1, paint);
                    canvas.drawRoundRect(3, 14, 10, 21, 1, 1, paint);
                    canvas.drawRoundRect(14, 14, 21, 21, 1, 1, paint);
                    break;
                case 2: // search
                    canvas.drawCircle(10, 10, 6, paint);
                    canvas.drawLine(15, 15, 21, 21, paint);
                    break;
                case 3: // favorites
                    path.moveTo(6, 3); path.lineTo(18, 3); path.lineTo(18, 21);
                    path.lineTo(12, 16); path.lineTo(6, 21); path.close();
                    break;
                case 4: // history
                    canvas.drawCircle(12, 12, 9, paint);
                    path.moveTo(12, 6); path.lineTo(12, 12); path.lineTo(17, 15);
                    break;
                default: // settings
                    canvas.drawCircle(12, 12, 4, paint);
                    canvas.drawCircle(12, 12, 9, paint);
                    // Four tick marks at 0, 90, 180 and 270 degrees run from radius 9 to 11, just
                    // outside the outer circle.
                    for (int index = 0; index < 4; ++index) {
                        double angle = index * Math.PI / 2;
                        canvas.drawLine((float) (12 + Math.cos(angle) * 9), (float) (12 + Math.sin(angle) * 9),
                                (float) (12 + Math.cos(angle) * 11), (float) (12 + Math.sin(angle) * 11), paint);
                    }
                    break;
            }
            canvas.drawPath(path, paint);
            canvas.restore();
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(android.graphics.ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Reported as translucent because the strokes leave most pixels transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() { return dp(20); }
        @Override public int getIntrinsicHeight() { return dp(20); }
    }

    void message(String text) {
        new AlertDialog.Builder(this)
            .setTitle("LibreTV")
            .setMessage(text)
            .setPositiveButton("知道了", null)
            .show();
    }
    void busy(String value) { status.setText(value); }
    /**
     * The status text is produced by Catalog.safeError instead of showing the exception directly.
     */
    void error(Exception error) { status.setText(Catalog.safeError(error)); }

    /**
     * Runs work off the UI thread and hands the result to done, or the exception to error(), on
     * the UI thread. Either is dropped if the activity is finishing or destroyed, and the future
     * is kept so onDestroy can cancel it.
     */
    void execute(Work work, Done done) {
        Future<?> task = App.work.submit(() -> {
            try {
                Object value = work.run();
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) done.done(value); });
            } catch (Exception error) {
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) error(error); });
            }
        });
        tasks.add(task);
    }

    /**
     * onConfirm runs only from the positive button. Cancelling or dismissing the dialog does
     * nothing.
     */
    void confirm(String title, String message, Runnable onConfirm) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
            .setMessage(message).setNegativeButton("取消", null)
            .setPositiveButton("确认", (a, b) -> onConfirm.run()).create();
        // The confirmation starts focused on the safe cancel button.
        dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus());
        dialog.show();
    }
}
