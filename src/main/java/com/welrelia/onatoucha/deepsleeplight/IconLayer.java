/*
 * Draws one icon per sound category and lets the user arrange them: icons of selected categories
 * sit on an arc around a centre point (the bag), and the rest sit in a scrolling strip along the
 * left or bottom edge. setCategories builds the SoundObject list, and updateItems turns category
 * state and the list scroller's offset into a target centre and size for each icon. onDraw draws
 * the icons, advances the scroller and steps each icon's animation; each step invalidates its own
 * frame, so the frames keep coming until everything settles. onTouchEvent sends touches to list
 * scrolling, to icon dragging (only when editable), or to prelistening on a short tap. Until
 * setCategories has run, updateItems does nothing, and the touch handlers expect categories to be
 * set.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.widget.Scroller;

import com.welrelia.onatoucha.deepsleep.model.CategoryModel;
import com.welrelia.onatoucha.deepsleeplight.player.SimplePlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * Not opaque, so whatever is behind it shows between icons.
 */
public final class IconLayer extends View
{
	/**
	 * A list item is at least 1.15 icon sizes long, e.g. a 120 px icon gives 138 px, unless the
	 * widest title is longer.
	 */
	private static final float ITEM_WIDTH_FACTOR = 1.15f;
	private static final int TITLE_COLOR = 0xffffffff;
	private static final int TITLE_HIGHLIGHT_COLOR = 0xff44c5de;
	/**
	 * setTextSize takes raw pixels, so these title sizes do not scale with density.
	 */
	private static final int TITLE_FONT_SIZE = 30;
	private static final int TITLE_HIGHLIGHT_FONT_SIZE = 32;
	private static final int LIST_ICON_TEXT_MARGIN_V_DP = 15;
	private static final int LIST_ICON_SIZE_DP = 60;
	
	/**
	 * The gap is an integer, so a value of 1 finishes the scroller only when currY equals finalY
	 * exactly.
	 */
	private static final int MIN_DELTA_FOR_SCROLLING = 1;
	/**
	 * The radius given to setBagDimensions is scaled by this factor to get the arc's radius, and
	 * bag icons are capped at ICON_MAX_SIZE_FACTOR of that arc radius.
	 */
	private static final double ICON_RADIUS_FACTOR = 0.32;
	private static final double ICON_MAX_SIZE_FACTOR = 0.3;
	private static final double MS_IN_SECOND = 1000.0;
	/**
	 * Each icon's position in this list fixes its bag slot and its place in the strip.
	 */
	private ArrayList<SoundObject> objects = new ArrayList<SoundObject>();
	private SoundObject objectGrabbed;
	
	/**
	 * Zero means no frame has been timed yet, so the next frame uses BASE_ANIMATION_PERIOD.
	 */
	private long lastAnimationDate;
	private static final double BASE_ANIMATION_PERIOD = 0.05;
	/**
	 * Compared with a sum of squared per-event moves: one 9 px move (81) is still a tap, two 8 px
	 * moves (128) are not.
	 */
	private static final int TOUCH_DISTANCE = 100;
	private int touchDistance;
	private Paint titlePaint = new Paint();
	private Paint titleHighlightPaint;
	private int iconListWidth;
	private boolean listGrabbed;
	/**
	 * Only the Y axis is used: currY is the list offset along whichever axis the strip runs, kept
	 * between getListIconMinScroll() and 0.
	 */
	private Scroller listScroller;
	private float lastListTouchOffset;
	private GestureDetector gestureDetector;
	private SimplePlayer prelistenPlayer;
	private CategoryModel categories;
	private float bagCenterX, bagCenterY;
	private int bagIconRadius;
	private int bagIconSize;
	private boolean horizontalList;
	private boolean editable;
	private int listIconHorizontalMargin;
	private int bagCapacity;
	private int listIconTextMargin;
	private int listIconSize;
	private boolean listVisible;
	private boolean randomBag;
	/**
	 * A permutation of bag slots with one entry per selected category; null forces a new shuffle.
	 */
	private int[] bagRandomOrder;
	private boolean randomizeAnimation;
	private SoundObject tutorialPrelisten;
	private int lastX, lastY;
	private int iconTextMaxWidth;
	
