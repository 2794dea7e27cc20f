/*
 * Robolectric tests drive the store tab of IconLayerActivity through an AppHost that supplies
 * billing, a pack server and a downloader service, and check the product model, the list rows and
 * the files on disk. Each test opens the screen with openStore, or with launch and then showStore.
 * It acts by clicking rows and buttons, then polls with waitFor until background threads have
 * changed the shared ModelFactory state. Product states are set directly or reached through
 * clicks, and tearDown always ends the activity before it closes the host.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.deepsleep.model.Product;
import com.welrelia.onatoucha.deepsleep.model.ProductModel;
import com.welrelia.onatoucha.deepsleep.model.SoundBankModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store tab as its user runs it: the list, purchases through the billing stand-in, and the
 * packs' downloads from the pack server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductsControlsTest {
	/**
	 * Made fresh for each test in setUp, and closed last in tearDown.
	 */
	private AppHost host;
	private ActivityController<IconLayerActivity> controller;
	private IconLayerActivity activity;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() throws Exception {
		// A test that fails before launch leaves controller null, so teardown skips the activity
		// lifecycle.
		if (controller != null) {
			// The order matters: pause and stop come before destroy, and all of it runs before
			// host.close, so the screen ends while the host it was launched from is still open.
			controller.pause().stop().destroy();
		}
		if (host != null) {
			host.close();
		}
	}

	@Test
	public void listsProductsWithTheirStates() throws Exception {
		openStore();
		// States are set straight on the model objects, with no purchase or download, to get one
		// row of each kind; row() then builds views from the adapter, which reads the state at
		// that moment.
		product("pack_nat1").setState(Product.PRODUCT_READY_FOR_DOWNLOAD);
		product("pack_alternophonie").setState(Product.PRODUCT_DOWNLOADING);
		product("pack_combo1").setState(Product.PRODUCT_DOWNLOADED);

		// base_sounds is in the model, but row returns null for it because the adapter does not
		// list it.
		assertNull("the free base product is hidden", row("base_sounds"));
		View buy = row("pack_music_min");
		assertEquals("Minimal music", text(buy, R.id.product_title));
		assertEquals(R.drawable.product_buy, icon(buy));
		assertEquals(R.drawable.product_download, icon(row("pack_nat1")));
		View progress = row("pack_alternophonie");
		assertEquals(View.VISIBLE, progress.findViewById(R.id.product_progress).getVisibility());
		assertEquals(View.GONE, progress.findViewById(R.id.product_subtitle2).getVisibility());
		View ready = row("pack_combo1");
		assertEquals(activity.getString(R.string.product_ready), text(ready, R.id.product_subtitle2));
		assertEquals(R.drawable.product_downloaded, icon(ready));
		// The adapter puts the downloaded product last; with four listed, index 3 holds
		// pack_combo1.
		assertEquals("downloaded last", "pack_combo1", ((Product) list().getItem(list().getCount() - 1)).getProductId());
	}

	@Test
	public void purchaseRefusedThenRecorded() throws Exception {
		openStore();
		// No purchase is recorded yet, so a click on an available product ends in the
		// purchase-error toast and leaves its state at PRODUCT_AVAILABLE.
		row("pack_nat1").performClick();
		assertEquals(activity.getString(R.string.product_purchase_error), ShadowToast.getTextOfLatestToast());
		assertEquals(Product.PRODUCT_AVAILABLE, product("pack_nat1").getState());
		// the buy screen closed without buying hands back nothing
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
		assertEquals(Product.PRODUCT_AVAILABLE, product("pack_nat1").getState());

		// the store's buy screen hands back the purchase the stand-in recorded
		String purchase = host.billing.recordPurchase("pack_nat1");
		// The result carries the string from recordPurchase under INAPP_PURCHASE_DATA, with the
		// same request code as the cancelled call, and the activity then makes the product ready
		// for download.
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase));
		assertEquals(activity.getString(R.string.product_purchased), ShadowToast.getTextOfLatestToast());
		assertEquals(Product.PRODUCT_READY_FOR_DOWNLOAD, product("pack_nat1").getState());

		// debug builds: consume hands the purchase back to the store, the box simulates one
		activity.findViewById(R.id.product_debug_consume).performClick();
		// Consume completes off the main thread, so the test polls host.billing.getPurchases until
		// its INAPP_PURCHASE_ITEM_LIST is empty.
		waitFor(() -> host.billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
		activity.findViewById(R.id.product_debug_simulatePurchase).performClick();
		// With the simulate box checked, a click on an unbought product makes it ready for
		// download at once, with no result from a buy screen.
		row("pack_music_min").performClick();
		assertEquals(Product.PRODUCT_READY_FOR_DOWNLOAD, product("pack_music_min").getState());
	}

	@Test
	public void boughtPackDownloadsAndItsCategoriesBecomeAvailable() throws Exception {
		// The connectivity manager comes from host.downloaderService's context and is given a
		// connected Wi-Fi network, so this download needs no 3G box.
		ConnectivityManager cm = (ConnectivityManager) host.downloaderService.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Recorded before the store opens, so the purchase is found when the products load and
		// pack_nat1 turns ready for download without a click.
		host.billing.recordPurchase("pack_nat1");
		openStore();
		waitFor(() -> product("pack_nat1").getState() == Product.PRODUCT_READY_FOR_DOWNLOAD);

		row("pack_nat1").performClick();
		// The new categories appear only after the download and unpacking finish on background
		// threads, so the test waits on a category the pack adds.
		waitFor(() -> activity.getCategories().getCategoryList().contains("grenouilles"));
		assertEquals(Product.PRODUCT_DOWNLOADED, product("pack_nat1").getState());
		assertTrue(activity.getCategories().getCategoryList().contains("bird"));
		SoundBankModel bank = ModelFactory.getSoundBank();
		assertEquals(2, bank.getFilePathList("nature/grenouilles", SoundBankModel.SoundType.PLAYLIST).length);
		assertNotNull(bank.getPlayerSynchronous("nature/grenouilles/1", SoundBankModel.SoundType.PLAYLIST));
		// a player keeps no descriptor of the pack open once it is released
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			bank.getPlayerSynchronous("nature/grenouilles/1", SoundBankModel.SoundType.PLAYLIST).release();
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	@Test
	public void pauseStartResetAnd3GBox() throws Exception {
		host.billing.recordPurchase("pack_nat1");
		// The pack server is stopped so HalfServer can bind its port in its place.
		host.packServer.stop();
		HalfServer half = new HalfServer();
		try {
			openStore();
			waitFor(() -> product("pack_nat1").getState() == Product.PRODUCT_READY_FOR_DOWNLOAD);

			// Robolectric's network is mobile: the download waits for the 3G box
			row("pack_nat1").performClick();
			waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.download_toast_nowifi)));
			activity.findViewById(R.id.product_checkbox_3G).performClick();
			// The 3G box asks for confirmation in a dialog, and its positive button is clicked so
			// the setting takes effect.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			File file = new File(ModelFactory.getSoundBank().getExternalBaseDir(), "pack_nat1.zip");
			View start = activity.findViewById(R.id.product_start);
			// downloading (start disabled), half of the file sent
			waitFor(() -> !start.isEnabled() && half.sent.getCount() == 0);
			// The pause is sent while HalfServer holds the connection open with half the bytes
			// sent; only after an idle does release let HalfServer close the socket.
			activity.findViewById(R.id.product_pause).performClick();
			AppHost.idle(100);
			half.release.countDown();
			waitFor(start::isEnabled);
			// The cut download leaves no pack_nat1.zip in the sound bank's external folder.
			assertFalse(file.exists());

			// HalfServer closed its listening socket after its one accept, so the pack server can
			// take the port again and a fresh start fetches the whole file.
			host.packServer.start();
			start.performClick();
			waitFor(() -> product("pack_nat1").getState() == Product.PRODUCT_DOWNLOADED);
			assertTrue(file.exists());

			View reset = activity.findViewById(R.id.product_reset);
			waitFor(() -> reset.getVisibility() == View.VISIBLE);
			reset.performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// the reset runs off the screen's thread: the screen is free at once
			long before = System.nanoTime();
			ShadowLooper.idleMainLooper();
			// 500000000 ns is half a second: idling the main looper must return within it, which
			// holds only if the reset work is not queued there.
			assertTrue(System.nanoTime() - before < 500000000L);
			waitFor(() -> product("pack_nat1").getState() == Product.PRODUCT_READY_FOR_DOWNLOAD);
			assertFalse(file.exists());
			assertFalse(activity.getCategories().getCategoryList().contains("grenouilles"));
		} finally {
			// Runs even when the test fails, so HalfServer's thread ends and its socket is closed
			// before the next test.
			half.close();
		}
	}

	@Test
	public void hidesProductsMissingARequiredOneOrIncompatible() throws Exception {
		// showStore below still waits for exactly four rows, which holds only because both added
		// products stay hidden.
		launch();
		// needs_nat1 requires pack_nat1, which is not downloaded yet; not_with_base gives
		// base_sounds, as an array, as an incompatible product.
		addProduct("needs_nat1", "requires", "pack_nat1");
		addProduct("not_with_base", "incompatibles", new String[] { "base_sounds" });
		showStore();
		// Waits until the model has worked out availability for the added product before the list
		// is refreshed.
		waitFor(() -> product("not_with_base").isAvailableInStore());
		// refreshes the list here, on the main thread, as the model is now
		ModelFactory.getProductModel().notifyChange(ProductModel.CHANGED_PRODUCT_AVAILABILITY);
		assertNull(row("needs_nat1"));
		assertNull(row("not_with_base"));

		// Once pack_nat1 counts as downloaded, the requirement of needs_nat1 is met and its row
		// appears.
		product("pack_nat1").setState(Product.PRODUCT_DOWNLOADED);
		assertNotNull(row("needs_nat1"));
	}

	/**
	 * Builds a product from a plist dictionary holding only productId and one rule key, and
	 * appends it to the shared model list that the store adapter reads.
	 */
	private static void addProduct(String productId, String key, Object value) {
		NSDictionary d = new NSDictionary();
		d.put("productId", productId);
		d.put(key, value);
		ModelFactory.getProductModel().getList().add(new Product(d, ModelFactory.getProductModel()));
	}

	/**
	 * Serves pack_nat1.zip on the pack server's port: sends half of it (sent), then waits for release
	 * and closes the connection.
	 */
	private static final class HalfServer extends Thread {
		/**
		 * Read from the working directory when the server is built; a missing file makes the
		 * constructor throw before any socket is bound.
		 */
		final byte[] data = Files.readAllBytes(new File("stubs/packs/pack_nat1.zip").toPath());
		/**
		 * Counted down once half the body is written; the test waits on it to know the download is
		 * mid-file.
		 */
		final CountDownLatch sent = new CountDownLatch(1);
		/**
		 * Held until the test or close counts it down; run then returns and the socket closes,
		 * cutting the download short.
		 */
		final CountDownLatch release = new CountDownLatch(1);
		final ServerSocket server = new ServerSocket();

		HalfServer() throws Exception {
			// Set before bind, so the port can be bound again right after the pack server let it
			// go.
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089));
			// The thread starts from the constructor, so accept is already waiting when the store
			// opens.
			start();
		}

		@Override
		public void run() {
			// Only one connection is served: the listening socket is closed right after accept.
			try (ServerSocket listening = server; Socket s = listening.accept()) {
				listening.close();
				InputStream in = s.getInputStream();
				// Reads byte by byte, shifting each one into last; the loop ends at end of stream
				// or when the last four bytes are CR LF CR LF, the blank line that ends the
				// request headers.
				for (int c, last = 0; (c = in.read()) != -1 && (last = last << 8 | c) != 0x0d0a0d0a;) {
					// the request, up to its blank line
				}
				OutputStream out = s.getOutputStream();
				// Content-Length announces the whole file while only data.length / 2 bytes follow,
				// for example 1000 of a 2000-byte zip, so the client is left with an unfinished
				// body.
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes("US-ASCII"));
				out.write(data, 0, data.length / 2);
				out.flush();
				sent.countDown();
				release.await();
			} catch (Exception e) {
				// closed
			}
		}

		/**
		 * Counting down release lets run leave its wait, closing the server unblocks an accept
		 * that never got a connection, and join then waits for the thread to end.
		 */
		void close() throws Exception {
			release.countDown();
			server.close();
			join();
		}
	}

	private void openStore() throws InterruptedException {
		launch();
		showStore();
	}

	private void launch() throws InterruptedException {
		controller = host.launch(IconLayerActivity.class);
		activity = controller.get();
	}

	private void showStore() throws InterruptedException {
		activity.showTab(IconLayerActivity.Tabs.TAB_PRODUCTS);
		// the packs show once the billing stand-in has given their details
		waitFor(() -> list().getCount() == 4);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// up to 30 s of real time for the background threads (billing, downloads, sound bank)
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(45);
			AppHost.idle(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Searches the shared model list by id; an unknown id fails the test with the id as its
	 * message instead of returning null.
	 */
	private static Product product(String productId) {
		for (Product p : ModelFactory.getProductModel().getList()) {
			if (p.getProductId().equals(productId)) {
				return p;
			}
		}
		throw new AssertionError(productId);
	}

	private ListAdapter list() {
		return ((ListView) activity.findViewById(R.id.productList)).getAdapter();
	}

	/** The product's row as the list shows it, or null if it is not listed. */
	private View row(String productId) {
		ListView listView = (ListView) activity.findViewById(R.id.productList);
		for (int i = 0; i < list().getCount(); i++) {
			if (((Product) list().getItem(i)).getProductId().equals(productId)) {
				// getView gets no view to reuse, so each call builds a fresh row from the
				// product's current state.
				return list().getView(i, null, listView);
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int icon(View row) {
		// Compares the resource id that Robolectric's shadow records for the drawable, not the
		// drawables themselves.
		return shadowOf(((ImageButton) row.findViewById(R.id.product_action)).getDrawable()).getCreatedFromResId();
	}
}
