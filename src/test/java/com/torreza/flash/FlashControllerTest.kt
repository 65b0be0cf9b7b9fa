/*
 * Drives a FlashController built on the real driver from FlashDriverFactory against Robolectric's
 * camera shadow, and checks both the torch mode of camera "1" and the FlashState values the
 * controller reports. Each test gets its controller from controller(), which registers the
 * cameras, creates the driver and calls initialize before any command is given. Every reported
 * state is appended to the shared states list, so states.last() is always the latest report. Blink
 * patterns are read by samples(), which advances the main looper step by step and records whether
 * the torch is lit at each point.
 */
package com.torreza.flash

import android.hardware.camera2.CameraManager
import com.torreza.addCamera
import com.torreza.flash.driver.FlashDriverFactory
import com.torreza.flash.driver.request.FlashRequest
import com.torreza.flash.hardware.state.FlashState
import com.torreza.flash.presenter.FlashController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The FlashController rules over the real torch driver and Robolectric's camera manager. */
@RunWith(RobolectricTestRunner::class)
class FlashControllerTest {
    /**
     * The shadow of this CameraManager holds the torch mode that lit() reads.
     */
    private val cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
    /**
     * Every FlashState the controller reports, in order; tests read the last one, and compare
     * sizes to see whether a report was repeated.
     */
    private val states = mutableListOf<FlashState>()

    /** Camera "0" has no flash unit; camera "1" has one unless [flash] is false. */
    private fun controller(flash: Boolean = true): FlashController {
        // Camera "0" never has a flash unit, so the controller has to pass it over and pick "1";
        // with flash = false neither camera has one.
        for ((id, hasFlash) in listOf("0" to false, "1" to flash)) {
            addCamera(id, hasFlash)
        }
        val driver = FlashDriverFactory.create(RuntimeEnvironment.getApplication())
        // initialize() runs here, before any toggle or setRequest in the tests.
        return FlashController(driver) { states.add(it) }.also { it.initialize() }
    }

    /**
     * Any exception while reading the torch mode of camera "1" counts as dark, so lit() still
     * answers after that camera has been removed.
     */
    private fun lit() = runCatching { Shadow.extract<ShadowCameraManager>(cameras).getTorchMode("1") }.getOrDefault(false)

    /** Torch samples: the first after [first] ms, then one every [step] ms; '#' lit, '.' dark. */
    private fun samples(first: Long, step: Long, n: Int) = (0 until n).joinToString("") {
        // Advancing the looper runs every blink step due in that span; offsets are chosen to land
        // mid-phase, e.g. with a 350 ms phase, samples at 175, 525, 875 and 1225 ms fall in on,
        // off, on, off.
        ShadowLooper.idleMainLooper(if (it == 0) first else step, TimeUnit.MILLISECONDS)
        if (lit()) "#" else "."
    }

    @Test
    fun toggleLightsTheFlashCameraAndTurnOffDarkensIt() {
        val c = controller()
        // After initialize alone, on is true while available is false, and the torch is not lit.
        assertTrue(states.last().on && !states.last().available)
        c.toggle()
        assertTrue(lit() && c.isOn && states.last().available && states.last().active)
        c.toggle()
        assertFalse(lit() || c.isOn || states.last().available)
        // A turnOff on a torch that is already off must add no report, so the count stays as it
        // was.
        val told = states.size
        c.turnOff()
        assertEquals("an unchanged state is not told again", told, states.size)
    }

    @Test
    fun levelChangeWhileOnSwitchesThePatternAndLevelWhileOffWaits() {
        val c = controller()
        // While off, a request only sets the mode; the torch stays dark until toggle.
        c.setRequest(FlashRequest(2))
        assertFalse(lit())
        assertEquals(2, states.last().mode)
        c.toggle()
        assertEquals("#.#.", samples(175, 350, 4))
        assertTrue(states.last().blinking)
        c.setRequest(FlashRequest(3))
        // A request while lit switches at once to the new pattern, here a 100 ms phase that begins
        // lit.
        assertEquals("#.#.", samples(50, 100, 4))
        c.setRequest(FlashRequest(4))
        // Mode 4 is SOS in 200 ms units: three one-unit flashes, a three-unit gap, three
        // three-unit flashes, a gap, three short flashes, then a seven-unit pause; 37 samples
        // cover one cycle and the start of the next.
        assertEquals("#.#.#...###.###.###...#.#.#.......#.#", samples(100, 200, 37))
        assertEquals(4, states.last().mode)
        // A LevelEvent request: level 4 out of 10 is a blink speed (434 ms), not SOS.
        c.setRequest(FlashRequest(4).apply { maxLevel = 10 })
        // With a 434 ms phase starting lit, samples at 300, 734 and 1168 ms fall in the first,
        // second and third phases: lit, dark, lit.
        assertEquals("#.#", samples(300, 434, 3))
        c.setRequest(null)
        assertEquals("####", samples(300, 600, 4))
        assertFalse(states.last().blinking)
    }

    @Test
    fun turnOffAndReleaseStopABlinkingTorch() {
        val c = controller()
        c.setRequest(FlashRequest(1))
        c.toggle()
        // turnOff must also drop the pending blink steps, or later looper time would light the
        // torch again.
        c.turnOff()
        assertEquals("....", samples(300, 600, 4))
        assertFalse(c.isOn || states.last().active)
        c.toggle()
        c.release()
        assertEquals("....", samples(300, 600, 4))
        assertFalse(c.isOn)
    }

    @Test
    fun failuresAreReportedInTheState() {
        // With no flash unit on either camera, on stays false, and toggle only reports intensity 1
        // without lighting anything.
        val none = controller(flash = false)
        assertFalse(states.last().on)
        none.toggle()
        assertEquals(1, states.last().intensity)
        assertFalse(none.isOn)

        // Both cameras are removed so the second controller() registers them again from an empty
        // list.
        listOf("0", "1").forEach { Shadow.extract<ShadowCameraManager>(cameras).removeCamera(it) }
        val c = controller()
        c.setCameraHold(true)
        c.setRequest(FlashRequest(1))
        c.toggle()
        // With camera "1" gone mid-blink, the next blink step fails within the 700 ms advanced
        // below.
        Shadow.extract<ShadowCameraManager>(cameras).removeCamera("1")
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS)
        assertEquals("a camera lost while blinking gives an open error", 2, states.last().intensity)
        assertFalse(c.isOn)
    }
}
