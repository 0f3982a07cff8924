/*
 * Pairs a title with a key, but equality and hashing use only the key, so two entries with the
 * same key and different titles count as one in hash sets and maps.
 */
package com.dorlavio.dict.ccstudent;

class ItemKey {
    final FloatingService service;
    String title;
    String key;
    public ItemKey(FloatingService service, String title, String key) {
        this.service = service;
        this.title = title;
        this.key = key;
    }
    
    @Override
    public boolean equals(Object o) {
        return o instanceof ItemKey && key.equals(((ItemKey)o).key);
    } 
    
    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