	/**
	 * The highlight paint copies the base paint first, so it keeps its alignment and subpixel
	 * setting. No gesture detector is made in the layout editor.
	 */
	public IconLayer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setColor(TITLE_COLOR);
		titlePaint.setTextSize(TITLE_FONT_SIZE);
		titlePaint.setSubpixelText(true);
		titleHighlightPaint = new Paint(titlePaint);
		titleHighlightPaint.setTextSize(TITLE_HIGHLIGHT_FONT_SIZE);
		titleHighlightPaint.setColor(TITLE_HIGHLIGHT_COLOR);
		GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,	float distanceX, float distanceY)
				{
					return true;
				}
	
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
				{
					int maxY = getListIconMaxScroll();
					int minY = getListIconMinScroll();
					listScroller.fling(
									0,
									listScroller.getCurrY(),
									0,
									(int) (horizontalList ? velocityX : velocityY),
									0,
									0,
									minY,
									maxY);
					
					// The scroller only moves when onDraw polls it, so a frame must be requested.
					invalidate();
					return super.onFling(e1, e2, velocityX, velocityY);
				}
			};
		listScroller = new Scroller(context);
		if (!isInEditMode())
		{
			gestureDetector = new GestureDetector(context, listener);
			gestureDetector.setIsLongpressEnabled(false);
		}
		prelistenPlayer = new SimplePlayer();
	}
	
	private int getListCount()
	{
		// In the layout editor there is no model, so one item is assumed.
		return isInEditMode() ? 1 : categories.categoryNonSelectedCount();
	}
	
	private float getPixelsFromDp(int dpSize)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpSize, getResources()
						.getDisplayMetrics());
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Needs display metrics, e.g. 60 dp at density 2 gives 120 px.
		listIconSize = (int) getPixelsFromDp(LIST_ICON_SIZE_DP);
		listIconTextMargin = (int) getPixelsFromDp(LIST_ICON_TEXT_MARGIN_V_DP);
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		// The strip's position depends on the view's height, so icons are placed again without
		// animation.
		if (changed)
		{
			updateItems(false, false);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		long date = System.currentTimeMillis();
		double animationPeriod;
		if (lastAnimationDate == 0)
		{
			animationPeriod = BASE_ANIMATION_PERIOD;
		}
		else
		{
			// Elapsed seconds since the last frame, e.g. 33 ms gives 0.033.
			animationPeriod = (date - lastAnimationDate) / MS_IN_SECOND;
		}
		
		lastAnimationDate = date;
		
		boolean update = false;
		boolean listScrollerUpdate = listScroller.computeScrollOffset();
		update |= listScrollerUpdate;
		if (listScrollerUpdate)
		{
			// Only strip icons move while scrolling; the bag is left alone.
			updateItems(false, true);
		}
		int currY = listScroller.getCurrY();
		if (Math.abs(currY - listScroller.getFinalY()) < MIN_DELTA_FOR_SCROLLING)
		{
			listScroller.forceFinished(true);
		}
		for (SoundObject object : objects)
		{
			object.draw(canvas);
		}
		// All names are drawn after all icons, so no icon covers a title.
		for (SoundObject object : objects)
		{
			object.drawName(canvas);
		}
		for (SoundObject object : objects)
		{
			update |= object.animate(animationPeriod);
		}
		// Once nothing moves, a randomize animation shuffles again and restarts, looping.
		// Otherwise the timer is reset, so the next animation does not start with one long step.
		if (!update)
		{
			if (randomizeAnimation)
			{
				bagRandomOrder = null;
				updateItems(true, false);
			}
			else
			{
				lastAnimationDate = 0;
			}
		}
	}

	/**
	 * Called from player callbacks and the tutorial, so it uses postInvalidate. A name shows when
	 * its category is not selected or it is being prelistened, and it is highlighted only while
	 * prelistened. A redraw is asked for only if some flag changed.
	 */
	private void updateItemNamesAsync()
	{
		boolean change = false;
		for (SoundObject object : objects)
		{
			boolean prelistened = object == prelistenPlayer.getDataObjectPlaying() ||
					object == tutorialPrelisten;
			boolean visible = !categories.isCategorySelected(object.category) || prelistened;
			change |= (object.nameVisible ^ visible) || (object.nameHighlight ^ prelistened);
			object.nameHighlight = prelistened;
			object.nameVisible = visible;
		}
		if (change)
		{
			postInvalidate();
		}
	}

	/**
	 * Selected icons go to bag slots and the others to the strip; listOnly skips the bag during
	 * scrolling. A slot's angle is π·index/capacity, measured clockwise from straight up. For
	 * example, capacity 6 and index 3 give π/2, which puts the icon at the right of the centre.
	 * Since the index stays below the capacity, the slots span the right half of the circle.
	 */
	private void updateItems(boolean animated, boolean listOnly)
	{
		if (categories == null)
		{
			return;
		}
		
		int bagIndex = 0;
		int listIndex = 0;
		// The first strip item is centred one icon size from the start, shifted by the offset,
		// which is zero or negative.
		int listStartOffset = listIconSize + listScroller.getCurrY();
		// These are the centre lines of a vertical strip on the left edge and of a horizontal
		// strip on the bottom edge.
		final int listX = iconListWidth / 2;
		final int listY = getHeight() - iconListWidth / 2;

		int listItemSize;
		if (horizontalList)
		{
			listItemSize = getListItemWidth();
		}
		else
		{
			listItemSize = getListItemHeight();
		}
		
		int categorySelectedCount = categories.selectableCategorySelectedCount();
		if (randomBag)
		{
			if (bagRandomOrder == null || bagRandomOrder.length != categorySelectedCount)
			{
				bagRandomOrder = getRandomOrder(categorySelectedCount);
			}
		}
		for (SoundObject object : objects)
		{
			boolean prelistened = prelistenPlayer.isPlaying() &&
					object == prelistenPlayer.getDataObjectPlaying();
			object.nameHighlight = prelistened;
			if (categories.isCategorySelected(object.category))
			{
				if (!listOnly)
				{
					// bagRandomOrder holds one entry per selected category, so bagIndex must stay below
					// categorySelectedCount.
					int categoryIndex = randomBag ? bagRandomOrder[bagIndex] : bagIndex;
					double angle = Math.PI * categoryIndex / bagCapacity;
					int x = (int) (bagCenterX + bagIconRadius * Math.sin(angle));
					int y = (int) (bagCenterY - bagIconRadius * Math.cos(angle));
					object.setCenter(x, y, animated);
					object.setSize(bagIconSize, animated);
					object.nameVisible = prelistened;
					bagIndex++;
				}
			}
			else
			{
				int centerOffset = listStartOffset + listIndex * listItemSize;
				object.nameVisible = listVisible;
				int y, x;
				if (horizontalList)
				{
					x = centerOffset;
					// A hidden strip is pushed one strip width past the view's edge, out of sight.
					y = listVisible ? listY : listY + iconListWidth;
				}
				else
				{
					x = listVisible ? listX : listX - iconListWidth;
					y = centerOffset;
				}
				object.setCenter(x, y, animated);
				object.setSize(listIconSize, animated);
				listIndex++;
			}
		}
		invalidate();
	}

	/**
	 * Fisher–Yates shuffle: each position i swaps with a random position in [i, n). A count of 0
	 * gives an empty array.
	 */
	private int[] getRandomOrder(int categorySelectedCount)
	{
		Random rgen = new Random();
		int[] order = new int[categorySelectedCount];
		for (int i = 0; i < order.length; i ++)
		{
			order[i] = i;
		}
		for (int i = 0; i < order.length; i ++)
		{
			int randPos = i + rgen.nextInt(order.length - i);
			int b = order[i];
			order[i] = order[randPos];
			order[randPos] = b;
		}
		return order;
	}
	
	/**
	 * If the strip got shorter and the offset now lies past its end, it scrolls back into range
	 * using the scroller's default duration.
	 */
	public void updateCategories(boolean animated)
	{
		updateItems(animated, false);
		int scrollerCurrY = listScroller.getCurrY();
		if (scrollerCurrY < getListIconMinScroll())
		{
			listScroller.startScroll( 
					0,
					scrollerCurrY, 
					0,
					getListIconMinScroll() - scrollerCurrY);
		}
	}

	/**
	 * Also limits title length in drawName. In vertical mode it never exceeds the strip's width.
	 */
	private int getListItemWidth()
	{
		int listItemWidth = Math.max((int)(listIconSize * ITEM_WIDTH_FACTOR), iconTextMaxWidth);
		if (!isHorizontalList())
		{
			listItemWidth = Math.min(iconListWidth, listItemWidth);
		}
		return listItemWidth;
	}

	private int getListItemHeight()
	{
		return listIconSize + listIconTextMargin * 2;
	}

	@Override
	@ViewDebug.ExportedProperty(category = "drawing")
	public boolean isOpaque()
	{
		return false;
	}
	
	/**
	 * On ACTION_DOWN the touch grabs either the strip or an icon, and a non-editable view grabs no
	 * icon. Dragging a finger out of the strip, when editable, picks up the strip icon level with
	 * it. Returning false for ACTION_DOWN tells Android not to send the rest of that gesture here.
	 */
	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		int x = (int) event.getX();
		int y = (int) event.getY();
		int action = event.getAction();
		
		if (action == MotionEvent.ACTION_DOWN)
		{
			if (isInIconList(x, y))
			{
				listGrabbed = true;
			}
			else
			{
				SoundObject o = objectForTouchEvent(x, y);
				if (editable)
				{
					objectGrabbed = o;
				}
			}
		}

		handlePrelistenOnTouch(x, y, action);
		
		if (listGrabbed)
		{
			if (!isInIconList(x, y))
			{
				listGrabbed = false;
				if (editable)
				{
					objectGrabbed = objectInListNear(x, y);
				}
			}
			else
			{
				handleIconListTouchEvent(action, x, y, event);
			}
		}
		
		if (objectGrabbed != null)
		{
			handleSoundObjectTouchEvent(action, x, y, objectGrabbed);
		}
		
		boolean handled = listGrabbed || objectGrabbed != null;

		if (action == MotionEvent.ACTION_UP)
		{
			listGrabbed = false;
			objectGrabbed = null;
		}
		return handled;
	}

	/**
	 * Projects the touch onto the strip's centre line, so only the position along the strip
	 * matters.
	 */
	private SoundObject objectInListNear(int x, int y)
	{
		return horizontalList ? objectForTouchEvent(x, getHeight() - iconListWidth / 2)
				: objectForTouchEvent(iconListWidth / 2, y);
	}

	/**
	 * A down stops any prelisten and resets the distance. Moves add squared steps, and an up with
	 * a small total counts as a tap.
	 */
	private void handlePrelistenOnTouch(int x, int y, int action)
	{				
		if (action == MotionEvent.ACTION_DOWN)
		{
			prelistenPlayer.stop(true);
			touchDistance = 0;
		}
		if (action == MotionEvent.ACTION_MOVE ||
				action == MotionEvent.ACTION_UP)
		{
			touchDistance += (x - lastX) * (x - lastX) +
					(y - lastY) * (y - lastY);
		}
		lastX = x;
		lastY = y;
		if (action == MotionEvent.ACTION_UP &&
				touchDistance < TOUCH_DISTANCE)
		{
			prelistenObjectAt(x, y);
		}
	}

	/**
	 * Each tap takes a player from the model for that category. Its listener refreshes titles when
	 * playback starts and when it finishes.
	 */
	private void prelistenObjectAt(int x, int y)
	{
		SoundObject prelistenObject = null;
		if (isInIconList(x, y))
		{
			prelistenObject = objectInListNear(x, y);
		}
		else
		{
			prelistenObject = objectForTouchEvent(x, y);
		}
		if (prelistenObject != null)
		{
			prelistenPlayer = categories.getPrelistenPlayerForCategory(getContext(), prelistenObject.category);
			prelistenPlayer.startAndIfNoPlaylistPlayer();
			prelistenPlayer.setDataObject(prelistenObject);
			prelistenPlayer.setListener(new SimplePlayer.Listener()
				{
					@Override
					public void onSimplePlayerStarted(SimplePlayer player)
					{
						updateItemNamesAsync();
					}
	
					@Override
					public void onSimplePlayerFinished(SimplePlayer player, boolean stopped)
					{
						updateItemNamesAsync();
					}
				});
		}
	}

	/**
	 * Hit radius is the icon's full size, not half: a 60 px icon matches touches up to 59 px from
	 * its centre. Where icons overlap, the earlier one in the list wins.
	 */
	private SoundObject objectForTouchEvent(int x, int y)
	{	
		for (SoundObject object : objects)
		{
			int distance = object.getDistanceSqr(x, y);
			if (distance < object.size * object.size)
			{
				return object;
			}
		}
		return null;
	}

	private SoundObject objectForCategory(String categoryId)
	{	
		for (SoundObject object : objects)
		{
			if (object.category.equals(categoryId))
			{
				return object;
			}
		}
		return null;
	}
	
	/**
	 * During the drag the icon follows the finger without animation and shows its title while over
	 * the strip. Dropping outside the strip selects the category, dropping inside deselects it,
	 * and then every icon animates to its new place.
	 */
	private void handleSoundObjectTouchEvent(int action, int x, int y,
			SoundObject objectGrabbed)
	{
		switch (action)
		{
		case MotionEvent.ACTION_MOVE:
			objectGrabbed.setCenter(x, y, false);
			objectGrabbed.nameVisible = isInIconList(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			categories.setCategorySelection(objectGrabbed.category, !isInIconList(x, y));
			updateCategories(true);
			this.objectGrabbed = null;
			break;
		}
	}

	/**
	 * The offset is read before the switch, so the ACTION_UP range check uses the value from
	 * before this event. Every event also reaches the gesture detector, so a fling can follow the
	 * release.
	 */
	private void handleIconListTouchEvent(int action, int x, int y, MotionEvent event)
	{
		int delta, currOffset = listScroller.getCurrY();
		int offset = horizontalList ? x : y;
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			lastListTouchOffset = offset;
			listScroller.forceFinished(true);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			delta = (int) (offset - lastListTouchOffset);
			if (delta != 0)
			{
				// A duration of 0 makes the jump complete at the next computeScrollOffset in
				// onDraw.
				listScroller.startScroll(
						0,
						currOffset,
						0,
						delta,
						0);
				lastListTouchOffset = offset;
				updateItems(false, true);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			lastListTouchOffset = offset;
			// After release an out-of-range offset springs back to the nearest limit.
			if (currOffset < getListIconMinScroll())
			{
				listScroller.startScroll(
						0,
						currOffset, 
						0,
						getListIconMinScroll() - currOffset);
			}
			else if (currOffset > getListIconMaxScroll())
			{
				listScroller.startScroll(
						0,
						currOffset, 
						0,
						getListIconMaxScroll() - currOffset);
			}
			invalidate();
			listGrabbed = false;
			break;
		}
		gestureDetector.onTouchEvent(event);
	}

	private boolean isInIconList(int x, int y)
	{
		// The strip is iconListWidth thick, along the bottom edge or along the left edge.
		return horizontalList ? y > getHeight() - iconListWidth
				: x < iconListWidth;
	}

	private int getListIconMaxScroll()
	{
		return 0;
	}
	
	/**
	 * Content spans count+1 items. For example, item height 150, 10 items and view height 1000
	 * give -650. With 3 items the result would be 400, which clamps to 0, so no scrolling happens.
	 */
	private int getListIconMinScroll()
	{
		int minScroll;
		if (horizontalList)
		{
			minScroll = -getListItemWidth() * (getListCount() + 1) + getWidth();
		}
		else
		{
			minScroll = -getListItemHeight() * (getListCount() + 1) + getHeight();
		}
		return Math.min(getListIconMaxScroll(), minScroll);
	}

	public void setBagDimensions(int x, int y, int radius)
	{
		// Work is done only when the centre or the scaled radius changes, e.g. a radius of 500
		// gives an arc radius of 160.
		if (bagCenterX != x || bagCenterY != y || bagIconRadius != ((int)(radius * ICON_RADIUS_FACTOR)))
		{
			bagCenterX = x;
			bagCenterY = y;
			bagIconRadius = (int)(radius * ICON_RADIUS_FACTOR);
			calculateBagIconSize();
			updateItems(false, false);
		}
	}
	
	private void setBagCapacity(int capacity)
	{
		bagCapacity = capacity;
		calculateBagIconSize();
	}
	
	/**
	 * Takes the smaller of 3r/capacity (integer division) and 0.3r. For r = 160 and capacity 12
	 * that is min(40, 48) = 40. With capacity 0 the old size stays.
	 */
	private void calculateBagIconSize()
	{
		if (bagCapacity != 0)
		{
			bagIconSize = (int) Math.min((bagIconRadius * 3) / bagCapacity, 
					bagIconRadius * ICON_MAX_SIZE_FACTOR);
		}
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public CategoryModel getCategories()
	{
		return categories;
	}
	
	/**
	 * Keeps icons whose category is still listed, drops the rest, and creates icons for new ids.
	 * The title comes from the string resource named after the id, or is the id itself. Categories
	 * without a drawable get no icon. The widest title sets the list item width, and the icon
	 * count sets the bag capacity.
	 */
	public void setCategories(CategoryModel categories, boolean animated)
	{
		this.categories = categories;
		ArrayList<String> categoriesToAdd = new ArrayList<String>(this.categories.getCategoryList());
		Iterator<SoundObject> iterator = objects.iterator();
		int maxTextWidth = 0;
		while (iterator.hasNext())
		{
			SoundObject o = iterator.next();
			if (!categoriesToAdd.remove(o.category))
			{
				iterator.remove();
			}
			else
			{
				maxTextWidth = Math.max(maxTextWidth, o.getNameWidth());
			}
		}
		String packageName = getContext().getPackageName();
		Resources resources = getResources();
		for (String c : categoriesToAdd)
		{
			// getIdentifier returns 0 when no such resource exists.
			int nameResId = resources.getIdentifier(c, "string", packageName);

			String name = nameResId != 0 ? resources.getString(nameResId) : c;
			int imageResId = this.categories.getDrawableIdForCategory(c);
			if (imageResId != 0)
			{
				SoundObject soundObject = new SoundObject(c, name, imageResId);
				objects.add(soundObject);
				maxTextWidth = Math.max(maxTextWidth, soundObject.getNameWidth());
			}
		}
		iconTextMaxWidth = maxTextWidth;
		Log.v("IL", "iconTextMaxWidth " + maxTextWidth);
		setBagCapacity(objects.size());
		updateCategories(animated);
	}

	public boolean isListVisible()
	{
		return listVisible;
	}
	
	public void setListVisible(boolean listVisible, boolean animated)
	{
		if (this.listVisible != listVisible)
		{
			this.listVisible = listVisible;
			updateCategories(animated);
		}
	}

	public int getIconListWidth()
	{
		return iconListWidth;
	}

	public void setIconListWidth(int iconListWidth)
	{
		this.iconListWidth = iconListWidth;
	}

	public PointF getIconPosition(String categoryId)
	{
		for (SoundObject o : objects)
		{
			if (o.category.equals(categoryId))
			{
				return o.center;
			}
		}
		return null;
	}
	
	public int getIconSize(String categoryId)
	{
		for (SoundObject o : objects)
		{
			if (o.category.equals(categoryId))
			{
				return o.size;
			}
		}
		return 0;
	}

	public int getListIconHorizontalMargin()
	{
		return listIconHorizontalMargin;
	}

	public void setListIconHorizontalMargin(int listIconHorizontalMargin)
	{
		this.listIconHorizontalMargin = listIconHorizontalMargin;
	}

	public boolean isHorizontalList()
	{
		return horizontalList;
	}

	/**
	 * Scales the offset by the ratio of new to old range, e.g. -300 with ranges -600 to -900
	 * becomes -450. This is skipped when the old range is 0, which would be a division by zero.
	 */
	public void setHorizontalList(boolean horizontalList)
	{
		if (this.horizontalList != horizontalList)
		{
			int oldMinScroll = getListIconMinScroll();
			this.horizontalList = horizontalList;
			if (oldMinScroll != 0)
			{
				int newMinScroll = getListIconMinScroll();
				listScroller.forceFinished(true);
				listScroller.setFinalY(listScroller.getCurrY() * newMinScroll / oldMinScroll);
			}
			invalidate();
		}
	}

	public void stopPrelisten()
	{
		prelistenPlayer.stop(true);
	}

	public boolean isRandomBag()
	{
		return randomBag;
	}

	/**
	 * Clearing the order forces a fresh shuffle.
	 */
	public void setRandomBag(boolean randomBag, boolean animated)
	{
		this.randomBag = randomBag;
		bagRandomOrder = null;
		updateItems(animated, false);
	}

	/**
	 * onDraw reshuffles each time the icons settle, until stopRandomizeAnimation.
	 */
	public void startRandomizeAnimation()
	{
		randomizeAnimation = true;
		randomBag = true;
		updateItems(true, false);
	}

	public void stopRandomizeAnimation()
	{
		randomizeAnimation = false;
	}
	
	/**
	 * delta acts as a fling velocity, clamped to the scroll range.
	 */
	public void tutorialScroll(int delta)
	{
		int maxY = getListIconMaxScroll();
		int minY = getListIconMinScroll();
		listScroller.fling(
				0,
				listScroller.getCurrY(),
				0,
				delta,
				0,
				0,
				minY,
				maxY);
		
		invalidate();
	}

	public void setTutorialPrelisten(String categoryId)
	{
		// An unknown id gives null, which clears the highlight.
		tutorialPrelisten = objectForCategory(categoryId);
		updateItemNamesAsync();
	}

	/**
	 * One icon. A targetCenter of null and a targetSize of 0 mean no animation is pending; animate
	 * moves the current centre and size toward the targets.
	 */
	private final class SoundObject
	{
		private static final double POINT_SPEED_FACTOR = 3.0;
		private static final double SIZE_SPEED_FACTOR = 10.0;

		private static final int MIN_POINT_SPEED = 50;
		private static final int MAX_POINT_SPEED = 1000;
		private static final int MIN_SIZE_SPEED = 50;
		private static final int MAX_SIZE_SPEED = 500;
		private String category;
		private String name;
		private int imageId;
		private int size;
		private PointF center;
		private Point targetCenter;
		private int targetSize;
		private Bitmap image;
		private Rect imageRect;
		private Rect imageFrame;
		private Rect drawFrame;
		private boolean nameVisible;
		private boolean nameHighlight;

		public SoundObject(String category, String name, int imageId)
		{
			this.category = category;
			this.name = name;
			this.imageId = imageId;
			this.center = new PointF();
			this.drawFrame = new Rect();
			this.imageFrame = new Rect();
			fetchIcon();
		}
		
		/**
		 * Only bitmap drawables are used. Any other kind leaves image null, which draws a magenta
		 * frame in debug builds.
		 */
		public void fetchIcon()
		{
			if (image == null)
			{
				Drawable drawable = getResources().getDrawable(imageId);
				if (drawable instanceof BitmapDrawable)
				{
					image = ((BitmapDrawable) drawable).getBitmap();
					imageRect = new Rect(0, 0, image.getWidth(), image.getHeight());
				}
			}
		}

		public void draw(Canvas canvas)
		{
			if (image != null)
			{
				canvas.drawBitmap(image, imageRect, imageFrame, null);
			}
			else if (PlayerApplication.isDebug())
			{
				Paint p = new Paint();
				p.setStyle(Paint.Style.FILL);
				p.setColor(0xffff00ff);
				canvas.drawRect(drawFrame, p);
			}
		}

		public int getNameWidth()
		{
			Rect bounds = new Rect();
			// Measured with the base paint, so a highlighted title can be a little wider.
			titlePaint.getTextBounds(name, 0, name.length(), bounds);
			return bounds.right + 1;
		}

		public void drawName(Canvas canvas)
		{
			if (nameVisible)
			{
				Paint p;
				if (nameHighlight)
				{
					p = titleHighlightPaint;
				}
				else
				{
					p = titlePaint;
				}
				
				// If the title is cut, the last fitting character becomes an ellipsis: with 12 of
				// 20 characters fitting, 11 plus "…" are drawn. When only one character fits, it
				// shows without an ellipsis.
				int textBreak = p.breakText(name, true, getListItemWidth(), null);
				String displayText;
				if (textBreak > 1 && textBreak < name.length())
				{
					displayText = name.substring(0, textBreak - 1) + "\u2026";
				}
				else
				{
					displayText = name.substring(0, textBreak);
				}
				canvas.drawText(
						displayText,
						center.x,
						imageFrame.bottom + listIconTextMargin,
						p);
			}
		}

		/**
		 * Animated moves only set a target for animate to approach; otherwise the icon jumps and
		 * its frames are updated.
		 */
		public void setCenter(int x, int y, boolean animated)
		{
			if (animated)
			{
				targetCenter = new Point();
				targetCenter.x = x;
				targetCenter.y = y;
			}
			else
			{
				targetCenter = null;
				center.x = x;
				center.y = y;
				updateTargetRect();
			}
		}

		/**
		 * A target of 0 means no target, so setSize(0, true) never animates.
		 */
		public void setSize(int s, boolean animated)
		{
			if (animated)
			{
				targetSize = s;
			}
			else
			{
				targetSize = 0;
				size = s;
				updateTargetRect();
			}
		}
		
		/**
		 * Both the old and the new frame are invalidated, so the area left and the area entered
		 * are redrawn. A visible title widens the frame to the strip's width and extends it
		 * downward.
		 */
		private void updateTargetRect()
		{
			int halfSize = size / 2;
			invalidate(drawFrame);
			int top = (int) center.y - halfSize;
			int bottom = (int) (center.y + halfSize);
			int halfWidth = halfSize;
			if (nameVisible)
			{
				bottom += (int) (listIconTextMargin + titlePaint.descent());
				halfWidth = iconListWidth / 2;
			}
			int left = (int) center.x - halfWidth;
			int right = (int) center.x + halfWidth;
			drawFrame.set(left, top, right, bottom);
			imageFrame.set(
					(int) center.x - halfSize,
					(int) center.y - halfSize,
					(int) center.x + halfSize,
					(int) center.y + halfSize);
			invalidate(drawFrame);
		}
		
		/**
		 * Movement speed is three times the remaining distance per second, clamped to 50–1000
		 * px/s, and the icon snaps to the target when a step would overshoot. For example, a
		 * distance of 100 and a period of 0.05 give a 15 px step. Size changes at ten times the
		 * gap, clamped to 50–500 px/s.
		 */
		boolean animate(double animationPeriod)
		{
			boolean update = false;
			if (targetCenter != null)
			{
				double dx = targetCenter.x - center.x;
				double dy = targetCenter.y - center.y;
				double dist = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
				double speed = Math.min(MAX_POINT_SPEED, Math.max(MIN_POINT_SPEED, dist * POINT_SPEED_FACTOR));
				double periodSpeed = animationPeriod * speed;
				if (dist < periodSpeed)
				{
					center.x = targetCenter.x;
					center.y = targetCenter.y;
					targetCenter = null;
				}
				else
				{
					center.x += dx * periodSpeed / dist;
					center.y += dy * periodSpeed / dist;
				}
				update = true;
			}
			if (targetSize != 0)
			{
				int delta = targetSize - size;
				int absDelta = Math.abs(delta); 
				double speed = Math.min(MAX_SIZE_SPEED, Math.max(MIN_SIZE_SPEED, absDelta * SIZE_SPEED_FACTOR));
				// At least a pixel a frame: the size is whole pixels.
				double periodSpeed = Math.max(1, animationPeriod * speed);
				if (absDelta < periodSpeed)
				{
					size = targetSize;
					targetSize = 0;
				}
				else
				{
					// The compound assignment truncates the step to whole pixels.
					size += delta > 0 ? periodSpeed : -periodSpeed;
				}
				update = true;
			}
			if (update)
			{
				updateTargetRect();
			}
			return update;
		}

		public int getDistanceSqr(int x, int y)
		{
			float dy = center.y - y;
			float dx = center.x - x;
			// The squared distance is truncated to int before comparison.
			return (int) ((dx * dx) + (dy * dy));
		}
	}
	
}
