package oracle.cloud.mobile.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import oracle.cloud.mobile.config.ConfigParser;
import oracle.cloud.mobile.mobilebackend.MobileBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private static final String SENDER_ID = "123456789";

    private Context ctx;
    private MobileBackend backend;
    private BackendStandIn standIn;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The background part of each task runs in the calling thread; idle() runs the rest.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The GooglePlayServicesUtil stub counts the services as available only while this package
        // is installed. The failure test removes it and reinstalls it through this same helper.
        installPlayServices();
        backend = new MobileBackend(ctx);
    }

    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(ctx.getPackageManager()).installPackage(playServices);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private void startStandIn(String clientSecret) throws IOException {
        ConfigParser settings = backend.getConfig().getParser();
        standIn = new BackendStandIn(backend.getConfig().getUrl(), settings.getString("oAuthTokenEndPoint"),
                settings.getString("oAuthClientId"), clientSecret, "joe:secret");
    }

    private void startStandIn() throws IOException {
        startStandIn(backend.getConfig().getParser().getString("oAuthClientSecret"));
    }

    private Notifications notifications() {
        Notifications notifications = new Notifications();
        notifications.setMobileBackend(backend);
        return notifications;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("Notifications", Context.MODE_PRIVATE);
    }

    /**
     * Null when nothing has been cached under PROPERTY_REG_ID.
     */
    private String storedToken() {
        return prefs().getString(NotificationsConfig.PROPERTY_REG_ID, null);
    }

    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("Notifications").stream().anyMatch(item -> item.msg.equals(msg));
    }

    private long sent(String path) {
        return standIn.requests.stream().filter(line -> line.startsWith("POST " + path + " ")).count();
    }

    /** Connections to the stand-in still open, from the kernel's socket tables (state 01 is ESTABLISHED). */
    private long openConnections() throws IOException {
        String localPort = String.format(":%04X", URI.create(backend.getConfig().getUrl()).getPort());
        long open = 0;
        for (Path table : new Path[] {Paths.get("/proc/net/tcp"), Paths.get("/proc/net/tcp6")}) {
            // Where these tables don't exist, the count stays 0, so the connection assertions are
            // not checked there.
            if (Files.exists(table)) {
                open += Files.readAllLines(table).stream().map(line -> line.trim().split("\\s+"))
                        .filter(fields -> fields[1].endsWith(localPort) && fields[3].equals("01")).count();
            }
        }
        return open;
    }

    @Test
    public void initializeRegistersTheDeviceAnonymously() throws Exception {
        startStandIn();
        notifications().initialize(ctx, SENDER_ID);
        idle();

        // The stored version code is what the reuse test later compares to decide whether the
        // cached token still holds.
        assertEquals(1, prefs().getInt(NotificationsConfig.PROPERTY_APP_VERSION, 0));
        JSONObject device = standIn.devices.get(storedToken());
        JSONObject client = device.getJSONObject("mobileClient");
        assertEquals("oracle.cloud.mobile.notifications", client.getString("id"));
        assertEquals("1.0", client.getString("version"));
        assertEquals("ANDROID", client.getString("platform"));
        assertFalse(device.has("user"));
        assertEquals(0, openConnections());
    }

    @Test
    public void initializeWithUserRegistersTheDeviceUnderTheUser() throws Exception {
        startStandIn();
        notifications().initializeWithUser(ctx, SENDER_ID, "joe", "secret");
        idle();

        assertEquals("joe", standIn.devices.get(storedToken()).getString("user"));
    }

    @Test
    public void registerForNotificationsReusesTheStoredTokenUntilTheVersionCodeChanges() throws Exception {
        startStandIn();
        Notifications notifications = notifications();
        notifications.initialize(ctx, SENDER_ID);
        idle();
        String first = storedToken();

        notifications.registerForNotifications(ctx);
        idle();
        // Two register requests but a single device key: the GoogleCloudMessaging stub returns a
        // new random token on every register, so the second call must have re-sent the cached one.
        assertEquals(2, sent(BackendStandIn.REGISTER));
        assertEquals(Collections.singleton(first), standIn.devices.keySet());

        // Edits the package info the shadow package manager hands out, so the app reports
        // versionCode 2 without being reinstalled. The stored token must then be replaced by a
        // fresh one, registered with the new versionName.
        PackageInfo app = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
        app.versionCode = 2;
        app.versionName = "2.0";
        notifications.registerForNotifications(ctx);
        idle();
        String second = storedToken();
        assertNotEquals(first, second);
        assertEquals(2, prefs().getInt(NotificationsConfig.PROPERTY_APP_VERSION, 0));
        assertEquals("2.0", standIn.devices.get(second).getJSONObject("mobileClient").getString("version"));
    }

    @Test
    public void failedRegistrationsSendNothingToTheDevicesOrAreLogged() throws Exception {
        // The wrong secret only affects the third case; the first two fail before any request is
        // sent, as the empty request log shows.
        startStandIn("not-the-secret");

        shadowOf(ctx.getPackageManager()).removePackage("com.google.android.gms");
        notifications().initialize(ctx, SENDER_ID);
        idle();
        assertTrue(standIn.requests.isEmpty());
        assertTrue(logged("Google Play service is not enabled"));

        installPlayServices();
        notifications().initialize(ctx, "not-a-project-number");
        idle();
        assertTrue(standIn.requests.isEmpty());
        assertTrue(logged("Error :INVALID_SENDER"));

        notifications().initialize(ctx, SENDER_ID);
        idle();
        // One token request and no register: the 401 reply holds only "error", so reading
        // token_type fails and registration stops, logging the JSON exception's message.
        assertEquals(1, sent("/oauth2/v1/token"));
        assertEquals(0, sent(BackendStandIn.REGISTER));
        assertTrue(standIn.devices.isEmpty());
        assertTrue(logged("No value for token_type"));
    }

    @Test
    public void deregisterDeviceRemovesTheRegisteredDevice() throws Exception {
        startStandIn();
        Notifications notifications = notifications();
        notifications.initialize(ctx, SENDER_ID);
        idle();
        String token = storedToken();

        notifications.deregisterDevice();
        idle();
        assertTrue(standIn.devices.isEmpty());
        String line = standIn.requests.get(standIn.requests.size() - 1);
        assertTrue(line, line.startsWith("POST " + BackendStandIn.DEREGISTER + " ") && line.endsWith(" -> 200"));
        assertTrue(line.contains(token) && !line.contains("version"));
        assertEquals(0, openConnections());

        // A refusal body is logged as "title. detail".
        notifications.deregisterDevice();
        idle();
        assertTrue(logged("Device not found. No device is registered with that notificationToken."));
    }

    @Test
    public void deregisterDeviceWithoutRegistrationSendsNothing() throws Exception {
        startStandIn();
        // Robolectric gives each test a fresh application, so no token is cached here and
        // deregisterDevice must stop before any request is sent.
        notifications().deregisterDevice();
        idle();
        assertTrue(standIn.requests.isEmpty());
        assertTrue(logged("Device not found. Cannot de-register"));
    }
}
