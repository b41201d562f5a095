/*
 * Builds styled HTML for descriptive text and manages app screens, each tied to an Activity and an
 * inflated layout. Static style strings are rebuilt whenever the scale factor or font color
 * changes, and the HTML builders read whichever styles are current at call time. Screens live in a
 * shared registry keyed by the activity's hash code and the screen id, and recycleScreens tears
 * down one activity's screens. A screen runs onCreate once, at the latest on its first state
 * change, holds a keyboard request that later focus calls apply, and hands actions to a waiting
 * thread through a sync object that must be set first.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

class Screen {


    /**
     * Base sizes in pixels at scale factor 1; scaleWeb multiplies them in place, so after any
     * rescale they hold the scaled values, not the base ones.
     */
    static class WebProperties {
        float titleFontSize = 18;
        float descrFontSize = 18;
        float leftMargin = 25;
        float topPadding = 15;
    }

    private static WebProperties webProperties = new WebProperties();

    /**
     * Scale factor that the current webProperties values reflect; scaleWeb divides by it, so it
     * must never be zero.
     */
    static public float currentScaleFactor = 1;

    static public void scaleWeb(float scaleFactor) {
        // Rescaling by the ratio of new to current factor lets repeated calls compose: from 1 to
        // 1.5 the 18px title becomes 27px, then from 1.5 to 2 the ratio 1.333 brings it to 36px,
        // the same as scaling 18 by 2.
        float kf = scaleFactor / currentScaleFactor;
        webProperties.titleFontSize *= kf;
        webProperties.descrFontSize *= kf;
        webProperties.leftMargin *= kf;
        webProperties.topPadding *= kf;
        currentScaleFactor = scaleFactor;
        UIScreens.scaleFactor = scaleFactor;

        // Rebuilds the style strings so HTML made after this call uses the new sizes; HTML made
        // earlier keeps the old ones.
        initWeb();
    }

    private static String listStyle;
    private static String titleStyle;
    private static String descrStyle;

    private static String fontFamily;
    private static String color;

    static {
        // Runs after webProperties is initialized above, which initWeb needs; brightColor is a
        // compile-time constant, so it is usable here although declared further down.
        initWeb();
    }

    /**
     * fontFamily must be set before setFontColor, because setFontColor calls setStyles, which puts
     * fontFamily into both styles. The color is reset to the bright one, so a scale change also
     * undoes any black color chosen earlier.
     */
    private static void initWeb() {
        fontFamily = "FONT-FAMILY: Helvetica;";
        setFontColor(brightColor);
        listStyle = "MARGIN-LEFT: " + webProperties.leftMargin + "px";
    }

    public static void setStyles() {
        titleStyle = fontFamily + color + "FONT-SIZE: " + webProperties.titleFontSize + "px; BORDER-BOTTOM:1px solid #38547D; PADDING-BOTTOM: 0px; FONT-WEIGHT: normal;";
        descrStyle = fontFamily + color + "FONT-SIZE: " + webProperties.descrFontSize + "px; PADDING: 0px 0px " +
                webProperties.topPadding + "px 0px; MARGIN: 0px;";
    }

    /**
     * Any other value passed to setFontColor selects black.
     */
    private static final int brightColor = 1;

    public static void setFontColor(int color) {
        if (color == brightColor) {
            Screen.color = "COLOR: #38547D;";
        } else {
            Screen.color = "COLOR: #000000;";
        }
        // Rebuilds titleStyle and descrStyle with the new color; the change is global and lasts
        // until the next call.
        setStyles();
    }

    /**
     * Pairs of search text and replacement, read two entries at a time; the only pair turns
     * newlines into HTML line breaks.
     */
    private static String map[] = new String[]{
            "\n", "<br />",
    };

    /**
     * Copies the text piece by piece between matches. For "a\nb": the match at 1 appends "a" and
     * "<br />", offset moves to 2, the next search fails, and the tail "b" is appended, giving
     * "a<br />b". An empty string yields an empty result.
     */
    private static String toHtml(String text) {
        StringBuilder sb = new StringBuilder();
        int offset = 0;
        int index = 0;
        for (int m = 0; m < map.length; m += 2) {
            offset = 0;
            while (true) {
                index = text.indexOf(map[m], offset);
                if (index == -1) {
                    break;
                }
                sb.append(text.substring(offset, index));
                sb.append(map[m + 1]);
                offset = index + map[m].length();
            }
            // When the text ends with a match, offset equals the length and nothing is left to
            // append.
            if (offset != text.length()) {
                sb.append(text.substring(offset));
            }
        }
        return sb.toString();
    }

    protected final static String makeBold(String s) {
        return "<B>" + s + "</B>";
    }

    protected final static String makeColored(String s, String color) {
        return "<p style=\"color:" + color + "\">" + s + "</p>";
    }

    protected final static String makeUnderlinedBold(String s) {
        return "<B><U>" + s + "</U></B>";
    }

    /**
     * Numbers the entries only when there are two or more; a single string or a null array gives
     * plain paragraphs.
     */
    protected final static String makeHtml(String title, String... sa) {
        return makeHtml(title, sa != null && sa.length > 1, sa);
    }

    /**
     * The title goes into a styled paragraph as is, while each entry only has its newlines
     * converted by toHtml; a null title or an empty or null array leaves that part out.
     */
    protected final static String makeHtml(String title, boolean makeList, String... sa) {
        StringBuilder sb = new StringBuilder();

        sb.append("<HTML><BODY><meta name=\"viewport\"/>");

        if (title != null) {
            sb.append("<P><SPAN style=\"");
            sb.append(titleStyle);
            sb.append("\"><SPAN>");
            sb.append(title);
            sb.append("</SPAN></SPAN></P>");
        }

        if (sa != null && sa.length > 0) {
            if (makeList) {
                sb.append("<DIV style=\"");
                sb.append(listStyle);
                sb.append("\">");
                // The negative text indent pulls the first line of each entry, which holds its
                // "n)" number, back into the left margin set by listStyle; non-tablets use a
                // deeper pull than tablets.
                int offset = UIScreens.isTablet ? -25 : -50;
                int counter = 1;
                if (UIScreens.isSmallTablet) {
                    sb.append("</br>");
                }
                for (String s : sa) {
                    sb.append("<P style=\"");
                    sb.append("TEXT-INDENT: " + offset + "px;");
                    sb.append(descrStyle);
                    sb.append("\">");
                    // Numbering starts at 1, so entries render as "1)", "2)" and so on, each
                    // followed by a non-breaking space.
                    sb.append("<SPAN style=\"WIDTH: 25px; TEXT-ALIGN:right;\">" + (counter++) + ")&nbsp;</SPAN>");
                    sb.append(toHtml(s));
                    sb.append("</P>");
                }
                sb.append("</DIV>");

            } else {
                for (String s : sa) {
                    sb.append("<P style=\"");
                    sb.append(descrStyle);
                    sb.append("\">");
                    sb.append(toHtml(s));
                    sb.append("</P>");
                }
            }
        }
        sb.append("</BODY></HTML>");
        return sb.toString();
    }

    /**
     * Builds the same markup as makeHtml, except that when colored is a valid index, reaching that
     * entry switches the shared font color to the bright one before its paragraph is written; -1
     * turns this off. Nothing here switches back, so that entry, every later one and all HTML
     * built afterwards use the bright color. No extra break is added on small tablets.
     */
    protected final static String makeHtmlConcat(String title, boolean makeList, int colored, String... sa) {
        StringBuilder sb = new StringBuilder();

        sb.append("<HTML><BODY><meta name=\"viewport\"  />");

        if (title != null) {
            sb.append("<P><SPAN style=\"");
            sb.append(titleStyle);
            sb.append("\"><SPAN>");
            sb.append(title);
            sb.append("</SPAN></SPAN></P>");
        }

        if (sa != null && sa.length > 0) {
            if (makeList) {
                sb.append("<DIV style=\"");
                sb.append(listStyle);
                sb.append("\">");
                int offset = UIScreens.isTablet ? -25 : -50;
                int counter = 1;
                int i = 0;
                for (String s : sa) {
                    if (colored != -1) {
                        if (i == colored) {
                            setFontColor(brightColor);
                        }
                    }
                    sb.append("<P style=\"");
                    sb.append("TEXT-INDENT: " + offset + "px;");
                    sb.append(descrStyle);
                    sb.append("\">");
                    sb.append("<SPAN style=\"WIDTH: 25px; TEXT-ALIGN:right;\">" + (counter++) + ")&nbsp;</SPAN>");
                    sb.append(toHtml(s));
                    sb.append("</P>");
                    i++;
                }
                sb.append("</DIV>");

            } else {
                int i = 0;
                for (String s : sa) {
                    // Both branches write identical markup; the only difference is the color
                    // switch done before the paragraph.
                    if (colored != -1 && i == colored) {
                        setFontColor(brightColor);
                        sb.append("<P style=\"");
                        sb.append(descrStyle);
                        sb.append("\">");
                        sb.append(toHtml(s));
                        sb.append("</P>");
                    } else {
                        sb.append("<P style=\"");
                        sb.append(descrStyle);
                        sb.append("\">");
                        sb.append(toHtml(s));
                        sb.append("</P>");
                    }
                    i++;
                }
            }
        }
        sb.append("</BODY></HTML>");
        return sb.toString();
    }

    /**
     * Root of the inflated layout; null for stub screens and after recycleScreens.
     */
    public View view;
    private Activity ctx;

    /**
     * Exists only when Config.domobile is set; otherwise showSoftInput receives a null receiver
     * and no keyboard check happens.
     */
    private static ResultReceiver resultReceiver = !Config.domobile ? null :
            new ResultReceiver(null) {
                protected void onReceiveResult( int resultCode, Bundle resultData) {
                    // Only the first result is examined; queryHwKeyboard is then cleared, and
                    // nothing here sets it back.
                    if (!queryHwKeyboard)
                        return;
                    // Any result other than shown or unchanged-shown sets
                    // UIScreens.hwkeyboardPresent.
                    if (resultCode != InputMethodManager.RESULT_SHOWN && resultCode != InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                        UIScreens.hwkeyboardPresent = true;
                    }
                    queryHwKeyboard = false;
                }
            };
    static private boolean queryHwKeyboard = true;

    /**
     * True for placeholders made by findById, which have no activity or view and whose onCreate
     * throws.
     */
    private boolean stub = false;
    private boolean initialized;

    /**
     * Placeholder for an id that findById could not find; ctx, view and resourceId stay unset.
     */
    private Screen(int screenId) {
        this.screenId = screenId;
        stub = true;
    }

    /**
     * Inflates the layout, tags the root view with this screen so it can be reached from the view,
     * and registers the screen under the activity. A second screen with the same id for the same
     * activity throws, including when findById has already stored a stub for that id, so real
     * screens must be built before any lookup of their id.
     */
    public Screen(Activity ctx, int screenId, int resourceId) {
        this.ctx = ctx;
        initialized = false;
        this.resourceId = resourceId;
        this.screenId = screenId;

        view = View.inflate(ctx, resourceId, null);
        if (view == null)
            throw new RuntimeException("View was not found in resource");
        view.setTag(this);

        setBackListener();

        // Activities are told apart only by hashCode, so findById and recycleScreens must be given
        // the same Activity instance.
        int ctxId = ctx.hashCode();

        SparseArray<Screen> screenList = null;
        // The registry is shared across threads and activities, so lookup, creation of the
        // per-activity map and the duplicate check happen under one lock.
        synchronized (list) {
            screenList = list.get(ctxId);
            if (screenList == null) {
                screenList = new SparseArray<Screen>(20);
                list.put(ctxId, screenList);
            }

            if (screenList.get(screenId) != null) {
                throw new RuntimeException("Screen " + UIScreens.getNameById(R.id.class, screenId) + " already defined");
            }

            screenList.put(screenId, this);
        }
        view.setKeepScreenOn(true);
    }

    /**
     * Maps an activity hash code to that activity's screens, keyed by screen id; every access
     * locks on this object.
     */
    private static SparseArray<SparseArray<Screen>> list = new SparseArray<SparseArray<Screen>>();
    /**
     * Object the action handoff methods lock and notify; it stays null until setSync, and
     * getAction, setAction, notifyAction and quit throw a NullPointerException before then.
     */
    private Object syncObj = null;
    private Object params = null;
    private int resourceId;
    private int screenId;
    private Runnable action = null;
    private int state = 0;

    /**
     * Snapshots and unregisters the activity's screens under the registry lock, then tears each
     * down outside it, so onDestroy and focus callbacks run without holding the shared lock. An
     * activity with no map returns at once; an empty map is left registered.
     */
    public final static void recycleScreens(Activity ctx) {
        int ctxId = ctx.hashCode();
        SparseArray<Screen> screenList = null;
        Screen[] sa = null;

        synchronized (list) {
            screenList = list.get(ctxId);
            if (screenList == null)
                return;

            sa = new Screen[screenList.size()];

            if (sa.length > 0) {
                for (int i = 0; i < sa.length; i++) {
                    sa[i] = screenList.valueAt(i);
                }
                screenList.clear();
                list.remove(ctxId);
            }
        }

        if (sa.length != 0) {
            for (Screen screen : sa) {
                // Holding localSync keeps teardown from interleaving with initialize on the same
                // screen.
                synchronized (screen.localSync) {
                    View view = screen.view;

                    if (view != null) {
                        // A view still inside a MainAnimator gets giveFocus first, which hides the
                        // soft keyboard and disables its controls if a hide request is pending.
                        ViewParent parent = view.getParent();
                        if (parent != null && parent instanceof MainAnimator) // check if it belongs to animator
                            screen.giveFocus();
                    }

                    // onDestroy runs only for screens whose initialize was reached; stubs and
                    // never-initialized screens skip it.
                    if (screen.initialized)
                        screen.onDestroy();

                    if (view != null)
                        view.setTag(null);

                    // Clearing both the tag and this field breaks the link between the view and
                    // the screen in both directions.
                    screen.view = null;
                }
            }
        }
    }

    /**
     * Pending keyboard request: whether to show or hide, which text controls it covers, and
     * whether showing should skip moving focus to the first control.
     */
    private static class FocusState {
        public FocusState(boolean show, TextView[] tva) {
            showKeyboard = show;
            controls = tva;
            dontFocus = false;
        }

        public FocusState(boolean show, TextView[] tva, boolean dontFocus) {
            showKeyboard = show;
            controls = tva;
            this.dontFocus = dontFocus;
        }

        final boolean showKeyboard;
        final TextView[] controls;
        final boolean dontFocus;

        @Override
        public String toString() {
            return "[" + showKeyboard + " " + (controls == null ? 0 : controls.length) + " control(s)]";
        }
    }

    private FocusState focusState = null;

    /**
     * Set by the base onCreate; initialize checks it to make sure overrides call super.onCreate.
     */
    private boolean superOnCreateCalled = false;

    protected void onCreate(View view) {
        if (stub)
            throw new RuntimeException("onCreate() of a stub screen '" + screenId + "' has been called");
        superOnCreateCalled = true;
    }

    protected void onStateChanged(View view, int state) {
    }

    ;

    protected void onDestroy() {
    }

    protected void onEnterEnd() {
    }

    /**
     * Returning true consumes the back key; the base screen lets it pass.
     */
    protected boolean onBackKey() {
        return false;
    }

    /**
     * Runs onCreate at most once per screen. initialized is set before onCreate, so a nested call
     * from inside onCreate returns at once, and if onCreate throws the screen still counts as
     * initialized.
     */
    public final void initialize() {
        if (initialized)
            return;
        synchronized (localSync) {
            if (initialized)
                return;
            initialized = true;
            onCreate(view);
            if (!superOnCreateCalled)
                throw new RuntimeException("super.onCreate() is not called in '" + screenId + "'");
        }
    }

    ;

    /**
     * Returns the registered screen for id, or stores and returns a stub if none exists yet.
     * Throws when the activity has no registry, that is before its first screen is constructed or
     * after recycleScreens.
     */
    public final static Screen findById(Activity ctx, int id) {
        int ctxId = ctx.hashCode();
        Screen screen = null;
        synchronized (list) {
            SparseArray<Screen> screenList = list.get(ctxId);
            if (screenList == null)
                throw new RuntimeException("Activity for screen " + UIScreens.getNameById(R.id.class, id) + " does not exist");
            screen = screenList.get(id);
            if (screen == null) {
                screen = new Screen(id);
                screenList.put(id, screen);
            }
        }
        return screen;
    }

    public final View getView() {
        return view;
    }

    /**
     * Throws rather than returning null, and attaches the back listener when the found view is
     * focusable. The cast is unchecked, so a wrong target type fails with a ClassCastException in
     * the caller.
     */
    public final <T extends View> T findViewById(int id) {
        View view = this.view.findViewById(id);
        if (view == null)
            throw new RuntimeException("View was not found in resource");
        setBackListener(view);
        return (T) view;
    }

    protected final void printView(View view) {
    }

    private void printView(View view, int level) {
    }

    /**
     * The root is made focusable first because setBackListener(View) attaches only to focusable
     * views.
     */
    public final void setBackListener() {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        setBackListener(view);
    }

    /**
     * Each view gets its own listener with its own back-key state.
     */
    protected final void setBackListener(final View v) {
        if (v.isFocusable()) {
            v.setOnKeyListener(new View.OnKeyListener() {
                boolean backResult = false;
                boolean backDown = false;

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // While the view's animation is running, every key is consumed and ignored.
                    if (v.getAnimation() == null || v.getAnimation().hasEnded() == true) {
                        // Search is always consumed so it has no effect on this screen.
                        if (keyCode == KeyEvent.KEYCODE_SEARCH)
                            return true;
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // onBackKey runs on a down event, or on an up event with no down
                            // before it; the up that follows a down returns the result cached from
                            // the down. For a press and release: down calls onBackKey, say true,
                            // and sets backDown; up skips the call, clears backDown and returns
                            // true again.
                            if (event.getAction() == KeyEvent.ACTION_DOWN || backDown == false)
                                backResult = onBackKey();

                            if (event.getAction() == KeyEvent.ACTION_DOWN)
                                backDown = true;
                            else
                                backDown = false;

                            return backResult;
                        }
                    } else {
                        Log.d(Config.TAG, "\"" + Screen.this.toString() + "\".onKey: in animation");
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Applies the pending keyboard request in whichever direction it points, since its own flag is
     * passed back in.
     */
    public final void setViewState(int state) {
        setViewStateInternal(state);
        if (focusState != null)
            applyFocusState(focusState.showKeyboard);
    }

    /**
     * Does not touch keyboard or focus; setViewState also applies a pending request.
     */
    public final void setViewStateInternal(int state) {
        initialize();
        this.state = state;
        onStateChanged(view, state);
    }

    ;

    public final void setParams(Object params) {
        this.params = params;
    }

    ;

    /**
     * Moves focus to the root view, then applies a pending request only if it is a show request.
     */
    public final void requestFocus() {
        view.requestFocus();
        applyFocusState(true);
    }

    /**
     * Applies a pending request only if it is a hide request; a show request stays pending.
     */
    public final void giveFocus() {
        applyFocusState(false);
    }

    protected final Object getParams() {
        return params;
    }

    ;

    protected final Object getSync() {
        return syncObj;
    }

    public final void setSync(Object sync) {
        syncObj = sync;
    }

    private Screen nextScreen = null;
    private int nextState = 0;

    /**
     * Resets the next state to 0.
     */
    protected final void setNextScreen(Screen screen) {
        this.nextScreen = screen;
        nextState = 0;
    }

    ;

    protected final void setNextScreen(Screen screen, int nextState) {
        this.nextScreen = screen;
        this.nextState = nextState;
    }

    protected final Screen getNextScreen() {
        return nextScreen;
    }

    ;

    protected final int getNextState() {
        return nextState;
    }

    /**
     * Takes the action and clears it, so each action is handed out once; returns null if none is
     * set.
     */
    public final Runnable getAction() {
        synchronized (syncObj) {
            Runnable run = action;
            action = null;
            return run;
        }
    }

    protected final void setAction(Runnable r) {
        synchronized (syncObj) {
            action = r;
        }
    }

    /**
     * Wakes one thread waiting on the sync object, but only when an action is set; otherwise it
     * only logs.
     */
    protected final void notifyAction() {
        synchronized (syncObj) {
            if (action == null)
                Log.d(Config.TAG, "notifyAction: no action in Screen " + this.toString());
            else {
                syncObj.notify();
            }
        }
    }

    /**
     * Drops any unclaimed action, wakes one waiter, and with ok sets RESULT_OK on the activity;
     * without ok the result is left as is. Stub screens have no activity, so ok must be false for
     * them.
     */
    protected final void quit(boolean ok) {
        synchronized (syncObj) {
            if (action != null) {
                Log.d(Config.TAG, "quit: non-empty action (" + action + ") in Screen " + this.toString());
            }
            action = null;
            syncObj.notify();
        }
        if (ok) {
            ctx.setResult(Activity.RESULT_OK);
        }

    }

    protected final void quit() {
        quit(false);
    }

    public String toString() {
        return super.toString();
    }

    /**
     * Per-screen lock shared by initialize and recycleScreens.
     */
    final private Object localSync = new Object();

    private static final int maxShortLength = 20;

    /**
     * Null becomes "". A string longer than 20 characters keeps its first 19 plus "...", so a
     * 25-character string becomes 22 characters.
     */
    protected final static String shortenString(String s) {
        if (s == null) {
            return "";
        }
        if (s.length() <= maxShortLength) {
            return s;
        }
        return s.substring(0, maxShortLength - 1) + "...";
    }

    /**
     * Unlike shortenString, a string exactly maxLength long is also cut: with maxLength 10, a
     * 10-character string becomes its first 9 characters plus "...". Needs a non-null string and a
     * maxLength of at least 1.
     */
    protected final static String stringWithMaxLength(String s, int maxLength) {
        if (s.length() < maxLength) {
            return s;
        }
        return s.substring(0, maxLength - 1) + "...";
    }

    /**
     * Builds a dialog that only its buttons can close; Yes dismisses it and then runs onYesAction,
     * No only dismisses. The dialog is created, not shown.
     */
    protected final Dialog makeConfirmationDialog(String s, final Runnable onYesAction) {
        Context context = view.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String yes = context.getResources().getString(R.string.dlg_yes);
        String no = context.getResources().getString(R.string.dlg_no);

        builder.setTitle(context.getResources().getString(R.string.app_name_header))
                .setMessage(MessageBox.breakLines(s))
                .setCancelable(false)
                .setPositiveButton(yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int p) {
                                dlg.dismiss();
                                onYesAction.run();
                            }
                        })
                .setNegativeButton(no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int p) {
                                dlg.dismiss();
                            }
                        });
        return builder.create();
    }

    /**
     * Like the confirmation dialog but with a single OK button; onOkAction must not be null, since
     * it runs after every OK.
     */
    protected final Dialog makeInfoDialog(String s, final Runnable onOkAction) {
        Context context = view.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String ok = context.getResources().getString(R.string.dlg_ok);

        builder.setTitle(context.getResources().getString(R.string.app_name_header))
                .setMessage(MessageBox.breakLines(s))
                .setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int p) {
                        dlg.dismiss();
                        onOkAction.run();
                    }
                });

        return builder.create();
    }

    /**
     * Applies the pending request only when focus matches its direction; a mismatch logs and keeps
     * it pending. A show is replaced by a hide for the same controls, so a later giveFocus hides
     * the keyboard and disables them; a hide clears the request. E.g. showKeyboard(true, {a, b}),
     * then setViewState shows the keyboard, then giveFocus hides it and disables a and b.
     */
    private void applyFocusState(boolean focus) {
        boolean show;
        TextView[] tva;
        if (focusState == null)
            return;

        if (view == null)
            return;

        show = focusState.showKeyboard;
        boolean dontFocus = focusState.dontFocus;
        tva = focusState.controls;

        if (focus != show) {
            Log.d(Config.TAG, "applyFocusState: on=" + focus + " show=" + show);
            return;
        }

        if (show) {
            focusState = new FocusState(false, focusState.controls);
        } else {
            focusState = null;
        }

        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (show) {
            // Walks from last to first so the first control is handled last and ends up holding
            // focus, unless dontFocus leaves focus where it is. Each control is enabled and made
            // focusable before the keyboard is requested for it.
            for (int i = tva.length - 1; i >= 0; i--) {
                View v = tva[i];
                v.setEnabled(true);
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                if (i == 0) {
                    if (dontFocus) {
                        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT, resultReceiver);
                    } else {
                        v.requestFocus();
                        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT, resultReceiver);
                    }
                } else {
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT, resultReceiver);
                }
            }

        } else {
            // Hides the keyboard through each control's window and disables the control, so it
            // takes no input until shown again.
            for (TextView tv : tva) {
                imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
                tv.setEnabled(false);
            }
        }
    }

    /**
     * Records the request only; nothing changes until setViewState, requestFocus or giveFocus
     * applies it.
     */
    protected final void showKeyboard(boolean show, TextView[] tva) {
        showKeyboard(show, tva, false);
    }

    /**
     * A null array clears any pending request.
     */
    protected final void showKeyboard(boolean show, TextView[] tva, boolean dontFocus) {
        if (tva != null) {
            focusState = new FocusState(show, tva, dontFocus);
        } else {
            focusState = null;
        }
    }

}
