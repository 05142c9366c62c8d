/*
 * Marker type with no members for events passed to listeners; PushDispatchEvent implements it.
 */
package com.android.common.push

interface PushEvent
