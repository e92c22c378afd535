package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.utils.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerFetcher extends AsyncTask<String, Integer, String> {

    public final  Context context;
    public final SharedPreferences prefs;
    public final int timeoutMs = 5000;

    @Override
    public final String doInBackground(String... strings) {
    try {
        int selected = prefs.getInt("selected", 0);
        int count = dispatchTask(selected, 0);
        prefs.edit().putInt("config_count", count).commit();
        if (count > 0) {
            shuffleLinks(count);
        }
    } catch (Exception e) {}
    return "ok";
}

    public static String getDisplayInfo() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        return Build.DISPLAY + " (" + width + "x" + height + ")";
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return model.toLowerCase().startsWith(manufacturer.toLowerCase()) ? model.toUpperCase() + "(" + Build.VERSION.RELEASE + ")" : manufacturer.toUpperCase() + " " + model + "(" + Build.VERSION.RELEASE + ")";
    }

    public ServerFetcher(Context c) {
        context = c;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final int dispatchTask(int selected, int count) {
        try {
            switch (selected) {
                case 6:
                    return new PlsConfigTask(context).loadConfig();
                case 7:
                    return new AltConfigTask(context).loadConfig();
                case 3:
                    return new ShnConfigTask(context).loadConfig();
                case 4:
                    return new RunVConfigTask(context).loadConfig();
                case 5:
                    // after the free servers, the loader of case 6 runs too; its count wins unless it fails
                    count = fetchFreeServers(count);
                    return new PlsConfigTask(context).loadConfig();
                case 0:
                    return fetchServerList(count);
                case 1:
                    return fetchConfigLinks(count);
                case 2:
                    return fetchEncodedLinks(count);
                default:
                    return count;
            }
        } catch (Exception e) {
            return count;
        }
    }

    public final int fetchConfigLinks(int index) {
        int found = 0;
        int baseIndex = index;
        String operator = "null";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operator = tm.getSimOperatorName();
        }
        catch (Exception e){}
        String url;
        String result = "";
        try {
            String sourceUrl = new String(Base64.decode("aHR0cDovL3lha3V6YWFwcC50b3AvYXBpL2dldGdlbmVyYWxhcHAvYWxpZ2h0bmV3Lw", Base64.DEFAULT));
            String isp = prefs.getString("isp", "null");

            url = (sourceUrl + isp + "/" + operator).replace(" ", "_");
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
            OkHttpClient client = clientBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            Request request = requestBuilder.build();

            Call call = client.newCall(request);
            result = call.execute().body().string();
        } catch (Exception e) {}
        try {
            if (!result.equals("")) {
                String link = new JSONObject(result).getJSONObject("data").getJSONObject("serverDTO").getString("config");
                prefs.edit().putString("link" + index, link).commit();
                baseIndex++;
                found++;
            }
        }
        catch (Exception e){}
        String url1;
        String operator1 = "null";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operator1 = tm.getSimOperatorName();
        }catch (Exception e){}
        result = "";
        try {
            String sourceUrl = new String(Base64.decode("aHR0cDovL2phZ3VhcnNvZnRkZXYuY29tL2FwaS9nZXRnZW5lcmFsYXBwL2FsaWdodG5ldy8", Base64.DEFAULT));
            String isp = prefs.getString("isp", "null");
            url1 = (sourceUrl + isp + "/" + operator1).replace(" ", "_");
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
            OkHttpClient client = clientBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url1);
            Request request = requestBuilder.build();

            Call call = client.newCall(request);
            result = call.execute().body().string();
        }catch (Exception e){}
        try {
            if (!result.equals("")) {
                String link = new JSONObject(result).getJSONObject("data").getJSONObject("serverDTO").getString("config");
                prefs.edit().putString("link" + baseIndex, link).commit();
               found++;
            }
        }catch (Exception e){}
        return found;
    }

    public final int fetchServerList(int index) {
        int processed = 0;
        String response = "";
        try {
            String baseUrl = prefs.getString("LA_url", new String(Base64.decode("aHR0cDovL25ld294LmFwcHNvbmdwbGF5LmNvbS9saW1hL2FsbA", Base64.DEFAULT)));
            String apiUrl = baseUrl + PromoHelper.buildRequestQuery();
            StringBuilder sb = new StringBuilder();
            HttpURLConnection conn = null;
            try {
                URL url = new URL(apiUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(timeoutMs);
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
            } catch (Exception e) {
                // ignore
            } finally {
                if (conn != null) conn.disconnect();
            }
            response = sb.toString();
        } catch (Exception e) {
            // ignore
        }
        if (!response.equals("")) {
            try {
                JSONObject jsonObj = new JSONObject(response);
                String fakeAddress = "";
                try {
                    fakeAddress = jsonObj.getJSONArray("fake_addresses").getJSONObject(0).getString("address");
                } catch (Exception e) {}
                JSONArray servers = jsonObj.getJSONArray("servers");
                for (int i = 0; i < servers.length(); i++) {
                    JSONObject server = servers.getJSONObject(i);
                    String config = server.getString("config");
                    String ip = server.getString("ip");
                    String payloadTemplate = "";
                    try {
                        InputStream is = context.getAssets().open("s.data");
                        int size = is.available();
                        byte[] buffer = new byte[size];
                        is.read(buffer);
                        is.close();
                        payloadTemplate = new String(buffer);
                    } catch (IOException ex) {
                        // ignore
                    }
                    String sniKey = "@sni";
                    String ipKey = "@ip";
                    String fakeAddrKey = "@fake_address";
                    String replacedConfig = payloadTemplate.replace(fakeAddrKey, fakeAddress).replace(sniKey, ip).replace(ipKey, ip);
                    if (config == null || config.equals("") || config.equals("null")) {
                        config = replacedConfig;
                    }
                    prefs.edit().putString("link" + index, config).commit();
                    index++;
                    processed++;
                }
            } catch (JSONException e) {
                // ignore
            }
        }
        return processed;
    }

    public final void shuffleLinks(int count) {
    int j;
    MyApplication.instance.getClass();
    
    ArrayList<Integer> list = new ArrayList<Integer>();
    ArrayList<Integer> result = new ArrayList<Integer>();
    
    for (int i = 0; i < count; i++) {
      list.add(i);
    }
    for (int i = 0; i < count; i++) {
      j = new Random().nextInt(list.size());
      result.add(list.get(j));
      list.remove(j);
    }
    
    MyApplication.entries = result;
    String[] links = new String[count], flags = new String[count];
    for (int i = 0; i <count ; i++) {
      links[i]=prefs.getString("link"+MyApplication.entries.get(i),"");
      flags[i]=prefs.getString("flag"+MyApplication.entries.get(i),"");
    }
    for (int i = 0; i <count ; i++) {
      prefs.edit().putString("link"+i, links[i]).commit();
      prefs.edit().putString("flag"+i, flags[i]).commit();

    }
    
  }

    public final int fetchEncodedLinks(int index) {
        int processed = 0;
        String sourceUrl = new String(Base64.decode("aHR0cHM6Ly9yYXcuZ2l0aHVidXNlcmNvbnRlbnQuY29tL2tvcmRhdnBuL2tvcmRhL21haW4vY29uZmlncw", Base64.DEFAULT));
        String url = prefs.getString("krd", sourceUrl);

        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(url);
        requestBuilder.addHeader("User-Agent", "okhttp/3.8.0");
        Request request = requestBuilder.build();

        Response response = null;
        try {
            Call call = client.newCall(request);
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String jsonString = "";
        try {
            jsonString = response.body().string();
        } catch (Exception e) {
            return processed;
        }

        try {
            JSONObject reply = new JSONObject(jsonString);
            String dataEncoded = reply.getString("EncodedData");
            byte[] decodedBytes = Base64.decode(dataEncoded, Base64.DEFAULT);
            String decodedJson = new String(decodedBytes, StandardCharsets.UTF_8);
            JSONArray arr = new JSONArray(decodedJson);

            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                String config = item.getString("data").trim();
                String flag = item.getString("flag").trim().toLowerCase(Locale.US);
                String normalizedFlag = normalizeFlag(flag);

                if (!config.equals("")) {
                    String trimmedConfig = config.trim();
                    if (trimmedConfig.startsWith("{")) {
                        prefs.edit().putString("link" + index, trimmedConfig).commit();
                        prefs.edit().putString("flag" + index, normalizedFlag).commit();
                    } else if (trimmedConfig.contains("\n")) {
                        String[] parts = trimmedConfig.split("\n");
                        for (int j = 0; j < parts.length; j++) {
                            if (!parts[j].trim().equals("")) {
                                prefs.edit().putString("link" + index, parts[j].trim()).commit();
                                prefs.edit().putString("flag" + index, normalizedFlag).commit();
                                index++;
                                processed++;
                            }
                        }
                        continue;
                    } else if (!config.trim().equals("")) {
                        prefs.edit().putString("link" + index, trimmedConfig).commit();
                        prefs.edit().putString("flag" + index, normalizedFlag).commit();
                    }
                    index++;
                    processed++;
                }
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                // ignore
            }
        }
        return processed;
    }

    public static String normalizeFlag(String rawFlag) {
        String flag = rawFlag.toLowerCase(Locale.US).replace("flag", "").replace("_", " ");
        if (flag.contains(".png")) {
            flag = flag.substring(flag.lastIndexOf("/") + 1).replace(".png", "").replace("/", "");
        }
        flag = flag.trim();
        if (flag.equals("uk")) {
            flag = "gb";
        }
        if (flag.equals("fl")) {
            flag = "fi";
        }
        return flag;
    }

    public final int fetchFreeServers(int index) {
        int processed = 0;
        String response = "";
        try {
            OkHttpClient client = new OkHttpClient();
            String url = new String(Base64.decode("aHR0cHM6Ly9zaGFyay1hcGkucGFubGwudGVjaC9hcHAv", Base64.DEFAULT));
            String packageName = new String(Base64.decode("Y29tLnNoYXJrdnBucHJvLm9yZw", Base64.DEFAULT));
            FormBody.Builder bodyBuilder = new FormBody.Builder();
            bodyBuilder.add("action", "app_data");
            StringBuilder deviceId = new StringBuilder();
            deviceId.append(UUID.randomUUID().toString().replaceAll("-", "").toUpperCase());
            deviceId.append(System.currentTimeMillis());
            bodyBuilder.add("device_id", deviceId.toString());
            bodyBuilder.add("device_name", getDeviceName());
            bodyBuilder.add("display", getDisplayInfo());
            bodyBuilder.add("os", "Android_" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
            bodyBuilder.add("locale", "fa");
            bodyBuilder.add("version_name", "8.186-ps");
            bodyBuilder.add("version_code", "15");
            bodyBuilder.add("package", packageName);
            bodyBuilder.add("build_id", "FIRST_BUILD");
            FormBody body = bodyBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.method("POST", body);
            Request request = requestBuilder.build();
            try {
                Call call = client.newCall(request);
                response = call.execute().body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            JSONArray freeServers = new JSONObject(response).getJSONObject("result").getJSONArray("free_servers");
            for (int i = 0; i < freeServers.length(); i++) {
                JSONObject server = freeServers.getJSONObject(i);
                String config = server.getString("vpn_server_config");
                String flag = server.getString("vpn_server_flag");
                String normalizedFlag = normalizeFlag(flag);
                String decodedConfig = new String(Base64.decode(config, Base64.DEFAULT));
                prefs.edit().putString("link" + index, decodedConfig).commit();
                prefs.edit().putString("flag" + index, normalizedFlag).commit();
                index++;
                processed++;
            }
        } catch (Exception e) {
            // ignore
        }
        return processed;
    }

    @Override
    public final void onPostExecute(String result) {
        super.onPostExecute(result);
        MyApplication.mainActivity.connectServer(-1);
    }
}
