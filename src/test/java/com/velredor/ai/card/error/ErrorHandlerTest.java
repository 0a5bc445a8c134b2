/*
 * Tests ErrorHandler's message table, the JSON form of an error response, which exception types
 * map to which codes, and which codes each classification predicate accepts. The checks sit on
 * either side of each code set, so a change to a code or a range shows up here.
 */
package com.velredor.ai.card.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {

    @Test
    public void errorResponsesTakeTheTableMessageUnlessGivenOne() throws Exception {
        assertEquals("文件不存在", ErrorHandler.createError(ErrorHandler.FILE_NOT_FOUND).message);
        // 4242 has no table entry, so the generic unknown-error message is used.
        assertEquals("未知错误", ErrorHandler.createError(4242).message);
        // The quotes in the message check that toJson escapes them so that the result parses back;
        // details that were never set come out as JSON null.
        JSONObject json = new JSONObject(ErrorHandler.createError(400, "bad \"name\"").toJson());
        assertEquals(400, json.getInt("code"));
        assertEquals("bad \"name\"", json.getString("message"));
        assertTrue(json.isNull("details"));
    }

    @Test
    public void exceptionsMapToTheirCodes() {
        assertEquals(ErrorHandler.REQUEST_TIMEOUT, ErrorHandler.handleException(new SocketTimeoutException()).code);
        assertEquals(ErrorHandler.NETWORK_ERROR, ErrorHandler.handleException(new UnknownHostException()).code);
        // FileNotFoundException is a subclass of IOException yet keeps its own code, so it is
        // matched before the general IOException case, which becomes NETWORK_ERROR.
        assertEquals(ErrorHandler.FILE_NOT_FOUND, ErrorHandler.handleException(new FileNotFoundException()).code);
        assertEquals(ErrorHandler.NETWORK_ERROR, ErrorHandler.handleException(new IOException()).code);
        assertEquals(ErrorHandler.BLUETOOTH_PERMISSION_DENIED, ErrorHandler.handleException(new SecurityException()).code);
        // Any other exception becomes SERVER_ERROR and keeps its own message.
        ErrorHandler.ErrorResponse other = ErrorHandler.handleException(new IllegalStateException("boom"));
        assertEquals(ErrorHandler.SERVER_ERROR, other.code);
        assertEquals("boom", other.message);
    }

    @Test
    public void codeClasses() {
        // Both 1006 and the HTTP-style 401 count as auth errors, but 3001 does not.
        assertTrue(ErrorHandler.isAuthError(1006));
        assertTrue(ErrorHandler.isAuthError(401));
        assertFalse(ErrorHandler.isAuthError(3001));
        assertTrue(ErrorHandler.isTokenError(3002));
        // TOKEN_MISSING is not counted as a token error, though 3002 is.
        assertFalse(ErrorHandler.isTokenError(ErrorHandler.TOKEN_MISSING));
        assertTrue(ErrorHandler.requiresRelogin(3001));
        // 3001 calls for a new login, but 3003 does not.
        assertFalse(ErrorHandler.requiresRelogin(3003));
        assertTrue(ErrorHandler.isFileError(5012));
        assertFalse(ErrorHandler.isFileError(5013));
        assertTrue(ErrorHandler.isAsrError(6010));
        assertFalse(ErrorHandler.isAsrError(7001));
        assertTrue(ErrorHandler.isBluetoothError(10007));
        // 10005 and 2003 are retryable while 10004 is not, so retryable codes are picked one by
        // one and do not form a whole range.
        assertTrue(ErrorHandler.isRetryableError(10005));
        assertTrue(ErrorHandler.isRetryableError(2003));
        assertFalse(ErrorHandler.isRetryableError(10004));
    }
}
