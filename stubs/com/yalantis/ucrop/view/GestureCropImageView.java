// Stand-in for uCrop (com.yalantis.ucrop), which is not served by any registry here.
// The picture inside UCropView: setImageUri decodes a file or content URI and shows it whole. It
// throws when the picture cannot be read or decoded.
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

    public GestureCropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** Shows the picture at imageUri; outputUri is where a crop would go and is not used for showing. */
    public void setImageUri(Uri imageUri, Uri outputUri) throws Exception {
        // The picture is decoded on the calling thread at full size without turning it by EXIF;
        // uCrop loads it in the background, sampled down and turned upright.
        Bitmap picture = decode(imageUri);
        if (picture == null) {
            throw new IOException("The picture cannot be decoded: " + imageUri);
        }
        setImageBitmap(picture);
    }

    private Bitmap decode(Uri uri) throws IOException {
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
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
