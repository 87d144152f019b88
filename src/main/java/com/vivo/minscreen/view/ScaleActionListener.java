/*
 * Calls the service's setEditorMode for an action only while the editing flag is set; otherwise
 * does nothing.
 */
package com.vivo.minscreen.view;

class ScaleActionListener implements TouchNode.ActionListener {
  final ScaleFrameView owner;
  
  ScaleActionListener(ScaleFrameView owner) {
    this.owner = owner;
  }
  
  @Override
  public void onAction(TouchNode item) {
    if (owner.stateFlags.isEditing())
      owner.service.setEditorMode(); 
  }
}
