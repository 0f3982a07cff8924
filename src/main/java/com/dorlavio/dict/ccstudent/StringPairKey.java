/*
 * Map key built from two strings' hash codes: it is equal when both hashes match and hashed as 31
 * * first + second, so ("a", "b") gives 31*97+98 = 3105.
 */
package com.dorlavio.dict.ccstudent;

class StringPairKey {
    private int firstHash;
    private int secondHash;
    final MainActivity activity;

    public StringPairKey(MainActivity activity, String first, String second) {
        this.activity = activity;

        this.firstHash = first.hashCode();
        this.secondHash = second.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return this.firstHash == ((StringPairKey) other).firstHash && this.secondHash == ((StringPairKey) other).secondHash;
    }

    @Override
    public int hashCode() {
        return 31 * this.firstHash + this.secondHash;
    }
}
