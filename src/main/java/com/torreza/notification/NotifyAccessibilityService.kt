/*
 * Accessibility service whose callbacks do nothing; only its being enabled matters, since events
 * and interrupts are dropped as they arrive.
 */
package com.torreza.notification

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/**
 * The accessibility service that stands for notification access before API 18
 * (AccessibilityUtils checks whether it is enabled); like the notification listener it keeps no
 * events.
 */
class NotifyAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}
