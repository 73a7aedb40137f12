/*
 * A Model subclass holding a string-to-string map, created empty at construction.
 */
package org.ixbefen.models;

import java.util.HashMap;

public class AppData extends Model {
  private HashMap<String, String> cache;

  public AppData() {
    cache = new HashMap<String, String>();
  }
}
