/*
 * Binds a list of VfxItem cells into a RecyclerView: each bind sets the cell's selected state,
 * lock and spinner visibility, and icon from the item's fields. Callers change the items through
 * setItems or setLoading, which redraw cells, and read taps as adapter positions from
 * getItemClicks.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.theme.supercolor.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * A grid of effects: each cell shows the effect's icon, a lock while it is locked, a spinner while
 * it downloads, and a frame when it is the chosen one. Taps come out as positions.
 */
public class WallpaperPreviewVfxAdapter extends RecyclerView.Adapter<WallpaperPreviewVfxAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    /**
     * Taps are pushed here as they happen; a PublishSubject replays nothing, so taps made before
     * anyone subscribes are lost.
     */
    private final PublishSubject<Integer> itemClicks = PublishSubject.create();
    /**
     * Held as given, not copied: setLoading writes into the caller's own VfxItem objects.
     */
    private List<VfxItem> items;

    public WallpaperPreviewVfxAdapter(Context context, List<VfxItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Replaces the whole list and rebinds every cell, since no finer change is reported.
     */
    public void setItems(List<VfxItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setLoading(int position, boolean loading) {
        // Out-of-range positions, such as -1, are ignored instead of throwing.
        if (position >= 0 && position < items.size()) {
            items.get(position).loading = loading;
            notifyItemChanged(position);
        }
    }

    public Observable<Integer> getItemClicks() {
        return itemClicks;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_vfx, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VfxItem item = items.get(position);
        holder.itemView.setSelected(item.selected);
        holder.lock.setVisibility(item.locked ? View.VISIBLE : View.GONE);
        holder.loading.setVisibility(item.loading ? View.VISIBLE : View.GONE);
        // The none item shows the platform close icon instead of loading a URL.
        if (item.isNone) {
            holder.icon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        } else {
            Picasso.get().load(item.iconUrl).into(holder.icon);
        }
        // The position is read at tap time, not captured at bind time, so it follows cells that
        // moved since they were bound.
        holder.itemView.setOnClickListener(v -> itemClicks.onNext(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final View lock;
        final View loading;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.vfx_icon);
            lock = view.findViewById(R.id.vfx_lock);
            loading = view.findViewById(R.id.vfx_loading);
        }
    }
}
