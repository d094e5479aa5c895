/*
 * Drives the app end to end under Robolectric. Each test resets an in-memory MongoDB server and
 * the shared context, starts MainActivity and clicks through the logon, register, login and map
 * screens. It then checks which fragment is shown, the toasts and the stored documents. Background
 * work started by the app is waited for with await, which idles the main looper until a condition
 * holds. WorkManager runs on a synchronous executor so the periodic work can be released on
 * demand.
 */
package com.selrivan.tracker;

import static android.os.Looper.getMainLooper;
import static com.selrivan.tracker.service.ContextService.Context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.selrivan.tracker.ui.logon.LoginFragment;
import com.selrivan.tracker.ui.logon.LogonFragment;
import com.selrivan.tracker.ui.logon.RegisterFragment;
import com.selrivan.tracker.ui.map.MapFragment;
import com.selrivan.tracker.util.PermissionUtil;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.bson.Document;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

// The app's jobs, from MainActivity, against the MongoDB stand-in.
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    /**
     * Written as the ANDROID_ID; tests expect its MD5 as the stored deviceId.
     */
    private static final String DEVICE = "0123456789abcdef";
    /**
     * Static, so one server is bound per JVM and shared by every test; later calls to
     * startStandIns only empty it.
     */
    private static MongoServer server;
    private static MongoCollection<Document> groups, members;
    /**
     * Holds the bound port; the app reaches it through the tracker.mongodb.uri property.
     */
    private static String uri;

    @Before
    public void setUp() {
        startStandIns();
        // A synchronous executor runs released work on the calling thread, so its writes are
        // visible right after the test driver releases it.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /**
     * Public so Start can reuse it. Binding port 0 takes a free port, and the URI is built from
     * the port actually bound.
     */
    public static void startStandIns() {
        if (server == null) {
            server = new MongoServer(new MemoryBackend());
            server.bind("127.0.0.1", 0);
            uri = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort();
            MongoDatabase database = MongoClients.create(uri).getDatabase("tracker");
            groups = database.getCollection("groups");
            members = database.getCollection("members");
        }
        // Set on every call, because a test points the property at an unreachable server.
        System.setProperty("tracker.mongodb.uri", uri);
        // Dropping both collections and clearing member, group and location keeps state from
        // leaking between tests that share the server and the static context.
        groups.drop();
        members.drop();
        Context.setMember(null);
        Context.setGroup(null);
        Context.deviceLocation = null;
        // A fixed ANDROID_ID makes the hashed deviceId the same in every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    public static MainActivity start() {
        // setup runs create, start, resume and makes the activity visible, so onCreate's logon
        // fragment is already committed.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Fragment shown(MainActivity activity) {
        // The fragment in the activity's container, which each screen change replaces.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static EditText text(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static void save(MainActivity activity, String name, String group, String password) {
        text(activity, R.id.nameText).setText(name);
        text(activity, R.id.groupText).setText(group);
        text(activity, R.id.passwordText).setText(password);
        // Fills the three fields by id and clicks save; tests call it repeatedly on one activity
        // to try several inputs.
        activity.findViewById(R.id.saveButton).performClick();
    }

    private static MainActivity register(String name, String group, String password) throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.registerButton).performClick();
        // Waits until save is enabled before filling the form, since clicking a disabled button
        // does nothing.
        await(() -> activity.findViewById(R.id.saveButton).isEnabled());
        save(activity, name, group, password);
        return activity;
    }

    private static MainActivity login() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.loginButton).performClick();
        // Waits until the button has a click listener, since clicking before that does nothing.
        await(() -> activity.findViewById(R.id.tryToLoginButton).hasOnClickListeners());
        return activity;
    }

    /**
     * Polls up to 1000 times, each time idling the main looper so posted callbacks such as Promise
     * listeners run, then sleeping 10 ms for background threads: about 10 seconds before the final
     * assert fails.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Caches a fixed GPS fix in the shadow LocationManager; with granted false no location
     * permission is given, so MainActivity's check fails and the fix is ignored.
     */
    private static void setLastGpsLocation(boolean granted) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.7558);
        location.setLongitude(37.6173);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void startsOnLogonScreenWhoseButtonsOpenLoginAndRegister() {
        MainActivity activity = start();
        // Each start builds a fresh activity, so register is tried from the logon screen too.
        assertTrue(shown(activity) instanceof LogonFragment);
        activity.findViewById(R.id.loginButton).performClick();
        assertTrue(shown(activity) instanceof LoginFragment);

        activity = start();
        activity.findViewById(R.id.registerButton).performClick();
        assertTrue(shown(activity) instanceof RegisterFragment);
    }

    @Test
    public void registersWithNewGroupAndOpensMap() throws Exception {
        // A group name not yet stored creates the group with the given password, stores the member
        // under the hashed device id and puts the group in the shared context.
        MainActivity activity = register("Anna", "family", "Secret123");
        await(() -> shown(activity) instanceof MapFragment);
        Document member = members.find().first();
        assertEquals(List.of(PermissionUtil.MD5(DEVICE), "Anna", "family"),
                List.of(member.get("deviceId"), member.get("name"), member.get("group")));
        assertEquals("Secret123", groups.find().first().get("password"));
        assertEquals("family", Context.group.getName());
    }

    @Test
    public void joinsExistingGroupOnlyWithItsPassword() throws Exception {
        // With the group already stored, a wrong password gives a toast and writes no member; the
        // right password then registers and opens the map.
        groups.insertOne(new Document("name", "family").append("password", "Secret123"));
        register("Boris", "family", "Wrong1234");
        await(() -> "Введите верный пароль группы \"family\" !".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, members.countDocuments());

        MainActivity activity = register("Boris", "family", "Secret123");
        await(() -> shown(activity) instanceof MapFragment);
        assertEquals("family", members.find().first().get("group"));
    }

    @Test
    public void registerChecksFieldsAndNewGroupPasswordStrength() throws Exception {
        MainActivity activity = register("", "family", "Secret123");
        // The empty-name toast is checked without await, so it is shown before any background
        // work.
        assertEquals("Введите имя!", ShadowToast.getTextOfLatestToast());
        // Pressing Enter in the password field counts as a second save attempt, bringing the toast
        // count to 2.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            text(activity, R.id.passwordText).dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_ENTER));
        assertEquals(2, ShadowToast.shownToastCount());
        // A group of one space counts as empty.
        save(activity, "Anna", " ", "Secret123");
        assertEquals("Введите название группы!", ShadowToast.getTextOfLatestToast());
        save(activity, "Anna", "family", "");
        assertEquals("Введите пароль группы!", ShadowToast.getTextOfLatestToast());
        // secret123 has no uppercase letter and scores 2+1+1=4, so the new group is refused and
        // nothing is stored.
        save(activity, "Anna", "family", "secret123");
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Пароль должен"));
        assertEquals(0, groups.countDocuments() + members.countDocuments());

        // The threshold is 5; each weak password misses points: SECRET123 has no lowercase (4),
        // Secretabc no digit (4), Sec123 is under 8 characters (3).
        assertTrue(PermissionUtil.getPasswordStrength("Secret123") >= 5);
        for (String weak : new String[]{"SECRET123", "Secretabc", "Sec123"})
            assertTrue(weak, PermissionUtil.getPasswordStrength(weak) < 5);
    }

    @Test
    public void logsInWithGroupPasswordOnRegisteredDevice() throws Exception {
        MainActivity registered = register("Anna", "family", "Secret123");
        await(() -> shown(registered) instanceof MapFragment);
        // Clears the session so that only a successful login can set the member again.
        Context.setMember(null);

        MainActivity activity = login();
        text(activity, R.id.passwordText).setText("Wrong1234");
        activity.findViewById(R.id.tryToLoginButton).performClick();
        // A fixed wait instead of await, because the expected result is that nothing changes: the
        // login screen stays and no member is set.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(activity) instanceof LoginFragment);
        assertNull(Context.member);

        text(activity, R.id.passwordText).setText("Secret123");
        activity.findViewById(R.id.tryToLoginButton).performClick();
        await(() -> shown(activity) instanceof MapFragment);
        assertEquals("Anna", Context.member.getName());

        // Port 1 with a 9 ms server selection timeout makes database calls fail quickly, and login
        // must still end with a toast.
        System.setProperty("tracker.mongodb.uri", "mongodb://127.0.0.1:1/?serverSelectionTimeoutMS=9");
        login().findViewById(R.id.tryToLoginButton).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void periodicWorkWritesLastLocationOnlyWithPermission() throws Exception {
        // A member under the hashed device id with no location, so only the periodic work can add
        // one.
        members.insertOne(new Document("deviceId", PermissionUtil.MD5(DEVICE)));
        // The first pass, without permission, must leave location unset; the second, with fine
        // location granted, must write the fixed fix.
        for (boolean granted : new boolean[]{false, true}) {
            setLastGpsLocation(granted);
            start();
            WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
            // Marks the period as met for the one unique work, which KEEP leaves as the same work
            // across both starts; with the synchronous executor it has finished before the next
            // line.
            WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication())
                    .setPeriodDelayMet(workManager.getWorkInfosForUniqueWork("LocationWorker").get().get(0).getId());
            if (!granted) assertNull(members.find().first().get("location"));
        }
        assertEquals(new Document("latitude", 55.7558).append("longitude", 37.6173), members.find().first().get("location"));
    }

    @Test
    public void mapShowsGroupMembersAndOpensRegisterScreen() throws Exception {
        // Two members with no deviceId, one in the registrant's group and one in another; only the
        // first and the registrant should get placemarks.
        members.insertOne(Document.parse("{name: 'Boris', group: 'family', location: {latitude: 55.0, longitude: 37.0}}"));
        members.insertOne(Document.parse("{name: 'Carl', group: 'work', location: {latitude: 56.0, longitude: 38.0}}"));
        // Permission and a GPS fix are set before start so the registering member has a location
        // and gets a placemark.
        setLastGpsLocation(true);
        MainActivity activity = register("Anna", "family", "Secret123");
        await(() -> shown(activity) instanceof MapFragment);
        List<PlacemarkMapObject> placemarks = ((MapView) activity.findViewById(R.id.mapView)).getMap().getMapObjects().getPlacemarks();
        // Placemarks are added from a Promise callback, so the list fills only after the query
        // thread settles and the looper is idled.
        await(() -> placemarks.size() == 2);
        // Order follows the query, which returns the pre-inserted member before the one just
        // registered.
        assertEquals(List.of("Boris", "Anna"), placemarks.stream().map(PlacemarkMapObject::getText).toList());

        // Register from the map opens the form filled with the current member's name and group,
        // and cancel returns to the map.
        activity.findViewById(R.id.registerButton).performClick();
        assertEquals("Anna", text(activity, R.id.nameText).getText().toString());
        assertEquals("family", text(activity, R.id.groupText).getText().toString());
        activity.findViewById(R.id.cancelButton).performClick();
        assertTrue(shown(activity) instanceof MapFragment);
    }
}
