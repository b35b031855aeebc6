/*
 * Starts an embedded Python HTTP server on a loopback port and shows its pages in a full-screen
 * WebView, with a native splash screen and a native license screen layered above it. onCreate
 * builds the views and starts a worker thread that boots Python, starts the server and copies any
 * files shared into the launch intent. Back on the UI thread, the cached license decides between
 * the license screen and openApp. The fields savedState, appOpened, licenseView and pendingReceive
 * are shared by openApp, onResume, onNewIntent and the license screen to decide what the WebView
 * should load. WebView callbacks and the window.AndroidApp bridge send downloads, printing, PDF
 * export, file picking and camera capture to native code. That code writes into Downloads through
 * MediaStore on Android 10+ or through FilesProvider on older versions.
 */
package br.com.melronix.os;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PdfExporter;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Casca nativa do app: sobe o servidor Python embutido e mostra a interface
 * web em tela cheia. Trata baixar arquivos, imprimir e salvar/compartilhar PDF
 * sem depender do downloads da WebView.
 */
public class MainActivity extends Activity {

    /**
     * Port handed to the Python server's start call and also baked into BASE_URL, so the server
     * and every URL the app builds always agree on it.
     */
    static final int PORT = 8765;
    static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";
    /**
     * One request code is shared by every camera and picker launch; onActivityResult ignores
     * results carrying any other code.
     */
    static final int REQ_FILE = 1001;
    /**
     * True below API 29. It selects FilesProvider file paths plus the storage permission instead
     * of MediaStore inserts with RELATIVE_PATH, a column that only exists from API 29.
     */
    static final boolean LEGACY = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;

    private WebView webView;
    /**
     * Callback of the page's file input that is waiting for an answer. It must be answered once,
     * with null on cancel, otherwise the WebView will not open another chooser. finishFileChooser
     * answers it and clears it.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Output Uri reserved for a camera capture. While it is non-null, an entry exists that must
     * either be delivered to the page or be deleted by finishFileChooser.
     */
    private Uri cameraUri;
    /**
     * Splash overlay. It is hidden by onPageFinished or when the license screen is shown.
     */
    private View splash;

    /**
     * Becomes true once openApp has run. After that the WebView is known to hold a live page that
     * onResume, onNewIntent and a later openApp can reuse.
     */
    private boolean appOpened;
    /**
     * Bundle from onCreate, kept until openApp tries to restore the WebView history from it, then
     * cleared.
     */
    private Bundle savedState;
    /**
     * Non-null exactly while the native license screen is attached to root. openApp removes it,
     * and onResume and onBackPressed change their behaviour while it is present.
     */
    private View licenseView;
    private FrameLayout root;
    private ProgressBar splashBar;
    private TextView loading;
    /**
     * Start time of the last background license refresh. onResume compares it with a 15-minute
     * interval.
     */
    private long lastRefreshAt;
    /**
     * Written from worker threads (startup and share handling) and read on the UI thread, hence
     * volatile. When set, openApp loads the receive page instead of the home page.
     */
    private volatile boolean pendingReceive;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Interface clara: barra de status branca com icones escuros.
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // The WebView is added first and the splash second, so the splash draws above the page
        // while both sit in the same FrameLayout.
        root = new FrameLayout(this);
        savedState = savedInstanceState;
        webView = new WebView(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(webView);
        root.addView(buildSplash());
        setContentView(root);
        // Runs before any loadUrl, so the bridge, the clients and the download listener are in
        // place for the first page.
        setupWebView();

        // Below API 29, writing files into shared Downloads or Pictures needs this runtime
        // permission. Startup does not wait for the user's answer.
        if (LEGACY
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
        }

        // Booting Python and starting the server block, so they run on this thread while the
        // splash shows. Views are touched only inside runOnUiThread.
        new Thread(() -> {
            String error = null;
            try {
                // Python.start may run only once per process; an Activity recreated in the same
                // process finds it already started and skips it.
                if (!Python.isStarted()) {
                    Python.start(new AndroidPlatform(MainActivity.this));
                }
                // The server's data root is files/dados. saveSharedFiles writes into
                // uploads/incoming under this same tree, so the server can see shared files.
                File dataDir = new File(getFilesDir(), "dados");
                Python.getInstance().getModule("server")
                        .callAttr("start", dataDir.getAbsolutePath(), PORT);
                // Shared files from the launch intent are copied only after the server is up. The
                // flag is consumed later by openApp, which loads the receive page.
                if (saveSharedFiles(getIntent())) {
                    pendingReceive = true;
                }
            } catch (Throwable t) {
                // Throwable rather than Exception, so Python or native startup errors are shown on
                // the splash instead of ending the thread silently.
                error = t.toString();
            }
            final String err = error;
            runOnUiThread(() -> {
                // On failure the splash stays visible with the progress bar hidden and the error
                // shown in red. No license check runs and the app never opens.
                if (err != null) {
                    splashBar.setVisibility(View.GONE);
                    loading.setTextColor(Color.parseColor("#B42318"));
                    loading.setText("Erro ao iniciar o sistema:\n\n" + err);
                } else {
                    checkLicenseAndOpen();
                }
            });
        }).start();
    }

