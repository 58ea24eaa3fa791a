/*
 * Pops up a transparent list of five modes anchored at the top right below the title bar and
 * reports a newly picked mode, as an int from 0 to 4, to a ModeListener. A caller sets the current
 * mode with setMode so its entry is highlighted. A click clears all highlights, highlights the
 * clicked entry, dismisses the dialog, and calls the listener only when the pick differs from the
 * stored mode.
 */
package com.philips.GoSure.home.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.philips.GoSure.R;

public class ModeDialog extends Dialog implements View.OnClickListener{

	private Context context;

	private TextView normalText;
	private TextView vrText;
	private TextView raceText;
	private TextView privacyText;
	private TextView babyzoomerText;

	private ModeListener listener = null;

	// 0 normal, 1 vr, 2 race, 3 privacy, 4 babyzoomer
	private int mode = 0;

	public ModeDialog(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	private void initViews() {
		View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_user_mode_change, null);
		normalText = (TextView) rootView.findViewById(R.id.tx_normal);
		vrText = (TextView) rootView.findViewById(R.id.tx_vr);
		raceText = (TextView) rootView.findViewById(R.id.tx_race);
		privacyText = (TextView) rootView.findViewById(R.id.tx_privacy);
		babyzoomerText = (TextView) rootView.findViewById(R.id.tx_babyzoomer);
		
		normalText.setOnClickListener(this);
		vrText.setOnClickListener(this);
		raceText.setOnClickListener(this);
		privacyText.setOnClickListener(this);
		babyzoomerText.setOnClickListener(this);
		
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setGravity(Gravity.TOP | Gravity.RIGHT);
        // With TOP|RIGHT gravity, x and y are offsets from the right and top edges: y clears the
        // title bar plus a top margin, and x shifts the dialog left by a margin plus a width plus
        // 5 px.
        lp.y = context.getResources().getDimensionPixelSize(R.dimen.home_title_bar_height)+context.getResources().getDimensionPixelSize(R.dimen.live_view_change_mode_margin_top);
        lp.x = context.getResources().getDimensionPixelSize(R.dimen.live_view_change_mode_margin_right)+context.getResources().getDimensionPixelSize(R.dimen.live_view_change_mode_width)+5;
		window.setAttributes(lp);
		// No dimming behind the dialog, so the screen under it stays fully visible.
		window.setDimAmount(0f);
		
		setContentView(rootView);

	}
	
	/**
	 * Marks the matching entry selected without clearing the others; values outside 0 to 4 store
	 * the mode but select nothing.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		switch (this.mode) {
		case 0:
			normalText.setSelected(true);
			break;
		case 1:
			vrText.setSelected(true);
			break;
		case 2:
			raceText.setSelected(true);
			break;
		case 3:
			privacyText.setSelected(true);
			break;
		case 4:
			babyzoomerText.setSelected(true);
			break;

		default:
			break;
		}
	}

	public void setListener(ModeListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(View view) {
        int id = view.getId();
        normalText.setSelected(false);
        vrText.setSelected(false);
        raceText.setSelected(false);
        privacyText.setSelected(false);
        babyzoomerText.setSelected(false);
        view.setSelected(true);
        // An id matching no entry leaves the pick at 0.
        int newMode = 0;
        switch(id) {
        case R.id.tx_normal:
            newMode = 0;
            break;
        case R.id.tx_vr:
            newMode = 1;
            break;
        case R.id.tx_race:
        	newMode = 2;
            break;
        case R.id.tx_privacy:
        	newMode = 3;
            break;
        case R.id.tx_babyzoomer:
        	newMode = 4;
            break;
        }
        // Exceptions from dismiss are ignored so the listener is still reached.
        try{
        	dismiss();
        } catch(Exception error) {
        	//Ignore exception
        }
        // call listener
        if(mode != newMode&&null!=listener) {
        	listener.onModeSelected(newMode);
        }
	}
	
	public interface ModeListener{
		public void onModeSelected(int newMode);
	}

}
