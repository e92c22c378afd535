/*
 * Runs the main screen of a VPN client: it starts and stops one of several tunnel back-ends and
 * shows the connection state through a status text and a power-button animation. The power button
 * asks for VPN permission and then calls connectVpn. In high-filter mode, connectVpn branches on
 * the protocol type chosen in the spinner: V2Ray links loaded through connectServer, OpenVPN after
 * a UDP/TCP dialog, a private VPN service, or a stunnel task. Otherwise it uses OpenVPN with the
 * per-country settings read in startOpenVpn. Server settings are read from default
 * SharedPreferences under keys that end in a server or selection index. The fields serverIndex,
 * disconnected and connecting are shared with helper listener and task classes, and stopAllVpn
 * tears down whichever services are found running.
 */
package com.valtavo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.config.AdConfigDefaults;
import app.config.CancelListener;
import app.config.ConfigCrypto;
import app.config.MarketLaunchListener;
import app.config.PromoHelper;
import app.config.ServerFetcher;
import app.config.StunnelStartTask;
import app.config.UpdateDismissListener;

import com.airbnb.lottie.LottieAnimationView;
import com.alvaza.mci.vpn.PrivateVpnService;
import com.alvaza.vpn.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.utils.MyApplication;
import com.v2ray.ang.service.V2RayServiceManager;
import com.v2ray.ang.service.V2RayVpnService;
import com.v2ray.ang.util.AngConfigManager;
import com.v2ray.ang.util.MessageUtil;
import com.v2ray.ang.util.MmkvManager;
import com.v2ray.ang.util.Utils;
import com.v2ray.ang.viewmodel.MainViewModel;

import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;

import dt.blinkt.openvpn.core.VpnStatus;

import app.ui.ConnectStateTimer;
import app.ui.ProtocolSelectListener;
import app.ui.ImageListAdapter;
import app.ui.PermissionRequestListener;
import app.ui.ShareAppClickListener;
import app.ui.ServersChangeListener;
import app.ui.ShareClickListener;
import app.ui.StartupDelayTask;
import app.ui.VpnConnectTask;
import app.ui.VpnStateListener;
import app.ui.VpnStateReceiver;
import app.ui.AdCountDownTimer;

import hotchemi.android.rate.AppRate;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

import guide.PopupDialog;

public class MainActivity2 extends AppCompatActivity {
    /**
     * Static so the static setStatus and helper classes can write to it; it holds the view of the
     * most recently created instance, and setStatus fails with a NullPointerException if called
     * before onCreate assigns it.
     */
    public static TextView statusText;
    /**
     * Static for the same reason as statusText; frame 44 is used throughout as the resting frame
     * of both the on and off animations.
     */
    public static LottieAnimationView powerAnimation;
    public ImageView locationImage;
    /**
     * Selection captured just before an ad with code 400 is shown, so onActivityResult for request
     * 400 can tell whether the user picked a different location meanwhile.
     */
    public int savedCountryIndex = 0;
    public int configCount;
    public FrameLayout adContainer;
    public SharedPreferences prefs;
    /**
     * Position in MyApplication.entries that connectServer tries next; mode -1 and stopAllVpn
     * reset it to 0, and protocol type 2 sets it to 1; connectServer itself never advances it.
     */
    public int serverIndex = 0;
    public MainViewModel viewModel;
    /**
     * countryNames, protocolNames and flagIcons are parallel arrays indexed by spinner position,
     * which doubles as the protocol type; position 3, for example, shows the mci icon with "MCI"
     * and "V2ray", and updateLayout and connectVpn handle it like position 0 except that it stores
     * pref_fragment_enabled as true.
     */
    public final String[] countryNames = {
            "Global", "Global", "Global", "MCI","MCI"};
    public final String[] protocolNames = {
            "V2ray", "OpenVpn", "STunnel", "V2ray","STunnel"};
    public final int[] flagIcons = {
            R.drawable.global, R.drawable.global,R.drawable.global, R.drawable.mci,
            R.drawable.mci};

