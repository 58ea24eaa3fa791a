// Stand-in for libvlc's VideoInterface (the served libvlc has none): the size callback that
// HomeActivity implements.
package org.videolan.libvlc;

public interface VideoInterface {
    void setSize(int width, int height);
}
