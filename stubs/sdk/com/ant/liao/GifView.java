/*
 * Stand-in for the GifView widget: setGifImage decodes the GIF with the platform's decoder
 * (BitmapFactory, first frame) and shows it, counting the frames from the GIF's blocks; each
 * frame is reported to the handler as what 13121301 with arg1 the frame number, then arg1 -1.
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifView extends ImageView {
    private static final int ID_GIF_FRAMECNT = 13121301;
    private Handler mHandler;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setGifImage(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        is.close();
        byte[] gif = out.toByteArray();
        int frames = countFrames(gif);
        for (int i = 1; i <= frames; i++) {
            report(i, frames);
        }
        Bitmap bmp = BitmapFactory.decodeByteArray(gif, 0, gif.length);
        setImageBitmap(bmp);
        report(-1, frames);
    }

    private void report(int frame, int frames) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(ID_GIF_FRAMECNT, frame, frames));
        }
    }

    /** Walks the GIF's blocks after the header and global colour table; 0 when it is no GIF. */
    private static int countFrames(byte[] g) {
        if (g.length < 13 || g[0] != 'G' || g[1] != 'I' || g[2] != 'F') {
            return 0;
        }
        int p = 13 + colourTable(g[10]);
        int frames = 0;
        while (p < g.length) {
            int b = g[p] & 0xff;
            if (b == 0x2C) {                       // image descriptor, then its data sub-blocks
                frames++;
                p += 10 + colourTable(g[p + 9]) + 1;
                p = skipSubBlocks(g, p);
            } else if (b == 0x21) {                // extension: label, then sub-blocks
                p = skipSubBlocks(g, p + 2);
            } else {                               // trailer or damage
                break;
            }
        }
        return frames;
    }

    private static int colourTable(byte flags) {
        return (flags & 0x80) != 0 ? 3 * (1 << ((flags & 7) + 1)) : 0;
    }

    private static int skipSubBlocks(byte[] g, int p) {
        while (p < g.length && g[p] != 0) {
            p += (g[p] & 0xff) + 1;
        }
        return p + 1;
    }
}
