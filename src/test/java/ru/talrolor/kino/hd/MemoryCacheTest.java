/*
 * Checks MemoryCache's byte budget with equal 400-byte bitmaps under an 800-byte limit, so a third
 * put must evict one entry.
 */
package ru.talrolor.kino.hd;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.fedorvlasov.lazylist.MemoryCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryCacheTest {
    // 10x10 ARGB_8888: 400 bytes each; the limit holds two.
    private static Bitmap bitmap() {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }

    private static MemoryCache cache() {
        MemoryCache cache = new MemoryCache();
        cache.setLimit(800);
        return cache;
    }

    @Test
    public void memoryCacheKeepsBitmapsAndEvictsOldestPastLimit() {
        MemoryCache cache = cache();
        Bitmap a = bitmap(), b = bitmap(), c = bitmap();
        cache.put("a", a);
        cache.put("b", b);
        assertSame(a, cache.get("a"));
        assertSame(b, cache.get("b"));
        cache.put("c", c);
        // a was last read before b, so it is the least recently used entry and is the one evicted.
        assertNull(cache.get("a"));
        assertSame(b, cache.get("b"));
        assertSame(c, cache.get("c"));
        // After clear, the counted size must be back at zero, or the two puts below would evict a.
        cache.clear();
        assertNull(cache.get("b"));
        assertNull(cache.get("c"));
        cache.put("a", a);
        cache.put("b", b);
        assertSame(a, cache.get("a"));
    }

    @Test
    public void memoryCacheEvictsLeastRecentlyUsedAndCountsReplaceOnce() {
        MemoryCache cache = cache();
        Bitmap a = bitmap(), b = bitmap();
        cache.put("a", a);
        cache.put("b", b);
        // Reading a makes b the least recently used entry, so c's put evicts b instead.
        cache.get("a");
        cache.put("c", bitmap());
        assertSame(a, cache.get("a"));
        assertNull(cache.get("b"));
        // Replacing an entry swaps its bytes instead of adding them: both entries still fit.
        Bitmap a2 = bitmap();
        cache.put("a", a2);
        assertSame(a2, cache.get("a"));
        assertNotNull(cache.get("c"));
    }
}
