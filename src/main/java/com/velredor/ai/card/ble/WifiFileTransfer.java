package com.velredor.ai.card.ble;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.velredor.ai.card.config.AppConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * WIFI 快传文件传输。
 * <p>
 * 协议：
 * <ul>
 *   <li>头部 15 字节：ASCII "XnoteWifiHead"，不足右补 0x20（' '）</li>
 *   <li>cmd 1 字节；pad1 2 字节 0x0000</li>
 *   <li>crcl 2 字节：CRC16-IBM（多项式 0xA001，初始 0x0000）</li>
 *   <li>dataLen 4 字节 BE uint</li>
 *   <li>data：dataLen 字节</li>
 *   <li>尾部 16 字节：ASCII "XnoteWifiTail"，右补 0x20</li>
 * </ul>
 *
 * <p>WIFI 连接流程：
 * <ol>
 *   <li>使用 {@link ConnectivityManager#requestNetwork} 申请 {@link WifiNetworkSpecifier}，
 *       由系统弹出 WIFI 切换弹窗。</li>
 *   <li>系统回调 {@code onAvailable}，记录 {@link #boundNetwork} 并绑定进程网络。</li>
 *   <li>通过 {@link Network#getSocketFactory()} 建连卡片主机（当前环境的 cardHost，缺省 192.168.200.1）:8475。</li>
 *   <li>解析下行指令并回调 {@link Delegate}，通过 {@link #sendCommand(byte, byte[])} 发包。</li>
 *   <li>结束后调用 {@link #cancel()} 关闭连接、解绑网络并注销回调。</li>
 * </ol>
 */
public class WifiFileTransfer {

    private static final String TAG = "WifiFileTransfer";

    private static final String WIFI_HEAD = "XnoteWifiHead";
    private static final String WIFI_TAIL = "XnoteWifiTail";
    private static final int HEAD_LEN = 15;
    private static final int TAIL_LEN = 16;

    private static final String FALLBACK_HOST = "192.168.200.1";
    private static final int TCP_PORT = 8475;

    private static volatile WifiFileTransfer instance;

    public static WifiFileTransfer getInstance() {
        if (instance == null) {
            synchronized (WifiFileTransfer.class) {
                if (instance == null) {
                    instance = new WifiFileTransfer();
                }
            }
        }
        return instance;
    }

    public interface Delegate {
        void transferDidReceiveCommand(byte cmd, byte[] data);
        void transferDidOccurError(Exception e);
        void transferConnectionDidComplete(Exception e);
        void transferConnectionDidClose(String reason);
        void transferConnectionDidCancel();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Delegate delegate;

    private Context appContext;
    private Context requestContext;
    private String pendingSsid;
    private String pendingPassword;
    private boolean retriedWithHiddenSsid;

    private ConnectivityManager.NetworkCallback networkCallback;
    private volatile boolean searching;
    private volatile Network boundNetwork;

    private Socket socket;
    private OutputStream outputStream;
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    private Thread receiveThread;
    private volatile boolean running;

    private WifiFileTransfer() {
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * 申请 WIFI 特定网络。
     */
    public void joinDeviceWifi(@NonNull Context context, @NonNull String ssid, @NonNull String password) {
        this.requestContext = context;
        this.appContext = context.getApplicationContext();
        this.pendingSsid = sanitizeCredential(ssid);
        this.pendingPassword = sanitizeCredential(password);
        retriedWithHiddenSsid = false;

        // 防重复触发：上次 requestNetwork 尚未回调前，避免再次弹系统切换弹窗
        if (searching) {
            Log.i(TAG, "[joinDeviceWifi] already searching, skip redundant request");
            return;
        }

        Log.i(TAG, "[joinDeviceWifi] start, ssid=" + pendingSsid
                + ", pwdLen=" + (pendingPassword != null ? pendingPassword.length() : -1)
                + ", sdk=" + Build.VERSION.SDK_INT
                + ", ctx=" + context.getClass().getName());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.w(TAG, "[joinDeviceWifi] failed: SDK < Q (" + Build.VERSION.SDK_INT + ")");
            notifyComplete(new UnsupportedOperationException("当前系统暂不支持 WIFI 快传（需要 Android 10+）"));
            return;
        }
        if (!isLocationServiceEnabled(context)) {
            Log.w(TAG, "[joinDeviceWifi] failed: location service disabled");
            notifyComplete(new SecurityException("系统定位服务未开启，请先开启定位后重试"));
            return;
        }
        if (!hasWifiJoinPermission(context)) {
            Log.w(TAG, "[joinDeviceWifi] failed: missing runtime permission for WifiNetworkSpecifier");
            notifyComplete(new SecurityException("缺少 WIFI 连接权限，请在系统设置中开启“位置信息”和“附近设备/WiFi”权限后重试"));
            return;
        }

        if (boundNetwork != null && socket != null && socket.isConnected() && !socket.isClosed()) {
            Log.i(TAG, "[joinDeviceWifi] already connected, skip");
            notifyComplete(null);
            return;
        }

        if (pendingSsid == null || pendingSsid.isEmpty() || pendingPassword == null || pendingPassword.length() < 8) {
            Log.w(TAG, "[joinDeviceWifi] failed: invalid wifi credentials, ssid=" + pendingSsid
                    + ", pwdLen=" + (pendingPassword != null ? pendingPassword.length() : -1));
            notifyComplete(new IllegalArgumentException("卡片 WIFI 信息无效，请重新连接设备后重试"));
            return;
        }

        searching = true;
        requestNetworkInternal(false);
    }

    private void requestNetworkInternal(boolean hiddenSsid) {
        Context context = requestContext;
        if (context == null) {
            notifyComplete(new IllegalStateException("WIFI 请求上下文为空"));
            return;
        }

        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder()
                .setSsid(pendingSsid)
                .setWpa2Passphrase(pendingPassword);
        if (hiddenSsid) {
            builder.setIsHiddenSsid(true);
        }
        WifiNetworkSpecifier specifier = builder.build();

        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.e(TAG, "[joinDeviceWifi] failed: ConnectivityManager is null");
            notifyComplete(new IllegalStateException("ConnectivityManager 不可用"));
            return;
        }

        unregisterNetworkCallback(cm);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                Log.i(TAG, "[NetworkCallback] onAvailable, network=" + network);
                boundNetwork = network;
                searching = false;
                cm.bindProcessToNetwork(network);
                Log.i(TAG, "[NetworkCallback] bindProcessToNetwork done");
                Log.i(TAG, "[NetworkCallback] delay 1000ms then start TCP");
                // 网络可用后延迟 1s 再建立 TCP 连接（其间 cancel 或断网则不再连接）
                mainHandler.postDelayed(() -> {
                    if (boundNetwork == network) startTcpConnection(network);
                }, 1000);
            }

            @Override
            public void onUnavailable() {
                Log.e(TAG, "[NetworkCallback] onUnavailable, hiddenSsid=" + hiddenSsid
                        + ", ssid=" + pendingSsid);
                if (!hiddenSsid && !retriedWithHiddenSsid) {
                    // 首次失败后按隐藏 SSID 再发起一次连接请求
                    retriedWithHiddenSsid = true;
                    Log.w(TAG, "[NetworkCallback] retry with hiddenSsid=true");
                    requestNetworkInternal(true);
                    return;
                }
                searching = false;
                notifyComplete(new IOException("卡片 WIFI 不可用，请确认热点名称/密码正确并靠近设备"));
            }

            @Override
            public void onLost(@NonNull Network network) {
                Log.w(TAG, "[NetworkCallback] onLost, network=" + network);
                boundNetwork = null;
                cm.bindProcessToNetwork(null);
                closeSocketInternal();
                if (delegate != null) {
                    mainHandler.post(() -> delegate.transferConnectionDidClose("WIFI 已断开"));
                }
            }
        };

        try {
            Log.i(TAG, "[joinDeviceWifi] calling ConnectivityManager.requestNetwork..., hiddenSsid=" + hiddenSsid);
            cm.requestNetwork(request, networkCallback,
                    60 * 1000);
        } catch (Exception e) {
            Log.e(TAG, "[joinDeviceWifi] requestNetwork exception", e);
            searching = false;
            notifyComplete(e);
        }
    }

    /**
     * 使用系统级 Network 通过 SocketFactory 建连 TCP。
     */
    private void startTcpConnection(final Network network) {
        String host = AppConfigManager.getInstance(appContext).getEnvironmentString("cardHost", FALLBACK_HOST);
        Log.i(TAG, "[startTcpConnection] connecting to " + host + ":" + TCP_PORT);
        Thread t = new Thread(() -> {
            try {
                Socket s = network.getSocketFactory().createSocket();
                s.connect(new InetSocketAddress(host, TCP_PORT), 5000);
                socket = s;
                outputStream = s.getOutputStream();
                running = true;
                Log.i(TAG, "[startTcpConnection] TCP connected, start receive loop");
                startReceiveLoop(s);
                notifyComplete(null);
            } catch (Exception e) {
                Log.e(TAG, "[startTcpConnection] TCP connect failed", e);
                notifyComplete(e);
            }
        }, "WifiFileTransfer-Connect");
        t.setDaemon(true);
        t.start();
    }

    // ==================== 接收 ====================

    private void startReceiveLoop(final Socket s) {
        receiveThread = new Thread(() -> {
            byte[] temp = new byte[8192];
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            try {
                InputStream in = s.getInputStream();
                while (running && !s.isClosed()) {
                    int n = in.read(temp);
                    if (n < 0) {
                        notifyClose("连接由远端关闭 (EOF)");
                        return;
                    }
                    if (n == 0) continue;
                    if (buffer.remaining() < n) {
                        ByteBuffer grown = ByteBuffer.allocate(buffer.capacity() * 2 + n);
                        ((Buffer) buffer).flip();
                        grown.put(buffer);
                        buffer = grown;
                    }
                    buffer.put(temp, 0, n);
                    buffer = parseBuffer(buffer);
                }
            } catch (IOException e) {
                if (running) {
                    notifyError(e);
                }
            }
        }, "WifiFileTransfer-Recv");
        receiveThread.setDaemon(true);
        receiveThread.start();
    }

    private ByteBuffer parseBuffer(ByteBuffer buffer) {
        byte[] headBytes = WIFI_HEAD.getBytes(StandardCharsets.UTF_8);
        while (true) {
            int size = buffer.position();
            if (size < HEAD_LEN + 1 + 2 + 2 + 4 + TAIL_LEN) return buffer;
            byte[] data = buffer.array();

            int headIdx = indexOf(data, 0, size, headBytes);
            if (headIdx < 0) {
                ((Buffer) buffer).clear();
                return buffer;
            }
            if (headIdx > 0) {
                int remaining = size - headIdx;
                System.arraycopy(data, headIdx, data, 0, remaining);
                ((Buffer) buffer).position(remaining);
                size = remaining;
                if (size < HEAD_LEN + 1 + 2 + 2 + 4 + TAIL_LEN) return buffer;
            }

            int dataLen = ((data[HEAD_LEN + 1 + 2 + 2] & 0xFF) << 24)
                    | ((data[HEAD_LEN + 1 + 2 + 2 + 1] & 0xFF) << 16)
                    | ((data[HEAD_LEN + 1 + 2 + 2 + 2] & 0xFF) << 8)
                    | (data[HEAD_LEN + 1 + 2 + 2 + 3] & 0xFF);
            if (dataLen < 0 || dataLen > buffer.capacity()) {
                ((Buffer) buffer).clear();
                return buffer;
            }
            int frameSize = HEAD_LEN + 1 + 2 + 2 + 4 + dataLen + TAIL_LEN;
            if (size < frameSize) return buffer;

            byte cmd = data[HEAD_LEN];
            byte[] payload = new byte[dataLen];
            if (dataLen > 0) {
                System.arraycopy(data, HEAD_LEN + 1 + 2 + 2 + 4, payload, 0, dataLen);
            }

            if (delegate != null) {
                Log.i(TAG, "[parseBuffer] dispatch cmd=0x"
                        + Integer.toHexString(cmd & 0xFF)
                        + " dataLen=" + dataLen);
                mainHandler.post(() -> delegate.transferDidReceiveCommand(cmd, payload));
            }

            int remaining = size - frameSize;
            if (remaining > 0) {
                System.arraycopy(data, frameSize, data, 0, remaining);
            }
            ((Buffer) buffer).position(remaining);
        }
    }

    private static int indexOf(byte[] haystack, int start, int end, byte[] needle) {
        outer:
        for (int i = start; i <= end - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ==================== 发送 ====================

    public void sendCommand(final byte cmd, final byte[] data) {
        final Socket s = socket;
        final OutputStream out = outputStream;
        if (s == null || out == null || s.isClosed()) {
            Log.w(TAG, "[sendCommand] 失败：TCP 未建立"
                    + " (socket=" + s + ", out=" + out + ")");
            return;
        }
        final byte[] packet = buildPacket(cmd, data);
        Log.i(TAG, "[sendCommand] cmd=0x"
                + Integer.toHexString(cmd & 0xFF)
                + " payloadLen=" + (data != null ? data.length : 0)
                + " packetLen=" + packet.length);
        // 指令按序在同一发送线程写出，关闭连接也排在其后
        sendExecutor.execute(() -> {
            try {
                out.write(packet);
                out.flush();
                Log.i(TAG, "[sendCommand] cmd=0x"
                        + Integer.toHexString(cmd & 0xFF) + " sent success");
            } catch (IOException e) {
                if (running) {
                    Log.e(TAG, "[sendCommand] 写入失败", e);
                    notifyError(e);
                } else {
                    Log.i(TAG, "[sendCommand] Socket closed during shutdown, ignoring");
                }
            }
        });
    }

    private byte[] buildPacket(byte cmd, byte[] data) {
        int dataLen = data != null ? data.length : 0;
        int total = HEAD_LEN + 1 + 2 + 2 + 4 + dataLen + TAIL_LEN;
        ByteBuffer bb = ByteBuffer.allocate(total).order(ByteOrder.BIG_ENDIAN);
        bb.put(asciiPadRight(WIFI_HEAD, HEAD_LEN, (byte) 0x20));
        bb.put(cmd);
        bb.putShort((short) 0);
        bb.putShort((short) crc16IBM(data != null ? data : new byte[0]));
        bb.putInt(dataLen);
        if (dataLen > 0) bb.put(data);
        bb.put(asciiPadRight(WIFI_TAIL, TAIL_LEN, (byte) 0x20));
        return bb.array();
    }

    private static byte[] asciiPadRight(String s, int len, byte pad) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) out[i] = pad;
        byte[] src = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(src, 0, out, 0, Math.min(src.length, len));
        return out;
    }

    /**
     * CRC16-IBM：多项式 0xA001，初始 0x0000。
     */
    private static int crc16IBM(byte[] data) {
        int crc = 0x0000;
        for (byte b : data) {
            crc ^= (b & 0xFF);
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >>> 1) ^ 0xA001;
                } else {
                    crc = crc >>> 1;
                }
            }
        }
        return crc & 0xFFFF;
    }

    // ==================== 生命周期 ====================

    public void cancel() {
        running = false;
        searching = false;
        closeSocketInternal();
        if (appContext != null) {
            ConnectivityManager cm = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.bindProcessToNetwork(null);
                unregisterNetworkCallback(cm);
            }
        }
        boundNetwork = null;
        if (delegate != null) mainHandler.post(() -> delegate.transferConnectionDidCancel());
    }

    private void unregisterNetworkCallback(ConnectivityManager cm) {
        if (networkCallback != null) {
            try {
                cm.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException ignored) {
            }
            networkCallback = null;
        }
    }

    private void closeSocketInternal() {
        final OutputStream out = outputStream;
        final Socket s = socket;
        outputStream = null;
        socket = null;
        sendExecutor.execute(() -> {
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
            try {
                if (s != null) s.close();
            } catch (IOException ignored) {
            }
        });
    }

    // ==================== 回调主线程 ====================

    private void notifyComplete(final Exception err) {
        if (delegate == null) return;
        mainHandler.post(() -> delegate.transferConnectionDidComplete(err));
    }

    private void notifyClose(final String reason) {
        if (delegate == null) return;
        mainHandler.post(() -> delegate.transferConnectionDidClose(reason));
    }

    private void notifyError(final Exception e) {
        if (delegate == null) return;
        mainHandler.post(() -> delegate.transferDidOccurError(e));
    }

    private boolean hasWifiJoinPermission(@NonNull Context context) {
        boolean fineLocationGranted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean nearbyGranted = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.NEARBY_WIFI_DEVICES)
                    == PackageManager.PERMISSION_GRANTED;
            return fineLocationGranted && nearbyGranted;
        }
        return fineLocationGranted;
    }

    /**
     * 去除 SSID/密码首尾空白及尾部的 {@code '\0'}。
     */
    private static String sanitizeCredential(@Nullable String s) {
        if (s == null) {
            return null;
        }
        int start = 0;
        int end = s.length();
        while (start < end && Character.isWhitespace(s.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        String t = s.substring(start, end);
        while (t.endsWith("\u0000")) {
            t = t.substring(0, t.length() - 1);
        }
        return t;
    }

    private static boolean isLocationServiceEnabled(@NonNull Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return manager.isLocationEnabled();
            }
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
            return false;
        }
    }
}
