/*
 * Helpers for HTTP requests that report failure instead of throwing. makeQuery POSTs an email form
 * field with the Apache client and hands the response text to a QueryListener on HTTP 200; its
 * return value tells whether that happened. buildQuery assembles a URI string from its parts and
 * query parameters. Every getContents overload ends in the three-argument form, which sends a GET,
 * or a POST when a password is given, over a direct connection. It asks for gzip and reads the
 * body as UTF-8 text through convertStreamToString.
 */
package pl.telbelor.lang.helpers;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtils {
    public static boolean makeQuery (String req, String email, QueryListener qList)
    {
        StringBuilder builder = new StringBuilder();
        // A new client is made per call; the finally block shuts its connection manager down on
        // every path, including the early returns.
        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(req);
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("email", email));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = client.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if(statusCode == HttpStatus.SC_OK){
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                // readLine strips the line breaks and none are added back, so a body of several
                // lines reaches the listener joined into one line.
                while((line = reader.readLine()) != null){
                    builder.append(line);
                }
                reader.close();
                if(builder.toString().equals("token mismatch"))
                {
                    System.out.println("its really token mismatch!");
                }
                // The listener gets the body even when it is the token mismatch text. A null
                // listener is allowed, and the call still returns true.
                if (qList!=null) qList.success(builder.toString());
                return true;
            } else {
                Log.e("ParseJSON", "Failed to download file, status code: " + statusCode);
                return false;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            System.out.println("Exception");
            e.printStackTrace();
            return false;
        } finally {
            client.getConnectionManager().shutdown();
        }

    }



    /**
     * Parameters are appended in the map's iteration order, and Uri.Builder percent-encodes each
     * key and value. The finished URI is also printed to standard output before it is returned.
     */
    public static String buildQuery(String scheme, String authority, String path, Map<String, String> parameters) {

        Uri.Builder b = new Uri.Builder();

        b=b.scheme(scheme);
        b = b.authority(authority);
        b = b.path(path);
        for(Map.Entry<String, String> pair : parameters.entrySet()){
            b = b.appendQueryParameter(pair.getKey(), pair.getValue());
        }
        String uri = b.build().toString();
        System.out.println(uri);
        return uri;
    }

    public static String getContents(String url) {
        // Uses a 5000 ms connect timeout; the read timeout is fixed at 20000 ms in the full
        // overload whatever timeout is passed.
        return getContents(url, 5000);
    }

    /**
     * As getContents(url), but POSTs the password as the form field "password", so that it stays
     * out of the URL and so out of server, proxy and history logs.
     */
    public static String getContents(String url, String password) {
        return getContents(url, 5000, password);
    }

    public static String getContents(String url, int timeout) {
        return getContents(url, timeout, null);
    }

    /**
     * Returns "" on any failure, so an empty body cannot be told apart from an error. A password
     * that is not null is POSTed as a form field; otherwise the request is a GET.
     */
    public static String getContents(String url, int timeout, String password) {
        String res = "";

        try {
            long startTime = System.currentTimeMillis();
            // These are process-wide system properties, set again on each call, not settings of
            // this one connection.
            System.setProperty("http.keepAlive", "false");
            System.setProperty("java.net.preferIPv4Stack", "true");
            URL requestUrl = new URL(url);
            // Bypasses any proxy configured on the device.
            URLConnection conn = requestUrl.openConnection(Proxy.NO_PROXY);
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(20000);
            conn.setRequestProperty ( "Connection", "close" );
            if (password != null) {
                // The body must be written before getInputStream sends the request. Enabling
                // output makes HttpURLConnection switch from GET to POST.
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(("password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
                out.close();
            }

            InputStream is = conn.getInputStream();
            // Asking for gzip does not guarantee it, so the body is unzipped only when the
            // response header says gzip was used.
            String encoding=conn.getHeaderField("Content-Encoding");
            if (encoding!=null && encoding.equalsIgnoreCase("gzip"))
            {
                GZIPInputStream zis = new GZIPInputStream(is);
                res=convertStreamToString(zis);
            }else
            {
                res=convertStreamToString(is);
            }

            // Covers connecting, sending and reading. The seconds are truncated, e.g. 2750 ms
            // prints as 2.
            long elapsedMs=System.currentTimeMillis()-startTime;
            int elapsedSeconds=(int)(elapsedMs/1000);
            System.out.println("time: "+elapsedSeconds+", "+elapsedMs+" url: "+url);

        } catch (MalformedURLException e) {
            Log.v("kursy123", "MALFORMED URL EXCEPTION");
        } catch (IOException e) {
            Log.e("kursy123", e.getMessage(), e);
        } catch (Exception e) {
            Log.e("kursy123", e.getMessage(), e);

        }
        return res;
    }

    /**
     * Reads the stream as UTF-8 and ends every line with a newline, so the result gains a trailing
     * one even when the body had none, e.g. "ok" becomes "ok\n". A read error stops the loop and
     * returns what was read so far. The stream is closed in every case.
     */
    private static String convertStreamToString(InputStream is)  throws UnsupportedEncodingException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


}
