package com.welrelia.onatoucha.deepsleep.model;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.XMLPropertyListParser;
import com.google.android.vending.expansion.downloader.impl.DownloadInfo;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An individual Product which can be part of the productList.listfile The class
 * defines accessor to the Product values
 */

public final class Product implements Serializable {

	/**
	 * The pListDictionary is wrapped in this class. dd-plist objects are not Serializable, so it
	 * is saved as its XML plist (writeObject, readObject).
	 */
	transient private NSDictionary baseObject;

	/**
	 * The state of this product , defined in the constants
	 */
	private int state;

	/**
	 * isActivated() treats every state except this one as bought.
	 */
	public static final int PRODUCT_AVAILABLE = 0;
	// need to check from store if activated
	public static final int PRODUCT_BOUGHT_UNKNOWN = 1;
	// Bought, ready to download files
	public static final int PRODUCT_READY_FOR_DOWNLOAD = 2;
	// Currently downloading, no checks for files
	public static final int PRODUCT_DOWNLOADING = 3;
	// checking local files, therefore moving to ready for download state
	public static final int PRODUCT_CHECKING_FILES = 4;
	// Files are downloaded, so does the product
	public static final int PRODUCT_DOWNLOADED = 5;

	/**
	 * True if the product is available in the store
	 */
	private boolean availableInStore;

	final static private long serialVersionUID = 1L;

	/**
	 * Local Price, if known
	 */
	private String price;

	/**
	 * cache Download list, as this one should not change
	 */
	transient private List<DownloadInfo> cachedDownloadList;

	/**
	 * Transient fields are null after deserialization. The model is reattached through setModel(),
	 * and the download list is rebuilt lazily.
	 */
	transient private ProductModel model;

	/**
	 * Cache for the getTotalDownloadLength() function
	 */
	private long totalDownloadLength = -1;

	/**
	 * Activated products start as bought even without a store reply. Preloaded only matters when
	 * activated too: activated and preloaded gives DOWNLOADED. Fields are set directly, so
	 * construction sends no change notification.
	 */
	public Product(NSObject o, ProductModel model) {
		this.baseObject = (NSDictionary) o;
		state = Product.PRODUCT_AVAILABLE;
		// treat as bought, so it may be launched even if Google Store does not
		// respond
		if (isPreActivated()) {
			state = Product.PRODUCT_BOUGHT_UNKNOWN;
			// doublecheck preload
			if (isPreloaded()) {
				state = Product.PRODUCT_DOWNLOADED;
			}
		}
		this.model = model;
	}

	public String getProductId() {
		return getString("productId");
	}

	public String getDemosound() {
		return getString("demosound");
	}

	/**
	 * @return the duration for this product. Return null if not set, and the
	 *         format is not known. You may need to look up the duration from
	 *         the files itself
	 */
	public String getDuration() {
		return getString("duration");
	}

	public String getText() {
		return getString("text");
	}

	private String getString(String key) {
		NSObject object = baseObject.objectForKey(key);
		String rv = null;
		if (object instanceof NSString) {
			rv = object.toString();
		} else if (object != null) {
			Log.e("Product", "Unexpected class " + object.getClass()
					+ " for " + key);
		}
		return rv;
	}

	public void setText(String text) {
		// A null text is always stored and always notifies, even when already null.
		if (text == null || !text.equals(getText())) {
			baseObject.put("text", text);
			notifyChange(ProductModel.CHANGED_PRODUCT_TEXTS);
		}
	}

	public String getTitle() {
		return getString("title");
	}

	public void setTitle(String text) {
		if (text == null || !text.equals(getTitle())) {
			baseObject.put("title", text);
			notifyChange(ProductModel.CHANGED_PRODUCT_TEXTS);
		}
	}

	public int getState() {
		return state;
	}

	/**
	 * Set the state for this product (used to configure if it can be selected
	 * etc)
	 */
	public void setState(int state) {
		if (this.state != state) {
			Log.v("Product", this.getProductId() + " state: " + this.state + " -> " + state );
			// True when leaving PRODUCT_AVAILABLE. That first transition reports
			// CHANGED_PRODUCT_AVAILABILITY, and every later one reports
			// CHANGED_PRODUCT_DOWNLOAD_STATE.
			boolean becameAvailable = (this.state == PRODUCT_AVAILABLE);
			this.state = state;
			notifyChange(becameAvailable ? ProductModel.CHANGED_PRODUCT_AVAILABILITY
					: ProductModel.CHANGED_PRODUCT_DOWNLOAD_STATE);
		}
	}

	private void notifyChange(int changeSet) {
		if (model != null) {
			model.notifyChange(changeSet);
		}
	}

