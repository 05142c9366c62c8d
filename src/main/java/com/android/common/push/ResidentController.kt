/*
 * Manages one notification per slot ID on a host. It tracks the active session for each slot in
 * memory and stores IDs and the hosted flag in ResidentIds. Each public call goes through operate,
 * which rejects a second call on the same slot while one is still running and turns exceptions
 * into a failed result. show moves a slot between hosts, update changes the notification in place,
 * and hide removes it. Every outcome is sent to the listener.
 */
package com.android.common.push

import android.app.Notification

/** Coordinates resident notification lifecycles and host ownership. */
internal class ResidentController(
  private val ids: ResidentIds,
  private val defaultHost: ResidentHost,
  private val blockedReason: (NotificationPresentation) -> String?,
  private val build: (slotId: String, presentation: NotificationPresentation) -> Notification,
  private val listener: ResidentEventListener,
  private val onHostBound: (ResidentHost) -> Unit = {},
  private val onHostUnbound: (ResidentHost) -> Unit = {},
) {
  // cleanupPending is set by release. A session that release could not finish is then treated as
  // inactive: update returns not_active and show makes a new session.
  private data class Session(
    val id: Int,
    val host: ResidentHost,
    var cleanupPending: Boolean = false,
  )

  private val sessions = mutableMapOf<String, Session>()
  // Holds the slot IDs whose operate call is still running.
  private val busy = mutableSetOf<String>()

  fun show(
    slotId: String,
    presentation: NotificationPresentation,
    host: ResidentHost?,
  ): ResidentResult {
    return operate(slotId) {
      val blocked = blockedReason(presentation)
      if (blocked != null) return@operate failed(slotId, blocked)

      val targetHost = host ?: defaultHost
      // Several slots can share the default host, but only one slot can use a given custom host.
      if (targetHost !== defaultHost && sessions.any { (other, session) -> other != slotId && session.host === targetHost }) {
        return@operate failed(slotId, "host_in_use")
      }
      val current = sessions[slotId]
      // Showing again on the same host with a live session updates the notification rather than
      // removing and re-adding it.
      if (current != null && current.host === targetHost && !current.cleanupPending) {
        return@operate updateSession(slotId, current, presentation)
      }

      // A slot keeps the same notification id across shows.
      val id = ids.getOrCreate(slotId)
      // The notification is built before the old session is released. If build throws, the current
      // session stays and operate returns operation_failed.
      val notification = build(slotId, presentation.forResident())
      if (current != null) release(slotId, current)
      // release sets hosted to false, so this check runs only when no session exists. If the
      // stored ID belongs to a custom host, show must be given a host.
      if (current == null && host == null && ids.isHosted(slotId)) {
        return@operate failed(slotId, "host_required", id)
      }

      // Record the hosted state before the host shows the notification.
      ids.setHosted(slotId, host != null)
      sessions[slotId] = Session(id, targetHost)
      try {
        targetHost.show(id, notification)
        if (host != null) onHostBound(targetHost)
      } catch (error: Exception) {
        // Rolls back the new session. A second failure is attached to the first error as
        // suppressed.
        runCatching { release(slotId, sessions.getValue(slotId)) }
          .onFailure { if (it !== error) error.addSuppressed(it) }
        return@operate failed(slotId, "host_error", id, error)
      }
      succeeded(slotId, id, ResidentStage.SHOWN)
    }
  }

  fun update(
    slotId: String,
    presentation: NotificationPresentation,
    host: ResidentHost?,
  ): ResidentResult {
    return operate(slotId) {
      val session = sessions[slotId]
      when {
        session == null -> failed(slotId, "not_active")
        host != null && session.host !== host -> failed(slotId, "host_mismatch", session.id)
        session.cleanupPending -> failed(slotId, "not_active", session.id)
        else -> {
          blockedReason(presentation)?.let { return@operate failed(slotId, it, session.id) }
          updateSession(slotId, session, presentation)
        }
      }
    }
  }

  fun hide(slotId: String, host: ResidentHost?): ResidentResult {
    return operate(slotId) {
      val session = sessions[slotId]
      // If a host is given, it must own a live session. A missing session also counts as
      // host_mismatch.
      if (host != null && session?.host !== host) {
        return@operate failed(slotId, "host_mismatch", session?.id)
      }
      // With no session, the stored ID is used so the notification can still be removed from the
      // default host.
      val id = session?.id ?: ids.find(slotId) ?: return@operate failed(slotId, "not_active")
      if (session == null && ids.isHosted(slotId)) {
        return@operate failed(slotId, "host_required", id)
      }
      if (session != null) release(slotId, session)
      else {
        defaultHost.remove(id)
        ids.setHosted(slotId, false)
      }
      succeeded(slotId, id, ResidentStage.HIDDEN)
    }
  }

  private fun release(slotId: String, session: Session) {
    // If host.remove throws, the session stays in the map, marked pending.
    session.cleanupPending = true
    onHostUnbound(session.host)
    session.host.remove(session.id)
    ids.setHosted(slotId, false)
    sessions.remove(slotId)
  }

  private fun updateSession(
    slotId: String,
    session: Session,
    presentation: NotificationPresentation,
  ): ResidentResult {
    session.host.update(session.id, build(slotId, presentation.forResident()))
    // Custom hosts get onHostBound again after every update.
    if (session.host !== defaultHost) onHostBound(session.host)
    return succeeded(slotId, session.id, ResidentStage.UPDATED)
  }

  // Every resident show or update alerts, but only once, and stays when tapped.
  private fun NotificationPresentation.forResident(): NotificationPresentation =
    copy(
      silent = false,
      autoCancel = false,
      onlyAlertOnce = true,
    )

  private inline fun operate(
    slotId: String,
    action: () -> ResidentResult,
  ): ResidentResult {
    // This check is outside the try, so a blank ID throws and no event is sent.
    require(slotId.isNotBlank()) { "Resident slot ID must not be blank" }
    // A nested call on the same slot returns operation_in_progress without sending an event.
    if (!busy.add(slotId)) return ResidentResult(false, null, "operation_in_progress")
    return try {
      action()
    } catch (error: Exception) {
      failed(slotId, "operation_failed", error = error)
    } finally {
      busy.remove(slotId)
    }
  }

  private fun succeeded(
    slotId: String,
    id: Int,
    stage: ResidentStage,
  ): ResidentResult {
    // Exceptions from the listener are ignored, so the result stays the same.
    runCatching {
      listener.onEvent(
        ResidentEvent(stage, slotId, id),
      )
    }
    return ResidentResult(true, notificationId = id)
  }

  private fun failed(
    slotId: String,
    reason: String,
    notificationId: Int? = null,
    error: Throwable? = null,
  ): ResidentResult {
    runCatching {
      listener.onEvent(
        ResidentEvent(ResidentStage.FAILED, slotId, notificationId, reason = reason, error = error),
      )
    }
    return ResidentResult(false, notificationId, reason, error)
  }
}
