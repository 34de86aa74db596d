package com.cyvenex.geo_quest.geofamily.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ViewAnimator's own code run: Robolectric's ShadowViewAnimator keeps a displayed child of
 * its own, while ViewSwitcher.getNextView() reads the real one, so a switcher never came back.
 */
@Implements(ViewAnimator.class)
public class ViewAnimatorShadow extends ShadowViewGroup {
}
