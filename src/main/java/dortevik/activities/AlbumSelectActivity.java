/*
 * Reads every image from MediaStore once, newest first, and keeps the first image seen for each
 * bucket. The result is a list of album entries that feeds the grid. A tap forwards this screen's
 * own extras unchanged, so the two screens share one set of request parameters.
 */
package dortevik.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.quatelin.R;

import java.util.ArrayList;

import dortevik.adapter.AlbumSelectAdapter;
import dortevik.model.StringPair;

/**
 * Lists the device's image albums, each with its newest image. A tap opens ImageSelectActivity
 * with the same extras (chatJid, type, limit, activity) and the album name; when that screen
 * ends with a pick, this one closes too.
 */
public class AlbumSelectActivity extends Activity {

    /**
     * Pairs of bucket name and newest image path, in the order each bucket's newest image appears;
     * the click listener indexes it by grid position.
     */
    private ArrayList<StringPair> albums = new ArrayList<StringPair>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_select);

        // Bucket names already taken, so each album is listed once; contains scans the whole list,
        // so cost grows with albums times images.
        ArrayList<String> names = new ArrayList<String>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the list, and so the grid, empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Only the first row of each bucket counts, and the descending date order makes it
                // the newest. For rows A(new), B, A(old), the list gets A with the new path, then
                // B.
                if (!names.contains(cursor.getString(0))) {
                    names.add(cursor.getString(0));
                    albums.add(new StringPair(cursor.getString(0), cursor.getString(1)));
                }
            }
            cursor.close();
        }

        GridView grid = (GridView) findViewById(R.id.grid_view_album_select);
        AlbumSelectAdapter adapter = new AlbumSelectAdapter(this, albums);
        // Thumbnails are a third of the screen width in pixels, e.g. 360 on a 1080-pixel-wide
        // screen.
        adapter.setImageSize(getResources().getDisplayMetrics().widthPixels / 3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AlbumSelectActivity.this, ImageSelectActivity.class);
                // Copies all extras, so chatJid, type, limit and activity reach
                // ImageSelectActivity as this screen received them.
                intent.putExtras(getIntent());
                intent.putExtra("album", albums.get(position).first);
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked. RESULT_OK arrives only after ImageSelectActivity
        // finishes with Done having set it, while backing out leaves this list open.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }
}
