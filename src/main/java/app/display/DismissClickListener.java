/*
 * Clears MinScreenUtil.needRestore whenever the dialog reports a click, whichever button was
 * pressed.
 */
package app.display;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MinScreenUtil.needRestore = false;
    }
}
