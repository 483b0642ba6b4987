package cl.gotcha;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The gallery grid: one square thumbnail per file, with multi-select.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    private final InterfaceOpenFile listener;
    private final List<DocumentFile> files;
    private final int size;
    private final ThumbnailLoader thumbnailLoader;
    /**
     * Keys are adapter positions, and only selected positions are stored, so size() is the number
     * of selected items.
     */
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();

    public GalleryAdapter(Context context, InterfaceOpenFile listener, List<DocumentFile> files,
                          int size) {
        this.listener = listener;
        this.files = files;
        this.size = size;
        // The loader gets the same size as the cells, so it decodes thumbnails for a cell of
        // exactly that width.
        thumbnailLoader = new ThumbnailLoader(context, size);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        final ImageView thumbnail;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            listener.onLongClick(getAdapterPosition());
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_item, parent, false);
        // Each cell is a size × size square in pixels, whatever the layout file declares.
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The padding around the thumbnail shows the selection colour.
        holder.itemView.setBackgroundColor(
                selectedItems.get(position) ? Color.rgb(0, 150, 255) : Color.TRANSPARENT);
        thumbnailLoader.displayImage(files.get(position), holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public DocumentFile getItem(int position) {
        return files.get(position);
    }

    public void toggleSelection(int position) {
        // A position is deleted rather than set to false, so getSelectedItemCount() counts only
        // selected ones.
        if (selectedItems.get(position))
            selectedItems.delete(position);
        else
            selectedItems.put(position, true);
        notifyItemChanged(position);
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public void clearSelections() {
        selectedItems.clear();
        // A full refresh because every selected cell's background has to go back to transparent.
        notifyDataSetChanged();
    }

    /**
     * The selected positions in ascending order.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        // SparseBooleanArray keeps its keys sorted, which is why the list comes out ascending.
        for (int i = 0; i < selectedItems.size(); i++)
            items.add(selectedItems.keyAt(i));
        return items;
    }

    /**
     * Deletes the file at this position from the folder and takes it out of the grid.
     */
    public void removeData(int position) {
        files.remove(position).delete();
        // Only the removed item is announced, so the grid shifts the later positions down by one
        // without rebinding all of them.
        notifyItemRemoved(position);
    }
}
