/*
 * Wraps a string with its cached hashCode; equals and hashCode use only that hash, so two texts
 * with the same hash count as equal.
 */
package com.dorlavio.dict.ccstudent;

class HashedString {
    final MainActivity activity;
    public int hash;
    public String text;

    public HashedString(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
        this.hash = text.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return this.hash == ((HashedString) o).hash;
    }

    @Override
    public int hashCode() {
        return this.hash;
    }
}