	/**
	 * @return the add categories as a String, which list the categories which
	 *         are enabled after this product is loaded. If null, just return an
	 *         empty list
	 */
	public List<String> getAddCategories() {
		return getStringListForKey("addCategories");
	}

	/**
	 * @return the remove categories as a String, which list the categories
	 *         which are removed while this product is activated. If null, just
	 *         return an empty list
	 */
	public List<String> getRemoveCategories() {
		return getStringListForKey("removeCategories");
	}

	private List<String> getStringListForKey(String key) {
		ArrayList<String> al = new ArrayList<String>();
		// A value that is not an array throws ClassCastException. A missing key gives an empty
		// list.
		NSArray catArray = (NSArray) baseObject.objectForKey(key);
		if (catArray != null) {
			for (NSObject o : catArray.getArray()) {
				al.add(o.toString());
			}
		}
		return al;
	}

	// Download helper
	/**
	 * @return a DownloadInfo list of files we need to download for this
	 *         product.
	 */
	public List<DownloadInfo> getDownloadList() {
		if (cachedDownloadList == null) {
			cachedDownloadList = generateDownloadList();
		}
		return cachedDownloadList;
	}

	private ArrayList<DownloadInfo> generateDownloadList() {
		ArrayList<DownloadInfo> rv = new ArrayList<DownloadInfo>();

		NSArray filesArray = (NSArray) baseObject.objectForKey("downloads");
		if (filesArray != null) {
			for (NSObject o : filesArray.getArray()) {
				NSDictionary d = (NSDictionary) o;
				// Each entry needs filename, size (an NSNumber) and url. A missing key fails with
				// a NullPointerException, and a wrong type fails with a ClassCastException.
				final DownloadInfo di = new DownloadInfo(ModelFactory
						.getSoundBank().getExternalBaseDir()
						+ "/" + d.objectForKey("filename").toString());
				di.mTotalBytes = ((NSNumber) d.objectForKey("size"))
						.longValue();
				di.mUri = d.objectForKey("url").toString();

				rv.add(di);
			}
		}
		return rv;
	}

	public void checkFilesAndUpdateState() {
		int newState = state;
		// Completed files win first, so a CHECKING_FILES product whose files are all present is
		// not wiped. AVAILABLE is never activated, and it and the other states not listed stay
		// unchanged.
		if (isActivated() && allDownloadsCompleted()) {
			newState = PRODUCT_DOWNLOADED;
		} else if (state == PRODUCT_BOUGHT_UNKNOWN) {
			newState = PRODUCT_READY_FOR_DOWNLOAD;
		} else if (state == PRODUCT_CHECKING_FILES) {
			// Partial or mismatched files are removed before a fresh download is allowed.
			deleteAllFiles();
			newState = PRODUCT_READY_FOR_DOWNLOAD;
		}

		setState(newState);
	}

	private boolean allDownloadsCompleted() {
		HashMap<String, SoundBankModel.SoundFile> soundfiles = ModelFactory.getSoundBank()
				.getFilesAndContainers();
		final List<DownloadInfo> dls = this.getDownloadList();
		boolean downloaded = true;

		// Strips the base dir and its slash so the path matches the keys of
		// getFilesAndContainers(). A base dir of 9 characters gives 10, turning "<base>/a.ogg"
		// into "a.ogg".
		int prefix_len = ModelFactory.getSoundBank().getExternalBaseDir()
				.toString().length() + 1;

		for (DownloadInfo d : dls) {
			try {
				String filepath = d.mFileName.substring(prefix_len);
				SoundBankModel.SoundFile sf = soundfiles.get(filepath);
				if (sf == null) {
					downloaded = false;
				} else {
					long length = sf.getFileLength();
					// A file counts only when its length equals the plist size exactly. The loop
					// stops at the first missing or short file, and an empty download list counts
					// as complete.
					downloaded &= (length == d.mTotalBytes);
				}
			} catch (IOException e) {
				Log.v("Product", "IO Error while checking download length", e);
				downloaded = false;
			}

			if (!downloaded) {
				break;
			}
		}
		return downloaded;
	}

	public long getTotalDownloadLength() {
		// -1 marks "not computed". The sum is computed once and then reused.
		if (totalDownloadLength == -1) {
			long totalSize = 0;
			List<DownloadInfo> dls = getDownloadList();
			for (DownloadInfo downloadInfo : dls) {
				totalSize += downloadInfo.mTotalBytes;
			}
			totalDownloadLength = totalSize;
		}
		return totalDownloadLength;
	}

	public boolean isHidden() {
		return getBoolean("hidden");
	}

	private boolean getBoolean(String key) {
		NSObject obj = baseObject.objectForKey(key);
		// Missing key means false. A value that is not an NSNumber throws ClassCastException.
		return obj != null && ((NSNumber) obj).boolValue();
	}

