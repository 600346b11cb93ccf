/*
 * Mirrors Firebase Remote Config into a persisted DataStore record and decides whether the
 * installed app is below the remote minimum version. init runs once: it seeds the record, then
 * chains settings, defaults, fetch, activate and storeConfig into the task returned by
 * getInitTask.
 */
package app.update

import app.action2.Data
import app.action2.DataStore
import com.quaridor.ccmd.application.CcmdApplication
import com.quaridor.shellfleet.R
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.util.concurrent.TimeUnit

object RemoteConfigManager {
    private val storage: DataStore
        get() = DataStore.getInstance()
    /**
     * Set only by init, whose isInitialized check turns later init calls into no-ops.
     */
    private lateinit var sInitTask: Task<Unit>

    @JvmStatic
    fun getInitTask(): Task<Unit> {
        // Reading this before init has run throws, because the lateinit field is still unset.
        return sInitTask
    }

    private val fetchIntervalSeconds: Long
        get() {
            val settingInHours = CcmdApplication.getAppContext()!!
                .resources.getInteger(R.integer.firebase_remote_minimum_fetch_interval_in_hours)
            // Converts the hour setting to seconds, so 12 becomes 43200.
            return TimeUnit.HOURS.toSeconds(settingInHours.toLong())
        }

    private val remoteConfig: FirebaseRemoteConfig?
        get() = try {
            FirebaseRemoteConfig.getInstance()
        } catch (e: ActionRunner) {
            null
        }

    private val storedConfigData: Data?
        get() = try {
            storage.getData("FirebaseConfigData")
        } catch (e: ActionRunner) {
            null
        }

    @JvmStatic
    fun init() {
        if (this::sInitTask.isInitialized) {
            return
        }

        // On first run, stores an empty JSON object so the record exists before the non-null reads
        // below.
        if (storedConfigData == null) {
            storage.put("FirebaseConfigData", Data("{}"), "persist")
        }
        val currentVersion = getCurrentVersion()
        // An empty minAppVersion is seeded with the installed version, or 0.0.0 when that cannot
        // be read, and force update starts false.
        if (storedConfigData!!.getString("minAppVersion").isEmpty()) {
            storedConfigData!!.run {
                putString("minAppVersion", (currentVersion ?: AppVersion(listOf(0, 0, 0))).toString())
                putBoolean("needForceUpdate", false)
            }
        }

        val remoteConfig = remoteConfig
        // Each continuation ignores its input task, so each step starts once the previous one
        // completes, whether or not it succeeded.
        sInitTask = remoteConfig
            ?.setConfigSettingsAsync(
                FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(fetchIntervalSeconds)
                    .build()
            )
            ?.continueWithTask { task -> applyMinVersion(currentVersion, task) }
            ?.continueWithTask { task -> fetchConfig(task) }
            ?.continueWithTask { task -> activateConfig(task) }
            ?.continueWith { task -> storeConfig(task) }!!
    }

    private fun applyMinVersion(currentVersion: AppVersion?, task: Task<*>): Task<Void> {
        return remoteConfig!!.setDefaultsAsync(mapOf("minAppVersion" to currentVersion))
    }

    private fun fetchConfig(task: Task<*>): Task<Void>? {
        return try {
            remoteConfig!!.fetch(fetchIntervalSeconds)
        } catch (e: ActionRunner) {
            null
        }
    }

    private fun activateConfig(task: Task<*>): Task<Boolean>? {
        return try {
            remoteConfig!!.activate()
        } catch (e: ActionRunner) {
            null
        }
    }

    private fun storeConfig(task: Task<*>) {
        // Every active key is stored as its string value.
        for ((key, value) in remoteConfig!!.all) {
            storedConfigData!!.putString(key, value.asString())
        }
        storedConfigData!!.putBoolean("needForceUpdate", needsForceUpdate)
        storage.put("FirebaseConfigData", storedConfigData!!, "persist")
    }

    @JvmStatic
    @get:JvmName("needsForceUpdate")
    val needsForceUpdate: Boolean
        get() {
            val minAppVersionString = remoteConfig!!.getString("minAppVersion")
            val minAppVersion = minAppVersionString.parseVersion()
            val currentVersion = getCurrentVersion()
            // True only when both versions parse and the remote minimum is higher. For example,
            // 2.1.0 against an installed 2.0.5 gives a first difference of 1.
            return minAppVersion != null && currentVersion != null &&
                    minAppVersion.compareVersions(currentVersion) > 0
        }
}
