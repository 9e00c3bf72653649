/*
 * Carries one HTTP response to a request's parser, in the shape of a signpost HttpResponse.
 * RequestManager builds it with the four-value constructor and then stores the body in one of four
 * forms, chosen by the request's cached and streaming flags, before calling parseResponse.
 */
package com.renlenex.common.request;

import java.io.InputStream;
import java.io.Reader;

import oauth.signpost.http.HttpResponse;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Response;

public class ResponseHolder implements HttpResponse
{

    /**
     * bodyString and bodyStream read back as null unless that body form was the one chosen.
     */
    private String bodyString;
    private byte[] bodyBytes;
    private InputStream bodyStream;
    private Reader bodyReader;
    private int statusCode;
    private long contentLength;
    private MediaType contentType;
    private Headers headers;
    private Response response;

    /**
     * These HttpResponse methods read the wrapped Response, which only the one-argument
     * constructor sets; getStatusCode falls back to the stored status code without one.
     */
    @Override
    public int getStatusCode()
    {
        return response != null ? response.code() : statusCode;
    }

    @Override
    public String getReasonPhrase()
    {
        return response.message();
    }

    @Override
    public InputStream getContent()
    {
        return response.body().byteStream();
    }

    @Override
    public Object unwrap()
    {
        return response;
    }

    /**
     * Wraps a complete OkHttp response so the HttpResponse methods can read from it; the body
     * fields and stored metadata stay unset.
     */
    public ResponseHolder(Response response)
    {
        this.response = response;
    }

    /**
     * Stores the metadata RequestManager reads from a successful OkHttp response.
     */
    public ResponseHolder(int statusCode, long contentLength, MediaType contentType, Headers headers)
    {
        this.statusCode = statusCode;
        this.contentLength = contentLength;
        this.contentType = contentType;
        this.headers = headers;
    }

    public String getBodyString()
    {
        return bodyString;
    }

    public InputStream getBodyStream()
    {
        return bodyStream;
    }

    public void setBodyString(String bodyString)
    {
        this.bodyString = bodyString;
    }

    public void setBodyBytes(byte[] bodyBytes)
    {
        this.bodyBytes = bodyBytes;
    }

    public void setBodyStream(InputStream bodyStream)
    {
        this.bodyStream = bodyStream;
    }

    public void setBodyReader(Reader reader)
    {
        this.bodyReader = reader;
    }
}
