/*
 * Registry of IPanoController instances, each added, looked up and removed by a string tag.
 */
package com.melsatra.insta360.sdk.render.controller;

/**
 * Keeps controllers by tag.
 */
public interface IPanoControllable {

    void addController(String tag, IPanoController controller);

    IPanoController getControllerByTag(String tag);

    void removeController(String tag);
}
