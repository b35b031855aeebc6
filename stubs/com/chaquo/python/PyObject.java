/*
 * Results hold only str() text, not Chaquopy's live Python objects.
 */
package com.chaquo.python;

/**
 * Stand-in for Chaquopy's PyObject: a module (whose functions callAttr calls in the python3
 * process) or the str() of a call's result.
 */
public class PyObject {
  private final Python python;
  private final String module, text;

  PyObject(Python python, String module, String text) {
    this.python = python;
    this.module = module;
    this.text = text;
  }

  public PyObject callAttr(String name, Object... args) {
    return new PyObject(python, module, python.call(module, name, args));
  }

  @Override public String toString() { return text; }
}
