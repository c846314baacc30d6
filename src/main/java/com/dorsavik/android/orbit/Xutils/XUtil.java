/*
 * Wraps xUtils HTTP calls for the app's API. Every request carries the user-agent built by
 * getHeader, and its parameters are either copied from a map or set as a JSON body. The request is
 * then handed to x.http() with the caller's callback, and the returned Cancelable lets the caller
 * abort it. Methods that take a token send it as a raw "cookie" header and turn off the library's
 * cookie handling. The login and sign-up posts also send "Connection: close" and allow up to 10
 * retries.
 */
package com.dorsavik.android.orbit.Xutils;

import android.os.Build;

import com.dorsavik.android.orbit.application.MyApplication;

import java.util.Locale;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class XUtil {
    /**
     * Builds "Orbit <versionInfo> build:<versionCode> (<phoneName>;Android
     * <release>;<country>;<phoneModel>)". For example, version 2.1, code 40, release 13 and
     * country US give "Orbit 2.1 build:40 (<phoneName>;Android 13;US;<phoneModel>)", where country
     * is the default locale's country code.
     */
    public static String getHeader() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        String appName = "Orbit ";
        String buildLabel = " build:";
        String openParen = " (";
        String androidLabel = ";Android ";
        String separator = ";";
        String closeParen = ")";
        return appName +MyApplication.getVersionInfo()+buildLabel+MyApplication.getVersionCode()+openParen+MyApplication.getPhoneName()+    androidLabel+Build.VERSION.RELEASE+separator+country+separator+MyApplication.getPhoneModel()+closeParen;
    }

    /**
     * Both branches point to the same host and path; isTestHost only switches the scheme from
     * https to http.
     */
    public static String getOrbitHost(boolean isTestHost) {
        if( isTestHost )
            return "http://api.tracker-service.example/api";
        return "https://api.tracker-service.example/api";
    }
    /**
     * Returns a fixed base address over plain http, separate from getOrbitHost.
     */
    public static String getORBITDBGHost() {
        return "http://203.0.113.10/api";
    }
    /**
     * A null map sends no parameters. Each entry is added with addParameter, so its value may be
     * any Object the library accepts. No cookie header is added here.
     */
    public static <T> Callback.Cancelable PostNoCookie(final String url, Map<String, Object> params,
                                                       final Callback.CommonCallback<T> callback) {
        RequestParams requestParams = new RequestParams(url);
        if( params != null ) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                requestParams.addParameter(entry.getKey(), entry.getValue());
            }
        }
        requestParams.addHeader("user-agent", getHeader());
        return (x.http().post( requestParams, callback));
    }
    /**
     * Same request as PostSignUp: form parameters plus a closing connection and a retry limit.
     */
    public static <T> Callback.Cancelable PostLogIn(final String url, Map<String, Object> params,
                                                    final Callback.CommonCallback<T> callback) {
        RequestParams requestParams = new RequestParams(url);
        if( params != null ) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                requestParams.addParameter(entry.getKey(), entry.getValue());
            }
        }
        requestParams.addHeader("user-agent", getHeader());
        requestParams.addHeader("Connection", "close");
        // Allows the library up to 10 retries of this request before the callback gets the
        // failure.
        requestParams.setMaxRetryCount(10);
        return (x.http().post( requestParams, callback));
    }
    public static <T> Callback.Cancelable PostSignUp(final String url, Map<String, Object> params,
                                                    final Callback.CommonCallback<T> callback) {
        RequestParams requestParams = new RequestParams(url);
        if( params != null ) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                requestParams.addParameter(entry.getKey(), entry.getValue());
            }
        }
        requestParams.addHeader("user-agent", getHeader());
        requestParams.addHeader("Connection", "close");
        requestParams.setMaxRetryCount(10);
        return (x.http().post( requestParams, callback));
    }

    /**
     * Parameters go into the query string, not the body, which is why this map holds only String
     * values.
     */
    public static <T> Callback.Cancelable Get(final String token, final String url, Map<String, String> params,
                                              final Callback.CommonCallback<T> callback) {
        RequestParams requestParams = new RequestParams(url);
        if( params != null ) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestParams.addQueryStringParameter(entry.getKey(), entry.getValue());
            }
        }
        requestParams.addHeader("user-agent", getHeader());
        requestParams.addHeader("cookie", token);
        // With the library's cookie store off, the token header is the only cookie the server
        // sees.
        requestParams.setUseCookie(false);
        return (x.http().get( requestParams, callback));

    }
    /**
     * Same as the token form of Get but with no cookie header, so the request carries no session.
     */
    public static <T> Callback.Cancelable Get(final String url, Map<String, String> params,
                        final Callback.CommonCallback<T> callback) {
        RequestParams requestParams = new RequestParams(url);
        if( params != null ) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestParams.addQueryStringParameter(entry.getKey(), entry.getValue());
            }
        }
        requestParams.addHeader("user-agent", getHeader());
        requestParams.setUseCookie(false);
        return (x.http().get( requestParams, callback));

    }

    /**
     * The params string is sent verbatim as a JSON body and must already be serialized JSON text.
     */
    public static <T> Callback.Cancelable Post(final String token, final String url, String params,
                                               final Callback.CommonCallback<T> callback) {
        RequestParams requestParams = new RequestParams(url);
        requestParams. setAsJsonContent(true);
        requestParams. setBodyContent(params);

        requestParams.addHeader("user-agent", getHeader());
        requestParams.addHeader("cookie", token);
        requestParams.setUseCookie(false);
        return (x.http().request(HttpMethod.POST, requestParams, callback));
    }
    /**
     * Same headers as the JSON-body Post, but the map entries are sent as request parameters
     * instead of a body string.
     */
    public static <T> Callback.Cancelable Post(final String token, final String url, Map<String, Object> params,
                                               final Callback.CommonCallback<T> callback) {
        RequestParams requestParams = new RequestParams(url);
        if( params != null ) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                requestParams.addParameter(entry.getKey(), entry.getValue());
            }
        }
        requestParams.addHeader("user-agent", getHeader());
        requestParams.addHeader("cookie", token);
        requestParams.setUseCookie(false);
        return (x.http().post( requestParams, callback));
    }
    /**
     * Builds the request exactly like the map form of Post, then sends it with the PUT method.
     */
    public static <T> Callback.Cancelable Put(final String token, final String url, Map<String, Object> params,
                                              final Callback.CommonCallback<T> callback) {
        RequestParams requestParams = new RequestParams(url);
        if( params != null ) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                requestParams.addParameter(entry.getKey(), entry.getValue());
            }
        }
        requestParams.addHeader("user-agent", getHeader());
        requestParams.addHeader("cookie", token);
        requestParams.setUseCookie(false);
        return (x.http().request(HttpMethod.PUT, requestParams, callback));
    }
}
