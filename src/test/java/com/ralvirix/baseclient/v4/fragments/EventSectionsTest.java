/*
 * Drives the app's event sections end to end under Robolectric against the AppTest stub server.
 * Each test starts MainActivity (through startMain, or startSignedIn, which names the first stored
 * user and marks it non-anonymous), opens a section by name with showSection, and waits with
 * waitFor until the fragment in content_frame shows the server's data. otherPhone opens a second
 * HTTP session so the server holds a second user, and get reads a server path as text. Several
 * tests push socket events with server.broadcast, then check what reached the server's recorded
 * chats, feedback or media lists.
 */
package com.ralvirix.baseclient.v4.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.adapters.Message;
import com.ralvirix.baseclient.v4.agenda.AgendaDayListItem;
import com.ralvirix.baseclient.v4.agenda.AgendaEventoListItem;
import com.ralvirix.baseclient.v4.camera.ShowCameraFragment;
import com.ralvirix.baseclient.v4.chat.ChatManager;
import com.ralvirix.baseclient.v4.chat.ChatPeopleFragment;
import com.ralvirix.baseclient.v4.chat.ShowChatsListFragment;
import com.ralvirix.baseclient.v4.ranking.ShowRankingPagerFragment;
import com.ralvirix.fpt.AppTest;
import com.ralvirix.fpt.MainActivity;
import com.ralvirix.fpt.R;
import com.ralvirix.fpt.SplashActivity;
import com.ralvirix.libs.utils.Utilities;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/** Event sections: agenda, people, attendees and chat, ranking, uploads, map and plan, feedback. */
public class EventSectionsTest extends AppTest {

    /** Server user ids repeat from test to test: leave no chat users behind in the app's static maps. */
    static <T> T current(MainActivity main, Class<T> type) throws Exception {
        // Polls until the content frame holds an instance of type, because a fragment transaction
        // started by showSection or a click may commit later; reading at once could return the
        // previous screen.
        waitFor(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        // Looks the fragment up again after the wait instead of keeping the value the condition
        // saw.
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    /** The device's media provider, as far as the platform's camera intent uses it: scan_file of a file Uri output. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Start with the user already known (signed in with a social network earlier), under this name. */
    MainActivity startSignedIn(String name) throws Exception {
        // Written to the "fpt" preferences before the activity is built, so the app reads false on
        // its first start in this test.
        Utilities.saveBooleanToSharedPrefs(RuntimeEnvironment.getApplication(), "fpt", "firstTime", false);
        Intent next = skipFromSplash(new Intent(Intent.ACTION_MAIN));
        // The first server user is named and made non-anonymous before setup, so the session the
        // activity connects with already belongs to a named account.
        server.user(server.userIds().get(0)).put("anonymous", false).put("name", name);
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        final MainActivity main = mainController.get();
        // Waits for the connected status text, so socket events broadcast after this return reach
        // the activity.
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.connection_status).equals(main.getString(R.string.status_connected)));
        return main;
    }

    /** Another phone's user: a session of its own, signed in under this name; returns its cookie. */
    String otherPhone(String name) throws Exception {
        // A fresh connection without a cookie makes the server open a new session, which adds a
        // user at the end of userIds.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "metadata/atcodes/fpt").openConnection();
        // Keeps only the name=value pair before the first ';', e.g. "sid=abc; Path=/" becomes
        // "sid=abc".
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        // Reading and closing the body completes the request so the server has recorded the new
        // user before it is renamed below.
        c.getInputStream().close();
        // Relies on the new session's user being the last entry of userIds.
        server.user(server.userIds().get(server.userIds().size() - 1)).put("anonymous", false).put("name", name);
        return cookie;
    }

