/*
 * Listens for the keyguard state broadcast and starts the min screen service through MinScreenUtil
 * when the keyguard is reported as no longer showing.
 */
package app.display;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import vivo.util.VLog;

class KeyguardStateReceiver extends BroadcastReceiver {
	final DisplayUtils displayUtils;

	KeyguardStateReceiver(DisplayUtils displayUtils) {
		this.displayUtils = displayUtils;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		VLog.d(DisplayUtils.TAG, "mDisplayChangeReceiver action = " + action);
		if (action.equals("com.vivo.action.KEYGUARD_STATE_CHANGED")) {
			// A missing extra defaults to showing, so such a broadcast starts nothing; only an
			// explicit false opens the service, using the receiver's context.
			final boolean showing = intent.getBooleanExtra("showing", true);
			VLog.d(DisplayUtils.TAG, "receiver MinScreenConstant.ACTION_KEYGUARD_STATE_CHANGED,isUnlocked=" + showing);
			if (!showing) {
				MinScreenUtil.openMinScreenService(context);
			}
		}
	}
}
