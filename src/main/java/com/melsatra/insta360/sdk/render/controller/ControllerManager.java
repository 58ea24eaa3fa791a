/*
 * Keeps tagged panorama controllers in a concurrent map and broadcasts update messages to all of
 * them unless the manager is disabled. A GestureController added here is handed the shared
 * renderer. release destroys every controller and nulls the map, so no other method may be called
 * after it.
 */
package com.melsatra.insta360.sdk.render.controller;

import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ControllerManager implements IPanoControllable {
    /**
     * These are bit values: a controller acts on a dispatched message only when the message shares
     * a bit with that controller's own flags.
     */
    public static final int FLAG_TOUCH_CALLBACK   = 1;
    public static final int FLAG_RENDER_CALLBACK  = 2;
    Insta360PanoRenderer renderer;
    private Map<String, IPanoController> controllers;

    private boolean enabled = true;

    public ControllerManager(Insta360PanoRenderer renderer) {
        // A ConcurrentHashMap lets controllers be added or removed while dispatchMessage or
        // another loop is iterating, without a ConcurrentModificationException.
        this.controllers = new ConcurrentHashMap<String, IPanoController>();
        this.renderer = renderer;
    }

    @Override
    public void addController(String tag, IPanoController controller) {
        // A repeated tag replaces the earlier controller without destroying it.
        if (tag != null && controller != null) {
            controllers.put(tag, controller);
            if(controller instanceof GestureController){
                ((GestureController)controller).setRenderer(renderer);
            }
        }
    }

    public void dispatchMessage(int msg, Object... params) {
        if(enabled == false)    return;
        for (Map.Entry<String, IPanoController> e : controllers.entrySet()) {
            e.getValue().onUpdate(msg, params);
        }
    }

    public IPanoController getControllerByClass(Class clz) {
        if(clz != null){
            for (Map.Entry<String, IPanoController> e : controllers.entrySet()) {
                // Only the exact runtime class matches, so subclasses are not found; when several
                // controllers match, the map's iteration order decides which is returned.
                if(clz.equals(e.getValue().getClass())){
                    return e.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public IPanoController getControllerByTag(String tag) {
        if (tag != null) {
            return controllers.get(tag);
        }
        return null;
    }

    public void release() {
        renderer = null;
        if(controllers != null){
            for (Map.Entry<String, IPanoController> e : controllers.entrySet()) {
                e.getValue().destroy();
            }
            controllers.clear();
            controllers = null;
        }
    }

    @Override
    public void removeController(String tag) {
        // The removed controller is destroyed, so a caller must not keep using it.
        if (tag != null && controllers.get(tag) != null) {
            IPanoController c = controllers.remove(tag);
            if (c != null) {
                c.destroy();
            }
        }
    }

    public void setEnabled(boolean val){
        enabled = val;
    }

    /**
     * Unlike setEnabled, which only gates dispatchMessage, this also pushes the flag into every
     * controller.
     */
    public void setEnabledAndAll(boolean val){
        enabled = val;
        for(Map.Entry<String, IPanoController> e : controllers.entrySet()){
            e.getValue().setEnabled(enabled);
        }
    }

}
