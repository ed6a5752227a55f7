/*
 * Keeps the last windowSize samples in a ring buffer and averages them, dividing by the number of
 * samples held until the window is full.
 */
package com.calvanor.payrangesdk.core.ble;

import java.util.ArrayList;
import java.util.List;

public class MovingAverage {
    private List<Double> samples;
    private int windowSize;
    private int sampleCount;

    public MovingAverage(int windowSize) {
        samples = new ArrayList<>();
        initialize(windowSize);
    }

    private void initialize(int windowSize) {
        sampleCount = 0;
        this.windowSize = windowSize;
        samples = new ArrayList<>();
    }

    public void addSample(double sampleData) {
        // sampleCount drops by windowSize once it reaches twice the window, which leaves both the
        // modulo index and isReady() unchanged; with a window of 3 the count runs 0..5 and then
        // stays within 3..5.
        int sampleDataIndex = sampleCount % windowSize;

        if(samples.size() < windowSize) {
            samples.add(sampleDataIndex, sampleData);
        } else {
            samples.set(sampleDataIndex, sampleData);
        }

        sampleCount++;

        if(sampleCount >= (windowSize * 2)) {
            sampleCount = sampleCount - windowSize;
        }
    }

    public double getMovingAverage() {
        double sum = 0;

        for(double sample: samples) {
            sum += sample;
        }

        // With no samples this is 0/0, which gives NaN.
        return sum / (sampleCount > windowSize - 1 ? windowSize : sampleCount);
    }

    void clear(){
        samples.clear();
        sampleCount = 0;
    }

    public boolean isReady(){
        return sampleCount >= windowSize;
    }
}
