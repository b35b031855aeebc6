/*
 * Runs the whole app under Robolectric the way a phone starts it. Before each test, the licence
 * server is started, the media provider and ANDROID_ID are set, MainActivity is launched through
 * the launcher intent, and the test waits for the licence screen. Tests then drive the app from
 * outside: HTTP to its local server at MainActivity.BASE_URL, the WebView's clients and its
 * AndroidApp bridge, and intents and activity results. Results that arrive after a call returns
 * are awaited by polling with the main looper idled.
 */
package br.com.melronix.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.chaquo.python.Python;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import vendor.LicenseServer;

/** The app's jobs, from its start as a phone runs it: MainActivity, its Python server and bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * launch stores it lower-cased as ANDROID_ID. The tests expect this upper-case form in the
   * refusal text and as the licence server's suggestion key, and grouped in fours on screen and in
   * appInfo, e.g. A1B2-C3D4-E5F6-0789.
   */
  static final String DEVICE = "A1B2C3D4E5F60789";

  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;

  /**
   * Starts the licence server before the app so activation can reach it, then waits until the
   * "Ativar agora" button shows on the licence screen.
   */
  @Before
  public void startApp() throws Exception {
    LicenseServer.start();
    controller = launch(RuntimeEnvironment.getApplication());
    activity = controller.get();
    web = webOf(activity);
    await(() -> find(activity, "Ativar agora") != null);
  }

  /** The host's part: the device's media provider and ANDROID_ID, then the launcher intent. */
  static ActivityController<MainActivity> launch(Context app) {
    // The media provider and ANDROID_ID must be in place before setup, which runs the activity
    // through onCreate to onResume.
    device.MediaProvider.register(app);
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE.toLowerCase());
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    return Robolectric.buildActivity(MainActivity.class, main).setup();
  }

  static WebView webOf(Activity a) {
    // Relies on the layout: the content view's first child is a ViewGroup whose first child is the
    // WebView. A change there breaks every WebView-based test.
    return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 300 rounds of idling the main looper then sleeping 30 ms, about nine seconds in all.
    // Idling lets posted UI work run before each check.
    for (int i = 0; i < 300; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      Thread.sleep(30);
    }
    throw new AssertionError("timed out; toast: " + ShadowToast.getTextOfLatestToast());
  }

  static void texts(View v, List<TextView> out) {
    // Depth-first in child order, keeping only TextViews that isShown reports visible along with
    // all their ancestors. Buttons are TextViews, so they are collected too.
    if (v instanceof TextView && v.isShown()) out.add((TextView) v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
  }

  /** The texts and buttons the screen shows, in order. */
  static List<TextView> shown(Activity a) {
    List<TextView> all = new ArrayList<>();
    texts(a.getWindow().getDecorView(), all);
    return all;
  }

  static TextView find(Activity a, String prefix) {
    for (TextView t : shown(a)) if (t.getText().toString().startsWith(prefix)) return t;
    return null;
  }

  /** One request to the app's server; answers "code body". */
  static String http(String method, String path, String body) throws Exception {
    // The path's leading slash is dropped before appending to BASE_URL, which therefore ends in a
    // slash: "/os/1" becomes BASE_URL + "os/1".
    HttpURLConnection c = (HttpURLConnection) new URL(MainActivity.BASE_URL + path.substring(1)).openConnection();
    c.setRequestMethod(method);
    if (body != null) {
      c.setDoOutput(true);
      try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
    }
    int code = c.getResponseCode();
    // Codes of 400 and up are read from the error stream, since getInputStream throws for them.
    // The answer is then e.g. "400 " followed by the body.
    try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
      return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  static String read(Context c, Uri uri) throws Exception {
    try (InputStream in = c.getContentResolver().openInputStream(uri)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  MainActivity.Bridge bridge() {
    // The object the app registered on the WebView under "AndroidApp", the name the pages call, as
    // in AndroidApp.savePdf.
    return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("AndroidApp");
  }

  @Test
  public void startBringsUpServerAndShowsLicenceScreenWithDeviceCode() throws Exception {
    assertNotNull(find(activity, "Ativar o Ekinon OS"));
    assertNotNull(find(activity, "A1B2-C3D4-E5F6-0789"));
    assertEquals(View.GONE, web.getVisibility());
    assertTrue(http("GET", "/", null).startsWith("200 "));
  }

  // The licence check stays in force
  @Test
  public void activateShowsServerRefusalInRedThenOfflineText() throws Exception {
    // The licence server refuses this device, so the refusal names the device and is drawn in the
    // error red.
    find(activity, "Ativar agora").performClick();
    await(() -> find(activity, "Nenhuma licença") != null);
    TextView refusal = find(activity, "Nenhuma licença");
    assertTrue(refusal.getText().toString().contains(DEVICE));
    assertEquals(Color.parseColor("#B42318"), refusal.getCurrentTextColor());

    // With the server gone, the same button reports no connection, and the stored licence still
    // does not allow use.
    LicenseServer.stop();
    find(activity, "Ativar agora").performClick();
    await(() -> find(activity, "Sem conexão com a internet") != null);
    assertFalse(License.local(activity).allowed);
  }

  @Test
  public void licenceWithoutValidSignatureIsNotAllowed() {
    // A token naming this device with a signature that does not verify. It must count neither as
    // allowing use nor as a held token, so hasToken means a verified token.
    activity.getSharedPreferences("licenca", Context.MODE_PRIVATE).edit()
        .putString("token", "v1|" + DEVICE + "|0|4102444800000|0").putString("sig", "AAAA").commit();
    License.Status s = License.local(activity);
    assertFalse(s.allowed);
    assertFalse(s.hasToken);
  }

  // The web UI, and refused input
  @Test
  public void webUiCreatesClientAndOrderSheetAndRefusesBadInput() throws Exception {
    assertTrue(http("GET", "/", null).contains("href=\"/sobre\""));
    // An empty nome gives 400 and stores nothing: the list still has no row 1 afterwards.
    assertTrue(http("POST", "/cadastros", "nome=&telefone=1").startsWith("400 "));
    assertFalse(http("GET", "/cadastros", null).contains("<td>1</td>"));
    http("POST", "/cadastros", "nome=Ana&telefone=11999");
    // The first order gets number 1. Its sheet is titled "OS 1", the title the page passes to
    // savePdf, and its input lets video be captured.
    String sheet = http("POST", "/os", "cliente=1&aparelho=Moto+G&defeito=Tela");
    assertTrue(sheet.contains("<title>OS 1</title>"));
    assertTrue(sheet.contains("AndroidApp.savePdf(document.title)"));
    assertTrue(sheet.contains("accept=\"video/*\" capture"));
    assertTrue(http("GET", "/os/exportar", null).contains("1;Ana;Moto G;Tela;"));

    // Attachment bytes come back unchanged and the order page shows them as an image. A name of
    // ".." is refused with 400.
    assertTrue(http("POST", "/os/1/anexos?nome=foto.jpg", "JPEGDATA").startsWith("200 "));
    assertEquals("200 JPEGDATA", http("GET", "/os/1/anexos/foto.jpg", null));
    assertTrue(http("GET", "/os/1", null).contains("<img src=\"/os/1/anexos/foto.jpg\""));
    assertTrue(http("POST", "/os/1/anexos?nome=..", "x").startsWith("400 "));
  }

  @Test
  public void sharedFileIsCopiedListedAndAttached() throws Exception {
    File shared = new File(FilesProvider.downloadDir(activity), "laudo.pdf");
    Files.write(shared.toPath(), "PDF".getBytes(StandardCharsets.UTF_8));
    // Shares a PDF into the app as another app would, with a content URI from the app's own
    // provider.
    controller.newIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, FilesProvider.uriFor("dl", "laudo.pdf")));
    File incoming = new File(activity.getFilesDir(), "dados/uploads/incoming");
    await(() -> incoming.list() != null && incoming.list().length == 1);
    String stored = incoming.list()[0];
    // The copy keeps its name after a "__" separator, and the list shows the name without that
    // prefix.
    assertTrue(stored.endsWith("__laudo.pdf"));
    assertTrue(http("GET", "/receber", null).contains("<li>laudo.pdf"));

    http("POST", "/cadastros", "nome=Ana");
    http("POST", "/os", "cliente=1&aparelho=X");
    // Assigning the received file to order 1 moves it into that order's upload folder under its
    // plain name and empties incoming.
    http("POST", "/receber", "arquivo=" + stored + "&os=1");
    assertEquals("PDF", Files.readString(new File(activity.getFilesDir(), "dados/uploads/1/laudo.pdf").toPath()));
    assertEquals(0, incoming.list().length);
  }

  @Test
  public void exportLinkIsSavedInDownloadsOnce() throws Exception {
    http("POST", "/cadastros", "nome=Ana&telefone=11999");
    // Saved twice to check that the second save replaces the first rather than adding a row. Each
    // round waits for the "Salvo" toast, then clears it so the next wait needs a new one.
    for (int i = 0; i < 2; i++) {
      assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
          request(MainActivity.BASE_URL + "cadastros/exportar-txt")));
      await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Salvo"));
      ShadowToast.reset();
    }
    try (Cursor c = activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
            + MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{"clientes.txt", "Download/Ekinon OS/"}, null)) {
      assertEquals(1, c.getCount());
      c.moveToFirst();
      assertEquals("Ana\t11999\n", read(activity,
          Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getString(0))));
    }
  }

  @Test
  public void backupWithShareOpensShareSheet() throws Exception {
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
        request(MainActivity.BASE_URL + "backups/completo?share=1"));
    Intent[] started = new Intent[1];
    await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
    assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
    Intent share = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("application/zip", share.getType());
    Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
    // "PK" is how a zip file begins, so the shared stream holds an archive.
    assertTrue(read(activity, zip).startsWith("PK"));
  }

  // Print, and the PDF fallback: window.print goes to printPage; without a print adapter, PDF
  // falls back to the print dialog.
  @Test
  public void printAndPdfFallbackOpenPrintDialog() throws Exception {
    // After a page loads, window.print is replaced so printing goes to the bridge's printPage with
    // the page title.
    shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.BASE_URL + "os/1");
    assertEquals("window.print=function(){AndroidApp.printPage(document.title)};",
        shadowOf(web).getLastEvaluatedJavascript());
    // Here PrintManager has no print service and logs each request it is handed.
    ShadowLog.reset();
    bridge().printPage("OS 1");
    shadowOf(Looper.getMainLooper()).idle();
    // PrintManager logs one entry per print request, so the count shows printPage handed over
    // exactly one.
    assertEquals(1, ShadowLog.getLogsForTag("PrintManager").size());
    bridge().savePdf("OS 12/A");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, ShadowLog.getLogsForTag("PrintManager").size());
  }

  @Test
  public void bridgeCopiesTextAndGivesAppInfo() throws Exception {
    bridge().copyText("OS 1 - Ana");
    shadowOf(Looper.getMainLooper()).idle();
    ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
    assertEquals("OS 1 - Ana", clip.getItemAt(0).getText().toString());
    JSONObject info = new JSONObject(bridge().appInfo());
    assertEquals("2.6.7", info.getString("version"));
    assertEquals("A1B2-C3D4-E5F6-0789", info.getString("device"));
  }

  @Test
  public void suggestionIsSentMarkedAndPageCalledBack() throws Exception {
    http("POST", "/sugestoes", "texto=Relat%C3%B3rio+mensal");
    bridge().syncSuggestions();
    // syncSuggestions reports back by calling the page's onSuggestionsSynced with true and an
    // empty message.
    await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("onSuggestionsSynced(true,\"\")"));
    assertTrue(LicenseServer.SUGGESTIONS.get(DEVICE).toString().contains("Relatório mensal"));
    // substring(4) cuts the "200 " that http puts in front, leaving the JSON. After syncing,
    // nothing is pending and the one suggestion is known.
    JSONObject pending = new JSONObject(http("GET", "/sync/sugestoes", null).substring(4));
    assertEquals(0, pending.getInt("total"));
    assertEquals(1, pending.getJSONArray("known").length());
    assertTrue(http("GET", "/sugestoes", null).contains("Relatório mensal — enviada"));
  }

  static WebChromeClient.FileChooserParams params(String accept, boolean capture, int mode) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return accept.split(","); }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  @Test
  public void fileChooserCapturesPhotoAndPicksSeveral() throws Exception {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    Uri[][] got = new Uri[1][];
    ValueCallback<Uri[]> page = v -> got[0] = v;

    chrome.onShowFileChooser(web, page, params("image/*", true, WebChromeClient.FileChooserParams.MODE_OPEN));
    Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // Writes one byte to the photo's URI before the camera result, as a camera would fill it.
    try (OutputStream os = activity.getContentResolver().openOutputStream(photo)) { os.write(1); }
    // The result carries no intent data; the chooser answers with the EXTRA_OUTPUT URI it handed
    // out.
    shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[]{photo}, got[0]);

    chrome.onShowFileChooser(web, page, params("video/*", true, WebChromeClient.FileChooserParams.MODE_OPEN));
    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

    chrome.onShowFileChooser(web, page, params("image/*,video/*", false, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
    // Opening a chooser while one is pending answers the pending callback with null first.
    assertNull(got[0]);   // the pending video chooser was cancelled first
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Uri a = Uri.parse("content://x/1"), b = Uri.parse("content://x/2");
    ClipData chosen = ClipData.newRawUri("", a);
    chosen.addItem(new ClipData.Item(b));
    Intent result = new Intent();
    result.setClipData(chosen);
    // Several picks arrive as ClipData, and the callback gets their URIs in item order.
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
    assertArrayEquals(new Uri[]{a, b}, got[0]);
  }

  @Test
  public void backFinishesOnLicenceScreenAndAsksOnDirtyPage() throws Exception {
    activity.onBackPressed();
    assertTrue(activity.isFinishing());

    // Holding Python keeps a new start before its licence screen, with the page shown.
    MainActivity second;
    // Python.start and getInstance are static synchronized, so holding this monitor keeps the app
    // from starting Python until the block ends.
    synchronized (Python.class) {
      second = Robolectric.buildActivity(MainActivity.class).setup().get();
      second.onBackPressed();
    }
    WebView secondWeb = webOf(second);
    // Back first asks the page whether it has unsaved changes.
    assertEquals("window.tecosDirty===true", shadowOf(secondWeb).getLastEvaluatedJavascript());
    // "true" from the page brings up the leave-without-saving dialog and keeps the activity open.
    shadowOf(secondWeb).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals("Sair sem salvar?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    assertFalse(second.isFinishing());
    shadowOf(secondWeb).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(second.isFinishing());
  }

  @Test
  public void loopbackLinksStayAndOthersGoToSystem() {
    // Links to the app's own server return false so the WebView loads them. Any other URL returns
    // true and goes out as ACTION_VIEW.
    assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
        request(MainActivity.BASE_URL + "cadastros")));
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
        request("https://wa.me/5500000000000")));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://wa.me/5500000000000", view.getDataString());
  }
}
