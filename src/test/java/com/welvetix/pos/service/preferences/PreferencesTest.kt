/*
 * Checks that the preferences service backed by the Robolectric application's internal storage
 * keeps values across service instances. It also checks that absent or removed keys load as null
 * for every type tried, and that an object saved with saveAny loads back equal.
 */
package com.welvetix.pos.service.preferences

import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.preferences.storage.InternalStorage
import com.welvetix.pos.service.report.TimeParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    /**
     * Each call builds a new service and storage over the same application, so whatever a second
     * call reads must have been persisted by the first.
     */
    private fun preferences() = InternalPreferencesService(InternalStorage(RuntimeEnvironment.getApplication()))

    @Test
    fun savedValuesOutliveTheServiceInstance() {
        preferences().apply {
            saveString("seller", "s1")
            // Zero and false are stored on purpose: reading them back as 0 and false, not null,
            // shows that a stored zero or false is not taken for a missing key.
            saveInt("zero", 0)
            saveBoolean("strict", false)
        }

        val reopened = preferences()
        assertEquals("s1", reopened.loadString("seller"))
        assertEquals(0, reopened.loadInt("zero"))
        assertEquals(false, reopened.loadBoolean("strict"))
    }

    @Test
    fun absentOrRemovedKeysLoadAsNullNotAsDefaults() {
        val preferences = preferences()
        preferences.saveLong("timeout", 30000L)
        // After removal the key must report has() false and load as null, not the 30000 saved just
        // before.
        preferences.remove("timeout")

        assertFalse(preferences.has("timeout"))
        assertNull(preferences.loadLong("timeout"))
        // "never" was never written, and the test expects null rather than 0 or a default object,
        // both for a primitive loader and for loadAny with a class.
        assertNull(preferences.loadInt("never"))
        assertNull(preferences.loadAny("never", TimeParameters::class))
    }

    @Test
    fun serializableObjectIsSavedAsJsonAndLoadedBack() {
        val power = PlatformService.Power(80, "charging", 5L)
        preferences().saveAny("power", power)

        // The value is read through a second instance and compared with equals, so each of 80,
        // "charging" and 5 must survive the round trip.
        assertEquals(power, preferences().loadAny("power", PlatformService.Power::class))
    }
}
