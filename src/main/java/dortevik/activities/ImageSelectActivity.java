/*
 * Loads the paths of the images in the bucket named by the "album" extra, newest first, as
 * unpicked ImageItems. Each tap flips an item's selected flag and mirrors it in the static
 * selectedImages list, whose order is pick order. onCreate replaces that list, so it always
 * reflects the latest screen. Done reads it to pick one of three routes.
 */
package dortevik.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.quatelin.R;
import com.quatelin.preview.CropActivity;
import com.quatelin.preview.PreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import data.Data;
import dortevik.adapter.ImageSelectAdapter;
import dortevik.model.ImageItem;

/**
 * The images of one album; a tap picks or unpicks one, up to the "limit" extra. Done hands the
 * pick on: with an "activity" extra the image goes to CropActivity for that screen, two or more
 * images go to the chat through ImageSendTask, one image to PreviewActivity.
 */
public class ImageSelectActivity extends Activity {

    /**
     * Public and static, so it outlives this screen; it is recreated empty on each onCreate, and
     * element 0 is the first image picked.
     */
    public static List<ImageItem> selectedImages = new ArrayList<ImageItem>();
    /**
     * Set in onCreate to the screen most recently created.
     */
    public static ImageSelectActivity instance;

    private ArrayList<ImageItem> images = new ArrayList<ImageItem>();
    private ImageSelectAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_select);
        instance = this;
        selectedImages = new ArrayList<ImageItem>();

        // Binds the album name as a selection argument instead of putting it in the SQL text.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?",
                new String[]{getIntent().getStringExtra("album")}, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor gives an empty grid.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                images.add(new ImageItem(cursor.getString(0), false));
            }
            cursor.close();
        }

        GridView grid = (GridView) findViewById(R.id.grid_view_image_select);
        adapter = new ImageSelectAdapter(this, images);
        adapter.setImageSize(getResources().getDisplayMetrics().widthPixels / 3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A picked item is always unpicked; an unpicked one is picked only while under the
                // limit, which defaults to 1. With limit 3 and three picked, tapping a fourth does
                // nothing.
                ImageItem item = images.get(position);
                if (item.selected) {
                    item.selected = false;
                    // Removes the very object that was added, the same instance held in images.
                    selectedImages.remove(item);
                } else if (selectedImages.size() < getIntent().getIntExtra("limit", 1)) {
                    item.selected = true;
                    selectedImages.add(item);
                }
                // Redraws the grid so each cell reflects its item's selected flag.
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.tvDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing picked, Done is ignored and no result is set.
                if (selectedImages.isEmpty()) {
                    return;
                }
                // The result is set before branching, so whichever route finishes this screen also
                // closes AlbumSelectActivity.
                setResult(RESULT_OK);
                String activity = getIntent().getStringExtra("activity");
                if (activity != null) {
                    // CropActivity reads the picked image from the shared URI of the screen it
                    // crops for.
                    Uri uri = Uri.fromFile(new File(selectedImages.get(0).path));
                    // Only the first picked image is cropped, whatever the limit.
                    if (activity.equals("CreateGroup")) {
                        Data.newGroupImageUri = uri;
                    } else if (activity.equals("GroupEdit")) {
                        Data.pickedImageUri = uri;
                    } else if (activity.equals("PurchaseNumberActivity")) {
                        Data.imageUri = uri;
                    } else {
                        // Any other activity value, including unknown ones, goes to the profile
                        // image.
                        Data.profileImageUri = uri;
                    }
                    Intent intent = new Intent(ImageSelectActivity.this, CropActivity.class);
                    intent.putExtra("activity", activity);
                    startActivity(intent);
                    finish();
                } else if (selectedImages.size() > 1) {
                    // Passes chatJid and type as the task's parameters; this route does not finish
                    // the screen here.
                    new ImageSendTask().execute(getIntent().getStringExtra("chatJid"), getIntent().getStringExtra("type"));
                } else {
                    Intent intent = new Intent(ImageSelectActivity.this, PreviewActivity.class);
                    intent.putExtra("chatJid", getIntent().getStringExtra("chatJid"));
                    intent.putExtra("type", getIntent().getStringExtra("type"));
                    // Copies the picks into a fresh ArrayList, as the extra requires one; each
                    // ImageItem travels as a Parcelable.
                    intent.putParcelableArrayListExtra("images", new ArrayList<ImageItem>(selectedImages));
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
