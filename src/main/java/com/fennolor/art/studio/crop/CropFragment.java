/*
 * Shows a CropView over a caller-supplied bitmap with eleven mode buttons and ok, apply and cancel
 * buttons, and reports the result through CropCallback. The caller must call setBitmap and
 * setCropCallback before the fragment starts: onStart builds the CropView from the bitmap, and
 * clicks call the callback. Every button shares one ButtonClickForwarder that routes to
 * myClickHandler. Mode buttons switch the CropView's mode and highlight; ok and apply send the
 * four edge positions and cancel sends onCancel, both only once ready is true.
 */
package com.fennolor.art.studio.crop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cas.flower.photo.frames.photo.editor.R;

public class CropFragment extends Fragment {

	/**
	 * One instance serves all fourteen buttons, so myClickHandler decides what to do by view id.
	 */
	class ButtonClickForwarder implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			myClickHandler(v);
		}
	}

	Activity activity;
	Bitmap bitmap;
	Context context;
	CropCallback callback;
	CropView cropView;
	Button[] modeButtons;
	/**
	 * Set to true only in onStart, so the apply, ok and cancel buttons do nothing until the CropView
	 * exists.
	 */
	boolean ready = false;

	String cropTag;

	/**
	 * onCrop receives the edges read from the CropView's getLeftPos, getTopPos, getRightPos and
	 * getBottomPos; onCancel carries no data.
	 */
	public interface CropCallback {
		void onCrop(int leftPos,int topPos,int rightPos,int bottomPos);
		void onCancel();
	}

	View.OnClickListener clickListener = new ButtonClickForwarder();


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// context and activity both hold the host activity from getActivity. selectButton also
		// calls getActivity for its colors.
		context = getActivity();
		this.activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
					 Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.fragment_crop, container, false);
		final HorizontalScrollView scrollView = v.findViewById(R.id.horizontalScrollView);
		final LinearLayout footer = v.findViewById(R.id.ll_fragment_crop_footer);
		// Scroll the footer past its first item, then back to the start
		scrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(footer.getChildAt(0).getMeasuredWidth(), 0);
			}
		}, 500L);
		scrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_LEFT);
			}
		}, 1500);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		// cropTag is reset to null on every start and passed to CropView together with the screen
		// width and height in pixels and the bitmap from setBitmap.
		cropTag = null;
		ready = true;
		cropView = new CropView(context,cropTag,getResources().getDisplayMetrics().widthPixels,getResources().getDisplayMetrics().heightPixels,bitmap,1);
		RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.crop_view_container);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		layout.addView(cropView,layoutParams);

		// The array index equals the mode number given to setMode, so modeButtons[3] is button4
		// and mode 3.
		modeButtons = new Button[11];
		modeButtons[0] = (Button) getView().findViewById(R.id.button1);
		modeButtons[1] = (Button) getView().findViewById(R.id.button2);
		modeButtons[2] = (Button) getView().findViewById(R.id.button3);
		modeButtons[3] = (Button) getView().findViewById(R.id.button4);
		modeButtons[4] = (Button) getView().findViewById(R.id.button5);
		modeButtons[5] = (Button) getView().findViewById(R.id.button6);
		modeButtons[6] = (Button) getView().findViewById(R.id.button7);
		modeButtons[7] = (Button) getView().findViewById(R.id.button8);
		modeButtons[8] = (Button) getView().findViewById(R.id.button9);
		modeButtons[9] = (Button) getView().findViewById(R.id.button10);
		modeButtons[10] = (Button) getView().findViewById(R.id.button11);

		for (Button b : modeButtons) {
			b.setOnClickListener(clickListener);
		}

		Button ok = getView().findViewById(R.id.button_ok);
		ok.setOnClickListener(clickListener);
		getView().findViewById(R.id.button_apply_action).setOnClickListener(clickListener);
		getView().findViewById(R.id.button_cancel_action).setOnClickListener(clickListener);
		// Each start begins in mode 0 with the first button highlighted.
		selectButton(0);
		cropView.setMode(0);

	}


	/**
	 * Unlike cancelIfReady, this calls the callback without checking ready, so callback must
	 * already be set.
	 */
	public void cancel() {
		callback.onCancel();
	}

	public void setBitmap(final Bitmap bmp)
	{
			this.bitmap = bmp;
	}

	public void setCropCallback(CropCallback callback) {
		this.callback = callback;
	}

	// Resets every mode button, then highlights the selected one
	void selectButton(int index) {

		// Needs modeButtons from onStart and an index from 0 to 10; any other index throws
		// ArrayIndexOutOfBoundsException.
		for(int i = 0; i< modeButtons.length; i++) {
			modeButtons[i].setBackgroundResource(R.drawable.crop_border);
			modeButtons[i].setTextColor(ContextCompat.getColor(getActivity(), R.color.black_50));
		}
		modeButtons[index].setBackgroundResource(R.drawable.crop_border_selected);
		modeButtons[index].setTextColor(ContextCompat.getColor(getActivity(), R.color.white_fa));
	}

	/**
	 * Example: tapping button4 sets mode 3 and highlights modeButtons[3]. Ok and apply take the
	 * same path, and ids not listed are ignored.
	 */
	public void myClickHandler(View v) {
		int id = v.getId();
		if(id == R.id.button1) {
			cropView.setMode(0);
			selectButton(0);
		} else if(id == R.id.button2) {
			cropView.setMode(1);
			selectButton(1);
		} else if(id == R.id.button3) {
			cropView.setMode(2);
			selectButton(2);
		} else if(id == R.id.button4) {
			cropView.setMode(3);
			selectButton(3);
		} else if(id == R.id.button5) {
			cropView.setMode(4);
			selectButton(4);
		} else if(id == R.id.button6) {
			cropView.setMode(5);
			selectButton(5);
		} else if(id == R.id.button7) {
			cropView.setMode(6);
			selectButton(6);
		} else if(id == R.id.button8) {
			cropView.setMode(7);
			selectButton(7);
		} else if(id == R.id.button9) {
			cropView.setMode(8);
			selectButton(8);
		} else if(id == R.id.button10) {
			cropView.setMode(9);
			selectButton(9);
		} else if(id == R.id.button11) {
			cropView.setMode(10);
			selectButton(10);
		} else if (id == R.id.button_ok || id == R.id.button_apply_action) {
			applyIfReady();
		} else if (id == R.id.button_cancel_action) {
			cancelIfReady();
		}
	}

	private void applyIfReady() {
		if (ready) {
			// The four positions are read from the CropView at click time and passed in left, top,
			// right, bottom order.
			this.callback.onCrop(cropView.getLeftPos(),cropView.getTopPos(),cropView.getRightPos(),cropView.getBottomPos());
		}
	}

	private void cancelIfReady() {
		if (ready) {
			this.callback.onCancel();
		}
	}
}
