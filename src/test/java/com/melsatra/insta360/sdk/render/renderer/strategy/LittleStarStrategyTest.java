package com.melsatra.insta360.sdk.render.renderer.strategy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The strategy the 360 screens start with: its field of view per screen mode, within its bounds. */
public class LittleStarStrategyTest {

    @Test
    public void fieldOfViewPerModeWithinBounds() {
        IRenderEffectStrategy strategy = new LittleStarStrategy(100, 650, -1, -1, 0);
        assertEquals(100, strategy.getFov(0), 0);
        assertEquals(650, strategy.getCameraDistance(0), 0);
        // -1 keeps the VR defaults.
        assertEquals(new LittleStarStrategy().getFov(1), strategy.getFov(1), 0);
        assertEquals(0, strategy.getDegreeX(), 0);

        strategy.setFov(0, strategy.getMaxFov(0) + 1);
        assertEquals(100, strategy.getFov(0), 0);
        strategy.setFov(0, strategy.getMinFov(0));
        assertEquals(strategy.getMinFov(0), strategy.getFov(0), 0);
    }
}
