/*
 * Handles the gallery button of a slot's replacement dialog. It copies the slot number held by the
 * BubbleSlotClickListener into the owning activity's selectedSlot, opens the image picker for that
 * slot through launchGallery, and dismisses the dialog.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.app.Dialog;
import android.view.View;

class GalleryChoiceClickListener implements View.OnClickListener {
    final BubbleSlotClickListener slotListener;
    final Dialog dialog;
    GalleryChoiceClickListener(BubbleSlotClickListener listener, Dialog dialog) {
        this.slotListener = listener;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View view) {
        // Values 1 to 6 are copied as they are. Any other value keeps the previous selectedSlot,
        // so the picker result would go to that slot.
        switch (slotListener.slot) {
            case 1:
                slotListener.owner.selectedSlot = 1;
                break;
            case 2:
                slotListener.owner.selectedSlot = 2;
                break;
            case 3:
                slotListener.owner.selectedSlot = 3;
                break;
            case 4:
                slotListener.owner.selectedSlot = 4;
                break;
            case 5:
                slotListener.owner.selectedSlot = 5;
                break;
            case 6:
                slotListener.owner.selectedSlot = 6;
                break;
        }
        // launchGallery may request a storage or media permission instead. In that case
        // onRequestPermissionsResult retries with selectedSlot, which is why it is set first.
        slotListener.owner.launchGallery(slotListener.owner.selectedSlot);
        dialog.dismiss();
    }
}
