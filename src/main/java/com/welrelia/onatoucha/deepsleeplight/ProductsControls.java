/*
 * Drives the products screen: it filters and sorts the product list into a ListView, starts,
 * pauses and resets expansion-file downloads through the downloader library's client stub and
 * service proxy, and launches in-app purchases with a demo sound. Product data comes from
 * ModelFactory's product model through setProductList into a ProductAdapter. Download-service
 * callbacks and model-change callbacks update product states and button visibility. The `products`
 * field is the shared list that almost every method reads or changes, including background
 * threads. Showing the screen connects to the download and billing services and registers the
 * model listener; hiding or destroying it undoes all three and stops the demo.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloadInfo;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;
import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.deepsleep.model.Product;
import com.welrelia.onatoucha.deepsleep.model.ProductModel;
import com.welrelia.onatoucha.deepsleep.model.SoundBankModel;
import com.welrelia.onatoucha.deepsleep.model.UserModel;
import com.welrelia.onatoucha.deepsleeplight.player.SimplePlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance acts as downloader client, adapter delegate for row actions, product model listener
 * and click listener for reset, pause and start, so every event on this screen is routed through
 * it.
 */
public final class ProductsControls extends ControlHolder implements IDownloaderClient, ProductAdapter.Delegate, ProductModel.Listener, View.OnClickListener {

    private ListView listView;
    private ProductAdapter productAdapter;

    /**
     * Created in connectToDownloadService and null while disconnected; productActionPressed uses
     * the null case to decide whether a DOWNLOADING product needs its download started again.
     */
    private IStub mDownloaderClientStub;
    /**
     * Set only when onServiceConnected fires and null before that, so callers that can run earlier
     * check it first.
     */
    private IDownloaderService mRemoteService;
    /**
     * The filtered, sorted list currently shown; setProductList replaces it as a whole, and the
     * check thread, state callbacks and button logic iterate it.
     */
    private List<Product> products;
    /**
     * Current demo player; stopPrelisten and startPrelistenForProduct both synchronize on this
     * instance around it.
     */
    private SimplePlayer prelisten;
    /**
     * True while resetFilesAndDb's background thread runs, so a second confirmation does not start
     * a second reset; cleared in a finally block.
     */
    private boolean reseting;
    /**
     * Billing connection, created on each connect and nulled on disconnect; purchases and debug
     * consumption do nothing while it is null.
     */
    private InappConnection inappConnection;
    /**
     * True from the moment asyncCheck starts a sound bank fetch until its callback runs; it keeps
     * the progress indicator shown and the reset button hidden.
     */
    private boolean asyncCheckInProgress;
    /**
     * True once a purchase intent has launched, until handleActivityResult sees the purchase
     * request code; it keeps the progress indicator visible.
     */
    private boolean purchasePending;

