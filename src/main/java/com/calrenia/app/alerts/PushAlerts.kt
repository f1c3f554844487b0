package com.calrenia.app.alerts

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parse one Home Assistant `mobile_app` push notification event into a [PushAlert].
 *
 * The alert carries no action buttons; notification actions only set
 * [Alert.hasAskAction] and the target.
 */
object PushAlerts {
  /** The collapse tag the diary's urgent notification uses. */
  const val URGENT_TAG = "grow_diary_urgent"

  /** HA notification priorities that map to the Urgent tone. */
  private val URGENT_IMPORTANCE = setOf("high", "max", "critical")

  /**
   * Parse a HA->app event. Returns null for events that are not actionable:
   * a `clear_notification` without a tag, or a push with neither title nor message.
   */
  fun parse(event: JSONObject): PushAlert? {
    val message = event.optString("message")
    val title = event.optString("title")
    val data = event.optJSONObject("data") ?: JSONObject()
    // Trimmed so a tag with stray spaces still matches URGENT_TAG and gives the same id.
    val tag = data.optString("tag").trim()

    if (message == "clear_notification") {
      if (tag.isEmpty()) return null
      // Uses the same "push:" id form as a tagged alert, so the clear reaches that alert.
      val alertId = "push:$tag"
      return PushAlert(
        alert = Alert(
          id = alertId,
          severity = AlertSeverity.Info,
          title = "",
          body = "",
          target = AlertTarget.Grow,
        ),
        dedupeKeys = emptyList(),
        entities = emptySet(),
        clear = true,
      )
    }

    // A title and message that are only whitespace count as empty.
    if (message.isBlank() && title.isBlank()) return null

    val importance = data.optString("importance").lowercase()
    // Importance is lowercased before the check, so "High" is urgent too.
    val isUrgent = tag == URGENT_TAG || importance in URGENT_IMPORTANCE
    val hasAssistAction = hasAskAction(data.optJSONArray("actions"))
    // An ask action on its own is enough to route the alert to the Assistant.
    val isDiary =
      tag.startsWith("grow_diary") ||
        title.startsWith("Grow Diary") ||
        data.optString("url").contains("grow_diary") ||
        data.optString("clickAction").contains("grow_diary") ||
        hasAssistAction

    // Without a tag, the same title and message give the same id, so repeats collapse into one
    // alert.
    val alertId = "push:" + if (tag.isEmpty()) shortHash("$title\n$message") else tag
    val alertIds = buildList {
      event.optString("hass_confirm_id").ifBlank { null }?.let { add("confirm:$it") }
      // Always added, so every alert has at least one id. A confirm id, when present, comes first.
      add("content:" + shortHash("$title\n$message"))
    }
    // Duplicate keys collapse. For example, "sensor.tent_temp: 31" yields "sensor.tent_temp".
    val evidenceKeys = EVIDENCE.findAll(message).map { it.groupValues[1] }.toSet()
    val alert = Alert(
      id = alertId,
      severity = if (isUrgent) AlertSeverity.Urgent else AlertSeverity.Info,
      title = title.ifBlank { "Home Assistant" },
      body = message,
      target = if (isDiary) AlertTarget.Assistant else AlertTarget.Grow,
      askAction = hasAssistAction,
    )
    return PushAlert(
      alert = alert,
      dedupeKeys = alertIds,
      entities = evidenceKeys,
      isAssistantUrgent = tag == URGENT_TAG,
    )
  }

  /** True when any notification action's title or action id mentions "ask about". */
  private fun hasAskAction(actions: JSONArray?): Boolean {
    actions ?: return false
    for (index in 0 until actions.length()) {
      val action = actions.optJSONObject(index) ?: continue
      val label = action.optString("title") + " " + action.optString("action")
      if (label.contains("ask about", ignoreCase = true) || label.contains("ask_about", ignoreCase = true)) {
        return true
      }
    }
    return false
  }

  /** Hex of the first 8 bytes of the SHA-256 of [text]. */
  internal fun shortHash(text: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
    // Each byte gives two lowercase hex digits, so the result is 16 characters.
    return digest.take(8).joinToString("") { "%02x".format(it) }
  }

  /** Matches a `domain.object_id: ` evidence key at the start of a message line. */
  private val EVIDENCE = Regex("(?m)^([a-z_]+\\.[a-z0-9_]+): ")
}
