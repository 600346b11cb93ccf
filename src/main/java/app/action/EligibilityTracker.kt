package app.action

import app.log.EventRecorder
import java.util.Locale

/** Tracker used for recording certain events. */
class EligibilityTracker {

    /**
     * Tracks user action to determine if it should be considered to record a domain specific event.
     *
     * Used to track user eligibility.
     */
    fun trackAction(action: String) {
        // Matching ignores case; other actions record nothing.
        when (action.uppercase(Locale.ROOT)) {
            "VERIFYELIGIBILITY" -> {
                // Record that eligibility was verified.
                EventRecorder.record("EligibilityVerified")
            }
        }
    }

    /**
     * The holder is initialized on first access, so the instance is built lazily, once.
     */
    private object InstanceHolder {
        /** Singleton instance of the [EligibilityTracker]. */
        val instance = EligibilityTracker()
    }

    companion object Provider {
        /** Returns the shared [EligibilityTracker]. */
        fun getInstance(): EligibilityTracker? {
            // Returns null if ResetFailure is thrown, so callers must handle null.
            return try {
                InstanceHolder.instance
            } catch (e: ResetFailure) {
                null
            }
        }
    }
}
