package net.bradetec.android;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The app's own HTTP client and JSON parsers. Every request returns the answer body, or "error"
 * on any failure (a status other than 200, an I/O error, or no answer within 10 s); none throws.
 * GET parameters go URL-encoded in the query, POST parameters as one JSON object. The parsers
 * return their default when the text is not JSON (null, "" or "error") or lacks the key.
 */
public final class BradetecApi {

    // The API base, ending with "/". Requests read primaryApiUrl at call time, so it can be
    // pointed elsewhere after the class has loaded.
    public static String primaryApiUrl = System.getProperty("bradetec.api", "http://127.0.0.1:8080/");
    public static String signalMapApiUrl = System.getProperty("bradetec.api", "http://127.0.0.1:8080/");
    public static String downloadMapApiUrl = System.getProperty("bradetec.api", "http://127.0.0.1:8080/");

    private static final int TIMEOUT_MS = 10000;

    //------------------------------Requests---------------------
    public static String fetchInit(String apiUrl, String countryOrLanguage, String versionCode, String packageName, String deviceId) {
        return get(apiUrl + "init", "cc", countryOrLanguage, "ver", versionCode, "pkg", packageName, "id", deviceId);
    }

    public static String fetchServerList(String versionCode, String packageName) {
        return get(primaryApiUrl + "servers", "ver", versionCode, "pkg", packageName);
    }

    public static String fetchAddress() {
        return get(primaryApiUrl + "address");
    }

    /**
     * Returns the result id, or "" when the submission failed.
     */
    public static String submitMresult(String deviceId, String ping, String jitter, String download, String upload, boolean customServer, boolean socket, double lon, double lat, double accuracy, int provider, String json) {
        String id = post(primaryApiUrl + "mresult", "device_id", deviceId, "ping", ping, "jitter", jitter, "download", download, "upload", upload,
                "custom_server", customServer, "socket", socket, "lon", lon, "lat", lat, "acc", accuracy, "provider", provider, "data", embed(json));
        return id.equals("error") ? "" : id;
    }

    /**
     * Returns the id of the result on the mobile site, or "" when the submission failed.
     */
    public static String submitMobileResult(String login, String ping, String jitter, String download, String upload, String json) {
        String id = post(primaryApiUrl + "mobile_result", "login", login, "ping", ping, "jitter", jitter, "download", download, "upload", upload, "data", embed(json));
        return id.equals("error") ? "" : id;
    }

    public static String submitResult(String url, String deviceId, String ping, String jitter, String download, String upload, String appId, String isp, String org, double lon, double lat, double accuracy, int provider, String json, String extra, String key) {
        return post(url, "device_id", deviceId, "ping", ping, "jitter", jitter, "download", download, "upload", upload, "app_id", appId,
                "isp", isp, "org", org, "lon", lon, "lat", lat, "acc", accuracy, "provider", provider, "data", embed(json), "extra", extra, "key", key);
    }

    /**
     * source is 0 for a test run in the app and 1 for a background test. The answer carries
     * stat_id and isp (getStatId, getIsp).
     */
    public static String submitAndroidStats(double lon, double lat, double accuracy, int provider, int appId, int ping, int download, int upload, String json, String countryOrLanguage, boolean flag, int source, String deviceId) {
        return post(primaryApiUrl + "stats", "lon", lon, "lat", lat, "acc", accuracy, "provider", provider, "app_id", appId, "ping", ping,
                "download", download, "upload", upload, "data", embed(json), "cc", countryOrLanguage, "flag", flag, "source", source, "device_id", deviceId);
    }

    public static void submitVote(int statId, String isp, int vote) {
        post(primaryApiUrl + "vote", "stat_id", statId, "isp", isp, "vote", vote);
    }

    /**
     * Answers the numeric user id, "-1" for bad credentials, anything else on error.
     */
    public static String loginMobile(String email, String password) {
        return post(primaryApiUrl + "login", "email", email, "password", password);
    }

    public static String fetchLocation(String baseUrl) {
        return get(baseUrl + "location");
    }

    public static String fetchOperatorsForCountry(String host, String countryCode, String mapPrefix) {
        return get(host + "operators", "cc", countryCode, "prefix", mapPrefix);
    }

