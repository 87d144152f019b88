package com.vivo.minscreen.view;

class EditOnPressListener implements TouchNode.ActionListener {
    final FloatWindowView owner;

    EditOnPressListener(FloatWindowView owner) {
        this.owner = owner;
    }

    @Override
    public void onAction(TouchNode item) {
        // Any action on the node toggles the service's editor mode.
        this.owner.service.setEditorMode();
    }
}
