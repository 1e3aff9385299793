// Stand-in for the Confluence host API: progress meter given to a page-tree copy.
package com.atlassian.confluence.util;

import com.atlassian.core.util.ProgressMeter;

public class LogProgressMeterWrapper extends ProgressMeter {
    public LogProgressMeterWrapper(ProgressMeter meter) {
    }
}