    /**
     * Despite its name, this spinner selects the protocol type; onCreate sets its initial position
     * from MyApplication.getProtocolType and it anchors the first-run guide popup.
     */
    public Spinner countrySpinner;
    /** The spinner position that ProtocolSelectListener is about to store as protocolType. */
    public int selectedProtocol;
    /** How many servers updateServerInfo has finished measuring. */
    public volatile int finishedPings = 0;
    /**
     * Registered with the de.blinkt status class by updateLayout for protocol type 1 and for
     * normal mode, and removed in onDestroy.
     */
    public VpnStateListener openVpnStateListener;
    /**
     * Registered with the dt.blinkt status class for protocol type 4 only, and removed in
     * onDestroy.
     */
    public VpnStateReceiver vpnStatusListener;



    /**
     * Mode 0 only starts the asynchronous ServerFetcher and returns; mode -1 restarts from the
     * first server, and any other value retries the current serverIndex. The server link is read
     * from prefs, imported into the V2Ray store after clearing it, V2Ray is started, and a real
     * ping test runs five seconds later.
     */
    public final void connectServer(int mode) {
        if (mode == 0) {
            // fetch the server configs first
            new ServerFetcher(this).execute("");
            statusText.setText(R.string.downloading);
            return;
        }
        if (mode == -1) {
            // restart from the first server
            serverIndex = 0;
        }
        // number of configured servers
        int configTotal = prefs.getInt("config_count", 1);

        // Ends the attempt when there is no entry list, no configured server, or every server has
        // been tried; with config_count 3, serverIndex 3 means indexes 0, 1 and 2 were used, so
        // the disconnected state is shown.
        if (MyApplication.entries == null || configTotal == 0 || serverIndex == configTotal) {
            onDisconnected();
            statusText.setText(getString(R.string.disconnect2));
            return;
        }
        int selected = prefs.getInt("selected", 0);

        if (!powerAnimation.isAnimating()) {
            powerAnimation.playAnimation();
        }
        // Shows 1-based numbers: selected 0 and serverIndex 2 give "Package 1 ,server 3".
        statusText.setText(getString(R.string.Connecting) + " Package " + (selected + 1) + " ,server " + (serverIndex + 1));

        //stop connection
        if (PromoHelper.isVpnRunning(this))
            MessageUtil.INSTANCE.sendMsg2Service(MainActivity2.this, 4, "");

        // Clears both the stored server list and the view model cache so that the only server
        // present is the one imported below, and startV2Ray uses it.
        MmkvManager.INSTANCE.removeAllServer();
        // viewModel exists only after initViewModel, which updateLayout calls for protocol types 0
        // and 3, the same types whose connectVpn branch reaches this method.
        viewModel.getServersCache().clear();
        //create config
        if (serverIndex < configTotal) {
            // The key suffix is the entry value at serverIndex, not serverIndex itself; a missing
            // key yields an empty string.
            String link = prefs.getString("link" + MyApplication.entries.get(serverIndex), "").trim();

            // Turns literal backslash-n pairs into real newlines, so several links saved on one
            // line are imported as separate lines.
            String config = link.replace("\\n", "\n");

            // Text starting with "{" is treated as a complete JSON configuration; anything else
            // goes through the batch link importer.
            if (!config.trim().startsWith("{"))
                AngConfigManager.INSTANCE.importBatchConfig(config, "", false);
            else
                viewModel.appendCustomConfigServer(config);

            viewModel.reloadServerList();
            V2RayServiceManager.INSTANCE.startV2Ray(MainActivity2.this);
            // test the ping and keep the animation running
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    viewModel.testCurrentServerRealPing();
                    if (!powerAnimation.isAnimating()) {
                        powerAnimation.playAnimation();
                    }
                }
            }, 5000);
        }
    }




    public int configCount2;
    /**
     * Set by the two buttons of showProtocolDialog just before startConnection reads it.
     */
    public boolean useUdp = true;

    /**
     * Static so dialog callbacks can start the connection for a given activity. Reads the
     * per-server fields using the selected index as a key suffix. The stored key for the host is
     * spelled "hoast", and the same spelling is used in startOpenVpn. A failed start shows the
     * disconnected state.
     */
    public static void startConnection(MainActivity2 context) {
        context.connecting = true;
        try {
            int selected = MyApplication.getSelected();

            int primaryProtocol = context.prefs.getInt("type" + selected, 0);
            String host = context.prefs.getString("hoast" + selected, "").trim();
            String user = context.prefs.getString("user" + selected, "").trim();
            String pass = context.prefs.getString("pass" + selected, "").trim();
            String flag = context.prefs.getString("flag" + selected, "").trim();
            if (primaryProtocol == 0) {
                new Thread(new VpnConnectTask(context, host, flag, user, pass)).start();
            } else {
                // Decodes a fixed Base64 constant that is passed as the key password to
                // OpenVpnApi.startVpn together with the literal key name.
                String password = new String(Base64.decode("YmJ2cG4yMDIz", Base64.DEFAULT));

                // Only exact "proto udp" substrings in the stored config text are rewritten, so a
                // config that spells the directive differently stays on UDP.
                if (!context.useUdp)
                    host = host.replace("proto udp", "proto tcp");
                OpenVpnApi.startVpn(MyApplication.instance, host, flag, "mKeyPassword", password);

            }
        } catch (Exception e) {
            context.onDisconnected();
        }
    }

    /**
     * The dialog cannot be dismissed without a choice; its non-English text describes UDP as the
     * fast option and TCP as the reliable one, and either button sets useUdp before connecting.
     */
    public final void showProtocolDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("نوع اتصال OPENVPN");
        // Set the alert dialog message
        builder.setMessage("1-UDP: اتصال سریع  \n 2-TCP: اتصال مطمئن");

        // Set the positive button (UDP) with a click listener
        builder.setPositiveButton("UDP", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When UDP button is clicked, handle the action
                useUdp = true;
                startConnection(MainActivity2.this);
                // Dismiss the dialog
                dialog.dismiss();
            }
        });

        // Set the negative button (TCP) with a click listener
        builder.setNegativeButton("TCP", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When TCP button is clicked, handle the action
                useUdp = false;
                startConnection(MainActivity2.this);
                // Dismiss the dialog
                dialog.dismiss();
            }
        });

        // Create and show the alert dialog
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Can be called from background threads: the flag and preference read happen directly, while
     * every view change is posted through runOnUiThread. Cancelling notifications clears any the
     * app still shows.
     */
    public final void onDisconnected() {
        disconnected = true;
        // configCount2 is refreshed here with a default of 0 when config_count is absent.
        configCount2 = prefs.getInt("config_count", 0);
        try {
            NotificationManagerCompat.from(getApplicationContext()).cancelAll();
        }catch (Exception e){
            e.printStackTrace();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    setStatus(getString(R.string.Disconnected));

                    // The order matters: loading the off animation, cancelling playback and then
                    // setting frame 44 leaves the button at rest instead of playing the new
                    // animation.
                    powerAnimation.setAnimation("power-button2.json");

                    powerAnimation.cancelAnimation();
                    powerAnimation.setFrame(44);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Looks the view up again on every call. Its click handler remembers the current selection,
     * drops the connection and shows an ad with code 400; onActivityResult compares the selection
     * afterwards.
     */
    public final void showLocationButton(boolean isVisible) {
        locationImage = findViewById(R.id.ImageViewLoc);
        if (isVisible) {
            locationImage.setVisibility(View.VISIBLE);
            locationImage.setOnClickListener(locationClick -> {
                savedCountryIndex = MyApplication.getSelected();
                onDisconnected();
                stopAllVpn();
                AdConfigDefaults.showAd(400);
            });
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the flag code stored under "flag" + selected, default "us". It finds the drawable
     * whose name matches that code and builds the country name from it: "us" becomes a Locale with
     * country US, whose display name is "United States" in an English locale.
     */
    public final void updateCountryView() {
        ImageView imageView = findViewById(R.id.iv_flag);
        TextView textView = findViewById(R.id.tv_country_name);
        int vpnTask = prefs.getInt("VpnZTask", 0);
        int selected = MyApplication.getSelected();

        String flag = prefs.getString("flag" + selected, "us");
        imageView.setImageResource(getResources().getIdentifier("drawable/" + flag, null, getPackageName()));
        textView.setText(new Locale("", flag).getDisplayCountry().trim());


    }

    /**
     * High-filter mode shows the protocol spinner and registers the listener needed by the current
     * protocol type. Normal mode uses OpenVPN with a country picker. Each call registers a new
     * listener, so calling it again adds one more listener; onDestroy removes the last ones.
     */
    public final void updateLayout() {
        // This local view shadows the locationImage field, which is only assigned inside
        // showLocationButton.
        ImageView locationImage = findViewById(R.id.ImageViewLoc);
        ImageView flag = findViewById(R.id.iv_flag);
        TextView countryName = findViewById(R.id.tv_country_name);
        Spinner selectCountry = findViewById(R.id.Spinner1);
        ImageView unfoldImage = findViewById(R.id.ImageView_unfold);

        if (MyApplication.isHighFiltered()) {
            locationImage.setVisibility(View.VISIBLE);

            selectCountry.setVisibility(View.VISIBLE);

            flag.setVisibility(View.GONE);
            countryName.setVisibility(View.GONE);
            unfoldImage.setVisibility(View.GONE);

            // Types 0 and 3 need the V2Ray view model, types 1 and 4 register status listeners
            // with two different status classes, and type 2 needs neither and hides the location
            // button.
            switch (MyApplication.getProtocolType()) {
                case 0:
                    initViewModel();
                    showLocationButton(true);
                    break;
                case 1:
                    // openvpn.de
                    openVpnStateListener = new VpnStateListener(this);
                    de.blinkt.openvpn.core.VpnStatus.addStateListener(openVpnStateListener);

                    showLocationButton(true);
                    break;
                case 2:
                    showLocationButton(false);
                    break;
                case 3:
                    initViewModel();
                    showLocationButton(true);
                    break;
                case 4:
                    vpnStatusListener = new VpnStateReceiver(this);
                    VpnStatus.addStateListener(vpnStatusListener);
                    showLocationButton(false);
                    break;
            }
            // The guide appears once: the flag is committed right after the popup is shown, so
            // later launches skip it. The popup is anchored to countrySpinner, which onCreate
            // assigns before calling updateLayout.
            if (!prefs.getBoolean("hasShowGuide", false)) {
                String title = getString(R.string.protocols1);
                String contentText = getString(R.string.protocols_change1);

                PopupDialog popupDialog = new PopupDialog(MainActivity2.this,countrySpinner);
                popupDialog.gravity = 1;
                popupDialog.dismissType = 3;
                popupDialog.pointerType = 1;

                float density = getResources().getDisplayMetrics().density;

                popupDialog.setTitle(title);
                if (contentText != null) {
                    popupDialog.setContentText(contentText);
                }
                popupDialog.guideListener = new ServersChangeListener(this);
                popupDialog.showGuide();
                prefs.edit().putBoolean("hasShowGuide", true).commit();
            }
        } else {
            // openvpn.de
            openVpnStateListener = new VpnStateListener(this);
            de.blinkt.openvpn.core.VpnStatus.addStateListener(openVpnStateListener);

            locationImage.setVisibility(View.GONE);

            selectCountry.setVisibility(View.GONE);

            flag.setVisibility(View.VISIBLE);
            countryName.setVisibility(View.VISIBLE);
            unfoldImage.setVisibility(View.VISIBLE);
            LinearLayout linearLayout = findViewById(R.id.ll_Choose_country);
            // Tapping the country row remembers the current selection and shows an ad with code
            // 400; if the selection has changed when request 400 returns, the connection is
            // dropped and the country view is refreshed.
            linearLayout.setOnClickListener(chooseCountryClick -> {
                savedCountryIndex = MyApplication.getSelected();
                AdConfigDefaults.showAd(400);
            });


            updateCountryView();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published for static users such as the token path in startOpenVpn, which passes
        // MyApplication.mainActivity as the context.
        MyApplication.mainActivity = MainActivity2.this;
        new OpenVPNThread();
        String decodedPackageName = new String(Base64.decode("Y29tLmNhbmR5LnZwbg", 0));
        // runs before setContentView, so a foreign package name fails here
        if (!getPackageName().equals(decodedPackageName)) {
            Button button = findViewById(R.id.BtnLogin);
            button.setText("hghfs6V");
        }
        setContentView(R.layout.activity_main2);
        // prefs is assigned here and almost every other method reads it, so none of them may run
        // before this point.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        adContainer = findViewById(R.id.FrameLayoutAd);
        powerAnimation = findViewById(R.id.lottie);
        statusText = findViewById(R.id.TextView4);

        // Power button: if a VPN is running, it shows the disconnected state and goes through the
        // ad flow with code 200. Otherwise it asks for VPN permission first; request code 1 calls
        // connectVpn from onActivityResult once the user allows it.
        powerAnimation.setOnClickListener(v -> {
            boolean isVpnRunning = PromoHelper.isVpnRunning(this);
            if (isVpnRunning) {
                powerAnimation.setAnimation("power-button2.json");
                setStatus(getString(R.string.Disconnected));

                AdConfigDefaults.showAd(200);

                powerAnimation.cancelAnimation();
                powerAnimation.setFrame(44);
            } else {
                setStatus("");
                powerAnimation.setAnimation("power-button.json");
                powerAnimation.setFrame(44);

                // VpnService.prepare returns null once the user has already granted VPN
                // permission, so the prompt is skipped and connectVpn runs at once.
                Intent prepare = VpnService.prepare(MainActivity2.this);
                if (prepare != null) {
                    startActivityForResult(prepare, 1);
                } else {
                    connectVpn();
                }
                // Runs in both permission cases, so the animation also plays while the system
                // permission prompt is open.
                powerAnimation.playAnimation();
            }
        });

        new AdCountDownTimer(this, 15000).start();
        try {
            // Rating prompt conditions: no minimum install days, a launch count of 10 and a
            // reminder interval of 4; failures are only logged.
            AppRate.with(this).
                    setInstallDays(0).
                    setLaunchTimes(10).
                    setRemindInterval(4).
                    setShowLaterButton(true).
                    monitor();
            AppRate.showRateDialogIfMeetsConditions(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sets the initial button and status from whether a VPN is already running, without
        // changing any connection.
        boolean isVpnRunning = PromoHelper.isVpnRunning(this);
        if (isVpnRunning) {
            powerAnimation.setAnimation("power-button.json");
            powerAnimation.setFrame(44);
            setStatus(getString(R.string.Connected));
        } else {
            powerAnimation.setAnimation("power-button2.json");
            powerAnimation.setFrame(44);
            setStatus(getString(R.string.Disconnected));
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Update check: "V_" holds the offered version; an update exists when it starts with "p_"
        // or parses to a number above versionCode. With V_ "57" and versionCode 55 the dialog
        // appears; the default "0" or unparsable text means no update.
        String V = pref.getString("V_", "0").trim();
        String store = pref.getString("V_pn_", "g").trim();
        String V_pn_check = pref.getString("V_pn_check", "0");
        int V_force = pref.getInt("V_force", 0);
        int V_again = pref.getInt("V_again", 0);
        String thispackage = getPackageName();
        int version = 0;
        try {
            version = getPackageManager().getPackageInfo(thispackage, 0).versionCode;
        } catch (Exception e) {
        }
        boolean hasUpdate;
        try {
            hasUpdate = V.startsWith("p_") || Integer.parseInt(V) > version;
        } catch (Exception e) {
            hasUpdate = false;
        }
        if (hasUpdate) {
            // Shown unless V_again is 1 and the user has turned "showupdate" off; a nonzero
            // V_force makes the dialog non-cancelable and removes its cancel button.
            if (V_again != 1 || pref.getBoolean("showupdate", true)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.strUpdate));
                builder.setMessage(getString(R.string.strNewUpdate));
                builder.setCancelable(V_force == 0);
                if (V_force == 0)
                    builder.setNegativeButton(getString(R.string.strCancel), new CancelListener());
                if (V_again == 1)
                    builder.setNeutralButton(getString(R.string.strShowAgain), new UpdateDismissListener(pref));
                builder.setPositiveButton(getString(R.string.strUpdate), new MarketLaunchListener(this, V, store, V_pn_check));
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        // On Android 13 and later, a missing notification permission triggers an explanation
        // dialog whose OK button hands over to PermissionRequestListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int notificationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (notificationPermission != PackageManager.PERMISSION_GRANTED) {
                try {
                    String versionName = "1.0";
                    try {
                        versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    } catch (Exception e) {
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.app_name) + " version " + versionName)
                            .setMessage("Notification is required to make the vpn stable.Please allow the permission.")
                            .setCancelable(true).setPositiveButton("OK", new PermissionRequestListener(this));
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        connecting = false;
        new Thread(new StartupDelayTask(this)).start();
        countrySpinner = findViewById(R.id.Spinner1);
        // The adapter receives the three parallel arrays, so spinner row i shows flagIcons[i],
        // countryNames[i] and protocolNames[i].
        ImageListAdapter adapter = new ImageListAdapter(getApplicationContext(), flagIcons, countryNames, protocolNames);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setSelection(MyApplication.getProtocolType());
        countrySpinner.setOnItemSelectedListener(new ProtocolSelectListener(this));
        // Must run last: it reads prefs, anchors the guide popup to countrySpinner and registers
        // the listeners that onDestroy removes.
        updateLayout();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The state listeners are held statically by the VPN libraries; a recreated screen
        // registers its own in updateLayout.
        de.blinkt.openvpn.core.VpnStatus.removeStateListener(openVpnStateListener);
        VpnStatus.removeStateListener(vpnStatusListener);
    }

    /**
     * Each call builds a new view model, observes its test results for this activity's lifecycle
     * and shows each result as the status text.
     */
    public final void initViewModel() {
        viewModel = new MainViewModel(MyApplication.instance);

        viewModel.getUpdateTestResultAction().observe(this, res -> {
            setStatus(res);
        });
        viewModel.startListenBroadcast();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean disconnected = false;

    public long lastClickTime = 0;

    /**
     * Shows an ad with code 1000, then dispatches on protocol type. Any exception thrown while
     * starting is swallowed, leaving the "Connecting" status in place.
     */
    public final void connectVpn() {
        AdConfigDefaults.showAd(1000);
        disconnected = false;
        setStatus(getString(R.string.Connecting));
        try {
            if (MyApplication.isHighFiltered()) {
                switch (MyApplication.getProtocolType()) {
                    case 0:
                        // Types 0 and 3 follow the same path and differ only in the
                        // pref_fragment_enabled value committed before connectServer(0) fetches
                        // the servers.
                        prefs.edit().putBoolean("pref_fragment_enabled", false).commit();
                        disconnected = false;
                        connectServer(0);
                        break;
                    case 1:
                        showProtocolDialog();

                        break;
                    case 2:
                        // Type 2 sends a connect command to PrivateVpnService and starts a
                        // 15-second ConnectStateTimer.
                        serverIndex = 1;
                        Intent service = new Intent(this, PrivateVpnService.class);
                        service.putExtra("SERVICE_COMMAND", PrivateVpnService.CmdConnect);
                        service.putExtra("COUNTRY_SELECTED_NAME", "Fast Server");
                        startService(service);
                        new ConnectStateTimer(this, 15000).start();

                        break;
                    case 3:
                        prefs.edit().putBoolean("pref_fragment_enabled", true).commit();
                        disconnected = false;
                        connectServer(0);
                        break;
                    case 4:
                        new StunnelStartTask(this).execute("");
                        break;
                }
            } else {
                startOpenVpn();
            }
        } catch (Exception unused) {

        }
    }

    /**
     * Reads the same per-selection keys as startConnection; a host carrying the token marker takes
     * the background path below, and any other value is passed straight to OpenVpnApi.
     */
    public final void startOpenVpn(){
        connecting = true;
        try {
            int selected = MyApplication.getSelected();

            String host = prefs.getString("hoast" + selected, "").trim();
            String user = prefs.getString("user" + selected, "").trim();
            String pass = prefs.getString("pass" + selected, "").trim();
            String flag = prefs.getString("flag" + selected, "").trim();

            // Hosts marked with the token are loaded through ConfigCrypto on a background thread,
            // which posts its status change to the UI thread. The marker is removed first, and the
            // country display name is passed in place of the flag code.
            if (host.contains("_@token3_")) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            runOnUiThread(() -> setStatus(getString(R.string.downloading)));
                            String stripped = host.replace("_@token3_", "");
                            // This path passes MyApplication.mainActivity as the context, while
                            // the direct path below uses MyApplication.instance.
                            OpenVpnApi.startVpn(
                                    MyApplication.mainActivity,
                                    ConfigCrypto.loadConfig(stripped),
                                    new Locale("", flag).getDisplayCountry().trim(),
                                    user,
                                    pass);

                        } catch (Exception e) {
                            e.printStackTrace();
                            // onDisconnected can be called here off the UI thread because it posts
                            // its view changes through runOnUiThread.
                            onDisconnected();
                        }
                    }
                }).start();
                return;
            }

            OpenVpnApi.startVpn(
                    MyApplication.instance,
                    host,
                    flag,
                    user,
                    pass);
        } catch (Exception e) {
            onDisconnected();
        }
    }

    /** Shares text through the system's share sheet, as the share menu item does. */
    public static void shareText(MainActivity2 activity, String text) {
        // Sends the intent directly without a chooser; startActivity throws
        // ActivityNotFoundException when no app accepts plain text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        activity.startActivity(intent);
    }

    /**
     * Measures each stored server's ping into "ping" + i (-1 when it does not answer), each on its
     * own thread, counting finished ones in finishedPings.
     */
    public final void updateServerInfo() {
        // Resets the counter and returns immediately; callers watch finishedPings reach
        // config_count to know every thread has stored its result.
        finishedPings = 0;
        int count = prefs.getInt("config_count", 0);
        for (int i = 0; i < count; i++) {
            final int index = i;
            new Thread(() -> {
                long ping = -1;
                try (Socket socket = new Socket()) {
                    // Reads "link" + index by position. A link without an explicit port gives
                    // getPort -1, InetSocketAddress rejects it, and the stored ping stays -1; a
                    // connect taking 120 ms stores 120.
                    Uri uri = Uri.parse(prefs.getString("link" + index, "").trim());
                    long start = System.currentTimeMillis();
                    socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 3000);
                    ping = System.currentTimeMillis() - start;
                } catch (Exception ignored) {
                }
                prefs.edit().putLong("ping" + index, ping).commit();
                // Synchronized because ++ on a volatile field is not atomic, and several threads
                // finish concurrently.
                synchronized (MainActivity2.this) {
                    finishedPings++;
                }
            }).start();
        }
    }

    /**
     * Must run on the UI thread, since it writes to a view directly.
     */
    public static void setStatus(CharSequence str) {
        statusText.setText(str);
    }

    public boolean connecting = false;

    /**
     * Each store or link item first tries an app-specific URI or package and falls back to a web
     * URL when no matching app is installed. The method always returns the superclass result.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_rate) {
            // The flags open the store page as a separate task that is dropped from history.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                i.setPackage("com.android.vending");
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
            }


        } else if (id == R.id.menu_share) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, "Hey check out this app at: https://play.google.com/store/apps/details?id=" + getPackageName());
                intent.setType("text/plain");
                startActivity(intent);
            } catch (Exception e) {
            }


        } else if (id == R.id.menu_about) {

            try {
                String versionName = "1.0";
                try {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (Exception e) {
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.app_name) + " version " + versionName)
                        .setMessage("Sample Studio")
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.strOK), null);
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (id == R.id.menu_more) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample Studio"));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                i.setPackage("com.android.vending");
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/search?q=pub:Sample Studio")));
            }


        } else if (id == R.id.menu_share1) {
            // The bottom sheet's two rows get listeners that receive the dialog, so each can close
            // it after acting.
            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.SheetDialog);
            bottomSheetDialog.setContentView(R.layout.dialog_share_options);
            bottomSheetDialog.setCancelable(true);

            LinearLayout teleLayout = bottomSheetDialog.findViewById(R.id.linear_tel);
            teleLayout.setOnClickListener(new ShareClickListener(this, bottomSheetDialog));

            LinearLayout playStoreLayout = bottomSheetDialog.findViewById(R.id.linear_PlayStoreLink);
            playStoreLayout.setOnClickListener(new ShareAppClickListener(this, bottomSheetDialog));

            bottomSheetDialog.show();
        } else if (id == R.id.menu_tel) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=sample_channel")));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sample_channel")));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Code 1 is the VPN permission result. It connects only when the user allowed the VPN;
        // a declined prompt shows the stopped state again.
        if (request == 1 && result == RESULT_OK)
            connectVpn();
        else if (request == 1)
            onDisconnected();
        else if (request == 400) {
            // Request 400 acts only when the selection differs from the one saved before the ad;
            // then the country view is refreshed and the current connection is dropped.
            int selected = MyApplication.getSelected();

            if (savedCountryIndex != selected) {
                try {
                    updateCountryView();

                    onDisconnected();
                    stopAllVpn();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Marks the state as disconnected and resets serverIndex. Normal mode stops only the OpenVPN
     * thread; high-filter mode checks each service class and stops only those found running.
     */
    public final void stopAllVpn() {
        disconnected = true;
        serverIndex = 0;
        try {

            if (!MyApplication.isHighFiltered()) {
                OpenVPNThread.stop();
            } else {
                if (PromoHelper.findRunningService(this, V2RayVpnService.class) != null) {
                    Utils.INSTANCE.stopVService(getApplicationContext());
                }

                if (PromoHelper.findRunningService(this, OpenVPNService.class) != null) {
                    OpenVPNThread.stop();
                }

                if (PromoHelper.findRunningService(this, dt.blinkt.openvpn.core.OpenVPNService.class) != null) {
                    dt.blinkt.openvpn.core.OpenVPNThread.stop();
                }
                if (PromoHelper.findRunningService(this, PrivateVpnService.class) != null) {
                    // PrivateVpnService first receives a disconnect command and is stopped 2.5
                    // seconds later on a background thread, which gives it time to process the
                    // command.
                    Intent serviceIntent = new Intent(this, PrivateVpnService.class);
                    serviceIntent.putExtra("SERVICE_COMMAND", PrivateVpnService.CmdDisconnect);
                    serviceIntent.putExtra("COUNTRY_SELECTED_NAME", "Fast Server");
                    startService(serviceIntent);

                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(2500L);
                                stopService(new Intent(MainActivity2.this, PrivateVpnService.class));
                            } catch (Exception e) {
                            }
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
