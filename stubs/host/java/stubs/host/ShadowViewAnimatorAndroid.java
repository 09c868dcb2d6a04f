/*
 * Stand-in for Android's own ViewAnimator behaviour: Robolectric's ShadowViewAnimator keeps the
 * displayed child in a field of its own, which removeAllViews does not reset as Android does, so a
 * ViewAnimator refilled after showing a later child still reports that child. This shadow
 * implements nothing itself, so ViewAnimator's framework code runs. Registered in
 * robolectric.properties, so the start command and the tests meet the same device.
 */
package stubs.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class ShadowViewAnimatorAndroid extends ShadowViewGroup {
}