	private boolean isPreloaded() {
		return getBoolean("preloaded");
	}

	private boolean isPreActivated() {
		return getBoolean("activated");
	}

	/**
	 * @return the durationActivator property
	 */
	public boolean isDurationActivator() {
		return getBoolean("durationActivator");
	}

	/**
	 * @return the fullVersionActivator property
	 */
	public boolean isFullVersionActivator() {
		return getBoolean("fullVersionActivator");
	}

	public boolean isActivated() {
		boolean rv;
		switch (state) {
		case PRODUCT_AVAILABLE:
			rv = false;
			break;

		case PRODUCT_BOUGHT_UNKNOWN:
		case PRODUCT_CHECKING_FILES:
		case PRODUCT_READY_FOR_DOWNLOAD:
		case PRODUCT_DOWNLOADED:
		case PRODUCT_DOWNLOADING:
			rv = true;
			break;
		default:
			// Any value other than the six state constants is rejected here.
			throw new IllegalArgumentException("state:" + state);
		}
		return rv;
	}

	/**
	 * @return List of product identifiers which are required by this one, or
	 *         null if not set
	 */
	public List<String> getRequiredProducts() {
		return getProductList("requires");
	}

	/**
	 * @return List of product identifiers which are incompatible with this
	 *         one, or null if not set
	 */
	public List<String> getIncompatibleProducts() {
		return getProductList("incompatibles");
	}

	/**
	 * A single string is accepted as a one-element list. Unlike getStringListForKey, a missing key
	 * or another type yields null.
	 */
	private List<String> getProductList(String key) {
		NSObject anyProducts = baseObject.objectForKey(key);
		List<String> list = null;
		if (anyProducts instanceof NSString) {
			list = new ArrayList<String>(1);
			list.add(anyProducts.toString());
		} else if (anyProducts instanceof NSArray) {
			list = new ArrayList<String>(((NSArray) anyProducts).count());
			for (NSObject obj : ((NSArray) anyProducts).getArray()) {
				list.add(obj.toString());
			}
		}
		return list;
	}

	public void deleteAllFiles() {
		final List<DownloadInfo> dls = this.getDownloadList();
		for (DownloadInfo download : dls) {
			File file = new File(download.mFileName);
			file.delete();
			// Removes both the final file and the downloader's temporary file. Missing files are
			// fine because the delete result is ignored.
			file = new File(
					DownloaderService.generateTempSaveFileName(download.mFileName));
			file.delete();			
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(getProductId());
		buf.append(" : ");
		buf.append(getState());
		return buf.toString();
	}

	/**
	 * @return the localized price for the product, or "..." if not set
	 */
	public String getPrice() {
		return price == null ? "..." : price;
	}

	public void setPrice(String price) {
		// The reference check skips null to null, and equals() covers the other equal pairs.
		if ((this.price != price) && (price == null || !price.equals(this.price))) {			
			this.price = price;			
			this.notifyChange(ProductModel.CHANGED_PRODUCT_TEXTS);
		}
	}

	/**
	 * @return true of the product is available in the Google store
	 */
	public boolean isAvailableInStore() {
		return availableInStore;
	}

	public void setAvailableInStore(boolean availableInStore) {
		if (this.availableInStore != availableInStore) {
			this.availableInStore = availableInStore;
			this.notifyChange(ProductModel.CHANGED_PRODUCT_AVAILABILITY);
		}		
	}

	/**
	 * @return the base drawable name for the icon
	 */

	public String getIconName() {
		return getString("icon");
	}

	/**
	 * Copies all values of the given product into this one.
	 */
	public void mergeBaseInformations(Product p) {
		// Keys from p overwrite equal keys here, and keys only present here are kept. The download
		// caches are dropped so the next getDownloadList() and getTotalDownloadLength() rebuild
		// from the merged "downloads".
		for (String key : p.baseObject.allKeys()) {
			this.baseObject.put(key, p.baseObject.objectForKey(key));
		}
		this.cachedDownloadList = null;
		this.totalDownloadLength = -1;
	}

	/**
	 * Only acts on AVAILABLE products, and returns true only then. A product with no downloads
	 * goes straight to DOWNLOADED.
	 */
	boolean purchased() {
		boolean changed = false;
		if (state == Product.PRODUCT_AVAILABLE) {
			List<DownloadInfo> list = getDownloadList();
			if (list.isEmpty()) {
				setState(PRODUCT_DOWNLOADED);
			} else {
				setState(PRODUCT_READY_FOR_DOWNLOAD);
			}

			changed = true;
		}		
		return changed;
	}

	public void setModel(ProductModel model) {
		this.model = model;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(baseObject.toXMLPropertyList());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		try {
			baseObject = (NSDictionary) XMLPropertyListParser.parse(((String) in.readObject()).getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

}
