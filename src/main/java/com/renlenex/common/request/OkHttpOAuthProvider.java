/*
 * Connects OkHttp to signpost's OAuth provider so that token requests go through an OkHttpClient.
 * createRequest wraps a bare OkHttp request for the endpoint in Request, which the base class can
 * change through its HttpRequest methods. sendRequest then unwraps the latest copy, runs it
 * synchronously and wraps the reply in ResponseHolder.
 */
package com.renlenex.common.request;

import java.io.IOException;

import oauth.signpost.AbstractOAuthProvider;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.http.HttpResponse;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public class OkHttpOAuthProvider extends AbstractOAuthProvider {

    /**
     * Because the field is transient, Java serialization skips it, so a deserialized provider
     * holds null here until setOkHttpClient is called.
     */
    private transient OkHttpClient okHttpClient;

    public OkHttpOAuthProvider(String requestTokenEndpointUrl, String accessTokenEndpointUrl, String authorizationWebsiteUrl) {
        super(requestTokenEndpointUrl, accessTokenEndpointUrl, authorizationWebsiteUrl);
        this.okHttpClient = new OkHttpClient();
    }

    public OkHttpOAuthProvider(String requestTokenEndpointUrl, String accessTokenEndpointUrl, String authorizationWebsiteUrl, OkHttpClient okHttpClient) {
        super(requestTokenEndpointUrl, accessTokenEndpointUrl, authorizationWebsiteUrl);
        this.okHttpClient = okHttpClient;
    }

    public void setOkHttpClient(OkHttpClient okHttpClient){
        this.okHttpClient = okHttpClient;
    }

    @Override
    protected HttpRequest createRequest(String endpointUrl) {

        // The builder defaults to GET with no body, and url() rejects a malformed endpoint with
        // IllegalArgumentException.
        okhttp3.Request r_ = new okhttp3.Request.Builder().url(endpointUrl).build();
        Request r = new Request(r_);

        return r;
    }

    @Override
    protected HttpResponse sendRequest(HttpRequest request) throws IOException {
        // The cast only holds for requests whose unwrap() returns an okhttp3.Request, as those from
        // createRequest do; any other request throws ClassCastException.
        Response response = okHttpClient.newCall((okhttp3.Request) request.unwrap()).execute();
        return new ResponseHolder(response);
    }
}
