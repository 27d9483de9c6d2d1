/*
 * Shows one app row (icon, label and package name). On tap it returns that app to the calling
 * activity as the result extras choose_app_package, choose_app_name and choose_app_icon, then
 * finishes the activity. bind must run before a tap, because the click handler reads the item that
 * bind stores.
 */
package com.tencent.qnet.UI;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.qnet.Component.ChooseAppActivity;
import com.tencent.qnet.R;
import com.tencent.qnet.Utils.DataUtil;

class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ImageView icon;
    private TextView textName;
    private TextView textID;
    private ChooseAppActivity.AppInfo item;

    AppViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.itemicon);
        textName = itemView.findViewById(R.id.textViewName);
        textID = itemView.findViewById(R.id.textViewID);
        itemView.setOnClickListener(this);
    }

    void bind(ChooseAppActivity.AppInfo appInfo) {
        item = appInfo;
        icon.setImageDrawable(appInfo.appIcon);
        textName.setText(appInfo.appLabel);
        textID.setText(appInfo.pkgName);
    }

    @Override
    public void onClick(View v) {
        // The row's context is cast to Activity, so the holder has to be inflated with an activity
        // context for setResult to reach the caller.
        Activity activity = (Activity) v.getContext();
        if (null != activity) {
            Intent intent = new Intent();

            intent.putExtra("choose_app_package", this.item.pkgName);
            intent.putExtra("choose_app_name", this.item.appLabel);
            // The icon is sent as Base64 text of a bitmap made from the drawable. The size check
            // below counts characters of that text, not pixels.
            String app_icon_in_str = DataUtil.bitmapToStrByBase64(DataUtil.drawableToBitmap(this.item.appIcon));
            // 图标过大时用占位内容代替
            if (app_icon_in_str.length() > 1024 * 1024) {
                app_icon_in_str="123";
            }
            intent.putExtra("choose_app_icon", app_icon_in_str);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }
}
