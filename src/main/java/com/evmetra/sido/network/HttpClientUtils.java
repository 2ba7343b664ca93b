/*
 * Blocking HTTP helpers built on the Apache HttpClient bundled with Android. Each send method
 * creates its own DefaultHttpClient, sets timeouts and executes one request. It returns the body
 * as text only for status 200. Any other status, a missing body or an I/O failure gives null after
 * logging. Each client's connection manager is shut down in finally. convertStreamToString is the
 * shared body reader. getClient builds a reusable client setup, and mResponseHandler throws on
 * error statuses instead of returning null.
 */
package com.evmetra.sido.network;

import com.evmetra.sido.util.CLOG;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpClientUtils {

    /**
     * Logging tag, passed to the logger by sendPut only.
     */
    private final  String TAG = HttpClientUtils.class.getSimpleName();
    /**
     * 5 s each for connecting, socket reads and waiting for a connection.
     */
    private final  int TIMEOUT_MILLIS = 5000;

    /**
     * Reads UTF-8 line by line and ends every line with "\n", so "a\r\nb" becomes "a\nb\n" and an
     * empty stream gives "". On an IOException it stops and returns the text read so far. The
     * stream is not closed here; callers close it.
     */
    public  String convertStreamToString(InputStream is)
    {
        String line;
        StringBuilder total = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            while ((line = reader.readLine()) != null) {
                total.append(line + "\n");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return total.toString();
    }


    /**
     * Uses the 5 s timeouts. Any status other than 200, even another 2xx, gives null.
     */
    public  String sendGet(String url){

        String result= null;
        HttpClient c = new DefaultHttpClient();

        HttpParams params = c.getParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
        ConnManagerParams.setTimeout(params, TIMEOUT_MILLIS);

        HttpGet  getre = new HttpGet(url);
        try {

            HttpResponse r = c.execute(getre);

            if (r.getStatusLine().getStatusCode()==HttpStatus.SC_OK){

                HttpEntity entity = r.getEntity();

                if (entity != null){

                    InputStream instream = entity.getContent();

                    result = convertStreamToString(instream);
                    instream.close();

                }
            }
            else CLOG.error("Error Process" + r.getStatusLine());



        } catch (IOException e) {
            CLOG.error("IOException = "+e);
        }finally {
            CLOG.debug("Completing");
            // Each call owns its client, so shutting its connection manager down releases its
            // connections, on success or failure alike.
            c.getConnectionManager().shutdown();
        }
        CLOG.debug("===========================>>>");
        CLOG.debug("result = " + result);

        return result;

    }

    /**
     * Same flow as sendGet, but a PUT with 20 s timeouts and a JSON body. getBytes() encodes the
     * body in the platform default charset, while the POST variants name UTF-8 explicitly.
     */
    public  String sendPut(String url, String body){
        String result= null;
        HttpClient c = new DefaultHttpClient();

        HttpParams httpRequestParams = c.getParams();
        ConnManagerParams.setTimeout(httpRequestParams, 20000);
        HttpConnectionParams.setConnectionTimeout(httpRequestParams, 20000);
        HttpConnectionParams.setSoTimeout(httpRequestParams, 20000);

        byte[] bytes = body.getBytes();

        ByteArrayEntity entity = new ByteArrayEntity(bytes);
        HttpParams params = new BasicHttpParams();
        HttpPut req = new HttpPut(url);
        req.setHeader("Content-type", "application/json");
        req.setEntity(entity);
        req.setParams(params);

        try {
            HttpResponse r = c.execute(req);

            if (r.getStatusLine().getStatusCode()==HttpStatus.SC_OK){

                HttpEntity e = r.getEntity();

                if (e != null){

                    InputStream instream = e.getContent();

                    result = convertStreamToString(instream);
                    instream.close();

                }
            }
            else  CLOG.verbose("Error Process" + r.getStatusLine());

        }catch (ClientProtocolException e) {
            CLOG.error(TAG, "ClientProtocolException ="+e);

        } catch (IOException e) {
            CLOG.error("IOException when getting authtoken",e);
        } finally {
            CLOG.debug("Completing");
            c.getConnectionManager().shutdown();
        }

        CLOG.debug("===========================>>>");
        CLOG.debug("result = " + result);

        return result;


    }

    /**
     * The form parameters go in the query string and json.toString() is the application/json
     * body, in UTF-8 with 20 s timeouts.
     */
    public  String sendPost(String url, ArrayList<NameValuePair> params, JSONObject json){
        String result= null;
        HttpClient c = new DefaultHttpClient();

        HttpParams httpRequestParams = c.getParams();
        ConnManagerParams.setTimeout(httpRequestParams, 20000);
        HttpConnectionParams.setConnectionTimeout(httpRequestParams, 20000);
        HttpConnectionParams.setSoTimeout(httpRequestParams, 20000);

        HttpEntity entity;

        try {
            // UTF-8 is always available, so an encoding error is treated as impossible.
            entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
        } catch (UnsupportedEncodingException ex) {
            throw new AssertionError(ex);
        }

        // Adds the encoded parameters after "&" when the URL already has a query, else after "?".
        // For k=v, a URL ending "/a?x=1" becomes "/a?x=1&k=v" and one ending "/a" becomes
        // "/a?k=v".
        HttpPost p = new HttpPost(url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, HTTP.UTF_8));
        p.addHeader(entity.getContentType());
        p.setEntity(entity);

        try {
            StringEntity se = new StringEntity(json.toString(),HTTP.UTF_8);
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
                    "application/json"));
            p.setEntity(se);
            // setHeader replaces the form Content-Type header added above, since both use the same
            // header name, so only application/json is sent.
            p.setHeader(se.getContentType());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {

            HttpResponse r = c.execute(p);

            if (r.getStatusLine().getStatusCode()==HttpStatus.SC_OK){

                HttpEntity e = r.getEntity();

                if(e != null){
                    InputStream instream = e.getContent();

                    result = convertStreamToString(instream);
                    instream.close();
                }



            }
            else CLOG.error("Error Process " + r.getStatusLine());

        }catch (ClientProtocolException e) {
            CLOG.error("ClientProtocolException ="+e);

        } catch (IOException e) {
            CLOG.error("IOException when getting authtoken",e);
        } finally {
            CLOG.debug("Completing");
            c.getConnectionManager().shutdown();
        }

        CLOG.debug("===========================>>>");
        CLOG.debug("result = " + result);

        return result;
    }


    /**
     * Sends json.toString() as a UTF-8 body with 20 s timeouts. The JSON content type is set only
     * on the entity, and the client copies it into the request header.
     */
    public  String sendPost(String url, JSONObject json){
        String result= null;
        HttpClient c = new DefaultHttpClient();

        HttpParams httpRequestParams = c.getParams();
        ConnManagerParams.setTimeout(httpRequestParams, 20000);
        HttpConnectionParams.setConnectionTimeout(httpRequestParams, 20000);
        HttpConnectionParams.setSoTimeout(httpRequestParams, 20000);


        HttpPost p = new HttpPost(url);
        try {
            StringEntity se = new StringEntity(json.toString(),HTTP.UTF_8);
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
                    "application/json"));
            p.setEntity(se);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            HttpResponse r = c.execute(p);

            if (r.getStatusLine().getStatusCode()==HttpStatus.SC_OK){

                HttpEntity e = r.getEntity();


                if(e != null){
                    InputStream instream = e.getContent();
                    result = convertStreamToString(instream);
                    instream.close();
                }


            }
            else  CLOG.verbose("Error Process" + r.getStatusLine());

        }catch (ClientProtocolException e) {
            CLOG.error("ClientProtocolException ="+e);

        } catch (IOException e) {
            CLOG.error("IOException when getting authtoken",e);
          CLOG.error(e);
        } finally {
            CLOG.debug("Completing");
            c.getConnectionManager().shutdown();
        }

        CLOG.debug("===========================>>>");
        CLOG.debug("result = " + result);

        return result;

    }
    /**
     * Like the JSON overload, but the caller's text is sent unchanged and labelled
     * application/json whatever it holds.
     */
    public  String sendPost(String url, String body){
        String result= null;
        HttpClient c = new DefaultHttpClient();

        HttpParams httpRequestParams = c.getParams();
        ConnManagerParams.setTimeout(httpRequestParams, 20000);
        HttpConnectionParams.setConnectionTimeout(httpRequestParams, 20000);
        HttpConnectionParams.setSoTimeout(httpRequestParams, 20000);


        HttpPost p = new HttpPost(url);
        try {
            StringEntity se = new StringEntity(body,HTTP.UTF_8);
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
                    "application/json"));
            p.setEntity(se);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            HttpResponse r = c.execute(p);

            if (r.getStatusLine().getStatusCode()== HttpStatus.SC_OK){

                HttpEntity e = r.getEntity();


                if(e != null){
                    InputStream instream = e.getContent();
                    result = convertStreamToString(instream);
                    instream.close();
                }


            }
            else  CLOG.verbose("Error Process " + r.getStatusLine());

        }catch (ClientProtocolException e) {
            CLOG.error("ClientProtocolException ="+e);

        } catch (IOException e) {
            CLOG.error("IOException when getting authtoken",e);
        } finally {
            CLOG.debug("Completing");
            c.getConnectionManager().shutdown();
        }

        CLOG.debug("===========================>>>");
        CLOG.debug("result = " + result);

        return result;

    }


    /**
     * Builds a client meant to be kept and reused, unlike the per-call clients above. It speaks
     * HTTP/1.1 with a UTF-8 content charset, plain sockets on port 80 and TLS on 443. A
     * ThreadSafeClientConnManager pools connections for use from several threads. No timeouts are
     * set here, so library defaults apply, and the caller must shut the manager down.
     */
    public DefaultHttpClient getClient(){


        HttpParams httpParams = new BasicHttpParams();

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "utf-8");

        // With expect-continue off, a request body goes out at once instead of waiting for a 100
        // Continue reply.
        httpParams.setBooleanParameter("http.protocol.expect-continue", false);

        SchemeRegistry schemeRegistry = new SchemeRegistry();

        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));

        SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();

        sslFactory
                .setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        schemeRegistry.register(new Scheme("https", sslFactory, 443));


        ClientConnectionManager manager = new ThreadSafeClientConnManager(
                httpParams, schemeRegistry);

        return new DefaultHttpClient(manager, httpParams);

    }

    /**
     * For use with execute(request, handler). A status of 300 or above throws
     * HttpResponseException with the code and reason; for example, a 404 throws with code 404.
     * Lower statuses return the body decoded as UTF-8, or null when there is none.
     */
    ResponseHandler<String> mResponseHandler = new ResponseHandler<String>() {

        @Override
        public String handleResponse(HttpResponse response)
                throws ClientProtocolException, IOException {
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() >= 300) {
                throw new HttpResponseException(statusLine.getStatusCode(),
                        statusLine.getReasonPhrase());
            }

            HttpEntity entity = response.getEntity();
            return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
        }
    };

}
