/*
 * Shows one logged channel measurement as a dialog styled like a meter screen, and lets the user
 * export that screen as a PNG image. newInstance packs the channel and log file name into the
 * fragment arguments, onCreate unpacks them, and onCreateView binds every view before calling
 * drawH30Screen. drawH30Screen fills up to five parameter rows and writes the bar count and colour
 * fields, then adds a DigitalView or AnalogView whose onDraw reads those fields. onResume sizes
 * the dialog window, and tapping the screen toggles a save button that captures screenLayout to
 * the gallery or to external storage.
 */
package com.elralor.H30Series;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link ChannelInfoScreenFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class ChannelInfoScreenFragment extends DialogFragment{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "channel";
    /**
     * Bundle key for the log file name; it pairs with ARG_PARAM1 and is read back in onCreate.
     */
    private static final String ARG_PARAM2 = "file";

    /**
     * Set only from the arguments in onCreate; drawH30Screen and both save handlers dereference
     * it, so the fragment must be built through newInstance.
     */
    private ChannelLog channel;
    /**
     * Log file name; ".xml" is stripped to build image names, e.g. "log.xml" with channel "21"
     * gives "log_CH21".
     */
    private String file;

    /**
     * Root of the visible screen: it is the region copied into the saved bitmap and the tap target
     * that shows or hides savePNG.
     */
    private LinearLayout screenLayout;

    private TextView textChannel;
    private TextView frecuency;
    private TextView channelPlan;
    private TextView profile;

    /**
     * Five rows of label, value and unit TextViews; how many are filled or hidden depends on
     * channel type, lock status and mode in drawH30Screen.
     */
    private TextView param1;
    private TextView value1;
    private TextView units1;

    private TextView param2;
    private TextView value2;
    private TextView units2;

    private TextView param3;
    private TextView value3;
    private TextView units3;

    private TextView param4;
    private TextView value4;
    private TextView units4;

    private TextView param5;
    private TextView value5;
    private TextView units5;


    /**
     * Status icon per row, chosen by getIconResource from that row's check string.
     */
    private ImageView icon1;
    private ImageView icon2;
    private ImageView icon3;
    private ImageView icon4;
    private ImageView icon5;

    /**
     * Shared with the inner views: drawH30Screen writes these before adding a view and onDraw
     * reads them; set 1 is power (digital) or video level (analog), set 2 is used only for analog
     * audio.
     */
    private int numberBars1;
    private int colorBars1;
    private int numberBars2;
    private int colorBars2;

    /**
     * Container that receives the bar graph view and its labels at the end of drawH30Screen.
     */
    private LinearLayout drawLayout;

    private Button savePNG;


    public ChannelInfoScreenFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param channel Parameter 1.
     * @param file Parameter 2.
     * @return A new instance of fragment ChannelInfoScreenFragment.
     */
    public static ChannelInfoScreenFragment newInstance(ChannelLog channel, String file) {
        // Arguments survive fragment recreation, so the channel travels as a Parcelable rather
        // than through a constructor.
        ChannelInfoScreenFragment fragment = new ChannelInfoScreenFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, channel);
        args.putString(ARG_PARAM2, file);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null and drawH30Screen, called from onCreateView,
        // would fail on the first channel access.
        if (getArguments() != null) {
            channel = getArguments().getParcelable(ARG_PARAM1);
            file = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The title feature must be requested before the window content is set, so this stays
        // ahead of inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_channel_info_screen, container, false);

        textChannel = (TextView) rootView.findViewById(R.id.textChannel);
        frecuency = (TextView) rootView.findViewById(R.id.frequency);

        param1 = (TextView) rootView.findViewById(R.id.param1);
        param2 = (TextView) rootView.findViewById(R.id.param2);
        param3 = (TextView) rootView.findViewById(R.id.param3);
        param4 = (TextView) rootView.findViewById(R.id.param4);
        param5 = (TextView) rootView.findViewById(R.id.param5);

        value1 = (TextView) rootView.findViewById(R.id.value1);
        value2 = (TextView) rootView.findViewById(R.id.value2);
        value3 = (TextView) rootView.findViewById(R.id.value3);
        value4 = (TextView) rootView.findViewById(R.id.value4);
        value5 = (TextView) rootView.findViewById(R.id.value5);

        units1 = (TextView) rootView.findViewById(R.id.units1);
        units2 = (TextView) rootView.findViewById(R.id.units2);
        units3 = (TextView) rootView.findViewById(R.id.units3);
        units4 = (TextView) rootView.findViewById(R.id.units4);
        units5 = (TextView) rootView.findViewById(R.id.units5);


        channelPlan = (TextView) rootView.findViewById(R.id.channelPlan);
        profile = (TextView) rootView.findViewById(R.id.profile);

        drawLayout = (LinearLayout) rootView.findViewById(R.id.draw);

        icon1 = (ImageView) rootView.findViewById(R.id.icon1);
        icon2 = (ImageView) rootView.findViewById(R.id.icon2);
        icon3 = (ImageView) rootView.findViewById(R.id.icon3);
        icon4 = (ImageView) rootView.findViewById(R.id.icon4);
        icon5 = (ImageView) rootView.findViewById(R.id.icon5);

        savePNG = (Button) rootView.findViewById(R.id.savePNG);
        // The save flow asks where to store the image, then both branches capture screenLayout in
        // the same way and differ only in destination.
        savePNG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                Log.i("Info", "PNG Button clicked");

                // The button is hidden before the capture; a tap on screenLayout brings it back.
                savePNG.setVisibility(View.GONE);
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(getString(R.string.save_image_in));
                alertDialog.setCancelable(true);
                alertDialog.setPositiveButton(getString(R.string.gallery), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int id) {
                        //Create bitmap
                        screenLayout.setDrawingCacheEnabled(true);
                        // Builds the cached bitmap of screenLayout's current drawing, which the
                        // next line copies.
                        screenLayout.buildDrawingCache(true);
                        // A copy is taken so the image stays usable after the drawing cache is
                        // turned off on the next line.
                        Bitmap bitmap = Bitmap.createBitmap(screenLayout.getDrawingCache());
                        screenLayout.setDrawingCacheEnabled(false);

                        // Stored through the media content resolver with the title "<log
                        // name>_CH<channel>" and a description from resources.
                        MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, (file.replace(".xml","")+ "_CH" + channel.getName()), getString(R.string.h30app_datalog));
                        Toast.makeText(getActivity(), getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.external_storage), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface alertDialog, int id) {

                        //Create bitmap
                        screenLayout.setDrawingCacheEnabled(true);
                        screenLayout.buildDrawingCache(true);
                        Bitmap bitmap = Bitmap.createBitmap(screenLayout.getDrawingCache());
                        screenLayout.setDrawingCacheEnabled(false);

                        // Writing happens only when external storage is mounted; otherwise the
                        // user is told the image was not saved.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            //Create file
                            String root = Environment.getExternalStorageDirectory().toString();
                            File h30dir = new File(root + "/h30app");
                            // Creates the h30app folder under the external storage root if absent;
                            // an existing folder is left as it is.
                            h30dir.mkdirs();
                            File imageFile = new File(h30dir, file.replace(".xml","")+ "_CH" + channel.getName() + ".png");
                            // An earlier image for the same log and channel is removed so the new
                            // PNG replaces it.
                            if (imageFile.exists()) imageFile.delete();
                            try {
                                FileOutputStream out = new FileOutputStream(imageFile);
                                // PNG is lossless, so the quality value of 90 has no effect on the
                                // output.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                                out.flush();
                                out.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), getString(R.string.image_not_saved), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Toast.makeText(getActivity(), getString(R.string.image_saved_in) + h30dir.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(getActivity(), getString(R.string.image_not_saved), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                alertDialog.show();
            }
        });



        // Bound after the save listener is set, but before any tap can occur, so the handlers
        // always see a non-null screenLayout.
        screenLayout = (LinearLayout) rootView.findViewById(R.id.screenLayout);
        screenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Each tap flips the save button between visible and gone.
                if (savePNG.getVisibility() == View.VISIBLE) savePNG.setVisibility(View.GONE);
                else savePNG.setVisibility(View.VISIBLE);
            }
        });

        // Runs last because it writes into every view bound above.
        drawH30Screen();

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Get the Display Metrics
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        // For a 1920x1080 display the dialog becomes 1440 wide and min(1080, 1020) = 1020 high, so
        // the 60-pixel margin decides the height here.
        int screenWidth = displaymetrics.widthPixels;
        // Set the width of the dialog proportional to 75% of the screen width
        // Set the height to a 16:9 ratio of the screen width, limited by the screen height minus 60
        getDialog().getWindow().setLayout(screenWidth*(3)/4, Math.min(screenWidth*(9)/16, screenHeight - 60));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // DatalogInfoActivity only shows this dialog: Back closes both.
        getActivity().finish();
    }

    /**
     * Fills the rows from the channel and picks the bar graph; value strings are expected as
     * "number unit" separated by one space, since each row splits on " " and reads parts 0 and 1.
     */
    public void drawH30Screen(){

        textChannel.setText("CH"+channel.getName());
        frecuency.setText(channel.getFrequency());
        channelPlan.setText(channel.getPlan());

        // Any type other than exactly "DIGITAL" is handled as analog.
        if (channel.getType().equals("DIGITAL")){  //CHECK IF DIGITAL CHANNEL
            profile.setText(channel.getDigitalInfo().getProfile());

            //GET POWER VALUE
            numberBars1 = channel.getDigitalInfo().getPower().getBars();
            colorBars1 = getColorBar(channel.getDigitalInfo().getPower().getCheck());
            icon1.setImageResource(getIconResource(channel.getDigitalInfo().getPower().getCheck()));
            param1.setText(getString(R.string.power));
            value1.setText(channel.getDigitalInfo().getPower().getValue().split(" ")[0]);
            units1.setText(channel.getDigitalInfo().getPower().getValue().split(" ")[1].replace("\u00c2",""));

            //GET CN VALUE
            icon2.setImageResource(getIconResource(channel.getDigitalInfo().getCn().getCheck()));
            param2.setText(getString(R.string.cn_));
            value2.setText(channel.getDigitalInfo().getCn().getValue().split(" ")[0]);
            units2.setText(channel.getDigitalInfo().getCn().getValue().split(" ")[1]);

            // Without "LOCK" only power and C/N are shown and rows 3 to 5 are hidden entirely.
            if (channel.getDigitalInfo().getStatus().equals("LOCK")) {

                //GET MER VALUE
                icon3.setImageResource(getIconResource(channel.getDigitalInfo().getMer().getCheck()));
                param3.setText(getString(R.string.mer_));
                value3.setText(channel.getDigitalInfo().getMer().getValue().split(" ")[0]);
                units3.setText(channel.getDigitalInfo().getMer().getValue().split(" ")[1]);

                // ANNEXA shows a single BER row with no unit split; row 5 is hidden except units5,
                // which is only emptied.
                if (channel.getDigitalInfo().getMode().equals("ANNEXA")) {

                    //GET CBER VALUE
                    icon4.setImageResource(getIconResource(channel.getDigitalInfo().getCber().getCheck()));
                    param4.setText(getString(R.string.cber_));
                    value4.setText(channel.getDigitalInfo().getCber().getValue());
                    units4.setText("");
                    icon5.setVisibility(ImageView.GONE);
                    param5.setVisibility(TextView.GONE);
                    value5.setVisibility(TextView.GONE);
                    units5.setText("");

                } else if (channel.getDigitalInfo().getMode().equals("ANNEXB")) {
                    //GET PREBER VALUE
                    icon4.setImageResource(getIconResource(channel.getDigitalInfo().getPreber().getCheck()));
                    param4.setText(getString(R.string.preber));
                    value4.setText(channel.getDigitalInfo().getPreber().getValue());
                    units4.setText("");
                    //GET POSTBER VALUE
                    icon5.setImageResource(getIconResource(channel.getDigitalInfo().getPostber().getCheck()));
                    param5.setText(getString(R.string.postber));
                    value5.setText(channel.getDigitalInfo().getPostber().getValue());
                    units5.setText("");
                }
            }else{

                // GONE rather than INVISIBLE, so the hidden rows take no space in the layout.
                icon3.setVisibility(ImageView.GONE);
                param3.setVisibility(TextView.GONE);
                value3.setVisibility(TextView.GONE);
                units3.setVisibility(TextView.GONE);
                icon4.setVisibility(ImageView.GONE);
                param4.setVisibility(TextView.GONE);
                value4.setVisibility(TextView.GONE);
                units4.setVisibility(TextView.GONE);
                icon5.setVisibility(ImageView.GONE);
                param5.setVisibility(TextView.GONE);
                value5.setVisibility(TextView.GONE);
                units5.setVisibility(TextView.GONE);

            }
            // The view is added after numberBars1 and colorBars1 are set, so its first draw
            // already sees the power values.
            DigitalView view =new DigitalView(getActivity());
            drawLayout.addView(view);

            TextView label = new TextView(getActivity());
            label.setText(getString(R.string.power_));
            label.setGravity(Gravity.CENTER);
            label.setTextColor(Color.WHITE);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
            label.setWidth(drawLayout.getWidth());
            drawLayout.addView(label);


        }else{  //ANALOG CHANNEL


            profile.setText(channel.getAnalogInfo().getProfile());

            //GET LEVEL VALUE
            numberBars1 = channel.getAnalogInfo().getLevel().getBars();
            // Analog fills both bar sets: set 1 from video level and set 2 from audio.
            numberBars2 = channel.getAnalogInfo().getAudio().getBars();
            colorBars1 = getColorBar(channel.getAnalogInfo().getLevel().getCheck());
            colorBars2 = getColorBar(channel.getAnalogInfo().getAudio().getCheck());


            icon1.setImageResource(getIconResource(channel.getAnalogInfo().getLevel().getCheck()));
            param1.setText(getString(R.string.video_));
            value1.setText(channel.getAnalogInfo().getLevel().getValue().split(" ")[0]);
            units1.setText(channel.getAnalogInfo().getLevel().getValue().split(" ")[1]);

            //GET AUDIO VALUE
            icon2.setImageResource(getIconResource(channel.getAnalogInfo().getAudio().getCheck()));
            param2.setText(getString(R.string.audio_));
            value2.setText(channel.getAnalogInfo().getAudio().getValue().split(" ")[0]);
            units2.setText(channel.getAnalogInfo().getAudio().getValue().split(" ")[1].replace("\u00c2",""));

            //GET VA VALUE
            icon3.setImageResource(getIconResource(channel.getAnalogInfo().getVa().getCheck()));
            param3.setText(getString(R.string.va_));
            value3.setText(channel.getAnalogInfo().getVa().getValue().split(" ")[0]);
            units3.setText(channel.getAnalogInfo().getVa().getValue().split(" ")[1]);


            //GET CN VALUE
            icon4.setImageResource(getIconResource(channel.getAnalogInfo().getCn().getCheck()));
            param4.setText(getString(R.string.cn_));
            value4.setText(channel.getAnalogInfo().getCn().getValue().split(" ")[0]);
            units4.setText(channel.getAnalogInfo().getCn().getValue().split(" ")[1]);

            // The analog graph is followed by a 40-pixel row holding two equal-width labels under
            // the two bar columns.
            AnalogView view =new AnalogView(getActivity());
            LinearLayout textLayout = new LinearLayout(getActivity());
            // These 40 pixels match what AnalogView.onMeasure subtracts from its height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 40);
            textLayout.setLayoutParams(params);
            // With a weight sum of 2 and weight 1 on each label, each label gets half the row
            // width.
            textLayout.setWeightSum(2);
            textLayout.setOrientation(LinearLayout.HORIZONTAL);

            // set up for children
            TextView label1 = new TextView(getActivity());
            label1.setText(getString(R.string.video_));
            label1.setGravity(Gravity.CENTER);
            label1.setTextColor(Color.WHITE);
            label1.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // The same LayoutParams object is given to both labels, so both carry weight 1.
            params2.weight = 1.0f;
            label1.setLayoutParams(params2);

            TextView label2 = new TextView(getActivity());
            label2.setText(getString(R.string.audio_));
            label2.setGravity(Gravity.CENTER);
            label2.setTextColor(Color.WHITE);
            label2.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
            label2.setLayoutParams(params2);

            drawLayout.addView(view);

            textLayout.addView(label1);
            textLayout.addView(label2);

            drawLayout.addView(textLayout);
        }
    }


    /**
     * Single-column bar meter for digital channels, drawn from numberBars1 and colorBars1 of the
     * enclosing fragment.
     */
    private class DigitalView extends View {
        Paint paint = new Paint();

        public DigitalView(Context context){
            super(context);
        }

        protected void onDraw(Canvas canvas){
            super.onDraw(canvas);

            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1);
            paint.setColor(Color.WHITE);
            // The whole canvas is filled white, then the black rectangle inset by one pixel leaves
            // a thin white border.
            canvas.drawPaint(paint);

            paint.setColor(Color.BLACK);

            // Smooths out edges of what is drawn without affecting shape.
            paint.setAntiAlias(true);

            // Set left, top, right, bottom
            canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, paint);

            paint.setColor(colorBars1);

            // The height is split into 20 segments and bars fill from the bottom up; with height
            // 201 and 3 bars, i = 19, 18, 17 draw from y 193 to 200, 183 to 190 and 173 to 180,
            // each with a 3-pixel gap on top.
            for (float i = 19; i > 19-numberBars1 ; i--){
                canvas.drawRect(4, 3+(getHeight()-1)*i/20, getWidth()-1-3, (getHeight()-1)*(i+1)/20, paint);
            }

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

            // The full offered width is taken, and 40 pixels of the offered height are left for
            // the label added below it.
            setMeasuredDimension(desiredWidth, desiredHeight-40);

            invalidate();
        }

    }
    /**
     * Two-column bar meter for analog channels: video level on the left from set 1, audio on the
     * right from set 2.
     */
    private class AnalogView extends View {
        Paint paint = new Paint();

        public AnalogView(Context context){
            super(context);
        }

        protected void onDraw(Canvas canvas){
            super.onDraw(canvas);

            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1);
            paint.setColor(Color.WHITE);
            canvas.drawPaint(paint);

            paint.setColor(Color.BLACK);

            // Smooths out edges of what is drawn without affecting shape.
            paint.setAntiAlias(true);

            // Set left, top, right, bottom
            canvas.drawRect(1, 1, getWidth()-getWidth()/2-2, getHeight()-1, paint);
            // Integer halving splits the width; for width 401 the midline is at x = 201, the left
            // panel ends at 199 and the right starts at 203.
            canvas.drawLine(getWidth()-getWidth()/2,0,getWidth()-getWidth()/2,getHeight(),paint);
            canvas.drawRect(getWidth()-getWidth()/2+2, 1, getWidth()-1, getHeight()-1, paint);


            paint.setColor(colorBars1);

            // Same 20-segment bottom-up scheme as DigitalView, confined to the left panel.
            for (float i = 19; i > 19-numberBars1 ; i--){
                canvas.drawRect(3, 3+(getHeight()-1)*i/20, getWidth()-getWidth()/2-4, (getHeight()-1)*(i+1)/20, paint);
            }

            paint.setColor(colorBars2);

            // Right panel bars use numberBars2 and colorBars2, set only in the analog branch.
            for (float i = 19; i > 19-numberBars2 ; i--){
                canvas.drawRect(getWidth()-getWidth()/2+4, 3+(getHeight()-1)*i/20, getWidth()-3, (getHeight()-1)*(i+1)/20, paint);
            }

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

            // Matches the 40-pixel label row added below this view in drawH30Screen.
            setMeasuredDimension(desiredWidth, desiredHeight-40);

            invalidate();
        }

    }

    /**
     * Maps "pass" to ok, "warning" to warning and everything else, including "fail" and any
     * unknown or differently cased string, to ko.
     */
    public int getIconResource(String check){
        int resource = R.drawable.ko;
        if (check.equals("pass")){
            resource=R.drawable.ok;
        }else if (check.equals("warning")){
            resource=R.drawable.warning;
        }else if (check.equals("fail")){
            resource=R.drawable.ko;
        }

        return resource;
    }

    /**
     * Same mapping as getIconResource but to bar colours: green, yellow, or red for anything else.
     */
    public int getColorBar(String check){
        int color= Color.RED;
        if (check.equals("pass")){
            color=Color.GREEN;
        }else if (check.equals("warning")){
            color=Color.YELLOW;
        }else if (check.equals("fail")){
            color=Color.RED;
        }

        return color;
    }
}
