/*
 * Pairs a pinyin final with the 1-based index of its tone-bearing letter.
 */
package com.dorlavio.dict.ccstudent;

public class FinalEntry {
    public int finalPosition;
    public String finalSuffix;

    public FinalEntry(String finalSuffix, int finalPosition) {
        this.finalSuffix = finalSuffix;
        this.finalPosition = finalPosition;
    }
}
