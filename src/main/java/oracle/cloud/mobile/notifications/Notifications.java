package oracle.cloud.mobile.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.cloud.mobile.config.IConfig;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.ServiceProxy;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this app instance for push with GCM and then with the MCS device registration
 * endpoints.
 */
public class Notifications  extends ServiceProxy {


    public static final String ENCODING = "utf-8";
    private static final String TAG = Notifications.class.getSimpleName();
    private static String baseURL;
    private AtomicInteger msgId = new AtomicInteger();
    private SharedPreferences prefs;
    Context mContext;
    private GoogleCloudMessaging mGcm;
    private String mRegId;
    private String mHeaderDetails;
    private String mUsername;
    private String mPassword;
    private String mPackageName;
    private String mVersionName;

    private NotificationsConfig mConfig;

    /**
     * Initializes the NotificationsProxy with the GCM sender id. Uses
     * Mobile Client Security to Authenticate using Anonymous Client.
     *
     * @param ctx Activity context. Cannot be null.
     * @param senderId Google Project number used for GCM. Cannot be null.
     */
    public void initialize(Context ctx, String senderId) {
        mConfig = (NotificationsConfig) initConcreteConfig();
        // The sender id is stored in a static field, so the last initialize call wins for every
        // instance.
        NotificationsConfig.SENDER_ID = senderId;
        registerForNotifications(ctx);
    }

    /**
     * Initializes the NotificationsProxy with the GCM sender id. Uses
     * Mobile Client Security to Authenticate using username and
     * password.
     *
     * @param ctx Activity context. Cannot be null.
     * @param senderId Google Project number used for GCM. Cannot be null.
     * @param user Username (end-user login) string.
     * @param password Password
     */
    public void initializeWithUser(Context ctx, String senderId, String user, String password) {
        mConfig = (NotificationsConfig) initConcreteConfig();
        NotificationsConfig.SENDER_ID = senderId;
        mUsername = user;
        mPassword = password;
        registerForNotifications(ctx);
    }


