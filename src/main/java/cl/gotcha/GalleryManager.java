package cl.gotcha;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the saved images and videos, with long-press multi-select for deleting or sharing.
 */
public class GalleryManager extends AppCompatActivity implements
        InterfaceOpenFile, ActionMode.Callback {

    private ActionMode actionMode;
    private GalleryAdapter adapter;
    private TextView empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.gallerymanager_activity);

        Toolbar toolbar= (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        empty= (TextView) findViewById(R.id.empty);
        RecyclerView recyclerView= (RecyclerView) findViewById(R.id.recyclerview);
        GridLayoutManager mgr= new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(mgr);
        recyclerView.setHasFixedSize(true);

        Display display=getWindowManager().getDefaultDisplay();
        Point size= new Point();
        display.getSize(size);
        // Each item is given a third of the screen width, e.g. 1080 px wide gives 360.
        int w= size.x/3;

        List<DocumentFile> files=getValidFiles();
        // The empty-state label is shown only when no image or video files were found.
        if(files.size()==0)
            empty.setVisibility(View.VISIBLE);
        else
            empty.setVisibility(View.GONE);

        adapter= new GalleryAdapter(this, this, files, w);
        recyclerView.setAdapter(adapter);
    }

    private List<DocumentFile> getValidFiles(){
        DocumentFile[] files=Global.getSaveFolder().listFiles();
        List<DocumentFile> valids=new ArrayList<>();

        for (DocumentFile file : files) {
            // directories may report no type
            String type = file.getType();
            // Keeps only types that begin with "image" or "video", such as image/jpeg or
            // video/mp4.
            if (type != null && (type.indexOf("image") == 0 || type.indexOf("video") == 0))
                valids.add(file);
        }
        return valids;
    }

    private void openFile(DocumentFile f) {
        // Implicit intent to open the file
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Lets the receiving app read the content URI without holding storage access itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(f.getUri(), f.getType());
        startActivity(intent);
    }

    @Override
    public void onClick(int idx) {
        // Outside action mode a tap opens the file; inside it the tap toggles selection, and
        // dropping the last selection ends the mode.
        if (actionMode == null)
            openFile(adapter.getItem(idx));
        else {
            myToggleSelection(idx);
            if (adapter.getSelectedItemCount() == 0)
                actionMode.finish();
        }
    }

    @Override
    public void onLongClick(int idx) {
        // A long press only starts action mode and selects when no mode is active; during a mode
        // it does nothing.
        if (actionMode == null) {
            actionMode = startSupportActionMode(this);
            myToggleSelection(idx);
        }
    }

    private void myToggleSelection(int idx) {
        adapter.toggleSelection(idx);
        String title = getString(R.string.selected_count, adapter.getSelectedItemCount());
        // The title shows the running count, e.g. three selected items give the selected_count
        // string formatted with 3.
        actionMode.setTitle(title);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.actionmode_share_menu, menu);
        inflater.inflate(R.menu.actionmode_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu is fully set up in onCreateActionMode, so false reports that nothing changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()) {
            case R.id.delete:
                List<Integer> selectedItemPositions = adapter.getSelectedItems();
                // Walks the selected positions from last to first so that removing one entry does
                // not shift the positions still waiting to be removed.
                for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
                    adapter.removeData(selectedItemPositions.get(i));
                }
                retValue = true;
                // Finishing the mode triggers onDestroyActionMode, which clears the adapter's
                // selections.
                actionMode.finish();
                if(adapter.getItemCount()==0)
                    empty.setVisibility(View.VISIBLE);
                break;
            case R.id.menu_item_share:
                ArrayList<Uri> uris=new ArrayList<>();
                boolean hasImage=false, hasVideo=false;
                String mimetype="";
                selectedItemPositions = adapter.getSelectedItems();
                for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
                    DocumentFile file=adapter.getItem(selectedItemPositions.get(i));
                    Uri uri = file.getUri();
                    uris.add(uri);
                    // getType() is not null-checked here; only files that passed the image/video
                    // filter in getValidFiles are listed, so each has a type.
                    if(file.getType().indexOf("image")==0)
                        hasImage=true;
                    if(file.getType().indexOf("video")==0)
                        hasVideo=true;
                }
                if(hasImage)
                    mimetype="image/*";
                if(hasVideo)
                    mimetype="video/*";
                if(hasImage && hasVideo)
                    mimetype="*/*";
                retValue = true;
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType(mimetype);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                startActivity(Intent.createChooser(shareIntent, "Compartir"));
                actionMode.finish();
                break;
        }
        return retValue;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing actionMode makes the next tap open a file again rather than toggle selection.
        actionMode = null;
        adapter.clearSelections();
    }

}
