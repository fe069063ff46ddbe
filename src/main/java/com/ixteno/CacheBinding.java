package com.ixteno;

/**
 * What the audio cache offers to the components that use it. The service implements it; its
 * listener interface is how the cache maps report item state changes.
 */
interface CacheBinding {

    /**
     * Listener that is told of every change to an item of a cache map.
     */
    interface CacheStatusListener {
        /**
         * key is the item's key in its map, and state is the item's state after the change.
         */
        void onStateChanged(String key, CacheItem.CacheState state);
    }
}
