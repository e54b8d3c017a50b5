/*
 * Shows the given app list with a check box per row and tracks the checked rows as positions, in
 * the order they were turned on. Each bind rebuilds a row's box from that list, and toggling
 * notifies the changed row so it redraws. The positions index the apps list passed in, so they
 * hold only while that list is unchanged.
 */
package app.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansavel.appcloner.R;

import java.util.ArrayList;

import app.ui.base.ClickableAdapterBase;
import model.AppInfo;

/**
 * The installed apps, each with a check box; the selection is kept as positions, in the order
 * they were chosen.
 */
public class InstalledAppsAdapter extends ClickableAdapterBase<InstalledAppsAdapter.Holder> {

    private final Context context;
    private final ArrayList<AppInfo> apps;
    /**
     * Boxed positions in insertion order; a position appears at most once because toggleSelected
     * removes before it adds.
     */
    private final ArrayList<Integer> selected = new ArrayList<>();

    public InstalledAppsAdapter(Context context, ArrayList<AppInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;
        final CheckBox check;

        Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            label = itemView.findViewById(R.id.tv_label);
            check = itemView.findViewById(R.id.cb_selected);
        }
    }

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public void toggleSelected(int position) {
        // Integer.valueOf makes this remove the value, not the element at that index: with [3, 7],
        // toggling 3 gives [7] and toggling 5 gives [7, 5].
        if (!selected.remove(Integer.valueOf(position))) {
            selected.add(position);
        }
        notifyItemChanged(position);
    }

    public ArrayList<Integer> getSelectedList() {
        // A copy, so callers can't change the selection through it.
        return new ArrayList<>(selected);
    }

    /**
     * The first app under that index letter, or -1.
     */
    public int findPositionByLetter(char letter) {
        for (int i = 0; i < apps.size(); i++) {
            // Each indexLetter must be non-empty, as charAt(0) reads it; the scan is linear and
            // stops at the first match.
            if (apps.get(i).indexLetter.charAt(0) == letter) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops the selection, which belongs to the list as it was shown.
     */
    public void release() {
        selected.clear();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Holder holder = new Holder(LayoutInflater.from(context).inflate(R.layout.item_installed_app, parent, false));
        bindClicks(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        AppInfo app = apps.get(position);
        holder.icon.setImageDrawable(app.icon);
        holder.label.setText(app.label);
        // Set on every bind because holders are recycled and would otherwise keep another row's
        // check state.
        holder.check.setChecked(isSelected(position));
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}
