/*
 * Registered with Robolectric's ShadowContentResolver, not declared. Apart from insert's path
 * slash and delete by selection, every call is FakeMediaProvider's, not a device's.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;

import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for the device's media provider under Robolectric: hands on to Robolectric's
 * FakeMediaProvider, but as a device does, a delete by selection removes the matching rows and
 * returns their count (0 when none), and RELATIVE_PATH is kept with its trailing slash.
 */
public class MediaProvider extends ContentProvider {
  private final FakeMediaProvider fake = new FakeMediaProvider();

  /** Registers a new instance for the "media" authority. */
  public static void register(Context context) {
    ProviderInfo info = new ProviderInfo();
    info.authority = MediaStore.AUTHORITY;
    MediaProvider provider = new MediaProvider();
    provider.attachInfo(context, info);
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
  }

  @Override
  public void attachInfo(Context context, ProviderInfo info) {
    super.attachInfo(context, info);
    fake.attachInfo(context, info);
  }

  @Override public boolean onCreate() { return true; }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    return fake.query(uri, projection, selection, args, sort);
  }

  @Override public String getType(Uri uri) { return fake.getType(uri); }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    String path = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
    if (path != null && !path.endsWith("/")) {
      values = new ContentValues(values);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, path + "/");
    }
    return fake.insert(uri, values);
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    if (selection == null) return fake.delete(uri, null, null);
    int count = 0;
    try (Cursor c = fake.query(uri, new String[]{MediaStore.MediaColumns._ID}, selection, args, null)) {
      while (c != null && c.moveToNext()) count += fake.delete(ContentUris.withAppendedId(uri, c.getLong(0)), null, null);
    }
    return count;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return fake.update(uri, values, selection, args);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return fake.openFile(uri, mode);
  }
}