    /**
     * Registers the device to MCS to receive notifications. This method can be called
     * after initialize to register the device to MCS.
     *
     * A new GCM token is requested when none is stored or the app version changed.
     *
     * @param ctx Activity context. Cannot be null.
     */
    public void registerForNotifications(Context ctx){
        // Check device for Play Services APK.
        if (checkPlayServices(ctx)) {
            mGcm = GoogleCloudMessaging.getInstance(ctx);
            // An empty result means there is no stored token or the app version changed, which
            // forces a new GCM registration below.
            mRegId = getRegistrationId(ctx);
            mPackageName = ctx.getPackageName();
            try {
                PackageManager manager = ctx.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        mPackageName, 0);
                mVersionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // If we can't find the version name from the package manager,
                // just set it to a default value.
                mVersionName = "1.0";
            }

            // The context is kept only on this path because storeRegistrationId reads it after the
            // background GCM task ends.
            if (mRegId.isEmpty()) {
                mContext = ctx;
                registerInBackground();
            }else{
                sendRegistrationIdToBackend();
            }
        } else {
            Logger.info(TAG, "Google Play service is not enabled");
        }
    }

    /**
     * Gets the current registration ID for application on GCM service.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(NotificationsConfig.PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Logger.info(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(NotificationsConfig.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Logger.info(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The registration ID is persisted in shared preferences.
        return context.getSharedPreferences(Notifications.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode, not versionName, is what gets stored alongside the token and compared
            // on the next start.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, the reason is logged and false is returned.
     *
     */
    private boolean checkPlayServices(Context ctx) {
        // Both recoverable and unsupported results return false; no resolution dialog is shown
        // here.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Logger.info(TAG, "User error on GooglePlay service.");
            } else {
                Logger.info(TAG, "This device is not supported Google Play service.");
            }
            return false;
        }
        return true;
    }

    /*
        Store header details
     */
    private void setHeaderDetails(String headerDetails){
        this.mHeaderDetails = headerDetails;
    }


    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     */
    private void storeRegistrationId() {
        // Uses mContext, so this runs only after registerForNotifications set it on the
        // empty-token path.
        final SharedPreferences prefs = getGCMPreferences(mContext);
        int appVersion = getAppVersion(mContext);
        Logger.info(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(NotificationsConfig.PROPERTY_REG_ID, mRegId);
        editor.putInt(NotificationsConfig.PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; it is called from onPostExecute on the main thread.
        editor.commit();
    }

    /**
     * Sends the registration ID to MCS to register the device
     * for push
     *
     */
    private void sendRegistrationIdToBackend() {
        // Task that authenticate to mobile client for the tokens

        new RegisterToMCSTask().execute(null, null, null);

    }

    /**
     * First gets an OAuth token, then posts the device registration with it, all on a background
     * thread.
     */
    private class RegisterToMCSTask extends AsyncTask<Void, Void, String>{

        @Override
        protected String doInBackground(Void... params) {
            // Build Base64(id:secret)
            String msg = null;
            String oAuthEndPoint = mConfig.getOAuthEndPoint();

            // Client id and secret joined as "id:secret" and Base64 encoded for the Basic header,
            // e.g. "a:b" becomes "YTpi".
            String textToEncode = mConfig.getClientId() + ":" + mConfig.getClientSecret();
            String defaultToken = null;
            try {
                // NO_WRAP keeps the encoded value on one line so the header holds no line breaks.
                defaultToken = new String(Base64.encode(textToEncode.getBytes(ENCODING), Base64.NO_WRAP));
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, e.getMessage());
            }
            String auth = null;
            HttpResponse response = null;

            // Create a new HttpClient and Post Header
           DefaultHttpClient client = new DefaultHttpClient();
           List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            try {
                // Password grant is used only when both username and password are set; otherwise
                // the client credentials grant is sent.
                if (TextUtils.isEmpty(mUsername) == false && TextUtils.isEmpty(mPassword) == false) {
                    Logger.debug(TAG, " Using username and password to initialize.");
                    nameValuePairs.add(new BasicNameValuePair("grant_type", "password"));
                    nameValuePairs.add(new BasicNameValuePair("username", mUsername));
                    nameValuePairs.add(new BasicNameValuePair("password", mPassword));
                } else {
                    Logger.debug(TAG, " Using Client Credentials to initialize.");
                    nameValuePairs.add(new BasicNameValuePair("grant_type", "client_credentials"));
                }
                    HttpPost httppost = new HttpPost(oAuthEndPoint);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, ENCODING));
                    // Add the headers
                httppost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=" + ENCODING);
                httppost.setHeader("Authorization", "Basic " + defaultToken);

                    // Execute HTTP Post Request
                    response = client.execute(httppost);

                if (response != null) {
                    // The body is stored as header details whatever the status code; doRestCall
                    // later parses it as JSON and logs a JSONException if it lacks token fields.
                    auth = EntityUtils.toString(response.getEntity());
                    // Register device
                    setHeaderDetails(auth);
                    nameValuePairs.clear();
                    msg = doRestCall(NotificationsConfig.REGISTER_DEVICE_URL);

                }
            } catch (ClientProtocolException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IOException e) {
                Logger.error(TAG, e.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            // Null when the token request or registration fails; onPostExecute only logs it.
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            if (msg == null) {
                Logger.info(TAG, "Registration message is null");
            } else {
                Logger.info(TAG, msg);
            }
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        new RegisterToGCMTask().execute(null, null, null);
    }

    /**
     * For application to unregister from receiving notifications.
     */
    public void deregisterDevice() {
        // Uses the in-memory token only, so this does nothing on an instance that never ran
        // registration.
        if (!TextUtils.isEmpty(mRegId)) {
            // make call to MCS to deregister
            new DeregisterFromMCS().execute();
        } else {
            // error
            Logger.error(TAG, "Device not found. Cannot de-register");
        }
    }

    private class DeregisterFromMCS extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Relies on header details left by an earlier RegisterToMCSTask; without them
            // doRestCall returns null.
            return doRestCall(NotificationsConfig.DEREGISTER_DEVICE_URL);
        }

        @Override
        protected void onPostExecute(String msg) {
            if (msg == null) {
                Logger.info(TAG, "Registration message is null");
            } else {
                Logger.info(TAG, msg);
            }
        }
    }

    /**
     * Posts the token and client details to the given MCS path using the stored OAuth response as
     * credentials.
     */
    private String doRestCall(String URL){

        String msg = null;
        DefaultHttpClient client = new DefaultHttpClient();
        HttpResponse response = null;
        // Without a prior OAuth response nothing is sent and null is returned.
        if (mHeaderDetails != null ){
            try {
                JSONObject jCredDetails = new JSONObject(mHeaderDetails);
                // Builds the Authorization value from the OAuth reply, e.g. "Bearer abc".
                String token = jCredDetails.getString("token_type") + " " + jCredDetails.getString("access_token");
                HttpPost httppost = new HttpPost(mConfig.getBaseUrl() + URL);
                Logger.debug(TAG, mConfig.getBaseUrl() + URL);
                boolean includeVersion = false;
                // Only the register call carries a version field; deregister sends id and platform
                // alone.
                if (URL.equals(NotificationsConfig.REGISTER_DEVICE_URL))
                    includeVersion = true;
                JSONObject obj = new JSONObject();
                obj.put("notificationToken", mRegId);
                obj.put("mobileClient", getClientDetails(includeVersion));
                httppost.setEntity(new StringEntity(obj.toString()));
                // Content-Type: application/json
                httppost.setHeader("Content-Type", "application/json");
                httppost.setHeader("Authorization", token);
                response = client.execute(httppost);
                msg = EntityUtils.toString(response.getEntity());
                if (isJSONCompatible(msg)){
                    JSONObject jStringResponse=new JSONObject(msg);
                    // A reply without notificationToken is treated as an error body and must hold
                    // title, detail and o:ecid, else a JSONException is logged and the raw body
                    // returned.
                    if (jStringResponse.has("notificationToken") == false) {
                        msg = jStringResponse.getString("title") + ". " + jStringResponse.getString("detail");
                        Logger.error(TAG, jStringResponse.toString());
                        Logger.error(TAG, "ECID: " + jStringResponse.getString("o:ecid"));
                    }
                }
            } catch (ClientProtocolException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IOException e) {
                Logger.error(TAG, e.getMessage());
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }

        }
        return msg;
    }

    private class RegisterToGCMTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String msg = null;
            try {
                // Guards against a task started before Play Services produced a GCM instance.
                if (mGcm == null) {
                    return null;
                }
                mRegId = mGcm.register(NotificationsConfig.SENDER_ID);
                msg = "Device registered, registration ID=" + mRegId;
            } catch (IOException ex) {
                Logger.error(TAG, "Error :" + ex.getMessage());
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            // The token is saved before the MCS call, so a failed MCS registration still leaves it
            // stored and the next start only retries the MCS step.
            if (msg != null) {
                 /*
                   Save GCM token and App Version for tracking.
                 */
                storeRegistrationId();

               /* Register to MCS
                */
                sendRegistrationIdToBackend();

                Logger.info(TAG, msg);
            } else {
                Logger.info(TAG, "Registration message is null");
            }
        }
    }

    private JSONObject getClientDetails(boolean includeVersion) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", mPackageName);

        if(includeVersion) {
            obj.put("version", mVersionName);
        }

        obj.put("platform", "ANDROID");
        return obj;
    }

    @Override
    protected IConfig initConcreteConfig() {
        return new NotificationsConfig(getMobileBackend().getConfig());
    }

    /**
     * Any string JSONObject cannot parse, including an empty body, returns false.
     */
    public static boolean isJSONCompatible(String jsonString) {
        try {
            new JSONObject(jsonString);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }
}
