/*
 * Performs the app's HTTP calls to the server configured in Const. Like calls are synchronous
 * static methods using Apache HttpClient. Photo lists load through LoadLinkList, an AsyncTask
 * guarded by the LinkListLoader's lock, with getLinks parsing the JSON with the shared Gson. Age
 * and vote counts are read on a worker thread and posted back to the views. executeUrl sends
 * fire-and-forget GETs, and uploadPhoto posts a multipart file while reporting progress to a
 * dialog.
 */
package com.caltario.howoldiam.util;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.caltario.howoldiam.entity.Link;
import com.caltario.howoldiam.entity.LinkListLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpRoutines {
    private static HttpRoutines instance;
    private Gson gson;

    private HttpRoutines(){
        gson = new Gson();

    }

    /**
     * Creates the instance on the first call; later calls return the same object and its Gson.
     */
    public static HttpRoutines get() {
        if (instance == null) {
            instance = new HttpRoutines();
        }
        return instance;
    }

    /**
     * The \\A delimiter matches only the start of input, so next() returns the whole stream as one
     * token, and an empty stream gives "". Closing the Scanner also closes the stream.
     */
    static String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        String str = s.hasNext() ? s.next() : "";
        s.close();
        return str;
    }


    /**
     * Sends a synchronous form POST of photo_id and user_key and returns the response body, or
     * null after an IOException. It must run off the main thread, since Android rejects network
     * calls there.
     */
    public static String addLike(String photoId, String userKey) {
        String str = null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(Const.ADD_LIKE);

        HttpResponse response = null;

        List<NameValuePair> nameValuePairs = null;
        try {
            nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("photo_id", photoId));
            nameValuePairs.add(new BasicNameValuePair("user_key", userKey));
            Log.d("addLike", URLEncodedUtils.format(nameValuePairs, "UTF-8"));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = httpClient.execute(httpPost);
            str = convertStreamToString(response.getEntity().getContent());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after success or a caught failure, so the connections are released either way.
        httpClient.getConnectionManager().shutdown();
        return str;
    }
    /**
     * photoId is appended to the query exactly as given; returns the body, or null after an
     * IOException.
     */
    public static String getLikes(String photoId) {
        String str = null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(Const.GET_LIKES+"?photo_id="+photoId);

        HttpResponse response = null;

        try {
            response = httpClient.execute(httpget);
            str = convertStreamToString(response.getEntity().getContent());
        } catch (IOException e) {
            e.printStackTrace();
        }
        httpClient.getConnectionManager().shutdown();
        return str;
    }
    public static String isLiked(String photoId, String userKey) {
        String str = null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(Const.IS_LIKED+"?photo_id="+photoId+"&user_key="+userKey);

        HttpResponse response = null;

        try {
            response = httpClient.execute(httpget);
            str = convertStreamToString(response.getEntity().getContent());
        } catch (IOException e) {
            e.printStackTrace();
        }
        httpClient.getConnectionManager().shutdown();
        return str;
    }

    public void getNewLinkList(LinkListLoader lll, String fromId){
        String url = Const.getNewPhotoUrl(fromId);
        getLinkList(url, lll);
    }

    public void getLinkList(LinkListLoader lll, String uuid, String fromId){
        String url = Const.getLoadProfileUrl(fromId, uuid);
        getLinkList(url, lll);
    }

    /**
     * The lock allows one load per loader at a time, and a call made while it is locked is dropped
     * silently. The task clears the lock before handing the result over.
     */
    public void getLinkList(String url, LinkListLoader lll) {
        if(!lll.isLocked()) {
            lll.setLocked(true);
            new LoadLinkList(lll).execute(url);
        }
    }

    /**
     * Blocking, and called from LoadLinkList.doInBackground. Returns null if the read fails or the
     * body isn't a JSON list of links.
     */
    public ArrayList<Link> getLinks(String url) {
        Log.d("url", url);
        String linkListResponce = readUrl(url);
        Type t = new TypeToken<ArrayList<Link>>(){}.getType();
        ArrayList<Link> ll = null;
        try {
            ll = gson.fromJson(linkListResponce, t);
        } catch (JsonSyntaxException e) { // an error page or other answer that is no list
            e.printStackTrace();
        }
        // Turns each path into a full URL; for example, a.jpg becomes PHOTO_PATH + a.jpg.
        if(ll!=null)
            for (Link l:ll)
                l.path = Const.PHOTO_PATH + l.path;
        return ll;
    }

    /**
     * Returns the body with its line breaks removed, or null for a malformed URL or a failed read.
     */
    private String readUrl(String pUrl) {
        URL url;
        String r = null;
        try {
            url = new URL(pUrl);
            InputStream is = url.openStream();
            r = parseIsToString(is);
            is.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * get url and don't care about response
     * @param url to get
     */
    public void executeUrl(final String url) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call gets its own thread and client, and the client is shut down after the
                // response is logged or the failure printed.
                final HttpClient httpClient = new DefaultHttpClient();
                final HttpGet httpget = new HttpGet(url);

                HttpResponse resp = null;
                String s = null;
                try {
                    resp = httpClient.execute(httpget);
                    s = parseIsToString(resp.getEntity().getContent());
                    Log.d("executeUrl", s + " resp " + resp.getStatusLine());

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                httpClient.getConnectionManager().shutdown();
            }
        })).start();
    }

    /**
     * Blocking multipart upload of f as the file part; returns the HTTP status code, or 0 when the
     * request fails.
     */
    public int uploadPhoto(File f, final ProgressDialog pd) {
        final HttpClient httpClient = new DefaultHttpClient();
        final HttpPost httpPost = new HttpPost(Const.URL_UPLOAD_PHOTO);

        final CountingHttpEntity.ProgressListener l = new CountingHttpEntity.ProgressListener(f.length(), pd) {
            @Override
            public void transferred(long transferedBytes) {
                // Computes the percent of max; for example, 256000 of 1024000 bytes gives 25. The
                // float division keeps the ratio from truncating to 0 before scaling.
                int percent = (int)(transferedBytes / (max*1f) * 100);
                pd.setProgress(percent);
            }
        };

        final HttpEntity entity = MultipartEntityBuilder.create().addBinaryBody("file",f)
                .build();
        CountingHttpEntity ce = new CountingHttpEntity(entity, l);

        httpPost.setEntity(ce);

        HttpResponse resp = null;
        int c = 0;
        try {
            resp = httpClient.execute(httpPost);
            c = resp.getStatusLine().getStatusCode();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Lines are joined with no separator, so "12\n34" becomes "1234"; after a read error, the text
     * read so far is returned.
     */
    public String parseIsToString(InputStream is) {
        BufferedReader b = new BufferedReader(new InputStreamReader(is));
        StringBuilder s = new StringBuilder();

        try {
            String buff;
            while((buff = b.readLine()) != null) s.append(buff);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return s.toString();
    }

    /**
     * Returns at once; the age and count are fetched on a new thread and written to the views
     * later.
     */
    public void getUserAgeAndCount(final String photoId, final TextView tv, final TextView count, final View progress) {
        (new Thread(new AgeGetter(photoId, tv, count, progress))).start();
    }

    private class AgeGetter implements Runnable {
        private String photoId;
        private TextView ageTextView, marksTextView;
        private View progress;


        public AgeGetter(String photoId, TextView ageTextView, TextView marksTextView, View progress) {
            this.photoId = photoId;
            this.ageTextView = ageTextView;
            this.marksTextView = marksTextView;
            this.progress = progress;
        }

        @Override
        public void run() {
            final String age = readUrl(Const.getGetAgeUrl(photoId));
            final String marks = readUrl(Const.getVoiceUrl(photoId));

            // Views may be changed only on their UI thread, so results are posted through
            // ageTextView. An age of "0" leaves the text unchanged, and progress is hidden even if
            // both reads failed.
            ageTextView.post(new Runnable() {
                @Override
                public void run() {
                    if(age!=null) {
                        if (!age.equals("0"))
                            ageTextView.setText(age);
                    }
                    if(marks!=null) marksTextView.setText(marks);
                    progress.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread. A null result from a failed load is passed to the loader unchanged.
     */
    public class LoadLinkList extends AsyncTask<String, Void, ArrayList<Link>> {
        private LinkListLoader lll;

        public LoadLinkList(LinkListLoader lll) {
            this.lll = lll;
        }

        protected void onPreExecute(){
            lll.onLoadBegin();
        }

        @Override
        protected ArrayList<Link> doInBackground(String... urls) {
            return getLinks(urls[0]);
        }

        protected void onPostExecute(ArrayList<Link> result) {
            lll.setLocked(false);
            lll.onLoadComplete(result);
        }
    }
}
