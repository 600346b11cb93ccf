package app.inbox

import android.annotation.SuppressLint
import app.action2.Data
import app.action2.DataList
import app.action2.DataStore
import app.data.TemplateUtils
import app.log.Logger
import com.quaridor.ccmd.ui.ActionHandler
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.messages.inbox.InboxMessage
import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager
import org.json.JSONObject

class InboxManager : InboxMessageManager.InboxResponseListener {
    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var marketingCloudSdk: MarketingCloudSdk

        private var unReadCount: Int = 0

        /**
         * Keyed by message id. Filled by publishMessages with non-deleted messages so that read
         * and delete can find the selected message by its id.
         */
        private val messageMap: HashMap<String, InboxMessage> = HashMap()

        fun getMessageMap(): HashMap<String, InboxMessage> {
            return messageMap
        }

        fun getUnreadCount(): Int {
            return unReadCount
        }

        fun setUnreadCount(unReadCount2: Int) {
            unReadCount = unReadCount2
        }

        /**
         * Reports "success" even when the SDK is unavailable, because refreshMessages swallows
         * that failure.
         */
        fun refreshInbox(actionHandler: ActionHandler): Data {
            refreshMessages()
            actionHandler.onStatusChanged("success")
            return actionHandler.loadData
        }

        fun readAction(actionHandler: ActionHandler): Data {
            // Id of the message currently selected in the inbox list
            val messageId: String = TemplateUtils.resolve("|~ MessageData.messages[selected].messageID ~|", null)
            MarketingCloudSdk.requestSdk { sdk ->
                this.markMessageRead(messageId, sdk)
            }
            // Rebuilds the stored list so that the read state and unread count can change on
            // screen.
            refreshMessages()
            actionHandler.onStatusChanged("success")
            return actionHandler.loadData
        }

        fun deleteAction(actionHandler: ActionHandler): Data {
            // Id of the message currently selected in the inbox list
            val messageId: String = TemplateUtils.resolve("|~ MessageData.messages[selected].messageID ~|", null)
            MarketingCloudSdk.requestSdk { sdk ->
                this.deleteMessage(messageId, sdk)
            }
            refreshMessages()
            actionHandler.onStatusChanged("success")
            return actionHandler.loadData
        }

        fun refreshMessages() {
            try {
                MarketingCloudSdk.requestSdk { sdk ->
                    this.publishMessages(sdk)
                }
            } catch (ignored: MarketingCloudSdkUnavailable) {
            }
        }

        private fun markMessageRead(messageId: String, sdk: MarketingCloudSdk) {
            marketingCloudSdk = sdk
            if (::marketingCloudSdk.isInitialized) {
                // messageMap is empty after a restart while MessageData persists, so the SDK's
                // inbox is searched then; an unknown id does nothing. Only unread messages are
                // marked and tracked, so an open event is not sent again for a message that was
                // already read.
                val inboxMessage: InboxMessage = getMessageMap()[messageId] ?: findMessage(messageId) ?: return
                if (!inboxMessage.read()) {
                    marketingCloudSdk.inboxMessageManager.setMessageRead(inboxMessage)
                    marketingCloudSdk.analyticsManager.trackInboxOpenEvent(inboxMessage)
                    return
                }
                return
            }
            Logger.e("SFMC", "Read Message - MarketingCloudSdk not initialized")
        }

        private fun deleteMessage(messageId: String, sdk: MarketingCloudSdk) {
            marketingCloudSdk = sdk
            if (::marketingCloudSdk.isInitialized) {
                marketingCloudSdk.inboxMessageManager.deleteMessage(getMessageMap()[messageId] ?: findMessage(messageId) ?: return)
                // Keeps the local map in step with the SDK after the delete.
                getMessageMap().remove(messageId)
                return
            }
            Logger.e("SFMC", "Delete Message - MarketingCloudSdk not initialized")
        }

        private fun findMessage(messageId: String): InboxMessage? =
            marketingCloudSdk.inboxMessageManager.messages.find { it.id() == messageId }

        private fun publishMessages(sdk: MarketingCloudSdk) {
            try {
                marketingCloudSdk = sdk
                if (::marketingCloudSdk.isInitialized) {
                    val current_registration: JSONObject? = marketingCloudSdk.sdkState.optJSONObject("RegistrationManager")?.optJSONObject("current_registration")
                    Logger.e("SFMC", "Current Registration = " + current_registration)
                    val messages: MutableList<InboxMessage> = marketingCloudSdk.inboxMessageManager.messages
                    // An empty inbox stores an empty Data, so "messages" and "unReadMessagesCount"
                    // are both absent.
                    if (!messages.isEmpty()) {
                        val dataList: DataList = DataList()
                        // Recounted from zero on every publish. For example, three messages with
                        // one deleted and one unread give two list entries and a count of 1.
                        setUnreadCount(0)
                        val it: Iterator<InboxMessage> = messages.iterator()
                        while (it.hasNext()) {
                            val inboxMessage: InboxMessage = it.next()
                            if (!inboxMessage.deleted()) {
                                val data: Data = Data()
                                // The subject fills title, subject and message alike.
                                data.putString("title", inboxMessage.subject())
                                data.putString("subject", inboxMessage.subject())
                                data.putString("message", inboxMessage.subject())
                                data.putString("sentTimestamp", inboxMessage.sendDateUtc().toString())
                                if (inboxMessage.read()) {
                                    // messageStatus is 1 for read and 0 for unread.
                                    data.putInt("messageStatus", 1)
                                } else {
                                    data.putInt("messageStatus", 0)
                                    setUnreadCount(getUnreadCount() + 1)
                                }
                                data.putString("richMessageURL", inboxMessage.url())
                                data.putString("messageID", inboxMessage.id())
                                getMessageMap()[inboxMessage.id()] = inboxMessage
                                dataList.add(data)
                            }
                            Logger.e("SFMC", inboxMessage.toString())
                        }
                        val messageData: Data = Data()
                        messageData.putDataListWrapper("messages", dataList)
                        messageData.putInt("unReadMessagesCount", getUnreadCount())
                        // Stored with "persist" under "MessageData", where the read and delete
                        // templates look up messageID.
                        DataStore.getInstance().put("MessageData", messageData, "persist")
                        return
                    }
                    Logger.e("SFMC", "No messages.")
                    DataStore.getInstance().put("MessageData", Data(), "persist")
                    return
                }
                Logger.e("SFMC", "MarketingCloudSdk not initialized")
            } catch (ignored: MarketingCloudSdkUnavailable) {
            }
        }
    }
}
