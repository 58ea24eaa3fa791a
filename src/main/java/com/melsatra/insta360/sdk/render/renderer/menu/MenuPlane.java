/*
 * A plane with a gaze-style focus timer. The first foucs call moves it from UNFOUCS to ONFOUCS,
 * and a call 2000 ms or more later moves it to SELECTED; after that, each further 2000 ms reports
 * a reselection. unfoucs returns it to UNFOUCS and tells the focus or selection listener,
 * depending on the state it left.
 */
package com.melsatra.insta360.sdk.render.renderer.menu;

import android.util.Log;

import org.rajawali3d.materials.Material;
import org.rajawali3d.primitives.Plane;

public class MenuPlane extends Plane {

    private static final double sFoucsTime = 2000; //2s
    enum STATE{
        UNFOUCS,
        ONFOUCS,
        SELECTED;
    }

    private STATE mState = STATE.UNFOUCS;
    private OnSelectedLinstener mSelectedLinstener;
    private OnFoucsLinstener mFoucsLinstener;
    private double mStartFoucsTime = 0;
    protected String mOwnerIdentity;

    public MenuPlane(String ownerIdentity,float width, float height, double x, double y,double z, int color){
        // Plane of the given size split into 10 by 10 segments.
        super(width, height, 10, 10);

        this.mOwnerIdentity = ownerIdentity;

        setMaterial(new Material());
        setColor(color);
        setPosition(x,y,z);
    }

    public void setOnSelectedLinstener(OnSelectedLinstener selectedLinstener){

        mSelectedLinstener = selectedLinstener;
    }

    public void setOnFoucsLinstener(OnFoucsLinstener linstener){
        mFoucsLinstener = linstener;
    }

    /**
     * Time only advances on calls, so this must be called repeatedly, as each frame. Example: a
     * first call at 0 ms enters ONFOUCS, a call at 1999 ms does nothing, the first call at or
     * after 2000 ms fires onSelected, and a call at 4000 ms fires onReselected.
     */
    public void foucs(){
        if(mState == STATE.UNFOUCS){
            mState = STATE.ONFOUCS;
            mStartFoucsTime = System.currentTimeMillis();
            if(mFoucsLinstener !=null){
                Log.i("MenuPlane","foucs");
                mFoucsLinstener.onFoucs(this);
            }
        }else if(mState == STATE.ONFOUCS){
            if(System.currentTimeMillis() - mStartFoucsTime>= sFoucsTime){
                mState = STATE.SELECTED;
                // Restarting the clock here makes the reselection interval count from the moment
                // of selection.
                mStartFoucsTime = System.currentTimeMillis();
                if(mSelectedLinstener!=null){
                    Log.i("MenuPlane","onSelected");
                    mSelectedLinstener.onSelected(this);
                }
            }
        }else if(mState == STATE.SELECTED){
            if(System.currentTimeMillis() - mStartFoucsTime>= sFoucsTime){
                mStartFoucsTime = System.currentTimeMillis();
                if(mSelectedLinstener!=null){
                    Log.i("MenuPlane","onReselected");
                    mSelectedLinstener.onReselected(this);
                }
            }
        }
    }
    /**
     * Does nothing when already UNFOUCS, so repeated calls do not fire listeners again.
     */
    public void unfoucs(){
        if(mState == STATE.ONFOUCS){
            mState = STATE.UNFOUCS;
            if(mFoucsLinstener!=null){
                Log.i("MenuPlane","onLostFoucs");
                mFoucsLinstener.onLostFoucs(this);
            }
        }else if(mState == STATE.SELECTED){
            mState = STATE.UNFOUCS;
            if(mSelectedLinstener!=null){
                Log.i("MenuPlane","onUnselected");
                mSelectedLinstener.onUnselected(this);
            }
        }
    }

    /**
     * Only drops the listeners; the state and timer are kept.
     */
    public void release(){
        mSelectedLinstener = null;
        mFoucsLinstener = null;
    }
}
