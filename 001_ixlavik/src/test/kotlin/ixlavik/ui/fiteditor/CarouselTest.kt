package ixlavik.ui.fiteditor

import kotlin.test.Test
import kotlin.test.assertEquals

class CarouselTest {
    @Test
    fun steppingPastEitherEndWrapsAround() {
        val carousel = Carousel(listOf("a", "b", "c"))
        assertEquals("b", carousel.next("a"))
        // Stepping forward from the last item returns to the first.
        assertEquals("a", carousel.next("c"))
        assertEquals("c", carousel.prev("a"))
        // An item not in the carousel steps to its first or last item
        assertEquals("a", carousel.next("x"))
        assertEquals("c", carousel.prev("x"))
    }
}
