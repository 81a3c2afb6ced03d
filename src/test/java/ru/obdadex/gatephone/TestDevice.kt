/*
 * gatePhoneModule gives a module whose appContext wraps the given context, which every JS call
 * reaches through. addSim registers a call-capable account with its number as a tel: address and
 * enables it, so both the module and the service see it as a usable SIM. The returned handle lets
 * tests compare it with a recorded call's account.
 */
package ru.obdadex.gatephone

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import expo.modules.kotlin.modules.AppContext
import org.robolectric.Shadows.shadowOf

// The host's part, shared by the tests and the example: the module as Expo creates it, and the
// device's SIMs, each under this component.

const val SIM_COMPONENT = "com.android.phone/com.android.phone.Telephony"

fun gatePhoneModule(context: Context) = ExpoGatePhoneModule().apply { appContext = AppContext(context) }

fun addSim(context: Context, id: String, label: String, number: String): PhoneAccountHandle {
  val telecom = context.getSystemService(TelecomManager::class.java)!!
  // The handle's id joined to SIM_COMPONENT with a bar, for example "…Telephony|2", is the key the
  // module's functions and the gates' phoneAccountId take.
  val handle = PhoneAccountHandle(ComponentName.unflattenFromString(SIM_COMPONENT)!!, id)
  telecom.registerPhoneAccount(
    PhoneAccount.builder(handle, label)
      .setAddress(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null))
      .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
      .build()
  )
  // The account is enabled in the shadow as well as registered, so it counts among the device's
  // usable accounts.
  shadowOf(telecom).enablePhoneAccount(handle, true)
  return handle
}
