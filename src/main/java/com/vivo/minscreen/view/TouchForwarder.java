/*
 * Forwards every touch event on its node to the service's handleTouch, ignoring which node
 * received it.
 */
package com.vivo.minscreen.view;

import android.view.MotionEvent;

class TouchForwarder implements TouchNode.TouchListener {
  final ScaleFrameView owner;
  
  TouchForwarder(ScaleFrameView owner) {
    this.owner = owner;
  }
  
  @Override
  public void onTouch(MotionEvent e, TouchNode target) {
    owner.service.handleTouch(e);
  }
}
