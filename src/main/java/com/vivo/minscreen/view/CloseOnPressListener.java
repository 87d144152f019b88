package com.vivo.minscreen.view;

class CloseOnPressListener implements TouchNode.ActionListener {
    final FloatWindowView owner;
    CloseOnPressListener(FloatWindowView owner) {
        this.owner = owner;
    }
    @Override
    public void onAction(TouchNode item) {
        // Any action on the node asks the service to close, with the animation.
        owner.service.startCloseAnimation(true);
    }
}
