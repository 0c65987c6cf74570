/*
 * Runs one HTTP POST on a background thread and reports the result to a listener on the thread
 * that created the task. run() picks a client by timeout, executes the request, and posts
 * onComplete or onFail through the Handler, then closes the client.
 */
package com.tormevex.base.http;

import android.net.http.AndroidHttpClient;
import android.os.Handler;

import com.tormevex.base.util.TTLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class DownloadRunnableTask extends Thread{
    private HttpPost httpPost;
    private final DownloadTaskListener mDownloadTaskListener;
    /**
     * Created in the constructor, so it uses the creating thread's Looper; listener callbacks run
     * on that thread.
     */
    private Handler handler = new Handler();
    private String mUrl;
    /**
     * Negative means no timeout was given, so run() uses the long client.
     */
    private int mTimeout = -1;

    public DownloadRunnableTask(DownloadTaskListener listener, HttpPost post) throws IllegalArgumentException {
        this.httpPost = post;
        this.mDownloadTaskListener = listener;
    }

    public DownloadRunnableTask(DownloadTaskListener listener, HttpPost post, int timeout) throws IllegalArgumentException {
        this.httpPost = post;
        this.mDownloadTaskListener = listener;
        this.mTimeout = timeout;
    }
    
    @Override
    public void run() {
        // Read before the try so both callbacks report the same URL.
        mUrl = httpPost.getURI().toString();
        AndroidHttpClient client = null;
        try {
            if (mTimeout < 0) {
                client = HttpClient.getLongHttpClient();
            } else {
                client = HttpClient.getHttpClient(mTimeout);
            }
            final HttpResponse res = client.execute(httpPost);
            final DownloadResponse dr = new DownloadResponse(res);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mDownloadTaskListener.onComplete(mUrl, dr);
                }
            });
        } catch (final Exception e) {
            // Only the class name is logged; onFail gets the full exception.
            TTLog.d("Download task failed: " + e.getClass().getSimpleName());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mDownloadTaskListener.onFail(mUrl, e);
                }
            });
        } finally {
            // The client stays null if getting it threw.
            if (client != null) {
                client.close();
            }
        }
    }
    
    public interface DownloadTaskListener {
        public void onComplete(String url, DownloadResponse res);
        public void onFail(String url, Exception e);
    }

}
