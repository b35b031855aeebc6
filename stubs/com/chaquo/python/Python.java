/*
 * Unlike Chaquopy, runs an external python3 process: arguments pass as JSON, results only as str()
 * text, and Python errors arrive as a plain RuntimeException message, not PyException.
 */
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Chaquopy's Python (not served here, and its native runtime can't run on this JVM):
 * start launches one real python3 process for the life of the JVM, with the app's Python folder on
 * its path; each call is one JSON line each way over its stdin/stdout. Python's own prints go to
 * stderr, off that channel.
 */
public class Python {
  private static final String BRIDGE = String.join("\n",
      "import sys, os, json, importlib",
      "channel = os.fdopen(os.dup(1), 'w', encoding='utf-8')",
      "os.dup2(2, 1)",
      "sys.stdout = sys.stderr",
      "for line in sys.stdin:",
      "    req = json.loads(line)",
      "    try:",
      "        res = {'ok': True, 'str': str(getattr(importlib.import_module(req['module']), req['name'])(*req['args']))}",
      "    except BaseException as e:",
      "        res = {'ok': False, 'error': type(e).__name__ + ': ' + str(e)}",
      "    channel.write(json.dumps(res) + '\\n')",
      "    channel.flush()");

  private static Python instance;
  private final BufferedReader out;
  private final Writer in;

  private Python(Process process) {
    out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
  }

  public static synchronized boolean isStarted() { return instance != null; }

  public static synchronized void start(AndroidPlatform platform) {
    if (instance != null) throw new IllegalStateException("Python already started");
    try {
      ProcessBuilder pb = new ProcessBuilder("python3", "-c", BRIDGE)
          .redirectError(ProcessBuilder.Redirect.INHERIT);
      pb.environment().put("PYTHONPATH", new File(platform.path).getAbsolutePath());
      pb.environment().put("PYTHONUNBUFFERED", "1");
      instance = new Python(pb.start());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static synchronized Python getInstance() {
    if (instance == null) throw new IllegalStateException("Python not started");
    return instance;
  }

  public PyObject getModule(String name) { return new PyObject(this, name, name); }

  synchronized String call(String module, String name, Object[] args) {
    try {
      in.write(new JSONObject().put("module", module).put("name", name)
          .put("args", new JSONArray(args)).toString() + "\n");
      in.flush();
      String line = out.readLine();
      if (line == null) throw new IllegalStateException("python3 exited");
      JSONObject res = new JSONObject(line);
      if (!res.getBoolean("ok")) throw new RuntimeException(res.getString("error"));
      return res.getString("str");
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
