/*
 * Shows a tap-through tutorial overlay. Each tap on layout_wizard replaces the overlay with the
 * next page: a highlight image along the bottom, a centred description and a connecting arrow.
 * Horizontal positions come from splitting the screen width into one slot per page. The LED page
 * is included only when the LED UI resource flag is set, giving 5 pages instead of 4. After the
 * last page, the host activity's onWizardDone is called.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.zalrirel.android.app.base.app.AbstractFragment;
import com.zalrirel.android.util.Utils;

public class FragmentWizard extends AbstractFragment
        implements View.OnClickListener {

    public static final String TAG = "FragmentWizard";

    /**
     * Page counts without and with the LED UI.
     */
    private static final int WIZARD_TOTAL_NUMBER_4 = 4;
    private static final int WIZARD_TOTAL_NUMBER_5 = 5;

    /**
     * How many slots the screen width is split into; set in onCreateView before the first page is
     * drawn.
     */
    private int mWizardNumber;

    /**
     * Index of the next page to show; it is incremented after each page is shown.
     */
    private int mWizardIndex = 0;

    public interface WizardDoneListener {
        void onWizardDone();
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wizard, container, false);
        if (getResources().getBoolean(R.bool.support_led_ui)) {
            mWizardNumber = WIZARD_TOTAL_NUMBER_5;
        } else {
            mWizardNumber = WIZARD_TOTAL_NUMBER_4;
        }
        // The first page appears at once, and later pages appear on taps.
        showNextWizard(v);
        View parent = v.findViewById(R.id.layout_wizard);
        parent.setOnClickListener(this);
        return v;
    }

    private boolean showNextWizard(View view) {
        // The bound is 5 in both modes, because skipping index 3 still leaves index 4 as the last
        // page. The method returns false once every page has been shown.
        if (mWizardIndex < WIZARD_TOTAL_NUMBER_5) {
            // without LED UI the LED page (index 3) is skipped
            if (mWizardNumber == WIZARD_TOTAL_NUMBER_4) {
                if (mWizardIndex == 3) {
                    mWizardIndex++;
                }
            }
            showWizard(view, mWizardIndex++);
            return true;
        }
        return false;
    }

    private void showWizard(View view, int wizardIndex) {
        RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.layout_wizard);
        // The previous page's views are removed before the new ones are added.
        parent.removeAllViews();
        int wizardLayoutWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        // The highlight sits an eighth of a slot into its slot. For example, a width of 1080 with
        // 4 pages gives a slot of 270 and a margin of 33.
        int wizardMarginLeft = (wizardLayoutWidth / mWizardNumber) / 8;
        int arrowMarginLeft = wizardLayoutWidth / 8;
        
        ImageView ivWizardView = new ImageView(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Generated ids let the arrow's ABOVE, BELOW and ALIGN rules refer to the other two views.
        ivWizardView.setId(View.generateViewId());
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.bottomMargin = Utils.dpToPx(3);

        ImageView ivDescriptionView = new ImageView(getActivity().getApplicationContext());
        LayoutParams descriptionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        descriptionParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ivDescriptionView.setId(View.generateViewId());
        descriptionParams.width = wizardLayoutWidth;

        ImageView ivArrowView = new ImageView(getActivity().getApplicationContext());
        LayoutParams arrowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        arrowParams.width = wizardLayoutWidth / 2;
        arrowParams.addRule(RelativeLayout.ABOVE, ivWizardView.getId());
        arrowParams.addRule(RelativeLayout.BELOW, ivDescriptionView.getId());
        switch (wizardIndex) {
        case 0:
            ivWizardView.setImageResource(R.drawable.wizard_list_highlight_ic);
            layoutParams.leftMargin = wizardMarginLeft;
            ivWizardView.setLayoutParams(layoutParams);
            ivDescriptionView.setImageResource(R.drawable.wizard_list_desc_ic);
            ivDescriptionView.setLayoutParams(descriptionParams);
            ivArrowView.setImageResource(R.drawable.wizard_arrow_1_ic);
            arrowParams.addRule(RelativeLayout.ALIGN_LEFT, ivWizardView.getId());
            ivArrowView.setLayoutParams(arrowParams);
            break;
        case 1:
            ivWizardView.setImageResource(R.drawable.wizard_power_highlight_ic);
            // The second slot, e.g. 270 + 33 = 303 for a width of 1080 with 4 pages.
            layoutParams.leftMargin = (wizardLayoutWidth / mWizardNumber) + wizardMarginLeft;
            ivWizardView.setLayoutParams(layoutParams);
            ivDescriptionView.setImageResource(R.drawable.wizard_power_desc_ic);
            ivDescriptionView.setLayoutParams(descriptionParams);
            ivArrowView.setImageResource(R.drawable.wizard_arrow_2_ic);
            arrowParams.leftMargin = arrowMarginLeft;
            ivArrowView.setLayoutParams(arrowParams);
            break;
        case 2:
            ivWizardView.setImageResource(R.drawable.wizard_timer_highlight_ic);
            layoutParams.leftMargin = (wizardLayoutWidth / mWizardNumber) * 2 + wizardMarginLeft;
            ivWizardView.setLayoutParams(layoutParams);
            ivDescriptionView.setImageResource(R.drawable.wizard_timer_desc_ic);
            ivDescriptionView.setLayoutParams(descriptionParams);
            ivArrowView.setImageResource(R.drawable.wizard_arrow_3_ic);
            arrowParams.leftMargin = (wizardLayoutWidth / mWizardNumber) + arrowMarginLeft;
            ivArrowView.setLayoutParams(arrowParams);
            break;
        case 3:
            ivWizardView.setImageResource(R.drawable.wizard_led_highlight_ic);
            layoutParams.leftMargin = (wizardLayoutWidth / mWizardNumber) * 3 + wizardMarginLeft;
            ivWizardView.setLayoutParams(layoutParams);
            ivDescriptionView.setImageResource(R.drawable.wizard_led_desc_ic);
            ivDescriptionView.setLayoutParams(descriptionParams);
            ivArrowView.setImageResource(R.drawable.wizard_arrow_4_ic);
            arrowParams.addRule(RelativeLayout.ALIGN_RIGHT, ivWizardView.getId());
            ivArrowView.setLayoutParams(arrowParams);
            break;
        case 4:  //Settings wizard
            ivWizardView.setImageResource(R.drawable.wizard_setting_highlight_ic);
            // The last slot in either mode. For a width of 1080 this is 270 * 3 + 33 = 843 with 4
            // pages, and 216 * 4 + 27 = 891 with 5.
            layoutParams.leftMargin = (wizardLayoutWidth / mWizardNumber) *
                    (mWizardNumber - 1) + wizardMarginLeft;
            ivWizardView.setLayoutParams(layoutParams);
            ivDescriptionView.setImageResource(R.drawable.wizard_setting_desc_ic);
            ivDescriptionView.setLayoutParams(descriptionParams);
            ivArrowView.setImageResource(R.drawable.wizard_arrow_4_ic);
            arrowParams.addRule(RelativeLayout.ALIGN_RIGHT, ivWizardView.getId());
            ivArrowView.setLayoutParams(arrowParams);
            break;
        default:
            break;
        }
        // All three views are added even in the default case, where they carry no image.
        parent.addView(ivWizardView);
        parent.addView(ivDescriptionView);
        parent.addView(ivArrowView);
    }

    @Override
    public void onClick(View v) {
        // The host activity must implement WizardDoneListener, otherwise this cast throws.
        if (!showNextWizard(getView())) {
            ((WizardDoneListener) getActivity()).onWizardDone();
        }
    }
}