    /**
     * Starts with an empty product list so `products` and the adapter exist before the models
     * load; the real list arrives through onVisibilityChange or onModelsLoaded.
     */
    public ProductsControls(MainActivity activity) {
        super(activity);
        listView = (ListView) activity.findViewById(R.id.productList);
        Button resetButton = findButton(R.id.product_reset);
        resetButton.setOnClickListener(this);
        setProductList(new ArrayList<Product>());

        if(PlayerApplication.isDebug()) {
            setupDebugButtons();
        }

        for(Product p : products) {
            if(p.getState() == Product.PRODUCT_BOUGHT_UNKNOWN) {
                startProductCheckThread();
                break;
            }
        }

        // Unticking 3G pushes the new flags to the service and pauses, so a download over cellular
        // stops; ticking only opens a confirmation, and the dialog's OK applies the flags.
        final CheckBox checkBox3G = (CheckBox) activity.findViewById(R.id.product_checkbox_3G);
        checkBox3G.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(checkBox3G.isChecked()) {
                    show3GConfirmation();
                } else if(mRemoteService != null) {
                    updateDownloadServiceFlags();
                    mRemoteService.requestPauseDownload();
                }
            }
        });
        findButton(R.id.product_pause).setOnClickListener(this);
        findButton(R.id.product_start).setOnClickListener(this);
    }

    /**
     * Debug-only controls: consume all purchases, a simulate-purchase checkbox that rebuilds the
     * list (setProductList then shows every product), and a button that reports the downloads DB
     * entry count and then clears the DB.
     */
    private void setupDebugButtons() {
        Button consumeButton = findButton(R.id.product_debug_consume);
        consumeButton.setVisibility(View.VISIBLE);
        consumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                debugConsumeAllPurchases();
            }
        });

        getTopActivity().findViewById(R.id.product_debug_simulatePurchaseLayout).setVisibility(View.VISIBLE);
        final CheckBox simulatePurchaseCheckBox = (CheckBox) getTopActivity().findViewById(R.id.product_debug_simulatePurchase);
        simulatePurchaseCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                updateProductList();
            }
        });
        consumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                debugConsumeAllPurchases();
            }
        });

        Button resetDbButton = findButton(R.id.menubutton_resetdb);
        resetDbButton.setVisibility(View.VISIBLE);
        resetDbButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                DownloadsDB db = DownloadsDB.getDB(getTopActivity());

                // The count is read before resetAll, so the toast reports how many entries were
                // cleared.
                Toast.makeText(getTopActivity(), "length: " + db.getDownloads().length, Toast.LENGTH_LONG).show();

                db.resetAll();
            }
        });
    }

    /**
     * A product is dropped if it is hidden, if it is AVAILABLE but not in the store, if an
     * activated product is in its incompatible list, or if one of its required IDs does not belong
     * to a DOWNLOADED product. A checked simulate-purchase box shows everything regardless.
     * Example: A requires ["B","C"] and only B is DOWNLOADED, so "C" is left over and A is hidden
     * with a "missing required C" log.
     */
    private void setProductList(List<Product> list) {
        final CheckBox simulatePurchaseCheckBox = (CheckBox) getTopActivity().findViewById(R.id.product_debug_simulatePurchase);
        boolean DEBUG_shouldSimulatePurchase = simulatePurchaseCheckBox.isChecked();

        ArrayList<Product> filteredList = new ArrayList<>();

        for(Product p : list) {
            boolean shouldShow=true;

            if(p.isHidden()) {
                shouldShow = false;
                Log.v("PC", p.getProductId() + " hidden");
            }

            if(p.getState() == Product.PRODUCT_AVAILABLE && !p.isAvailableInStore()) {
                shouldShow = false;
                Log.v("PC", p.getProductId() + " not available in store");
            }


            // Required IDs are removed as downloaded products are found, so whatever remains after
            // the scan is what is still needed.
            final List<String> requiredList = p.getRequiredProducts();
            final List<String> incompatibleList = p.getIncompatibleProducts();
            if(requiredList != null || incompatibleList != null) {
                boolean containsIncompatible=false;

                // The scan stops at the first activated incompatible product; later required IDs
                // are then not removed, but the product is hidden anyway because of the
                // incompatibility.
                for(Product p2 : list) {
                    if(requiredList != null && p2.getState() == Product.PRODUCT_DOWNLOADED)
                        requiredList.remove(p2.getProductId());

                    if(incompatibleList != null && p2.isActivated() && incompatibleList.contains(p2.getProductId())) {
                        containsIncompatible = true;
                        Log.v("PC", p.getProductId() + " incompatible with " + p2.getProductId());
                        break;
                    }
                }

                if(containsIncompatible) {
                    shouldShow = false;
                }

                if(requiredList != null && !requiredList.isEmpty()) {
                    shouldShow=false;
                    Log.v("PC", p.getProductId() + " missing required " + requiredList.get(0));
                }
            }

            if(shouldShow || DEBUG_shouldSimulatePurchase) {
                filteredList.add(p);
            }

        }

        // Sorts on whether the state is DOWNLOADED. Boolean.compare puts false before true, so
        // products not yet downloaded come first and downloaded ones last. Collections.sort is
        // stable, so each group keeps the model's order.
        Collections.sort(filteredList, new Comparator<Product>() {
            @Override
            public int compare(Product lhs, Product rhs) {
                return Boolean.compare(lhs.getState() == Product.PRODUCT_DOWNLOADED, rhs.getState() == Product.PRODUCT_DOWNLOADED);
            }
        });

        // `products` is assigned before the adapter is built, so a failure in construction is
        // logged and leaves the new list in the field while the list view gets the previous
        // adapter.
        try {
            products = filteredList;
            productAdapter = new ProductAdapter(getTopActivity(), R.layout.product_list_cell, filteredList);
            productAdapter.setDelegate(this);
        }
        catch(Throwable t) {
            Log.e("PC", "ProductAdapter init ", t);
        }

        listView.setAdapter(productAdapter);

    }

    /**
     * checkFilesAndUpdateState runs for each BOUGHT_UNKNOWN product on a new thread, off the UI
     * thread. The thread reads the `products` field when its loop starts.
     */
    private void startProductCheckThread() {
        new Thread() {
            @Override
            public void run() {
                for(Product p : products) {
                    if(p.getState() == Product.PRODUCT_BOUGHT_UNKNOWN) {
                        p.checkFilesAndUpdateState();
                    }
                }
            }
        }.start();
    }

    /**
     * ControlHolder hooks that pick this control's frame view, menu icon and label; the control is
     * always enabled.
     */
    @Override protected int getFrameTopViewId() { return R.id.products; }
    @Override protected int getMenuDrawable() { return R.drawable.menu_store; }
    @Override protected int getMenuStringResource() { return R.string.control_products; }
    @Override protected boolean isEnabled() { return true; }

    /**
     * Builds the proxy, tells the service where to send client callbacks, then sends the current
     * 3G choice as download flags. mRemoteService first becomes non-null here.
     */
    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
        updateDownloadServiceFlags();
        Log.v("PC", "Download Messenger " + m);
    }

    /**
     * Maps a downloader state to three UI flags. playing enables pause; paused tells the adapter
     * not to show downloading; indeterminate selects the progress style. Start is enabled when not
     * playing or when paused. Example: STATE_PAUSED_BY_REQUEST gives playing=true and paused=true,
     * so pause and start are both enabled and the adapter stops showing a download.
     */
    @Override
    public void onDownloadStateChanged(int newState) {
        Log.v("PC", "downloadStateChanged " + newState);

        boolean playing;
        boolean paused;
        boolean indeterminate;

        switch (newState) {
            case STATE_IDLE:
                playing=false;
                paused=false;
                indeterminate=true;
                break;
            case STATE_FETCHING_URL:
            case STATE_CONNECTING:
                playing=true;
                paused=false;
                indeterminate=true;
                break;
            case STATE_DOWNLOADING:
                playing=true;
                paused=false;
                indeterminate=false;
                break;
            // Completion returns early without touching the buttons. Every DOWNLOADING product
            // becomes CHECKING_FILES. If any did, asyncCheck refetches the sound bank and rechecks
            // the products, and its callback refreshes the list and buttons.
            case STATE_COMPLETED:
                ModelFactory.getUserModel().inc(UserModel.Stat.DOWNLOADED);
                boolean verify = false;
                for(Product p : products) {
                    if(p.getState() == Product.PRODUCT_DOWNLOADING) {
                        p.setState(Product.PRODUCT_CHECKING_FILES);
                        verify = true;
                    }
                }
                if(verify) {
                    asyncCheck();
                }
                return;
            case STATE_PAUSED_BY_REQUEST:
                playing=true;
                paused=true;
                indeterminate=false;
                break;
            // The cellular-permission states untick the 3G box so it matches the service's
            // refusal; the toast appears only while this screen is visible.
            case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                playing=true;
                paused=true;
                indeterminate=false;
                if(isVisible()) {
                    Toast.makeText(getTopActivity(), R.string.download_toast_nowifi, TOAST_DELAY).show();
                }
                CheckBox checkBox3G = (CheckBox) getTopActivity().findViewById(R.id.product_checkbox_3G);
                checkBox3G.setChecked(false);
                break;
            case STATE_PAUSED_ROAMING:
            case STATE_PAUSED_SDCARD_UNAVAILABLE:
                playing=true;
                paused=true;
                indeterminate=false;
                break;
            // Failure states clear the downloads DB and ask the service to abort, so the next
            // start builds its download entries again from the model.
            case STATE_FAILED_UNLICENSED:
            case STATE_FAILED_FETCHING_URL:
            case STATE_FAILED_CANCELED:
            case STATE_FAILED:
                playing=false;
                paused=true;
                indeterminate=false;
                DownloadsDB.getDB(getTopActivity()).resetAll();
                mRemoteService.requestAbortDownload();
                break;
            default:
                playing=false;
                paused=true;
                indeterminate=true;
                break;
        }

        // If the service reports activity but no product is DOWNLOADING, for example after the
        // list was rebuilt from the model, the states are restored from the download DB URLs.
        if(playing && !isAnyProductInDownloadingState()) {
            updateStateOfDownloadingProducts();
        }

        productAdapter.setDownloading(!paused);
        productAdapter.setDownloadingIndeterminate(indeterminate);
        findButton(R.id.product_pause).setEnabled(playing);
        findButton(R.id.product_start).setEnabled(!playing || paused);
        updateButtonVisibilityForPendingDownloads();
    }

    /**
     * A product becomes DOWNLOADING if any of its DownloadInfo URIs is in the downloads DB URL
     * set; products with no match keep their current state.
     */
    private void updateStateOfDownloadingProducts() {
        Set<String> urls = ModelFactory.getProductModel().getDownloadDbUrlList();

        for(Product p : products) {
            final List<DownloadInfo> downloadList = p.getDownloadList();
            for(DownloadInfo d : downloadList) {
                if(urls.contains(d.mUri)) {
                    p.setState(Product.PRODUCT_DOWNLOADING);
                    break;
                }
            }
        }
    }

    /**
     * Scans the whole list with no early exit; an empty list gives false.
     */
    private boolean isAnyProductInDownloadingState() {
        boolean state = false;
        for(Product p : products) {
            if(p.getState() == Product.PRODUCT_DOWNLOADING)
                state = true;
        }
        return state;
    }

    /**
     * The flag is set and the buttons are refreshed before the fetch, so the progress indicator
     * shows at once. The callback clears the flag and runs the product check, which posts its view
     * work with runOnUiThread, so the callback may run on any thread.
     */
    private void asyncCheck() {
        asyncCheckInProgress=true;
        updateButtonVisibilityForPendingDownloads();
        ModelFactory.getSoundBank().asynchronousFetch(new Runnable() {
            @Override
            public void run() {
                asyncCheckInProgress=false;
                checkUnknownProductsBackground();
            }
        });
    }

    /**
     * The model check runs on the calling thread; only the list rebuild and the button update are
     * posted to the UI thread, because they touch views.
     */
    private void checkUnknownProductsBackground() {
        Log.v("PC","checkUnknownProductsBackground");
        ModelFactory.getProductModel().checkUnknownProductsBackground();

        getTopActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProductList();
                updateButtonVisibilityForPendingDownloads();
            }
        });
    }

    /**
     * The product's state picks the action. BOUGHT_UNKNOWN and READY_FOR_DOWNLOAD start a
     * download. DOWNLOADING restarts only when no client stub is connected. AVAILABLE purchases,
     * CHECKING_FILES ignores the tap and DOWNLOADED shows the purchased toast. Any other state
     * throws, so a new Product state needs a case here.
     */
    @Override
    public void productActionPressed(Product p) {
        final int state = p.getState();
        switch(state) {
            case Product.PRODUCT_BOUGHT_UNKNOWN:
            case Product.PRODUCT_READY_FOR_DOWNLOAD:
                startProductDownload(p);
                productAdapter.notifyDataSetChanged();

                break;
            case Product.PRODUCT_DOWNLOADING:
                if(mDownloaderClientStub==null) {
                    startProductDownload(p);
                    productAdapter.notifyDataSetChanged();
                }
                break;
            case Product.PRODUCT_AVAILABLE:
                purchase(p);
                break;
            case Product.PRODUCT_CHECKING_FILES:
                break;
            case Product.PRODUCT_DOWNLOADED:
                Toast.makeText(getTopActivity(), R.string.product_purchased, TOAST_DELAY).show();
                break;
            default:
                throw new IllegalArgumentException("state:" +  state);
        }
    }

    /**
     * Tapping buy toggles the demo: if this product's demo is playing it stops, otherwise a new
     * one starts. The purchase continues in both cases.
     */
    private void purchase(Product p) {
        if(prelisten != null && prelisten.getDataObject() == p && prelisten.isPlaying()) {
            stopPrelisten();
        } else {
            startPrelistenForProduct(p);
        }

        ModelFactory.getUserModel().inc(UserModel.Stat.PURCHASE_ACTION);

        CheckBox simulatePurchaseCheckBox = (CheckBox) getTopActivity().findViewById(R.id.product_debug_simulatePurchase);
        // A simulated purchase marks the product bought directly in the model and skips the
        // billing service.
        if(simulatePurchaseCheckBox.isChecked()) {
            ModelFactory.getProductModel().setProductBought(p.getProductId());
            Toast.makeText(getTopActivity(), "purchase simulated", TOAST_DELAY).show();
        } else {

            // With no billing connection nothing happens beyond the demo. Once the intent starts,
            // purchasePending keeps the progress indicator up until handleActivityResult clears
            // it.
            if(inappConnection != null) {
                if(!inappConnection.startPurchaseIntent(p.getProductId())) {
                    Toast.makeText(getTopActivity(), R.string.product_purchase_error, TOAST_DELAY).show();
                } else {
                    purchasePending = true;
                    updateButtonVisibilityForPendingDownloads();
                }
            }
        }
    }

    /**
     * getPlayerSynchronous may block, so the player is loaded on a new thread. Synchronizing on
     * this instance makes stopping the old player, creating the new one and starting it a single
     * step with respect to stopPrelisten on other threads.
     */
    private void startPrelistenForProduct(final Product p) {
        new Thread() {
            @Override
            public void run() {
                synchronized (ProductsControls.this) {
                    stopPrelisten();
                    prelisten = new SimplePlayer(getTopActivity(), ModelFactory.getSoundBank().getPlayerSynchronous(p.getDemosound(), SoundBankModel.SoundType.PRELISTEN), false, 1.0f, AudioManager.STREAM_MUSIC);
                    prelisten.setDataObject(p);
                    prelisten.startAndIfNoPlaylistPlayer();
                }
            }
        }.start();
    }

    /**
     * Uses the same monitor as startPrelistenForProduct, so a stop from the UI thread waits for
     * any player being created and then stops that one.
     */
    private synchronized void stopPrelisten() {
        if(prelisten != null) {
            prelisten.stop(true);
            prelisten=null;
        }
    }

    /**
     * Adds the product's download entries to the model and marks it DOWNLOADING before starting
     * the service. If the service reports that no download is required, the product goes to
     * CHECKING_FILES and asyncCheck re-evaluates it. Otherwise a connected service is told to
     * continue, and any exception from that is only logged.
     */
    void startProductDownload(Product p) {
        ModelFactory.getUserModel().inc(UserModel.Stat.DOWNLOAD_ACTION);
        Log.v("PC", "StateProduct for download " + p.getState());
        ModelFactory.getProductModel().addDownloadsForProduct(p, false);
        p.setState(Product.PRODUCT_DOWNLOADING);

        boolean res = startService();
        if(!res) {
            p.setState(Product.PRODUCT_CHECKING_FILES);
            asyncCheck();
        } else {
            if (null != mRemoteService) {
                try {
                    mRemoteService.requestContinueDownload();
                }
                catch (Exception ex) {
                    Log.e("PC", "Continue", ex);
                }
            }
        }
    }

    /**
     * Passes the overall byte counts to the adapter, which holds them for the rows' progress
     * display.
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        productAdapter.setDownloadProgress(progress.mOverallProgress);
        productAdapter.setDownloadTotal(progress.mOverallTotal);
        Log.v("PC", "TotalBytes" + progress.mOverallTotal);
    }

    /**
     * Returns true only for DOWNLOAD_REQUIRED; every other result code, and a
     * NameNotFoundException, gives false. Tapping the download notification opens
     * IconLayerActivity with the products action and reorders an existing instance to the front.
     */
    private boolean startService() {
        boolean started=false;
        try {
            // Build an Intent to start this activity from the Notification
            Intent notifierIntent = new Intent(getTopActivity(), IconLayerActivity.class);
            notifierIntent.setAction("com.welrelia.onatoucha.deepsleep.products");
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            PendingIntent pendingIntent = PendingIntent.getActivity(getTopActivity(), 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Start the download service (if required)
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(getTopActivity(), pendingIntent, NameOfDownloaderService.class);

            if(startResult == DownloaderClientMarshaller.DOWNLOAD_REQUIRED)
                started = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("Products", "startService", e);
        }

        return started;
    }

    /**
     * On show, the list is rebuilt. If the models are not loaded yet, an indeterminate connecting
     * state is shown and onModelsLoaded connects later; otherwise the state is reset to idle and
     * the services are connected. On hide, both services are disconnected, the model listener is
     * removed and the demo stops.
     */
    @Override
    protected void onVisibilityChange(boolean visible) {
        super.onVisibilityChange(visible);
        ProductModel model = ModelFactory.getProductModel();
        if(visible) {
            setProductList(model.getList());
            updateButtonVisibilityForPendingDownloads();

            if(!((PlayerApplication)getTopActivity().getApplication()).isModelLoaded()) {
                // STATE_CONNECTING sets playing=true, so with no DOWNLOADING product this also
                // calls updateStateOfDownloadingProducts.
                onDownloadStateChanged(STATE_CONNECTING);
            } else {
                onDownloadStateChanged(STATE_IDLE);
                connectAndUpdateList();
            }
        } else {
            disconnectFromDownloadService();
            disconnectFromInappService();
            model.removeListener(this);
            stopPrelisten();
        }
    }

    /**
     * Connects the download service, then billing, then the model listener; notifyDataSetChanged
     * redraws the rows with their current states.
     */
    private void connectAndUpdateList() {
        connectToDownloadService();
        connectToInappService();
        ModelFactory.getProductModel().addListener(this);
        productAdapter.notifyDataSetChanged();
    }

    /**
     * Disconnecting first means repeated connects never leave an earlier InappConnection open.
     */
    private void connectToInappService() {
        disconnectFromInappService();

        inappConnection = new InappConnection(getTopActivity());
        inappConnection.connect();

    }

    /**
     * An IllegalArgumentException from dispose means the connection was never bound; it is logged
     * and the field is cleared either way.
     */
    private void disconnectFromInappService() {
        if(inappConnection != null) {
            Log.v("PC", "disconnect from inapp service");
            try {
                inappConnection.dispose();
            } catch(IllegalArgumentException e) {
                Log.d("PC", "inapp was not connected");
            }
            inappConnection = null;
        }
    }

    /**
     * Disconnecting first drops any earlier stub; mRemoteService keeps its old proxy until the
     * next onServiceConnected replaces it.
     */
    private void connectToDownloadService() {
        disconnectFromDownloadService();

        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, NameOfDownloaderService.class);
        mDownloaderClientStub.connect(getTopActivity());
        Log.v("PC", "connected to service");
    }

    /**
     * Connects only while visible, because onVisibilityChange connects on its own when the screen
     * is shown later; the list and buttons are refreshed in both cases.
     */
    @Override
    protected void onModelsLoaded() {
        super.onModelsLoaded();
        if(isVisible()) {
            connectAndUpdateList();
        }

        updateProductList();
        updateButtonVisibilityForPendingDownloads();
    }

    private void updateProductList() {
        setProductList(ModelFactory.getProductModel().getList());
    }

    /**
     * The same teardown as hiding, run after the base class's onDestroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disconnectFromDownloadService();
        disconnectFromInappService();
        ModelFactory.getProductModel().removeListener(this);
        stopPrelisten();
    }

    /**
     * An IllegalArgumentException from disconnect means the stub was not bound; it is logged and
     * the stub dropped.
     */
    private void disconnectFromDownloadService() {
        if(mDownloaderClientStub != null) {
            Log.v("PC", "disconnect from dl service");
            try {
                mDownloaderClientStub.disconnect(getTopActivity());
            } catch(IllegalArgumentException e) {
                Log.d("PC", "dl was not connected");
            }
            mDownloaderClientStub=null;
        }
    }

    /**
     * Maps the 3G checkbox to FLAGS_DOWNLOAD_OVER_CELLULAR or 0. mRemoteService must be set; the
     * callers check it, except onServiceConnected, which sets it just before.
     */
    private void updateDownloadServiceFlags() {
        CheckBox checkBox3G = (CheckBox) getTopActivity().findViewById(R.id.product_checkbox_3G);
        boolean use3G = checkBox3G.isChecked();
        int flags = (use3G) ? IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR : 0;
        mRemoteService.setDownloadFlags(flags);
    }

    /**
     * `reseting` lets only one reset run at a time. Off the UI thread it stops playback, aborts
     * any download and waits one second, then reloads assets. It deletes each old product's files
     * and carries its state over by product ID: activated products become BOUGHT_UNKNOWN, the rest
     * AVAILABLE. It then clears the downloads DB, and on the UI thread shows the new list and runs
     * asyncCheck to resolve the BOUGHT_UNKNOWN states.
     */
    private void resetFilesAndDb() {
        if(!reseting) {
            reseting=true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        getTopActivity().stopClicked();

                        if(mRemoteService!=null) {
                            mRemoteService.requestAbortDownload();
                            try {
                                // Gives the service time to act on the abort before files are
                                // deleted and the DB is cleared.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        ModelFactory.getProductModel().loadAssets();
                        final List<Product> newProducts = ModelFactory.getProductModel().getList();

                        for(Product product : products) {
                            String productId = product.getProductId();

                            product.deleteAllFiles();

                            int newState = Product.PRODUCT_AVAILABLE;
                            if(product.isActivated()) {
                                newState = Product.PRODUCT_BOUGHT_UNKNOWN;
                            }
                            boolean found=false;
                            for(Product newProduct : newProducts) {
                                if(newProduct.getProductId().equals(productId)) {
                                    found=true;
                                    newProduct.setState(newState);
                                    break;
                                }
                            }
                            // An old product with no match in the reloaded list is only logged;
                            // its files have already been deleted.
                            if(!found) {
                                Log.e("PC", "Old product " + productId + " does not have match");
                            }
                        }

                        // clear leftover entries in the downloads DB
                        DownloadsDB db = DownloadsDB.getDB(getTopActivity());
                        db.resetAll();

                        getTopActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setProductList(newProducts);
                                asyncCheck();
                            }
                        });
                    } finally {
                        // The flag is cleared even if the reload throws, so the reset button works
                        // again. It is cleared once the UI work is posted, not when that work
                        // runs.
                        reseting=false;
                    }
                }
            }.start();
        }
    }

    /**
     * OK applies the cellular flag and resumes the download if the service is connected; Cancel
     * unticks the box so it matches the flags actually sent.
     */
    private void show3GConfirmation() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getTopActivity());
        alert.setTitle(R.string.download_alert_title);
        alert.setMessage(R.string.download_alert_3G_confirmation);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (null != mRemoteService) {
                    updateDownloadServiceFlags();
                    mRemoteService.requestContinueDownload();
                }
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                CheckBox checkBox3G = (CheckBox) getTopActivity().findViewById(R.id.product_checkbox_3G);
                checkBox3G.setChecked(false);
            }
        });
        alert.show();
    }

    /**
     * Only the purchase request code is handled; it returns true so the caller stops looking, and
     * other codes return false. The pending flag is cleared whatever the result. On RESULT_OK the
     * product ID is read from the INAPP_PURCHASE_DATA JSON, so {"productId":"x"} marks "x" bought;
     * a JSON parse error is only logged.
     */
    @Override
    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result=false;
        if (requestCode == InappConnection.REQUEST_CODE_PURCHASE) {
            purchasePending=false;
            updateButtonVisibilityForPendingDownloads();
            // A cancelled purchase screen hands back no data.
            final String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String productId = jo.getString("productId");
                    Log.v("PC", "Product purchased: " + productId);
                    ModelFactory.getProductModel().setProductBought(productId);
                    Toast.makeText(getTopActivity(), R.string.product_purchased, TOAST_DELAY).show();
                } catch (JSONException e) {
                    Log.e("PC", "activity result parse", e);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Model callbacks may arrive off the UI thread, so the refresh is posted. While the screen is
     * hidden nothing is rebuilt, because onVisibilityChange rebuilds on show. The `changed` value
     * is not inspected.
     */
    @Override
    public void onProductModelChanged(ProductModel model, int changed) {
        getTopActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v("PC", "product model changed");
                if(isVisible()) {
                    updateProductList();
                    updateButtonVisibilityForPendingDownloads();
                }
            }
        });
    }

    /**
     * Start restarts every product that is BOUGHT_UNKNOWN, READY_FOR_DOWNLOAD or DOWNLOADING.
     * Pause first moves DOWNLOADING products back to READY_FOR_DOWNLOAD, so
     * isAnyProductInDownloadingState is false and the next active-state callback restores them
     * from the DB. Reset asks for confirmation first. Any other view id throws, and the adapter is
     * refreshed after each handled click.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.product_start:
                for(Product p : products) {
                    switch(p.getState()) {
                        case Product.PRODUCT_BOUGHT_UNKNOWN:
                        case Product.PRODUCT_READY_FOR_DOWNLOAD:
                        case Product.PRODUCT_DOWNLOADING:
                            startProductDownload(p);
                            break;
                    }
                }
                break;
            case R.id.product_pause:
                // will become paused. set state so that checks don't freak out
                for(Product p : products) {
                    if(p.getState() == Product.PRODUCT_DOWNLOADING) {
                        p.setState(Product.PRODUCT_READY_FOR_DOWNLOAD);
                    }
                }
                try {
                    mRemoteService.requestPauseDownload();
                }
                catch(Exception ex) {
                    Log.e("PC", "Pause", ex);
                }
                break;
            case R.id.product_reset:
                AlertDialog.Builder alert = new AlertDialog.Builder(getTopActivity());
                alert.setTitle(R.string.download_alert_title);
                alert.setMessage(R.string.download_alert_reset_confirmation);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        resetFilesAndDb();
                    }
                });
                alert.setNegativeButton(android.R.string.cancel, null);
                alert.show();

                break;
            default:
                throw new IllegalArgumentException();
        }

        productAdapter.notifyDataSetChanged();
    }

    /**
     * Any READY_FOR_DOWNLOAD or DOWNLOADING product shows pause and start. BOUGHT_UNKNOWN,
     * CHECKING_FILES, a running asyncCheck or unloaded models count as a running process and show
     * the progress indicator, and so does a pending purchase. Reset shows only for a non-empty
     * list with nothing pending or running. Example: one DOWNLOADED and one CHECKING_FILES product
     * hide reset, pause and start and show the indicator. Any other state throws.
     */
    private void updateButtonVisibilityForPendingDownloads() {
        boolean pendingDownload = false;
        boolean processRunning = false;
        if(asyncCheckInProgress || !((PlayerApplication)getTopActivity().getApplication()).isModelLoaded())
            processRunning = true;

        for(Product p : products) {
            switch(p.getState()) {
                case Product.PRODUCT_READY_FOR_DOWNLOAD:
                case Product.PRODUCT_DOWNLOADING:
                    pendingDownload=true;
                    break;
                case Product.PRODUCT_BOUGHT_UNKNOWN:
                case Product.PRODUCT_CHECKING_FILES:
                    processRunning = true;
                    break;
                case Product.PRODUCT_AVAILABLE:
                case Product.PRODUCT_DOWNLOADED:
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

        findButton(R.id.product_reset).setVisibility(products.size() != 0 && !pendingDownload && !processRunning ? View.VISIBLE : View.GONE);
        findButton(R.id.product_pause).setVisibility(pendingDownload ? View.VISIBLE : View.GONE);
        findButton(R.id.product_start).setVisibility(pendingDownload ? View.VISIBLE : View.GONE);
        getTopActivity().findViewById(R.id.product_checking_progress).setVisibility(processRunning || purchasePending ? View.VISIBLE : View.GONE);
    }

    /**
     * Needs a billing connection and returns early without one. Purchases are fetched and consumed
     * on a new thread, with toasts before and after posted to the UI thread. Any Throwable goes to
     * ACRA's error reporter.
     */
    private void debugConsumeAllPurchases() {
        if(inappConnection == null) {
            Log.d("PC", "Consume before models loaded");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    final ArrayList<String> purchases = inappConnection.getPurchases();
                    getTopActivity().runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(getTopActivity(), "Consuming " + purchases.size() + " products...", Toast.LENGTH_LONG).show();
                        }
                    });
                    inappConnection.consume(purchases);
                    getTopActivity().runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(getTopActivity(), "Consumed " + purchases.size() + " products", Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Throwable t) {
                    ACRA.getErrorReporter().handleException(t);
                }
            }
        }.start();
    }
}
