/*
 * Gates actions on user preference verification flags. Verify first checks the set returned by
 * eligible(): an id found there is removed and passes. Otherwise it looks up the UserData
 * preference matching preferenceId. register subscribes an EligibilityVerified listener that runs
 * the given action, plus a back-event listener that unsubscribes it.
 */
package app.action2

import app.log.ActionCallback
import app.log.EventBus
import com.quaridor.ccmd.ui.ActionHandler
import java.util.HashSet

class EligibilityVerifier {

  companion object {

    /**
     * Shared by all callers because it lives in the companion; eligible() returns this same set,
     * not a copy.
     */
    private var verifiedIds = HashSet<Int>()

    fun eligible(): HashSet<Int> {
      return verifiedIds
    }

    // Returns false and remembers the id while the preference has a set verification
    // flag; the next call for that id then passes.
    fun Verify(id: Int, preferenceId: String): Boolean {
      if (eligible().contains(id)) {
        eligible().remove(id)
        return true
      }
      val userData = DataStore.getInstance()
        .getData("UserData")

      // If no preference matches, or the matching one has only false verification flags, the loop
      // falls through to true.
      for (preferences in userData.getDataList("preferences")) {
        val preference = preferences as Data
        if (preference.getString("id").equals(preferenceId)) {
          if (!preference.has("verification")) {
            return true
          }
          val verification = preference.getData("verification")
          val verificationKeys = verification.keys()
          while (verificationKeys.hasNext()) {
            if (verification.getBooleanOrFalse(verificationKeys.next().toString())) {
              eligible().add(id)
              return false
            }
          }
        }
      }
      return true
    }

    fun register(action: ActionHandler) {
      EventBus
        .subscribe("EligibilityVerified", VerifiedCallback(action))

      EventBus.subscribe("BackEvent",
        BackEventCallback()
      )
    }
  }

  // Going back drops the pending eligibility listener
  class BackEventCallback : ActionCallback {

    override fun execute() {
      try{EventBus.unsubscribe("EligibilityVerified")}
      catch(e:ValueException){}
    }
  }

  class VerifiedCallback(private var action: ActionHandler) : ActionCallback {

    override fun execute() {
      try {action.execute(null)}
      catch(e:ValueException){}
    }
  }
}
