/*
 * Exposes Android calling, battery-optimization and settings screens, plus control of
 * GateCommandService, to JavaScript as the Expo module ExpoGatePhone. Every function except
 * isCommandServiceRunning first takes the React context and throws if it is absent.
 * listPhoneAccounts returns ids built by accountKey, and placeCall matches a passed key against
 * those same keys to choose the SIM, so JS should pass back an id it got from listPhoneAccounts.
 * Permission checks go through requirePermission, which throws rather than prompting.
 */
package ru.obdadex.gatephone

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoGatePhoneModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ExpoGatePhone")

    AsyncFunction("listPhoneAccounts") {
      val context = appContext.reactContext ?: throw IllegalStateException("Контекст Android недоступен")
      requirePermission(context, Manifest.permission.READ_PHONE_STATE)
      val telecom = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
      // The label falls back to a 1-based position, so the second unnamed account shows as "SIM
      // 2". A failing getPhoneAccount becomes null, so one bad account does not abort the whole
      // list.
      telecom.callCapablePhoneAccounts.mapIndexed { index, handle ->
        val account = runCatching { telecom.getPhoneAccount(handle) }.getOrNull()
        mapOf(
          "id" to accountKey(handle),
          "label" to (account?.label?.toString()?.takeIf { it.isNotBlank() } ?: "SIM ${index + 1}"),
          "address" to (account?.address?.schemeSpecificPart ?: "")
        )
      }
    }

    AsyncFunction("placeCall") { phone: String, simKey: String? ->
      val context = appContext.reactContext ?: throw IllegalStateException("Контекст Android недоступен")
      requirePermission(context, Manifest.permission.CALL_PHONE)
      // Filtering turns "+7 (912) 345-67-89" into "+79123456789", which passes the 3 to 20 digit
      // check. A plus left mid-number, as in "12+34", survives filtering but fails the regex.
      val clean = phone.filter { it.isDigit() || it == '+' }
      require(clean.matches(Regex("^\\+?[0-9]{3,20}$"))) { "Некорректный номер шлагбаума" }
      val telecom = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
      val extras = Bundle()
      // A null or blank key leaves the extras empty, so the system picks the account. Choosing a
      // specific SIM also needs READ_PHONE_STATE, because it reads the account list.
      if (!simKey.isNullOrBlank()) {
        requirePermission(context, Manifest.permission.READ_PHONE_STATE)
        // Keys are rebuilt from the current accounts on every call, so a SIM removed since listing
        // raises an error instead of reaching placeCall.
        val handle = telecom.callCapablePhoneAccounts.firstOrNull { accountKey(it) == simKey }
          ?: throw IllegalArgumentException("Выбранная SIM больше недоступна")
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
      }
      telecom.placeCall(Uri.fromParts(PhoneAccount.SCHEME_TEL, clean, null), extras)
      true
    }

    AsyncFunction("isIgnoringBatteryOptimizations") {
      val context = appContext.reactContext ?: throw IllegalStateException("Контекст Android недоступен")
      val manager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      manager.isIgnoringBatteryOptimizations(context.packageName)
    }

    AsyncFunction("requestIgnoreBatteryOptimizations") {
      val context = appContext.reactContext ?: throw IllegalStateException("Контекст Android недоступен")
      val intent = Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:${context.packageName}")
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // If the direct per-app request cannot be started, the general battery-optimization list is
      // opened instead. A failure in that fallback is not caught and reaches the caller.
      runCatching { context.startActivity(intent) }
        .onFailure { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
      true
    }

    AsyncFunction("openAppSettings") {
      val context = appContext.reactContext ?: throw IllegalStateException("Контекст Android недоступен")
      context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
      true
    }

    AsyncFunction("openNotificationSettings") {
      val context = appContext.reactContext ?: throw IllegalStateException("Контекст Android недоступен")
      context.startActivity(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
      true
    }

    AsyncFunction("configureCommandService") { baseUrl: String, token: String, gatesJson: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("Контекст Android недоступен")
      // The URL, token and gates JSON pass through unchanged; this module does not parse or
      // validate them.
      GateCommandService.configure(context, baseUrl, token, gatesJson)
      true
    }

    AsyncFunction("stopCommandService") {
      val context = appContext.reactContext ?: throw IllegalStateException("Контекст Android недоступен")
      // The stored configuration is cleared before the service is stopped.
      GateCommandService.clearConfiguration(context)
      context.stopService(Intent(context, GateCommandService::class.java))
      true
    }

    AsyncFunction("isCommandServiceConfigured") {
      val context = appContext.reactContext ?: throw IllegalStateException("Контекст Android недоступен")
      GateCommandService.isConfigured(context)
    }

    AsyncFunction("isCommandServiceRunning") {
      // This is the only function that needs no context, since it asks the service class directly.
      GateCommandService.isRunning()
    }
  }

  /**
   * This only checks the permission and never requests it, so JS must obtain it beforehand. The
   * exception message names the missing permission.
   */
  private fun requirePermission(context: Context, permission: String) {
    if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
      throw SecurityException("Не выдано разрешение $permission")
    }
  }

  // Identifies a phone account by its component and id, as exposed to JS.
  private fun accountKey(handle: PhoneAccountHandle): String =
    "${handle.componentName.flattenToString()}|${handle.id}"
}
