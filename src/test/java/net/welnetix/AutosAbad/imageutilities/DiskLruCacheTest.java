/*
 * Checks how the disk cache maps keys to files, evicts by file age once the stored bytes pass a
 * maximum, and how ImageResizer decodes with a sample size. Caches are opened over directories
 * from getDiskCacheDir. Opening a second cache on the same directory is what enforces the limit in
 * the eviction test, and containsKey reflects files written straight to the mapped paths.
 */
package net.welnetix.AutosAbad.imageutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import net.welnetix.AutosAbad.AppTestCase;

import org.junit.Test;

public class DiskLruCacheTest extends AppTestCase {

	/**
	 * Only the file's length matters to the cache, so its content is all zero bytes.
	 */
	private static void write(String path, int bytes) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(new byte[bytes]);
		}
	}

	/** Each key has one file of its own, and a file written there counts as cached. */
	@Test public void keysMapToTheirOwnFiles() throws Exception {
		File dir = DiskLruCache.getDiskCacheDir(app, "keys");
		DiskLruCache cache = DiskLruCache.openCache(app, dir, 1000);
		// A long URL with a port, a query and 300 repeated characters must still map to a single
		// file inside the cache directory.
		String url = "http://127.0.0.1:8080/images/a.png?size=large&x=" + "y".repeat(300);
		// A separate instance over the same directory gives the same path, so the mapping depends
		// only on the directory and the key.
		assertEquals(cache.createFilePath(url), DiskLruCache.openCache(app, dir, 1000).createFilePath(url));
		assertNotEquals(cache.createFilePath(url), cache.createFilePath(url + "2"));
		assertEquals(dir, new File(cache.createFilePath(url)).getParentFile());
		assertFalse(cache.containsKey(url));
		write(cache.createFilePath(url), 10);
		assertTrue(cache.containsKey(url));
	}

	@Test public void oldestFilesAreEvictedPastTheMaximum() throws Exception {
		File dir = DiskLruCache.getDiskCacheDir(app, "evict");
		DiskLruCache cache = DiskLruCache.openCache(app, dir, 250);
		long now = System.currentTimeMillis();
		String[] keys = {"used", "old", "new"};
		for (int i = 0; i < keys.length; i++) {
			write(cache.createFilePath(keys[i]), 100);
			// The ages step back 10 s per key: "used" gets now-30000, "old" now-20000 and "new"
			// now-10000.
			new File(cache.createFilePath(keys[i])).setLastModified(now - (keys.length - i) * 10000);
		}
		// Three files of 100 bytes pass 250: "used" was written first, but a hit makes it the newest.
		cache.get("used");
		// Reopening over the directory applies the 250-byte limit. The three files total 300
		// bytes, so the oldest, now "old", is removed, leaving 200.
		DiskLruCache.openCache(app, dir, 250);
		assertFalse(cache.containsKey("old"));
		assertTrue(cache.containsKey("used") && cache.containsKey("new"));
	}

	/** The sample size keeps the bitmap near the asked size, never below it on the shorter ratio. */
	@Test public void bitmapsAreSampledToTheAskedSize() throws Exception {
		String path = new File(app.getCacheDir(), "big.png").getPath();
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A 400x200 image asked at 100x100 has ratios 4 and 2. The smaller ratio, 2, is used,
		// giving 200x100, so the height does not fall below the asked size.
		Bitmap sampled = ImageResizer.decodeSampledBitmapFromFile(path, 100, 100);
		assertEquals(200, sampled.getWidth());
		assertEquals(100, sampled.getHeight());
		// An asked size larger than the image gives a sample of 1, keeping the full 400-pixel
		// width.
		assertEquals(400, ImageResizer.decodeSampledBitmapFromFile(path, 500, 500).getWidth());
	}
}
