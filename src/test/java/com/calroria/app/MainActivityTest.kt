/*
 * Drives MainActivity under Robolectric through first-run setup, PIN login, PIN recovery, PIN
 * change, the shield toggle and admin removal. Each step is checked by its toast text, the
 * "calroria" preferences, and the intents and dialogs it produces. Helpers seed the preferences,
 * type into fields, then click and drain the main looper so that posted work such as toasts and
 * dialogs has run before an assertion. Admin and consent screens are never shown: the tests set
 * the shadowed DevicePolicyManager and VpnService state, then feed results back with
 * receiveResult.
 */
package com.calroria.app

import android.app.Activity
import android.app.AlertDialog
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The store the tests read and seed directly, through the keys "pin_hash",
     * "security_question_index", "security_answer_hash", "setup_complete" and "shield_active".
     */
    private val prefs = app.getSharedPreferences("calroria", Context.MODE_PRIVATE)
    private val admin = ComponentName(app, ShieldDeviceAdminReceiver::class.java)
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)

    /**
     * setup() runs create, start and resume, so the first screen is built and visible when this
     * returns.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** A finished setup with PIN 1234 and "Paris" as the answer to question 1. */
    private fun launchAfterSetup(): MainActivity {
        // Hex SHA-256 of the string's bytes, two lowercase digits per byte, so 32 bytes give 64
        // characters. The seeded hashes match only if MainActivity hashes the same way.
        fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // The answer hash is made from lowercase "paris". The recovery test later types "  PARIS "
        // and expects success, so it passes only if the typed answer is trimmed and lowercased
        // before hashing.
        prefs.edit().putBoolean("setup_complete", true).putString("pin_hash", sha256("1234"))
            .putInt("security_question_index", 1).putString("security_answer_hash", sha256("paris"))
            .apply()
        return launch()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.tap(id: Int) {
        findViewById<Button>(id).performClick()
        // The click can post work, so draining the main looper makes its toasts, dialogs and
        // started intents visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun login(activity: Activity, pin: String) {
        activity.type(R.id.pin_input, pin)
        activity.tap(R.id.unlock_button)
    }

    /**
     * Checks both sides of a PIN change. The old PIN gets "Wrong PIN." and no dashboard, and only
     * the new PIN opens the dashboard, which the shield toggle marks.
     */
    private fun assertOnlyNewPinOpens(activity: Activity, old: String, new: String) {
        login(activity, old)
        assertEquals("Wrong PIN.", ShadowToast.getTextOfLatestToast())
        login(activity, new)
        assertNotNull(activity.findViewById(R.id.shield_toggle))
    }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Fills a new-PIN dialog's two fields and saves. */
    private fun AlertDialog.savePin(pin: String, confirm: String) {
        // The dialog's custom view is expected to be a group whose first two children are the
        // new-PIN field and the confirm field, in that order.
        val fields = shadowOf(this).view as ViewGroup
        (fields.getChildAt(0) as EditText).setText(pin)
        (fields.getChildAt(1) as EditText).setText(confirm)
        press(DialogInterface.BUTTON_POSITIVE)
    }

    /**
     * Each call takes the next started-service intent off Robolectric's queue, so calls must
     * follow the order in which the services were started.
     */
    private fun nextService(): Intent = shadowOf(app).nextStartedService

    @Test
    fun setupRejectsBadInputThenGrantsAdminVpnAndFinishes() {
        val activity = launch()
        val spinner = activity.findViewById<Spinner>(R.id.security_question_spinner)
        // Each form breaks exactly one rule: PIN length, then match, then question, then answer.
        // Spinner index 0 is the choice that counts as no question.
        for ((form, message) in listOf(
            listOf("123", "123", "1", "Paris") to "PIN must be at least 4 digits.",
            listOf("1234", "1235", "1", "Paris") to "PINs do not match.",
            listOf("1234", "1234", "0", "Paris") to "Please select a security question.",
            listOf("1234", "1234", "1", " P ") to "Please enter an answer to your security question."
        )) {
            activity.type(R.id.pin_input, form[0])
            activity.type(R.id.confirm_pin_input, form[1])
            spinner.setSelection(form[2].toInt())
            activity.type(R.id.security_answer_input, form[3])
            activity.tap(R.id.activate_button)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            // A rejected form must save nothing, so the PIN hash is still absent after every
            // round.
            assertNull(prefs.getString("pin_hash", null))
        }

        // Only the answer changes, so the form sent is PIN "1234" twice, question 1 and answer
        // "Paris", left over from the last round.
        activity.type(R.id.security_answer_input, "Paris")
        activity.tap(R.id.activate_button)
        assertNotNull(prefs.getString("pin_hash", null))
        assertEquals(1, prefs.getInt("security_question_index", 0))
        // Setup asks for device admin first; the VPN consent request comes only after the admin
        // result.
        val adminRequest = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminRequest.intent.action)
        assertEquals(admin, adminRequest.intent.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        // Confirms that the manifest registers exactly one receiver in this package for
        // ACTION_DEVICE_ADMIN_ENABLED, and that it is ShieldDeviceAdminReceiver. single() throws
        // on zero or several.
        val registered = app.packageManager.queryBroadcastReceivers(
            Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.packageName), 0)
        assertEquals(admin.className, registered.single().activityInfo.name)

        shadowOf(activity).receiveResult(adminRequest.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Device Admin is required to prevent uninstalling. Please try again.",
            ShadowToast.getTextOfLatestToast())
        // The shadowed manager must report the admin active before RESULT_OK is delivered, or the
        // step is not passed.
        shadowOf(dpm).setActiveAdmin(admin)
        shadowOf(activity).receiveResult(adminRequest.intent, Activity.RESULT_OK, null)
        val vpnRequest = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.VPN_REQUEST_CODE, vpnRequest.requestCode)

        shadowOf(activity).receiveResult(vpnRequest.intent, Activity.RESULT_CANCELED, null)
        assertEquals("VPN permission is needed to block TikTok. Please try again.",
            ShadowToast.getTextOfLatestToast())
        // VpnService.prepare returning null means consent is held, so the RESULT_OK below leads on
        // instead of asking again.
        ShadowVpnService.setPrepareResult(null) // consent is now held
        shadowOf(activity).receiveResult(vpnRequest.intent, Activity.RESULT_OK, null)
        assertEquals("Last step - Accessibility Service", shadowOf(dialog()).title)
        // The neutral button ends setup: both flags are saved, START_VPN goes to the service, and
        // the activity finishes.
        dialog().press(DialogInterface.BUTTON_NEUTRAL)

        assertTrue(prefs.getBoolean("setup_complete", false))
        assertTrue(prefs.getBoolean("shield_active", false))
        assertEquals("com.calroria.app.START_VPN", nextService().action)
        assertEquals("CalroRia is active. Open this app anytime to manage protection.",
            ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginOpensDashboardOnlyWithTheRightPin() {
        val activity = launchAfterSetup()
        // "shield_active" was never written, so this checks that a missing flag reads as active.
        assertEquals("Protection: ACTIVE", activity.findViewById<TextView>(R.id.status_text).text.toString())

        login(activity, "9999")
        assertEquals("Wrong PIN.", ShadowToast.getTextOfLatestToast())
        // A wrong PIN clears the field and leaves the login screen up, which the absent shield
        // toggle confirms.
        assertEquals("", activity.findViewById<EditText>(R.id.pin_input).text.toString())
        assertNull(activity.findViewById(R.id.shield_toggle))

        login(activity, "1234")
        assertNotNull(activity.findViewById(R.id.shield_toggle))
    }

    @Test
    fun forgotPinAnswerLeadsToANewPin() {
        val activity = launchAfterSetup()
        activity.tap(R.id.forgot_pin_button)
        assertEquals("What city were you born in?", shadowOf(dialog()).message)
        (shadowOf(dialog()).view as EditText).setText("Lyon")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Wrong answer. Please try again.", ShadowToast.getTextOfLatestToast())

        activity.tap(R.id.forgot_pin_button)
        (shadowOf(dialog()).view as EditText).setText("  PARIS ")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        // "  PARIS " matches the stored "paris" hash once spaces and case are dropped, which opens
        // the new-PIN dialog.
        assertEquals("Set New PIN", shadowOf(dialog()).title)
        dialog().savePin("5678", "5678")
        assertEquals("PIN updated. Please log in.", ShadowToast.getTextOfLatestToast())

        assertOnlyNewPinOpens(activity, "1234", "5678")
    }

    @Test
    fun toggleStopsAndStartsTheShield() {
        val activity = launchAfterSetup()
        login(activity, "1234")
        val toggle = activity.findViewById<Switch>(R.id.shield_toggle)
        assertTrue(toggle.isChecked)

        // Setting isChecked fires the switch's listener at once, so the flag and the STOP_VPN
        // intent are checked with no looper idle.
        toggle.isChecked = false
        assertFalse(prefs.getBoolean("shield_active", true))
        assertEquals("com.calroria.app.STOP_VPN", nextService().action)
        // A fresh activity reads the saved flag, so its login screen reports OFF.
        assertEquals("Protection: OFF", launch().findViewById<TextView>(R.id.status_text).text.toString())

        // Consent is not held yet: declining it turns protection back off.
        toggle.isChecked = true
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        // A declined consent both unchecks the switch and writes the flag back to false, and it
        // sends a second STOP_VPN.
        assertFalse(toggle.isChecked)
        assertFalse(prefs.getBoolean("shield_active", true))
        assertEquals("com.calroria.app.STOP_VPN", nextService().action)

        toggle.isChecked = true
        // The flag is stored as soon as the switch turns on, before the consent result comes back.
        assertTrue(prefs.getBoolean("shield_active", false))
        ShadowVpnService.setPrepareResult(null) // granted
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val start = nextService()
        assertEquals("com.calroria.app.START_VPN", start.action)
        assertEquals(ShieldVpnService::class.java.name, start.component!!.className)
        // Unlike setup, turning the shield on from the dashboard shows no accessibility dialog and
        // keeps the activity open.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun changePinNeedsALongConfirmedPin() {
        val activity = launchAfterSetup()
        login(activity, "1234")
        activity.tap(R.id.change_pin_button)
        // "12" fails the four-digit minimum. A new dialog is opened for each attempt by tapping
        // change_pin_button again.
        dialog().savePin("12", "12")
        assertEquals("PIN must be at least 4 digits.", ShadowToast.getTextOfLatestToast())
        activity.tap(R.id.change_pin_button)
        dialog().savePin("4321", "4322")
        assertEquals("PINs don't match.", ShadowToast.getTextOfLatestToast())
        activity.tap(R.id.change_pin_button)
        dialog().savePin("4321", "4321")
        assertEquals("PIN updated.", ShadowToast.getTextOfLatestToast())

        // A new activity shows that the new PIN was saved to preferences and not just held by the
        // running activity.
        assertOnlyNewPinOpens(launch(), "1234", "4321")
    }

    @Test
    fun removeProtectionDropsDeviceAdmin() {
        // The admin is made active before launch so that removal has something to drop.
        shadowOf(dpm).setActiveAdmin(admin)
        val activity = launchAfterSetup()
        login(activity, "1234")
        activity.tap(R.id.remove_admin_button)
        assertEquals("Remove Protection", shadowOf(dialog()).title)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        // Confirming the dialog must leave the manager reporting the admin inactive.
        assertFalse(dpm.isAdminActive(admin))
    }
}
