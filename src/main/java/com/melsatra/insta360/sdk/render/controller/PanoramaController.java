/*
 * Base for panorama controllers. It holds the transformable objects a controller moves, an enabled
 * state that stays off until setEnabled(true), and a message flag mask, and it gives subclasses
 * no-op update and reset hooks.
 */
package com.melsatra.insta360.sdk.render.controller;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.math.Quaternion;

public abstract class PanoramaController implements IPanoController {
    protected ATransformable3D[] holders;

    protected boolean enabled = false;
    protected int flags = 0;

    protected boolean hasFlag(int flag){
        // True when the message shares at least one bit with this controller's flags.
        return(0 != (flags & flag));
    }

    @Override
    public void destroy() {
        holders = null;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public ATransformable3D getHolder(int index) {
        if (holders != null) {
            // The index must not be negative; an index at or past the length returns null.
            return index < holders.length ? holders[index] : null;
        }
        return null;
    }

    @Override
    public ATransformable3D[] getHolders() {
        return holders;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onUpdate(int message, Object... params) {

    }

    @Override
    public void reset() {

    }

    public void resetHolders(){
        if(holders != null){
            for(ATransformable3D holder : holders){
                // Sets each holder to a new identity quaternion, so every element of holders must
                // be non-null here.
                holder.setOrientation(new Quaternion());
            }
        }

    }

    @Override
    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    @Override
    public void setFlags(int value) {
        this.flags = value;
    }

    @Override
    public void setHolders(ATransformable3D... transformable3D) {
        this.holders = transformable3D;
    }
}
