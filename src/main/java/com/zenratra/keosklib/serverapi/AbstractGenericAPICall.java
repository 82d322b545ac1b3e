/*
 * Each instance is one request. Callers add parameters and a listener, then call
 * executeOnThreadPool, which runs the blocking HTTP exchange on a shared pool and posts the result
 * to the main looper. send never throws; every outcome becomes a Runnable that calls either
 * onCallFinished or onCallAborted. The device id is read from shared preferences and created on
 * first use.
 */
package com.zenratra.keosklib.serverapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.zenratra.keosklib.util.AppConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// A form POST to the kiosk server naming this device; the JSON answer is read as the subclass's T
// and handed to the listener on the main thread.
public abstract class AbstractGenericAPICall<T> {

    public interface GenericApiCallListener<T> {
        void onCallFinished(String apiCall, T result, int callIdentifier);

        default void onCallNeedsToBeSentAgain(String apiCall) {
        }

        void onCallAborted(String apiCall, boolean serverNotReachable, int callIdentifier, String errorMessage);
    }

    /**
     * A cached pool creates threads as needed and reuses idle ones, so concurrent calls don't
     * queue behind each other.
     */
    private static final ExecutorService sThreadPool = Executors.newCachedThreadPool();
    private static final String PREFERENCES = "keosk";
    private static final String DEVICE_ID = "device_id";

    private final Context mContext;
    private final String mApiCall;
    /**
     * Keeps insertion order, so fields appear in the body in the order they were added. Adding the
     * same name twice keeps its first position with the last value.
     */
    private final Map<String, String> mParams = new LinkedHashMap<>();
    private GenericApiCallListener<T> mListener;

    protected AbstractGenericAPICall(Context context, String apiCall) {
        // Keeps the application context, so a pending call does not hold on to an activity.
        mContext = context.getApplicationContext();
        mApiCall = apiCall;
    }

    public void setListener(GenericApiCallListener<T> listener) {
        mListener = listener;
    }

    public AbstractGenericAPICall<T> addParam(String name, String value) {
        mParams.put(name, value);
        return this;
    }

    public void executeOnThreadPool() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // send() runs on the pool thread; only the Runnable it returns runs on the main thread,
        // which is why listeners may touch views.
        sThreadPool.execute(() -> mainHandler.post(send()));
    }

    private Runnable send() {
        // Reads T from the type arguments of the direct superclass. This works only when the
        // concrete class extends AbstractGenericAPICall with a concrete type argument, as the
        // anonymous subclasses and the endpoint classes do.
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            // device_id always comes first and is not URL-encoded; a UUID string contains only
            // characters that need no encoding.
            StringBuilder body = new StringBuilder("device_id=" + getDeviceId(mContext));
            for (Map.Entry<String, String> param : mParams.entrySet()) {
                // Null values are dropped rather than sent as empty fields. Names are written
                // unencoded, and only values go through URLEncoder.
                if (param.getValue() != null) {
                    body.append('&').append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    AppConfig.getInstance().getServerUrl() + "/" + mApiCall).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // For status 400 and above, the response body is on the error stream, and
            // getInputStream would throw.
            Scanner scanner = new Scanner(status < 400 ? connection.getInputStream() : connection.getErrorStream(), "UTF-8");
            // With \A as the delimiter, the first token is the whole stream. An empty body has no
            // token, hence the empty-string fallback.
            String answer = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            // Any status other than 200, including other 2xx and 3xx codes, aborts with
            // serverNotReachable false. For a 404, the message is "HTTP 404 " followed by the
            // body.
            if (status != HttpURLConnection.HTTP_OK) {
                return aborted(false, "HTTP " + status + " " + answer);
            }
            // Gson gives null for an empty answer, so onCallFinished can receive a null result.
            T result = new Gson().fromJson(answer, type);
            // callIdentifier is always 0 for calls made through this class.
            return () -> mListener.onCallFinished(mApiCall, result, 0);
        } catch (IOException e) {
            // IOException covers failed connects and reads and counts as server not reachable.
            // Malformed JSON, a RuntimeException from Gson, falls to the next branch.
            return aborted(true, e.toString());
        } catch (RuntimeException e) {
            return aborted(false, e.toString());
        }
    }

    private Runnable aborted(boolean serverNotReachable, String message) {
        return () -> mListener.onCallAborted(mApiCall, serverNotReachable, 0, message);
    }

    // The id under which the kiosk server knows this device; made once and kept.
    private static synchronized String getDeviceId(Context context) {
        // synchronized so that two first calls on pool threads cannot each create and store a
        // different id.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply() writes to disk asynchronously, but the in-memory preferences already hold
            // the id for the next call.
            preferences.edit().putString(DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }
}
