/*
 * Opens a small dialog that lets the user replace a slot's photo from either the gallery or the
 * camera. Each tap builds a fresh untitled dialog with a transparent background, hands itself and
 * the dialog to the two option listeners, which read its slot and tool, and sizes the window
 * before showing it.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

class SlotPickerListener implements View.OnClickListener {
    final PictureBubbleTool tool;
    int slot;
    final int initialSlot;
    SlotPickerListener(PictureBubbleTool tool, int slot) {
        super();
        this.tool = tool;
        this.initialSlot = slot;
        this.slot = initialSlot;
    }
    public void onClick(View v) {
        final Dialog dialog = new Dialog(tool);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.gallery_or_camera_dialog);
        ColorDrawable backgroundColor = new ColorDrawable(Color.TRANSPARENT);
        dialog.getWindow().setBackgroundDrawable(backgroundColor);
        dialog.getWindow().getDecorView().setBackgroundDrawable(backgroundColor);

        final View gallery = dialog.findViewById(R.id.gallery);
        View camera = dialog.findViewById(R.id.camera);

        camera.setOnClickListener(new CameraOptionListener(this, dialog));

        gallery.setOnClickListener(new GalleryOptionListener(this, dialog));
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Width is 80% of the tool's screen width, truncated, so a 1080 px screen gives 864 px; it
        // is set on the window attributes before show.
        params.width = (int)(tool.screenWidth * 0.8);
        dialog.show();
    }
}
