/*
 * Robolectric tests that start the player activity with stored shuffle and repeat modes, then
 * check the action bar title, the three list rows, and the control icons and their colour filters.
 * The tests then measure AspectRatioImageView against a 200x100 bitmap under each axis setting,
 * with and without a width-limiting ancestor. start() must write the modes before the activity is
 * built, because the activity reads them when it starts. It creates the DeviceHost before building
 * the activity and delivers the started services only after setup has run.
 */
package com.brameto.laguarmadamp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The player screen at start, and AspectRatioImageView's sizing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private static Audio613067 start(String shuffleMode, String repeatMode) {
        // commit() writes synchronously, so the activity built two lines below already sees both
        // modes in this preferences file.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.brameto.laguarmadamp3offline.AudioActivity",
                Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", shuffleMode).putString("REPEAT_MODE", repeatMode).commit();
        DeviceHost host = new DeviceHost(3000);
        // setup() drives the activity through create, start and resume, so the list and controls
        // are laid out before services are delivered.
        Audio613067 activity = Robolectric.buildActivity(Audio613067.class).setup().get();
        host.deliverStartedServices();
        return activity;
    }

    @Test
    public void startShowsTitleTracksAndControls() {
        Audio613067 activity = start("SEQUENTIAL", "OFF");

        assertEquals("Music", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter count and the child count are both 3, so every row is bound and laid out,
        // not just counted.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(3, list.getChildCount());
        for (int id : new int[]{R.id.prev, R.id.play, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            ImageView button = activity.findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertNotNull(button.getDrawable());
        }
        // Nothing plays at start, so pause stays hidden while play shows.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // Both modes off: the indicators have the inactive colour, the other controls the active one.
        ImageView play = activity.findViewById(R.id.play);
        assertNotEquals(play.getColorFilter(), ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertNotEquals(play.getColorFilter(), ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void indicatorsShowStoredModes() {
        Audio613067 activity = start("SHUFFLE", "ALL_TRACKS");

        ImageView play = activity.findViewById(R.id.play);
        // With shuffle on and repeat set to all tracks, both indicators take the same filter as
        // play, the active one.
        assertEquals(play.getColorFilter(), ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(play.getColorFilter(), ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    /**
     * Gives the view a 2:1 drawable and puts it in a FrameLayout whose id is the ratioViewId, so
     * the parent is the ancestor that may limit the width. Width is measured EXACTLY and height
     * AT_MOST, which leaves the free side to follow the image.
     */
    private static AspectRatioImageView measure(String axes, float widthRatio, int parentWidth, int width, int height) {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAxes, axes)
                .addAttribute(R.attr.ratioViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, Float.toString(widthRatio))
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout parent = new FrameLayout(context);
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(parentWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        // Width: the height follows the 2:1 image.
        AspectRatioImageView view = measure("width", 1f, 0, 300, 1000);
        // Traced: width 300 is exact, and 300 / (200/100) = 150 for the height.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // Height: the width follows the height.
        view = measure("height", 1f, 0, 1000, 50);
        // Height is at most 50, so width = 50 * 2 = 100.
        assertEquals(100, view.getMeasuredWidth());

        // Both: the image fits inside both sizes.
        view = measure("width|height", 1f, 0, 300, 100);
        // 300 by 100 is the box; at 100 high the 2:1 image is 200 wide, which fits in 300, so the
        // result is 200x100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // An ancestor with ratioViewId limits the width to widthRatio of its own.
        view = measure("width|height", 0.5f, 400, 300, 1000);
        // The parent is 400 wide, so the limit is 400 * 0.5 = 200; width 200 gives height 100,
        // well under 1000.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // No ancestor up to the window's root has the id: no limit.
        view = measure("width", 0.5f, 400, 300, 1000);
        ViewGroup parent = (ViewGroup) view.getParent();
        // Clearing the parent's id removes the only ancestor carrying ratioViewId.
        parent.setId(View.NO_ID);
        // Attaching to the activity puts the view in a window whose own recycler is not an
        // ancestor, so the search climbs to the root and finds nothing.
        start("SEQUENTIAL", "OFF").addContentView(parent, new ViewGroup.LayoutParams(400, 1000));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // No limit applies, so height follows the exact width: 300 / 2 = 150.
        assertEquals(150, view.getMeasuredHeight());
    }
}