    /**
     * Answers "ok" once the server has taken the items (a JSON array).
     */
    public static String submitMesh(String deviceId, String itemsJson) {
        return post(primaryApiUrl + "mesh", "device_id", deviceId, "items", embed(itemsJson));
    }

    // params are name, value pairs; a null value is sent empty.
    private static String get(String url, String... params) {
        try {
            StringBuilder address = new StringBuilder(url);
            for (int i = 0; i + 1 < params.length; i += 2) {
                address.append(i == 0 ? '?' : '&').append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
            }
            return request(address.toString(), null);
        } catch (Exception e) {
            return "error";
        }
    }

    // pairs are key, value; JSONObject leaves out a key whose value is null.
    private static String post(String url, Object... pairs) {
        try {
            JSONObject body = new JSONObject();
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                body.put((String) pairs[i], pairs[i + 1]);
            }
            return request(url, body.toString());
        } catch (Exception e) {
            return "error";
        }
    }

    // JSON text goes into the body as a nested object or array; anything else as a string.
    private static Object embed(String json) {
        try {
            return new JSONTokener(json).nextValue();
        } catch (Exception e) {
            return json;
        }
    }

    private static String request(String address, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "error";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                answer.write(buffer, 0, count);
            }
            in.close();
            return new String(answer.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "error";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    //-----------------------------/Requests---------------------

    /**
     * True only when the text is all digits and parses as an int, so Integer.valueOf on it cannot fail.
     * A sign is no digit: loginMobile's "-1" (bad credentials, which the settings screen's login
     * reports) is not an id.
     */
    public static boolean isNumeric(String text) {
        try {
            Integer.parseInt(text);
            return android.text.TextUtils.isDigitsOnly(text);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    private static String getString(String json, String key, String dflt) {
        JSONObject object = parse(json);
        return object != null ? object.optString(key, dflt) : dflt;
    }

    private static int getInt(String json, String key, int dflt) {
        JSONObject object = parse(json);
        return object != null ? object.optInt(key, dflt) : dflt;
    }

    private static double getDouble(String json, String key, double dflt) {
        JSONObject object = parse(json);
        return object != null ? object.optDouble(key, dflt) : dflt;
    }

    private static JSONArray getArray(String json, String key) {
        JSONObject object = parse(json);
        return object != null ? object.optJSONArray(key) : null;
    }

    //------------------------------Client---------------------
    public static String getIsp(String json) {
        return getString(json, "isp", "");
    }

    public static String getIp(String json) {
        return getString(json, "ip", "");
    }

    public static String getOrg(String json) {
        return getString(json, "org", "");
    }

    public static String getOrganization(String json) {
        return getString(json, "organization", "");
    }

    // Position of the client in the server list.
    public static double getLocationLatitude(String json, double dflt) {
        return getDouble(json, "lat", dflt);
    }

    public static double getLocationLongitude(String json, double dflt) {
        return getDouble(json, "lon", dflt);
    }

    // Position in the answer of fetchLocation.
    public static double getLat(String json) {
        return getDouble(json, "lat", 0);
    }

    public static double getLon(String json) {
        return getDouble(json, "lon", 0);
    }

    public static int getStatId(String json) {
        return getInt(json, "stat_id", -1);
    }
    //-----------------------------/Client---------------------

    //------------------------------Config---------------------
    // 0 when absent; PrefsHelper.getIntOrDefault reads 0 as unset.
    public static int getIntField(String json, String key) {
        return getInt(json, key, 0);
    }

    public static int getMeshInterval(String json) {
        return getInt(json, "mesh_interval", 30);
    }

    public static int getMeshThreshold(String json) {
        return getInt(json, "mesh_threshold", 40);
    }

    public static int getMeshFixInterval(String json) {
        return getInt(json, "mesh_fix_interval", 1800);
    }

    public static int getCrowdInterval(String json) {
        return getInt(json, "crowd_interval", 172800);
    }

    public static int getCrowdNetType(String json) {
        return getInt(json, "crowd_net_type", 1);
    }

    public static int getCrowdState(String json) {
        return getInt(json, "crowd_state", 1);
    }

    public static int getPort(String json) {
        return getInt(json, "port", 0);
    }

    public static int getVoteInterval(String json) {
        return getInt(json, "vote_interval", 3);
    }

    public static double getSocketTimeout(String json) {
        return getDouble(json, "socket_timeout", 2);
    }

    public static int getShowAds(String json) {
        return getInt(json, "show_ads", 1);
    }

    /**
     * The network codes background tests skip; empty when absent.
     */
    public static ArrayList<Integer> getBgLimits(String json) {
        ArrayList<Integer> limits = new ArrayList<>();
        JSONArray array = getArray(json, "bg_limits");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                limits.add(array.optInt(i));
            }
        }
        return limits;
    }

    public static String getPostUrl(String json) {
        return getString(json, "post_url", "");
    }

    public static String getPostKey(String json) {
        return getString(json, "post_key", "");
    }

    public static String getMapPrefix(String json) {
        return getString(json, "map_prefix", "2019/2");
    }

    public static String getTilesUrl(String json) {
        return getString(json, "tiles_url", "https://tiles-cdn.example/");
    }

    // fire: 0 keeps the banner off.
    public static int getFire(String json) {
        return getInt(json, "fire", 0);
    }

    public static int getFirePosition(String json) {
        return getInt(json, "fire_position", 0);
    }

    // The colours go to Color.parseColor, so the defaults must parse.
    public static String getFireText(String json) {
        return getString(json, "fire_text", "#FFFFFFFF");
    }

    public static String getFireBg(String json) {
        return getString(json, "fire_bg", "#01875f");
    }

    public static String getFireBorder(String json) {
        return getString(json, "fire_border", "#01875f");
    }

    public static String getFireBorder2(String json) {
        return getString(json, "fire_border2", "#01875f");
    }

    public static int getFireBehaviour(String json) {
        return getInt(json, "fire_behaviour", 0);
    }

    public static String getFireMsg(String json, Context context) {
        return getString(json, "fire_msg", context.getString(R.string.default_fire_msg));
    }

    public static String getFirePackage(String json) {
        return getString(json, "fire_package", "");
    }

    public static String getFireUtm(String json) {
        return getString(json, "fire_utm", "");
    }

    public static int getFireXBehaviour(String json) {
        return getInt(json, "fire_x_behaviour", 1);
    }

    public static int getFireXTests(String json) {
        return getInt(json, "fire_x_tests", 10);
    }
    //-----------------------------/Config---------------------

    /**
     * Fills out with the servers of a server-list JSON ("" gives none) and keeps that JSON for the
     * offline fallback when it held at least one. Returns true when the chosen tests server is no
     * longer among them, so the caller can reset it to "-1" (auto).
     */
    public static boolean parseServers(Context context, String json, ArrayList<ServerNode> out, double clientLon, double clientLat) {
        out.clear();
        String testsServer = PrefsHelper.getTestsServer(context);
        boolean found = false;
        JSONArray servers = getArray(json, "servers");
        if (servers != null) {
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.optJSONObject(i);
                if (server == null)
                    continue;
                int id = server.optInt("id", -1);
                out.add(new ServerNode(id, server.optString("name"), server.optString("city"), server.optString("country"),
                        new ServerEndpoint(server.optString("host"), server.optInt("port")),
                        server.optDouble("lon", 181), server.optDouble("lat", 91), server.optInt("assign"), false, clientLon, clientLat));
                if (Integer.valueOf(id).toString().equals(testsServer))
                    found = true;
            }
        }
        if (!out.isEmpty()) {
            PrefsHelper.setBradetecServersData(context, json);
        }
        return !"-1".equals(testsServer) && !found;
    }

    /**
     * Fills out with the operators of one country; each id is the numeric MCCMNC.
     */
    public static void parseOperators(String json, ArrayList<ServerEntry> out) {
        out.clear();
        JSONArray operators = getArray(json, "operators");
        if (operators != null) {
            for (int i = 0; i < operators.length(); i++) {
                JSONObject operator = operators.optJSONObject(i);
                if (operator != null)
                    out.add(new ServerEntry(operator.optInt("id"), operator.optString("name")));
            }
        }
    }
}
