/*
 * Talks to the central service's sign-in API and builds signed, addressed API calls. The sign-in,
 * sign-up and verify methods each fill a parameter map and pass it to authenticate, which adds the
 * device fields, calls ServerAPI and maps the status to credentials, null or an exception.
 * addSignature adds the per-request signing fields from a token and secret. getAPIURI chooses
 * between a desktop server's URI and the central host given by getDomain.
 */
package com.elrador.remote;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.authentication.blur.BlurCredentials;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.configuration.BrandSettings;
import com.elrador.configuration.Settings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerValidationException;
import com.elrador.utils.APIHelper;
import com.elrador.utils.Digest;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Signs users in to the central service, signs API requests and builds the service's API URIs.
 */
public class Authentication {
    /**
     * Created lazily by getInstance under the class lock; it holds no state of its own.
     */
    private static Authentication instance;

    /**
     * Reads the host that ServerSettings stores from get_server_info.
     */
    private static class HostSetting extends Settings {
        static String get() {
            // When the preference store is not loaded, null is returned, so getDomain falls back
            // to the brand domain instead of failing.
            return prefs != null ? prefs.get("server.host", null) : null;
        }
    }

    public static synchronized Authentication getInstance() {
        if (instance == null) {
            instance = new Authentication();
        }
        return instance;
    }

    private Authentication() {
    }

    public UserCredentials signin(String email, String password, String deviceName,
            String deviceDescription) throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        putIfSet(params, "email", email);
        putIfSet(params, "password", password);
        return authenticate("signin", params, deviceName, deviceDescription);
    }

    /**
     * Sends the e-mail and password with the device account's details (BlurCredentials.getInfo)
     * to the same sign-in call.
     */
    public UserCredentials signin(BlurCredentials credentials, String deviceName,
            String deviceDescription) throws RemoteServerException {
        // The map returned by getInfo is used as the parameter map itself, so the e-mail, password
        // and device fields are added to that same map.
        Map<String, Object> params = credentials.getInfo();
        putIfSet(params, "email", credentials.getEmail());
        putIfSet(params, "password", credentials.getPassword());
        return authenticate("signin", params, deviceName, deviceDescription);
    }

    public UserCredentials signup(boolean isBlur, String name, String email, String password,
            String passwordConfirmation, String deviceName, String deviceDescription)
            throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        putIfSet(params, "name", name);
        putIfSet(params, "email", email);
        putIfSet(params, "password", password);
        putIfSet(params, "password_confirmation", passwordConfirmation);
        // Unlike the other fields, is_blur is always sent, as false when not set, because a
        // primitive boolean cannot be absent.
        params.put("is_blur", isBlur);
        return authenticate("signup", params, deviceName, deviceDescription);
    }

    /**
     * Returns null when the service refuses the token.
     */
    public UserCredentials verifyAuthentication(String token, String secret, String deviceName,
            String deviceDescription) throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        putIfSet(params, "token", token);
        putIfSet(params, "secret", secret);
        return authenticate("verify_authentication", params, deviceName, deviceDescription);
    }

    /**
     * 200 gives the credentials, 422 a ServerValidationException carrying the service's message,
     * 401 null; any other status or a network failure a RemoteServerException.
     */
    private UserCredentials authenticate(String action, Map<String, Object> params,
            String deviceName, String deviceDescription) throws RemoteServerException {
        // Device fields are added for every action, after the caller's own fields, into the
        // caller's map.
        putIfSet(params, "device_name", deviceName);
        putIfSet(params, "device_description", deviceDescription);
        ServerAPI api = ServerAPI.getInstance();
        HttpResponse response = null;
        try {
            response = api.callAPI(null, null, null, action, params, false);
            // Only the status decides the outcome; the body is parsed only for 200 and 422.
            int statusCode = response.getStatusLine().getStatusCode();
            switch (statusCode) {
            case HttpStatus.SC_OK:
                // Keys missing from the reply become null fields of UserCredentials rather than
                // errors.
                Map<String, Object> reply = APIHelper.getResponseMap(response.getEntity().getContent());
                return new UserCredentials(APIHelper.getValue(reply, "token", null),
                        APIHelper.getValue(reply, "secret", null),
                        APIHelper.getValue(reply, "email", null),
                        APIHelper.getValue(reply, "name", null));
            case HttpStatus.SC_UNPROCESSABLE_ENTITY:
                throw new ServerValidationException(APIHelper.getValue(
                        APIHelper.getResponseMap(response.getEntity().getContent()), "message", null));
            case HttpStatus.SC_UNAUTHORIZED:
                return null;
            default:
                throw new RemoteServerException(action + " failed, statusCode: " + statusCode,
                        statusCode);
            }
        } catch (IOException e) {
            // IOExceptions from the call or from reading the reply are wrapped into a
            // RemoteServerException whose message names the action.
            throw RemoteServerException.wrapExceptions(action + " failed", e);
        } finally {
            // The response is finished whether the call returned credentials, returned null or
            // threw, so its connection is released on every path.
            api.finishResponse(response);
        }
    }

    /**
     * Absent values are left out of the request instead of being sent as null.
     */
    private static void putIfSet(Map<String, Object> params, String key, Object value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    /**
     * The central service's host: the stored server.host, else the brand's current domain.
     */
    public String getDomain() {
        String host = HostSetting.get();
        return host != null ? host : BrandSettings.getCurrentDomain();
    }

    /**
     * Adds token, timestamp (ms) and signature = MD5 hex of "token:secret:timestamp".
     */
    public void addSignature(String token, String secret, Map<String, Object> params) {
        // The timestamp is taken once and used both in the signed string and in the timestamp
        // parameter, so the two match; for token t, secret s and timestamp 1000 the digest input
        // is t:s:1000.
        long timestamp = System.currentTimeMillis();
        Digest digest = new Digest();
        digest.update(token + ":" + secret + ":" + timestamp);
        params.put("token", token);
        params.put("timestamp", timestamp);
        params.put("signature", digest.toHexString());
    }

    public URI getAPIURI(LocalServerInfo server, String action) throws RemoteServerException {
        return getAPIURI(server, action, false);
    }

    /**
     * A desktop server's URI comes from its connection (APIHelper); without one it is the central
     * service's.
     */
    public URI getAPIURI(LocalServerInfo server, String action, boolean ssl)
            throws RemoteServerException {
        if (server != null) {
            // APIHelper builds the desktop server's URI; the central host is not consulted.
            return APIHelper.constructURI(server, action, ssl);
        }
        try {
            return new URI((ssl ? "https" : "http") + "://" + getDomain() + "/api/" + action);
        } catch (URISyntaxException e) {
            throw RemoteServerException.wrapExceptions("URISyntaxException", e);
        }
    }
}
