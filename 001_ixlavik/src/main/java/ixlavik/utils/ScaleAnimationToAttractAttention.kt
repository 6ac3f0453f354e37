/*
 * Holds a scale factor that starts at 1. animate() springs it up to maxScale and then back to 1,
 * suspending until both legs finish, while callers read value to scale content.
 */
package ixlavik.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

class ScaleAnimationToAttractAttention(
    private val maxScale: Float = 1.15f
) {
    private val animatableScale = Animatable(1f)

    val value get() = animatableScale.value

    suspend fun animate() {
        animatableScale.animateTo(maxScale, ANIMATION_SPEC)
        animatableScale.animateTo(1f, ANIMATION_SPEC)
    }

    private companion object {
        val ANIMATION_SPEC = spring<Float>(Spring.DampingRatioLowBouncy, 1_500f)
    }
}
