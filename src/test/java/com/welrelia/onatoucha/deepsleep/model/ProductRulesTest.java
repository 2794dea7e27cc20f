/*
 * Robolectric tests of ProductModel run against the real ModelFactory. The first copies pack zips
 * into the sound bank's external directory, sets product states by hand, and checks what
 * checkUnknownProductsBackground settles each product to and which URLs it queues, before and
 * after a save and reload. The second saves a bought product and reloads it. The third builds a
 * ProductModel from bare NSDictionary entries to trace getAvailableCategories.
 */
package com.welrelia.onatoucha.deepsleep.model;

import com.dd.plist.NSDictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;

/**
 * The rules the store and the main screen rest on: when a pack's files count as downloaded, that
 * product states are kept over a restart, and which categories the products make available.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductRulesTest {

	@Test
	public void filesCountAsDownloadedOnlyAtTheirListedSize() throws Exception {
		ModelFactory.setContext(RuntimeEnvironment.getApplication());
		ModelFactory.staticInit();
		ProductModel model = ModelFactory.getProductModel();
		model.loadAssets();
		File dir = ModelFactory.getSoundBank().getExternalBaseDir();
		File broken = new File(dir, "pack_nat1.zip");
		// another pack's zip under pack_nat1's name: a valid zip, but not the listed size
		Files.copy(new File("stubs/packs/pack_music_min.zip").toPath(), broken.toPath());
		Files.copy(new File("stubs/packs/pack_combo1.zip").toPath(), new File(dir, "pack_combo1.zip").toPath());
		// The bank rescans its directory so that the check below sees both copied zips.
		ModelFactory.getSoundBank().updateFromFileSystem();
		// pack_nat1 gets a wrong-size zip, pack_combo1 a right one and pack_music_min none; each
		// starts in a state the check must resolve.
		product(model, "pack_nat1").setState(Product.PRODUCT_CHECKING_FILES);
		product(model, "pack_combo1").setState(Product.PRODUCT_BOUGHT_UNKNOWN);
		product(model, "pack_music_min").setState(Product.PRODUCT_BOUGHT_UNKNOWN);

		// Called on the test thread; the assertions right after depend on it having finished when
		// it returns.
		model.checkUnknownProductsBackground();
		assertEquals(Product.PRODUCT_READY_FOR_DOWNLOAD, product(model, "pack_nat1").getState());
		// The wrong-size zip is deleted as well as refused.
		assertFalse(broken.exists());
		assertEquals(Product.PRODUCT_DOWNLOADED, product(model, "pack_combo1").getState());
		assertEquals(Product.PRODUCT_READY_FOR_DOWNLOAD, product(model, "pack_music_min").getState());
		// Products left untouched keep the states loadAssets gave them: an unbought pack stays
		// AVAILABLE and base_sounds stays DOWNLOADED.
		assertEquals(Product.PRODUCT_AVAILABLE, product(model, "pack_alternophonie").getState());
		assertEquals(Product.PRODUCT_DOWNLOADED, product(model, "base_sounds").getState());
		// Only the two products without valid files are queued; pack_combo1's zip counts, so its
		// URL is absent.
		assertEquals("queued for download", new HashSet<String>(Arrays.asList("http://localhost:8089/pack_nat1.zip",
				"http://localhost:8089/pack_music_min.zip")), model.getDownloadDbUrlList());

		// after a restart the sound bank comes back from the save, its zips not yet opened
		ModelFactory.save();
		// staticInit followed by load rebuilds the models from what save wrote, as a new process
		// would.
		ModelFactory.staticInit();
		ModelFactory.load();
		// pack_combo1's zip is still on disk; it must come back DOWNLOADED even though the
		// reloaded bank has not opened it.
		product(ModelFactory.getProductModel(), "pack_combo1").setState(Product.PRODUCT_CHECKING_FILES);
		ModelFactory.getProductModel().checkUnknownProductsBackground();
		assertEquals(Product.PRODUCT_DOWNLOADED, product(ModelFactory.getProductModel(), "pack_combo1").getState());
	}

	@Test
	public void productStatesSurviveARestart() {
		ModelFactory.setContext(RuntimeEnvironment.getApplication());
		ModelFactory.staticInit();
		ModelFactory.load();
		// The only change before saving; after the reload the product must read
		// READY_FOR_DOWNLOAD, with its title and a single download entry.
		ModelFactory.getProductModel().setProductBought("pack_nat1");
		ModelFactory.save();

		ModelFactory.staticInit();
		ModelFactory.load();
		Product p = product(ModelFactory.getProductModel(), "pack_nat1");
		assertEquals(Product.PRODUCT_READY_FOR_DOWNLOAD, p.getState());
		assertEquals("Nature pack", p.getTitle());
		assertEquals(1, p.getDownloadList().size());
	}

	@Test
	public void categoriesOfDownloadedProductsLessThoseAnActivatedOneRemoves() {
		// A bare model with no assets loaded, so only the four products added below are in its
		// list.
		ProductModel model = new ProductModel();
		add(model, "base", Product.PRODUCT_DOWNLOADED, new String[] { "atmo", "pluie" }, new String[0]);
		add(model, "pack", Product.PRODUCT_DOWNLOADED, new String[] { "pluie", "ether" }, new String[0]);
		add(model, "bought", Product.PRODUCT_READY_FOR_DOWNLOAD, new String[] { "organic" }, new String[] { "atmo" });
		add(model, "unbought", Product.PRODUCT_AVAILABLE, new String[0], new String[] { "ether" });
		// Traced: the downloaded base and pack add atmo, pluie, pluie, ether. The bought but not
		// downloaded product removes atmo while its organic is not added. The unbought product's
		// removal of ether does not apply. pluie appears once, giving pluie, ether.
		assertEquals(Arrays.asList("pluie", "ether"), model.getAvailableCategories());
	}

	/**
	 * Builds a product from a dictionary holding only productId and the two category arrays, sets
	 * its state directly and appends it to the model's list.
	 */
	private static void add(ProductModel model, String productId, int state, String[] addCategories, String[] removeCategories) {
		NSDictionary d = new NSDictionary();
		d.put("productId", productId);
		d.put("addCategories", addCategories);
		d.put("removeCategories", removeCategories);
		Product p = new Product(d, model);
		p.setState(state);
		model.getList().add(p);
	}

	private static Product product(ProductModel model, String productId) {
		for (Product p : model.getList()) {
			if (p.getProductId().equals(productId)) {
				return p;
			}
		}
		// A product that is not in the list fails the test, with its id as the message.
		throw new AssertionError(productId);
	}
}
