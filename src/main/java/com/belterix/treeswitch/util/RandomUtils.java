/*
 * Returns a random int from 1 up to and including bound; bound must be positive.
 */
package com.belterix.treeswitch.util;

import java.util.Random;

public class RandomUtils {
    /**
     * 生成指定1-bound 以内的随机数(包含bound)
     */
    public static int getRandomInt(int bound) {
        return new Random().nextInt(bound) + 1;
    }
}
