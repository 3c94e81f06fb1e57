/*
 * Times named steps per thread. Each startMeasure closes the step opened before it and opens a new
 * one, and printMeasures closes the last step, reports every step with its averages, then clears
 * the thread's list. Start times and step lists are kept per thread, while a per-title history of
 * recent durations is shared across all threads to compute averages. Message output goes through
 * debug, info and warn, whose bodies here are empty.
 */
package com.garteren.webcomponent.common.log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides two ways of logging: 1. messages via debug(String msg),
 * info(String msg) and warn(String msg); 2. performance measures via
 * startMeasure(String title) and printMeasures(String title).
 */
public class WebcomponentLogger {
    /**
     * Per instance, while the measure state below is static and so shared by every instance on the
     * same thread.
     */
    protected boolean mPerformanceMeasuresEnabled;

    /**
     * Holds the Long start time of the step still open on this thread.
     */
    protected static ThreadLocal mMeasureStart = new ThreadLocal();

    /**
     * Per-thread list of Object[] entries: title, elapsed Long, average Long, count Integer.
     */
    protected static ThreadLocal mMeasureList = new ThreadLocal();

    /**
     * Maps a title to its most recent durations; shared by all threads and guarded by
     * synchronizing on the map itself.
     */
    protected static HashMap mMeasureHistory = new HashMap();

    protected final static int MAX_MEASURE_HISTORY_SIZE = 10;

    public void setPerformanceMeasuresEnabled(boolean enabled) {
        mPerformanceMeasuresEnabled = enabled;
    }

    public void startMeasure(String title) {
        if (!mPerformanceMeasuresEnabled)
            return;

        // Closing the open step first makes each step run from its own start to the next start or
        // print.
        ArrayList measureList = finishMeasure();
        Object[] newMeasure = new Object[] { title, null, null, null }; // title,
        // time,
        // average
        // time,
        // iterations
        measureList.add(newMeasure);
        mMeasureStart.set(new Long(System.currentTimeMillis()));
    }

    public void printMeasures(String title) {
        if (!mPerformanceMeasuresEnabled) {
            // With measuring off, only the title is logged, at debug level.
            debug(title);
            return;
        }

        ArrayList measureList = finishMeasure();

        int maxTitleLength = 0;
        long totalTime = 0;
        for (int i = 0; i < measureList.size(); i++) {
            Object[] measure = (Object[]) measureList.get(i);
            maxTitleLength = Math.max(maxTitleLength, ((String) measure[0])
                    .length());

            // Safe to unbox: every entry was closed either by a later startMeasure or by the
            // finishMeasure call just above.
            totalTime += ((Long) measure[1]).longValue();
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(title + " (total time: " + totalTime + " millis):");
        for (int i = 0; i < measureList.size(); i++) {
            Object[] measure = (Object[]) measureList.get(i);
            String measureTitle = (String) measure[0];
            buffer.append("\n  " + measureTitle + ": ");
            // Pads titles to the longest one; with titles "a" and "abc", "a" gets two spaces so
            // the times line up.
            for (int j = 0; j < maxTitleLength - measureTitle.length(); j++)
                buffer.append(" ");
            buffer.append(measure[1] + " millis (avg: " + measure[2]
                    + " millis over " + measure[3] + " measures)");
        }

        info(buffer.toString());

        // Only this thread's list is cleared; the shared history keeps feeding later averages.
        measureList.clear();
    }

    private ArrayList finishMeasure() {
        long time = System.currentTimeMillis();

        ArrayList measureList = (ArrayList) mMeasureList.get();
        if (measureList == null) {
            measureList = new ArrayList();
            mMeasureList.set(measureList);
        }
        // An empty list means no step is open, so there is nothing to close.
        if (!measureList.isEmpty()) {
            Object[] lastMeasure = (Object[]) measureList.get(measureList
                    .size() - 1);
            Long start = (Long) mMeasureStart.get();
            lastMeasure[1] = new Long(time - start.longValue());

            synchronized (mMeasureHistory) {
                String title = (String) lastMeasure[0];
                ArrayList history = (ArrayList) mMeasureHistory.get(title);
                if (history == null) {
                    history = new ArrayList();
                    mMeasureHistory.put(title, history);
                }
                history.add(lastMeasure[1]);
                // Drops the oldest durations so only the latest ten count.
                while (history.size() > MAX_MEASURE_HISTORY_SIZE)
                    history.remove(0);

                long total = 0;
                for (int i = 0; i < history.size(); i++)
                    total += ((Long) history.get(i)).longValue();

                // Integer division, so durations of 10 and 11 give an average of 10; the list is
                // never empty here because an entry was just added.
                long avg = total / history.size();

                lastMeasure[2] = new Long(avg);
                lastMeasure[3] = new Integer(history.size());
            }
        }
        return measureList;
    }

    // methods for accessing the log:
    public void debug(String msg) {
    }

    public void info(String msg) {
    }

    public void warn(String msg) {
    }
}
