package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Click action for a filled slot: shows a dialog for choosing a replacement from the gallery or
 * the camera. bubbleIndex starts as the slot number, and it is the value both choice listeners
 * read.
 */
class BubbleSlotClickListener implements View.OnClickListener {

    final PictureBubbleMaker owner;
    final int slotIndex;
    int bubbleIndex;

    BubbleSlotClickListener(PictureBubbleMaker owner, int slotIndex) {
        this.owner = owner;
        this.slotIndex = slotIndex;
        bubbleIndex = slotIndex;
    }

    @Override
    public void onClick(View view) {
        Dialog chooseIntent = new Dialog(owner);
        chooseIntent.requestWindowFeature(Window.FEATURE_NO_TITLE);
        chooseIntent.setContentView(R.layout.gallery_or_camera_dialog);
        // A transparent window background lets the dialog layout's own background show without the
        // default frame.
        ColorDrawable backgroundColor = new ColorDrawable(Color.TRANSPARENT);
        chooseIntent.getWindow().setBackgroundDrawable(backgroundColor);
        chooseIntent.getWindow().getDecorView().setBackgroundDrawable(backgroundColor);
        View chooseGalleryImageBtn = chooseIntent.findViewById(R.id.gallery);
        View chooseCameraImageBtn = chooseIntent.findViewById(R.id.camera);
        chooseCameraImageBtn.setOnClickListener(new CameraChoiceClickListener(this,chooseIntent));
        chooseGalleryImageBtn.setOnClickListener(new GalleryChoiceClickListener(this, chooseIntent));
        // The width is 80% of the owner's screen width, for example 864 px at 1080. It is set
        // before show so the window opens at that size.
        WindowManager.LayoutParams params = chooseIntent.getWindow().getAttributes();
        params.width = (int) (owner.screenWidth * 0.8);
        chooseIntent.show();
    }
}
