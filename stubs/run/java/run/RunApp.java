/*
 * Runs the app under Robolectric as a phone and a user would, driven by command-line steps. main
 * puts the arguments in the run.args property, runs run() through JUnitCore, and exits with 1 when
 * run.crashed was set, either by a failed step or crash or by a crash while printing. run() starts
 * LocalServer on the port of the app's base_url, launches SplashActivity, then does each step and
 * calls follow() after it. follow() is where started and finished activities reach the harness's
 * own stack, which print() and frame() read.
 */
package run;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.GCMUtils;
import com.ralvirix.fpt.R;
import com.ralvirix.fpt.SplashActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The run command (the host's part): starts the replacement server, launches the launcher activity under
 * Robolectric as a device would, performs the user's steps and prints the screen as text and as a PNG.
 * Not a test (surefire's name patterns don't match it); main runs it through JUnitCore. Arguments:
 * data:DIR uri:URI png:FILE each | tap:TEXT-OR-ID type:FIELD=TEXT back swipe:left|right photo:FILE event:NAME=JSON
 * push:message=..|title=..|atcode=..|uri=.. notification account:EMAIL=NAME chooser:EMAIL|cancel wait:MS screen
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    private LocalServer server;
    private Object lastToast;
    private ShadowActivity.IntentSenderRequest answered;

    public static void main(String[] args) {
        System.setProperty("run.args", String.join("\n", args));
        for (Failure f : JUnitCore.runClasses(RunApp.class).getFailures()) System.out.println(f.getTrace());
        System.exit(System.getProperty("run.crashed") != null ? 1 : 0);
    }

    @Test
    public void run() throws Exception {
        File data = new File("stubs/data");
        String uri = null, png = "target/screen.png";
        boolean each = false;
        List<String> steps = new ArrayList<>();
        for (String a : System.getProperty("run.args", "").split("\n")) {
            if (a.startsWith("data:")) data = new File(a.substring(5));
            else if (a.startsWith("uri:")) uri = a.substring(4);
            else if (a.startsWith("png:")) png = a.substring(4);
            else if (a.equals("each")) each = true;
            else if (!a.isEmpty()) steps.add(a);
        }
        app = RuntimeEnvironment.getApplication();
        ShadowView.setUseRealViewAnimations(true);   // view animations move as frames are drawn (see draw)
        server = LocalServer.start(data, Uri.parse(app.getString(R.string.base_url)).getPort());
        installCamera();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            if (uri != null) launch = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            start(launch.setClass(app, SplashActivity.class));
            follow();
            for (String step : steps) {
                System.out.println("> " + step);
                step(step);
                follow();
                if (each) print(null);
            }
        } catch (Throwable t) {
            System.setProperty("run.crashed", "1");
            if (t instanceof StepError) {
                System.out.println("STEP FAILED: " + t.getMessage());
            } else {
                System.out.println("CRASH:");
                t.printStackTrace(System.out);
            }
        }
        print(png);
        server.stop();
    }

    private void step(String s) throws Exception {
        if (stack.isEmpty() && !s.matches("(event|push|wait):.*|notification|screen")) throw new StepError("the app is closed");
        String arg = s.contains(":") ? s.substring(s.indexOf(':') + 1) : "";
        if (s.startsWith("tap:")) {
            if (!tapPopup(arg)) tap(find(arg, false));
        } else if (s.startsWith("type:")) {
            int eq = arg.indexOf('=');
            EditText e = (EditText) find(arg.substring(0, eq), true);
            e.requestFocus();
            e.setText(arg.substring(eq + 1));
        } else if (s.equals("back")) {
            window().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (s.equals("swipe:left") || s.equals("swipe:right")) {
            swipe(arg.equals("left"));
        } else if (s.startsWith("photo:")) {
            photo(new File(arg));
        } else if (s.startsWith("event:")) {
            int eq = arg.indexOf('=');
            server.broadcast(eq < 0 ? arg : arg.substring(0, eq), eq < 0 ? null : arg.substring(eq + 1));
        } else if (s.startsWith("push:")) {
            Bundle b = new Bundle();
            for (String kv : arg.split("\\|")) b.putString(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            GCMUtils.onMessage(app, b);
        } else if (s.equals("notification")) {
            List<Notification> all = shadowOf(notifications()).getAllNotifications();
            if (all.isEmpty()) throw new StepError("no notification");
            all.get(all.size() - 1).contentIntent.send();
            notifications().cancelAll();
        } else if (s.startsWith("wait:")) {
            long end = System.currentTimeMillis() + Long.parseLong(arg);
            while (System.currentTimeMillis() < end) tick();
        } else if (s.startsWith("account:")) {
            int eq = arg.indexOf('=');
            Account a = new Account(arg.substring(0, eq), "com.google");
            shadowOf(AccountManager.get(app)).addAccount(a);
            AccountManager.get(app).setUserData(a, "displayName", arg.substring(eq + 1));
        } else if (s.startsWith("chooser:")) {
            chooser(arg);
        } else if (s.equals("screen")) {
            print(null);
        } else {
            throw new StepError("unknown step: " + s);
        }
    }

    /** Lets 20 ms pass on the main looper's clock and in real time (HTTP answers come from other threads). */
    private void tick() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
        follow();
        if (!stack.isEmpty()) frame();
    }

    /** Runs the main looper; starts the activities that were started and destroys the finished ones. */
    private void follow() throws Exception {
        // The platform moves activities through their lifecycle by itself; here only this loop
        // does so. A finished activity below the top is just destroyed, without pause or stop.
        // When the top one finishes, the one uncovered gets restart().resume(). An intent that
        // resolves outside the app's package is only printed by start() and never launched.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                start(next);
                continue;
            }
            int i = stack.size() - 1;
            while (i >= 0 && !stack.get(i).get().isFinishing()) i--;
            if (i < 0) return;
            ActivityController<? extends Activity> c = stack.remove(i);
            System.out.println("  [finished " + c.get().getClass().getSimpleName() + "]");
            if (i < stack.size()) {
                c.destroy();
            } else {
                c.pause().stop().destroy();
                if (i > 0) top().restart().resume();
            }
        }
    }

    private void start(Intent intent) throws Exception {
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        if (ri == null || !ri.activityInfo.packageName.equals(app.getPackageName())) {
            System.out.println("  [outside the app: " + intent + "]");
            return;
        }
        Class<? extends Activity> cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
        System.out.println("  [started " + cls.getSimpleName() + "]");
        ActivityController<? extends Activity> prev = stack.isEmpty() ? null : top();
        if (prev != null) prev.pause();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        if (prev != null) prev.stop();
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The shown view whose text or description (for a field: hint) or id name is key; waits up to 10 s for it. */
    private View find(String key, boolean field) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            View v = find(window(), key, field);
            if (v != null) return v;
            if (!field) scrollTo(window(), key);
            if (System.currentTimeMillis() > end) throw new StepError("no view '" + key + "' on screen");
            tick();
        }
    }

    /** The window that touches reach: a shown dialog's, else the front activity's. */
    private View window() {
        Dialog d = dialog();
        return (d != null ? d.getWindow() : top().get().getWindow()).getDecorView();
    }

    private View find(View v, String key, boolean field) {
        if (!shown(v)) return null;
        if (matches(v, key, field)) return v;
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) { // topmost first, as touches go
                View f = find(((ViewGroup) v).getChildAt(i), key, field);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static boolean matches(View v, String key, boolean field) {
        return field ? v instanceof EditText && (key.equals(idName(v)) || key.equalsIgnoreCase(text(((TextView) v).getHint())))
                : key.equals(idName(v)) || key.equalsIgnoreCase(text(v.getContentDescription()))
                        || v instanceof TextView && key.equalsIgnoreCase(text(((TextView) v).getText()));
    }

    /** Scrolls the first shown list whose row off screen shows key until that row is on screen, as a finger would. */
    private static boolean scrollTo(View v, String key) {
        if (!shown(v)) return false;
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            int pos = row(list, key);
            if (pos >= 0 && (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition())) {
                list.setSelection(pos);
                return true;
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (scrollTo(((ViewGroup) v).getChildAt(i), key)) return true;
        }
        return false;
    }

    /** The position of the list's row that shows key, as its adapter builds the row; -1 if none. */
    private static int row(AdapterView<?> list, String key) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (holds(list.getAdapter().getView(i, null, list), key)) return i;
        }
        return -1;
    }

    private static boolean holds(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (matches(v, key, false)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (holds(((ViewGroup) v).getChildAt(i), key)) return true;
        }
        return false;
    }

    /** Taps the item titled key of the shown popup menu or popup window's list (Robolectric puts neither on screen). */
    private boolean tapPopup(String key) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; menu != null && shadowOf(menu).isShowing() && i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (item.isVisible() && key.equalsIgnoreCase(text(item.getTitle()))) {
                menu.dismiss();
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                return true;
            }
        }
        PopupWindow w = shadowOf(app).getLatestPopupWindow();
        if (w == null || !w.isShowing() || !(w.getContentView() instanceof AdapterView)) return false;
        AdapterView<?> list = (AdapterView<?>) w.getContentView();
        int pos = row(list, key);
        if (pos < 0) return false;
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
        return true;
    }

    /** Drags a finger across the middle of the screen: left shows the next page of the pager there, right the previous one. */
    private void swipe(boolean left) {
        View root = window();
        // With a window width W, "left" goes from 0.8W to 0.2W and "right" from 0.2W to 0.8W, both
        // at half height. There are ten ACTION_MOVE events 10 ms apart and the UP comes at 110 ms.
        // No frames are drawn between the events.
        float y = root.getHeight() / 2f, from = root.getWidth() * (left ? 0.8f : 0.2f), to = root.getWidth() - from;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** The phone's camera app, and its media store: Robolectric's, with the scan_file call that the camera intent's file output needs. */
    private void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        // Only ACTION_IMAGE_CAPTURE resolves to this camera, and no activity runs for it. The
        // request waits until a photo step answers it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        PhoneMediaStore.store = ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Answers the app's latest camera or gallery request with the image file, as that app would. */
    private void photo(File image) throws Exception {
        if (!image.isFile()) throw new StepError("no file " + image);
        ShadowActivity shadow = shadowOf(top().get());
        ShadowActivity.IntentForResult asked = null;
        for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; ) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(r.intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(r.intent.getAction())) asked = r;
        }
        if (asked == null) throw new StepError("no camera or gallery request");
        Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (out != null) Files.copy(image.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, out != null ? null : new Intent().setData(Uri.fromFile(image.getAbsoluteFile())));
    }

    /** Answers the app's open account chooser: picks the phone's Google account EMAIL (the service keeps it as the app's choice), or cancels. */
    private void chooser(String email) {
        ShadowActivity shadow = shadowOf(top().get());
        ShadowActivity.IntentSenderRequest asked = shadow.getLastIntentSenderRequest();
        if (asked == null || asked == answered) throw new StepError("no account chooser");
        answered = asked;
        if (email.equals("cancel")) {
            shadow.callOnActivityResult(asked.requestCode, Activity.RESULT_CANCELED, null);
            return;
        }
        Account a = new Account(email, "com.google");
        AccountManager.get(app).setUserData(a, "chosenBy", app.getPackageName());
        shadow.callOnActivityResult(asked.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, a.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, a.type));
    }

    /** Robolectric's media store with scan_file, which gives the file Uri itself. */
    public static class PhoneMediaStore extends ContentProvider {
        static ContentProvider store;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Every call is answered this way, whatever its method name and extras: a file Uri
            // built from arg. The other methods hand off to Robolectric's media store provider,
            // which installCamera captured in store.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return store.query(u, p, s, a, o); }
        public String getType(Uri u) { return store.getType(u); }
        public Uri insert(Uri u, ContentValues v) { return store.insert(u, v); }
        public int delete(Uri u, String s, String[] a) { return store.delete(u, s, a); }
        public int update(Uri u, ContentValues v, String s, String[] a) { return store.update(u, v, s, a); }
        public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException { return store.openFile(u, mode); }
    }

    /** Taps as a finger would: the first clickable view from v up, or the list item that holds v. */
    private static void tap(View v) {
        // A finger on a phone sends touch events. Here performClick or performItemClick is called
        // directly, so OnTouchListeners and pressed states never run for a tap.
        for (View u = v; u != null; u = u.getParent() instanceof View ? (View) u.getParent() : null) {
            if (u.isClickable()) {
                u.performClick();
                return;
            }
            if (u.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) u.getParent();
                int pos = list.getPositionForView(u);
                list.performItemClick(u, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        v.performClick();
    }

    private static boolean shown(View v) {
        return v.isShown() && v.getGlobalVisibleRect(new Rect());
    }

    private static String text(CharSequence s) {
        return s == null ? "" : s.toString().trim();
    }

    private static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Prints the front activity (and a shown dialog) as indented text; saves a PNG when png is given. */
    private void print(String png) {
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            System.out.println("--- notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        }
        if (stack.isEmpty()) {
            System.out.println("=== (no activity: the app is closed)");
            return;
        }
        try {
            Bitmap bm = frame();
            Activity a = top().get();
            System.out.println("=== " + a.getClass().getName() + " \"" + text(a.getTitle()) + "\"");
            dump(a.getWindow().getDecorView(), 1);
            Dialog d = dialog();
            if (d != null) {
                System.out.println("--- dialog");
                dump(d.getWindow().getDecorView(), 1);
            }
            if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
                lastToast = ShadowToast.getLatestToast();
                System.out.println("--- toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
            }
            if (png == null) return;
            File f = new File(png);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(screen saved to " + f + ")");
        } catch (Throwable t) {
            System.setProperty("run.crashed", "1");
            System.out.println("CRASH while printing the screen:");
            t.printStackTrace(System.out);
        }
    }

    /** Draws the screen as the device's next frame would (drawing also moves scrollers: drawers, pagers). */
    private Bitmap frame() {
        View root = top().get().getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        draw(root, c);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            c.drawColor(0x99000000);
            c.translate((root.getWidth() - dv.getWidth()) / 2, (root.getHeight() - dv.getHeight()) / 2);
            draw(dv, c);
        }
        return bm;
    }

    /** Draws the window at the clock's time, as the phone's frame does: view animations move on with the clock and end. */
    private static void draw(View root, Canvas c) {
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(c);
    }

    /** A step that cannot be done (not a crash of the app). */
    private static class StepError extends RuntimeException {
        StepError(String message) {
            super(message);
        }
    }

    private void dump(View v, int depth) {
        if (!shown(v)) return;
        String id = idName(v), line = null;
        if (v instanceof TextView && !text(((TextView) v).getText()).isEmpty() || v instanceof EditText) {
            TextView t = (TextView) v;
            String kind = v instanceof EditText ? "field" : v instanceof Button ? "button" : "text";
            line = kind + " \"" + text(t.getText()) + "\""
                    + (v instanceof EditText && t.getHint() != null ? " hint \"" + text(t.getHint()) + "\"" : "");
        } else if (v.isClickable() && v.getContentDescription() != null) {
            line = v.getClass().getSimpleName() + " \"" + text(v.getContentDescription()) + "\"";
        } else if (id != null && (v.isClickable() || v instanceof AdapterView)) {
            line = v.getClass().getSimpleName();
        }
        if (line != null) {
            System.out.println(String.format("%" + 2 * depth + "s", "") + line + (id != null ? "  #" + id : ""));
            depth++;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), depth);
        }
    }
}
