/*
 * Runs the splash and main activities under Robolectric against AppTest's server, driving them by
 * clicks, hand-fed activity results and reflection, then checks both the screens and what the
 * server stored. Tests that need other server data rewrite a copy through restartServerOnDataCopy
 * before anything starts, for example adding atcode/fpt.403 or raising the atcode's version.
 * Network replies and UI work arrive asynchronously, so checks go through waitFor, and the main
 * looper is idled where a dialog click's posted work must finish first. Static fields such as
 * AtcodeManager's can carry between tests, so some tests reset them.
 */
package com.ralvirix.baseclient.v4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralvirix.baseclient.v4.chat.ChatPeopleFragment;
import com.ralvirix.baseclient.v4.fragments.ShowBadgeFragmentV2;
import com.ralvirix.baseclient.v4.fragments.ShowIframeFragment;
import com.ralvirix.fpt.AppTest;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Account: version block, login screen and Google+ sign-in, tag builds, badge, premium, change atcode. */
public class AccountTest extends AppTest {

    /**
     * Runs after every test, so a Twitter or Google+ session opened by one test is closed before
     * the next starts.
     */
    @After
    public void signOut() {
        UserDataManager.LogOutTwitter(RuntimeEnvironment.getApplication());
        UserDataManager.LogOutGooglePlus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void blockedAtcodeShowsTheUpdateDialog() throws Exception {
        // The fpt.403 file is added to the data copy before the server restarts, so the atcode
        // request is refused from the first start.
        restartServerOnDataCopy(data -> Files.createFile(data.resolve("atcode/fpt.403")));
        // The field is static, so Field.set ignores its first argument; setAccessible is needed
        // because the field is private.
        Field info = AtcodeManager.class.getDeclaredField("mAtcodeInfo"); // a fresh install: none kept in memory
        info.setAccessible(true);
        info.set(null, null);

        com.ralvirix.fpt.SplashActivity splash = Robolectric.buildActivity(com.ralvirix.fpt.SplashActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // The update dialog comes only after the splash's asynchronous atcode check, so its
        // appearance is polled for instead of asserted right after setup.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.actualizacion_de_version_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://get.download.example/fpt", shadowOf(splash).getNextStartedActivity().getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginScreenStartsEachSignInAndSkips() throws Exception {
        com.ralvirix.fpt.SplashActivity splash = Robolectric.buildActivity(com.ralvirix.fpt.SplashActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        waitFor(() -> splash.findViewById(R.id.layoutLogin).getVisibility() == View.VISIBLE);
        for (int id : new int[]{R.id.facebook_login, R.id.twitter_login, R.id.linkedin_login, R.id.google_login, R.id.saltear_login}) {
            assertEquals(View.VISIBLE, splash.findViewById(id).getVisibility());
        }
        splash.findViewById(R.id.facebook_login).performClick();
        // Facebook sign-in is started for a result; feeding back RESULT_CANCELED with no data
        // closes that flow so the remaining buttons can be tried on the same splash.
        ShadowActivity.IntentForResult facebook = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals("com.facebook.LoginActivity", facebook.intent.getComponent().getClassName());
        shadowOf(splash).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);

        splash.findViewById(R.id.twitter_login).performClick();
        splash.findViewById(R.id.linkedin_login).performClick();
        // Twitter and LinkedIn are judged only by the log lines they write under these tags; both
        // are awaited together since either may log first.
        waitFor(() -> !ShadowLog.getLogsForTag("connectTwitter").isEmpty() && !ShadowLog.getLogsForTag("connectLinkedIn").isEmpty());
        splash.findViewById(R.id.google_login).performClick();
        // No phone account is added in this test, and the Google button is expected to end in the
        // google_login_failed toast.
        waitFor(() -> splash.getString(R.string.google_login_failed).equals(ShadowToast.getTextOfLatestToast()));

        splash.findViewById(R.id.saltear_login).performClick();
        assertEquals(com.ralvirix.fpt.OnboardActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googleSignInWithThePhonesAccountThenChats() throws Exception {
        Account account = new Account("ana@example.com", "com.google");   // what the phone's owner added
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // The account is added through the shadow AccountManager, with displayName stored as its
        // user data; the server later holds this as the user's name.
        shadowOf(accounts).addAccount(account);
        accounts.setUserData(account, "displayName", "Ana Perez");
        // firstTime is saved as false before the splash starts; the intent the splash starts after
        // sign-in is later used to build MainActivity.
        Utilities.saveBooleanToSharedPrefs(RuntimeEnvironment.getApplication(), "fpt", "firstTime", false);
        com.ralvirix.fpt.SplashActivity splash = Robolectric.buildActivity(com.ralvirix.fpt.SplashActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        waitFor(() -> splash.findViewById(R.id.layoutLogin).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.google_login).performClick();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);   // the phone's account chooser
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", next[0].getComponent().getClassName());
        accounts.setUserData(account, "chosenBy", splash.getPackageName());   // Ana's account picked: the service keeps the choice
        // The chooser's answer is delivered by hand under the request code of the splash's last
        // IntentSender request, carrying the account's name and type in AccountManager's standard
        // extras.
        shadowOf(splash).callOnActivityResult(shadowOf(splash).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // The first id is taken as this phone's user, as the second user is registered only
        // afterwards.
        String me = server.userIds().get(0);
        assertEquals("Ana Perez", server.user(me).getString("name"));
        assertFalse(server.user(me).getBoolean("anonymous"));

        String beto = register("Beto");   // another phone
        mainController = Robolectric.buildActivity(com.ralvirix.fpt.MainActivity.class, next[0]).setup();
        final MainActivity main = mainController.get();
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.connection_status).equals(main.getString(R.string.status_connected)));
        main.showSection("chat?userid=" + beto);
        View chat = shown(main, ChatPeopleFragment.class);
        waitFor(() -> Utilities.loadStringFromSharedPrefs(main, "fpt", "chatMessages") != null);   // conversation loaded
        ((EditText) chat.findViewById(R.id.message)).setText("Hola Beto");
        chat.findViewById(R.id.sendMessageButton).performClick();
        // server.chats collects the messages the server received; exactly one is expected, sent
        // from this phone's id with the typed text.
        waitFor(() -> server.chats.size() == 1);
        assertEquals(me, server.chats.get(0).getString("from"));
        assertEquals("Hola Beto", server.chats.get(0).getString("message"));
    }

    /** A tag build's resource values: no atcode, the tag "fpt". */
    public static class TagSplash extends SplashActivityChoseAtcode {
        /**
         * Built on the first getResources call and then reused, so every later call returns the
         * same overriding instance.
         */
        Resources tagResources;

        @Override
        public Resources getResources() {
            if (tagResources == null) {
                Resources r = super.getResources();
                // The wrapper shares the real assets, display metrics and configuration, and
                // overrides only getString(int), so other lookups such as getText still return the
                // real values.
                tagResources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.atcode ? "" : id == R.string.atcode_tag ? "fpt" : super.getString(id);
                    }
                };
            }
            return tagResources;
        }
    }

    /**
     * Starts a TagSplash, waits for the atcode prompt fragment, types code into the latest dialog
     * and confirms it. With turn true the activity is recreated first, and exactly one dialog must
     * be showing afterwards, so the prompt is not stacked. Returns the activity that was current
     * when the code was confirmed.
     */
    private static TagSplash chooseAtcode(String code, boolean turn) throws Exception {
        ActivityController<TagSplash> controller = Robolectric.buildActivity(TagSplash.class, new Intent(Intent.ACTION_MAIN)).setup();
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("TAG_ATCODE") != null);
        if (turn) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            controller.recreate();   // the phone turns while the dialog asks: the new screen asks once more
            // Recreation shows a new dialog instance; comparing by identity tells it apart from
            // the one shown before.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
        }
        TagSplash splash = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    @Test
    public void tagBuildOpensTheChosenAtcode() throws Exception {
        // A code other than the build's tag is refused with the atcode_choose_fail toast and the
        // splash finishes.
        TagSplash wrong = chooseAtcode("otro", false);
        assertEquals(wrong.getString(R.string.atcode_choose_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(wrong.isFinishing());

        final TagSplash splash = chooseAtcode("fpt", true);
        waitFor(() -> splash.findViewById(R.id.layoutLogin).getVisibility() == View.VISIBLE);
        // The chosen code becomes the current atcode and is also saved under chosen-atcode in the
        // fpt preferences.
        assertEquals("fpt", AtcodeManager.currentAtcode);
        assertEquals("fpt", Utilities.loadStringFromSharedPrefs(splash, "fpt", "chosen-atcode"));
    }

    @Test
    public void badgeShowsTheUserAndSavesChanges() throws Exception {
        final com.ralvirix.fpt.MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        main.showSection("login");
        // badgeView is null until the badge fragment is current, which makes it usable as a wait
        // condition.
        waitFor(() -> badgeView(main) != null);
        assertEquals(main.getString(R.string.anonimo), text(badgeView(main), R.id.sideMenuText));
        badgeView(main).findViewById(R.id.twitter_login).performClick();
        waitFor(() -> !ShadowLog.getLogsForTag("connectTwitter").isEmpty());

        // What TwitterHelper.twitterCallback does once Twitter has answered (the service is not rebuilt here).
        JSONObject profile = new JSONObject().put("id", 7).put("id_str", "7").put("name", "Ana Perez").put("screen_name", "anap")
                .put("profile_image_url", server.baseUrl() + "static/avatar.original.png");
        UserDataManager.LogInTwitter(main);
        UserDataManager.registerSocialNet("twit", profile, main, ((MainActivity) main).registerSocialCallback);
        // Registration rebuilds the badge, so the view is looked up again on every poll until it
        // shows the profile's name.
        waitFor(() -> badgeView(main) != null && text(badgeView(main), R.id.sideMenuText).equals("Ana Perez"));
        final View badge = badgeView(main);
        final String id = server.userIds().get(0);
        assertEquals("@anap", text(badge, R.id.featured_name_at));
        assertEquals(1, ((ViewGroup) badge.findViewById(R.id.badge_team_frame)).getChildCount());   // the sign-in rebuilt the screen: still one team chooser
        View header = main.mDrawerList.getAdapter().getView(0, null, main.mDrawerList);
        assertEquals("Ana Perez", text(header, R.id.sideMenuText));
        // The avatar is loaded from profile_image_url by Picasso, detected here by the simple
        // class name of the drawable it sets.
        waitFor(() -> ((ImageView) badge.findViewById(R.id.sideMenuImage)).getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        // A new user with no points is told they are outside the first 100, and their points show
        // 0.
        waitFor(() -> text(badge, R.id.ranking_pos).equals("Est\u00e1s afuera de los primeros 100"));
        assertEquals("0", text(badge, R.id.tuspuntos));

        // The mail editor is an AlertDialog whose view is the EditText; confirming must save the
        // address on the server first and then show it on the badge.
        badge.findViewById(R.id.iconEditMail).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("ana@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "ana@example.com".equals(server.user(id).optString("email")));
        waitFor(() -> text(badge, R.id.txtMail).equals("ana@example.com"));

        badge.findViewById(R.id.btn_choose_team).performClick();
        assertEquals(View.VISIBLE, badge.findViewById(R.id.layout_team).getVisibility());
        waitFor(() -> badge.findViewById(R.id.teamLogo) != null);
        // Tapping the first team logo found assigns that team: the server stores the single team
        // id and the badge shows its name.
        badge.findViewById(R.id.teamLogo).performClick();
        waitFor(() -> server.user(id).getJSONArray("teams").toString().equals("[\"t10\"]"));
        assertEquals("Equipo A", text(badge, R.id.team_name));

        ((CompoundButton) badge.findViewById(R.id.enable_notifications_switch)).setChecked(false);
        // The default of true makes this check fail if the switch saved nothing.
        assertFalse(Utilities.loadBooleanFromSharedPrefs(main, "fpt", "allowPushNotifications", true));

        // Logout restarts the app through its launch intent, finishes this activity, ends the
        // login and empties ApiCalls' cookie string.
        badge.findViewById(R.id.btnLogout).performClick();
        assertEquals(main.getPackageManager().getLaunchIntentForPackage(main.getPackageName()).getComponent(),
                shadowOf(main).getNextStartedActivity().getComponent());
        assertTrue(main.isFinishing());
        assertFalse(UserDataManager.isLogged(main));
        assertEquals("", ApiCalls.mClient.getCookieString());
    }

    /** The badge screen's view when it is the current screen. */
    private static View badgeView(MainActivity main) {
        Fragment f = current(main);
        return f instanceof ShowBadgeFragmentV2 ? f.getView() : null;
    }

    @Test
    public void premiumSectionNeedsASubscription() throws Exception {
        final com.ralvirix.fpt.MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        main.showSection("premium");
        // Without a subscription the premium section falls back to the badge screen.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShowBadgeFragmentV2);

        server.subscribe(null, "pack1");
        main.showSection("premium");
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShowIframeFragment);
    }

    @Test
    public void changeAtcodeRestartsTheApp() throws Exception {
        com.ralvirix.fpt.MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        Intent launcher = main.getPackageManager().getLaunchIntentForPackage(main.getPackageName());
        for (String section : new String[]{"changeAtcode", "change_atcode"}) {
            main.showSection(section);
            assertEquals(launcher.getComponent(), shadowOf(main).getNextStartedActivity().getComponent());
        }
        assertTrue(main.isFinishing());
    }
    @Test
    public void laterStartOfARefusedVersionShowsTheUpdateDialog() throws Exception {
        final Path[] data = new Path[1];
        // The data copy's path is only captured here, so files can be changed after the first
        // start rather than before it.
        restartServerOnDataCopy(d -> data[0] = d);
        startMain(new Intent(Intent.ACTION_MAIN));   // the atcode is stored now
        Path meta = data[0].resolve("metadata/atcodes/fpt.json");   // a newer atcode version: the splash asks for it, and gets 403
        // Raising version from 1 to 2 is a plain text replace, so it takes effect only if the JSON
        // holds exactly "version":1 with no spaces.
        Files.write(meta, new String(Files.readAllBytes(meta), "UTF-8").replace("\"version\":1", "\"version\":2").getBytes("UTF-8"));
        Files.createFile(data[0].resolve("atcode/fpt.403"));
        com.ralvirix.fpt.SplashActivity splash = Robolectric.buildActivity(com.ralvirix.fpt.SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        String title = splash.getString(R.string.actualizacion_de_version_title);   // the wait dialog is an AlertDialog too
        // Every shown dialog is searched, not just the latest, and String.valueOf keeps a dialog
        // without a title from throwing.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))));
    }
}
