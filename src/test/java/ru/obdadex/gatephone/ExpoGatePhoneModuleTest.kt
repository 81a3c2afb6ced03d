/*
 * Checks, under Robolectric, the functions the gate-phone module offers to JavaScript. Each one is
 * called by name with JS-like arguments, and the test then looks at what the shadowed Android
 * services recorded: registered SIM accounts, TelecomManager's outgoing calls, and the activities
 * and services started. Every test gets a fresh application, module and TelecomManager shadow from
 * the field initialisers. The @Before step grants both phone permissions, so each test denies only
 * what it checks. A rejection arrives as an exception whose message is the text JavaScript would
 * see, and rejection pulls that message out.
 */
package ru.obdadex.gatephone

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_PHONE_STATE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.PowerManager
import android.provider.Settings
import android.telecom.TelecomManager
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpoGatePhoneModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The module is built as in TestDevice, over this test's application, so the activities and
   * services it starts land on that application's shadow, where the tests read them.
   */
  private val module = gatePhoneModule(app)
  /**
   * Shadow of the application's TelecomManager: its lastOutgoingCall and allOutgoingCalls record
   * what placeCall dialled, giving the number and SIM without a real call.
   */
  private val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))

  @Before
  fun grantPhonePermissions() {
    shadowOf(app).grantPermissions(CALL_PHONE, READ_PHONE_STATE)
  }

  /**
   * The varargs become the list the module takes, so a null argument stays a null entry, as
   * JavaScript's null would, and the number of arguments must match the function's arity.
   */
  private fun call(name: String, vararg args: Any?) = module.call(name, args.toList())

  /**
   * Fails the test if the call returns normally, and otherwise gives only the thrown message,
   * which the tests compare with the user-facing text.
   */
  private fun rejection(name: String, vararg args: Any?): String? =
    assertThrows(Exception::class.java) { call(name, *args) }.message

  @Test
  fun listsSimsWithFallbackLabels() {
    addSim(app, "1", "Work", "+79000000001")
    addSim(app, "2", "", "+79000000002")
    // The second SIM's empty label comes back as "SIM 2", a fallback built from the account's id,
    // and each id joins the flattened component to the account id with a bar.
    assertEquals(
      listOf(
        mapOf("id" to "$SIM_COMPONENT|1", "label" to "Work", "address" to "+79000000001"),
        mapOf("id" to "$SIM_COMPONENT|2", "label" to "SIM 2", "address" to "+79000000002")
      ),
      call("listPhoneAccounts")
    )
  }

  @Test
  fun dialsCleanedNumberOnChosenSimOrSystemChoice() {
    val sim = addSim(app, "1", "Work", "+79000000001")
    // Spaces, brackets and dashes are dropped before dialling, so "+7 (900) 123-45-67" is placed
    // as tel:+79001234567 on the handle this test registered.
    assertEquals(true, call("placeCall", "+7 (900) 123-45-67", "$SIM_COMPONENT|1"))
    assertEquals("+79001234567", telecom.lastOutgoingCall.address.schemeSpecificPart)
    assertEquals(sim, telecom.lastOutgoingCall.phoneAccount)

    // With no SIM chosen, the system chooses, and READ_PHONE_STATE is not needed.
    shadowOf(app).denyPermissions(READ_PHONE_STATE)
    call("placeCall", "112", null)
    assertEquals("112", telecom.lastOutgoingCall.address.schemeSpecificPart)
    assertNull(telecom.lastOutgoingCall.phoneAccount)
  }

  @Test
  fun rejectsBadNumbersAndStaleSims() {
    addSim(app, "1", "Work", "+79000000001")
    assertEquals("Некорректный номер шлагбаума", rejection("placeCall", "1-2", null))
    assertEquals("Некорректный номер шлагбаума", rejection("placeCall", "8 900 +123", null))
    assertEquals("Выбранная SIM больше недоступна", rejection("placeCall", "112", "$SIM_COMPONENT|9"))
    // Each of the three rejections happens before dialling, since neither a malformed number nor
    // an id for an unregistered SIM leaves any recorded outgoing call.
    assertEquals(0, telecom.allOutgoingCalls.size)
  }

  @Test
  fun rejectsWithoutPermissions() {
    shadowOf(app).denyPermissions(CALL_PHONE, READ_PHONE_STATE)
    // listPhoneAccounts needs READ_PHONE_STATE and placeCall checks CALL_PHONE first; once
    // CALL_PHONE is granted, choosing a SIM still needs READ_PHONE_STATE, unlike the system-choice
    // call in the dialling test.
    assertEquals("Не выдано разрешение $READ_PHONE_STATE", rejection("listPhoneAccounts"))
    assertEquals("Не выдано разрешение $CALL_PHONE", rejection("placeCall", "112", null))
    shadowOf(app).grantPermissions(CALL_PHONE)
    assertEquals("Не выдано разрешение $READ_PHONE_STATE", rejection("placeCall", "112", "$SIM_COMPONENT|1"))
    assertEquals(0, telecom.allOutgoingCalls.size)
  }

  @Test
  fun readsAndRequestsBatteryExemption() {
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, call("isIgnoringBatteryOptimizations"))
    // With the exemption already granted the request still returns true and opens the per-app
    // request screen, addressed by a package: URI for this app.
    assertEquals(true, call("requestIgnoreBatteryOptimizations"))
    val request = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
    assertEquals("package:$PACKAGE", request.dataString)
  }

  @Test
  fun batteryRequestFallsBackToGeneralList() {
    // With checkActivities on, startActivity throws when nothing resolves the intent, so only the
    // general battery-optimization list registered here can open, and the module falls back to it.
    shadowOf(app).checkActivities(true)
    val settings = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "s"; name = "s.A" } }
    shadowOf(app.packageManager)
      .addResolveInfoForIntent(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), settings)
    call("requestIgnoreBatteryOptimizations")
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun opensAppAndNotificationSettings() {
    call("openAppSettings")
    val details = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
    assertEquals("package:$PACKAGE", details.dataString)
    // The notification settings screen gets the package as an extra rather than as the intent's
    // data URI.
    call("openNotificationSettings")
    val notifications = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.action)
    assertEquals(PACKAGE, notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }

  @Test
  fun configuresAndStartsCommandService() {
    // An HTTPS base address, a token and a JSON array of gates give true; the configuration is
    // then reported as stored, and GateCommandService is started.
    assertEquals(true, call("configureCommandService", "https://gates.example/", "token", "[]"))
    assertEquals(true, call("isCommandServiceConfigured"))
    assertEquals(GateCommandService::class.java.name, shadowOf(app).nextStartedService.component?.className)
  }

  @Test
  fun refusesPlainHttpAndGatesThatAreNoArray() {
    assertEquals("Фоновая служба требует HTTPS", rejection("configureCommandService", "http://gates.example", "token", "[]"))
    // A gates value that is a JSON object rather than an array throws JSONException itself, and
    // neither refusal stores a configuration or starts the service.
    assertThrows(JSONException::class.java) {
      call("configureCommandService", "https://gates.example", "token", "{\"id\":\"g1\"}")
    }
    assertEquals(false, call("isCommandServiceConfigured"))
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun stopClearsConfigurationAndStopsService() {
    call("configureCommandService", "https://gates.example", "token", "[]")
    // Stopping returns true, clears the stored configuration and asks Android to stop
    // GateCommandService.
    assertEquals(true, call("stopCommandService"))
    assertEquals(false, call("isCommandServiceConfigured"))
    assertEquals(GateCommandService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
  }

  @Test
  fun reportsWhetherServiceRuns() {
    // Creating the service without starting it is enough for isCommandServiceRunning to report
    // true, and destroying it makes it report false.
    val service = Robolectric.buildService(GateCommandService::class.java).create()
    assertEquals(true, call("isCommandServiceRunning"))
    service.destroy()
    assertFalse(call("isCommandServiceRunning") as Boolean)
  }

  companion object {
    const val PACKAGE = "ru.obdadex.filkinyshlakbaumy"
  }
}
