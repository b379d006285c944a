/*
 * Feeds an AdapterView with one row per ChannelLog record and fills each row from a reused set of
 * child views. getView inflates the row layout only when there is no view to recycle, keeps a
 * ChannelLogHolder in the view's tag, and calls build to copy the record into the row. build picks
 * which readings to show from the record's type, and for digital records from status and mode. It
 * sets the visibility of rows 3 to 5 on every branch because a recycled view keeps whatever an
 * earlier record left. selectIcon maps each reading's check string to a drawable.
 */
package com.elralor.H30Series;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ChannelLogAdapter extends BaseAdapter {

    /**
     * The list is held by reference, not copied, so later changes to it reach the rows only after
     * the adapter is told its data changed.
     */
    ArrayList<ChannelLog> list;
    private LayoutInflater inflater;
    Context context;

    /**
     * context must be an Activity: it is cast to obtain the layout inflater, and build later uses
     * it for string resources.
     */
    public ChannelLogAdapter(Context context, ArrayList<ChannelLog> list) {
        this.context = context;
        inflater = ((Activity) context).getLayoutInflater();
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * Uses the position as the id, so ids shift when items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Either inflates a new row or reuses convertView, then always rebinds it to the record at
     * position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ChannelLogHolder channelLogHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_channel_datalogs, parent, false);
            channelLogHolder = new ChannelLogHolder(convertView);
            // Storing the holder in the tag lets recycled views skip the findViewById lookups.
            convertView.setTag(channelLogHolder);
        } else {
            channelLogHolder = (ChannelLogHolder) convertView.getTag();
        }

        // build runs for new and recycled views alike, so it must set every field and visibility
        // the row can show.
        channelLogHolder.build(list.get(position));

        return convertView;
    }

