/*
 * Declares an abstract animator update listener that leaves onAnimationUpdate to subclasses.
 */
package net.bradetec.android;

import android.animation.ValueAnimator;

abstract class AnimationUpdateBase implements ValueAnimator.AnimatorUpdateListener {

}
