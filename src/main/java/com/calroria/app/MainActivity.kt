/*
 * Walks a parent through a first-run chain: a PIN and security question, then device admin
 * consent, then VPN consent, then an accessibility prompt. After that, a PIN-gated dashboard
 * controls the shield. Each consent step is launched with startActivityForResult and continues in
 * onActivityResult, which calls the next step, so the order is admin, VPN, accessibility dialog,
 * then completeSetup. The dashboard toggle writes shield_active and starts or stops
 * ShieldVpnService through action strings. PINs and security answers are stored as hex SHA-256
 * digests and checked by hashing the input again and comparing strings.
 */
package com.calroria.app

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.security.MessageDigest

/**
 * One activity swaps layouts with setContentView for setup, login and dashboard. All state lives
 * in the "calroria" preferences file, under the keys used below.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Both are assigned at the top of onCreate, before any screen is built, because admin checks,
     * consent requests and admin removal all read them; touching either earlier would throw.
     */
    private lateinit var dpm: DevicePolicyManager
    private lateinit var adminComponent: ComponentName

    companion object {
        const val VPN_REQUEST_CODE = 100
        const val ADMIN_REQUEST_CODE = 101

        /**
         * Index 0 is a placeholder prompt rather than a question, so setup rejects position 0 and
         * the forgot-PIN dialog treats a stored index below 1 as unset. Only the index is saved,
         * so reordering or inserting entries changes which question an existing install shows.
         */
        val SECURITY_QUESTIONS = arrayOf(
            "Select a security question...",
            "What city were you born in?",
            "What is your mother's maiden name?",
            "What was the name of your first pet?",
            "What is your favourite movie?",
            "What street did you grow up on?"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponent = ComponentName(this, ShieldDeviceAdminReceiver::class.java)

        val prefs = getSharedPreferences("calroria", Context.MODE_PRIVATE)
        val setupComplete = prefs.getBoolean("setup_complete", false)

        // setup_complete is written only by completeSetup at the end of the chain, so an install
        // that stopped partway, for example after a declined consent, returns to setup, and a new
        // PIN entered there overwrites the saved hash.
        if (!setupComplete) {
            showSetupScreen()
        } else {
            showLoginScreen()
        }
    }

    // ── Setup ─────────────────────────────────────────────────────────────

    private fun showSetupScreen() {
        setContentView(R.layout.activity_setup)

        val pinInput = findViewById<EditText>(R.id.pin_input)
        val confirmInput = findViewById<EditText>(R.id.confirm_pin_input)
        val activateBtn = findViewById<Button>(R.id.activate_button)
        val questionSpinner = findViewById<Spinner>(R.id.security_question_spinner)
        val answerInput = findViewById<EditText>(R.id.security_answer_input)

        // Populate security question spinner
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, SECURITY_QUESTIONS)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        questionSpinner.adapter = adapter

        activateBtn.setOnClickListener {
            val pin = pinInput.text.toString()
            val confirm = confirmInput.text.toString()
            val questionIndex = questionSpinner.selectedItemPosition
            val answer = answerInput.text.toString().trim()

            // Checks run in order and only the first failure is shown; for example, "12" with
            // confirmation "13" reports the length rule, not the mismatch. The length test counts
            // characters, so any four characters pass this check.
            when {
                pin.length < 4 -> toast("PIN must be at least 4 digits.")
                pin != confirm -> toast("PINs do not match.")
                questionIndex == 0 -> toast("Please select a security question.")
                answer.length < 2 -> toast("Please enter an answer to your security question.")
                else -> {
                    // The hashes are written before any consent screen, so they stay saved even if
                    // the parent later declines admin or VPN.
                    savePin(pin)
                    saveSecurityQuestion(questionIndex, answer)
                    requestDeviceAdmin()
                }
            }
        }
    }

    private fun requestDeviceAdmin() {
        // If admin is already active, as when setup is re-run, no consent screen is shown and the
        // chain moves straight on to VPN.
        if (dpm.isAdminActive(adminComponent)) {
            requestVpn()
            return
        }
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
            putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
            putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "Prevents your child from uninstalling CalroRia.")
        }
        startActivityForResult(intent, ADMIN_REQUEST_CODE)
    }

    private fun requestVpn() {
        // prepare returns null when this app already holds VPN consent; then there is no result
        // round trip and the accessibility step is shown directly.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, VPN_REQUEST_CODE)
        } else {
            showAccessibilityStep()
        }
    }

    private fun showAccessibilityStep() {
        // Because the dialog cannot be cancelled, it stays until a button is pressed; Finish is
        // the only route from here to completeSetup.
        AlertDialog.Builder(this)
            .setTitle("Last step - Accessibility Service")
            .setMessage(
                "To block YouTube Shorts inside the YouTube app:\n\n" +
                "1. Tap 'Open Settings'\n" +
                "2. Find CalroRia in the list\n" +
                "3. Tap the toggle ON and tap Allow\n\n" +
                "When done, come back here and tap 'Finish'."
            )
            .setPositiveButton("Open Settings") { _, _ ->
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
            .setNeutralButton("Finish") { _, _ ->
                completeSetup()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Both setup and startShield launch consent with VPN_REQUEST_CODE, so either path returns
     * here; setup_complete tells them apart.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            VPN_REQUEST_CODE -> {
                val prefs = getSharedPreferences("calroria", Context.MODE_PRIVATE)
                // On the dashboard path, a granted consent loops back into startShield, which now
                // finds prepare returning null and starts the service.
                val fromDashboard = prefs.getBoolean("setup_complete", false)
                if (resultCode == RESULT_OK) {
                    if (fromDashboard) startShield() else showAccessibilityStep()
                } else {
                    if (fromDashboard) {
                        // Setting isChecked to false also fires the dashboard toggle listener,
                        // which writes false again and sends the stop action. The safe call covers
                        // the case where the dashboard layout, and so the switch, is not on
                        // screen.
                        prefs.edit().putBoolean("shield_active", false).apply()
                        findViewById<Switch>(R.id.shield_toggle)?.isChecked = false
                    }
                    toast("VPN permission is needed to block TikTok. Please try again.")
                }
            }
            ADMIN_REQUEST_CODE -> {
                // The admin state is checked directly instead of resultCode, so an already-active
                // admin still moves on to the VPN step.
                if (dpm.isAdminActive(adminComponent)) requestVpn()
                else toast("Device Admin is required to prevent uninstalling. Please try again.")
            }
        }
    }

    private fun completeSetup() {
        // Both flags are written before startShield, so if that call launches VPN consent,
        // onActivityResult sees setup_complete as true and takes the dashboard branch.
        getSharedPreferences("calroria", Context.MODE_PRIVATE).edit()
            .putBoolean("setup_complete", true)
            .putBoolean("shield_active", true)
            .apply()
        startShield()
        toast("CalroRia is active. Open this app anytime to manage protection.")
        finish()
    }

    // ── Login ─────────────────────────────────────────────────────────────

    private fun showLoginScreen() {
        setContentView(R.layout.activity_main)

        val pinInput = findViewById<EditText>(R.id.pin_input)
        val unlockBtn = findViewById<Button>(R.id.unlock_button)
        val forgotBtn = findViewById<Button>(R.id.forgot_pin_button)
        val statusText = findViewById<TextView>(R.id.status_text)

        val prefs = getSharedPreferences("calroria", Context.MODE_PRIVATE)
        // The default of true matches the dashboard toggle's default. The label reflects only the
        // stored flag, not whether the service is actually running.
        val active = prefs.getBoolean("shield_active", true)
        statusText.text = if (active) "Protection: ACTIVE" else "Protection: OFF"
        // The ARGB literals are Long values above Int.MAX_VALUE, so toInt keeps their bits as the
        // negative Int colour that setTextColor expects.
        statusText.setTextColor(if (active) 0xFF4CAF50.toInt() else 0xFF999999.toInt())

        unlockBtn.setOnClickListener {
            val entered = pinInput.text.toString()
            // A wrong PIN only clears the field; no failed attempts are counted here.
            if (verifyPin(entered)) showDashboard()
            else { toast("Wrong PIN."); pinInput.text.clear() }
        }

        forgotBtn.setOnClickListener {
            showForgotPinDialog()
        }
    }

    // ── Forgot PIN ────────────────────────────────────────────────────────

    private fun showForgotPinDialog() {
        val prefs = getSharedPreferences("calroria", Context.MODE_PRIVATE)
        // A default of -1 means no question was ever saved, and the range check below rejects it.
        val questionIndex = prefs.getInt("security_question_index", -1)

        if (questionIndex < 1 || questionIndex >= SECURITY_QUESTIONS.size) {
            toast("No security question was set. Contact support.")
            return
        }

        val question = SECURITY_QUESTIONS[questionIndex]
        val answerInput = EditText(this).apply {
            hint = "Your answer"
            textSize = 16f
            setPadding(48, 32, 48, 32)
        }

        AlertDialog.Builder(this)
            .setTitle("Forgot PIN")
            .setMessage(question)
            .setView(answerInput)
            .setPositiveButton("Verify") { _, _ ->
                val answer = answerInput.text.toString().trim()
                // The answer is trimmed here and lowercased in verifySecurityAnswer, matching how
                // it was saved, so "Paris " entered later matches "paris" given at setup.
                if (verifySecurityAnswer(answer)) {
                    showResetPinDialog()
                } else {
                    toast("Wrong answer. Please try again.")
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showResetPinDialog() {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 16)
        }
        val newPinInput = EditText(this).apply {
            hint = "New PIN"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            maxLines = 1
            textSize = 18f
        }
        val confirmInput = EditText(this).apply {
            hint = "Confirm new PIN"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            maxLines = 1
            textSize = 18f
        }
        layout.addView(newPinInput)
        layout.addView(confirmInput)

        // A Save with invalid input shows a toast, and the dialog still closes because AlertDialog
        // buttons dismiss it by default, so the parent must start again from Forgot PIN.
        AlertDialog.Builder(this)
            .setTitle("Set New PIN")
            .setView(layout)
            .setPositiveButton("Save") { _, _ ->
                val newPin = newPinInput.text.toString()
                val confirm = confirmInput.text.toString()
                when {
                    newPin.length < 4 -> toast("PIN must be at least 4 digits.")
                    newPin != confirm -> toast("PINs don't match.")
                    else -> {
                        savePin(newPin)
                        toast("PIN updated. Please log in.")
                        // The login layout is inflated again, so the parent must unlock with the
                        // new PIN before reaching the dashboard.
                        showLoginScreen()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .setCancelable(false)
            .show()
    }

    // ── Dashboard ─────────────────────────────────────────────────────────

    private fun showDashboard() {
        setContentView(R.layout.activity_dashboard)

        val prefs = getSharedPreferences("calroria", Context.MODE_PRIVATE)
        val toggle = findViewById<Switch>(R.id.shield_toggle)
        val changePinBtn = findViewById<Button>(R.id.change_pin_button)
        val removeBtn = findViewById<Button>(R.id.remove_admin_button)

        // The saved state is applied before the listener is attached, so showing the dashboard
        // does not start or stop the shield by itself.
        toggle.isChecked = prefs.getBoolean("shield_active", true)
        toggle.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("shield_active", checked).apply()
            if (checked) startShield() else stopShield()
        }

        changePinBtn.setOnClickListener {
            showChangePinDialog()
        }

        removeBtn.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Remove Protection")
                .setMessage("This allows your child to uninstall CalroRia. Are you sure?")
                .setPositiveButton("Yes, Remove") { _, _ ->
                    dpm.removeActiveAdmin(adminComponent)
                    toast("Protection removed. App can now be uninstalled.")
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    private fun showChangePinDialog() {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 16)
        }
        val newPinInput = EditText(this).apply {
            hint = "New PIN"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            maxLines = 1
            textSize = 18f
        }
        val confirmInput = EditText(this).apply {
            hint = "Confirm new PIN"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            maxLines = 1
            textSize = 18f
        }
        layout.addView(newPinInput)
        layout.addView(confirmInput)

        AlertDialog.Builder(this)
            .setTitle("Change Parent PIN")
            .setView(layout)
            .setPositiveButton("Save") { _, _ ->
                val newPin = newPinInput.text.toString()
                val confirm = confirmInput.text.toString()
                when {
                    newPin.length < 4 -> toast("PIN must be at least 4 digits.")
                    newPin != confirm -> toast("PINs don't match.")
                    else -> {
                        // Unlike the forgot-PIN reset, the dashboard stays open after a change and
                        // no new login is needed.
                        savePin(newPin)
                        toast("PIN updated.")
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ── Shield control ────────────────────────────────────────────────────

    private fun startShield() {
        // This performs the same consent check as requestVpn, but because setup_complete is
        // already true at this point, the result returns here through onActivityResult.
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent != null) {
            startActivityForResult(vpnIntent, VPN_REQUEST_CODE)
        } else {
            val svc = Intent(this, ShieldVpnService::class.java).apply {
                action = "com.calroria.app.START_VPN"
            }
            // A service started this way must call startForeground shortly after it starts, or the
            // system stops it.
            startForegroundService(svc)
        }
    }

    private fun stopShield() {
        val svc = Intent(this, ShieldVpnService::class.java).apply {
            action = "com.calroria.app.STOP_VPN"
        }
        // The stop request is sent as an action to the same service instead of calling
        // stopService, so the service's own start handling receives it.
        startService(svc)
    }

    // ── PIN helpers ───────────────────────────────────────────────────────

    private fun savePin(pin: String) {
        getSharedPreferences("calroria", Context.MODE_PRIVATE)
            .edit().putString("pin_hash", sha256(pin)).apply()
    }

    private fun verifyPin(pin: String): Boolean {
        val stored = getSharedPreferences("calroria", Context.MODE_PRIVATE)
            .getString("pin_hash", null) ?: return false
        return sha256(pin) == stored
    }

    private fun saveSecurityQuestion(index: Int, answer: String) {
        getSharedPreferences("calroria", Context.MODE_PRIVATE).edit()
            .putInt("security_question_index", index)
            .putString("security_answer_hash", sha256(answer.lowercase()))
            .apply()
    }

    private fun verifySecurityAnswer(answer: String): Boolean {
        val stored = getSharedPreferences("calroria", Context.MODE_PRIVATE)
            .getString("security_answer_hash", null) ?: return false
        return sha256(answer.lowercase()) == stored
    }

    private fun sha256(input: String): String {
        // Kotlin's toByteArray encodes as UTF-8, so the same text always gives the same digest.
        // The 32 digest bytes become 64 hex characters; a negative byte such as -1 is formatted as
        // "ff" because the formatter treats a Byte argument as unsigned for %x.
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Uses the short duration, so the messages above stay on screen only briefly.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
