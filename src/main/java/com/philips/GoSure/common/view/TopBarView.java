/*
 * A title bar built from an inflated layout with left, secondary-left, middle, right and far-right
 * labels, exposed as public fields so screens can change them later. Both constructors call
 * initViews first, because every later step writes to the fields it fills. The XML constructor
 * then reads the topbar styleable attributes to set the background, text colours, texts and
 * compound icons. Finally it measures the left and middle labels to decide whether the title can
 * stay centred. Tapping the left label calls the hosting Activity's back handling.
 */
package com.philips.GoSure.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.philips.GoSure.AppResources;
import com.philips.GoSure.R;

public class TopBarView extends RelativeLayout {
    public RelativeLayout rootLayout;
    public TextView leftText;
    public TextView leftTextSecondary;
    public TextView middleText;
    public TextView rightText;
    public TextView rightRightText;

    public TopBarView(Context context) {
        super(context);
        initViews(context);
    }

    public TopBarView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        
        // Attributes are read by their position in AppResources.Styleable.topbar rather than by
        // name, so each index below must match that array's order; if the order changes, texts,
        // icons and colours land in the wrong places.
        TypedArray ta = context.obtainStyledAttributes(attrs, AppResources.Styleable.topbar);
        final String leftString = ta.getString(8);
        final String middleString = ta.getString(10);
        final String rightString = ta.getString(9);
        
        final Drawable leftDrawable = ta.getDrawable(0);
        final Drawable rightDrawable = ta.getDrawable(1);
        final Drawable rightRightDrawable = ta.getDrawable(2);
        final Drawable middleDrawable = ta.getDrawable(3);
        
        // When an attribute is absent, the background defaults to white and each text colour to
        // R.color._333333.
        final int backColor = ta.getColor(4, Color.WHITE);
        final int leftTextColor = ta.getColor(6, context.getResources().getColor(R.color._333333));
        final int middleTextColor = ta.getColor(5, context.getResources().getColor(R.color._333333));
        final int rightTextColor = ta.getColor(7, context.getResources().getColor(R.color._333333));
        
        // Every value has been copied out by this point; the TypedArray must not be read after
        // recycle.
        ta.recycle();
        
        rootLayout.setBackgroundColor(backColor);
        leftText.setTextColor(leftTextColor);
        middleText.setTextColor(middleTextColor);
        rightText.setTextColor(rightTextColor);
        
        // A missing or empty string leaves whatever text the layout already set.
        if(!TextUtils.isEmpty(leftString)){
        	leftText.setText(leftString);
        }
        if(!TextUtils.isEmpty(rightString)){
        	rightText.setText(rightString);
        }
        if(!TextUtils.isEmpty(middleString)){
        	middleText.setText(middleString);
        }
        
        if(leftDrawable != null){
        	// setCompoundDrawables draws with the drawable's current bounds, so bounds are set
        	// first, using the minimum width and height as the natural size.
        	leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
        	leftText.setCompoundDrawables(leftDrawable, null, null, null);
        }else if(TextUtils.isEmpty(leftString)){
            Drawable drawable = getResources().getDrawable(R.drawable.left_arrow);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            leftText.setCompoundDrawables(drawable, null, null, null);
        }
        if(middleDrawable != null){
        	middleDrawable.setBounds(0, 0, middleDrawable.getMinimumWidth(), middleDrawable.getMinimumHeight());
        	middleText.setCompoundDrawables(middleDrawable, null, null, null);
        }
        if(rightDrawable != null){
        	rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
        	rightText.setCompoundDrawables(rightDrawable, null, null, null);
            // The right and far-right labels are made visible only when an icon is supplied;
            // setting right text alone does not change their visibility.
            rightText.setVisibility(VISIBLE);
        }
        if(rightRightDrawable != null){
            rightRightDrawable.setBounds(0, 0, rightRightDrawable.getMinimumWidth(), rightRightDrawable.getMinimumHeight());
            rightRightText.setCompoundDrawables(rightRightDrawable, null, null, null);
            rightRightText.setVisibility(VISIBLE);
        }
        // UNSPECIFIED specs measure each label at its full natural width, independent of the bar's
        // own size.
        int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        leftText.measure(w, h);
        int leftTextWidth = leftText.getMeasuredWidth();
        middleText.measure(w, h);
        int midTextWidth = middleText.getMeasuredWidth();
        //当左边加middle宽度 大于屏幕宽度时 中间文字采用向右移动 的方案
        if(leftTextWidth+midTextWidth >= context.getResources().getDisplayMetrics().widthPixels){
            LayoutParams layParams = (LayoutParams) middleText.getLayoutParams();
            layParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
            layParams.addRule(RelativeLayout.RIGHT_OF, R.id.topbar_left_tv);
            layParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }
	}
    
    private void initViews(Context context){

        // Inflating with this view as the root attaches the layout's children to the bar itself,
        // so the lookups below search the bar's own children.
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_topbar, this);
		
		rootLayout = (RelativeLayout) view.findViewById(R.id.topbar_rl);
	    leftText = (TextView) view.findViewById(R.id.topbar_left_tv);
        leftTextSecondary = (TextView) view.findViewById(R.id.topbar_left_tv2);
	    middleText = (TextView) view.findViewById(R.id.topbar_middle_tv);
	    rightText = (TextView) view.findViewById(R.id.topbar_right_tv);
        rightRightText = (TextView) view.findViewById(R.id.topbar_right_tv_right);

        // The context must be an Activity; with any other context the cast fails when the label is
        // tapped.
        leftText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).onBackPressed();
            }
        });
    }
}
