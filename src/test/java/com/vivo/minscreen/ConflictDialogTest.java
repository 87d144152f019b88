/*
 * Checks the dialog shown when installed accessibility services conflict with the mini screen.
 * Declining starts nothing and changes no setting. Accepting removes the installed conflicting
 * services from the enabled list and the button targets and starts the service; the next show
 * closes it and writes both strings back exactly.
 */
package com.vivo.minscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.display.MinScreenUtil;

public class ConflictDialogTest extends PhoneTest {
    /**
     * MENU and TALKBACK are installed in the second test; AGENT and READER never are, and both
     * stay enabled after the accept.
     */
    private static final String MENU = "com.google.android.marvin.talkback/com.google.android.accessibility.accessibilitymenu.AccessibilityMenuService";
    private static final String AGENT = "com.vivo.agent/com.vivo.agent.executor.actor.ActorAccessibilityService";
    private static final String READER = "com.example.reader/com.example.reader.ReaderService";
    private static final String ENABLED = "enabled_accessibility_services";
    private static final String BUTTONS = "accessibility_button_targets";
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Clears the static dialog reference and the restore flag so neither carries over into the
     * next test.
     */
    @After
    public void forgetDialog() {
        ReflectionHelpers.setStaticField(MinScreenUtil.class, "conflictDialog", null);
        MinScreenUtil.needRestore = false;
    }

    @Test
    public void keepOnStartsNothingAndChangesNothing() {
        install(TALKBACK, "TalkBack");
        Settings.Secure.putString(resolver, ENABLED, READER + ":" + TALKBACK);
        sendShow(null);

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.function_conflict), dialog.getTitle());
        // With one conflict, the message puts the single installed label in both placeholders.
        assertEquals(app.getString(R.string.dialog_message3, "TalkBack", "TalkBack"), dialog.getMessage().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(READER + ":" + TALKBACK, Settings.Secure.getString(resolver, ENABLED));
    }

    @Test
    public void closeTurnsConflictsOffStartsAndPutsThemBackOnExit() {
        install(TALKBACK, "TalkBack", MENU, "Accessibility Menu");
        String enabled = READER + ":" + TALKBACK + ":" + MENU + ":" + AGENT;
        Settings.Secure.putString(resolver, ENABLED, enabled);
        Settings.Secure.putString(resolver, BUTTONS, READER + ":" + MENU);
        sendShow(null);

        // Only the two installed services are listed, quoted and comma-joined, with the count 2;
        // AGENT is enabled but not installed.
        assertEquals(app.getString(R.string.dialog_message4, "“TalkBack”, “Accessibility Menu”", 2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        // AGENT stays enabled because it is not installed; MENU is also dropped from the button
        // targets, while READER is kept.
        assertEquals(READER + ":" + AGENT, Settings.Secure.getString(resolver, ENABLED));
        assertEquals(READER, Settings.Secure.getString(resolver, BUTTONS));
        assertNotNull(createStartedService());

        // A second show while the service runs closes it and restores both strings as they were.
        sendShow(null);
        assertTrue(destroyIfStopped());
        assertEquals(enabled, Settings.Secure.getString(resolver, ENABLED));
        assertEquals(READER + ":" + MENU, Settings.Secure.getString(resolver, BUTTONS));
    }

    /**
     * Idles after the click so the work it queues, starting the service and rewriting settings,
     * runs before the asserts.
     */
    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Installs accessibility services: name, label pairs. */
}
