/*
 * Runs a PrintDocumentAdapter's print lifecycle in order (onStart, onLayout for A4, onWrite of all
 * pages into a file, onFinish) and reports once to the Callback. Each step starts from the
 * previous step's adapter callback, so export may return before anything is written. Every ending
 * path closes the opened descriptor and calls onFinish before the Callback, so the file is
 * complete when the caller hears back.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;

/**
 * Gera um PDF a partir de um PrintDocumentAdapter (ex.: o da WebView), sem a bandeja de
 * impressão: layout em A4, grava todas as páginas em out e avisa o Callback. Fica neste pacote
 * para poder criar os callbacks de layout e de gravação do adapter.
 */
public final class PdfExporter {

  public interface Callback {
    void onDone(File file);
    void onError(String error);
  }

  private PdfExporter() {}

  public static void export(PrintDocumentAdapter adapter, File out, Callback cb) {
    // Mesmos atributos com que a bandeja de impressão começa: A4.
    PrintAttributes attrs = new PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
        .build();
    adapter.onStart();
    // No previous attributes and no extras are passed, as for a first layout. The layout info and
    // changed flag are ignored, so any finished layout goes straight to writing.
    adapter.onLayout(null, attrs, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
      @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        write(adapter, out, cb);
      }
      @Override public void onLayoutFailed(CharSequence error) {
        fail(adapter, cb, "Falha no layout: " + error);
      }
      @Override public void onLayoutCancelled() {
        fail(adapter, cb, "Layout cancelado.");
      }
    }, null);
  }

  private static void write(PrintDocumentAdapter adapter, File out, Callback cb) {
    ParcelFileDescriptor pfd;
    try {
      // MODE_TRUNCATE drops the tail of an older, longer file of the same name. If opening fails,
      // the adapter still gets onFinish through fail.
      pfd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE
          | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
    } catch (Exception e) {
      fail(adapter, cb, "Falha ao criar o arquivo: " + e.getMessage());
      return;
    }
    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, pfd, new CancellationSignal(),
        new PrintDocumentAdapter.WriteResultCallback() {
          @Override public void onWriteFinished(PageRange[] pages) {
            close(pfd);
            adapter.onFinish();
            cb.onDone(out);
          }
          @Override public void onWriteFailed(CharSequence error) {
            close(pfd);
            fail(adapter, cb, "Falha ao gravar: " + error);
          }
          @Override public void onWriteCancelled() {
            close(pfd);
            fail(adapter, cb, "Gravação cancelada.");
          }
        });
  }

  private static void fail(PrintDocumentAdapter adapter, Callback cb, String message) {
    adapter.onFinish();
    cb.onError(message);
  }

  private static void close(ParcelFileDescriptor pfd) {
    // A failed close is ignored, so the outcome that follows is reported unchanged.
    try { pfd.close(); } catch (Exception ignored) { }
  }
}