//    --------------------------------------------------------------------------------------------------------------------------------------------

    class ChannelLogHolder {

        TextView name, plan, type, frequency;
        TextView parameter1, parameter2, parameter3, parameter4, parameter5, value1, value2, value3, value4, value5;
        RelativeLayout param1Layout, param2Layout, param3Layout, param4Layout, param5Layout;
        ImageView icon1, icon2, icon3, icon4, icon5;

        /**
         * Looks up each child once per inflated row; any id missing from the layout leaves that
         * field null.
         */
        public ChannelLogHolder(View view) {
            name = view.findViewById(R.id.name);
            plan = view.findViewById(R.id.plan);
            type = view.findViewById(R.id.type);
            frequency = view.findViewById(R.id.frequency);

            param1Layout = view.findViewById(R.id.param1Layout);
            param2Layout = view.findViewById(R.id.param2Layout);
            param3Layout = view.findViewById(R.id.param3Layout);
            param4Layout = view.findViewById(R.id.param4Layout);
            param5Layout = view.findViewById(R.id.param5Layout);

            parameter1 = view.findViewById(R.id.parameter1);
            parameter2 = view.findViewById(R.id.parameter2);
            parameter3 = view.findViewById(R.id.parameter3);
            parameter4 = view.findViewById(R.id.parameter4);
            parameter5 = view.findViewById(R.id.parameter5);

            value1 = view.findViewById(R.id.valueDatalog1);
            value2 = view.findViewById(R.id.valueDatalog2);
            value3 = view.findViewById(R.id.valueDatalog3);
            value4 = view.findViewById(R.id.valueDatalog4);
            value5 = view.findViewById(R.id.valueDatalog5);

            icon1 = view.findViewById(R.id.iconDatalog1);
            icon2 = view.findViewById(R.id.iconDatalog2);
            icon3 = view.findViewById(R.id.iconDatalog3);
            icon4 = view.findViewById(R.id.iconDatalog4);
            icon5 = view.findViewById(R.id.iconDatalog5);
        }

        /**
         * Requires a non-null type and, for digital records, non-null status and mode, plus the
         * block and readings shown; otherwise equals or getValue throws NullPointerException.
         */
        public void build(ChannelLog item) {

            // The name gets a fixed prefix, so a name of 12 shows as CH12.
            name.setText("CH" + item.getName());
            plan.setText(item.getPlan());
            type.setText(item.getType());
            frequency.setText(item.getFrequency());

            if (item.getType().equals(ChannelLog.DIGITAL)) {

                parameter1.setText(context.getString(R.string.power__));
                value1.setText(item.getDigitalInfo().getPower().getValue());
                selectIcon(icon1, item.getDigitalInfo().getPower().getCheck());

                parameter2.setText(context.getString(R.string.cn__));
                value2.setText(item.getDigitalInfo().getCn().getValue());
                selectIcon(icon2, item.getDigitalInfo().getCn().getCheck());

                // Only a LOCK status shows rows 3 and 4; any other status hides rows 3 to 5,
                // leaving just power and cn.
                if (item.getDigitalInfo().getStatus().equals("LOCK")) {
                    param3Layout.setVisibility(View.VISIBLE);
                    param4Layout.setVisibility(View.VISIBLE);

                    parameter3.setText(context.getString(R.string.mer__));
                    value3.setText(item.getDigitalInfo().getMer().getValue());
                    selectIcon(icon3, item.getDigitalInfo().getMer().getCheck());

                    // ANNEXA shows four readings (power, cn, mer, cber); any other mode shows
                    // five, with preber in row 4 and postber in row 5.
                    if (item.getDigitalInfo().getMode().equals(ChannelLog.DigitalInfo.ANNEXA)) {
                        parameter4.setText(context.getString(R.string.cber__));
                        value4.setText(item.getDigitalInfo().getCber().getValue());
                        selectIcon(icon4, item.getDigitalInfo().getCber().getCheck());
                        //parameter5 hidden
                        param5Layout.setVisibility(View.GONE);
                    } else {
                        // Re-shown explicitly because an ANNEXA or unlocked record may have hidden
                        // row 5 on this recycled view.
                        param5Layout.setVisibility(View.VISIBLE);
                        parameter4.setText(context.getString(R.string.preber_));
                        value4.setText(item.getDigitalInfo().getPreber().getValue());
                        selectIcon(icon4, item.getDigitalInfo().getPreber().getCheck());

                        parameter5.setText(context.getString(R.string.postber_));
                        value5.setText(item.getDigitalInfo().getPostber().getValue());
                        selectIcon(icon5, item.getDigitalInfo().getPostber().getCheck());
                    }
                } else {
                    param3Layout.setVisibility(View.GONE);
                    param4Layout.setVisibility(View.GONE);
                    param5Layout.setVisibility(View.GONE);
                }
            } else {
                // Analog records use four readings, so row 5 is hidden, and rows 3 and 4 are
                // re-shown below in case an unlocked digital record hid them.
                param5Layout.setVisibility(View.GONE);

                parameter1.setText(context.getString(R.string.level_));
                value1.setText(item.getAnalogInfo().getLevel().getValue());
                selectIcon(icon1, item.getAnalogInfo().getLevel().getCheck());

                parameter2.setText(context.getString(R.string.audio__));
                value2.setText(item.getAnalogInfo().getAudio().getValue());
                selectIcon(icon2, item.getAnalogInfo().getAudio().getCheck());

                param3Layout.setVisibility(View.VISIBLE);
                param4Layout.setVisibility(View.VISIBLE);

                parameter3.setText(context.getString(R.string.va__));
                value3.setText(item.getAnalogInfo().getVa().getValue());
                selectIcon(icon3, item.getAnalogInfo().getVa().getCheck());

                // Reuses the same cn label string as the digital branch.
                parameter4.setText(context.getString(R.string.cn__));
                value4.setText(item.getAnalogInfo().getCn().getValue());
                selectIcon(icon4, item.getAnalogInfo().getCn().getCheck());
            }
        }

        /**
         * Matching is exact and case-sensitive; any other string leaves the image as it was, and a
         * null check throws NullPointerException.
         */
        private void selectIcon(ImageView icon, String check) {
            if (check.equals("fail")) {
                icon.setImageResource(R.drawable.ko);
            } else if (check.equals("pass")) {
                icon.setImageResource(R.drawable.ok);
            } else if (check.equals("warning")) {
                icon.setImageResource(R.drawable.warning);
            }
        }

    }

}
