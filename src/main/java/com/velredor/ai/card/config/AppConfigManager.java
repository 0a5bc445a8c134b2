/*
 * Loads one JSON configuration from the app's assets into a process-wide singleton and serves
 * typed sections of it for the active environment. The constructor must run loadConfig before
 * determineEnvironment, because the environment fallback reads the loaded JSON. The environment
 * name comes from a BuildConfig ENVIRONMENT field when one is present and not empty, otherwise
 * from the file's defaultEnvironment, otherwise "dev". Each getter parses its section on every
 * call and, on any missing or mistyped key, returns a complete built-in default object instead of
 * a partial mix. switchEnvironment changes the name that later calls to
 * getCurrentEnvironmentConfig and getEnvironmentString look up.
 */
package com.velredor.ai.card.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigManager {
    private static final String TAG = "AppConfigManager";
    private static final String CONFIG_FILE = "config/app-config.json";
    private static final String BUILD_CONFIG_ENV = "build_config_environment";
    
    /**
     * Created lazily under the class lock in getInstance; the config and environment fields are
     * shared by every caller after that.
     */
    private static AppConfigManager instance;
    /**
     * Never null once the constructor finishes: a missing or invalid asset leaves an empty
     * JSONObject, so every section getter then falls back to its defaults.
     */
    private JSONObject config;
    /**
     * Also read directly by getCurrentEnvironmentConfig and getEnvironmentString, which look up
     * the key under environments with this name.
     */
    private String currentEnvironment;
    
    private AppConfigManager(Context context) {
        loadConfig(context);
        determineEnvironment(context);
    }
    
    /**
     * The Context passed on the first call is the only one used; its application context is kept,
     * so an Activity passed here is not held. Later calls ignore their argument.
     */
    public static synchronized AppConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfigManager(context.getApplicationContext());
        }
        return instance;
    }
    
    private void loadConfig(Context context) {
        try {
            AssetManager assetManager = context.getAssets();
            String configString;
            // try-with-resources closes the asset stream even when the read throws, before the
            // JSON is parsed.
            try (InputStream inputStream = assetManager.open(CONFIG_FILE)) {
                configString = readStream(inputStream);
            }
            config = new JSONObject(configString);
            
            Log.i(TAG, "配置文件加载成功");
        } catch (IOException | JSONException e) {
            Log.e(TAG, "加载配置文件失败，使用默认配置", e);
            config = getDefaultConfig();
        }
    }
    
    private void determineEnvironment(Context context) {
        // 1. 首先检查 BuildConfig 中的环境字段
        try {
            // The class is looked up by the runtime package name, so a build whose application ID
            // differs from the BuildConfig package lands in the catch; a missing class or field
            // takes the same fallback.
            Class<?> buildConfigClass = Class.forName(context.getPackageName() + ".BuildConfig");
            java.lang.reflect.Field envField = buildConfigClass.getField("ENVIRONMENT");
            String buildEnv = (String) envField.get(null);
            // An empty ENVIRONMENT string counts as unset, so the file's defaultEnvironment is
            // used.
            if (buildEnv != null && !buildEnv.isEmpty()) {
                currentEnvironment = buildEnv;
            } else {
                // 2. 使用配置文件中的默认环境
                currentEnvironment = config.optString("defaultEnvironment", "dev");
            }
        } catch (Exception e) {
            // optString never throws here; when the key is absent the name becomes "dev".
            currentEnvironment = config.optString("defaultEnvironment", "dev");
        }

        Log.i(TAG, "当前环境: " + currentEnvironment);
    }
    
    // 获取当前环境配置
    public EnvironmentConfig getCurrentEnvironmentConfig() {
        try {
            JSONObject environments = config.getJSONObject("environments");
            // Throws when the current name has no entry, for example "dev" with an empty config,
            // and the method then returns the dev defaults.
            JSONObject envConfig = environments.getJSONObject(currentEnvironment);
            
            // A missing or mistyped value among these four keys throws and replaces the whole
            // object with the dev defaults; present values are not merged.
            return new EnvironmentConfig(
                envConfig.getString("baseUrl"),
                envConfig.getInt("apiTimeout"),
                envConfig.getBoolean("enableDebug"),
                envConfig.getString("logLevel")
            );
        } catch (JSONException e) {
            Log.e(TAG, "获取环境配置失败", e);
            return getDevEnvironmentConfig();
        }
    }
    
    // 获取蓝牙配置
    public BluetoothConfig getBluetoothConfig() {
        try {
            JSONObject bluetoothConfig = config.getJSONObject("bluetooth");
            BluetoothConfig btConfig = new BluetoothConfig();
            
            // The three keys must all be present as numbers; if any one fails, every field comes
            // from getDefaultBluetoothConfig.
            btConfig.scanTimeout = bluetoothConfig.getInt("scanTimeout");
            btConfig.connectTimeout = bluetoothConfig.getInt("connectTimeout");
            btConfig.maxReconnectAttempts = bluetoothConfig.getInt("maxReconnectAttempts");
            
            return btConfig;
        } catch (JSONException e) {
            Log.e(TAG, "获取蓝牙配置失败，使用默认值", e);
            return getDefaultBluetoothConfig();
        }
    }
    
    // 获取音频配置
    public AudioConfig getAudioConfig() {
        try {
            JSONObject audioConfig = config.getJSONObject("audio");
            AudioConfig audio = new AudioConfig();
            
            audio.maxFileSize = audioConfig.getLong("maxFileSize");
            JSONArray formatsArray = audioConfig.getJSONArray("supportedFormats");
            // Sized from the JSON array; an empty array gives a zero-length formats array, not the
            // defaults.
            String[] formats = new String[formatsArray.length()];
            for (int i = 0; i < formatsArray.length(); i++) {
                // getString throws for a non-string element, which makes the whole audio section
                // fall back to defaults.
                formats[i] = formatsArray.getString(i);
            }
            audio.supportedFormats = formats;
            audio.defaultBitrate = audioConfig.getInt("defaultBitrate");
            
            return audio;
        } catch (JSONException e) {
            Log.e(TAG, "获取音频配置失败，使用默认值", e);
            return getDefaultAudioConfig();
        }
    }
    
    // 获取文件配置
    public FileConfig getFileConfig() {
        try {
            JSONObject fileConfig = config.getJSONObject("file");
            FileConfig file = new FileConfig();
            
            file.maxUploadSize = fileConfig.getLong("maxUploadSize");
            JSONArray extensionsArray = fileConfig.getJSONArray("supportedExtensions");
            // Copied element by element into a plain array, like the audio formats, so callers get
            // a String[].
            String[] extensions = new String[extensionsArray.length()];
            for (int i = 0; i < extensionsArray.length(); i++) {
                extensions[i] = extensionsArray.getString(i);
            }
            file.supportedExtensions = extensions;
            
            return file;
        } catch (JSONException e) {
            Log.e(TAG, "获取文件配置失败，使用默认值", e);
            return getDefaultFileConfig();
        }
    }
    
    // 环境切换方法
    public void switchEnvironment(String newEnvironment) {
        if (config == null) return;
        
        try {
            JSONObject environments = config.getJSONObject("environments");
            // Names not listed under environments are refused and only logged, so
            // currentEnvironment always stays a key the getters can resolve when the file defines
            // it.
            if (environments.has(newEnvironment)) {
                this.currentEnvironment = newEnvironment;
                Log.i(TAG, "环境切换为: " + newEnvironment);
                
                // 通知配置变更
                notifyConfigChanged();
            } else {
                Log.w(TAG, "环境不存在: " + newEnvironment);
            }
        } catch (JSONException e) {
            Log.e(TAG, "切换环境失败", e);
        }
    }
    
    // 读取当前环境中的其他配置项（如 ASR 地址、卡片主机），缺失时返回 fallback
    public String getEnvironmentString(String key, String fallback) {
        // Uses the opt* variants, so a missing section, environment or key returns fallback
        // without throwing or logging.
        JSONObject environments = config.optJSONObject("environments");
        JSONObject envConfig = environments != null ? environments.optJSONObject(currentEnvironment) : null;
        return envConfig != null ? envConfig.optString(key, fallback) : fallback;
    }

    // 工具方法
    public String getCurrentEnvironment() {
        return currentEnvironment;
    }
    
    private String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8 character
        // split across two 1024-byte reads still decodes correctly.
        byte[] buffer = new byte[1024];
        int length;
        
        while ((length = is.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return new String(result.toByteArray(), StandardCharsets.UTF_8);
    }
    
    private void notifyConfigChanged() {
    }
    
    // 默认值方法
    private JSONObject getDefaultConfig() {
        // 返回空的默认配置
        return new JSONObject();
    }
    
    private EnvironmentConfig getDevEnvironmentConfig() {
        return new EnvironmentConfig(
            "http://192.168.8.63:8080",
            30000,
            true,
            "verbose"
        );
    }
    
    private BluetoothConfig getDefaultBluetoothConfig() {
        BluetoothConfig config = new BluetoothConfig();
        config.scanTimeout = 10000;
        config.connectTimeout = 20000;
        config.maxReconnectAttempts = 3;
        return config;
    }
    
    private AudioConfig getDefaultAudioConfig() {
        AudioConfig config = new AudioConfig();
        // 50 × 1024 × 1024 = 52,428,800 bytes; the product fits in an int before widening to long.
        config.maxFileSize = 50 * 1024 * 1024;
        config.supportedFormats = new String[]{"opus", "ogg", "mp3"};
        config.defaultBitrate = 64000;
        return config;
    }
    
    private FileConfig getDefaultFileConfig() {
        FileConfig config = new FileConfig();
        config.maxUploadSize = 50 * 1024 * 1024;
        config.supportedExtensions = new String[]{".opus", ".ogg", ".mp3", ".wav", ".pdf", ".txt"};
        return config;
    }
    
    // 便利方法：获取基础URL
    public static String getBaseUrl(Context context) {
        AppConfigManager manager = getInstance(context);
        // Triggers loading on first use and returns the dev default URL whenever the current
        // environment's entry cannot be read.
        return manager.getCurrentEnvironmentConfig().baseUrl;
    }
    
    // 配置数据类
    public static class EnvironmentConfig {
        public String baseUrl;
        public int apiTimeout;
        public boolean enableDebug;
        public String logLevel;
        
        public EnvironmentConfig(String baseUrl, int apiTimeout, boolean enableDebug, String logLevel) {
            this.baseUrl = baseUrl;
            this.apiTimeout = apiTimeout;
            this.enableDebug = enableDebug;
            this.logLevel = logLevel;
        }
    }
    
    public static class BluetoothConfig {
        public int scanTimeout;
        public int connectTimeout;
        public int maxReconnectAttempts;
    }
    
    public static class AudioConfig {
        public long maxFileSize;
        public String[] supportedFormats;
        public int defaultBitrate;
    }
    
    public static class FileConfig {
        public long maxUploadSize;
        public String[] supportedExtensions;
    }
}
