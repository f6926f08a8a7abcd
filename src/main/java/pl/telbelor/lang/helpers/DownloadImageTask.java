package pl.telbelor.lang.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads one image from a URL off the UI thread and shows it in the given ImageView. Bitmaps are
 * shared by all instances in a static cache keyed by URL.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    /**
     * images and usage are read and changed only while holding ob. usage lists cached URLs with
     * the most recently shown one first.
     */
    static Hashtable<String, Bitmap> images = new Hashtable<String, Bitmap>();
    static Vector<String> usage = new Vector<String>();

    public static Object ob = new Object();
    static int count;
    String url;
    public boolean ready = false;
    public Runnable listener = null;
    boolean grayScale = false;


    
    public static void clear(){
		synchronized (ob) {
	    	usage.clear();
	    	images.clear();
    	}
	}    
    
    
    
    public DownloadImageTask(ImageView bmImage) {
        this.bmImage = bmImage;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Kept in a field because onPostExecute needs the same key.
        url = urls[0];
        Bitmap mIcon11 = null;
        synchronized (ob) {
            Bitmap kkk1 = images.get(url);
            if (kkk1 != null) {
                return kkk1;
            }
        }
        // up to three download attempts
        int k = 0;
        // On success k becomes 3 and then 4, which ends the loop. If all three attempts throw,
        // null is returned.
        while (k < 3) {
            try {
                InputStream in = new URL(url).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
                k = 3;
            } catch (Exception e) {
                e.printStackTrace();
            }
            k++;
        }

        return mIcon11;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        synchronized (ob) {
            // Already cached or failed download: only a non-null result moves its URL to the front
            // of usage.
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
            synchronized (ob) {
                bmImage.setImageBitmap(result);
            }
        }

        // keep at most six cached images, evicting the least recently used one
        if (images.size() > 6) {
            synchronized (ob) {
                String url = usage.lastElement();
                if (url.equals(this.url))
                    url = usage.firstElement();
                images.remove(url);
                Bitmap kkk=images.get(url);
                if (kkk!=null)
                {
                    kkk.recycle();
                }

                usage.remove(url);
            }
        }
        if (listener != null) {
            // The listener runs on a new thread, not on the UI thread.
            new Thread(listener).start();
        }

    // Set after the listener thread starts, so the listener may see ready still false.
    ready=true;

}

public void setGrayScale() {
    grayScale = true;
}


}
