/*
 * Returns a new value from GeneralUtils.generateRandom(5) on each call.
 */
package com.calnetor.confluence.plugins.confiforms.util;

public class RandomIdGenerator {

    public String get() {
        return GeneralUtils.generateRandom(5);
    }

}
