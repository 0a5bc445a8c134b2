/*
 * Exercises the file plugin through Page.call and Page.await, with a BackendServer on port 10778
 * (the port of the local environment's baseUrl) started before and stopped after each test. Local
 * tests write fixture files under the Robolectric files directory and check user folder selection,
 * deletion and renaming, including inputs that would climb out of zov/audios. Cloud tests first
 * register a user, since the file calls need that login, then create, move, rename, delete and
 * download files and folders and check the backend codes. The json, upload and write helpers build
 * request bodies, multipart uploads and fixture files.
 */
package com.velredor.ai.card.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.velredor.ai.card.Page;

import java.io.File;
import java.nio.file.Files;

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
public class ZOVFilePluginTest {
    private BackendServer backend;
    private Page page;
    private File filesDir;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(10778);
        backend.start();
        page = new Page();
        filesDir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Returns the answer JSON of a plugin method by name; arg is null for methods that take no
     * parameters.
     */
    private JSONObject call(String method, Object arg) {
        return page.await(page.call(method, arg));
    }

    /**
     * Builds an object from alternating keys and values, for example json("id", "7", "name", "a")
     * gives {"id":"7","name":"a"}. A null value leaves its key out, as org.json's put does, so
     * json("parentId", null) is an empty object.
     */
    private static JSONObject json(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }

    /**
     * Every cloud test runs this first; without it the file calls answer 3003, as
     * cloudCallsWithoutALoginAreRefused shows.
     */
    private void login() throws Exception {
        call("auth.executeRequest", json("path", "/api/auth/register/mobile", "method", "POST",
                "params", json("mobile", "13600000000", "password", "pw")));
    }

    private String upload(String name, byte[] bytes, String parentId) throws Exception {
        // The bytes go as a base64 data URL; NO_WRAP keeps line breaks out of the string. A null
        // parentId is sent as JSON.NULL so that the key stays present instead of being dropped by
        // put.
        JSONObject params = json("_isMultipart", true, "fileName", name,
                "file", "data:audio/ogg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP),
                "parentId", parentId == null ? JSONObject.NULL : parentId);
        // The new file's id is read from data.id of the upload answer.
        return call("auth.executeRequest", json("path", "/api/files/upload", "method", "POST",
                "params", params, "needAuth", true)).getJSONObject("data").getString("id");
    }

    private File write(String relative, String content) throws Exception {
        File file = new File(filesDir, relative);
        // Creates any missing parent folders, such as zov/audios/42, so a fixture can sit in any
        // user's folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void setUserDirPicksTheUsersAudioFolder() throws Exception {
        write("zov/audios/42/a.ogg", "x");
        assertTrue(call("file.setUserDir", json("user_id", "42")).getBoolean("success"));
        assertEquals("zov/audios/42", ZOVFilePlugin.getCurrentUserAudioDir());
        // ble.listLocalAudios lists the folder chosen by setUserDir, which is how a.ogg shows up
        // here.
        JSONArray listed = call("ble.listLocalAudios", null).getJSONArray("files");
        assertEquals("a.ogg", listed.getJSONObject(0).getString("file_name"));

        // A user_id that leaves zov/audios is refused, so renames and downloads stay inside it.
        assertEquals("user_id 无效", call("file.setUserDir", json("user_id", "../../..")).getString("msg"));
        // The refused id leaves the previously chosen folder in place.
        assertEquals("zov/audios/42", ZOVFilePlugin.getCurrentUserAudioDir());

        // An empty user_id selects the guest folder.
        call("file.setUserDir", json("user_id", ""));
        assertEquals("zov/audios/guest", ZOVFilePlugin.getCurrentUserAudioDir());
    }

    @Test
    public void deleteLocalAudioStaysInsideTheAppFiles() throws Exception {
        File inside = write("zov/audios/guest/rec.ogg", "x");
        // outside.ogg sits beside the files directory, not inside it, so a path that reaches it
        // through .. must be refused, and the file must survive.
        File outside = new File(filesDir.getParentFile(), "outside.ogg");
        Files.write(outside.toPath(), new byte[]{1});

        assertEquals("文件路径无效", call("file.deleteLocalAudio",
                json("file_path", filesDir + "/../outside.ogg")).getString("msg"));
        assertTrue(outside.exists());
        // An empty request is refused with its own message before any path is looked at.
        assertEquals("file_path 不能为空", call("file.deleteLocalAudio", json()).getString("msg"));

        // deleteLocalAudio takes a full file path, unlike renameLocalAudio, which takes names
        // inside the current user folder.
        assertTrue(call("file.deleteLocalAudio", json("file_path", inside.getPath())).getBoolean("success"));
        assertFalse(inside.exists());
        // A second delete of the same path reports the file as missing instead of succeeding.
        assertEquals("文件不存在", call("file.deleteLocalAudio", json("file_path", inside.getPath())).getString("msg"));
    }

