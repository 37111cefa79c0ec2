// Stand-in for uCrop (com.yalantis.ucrop), which is not served by any registry here.
// Only the crop result type is here; the crop itself is done by the crop screen, UCropActivity.
package com.yalantis.ucrop;

import android.content.Intent;

/**
 * Unlike uCrop's UCropFragment, this is not a Fragment and is never instantiated.
 */
public class UCropFragment {

    private UCropFragment() {
    }

    public static class UCropResult {

        public int mResultCode;
        public Intent mResultData;

        public UCropResult(int resultCode, Intent resultData) {
            mResultCode = resultCode;
            mResultData = resultData;
        }
    }
}
