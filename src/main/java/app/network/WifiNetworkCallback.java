/*
 * Handles system network callbacks, and only onAvailable does work beyond the superclass call.
 * When a network becomes available, onAvailable checks that its capabilities can be read and that
 * the application's operation mode is nonzero. Before Android 12 it then reads the Wi-Fi signal
 * level and SSID for Wi-Fi-only networks. Finally it starts a MyAppJobIntentService action:
 * directly on Android 10 and later, and otherwise only when the active network reports connected.
 * The constructor's context serves every system lookup, and its application object must be a
 * MyApplication.
 */
package app.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.MyAppJobIntentService;

public class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {

    private final String tag = getClass().getSimpleName();

    private final Context context;

    public WifiNetworkCallback(Context context) {
        this.context = context;
    }

    /**
     * <pre>
     * 当手机的一个网络准备好时调用
     * </pre>
     */
    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);

        // If either the service or the capabilities are missing, the callback ends before the
        // operation-mode check, so no service action starts.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) return;
        NetworkCapabilities networkCapabilities;
        if ((networkCapabilities = connMgr.getNetworkCapabilities(network)) == null) return;

        // The cast throws ClassCastException unless the application object is a MyApplication.
        // Mode 0 skips both the Wi-Fi reads and the service start.
        int operationMode = ((MyApplication) context.getApplicationContext()).getOperationMode();
        if (operationMode == 0) return;

        // A network reporting both Wi-Fi and cellular transports does not enter this branch.
        if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) { // 连接WIFI
            int signalLevel;
            // Runs only below Android 12 (API 31); on S and newer no Wi-Fi details are read.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiMgr != null) {
                    WifiInfo wifiInfo;
                    if (wifiMgr.getConnectionInfo() != null) {
                        // Buckets the RSSI into 5 levels, numbered 0 to 4.
                        signalLevel = WifiManager.calculateSignalLevel(wifiMgr.getConnectionInfo().getRssi(), 5);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // 28
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            wifiInfo = wifiMgr.getConnectionInfo();
                            if (wifiInfo != null) {
                                wifiInfo.getSSID();
                            }
                        }
                    } else {
                        wifiInfo = wifiMgr.getConnectionInfo();
                        if (wifiInfo != null) {
                            wifiInfo.getSSID();
                        }
                    }
                }
            }
        }

        // From Android 10 (API 29), every network that gets past the checks above starts the
        // action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MyAppJobIntentService.startAction(context, "com.cyvenex.geo_quest.geofamily.action.JBISCNCTVTYCHGYNSL");
        } else {
            // getActiveNetworkInfo describes the default network, which need not be the network
            // passed in. With no default network, nothing starts.
            NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
            if (netInfo == null) return;
            if (netInfo.isConnected()) {
                MyAppJobIntentService.startAction(context, "com.cyvenex.geo_quest.geofamily.action.JBISCNCTVTYCHGYNSL");
            }
        }
    }

    /**
     * <pre>
     * 当一个网络状态的属性改变时调用（例如拥有调用者或支持的功能的变化）
     * </pre>
     */
    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);

        boolean hasWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        boolean hasCell = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /**
     * <pre>
     * 当连接改变时调用
     * </pre>
     */
    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties);
    }

    /**
     * <pre>
     * 在网络失去连接前调用的方法
     * </pre>
     */
    @Override
    public void onLosing(Network network, int maxMsToLive) {
        super.onLosing(network, maxMsToLive);
    }

    /**
     * <pre>
     * 当一个网络断开连接时调用
     * </pre>
     */
    @Override
    public void onLost(Network network) {
        super.onLost(network);
    }

    /**
     * <pre>
     * 当请求一个网络不能被满足时调用
     * </pre>
     */
    @Override
    public void onUnavailable() {
        super.onUnavailable();
    }
}
