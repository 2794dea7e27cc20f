/*
 * Builds a vertically scrolling test screen for playing the sound bank's playlist segments. A
 * horizontal row of category buttons sits on top; the first button carries an empty tag and stands
 * for all categories. Clicking any button clears the result area, releases the previous players
 * through clearPlayers, and adds a section per category with one row per segment. testSegment
 * registers each non-null player in players and titleForPlayer, which the category-wide buttons
 * iterate and which clearPlayers and onDestroy empty. Segment titles turn cyan when prepared,
 * yellow when started and light gray on completion.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrelia.onatoucha.deepsleep.model.CategoryModel;
import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.deepsleep.model.SoundBankModel;
import com.welrelia.onatoucha.deepsleep.model.SoundBankModel.SoundType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PlayerTester extends Activity {

	/**
	 * Left and right margin, in pixels, given to every button made by getImageButton.
	 */
	private static final int MARGIN_H = 10;
	/**
	 * Receives the category sections; it is emptied and rebuilt on each category click.
	 */
	private LinearLayout resultView;
	/**
	 * Width and height, in pixels, of every button made by getImageButton.
	 */
	private static final int IMAGE_SIZE = 60;
	
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("PT","Player test onCreate");
        
        PlayerApplication app = (PlayerApplication) getApplication();
        // Started here, before the category and sound bank queries below and in the click
        // handlers.
        app.startModelInitIfNecessary();
        
        // top view vertical linear layout
        LinearLayout topView = new LinearLayout(this);
        ScrollView scrollView = new ScrollView(this);
        // A ScrollView takes a single direct child, so topView holds everything and the whole
        // screen scrolls vertically.
        this.setContentView(scrollView);
        scrollView.addView(topView);
        topView.setOrientation(LinearLayout.VERTICAL);
        
        
        // ===== category selection view
        HorizontalScrollView selectionView = new HorizontalScrollView(this);
        LinearLayout selection = new LinearLayout(this);
        selectionView.addView(selection);
        topView.addView(selectionView);
        
        CategoryModel categoryModel = new CategoryModel();
        categoryModel.fillWithDefaultCategories();
        List<String> catList = categoryModel.getCategoryList();
        // The empty string becomes the button's tag, and the click handler treats a zero-length
        // tag as "test all categories".
        addCategoryToList(selection,"",R.drawable.icon_placeholder);
        for (String cat: catList) {
        	addCategoryToList(selection, cat,
        			categoryModel.getDrawableIdForCategory(cat));
        }
        
        // category results
        resultView = new LinearLayout(this);
        LayoutParams result_lp = new LinearLayout.LayoutParams(
        		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        result_lp.weight = 1;
        resultView.setLayoutParams(result_lp);
        resultView.setBackgroundColor(Color.GRAY);
        resultView.setOrientation(LinearLayout.VERTICAL);
        topView.addView(resultView);
        

    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	clearPlayers();
    }
  
    /**
     * Players created for the sections now shown, in creation order; the category play and prepare
     * buttons loop over this list.
     */
    List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    /**
     * Maps each player to its segment title so that category-wide play can color the right row.
     */
    HashMap<MediaPlayer, TextView> titleForPlayer = new HashMap<MediaPlayer, TextView>();
    
    /**
     * Releases every held player, then empties both collections so no later button reaches a
     * released player. Any Throwable from one release is swallowed so the remaining players are
     * still released.
     */
    public void clearPlayers() {
    	for (MediaPlayer player: players) {
    		try {
    			player.release();
    		} catch (Throwable e) {}
    	}
    	players.clear();
    	titleForPlayer.clear();

    	
    }
    
	public void addCategoryToList(LinearLayout selection, String cat, int drawableIdForCategory) {
		ImageButton but = getImageButton(drawableIdForCategory, cat);
		but.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resultView.removeAllViews();
				// The tag is the category string given to getImageButton by addCategoryToList.
				String category = (String) v.getTag();
				
				// Done before building new rows, so the players from the earlier selection are
				// released and not left in the list.
				clearPlayers();
				if (category.length() > 0) {
					testCategory(category);
				} else {
					testAllCategories();
				}
				
			}
		});
		but.setScaleType(ScaleType.FIT_XY);
		selection.addView(but);
	}

	public void testCategory(final String category) {
		LinearLayout line = new LinearLayout(this);
		resultView.addView(line);
		// header
		TextView title = new TextView(this);
		title.setText(category);
		title.setTextColor(Color.WHITE);
		title.setTextSize(30);
		title.setLayoutParams(new LinearLayout.LayoutParams(
				0, LayoutParams.WRAP_CONTENT,1));
		line.addView(title);
        // Every playlist file under each of the category's base directories goes into one flat
        // list, each of which gets its own row.
        List<String> baseDirs = CategoryModel.baseDirsForCategory(category);

        ArrayList<String> segmentList = new ArrayList<String>();
        for (String dir: baseDirs) {
        	segmentList.addAll(Arrays.asList(ModelFactory.getSoundBank().getFilePathList(dir,SoundBankModel.SoundType.PLAYLIST) ));
        }
        
		for (String segment: segmentList) {
			testSegment(segment);
		}
		
		// run button for category
		ImageButton play = getImageButton(R.drawable.play, null);
		line.addView(play);
		// prepare button for category
		ImageButton prepare = getImageButton(R.drawable.play, null);
		line.addView(prepare);
		play.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (MediaPlayer player: players) {
					try {
						player.start();
						titleForPlayer.get(player).setBackgroundColor(Color.YELLOW);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			}
		});

		prepare.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (MediaPlayer player: players) {
					try {
						player.prepareAsync();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Adds one row for a segment: title, play and prepare buttons, and a status text. The player's
	 * listeners report back into that row.
	 */
	private void testSegment(final String segment) {
		LinearLayout line = new LinearLayout(this);
		resultView.addView(line);

		TextView title = new TextView(this);
		title.setText(segment);
		title.setTextColor(Color.BLUE);
		title.setTextSize(20);
		title.setLayoutParams(new LinearLayout.LayoutParams(
				0, LayoutParams.WRAP_CONTENT,1));
		line.addView(title);

		// Shows "--" at first, then the duration once prepared, the error codes on error, or
		// "state" when play hits an IllegalStateException.
		final TextView duration = new TextView(this);
		
		MediaPlayer player = ModelFactory.getSoundBank().getPlayerSynchronous(segment,SoundType.PLAYLIST);
		// With no player the row shows only the title and a magenta note, and the segment is not
		// added to players.
		if (player == null) {
			TextView error = new TextView(this);
			error.setText("Null player");
			error.setTextColor(Color.MAGENTA);
			error.setLayoutParams(new LinearLayout.LayoutParams(
				0, LayoutParams.WRAP_CONTENT,1));
			line.addView(error);
			return;
		}
		
		players.add(player);
		titleForPlayer.put(player, title);
	
		// run button
		ImageButton play = getImageButton(R.drawable.play, player);
		line.addView(play);
		// prepare button
		ImageButton prepare = getImageButton(R.drawable.play, player);
		line.addView(prepare);
		duration.setText("--");
		duration.setTextColor(Color.BLUE);
		duration.setTextSize(20);

		line.addView(duration);
		play.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					MediaPlayer player = (MediaPlayer) v.getTag();
					// Toggles playback; after stop a MediaPlayer must be prepared again before it
					// can start, so prepare has to be pressed first.
					if (player.isPlaying()) {
						player.stop();
					} else {
						player.start();
						title.setBackgroundColor(Color.YELLOW);
					}
				} catch (IllegalStateException e) {
					duration.setText("state");
				}
			}
		});
		prepare.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MediaPlayer player = (MediaPlayer) v.getTag();
				try {
					player.prepareAsync();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		});

		player.setOnPreparedListener(new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				// getDuration is in milliseconds and integer division drops the rest, so 95500
				// shows as "95s".
				duration.setText(""+(mp.getDuration()/1000)+"s");
				title.setBackgroundColor(Color.CYAN);
			}
		});
		
		player.setOnErrorListener(new OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				duration.setText(""+what+" / "+extra);
				// Returning false lets MediaPlayer call the completion listener too, so the title
				// also turns light gray after an error.
				return false;
			}
		});
		
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                title.setBackgroundColor(Color.LTGRAY);
            }
        });
	}

	/**
	 * Makes a fixed-size button with side margins, its image centered without upscaling, and the
	 * given tag for click handlers to read.
	 */
	public ImageButton getImageButton(int drawable, Object tag) {
		ImageButton play = new ImageButton(this);
		play.setImageResource(drawable);
		LayoutParams play_lp = new LinearLayout.LayoutParams(
				IMAGE_SIZE, IMAGE_SIZE);
        play_lp.rightMargin = MARGIN_H;
        play_lp.leftMargin = MARGIN_H;
		play.setLayoutParams(play_lp);
		play.setScaleType(ScaleType.CENTER_INSIDE);
        play.setTag(tag);
		return play;
	}
	
	/**
	 * Uses a fresh CategoryModel with the same default list as the selection row and appends one
	 * section per category to resultView.
	 */
	public void testAllCategories() {
		CategoryModel categoryModel = new CategoryModel();
		categoryModel.fillWithDefaultCategories();
		List<String> categoryList = categoryModel.getCategoryList();
		
		for (String cat: categoryList) {
			testCategory(cat);
		}
	}

}
