package com.welrelia.onatoucha.deepsleep.model;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;
import com.google.android.vending.expansion.downloader.impl.DownloadInfo;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;
import com.welrelia.onatoucha.deepsleeplight.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ProductModel implements Serializable {
	/**
	 * List of the products we have!
	 */
	private ArrayList<Product> list;

	private transient Context context;

	private transient boolean purchaseSupported;

	/**
	 * Null until the first addListener() and after deserialization. notifyChange() handles that.
	 */
	private transient ArrayList<Listener> listeners;

	/**
	 * Store the language we load from Assets as a ISO Language code, so we can
	 * see if we need reloading resoureces for a new language
	 */
	private String assetLanguage;

	final static private long serialVersionUID = 1L;

	/**
	 * Distinct bit values, so a listener can test the changed set with a bitwise AND.
	 */
	public static final int CHANGED_PRODUCT_DOWNLOAD_STATE = 1;
	public static final int CHANGED_PRODUCT_AVAILABILITY = 2;
	public static final int CHANGED_PRODUCT_ADDED = 4;
	public static final int CHANGED_PRODUCT_REMOVED = 8;
	public static final int CHANGED_PRODUCT_TEXTS = 16;

	public interface Listener {
		public void onProductModelChanged(ProductModel model,
				int product_changed_x);
	}

	ProductModel() {
		list = new ArrayList<Product>();
	}

	public List<Product> getList() {
		return list;
	}

	/**
	 * The new list replaces the old one only after a full parse, so on any exception the old list
	 * stays. States are carried over by productId, and setState on a new product already notifies
	 * listeners. Unmatched new products keep their constructor state.
	 */
	public void loadAssets() {
		try {
			ArrayList<Product> newlist = new ArrayList<Product>();
			NSArray objectsArray = (NSArray) XMLPropertyListParser
					.parse(context.getResources().openRawResource(R.raw.productlist));

			for (NSObject o : objectsArray.getArray()) {
				Product p = new Product(o, this);
				String newproductid = p.getProductId();
				newlist.add(p);

				// Now we are loading the list. If there is an old list, copy
				// the state of the ols list items
				if (list != null) {
					boolean madeMatch = false;
					for (Product oldProduct : list) {
						if (oldProduct.getProductId().equals(newproductid)) {
							p.setState(oldProduct.getState());
							madeMatch = true;
							break;
						}
					}
					if (!madeMatch) {
						Log.e("PM","Old product " + newproductid
								+ " does not have match");
					}
				}
			}
			// Remember the language we just loaded assets
			assetLanguage = context.getResources().getConfiguration().locale
					.getLanguage();

			list = newlist;

			loadAssetTexts();
		} catch (Exception e) {
			Log.e("PM", "load", e);
		}
	}

	/**
	 * Texts are merged into existing products by id. An unknown id throws, and the exception is
	 * caught here. Merges done before it are kept, but the language is not re-recorded and no
	 * notification is sent.
	 */
	public void loadAssetTexts() {
		try {
			NSArray objectsArray = (NSArray) XMLPropertyListParser
					.parse(context.getResources().openRawResource(
							R.raw.productlist_texts));

			for (NSObject o : objectsArray.getArray()) {
				Product newP = new Product(o, this);
				String newproductid = newP.getProductId();

				boolean madeMatch = false;
				for (Product oldProduct : list) {
					if (oldProduct.getProductId().equals(newproductid)) {
						oldProduct.mergeBaseInformations(newP);
						madeMatch = true;
						break;
					}
				}

				if (!madeMatch) {
					throw new IllegalArgumentException("Old product "
							+ newproductid + " does not have match");
				}

			}

			assetLanguage = context.getResources().getConfiguration().locale
					.getLanguage();
			notifyChange(ProductModel.CHANGED_PRODUCT_TEXTS);

		} catch (Exception e) {
			Log.e("PM", "load", e);
		}
	}

	/**
	 * This function must be fast as its called by the GUI routines. May need
	 * caching some day Currently return a differnet list each time for
	 * simplifying
	 * 
	 * @return true if the category is enabled by a downloaded product and not
	 *         removed by an activated one
	 */
	public boolean isCategoryAvailable(String categoryName) {
		return getAvailableCategories().contains(categoryName);
	}

	/**
	 * Removal runs after all additions, so a remove entry wins regardless of list order. It
	 * applies to any activated product, not only downloaded ones. Additions skip duplicates, so
	 * one remove() per name is enough.
	 */
	public List<String> getAvailableCategories() {
		ArrayList<String> cats = new ArrayList<String>();
		for (Product product : list) {
			if (product.getState() == Product.PRODUCT_DOWNLOADED) {
				List<String> addCats = product.getAddCategories();
				for (String cat : addCats) {
					if (!cats.contains(cat)) {
						Log.v("PM", product.getProductId() + "->" + cat );
						cats.add(cat);
					}
				}
			}
		}
		// and now remove the ones which have been deleted by other expansion
		for (Product product : list) {
			if (product.isActivated()) {
				List<String> removeCats = product.getRemoveCategories();
				for (String cat : removeCats) {
					cats.remove(cat);
				}

			}
		}

		return cats;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Checks the files of all products, updates their states and queues the
	 * downloads of products ready for download. Does I/O operations, so call
	 * it in the background.
	 */
	public void checkUnknownProductsBackground() {
		// Does disk I/O for every product. Only products left in READY_FOR_DOWNLOAD are queued,
		// and URIs already in the database are skipped.
		for (Product product : list) {
			product.checkFilesAndUpdateState();
			Log.v("PM", "checked: " + product.getProductId() + " " + product.getState() );
			if (product.getState() == Product.PRODUCT_READY_FOR_DOWNLOAD) {
				addDownloadsForProduct(product, false);
			}
		}
	}

	/**
	 * Adds the downloads to the downloadQue (proberly slow IO) for the
	 * propduct. Downloads already in the download list are skipped unless
	 * forceAll is set
	 */
	public void addDownloadsForProduct(Product product, boolean forceAll) {

		final DownloadsDB db = DownloadsDB.getDB(context);

		// Downloads are matched by URI, not by file name.
		final Set<String> downloads = getDownloadDbUrlList();
		// all the download-objects
		final List<DownloadInfo> allDownloads = product.getDownloadList();

		for (DownloadInfo download : allDownloads) {
			// but only update, if not already in DB
			if (forceAll || !downloads.contains(download.mUri)) {
				db.updateDownload(download);
			}
		}
	}

	/**
	 * @return the URIs of all downloads in the download database
	 */
	public Set<String> getDownloadDbUrlList() {
		final DownloadsDB db = DownloadsDB.getDB(context);

		DownloadInfo[] downloads = db.getDownloads();

		// collect the URIs into a set
		Set<String> hashSet = new HashSet<String>();
		if (downloads != null) {
			for (int i = 0; i < downloads.length; i++) {
				hashSet.add(downloads[i].mUri);
			}
		}
		return hashSet;
	}

	public boolean hasPendingDownload() {
		boolean hasPending = false;
		for (Product product : list) {
			// Stops at the first product ready for download.
			hasPending |= product.getState() == Product.PRODUCT_READY_FOR_DOWNLOAD;
			if (hasPending) {
				break;
			}
		}
		return hasPending;
	}

	public boolean isValid() {
		return list.size() > 0;
	}

	/**
	 * @return true if purchases are supported
	 */
	public boolean isPurchaseSupported() {
		return purchaseSupported;
	}

	/**
	 * @param purchaseSupported
	 *            true if purchases are supported
	 */
	public void setPurchaseSupported(boolean purchaseSupported) {
		this.purchaseSupported = purchaseSupported;
	}

	/**
	 * Call this function, given a product Identifier, if the product has been
	 * bought or restored
	 */
	public void setProductBought(String productSKU) {
		for (Product product : list) {
			if (product.getProductId().equals(productSKU)) {
				// Only the first product with this id is marked. Notifications come only from the
				// product's own setState.
				product.purchased();
				break;
			}
		}
	}

	/**
	 * Call this function to make products as bought. Eventually start download.
	 * 
	 * @param skuList
	 *            the identifiers of the bought products
	 */
	public void setProductsBought(List<String> skuList) {
		boolean changed = false;
		for (Product product : list) {
			if (skuList.contains(product.getProductId())) {
				boolean purchased = product.purchased();
				changed |= purchased;
			}
		}

		// purchased() already notified through setState. This adds one availability notice when at
		// least one product changed.
		if (changed) {
			notifyChange(CHANGED_PRODUCT_AVAILABILITY);
		}
	}

	public void notifyChange(int prodChanged) {
		final ArrayList<Listener> lListeners = listeners;
		if (lListeners != null) {
			for (Listener listener : lListeners) {
				listener.onProductModelChanged(this, prodChanged);
			}
		}

	}

	public void addListener(Listener listener) {
		if (listeners == null) {
			listeners = new ArrayList<ProductModel.Listener>();
		}
		listeners.add(listener);

	}

	public void removeListener(Listener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}

	}

	/**
	 * @return true if the assets we loaded was for a different language, so
	 *         better check from time to time if we need to adjust the
	 *         language.
	 */
	public boolean hasResourceLanguageChanged() {
		String languageISO = context.getResources().getConfiguration().locale
				.getLanguage();
		// A null language always counts as changed.
		return (languageISO == null || !languageISO.equals(assetLanguage));
	}

	/**
	 * @return the currently loadedAssetLanguage
	 */
	public String getAssetLanguage() {
		return assetLanguage;
	}

	/**
	 * @return true if an activated product allows changing the duration
	 */
	public boolean isDurationChangeAllowed() {
		boolean result = false;
		for (Product product : list) {
			if (product.isActivated() && product.isDurationActivator()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * @return true if an activated product unlocks the full version
	 */
	public boolean isFullVersion() {
		boolean result = false;
		for (Product product : list) {
			if (product.isActivated() && product.isFullVersionActivator()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Called after this object has been deserialized, to reconnect the
	 * products to this model
	 */
	void onDidDeserialize() {
		// connect child objects to parent.
		for (Product product : list) {
			product.setModel(this);
		}
	}

}
