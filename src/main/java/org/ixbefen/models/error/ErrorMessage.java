/*
 * Holds a list of Error entries, which starts empty when constructed.
 */
package org.ixbefen.models.error;

import java.util.ArrayList;
import java.util.List;

public class ErrorMessage {
  private List<Error> messages;

  public ErrorMessage() {
    messages = new ArrayList<Error>();
  }

}
