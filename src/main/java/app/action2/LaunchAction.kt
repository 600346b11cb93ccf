/*
 * When its event fires, reports fetch completion to ContentRegistry with the stored enabled flag
 * and launch data.
 */
package app.action2

import app.log.ActionCallback
import com.quaridor.ccmd.ui.CcmdActivity

class LaunchAction(private val enabled: Boolean?,
                   private val launchData: Data?, private val activity: CcmdActivity?) : ActionCallback {
    override fun execute() {
        try{
        ContentRegistry.getInstance().broadcastFetchFinished(enabled, launchData)}
        catch(e:ByteFormatException){}
    }

}
