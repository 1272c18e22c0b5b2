// Stand-in for the makeramen segmented radio group: a horizontal RadioGroup whose buttons look like
// joined segments (left, middle and right backgrounds, no radio circle, checked/unchecked text
// colours).
package com.makeramen.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.miretra.cansoccer.R;

public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.setBackgroundResource(i == 0 ? R.drawable.segment_radio_left
					: i == count - 1 ? R.drawable.segment_radio_right : R.drawable.segment_radio_middle);
			if (child instanceof RadioButton) {
				((RadioButton) child).setButtonDrawable(null);
				((RadioButton) child).setTextColor(getResources().getColorStateList(R.color.radio_colors));
			}
		}
	}
}
