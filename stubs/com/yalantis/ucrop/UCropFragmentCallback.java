// Stand-in for uCrop (com.yalantis.ucrop), which is not served by any registry here.
// What a host of the crop fragment is told: loading progress and the crop's result.
package com.yalantis.ucrop;

public interface UCropFragmentCallback {

    void loadingProgress(boolean showLoader);

    void onCropFinish(UCropFragment.UCropResult result);
}
