/*
 * Three unrelated utility checks on a started app. The first covers the preferred language from
 * user data or the default locale. The second parses the in-app plists into products,
 * sub-products, consumables and remove-ads ids. The third checks the bitmap transform's final
 * size.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Pair;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Language choice, the in-app items plists, and the camera/gallery bitmap transform. */
public class UtilitiesTest extends AppTestBase {

	@Test
	public void preferredLanguageComesFromUserDataElseTheLocale() {
		startApp();
		LanguageService language = service(LanguageService.class);
		// With no preferred_language in user data, the default locale's language is returned.
		assertEquals(Locale.getDefault().getLanguage(), language.getPreferredLanguage());
		service(UserDataService.class).put("preferred_language", "fr");
		// With true, the chosen language gets the default locale's country appended, for example
		// "fr-US" under a US locale.
		assertEquals("fr-" + Locale.getDefault().getCountry(), language.getPreferredLanguage(true));
	}

	@Test
	public void plistsGiveTheProductsTheirSubProductsAndConsumables() throws Exception {
		startApp();
		// The dict gives one "All" product, a "NoContent" array and one consumable with a Count
		// entry.
		File items = write("MKStoreKitConfigs.plist", "<dict><key>All</key><string>com.privotec.deardiary.all</string>"
				+ "<key>NoContent</key><array><string>com.privotec.deardiary.stickers</string><string>com.privotec.deardiary.themes</string></array>"
				+ "<key>Consumables</key><dict><key>com.privotec.deardiary.coins</key><dict><key>Count</key><string>100</string></dict></dict></dict>");
		Pair<Map<String, Vector<String>>, Vector<String>> parsed = XmlService.getInAppItemsIDsUsingParser(items.getPath());
		// Trace: "All" becomes key "all", listing the two NoContent ids as sub-products, and each
		// sub-product gets an empty list. Each id is shortened to the part after its last dot.
		assertEquals("{all=[stickers, themes], stickers=[], themes=[]}", parsed.first.toString());
		// Consumables keep their full id.
		assertEquals("[com.privotec.deardiary.coins]", parsed.second.toString());

		File removeAds = write("RemoveAds.plist", "<dict><key>RemoveAds</key><array><string>com.privotec.deardiary.removeads</string></array></dict>");
		// The RemoveAds array's ids are returned in full.
		assertEquals("[com.privotec.deardiary.removeads]", XmlService.getRemoveAdsInAppItemsIDsUsingParser(removeAds.getPath()).toString());
	}

	@Test
	public void photoIsScaledCroppedAndRotatedToTheTarget() throws Exception {
		startApp();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		UtilsService utils = service(UtilsService.class);
		// decoded at 1/4 (100x50), scaled to cover 60x100 (200x100), centre-cropped, turned 90 degrees
		Bitmap photo = utils.transformBitmapData(png.toByteArray(), new Point(60, 100), false, 90);
		// Cropping the 200x100 bitmap to 60 wide gives 60x100; the 90-degree turn swaps it to
		// 100x60.
		assertEquals(100, photo.getWidth());
		assertEquals(60, photo.getHeight());

		// a 0x0 target keeps the decoded size, and the bitmap handed back is not recycled
		photo = utils.transformBitmapData(png.toByteArray(), new Point(0, 0), false, 0);
		// With a 0x0 target, the 1/4 decode of 400x200 gives 100x50 unchanged.
		assertEquals(100, photo.getWidth());
		assertEquals(50, photo.getHeight());
		assertFalse(photo.isRecycled());
	}

	/**
	 * Wraps a dict in the XML header and plist root element. The temporary file uses the name as
	 * its prefix and is deleted when the JVM exits.
	 */
	private static File write(String name, String dict) throws Exception {
		File file = File.createTempFile(name, null);
		file.deleteOnExit();
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">" + dict + "</plist>")
				.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
