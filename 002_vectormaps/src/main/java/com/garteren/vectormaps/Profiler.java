/*
 * Times a series of steps by wall clock. Each addPoint records the milliseconds since the previous
 * point, since construction or since the last startMeasure, under a title, adds them to the total
 * and restarts the clock. getResult prints the total followed by each step on its own line.
 */
package com.garteren.vectormaps;

import java.util.ArrayList;

public class Profiler {
    private ArrayList<String> measureList = new ArrayList<String>();
    private long measureStartTime, overallDuration;

    public Profiler() {
        startMeasure();
    }

    public void startMeasure() {
        measureStartTime = System.currentTimeMillis();
    }

    public void addPoint(String title) {
        long duration = System.currentTimeMillis()-measureStartTime;
        measureList.add(title + " (" + duration + " ms)");
        overallDuration += duration;
        startMeasure();
    }

    public String getResult(String title) {
        StringBuilder result = new StringBuilder();
        result.append(title + " took " + overallDuration + " ms:");
        for(String entry:measureList) {
            result.append("\n  " + entry);
        }

        return result.toString();
    }

    public long getOverallDuration() {
        return overallDuration;
    }
}
