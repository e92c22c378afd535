package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Posts form-encoded requests to three endpoints in rotation, primary then proxy then backup,
 * until one replies with a "status" field or the attempt count reaches zero.
 */
public final class ApiClient {
    public Context context;
    public SharedPreferences prefs;
    /**
     * Also sets the delay window: only attempts at or below maxRetries / 2, that is 3, sleep
     * before calling the primary endpoint.
     */
    public Integer maxRetries = 6;
    public String packageName = new String(Base64.decode("Y29tLmZyZWUudnBuLm96em1v", Base64.DEFAULT));

    public ApiClient(Context context) {
        this.context = context;
        prefs = context.getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    /**
     * args[0] is the function name. login and show_ads also need args[1] and args[2], and the
     * show_ads variants need args[1]; missing entries throw inside the try and fall through to the
     * next endpoint.
     */
    public final String callPrimaryApi(String args[], Integer currentAttempt) {
        String function = args[0];
        String apiKey = "YOUR_API_KEY";
        Integer.toString(24);
        // Every hop passes currentAttempt - 1, so the starting value caps total requests. Starting
        // at 6 allows two full rounds. A start of 0 or below never reaches 0 and recurses until
        // the stack overflows.
        if (currentAttempt == 0) {
            return "";
        }
        try {
            if (currentAttempt <= maxRetries / 2) {
                Thread.sleep(3000);
            }
        } catch (Exception e) {
        }
        String uid = "";
        try {
            // On failure uid stays empty and is still sent.
            uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        try {
            // Values are concatenated without URL encoding, so '&' or '=' in a username breaks the
            // form fields.
            String postData = "device=android&version=4.3.1&pkg="+packageName+"&api_version=2.0.0&api_key="+apiKey+"&function="+function;
            if (function.equals("signup")) {
                postData += "&uid=" + uid;
            } else if (function.equals("login")) {
                postData += "&username=" + args[1] + "&country=" + args[2] + "&uid=" + uid;
            } else if (function.equals("show_ads")) {
                postData += "&username=" + args[1] + "&ad=" + args[2];
            } else if (function.equals("show_ads2")) {
                postData += "&username=" + args[1];
            } else if (function.equals("show_ads_reward")) {
                postData += "&username=" + args[1];
            }

            // Content-Length counts the UTF-8 bytes, as the body is written as UTF-8.
            int postDataLength = postData.getBytes("UTF-8").length;

            URL url;
            url = new URL(new String(Base64.decode("aHR0cHM6Ly9hcGkubGl0ZWJyb3dzZXIubmV0L3NlcnZpY2UvYXBpLnBocA", Base64.DEFAULT)));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Connection", "Close");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            w.write(postData);
            w.flush();
            w.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            for (String line; (line = reader.readLine()) != null;) {
                response.append(line);
            }
            reader.close();
            connection.disconnect();

            // Any body containing the quoted key "status" counts as success whatever its value;
            // anything else, including an error page, moves on to the next endpoint.
            if (response.toString().contains("\"status\"")) {
                return response.toString();
            } else {
                return callProxyApi(args, currentAttempt - 1);
            }
        } catch(Exception e) {
            return callProxyApi(args, currentAttempt - 1);
        }
    }

    /**
     * Same request as callPrimaryApi with a different key and URL plus an overridden Host header,
     * and no initial delay. It falls back to callBackupApi.
     */
    public final String callProxyApi(String args[], Integer currentAttempt) {
        String function = args[0];
        String apiKey = "YOUR_PROXY_API_KEY";
        Integer.toString(24);
        if (currentAttempt == 0) {
            return "";
        }
        String uid = "";
        try {
            uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        try {
            String postData = "device=android&version=4.3.1&pkg="+packageName+"&api_version=2.0.0&api_key="+apiKey+"&function="+function;
            if (function.equals("signup")) {
                postData += "&uid=" + uid;
            } else if (function.equals("login")) {
                postData += "&username=" + args[1] + "&country=" + args[2] + "&uid=" + uid;
            } else if (function.equals("show_ads")) {
                postData += "&username=" + args[1] + "&ad=" + args[2];
            } else if (function.equals("show_ads2")) {
                postData += "&username=" + args[1];
            } else if (function.equals("show_ads_reward")) {
                postData += "&username=" + args[1];
            }

            int postDataLength = postData.getBytes("UTF-8").length;

            URL url;
            url = new URL(new String(Base64.decode("aHR0cHM6Ly93d3cuZ29vZ2xlLmNvbS9wcm94eQ", Base64.DEFAULT)));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Connection", "Close");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            connection.setUseCaches(false);
            connection.setRequestProperty("Host", "api-proxy.example");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            w.write(postData);
            w.flush();
            w.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            for (String line; (line = reader.readLine()) != null;) {
                response.append(line);
            }
            reader.close();
            connection.disconnect();

            if (response.toString().contains("\"status\"")) {
                return response.toString();
            } else {
                return callBackupApi(args, currentAttempt - 1);
            }
        } catch(Exception e) {
            return callBackupApi(args, currentAttempt - 1);
        }
    }

    /**
     * Same request again; its failures return to callPrimaryApi, closing the rotation.
     */
    public final String callBackupApi(String args[], Integer currentAttempt) {
        String function = args[0];
        String apiKey = "YOUR_API_KEY";
        Integer.toString(24);
        if (currentAttempt == 0) {
            return "";
        }
        String uid = "";
        try {
            uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        try {
            String postData = "device=android&version=4.3.1&pkg="+packageName+"&api_version=2.0.0&api_key="+apiKey+"&function="+function;
            if (function.equals("signup")) {
                postData += "&uid=" + uid;
            } else if (function.equals("login")) {
                postData += "&username=" + args[1] + "&country=" + args[2] + "&uid=" + uid;
            } else if (function.equals("show_ads")) {
                postData += "&username=" + args[1] + "&ad=" + args[2];
            } else if (function.equals("show_ads2")) {
                postData += "&username=" + args[1];
            } else if (function.equals("show_ads_reward")) {
                postData += "&username=" + args[1];
            }

            int postDataLength = postData.getBytes("UTF-8").length;

            URL url;
            url = new URL(new String(Base64.decode("aHR0cHM6Ly9hcGkubHRkd24uY29tL3NlcnZpY2UvYXBpLnBocA", Base64.DEFAULT)));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Connection", "Close");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            w.write(postData);
            w.flush();
            w.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            for (String line; (line = reader.readLine()) != null;) {
                response.append(line);
            }
            reader.close();
            connection.disconnect();

            if (response.toString().contains("\"status\"")) {
                return response.toString();
            } else {
                return callPrimaryApi(args, currentAttempt - 1);
            }
        } catch(Exception e) {
            return callPrimaryApi(args, currentAttempt - 1);
        }
    }

    /**
     * The username is stored as hex salt, IV and ciphertext joined by ']'. It is decrypted with
     * AES/CBC under a key derived from the salt. An empty stored value is returned unchanged.
     */
    public final String getUsername() throws Exception {
        String username = prefs.getString(PrefsCrypto.prefKey("username"), "");
        if (!username.isEmpty()) {
            String password = PrefsCrypto.getPassword();
            String[] parts = username.split("]");
            byte[] salt, iv, encodedCipherText;
            // Any other number of parts is rejected before decryption is attempted.
            if (parts.length == 3) {
                try {
                    salt = HexCodec.decode(parts[0]);
                    iv = HexCodec.decode(parts[1]);
                    encodedCipherText = HexCodec.decode(parts[2]);
                    SecretKey key = PrefsCrypto.deriveKey(salt, password);
                    Cipher pbeCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
                    pbeCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
                    username = new String(pbeCipher.doFinal(encodedCipherText), "UTF-8");
                } catch (Throwable throwable) {
                    // Wraps any decoding, key or cipher failure, including a wrong key giving bad
                    // padding, in one checked exception.
                    throw new Exception("Error while decryption", throwable);
                }
            } else {
                throw new IllegalArgumentException("Invalid encypted text format");
            }
        }
        return username;
    }
}
