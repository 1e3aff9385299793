/*
 * Holds a list of RegEntry results together with the time taken to produce them. A Spring
 * StopWatch starts when the holder is created and stops when a result is set, so the measured time
 * runs from creation to setResult. Callers then read back the result, the stopwatch and the
 * parallel flag.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.List;

import org.springframework.util.StopWatch;

public class TimingResultHolder {
    private final StopWatch stopWatch;
    private List<RegEntry> result;

    private boolean parallelFiltering = false;

    public static TimingResultHolder create() {
        return new TimingResultHolder();
    }

    TimingResultHolder() {
        this.stopWatch = new StopWatch();
        stopWatch.start();
    }

    public StopWatch getStopWatch() {
        return stopWatch;
    }

    /**
     * Spring's StopWatch throws IllegalStateException if stopped while not running, so a holder
     * accepts only one setResult call of either form.
     */
    public TimingResultHolder setResult(List<RegEntry> result) {
        this.result = result;
        stopWatch.stop();
        return this;
    }

    public TimingResultHolder setResult(List<RegEntry> result, boolean parallelFiltering) {
        this.result = result;
        this.parallelFiltering = parallelFiltering;
        stopWatch.stop();
        return this;
    }

    public List<RegEntry> getResult() {
        return result;
    }

    public boolean isEmpty() {
        return result == null || result.isEmpty();
    }

    public boolean isParallelFiltering() {
        return parallelFiltering;
    }
}
