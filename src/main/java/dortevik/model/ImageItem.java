/*
 * Carries a picked image between screens as a Parcelable, writing the path and then the selected
 * flag as one byte, and reading them back in that same order.
 */
package dortevik.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of an album: its file path and whether it is picked.
 */
public class ImageItem implements Parcelable {
    public String path;
    public boolean selected;

    public ImageItem(String path, boolean selected) {
        this.path = path;
        this.selected = selected;
    }

    protected ImageItem(Parcel in) {
        path = in.readString();
        // Reads in writeToParcel's order; any nonzero byte means selected.
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents.
        return 0;
    }

    /**
     * The framework uses this to rebuild items on the receiving side, e.g. the images list passed
     * to PreviewActivity.
     */
    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
