/*
 * Checks three view helpers under Robolectric, building each in code rather than from a layout.
 * DetachingRecyclerView must drop its adapter once it is removed from the window.
 * AspectRatioImageView sizes itself from its drawable's 2:1 shape according to the
 * aspectRatioEnabled flags and ignores a target ancestor it cannot find. AnimationStarter starts
 * an animation only on a view that is not GONE. Attribute sets come from Robolectric's builder,
 * and views are measured directly with MeasureSpecs.
 */
package com.mivorio.dev821064.app954568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Adding the list to the content root attaches it to the window, and removing it detaches it;
     * the three-row adapter exists only so there is something for the detach to drop.
     */
    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());

        root.removeView(list);

        assertNull(list.getAdapter());
    }

    /**
     * The flags string is the raw aspectRatioEnabled attribute value; the tests pass "1", "2" and
     * "3".
     */
    private static AspectRatioImageView imageView(Activity activity, String flags) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioEnabled, flags)
                .build();
        // The drawable is 200 x 100, so every expected size below keeps a 2:1 width-to-height
        // ratio.
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A 200 x 100 drawable.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * Measures with the given size and mode per axis and returns {measured width, measured
     * height}.
     */
    private static int[] measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewScalesToItsDrawableRatio() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        int exactly = View.MeasureSpec.EXACTLY;
        int atMost = View.MeasureSpec.AT_MOST;

        // Width flag: the height follows the available width.
        int[] size = measure(imageView(activity, "1"), 300, exactly, 1000, atMost);
        // Width is EXACTLY 300, so the height is 300 * 100 / 200 = 150, well inside the 1000
        // AT_MOST limit.
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);

        // Both flags: the smaller scale fits the drawable inside both bounds.
        size = measure(imageView(activity, "3"), 400, atMost, 400, atMost);
        // Scaling by width gives 400 / 200 = 2 and by height 400 / 100 = 4; the smaller, 2, gives
        // 400 x 200.
        assertEquals(400, size[0]);
        assertEquals(200, size[1]);

        // Height flag: the width follows the available height.
        size = measure(imageView(activity, "2"), 1000, atMost, 50, exactly);
        // Height is EXACTLY 50, so the width is 50 * 200 / 100 = 100, inside the 1000 AT_MOST
        // limit.
        assertEquals(100, size[0]);
        assertEquals(50, size[1]);

        // An ancestor id that no ancestor up to the window has leaves the size alone.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioEnabled, "1")
                .addAttribute(R.attr.targetViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // Becoming the content view gives the image a real parent chain to search; no view with
        // the recycler id is in it, so the 0.5 widthRatio has no effect and the size equals the
        // width-flag case, 300 x 150.
        activity.setContentView(view);
        size = measure(view, 300, exactly, 1000, atMost);
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);
    }

    @Test
    public void animationStarterAnimatesOnlyAViewThatIsNotGone() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View visible = new View(activity);
        View gone = new View(activity);
        gone.setVisibility(View.GONE);
        Animation first = new AlphaAnimation(0f, 1f);
        Animation second = new AlphaAnimation(0f, 1f);

        // run() is called directly, as a posted Runnable would be, so the visibility check happens
        // at run time.
        new AnimationStarter(visible, first).run();
        new AnimationStarter(gone, second).run();

        // assertSame proves the given Animation instance was set on the view, not a copy; the GONE
        // view gets none.
        assertSame(first, visible.getAnimation());
        assertNull(gone.getAnimation());
    }
}
