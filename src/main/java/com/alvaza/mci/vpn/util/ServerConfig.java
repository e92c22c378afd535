/*
 * Picks VPN servers from a configuration list that is fetched over HTTP, decrypted with a DES key
 * and parsed from JSON by Gson. getServerList races requests to every known API host, plus one
 * rotating entry from a stored list, on separate threads and blocks on a shared lock until one
 * parses or all fail. It then falls back to the encrypted cache file and finally to a config built
 * into the code. The selector methods filter the loaded server list by country and by a persisted,
 * time-limited blacklist, optionally ping the servers, and return a shuffled pick. The singleton's
 * originalConfig and vpnServer carry this state between calls.
 */
package com.alvaza.mci.vpn.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.alvaza.mci.vpn.ConnectStatus;
import com.google.gson.Gson;
import com.utils.MyApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ServerConfig
{
    /**
     * Preferences key for the set of fallback list URLs; getServerList rewrites it whenever a
     * fetched config carries gh_list.
     */
    private static final String GhList = "server_config.gh_list";
    /**
     * String-literal monitors: the fetch threads and the waiting caller synchronize on these so
     * that configGot, failedTimes and loadSuccess are read and written under one lock.
     */
    private static final String GetServerListLock = "get_server_list_lock";
    private static final String GetFastServerLock = "get_fast_server_lock";
    private static final String LoadServerListLock = "load_server_list_lock";
    /**
     * DES key passed to every DESUtils.decrypt call, for the live responses, the cache file and
     * the built-in config.
     */
    private final String secret;
    /**
     * Ping ceiling in milliseconds; a server gets this value when ping fails, times out or prints
     * nothing parseable, and larger sums are clamped to it.
     */
    private static final int MAX_PING            = 460;
    private VpnServer vpnServer;
    /**
     * Position in the fallback URL list; it advances by one for each getServerList call that uses
     * the list, and wraps to 0 past the end.
     */
    private int ghIndex;

    /**
     * Static and reset at the start of every getServerList call; they are the shared completion
     * state between the fetch threads and the waiting caller.
     */
    private static boolean configGot;
    private static int failedTimes;

    private OriginalConfig originalConfig;
    private List<RequestURI> requestURIS;
    private OkHttpClient httpClient;
    private OkHttpClient shortTimeoutHttpClient;
    private final BlackServerList blackServerList;
    private boolean loadSuccess;
    private Context context;
    private SharedPreferences preferences;
    private ServerConfig() {
        context = MyApplication.instance;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String raw = new String(Base64.decode("b3JnLnNhbmN0dWFyeS5xdWlja2Nvbm5lY3Q",Base64.DEFAULT));
        String suffix = new String(Base64.decode("MjAyMDEwLg", Base64.DEFAULT));
        // The key is the decoded suffix followed by characters 4 to 12 of the other decoded
        // string, since substring's end index is exclusive.
        String key = suffix+raw.substring(4, 13);

        secret = key;

        requestURIS = new ArrayList<>();
        blackServerList = new BlackServerList(context);
        // Starts the rotation at a random index in the stored list, or in the one-entry default
        // set, which gives 0. nextInt needs a non-empty set, because the upper bound must be above
        // 0.
        ghIndex = ThreadLocalRandom.current().nextInt(0, new ArrayList<String>(preferences.getStringSet(GhList, new HashSet<>(Arrays.asList("https://raw.githubusercontent.com/sample-owner/trunk/main/comm3.md")))).size());
        httpClient = new OkHttpClient();
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The short client is used for the racing getServerList requests so that a dead host fails
        // within a few seconds; loadServerList uses the default client.
        builder.connectTimeout(1, TimeUnit.SECONDS);
        builder.readTimeout(2, TimeUnit.SECONDS);
        shortTimeoutHttpClient = builder.build();
    }

    /**
     * Lazily builds the single instance on first call; the constructor needs
     * MyApplication.instance to be set already.
     */
    public static ServerConfig getInstance()
    {
        if(instance==null)
            instance = new ServerConfig();
        return instance;
    }

    private VpnServer getRandomFastServer(List<VpnServer> servers, int range)
    {
        if(range == 0)
            range = 50;
        return getRandomFastServer(servers, range, 1).get(0);
    }

    /**
     * Copies every server, shuffles the copy and returns its first count entries, so the pick is
     * random and ping values play no part in it. With 5 servers and count 3 it returns a 3-element
     * view of the shuffled copy. The single-server overload calls get(0), so an empty list there
     * throws IndexOutOfBoundsException.
     */
    private List<VpnServer> getRandomFastServer(List<VpnServer> servers, int range, int count)
    {
        final List<VpnServer> topServers = new ArrayList<>();
        for(VpnServer vpnServer : servers)
        {
                topServers.add(vpnServer);
        }
        Collections.shuffle(topServers);
        return topServers.subList(0, Math.min(count, topServers.size()));
    }

    /**
     * Sends one ICMP echo through the system ping binary and stores the reply time in
     * vpnServer.ping. The default of MAX_PING stays when an exception occurs.
     */
    public static void getServerPing(final VpnServer vpnServer)
    {
        vpnServer.ping = MAX_PING;
        try {
            Process ipProcess = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "1", String.valueOf(vpnServer.ip)});
            byte[] buf = new byte[4096];
            // On API 26+ the wait is capped at one second; older versions wait until the process
            // exits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                ipProcess.waitFor(1, TimeUnit.SECONDS);
            }
            else
            {
                ipProcess.waitFor();
            }
            // Only one read of up to 4096 bytes is taken; if nothing is read, the server keeps
            // MAX_PING.
            int ret = ipProcess.getInputStream().read(buf);
            ipProcess.destroy();
            if(ret <= 0){
                vpnServer.ping = MAX_PING;
                return;
            }
            String output = new String(buf,0,ret,StandardCharsets.UTF_8);
            // The pattern matches whole-number times only: "time=35 ms" gives 35, but "time=35.2
            // ms" gives no match, so count stays 0 and the ping becomes MAX_PING.
            Matcher m = Pattern.compile("time=(\\d+) ms").matcher(output);
            int pingTime = 0;
            int count = 0;
            while (m.find()) {
                ++count;
                try {
                    pingTime += Integer.parseInt(m.group(1));
                } catch (NumberFormatException e) {
                    pingTime += MAX_PING;
                }
            }
            pingTime = count==0 ? MAX_PING : pingTime;
            vpnServer.ping = pingTime;
            // Caps the result at MAX_PING, for example a sum of 900 is stored as 460.
            if(vpnServer.ping > MAX_PING)
                vpnServer.ping = MAX_PING;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs getServerPing for every server on a cached pool, one task each, then waits at most one
     * second. Tasks still running after that keep updating the shared VpnServer objects after this
     * method returns.
     */
    private void getServersPing(List<VpnServer> vpnServers)
    {
        ExecutorService executorService = Executors.newCachedThreadPool();
        for (final VpnServer vpnServer : vpnServers) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    getServerPing(vpnServer);
                }
            });
        }
        executorService.shutdown();
        try {
            executorService.awaitTermination(1, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts the config built into the code and parses it; returns null if decryption gives null
     * or empty text or Gson throws. It is the last fallback for every loader.
     */
    private OriginalConfig getStaticConfig()
    {
        String ori_config = DESUtils.decrypt(secret, "nTtqmhvAB4XHoprrQTCbYioYmR1LL27a6vXNvjlU03UxlxpGM377S2+sRxtM65Wrr6caeOrwvJ7NdJapr3K6UiylSiC1Pew6J2G2vaMM6DU5UkUw/5657su/3UB3Gn5i6PuPJdVn15u/YwiOBayBKRPPeqrvp6e0aA5B3mwzD9wbglGQDi0p9Ro1HAzNnWGyTkJZZEZSfoUOVM1102ANKtcyqeIuj1seVinul8JMtdB6FE6x1SmqNU1ylT4XOcOr7K6GeZq0xgNShr6OROyTGnrYMCTHAc8enj5XsZQNtVyUVJ2NKyyq4kX/5Y9W7V0xg7oZwC478Wl8cR+KoSPuSwjdpGBFbQ+vOUs9ltCi9ey3rRrNTZ2HPYYqF7GIjf2ZGMBz8CL3C3tf2BlozHpETOvV7ruLVhuIJoEeAM3b8B3jQX0YexMz/qQ/rn3tKt0+lOtAD/Dv2tLTbTaoVGS6uVbBe58+JueOindNA7IQDSFQPjirY6QgWdPM9axBzOMTu2PdcKPTU8e8tOL8kcprIMD65tnzakYv6Sxhzi9PgQcNVOS/j0rXVpevgTT2a5Ga73WXTwyJk54Uhyc+8ScDqyeVFpdiz64Gr3tDxHRRV9fFLmk1WWwome0x1nfNp6qvJ55vogcBymH89vVNF2EJbC==");
        if (ori_config == null || ori_config.length() == 0) {
            return null;
        }
        try
        {
            return new Gson().fromJson(ori_config, OriginalConfig.class);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Reads the cache file that storeServerConfig writes, joins its lines without separators,
     * decrypts and parses it. A missing file, read error, empty decryption, null parse or parse
     * exception all fall through to getStaticConfig.
     */
    private OriginalConfig loadServerConfig(Context context)
    {
        String ori_config;
        {
            try
            {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(context.openFileInput("server_list_cache")));
                StringBuffer stringBuffer = new StringBuffer();
                ori_config = "";
                while ((ori_config = bufferedReader.readLine()) != null)
                {
                    stringBuffer.append(ori_config);
                }
                bufferedReader.close();
                ori_config = DESUtils.decrypt(secret, stringBuffer.toString());
                if (ori_config == null || ori_config.length() == 0) {
                    return getStaticConfig();
                }
                try
                {
                    OriginalConfig parsedConfig = new Gson().fromJson(ori_config, OriginalConfig.class);
                    if(parsedConfig==null)
                        return getStaticConfig();
                    return parsedConfig;
                }
                catch (Exception ex)
                {
                    return getStaticConfig();
                }
            }
            catch (FileNotFoundException e)
            {
                return getStaticConfig();
            }
            catch (IOException e)
            {
                return getStaticConfig();
            }
        }
    }

    /**
     * Keeps only servers that are not blacklisted within the expiry window, which is black_expire
     * or 3600 when the config gives 0. Example: an IP added at time 1000 with a window of 3600 is
     * dropped at time 4000 (3000 < 3600) and kept again at 4600.
     */
    private List<VpnServer> removeBlack(List<VpnServer> servers)
    {
        List<VpnServer> newServers = new ArrayList<>();
        int expire_time = originalConfig.black_expire == 0 ? 60 * 60 : originalConfig.black_expire;
        for(VpnServer vpnServer : servers)
        {
            if(blackServerList.isValid(vpnServer.ip, expire_time))
                newServers.add(vpnServer);
        }
        return newServers;
    }

    public void addBlackIp(String blackIp)
    {
        blackServerList.add(blackIp);
    }

    public static ServerConfig instance;

    /**
     * Blacklist persisted through Utils.serialize under "black_servers"; each entry holds an IP
     * and the time it was last added.
     */
    public static class BlackServerList
    {
        private static final String BlackListFile = "black_servers";
        private final Context context;
        private List<BlackServer> blackServers;
        public BlackServerList(Context context)
        {
            this.context = context;
            // Starts empty when nothing was saved or unserialize returns null.
            blackServers = (List<BlackServer>) Utils.unserialize(context, BlackListFile);
            if(blackServers == null)
                blackServers = new ArrayList<>();
        }
        /**
         * Adding an IP that is already listed only refreshes its timestamp, so each IP appears
         * once; the whole list is rewritten to storage on every call.
         */
        public void add(String ip)
        {
            boolean exist = false;
            for(BlackServer blackServer : blackServers)
            {
                if(ip.equals(blackServer.ip))
                {
                    blackServer.created_time = Utils.getCurrentUnixTime();
                    exist = true;
                    break;
                }
            }
            if (!exist)
                blackServers.add(new BlackServer(ip, Utils.getCurrentUnixTime()));
            Utils.serialize(context, BlackListFile, (Serializable) blackServers);
        }
        /**
         * An IP is valid unless a matching entry is younger than expire_time, measured in the
         * units of Utils.getCurrentUnixTime.
         */
        public boolean isValid(String ip, long expire_time)
        {
            for(BlackServer blackServer : blackServers)
            {
                if(ip.equals(blackServer.ip) && Utils.getCurrentUnixTime() - blackServer.created_time < expire_time)
                    return false;
            }
            return true;
        }
        public static class BlackServer implements Serializable
        {
            public BlackServer(String ip, long created_time)
            {
                this.ip = ip;
                this.created_time = created_time;
            }
            String ip;
            long created_time;
        }
    }

    /**
     * Blacklists the server chosen by the last getFastServer call; does nothing before any pick.
     */
    public void blackCurrentServer()
    {
        if(vpnServer != null)
            blackServerList.add(vpnServer.ip);
    }

    /**
     * Refreshes the config, removes blacklisted servers, optionally pings, then picks one at
     * random and remembers it as the current server. If every server is blacklisted it picks from
     * the full list instead.
     */
    public VpnServer getFastServer(Context context)
    {
        getServerList(context);
        if(originalConfig == null)
            originalConfig = getStaticConfig();
        List<VpnServer> removeBlackList = removeBlack(originalConfig.server_list);
        // Pings run on the unfiltered list, so blacklisted servers are pinged too.
        if(originalConfig.open_ping == 1)
            getServersPing(originalConfig.server_list);
        vpnServer = getRandomFastServer(removeBlackList.size() >= 1 ? removeBlackList : originalConfig.server_list, originalConfig.allow_range);
        return vpnServer;
    }

    /**
     * Blocks the caller until one source yields a parsed config or every source has failed, so it
     * should not run on the main thread. The host list comes from the saved "request_uris" when
     * present, otherwise two defaults.
     */
    public void getServerList(Context context)
    {
        List<RequestURI> request_uris = (List<RequestURI>)Utils.unserialize(context, "request_uris");
        if(request_uris!=null)
            requestURIS = request_uris;
        else
        {
            requestURIS = new ArrayList<>();
            requestURIS.add(new RequestURI("http", "203.0.113.1"));
            requestURIS.add(new RequestURI("http", "203.0.113.2"));
        }
        //Default paths
        final String gh_url = new String(Base64.decode("aHR0cHM6Ly9yYXcuZ2l0aHVidXNlcmNvbnRlbnQuY29tL2thbmdhdGVjL3RydW5rL21haW4vY29tbTMubWQ",Base64.DEFAULT));
        final String gh_url2 = new String(Base64.decode("aHR0cHM6Ly9yYXcuZ2l0aHVidXNlcmNvbnRlbnQuY29tL2hhZG9vcGlyYy9tYWluL21haW4vY29tbTMubWQ",Base64.DEFAULT));
        final String gh_url3 = new String(Base64.decode("aHR0cHM6Ly9yYXcuZ2l0aHVidXNlcmNvbnRlbnQuY29tL2NyYXRhbHNpbmMvbWFzdGVyL21haW4vY29tbTMubWQ",Base64.DEFAULT));
        final String url = new String(Base64.decode("L2Zhc3RfY29ubmVjdF92NC5waHA",Base64.DEFAULT));
        // Stored list URLs win over the three defaults; once a fetched config supplies gh_list,
        // the defaults are no longer used.
        final ArrayList<String> gh_urls = new ArrayList<String>(preferences.getStringSet(GhList, new HashSet<>(Arrays.asList(gh_url,gh_url2,gh_url3))));
        final ArrayList<String> api_paths = new ArrayList<>();
        for(RequestURI uri : requestURIS)
            api_paths.add(String.format(uri.getMethod()+"://" + uri.getHost() + url));
        // The rotating list URL is added only when ConnectStatus reports a status other than 1, so
        // in that state only the API hosts are tried.
        if(ConnectStatus.getInstance().getStatus() != 1) {
            if (ghIndex >= gh_urls.size())
                ghIndex = 0;
            api_paths.add(gh_urls.get(ghIndex++).toString());
        }

        // Both counters must be reset before any thread starts, because the threads update them
        // and the wait loop below reads them.
        configGot = false;
        failedTimes = 0;
        for(final String apiPath : api_paths)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Response httpResponse = shortTimeoutHttpClient.newCall(
                                new Request.Builder()
                                        .url(apiPath)
                                        .build()
                                ).execute();

                        // The raw, still-encrypted body is kept so that storeServerConfig caches
                        // exactly what the server sent.
                        String config = httpResponse.body().string();
                        httpResponse.close();
                        String decryptedConfig =  DESUtils.decrypt(secret, config);

                        // parseConfigData can save the cf_string and ph_string preferences before
                        // the lock is taken, so a thread whose response arrives later can still
                        // write them.
                        OriginalConfig parsedConfig = parseConfigData(decryptedConfig);
                        synchronized (GetServerListLock)
                        {
                            // A null parse counts as a failure; the thread that brings failedTimes
                            // to the number of sources wakes the waiter.
                            if(parsedConfig == null)
                            {
                                ++failedTimes;
                                if(failedTimes >= api_paths.size())
                                    GetServerListLock.notify();
                            }
                            else
                            {
                                // On success the cache file, the saved host list and the stored
                                // list URLs are all replaced, so the next call tries the sources
                                // named by this config. Later successes can overwrite them again.
                                storeServerConfig(config, context);
                                originalConfig = parsedConfig;
                                configGot = true;
                                if(originalConfig.ips != null)
                                    Utils.serialize(context, "request_uris", originalConfig.ips);
                                if(originalConfig.gh_list != null)
                                    preferences.edit().putStringSet(GhList, new HashSet<>(originalConfig.gh_list)).apply();
                                GetServerListLock.notify();
                            }
                        }
                    }
                    catch (IOException | RuntimeException e)
                    {
                        synchronized (GetServerListLock)
                        {
                            ++failedTimes;
                            if(failedTimes >= api_paths.size())
                                GetServerListLock.notify();
                        }
                    }
                }
            }).start();
        }
        synchronized (GetServerListLock)
        {
            try
            {
                // The loop re-checks the state under the lock, so a thread that notified before
                // this wait began is not missed; a spurious wake-up just waits again.
                while (!configGot && failedTimes < api_paths.size())
                    GetServerListLock.wait();
                if (!configGot)
                    originalConfig = loadServerConfig(context);
            }
            catch (InterruptedException e)
            {
                originalConfig = loadServerConfig(context);
                if (originalConfig == null)
                    loadServerConfig(context);
            }
            // Final guard: if the loaders produced nothing, a last attempt is made and
            // originalConfig may still be null.
            if (originalConfig == null)
                originalConfig = loadServerConfig(context);
        }
    }

    /**
     * Sends the device details from EnvConfig as query parameters to every host on its own thread
     * and returns at once. The first response that decrypts to non-null text is written to the
     * cache; loadSuccess makes later responses return without writing.
     */
    public void loadServerList()
    {
        loadSuccess = false;

        for(final RequestURI requestURI : requestURIS)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Response httpResponse = httpClient.newCall(
                                new Request.Builder()
                                        .url(String.format(requestURI.getMethod() + "://" + requestURI.getHost() + "/fast_connect_v4.php?imei=%s&country=%s&lang=%s&mobile=%s&pk=%s&version=%s",
                                                EnvConfig.getInstance(context).getIMEI(),
                                                EnvConfig.getInstance(context).getCountry(),
                                                EnvConfig.getInstance(context).getLang(),
                                                EnvConfig.getInstance(context).getMobile(),
                                                EnvConfig.getInstance(context).getPk(),
                                                EnvConfig.getInstance(context).getVersion()
                                        ))
                                        .build()
                                ).execute();
                        String config = httpResponse.body().string();
                        httpResponse.close();
                        String decryptedConfig =  DESUtils.decrypt(secret, config);
                        synchronized (LoadServerListLock)
                        {
                            if(loadSuccess)
                                return;
                            if(decryptedConfig!=null)
                            {
                                loadSuccess = true;
                                storeServerConfig(config, context);
                            }
                        }
                    }
                    catch (IOException e) {}
                }
            }).start();
        }
    }

    /**
     * Parses decrypted JSON and saves cf_string and ph_string to preferences when present; Gson
     * may return null for empty input, and a null result is returned unchanged.
     */
    public OriginalConfig parseConfigData(String jsonString)
    {
        OriginalConfig originalConfig = new Gson().fromJson(jsonString, OriginalConfig.class);
        if(originalConfig!=null)
        {
            if(originalConfig.cf_string!=null)
                preferences.edit().putString("private_connect.cf_string", originalConfig.cf_string).apply();
            if(originalConfig.ph_string!=null)
                preferences.edit().putString("private_connect.ph_string", originalConfig.ph_string).apply();
        }
        return originalConfig;
    }

    /**
     * Overwrites the private "server_list_cache" file with the encrypted text that
     * loadServerConfig later decrypts; write errors are only logged.
     */
    public void storeServerConfig(String config, Context context)
    {
        try
        {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("server_list_cache", Context.MODE_PRIVATE)));
            writer.write(config);
            writer.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public VpnServer getCurrentServer() { return vpnServer; }


    /**
     * Serializable so that a fetched host list can be saved under "request_uris"; type is the URL
     * scheme, such as "http".
     */
    public static class RequestURI implements Serializable
    {
        private final String type;
        private final String host;

        public RequestURI(String type, String host)
        {
            this.type = type;
            this.host = host;
        }

        public String getHost() {
            return host;
        }

        public String getMethod() {
            return type;
        }
    }

    public class Country
    {
        public String countryName;
        public Country(String country)
        {
            countryName = country;
        }
    }

    /**
     * Gson target for the decrypted JSON; field names must match the JSON keys. open_ping of 1
     * turns on pinging, and black_expire of 0 means the default blacklist window.
     */
    public class OriginalConfig
    {
        public int allow_range;
        public ArrayList<RequestURI> ips;
        public ArrayList<String> gh_list;
        public int open_ping;
        public List<VpnServer> server_list;
        public String latest_version;
        public String oldest_version;
        public String ss_user;
        public String ss_pass;
        public String ss_port;
        public String cf_string;
        public String ph_string;
        public int black_expire;
    }

    public class VpnServer
    {
        public String ip;
        public int    ping;
        public String country;
        public int port;
    }

    /**
     * An empty countryName returns the config's own list rather than a copy; otherwise it returns
     * a new list of exact, case-sensitive country matches. countryName must not be null.
     */
    public List<VpnServer> getAllServers(Context context, String countryName)
    {
        getServerList(context);
        if(originalConfig == null)
            originalConfig = getStaticConfig();
        if (!countryName.isEmpty())
        {
            List<VpnServer> servers = new ArrayList<>();
            for (VpnServer vpnServer : originalConfig.server_list)
            {
                    if (vpnServer.country.equals(countryName))
                        servers.add(vpnServer);
            }
            return servers;
        }
        return originalConfig.server_list;
    }

    /**
     * The TreeMap removes duplicate country names and returns them in sorted order.
     */
    public List<Country> getCountries()
    {
        final TreeMap<String, Country> countryTreeMap = new TreeMap<>();
        getServerList(context);
        if(originalConfig == null)
            originalConfig = getStaticConfig();
        for (VpnServer vpnServer : originalConfig.server_list)
        {
            if(!countryTreeMap.containsKey(vpnServer.country))
                countryTreeMap.put(vpnServer.country, new Country(vpnServer.country));
        }
        return new ArrayList<>(countryTreeMap.values());
    }

    /**
     * Same selection as getFastServer but returns up to count servers and does not change the
     * current server.
     */
    public List<VpnServer> getFastServers(int count)
    {
        getServerList(context);
        if(originalConfig == null)
            originalConfig = getStaticConfig();
        List<VpnServer> removeBlackList = removeBlack(originalConfig.server_list);
        if(originalConfig.open_ping == 1)
            getServersPing(originalConfig.server_list);
        return getRandomFastServer(removeBlackList.size() >= 1 ? removeBlackList : originalConfig.server_list, originalConfig.allow_range, count);
    }

    /**
     * Unlike the other selectors this pings every matching server without checking open_ping and
     * skips the blacklist. A country with no servers makes the single pick throw
     * IndexOutOfBoundsException.
     */
    public VpnServer getCountryFastServer(Context context, String country)
    {
        getServerList(context);
        if(originalConfig == null)
            originalConfig = getStaticConfig();
        List<VpnServer> remainServers = new ArrayList<>();
        for (VpnServer vpnServer : originalConfig.server_list)
        {
            if(vpnServer.country.equals(country))
                remainServers.add(vpnServer);
        }
        getServersPing(remainServers);
        return getRandomFastServer(remainServers, originalConfig.allow_range);
    }

    /**
     * Filters by country and then by blacklist, falling back to all of the country's servers when
     * every one is blacklisted; it can return an empty list.
     */
    public List<VpnServer> getCountryFastServers(String country, int count)
    {
        getServerList(context);
        List<VpnServer> remainServers = new ArrayList<>();
        if(originalConfig == null)
            originalConfig = getStaticConfig();
        for (VpnServer vpnServer : originalConfig.server_list)
        {
            if (vpnServer.country.equals(country))
                remainServers.add(vpnServer);
        }
        List<VpnServer> removeBlackList = removeBlack(remainServers);
        if(originalConfig.open_ping == 1)
            getServersPing(remainServers);
        return getRandomFastServer(removeBlackList.size() >= 1 ? removeBlackList : remainServers, originalConfig.allow_range, count);
    }

    public String getSSUser()
    {
        return originalConfig.ss_user;
    }

    public String getSSPass()
    {
        return originalConfig.ss_pass;
    }

    /**
     * Integer.parseInt throws NumberFormatException when ss_port is null or not a number, for
     * example "8388" gives 8388 and "" throws.
     */
    public int getSSPort()
    {
        return Integer.parseInt(originalConfig.ss_port);
    }
}
