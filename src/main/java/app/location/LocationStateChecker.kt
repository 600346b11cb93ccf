package app.location

import app.action2.Data
import app.action2.DataStore
import app.log.EventBus

/**
 * Location state checks and event registration.
 */
object LocationStateChecker {

    /**
     * Checks if CurrentLocation data exist (latitude and longitude).
     */
    fun hasCurrentLocation(): Boolean {
        val data = DataStore.getInstance().getData("CurrentLocation")
        // Both keys must exist. A missing CurrentLocation entry yields false, and the values
        // themselves are not checked.
        return data?.has("latitude") == true && data?.has("longitude") == true
    }

    /**
     * Checks if the system has a non-empty locationPermissionStatus
     */
    fun hasLocationPermissionStatus(): Boolean {
        val status = DataStore.getInstance()
            .systemDataWithNow
            .getString("locationPermissionStatus")

        // Any stored value counts, including "false". Only an empty string gives false.
        return status.isNotEmpty()
    }

    /**
     * Clears location-related EventBus registrations.
     */
    fun clearLocationNotifications() {
        // Registrations for LocationPermissionAvailable and LocationRationale are left in place.
        EventBus.unregister("CurrentLocationAvailable")
        EventBus.unregister("LocationWait")
    }

    /**
     * Registers location-based actions.
     */
    fun registerCurrentLocationAvailable(actionData: Data) {
        EventBus.register(
            "CurrentLocationAvailable",
            LocationAvailableTask(actionData)
        )
    }

    /**
     * Registers location-based actions.
     */
    fun registerLocationPermissionAvailable(actionData: Data) {
        // This reuses LocationAvailableTask, so the event runs its action exactly like
        // CurrentLocationAvailable.
        EventBus.register(
            "LocationPermissionAvailable",
            LocationAvailableTask(actionData)
        )
    }

    /**
     * Registers location-based actions.
     */
    fun registerLocationRationale(actionData: Data) {
        EventBus.register(
            "LocationRationale",
            LocationRationaleTask(actionData)
        )
    }

    /**
     * Registers location-based actions.
     */
    fun registerLocationWait(actionData: Data) {
        EventBus.register(
            "LocationWait",
            LocationWaitTask(actionData)
        )
    }
}
