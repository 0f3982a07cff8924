package com.dorlavio.dict.ccstudent;

/**
 * Identity depends only on key. title and service are ignored.
 */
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
        // Compares hash codes, so two different keys that hash alike are treated as equal. A
        // non-ItemKey argument throws ClassCastException, and null throws NullPointerException.
        return this.hashCode() == ((ItemKey)o).hashCode();
    } 
    
    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