    @Test
    public void renameLocalAudioRenamesEachExtensionAndRefusesEscapes() throws Exception {
        write("zov/audios/guest/rec.ogg", "ogg");
        write("zov/audios/guest/rec.opus", "opus");

        // The escaping name is refused before anything moves, so both rec files are still there
        // for the next rename.
        assertFalse(call("file.renameLocalAudio", json("old_name", "rec", "new_name", "../../x")).getBoolean("success"));
        // A name without an extension renames each file with that base name, here rec.ogg and
        // rec.opus together.
        assertTrue(call("file.renameLocalAudio", json("old_name", "rec", "new_name", "meeting")).getBoolean("success"));
        assertTrue(new File(filesDir, "zov/audios/guest/meeting.ogg").exists());
        assertTrue(new File(filesDir, "zov/audios/guest/meeting.opus").exists());

        // With extensions on both names, the names are used as given, so meeting.ogg becomes
        // final.ogg.
        assertTrue(call("file.renameLocalAudio", json("old_name", "meeting.ogg", "new_name", "final.ogg")).getBoolean("success"));
        assertTrue(new File(filesDir, "zov/audios/guest/final.ogg").exists());
        // old_name x does not exist, but the missing new_name is reported instead.
        assertEquals("old_name 或 new_name 不能为空", call("file.renameLocalAudio", json("old_name", "x")).getString("msg"));
    }

    @Test
    public void cloudFoldersAndFilesGoThroughTheBackend() throws Exception {
        login();
        String folder = call("file.createFolder", json("name", "work")).getJSONObject("data").getString("id");
        // A second folder with the same name under the same parent gives 5008.
        assertEquals(5008, call("file.createFolder", json("name", "work")).getInt("code"));
        String sub = call("file.createFolder", json("name", "sub", "parentId", folder)).getJSONObject("data").getString("id");
        String fileId = upload("a.ogg", new byte[]{1, 2}, null);

        assertEquals(200, call("file.moveFile", json("id", fileId, "targetParentId", folder)).getInt("code"));
        // Moving a folder into its own subfolder gives 5012, which ErrorHandlerTest also counts as
        // a file error.
        assertEquals(5012, call("file.moveFile", json("id", folder, "targetParentId", sub)).getInt("code"));
        // The counts are keyed by folder id and hold files only (1), while listDirectory returns
        // both entries in folder: sub and the moved file.
        assertEquals(1, call("file.getFolderFileCounts", json()).getJSONObject("data").getInt(folder));
        assertEquals(2, call("file.listDirectory", json("parentId", folder)).getJSONArray("data").length());

        assertEquals(200, call("file.renameFile", json("id", fileId, "newName", "会议 1.ogg")).getInt("code"));
        // The renamed file is the only file, so it is entry 0 of listAllFiles even though it sits
        // inside folder.
        assertEquals("会议 1.ogg", call("file.listAllFiles", json()).getJSONArray("data").getJSONObject(0).getString("name"));

        // A folder that still has content cannot be deleted (5010); once the file and sub are gone
        // it can be, and the root listing is empty again.
        assertEquals(5010, call("file.deleteFolder", json("id", folder)).getInt("code"));
        assertEquals(200, call("file.deleteFile", json("id", fileId)).getInt("code"));
        // Deleting an id that no longer exists gives 5004.
        assertEquals(5004, call("file.deleteFile", json("id", fileId)).getInt("code"));
        assertEquals(200, call("file.deleteFolder", json("id", sub)).getInt("code"));
        assertEquals(200, call("file.deleteFolder", json("id", folder)).getInt("code"));
        assertEquals(0, call("file.listDirectory", json("parentId", null)).getJSONArray("data").length());

        // Missing parameters are answered with a msg text, not a backend code.
        assertEquals("缺少参数 id", call("file.deleteFolder", json()).getString("msg"));
        assertEquals("缺少参数 id 或 newName", call("file.renameFile", json("id", fileId)).getString("msg"));
    }

    @Test
    public void cloudCallsWithoutALoginAreRefused() throws Exception {
        // No registration ran, so the backend refuses with 3003, which ErrorHandlerTest shows does
        // not call for a new login.
        assertEquals(3003, call("file.listDirectory", json()).getInt("code"));
    }

    @Test
    public void downloadFileSavesIntoTheUsersAudioFolder() throws Exception {
        login();
        byte[] bytes = {9, 8, 7, 6};
        String id = upload("memo.ogg", bytes, null);
        // The folder is switched to user 7 after the upload, so the download must land in
        // zov/audios/7.
        call("file.setUserDir", json("user_id", "7"));

        JSONObject saved = call("file.downloadFile", json("id", id, "fileName", "memo.ogg"));
        File local = new File(filesDir, "zov/audios/7/memo.ogg");
        // The answer carries the absolute local path, and the saved bytes equal the uploaded ones.
        assertEquals(local.getAbsolutePath(), saved.getJSONObject("data").getString("localPath"));
        assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));

        assertEquals("文件名无效", call("file.downloadFile", json("id", id, "fileName", "../../../evil.ogg")).getString("msg"));
        // Id 999 is unknown: the backend's HTTP 404 status ends up in the message, and with no
        // fileName the call still reaches the server.
        assertEquals("下载失败, HTTP 404", call("file.downloadFile", json("id", "999")).getString("msg"));
        assertEquals("缺少参数 id", call("file.downloadFile", json()).getString("msg"));
    }
}
