/*
 * Stand-in for DSBridge's DWebView (the library is not served by any registry here): a WebView
 * whose page reaches Java objects registered under a namespace.
 *
 * The JS contract it expects of the page:
 *   - a call: _dsbridge.call("namespace.method", JSON.stringify({data: arg, _dscbstub: "cbName"}));
 *     the method (public, @JavascriptInterface, (Object, CompletionHandler)) gets arg, an object
 *     as its JSON text, and a CompletionHandler;
 *   - each answer runs window["cbName"](value, done) in the page; done is true for the last one,
 *     after which the page callback is deleted;
 *   - a native event runs window._handleMessageFromNative({method: "name", data: [args...]}).
 */
package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DWebView extends WebView {
    private static final String TAG = "DWebView";

    private final Map<String, Object> javaScriptNamespaceInterfaces = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), "_dsbridge");
    }

    public void addJavascriptObject(Object object, String namespace) {
        javaScriptNamespaceInterfaces.put(namespace == null ? "" : namespace, object);
    }

    public void callHandler(String method, Object[] args) {
        JSONObject message = new JSONObject();
        try {
            message.put("method", method);
            message.put("data", args == null ? new JSONArray() : new JSONArray(args));
        } catch (JSONException e) {
            Log.w(TAG, "callHandler: " + e.getMessage());
        }
        evaluate("window._handleMessageFromNative(" + message + ")");
    }

    private void evaluate(String script) {
        mainHandler.post(() -> evaluateJavascript(script, null));
    }

    private static String literal(Object value) {
        if (value == null) return "null";
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    /** The object the page sees as _dsbridge. */
    public class Bridge {
        @JavascriptInterface
        public String call(String methodName, String argStr) {
            try {
                JSONObject arg = new JSONObject(argStr == null ? "{}" : argStr);
                int dot = methodName.lastIndexOf('.');
                Object target = javaScriptNamespaceInterfaces.get(dot < 0 ? "" : methodName.substring(0, dot));
                if (target == null) return error("namespace not found: " + methodName);
                Method method = target.getClass().getMethod(methodName.substring(dot + 1), Object.class, CompletionHandler.class);
                if (!method.isAnnotationPresent(JavascriptInterface.class)) return error("not a JS method: " + methodName);
                Object data = arg.opt("data");
                if (data == JSONObject.NULL) data = null;
                if (data instanceof JSONObject || data instanceof JSONArray) data = data.toString();
                method.invoke(target, data, new PageCallback(arg.optString("_dscbstub", "")));
                return "{\"code\":0}";
            } catch (Exception e) {
                Log.e(TAG, "call " + methodName + " failed", e);
                return error(String.valueOf(e));
            }
        }

        private String error(String message) {
            return "{\"code\":-1,\"data\":" + JSONObject.quote(message) + "}";
        }
    }

    private class PageCallback implements CompletionHandler<Object> {
        private final String name;

        PageCallback(String name) {
            this.name = name;
        }

        @Override
        public void complete(Object retValue) {
            answer(retValue, true);
        }

        @Override
        public void complete() {
            answer(null, true);
        }

        @Override
        public void setProgressData(Object value) {
            answer(value, false);
        }

        private void answer(Object value, boolean done) {
            if (name.isEmpty()) return;
            String key = JSONObject.quote(name);
            evaluate("window[" + key + "](" + literal(value) + "," + done + ")"
                    + (done ? ";delete window[" + key + "]" : ""));
        }
    }
}
