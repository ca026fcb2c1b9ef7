/*
 * Launches MainActivity from its launcher intent and drives purchases through the Google or Amazon
 * service taken from the injector. Each test first polls the main looper until the billing base
 * reports support. The three shadows stand in for the game's native side: they record actions in
 * game, keep scores in scores and count banner hides. newProcess runs before and after every test
 * and inside restart. It tears down the activity, clears the records, resets static fields of DI
 * and the billing classes, then re-runs the application's onCreate. Tests call
 * IabHelper.setSkuDetails and the markPurchased methods before the launch or purchase whose
 * outcome depends on them.
 */
package com.privotec.mobile.acs.services.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.amazon.device.iap.PurchasingService;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.GameDataManagerWrapperJni;
import com.privotec.mobile.acs.services.billing.amazon.AmazonInAppPurchaseService;
import com.privotec.mobile.acs.services.billing.google.GoogleInAppPurchaseService;
import com.privotec.mobile.acs.services.billing.google.v3.util.IabHelper;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.mpandroid.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** In-app purchases through the started MainActivity, with the Google (config.json) or Amazon store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InAppPurchaseTest.ShadowActionUtils.class, InAppPurchaseTest.ShadowGameData.class, InAppPurchaseTest.ShadowBanners.class})
public class InAppPurchaseTest {
	// Product names used on the game's side; the bidi maps tie each store SKU below to one of
	// them.
	static final String REMOVE_ADS = "inAppProductRemoveAds", COINS = "inAppProduct_coins";
	static final String SKU_REMOVE_ADS = "com.privotec.deardiary_removeads", SKU_COINS = "com.privotec.deardiary_coins";
	// Written by the shadows and read while polling from the test thread, hence the synchronized
	// list.
	static final List<String> game = Collections.synchronizedList(new ArrayList<String>());
	static final Map<String, Integer> scores = new ConcurrentHashMap<String, Integer>();
	private ActivityController<MainActivity> controller;