    /**
     * Configures the WebView once: settings, cookies, the JS bridge, link routing, print override,
     * the file chooser and downloads.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // With multiple windows off, links that target a new window load in this same WebView
        // instead of asking for a new one.
        s.setSupportMultipleWindows(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);

        // Lets the local server keep session cookies across page loads.
        CookieManager.getInstance().setAcceptCookie(true);

        // Bridge methods are invoked on a WebView background thread, which is why most of them
        // post their work with runOnUiThread.
        webView.addJavascriptInterface(new Bridge(), "AndroidApp");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Only loopback pages stay inside the WebView. Any other host is handed to an
                // external app, and the link is silently dropped when no app can open it.
                if ("127.0.0.1".equals(uri.getHost())) {
                    String path = uri.getPath() == null ? "" : uri.getPath();
                    // These export and backup paths are fetched natively by download() instead of
                    // being navigated. The generic MIME type is only a fallback, because download
                    // prefers the server's Content-Type.
                    if (path.endsWith("/exportar")
                            || path.equals("/backups/completo")
                            || path.equals("/cadastros/exportar-txt")) {
                        download(uri.toString(), null, "application/octet-stream");
                        return true;     // roteia o arquivo para a pasta Downloads
                    }
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page, not only the first, so hiding the splash repeats
                // harmlessly. Each navigation gets a fresh window object, which is why the print
                // override below is injected again on every load.
                splash.setVisibility(View.GONE);
                // Substitui window.print() pela bandeja de impressao nativa
                // (AndroidApp.printPage).
                view.evaluateJavascript(
                        "window.print=function(){AndroidApp.printPage(document.title)};",
                        null);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                             FileChooserParams params) {
                // Only one chooser can be pending at a time. An unanswered earlier callback is
                // cancelled with null before the new one is stored.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = cb;
                MainActivity.this.openFileChooser(params);
                // Returning true tells the WebView this code now owns the callback and will answer
                // it.
                return true;
            }
        });

        // Responses the WebView itself treats as downloads (not caught by the URL override) go
        // through the same native download path.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                download(url, contentDisposition, mimetype));
    }

    // Somente depois de licenca valida (ou durante teste ativo) o OS abre.
    private void openApp() {
        // Removes the license screen when coming from it. Order of choice: pending shared files,
        // then an already open page, then restored history, then the home URL.
        if (licenseView != null) {
            root.removeView(licenseView);
            licenseView = null;
        }
        webView.setVisibility(View.VISIBLE);
        // Example: after Verify succeeds on a license screen shown over a running app, savedState
        // is null and appOpened is true, so the existing page is kept as it was.
        if (pendingReceive) {
            pendingReceive = false;
            webView.loadUrl(BASE_URL + "receber");   // veio do compartilhamento
        } else if (appOpened && savedState == null) {
            return;       // volta de uma tela de licenca: a pagina ja estava la
        } else if (savedState == null || webView.restoreState(savedState) == null) {
            // Reached on the first open with no bundle, or when restoreState returns null because
            // the bundle held no usable history.
            webView.loadUrl(BASE_URL);
        }
        // Cleared so that no later openApp, for example after a license screen, restores an old
        // bundle over the live page.
        savedState = null;
        appOpened = true;
    }

    /** Renova a licenca no servidor sem travar a interface; a WebView nunca espera por isto.
     *  Se a renovacao falhar e o prazo offline vencer em menos de 48 h, avisa o cliente. */
    private void refreshLicenseInBackground(boolean syncAfter) {
        // Stamped before the thread starts, so onResume calls in the next 15 minutes do not start
        // another refresh while this one runs.
        lastRefreshAt = System.currentTimeMillis();
        new Thread(() -> {
            boolean refreshed = false;
            // License.refresh uses the network. Any exception leaves the cached license in force,
            // and the code below only decides whether to warn.
            try { License.refresh(MainActivity.this, companyName()); refreshed = true; }
            catch (Exception ignored) { /* segue com a licenca em cache */ }
            if (!refreshed) {
                License.Status status = License.local(MainActivity.this);
                long deadline = status.offlineDeadline();
                // Warns only while still allowed and with a positive deadline. Example: a deadline
                // 30 h away gives 30 h < 48 h, so the toast appears. A deadline already past gives
                // a negative gap, which also triggers the toast.
                if (status.allowed && deadline > 0 && deadline - System.currentTimeMillis() < 48L * 60 * 60 * 1000)
                    runOnUiThread(() -> Toast.makeText(MainActivity.this,
                            "Conecte o aparelho à internet até " + dateTime(deadline) + " para manter o Ekinon OS liberado.",
                            Toast.LENGTH_LONG).show());
            }
            // The suggestion sync runs on this same thread after the refresh attempt, whether or
            // not the refresh succeeded.
            if (syncAfter) syncSuggestions(false);
        }).start();
    }

