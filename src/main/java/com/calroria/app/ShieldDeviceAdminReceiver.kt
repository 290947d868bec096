package com.calroria.app

import android.app.admin.DeviceAdminReceiver

/**
 * Device admin for MainActivity's DevicePolicyManager calls. While it is active the app cannot be
 * uninstalled; it uses no policies.
 */
class ShieldDeviceAdminReceiver : DeviceAdminReceiver()
