/*
 * Runs GateCommandService end to end against a local FamilyCommandServer. Each test queues
 * commands on the server and configures the module with that server's address and gates. It then
 * starts the service from the intent the module asked Android to start. The service polls the
 * server, dials known gates and posts statuses, and results waits for them on the test thread. The
 * server and the service are shut down after every test, so no poll outlives its test.
 */
package ru.obdadex.gatephone

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_PHONE_STATE
import android.app.Notification
import android.app.NotificationManager
import android.telecom.TelecomManager
import familyserver.FamilyCommandServer
import java.time.Instant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class GateCommandServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Port 0 lets the system pick a free port, which start reads back through port() for the
   * configured address.
   */
  private val server = FamilyCommandServer(0, "secret")
  private lateinit var service: ServiceController<GateCommandService>

  @After
  fun stop() {
    // Tests that fail before start leave the lateinit unset, so it is checked before destroy; the
    // server always exists and is always stopped.
    if (::service.isInitialized) service.destroy()
    server.stop()
  }

  // As the app does it: configured through the module, then started by Android.
  private fun start(token: String = "secret") {
    gatePhoneModule(app).call("configureCommandService", listOf("https://localhost:${server.port()}/", token, GATES))
    // The service is built from the very intent the module started, so it sees whatever that
    // intent carries, and startCommand sets its work going.
    service = Robolectric.buildService(GateCommandService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
  }

  /**
   * By default a command expires a minute from now, so it is still valid when taken; passing a
   * past instant makes it expired.
   */
  private fun command(gateId: String, expiresAt: Instant = Instant.now().plusSeconds(60)) =
    server.add(JSONObject().put("gateId", gateId).put("gateName", "Дача").put("expiresAt", "$expiresAt").toString())

  private fun await(done: () -> Boolean) {
    // Polls every 50 ms for up to 15 s, then returns either way, so the caller's assertion fails
    // with the actual state instead of hanging.
    val deadline = System.currentTimeMillis() + 15_000
    while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(50)
  }

  // Each result as "{id} {status}", once `count` have come.
  private fun results(count: Int): List<String> {
    await { server.results.size >= count }
    // A stored result such as "3 {...\"status\":\"failed\"...}" becomes "3 failed": the id before
    // the first space and the status from the JSON after it.
    return server.results.map { "${it.substringBefore(' ')} ${JSONObject(it.substringAfter(' ')).getString("status")}" }
  }

  @Test
  fun dialsKnownGateOnItsSimAndReportsCompleted() {
    shadowOf(app).grantPermissions(CALL_PHONE, READ_PHONE_STATE)
    val sim = addSim(app, "2", "Home", "+79000000002")
    command("gate-1")
    start()
    // Gate-1's number "+7 900 111-22-33" in GATES is dialled cleaned as +79001112233, on the SIM
    // with id 2 that GATES names for it.
    assertEquals(listOf("1 calling", "1 completed"), results(2))
    val call = shadowOf(app.getSystemService(TelecomManager::class.java)).onlyOutgoingCall
    assertEquals("tel", call.address.scheme)
    assertEquals("+79001112233", call.address.schemeSpecificPart)
    assertEquals(sim, call.phoneAccount)
  }

  @Test
  fun skipsExpiredAndReportsUnknownGateAndRefusedDialFailed() {
    command("gate-1", Instant.now().minusSeconds(1))
    command("gate-9")
    command("gate-1")
    start()
    // No permissions are granted here. Command 1 is expired and gets no result, command 2 names a
    // gate missing from GATES and fails without calling, and command 3 reports calling and then
    // fails because dialling is refused.
    assertEquals(listOf("2 failed", "3 calling", "3 failed"), results(3))
    assertTrue(server.results[2].contains("Не разрешены исходящие звонки"))
  }

  @Test
  fun wrongTokenClearsConfigurationAndStops() {
    start(token = "stale")
    // The server answers the stale token with 401, which makes the service clear its configuration
    // and stop itself.
    await { !GateCommandService.isConfigured(app) }
    assertEquals(false, GateCommandService.isConfigured(app))
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
  }

  @Test
  fun showsNoConnectionAndStaysConfigured() {
    // With the server gone before the service starts, nothing answers its polls; the latest
    // notification then reports no connection and a retry, and the configuration is kept.
    server.stop()
    start()
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    val text = { notifications.allNotifications.lastOrNull()?.extras?.getString(Notification.EXTRA_TEXT) }
    await { text() == "Нет связи с сервером • повторяем" }
    assertEquals("Нет связи с сервером • повторяем", text())
    assertTrue(GateCommandService.isConfigured(app))
  }

  companion object {
    const val GATES = """[{"id":"gate-1","phoneNumber":"+7 900 111-22-33","phoneAccountId":"$SIM_COMPONENT|2"}]"""
  }
}
