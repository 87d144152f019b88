package app.display;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import vivo.util.VLog;

/**
 * Accepting sets needRestore, then replaces the secure enabled-accessibility value with
 * services. On R or later, when talkBackHandled is set, it also writes the button targets.
 * Finally it starts the service.
 */
class EnableAccessibilityClickListener implements DialogInterface.OnClickListener {

    final String services;
    final ContentResolver resolver;
    final Context context;
    final Intent intent;

  @Override
    public void onClick(DialogInterface dialog, int which) {
        MinScreenUtil.needRestore = true;
        VLog.d("MinScreenUtil", "choose yes");
        VLog.d("MinScreenUtil", "settings: "+services);
        MinScreenUtil.putStringSettingForUser("android.provider.Settings$Secure", resolver, "enabled_accessibility_services", services);
        if (MinScreenUtil.isROrLater() && MinScreenUtil.talkBackHandled) {
            VLog.d("MinScreenUtil", "buttons: "+MinScreenUtil.buttonTargets.toString());
            MinScreenUtil.putStringSettingForUser("android.provider.Settings$Secure", resolver, "accessibility_button_targets", MinScreenUtil.buttonTargets.toString());
        }
        MinScreenUtil.startMinScreenService(context, intent);
    }

    EnableAccessibilityClickListener(String services, ContentResolver resolver, Context context, Intent intent) {
       this.services = services;
       this.resolver = resolver;
       this.context = context;
       this.intent = intent;
    }

}
