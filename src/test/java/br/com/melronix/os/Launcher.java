/*
 * Runs the app once as a phone would and prints each screen's texts in order, with buttons in
 * brackets. It prints the splash, then the first screen with a button, then the screen after
 * tapping that button once the "Verificando" text is gone.
 */
package br.com.melronix.os;

import android.widget.Button;
import android.widget.TextView;

import com.chaquo.python.Python;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vendor.LicenseServer;

/**
 * The README's start command: runs the app under Robolectric as a phone would (launcher intent),
 * with the licence server stand-in up, and prints what the screen shows; then taps the main button
 * and prints it again.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

  @Test
  public void start() throws Exception {
    LicenseServer.start();
    MainActivity app;
    synchronized (Python.class) {   // the app's start waits for Python: the splash stays until printed
      app = AppTest.launch(RuntimeEnvironment.getApplication()).get();
      print("Abertura", app);
    }
    // Python is free again here, so start-up goes on until a button appears.
    AppTest.await(() -> firstButton(app) != null);
    print("Tela", app);
    Button main = firstButton(app);
    System.out.println("\n(toque em \"" + main.getText() + "\")");
    main.performClick();
    AppTest.await(() -> AppTest.find(app, "Verificando") == null);
    print("Tela", app);
  }

  static Button firstButton(MainActivity app) {
    // First Button in screen order, or null while none is shown.
    for (TextView t : AppTest.shown(app)) if (t instanceof Button) return (Button) t;
    return null;
  }

  static void print(String title, MainActivity app) {
    System.out.println("\n== " + title + " ==");
    for (TextView t : AppTest.shown(app))
      System.out.println(t instanceof Button ? "[ " + t.getText() + " ]" : t.getText());
  }
}
