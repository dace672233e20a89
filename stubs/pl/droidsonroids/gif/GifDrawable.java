// Stand-in for android-gif-drawable's GifDrawable, whose decoder is native Android code that can't load here:
// a still drawable of the file, refusing a file that is not a GIF.
package pl.droidsonroids.gif;

import android.graphics.drawable.BitmapDrawable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(String filePath) throws IOException {
        super(checkGif(filePath));
    }

    private static String checkGif(String filePath) throws IOException {
        byte[] header = new byte[4];
        try (InputStream in = new FileInputStream(filePath)) {
            if (in.read(header) != 4 || !"GIF8".equals(new String(header, "US-ASCII"))) {
                throw new IOException("Not a GIF: " + filePath);
            }
        }
        return filePath;
    }
}
