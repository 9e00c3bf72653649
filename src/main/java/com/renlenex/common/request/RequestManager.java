/*
 * Singleton that turns the app's Request objects into OkHttp calls and delivers their parsed
 * results to a RequestCallback. init must run first, because it builds the two clients, the Gson
 * instance and the main-thread Handler that buildCall and the deliver methods use. enqueue builds
 * a call, records it in activeCalls and lets startAsync run it on OkHttp's dispatcher. startAsync
 * reads the body in the form the request asks for, calls parseResponse and routes the outcome
 * through deliverSuccess, deliverError or deliverCancel. execute runs a built call on the calling
 * thread and returns the parsed value or null.
 */
package com.renlenex.common.request;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.renlenex.common.request.interceptors.CacheInterceptor;
import com.renlenex.common.request.interceptors.HeaderInterceptor;
import com.renlenex.common.request.interceptors.LoggingInterceptor;
import com.renlenex.common.request.interceptors.TimeoutInterceptor;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import garteto.request.RequestCallback;
import garteto.util.GsonFactory;
import garteto.util.Logger;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * This is singleton class
 */
public class RequestManager
{
    /**
     * Created lazily by getInstance; the constructor alone leaves the clients, gson and
     * mainHandler null until init is called.
     */
    private static RequestManager instance = null;

    /**
     * Default client, used for every call whose body carries no file content.
     */
    private OkHttpClient client;
    /**
     * Chosen by buildCall whenever a file part is placed in the body.
     */
    private OkHttpClient uploadClient;

    /**
     * Maps each in-flight Request to its Call; a concurrent map because entries are added by the
     * enqueuing thread and removed from OkHttp callback threads.
     */
    private Map<Request<?>, Call> activeCalls;

    /**
     * buildCall uses this to ask the content resolver for a multipart file's type.
     */
    private Context appContext;
    private Gson gson;

    /**
     * Bound to the main Looper; the deliver methods post through it when a request's retryable
     * flag is set.
     */
    private Handler mainHandler;

    private RequestManager()
    {

        // Sets a JVM-wide system property once, when the singleton is first created.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        activeCalls = new ConcurrentHashMap<Request<?>, Call>();

    }

