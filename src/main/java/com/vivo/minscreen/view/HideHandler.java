/*
 * Hides the owner on a message whose what is 1, keeping its layout space; any other message is
 * ignored.
 */
package com.vivo.minscreen.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class HideHandler extends Handler {
  final FloatWindowView owner;
  
  HideHandler(FloatWindowView owner) {
    this.owner = owner;
  }
  
  public void handleMessage(Message msg) {
    if (msg.what == 1)
      owner.setVisibility(View.INVISIBLE); 
  }
}
