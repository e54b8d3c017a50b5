/*
 * Binds each clone entry to a grid cell showing its icon, account name and, while it installs, a
 * progress bar. Taps and long presses go through ClickableAdapterBase, wired once per holder when
 * it is created.
 */
package app.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lansavel.appcloner.R;

import java.util.ArrayList;

import app.ui.base.ClickableAdapterBase;
import model.PluginAppInfo;

/**
 * The clones on the home grid: icon and name, and the progress of one still installing.
 */
public class PluginAdapter extends ClickableAdapterBase<PluginAdapter.Holder> {

    private final Context context;
    private final ArrayList<PluginAppInfo> plugins;

    public PluginAdapter(Context context, ArrayList<PluginAppInfo> plugins) {
        this.context = context;
        this.plugins = plugins;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final ProgressBar progress;

        Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            name = itemView.findViewById(R.id.tv_name);
            progress = itemView.findViewById(R.id.pb_progress);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Holder holder = new Holder(LayoutInflater.from(context).inflate(R.layout.item_plugin, parent, false));
        bindClicks(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        PluginAppInfo plugin = plugins.get(position);
        // Visibility and alpha are reset on each bind, so a recycled cell that was hidden or faded
        // elsewhere shows fully again.
        holder.itemView.setVisibility(View.VISIBLE);
        holder.itemView.setAlpha(1f);
        holder.icon.setImageDrawable(plugin.icon);
        holder.name.setText(plugin.accountName);
        // The bar is hidden unless the entry is installing; its value is still set each time, so a
        // recycled bar never keeps an earlier entry's progress.
        holder.progress.setVisibility(plugin.installing ? View.VISIBLE : View.GONE);
        holder.progress.setProgress(plugin.progress);
    }

    @Override
    public int getItemCount() {
        return plugins.size();
    }
}
