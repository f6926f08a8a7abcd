/*
 * Downloads a bitmap from a URL on a background thread and shows it in an ImageView, sharing one
 * small static cache among all tasks. doInBackground returns the cached bitmap when there is one,
 * and otherwise tries the download up to three times. onPostExecute then stores a new bitmap,
 * moves its URL to the front of usage and sets it on the view. Once more than six bitmaps are
 * held, it drops the least recently used one. Finally it starts the optional listener on a new
 * thread and sets ready.
 */
package pl.telbelor.lang.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    /**
     * images and usage are read and changed only while holding lock. usage lists cached URLs with
     * the most recently shown one first.
     */
    static Hashtable<String, Bitmap> images = new Hashtable<String, Bitmap>();
    static Vector<String> usage = new Vector<String>();

    /**
     * Guards images and usage. It is public, so code outside this class can synchronize on the
     * same object.
     */
    public static Object lock = new Object();
    /**
     * Counts bitmaps added to the cache; it is only incremented, never lowered by eviction or
     * clear.
     */
    static int count;
    String url;
    /**
     * Set at the very end of onPostExecute, whether or not a bitmap was obtained.
     */
    public boolean ready = false;
    /**
     * Runs on a fresh thread rather than the UI thread, after the view has been updated.
     */
    public Runnable listener = null;
    boolean grayScale = false;


    
    public static void clear(){
		synchronized (lock) {
	    	usage.clear();
	    	images.clear();
    	}
	}    
    
    
    
    public DownloadImageTask(ImageView bmImage) {
        this.bmImage = bmImage;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used; it is kept in the field so that onPostExecute can key the
        // cache by it.
        url = urls[0];
        Bitmap bitmap = null;
        synchronized (lock) {
            Bitmap cached = images.get(url);
            if (cached != null) {
                return cached;
            }
        }
        // up to three download attempts
        int attempt = 0;
        // On success attempt becomes 3 and then 4, which ends the loop. If all three attempts throw,
        // null is returned.
        while (attempt < 3) {
            try {
                InputStream in = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                attempt = 3;
            } catch (Exception e) {
                e.printStackTrace();
            }
            attempt++;
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        synchronized (lock) {
            // A cache hit or a failed download adds nothing to the cache, but a hit still counts
            // as a fresh use and moves to the front of usage.
            if (images.containsKey(url) || result == null) {
                if (result!=null)
                {
                    usage.remove(url);
                    usage.add(0, url);
                }

            } else {
                count++;
                images.put(url, result);
                usage.remove(url);
                usage.add(0, url);
            }
        }
        if (result!=null){
            synchronized (lock) {
                bmImage.setImageBitmap(result);
            }
        }

        // keep at most six cached images, evicting the least recently used one
        if (images.size() > 6) {
            synchronized (lock) {
                String evictUrl = usage.lastElement();
                if (evictUrl.equals(this.url))
                    evictUrl = usage.firstElement();
                images.remove(evictUrl);
                Bitmap evicted=images.get(evictUrl);
                if (evicted!=null)
                {
                    evicted.recycle();
                }

                usage.remove(evictUrl);
            }
        }
        if (listener != null) {
            new Thread(listener).start();
        }

    ready=true;

}

public void setGrayScale() {
    grayScale = true;
}


}
