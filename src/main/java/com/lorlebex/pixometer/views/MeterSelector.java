/*
 * Builds a vertical list of preview cells, one per MeterModel passed in, each showing the meter's
 * digit boxes in one or two MeterViews plus a text label. getView inflates fresh cells on every
 * call and styles each MeterView from the meter's appearance name. It also wires a click that
 * reports the meter to the listener. The listener field can be swapped or cleared at any time
 * through setListener and removeListener.
 */
package com.lorlebex.pixometer.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlebex.pixometer.R;
import com.lorlebex.pixometer.models.MeterModel;

public class MeterSelector {

    /**
     * Passed to MeterView.setTextSize, which multiplies it by the display density.
     */
    private static final int DEFAULT_TEXT_SIZE = 16;


    private Context context;
    private MeterSelectorItemListener listener;
    private MeterModel[] meters;


    public MeterSelector(Context context, MeterSelectorItemListener listener, MeterModel... meters) {
        this.context = context;
        this.listener = listener;
        this.meters = meters;
    }


    public View getView() {
        return getView(DEFAULT_TEXT_SIZE);
    }

    public View getView(float textSize) {
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        for (final MeterModel meter : meters) {
            LinearLayout newView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.cell_meter_selector, linearLayout, false);
            MeterView meterView1 = ((MeterView) newView.findViewById(R.id.meter));
            // Order matters: the style overwrites digit text and text size, so setInteger,
            // setFraction and setTextSize come after it. setTextSize also rebuilds the paints, so
            // they pick up the style's colours.
            setAppearance(meterView1, meter.getAppearance());
            meterView1.setInteger(meter.getIntegerDigits());
            meterView1.setFraction(meter.getFractionDigits());
            meterView1.setTextSize(textSize);
            MeterView meterView2 = ((MeterView) newView.findViewById(R.id.meter2));
            // Single-tariff meters have the second view removed from its container. The label then
            // reads "1 x 5.3" for 5 integer and 3 fraction digits, or "2 x 5.3" for a double
            // tariff.
            if (meter.isDoubleTariff()) {
                setAppearance(meterView2, meter.getAppearance());
                meterView2.setInteger(meter.getIntegerDigits());
                meterView2.setFraction(meter.getFractionDigits());
                meterView2.setTextSize(textSize);
            } else {
                ((ViewGroup) meterView2.getParent()).removeView(meterView2);
            }
            ((TextView) newView.findViewById(R.id.text)).setText("" + (meter.isDoubleTariff() ? 2 : 1) + " x " +
                    meter.getIntegerDigits() + "." + meter.getFractionDigits());

            // The click handler is attached only if a listener exists now, but it calls whichever
            // listener the field holds at click time, if any.
            if (listener != null) {
                newView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.onItemClicked(meter);
                    }
                });
            }

            linearLayout.addView(newView);
        }
        return linearLayout;
    }

    private void setAppearance(MeterView meterView, String appearance) {
        // getIdentifier returns 0 when no style of that name exists in the app package, and the
        // view then keeps its current style.
        int styleId = meterView.getContext().getResources().getIdentifier(appearance, "style", meterView.getContext().getPackageName());
        if (styleId != 0) {
            meterView.setStyle(styleId);
        }
    }


    public void setListener(MeterSelectorItemListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }


    public interface MeterSelectorItemListener {

        void onItemClicked(MeterModel meter);

    }

}
