/*
 * Turns raw integer readings from the device into display strings and picks a status icon for each
 * measure. Each ...ToString method checks the value against a two-element limit array and prints
 * "<limit" or ">limit" outside it. Otherwise it prints the value with one decimal place, or two
 * for hum, taken from its last digits. Several methods print "___" for a no-reading value. The
 * level is shifted by CORRECTION_DBMV before it is shown or checked. The check-mark methods
 * compare a reading with a ProfileQualityMark and return one of the R.drawable ids ok, warning or
 * ko; getNumberOfBars maps a level onto 0..MAX_NUMBER_BARS bars.
 */
package com.elralor.H30Series;

/**
 * Conversores de unidades y otras funciones de informacion sobre las medidas
 */
public class MeasureUtils {

    // Ajuste relativo de dBmV con respecto a dBuV
    public static final int CORRECTION_DBMV = 6000;

    // LIMITES COMUNES A TODAS LAS MEVIDAS
    private static final int MIN = 0;
    /**
     * MIN and MAX index the two-element LIMIT_ arrays. In LIMIT_DIG_BER the MIN entry is
     * numerically larger, because BER limits are stored as exponent*100 + mantissa in tenths.
     */
    private static final int MAX = 1;

    // Maximo numero de barras graficas que se muestran en pantalla
    public static final int MAX_NUMBER_BARS = 20;

    // NIVEL
    public static final int[] LIMIT_LEVEL = {0,1300};

    // CN
    public static final int[] LIMIT_ANA_CN = {10,500};

    // VA
    public static final int[] LIMIT_ANA_VA = {10,300};

    // CTB
    public static final int[] LIMIT_CTB = {10,540};

    // CSO
    public static final int[] LIMIT_CSO = {0,540};

    // HUM
    public static final int[] LIMIT_HUM = {100,1000};

    // BER
    public static final int[] LIMIT_DIG_BER = {810,210};

    // MER
    public static final int[] LIMIT_DIG_MER = {180,400};

    // TILT
	public static final int[] LIMIT_ANA_TILT = { -100,100};


    /**
     * Converts a dbÂµV value to a String formatted in dbmV
     * @param value power level
     * @return string value
     */
    public static String powerToString(int value){
        String result;
        // Every term here is a multiple of 10, so the division is exact and each result is the raw
        // tenths minus 600. With LIMIT_LEVEL {0,1300} this gives max = 700 and min = -600.
        int max =  ((LIMIT_LEVEL[MAX] * 10) - CORRECTION_DBMV) / 10;
        int min =  ((LIMIT_LEVEL[MIN] * 10) - CORRECTION_DBMV) / 10;
        // Example: value 750 gives measure 150, which prints "15.0"; value 500 gives -100, which
        // prints "-10.0".
        int measure  =  ((value * 10) - CORRECTION_DBMV) / 10;



        if(measure > max){
            // Example: value 1400 gives measure 800 > 700, which prints ">70.0". The min branch
            // can only trigger for a negative value and prints "<-60.0".
            result = String.format(">%d.%d",max/10, Math.abs(max) % 10);
        }else if(measure < min){
            result = String.format("<%d.%d",min/10, Math.abs(min) % 10);
        }else{
            // The sign is added separately and the digits come from the absolute value. This way
            // -5 prints "-0.5" instead of losing its sign to integer division.
            result = String.format("%s%d.%d", measure < 0 ? "-" : "", Math.abs(measure) / 10, Math.abs(measure) % 10);
        }
        return result;
    }

    /**
     * Given the CN value retrieved from the device, it returns
     * a string with the necessary formatting to show the value in the apps
     * @param value CN power value
     * @return String containing the CN measure
     */
    public static String cnToString(int value){
        int ajuste_mer = 0;
        String result;

        // A negative reading is treated as a flag: its magnitude is displayed with a ">" prefix
        // when in range. For example, -250 gives ">25.0".
        if(value < 0){
            value = -value;
            ajuste_mer = 1;
        }

        // The range checks use the magnitude, so a negative out-of-range value prints the same as
        // a positive one. For example, -600 and 600 both give ">50.0".
        if(value > MeasureUtils.LIMIT_ANA_CN[MeasureUtils.MAX]){

            result = String.format(">%d.%d",MeasureUtils.LIMIT_ANA_CN[MeasureUtils.MAX]/10, MeasureUtils.LIMIT_ANA_CN[MeasureUtils.MAX] % 10);
        }else if(value < MeasureUtils.LIMIT_ANA_CN[MeasureUtils.MIN]){

            result = String.format("<%d.%d",MeasureUtils.LIMIT_ANA_CN[MeasureUtils.MIN]/10, MeasureUtils.LIMIT_ANA_CN[MeasureUtils.MIN] % 10);
        }else{
            if(ajuste_mer == 0) {
                result = String.format("%d.%d", value/10, value % 10);
            }else{
                result = String.format(">%d.%d", value/10, value % 10);

            }
        }
        return result;
    }



