/*
 * Counts, per thread, the IFTTT rules run so far and aborts when a run passes the limit. Each
 * increment records the rule in a thread-local list, and the list size is the counter. The
 * recorded rules travel with the exception so that the executed chain can be logged. reset starts
 * a fresh list.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules execution counter. A thread local variable that is used to detect whether there is an infinite loop in IFTTT executions.
 */
public class RuleExecutingCounterThreadLocal {
    /**
     * The list persists for the thread's lifetime until reset, so counts carry over between uses
     * of the same thread.
     */
    private static final ThreadLocal<List<IFTTTRule>> counterThreadLocal = new ThreadLocal<>();

    /**
     * Returns the number of rules recorded, creating an empty list if none exists yet.
     */
    public static Integer get() {
        List<IFTTTRule> rules = getOrInitIftttRules();

        return rules.size();
    }

    static List<IFTTTRule> getOrInitIftttRules() {
        List<IFTTTRule> rules = counterThreadLocal.get();
        if (rules == null) {
            rules = new ArrayList<>();
            counterThreadLocal.set(rules);
        }
        return rules;
    }

    /**
     * Checks before adding, so max+1 rules pass. Example: with max 2, sizes 0, 1 and 2 are added,
     * and the fourth call sees size 3 and throws.
     */
    public static void increment(IFTTTRule rule, int maxIFTTTRulesPerRequest) {
        List<IFTTTRule> rules = getOrInitIftttRules();
        int current = rules.size();
        if (current > maxIFTTTRulesPerRequest) {
            // The exception holds the live list, so its log shows every rule recorded in this
            // thread.
            throw new MaxCounterReachedArgumentException("Too many IFTTTs executed (limit = " + maxIFTTTRulesPerRequest + "). Aborting... Do you have an infinite loop!? "
                    + "Most probably your IFTTT rules on 'onModified' event are set to fire another onModified event what results in infinite updates (updating the same record, for example)", rules);
        }

        rules.add(rule);
    }

    /**
     * Removes the thread's list and sets a new empty one, so get returns 0 afterwards.
     */
    public static void reset() {
        counterThreadLocal.remove();
        counterThreadLocal.set(new ArrayList<>());
    }

    public static class MaxCounterReachedArgumentException extends IllegalArgumentException {

        private final List<IFTTTRule> rules;

        MaxCounterReachedArgumentException(String message, List<IFTTTRule> rules) {
            super(message);
            this.rules = rules;
        }

        public List<IFTTTRule> getRules() {
            return rules;
        }

        /**
         * Builds a readable log of the recorded rules through IFTTTEvent.
         */
        public String getExecutedRulesLog() {
            return IFTTTEvent.getExecutedRulesLog(rules);
        }
    }
}
