/*
 * Shows a modal progress dialog with a message taken from a string resource.
 */
package com.tencent.qnet.Utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.tencent.qnet.R;

public class UIUtil {
    /**
     * The caller owns the returned dialog and must dismiss it; outside touches don't close it.
     */
    public static ProgressDialog startWait(Context ctx, int resourceID) {
        ProgressDialog progressWaitDialog = new ProgressDialog(ctx, R.style.WaitLoading);
        progressWaitDialog.setMessage(ctx.getResources().getString(resourceID));
        progressWaitDialog.setCanceledOnTouchOutside(false);
        progressWaitDialog.show();
        return progressWaitDialog;
    }
}