	// Runs both before and after each test, so a test neither inherits nor leaves static state.
	@Before @After
	public void newProcess() throws Exception {
		if (controller != null) {
			// About 1.5 s of idling in 50 ms steps, longer than the splash's 1 s minimum, so its
			// timer's posts run before teardown.
			for (int i = 0; i < 30; i++) { // let the PSDK splash timer (mintime 1 s) post to this looper
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			controller.pause().stop().destroy();
		}
		controller = null;
		game.clear();
		scores.clear();
		ShadowBanners.hidden = 0;
		// static state outlives a test in Robolectric's sandbox; a new process starts without it
		for (Class<?> c : new Class<?>[] {DI.class, InAppPurchaseServiceBase.class, AmazonInAppPurchaseService.class, IabHelper.class, PurchasingService.class}) {
			for (Field f : c.getDeclaredFields()) {
				// Only static fields are reset; instance fields go with the destroyed activity,
				// and synthetic fields are left alone.
				if (!Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
				f.setAccessible(true);
				Object v = f.get(null);
				// Containers are cleared in place, which works even for final fields. Other final
				// fields and Strings keep their values. Booleans become false and other references
				// null, while numeric primitives are left unchanged. mIsBillingSupported is
				// therefore false again, so waitFor waits for a fresh true.
				if (v instanceof Map) ((Map<?, ?>) v).clear();
				else if (v instanceof Collection) ((Collection<?>) v).clear();
				else if (Modifier.isFinal(f.getModifiers()) || f.getType() == String.class) continue;
				else if (f.getType() == boolean.class) f.set(null, false);
				else if (!f.getType().isPrimitive()) f.set(null, null);
			}
		}
		RuntimeEnvironment.getApplication().onCreate(); // the application builds the injector
	}

	private MainActivity launch(boolean online) {
		// An explicit MAIN/LAUNCHER intent; setup runs the activity through create, start and
		// resume.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		controller.windowFocusChanged(true);
		// Online means a connectivity broadcast is sent; launch(false) omits it.
		if (online) RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return controller.get();
	}

	private MainActivity restart() throws Exception {
		newProcess();
		return launch(true);
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Up to 300 passes of idling, then 50 ms sleep, about 15 s in all; the message names what
		// never came true.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	// Looked up on each call, so after newProcess it returns the new injector's instance.
	private static InAppPurchaseServiceBase google() {
		return DI.getRootInjector().getInstance(GoogleInAppPurchaseService.class);
	}

	@Test
	public void catalogueIsReadFromThePlistsAndRestoringBuysNothing() throws Exception {
		launch(true);
		waitFor("the store's inventory", () -> InAppPurchaseServiceBase.mIsBillingSupported);
		// Trace: two non-consumable SKUs, full version and remove ads, map to their names; coins
		// sits in the separate consumables map.
		assertEquals(2, InAppPurchaseServiceBase.mStoreToUserDataBidiMap.size());
		assertEquals(InAppPurchaseServiceBase.IN_APP_PRODUCT_FULL_VERSION, InAppPurchaseServiceBase.mStoreToUserDataBidiMap.get("com.privotec.deardiary_fullversion"));
		assertEquals(REMOVE_ADS, InAppPurchaseServiceBase.mStoreToUserDataBidiMap.get(SKU_REMOVE_ADS));
		assertEquals(COINS, InAppPurchaseServiceBase.mConsumablesStoreToUserDataBidiMap.get(SKU_COINS));
		assertEquals("[removeads]", InAppPurchaseServiceBase.mRemoveAdsItems.toString());
		assertFalse(google().isPurchased(InAppPurchaseServiceBase.IN_APP_PRODUCT_FULL_VERSION));
		assertFalse(google().isPurchased(REMOVE_ADS));
		assertTrue(google().isAdsActive());
		// Starting up and restoring sends nothing to the game.
		assertEquals("[]", game.toString());
	}

	@Test
	public void unpaidPurchaseIsRefundedAndWithoutBillingTheInfoDialogShows() throws Exception {
		launch(false); // no connectivity announced yet: the billing service has not reached the store
		google().purchase(REMOVE_ADS);
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Can't make purchases", Shadows.shadowOf(dialog).getTitle().toString());
		// Without billing, a purchase is refunded at once and the info dialog titled "Can't make
		// purchases" is shown.
		assertEquals("[refund]", game.toString());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the store's inventory", () -> InAppPurchaseServiceBase.mIsBillingSupported);
		google().purchase(REMOVE_ADS); // the store answers unpaid
		// Waits for the second entry, the refund of the unpaid purchase.
		waitFor("the store's answer", () -> game.size() == 2);
		assertEquals("[refund, refund]", game.toString());
		assertFalse(google().isPurchased(REMOVE_ADS));
		assertTrue(google().isAdsActive());
	}

	@Test
	public void boughtRemoveAdsStaysBoughtAfterRestartAndBoughtConsumableIsCountedAndConsumed() throws Exception {
		// The amount is in millionths: 1990000 stands for 1.99, matching "$1.99".
		IabHelper.setSkuDetails(SKU_REMOVE_ADS, "$1.99", 1990000, "USD");
		IabHelper.setSkuDetails(SKU_COINS, "$0.99", 990000, "USD");
		launch(true);
		waitFor("the store's inventory", () -> InAppPurchaseServiceBase.mIsBillingSupported);
		IabHelper.markPurchased(SKU_REMOVE_ADS);
		google().purchase(REMOVE_ADS);
		waitFor("the purchase", () -> game.contains("complete " + REMOVE_ADS));
		// Buying remove ads hides the banners at least once and turns ads off.
		assertTrue(ShadowBanners.hidden > 0);
		assertFalse(google().isAdsActive());

		IabHelper.markPurchased(SKU_COINS);
		google().purchase(COINS);
		waitFor("the consumable", () -> game.contains("new coins"));
		// The game hears "new coins", and the coins score goes from absent (read as 0) to 1.
		assertEquals(Integer.valueOf(1), scores.get("coins"));
		google().purchase(COINS); // consumed: the next one is unpaid again
		waitFor("the store's answer", () -> game.contains("refund"));
		// The unpaid second purchase is refunded and leaves the score at 1.
		assertEquals(Integer.valueOf(1), scores.get("coins"));

		restart();
		waitFor("the store's inventory", () -> InAppPurchaseServiceBase.mIsBillingSupported);
		// After a new process, remove ads is still reported bought.
		assertTrue(google().isPurchased(REMOVE_ADS));
		assertFalse(google().isAdsActive());
	}

	@Test
	public void pricesComeFromTheStoreDetailsElseTheDefaults() throws Exception {
		IabHelper.setSkuDetails(SKU_REMOVE_ADS, "1,99 €", 1990000, "EUR");
		launch(true);
		waitFor("the store's inventory", () -> InAppPurchaseServiceBase.mIsBillingSupported);
		// Trace: the store details give "1,99 €", 1990000 millionths as 1.99, and EUR.
		assertEquals("1,99 €", google().getProductPriceAndCurrencyString(REMOVE_ADS));
		assertEquals(1.99f, google().getProductPrice(REMOVE_ADS), 0.001f);
		assertEquals("EUR", google().getProductCurrencyCode(REMOVE_ADS));
		String fullVersion = InAppPurchaseServiceBase.IN_APP_PRODUCT_FULL_VERSION;
		// The full version has no store details: the string is empty and the price and currency
		// fall back to 3.99 and USD.
		assertEquals("", google().getProductPriceAndCurrencyString(fullVersion));
		assertEquals(3.99f, google().getProductPrice(fullVersion), 0.001f);
		assertEquals("USD", google().getProductCurrencyCode(fullVersion));
		// A consumable without details shows "Buy" rather than an empty string.
		assertEquals("Buy", google().getProductPriceAndCurrencyString(COINS));
	}

	@Test
	public void amazonStoreFromACachedRemoteConfigBuysAndRestores() throws Exception {
		String cache = DI.getRootInjector().getInstance(ApplicationService.class).getCacheDirPath();
		File override = new File(cache, "globalExternalConfig.json");
		// The cached remote config selects the amazon store; it must be written before newProcess
		// so the restart reads it.
		Files.write(override.toPath(), "{\"store\":\"amazon\"}".getBytes("UTF-8"));
		newProcess(); // the configuration reads its cached remote files at start
		launch(true);
		waitFor("the Appstore's product data", () -> InAppPurchaseServiceBase.mIsBillingSupported);
		InAppPurchaseServiceBase amazon = DI.getRootInjector().getInstance(AmazonInAppPurchaseService.class);
		assertFalse(amazon.isPurchased(REMOVE_ADS));
		assertTrue(amazon.isAdsActive());
		assertEquals(3.99f, amazon.getProductPrice(REMOVE_ADS), 0.001f); // no product data: the defaults
		assertEquals("USD", amazon.getProductCurrencyCode(REMOVE_ADS));

		amazon.purchase(REMOVE_ADS);
		// The first Appstore purchase is unpaid and refunded, so ads stay active.
		waitFor("the Appstore's answer", () -> game.contains("refund"));
		assertTrue(amazon.isAdsActive());
		PurchasingService.markPurchased(SKU_REMOVE_ADS);
		amazon.purchase(REMOVE_ADS);
		waitFor("the purchase", () -> game.contains("complete " + REMOVE_ADS));
		assertTrue(ShadowBanners.hidden > 0);
		assertFalse(amazon.isAdsActive());

		restart();
		// The injector is looked up on every poll, because restart replaced it.
		waitFor("the restored purchase", () -> DI.getRootInjector().getInstance(AmazonInAppPurchaseService.class).isPurchased(REMOVE_ADS));
		assertFalse(DI.getRootInjector().getInstance(AmazonInAppPurchaseService.class).isAdsActive());
	}

	/** What reaches the game. */
	@Implements(ActionUtilsWrapperJni.class)
	public static class ShadowActionUtils {
		/**
		 * Each native action becomes one string in game; complete and new carry the SKU name they
		 * were given.
		 */
		@Implementation protected void inAppPurchaseRefund() { game.add("refund"); }
		@Implementation protected void inAppPurchaseComplete(String sku) { game.add("complete " + sku); }
		@Implementation protected void newPurchase(String sku) { game.add("new " + sku); }
	}

	/** The game's scores. */
	@Implements(GameDataManagerWrapperJni.class)
	public static class ShadowGameData {
		@Implementation protected boolean scoreExists(String id) { return scores.containsKey(id); }
		/**
		 * A missing score reads as 0.
		 */
		@Implementation protected int getScore(String id) { return scores.getOrDefault(id, 0); }
		@Implementation protected void setScore(String id, int score) { scores.put(id, score); }
	}

	@Implements(PSDKBannersServiceWrapper.class)
	public static class ShadowBanners {
		/**
		 * Incremented by the hide shadow and read by the test thread, so it is volatile; tests
		 * only check that it is above 0.
		 */
		static volatile int hidden;
		@Implementation protected void hide() { hidden++; }
	}
}
