/*
 * Keeps interstitial images in an apcp folder of the app's cache and downloads the missing ones.
 * findImageOperation answers a cache hit at once with the file path. On a miss it queues the
 * download on one background thread and later reports the outcome to the listener on the UI
 * thread. Each download is written to a .part file, which is renamed to its final name only when
 * complete.
 */
package com.briviria.apcp.ImageManager;

import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.misc.Utilities;
import com.briviria.apcp.properties.ClientProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class ImageManager {
    /**
     * Created lazily by the synchronized getInstance, so two threads can't create two.
     */
    private static ImageManager mInstance;

    /**
     * One worker thread, so downloads run one at a time in the order they were asked for.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static synchronized ImageManager getInstance() {
        if (mInstance == null) {
            mInstance = new ImageManager();
        }
        return mInstance;
    }

    /**
     * @return the path of the image when it is in the cache; else null, and the image is downloaded
     * and the listener told on the UI thread
     */
    public String findImageOperation(final String imageId, final String url, String fileName,
                                     final ICacheThreadListener listener) throws JSONException {
        File dir = new File(ClientProperties.getApplicationContext().getCacheDir(), "apcp");
        final File file = new File(dir, fileName);
        // On a cache hit the path is returned and the listener is never called.
        if (file.isFile()) {
            return file.getPath();
        }
        // The file is checked at call time, so two calls for the same missing file made before the
        // first finishes each queue a download.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ImageCacheResult result = ImageCacheResult.SUCCESS;
                String message = file.getPath();
                try {
                    download(url, file);
                } catch (Exception e) {
                    DeviceLog.exception("findImageOperation::" + imageId, e);
                    // Removes any file at the final name after a failure, so a later call
                    // downloads again instead of hitting the cache.
                    file.delete();
                    result = ImageCacheResult.FAIL;
                    // E.g. imageId close failing with message timeout gives "close=> timeout".
                    message = imageId + "=> " + e.getMessage();
                }
                final ImageCacheResult finalResult = result;
                final String finalMessage = message;
                // The listener runs on the UI thread, so it may touch views.
                Utilities.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImageDone(imageId, finalResult, finalMessage);
                    }
                });
            }
        });
        // null tells the caller that the answer comes later through the listener.
        return null;
    }

    private void download(String url, File file) throws Exception {
        // Creates the apcp folder on first use.
        file.getParentFile().mkdirs();
        // written beside the file, so that the file is only there once it is whole
        File part = new File(file.getPath() + ".part");
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        }
        // renameTo reports failure only by returning false. Turning that into an exception makes
        // the caller report FAIL.
        if (!part.renameTo(file)) {
            throw new IOException("Can't cache " + file.getName());
        }
    }
}
