/*
 * Runs the auth namespace against a local BackendServer and follows the stored access token.
 * Register and login store it, and logout and account deletion clear it to an empty string.
 * Requests marked needAuth succeed or are refused depending on that token. The server starts
 * before Page so it is listening by the first call, and it is stopped after each test.
 */
package com.velredor.ai.card.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.util.Base64;

import com.velredor.ai.card.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ZOVAuthPluginTest {
    private BackendServer backend;
    private Page page;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(10778);
        backend.start();
        page = new Page();
    }

    @After
    public void tearDown() {
        backend.stop(); 
    }

    /**
     * Builds the object executeRequest takes: path, method, params, and whether the token is
     * attached.
     */
    static JSONObject request(String path, String method, JSONObject params, boolean needAuth) throws Exception {
        return new JSONObject().put("path", path).put("method", method).put("params", params).put("needAuth", needAuth);
    }

    static JSONObject account(String mobile, String password) throws Exception {
        return new JSONObject().put("mobile", mobile).put("password", password);
    }

    private JSONObject call(String method, JSONObject arg) {
        return page.await(page.call(method, arg));
    }

    @Test
    public void registeredTokenIsSentAsBearerUntilLogout() throws Exception {
        // The method is lower case here and upper case in other tests, so both spellings are
        // expected to work.
        JSONObject registered = call("auth.executeRequest",
                request("/api/auth/register/mobile", "post", account("13800000000", "secret"), false));
        assertEquals(200, registered.getInt("code"));
        assertEquals(registered.getJSONObject("data").getString("accessToken"), ZOVAuthPlugin.getAccessToken());

        JSONObject listed = call("auth.executeRequest", request("/api/files/list", "GET", null, true));
        assertEquals(200, listed.getInt("code"));

        assertEquals(200, call("auth.logout", new JSONObject()).getInt("code"));
        // Logout leaves an empty token rather than null, and the next needAuth request comes back
        // with 3003.
        assertEquals("", ZOVAuthPlugin.getAccessToken());

        JSONObject refused = call("auth.executeRequest", request("/api/files/list", "GET", null, true));
        assertEquals(3003, refused.getInt("code"));
    }

    @Test
    public void loginKeepsTokenOnlyOnSuccessAndAccountDeletionClearsIt() throws Exception {
        call("auth.executeRequest", request("/api/auth/register/mobile", "POST", account("13900000000", "pw"), false));
        call("auth.logout", new JSONObject());

        // A failed login answers 1004 and leaves the token empty instead of taking anything from
        // the error reply.
        assertEquals(1004, call("auth.login", account("13900000000", "wrong")).getInt("code"));
        assertEquals("", ZOVAuthPlugin.getAccessToken());

        assertEquals(200, call("auth.login", account("13900000000", "pw")).getInt("code"));
        assertFalse(ZOVAuthPlugin.getAccessToken().isEmpty());

        assertEquals(200, call("auth.executeRequest", request("/api/auth/account", "DELETE", null, true)).getInt("code"));
        assertEquals("", ZOVAuthPlugin.getAccessToken());
        // After the DELETE, the same credentials answer 1001.
        assertEquals(1001, call("auth.login", account("13900000000", "pw")).getInt("code"));
    }

    @Test
    public void revokedTokenIsRefusedAndMissingPathIsABadRequest() throws Exception {
        // commit writes synchronously, so the stale token is in the preferences before the request
        // reads it; the request then comes back with 3001.
        RuntimeEnvironment.getApplication().getSharedPreferences("ZovAuthPrefs", Context.MODE_PRIVATE)
                .edit().putString("ZOV_AUTH_TOKEN", "stale").commit();
        assertEquals(3001, call("auth.executeRequest", request("/api/files/list", "GET", null, true)).getInt("code"));
        assertEquals(400, call("auth.executeRequest", request("", "GET", null, false)).getInt("code"));
    }

    @Test
    public void multipartUploadSendsTheBase64FileAndTextFields() throws Exception {
        call("auth.executeRequest", request("/api/auth/register/mobile", "POST", account("13700000000", "pw"), false));
        // Six bytes, one of them 0xFF, go out as a base64 data URL; the listing must show the same
        // name and a size of six, so the upload has to arrive as the raw bytes.
        byte[] bytes = {1, 2, 3, 4, 5, (byte) 0xFF};
        // A null text field travels alongside the file and must not break the multipart request.
        JSONObject params = new JSONObject().put("_isMultipart", true).put("fileName", "memo.ogg")
                .put("file", "data:audio/ogg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("note", JSONObject.NULL);

        JSONObject uploaded = call("auth.executeRequest", request("/api/files/upload", "POST", params, true));
        assertEquals(200, uploaded.getInt("code"));

        JSONArray all = call("auth.executeRequest", request("/api/files/list-all", "GET", null, true)).getJSONArray("data");
        assertEquals(1, all.length());
        assertEquals("memo.ogg", all.getJSONObject(0).getString("name"));
        assertEquals(bytes.length, all.getJSONObject(0).getInt("size"));
    }
}
