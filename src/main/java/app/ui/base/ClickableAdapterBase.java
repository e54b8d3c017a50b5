/*
 * Adds optional tap and long-press listeners to a RecyclerView adapter; subclasses call bindClicks
 * once per new holder, and the listener fields are read at event time, so they may be set or
 * changed after holders exist.
 */
package app.ui.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A list adapter whose items can be tapped and long-pressed.
 */
public abstract class ClickableAdapterBase<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(RecyclerView.ViewHolder holder, int position);
    }

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    /**
     * Sends the holder's taps and long presses to the listeners, at the holder's current
     * position.
     */
    protected void bindClicks(final VH holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than at bind time, so items
                // moved since binding report where they are now; NO_POSITION, as for a removed
                // item, drops the tap.
                if (onItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemLongClickListener == null || holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    // Returning false leaves the long press unconsumed when there is no listener
                    // or no position, so the view's default handling still applies.
                    return false;
                }
                onItemLongClickListener.onItemLongClick(holder, holder.getAdapterPosition());
                return true;
            }
        });
    }
}
