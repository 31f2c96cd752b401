/*
 * Wraps one shared Apache HttpClient for calls to the remote server and to local servers. The
 * constructor builds a pooled client with timeouts, a retry handler and a recurring cleaner for
 * stale connections. Most API methods build a parameter map and call getAPIResponse, which signs
 * it through callAPI, sends it through executeRequest and setURLAndParams, checks the status and
 * parses the body into a map; each path that gets a response ends in finishResponse so its
 * connection can go back to the pool. ping probes a host directly, createResourceURI only builds
 * signed URIs, and configureHttpzScheme adds a certificate-checked httpz scheme to the shared
 * connection manager.
 */
package com.elrador.remote;

import android.content.Context;
import android.util.Log;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.app.RunnableManager;
import com.elrador.configuration.ZumoKeystore;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.utils.DeviceType;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.utils.APIHelper;
import com.elrador.utils.SafeRunnable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Calls into the remote server on the web and over local connections
 */
public class ServerAPI {
    private static final String TAG = ServerAPI.class.getSimpleName();

    /**
     * Authentication singleton, set once in the constructor; it signs parameter maps and builds
     * API URIs for callAPI and setURLAndParams.
     */
    protected Authentication auth;
    protected boolean offlineMode = false;
    /**
     * Pooled, thread-safe manager shared by the client. configureHttpzScheme and supportsSSLScheme
     * go through its scheme registry, so they see whatever schemes the current manager holds.
     */
    protected ClientConnectionManager connectionManager;
    protected DefaultHttpClient client;
    /**
     * Captures the common name of a certificate subject. The verifier calls matches(), so the
     * whole subject name must be a single CN entry with no comma; "CN=abc" passes, while "CN=abc,
     * O=x" does not match at all.
     */
    private final Pattern X509_CN_SERVERID_PATTERN = Pattern
            .compile("CN=([^,]+)");

    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    protected static ServerAPI instance;
    /**
     * Statuses that getAPIResponse accepts as success (OK, Not Modified, Partial Content). 205 is
     * handled before this check, and any other code becomes a RemoteServerException.
     */
    public static final Set<Integer> ACCEPTABLE_STATUSES = new HashSet<Integer>() {
        {
            add(200);
            add(304);
            add(206);
        }
    };

    public static final Set<Integer> DONT_RETRY_FAILURE_STATUSES = new HashSet<Integer>() {
        {
            add(404);
            add(400);
            add(403);
            add(410);
            add(406);
            add(401);
        }
    };

    /**
     * Shared map that getAPIResponse returns for every 205 response. It is one mutable instance,
     * so a caller that changes it changes what later 205 callers receive.
     */
    public static final Map<String, Object> RESET_CONTENT_MAP = new HashMap<String, Object>() {
        {
            put("status", 205);
        }
    };

    public static String NOT_READY = "not_ready";

    public static String LEVEL = "level";

    /**
     * Id of the cleaner task registered with RunnableManager; -1 means none is registered yet.
     */
    protected long connectionCleanerRunnableId = -1;

    /**
     * 1000 * 60 * 10 = 600000 ms, i.e. ten minutes.
     */
    protected static long PARENT_CREATION_INTERVAL = 1000 * 60 * 10;

    /**
     * Synchronized so that concurrent first calls build only one instance, and with it one client
     * and one cleaner task.
     */
    public static synchronized ServerAPI getInstance() {
        if (instance == null) {
            instance = new ServerAPI();
        }
        return instance;
    }

    private ServerAPI() {
        auth = Authentication.getInstance();
        initializeClient();
    }

    /**
     * Builds the pool, client and cleaner. Any earlier manager is shut down and any earlier
     * cleaner is unregistered, so running this again leaves one active pool and one cleaner. The
     * new registry holds only http and https, so an httpz scheme has to be registered again
     * afterwards.
     */
    private synchronized void initializeClient() {
        HttpParams params = new BasicHttpParams();
        // At most 5 open connections to any single host route.
        final int MAX_CONN_PER_ROUTE = 5;
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(
                MAX_CONN_PER_ROUTE);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

        // 10 s to establish a connection and 30 s of socket silence before a read fails.
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);