    public void init(Context context)
    {
        // The application-wide context is kept rather than whatever context init received.
        this.appContext = context.getApplicationContext();
        OkHttpClientFactory.init(context);
        // The factory must be initialised before getInstance, which otherwise returns null;
        // createClient adds a 10 MB cache in the AsyncNet folder, 10 s connect, 20 s write and 10
        // s read timeouts, these four interceptors in order, then the factory's own two
        // interceptors.
        client = OkHttpClientFactory.getInstance().createClient(new File(context.getCacheDir().getAbsolutePath() + "/" + "AsyncNet"), HeaderInterceptor.getInstance(context), new TimeoutInterceptor(), new LoggingInterceptor(), CacheInterceptor.getInstance(context));
        // uploads run without read and write timeouts
        uploadClient = client.newBuilder()
                .cache(new Cache(new File(context.getCacheDir().getAbsolutePath() + "/" + "AsyncNetUpload"), 1024 * 1024 * 10))
                .writeTimeout(0, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .build();
        gson = GsonFactory.getGson();

        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Hands a parsed result to the request's callback. When getRetryable() is true the call is
     * posted to the main thread; otherwise it runs on the current thread, which for enqueue is an
     * OkHttp worker. The null check sits inside the Runnable because that code runs later.
     */
    private <T> void deliverSuccess(final Request<T> request, final T result)
    {
        if (request.getRetryable())
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (request.getResponseCallback() != null)
                    {
                        request.getResponseCallback().onSuccess(result, request);
                    }
                }
            });
        } else
        {
            if (request.getResponseCallback() != null)
            {
                request.getResponseCallback().onSuccess(result, request);
            }
        }
    }

    /**
     * Follows the same threading rule as deliverSuccess and passes the exception to onError.
     */
    private <T> void deliverError(final Exception error, final Request<T> request)
    {
        if (request.getRetryable())
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (request.getResponseCallback() != null)
                    {
                        request.getResponseCallback().onError(error, request);
                    }
                }
            });
        } else
        {
            if (request.getResponseCallback() != null)
            {
                request.getResponseCallback().onError(error, request);
            }
        }
    }

    /**
     * Reports a call found cancelled after its response arrived by invoking the callback's
     * onStart, on the main thread or the current one by the same retryable rule.
     */
    private <T> void deliverCancel(final Request<T> request)
    {
        if(request.getRetryable())
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(request.getResponseCallback() != null)
                    {
                        request.getResponseCallback().onStart(request);
                    }
                }
            });
        } else
        {
            if(request.getResponseCallback() != null)
            {
                request.getResponseCallback().onStart(request);
            }
        }
    }

    /**
     * Returns null for a null request or a null URL. enqueue() treats
     * null as an error and execute() returns null.
     */
    private <T> Call buildCall(Request<T> request)
    {
        if(request == null)
            return null;


        String url = request.buildUrl();
        if (url == null)
        {
            return null;
        }

        final okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder().url(url);

        // Each map entry becomes one request header; a null or empty map adds none.
        if (request.getHeaders() != null && !request.getHeaders().isEmpty())
        {
            for (Map.Entry<String, String> header : request.getHeaders().entrySet())
            {
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }

        // The request's raw body string serves as the OkHttp tag.
        String requestTag = request.getRawBody();
        if (requestTag != null)
        {
            requestBuilder.tag(requestTag);
        }

        String method = request.getMethod();

        // Decides which client runs the call; only a file body switches it to uploadClient.
        boolean hasUpload = false;

        // Only these three methods get a body and GET is handled below; any other method string
        // leaves the builder on OkHttp's default GET.
        if ("POST".equals(method) || "PUT".equals(method) || "DELETE".equals(method))
        {
            RequestBody requestBody = null;

            switch (request.getBodyType())
            {
                // SIMPLE sends one body chosen in priority order: the file part, then the JSON
                // object, then the body params serialized as JSON.
                case SIMPLE:
                    Request.MultipartPart mPart = request.getMultipartPart();
                    if (mPart != null)
                    {
                        // The part's file name string is what gets parsed as the media type of the
                        // raw file body.
                        requestBody = RequestBody.create(MediaType.parse(mPart.getFileName()), mPart.getFile());
                        hasUpload = true;
                    } else if (request.getJsonBody() != null)
                    {
                        requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(request.getJsonBody()));
                        hasUpload = false;
                    } else if (request.getBodyParams() != null)
                    {
                        requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(request.getBodyParams()));
                        hasUpload = false;
                    }
                    break;

                // FORM url-encodes the toString() of each param value; a null or empty map leaves
                // requestBody null.
                case FORM:
                    if (request.getBodyParams() != null && !request.getBodyParams().isEmpty())
                    {
                        final FormBody.Builder formBuilder = new FormBody.Builder();
                        final Map<String, Object> bodyParams = request.getBodyParams();
                        for (final String key : bodyParams.keySet())
                        {
                            formBuilder.add(key, bodyParams.get(key).toString());
                        }
                        requestBody = formBuilder.build();
                        hasUpload = false;
                    }
                    break;

                case MULTIPART:
                    if (request.getBodyParams() != null && !request.getBodyParams().isEmpty())
                    {


                        final MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                        final Map<String, Object> bodyParams = request.getBodyParams();

                        MediaType mediaType;

                        hasUpload = false;

                        for (final String key : bodyParams.keySet())
                        {
                            final Object bodyPart = bodyParams.get(key);
                            // MultipartPart values become file parts and String values become
                            // plain fields; values of any other type are skipped.
                            if (bodyPart instanceof Request.MultipartPart)
                            {
                                Request.MultipartPart multipartPart = (Request.MultipartPart) bodyPart;

                                // falls back to the type the content resolver reports for the file
                                String fileName = multipartPart.getFileName();
                                if (fileName == null)
                                {
                                    // Example: an unnamed part whose URI resolves to image/jpeg
                                    // gets that type, while an unresolvable one gets an empty
                                    // string, which MediaType.parse turns into a null type.
                                    fileName = appContext.getContentResolver().getType(Uri.parse(multipartPart.getFile().toString()));
                                    if (fileName == null)
                                    {
                                        fileName = "";
                                    }
                                }
                                mediaType = MediaType.parse(fileName);
                                // The key is the form field name and getFieldName() is passed as
                                // the part's filename argument.
                                multiPartBuilder.addFormDataPart(key, multipartPart.getFieldName(), RequestBody.create(mediaType, multipartPart.getFile()));
                                hasUpload = true;
                            } else if (bodyPart instanceof String)
                            {
                                multiPartBuilder.addFormDataPart(key, (String) bodyPart);
                            }
                        }

                        requestBody = multiPartBuilder.build();
                    }
                    break;
            }

            // Every body built above is wrapped for progress reporting, whichever client runs it.
            if (requestBody != null)
            {

                RequestBody body = new ProgressRequestBody(requestBody, new ProgressRequestBody.ProgressListener() {
                    // Starts at zero, so the first write always reports.
                    private long lastUpdate;
                    @Override
                    public void onProgress(long progress, long max) {
                        // report progress at most every 100 ms
                        if(System.currentTimeMillis()-lastUpdate<=100){
                            return;
                        }
                        lastUpdate = System.currentTimeMillis();
                        if(request.getResponseCallback() != null)
                        {
                            // Example: 512 of 2048 bytes written gives 25 percent.
                            int percent = (int)(100.0f * progress / max);
                            request.getResponseCallback().onProgress(percent);
                        }
                    }
                });

                if ("POST".equals(method))
                {
                    requestBuilder.post(body);
                } else if ("PUT".equals(method))
                {
                    requestBuilder.put(body);
                } else if ("DELETE".equals(method))
                {
                    requestBuilder.delete(body);
                }
            }
            else
            {
                // OkHttp rejects POST and PUT without a body, so when nothing was built an empty
                // byte body is sent and Content-Length is pinned to 0.
                requestBuilder.method(method, RequestBody.create(null, new byte[0])).header("Content-Length", "0");
            }
        } else if (method.equals("GET"))
        {
            requestBuilder.get();
            CacheControl cacheControl;
            // The retries value picks the cache policy: 2 accepts only a cached response up to
            // getContentLength() seconds stale, 3 always goes to the network, 5 forbids storing
            // the response, and any other value uses getContentLength() as a max age in
            // milliseconds.
            switch (request.getRetries())
            {
                case 2:
                    cacheControl = new CacheControl.Builder().onlyIfCached().maxStale(request.getContentLength(), TimeUnit.SECONDS).build();
                    break;

                case 3:
                    cacheControl = CacheControl.FORCE_NETWORK;
                    break;

                case 5:
                    cacheControl = new CacheControl.Builder().noStore().build();
                    break;

                default:
                    // OkHttp turns the max age into whole seconds, so 1500 ms becomes max-age=1.
                    cacheControl = new CacheControl.Builder().maxAge(request.getContentLength(), TimeUnit.MILLISECONDS).build();
            }
            requestBuilder.cacheControl(cacheControl);
        }

        // Applied again whether or not the value is null, so this call decides the final tag.
        requestBuilder.tag(request.getRawBody());
        okhttp3.Request httpRequest = requestBuilder.build();
        Call call;
        if (!hasUpload)
        {
            call = client.newCall(httpRequest);
        } else
        {
            call = uploadClient.newCall(httpRequest);
        }
        return call;
    }

    /**
     * Expects enqueue to have stored this request's call just before. A call already cancelled at
     * this point is removed and reported through onStart, yet it is still enqueued below.
     */
    private <T> void startAsync(final Request<T> request)
    {
        Call call = activeCalls.get(request);
        if (call.isCanceled() && request.getResponseCallback() != null)
        {
            activeCalls.remove(request);
            request.getResponseCallback().onStart(request);
        }

        call.enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                // Failures before any response arrive here; the entry is dropped before the error
                // is delivered.
                activeCalls.remove(request);
                deliverError(e, request);
            }

            @Override
            public void onResponse(Call rawCall, Response response)
            {
                try
                {
                    Headers headers = response.headers();
                    // A call cancelled in flight is closed without reading its body, and the
                    // request's cache flag is switched on before the cancel is delivered.
                    if (rawCall.isCanceled())
                    {
                        request.setCacheEnabled(true);
                        response.close();
                        deliverCancel(request);
                    } else
                    {
                        if (response.isSuccessful())
                        {
                            // The length is what the response body reports, which OkHttp gives as
                            // -1 when the server sent none.
                            ResponseHolder holder = new ResponseHolder(response.code(), response.body().contentLength(), response.body().contentType(), headers);
                            // getCached picks raw bytes over text and getStreaming picks an open
                            // stream over a fully read body, giving four forms: stream, bytes,
                            // reader or string.
                            if (request.getCached())
                            {
                                if (request.getStreaming())
                                {
                                    holder.setBodyStream(response.body().byteStream());
                                } else
                                {
                                    try
                                    {
                                        // A read failure ends here with an error; the finally
                                        // block still closes the response and clears the map
                                        // entry.
                                        holder.setBodyBytes(response.body().bytes());
                                    } catch (IOException e)
                                    {
                                        deliverError(e, request);
                                        return;
                                    }
                                }
                            } else
                            {
                                if (request.getStreaming())
                                {
                                    holder.setBodyReader(response.body().charStream());
                                } else
                                {
                                    try
                                    {
                                        holder.setBodyString(response.body().string());

                                    } catch (IOException e)
                                    {
                                        deliverError(e, request);
                                        return;
                                    }
                                }
                            }

                            T result;
                            try
                            {
                                // Any exception from the request's own parser is delivered as an
                                // error instead of escaping into OkHttp's thread.
                                result = request.parseResponse(holder);
                            } catch (Exception e)
                            {
                                response.close();
                                deliverError(e, request);
                                return;
                            }

                            deliverSuccess(request, result);
                        } else
                        {
                            activeCalls.remove(request);
                            // The status and message go into the exception text, so a 404 yields a
                            // message containing "code :404".
                            deliverError(new IOException("Response is not success. code :" + response.code() + " , massage : " + response.message()), request);
                            response.close();
                        }
                    }
                } finally
                {
                    // streamed bodies are closed by their consumer
                    if (!request.getStreaming())
                    {
                        response.close();
                    }
                    // Runs on every path through the try, including the early returns, so a
                    // handled request does not stay in activeCalls.
                    activeCalls.remove(request);
                }

            }
        });
    }

    /**
     * Blocks the calling thread on call.execute(). It shares the instance lock with execute, so
     * only one synchronous call runs at a time on this manager.
     */
    private synchronized <T> T executeSync(Request<T> request, Call call)
    {
        // For a call already cancelled the callback's onStart is run, and any exception it throws
        // goes to onError instead of aborting.
        if(call.isCanceled() && request.getResponseCallback() != null)
        {
            try
            {
                request.getResponseCallback().onStart(request);
            } catch(Exception e)
            {
                request.getResponseCallback().onError(e, request);
            }
        }
        Response response = null;
        try
        {
            // Read and parse errors, including the IOException of a cancelled call, are only
            // logged and the method returns null, as it does for a non-2xx response.
            response = call.execute();
            if (response.isSuccessful())
            {
                ResponseBody rawResponse = response.body();
                ResponseHolder holder = new ResponseHolder(response.code(), rawResponse.contentLength(), rawResponse.contentType(), response.headers());

                if (request.getCached())
                {
                    if (request.getStreaming())
                    {
                        holder.setBodyStream(rawResponse.byteStream());
                    } else
                    {
                        holder.setBodyBytes(rawResponse.bytes());
                    }
                } else
                {
                    if (request.getStreaming())
                    {
                        holder.setBodyReader(rawResponse.charStream());
                    } else
                    {
                        holder.setBodyString(rawResponse.string());
                    }
                }

                T result = request.parseResponse(holder);

                return result;
            }

        } catch (Exception e)
        {
            Logger.error(e.toString());
        } finally
        {
            // A streamed body stays open for whoever reads it from the holder.
            if (!request.getStreaming() && response != null)
            {
                response.close();
            }
        }

        return null;
    }

    /**
     * Lazy creation under the class lock; callers must still call init once before enqueue or
     * execute.
     */
    public static synchronized RequestManager getInstance()
    {
        if (instance == null)
        {
            instance = new RequestManager();
        }

        return instance;
    }

    public <T> Request<T> enqueue(Request<T> request, String requestTag, RequestCallback<T> callback)
    {
        if(request == null)
            return null;

        // Values already on the request win; the tag and callback arguments are used only when the
        // request has none.
        if (request.getRawBody() == null && requestTag != null)
        {
            request.setRawBody(requestTag);
        }

        if (request.getResponseCallback() == null && callback != null)
        {
            request.setResponseCallback(callback);
        }

        Call call = buildCall(request);

        if(call != null)
        {
            activeCalls.put(request, call);
            startAsync(request);
        }
        else
        {
            if(callback != null)
            {
                // A call that could not be built, for example one with a null URL, reaches the
                // callback argument as a NullPointerException and the method returns null.
                callback.onError(new NullPointerException(), request);
            }
            request = null;
        }

        return request;
    }

    /**
     * Synchronous variant that returns null for a null request, an unbuildable call, a non-2xx
     * response or any failure during execution.
     */
    @Deprecated
    public synchronized <T> T execute(Request<T> request)
    {
        T result = null;
        if(request != null)
        {
            Call call = buildCall(request);
            if(call != null)
                result = executeSync(request, call);
        }
        return result;
    }
}
