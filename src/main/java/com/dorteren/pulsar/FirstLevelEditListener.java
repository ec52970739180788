package com.dorteren.pulsar;

import java.awt.event.ActionEvent;
import java.util.EventListener;

/**
 * edited receives the triggering event together with the value t.
 */
public interface FirstLevelEditListener extends EventListener {
  int getWhat();
  void edited(ActionEvent e, double t);
}