    /*****************************************************************************************
     * CONVERSIONES DE UNIDADES DE MEDIDA
     * Funciones que permiten interpretar los valores en bruto recibidos desde el equipo
     *****************************************************************************************/

    /**
     * Given the two components of the BER retrieved from the device, it returns
     * a string with the necessary formatting to show the value in the apps
     * @param exponente Exponent of the exponential number (1E-10 -> exponente = 10)
     * @param mantisa Number part of the exponential number (1E-10 -> mantisa = 10)
     * @return String containing the BER measure
     */
    public static String cberToString(int exponente,int mantisa){
        String result;

        // Exponent and mantissa both zero means no reading.
        if((exponente == 0) && (mantisa == 0)){
            result = "___";
        }else {
            // The lower bound is 810, meaning exponent 8 and mantissa 10, i.e. 1.0E-8. A larger
            // exponent, or exponent 8 with mantissa below 10, is a smaller BER and falls to
            // "<1.0E-8". For example, exponent 9 prints "<1.0E-8".
            if ((exponente <= (MeasureUtils.LIMIT_DIG_BER[MeasureUtils.MIN] / 100)) && ((mantisa >= (MeasureUtils.LIMIT_DIG_BER[MeasureUtils.MIN] % 100)) || (exponente != (MeasureUtils.LIMIT_DIG_BER[MeasureUtils.MIN] / 100)))) {
                // The upper bound is 210, i.e. 1.0E-2. Exponent 5 with mantissa 34 prints
                // "3.4E-5". Exponent 1, or exponent 2 with mantissa 50, prints ">1.0E-2".
                if ((exponente >= (MeasureUtils.LIMIT_DIG_BER[MeasureUtils.MAX] / 100)) && ((exponente != (MeasureUtils.LIMIT_DIG_BER[MeasureUtils.MAX] / 100)) || (mantisa <= (MeasureUtils.LIMIT_DIG_BER[MeasureUtils.MAX] % 100)))) {
                    result = String.format("%d.%dE-%d", mantisa / 10, mantisa % 10, exponente);
                } else {
                    result = String.format(">%d.%dE-%d", (MeasureUtils.LIMIT_DIG_BER[MeasureUtils.MAX] % 100) / 10, ((MeasureUtils.LIMIT_DIG_BER[MeasureUtils.MAX] % 100) % 10), MeasureUtils.LIMIT_DIG_BER[MeasureUtils.MAX] / 100);
                }
            } else {
                result = String.format("<%d.%dE-%d", (MeasureUtils.LIMIT_DIG_BER[MeasureUtils.MIN] % 100) / 10, ((MeasureUtils.LIMIT_DIG_BER[MeasureUtils.MIN] % 100) % 10), MeasureUtils.LIMIT_DIG_BER[MeasureUtils.MIN] / 100);
            }
        }

        return result;
    }

    /**
     * Given the MER value retrieved from the device, it returns
     * a string with the necessary formatting to show the value in the apps
     * @param value MER value in tenths
     * @return String containing the MER measure
     */
    public static String merToString(int value){
        String result;

        // Zero means no reading. With limits {180,400}, 450 prints ">40.0", 100 prints "<18.0" and
        // 253 prints "25.3".
        if(value == 0){
            result = "___";
        }else {
            if (value > (MeasureUtils.LIMIT_DIG_MER[MeasureUtils.MAX])) {
                result = String.format(">%d.%d", MeasureUtils.LIMIT_DIG_MER[MeasureUtils.MAX] / 10, MeasureUtils.LIMIT_DIG_MER[MeasureUtils.MAX] % 10);
            } else if (value < MeasureUtils.LIMIT_DIG_MER[MeasureUtils.MIN]) {
                result = String.format("<%d.%d", MeasureUtils.LIMIT_DIG_MER[MeasureUtils.MIN] / 10, MeasureUtils.LIMIT_DIG_MER[MeasureUtils.MIN] % 10);
            } else {
                result = String.format("%d.%d", value / 10, Math.abs(value % 10));
            }
        }
            return result;
    }

