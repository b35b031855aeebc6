/*
 * Checks PdfExporter with a fake adapter that answers its callbacks synchronously, so each export
 * has finished when export returns and the asserts can run at once. The fake fails layout unless
 * the media size is A4. It fails the write when told to or when not asked for all pages, so a good
 * file proves both the attributes and the page range.
 */
package android.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PdfExporter lays out for A4, writes every page into the file and calls back. */
@RunWith(RobolectricTestRunner.class)
public class PdfExporterTest {

  /** Writes "%PDF-1.4" for A4, or fails the write. */
  static class Adapter extends PrintDocumentAdapter {
    final boolean failWrite;
    Adapter(boolean failWrite) { this.failWrite = failWrite; }

    @Override public void onLayout(PrintAttributes old, PrintAttributes attrs, CancellationSignal cancel,
                                   LayoutResultCallback cb, Bundle extras) {
      // Reference comparison works because the exporter passes the ISO_A4 constant itself.
      if (attrs.getMediaSize() == PrintAttributes.MediaSize.ISO_A4)
        cb.onLayoutFinished(new PrintDocumentInfo.Builder("OS 1").build(), true);
      else cb.onLayoutFailed("not A4");
    }

    @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor out, CancellationSignal cancel,
                                  WriteResultCallback cb) {
      // Also a reference check: only the PageRange.ALL_PAGES constant passes.
      if (failWrite || pages[0] != PageRange.ALL_PAGES) { cb.onWriteFailed("disco cheio"); return; }
      try {
        new FileOutputStream(out.getFileDescriptor()).write("%PDF-1.4".getBytes());
        cb.onWriteFinished(pages);
      } catch (Exception e) { cb.onWriteFailed(e.getMessage()); }
    }
  }

  /**
   * JUnit makes a new instance per test, so both slots start null and a test sees only its own
   * callbacks.
   */
  final String[] result = new String[2];   // done file, error
  final PdfExporter.Callback cb = new PdfExporter.Callback() {
    @Override public void onDone(File file) { result[0] = file.getName(); }
    @Override public void onError(String error) { result[1] = error; }
  };
  final File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "OS 1.pdf");

  @Test
  public void writesAllPagesForA4ThenCallsDone() throws Exception {
    PdfExporter.export(new Adapter(false), out, cb);
    assertEquals("OS 1.pdf", result[0]);
    assertNull(result[1]);
    assertEquals("%PDF-1.4", Files.readString(out.toPath()));
  }

  @Test
  public void failedWriteCallsError() {
    PdfExporter.export(new Adapter(true), out, cb);
    // onDone must not run when the write fails.
    assertNull(result[0]);
    assertTrue(result[1].contains("disco cheio"));
  }
}
