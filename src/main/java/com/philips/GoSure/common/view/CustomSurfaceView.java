/*
 * A SurfaceView that behaves like the platform one except that a failure inside the parent's
 * window-visibility handling cannot escape the view; the four constructors only pass their
 * arguments through.
 */
package com.philips.GoSure.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class CustomSurfaceView extends SurfaceView {
    public CustomSurfaceView(Context context) {
        super(context);
    }

    public CustomSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    //忽略父类在窗口可见性变化时抛出的异常
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Only Exception and its subclasses are caught here, so an Error thrown by the parent
        // still propagates.
        try{
            super.onWindowVisibilityChanged(visibility);
        }catch(Exception e){
            //ignore
        }
    }
}
