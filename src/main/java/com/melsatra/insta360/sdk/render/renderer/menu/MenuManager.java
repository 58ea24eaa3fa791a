/*
 * Picks the menu plane the viewer is looking at and drives its focus state each frame. onRender
 * combines the orientation of layer 0 with the model orientation, and getLeastAngleMenu measures
 * each menu's angle from the view direction through lookingAtObjectAngle. The closest menu under
 * the threshold gets foucs, and the previously focused one gets unfoucs. mForwardVec and
 * mHeadTranslation are scratch vectors reused by every angle calculation.
 */
package com.melsatra.insta360.sdk.render.renderer.menu;

import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class MenuManager {

    private List<MenuPlane> mMenus;
    private MenuPlane lastMenu;
    private Vector3 mForwardVec;
    /**
     * Threshold used by getLeastAngleMenu; the default is 12 and setMaxAngle changes it.
     */
    private double MAX_ANGLE_FOR_SELECTED =12;
    private Vector3 mHeadTranslation;
    public MenuManager(){

        mForwardVec = new Vector3();
        mHeadTranslation = new Vector3();
        // Copy-on-write list, so iteration in onRender and destroy works on a snapshot while menus
        // are added or removed.
        mMenus = Collections.synchronizedList(new CopyOnWriteArrayList<MenuPlane>());
    }

    public void addMenu(MenuPlane plane){
        mMenus.add(plane);
    }

    public void destroy(){
        mForwardVec = null;
        mHeadTranslation = null;
        for (MenuPlane menuPlane : mMenus) {
            menuPlane.release();
        }
        mMenus.clear();
        mMenus = null;
    }


    public MenuPlane getLeastAngleMenu(Quaternion orientation){

        MenuPlane tempPlane = null;
        double minAngle = MAX_ANGLE_FOR_SELECTED;
        for (MenuPlane menu : mMenus) {
            // A fresh clone per menu is needed because lookingAtObjectAngle modifies the
            // quaternion it receives.
            double tempAngle = lookingAtObjectAngle(menu,orientation.clone());
            // Strict less-than: a menu exactly at the threshold is not chosen, and on a tie the
            // earlier menu in the list wins; null is returned when no menu is close enough or the
            // list is empty.
            if(tempAngle< minAngle){
                tempPlane = menu;
                minAngle = tempAngle;
            }
        }
        return tempPlane;
    }

    /**
     * 获取观察方向与指向被观察对象方向之间的夹角
     * @param actor  被观察的对象
     * @param orientation  观察方向，会被修改
     * @return 夹角
     */
    public double lookingAtObjectAngle(Object3D actor , Quaternion orientation) {
        // 求逆后绕Z轴旋转90度
        orientation.inverse();
        orientation.fromMatrix(orientation.toRotationMatrix().rotate(Vector3.Axis.Z, 90));
        // 初始观察方向
        mForwardVec.setAll(0, 0, 1);

        mForwardVec.rotateBy(orientation);

        // A rotation matrix has no translation part, so this starts at the origin and becomes the
        // vector from the actor to the origin.
        mHeadTranslation.setAll(orientation.toRotationMatrix().getTranslation());
        mHeadTranslation.subtract(actor.getPosition());

        mHeadTranslation.normalize();
        return mHeadTranslation.angle(mForwardVec);
    }


    public void onRender(RenderModel model) {
        //每一帧都检测

        Quaternion orientation = new Quaternion();
        orientation.setAll(model.getLayerAt(0).getOrientation());
        orientation.multiply(model.getOrientation());


        MenuPlane currentMenu = getLeastAngleMenu(orientation);
        // Called every frame while the menu stays closest, which is what lets MenuPlane time its
        // selection.
        if(currentMenu!=null)
            currentMenu.foucs();
        // The previous menu is unfocused only when the choice changed or no menu is chosen.
        if(lastMenu !=null &&(currentMenu == null|| !lastMenu.equals(currentMenu)))
            lastMenu.unfoucs();
        lastMenu = currentMenu;
    }

    public void removeMenu(MenuPlane plane){
        mMenus.remove(plane);
    }

    public void setMaxAngle(double angle){
        MAX_ANGLE_FOR_SELECTED =angle;
    }
}
