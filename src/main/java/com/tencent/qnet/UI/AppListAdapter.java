/*
 * Feeds the app chooser's RecyclerView from the live mlistAppInfo list of ChooseAppActivity's
 * instance and keeps no copy of its own. Item count, row binding and fast-scroll titles all read
 * that list on every call.
 */
package com.tencent.qnet.UI;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.tencent.qnet.Component.ChooseAppActivity;
import com.tencent.qnet.R;

public class AppListAdapter extends RecyclerView.Adapter<AppViewHolder> implements SectionTitleProvider {

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing attachToRoot false leaves adding the row to the RecyclerView itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_apps_item, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {

        if (ChooseAppActivity.getInstance() != null)
            holder.bind(ChooseAppActivity.getInstance().mlistAppInfo.get(position));
    }

    @Override
    public int getItemCount() {
        return ChooseAppActivity.getInstance().mlistAppInfo.size();
    }

    /**
     * Supplies the text shown in the fast-scroll bubble for a position, which is the app label.
     */
    @Override
    public String getSectionTitle(int position) {
        return ChooseAppActivity.getInstance().mlistAppInfo.get(position).appLabel;
    }
}
