/*
 * Decides whether to show the policy dialog and, when it is allowed, shows the dialog and records
 * that it was shown. check wraps the force flag and the optional config in a PolicyBuilder.
 * shouldShow then runs computeState, which reduces the stored status and the usage gates to an
 * allowed or denied int, and applyResult, which acts on that int. A true result therefore means
 * the dialog is already on screen.
 */
package com.torreza.utils

import android.content.Context
import com.android.absbase.AppContextHolder
import com.android.absbase.utils.ConfigUtils
import com.common.base.policy.DialogPolicy
import com.torreza.AppPrefs

class DisplayPolicy : DialogPolicy() {

	class PolicyBuilder {
		var policy: DialogPolicy.Config? = null
			private set
		var forceCheck: Boolean = false
			private set

		fun setPolicy(policy: DialogPolicy.Config?): PolicyBuilder {
			this.policy = policy
			return this
		}

		fun setForceCheck(force: Boolean): PolicyBuilder {
			this.forceCheck = force
			return this
		}

		fun shouldShow(context: Context): Boolean {
			val state = computeState(context, this)
			return applyResult(context, state, this)
		}
	}

	companion object PolicyHelper {

		private const val thresholdLow = 2
		private const val thresholdHigh = 3
		private val STATE_DENIED = 0
		private var stateAllowed = 1

		// Forced, or: enabled, not shown yet, last shown over an hour ago and enough usage
		private fun shouldPrompt(context: Context, force: Boolean): Boolean {
			val shortcutUsedCount = AppPrefs.FeatureGate.getShortcutUsedCount()
			val openCount = AppPrefs.FeatureGate.getOpenCount()
			val timestamp = DialogPolicy.getLastShownTime()
			val dialogShown = DialogPolicy.hasShown(AppContextHolder.getApp())
			// Example: openCount 3 passes the usage gate even with no shortcut use, but both
			// counts at 2 fail. The time gate needs more than 3,600,000 ms since the last showing.
			return force || ConfigUtils.isEnabled() && !dialogShown &&
					(System.currentTimeMillis() - timestamp > 3600 * 1000L) &&
					(shortcutUsedCount >= thresholdHigh || openCount >= thresholdHigh)
		}

		fun check(context: Context, force: Boolean = false, policy: DialogPolicy.Config? = null): Boolean {
			return PolicyBuilder()
					.setForceCheck(force)
					.setPolicy(policy)
					.shouldShow(context)
		}

		/**
		 * A stored status must be enabled even for a forced check, because force only bypasses the
		 * gates in shouldPrompt. When there is no status, shouldPrompt decides alone.
		 */
		private fun computeState(context: Context, builder: PolicyBuilder): Int {
			val status = DialogPolicy.getStatus()
			return status?.let { current ->
				// A known status must also be enabled
				(if (current.isEnabled() && shouldPrompt(context, builder.forceCheck)) {
					stateAllowed
				} else STATE_DENIED)
			} ?: (if (shouldPrompt(context, builder.forceCheck)) {
				stateAllowed
			} else STATE_DENIED)
		}

		/**
		 * Any state other than allowed returns false and has no side effects.
		 */
		private fun applyResult(context: Context, state: Int, builder: PolicyBuilder): Boolean {
			if (state == stateAllowed) {
				DialogPolicy.show(context, AppContextHolder.getApp(), builder.policy)
				DialogPolicy.recordShown()
				return true
			}
			return false
		}
	}
}
