/*
 * Handles a tap on the gallery choice in the slot picker dialog, just as the camera option does:
 * the picker's slot becomes the tool's selectedSlot, the gallery chooser opens for it and the
 * dialog is dismissed.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.app.Dialog;
import android.view.View;

class GalleryOptionListener implements View.OnClickListener {
    final SlotPickerListener picker;
    final Dialog dialog;


    GalleryOptionListener(SlotPickerListener picker, Dialog dialog) {
        this.picker = picker;
        this.dialog = dialog;
    }
    public void onClick(View v) {

        switch (picker.slot) {
            case 1:
                picker.tool.selectedSlot = 1;
                break;
            case 2:
                picker.tool.selectedSlot = 2;
                break;
            case 3:
                picker.tool.selectedSlot = 3;
                break;
            case 4:
                picker.tool.selectedSlot = 4;
                break;
            case 5:
                picker.tool.selectedSlot = 5;
                break;
            case 6:
                picker.tool.selectedSlot = 6;
                break;
        }
        // selectedSlot doubles as the request code, which onActivityResult later uses to pick the
        // crop folder for the slot.
        picker.tool.launchGallery(picker.tool.selectedSlot);
        dialog.dismiss();
    }
}
