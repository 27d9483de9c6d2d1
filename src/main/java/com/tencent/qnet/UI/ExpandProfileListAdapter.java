/*
 * Backs the expanded panel's ListView with QNetManager's userProfileNameAndIDs, reading the shared
 * list on every call, and tracks one highlighted row in choosePosition. setSelectPosition
 * highlights a row and reports its profile id to the web page through WebUIUtil, while
 * setSelectPositionByWeb only highlights.
 */
package com.tencent.qnet.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tencent.qnet.QNetConfig.QNetManager;
import com.tencent.qnet.R;
import com.tencent.qnet.Utils.WebUIUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpandProfileListAdapter extends BaseAdapter {
    private Context context;

    /**
     * Index of the highlighted row. -1 means none, since it matches no position.
     */
    private int choosePosition;

    public ExpandProfileListAdapter(Context context) {
        this.context = context;
        this.choosePosition = -1;
    }


    @Override
    public int getCount() {
        return QNetManager.getInstance().userProfileNameAndIDs.size();
    }

    @Override
    public Object getItem(int position) {
        if (position < QNetManager.getInstance().userProfileNameAndIDs.size()) {
            return QNetManager.getInstance().userProfileNameAndIDs.get(position).profieName;
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Rows are recycled: the TextView is kept as the view's tag, so a reused row skips
        // findViewById.
        TextView item;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_fw_listview_item, parent, false);
            item = (TextView) view.findViewById(R.id.txt_item);
            view.setTag(item);
        } else {
            item = (TextView) view.getTag();
        }
        item.setText(getItem(position).toString());
        // The selected row gets fixed colors, and other rows get selector resources so pressed
        // feedback still shows. Both branches set the style every time because a recycled view may
        // still carry the other one.
        if (position == choosePosition) {
            item.setTextColor(context.getResources().getColor(R.color.fw_text_pressed));
            view.setBackgroundColor(context.getResources().getColor(R.color.fw_bg_selected));
        } else {
            item.setTextColor(context.getResources().getColorStateList(R.color.listview_text_color_selector));
            view.setBackgroundResource(R.drawable.fw_listview_color_selector);
        }
        return view;
    }

    public void setSelectPosition(int position) {
        // An out-of-range position is ignored, with no change to the highlight and no web call.
        if (position >= 0 && position < QNetManager.getInstance().userProfileNameAndIDs.size()) {
            this.choosePosition = position;
            notifyDataSetChanged();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("profile_id", QNetManager.getInstance().userProfileNameAndIDs.get(position).profileID);
                // A JSONException here is only logged, and the highlight set above stays.
                WebUIUtil.callJSApi("update_qnet_by_qnet", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setSelectPositionByWeb(int position) {
        if (position >= 0 && position <= QNetManager.getInstance().userProfileNameAndIDs.size()) {
            this.choosePosition = position;
            notifyDataSetChanged();
        }
    }
}
