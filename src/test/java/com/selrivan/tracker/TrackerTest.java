package com.selrivan.tracker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.selrivan.tracker.service.ContextService;
import com.selrivan.tracker.ui.logon.LoginFragment;
import com.selrivan.tracker.ui.logon.LogonFragment;
import com.selrivan.tracker.ui.logon.RegisterFragment;
import com.selrivan.tracker.ui.map.MapFragment;
import com.selrivan.tracker.util.PermissionUtil;
import com.yandex.mapkit.map.MapObjectCollection;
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

import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

// The app's jobs, from MainActivity under Robolectric, against an in-memory MongoDB stand-in on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private static MongoServer server;
    private static MongoDatabase database;
    private static final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        startStandIns();
    }

    public static void startStandIns() {
        if (server == null) {
            server = new MongoServer(new MemoryBackend());
            server.bind("127.0.0.1", 0);
            String uri = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort();
            System.setProperty("tracker.mongodb.uri", uri);
            database = MongoClients.create(uri).getDatabase("tracker");
        }
        database.drop();
        ContextService.Context.setMember(null);
        ContextService.Context.setGroup(null);
        ContextService.Context.deviceLocation = null;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void save(MainActivity activity, String name, String group, String password) {
        ((EditText) activity.findViewById(R.id.nameText)).setText(name);
        ((EditText) activity.findViewById(R.id.groupText)).setText(group);
        ((EditText) activity.findViewById(R.id.passwordText)).setText(password);
        activity.findViewById(R.id.saveButton).performClick();
    }

    private static MainActivity register(String name, String group, String password) throws InterruptedException {
        MainActivity activity = start();
        activity.findViewById(R.id.registerButton).performClick();
        await(() -> activity.findViewById(R.id.saveButton).isEnabled());
        save(activity, name, group, password);
        return activity;
    }

    // runs the main looper until the condition holds, while background tasks go on
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void setLastGpsLocation(boolean granted) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.7558);
        location.setLongitude(37.6173);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static MongoCollection<Document> collection(String name) {
        return database.getCollection(name);
    }

    @Test
    public void startsOnLogonScreenWhoseButtonsOpenLoginAndRegister() {
        MainActivity activity = start();
        assertTrue(shown(activity) instanceof LogonFragment);
        activity.findViewById(R.id.loginButton).performClick();
        assertTrue(shown(activity) instanceof LoginFragment);

        activity = start();
        activity.findViewById(R.id.registerButton).performClick();
        assertTrue(shown(activity) instanceof RegisterFragment);
    }

    @Test
    public void registersWithNewGroupAndOpensMap() throws Exception {
        MainActivity activity = register("Anna", "family", "Secret123");
        await(() -> shown(activity) instanceof MapFragment);
        Document member = collection("members").find().first();
        assertEquals(PermissionUtil.MD5("0123456789abcdef"), member.getString("deviceId"));
        assertEquals("Anna", member.getString("name"));
        assertEquals("family", member.getString("group"));
        assertEquals("Secret123", collection("groups").find().first().getString("password"));
        assertEquals("Anna", ContextService.Context.member.getName());
        assertEquals("family", ContextService.Context.group.getName());
    }

    @Test
    public void joinsExistingGroupOnlyWithItsPassword() throws Exception {
        collection("groups").insertOne(new Document("name", "family").append("password", "Secret123"));
        register("Boris", "family", "Wrong1234");
        await(() -> "Введите верный пароль группы \"family\" !".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, collection("members").countDocuments());

        MainActivity activity = register("Boris", "family", "Secret123");
        await(() -> shown(activity) instanceof MapFragment);
        assertEquals("family", collection("members").find().first().getString("group"));
    }

    @Test
    public void registerChecksFieldsAndNewGroupPasswordStrength() throws Exception {
        MainActivity activity = register("", "family", "Secret123");
        assertEquals("Введите имя!", ShadowToast.getTextOfLatestToast());
        save(activity, "Anna", " ", "Secret123");
        assertEquals("Введите название группы!", ShadowToast.getTextOfLatestToast());
        save(activity, "Anna", "family", "");
        assertEquals("Введите пароль группы!", ShadowToast.getTextOfLatestToast());
        save(activity, "Anna", "family", "secret123");
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Пароль должен"));
        assertEquals(0, collection("groups").countDocuments() + collection("members").countDocuments());
    }

    @Test
    public void passwordStrengthNeedsEightCharactersUpperLowerAndDigit() {
        assertTrue(PermissionUtil.getPasswordStrength("Secret123") >= 5);
        for (String weak : new String[]{"secret123", "SECRET123", "Secretabc", "Sec123"})
            assertTrue(weak, PermissionUtil.getPasswordStrength(weak) < 5);
    }

    @Test
    public void logsInWithGroupPasswordOnRegisteredDevice() throws Exception {
        MainActivity registered = register("Anna", "family", "Secret123");
        await(() -> shown(registered) instanceof MapFragment);
        ContextService.Context.setMember(null);

        MainActivity activity = start();
        activity.findViewById(R.id.loginButton).performClick();
        await(() -> activity.findViewById(R.id.tryToLoginButton).hasOnClickListeners());
        ((EditText) activity.findViewById(R.id.passwordText)).setText("Wrong1234");
        activity.findViewById(R.id.tryToLoginButton).performClick();
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(activity) instanceof LoginFragment);
        assertNull(ContextService.Context.member);

        ((EditText) activity.findViewById(R.id.passwordText)).setText("Secret123");
        activity.findViewById(R.id.tryToLoginButton).performClick();
        await(() -> shown(activity) instanceof MapFragment);
        assertEquals("Anna", ContextService.Context.member.getName());
    }

    @Test
    public void periodicWorkWritesLastLocationOnlyWithPermission() throws Exception {
        collection("members").insertOne(new Document("deviceId", PermissionUtil.MD5("0123456789abcdef")));
        for (boolean granted : new boolean[]{false, true}) {
            setLastGpsLocation(granted);
            start();
            WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(
                    WorkManager.getInstance(app).getWorkInfosForUniqueWork("LocationWorker").get().get(0).getId());
            Document location = collection("members").find().first().get("location", Document.class);
            if (!granted) assertNull(location);
        }
        Document location = collection("members").find().first().get("location", Document.class);
        assertEquals(55.7558, location.getDouble("latitude"), 0);
        assertEquals(37.6173, location.getDouble("longitude"), 0);
    }

    @Test
    public void mapShowsGroupMembersAndOpensRegisterScreen() throws Exception {
        collection("members").insertOne(Document.parse("{name: 'Boris', group: 'family', location: {latitude: 55.0, longitude: 37.0}}"));
        collection("members").insertOne(Document.parse("{name: 'Carl', group: 'work', location: {latitude: 56.0, longitude: 38.0}}"));
        setLastGpsLocation(true);
        MainActivity activity = register("Anna", "family", "Secret123");
        await(() -> shown(activity) instanceof MapFragment);
        MapObjectCollection placemarks = ((MapView) activity.findViewById(R.id.mapView)).getMap().getMapObjects();
        await(() -> placemarks.getPlacemarks().size() == 2);
        assertEquals(Set.of("Anna", "Boris"), placemarks.getPlacemarks().stream().map(PlacemarkMapObject::getText).collect(Collectors.toSet()));

        activity.findViewById(R.id.registerButton).performClick();
        assertEquals("Anna", ((EditText) activity.findViewById(R.id.nameText)).getText().toString());
        assertEquals("family", ((EditText) activity.findViewById(R.id.groupText)).getText().toString());
        activity.findViewById(R.id.cancelButton).performClick();
        assertTrue(shown(activity) instanceof MapFragment);
    }
}
