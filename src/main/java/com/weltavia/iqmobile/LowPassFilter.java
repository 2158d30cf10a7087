package com.weltavia.iqmobile;

/**
 * A Low-Pass filter class
 */
public class LowPassFilter
{
    /**
     * Each call moves a value 20% of the way toward the input. Example: prev 10, input 20 gives
     * 12.
     */
    private static final float ALPHA = 0.2f;

    private LowPassFilter()
    {
    }

    /**
     * Apply the low pass filter
     *
     * @param input Values to be filtered
     * @param prev  The array of previously filtered values
     */
    public static float[] filter(float[] input, float[] prev)
    {
        if (input == null || prev == null)
        {
            throw new NullPointerException("input and prev float arrays must be non-NULL");
        }
        if (input.length != prev.length)
        {
            throw new IllegalArgumentException("input and prev must be the same length");
        }

        for (int i = 0; i < input.length; i++)
        {
            // Updates prev in place; the returned array is prev itself.
            prev[i] = prev[i] + ALPHA * (input[i] - prev[i]);
        }

        return prev;
    }
}