    public static String vaToString(int value){

       String result;

        // There is no no-reading case here, so 0 prints "<1.0".
        if(value > MeasureUtils.LIMIT_ANA_VA[MeasureUtils.MAX]){
                result = String.format(">%d.%d", MeasureUtils.LIMIT_ANA_VA[MeasureUtils.MAX] / 10, Math.abs(MeasureUtils.LIMIT_ANA_VA[MeasureUtils.MAX]) % 10);
        }else if(value < MeasureUtils.LIMIT_ANA_VA[MeasureUtils.MIN]){
                result = String.format("<%d.%d", MeasureUtils.LIMIT_ANA_VA[MeasureUtils.MIN] / 10, Math.abs(MeasureUtils.LIMIT_ANA_VA[MeasureUtils.MIN]) % 10);
        }else {
            result = String.format("%d.%d", value / 10, Math.abs(value % 10));
        }

        return result;
    }

    public static String ctbToString(int value){

        String result;

        // With limits {10,540}, 600 prints ">54.0" and 5 prints "<1.0".
        if(value > MeasureUtils.LIMIT_CTB[MeasureUtils.MAX]){
            result = String.format(">%d.%d", MeasureUtils.LIMIT_CTB[MeasureUtils.MAX] / 10, MeasureUtils.LIMIT_CTB[MeasureUtils.MAX] % 10);
        }else if(value < MeasureUtils.LIMIT_CTB[MeasureUtils.MIN]){
            result = String.format("<%d.%d", MeasureUtils.LIMIT_CTB[MeasureUtils.MIN] / 10, MeasureUtils.LIMIT_CTB[MeasureUtils.MIN] % 10);
        }else {
            result = String.format("%d.%d", value / 10, value % 10);
        }

        return result;
    }

    public static String csoToString(int value){

        String result;

        // Same layout as ctbToString, but the lower bound is 0, so only negative values print
        // "<0.0".
        if(value > MeasureUtils.LIMIT_CSO[MeasureUtils.MAX]){
            result = String.format(">%d.%d", MeasureUtils.LIMIT_CSO[MeasureUtils.MAX] / 10, MeasureUtils.LIMIT_CSO[MeasureUtils.MAX] % 10);
        }else if(value < MeasureUtils.LIMIT_CSO[MeasureUtils.MIN]){
            result = String.format("<%d.%d", MeasureUtils.LIMIT_CSO[MeasureUtils.MIN] / 10, MeasureUtils.LIMIT_CSO[MeasureUtils.MIN] % 10);
        }else {
            result = String.format("%d.%d", value / 10, value % 10);
        }

        return result;
    }

    public static String humToString(int value)
    {
        String result;

        // -1 means no reading. Values are in hundredths: 345 prints "3.45", 1200 prints ">10.00"
        // and 50 prints "<1.00".
        if(value == -1){
            result = "___";
        }else if(value > MeasureUtils.LIMIT_HUM[MeasureUtils.MAX]){
            result = String.format(">%d.%02d", MeasureUtils.LIMIT_HUM[MeasureUtils.MAX] / 100, MeasureUtils.LIMIT_HUM[MeasureUtils.MAX] % 100);
        }else if(value < MeasureUtils.LIMIT_HUM[MeasureUtils.MIN]){
            result = String.format("<%d.%02d", MeasureUtils.LIMIT_HUM[MeasureUtils.MIN] / 100, MeasureUtils.LIMIT_HUM[MeasureUtils.MIN] % 100);
        }else {
            result = String.format("%d.%02d", value / 100, value % 100);
        }

        return result;
    }

