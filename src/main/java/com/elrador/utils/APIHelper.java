/*
 * Shared helpers for talking to the server API over HTTP. Responses are read into text and parsed
 * as JSON maps, and any server_time field is taken out of the map and turned into a clock offset
 * kept in the static timeDifference. Request parameters become either an encoded query string for
 * createURI or a form entity, and both write list values as repeated key[] entries. The
 * get...Value methods read typed fields from parsed maps with fallbacks, and constructURI picks
 * the scheme and host for a local server or defers to Authentication when no server is given.
 */
package com.elrador.utils;

import android.util.Log;

import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class APIHelper {
	private static final String TAG = APIHelper.class.getSimpleName();

    /**
     * Delimiters for multipart form requests
     */
    public static String LINE_END = "\r\n";
    public static String TWO_HYPHENS = "--";
    public static String BOUNDARY =  "*****";

    /**
     * Server clock minus device clock in milliseconds, shared by all callers and written only by
     * saveServerTime.
     */
    protected static long timeDifference = 0L;
	
	public static String getResponseText(InputStream is) {
		StringBuilder sb = new StringBuilder();
		try {
			// Lines are rejoined with \n and no trailing newline, so \r\n endings become \n; an
			// IOException ends the read and returns whatever was collected so far.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
	        String temp;
	        boolean firstString = true;
	        while ((temp = reader.readLine()) != null) {
	        	if (firstString) {
	        		firstString = false;
	        	} else {
	        		sb.append("\n");
	        	}
	        	sb.append(temp);
	        }
		} catch (IOException e) { }
		
		return sb.toString();
	}
	
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getResponseMap(String response) {
		JSONReader reader = new JSONReader();
		// The cast assumes the top-level JSON value is an object.
		Map<String, Object> data = (Map<String, Object>)reader.read(response);
		
		// check for server_time, if so, then save it
		if (data != null && data.containsKey("server_time")) {  
			saveServerTime(data);
			// Removed after saving so callers see only the payload fields.
			data.remove("server_time");
		}
		
	    return data;
	}	
	
	public static Map<String, Object> getResponseMap(InputStream is) {
		String response = getResponseText(is);
		return getResponseMap(response);
	}	
	
	public static long getServerTime(Map data) {
		if (data.containsKey("server_time")) {
			// server_time is expected as a Long count of seconds and scaled to milliseconds; for
			// example, 1700 seconds becomes 1700000.
			long serverTime = (Long)data.get("server_time");
			return serverTime * 1000L;
		} else {
			// Without the field the current time is returned, which makes the computed offset
			// about zero.
			return new Date().getTime();
		}
	}
	
	public static void saveServerTime(Map data) {
		long serverTime = getServerTime(data);
		long currentTime = new Date().getTime();
		long newTimeDifference = serverTime - currentTime;
		// Small jitter is ignored: with a stored offset of 500 ms, a new 1200 ms differs by 700
		// and is dropped, while 2000 ms differs by 1500 and replaces it.
		if (Math.abs(newTimeDifference-timeDifference) > 1000L) {
			timeDifference = newTimeDifference;
		}
	}
	
	public static String formatParams(Map<String, Object> params) {
		String paramsStr;
		if (params == null) {
			paramsStr = "";
		} else {
			Object value;
			
			paramsStr = "";
			String sep = "";
			// Example: {ids: [1, 2], q: "a b"} yields ids%5B%5D=1&ids%5B%5D=2&q=a+b, in the map's
			// iteration order.
			for (String key : params.keySet()) {
				value = params.get(key);

				try {
					if (value instanceof java.util.List) {
						String listKey = URLEncoder.encode(key + "[]", "UTF-8");
						@SuppressWarnings("unchecked")
						List lst = (List)value;
						for (Object val : lst) {
							paramsStr += sep + listKey + "=";
							sep = "&";
							paramsStr += URLEncoder.encode(val.toString(), "UTF-8");	
						}
					} else {
						paramsStr += sep + URLEncoder.encode(key, "UTF-8") + "=";
						paramsStr += URLEncoder.encode(value.toString(), "UTF-8");
					}
				} catch (UnsupportedEncodingException e) {
				}
				
				// The separator is set after every key, list or not, so each later pair is
				// preceded by an ampersand.
				sep = "&";
			}
		}
		
		return paramsStr;
	}
	
	@SuppressWarnings("unchecked")
	public static HttpEntity convertParamsToEntity(Map<String, Object> params) {
		if (params == null) 
			return null;
		
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value instanceof java.util.List) {
				// Uses the same key[] convention as formatParams, but the names are left unencoded
				// because UrlEncodedFormEntity encodes names and values itself.
				key += "[]";
				List<Object> lst = (List)value;
				for (Object val : lst) {
					formparams.add(new BasicNameValuePair(key, val.toString()));
					
				}
			} else {
				formparams.add(new BasicNameValuePair(key, value.toString()));
				
			}
		}
		
		HttpEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(formparams, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// On failure the error is logged and null is returned, the same result as for a null
			// map.
			Log.e(TAG, "Could not encode entity.", e);
		}
		
		return entity;
	}
	
	
	public static URI createURI(URI baseURI, Map<String, Object> params) {
		URI uri = null;
		try {
			String base = baseURI.toString();
			
			// The query is appended only for a non-empty map, so an empty map gives the base URI
			// unchanged; a syntax error is logged and yields null.
			if (params != null && !params.isEmpty()) base += "?" + formatParams(params);
			
			uri = new URI(base);
		} catch (URISyntaxException ex) {
			Log.e(TAG, "Cannot create URI.", ex);
		}
		
		return uri;
	}
		
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getMap(Map<String, Object> data, String key, Map<String, Object> returnDefault) {
		// The value is cast without a check, so a non-map stored under the key fails with
		// ClassCastException.
		return (data == null || !data.containsKey(key)) ? returnDefault : 
			(Map<String, Object>) data.get(key);
	}
	
	@SuppressWarnings("unchecked")
	public static String getValue(Map data, String key, String returnDefault) {
		if (data == null || !data.containsKey(key)) return returnDefault;

		Object retObj = data.get(key);
		// A key present with a null value also yields the default; other values use toString, so 5
		// becomes "5".
		String retVal = (retObj == null) ? returnDefault : retObj.toString();
		return retVal;
	}
	
	@SuppressWarnings("unchecked")
	public static long getLongValue(Map data, String key, long returnDefault) {
		return (data == null) ? returnDefault : getLongValueOf(data.get(key), returnDefault);
	}
	
	/**
	 * Integer, Long and numeric String values convert; any other type, such as Double, returns the
	 * default, and a non-numeric String throws NumberFormatException from Long.valueOf.
	 */
	public static long getLongValueOf(Object obj, long returnDefault) {
		if (obj != null) {
			if (obj instanceof Integer) {
				Integer i = (Integer) obj; 
				returnDefault = (long) i;
			} else if (obj instanceof Long) {
				returnDefault = (long) (Long) obj;
			} else if (obj instanceof String) {
				returnDefault = Long.valueOf((String)obj);
			}
		}
		
		return returnDefault;
	}
	
	@SuppressWarnings("unchecked")
	public static int getIntValue(Map data, String key, int returnDefault) {
		int retVal = returnDefault;
		// Unlike getLongValueOf, this also accepts Double, truncated toward zero (2.9 gives 2),
		// and a Long keeps only its low 32 bits.
		if (data != null && data.get(key) != null) {
			Object val = data.get(key);
			if (val != null) {
				if (val instanceof Integer) {
					retVal = (Integer)val;
				} else if (val instanceof Long) {
					retVal = ((Long) val).intValue();
				} else if (val instanceof String) {
					retVal = Integer.valueOf((String)val);
				} else if (val instanceof Double) {
					retVal = ((Double) val).intValue();
				}
			}
		} 
		
		return retVal;
	}

	@SuppressWarnings("unchecked")
	public static boolean getBooleanValue(Map data, String key, boolean returnDefault) {
		// A present non-Boolean value fails the cast with ClassCastException rather than falling
		// back to the default.
		return (data == null || data.get(key) == null) ? returnDefault : (Boolean)data.get(key);
	}
	
	public static URI constructURI(LocalServerInfo server, String action, boolean useSecureConnection) throws RemoteServerException {
		String uri = "";
		if (server == null) {
			// With no local server, the remote API address comes from Authentication instead.
			return Authentication.getInstance().getAPIURI(server, action, useSecureConnection);
		} else {
			ConnectionInfo connectionInfo = server.getOptimalConnection(); 
			if (connectionInfo == null) {
				throw new ServerOfflineException("No optimalConnection found to: " + server);
			}
			
			// servers older than 1.45 using the "httpz" scheme get a plain connection
			useSecureConnection = connectionInfo.getSSLScheme().equals("httpz") && VersionUtils.versionCompare(server.getAppVersion(), "1.45") < 0 ? false : useSecureConnection;
			
			boolean connectionSSL = false;
			// The SSL scheme is used only if a secure connection was asked for, the connection
			// offers it and ServerAPI accepts that scheme; otherwise plain http is used, and
			// connectionSSL tells getHostWithPort which kind of port to add.
			if (useSecureConnection && connectionInfo.supportsSSL() && ServerAPI.getInstance().supportsSSLScheme(connectionInfo.getSSLScheme())) {
				uri += connectionInfo.getSSLScheme() + "://";
				connectionSSL = true;
			} else {
				uri += "http://";
			}
			
			uri += connectionInfo.getHostWithPort(connectionSSL);
			uri += "/api/" + action;
			try {
				return new URI(uri);
			} catch (URISyntaxException e) {
				// A host or action that does not form a valid URI surfaces as a wrapped
				// RemoteServerException.
				throw RemoteServerException.wrapExceptions("URISyntaxException", e);
			}
		}
	}	
}
