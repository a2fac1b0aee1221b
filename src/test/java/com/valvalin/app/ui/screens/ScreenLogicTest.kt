/*
 * Plain JVM test that pins the boundary cases of the screens' pure helpers by their exact outputs.
 */
package com.valvalin.app.ui.screens

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreenLogicTest {
    @Test
    fun theScreensRules() {
        // Hours 5 to 11 are morning, 12 to 16 are afternoon, and both 17 and 4 are evening.
        assertEquals(
            listOf("Good evening", "Good morning", "Good morning", "Good afternoon", "Good afternoon", "Good evening"),
            listOf(4, 5, 11, 12, 16, 17).map(::greetingForHour),
        )
        assertEquals("Ada", firstNameOf("  Ada Lovelace "))
        assertEquals("there", firstNameOf("   "))
        assertEquals("there", firstNameOf(null))

        assertTrue(isSiteHost("Portal.Example"))
        assertTrue(isSiteHost("www.portal.example"))
        assertFalse(isSiteHost("evilportal.example"))
        assertFalse(isSiteHost(null))

        // -1 is Unknown, 0 to 20 Critical, 21 to 50 Low, and 51 Good.
        assertEquals(
            listOf(BatteryLevel.Unknown, BatteryLevel.Critical, BatteryLevel.Critical, BatteryLevel.Low, BatteryLevel.Low, BatteryLevel.Good),
            listOf(-1, 0, 20, 21, 50, 51).map(::batteryLevelOf),
        )

        // Used share is 1 - 1000/4000 = 0.75; more available than total, or a zero total, gives 0
        // instead of a negative or a division by zero.
        assertEquals(0.75f, memoryFraction(availableMb = 1000, totalMb = 4000), 0f)
        assertEquals(0f, memoryFraction(availableMb = 5000, totalMb = 4000), 0f)
        assertEquals(0f, memoryFraction(availableMb = 0, totalMb = 0), 0f)
        // 3277 MB / 1024 is about 3.2 GB.
        assertEquals("3.2 GB used", formatGbUsed(3277))

        assertEquals("Hello there", conversationTitleFor("  Hello \n  there "))
        // 45 characters are over the limit, so the partial word is dropped and an ellipsis added;
        // 60 characters with no space still stop at 40.
        val title = conversationTitleFor("a".repeat(38) + " bcdefg")
        assertEquals("a".repeat(38) + "…", title)
        assertEquals(40, conversationTitleFor("x".repeat(60)).length)
    }
}
