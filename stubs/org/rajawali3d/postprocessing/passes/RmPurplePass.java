package org.rajawali3d.postprocessing.passes;

import org.rajawali3d.R;

/**
 * Stand-in for a post-processing pass of the modified Rajawali build the SDK was written against
 * (Rajawali 1.1.970 lacks it): removes purple fringing with the SDK's rm_purple_fragment_shader,
 * as Rajawali's own effect passes do with theirs.
 */
public class RmPurplePass extends EffectPass {

    public RmPurplePass() {
        super();
        createMaterial(R.raw.minimal_vertex_shader, R.raw.rm_purple_fragment_shader);
    }
}
