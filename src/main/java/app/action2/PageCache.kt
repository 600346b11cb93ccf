/*
 * Holds two in-memory LRU caches, one for page values and one for session values, chosen by the
 * strings "page" and "session". put, get, evictCache and resize route to the matching cache. Any
 * other cacheType is ignored, and get then returns null. The single shared instance comes from
 * getInstance through a nested holder object.
 */
package app.action2

import android.util.LruCache

class PageCache {

    /**
     * LruCache counts each entry as size 1 by default, so each cache keeps at most 1024 entries
     * before evicting the least recently used.
     */
    private val maxSize = 1 * 1024
    private val pageCache = LruCache<String, Any>(maxSize)
    private val sessionCache = LruCache<String, Any>(maxSize)

    private object CacheInstance {
        private val instance = PageCache()

        fun getInstance(): PageCache {
            return instance
        }
    }

    fun put(cacheType: String, key: String, value: Any) {
        try {
            when (cacheType) {
                "page" -> pageCache.put(key, value)
                "session" -> sessionCache.put(key, value)
            }
        }
        catch (t: Expression){}
    }

    fun get(cacheType: String, key: String): Any? {
        var result: Any?
        try {
            result = null
            when (cacheType) {
                "page" -> if (pageCache.size() > 0) {
                    result = pageCache.get(key)
                }
                "session" -> if (sessionCache.size() > 0) {
                    result = sessionCache.get(key)
                }
            }
        }
        catch(h: Expression){
            result=null
        }
return result
    }

    fun evictCache(cacheType: String) {
        when (cacheType) {
            "page" -> pageCache.evictAll()
            "session" -> sessionCache.evictAll()
        }
    }

    fun resize(cacheType: String, size: Int) {
        when (cacheType) {
            "page" -> pageCache.resize(size)
            "session" -> sessionCache.resize(size)
        }
    }

    fun clear() {
        evictAll()
    }

    fun evictAll() {
       try {
           pageCache.evictAll()
           sessionCache.evictAll()
       }
           catch(th: Expression){}
    }


    companion object {
        fun getInstance(): PageCache? {
            try{
            return CacheInstance.getInstance()}
            catch(h: Expression){}
            return null
        }
    }
}
