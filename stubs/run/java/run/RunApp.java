package run;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.GCMUtils;
import com.ralvirix.fpt.R;
import com.ralvirix.fpt.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The run command (the host's part): starts the replacement server, launches the launcher activity under
 * Robolectric as a device would, performs the user's steps and prints the screen as text and as a PNG.
 * Not a test (surefire's name patterns don't match it); main runs it through JUnitCore. Arguments:
 * data:DIR uri:URI png:FILE each | tap:TEXT-OR-ID type:FIELD=TEXT back event:NAME=JSON
 * push:message=..|title=..|atcode=..|uri=.. notification account:EMAIL=NAME wait:MS screen
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    private LocalServer server;
    private Object lastToast;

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
        server = LocalServer.start(data, Uri.parse(app.getString(R.string.base_url)).getPort());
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
            tap(find(arg, false));
        } else if (s.startsWith("type:")) {
            int eq = arg.indexOf('=');
            EditText e = (EditText) find(arg.substring(0, eq), true);
            e.requestFocus();
            e.setText(arg.substring(eq + 1));
        } else if (s.equals("back")) {
            Dialog d = dialog();
            if (d != null) d.onBackPressed();
            else top().get().onBackPressed();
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
            Dialog d = dialog();
            View v = find((d != null ? d.getWindow() : top().get().getWindow()).getDecorView(), key, field);
            if (v != null) return v;
            if (System.currentTimeMillis() > end) throw new StepError("no view '" + key + "' on screen");
            tick();
        }
    }

    private View find(View v, String key, boolean field) {
        if (!shown(v)) return null;
        if (field ? v instanceof EditText && (key.equals(idName(v)) || key.equalsIgnoreCase(text(((TextView) v).getHint())))
                : key.equals(idName(v)) || key.equalsIgnoreCase(text(v.getContentDescription()))
                        || v instanceof TextView && key.equalsIgnoreCase(text(((TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) { // topmost first, as touches go
                View f = find(((ViewGroup) v).getChildAt(i), key, field);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps as a finger would: the first clickable view from v up, or the list item that holds v. */
    private static void tap(View v) {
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
        root.draw(c);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            c.drawColor(0x99000000);
            c.translate((root.getWidth() - dv.getWidth()) / 2, (root.getHeight() - dv.getHeight()) / 2);
            dv.draw(c);
        }
        return bm;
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
