/*
 * Fills the product list, one row per Product, from the product_list_cell layout. Each row shows
 * title, duration, an optional icon by drawable name, the description, and a button image,
 * subtitle and progress bar chosen by the product's state. Tapping a row hands the Product stored
 * in its tag to the Delegate. Download progress is kept once on the adapter rather than per
 * product. Its setters call notifyDataSetChanged only when a value changes, so unchanged updates
 * do not redraw the list.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.welrelia.onatoucha.deepsleep.model.Product;

import java.util.ArrayList;

public final class ProductAdapter extends ArrayAdapter<Product> {
	
    /**
     * Created once from the constructor's context and reused for every inflated row.
     */
    private LayoutInflater mInflater;
	/**
	 * Receives row taps; it must be set before any row is tapped.
	 */
	private Delegate delegate;
	/**
	 * Current download position, read by every row in the downloading state; compared with
	 * downloadTotal, which is the bar's maximum.
	 */
	private int downloadProgress;
	private int downloadTotal;
	private boolean downloadingIndeterminate;
	private boolean downloading;

    public ProductAdapter(Context context, int textViewResourceId, ArrayList<Product> objects) {
		super(context, textViewResourceId, objects);
		mInflater = LayoutInflater.from(context);
	}

    /**
     * Implemented by the owner of the list to react to a tapped product.
     */
    interface Delegate {
    	void productActionPressed(Product product);
    }
    
    
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// Recycled rows already have the listener, which is attached only at inflation; it reads
		// the product from the tag, which is rewritten below on every call.
		if (v==null) {
			v = mInflater.inflate(R.layout.product_list_cell, null);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.productActionPressed((Product)v.getTag());
                }
            });
            
		}
		Product product = getItem(position);
		
		// save the product in the tag
        v.setTag(product);
        
        // set the title
		TextView title = (TextView) v.findViewById(R.id.product_title);
		title.setText(product.getTitle());
		
        // set the subtitles
		TextView subtitle1 = (TextView) v.findViewById(R.id.product_subtitle1);
		TextView subtitle2 = (TextView) v.findViewById(R.id.product_subtitle2);
        
		// grab the progress bar view
		ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.product_progress);
		
		// grab the description text
		TextView description = (TextView) v.findViewById(R.id.product_description);

		// grab the action image view
		ImageButton imageButton = (ImageButton) v.findViewById(R.id.product_action);
		
		// SET LOGO
		subtitle1.setText(product.getDuration());
		ImageView logo = (ImageView) v.findViewById(R.id.product_logo);
		// Cleared first so a recycled row does not keep the previous product's logo when this
		// product has no icon.
		logo.setImageDrawable(null);
		String iconName = product.getIconName();
		if (iconName != null) {
			// getIdentifier returns 0 when no drawable has that name, and then the logo view is
			// left empty.
			int logoResource = v.getResources().getIdentifier(iconName, "drawable", getContext().getPackageName() );
			if (logoResource != 0) {
				logo.setImageResource(logoResource);
			} else {
				Log.v("PA","Product icon not found "+iconName);
			}
		}

		
        int state = product.getState();
        
        // Every state sets the button image and which of subtitle2 and the progress bar is
        // visible; any other state value throws IllegalArgumentException.
        switch (state){
                
        // BOUGHT_UNKNOWN and CHECKING_FILES look the same: a checking icon and an indeterminate bar.
        case Product.PRODUCT_BOUGHT_UNKNOWN:
        	imageButton.setImageResource(R.drawable.product_checking);
            progressBar.setIndeterminate(true);
        	subtitle2.setVisibility(View.GONE);
        	progressBar.setVisibility(View.VISIBLE);
        	break;
                
        case Product.PRODUCT_AVAILABLE:
    		subtitle2.setText(product.getPrice());
            imageButton.setImageResource(R.drawable.product_buy);
        	subtitle2.setVisibility(View.VISIBLE);
        	progressBar.setVisibility(View.GONE);
        	break;

        case Product.PRODUCT_READY_FOR_DOWNLOAD:
           	imageButton.setImageResource(R.drawable.product_download);
        	// The subtitle gives the total download size as a readable string.
        	subtitle2.setText(Helpers.getSizeString( product.getTotalDownloadLength()));
        	subtitle2.setVisibility(View.VISIBLE);
        	progressBar.setVisibility(View.GONE);
        	break;
        	
        case Product.PRODUCT_DOWNLOADING:
           	imageButton.setImageResource(R.drawable.product_download);
        	// These are the adapter-wide values, so every downloading row shows the same progress.
        	progressBar.setMax(downloadTotal);
			// Progress counts against downloadTotal, so a total of 200 and a progress of 50 fill a
			// quarter of the bar.
			progressBar.setProgress(downloadProgress);
			progressBar.setIndeterminate(downloadingIndeterminate || state == Product.PRODUCT_CHECKING_FILES);
        	subtitle2.setVisibility(View.GONE);
        	progressBar.setVisibility(View.VISIBLE);
        	break;

        case Product.PRODUCT_CHECKING_FILES:
        	imageButton.setImageResource(R.drawable.product_checking);
        	progressBar.setIndeterminate(true);
        	subtitle2.setVisibility(View.GONE);
        	progressBar.setVisibility(View.VISIBLE);
        	break;
        	
        case Product.PRODUCT_DOWNLOADED:
        	imageButton.setImageResource(R.drawable.product_downloaded);
        	subtitle2.setText(R.string.product_ready);
        	subtitle2.setVisibility(View.VISIBLE);
        	progressBar.setVisibility(View.GONE);
        	break;

        
    	default:
    		// Message carries the unknown state value.
    		throw new IllegalArgumentException("state:"+product.getState() );
                
        }
        
		description.setText(product.getText());
		
		return v;
	}


	public Delegate getDelegate() {
		return delegate;
	}


	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * The long is compared before the int cast, so passing the value already stored does nothing
	 * and triggers no redraw.
	 */
	public void setDownloadProgress(long downloadProgress) {
		if (this.downloadProgress != downloadProgress) {
			this.downloadProgress = (int) downloadProgress;
			this.notifyDataSetChanged();
		}
	}

	public void setDownloadTotal(long downloadTotal) {
		if (this.downloadTotal != downloadTotal) {
			this.downloadTotal = (int) downloadTotal;
			this.notifyDataSetChanged();
		}
	}

	public boolean isDownloading() {
		return downloading;
	}

	/**
	 * Changing the flag redraws the list; the same value again is ignored.
	 */
	public void setDownloading(boolean downloading) {
		if (this.downloading != downloading) {
			this.downloading = downloading;
			this.notifyDataSetChanged();
		}
	}

	public boolean isDownloadingIndeterminate() {
		return downloadingIndeterminate;
	}

	/**
	 * When true, downloading rows show an indeterminate bar instead of downloadProgress out of
	 * downloadTotal.
	 */
	public void setDownloadingIndeterminate(boolean downloadingIndeterminate) {
		if (this.downloadingIndeterminate != downloadingIndeterminate) {
			this.downloadingIndeterminate = downloadingIndeterminate;
			this.notifyDataSetChanged();
		}
	}

}
