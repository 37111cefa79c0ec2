/*
 * Lets crop code start its intent through the caller's result launcher.
 */
package crop;

import android.content.Intent;

/** Starts the crop screen's intent through the caller's own result launcher. */
public interface CropIntentLauncher {
    void launchCropIntent(Intent cropIntent);
}