    // Volta ao app: consulta a licenca em cache (sem internet) e renova em background a cada 15 min.
    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing before the first open or while the license screen shows, because those
        // states are handled by the startup path and the Verify button.
        if (!appOpened || licenseView != null) return;
        License.Status status = License.local(MainActivity.this);
        if (!status.allowed) {
            // Com edicao nao salva na pagina, adia o bloqueio para nao perder o que foi digitado.
            webView.evaluateJavascript("window.tecosDirty===true", dirty -> {
                if (!"true".equals(dirty)) showLicenseScreen(License.local(MainActivity.this), null);
            });
        } else if (System.currentTimeMillis() - lastRefreshAt > 15L * 60 * 1000) {
            refreshLicenseInBackground(false);
        }
    }

    // Primeira abertura: checa a licenca em cache (sem rede). Bloqueada -> tela de
    // licenca; liberada -> abre o app e renova pela internet em background,
    // sincronizando as sugestoes em seguida.
    private void checkLicenseAndOpen() {
        // Cached status only, with no network, so the first screen appears without waiting on
        // connectivity.
        License.Status status = License.local(MainActivity.this);
        if (!status.allowed) {
            showLicenseScreen(status, null);
        } else {
            // Remaining time is taken before openApp. It drives the trial toast: for example, 2.3
            // days left gives ceil 3, so the toast says 3 dia(s). Anything at or below zero is
            // clamped to 1. The toast shows only for unlicensed status under 432,000,000 ms.
            long resta = status.until() - System.currentTimeMillis();
            openApp();
            // Avisa quando faltam menos de 5 dias de teste.
            if (!status.licensed() && resta < 5L * 24 * 3600 * 1000)
                Toast.makeText(MainActivity.this,
                        "Período de teste: falta(m) " + Math.max(1, (long) Math.ceil(resta / 86400000.0)) + " dia(s).",
                        Toast.LENGTH_LONG).show();
            // Refresh and then sync, both in the background, after the page has already started
            // loading.
            refreshLicenseInBackground(true);
        }
    }

    /** Envia as sugestoes pendentes ao servidor de licencas e repassa ao servidor
     *  local o que foi enviado e as respostas recebidas. Com manual, informa o
     *  resultado a pagina via onSuggestionsSynced. */
    private void syncSuggestions(boolean manual) {
        // The whole exchange runs off the UI thread because httpRequest blocks.
        new Thread(() -> {
            String summary = null;
            boolean ok = false;
            try {
                // Asks the local server for pending suggestions. getJSONArray throws if items is
                // missing, and that lands in the generic catch.
                JSONObject mine = new JSONObject(httpRequest("GET",
                        BASE_URL + "sync/sugestoes", null));
                JSONArray items = mine.getJSONArray("items");
                // With total 0 nothing is sent to the license server, yet ok still ends up true
                // and a manual sync reports success.
                if (mine.optInt("total") != 0) {
                    // known defaults to an empty array, so the remote side always receives that
                    // key.
                    JSONObject payload = new JSONObject()
                            .put("device", License.deviceId(MainActivity.this))
                            .put("company", mine.optString("company"))
                            .put("items", items)
                            .put("known", mine.optJSONArray("known") != null
                                    ? mine.optJSONArray("known") : new JSONArray());
                    JSONObject reply = new JSONObject(httpRequest("POST",
                            BuildConfig.LICENSE_URL + "/sugestoes", payload.toString()));
                    // A reply without ok true fails with its error text, or with the fallback text
                    // when none is given.
                    if (!reply.optBoolean("ok"))
                        throw new Exception(reply.optString("error", "resposta inválida"));
                    // Acknowledges each item that was sent by its uid and updated_at, taken from
                    // the same list that was posted.
                    JSONArray sent = new JSONArray();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.getJSONObject(i);
                        sent.put(new JSONObject().put("uid", it.optString("uid"))
                                .put("updated_at", it.optString("updated_at")));
                    }
                    // Hands the sent list and the remote replies back to the local server. Its
                    // response body is ignored, but a status of 400 or more still throws.
                    httpRequest("POST", BASE_URL + "sync/sugestoes/resultado",
                            new JSONObject().put("sent", sent)
                                    .put("replies", reply.optJSONArray("replies") != null
                                            ? reply.optJSONArray("replies") : new JSONArray())
                                    .toString());
                }
                ok = true;
            } catch (UnknownHostException | SocketTimeoutException | ConnectException e) {
                // Network-level failures get a fixed offline message. Any other failure includes
                // its exception message. Both are built only for manual runs.
                if (manual) summary = "Sem internet agora. As sugestões serão enviadas quando houver conexão.";
            } catch (Exception e) {
                if (manual) summary = "Não foi possível sincronizar agora (" + e.getMessage() + ").";
            }
            if (manual) {
                // The guarded call is a no-op on pages without the handler. JSONObject.quote turns
                // the summary into a JS string literal; an empty success summary becomes "".
                String js = "window.onSuggestionsSynced&&onSuggestionsSynced("
                        + ok + "," + JSONObject.quote(summary == null ? "" : summary) + ")";
                runOnUiThread(() -> webView.evaluateJavascript(js, null));
            }
        }).start();
    }

    /** Requisição HTTP síncrona (fora da thread de UI) com erros tipados: sem
     *  internet levanta UnknownHostException / SocketTimeoutException. Segue até 5 redirecionamentos. */
    private static String httpRequest(String method, String url, String jsonBody) throws Exception {
        // Makes at most 5 requests, the first plus 4 redirect hops. If a fifth response is still a
        // redirect, the loop ends and the exception at the bottom is thrown.
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            // Redirects are followed by hand, so that relative Location headers are resolved and
            // the hop switches to a GET with no body.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            // A body is written only for POST with JSON. A GET passes null.
            if (jsonBody != null && "POST".equals(method)) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // A 3xx response without a Location header is not followed; it is read like a normal
            // response below.
            if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                url = new URL(new URL(url), c.getHeaderField("Location")).toString();
                method = "GET";
                jsonBody = null;
                continue;
            }
            // The error body is read and then discarded. getErrorStream may return null, which is
            // why the null check follows.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream src = in) {
                    byte[] b = new byte[8192];
                    // Copies until read returns 0 or -1.
                    for (int n; (n = src.read(b)) > 0; ) buf.write(b, 0, n);
                }
            }
            // Any status of 400 or more becomes an Exception such as "HTTP 404", which callers
            // show as the failure text.
            if (code >= 400) throw new Exception("HTTP " + code);
            // Decodes as UTF-8 whatever charset the response declares.
            return buf.toString("UTF-8");
        }
        throw new Exception("muitos redirecionamentos");
    }

    /**
     * Called from worker threads before a license refresh. Any failure yields an empty string, so
     * the refresh still runs.
     */
    private String companyName() {
        try {
            return Python.getInstance().getModule("server").callAttr("company_name").toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    // Tela de licenca (renderizada nativamente).
    private void showLicenseScreen(License.Status status, String message) {
        // The page and splash are hidden and any earlier license view is removed. A repeated call,
        // such as after a failed Verify, always rebuilds the screen from scratch.
        splash.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        if (licenseView != null) {
            root.removeView(licenseView);
        }
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (24 * dp);
        int sideMax = (int) (600 * dp);
        int screen = getResources().getDisplayMetrics().widthPixels;
        // Keeps the column at most 600 dp wide. Example: 1440 px at density 3 gives (1440 - 1800)
        // / 2 < 72, so the side padding is 72. 2560 px at density 2 gives (2560 - 1200) / 2 = 680.
        int side = Math.max(pad, (screen - sideMax) / 2);
        col.setPadding(side, pad, side, pad);

        String titulo, texto;
        // Branch order matters: no token, then clock problem, then offline expiry while still
        // inside until(), then license expiry, otherwise the trial has ended.
        if (!status.hasToken) {
            titulo = "Ativar o Ekinon OS";
            texto = "Na primeira vez é preciso estar conectado à internet (Wi-Fi ou dados móveis) "
                    + "para ativar. Depois disso o aplicativo funciona sem internet.";
        } else if (status.clockProblem) {
            titulo = "Confira a data do celular";
            texto = "A data/hora do celular parece estar errada. Ajuste em Configurações > Data e hora "
                    + "e toque em Verificar com a internet ligada.";
        } else if (status.offlineExpired && System.currentTimeMillis() <= status.until()) {
            titulo = "Conecte à internet";
            // days() formats the offline limit. For example, 0.5 gives "12 hora(s)" and 7 gives "7
            // dias".
            texto = "O Ekinon OS precisa se conectar à internet pelo menos a cada "
                    + days(status.maxOfflineDays) + " para confirmar a licença. "
                    + "A última verificação foi em " + dateTime(status.issued) + ". "
                    + "Conecte ao Wi-Fi ou aos dados móveis e toque em Verificar. "
                    + "Seus dados continuam guardados no celular.";
        } else if (status.licenseUntil > 0) {
            titulo = "Licença vencida";
            texto = "A licença anual deste aparelho venceu em " + date(status.licenseUntil)
                    + ". Renove para continuar usando. Seus dados continuam guardados no celular.";
        } else {
            titulo = "Período de teste encerrado";
            texto = "O teste gratuito terminou em " + date(status.trialUntil)
                    + ". Adquira a licença anual para continuar usando. "
                    + "Seus dados continuam guardados no celular.";
        }
        col.addView(label(titulo, 26, true, "#525C5F"));
        col.addView(label(texto, 17, false, "#3e4649"));

        col.addView(label("Código do aparelho", 14, true, "#6b7477"));
        // Selectable, so the device code can be copied and sent.
        TextView code = label(License.formattedDeviceId(MainActivity.this), 24, true, "#E95924");
        code.setTextIsSelectable(true);   // permite copiar o código
        col.addView(code);

        // Error from the previous Verify attempt, shown in red.
        if (message != null) {
            col.addView(label(message, 16, true, "#B42318"));
        }

        // The label follows the same three cases as the title text above.
        Button verify = button(
                !status.hasToken ? "Ativar agora"
                        : (status.offlineExpired && System.currentTimeMillis() <= status.until()) ? "Verificar agora"
                        : "Verificar licença",
                true);
        // Disabled while checking to prevent parallel refreshes. The result always rebuilds the
        // screen or opens the app, so the button is never re-enabled in place.
        verify.setOnClickListener(v -> {
            verify.setEnabled(false);
            verify.setText("Verificando…");
            new Thread(() -> {
                License.Status result;
                String error = null;
                try {
                    result = License.refresh(MainActivity.this, companyName());
                } catch (UnknownHostException | SocketTimeoutException | ConnectException networkError) {
                    // On a network error the previous status is kept and the screen is redrawn
                    // with a connection hint.
                    result = status;
                    error = "Sem conexão com a internet. Conecte ao Wi-Fi ou aos dados móveis e toque de novo.";
                } catch (Exception other) {
                    result = status;
                    error = other.getMessage() != null ? other.getMessage() : other.toString();
                }
                final License.Status finalResult = result;
                final String finalError = error;
                runOnUiThread(() -> {
                    // Opens only when refresh returned without error and the new status allows
                    // use. A refresh that succeeds but still disallows redraws the screen with the
                    // new status.
                    if (finalError == null && finalResult.allowed) {
                        openApp();
                    } else {
                        showLicenseScreen(finalResult, finalError);
                    }
                });
            }).start();
        });
        col.addView(verify);

        // The terms link appears only before activation, while no token exists.
        if (!status.hasToken) {
            // Apenas na ativação (antes do token existir).
            TextView terms = label("Ao ativar, você concorda com os Termos de uso (toque para ler).",
                    14, true, "#E95924");
            terms.setGravity(android.view.Gravity.CENTER);
            terms.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://app.vendor.example/termos/")));
                } catch (ActivityNotFoundException ignored) {
                }
            });
            col.addView(terms);
        }

        // The buy option is hidden when reconnecting would be enough.
        if (status.hasToken && !(status.offlineExpired && System.currentTimeMillis() <= status.until())) {
            Button buy = button("Comprar licença pelo WhatsApp", false);
            buy.setOnClickListener(v -> {
                String msg = "Olá! Quero a licença anual do Ekinon OS. Código do aparelho: "
                        + License.formattedDeviceId(MainActivity.this);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://wa.me/5500000000000?text=" + Uri.encode(msg))));
                } catch (ActivityNotFoundException ignored) {
                }
            });
            col.addView(buy);
        }
        // Backup goes through the native download from the local server, which keeps running while
        // the app is locked.
        if (status.hasToken) {
            Button backup = button("Baixar backup dos meus dados", false);
            backup.setOnClickListener(v ->
                    download(BASE_URL + "backups/completo", null, "application/zip"));
            col.addView(backup);
        }

        col.addView(label("Ekinon OS versão " + BuildConfig.VERSION_NAME
                + " · Licenciamento: Ekinon", 13, false, "#6b7477"));

        // Wrapped in a scroll view so long texts fit on small screens. It is added above the
        // hidden WebView.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#ECF0EF"));
        scroll.addView(col);
        licenseView = scroll;
        root.addView(scroll);
    }

    // Splash: icone, logo com "OS" e barra de progresso em laranja Ekinon, sobre branco.
    private View buildSplash() {
        float dp = getResources().getDisplayMetrics().density;
        FrameLayout splashRoot = new FrameLayout(this);
        splashRoot.setBackgroundColor(Color.WHITE);
        // Clickable, so touches on the splash do not reach the WebView underneath it.
        splashRoot.setClickable(true);
        // Stored before setupWebView runs, so onPageFinished always finds the splash.
        splash = splashRoot;

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        int pad = (int) (28 * dp);
        col.setPadding(pad, 0, pad, 0);

        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.splash_icone);
        int iconSize = (int) (96 * dp);
        col.addView(mark, new LinearLayout.LayoutParams(iconSize, iconSize));

        // Logo e "OS" lado a lado.
        LinearLayout lockup = new LinearLayout(this);
        lockup.setOrientation(LinearLayout.HORIZONTAL);
        lockup.setGravity(android.view.Gravity.CENTER_VERTICAL);
        ImageView word = new ImageView(this);
        word.setImageResource(R.drawable.splash_logo);
        word.setAdjustViewBounds(true);
        word.setContentDescription("ekinon.");
        lockup.addView(word, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, (int) (30 * dp)));
        TextView os = new TextView(this);
        os.setText("OS");
        os.setTextSize(22);
        os.setTextColor(Color.parseColor("#E95924"));
        os.setTypeface(null, android.graphics.Typeface.BOLD);
        os.setLetterSpacing(0.02f);
        LinearLayout.LayoutParams osParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        osParams.leftMargin = (int) (6 * dp);
        lockup.addView(os, osParams);
        LinearLayout.LayoutParams lockupParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lockupParams.topMargin = (int) (22 * dp);
        col.addView(lockup, lockupParams);

        // Indeterminate horizontal bar. The startup error path hides it and reuses the loading
        // text below for the message.
        splashBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        splashBar.setIndeterminate(true);
        splashBar.setIndeterminateTintList(
                ColorStateList.valueOf(Color.parseColor("#E95924")));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                (int) (140 * dp), (int) (6 * dp));
        barParams.topMargin = (int) (24 * dp);
        col.addView(splashBar, barParams);

        loading = new TextView(this);
        loading.setText("Preparando suas ordens de serviço…");
        loading.setTextSize(13);
        loading.setTextColor(Color.parseColor("#6B7477"));
        loading.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (12 * dp);
        col.addView(loading, lp);

        FrameLayout.LayoutParams colParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER);
        splashRoot.addView(col, colParams);

        // Assinatura no rodape.
        TextView credit = new TextView(this);
        credit.setText("TECNOLOGIA INTELIGENTE");
        credit.setTextSize(10);
        credit.setLetterSpacing(0.22f);
        credit.setTextColor(Color.parseColor("#9AA2A4"));
        FrameLayout.LayoutParams creditParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
        creditParams.bottomMargin = pad;
        splashRoot.addView(credit, creditParams);
        return splashRoot;
    }

    /**
     * Builds a full-width TextView with a 14 dp top margin. Size is in sp and the colour is a hex
     * string parsed on every call.
     */
    private TextView label(String text, int sizeSp, boolean bold, String color) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(sizeSp);
        tv.setTextColor(Color.parseColor(color));
        if (bold) {
            tv.setTypeface(null, android.graphics.Typeface.BOLD);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        float dp = getResources().getDisplayMetrics().density;
        lp.topMargin = (int) (14 * dp);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * The primary button gets an orange fill and white text. A secondary button keeps the platform
     * background and only gets layout and padding.
     */
    private Button button(String text, boolean primary) {
        float dp = getResources().getDisplayMetrics().density;
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(17);
        if (primary) {
            b.setBackgroundColor(Color.parseColor("#E95924"));
            b.setTextColor(Color.WHITE);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (16 * dp);
        b.setLayoutParams(lp);
        int pad = (int) (14 * dp);
        b.setPadding(0, pad, 0, pad);
        return b;
    }

    /**
     * Uses the device locale and time zone. The quoted 'às' is literal text.
     */
    private static String dateTime(long epochMs) {
        return new SimpleDateFormat("dd/MM/yyyy 'às' HH:mm", Locale.getDefault())
                .format(new Date(epochMs));
    }

    /**
     * Values below one day are shown in hours, with a minimum of 1. Examples: 0.02 gives
     * round(0.48)=0, clamped to "1 hora(s)". 0.99 gives "24 hora(s)". 1.4 gives "1 dia". 6.6 gives
     * "7 dias".
     */
    private static String days(double value) {
        if (value < 1)
            return Math.max(1, Math.round(value * 24)) + " hora(s)";
        long rounded = Math.round(value);
        return rounded + (rounded == 1 ? " dia" : " dias");
    }

    private static String date(long epochMs) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                .format(new Date(epochMs));
    }

    // Arquivos compartilhados para o Ekinon OS pela folha de compartilhamento.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent and a later recreation see this share and not
        // the launch intent.
        setIntent(intent);
        String action = intent.getAction();
        // Other new intents only bring the existing Activity forward and change nothing.
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
        // File copying can be slow, so it runs off the UI thread.
        new Thread(() -> {
            if (!saveSharedFiles(intent)) return;
            runOnUiThread(() -> {
                // If a page is open and unlocked, it navigates now. Otherwise the flag makes
                // openApp load the receive page once the license allows.
                if (appOpened && licenseView == null) webView.loadUrl(BASE_URL + "receber");
                else pendingReceive = true;
            });
        }).start();
    }

    /** Copia o(s) arquivo(s) recebidos por compartilhamento para a pasta
     *  uploads/incoming do servidor. Roda fora da UI. */
    private boolean saveSharedFiles(Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        List<Uri> uris = new ArrayList<>();
        // Malformed extras can throw while unparcelling; that is treated the same as receiving no
        // files.
        try {
            if (Intent.ACTION_SEND.equals(action)) {
                Uri single = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (single != null) uris.add(single);
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (many != null) uris.addAll(many);
            }
        } catch (Exception ignored) { }
        // Only a single-item share without a stream gets the explanatory toast. An empty multiple
        // share returns false silently.
        if (uris.isEmpty()) {
            // Texto puro ou outro tipo de conteúdo: explica em vez do "nada aconteceu".
            if (Intent.ACTION_SEND.equals(action))
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        "O Ekinon OS recebe arquivos (fotos, prints, vídeos, PDF). Texto não pode ser anexado.",
                        Toast.LENGTH_LONG).show());
            return false;
        }
        // Same data tree that was given to the Python server, so it can list these files.
        File dir = new File(new File(new File(getFilesDir(), "dados"), "uploads"), "incoming");
        dir.mkdirs();
        int saved = 0;
        for (Uri uri : uris) {
            String name = displayName(uri);
            // A base-36 nanoTime prefix plus "__" keeps copies with the same display name apart,
            // for example two shares both named foto.jpg.
            File out = new File(dir, Long.toString(System.nanoTime(), 36) + "__" + name);
            try (InputStream is = getContentResolver().openInputStream(uri);
                 OutputStream os = new FileOutputStream(out)) {
                if (is == null) throw new FileNotFoundException(uri.toString());
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                saved++;
            } catch (Exception e) {
                // Cópia com falha: descarta o arquivo incompleto.
                out.delete();
            }
        }
        // Marks the intent as consumed even when nothing was saved. If onCreate later runs again
        // with this intent, saveSharedFiles returns false instead of copying twice.
        intent.setAction(Intent.ACTION_MAIN);   // consumido: nao reprocessar
        // Example: 3 files shared and 1 copy failing still returns true.
        return saved > 0;
    }

    /** Nome de exibição do item compartilhado (via OpenableColumns). */
    private String displayName(Uri uri) {
        String name = null;
        try (Cursor c = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // DISPLAY_NAME is the only requested column, so it is read from column 0 of the first
            // row.
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (Exception ignored) { }
        // Falls back to the last path segment, then to "arquivo".
        if (name == null || name.trim().isEmpty()) name = uri.getLastPathSegment();
        if (name == null || name.trim().isEmpty()) name = "arquivo";
        // Replaces path separators and other reserved characters, so the name stays inside the
        // incoming folder. For example, "a/b:c.pdf" becomes "a_b_c.pdf".
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        // Adds an extension taken from the MIME type. For example, "scan" with image/png becomes
        // "scan.png"; an unknown type gives ".bin".
        if (!name.contains(".")) {
            String mime = getContentResolver().getType(uri);
            String ext = mime != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) : null;
            name = name + "." + (ext != null ? ext : "bin");
        }
        // Keeps the last 80 characters so the extension survives. A 100-character name loses its
        // first 20.
        return name.length() > 80 ? name.substring(name.length() - 80) : name;
    }

    // ---------- Anexos da OS: câmera e galeria ----------

    /** Escolhe o seletor pelo accept do input (imagem/vídeo), câmera se solicitada. */
    private void openFileChooser(WebChromeClient.FileChooserParams params) {
        String accepted = TextUtils.join(",", params.getAcceptTypes()).toLowerCase();
        boolean wantImage = accepted.contains("image");
        boolean wantVideo = accepted.contains("video");
        cameraUri = null;   // nunca reaproveitar Uri de uma chamada anterior cancelada
        // Image-only capture opens the camera. If no camera app exists or no output Uri could be
        // reserved, it falls through to the picker.
        if (params.isCaptureEnabled() && wantImage && !wantVideo) {
            Intent camera = cameraIntent();
            if (camera != null && launch(camera)) return;
        }
        // Video-only capture first tries recording into a reserved Uri, then plain recording whose
        // result comes back in the Intent, and finally the picker.
        if (params.isCaptureEnabled() && wantVideo && !wantImage) {
            Intent videoCamera = videoIntent();
            if (videoCamera != null && launch(videoCamera)) return;
            // Cleared so onActivityResult does not read a Uri that the plain recording will never
            // write to.
            cameraUri = null;
            if (launch(new Intent(MediaStore.ACTION_VIDEO_CAPTURE))) return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        String type = "*/*";
        if (!accepted.isEmpty() && !accepted.contains(".") && !accepted.contains("*/*")) {
            if (wantImage && !wantVideo) type = "image/*";
            else if (wantVideo && !wantImage) type = "video/*";
        }
        pick.setType(type);
        // With multiple selection the result comes back as ClipData, which onActivityResult reads
        // item by item.
        if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // With no picker app the callback is answered with null at once, so the input can be used
        // again.
        if (!launch(pick)) finishFileChooser(null);
    }

    /**
     * Every launch uses REQ_FILE. A false return lets callers try the next option.
     */
    private boolean launch(Intent intent) {
        try {
            startActivityForResult(intent, REQ_FILE);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Intenção de gravação de vídeo com um destino de saída (MediaStore ou FilesProvider). */
    private Intent videoIntent() {
        // The timestamp in the name keeps each recording's file and MediaStore entry distinct.
        String name = "VID_" + System.currentTimeMillis() + ".mp4";
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        try {
            if (LEGACY) {
                // Below API 29 the output is a FilesProvider file. Write access is granted to
                // every app that can record. The ClipData carries the Uri so the grant flags added
                // below apply to it.
                cameraUri = FilesProvider.uriFor("camera", name);
                for (ResolveInfo resolve : getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY))
                    grantUriPermission(resolve.activityInfo.packageName, cameraUri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setClipData(ClipData.newRawUri("", cameraUri));
            } else {
                // From API 29 a Movies/ entry is inserted before recording. If it goes unused,
                // finishFileChooser deletes it.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Ekinon OS");
                cameraUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
        } catch (Exception e) {
            cameraUri = null;
            return null;
        }
        // An insert that returns null means no destination, so the caller falls back to other
        // options.
        if (cameraUri == null) return null;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** Intenção de câmera com um destino de saída (MediaStore ou FilesProvider). */
    private Intent cameraIntent() {
        // The same scheme as videoIntent, using a JPEG under Pictures/ instead of an MP4 under
        // Movies/.
        String name = "OS_" + System.currentTimeMillis() + ".jpg";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            if (LEGACY) {
                // Below API 29 the target is a FilesProvider file in the camera area. Every
                // matching camera app gets read and write access to it.
                cameraUri = FilesProvider.uriFor("camera", name);
                for (ResolveInfo r : getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY))
                    grantUriPermission(r.activityInfo.packageName, cameraUri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setClipData(ClipData.newRawUri("", cameraUri));
            } else {
                // From API 29 an image entry is inserted into MediaStore first, and the camera
                // writes into it.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Ekinon OS");
                cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        } catch (Exception e) {
            cameraUri = null;
            return null;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results of this Activity's own picker and camera launches are handled.
        if (requestCode != REQ_FILE) return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            // Se a câmera gravou na nossa Uri, ela tem prioridade sobre o retorno do Intent.
            if (cameraUri != null && sizeOf(cameraUri) > 0) {
                results = new Uri[]{cameraUri};
            } else if (data != null && data.getClipData() != null) {
                results = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < results.length; i++)
                    results[i] = data.getClipData().getItemAt(i).getUri();
            } else if (data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            } else if (cameraUri != null) {
                results = new Uri[]{cameraUri};
            }
            // A delivered camera Uri is scanned below API 29 so galleries list it. It is then
            // cleared, so finishFileChooser keeps it instead of deleting it.
            if (results != null && cameraUri != null) {
                for (Uri uri : results) {
                    if (cameraUri.equals(uri)) {
                        if (LEGACY && uri.getLastPathSegment() != null)
                            MediaScannerConnection.scanFile(this, new String[]{
                                    new File(FilesProvider.cameraDir(this),
                                            uri.getLastPathSegment()).getAbsolutePath()}, null, null);
                        cameraUri = null;   // Uri usada: não apagar em finishFileChooser
                        break;
                    }
                }
            }
        }
        // A cancelled or failed result reaches here with null results, which also deletes any
        // reserved camera entry.
        finishFileChooser(results);
    }

    /**
     * Returns 0 on any failure. getStatSize gives -1 when the size is unknown, so callers test for
     * a value above 0.
     */
    private long sizeOf(Uri uri) {
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r")) {
            return pfd == null ? 0 : pfd.getStatSize();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Always deletes an unused reservation and then answers and clears the pending callback, so
     * each chooser is answered once.
     */
    private void finishFileChooser(Uri[] results) {
        // Uri da câmera reservada e não usada: apaga a entrada criada.
        if (cameraUri != null) {
            try {
                getContentResolver().delete(cameraUri, null, null);
            } catch (Exception ignored) { }
            cameraUri = null;
        }
        if (fileCallback != null) {
            fileCallback.onReceiveValue(results);
            fileCallback = null;
        }
    }

    /**
     * Fetches the file directly on a worker thread instead of using the system download manager.
     * The progress and result toasts are the only feedback.
     */
    private void download(String url, String contentDisposition, String mimetype) {
        Toast.makeText(this, "Baixando…", Toast.LENGTH_SHORT).show();
        // Usa o contexto do app: o download pode terminar depois que a Activity foi recriada.
        final Context app = getApplicationContext();
        new Thread(() -> {
            // A URL carrying share=1 marks a manual backup, which gets a share chooser after
            // saving.
            boolean backup = url.contains("share=1");   // backup manual: oferece enviar para outro app
            String message;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Headers from the server take priority. The values passed by the WebView listener
                // are used only when the server sends none.
                String cd = conn.getHeaderField("Content-Disposition");
                if (cd == null) cd = contentDisposition;
                String mime = conn.getContentType();
                if (mime == null) mime = mimetype;
                // Derives the name from Content-Disposition, else from the URL, adjusting the
                // extension using the MIME type.
                String filename = URLUtil.guessFileName(url, cd, mime);
                // An error status fails here, before an earlier copy is replaced.
                InputStream in = conn.getInputStream();
                // From API 29, newDownload first deletes an existing file of the same name in the
                // folder.
                Uri out = newDownload(app, filename, mime);
                // The try-with-resources also closes the stream opened above, whether or not the
                // copy succeeds.
                try (in; OutputStream os = app.getContentResolver().openOutputStream(out)) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                } catch (Exception e) {
                    // Cópia interrompida: descarta a entrada incompleta.
                    app.getContentResolver().delete(out, null, null);
                    throw e;
                }
                scanLegacy(app, filename);
                message = "Salvo em Downloads/Ekinon OS/" + filename;
                // Offers to send the saved zip to another app. The read grant lets the receiver
                // open the MediaStore or FilesProvider Uri.
                if (backup) runOnUiThread(() -> {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("application/zip");
                    share.putExtra(Intent.EXTRA_STREAM, out);
                    share.putExtra(Intent.EXTRA_SUBJECT, "Backup Ekinon OS " + filename);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(share, "Guardar o backup em…"));
                });
            } catch (Exception e) {
                message = "Falha no download: " + e.getMessage();
            }
            final String msg = message;
            // Posted with the application context, so the toast still shows if the Activity was
            // recreated during the download.
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(app, msg, Toast.LENGTH_LONG).show();
                // Reloads only while a backups page is shown, so the list includes the new file.
                if (webView.getUrl() != null && webView.getUrl().contains("/backups"))
                    webView.reload();   // atualiza a lista de cópias com a nova
            });
        }).start();
    }

    /**
     * Blank or null titles become "OS". Reserved characters are replaced, so "A/B" becomes "A_B".
     * The result is used as the print job name and the PDF file name.
     */
    private static String docName(String title) {
        String name = (title == null || title.trim().isEmpty()) ? "OS" : title.trim();
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    // ---------- Impressão / PDF / compartilhamento ----------

    private void openPrintDialog(String docName) {
        // Prints the current WebView content with A4 as the default paper size.
        PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        PrintAttributes.Builder builder =
                new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        pm.print(docName, webView.createPrintDocumentAdapter(docName), builder.build());
    }

    /**
     * Gera o PDF no aparelho (PdfExporter), salva em Downloads/Ekinon OS e
     * depois compartilha ou abre. Se o PdfExporter não puder ser usado, abre a
     * bandeja de impressão do Android.
     */
    private void exportPdf(String docName, boolean share) {
        Toast.makeText(this, "Gerando PDF…", Toast.LENGTH_SHORT).show();
        // Temporary file in the cache, named after the document. An export with the same name
        // overwrites it.
        File temp = new File(getCacheDir(), docName + ".pdf");
        try {
            // The exporter calls back with onDone or onError. Both paths report through a toast or
            // by opening a share or viewer.
            PdfExporter.export(webView.createPrintDocumentAdapter(docName), temp,
                    new PdfExporter.Callback() {
                        @Override public void onDone(File file) {
                            try {
                                // Copies into Downloads and then shares or opens the result. Any
                                // failure while saving is shown as a toast.
                                Uri uri = saveToDownloads(file, docName + ".pdf", "application/pdf");
                                if (share) sharePdf(uri, docName);
                                else openPdf(uri, docName);
                            } catch (Exception e) {
                                Toast.makeText(MainActivity.this,
                                        "Falha ao salvar o PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                        @Override public void onError(String error) {
                            Toast.makeText(MainActivity.this,
                                    "Falha ao gerar o PDF. Use Imprimir > Salvar como PDF.", Toast.LENGTH_LONG).show();
                        }
                    });
        } catch (Throwable t) {
            // PdfExporter indisponível: cai na bandeja de impressão.
            openPrintDialog(docName);
        }
    }

    /**
     * Copies the source into a new Downloads entry. The source is deleted only after the copy
     * finishes without an exception.
     */
    private Uri saveToDownloads(File source, String fileName, String mime) throws Exception {
        Uri out = newDownload(this, fileName, mime);
        try (InputStream in = new FileInputStream(source);
             OutputStream os = getContentResolver().openOutputStream(out)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
        source.delete();
        scanLegacy(this, fileName);
        return out;
    }

    /** Destino na pasta Download/Ekinon OS (API 29+ via MediaStore; legado via FilesProvider). */
    private static Uri newDownload(Context context, String fileName, String mime) {
        // Below API 29 the destination is a FilesProvider file under the "dl" area.
        if (LEGACY) return FilesProvider.uriFor("dl", fileName);
        // Uma nova cópia substitui a anterior de mesmo nome na pasta.
        context.getContentResolver().delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{fileName, "Download/Ekinon OS/"});
        // The stored RELATIVE_PATH carries a trailing slash, which is why the delete above matches
        // "Download/Ekinon OS/" while the insert writes it without one.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Ekinon OS");
        return context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
    }

    private static void scanLegacy(Context context, String fileName) {
        // Only legacy files need a media scan. MediaStore inserts are indexed already.
        if (!LEGACY) return;
        MediaScannerConnection.scanFile(context, new String[]{
                new File(FilesProvider.downloadDir(context), fileName).getAbsolutePath()}, null, null);
    }

    /**
     * Shares the saved PDF with a subject and text naming the document. The read grant lets the
     * chosen app open the Uri.
     */
    private void sharePdf(Uri uri, String docName) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_SUBJECT, "Ordem de Serviço " + docName);
        share.putExtra(Intent.EXTRA_TEXT, "Segue a ordem de serviço " + docName + ".");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, "Compartilhar " + docName));
    }

    /**
     * The toast path assumes the name docName + ".pdf". With no PDF viewer installed, only the
     * toast shows.
     */
    private void openPdf(Uri uri, String docName) {
        Toast.makeText(this, "Salvo em Downloads/Ekinon OS/" + docName + ".pdf", Toast.LENGTH_LONG).show();
        Intent open = new Intent(Intent.ACTION_VIEW);
        open.setDataAndType(uri, "application/pdf");
        open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(open);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** Ponte exposta a pagina como window.AndroidApp. */
    class Bridge {
        /**
         * Called from page JavaScript on a WebView background thread. Printing touches the
         * WebView, so the work is posted to the UI thread.
         */
        @JavascriptInterface
        public void printPage(String title) {
            runOnUiThread(() -> openPrintDialog(docName(title)));
        }

        @JavascriptInterface
        public void savePdf(String title) {
            runOnUiThread(() -> exportPdf(docName(title), false));
        }

        @JavascriptInterface
        public void sharePdf(String title) {
            runOnUiThread(() -> exportPdf(docName(title), true));
        }

        @JavascriptInterface
        public void syncSuggestions() {
            // No UI hop is needed here: syncSuggestions starts its own thread and posts its result
            // back through runOnUiThread.
            MainActivity.this.syncSuggestions(true);
        }

        @JavascriptInterface
        public void copyText(String text) {
            // The clipboard is set on the UI thread with a plain-text clip.
            runOnUiThread(() -> ((ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Ekinon OS", text)));
        }

        @JavascriptInterface
        public String appInfo() {
            // Returns synchronously to JavaScript as JSON text, built from the cached license
            // only, with no network access.
            License.Status status = License.local(MainActivity.this);
            try {
                return new JSONObject()
                        .put("version", BuildConfig.VERSION_NAME)
                        .put("build", BuildConfig.VERSION_CODE)
                        .put("device", License.formattedDeviceId(MainActivity.this))
                        .put("trialUntil", status.trialUntil)
                        .put("licenseUntil", status.licenseUntil)
                        .put("vendorName", "Ekinon")
                        .put("vendorWhatsapp", "5500000000000")
                        .put("issued", status.issued)
                        .put("offlineDeadline", status.offlineDeadline())
                        .put("model", Build.MANUFACTURER + " " + Build.MODEL)
                        .put("android", Build.VERSION.RELEASE)
                        .toString();
            } catch (Exception ignored) {
                // Returned if building the JSON fails, so the page always gets parseable text.
                return "{}";
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle. The next onCreate hands it to openApp through
        // savedState.
        webView.saveState(outState);
    }

    // Consulta o JS antes de fechar: se ha edicao nao salva, pede confirmacao;
    // sem edicao pendente, volta na pagina ou sai.
    @Override
    public void onBackPressed() {
        // On the license screen, Back leaves the Activity directly without asking the page.
        if (licenseView != null) {
            super.onBackPressed();
            return;
        }
        // The check is asynchronous. The dialog appears only when the page flag is strictly true;
        // otherwise navigation happens at once.
        webView.evaluateJavascript("window.tecosDirty===true", value -> {
            if ("true".equals(value)) {
                new AlertDialog.Builder(this)
                        .setTitle("Sair sem salvar?")
                        .setMessage("As alterações feitas nesta tela serão perdidas.")
                        .setNegativeButton("Continuar editando", null)
                        .setPositiveButton("Sair sem salvar",
                                (dialog, which) -> goBackOrExit())
                        .show();
            } else {
                goBackOrExit();
            }
        });
    }

    private void goBackOrExit() {
        // Steps back through WebView history first, and finishes the Activity only when there is
        // no history left.
        if (webView.canGoBack()) webView.goBack();
        else finish();
    }
}
