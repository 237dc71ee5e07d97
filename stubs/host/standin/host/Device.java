/*
 * The host's part (the device stand-in), not app code: it starts the stand-in server, launches the
 * app's launcher activity and does what a user or the device does, one command at a time (see
 * README, "Start"). After each command it runs the app's pending background and main-thread work
 * until quiet, starts the activities the app asked for, and describes the screen. Session drives it
 * from standard input; the tests drive it with run(). It refers to app classes only by name.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.*;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SpinnerSelectionShadow.class, GalleryFlingShadow.class})
public abstract class Device {
    static final String APP = "com.lorranix.android.";
    static final String LAUNCHER = APP + "AppLauncher";

    /** An activity of the app on the back stack, with who started it and for which request. */
    static class Entry {
        ActivityController<? extends Activity> controller;
        Activity caller;
        Intent intent;
        int requestCode;
        boolean resumed;
    }

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowLooper main = shadowOf(Looper.getMainLooper());
    final List<Entry> stack = new ArrayList<>();
    final List<String> sent = new ArrayList<>();
    final AtomicInteger background = new AtomicInteger();
    final Map<WebView, String> pages = new WeakHashMap<>();
    Activity awaitingCaller;
    Intent awaitingIntent;
    int toasts;

    final Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
    final Map<Intent, Activity> requesters = new IdentityHashMap<>();
    /** Whether each command prints the screen (the start does; the tests read it from run()). */
    public boolean echo = true;

    /** Starts the server and launches the app with the launcher intent; returns the screen. */
    public String boot() throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "AsyncTask");
            t.setDaemon(true);
            return t;
        });
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            background.incrementAndGet();
            worker.execute(() -> {
                try { r.run(); } finally { background.decrementAndGet(); }
            });
        });
        try {
            String server = String.valueOf(Class.forName("standin.server.StandInServer").getMethod("start").invoke(null));
            if (echo) System.out.println("server: " + server);
        } catch (ClassNotFoundException e) {
            System.out.println("server: standin.server.StandInServer is not compiled in yet");
        }
        return perform(() -> launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, LAUNCHER), -1, null));
    }

    /** Does one command as the start does, and returns the screen after it. */
    public String run(String command) {
        return perform(() -> command(command));
    }

    interface Step { void run() throws Exception; }

    /**
     * Runs one command, then the app's pending work, then describes the screen. What the app throws
     * goes to the default uncaught-exception handler, as on a device (the app's CrashReporter).
     */
    String perform(Step step) {
        StringBuilder errors = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            try {
                if (i == 0) step.run();
                settle();
                break;
            } catch (Throwable t) {
                for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
                    errors.append("error: ").append(c).append('\n');
                    Arrays.stream(c.getStackTrace()).filter(e -> e.getClassName().startsWith("com.lorranix"))
                            .limit(5).forEach(e -> errors.append("    at ").append(e).append('\n'));
                }
                Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                if (handler != null && handler.getClass().getName().startsWith(APP)) handler.uncaughtException(Thread.currentThread(), t);
            }
        }
        String screen = errors + screen();
        if (echo) {
            System.out.print(screen);
            System.out.flush();
        }
        return screen;
    }

    void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] a = rest.split("\\s+", 2);
        switch (w[0]) {
            case "screen": break;
            case "tap": click(find(rest)); break;
            case "type": { // typed keys clear the field's error, as on a device
                // Unlike typing on a device, the whole text is set at once with setText, so no key
                // events reach the field's key listeners.
                TextView v = (TextView) find(a[0]);
                v.requestFocus();
                v.setText(a.length > 1 ? a[1] : "");
                v.setError(null);
                break;
            }
            case "pick": pick(find(a[0]), Integer.parseInt(a[1].trim())); break;
            case "back": top().onBackPressed(); break;
            case "menu": menu(rest); break;
            case "dialog": click(find(rest, dialogs().isEmpty() ? null : rootsOf(dialogs()))); break;
            case "gps": gps(Double.parseDouble(a[0]), Double.parseDouble(a[1].trim())); break;
            case "open": launch(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).setClassName(app, LAUNCHER), -1, null); break;
            case "broadcast": app.sendBroadcast(extras(new Intent(a[0]).setPackage(app.getPackageName()), a.length > 1 ? a[1] : "")); break;
            case "start": {
                Intent intent = new Intent();
                String cls = exists(a[0]) ? a[0] : exists(APP + a[0]) ? APP + a[0] : null;
                if (cls != null) intent.setClassName(app, cls); else intent.setAction(a[0]);
                launch(extras(intent, a.length > 1 ? a[1] : ""), -1, null);
                break;
            }
            case "result": {
                if (awaitingIntent == null) throw new IllegalStateException("no activity result is awaited");
                Intent request = awaitingIntent;
                awaitingIntent = null;
                shadowOf(awaitingCaller).receiveResult(request, Activity.RESULT_OK, extras(new Intent(), rest));
                break;
            }
            case "web": web(rest); break;
            case "shot": shot(rest); break;
            default: System.out.println("commands: screen, tap <id|text>[@n], type <id> <text>, pick <id> <n>, back, menu [title],"
                    + " dialog <text>, gps <lat> <lon>, open <uri>, broadcast <action> k=v.., start <activity> k=v..,"
                    + " result k=v.., web <url>, shot <file.png>, quit");
        }
    }

    // ---- the device: activities, background work, the main looper ----

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    boolean exists(String name) {
        try { Class.forName(name); return true; } catch (ClassNotFoundException e) { return false; }
    }

    /** Starts an intent as the device would: an activity of this app, or a record of another app's. */
    void launch(Intent intent, int requestCode, Activity caller) throws Exception {
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        // An intent resolved outside this app is only recorded in sent and listed on the screen.
        // No other app runs, and any result it would return comes only from the result command.
        if (ri == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
            sent.add(intent.toUri(0));
            if (requestCode >= 0 && caller != null) {
                awaitingCaller = caller;
                awaitingIntent = intent;
            }
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("cannot start " + ri.activityInfo.name + ": not compiled in yet");
            return;
        }
        Intent started = new Intent(intent).setClassName(app, ri.activityInfo.name);
        // Only CLEAR_TOP (with or without SINGLE_TOP) is acted on. The manifest launch mode is
        // never read, and SINGLE_TOP alone or task flags such as NEW_TASK are ignored. So any
        // other start pushes a new instance, even where Android would deliver onNewIntent to an
        // existing one.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass() != cls) continue;
                while (stack.size() > i + 1) close(stack.remove(stack.size() - 1));
                Entry found = stack.get(i);
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    if (found.resumed) found.controller.pause();
                    found.controller.newIntent(started);
                    (found.resumed ? found.controller : found.controller.restart()).resume();
                    found.resumed = true;
                    return;
                }
                close(stack.remove(i));
                break;
            }
        }
        Entry prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (prev != null && prev.resumed) { prev.controller.pause().stop(); prev.resumed = false; }
        Entry e = new Entry();
        e.caller = caller;
        e.intent = intent;
        e.requestCode = requestCode;
        e.controller = Robolectric.buildActivity(cls, started);
        stack.add(e);
        e.controller.setup();
        e.resumed = true;
    }

    void close(Entry e) {
        if (e.resumed) e.controller.pause().stop();
        e.resumed = false;
        e.controller.destroy();
    }

    /** Runs queued and soon-due main-thread work and the background tasks until all is quiet. */
    void settle() throws Exception {
        // The looper clock is advanced only to tasks due within 2 s of the start. Work scheduled
        // later stays queued, unlike a device where time keeps passing.
        long due = SystemClock.uptimeMillis() + 2000, stopAt = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < stopAt) {
            main.idle();
            if (startRequested() | popFinished() | pageLoads()) { quiet = 0; continue; }
            boolean busy = background.get() > 0 || !main.isIdle();
            long next = main.getNextScheduledTaskTime().toMillis(), now = SystemClock.uptimeMillis();
            if (!busy && next > 0 && next <= due) {
                main.idleFor(Duration.ofMillis(Math.max(next - now, 0)));
                quiet = 0;
                continue;
            }
            if (!busy) frames();
            Thread.sleep(20);
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Draws frames, as the device's display does, while a drawer on the screen slides. */
    void frames() {
        Activity a = top();
        if (a == null) return;
        View decor = a.getWindow().getDecorView();
        List<android.support.v4.widget.DrawerLayout> drawers = views(List.of(decor), android.support.v4.widget.DrawerLayout.class);
        if (drawers.stream().noneMatch(Device::sliding) || decor.getWidth() == 0 || decor.getHeight() == 0) return;
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60 && drawers.stream().anyMatch(Device::sliding); i++) {
            decor.draw(canvas);
            main.idleFor(Duration.ofMillis(16));
        }
    }

    /** Whether a drawer is opening or closing (its layout params' open state says so). */
    static boolean sliding(android.support.v4.widget.DrawerLayout drawer) {
        for (int i = 0; i < drawer.getChildCount(); i++) {
            ViewGroup.LayoutParams lp = drawer.getChildAt(i).getLayoutParams();
            try {
                java.lang.reflect.Field state = lp.getClass().getDeclaredField("openState");
                state.setAccessible(true);
                if ((state.getInt(lp) & 6) != 0) return true;
            } catch (ReflectiveOperationException e) {
                // not a drawer layout's child
            }
        }
        return false;
    }

    /** Starts what the app asked for with startActivity / startActivityForResult. */
    boolean startRequested() throws Exception {
        // The started-for-result list is one for all activities; the one that asked is the one on top.
        Activity a = top();
        for (ShadowActivity.IntentForResult r; a != null && (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            requestCodes.put(r.intent, r.requestCode);
            requesters.put(r.intent, a);
        }
        Intent i = shadowOf(app).getNextStartedActivity();
        if (i == null) return false;
        Integer code = requestCodes.remove(i);
        Activity caller = requesters.remove(i);
        launch(i, code == null ? -1 : code, caller == null ? top() : caller);
        return true;
    }

    /** Pops finished activities; the one below comes back and gets the result it asked for. */
    boolean popFinished() {
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity a = e.controller.get();
            if (!a.isFinishing() && !a.isDestroyed()) continue;
            any = true;
            stack.remove(i);
            if (e.resumed) e.controller.pause();
            Entry back = i == stack.size() && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
            if (back != null && !back.resumed) back.controller.restart();
            if (e.requestCode >= 0 && e.caller != null && !e.caller.isDestroyed()) {
                shadowOf(e.caller).receiveResult(e.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            if (back != null && !back.resumed) { back.controller.resume(); back.resumed = true; }
            if (e.resumed) e.controller.stop();
            e.resumed = false;
            if (!a.isDestroyed()) e.controller.destroy();
        }
        return any;
    }

    /** A web view that was given a URL loads it: its clients hear of it (no page is drawn or run here). */
    boolean pageLoads() {
        boolean any = false;
        for (WebView wv : webViews()) {
            String url = shadowOf(wv).getLastLoadedUrl();
            if (url == null || url.equals(pages.get(wv))) continue;
            pages.put(wv, url);
            WebViewClient client = shadowOf(wv).getWebViewClient();
            WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
            // Progress is reported once at 100 and onReceivedError is never called, unlike a real
            // load that reports steps and failures.
            if (client != null) client.onPageStarted(wv, url, null);
            if (chrome != null) chrome.onProgressChanged(wv, 100);
            if (client != null) client.onPageFinished(wv, url);
            any = true;
        }
        return any;
    }

    /** The web views of the screen, shown or not (a page that loads may hide its view). */
    List<WebView> webViews() {
        List<WebView> out = new ArrayList<>();
        for (View r : roots()) collect(r, WebView.class, out, false);
        return out;
    }

    void web(String url) {
        WebView wv = webViews().stream().findFirst().orElseThrow(() -> new IllegalStateException("no web view on the screen"));
        WebViewClient client = shadowOf(wv).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(wv, url)) {
            wv.loadUrl(url);
            pages.remove(wv);
        }
    }

    void gps(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager s = shadowOf(lm);
        s.setLocationEnabled(true);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            s.setProviderEnabled(provider, true);
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setAccuracy(5);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            s.simulateLocation(l);
        }
    }

    static Intent extras(Intent intent, String rest) {
        List<String[]> pairs = new ArrayList<>();
        for (String t : rest.trim().split("\\s+")) {
            if (t.matches("[\\w.]+(:\\w+)?=.*")) pairs.add(t.split("=", 2));
            else if (!t.isEmpty() && !pairs.isEmpty()) pairs.get(pairs.size() - 1)[1] += " " + t;
        }
        for (String[] p : pairs) {
            String[] k = p[0].split(":");
            switch (k.length > 1 ? k[1] : "") {
                case "int": intent.putExtra(k[0], Integer.parseInt(p[1])); break;
                case "long": intent.putExtra(k[0], Long.parseLong(p[1])); break;
                case "bool": intent.putExtra(k[0], Boolean.parseBoolean(p[1])); break;
                case "double": intent.putExtra(k[0], Double.parseDouble(p[1])); break;
                case "list": intent.putStringArrayListExtra(k[0], new ArrayList<>(Arrays.asList(p[1].split(",")))); break;
                default: intent.putExtra(k[0], p[1]);
            }
        }
        return intent;
    }

    // ---- the screen: views, dialogs, menus ----

    List<Dialog> dialogs() {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && (!(c instanceof Activity) || c == top())) out.add(0, d);
        }
        return out;
    }

    List<View> rootsOf(List<Dialog> dialogs) {
        List<View> roots = new ArrayList<>();
        for (Dialog d : dialogs) roots.add(d.getWindow().getDecorView());
        return roots;
    }

    /** The showing dialogs (latest first), then the current activity. */
    List<View> roots() {
        List<View> roots = rootsOf(dialogs());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    static boolean onScreen(ViewGroup g, View c) {
        if (g.getWidth() == 0 || g.getHeight() == 0) return true;
        return (c.getWidth() == 0 || c.getRight() > g.getScrollX() && c.getLeft() < g.getScrollX() + g.getWidth())
                && (c.getHeight() == 0 || c.getBottom() > g.getScrollY() && c.getTop() < g.getScrollY() + g.getHeight());
    }

    static <T extends View> List<T> views(List<View> roots, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (View r : roots) collect(r, type, out, true);
        return out;
    }

    static <T extends View> void collect(View v, Class<T> type, List<T> out, boolean shownOnly) {
        if (shownOnly && v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (!shownOnly || onScreen(g, g.getChildAt(i))) collect(g.getChildAt(i), type, out, shownOnly);
        }
    }

    static String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() == 0) return null;
        try {
            Resources r = v.getResources();
            return ("android".equals(r.getResourcePackageName(v.getId())) ? "android:" : "") + r.getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    static String text(View v) {
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    View find(String key) {
        return find(key, roots());
    }

    /**
     * A view by id name, else by its text (whole, then part of it, ignoring case); a key that ends
     * in @N gives the N-th view (from 1) that matches, in the order of the screen.
     */
    View find(String key, List<View> roots) {
        if (roots == null) throw new IllegalStateException("no dialog is showing");
        List<View> all = views(roots, View.class);
        Matcher nth = Pattern.compile("(.*)@(\\d+)").matcher(key.trim());
        String k = nth.matches() ? nth.group(1) : key.trim();
        int n = nth.matches() ? Integer.parseInt(nth.group(2)) : 1;
        List<Predicate<View>> rules = List.of(
                v -> k.equals(idName(v)) || ("android:" + k).equals(idName(v)),
                v -> text(v).trim().equalsIgnoreCase(k),
                v -> !k.isEmpty() && text(v).toLowerCase().contains(k.toLowerCase()));
        for (Predicate<View> rule : rules) {
            List<View> found = all.stream().filter(rule).collect(Collectors.toList());
            if (found.size() >= n) return found.get(n - 1);
            if (!found.isEmpty()) throw new IllegalArgumentException("only " + found.size() + " views are named or read \"" + k + "\"");
        }
        throw new IllegalArgumentException("nothing on the screen is named or reads \"" + k + "\"");
    }

    /** A tap: the nearest clickable view up from the one found, or the list row it is in. */
    static void click(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            // Unlike a real touch, performClick neither calls onTouch listeners nor sets the
            // pressed state.
            if (c.isClickable()) { c.performClick(); return; }
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        v.performClick();
    }

    static void pick(View v, int pos) throws ReflectiveOperationException {
        if (v instanceof ViewPager) {
            ((ViewPager) v).setCurrentItem(pos);
        } else if (v instanceof Spinner) {
            ((Spinner) v).setSelection(pos);
        } else if (!(v instanceof AdapterView)) {
            drag(views(List.of(v), SeekBar.class).stream().findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no list, spinner, gallery, pager or seek bar")), pos);
        } else {
            AdapterView<?> list = (AdapterView<?>) v;
            // A row off the screen is built from the adapter and clicked without scrolling to it,
            // and that row is not attached to the list.
            View row = list.getChildAt(pos - list.getFirstVisiblePosition());
            if (row == null) row = list.getAdapter().getView(pos, null, list);
            list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        }
    }

    /** A user's drag of a seek bar to a progress: its listener hears of the start, the move (from the user) and the stop. */
    static void drag(SeekBar bar, int progress) throws ReflectiveOperationException {
        Method start = AbsSeekBar.class.getDeclaredMethod("onStartTrackingTouch"),
                move = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class),
                stop = AbsSeekBar.class.getDeclaredMethod("onStopTrackingTouch");
        for (Method m : List.of(start, move, stop)) m.setAccessible(true);
        // Unlike a real drag, no touch events reach the bar. The tracking methods are called by
        // reflection around a progress set with fromUser true.
        start.invoke(bar);
        move.invoke(bar, progress, true, false);
        stop.invoke(bar);
    }

    void menu(String title) {
        Activity a = top();
        // A new menu is created and onCreateOptionsMenu runs on each menu command. Android creates
        // the options menu once until it is invalidated and calls only onPrepareOptionsMenu before
        // each showing.
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        menuItems(menu, items);
        for (MenuItem item : items) {
            if (!title.isEmpty() && item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase(title.trim())) {
                if (!a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item) && item.getIntent() != null) a.startActivity(item.getIntent());
                return;
            }
        }
        StringBuilder s = new StringBuilder("menu:");
        for (MenuItem item : items) s.append(" [").append(item.getTitle()).append(']');
        System.out.println(s);
        if (!title.isEmpty()) throw new IllegalArgumentException("no menu item \"" + title + "\"");
    }

    static void menuItems(Menu menu, List<MenuItem> out) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            out.add(item);
            if (item.hasSubMenu()) menuItems(item.getSubMenu(), out);
        }
    }

    static String describe(View v) {
        String id = idName(v), text = text(v);
        boolean widget = v instanceof AdapterView || v instanceof WebView || v instanceof ViewPager || v instanceof EditText;
        if (!widget && text.isEmpty() && (id == null || id.startsWith("android:"))) return null;
        Class<?> c = v.getClass();
        while (c.isAnonymousClass()) c = c.getSuperclass();
        StringBuilder s = new StringBuilder("  ").append(c.getSimpleName());
        if (id != null) s.append(" #").append(id);
        if (!text.isEmpty()) s.append(" \"").append(text.replace("\n", "\\n")).append('"');
        else if (v instanceof EditText && ((EditText) v).getHint() != null) s.append(" hint=\"").append(((EditText) v).getHint()).append('"');
        if (v instanceof TextView && ((TextView) v).getError() != null) s.append(" error=\"").append(((TextView) v).getError()).append('"');
        if (v instanceof CompoundButton) s.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
        if (!v.isEnabled()) s.append(" (disabled)");
        if (v instanceof ImageView) {
            Drawable d = ((ImageView) v).getDrawable();
            s.append(d == null ? " (no image)" : " (image " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() + ")");
        }
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            s.append(" (").append(list.getCount()).append(" items");
            if (v instanceof AbsSpinner && list.getSelectedItem() != null) s.append(", selected \"").append(list.getSelectedItem()).append('"');
            s.append(')');
        }
        if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
            s.append(" (page ").append(((ViewPager) v).getCurrentItem()).append(" of ").append(((ViewPager) v).getAdapter().getCount()).append(')');
        }
        if (v instanceof SeekBar) s.append(" (").append(((SeekBar) v).getProgress()).append(" of ").append(((SeekBar) v).getMax()).append(')');
        if (v instanceof WebView) s.append(" url=").append(shadowOf((WebView) v).getLastLoadedUrl());
        return s.toString();
    }

    String screen() {
        StringBuilder out = new StringBuilder();
        Activity a = top();
        out.append("activity: ").append(a == null ? "(none)" : a.getClass().getName()).append('\n');
        if (a != null) for (View v : views(List.of(a.getWindow().getDecorView()), View.class)) line(out, describe(v));
        for (Dialog d : dialogs()) {
            out.append("dialog:\n");
            for (View v : views(List.of(d.getWindow().getDecorView()), View.class)) line(out, describe(v));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            out.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.contentIntent != null) out.append(" -> ").append(shadowOf(n.contentIntent).getSavedIntent().toUri(0));
            out.append('\n');
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (String s : sent) out.append("sent to another app: ").append(s).append('\n');
        if (awaitingIntent != null) out.append("awaiting a result from: ").append(awaitingIntent.toUri(0)).append('\n');
        return out.toString();
    }

    static void line(StringBuilder out, String line) {
        if (line != null) out.append(line).append('\n');
    }

    void shot(String file) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        List<Dialog> shown = dialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View d = shown.get(i).getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + new File(file).getAbsolutePath());
    }
}