    String get(String path) throws Exception {
        // The "\\A" delimiter makes Scanner return the whole body as one token; an empty body
        // makes next() throw NoSuchElementException.
        return new Scanner(new URL(server.baseUrl() + path).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void agendaByDayOpensEventDetailAndRemindsOfIt() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        main.showSection("agenda");
        ShowAgendaFragment agenda = current(main, ShowAgendaFragment.class);
        LinearLayout days = (LinearLayout) agenda.getView().findViewById(R.id.daysContainer);
        AgendaDayListItem day = (AgendaDayListItem) days.getChildAt(0);
        // A day item's first child is its date label and the event rows follow it; in the stub
        // agenda, child 4 of the first day is the 18:00 match.
        assertEquals("01/01/2030", ((TextView) day.getChildAt(0)).getText().toString());
        AgendaEventoListItem partido = (AgendaEventoListItem) day.getChildAt(4);
        assertEquals("18:00", text(partido, R.id.agendaEventoHora));
        assertEquals("Cancha", text(partido, R.id.trackName));
        partido.performClick();
        View detail = current(main, ShowAgendaDetalleFragment.class).getView();
        assertEquals("Partido", text(detail, R.id.agenda_detalle_title));
        assertEquals("01/01/2030", text(detail, R.id.agenda_detalle_day));
        assertEquals("Luis Perez - Juan Rios", text(detail, R.id.agenda_detalle_speakers));
        assertEquals("", main.getSupportActionBar().getTitle().toString());   // a screen with no title: empty, not "null"

        // refresh_atcode schedules one reminder per coming event; the alarm posts the notification
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        server.broadcast("refresh_atcode", null);
        // Two reminders are expected because the stub agenda has two coming events.
        waitFor(() -> alarms.getScheduledAlarms().size() == 2);
        // Sending the first alarm's PendingIntent directly runs what the alarm would run when it
        // fires.
        alarms.getScheduledAlarms().get(0).operation.send();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).size() == 1);   // with the speaker's photo as large icon
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Conferencia de prensa", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the reminder goes through the splash activity rather than straight to
        // MainActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void peopleGridByCategoryOpensPerson() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        main.showSection("people");
        View v = current(main, ShowPeopleGridFragment.class).getView();
        ViewGroup categories = (ViewGroup) v.findViewById(R.id.categories);
        GridView grid = (GridView) v.findViewById(R.id.peopleGridView);
        assertEquals(2, categories.getChildCount());
        // The first category holds one person; clicking the second category button rebinds the
        // same grid to its two people.
        assertEquals(1, grid.getAdapter().getCount());
        categories.getChildAt(1).performClick();
        assertEquals(2, grid.getAdapter().getCount());
        // getView builds a cell that is not attached to the grid, and clicking its image runs the
        // same listener a visible cell would.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.image).performClick();
        View person = current(main, ShowPersonFragment.class).getView();
        assertEquals("Luis Perez", text(person, R.id.user_name));
        assertEquals("Delantero", text(person, R.id.position));
    }

    @Test
    public void mapShowsTheVenueAndPlanItsImage() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        main.showSection("map");
        final ShowMapFragment map = current(main, ShowMapFragment.class);
        // Both the map object and the camera zoom arrive asynchronously, so the test waits for
        // zoom 14 before reading the target.
        waitFor(() -> map.mGoogleMap != null && map.mGoogleMap.getCameraPosition().zoom == 14);
        assertEquals(-25.2920, map.mGoogleMap.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-57.6259, map.mGoogleMap.getCameraPosition().target.longitude, 1e-6);

        main.showSection("plan");
        final View plan = current(main, ShowPlanFragment.class).getView();
        waitFor(() -> ((ImageView) plan.findViewById(R.id.plan_image)).getDrawable() != null);
        main.onBackPressed();   // the map screen again, with its map
        final View again = current(main, ShowMapFragment.class).getView();
        // Returning from the plan rebuilds the map screen; its map container must again hold
        // exactly one child view.
        waitFor(() -> ((ViewGroup) again.findViewById(R.id.map)).getChildCount() == 1);
    }

    @Test
    public void attendeesOpenAChatThatSendsAndReceives() throws Exception {
        final MainActivity main = startSignedIn("Carla");
        String me = server.userIds().get(0);
        // The cookie from otherPhone makes this socket count as the second user rather than the
        // signed-in one.
        SocketIO phone = new SocketIO(server.baseUrl() + "iamat/fpt").addHeader("Cookie", otherPhone("Beto"));
        // All callbacks are empty: this socket only sends, and replies are checked in the app's
        // views.
        phone.connect(new IOCallback() {
            public void onDisconnect() { }
            public void onConnect() { }
            public void onMessage(String data, IOAcknowledge ack) { }
            public void onMessage(JSONObject json, IOAcknowledge ack) { }
            public void on(String event, IOAcknowledge ack, Object... args) { }
            public void onError(SocketIOException e) { }
        });
        // Waits for the connection before opening attendees, so the list counts this user.
        waitFor(phone::isConnected);
        main.showSection("attendees");
        final ShowAttendeesListFragment attendees = current(main, ShowAttendeesListFragment.class);
        waitFor(() -> attendees.mAttendeesListAdapter != null);
        ListView list = (ListView) attendees.getView().findViewById(R.id.attendees_list);
        // Two attendees: the signed-in user and the other phone; row 1 is the other phone's user.
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(1, null, list).performClick();
        View person = current(main, ShowPersonFragment.class).getView();
        assertEquals("Beto", text(person, R.id.user_name));
        person.findViewById(R.id.chat).performClick();

        View chat = current(main, ChatPeopleFragment.class).getView();
        waitFor(() -> Utilities.loadStringFromSharedPrefs(main, "fpt", "chatMessages") != null);   // conversation loaded
        ((EditText) chat.findViewById(R.id.message)).setText("Hola Beto");
        chat.findViewById(R.id.sendMessageButton).performClick();
        // server.chats records each chat message the app emits; exactly one is expected after one
        // send.
        waitFor(() -> server.chats.size() == 1);
        assertEquals("Hola Beto", server.chats.get(0).getString("message"));
        // The reply is addressed to the signed-in user's id, so the open conversation receives it.
        phone.emit("chat_message", null, new JSONObject().put("to", me).put("message", "Hola Carla"));
        final ListView rows = (ListView) chat.findViewById(R.id.messageHistoryList);
        // The wait needs both two rows and a first row that is no longer a status message, i.e.
        // the sent message has replaced any loading row.
        waitFor(() -> rows.getAdapter().getCount() == 2 && !((Message) rows.getAdapter().getItem(0)).isStatusMessage());
        assertEquals("Hola Carla", ((Message) rows.getAdapter().getItem(1)).getMessage());
        assertFalse(((Message) rows.getAdapter().getItem(1)).isMine());
        // The phone leaves before the chat list opens; the list must still show the conversation
        // built from the earlier messages.
        phone.disconnect();

        main.showSection("chat");
        final View chats = current(main, ShowChatsListFragment.class).getView();
        waitFor(() -> ((ListView) chats.findViewById(R.id.people_list)).getCount() == 1);
        ListView opened = (ListView) chats.findViewById(R.id.people_list);
        View row = opened.getAdapter().getView(0, null, opened);
        assertEquals("Beto", text(row, R.id.user_name));
        // The list row shows the latest message, which is the incoming reply, not the one sent.
        assertEquals("Hola Carla", text(row, R.id.lastMessage));
    }

    @Test
    public void aChatLeftBeforeTheAvatarArrivesKeepsTheAppRunning() throws Exception {
        final MainActivity main = startSignedIn("Carla");
        otherPhone("Beto");
        final String beto = server.userIds().get(1);
        // The user id in the query string makes this avatar URL unique, so no earlier screen can
        // have loaded it.
        final String photo = "static/avatar.original.png?" + beto;   // an avatar that no screen has loaded yet
        server.user(beto).put("photo_url", server.baseUrl() + photo);
        main.showSection("chat");
        // The chat list fills ChatManager.attendeesHashMap; chat?userid= is opened only once the
        // user is in it.
        waitFor(() -> ChatManager.attendeesHashMap.containsKey(beto));
        main.showSection("chat?userid=" + beto);
        // Commits the chat screen before back is pressed, so the test leaves a chat that has
        // really opened.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        // server.requests logs each request line; the wait ends once the avatar has been asked
        // for, after the chat was left.
        waitFor(() -> server.requests.contains("GET /" + photo));
        // Waits two seconds of wall time so the avatar response can arrive and be handled while
        // the chat is gone.
        final long arrived = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > arrived);
        // Still on the chat list means the late avatar did not stop the activity.
        assertTrue(current(main) instanceof ShowChatsListFragment);
    }

    @Test
    public void rankingGeneralAndFriendsPages() throws Exception {
        final MainActivity main = startSignedIn("Carla");
        String me = server.userIds().get(0);
        otherPhone("Beto");
        // The other user gets 30 points and the signed-in user 10, so the signed-in user is second
        // in the general ranking.
        server.addPoints(server.userIds().get(1), 30);
        server.addPoints(me, 10);
        main.showSection("ranking");
        final ShowRankingPagerFragment pager = current(main, ShowRankingPagerFragment.class);
        // The pager creates two child pages: general ranking first, friends second.
        waitFor(() -> pager.getChildFragmentManager().getFragments() != null && pager.getChildFragmentManager().getFragments().size() == 2);
        final View general = pager.getChildFragmentManager().getFragments().get(0).getView();
        final ListView generalList = (ListView) general.findViewById(R.id.listView);
        waitFor(() -> generalList.getAdapter() != null && generalList.getCount() == 2);
        assertEquals("Beto", text(generalList.getAdapter().getView(0, null, generalList), R.id.userName));
        // meRanking holds the signed-in user's own row apart from the list, with its position in
        // puesto.
        View meRow = ((ViewGroup) general.findViewById(R.id.meRanking)).getChildAt(0);
        assertEquals("Carla", text(meRow, R.id.userName));
        assertEquals("2", text(meRow, R.id.puesto));

        final ListView friends = (ListView) pager.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.listView);
        // The friends list becomes visible once loaded; with no friends it holds only the
        // signed-in user.
        waitFor(() -> friends.getAdapter() != null && friends.getVisibility() == View.VISIBLE);
        assertEquals(1, friends.getCount());
        assertEquals("Carla", text(friends.getAdapter().getView(0, null, friends), R.id.userName));

        // the second visit draws the cached ranking, then the reply: the user's own row stays one
        server.addPoints(me, 40);
        // Leaving and returning builds a new pager, which first draws the cached ranking.
        main.showSection("live");
        main.showSection("ranking");
        final ShowRankingPagerFragment again = current(main, ShowRankingPagerFragment.class);
        waitFor(() -> again.getChildFragmentManager().getFragments() != null && !again.getChildFragmentManager().getFragments().isEmpty());
        final ViewGroup me2 = (ViewGroup) again.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.meRanking);
        // The last own row showing "1" means the server's reply has been drawn over the cached
        // one.
        waitFor(() -> me2.getChildCount() > 0 && text(me2.getChildAt(me2.getChildCount() - 1), R.id.puesto).equals("1"));
        assertEquals(1, me2.getChildCount());
    }

    @Test
    public void uploadMediaSendsAGalleryPhotoAndPhotoActionACameraShot() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        main.showSection("uploadMedia");
        final View camera = current(main, ShowCameraFragment.class).getView();
        camera.findViewById(R.id.camera_pick).performClick();
        // The gallery pick is a started-for-result intent; its action must be ACTION_GET_CONTENT.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = File.createTempFile("galeria", ".png");
        // Copies the stub image to a temp file, and that file's Uri is returned as the pick
        // result.
        Files.copy(new File("stubs/data/static/foto1.original.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> ((ImageView) camera.findViewById(R.id.camera_preview)).getDrawable() != null);
        ((EditText) camera.findViewById(R.id.camera_caption)).setText("Desde la tribuna");
        camera.findViewById(R.id.camera_send).performClick();
        // Polls the server's image media list until an item carries the caption, i.e. the upload
        // finished.
        waitFor(() -> get("atcode/fpt/medias?type=image").contains("Desde la tribuna"));

        // photo action: the live page's button takes a picture with the camera app and uploads it
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "Camera";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the app finds a camera app to start.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // Operator event that gives the live page a photo action with id pa1.
        server.broadcast("sh_photo_action", "{\"actionId\":\"pa1\",\"text\":\"Mostranos tu bandera\"}");
        main.showSection("live");
        waitFor(() -> find(main.getWindow().getDecorView(), Button.class, R.id.btn_take_photo_action) != null);
        find(main.getWindow().getDecorView(), Button.class, R.id.btn_take_photo_action).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
        // EXTRA_OUTPUT holds the Uri where the app expects the picture to be written.
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the gallery photo to that path so a picture exists there when the result arrives.
        Files.copy(photo.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The result carries no data intent because the picture was delivered through
        // EXTRA_OUTPUT.
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // The upload is tagged with the action id, so the server list filtered by photo_action_pa1
        // gains an item.
        waitFor(() -> get("atcode/fpt/medias?tags=photo_action_pa1").contains("\"_id\""));
    }

    @Test
    public void feedbackFormAndOperatorQuestionPostTheAnswer() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        main.showSection("userFeedback");
        View v = current(main, ShowFeedbackFragment.class).getView();
        assertEquals("¿Que te parece la app?", text(v, R.id.feedback_question));
        ((EditText) v.findViewById(R.id.feedback_text)).setText("Muy buena");
        v.findViewById(R.id.feedback_send).performClick();
        // server.feedback records each posted answer in order.
        waitFor(() -> server.feedback.size() == 1);
        assertEquals("Muy buena", server.feedback.get(0).getString("msg"));
        // The form sends its question with the answer, so the server can tell answers apart.
        assertEquals("¿Que te parece la app?", server.feedback.get(0).getString("question"));

        server.broadcast("sh_user_text", "{\"msg\":\"¿Quien gana hoy?\"}");
        // The operator question is shown as a dialog fragment under the tag TAG_FEEDBACK.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("TAG_FEEDBACK") != null);
        AlertDialog dialog = (AlertDialog) ((FeedbackDialogFragment) main.getSupportFragmentManager().findFragmentByTag("TAG_FEEDBACK")).getDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, 0).setText("Equipo A");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.feedback.size() == 2);
        assertEquals("Equipo A", server.feedback.get(1).getString("msg"));
        // The second record carries the question text from the broadcast, not the form's question.
        assertEquals("¿Quien gana hoy?", server.feedback.get(1).getString("question"));
    }
}
