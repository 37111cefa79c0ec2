// Stand-in for uCrop (com.yalantis.ucrop), which is not served by any registry here.
// The picture inside UCropView: setImageUri decodes a file or content URI (reduced to at most
// MAX_SIDE pixels a side) and shows it whole. It throws when the picture cannot be read or decoded.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GestureCropImageView extends ImageView {

    private static final int MAX_SIDE = 2048;

    public GestureCropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** Shows the picture at imageUri; outputUri is where a crop would go and is not used for showing. */
    public void setImageUri(Uri imageUri, Uri outputUri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(imageUri, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("The picture cannot be decoded: " + imageUri);
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap picture = decode(imageUri, options);
        if (picture == null) {
            throw new IOException("The picture cannot be decoded: " + imageUri);
        }
        setImageBitmap(picture);
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            in = new FileInputStream(uri.getPath());
        } else {
            in = getContext().getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException("Nothing to read at " + uri);
            }
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
