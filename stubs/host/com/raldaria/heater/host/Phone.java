// Stand-in for the phone around the app (the host program, not rebuilt): Robolectric runs the app,
// and this class does what the system and the person's fingers would do. It starts the app as the
// launcher does (ApplicationMain and ActivityMain from the manifest, HeaterService bound), shows
// the windows as text or a picture, taps, types, seeks, presses Back, grants permissions, and
// reports what the app handed the system (intents) and the toasts it showed.
package com.raldaria.heater.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zalrirel.android.app.heater.appbase2.ActivityMain;
import com.zalrirel.android.app.heater.appbase2.widget.AbstractPowerSeekBar;
import com.zalrirel.android.app.heater.service.HeaterService;
import com.zalrirel.android.util.LogExt;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Phone {

    /** What the system's permission dialog grants. */
    public static final String[] BLUETOOTH_PERMISSIONS = {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static final long STEP_MILLIS = 50;

    public final Application app = RuntimeEnvironment.getApplication();
    private final PrintStream mOut;
    private ActivityController<ActivityMain> mActivity;
    private ServiceController<HeaterService> mService;
    private int mToastsSeen;
    private boolean mForeground;

    /** The phone's mail app, which takes what the app shares by ACTION_SEND. */
    private static final ComponentName MAIL_APP = new ComponentName("org.example.mail", "org.example.mail.Compose");

    public Phone(PrintStream out) {
        mOut = out;
        Radio.reset();
        newProcess();
        setMailApp(true);
    }

    /**
     * Robolectric keeps one class loader for many runs; a phone starts the app in a new process,
     * so the log the app keeps for its process's life starts empty.
     */
    private static void newProcess() {
        try {
            Field log = LogExt.class.getDeclaredField("sLogExt");
            log.setAccessible(true);
            log.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Installs or removes the phone's mail app. */
    public void setMailApp(boolean installed) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        if (!installed) {
            packages.removeActivity(MAIL_APP);
            return;
        }
        packages.addActivityIfNotPresent(MAIL_APP);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("plain/text");
            packages.addIntentFilterForActivity(MAIL_APP, filter);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher's part: the service the activity binds, then the activity itself. */
    public void start() {
        // The service is created and its onBind is called here, before the activity exists, and
        // Robolectric then hands this one binder to every later bindService for HeaterService;
        // Android would create the service only when the activity binds it with BIND_AUTO_CREATE.
        Intent bind = new Intent(app, HeaterService.class);
        mService = Robolectric.buildService(HeaterService.class, bind).create();
        IBinder binder = mService.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HeaterService.class), binder);
        mActivity = Robolectric.buildActivity(ActivityMain.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        mActivity.setup();
        mForeground = true;
        idle();
    }

    /** The home key: the app goes to the background. */
    public void home() {
        if (!mForeground) return;
        mActivity.pause().stop();
        mForeground = false;
        idle();
    }

    /** The launcher icon: the app comes back, or starts again if it has ended. */
    public void open() {
        if (mActivity.get().isDestroyed()) {
            start();
        } else if (!mForeground) {
            mActivity.restart().resume();
            mForeground = true;
            idle();
        }
    }

    /** An activity that finished itself is destroyed, and the service it bound ends with it. */
    private void endIfFinished() {
        if (mActivity == null || !mActivity.get().isFinishing() || mActivity.get().isDestroyed()) return;
        if (mForeground) mActivity.pause().stop();
        mForeground = false;
        mActivity.destroy();
        mService.destroy();
        mService = null;
        mOut.println("the app ended");
    }

    /** The app is closed (activity finished, the unbound service ends) and started again. */
    public void restart() {
        stop();
        start();
    }

    public void stop() {
        if (mActivity != null && !mActivity.get().isDestroyed()) {
            if (mForeground) mActivity.pause().stop();
            mActivity.destroy();
            mForeground = false;
        }
        if (mService != null) {
            mService.destroy();
            mService = null;
        }
        idle();
    }

    public ActivityMain activity() {
        return mActivity.get();
    }

    public HeaterService service() {
        return mService.get();
    }

    /** Runs what is due on the main looper, giving the app's other threads a moment. */
    public void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            pauseRealTime();
        }
        shadowOf(Looper.getMainLooper()).idle();
        endIfFinished();
    }

    /** Lets the clock run, in small steps so that every thread sees time pass. */
    public void waitSeconds(double seconds) {
        long left = (long) (seconds * 1000);
        while (left > 0) {
            long step = Math.min(STEP_MILLIS, left);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            pauseRealTime();
            left -= step;
        }
        idle();
    }

    private static void pauseRealTime() {
        pauseRealTime(2);
    }

    private static void pauseRealTime(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The windows on screen, bottom first. */
    public List<View> windows() {
        List<View> list = new ArrayList<>();
        if (!mForeground) return list;
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root.isShown() && !isToast(root)) list.add(root);
        }
        return list;
    }

    /** Toasts float over the windows without taking touches: they are reported, not listed. */
    private static boolean isToast(View root) {
        return root.getLayoutParams() instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) root.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_TOAST;
    }

    /** The window that takes the person's input: the last one that can have focus. */
    public View top() {
        List<View> list = windows();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!(list.get(i).getLayoutParams() instanceof WindowManager.LayoutParams)
                    || (((WindowManager.LayoutParams) list.get(i).getLayoutParams()).flags
                    & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                return list.get(i);
            }
        }
        throw new IllegalStateException("no window on screen");
    }

    // ---- looking at the screen ----

    public String screen() {
        StringBuilder sb = new StringBuilder();
        List<View> list = windows();
        if (list.isEmpty()) return "(the app is not on screen)\n";
        for (int i = 0; i < list.size(); i++) {
            View root = list.get(i);
            sb.append("== window ").append(i + 1).append(root == top() ? " (top)" : "")
                    .append(": ").append(root.getContext().getClass().getSimpleName()).append('\n');
            describe(root, sb);
        }
        return sb.toString();
    }

    private void describe(View view, StringBuilder sb) {
        if (!view.isShown()) return;
        String line = describeOne(view);
        if (line != null) sb.append("  ").append(line).append('\n');
        if (view.getParent() instanceof TabWidget) return;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), sb);
        }
    }

    private String describeOne(View view) {
        String name = name(view);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        boolean hasText = text != null && text.length() > 0;
        boolean container = view instanceof ViewGroup && !(view instanceof AdapterView)
                && !view.isClickable() && !(view.getParent() instanceof TabWidget);
        if (container || (name == null && !hasText && !view.isClickable())) return null;
        StringBuilder sb = new StringBuilder();
        sb.append(name == null ? "-" : name).append("  ").append(view.getClass().getSimpleName());
        if (hasText) sb.append("  \"").append(text.toString().replace("\n", "\\n")).append('"');
        if (view instanceof EditText && !hasText && ((EditText) view).getHint() != null) {
            sb.append("  hint \"").append(((EditText) view).getHint()).append('"');
        }
        if (view instanceof EditText && ((EditText) view).getError() != null) {
            sb.append("  error \"").append(((EditText) view).getError()).append('"');
        }
        if (view instanceof Checkable) sb.append(((Checkable) view).isChecked() ? "  [on]" : "  [off]");
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            ProgressBar bar = (ProgressBar) view;
            sb.append("  ").append(bar.getProgress()).append('/').append(bar.getMax());
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && ((ImageView) view).getDrawable().getLevel() != 0) {
            sb.append("  level ").append(((ImageView) view).getDrawable().getLevel());
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getCount() > 0) {
            AdapterView<?> list = (AdapterView<?>) view;
            sb.append("  rows ").append(list.getFirstVisiblePosition() + 1).append('-')
                    .append(list.getLastVisiblePosition() + 1).append(" of ").append(list.getCount());
        }
        if (view.isSelected() || view.isActivated()) sb.append("  [selected]");
        if (!view.isEnabled()) sb.append("  [disabled]");
        return sb.toString();
    }

    /** A view's id name; tab indicators are named by their tab's tag. */
    private String name(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof TabWidget) {
            TabWidget tabs = (TabWidget) parent;
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (tabs.getChildTabViewAt(i) == view) return "tab:" + tabTag(tabs, i);
            }
        }
        int pkg = view.getId() >>> 24;
        if (pkg != 0x7f && pkg != 0x01) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String tabTag(TabWidget tabs, int index) {
        for (ViewParent p = tabs.getParent(); p != null; p = p.getParent()) {
            if (p instanceof TabHost) {
                return ((TabHost.TabSpec) ((List<?>) StandInHeater.field(TabHost.class, p, "mTabSpecs")).get(index)).getTag();
            }
        }
        return String.valueOf(index + 1);
    }

    /**
     * The view named by id name or by its text (case ignored) in the top window; "name#2" is the
     * second such view.
     */
    public View find(String key) {
        int wanted = 1;
        int hash = key.lastIndexOf('#');
        if (hash > 0 && key.substring(hash + 1).matches("\\d+")) {
            wanted = Integer.parseInt(key.substring(hash + 1));
            key = key.substring(0, hash);
        }
        List<View> found = new ArrayList<>();
        collect(top(), key, found);
        if (found.size() < wanted) found = scrollTo(key, wanted);
        if (found.size() < wanted) throw new IllegalArgumentException("nothing on the top window is called " + key);
        return found.get(wanted - 1);
    }

    /** A finger scrolls each list of the top window until the view shows. */
    private List<View> scrollTo(String key, int wanted) {
        List<View> found = new ArrayList<>();
        List<AdapterView<?>> lists = new ArrayList<>();
        collectLists(top(), lists);
        for (AdapterView<?> list : lists) {
            for (int position = 0; position < list.getCount(); position++) {
                list.setSelection(position);
                waitSeconds(0.05);
                found.clear();
                collect(top(), key, found);
                if (found.size() >= wanted) return found;
            }
        }
        return found;
    }

    private static void collectLists(View view, List<AdapterView<?>> lists) {
        if (!view.isShown()) return;
        if (view instanceof AdapterView && !(view instanceof AbsSpinner)) lists.add((AdapterView<?>) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectLists(group.getChildAt(i), lists);
        }
    }

    private void collect(View view, String key, List<View> found) {
        if (!view.isShown()) return;
        if (key.equals(name(view)) || (view instanceof TextView
                && key.equalsIgnoreCase(((TextView) view).getText().toString()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), key, found);
        }
    }

    // ---- the person's fingers ----

    /** A text with a link is tapped on its (first) link. */
    public void tap(String key) {
        View view = find(key);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        ClickableSpan[] links = text instanceof Spanned
                ? ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class) : new ClickableSpan[0];
        if (links.length > 0) {
            links[0].onClick(view);
            idle();
            return;
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView && !v.isClickable()) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
            if (v.isClickable()) {
                // a finger's tap does nothing to a disabled view
                if (v.isEnabled()) v.performClick();
                break;
            }
        }
        idle();
    }

    /** A finger touches the view at x, y (pixels from its top left corner) and lets go. */
    public void touch(String key, float x, float y) {
        View view = find(key);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    public void longTap(String key) {
        View view = find(key);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isLongClickable()) {
                v.performLongClick();
                break;
            }
        }
        idle();
    }

    public void type(String key, String text) {
        View view = find(key);
        if (!(view instanceof EditText)) throw new IllegalArgumentException(key + " is no text field");
        view.requestFocus();
        ((EditText) view).setText(text);
        idle();
    }

    /** Drags a seek bar to the value, as a finger does: start, move, let go. */
    public void seek(String key, int value) throws ReflectiveOperationException {
        View view = find(key);
        if (!(view instanceof SeekBar)) throw new IllegalArgumentException(key + " is no seek bar");
        SeekBar bar = (SeekBar) view;
        SeekBar.OnSeekBarChangeListener listener = (SeekBar.OnSeekBarChangeListener)
                StandInHeater.field(SeekBar.class, bar, "mOnSeekBarChangeListener");
        if (listener != null) listener.onStartTrackingTouch(bar);
        Method set = android.widget.ProgressBar.class.getDeclaredMethod(
                "setProgressInternal", int.class, boolean.class, boolean.class);
        set.setAccessible(true);
        set.invoke(bar, value, true, false);
        if (listener != null) listener.onStopTrackingTouch(bar);
        idle();
    }

    /**
     * Drags a thumb of the power dial (the one whose number is shown on it, or "ALL") to the
     * value, as a finger does: it presses the thumb, moves round the dial's centre while watching
     * the thumb follow (the dial spans 230 degrees for 0..100), and lets go.
     */
    public void drag(String thumbName, int value) throws ReflectiveOperationException {
        if (value < 0 || value > 100) throw new IllegalArgumentException("the dial goes from 0 to 100");
        AbstractPowerSeekBar dial = shown(top(), AbstractPowerSeekBar.class);
        if (dial == null) throw new IllegalArgumentException("no power dial on the top window");
        View thumb = null;
        for (int i = 0; i < dial.getChildCount(); i++) {
            View child = dial.getChildAt(i);
            if (child.isShown() && thumbName.equals(StandInHeater.field(child.getClass(), child, "mDisplayId"))) {
                thumb = child;
            }
        }
        if (thumb == null) throw new IllegalArgumentException("no thumb " + thumbName + " on the dial");
        Method progress = thumb.getClass().getDeclaredMethod("getProgress");
        progress.setAccessible(true);
        int radius = dimension("power_seekbar_r");
        float centreX = dimension("power_seekbar_x");
        float centreY = dimension("power_seekbar_y");
        // the finger goes half a step past the value, so the thumb rests within it
        double target = value + 0.5;
        float x = thumb.getLeft() + thumb.getWidth() / 2f;
        float y = thumb.getTop() + thumb.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        thumb.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                thumb.getWidth() / 2f, thumb.getHeight() / 2f, 0));
        touch(dial, down, MotionEvent.ACTION_DOWN, x, y);
        for (int steps = 8; steps > 0; steps--) {
            double now = (double) progress.invoke(thumb);
            double degrees = (target - now) / steps * 2.3;
            double distance = Math.abs(Math.toRadians(degrees)) * radius;
            // along the arc at the thumb: clockwise raises the value
            double at = Math.atan2(centreY - (thumb.getTop() + thumb.getHeight() / 2f),
                    thumb.getLeft() + thumb.getWidth() / 2f - centreX);
            double way = at + (degrees > 0 ? -Math.PI / 2 : Math.PI / 2);
            x += (float) (distance * Math.cos(way));
            y -= (float) (distance * Math.sin(way));
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // a finger takes real time too: the dial ignores a press within 100 ms of the last
            pauseRealTime(20);
            touch(dial, down, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(dial, down, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** The first view of that type shown in the window. */
    private static <T extends View> T shown(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = shown(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private int dimension(String name) {
        return app.getResources().getDimensionPixelSize(
                app.getResources().getIdentifier(name, "dimen", app.getPackageName()));
    }

    private static void touch(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        // The event goes straight to onTouchEvent, so an OnTouchListener on the dial and the
        // dial's children never see it, unlike a real finger, whose events pass through
        // dispatchTouchEvent.
        view.onTouchEvent(event);
        event.recycle();
    }

    /** Sets the clock of the time picker on the top window, as a finger turns it. */
    public void time(int hour, int minute) {
        TimePicker picker = shown(top(), TimePicker.class);
        if (picker == null) throw new IllegalArgumentException("no time picker on the top window");
        picker.setHour(hour);
        picker.setMinute(minute);
        idle();
    }

    public void back() {
        View root = top();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The system's permission dialog, answered "allow": the app gets its result. */
    public void grant() {
        // The whole BLUETOOTH_PERMISSIONS set is granted, whatever the app asked for, and every
        // requested permission is answered as granted, even one outside that set. Android's dialog
        // asks only about the permissions in the request and can deny them.
        shadowOf(app).grantPermissions(BLUETOOTH_PERMISSIONS);
        Activity activity = mActivity.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) results[i] = PackageManager.PERMISSION_GRANTED;
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        idle();
    }

    // ---- pictures ----

    /** Draws every window, dialogs centred over the activity, into a PNG file. */
    public void shot(File file) throws IOException {
        List<View> list = windows();
        View base = list.get(0);
        int width = Math.max(1, base.getWidth());
        int height = Math.max(1, base.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < list.size(); i++) {
            View root = list.get(i);
            canvas.save();
            if (i > 0) {
                canvas.drawColor(0x80000000);
                canvas.translate(Math.max(0, width - root.getWidth()) / 2f,
                        Math.max(0, height - root.getHeight()) / 2f);
            }
            root.draw(canvas);
            canvas.restore();
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ---- what the app handed the system ----

    /** Prints each intent the app started and each toast it showed since the last call. */
    public void report() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            mOut.println("intent: " + describe(intent));
            Uri attachment = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (attachment != null) mOut.println("  the mail app opens " + attachment + ": " + read(attachment));
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; mToastsSeen < toasts.size(); mToastsSeen++) {
            mOut.println("toast: " + textOf(toasts.get(mToastsSeen)));
        }
    }

    /** What the receiving app reads through the URI it was granted. */
    private String read(Uri uri) {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            byte[] bytes = in.readAllBytes();
            String text = new String(bytes, StandardCharsets.UTF_8);
            int end = text.indexOf('\n');
            return bytes.length + " bytes, first line \"" + (end < 0 ? text : text.substring(0, end)) + "\"";
        } catch (IOException | RuntimeException e) {
            return "cannot be read: " + e;
        }
    }

    public static CharSequence textOf(Toast toast) {
        return (CharSequence) StandInHeater.field(ShadowToast.class, Shadow.extract(toast), "text");
    }

    public static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder();
        sb.append("action=").append(intent.getAction());
        if (intent.getType() != null) sb.append(" type=").append(intent.getType());
        if (intent.getData() != null) sb.append(" data=").append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                sb.append(' ').append(key).append('=').append((value instanceof String[]
                        ? String.join(",", (String[]) value) : String.valueOf(value)).replace("\n", "\\n"));
            }
        }
        return sb.toString();
    }
}
