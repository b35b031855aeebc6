/*
 * Exercises FilesProvider through the ContentResolver as other apps would. A file written into
 * downloadDir is reached through uriFor("dl", name) for its name and size, bytes, MIME type and
 * delete. A name that climbs out with ".." is refused by every operation.
 */
package br.com.melronix.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own files, shared through content://br.com.melronix.os.files. */
@RunWith(RobolectricTestRunner.class)
public class FilesProviderTest {

  @Test
  public void servesNamesSizeBytesTypeAndDeletes() throws Exception {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    File file = new File(FilesProvider.downloadDir(RuntimeEnvironment.getApplication()), "OS 7.pdf");
    Files.write(file.toPath(), "%PDF".getBytes(StandardCharsets.UTF_8));
    Uri uri = FilesProvider.uriFor("dl", "OS 7.pdf");

    try (Cursor c = resolver.query(uri, null, null, null, null)) {
      c.moveToFirst();
      // Column 0 is the display name and column 1 the size: 4 bytes for "%PDF".
      assertEquals("OS 7.pdf", c.getString(0));
      assertEquals(4, c.getLong(1));
    }
    try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
         FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
      assertEquals("%PDF", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    assertEquals("application/pdf", resolver.getType(uri));
    // A name without an extension gets the generic binary type.
    assertEquals("application/octet-stream", resolver.getType(FilesProvider.uriFor("camera", "semtipo")));
    // delete reports one row and removes the file itself.
    assertEquals(1, resolver.delete(uri, null, null));
    assertFalse(file.exists());
  }

  @Test
  public void refusesNamesWithDotDot() {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    Uri up = FilesProvider.uriFor("dl", "../segredo.txt");
    // Each operation refuses on its own: query gives null, open throws FileNotFoundException and
    // delete reports 0.
    assertNull(resolver.query(up, null, null, null, null));
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(up, "r"));
    assertEquals(0, resolver.delete(up, null, null));
  }
}
