/*
 * Reads SIMs and JS calls from system properties and replays each call on the module. For every
 * call it prints the result or rejection, then each side effect Android would show: calls dialled,
 * activities started, and the service started or stopped. One service controller lives across
 * lines, so a later configure reaches an already running service as a new start, and a stop
 * destroys it. After the last line, a service still running is left to work for the given seconds.
 * Its calls from that time and its latest notification are then printed.
 */
package ru.obdadex.gatephone

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_PHONE_STATE
import android.app.Notification
import android.app.NotificationManager
import android.telecom.TelecomManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTelecomManager.OutgoingCallRecord

// The program's start (see README): plays the app's JavaScript and Android under Robolectric.
// -Dsims=label:number,...  the device's SIMs; -Dcalls=FILE  one JS call a line, a name and its
// arguments as a JSON array; -Dseconds=N  how long a service still running then works.
@RunWith(RobolectricTestRunner::class)
class GatePhoneExample {
  private val app = RuntimeEnvironment.getApplication()
  private val telecomManager = app.getSystemService(TelecomManager::class.java)!!
  private val telecom = shadowOf(telecomManager)
  private var service: ServiceController<GateCommandService>? = null

  @Test
  fun run() {
    val module = gatePhoneModule(app)
    shadowOf(app).grantPermissions(CALL_PHONE, READ_PHONE_STATE)
    // Each "label:number" entry becomes a SIM whose id counts from 1 in order, and the printed key
    // is the id the module's functions take.
    System.getProperty("sims", "").split(',').filter { it.isNotBlank() }.forEachIndexed { index, sim ->
      val handle = addSim(app, "${index + 1}", sim.substringBefore(':'), sim.substringAfter(':'))
      println("SIM ${handle.id} \"${sim.substringBefore(':')}\": key ${handle.componentName.flattenToString()}|${handle.id}")
    }
    for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
      // A line with no space has no arguments and parses as "[]"; JSON null becomes Kotlin null,
      // as JavaScript's null would reach the module.
      val json = JSONArray(line.substringAfter(' ', "[]"))
      val args = List(json.length()) { json.opt(it).takeUnless { value -> value == JSONObject.NULL } }
      // The count taken before the call lets printDialled show only the calls this line made.
      val dialled = telecom.allOutgoingCalls.size
      val result = try {
        "${module.call(line.substringBefore(' '), args)}"
      } catch (e: Exception) {
        "rejected: ${e.message}"
      }
      println("$line\n  -> $result")
      printDialled(dialled)
      // Drains every activity started by this line, since nextStartedActivity gives null once none
      // are left.
      generateSequence { shadowOf(app).nextStartedActivity }.forEach {
        println("  activity started: ${it.action} ${it.dataString ?: ""} ${it.extras ?: ""}")
      }
      shadowOf(app).nextStartedService?.let {
        println("  service started: ${it.component?.className}")
        // As Android does: a running service gets the new start, a stopped one is created first.
        service = (service ?: Robolectric.buildService(GateCommandService::class.java, it).create()).startCommand(0, 1)
      }
      shadowOf(app).nextStoppedService?.let {
        println("  service stopped: ${it.component?.className}")
        service?.destroy()
        service = null
      }
    }
    service?.let {
      // Without -Dseconds the service gets no extra time and is destroyed right after printing.
      val seconds = System.getProperty("seconds", "0").toLong()
      println("the service works for $seconds s")
      val dialled = telecom.allOutgoingCalls.size
      // Sleeps on this thread for the given seconds, then prints only what was dialled meanwhile.
      Thread.sleep(seconds * 1000)
      printDialled(dialled)
      val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
      println("  notification: ${notifications.lastOrNull()?.extras?.getString(Notification.EXTRA_TEXT)}")
      it.destroy()
    }
  }

  private fun printDialled(from: Int) = telecom.allOutgoingCalls.drop(from).forEach { call: OutgoingCallRecord ->
    val sim = call.phoneAccount?.let { "SIM ${it.id} \"${telecomManager.getPhoneAccount(it).label}\"" } ?: "the system's choice of SIM"
    println("  dialled ${call.address.scheme}:${call.address.schemeSpecificPart} on $sim")
  }
}