    public static String tiltToString(int value){

        String result;

        if(value > MeasureUtils.LIMIT_ANA_TILT[MeasureUtils.MAX]){
            result = String.format(">%d.%d", MeasureUtils.LIMIT_ANA_TILT[MeasureUtils.MAX] / 10, MeasureUtils.LIMIT_ANA_TILT[MeasureUtils.MAX] % 10);
        }else if(value < MeasureUtils.LIMIT_ANA_TILT[MeasureUtils.MIN]){
            result = String.format("<%d.%d", MeasureUtils.LIMIT_ANA_TILT[MeasureUtils.MIN] / 10, MeasureUtils.LIMIT_ANA_TILT[MeasureUtils.MIN] % 10);
        }else {
            // As in powerToString, the sign is printed separately: -35 prints "-3.5". Below the
            // range, MIN/10 is -10, so -150 prints "<-10.0".
            result = String.format("%s%d.%d", value < 0 ? "-" : "", Math.abs(value) / 10, Math.abs(value) % 10);
        }

        return result;
    }










    /*****************************************************************************************
     * SEMAFOROS
     *****************************************************************************************/

    public static int getLevelCheckMark(int value,ProfileQualityMark mark){

        int max = (int)mark.getMax();
        int min = (int)mark.getMin();
        int tol = (int)mark.getTolerance();

        // The mark's bounds are compared with the shifted level, the same number powerToString
        // displays, not with the raw value.
        int measure =  ((value * 10) - CORRECTION_DBMV) / 10;

        int result;

        // All comparisons are strict. With min 0, max 200 and tol 20: value 700 gives measure 100,
        // which is ok; 790 gives 190, which is warning; 800 gives 200, which is ko.
        if((measure < (max - tol)) && (measure > (min + tol))){
            result = R.drawable.ok;
        }else if((measure < max) && (measure > min)){
            result = R.drawable.warning;
        }else{
            result = R.drawable.ko;
        }

        return result;
    }

    public static int getBerCheckMark(int value,ProfileQualityMark mark){
        // value uses the same exponent*100 + mantissa encoding as the BER limits. The tolerance is
        // not used here.
        long exponente = value / 100;
        long max = mark.getMax() / 100L;
        long min = mark.getMin() / 100L;
        int result;

        // A larger exponent is a smaller BER. With min 810, value 905 (exponent 9) and 805
        // (exponent 8, mantissa 5 < 10) are both ok.
        if((exponente > min) || ((value % 100 < mark.getMin() % 100) && (exponente == min)) ){
            result = R.drawable.ok;
        }else if((exponente >= max ) && ((exponente != max) || (value % 100 <= mark.getMax() % 100))){
            result = R.drawable.warning;
        }else {
            result = R.drawable.ko;
        }

        return result;
    }

    public static int getMerCheckMark(int value,ProfileQualityMark mark){
        int result;
        // Only the lower bound and tolerance matter. With min 200 and tol 30: 240 is ok, 220 is
        // warning, and 200 is ko.
        if(value > (mark.getMin() + mark.getTolerance())){
            result = R.drawable.ok;
        }else if((value > (mark.getMin()) && (value <= (mark.getMin() + mark.getTolerance())))){
            result = R.drawable.warning;
        }else {
            result = R.drawable.ko;
        }

        return result;
    }

    public static int getCnCheckMark(int value,ProfileQualityMark mark){
        int result;

        // The sign is dropped, matching the negative-value flag in cnToString, before the same
        // thresholds as getMerCheckMark are applied.
        if(value < 0){
            value = -value;
        }

        if(value > (mark.getMin() + mark.getTolerance())){
            result = R.drawable.ok;
        }else if((value > (mark.getMin()) && (value <= (mark.getMin() + mark.getTolerance())))){
            result = R.drawable.warning;
        }else {
            result = R.drawable.ko;
        }

        return result;
    }

    public static int getNumberOfBars(int value){

        // The range is 1300 and values are offset by LIMIT_LEVEL[MIN]. Value 650 gives 0.5*20 = 10
        // bars. Value 1500 gives 23.07, which is capped to 20. The cast truncates, so 64 gives 0.
        int range = ( LIMIT_LEVEL[MAX] - LIMIT_LEVEL[MIN]);
        int valueRange = value - LIMIT_LEVEL[MIN];

        // A negative value would make the cast result negative, so it is returned as zero bars.
        if(valueRange >= 0) {
            return Math.min((int) (((float) valueRange / (float) range) * MAX_NUMBER_BARS), MAX_NUMBER_BARS);
        }else {
            return 0;
        }
    }
}
