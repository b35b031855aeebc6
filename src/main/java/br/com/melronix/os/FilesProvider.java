package br.com.melronix.os;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Provider para abrir arquivos com outros apps (WhatsApp, etc.).
 * URIs: content://br.com.melronix.os.files/camera/foto.jpg → pasta de fotos
 *       content://br.com.melronix.os.files/download/file.pdf → pasta de downloads
 *       Métodos: query (nome/tamanho), openFile, getType e delete.
 * <p>O 2º segmento do caminho é validado em {@link #fileFor} (sem "/" nem "..") para
 * impedir path traversal pra fora das pastas mapeadas.
 */
public class FilesProvider extends ContentProvider {

  /**
   * Must match the authority this provider is registered under; uriFor builds URIs with it and
   * fileFor expects exactly two path segments after it.
   */
  static final String AUTHORITY = "br.com.melronix.os.files";

  /** Pasta pública Downloads/Exemplo OS; se não der pra gravar, usa a pasta de downloads do app. */
  static File downloadDir(Context ctx) {
    File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Exemplo OS");
    // The public folder is used only if it exists or can be created, and is writable; otherwise
    // the app's own external folder is returned without checking that mkdirs succeeded.
    if ((f.isDirectory() || f.mkdirs()) && f.canWrite()) return f;
    File d = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Exemplo OS");
    d.mkdirs();
    return d;
  }

  /** Pasta pública Pictures/Exemplo OS; se não der pra gravar, usa a pasta de imagens do app. */
  static File cameraDir(Context ctx) {
    File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Exemplo OS");
    // Same fallback rule as downloadDir, for pictures.
    if ((f.isDirectory() || f.mkdirs()) && f.canWrite()) return f;
    File d = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Exemplo OS");
    d.mkdirs();
    return d;
  }

  /** URI pública pra um arquivo nosso (compartilhado com outros apps). */
  static Uri uriFor(String tipo, String nome) {
    // appendPath encodes the name, so a "/" inside it stays in one segment, which fileFor then
    // rejects.
    return new Uri.Builder()
        .scheme("content").authority(AUTHORITY)
        .appendPath(tipo).appendPath(nome).build();
  }

  private File fileFor(Uri uri) throws FileNotFoundException {
    List<String> seg = uri.getPathSegments();
    // Only "tipo/nome" is accepted; deeper or shallower paths fail.
    if (seg.size() != 2) throw new FileNotFoundException(uri.toString());
    String tipo = seg.get(0);
    String nome = seg.get(1);
    // Defesa contra path traversal: o 2º segmento é um nome de arquivo plano, nunca um caminho.
    if (nome.contains("/") || nome.contains("..")) {
      throw new FileNotFoundException(nome);
    }
    // Any first segment other than "camera" resolves to the downloads folder.
    File base = ("camera".equals(tipo)) ? cameraDir(getContext()) : downloadDir(getContext());
    return new File(base, nome);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selArgs, String sortOrder) {
    File f;
    // An invalid URI yields a null cursor rather than an exception.
    try { f = fileFor(uri); } catch (FileNotFoundException e) { return null; }
    String[] cols = projection != null ? projection
        : new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};
    MatrixCursor cur = new MatrixCursor(cols);
    Object[] row = new Object[cols.length];
    for (int i = 0; i < cols.length; i++) {
      String col = cols[i];
      // Columns other than name and size stay null; one row is always returned, and a missing file
      // reports size 0.
      if (MediaStore.MediaColumns.DISPLAY_NAME.equals(col)) row[i] = f.getName();
      else if (MediaStore.MediaColumns.SIZE.equals(col)) row[i] = f.length();
    }
    cur.addRow(row);
    return cur;
  }

  @Override
  public String getType(Uri uri) {
    // Type comes only from the URI's extension, lowercased: "FOTO.JPG" gives image/jpeg; no or
    // unknown extension gives octet-stream.
    String ext = MimeTypeMap.getFileExtensionFromUrl(uri.getEncodedPath());
    String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
    return mime != null ? mime : "application/octet-stream";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) { return null; }

  @Override
  public int delete(Uri uri, String selection, String[] selArgs) {
    try {
      // Returns the number of files removed, 1 or 0; invalid URIs count as 0.
      return fileFor(uri).delete() ? 1 : 0;
    } catch (FileNotFoundException e) { return 0; }
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selArgs) { return 0; }

  @Override
  public boolean onCreate() { return true; }
}
