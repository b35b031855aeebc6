package br.com.melronix.os;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

/**
 * Licença assinada com RSA: o token é obtido do servidor de licenças (refresh) e
 * verificado localmente (local). Token = payload separado por "|" + assinatura (SHA256withRSA):
 *   v1|device|trial_until|license_until|issued_ms
 *   v2|device|trial_until|license_until|issued_ms|maxDays      (+ limite de dias sem revalidar)
 * maxDays ≤ 0 desativa o limite offline.
 */
final class License {

  private static final String PREFS = "licenca";
  static final long DAY = 86_400_000L;
  /** Tolerância do relógio contra a referência (last_seen/licença): 12h. */
  private static final long TOLERANCE = DAY / 2;
  private License() {}

  static final class Status {
    long trialUntil, licenseUntil;
    boolean allowed;
    boolean hasToken;
    boolean clockProblem;   // relógio do aparelho está incorreto (data atrasada)
    boolean offlineExpired; // passou do limite de dias sem revalidar
    long issued;            // momento (ms) da última validação = início da janela offline
    double maxOfflineDays;  // 0 = sem limite
    /**
     * Example: 2.5 days gives issued + 216,000,000 ms; without a limit the deadline is 0, meaning
     * none.
     */
    long offlineDeadline() { return maxOfflineDays > 0 ? issued + (long) (maxOfflineDays * DAY) : 0; }
    /**
     * Access lasts until the later of trial and license end.
     */
    long until() { return Math.max(trialUntil, licenseUntil); }
    boolean licensed() { return licenseUntil > System.currentTimeMillis(); }
  }

  static String deviceId(Context ctx) {
    String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    return id == null ? "" : id.toUpperCase().replaceAll("[^A-Z0-9]", "");
  }

  // Versão com hífens pra leitura humana; internamente segue sem
  // hífens (deviceId) pra bater com o token assinado.
  static String formattedDeviceId(Context ctx) {
    // Example: "ABCD1234EF" becomes "ABCD-1234-EF"; no hyphen is added at the end.
    return deviceId(ctx).replaceAll("(.{4})(?!$)", "$1-");
  }

  static Status local(Context ctx) {
    SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    Status s = new Status();
    String token = p.getString("token", null), sig = p.getString("sig", null);
    // A missing or badly signed token leaves every flag false, so allowed is false.
    if (token == null || sig == null || !verify(token, sig)) return s;
    String[] f = token.split("\\|");
    boolean v1 = f.length == 5 && "v1".equals(f[0]);
    boolean v2 = f.length == 6 && "v2".equals(f[0]);
    // The version tag must match the field count, and the token must belong to this device.
    if (!(v1 || v2) || !f[1].equals(deviceId(ctx))) return s;
    s.hasToken = true;
    // A signed token with a non-numeric field makes this throw NumberFormatException.
    s.trialUntil   = Long.parseLong(f[2]);
    s.licenseUntil = Long.parseLong(f[3]);
    s.issued       = Long.parseLong(f[4]);
    s.maxOfflineDays = v2 ? Double.parseDouble(f[5]) : 0;
    long now = System.currentTimeMillis();
    // Relógio atrasado em relação ao último uso visto ou ao 'issued' do token?
    // TOLERANCE absorve a variação normal de relógio (≤ 12h).
    long lastSeen = Math.max(p.getLong("last_seen", 0), s.issued);
    // Returns before updating last_seen, so allowed stays false until the clock is corrected.
    if (now + TOLERANCE < lastSeen) { s.clockProblem = true; return s; }
    s.offlineExpired = s.offlineDeadline() > 0 && now > s.offlineDeadline();
    s.allowed = now <= s.until() && !s.offlineExpired;
    // last_seen only moves forward.
    if (now > p.getLong("last_seen", 0)) p.edit().putLong("last_seen", now).apply();
    return s;
  }

  /**
   * Renova o token contra o servidor. Valida assinatura, device e plausibilidade do
   * relógio do aparelho.
   * Lança Exception com mensagem amigável em caso de problema.
   */
  static Status refresh(Context ctx, String company) throws Exception {
    String url = Uri.parse(BuildConfig.LICENSE_URL).buildUpon()
        .appendQueryParameter("device", deviceId(ctx))
        .appendQueryParameter("model", Build.MANUFACTURER + " " + Build.MODEL)
        .appendQueryParameter("company", company == null ? "" : company)
        .appendQueryParameter("app", BuildConfig.VERSION_NAME)
        .build().toString();
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(30000);
    c.setInstanceFollowRedirects(true);
    String body;
    // getInputStream throws on HTTP error statuses, so those arrive as IOException, not as the
    // JSON error text.
    try (InputStream in = c.getInputStream()) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int r; while ((r = in.read(buf)) > 0) bos.write(buf, 0, r);
      body = bos.toString("UTF-8");
    }
    JSONObject j = new JSONObject(body);
    if (!j.optBoolean("ok")) throw new Exception(j.optString("error", "Resposta inválida do servidor de licenças."));
    String token = j.getString("token"), sig = j.getString("sig");
    // The signature is checked before any field is trusted.
    if (!verify(token, sig)) throw new Exception("Assinatura da licença inválida.");
    String[] f = token.split("\\|");
    if ((f.length != 5 && f.length != 6) || !f[1].equals(deviceId(ctx)))
      throw new Exception("Licença de outro aparelho.");
    long issued = Long.parseLong(f[4]);
    // issued must be within 12h of the device clock in either direction.
    if (Math.abs(System.currentTimeMillis() - issued) > TOLERANCE)
      throw new Exception("A data/hora do celular está errada. Ajuste em Configurações > Data e hora e tente de novo.");
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
       .putString("token", token).putString("sig", sig).putLong("last_seen", issued).apply();
    // Reread through local so online and offline results follow the same rules.
    return local(ctx);
  }

  private static boolean verify(String token, String sig) {
    try {
      PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
          new X509EncodedKeySpec(Base64.decode(BuildConfig.LICENSE_PUBLIC_KEY, Base64.DEFAULT)));
      Signature s = Signature.getInstance("SHA256withRSA");
      s.initVerify(pub);
      s.update(token.getBytes(StandardCharsets.UTF_8));
      // Any failure, such as bad Base64 or key, counts as an invalid signature.
      return s.verify(Base64.decode(sig, Base64.DEFAULT));
    } catch (Exception e) { return false; }
  }

}
