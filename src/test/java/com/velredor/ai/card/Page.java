/*
 * Drives MainActivity the way the web page would. The constructor builds and resumes the activity
 * and finds the _dsbridge interface; call sends a DSBridge message through it. Every script the
 * app evaluates is read back from the RecordingWebView shadow to find callback answers and native
 * events. await and awaitEvents advance the main looper until enough of those scripts exist, so
 * tests read answers through them rather than right after call.
 */
package com.velredor.ai.card;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import com.velredor.ai.card.config.AppConfigManager;
import com.velredor.ai.card.file.ZOVFilePlugin;

import wendu.dsbridge.DWebView;

/** The front-end's side of the bridge: starts MainActivity and calls plugins the way the page does. */
public class Page {
    public final ActivityController<MainActivity> controller;
    public final DWebView webView;
    /**
     * Extract yields a RecordingWebView only when that shadow is in use for WebView; its script
     * list is what answers and events parse.
     */
    private final RecordingWebView shadow;
    private final DWebView.Bridge bridge;
    private int callbacks;

    public Page() {
        // Set before the activity is built, so MainActivity reads the local environment's base URL
        // in onCreate.
        AppConfigManager.getInstance(RuntimeEnvironment.getApplication()).switchEnvironment("local");
        ZOVFilePlugin.setUserDir("");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        webView = (DWebView) content.getChildAt(0);
        shadow = Shadow.extract((WebView) webView);
        bridge = (DWebView.Bridge) shadow.getJavascriptInterface("_dsbridge");
    }

    public String lastLoadedUrl() {
        return shadow.getLastLoadedUrl();
    }

    /** Calls namespace.method with arg (a JSON object, or null) and returns the page callback's name. */
    public String call(String method, Object arg) {
        // For call("ble.checkState", null) the first message is {"data":null,"_dscbstub":"cb1"}; a
        // reply code other than 0 fails the test at once.
        String cb = "cb" + (++callbacks);
        try {
            JSONObject message = new JSONObject().put("data", arg == null ? JSONObject.NULL : arg).put("_dscbstub", cb);
            JSONObject result = new JSONObject(bridge.call(method, message.toString()));
            if (result.getInt("code") != 0) fail(method + ": " + result);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return cb;
    }

    /** Every answer the page callback got so far, in order. */
    public List<JSONObject> answers(String cb) {
        List<JSONObject> out = new ArrayList<>();
        String prefix = "window[" + JSONObject.quote(cb) + "](";
        for (String script : scripts()) {
            if (!script.startsWith(prefix)) continue;
            // An answer script looks like window["cb1"]({...},true); the payload runs from the
            // prefix to whichever of ",true)" or ",false)" occurs last, so commas inside the
            // payload do not cut it short.
            int end = Math.max(script.lastIndexOf(",true)"), script.lastIndexOf(",false)"));
            out.add(json(script.substring(prefix.length(), end)));
        }
        return out;
    }

    /** The payloads of each event of that name the page got so far. */
    public List<JSONObject> events(String name) {
        List<JSONObject> out = new ArrayList<>();
        String prefix = "window._handleMessageFromNative(";
        for (String script : scripts()) {
            if (!script.startsWith(prefix)) continue;
            // The argument is the text between the prefix and the final parenthesis; its data
            // array holds the payload as a JSON string in the first slot, and an empty or absent
            // array yields an empty object.
            JSONObject message = json(script.substring(prefix.length(), script.length() - 1));
            if (!name.equals(message.optString("method"))) continue;
            JSONArray data = message.optJSONArray("data");
            out.add(data == null || data.length() == 0 ? new JSONObject() : json(data.optString(0)));
        }
        return out;
    }

    /** Runs the app until the callback has its first answer. */
    public JSONObject await(String cb) {
        return await(cb, 1).get(0);
    }

    public List<JSONObject> await(String cb, int count) {
        waitUntil(() -> answers(cb).size() >= count, cb);
        return answers(cb);
    }

    public List<JSONObject> awaitEvents(String name, int count) {
        waitUntil(() -> events(name).size() >= count, name);
        return events(name);
    }

    /** Lets the main looper run, moving its clock on, until the condition holds (20 s of real time at most). */
    public static void waitUntil(java.util.function.BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round moves looper time on by 20 ms, runs what became due and then checks; the
            // deadline counts wall-clock time, so a 3 s playback in looper time still finishes
            // well inside it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> scripts() {
        // A copy, so iterating is not disturbed by scripts added while callbacks run.
        return new ArrayList<>(shadow.scripts);
    }

    private static JSONObject json(String literal) {
        try {
            // A payload is either an object literal or a quoted JSON string; wrapping it in an
            // array lets JSONArray unquote the string, whose contents are then parsed as the
            // object.
            Object value = literal.startsWith("{") ? literal : new JSONArray("[" + literal + "]").get(0);
            return new JSONObject(String.valueOf(value));
        } catch (Exception e) {
            throw new AssertionError("not a JSON answer: " + literal, e);
        }
    }
}
