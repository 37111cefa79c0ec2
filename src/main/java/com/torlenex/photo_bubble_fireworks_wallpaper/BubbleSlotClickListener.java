package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Click action for a filled slot: shows a dialog for choosing a replacement from the gallery or
 * the camera. slot starts as the slot number given to the constructor, and it is the value both
 * choice listeners read.
 */
class BubbleSlotClickListener implements View.OnClickListener {

    final PictureBubbleMaker owner;
    final int initialSlot;
    int slot;

    BubbleSlotClickListener(PictureBubbleMaker owner, int slot) {
        this.owner = owner;
        this.initialSlot = slot;
        this.slot = slot;
    }

    @Override
    public void onClick(View view) {
        Dialog dialog = new Dialog(owner);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.gallery_or_camera_dialog);
        // A transparent window background lets the dialog layout's own background show without the
        // default frame.
        ColorDrawable backgroundColor = new ColorDrawable(Color.TRANSPARENT);
        dialog.getWindow().setBackgroundDrawable(backgroundColor);
        dialog.getWindow().getDecorView().setBackgroundDrawable(backgroundColor);
        View chooseGalleryImageBtn = dialog.findViewById(R.id.gallery);
        View chooseCameraImageBtn = dialog.findViewById(R.id.camera);
        chooseCameraImageBtn.setOnClickListener(new CameraChoiceClickListener(this,dialog));
        chooseGalleryImageBtn.setOnClickListener(new GalleryChoiceClickListener(this, dialog));
        // The width is 80% of the owner's screen width, for example 864 px at 1080. It is set
        // before show so the window opens at that size.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (owner.screenWidth * 0.8);
        dialog.show();
    }
}