        int timeoutSocket = 30000;
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);

        HttpConnectionParams.setSocketBufferSize(params, 8192);

        HttpProtocolParams.setUserAgent(params, "ZumoDroid");

        SchemeRegistry sr = new SchemeRegistry();
        Scheme http = new Scheme("http", PlainSocketFactory.getSocketFactory(),
                80);
        sr.register(http);

        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        Scheme https = new Scheme("https", sf, 443);
        sr.register(https);

        // Shuts the old pool down only after the new registry is ready and just before it is
        // replaced, which frees the old pool's sockets.
        if (connectionManager != null) {
            connectionManager.shutdown();
            Log.i(TAG, "Shutting down ClientConnectionManager.");
        }

        connectionManager = new ThreadSafeClientConnManager(params, sr);

        HttpClientParams.setAuthenticating(params, true);
        HttpClientParams.setRedirecting(params, true);
        // Expect-continue is off, so request bodies are sent at once instead of waiting for a 100
        // response.
        HttpProtocolParams.setUseExpectContinue(params, false);
        client = new DefaultHttpClient(connectionManager, params);
        // HttpClient counts executions from 1, so a NoHttpResponseException is retried after the
        // first and second attempts, giving at most three tries. SSLProtocolException and every
        // other IOException are only logged and never retried.
        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
            @Override
            public boolean retryRequest(IOException exception,
                    int executionCount, HttpContext context) {
                boolean retry = false;
                if (executionCount < 3) {
                    if (exception instanceof NoHttpResponseException) {
                        Log.w(TAG, "ExecutionCount=" + executionCount
                                + ", NoHttpResponseException in retry handler");
                        retry = true;
                    } else if (exception instanceof SSLProtocolException) {
                        Log.w(TAG, "ExecutionCount=" + executionCount
                                + ", SSLProtocolException in retry handler");
                    } else {
                        Log.w(TAG, "ExcecutionCount=" + executionCount
                                + ", Exception in retry handler: " + exception);
                    }
                }
                return retry;
            }
        };
        client.setHttpRequestRetryHandler(retryHandler);
        configureProxy();
        // Drops the cleaner from a previous initialization before registering a new one, so two
        // cleaners never sweep a pool at once.
        if (connectionCleanerRunnableId != -1) {
            RunnableManager.getInstance().unregisterRunnable(
                    connectionCleanerRunnableId);
        }
        // The cleaner reads the connectionManager field each time it runs, so it always sweeps the
        // current pool. It closes expired connections and any connection idle for more than 30
        // seconds.
        connectionCleanerRunnableId = RunnableManager.getInstance()
                .registerRunnable(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        connectionManager.closeExpiredConnections();
                        connectionManager.closeIdleConnections(30,
                                TimeUnit.SECONDS);
                    }

                }, 10000, null);
    }

    private DefaultHttpClient getClient() {
        return client;
    }

    /**
     * Add the common path, remote id and shard key parameters to the given map
     * 
     * @param path
     * @param remoteId
     * @param shardKey
     * @param params
     */
    private void addCommonParameters(String path, Long remoteId,
            String shardKey, Map<String, Object> params) {
        if (path != null) {
            params.put("path", path);
        }
        if (remoteId != null && remoteId >= 0) {
            params.put("remote_id", remoteId);
        }
        if (shardKey != null) {
            params.put("shard_key", shardKey);
        }
    }

    /**
     * Do a ping of a computer
     * 
     * @param serverName
     *            - host (and optional port) of the server
     * @param localServer
     * @param connectionInfo
     * @param sslEnabled
     * @return number of milliseconds it took to ping
     * @throws ServerOfflineException
     */
    public long ping(String serverName, LocalServerInfo localServer,
            ConnectionInfo connectionInfo, boolean sslEnabled,
            @SuppressWarnings("unused") int timeout)
            throws ServerOfflineException {
        HttpResponse response = null;
        long msTaken = -1;
        try {
            // The timing starts before the URI is built, so the result includes building the URI
            // as well as the round trip.
            long start = System.currentTimeMillis();
            HttpRequestBase get = new HttpGet();
            String scheme = sslEnabled ? "https" : "http";

            // With SSL on, a connection info object may replace "https" with its own scheme. That
            // scheme must be registered in the connection manager (supportsSSLScheme checks this),
            // or execution fails and the call ends up as offline.
            if (connectionInfo != null && sslEnabled) {
                scheme = connectionInfo.getSSLScheme();
            }

            URI pingURI = new URI(scheme + "://" + serverName + "/api/ping");

            Map<String, Object> params = new HashMap<String, Object>();
            if (localServer != null) {
                params.put("server_id", localServer.getServerId());
            }

            params.put("device_model", DeviceType.getCurrent().getProduct());

            get.setURI(APIHelper.createURI(pingURI, params));
            response = getClient().execute(get);
            long end = System.currentTimeMillis();
            msTaken = end - start;
            if (response.getStatusLine().getStatusCode() == 200) {
                return msTaken;
            }
        } catch (URISyntaxException e) {
            Log.i(TAG, "Exception caught: " + e);
        } catch (UnknownHostException ex) {
            Log.i(TAG, "Exception caught: " + ex);
        } catch (IOException ex) {
            Log.i(TAG, "Ping failure: " + ex);
        } catch (IllegalArgumentException ex) {
            // treated as the server being offline
        } finally {
            // Runs on the success return as well, so the response body is consumed in every case.
            finishResponse(response);
        }
        throw new ServerOfflineException("Cannot connect to server.");
    }

    public void configureProxy() {
    }

    /**
     * Calls the get_server_info API on the server
     * 
     * @param token
     * @param userAuthSecret
     * @return A map containing the server's state
     * @throws RemoteServerException
     */
    public Map<String, Object> getServerInfo(String token, String userAuthSecret)
            throws RemoteServerException {
        return getAPIResponse(token, userAuthSecret, null, "get_server_info",
                null);
    }

    /**
     * This returns a list of available server connections
     * 
     * @param token
     * @param userAuthSecret
     * @return List of available local servers and their connections details
     * @throws RemoteServerException
     */
    @SuppressWarnings("unchecked")
    public List<Object> getLocalServerInfo(String token, String userAuthSecret)
            throws RemoteServerException {
        // Unwraps the "local_server_infos" entry of the response. It is null when the response
        // body was empty or the key is missing.
        Map<String, Object> response = getAPIResponse(token, userAuthSecret,
                null, "get_local_server_info", null);
        return (response != null) ? (List<Object>) response
                .get("local_server_infos") : null;
    }

    /**
     * Make a call to the remote server to get the latest update info
     * 
     * @param client
     * @return
     * @throws RemoteServerException
     */
    public Map<String, Object> getClientUpdateInfo(String token,
            String userAuthSecret, String client, int versionCode)
            throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("platform", client);
        params.put("version_code", versionCode);
        return getAPIResponse(token, userAuthSecret, null, "get_update_info",
                params);
    }

    /**
     * API info call for a file metadata, this is used to get mtime (needed to
     * be in synch for API calls)
     * 
     * @param creds
     * @param remoteId
     * @param path
     * @return the info map, or null if not modified
     * @throws RemoteServerException
     */
    public Map<String, Object> getInfo(final UserCredentials creds, Long remoteId, String path,
            long mtime) throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        addCommonParameters(path, remoteId, null, params);
        // mtime is in milliseconds and the server gets whole seconds as a string: 1500 becomes "1"
        // and 999 becomes "0".
        params.put("mtime", Long.toString(mtime / 1000));

        HttpResponse response = null;
        Map<String, Object> result = null;
        try {
            response = callAPI(creds.getToken(), creds.getUserAuthSecret(), null, "info",
                    params);
            int statusCode = response.getStatusLine().getStatusCode();
            switch (statusCode) {
            case HttpStatus.SC_NOT_MODIFIED:
                break;
            case HttpStatus.SC_OK:
                HttpEntity responseEntity = response.getEntity();
                result = APIHelper.getResponseMap(responseEntity.getContent());
                break;
            default:
                throw new RemoteServerException("Cannot get file info",
                        statusCode);
            }
        } catch (IOException ex) {
            throw RemoteServerException.wrapExceptions(
                    "Cannot get file info", ex);
        } finally {
            finishResponse(response);
        }
        return result;
    }

    /**
     * Always sends all four paging and version parameters, even when they are zero.
     */
    public Map<String, Object> getChangedSongs(String token,
            String userAuthSecret, long lastSync, long startId, int pageSize)
            throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mtime", lastSync);
        params.put("page_size", pageSize);
        params.put("start_id", startId);
        params.put("api_version", "0.99");
        return getAPIResponse(token, userAuthSecret, null, "get_songs", params);
    }

    /**
     * Unlike getChangedSongs, zero or negative values are left out. For example lastSync 0,
     * startId 0 and pageSize 50 send only limit=50 and api_version.
     */
    public Map<String, Object> getChangedPhotoAlbums(String token,
            String userAuthSecret, long lastSync, long startId, long pageSize)
            throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        if (lastSync > 0) {
            params.put("mtime", lastSync);
        }
        if (startId > 0) {
            params.put("offset", startId);
        }
        if (pageSize > 0) {
            params.put("limit", pageSize);
        }
        params.put("api_version", "0.99");
        return getAPIResponse(token, userAuthSecret, null, "get_albums", params);
    }

    /**
     * Call the API, signing the request
     * 
     * @param token
     * @param userAuthSecret
     * @param localServer
     * @param method
     * @param params
     * @return
     * @throws RemoteServerException
     */
    protected HttpResponse callAPI(String token, String userAuthSecret,
            LocalServerInfo localServer, String method,
            Map<String, Object> params) throws RemoteServerException {
        return callAPI(token, userAuthSecret, localServer, method, params, true);
    }

    /**
     * Call the API, optionally signing the request
     * 
     * @param token
     * @param userAuthSecret
     * @param localServer
     * @param method
     * @param params
     * @param signed
     *            - whether to sign a request
     * @return
     * @throws RemoteServerException
     */
    protected HttpResponse callAPI(String token, String userAuthSecret,
            LocalServerInfo localServer, String method,
            Map<String, Object> params, boolean signed)
            throws RemoteServerException {
        return callAPI(token, userAuthSecret, localServer, method, params,
                signed, 10000);
    }

    /**
     * Call the API, return the HttpResponse optionally signed
     * 
     * @param token
     * @param userAuthSecret
     * @param localServer
     *            - A LocalServer that you're connecting to or null
     * @param method
     * @param params
     * @param signed
     * @param timeout
     * @return
     * @throws RemoteServerException
     */
    protected HttpResponse callAPI(String token, String userAuthSecret,
            LocalServerInfo localServer, String method,
            Map<String, Object> params, boolean signed, int timeout)
            throws RemoteServerException {
        HttpRequestBase request = new HttpGet();
        if (signed) {
            if (params == null) {
                params = new HashMap<String, Object>();
            }
            // Signing happens before executeRequest adds server_id and device_model for a local
            // server, so those two keys go into the map after addSignature has run.
            auth.addSignature(token, userAuthSecret, params);
        }
        try {
            return executeRequest(request, localServer, method, params, timeout);
        } catch (IOException ex) {
            throw RemoteServerException.wrapExceptions("API method " + method
                    + " failed", ex);
        }
    }

    /**
     * Same as
     * {@link #callAPI(String, String, LocalServerInfo, String, Map)}, but
     * returns just the Map object after demarshaling JSON.
     * 
     * @param token
     * @param userAuthSecret
     * @param localServer
     * @param apiName
     * @param params
     * @return - the result from the API call as a Map
     * @throws RemoteServerException
     */
    protected Map<String, Object> getAPIResponse(String token,
            String userAuthSecret, LocalServerInfo localServer, String apiName,
            Map<String, Object> params) throws RemoteServerException {

        // If returning null is not okay, then should modify this to throw a
        // ServerAPIException
        // with the response status line, text, etc.
        HttpResponse response = null;
        Map<String, Object> responseMap;
        try {
            response = callAPI(token, userAuthSecret, localServer, apiName,
                    params);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity responseEntity = response.getEntity();
            if (statusCode == HttpStatus.SC_RESET_CONTENT) {
                return RESET_CONTENT_MAP;
            }
            if (!ACCEPTABLE_STATUSES.contains(statusCode)) {
                String responseText = null;
                if (responseEntity != null) {
                    responseText = APIHelper.getResponseText(responseEntity
                            .getContent());
                }
                throw new RemoteServerException("Server returned failure: "
                        + "statusCode: " + statusCode + ", text: "
                        + responseText, statusCode);
            }
            responseMap = (responseEntity != null) ? APIHelper
                    .getResponseMap(responseEntity.getContent()) : null;
        } catch (IOException e) {
            throw RemoteServerException.wrapExceptions(
                    "Couldn't get inputstream for: " + apiName, e);
        } finally {
            finishResponse(response);
        }
        return responseMap;
    }

    /**
     * Generic execute request with proper error handling
     * 
     * @param request
     * @param localServer
     * @param timeout
     * @return
     * @throws IOException
     */
    public HttpResponse executeRequest(HttpRequestBase request,
            LocalServerInfo localServer, String apiMethod,
            Map<String, Object> params, @SuppressWarnings("unused") int timeout)
            throws IOException {
        // For a local server, the server id goes both in a header and in the parameters, together
        // with the device model. This writes into the caller's map when one is given.
        if (localServer != null) {
            request.addHeader("X-Elrador-Server_id", localServer.getServerId());
            if (params == null) {
                params = new HashMap<String, Object>();
            }
            params.put("server_id", localServer.getServerId());
            params.put("device_model", DeviceType.getCurrent().getProduct());
        }
        ClientProtocolException lastException = null;
        int numRetries = 3;
        int warningStarting = 2;
        for (int i = 0; i < numRetries; ++i) {
            try {
                // With a null apiMethod the URL is not rebuilt, so the request must already have
                // its URI set, as in the two-argument overload.
                if (apiMethod != null) {
                    setURLAndParams(request, localServer, apiMethod, params);
                }
                return getClient().execute(request);
            } catch (NullPointerException ex) {
                throw new ServerOfflineException("Could not connect to host",
                        ex);
            } catch (HttpHostConnectException ex) {
                throw new ServerOfflineException("Could not connect to host",
                        ex);
            } catch (ClientProtocolException ex) {
                lastException = ex;
                if (i < warningStarting) {
                    Log.w(TAG, "Retrying ClientProtocolException: "
                            + request.getURI());
                }
            }
        }
        throw lastException;
    }

    /**
     * Using the defaults, 10000ms timeout, Execute the request
     * 
     * @param request
     * @param localServer
     * @return
     * @throws IOException
     */
    public HttpResponse executeRequest(HttpRequestBase request,
            LocalServerInfo localServer) throws IOException {
        // Passes no API method, so the request's existing URI and body are sent as they are.
        return executeRequest(request, localServer, null, null, 10000);
    }

    /**
     * Set the request URL and parameters. Requests that carry an entity get
     * the parameters as the entity instead of in the URI query.
     * 
     * @param request
     * @param localServer
     * @param apiMethod
     * @param params
     * @throws UnsupportedEncodingException
     * @throws RemoteServerException
     */
    protected void setURLAndParams(HttpRequestBase request,
            LocalServerInfo localServer, String apiMethod,
            Map<String, Object> params) throws UnsupportedEncodingException,
            RemoteServerException {
        boolean passQueryParamsInURL = true;
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
            if (entityRequest.getEntity() == null) {
                passQueryParamsInURL = false;
                HttpEntity entity = APIHelper.convertParamsToEntity(params);
                // If the conversion yields no entity, the request is sent without a body, and the
                // parameters are still left out of the URI.
                if (entity != null) {
                    entityRequest.setEntity(entity);
                }
            }
        }
        if (passQueryParamsInURL) {
            request.setURI(APIHelper.createURI(auth.getAPIURI(localServer,
                    apiMethod), params));
        } else {
            request.setURI(APIHelper.createURI(auth.getAPIURI(localServer,
                    apiMethod), null));
        }
    }

    /**
     * Means you've finished getting the response, consume the content so
     * connection might be released into the pool for later reuse. Make sure
     * that an exception doesn't leak
     * 
     * @param response
     */
    public void finishResponse(HttpResponse response) {
        if (response != null && response.getEntity() != null) {
            try {
                response.getEntity().consumeContent();
            } catch (IOException ex) {
                Log.i(TAG, "Could not finish response" + ex);
            }
        }
    }

    /**
     * Helper function to create a re-usable URI that is signed (custom
     * signature scheme)
     * 
     * @param token
     * @param userAuthSecret
     * @param fileId
     * @param uriType
     * @return
     * @throws RemoteServerException
     */
    public URI createResourceURI(String token, String userAuthSecret,
            long fileId, ResourceType uriType, boolean https)
            throws RemoteServerException {
        URI uri = null;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("api_version", "0.99");
        if (fileId >= 0) {
            params.put("remote_id", fileId);
        }
        if (uriType == ResourceType.STREAM) {
            params.put("limited_bandwidth", true);
        }
        Authentication.getInstance().addSignature(token, userAuthSecret,
                params);
        try {
            uri = APIHelper.createURI(APIHelper.constructURI(null,
                    uriType.getZDAction(), https), params);
        } catch (Exception e) {
            Log.w(TAG, "failed to create URI", e);
        }
        return uri;
    }

    /*****************************************************************************
     * HTTPZ
     * 
     * Enable secure communication for files we know about localservers.
     ****************************************************************************/
    public static interface HttpzSchemeDelegate {
        Set<String> getServerIdsForHost(String hostname);

        ConnectionInfo getLocalServerConnectionInfo(String serverid);
    }

    /**
     * Configures httpz scheme handler for https urls whose certificate CN
     * equals a server id of the host and whose chain is trusted by the Zumo
     * CA.
     * 
     * @param context
     *            - context for loading the key store
     * @param delegate
     *            - provides server ids and connection info for hosts
     * @throws UnrecoverableKeyException
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws IOException
     */

    public void configureHttpzScheme(Context context,
            final HttpzSchemeDelegate delegate) throws KeyManagementException,
            UnrecoverableKeyException, NoSuchAlgorithmException,
            KeyStoreException, CertificateException, IOException {
        if ((context == null) || (delegate == null)) {
            throw new IllegalArgumentException(
                    "Cannot provide null context or delegate");
        }
        // Locks on the keystore class so that adding the certificate and reloading the store do
        // not interleave with another thread doing the same.
        synchronized (ZumoKeystore.class) {
            ZumoKeystore.addTrustedCertificate(context, "Zumo CA",
                    "MIICqDCCAhGgAwIBAgIBATANBgkqhkiG9w0BAQUFADCBkDELMAkGA1UEBhMCVVMxEzARBgNVBAgMCkNhbGlmb3JuaWExEzARBgNVBAcMCkJ1cmxpbmdhbWUxDzANBgNVBAoMBlplY3RlcjEOMAwGA1UECwwFVmlyZ2ExEDAOBgNVBAMMB1p1bW8gQ0ExJDAiBgkqhkiG9w0BCQEWFXN1cHBvcnRAenVtb2RyaXZlLmNvbTAeFw0xMDAyMjMxOTExNTFaFw0yMDAyMjExOTExNTFaMIGQMQswCQYDVQQGEwJVUzETMBEGA1UECAwKQ2FsaWZvcm5pYTETMBEGA1UEBwwKQnVybGluZ2FtZTEPMA0GA1UECgwGWmVjdGVyMQ4wDAYDVQQLDAVWaXJnYTEQMA4GA1UEAwwHWnVtbyBDQTEkMCIGCSqGSIb3DQEJARYVc3VwcG9ydEB6dW1vZHJpdmUuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQChmfgkeKAnOsfa1eUpGaB7SqZE0FH9s47ByafSoJfVbWk+CcYe/aocWqm8yZ0cOxa6h3F97VRRienhBhj4hn2wJm1/a7zwu3MkNxWZmrx6PaHl/WCBR7FHQfYkHDzVHBv1b08ILZlThUdvhHAnywRrxWDeQG4BuhoOTk45YY/7lwIDAQABoxAwDjAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4GBAA30w7gxuuew1T6gIGLmhHrhUWKHXVRwsElmxIkwGluGN4ujYVmY2hHrsjEPLGSaGR/kbpzgXK7/VtL77SKl0I9c5hdhksewwEoaNmoVOfzSzytb4UMX1/jiixs3vIMrWP7v/KM/hearAHs4seaS9286QaGUEW4VKsCs/p9TgbEk");
            KeyStore trustStore = ZumoKeystore.loadKeyStore(context);
            // A missing alias is only logged; setup goes on with whatever the store contains.
            if (!trustStore.containsAlias("Zumo CA")) {
                Log.e(TAG,
                        "trust store does not contain Zumo CA root certificate!");
            }
            SSLSocketFactory sf = new SSLSocketFactory(trustStore);
            sf.setHostnameVerifier(new X509HostnameVerifier() {
                @Override
                public void verify(String host, SSLSocket socket)
                        throws IOException {
                    // The socket form passes the socket's session to the session-based check below
                    // and turns a false result into an IOException, which aborts the connection.
                    if (!verify(host, socket.getSession())) {
                        throw new IOException("CN doesn't match server_id");
                    }
                }

                @Override
                public void verify(String host, X509Certificate cert)
                        throws SSLException {
                    // Both certificate-based forms throw IllegalStateException, so only the socket
                    // and session forms can be used with this verifier.
                    throw new IllegalStateException(
                            "this method not implemented");
                }

                @Override
                public void verify(String host, String[] cns, String[] subjectAlts)
                        throws SSLException {
                    throw new IllegalStateException(
                            "this method not implemented");
                }

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    boolean verified = false;
                    Set<String> serverIds = delegate
                            .getServerIdsForHost(hostname);
                    javax.security.cert.X509Certificate[] chain;
                    try {
                        chain = session.getPeerCertificateChain();
                        Principal subjectDN = chain[0].getSubjectDN();
                        Matcher matcher = X509_CN_SERVERID_PATTERN
                                .matcher(subjectDN.getName());
                        if (matcher.matches() && (matcher.groupCount() == 1)) {
                            verified = false;
                            for (String serverId : serverIds) {
                                if (serverId != null
                                        && serverId
                                                .equals(matcher.group(1))) {
                                    verified = true;
                                    break;
                                }
                            }
                        }
                    } catch (SSLPeerUnverifiedException e) {
                        for (String serverId : serverIds) {
                            Log.w(TAG, "Peer not verified for " + serverId
                                    + ", SSL Exception ", e);
                        }
                        verified = false;
                    } catch (Exception e) {
                        Log.e(TAG, "failed to verify host: " + hostname, e);
                    }
                    return verified;
                }

            });

            // Registered on the live connection manager's registry, so it takes effect for later
            // requests without rebuilding the client.
            connectionManager.getSchemeRegistry().register(
                    new Scheme("httpz", sf, 7800));
        }
    }

    /**
     * Indicates whether the client can support given ssl scheme.
     * 
     * @param scheme
     * @return
     */
    public boolean supportsSSLScheme(String scheme) {
        boolean result = false;
        try {
            Scheme s = connectionManager.getSchemeRegistry().getScheme(
                    scheme.toLowerCase());
            result = (s != null);
        } catch (IllegalStateException ex) {
            return false;
        }
        return result;
    }

    /**
     * Builds language, then "_" and country when present: "en_US", or just "fr" with no country.
     * It returns "" when the language is empty, even if a country is set.
     */
    public String getLocaleString() {
        String localeString = "";
        Locale locale = Locale.getDefault();
        if (!StringUtils.isEmpty(locale.getLanguage())) {
            localeString += locale.getLanguage();
            if (!StringUtils.isEmpty(locale.getCountry())) {
                localeString += "_" + locale.getCountry();
            }
        }
        return localeString;
    }
}
