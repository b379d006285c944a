package com.elralor.H30Series;

import java.util.Arrays;

/**
 * Representa una medición de espectro
 */
public class SpectrumMeasure {

    /**
     * Indica el índice donde comienza el conjunto de medidas en los datos recibidos
     */
    public static final int START = 3;

    /**
     * El número de puntos de espectro por defecto
     */
    public static final int NUMBER_OF_POINTS = 264;

    /**
     * El tamaño en bytes de los datos de una medición de espectro
     */
    public static final int SIZE_IN_BYTES = START + NUMBER_OF_POINTS * 2 + 2 + 1;

    /**
     * Los puntos de espectro en dBμV.
     */
    private int[] points;

    /**
     * El nivel de referencia en dBμV.
     */
    private int refLevel;

    /**
     * El span del espectro en frecuencia en MHz.
     */
    private short span;

    public SpectrumMeasure(byte[] data) {
        this.points = new int[NUMBER_OF_POINTS];
        int i = START;
        int j = 0;
        while (j < NUMBER_OF_POINTS) {
            points[j] = Serializer.getPoint(Arrays.copyOfRange(data, i, i + 2));
            i = i + 2;
            j++;
        }
        refLevel = Serializer.getShort(Arrays.copyOfRange(data, i, i + 2));
        i = i + 2;
        span = data[i];
    }

    public int[] getPoints() {
        return points;
    }

    public int getRefLevel() {
        return refLevel;
    }

    public short getSpan() {
        return span;
    }

    @Override
    public String toString() {
        return "SpectrumMeasure{" + "points=" + Arrays.toString(points) + ", refLevel=" + refLevel + ", span=" + span + '}';
    }

}
