package android.graphics;

parcelable Bitmap;
