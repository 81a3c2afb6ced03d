/*
 * Runs a foreground Android service that repeatedly asks an HTTPS command API for a pending
 * command and, for each unexpired one, dials the matching gate's phone number through
 * TelecomManager, reporting progress back to the server. The companion's configure stores the API
 * URL, token and gates JSON in private SharedPreferences and starts the service. onStartCommand
 * submits pollLoop once to a single background thread, and pollLoop calls pollOnce every 500 ms
 * until the service is destroyed or the configuration is cleared. The running flag, the
 * preferences and the notification are shared between the main thread and that worker; a 401
 * response wipes the preferences and stops everything.
 */
package ru.obdadex.gatephone

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class GateCommandService : Service() {
    /**
     * The body comes from inputStream on 2xx and from errorStream otherwise, and is null when that
     * stream is absent.
     */
    private data class HttpResponse(val status: Int, val body: String?)

    /**
     * Ensures at most one pollLoop is ever submitted; onDestroy clears it so the loop ends at its
     * next check.
     */
    private val running = AtomicBoolean(false)
    /**
     * shutdownNow interrupts this single worker thread, and pollLoop treats that interruption as
     * the signal to return.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()
        serviceRunning = true
        createNotificationChannel()
        /**
         * On API 34 and above the special-use type is passed explicitly; either branch satisfies
         * the startForeground call expected after startForegroundService.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(NOTIFICATION_ID, buildNotification())
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without both a URL and a token there is nothing to poll, so the service stops and asks
        // not to be recreated.
        if (!isConfigured(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated starts, such as configure calling start again, do not spawn a second loop; the
        // existing loop rereads the preferences on every pass.
        if (running.compareAndSet(false, true)) {
            executor.execute { pollLoop() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        serviceRunning = false
        running.set(false)
        executor.shutdownNow()
        super.onDestroy()
    }

    private fun pollLoop() {
        // isConfigured is rechecked on every pass, so clearConfiguration, including the one after
        // a 401, ends the loop.
        while (running.get() && isConfigured(this)) {
            try {
                pollOnce()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return
            } catch (e: Exception) {
                updateNotification("Нет связи с сервером • повторяем")
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return
            }
        }
    }

    private fun pollOnce() {
        val preferences = preferences(this)
        // If the URL or token has vanished, this pass does nothing and pollLoop's own check ends
        // the loop.
        val apiUrl = preferences.getString(KEY_API_URL, null)?.trimEnd('/') ?: return
        val token = preferences.getString(KEY_TOKEN, null) ?: return
        val pending = request("GET", "$apiUrl/v1/commands/pending?wait=20", token, null)
        // The notification returns to the ready text after any HTTP response, including error
        // statuses.
        updateNotification("Телефон готов принимать команды семьи")

        // A rejected token removes every stored key, gates included, so pollLoop exits and the
        // service stops.
        if (pending.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            clearConfiguration(this)
            stopSelf()
            return
        }
        // 204, any non-2xx status or an empty body means there is no command; the loop simply
        // polls again.
        if (pending.status == HttpURLConnection.HTTP_NO_CONTENT || pending.status !in 200..299 || pending.body.isNullOrBlank()) {
            return
        }

        // getString throws when id, gateId or expiresAt is missing, and Instant.parse needs an
        // ISO-8601 instant; these failures reach pollLoop without any result being posted.
        val command = JSONObject(pending.body)
        val commandId = command.getString("id")
        val gateId = command.getString("gateId")
        val expiresAt = Instant.parse(command.getString("expiresAt"))
        // A command whose expiresAt is now or earlier is dropped without reporting a result.
        if (!expiresAt.isAfter(Instant.now())) {
            return
        }

        val gates = preferences.getString(KEY_GATES, "[]") ?: "[]"
        val gate = findGate(gates, gateId)
        if (gate == null) {
            // An unknown gate is reported as failed and nothing is dialed.
            postResult(apiUrl, token, commandId, "failed", "Номер отсутствует на телефоне владельца")
            return
        }
        // The call is placed only after the server accepts the calling status with a 2xx; any
        // other reply abandons the command.
        if (!postResult(apiUrl, token, commandId, "calling", "Команда принята фоновой службой")) {
            return
        }

        try {
            updateNotification("Открываем «${command.optString("gateName", "")}»")
            placeCall(gate)
            // completed means the cellular call was started, not that the gate reacted.
            postResult(apiUrl, token, commandId, "completed", "Сотовый вызов начат")
        } catch (error: Exception) {
            // Permission, number and SIM errors from placeCall send their message as the failure
            // text.
            postResult(apiUrl, token, commandId, "failed", error.message ?: "Не удалось выполнить вызов")
        } finally {
            updateNotification("Телефон готов принимать команды семьи")
        }
    }

    /**
     * Linear search by id where the first match wins; optString yields an empty string for entries
     * without an id.
     */
    private fun findGate(gatesJson: String, gateId: String): JSONObject? {
        val gates = JSONArray(gatesJson)
        for (index in 0 until gates.length()) {
            val gate = gates.getJSONObject(index)
            if (gate.optString("id") == gateId) return gate
        }
        return null
    }

    private fun placeCall(gate: JSONObject) {
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Не разрешены исходящие звонки")
        }
        // Only digits and plus signs are kept, so "+7 (900) 123-45-67" becomes "+79001234567"; the
        // regex then requires an optional leading plus followed by 3 to 20 digits, so a plus in
        // any other position fails.
        val number = gate.getString("phoneNumber").filter { it.isDigit() || it == '+' }
        if (!number.matches(Regex("^\\+?[0-9]{3,20}$"))) {
            throw IllegalArgumentException("Некорректный номер шлагбаума")
        }

        val telecomManager = getSystemService(TELECOM_SERVICE) as TelecomManager
        val extras = Bundle()
        // A blank or missing phoneAccountId adds no account handle, so Telecom chooses the
        // account.
        val simKey = gate.optString("phoneAccountId").ifBlank { null }
        if (simKey != null) {
            // Listing call-capable accounts requires READ_PHONE_STATE, so it is checked before the
            // lookup.
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                throw SecurityException("Нет доступа к выбранной SIM-карте")
            }
            // Matches the stored key against accountKey of each current account; a removed SIM
            // leaves no match and the call fails.
            val handle = telecomManager.callCapablePhoneAccounts
                .firstOrNull { accountKey(it) == simKey }
                ?: throw IllegalArgumentException("Выбранная SIM больше недоступна")
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
        }
        telecomManager.placeCall(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null), extras)
    }

    private fun postResult(
        apiUrl: String,
        token: String,
        commandId: String,
        status: String,
        message: String
    ): Boolean {
        val body = JSONObject().put("status", status).put("message", message).toString()
        // Encoding keeps characters such as / or ? in the id from changing the request path.
        val encodedId = Uri.encode(commandId)
        val response = request("POST", "$apiUrl/v1/commands/$encodedId/result", token, body)
        // Only a 2xx reply counts as success; I/O exceptions propagate to the caller.
        return response.status in 200..299
    }

    /**
     * Connect time is limited to 5 s and read time to 25 s; the 25 s read limit caps how long the
     * pending request can wait.
     */
    private fun request(method: String, url: String, token: String, body: String?): HttpResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = NETWORK_TIMEOUT_MS
            connection.readTimeout = NETWORK_READ_TIMEOUT_MS
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body must be written before responseCode is read, because reading the code
                // sends the request.
                connection.outputStream.bufferedWriter().use { it.write(body) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            return HttpResponse(status, stream?.bufferedReader()?.use { it.readText() })
        } finally {
            // Runs after the body has been read or an exception thrown, releasing the connection
            // either way.
            connection.disconnect()
        }
    }

    private fun createNotificationChannel() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Связь со шлагбаумами",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            // Low importance and no badge keep the permanent notification quiet.
            description = "Поддерживает приём команд от семейных устройств"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String = "Телефон готов принимать команды семьи"): Notification {
        // Tapping the notification opens the app's launch activity; without one, no content intent
        // is set.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val contentIntent = launchIntent?.let {
            PendingIntent.getActivity(
                this,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.gate_notification)
            .setContentTitle("Шлагбаумы на связи")
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(contentIntent)
            .build()
    }

    /**
     * Posting again under the same id replaces the foreground notification in place.
     */
    private fun updateNotification(text: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification(text))
    }

    /**
     * Builds a stable key from the flattened component name, a "|" and the handle id; the stored
     * phoneAccountId must use this same form.
     */
    private fun accountKey(handle: PhoneAccountHandle): String {
        return handle.componentName.flattenToString() + "|" + handle.id
    }

    companion object {
        private const val PREFERENCES = "filkiny_command_service"
        private const val KEY_API_URL = "api_url"
        private const val KEY_TOKEN = "token"
        private const val KEY_GATES = "gates"
        private const val CHANNEL_ID = "gate-background-service"
        private const val NOTIFICATION_ID = 7312
        private const val NETWORK_TIMEOUT_MS = 5_000
        private const val NETWORK_READ_TIMEOUT_MS = 25_000
        private const val POLL_INTERVAL_MS = 500L
        /**
         * Volatile because it is written in onCreate and onDestroy and may be read by isRunning
         * from other threads.
         */
        @Volatile private var serviceRunning = false

        fun configure(context: Context, apiBaseUrl: String, token: String, gatesJson: String) {
            // Only https URLs are accepted, and trailing slashes are trimmed so "$apiUrl/v1/..."
            // contains a single slash.
            require(apiBaseUrl.startsWith("https://")) { "Фоновая служба требует HTTPS" }
            // Throws before anything is saved if the text is not a JSON array; the fields of its
            // entries are not checked.
            JSONArray(gatesJson) // проверить структуру до сохранения
            preferences(context).edit()
                .putString(KEY_API_URL, apiBaseUrl.trimEnd('/'))
                .putString(KEY_TOKEN, token)
                .putString(KEY_GATES, gatesJson)
                .apply()
            // Starting after saving means the service sees the new values; an already running loop
            // picks them up on its next pass.
            start(context)
        }

        fun clearConfiguration(context: Context) {
            preferences(context).edit().clear().apply()
        }

        fun isConfigured(context: Context): Boolean {
            val preferences = preferences(context)
            // Both the URL and the token must be non-blank; the gates list is not required.
            return !preferences.getString(KEY_API_URL, null).isNullOrBlank() &&
                !preferences.getString(KEY_TOKEN, null).isNullOrBlank()
        }

        fun isRunning(): Boolean = serviceRunning

        fun start(context: Context) {
            val intent = Intent(context, GateCommandService::class.java)
            // The service must call startForeground soon after this, which onCreate does.
            context.startForegroundService(intent)
        }

        private fun preferences(context: Context) =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }
}
