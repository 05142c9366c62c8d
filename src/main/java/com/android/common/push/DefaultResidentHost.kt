/*
 * Shows, updates and removes resident notifications by integer id alone, with no tag. show and
 * update make the same notify call, which replaces any notification already posted under that id.
 */
package com.android.common.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class DefaultResidentHost(context: Context) : ResidentHost {
    private val manager = context.applicationContext.getSystemService(NotificationManager::class.java)
    override fun show(id: Int, notification: Notification) = manager.notify(id, notification)
    override fun update(id: Int, notification: Notification) = manager.notify(id, notification)
    override fun remove(id: Int) = manager.cancel(id)
}
