/*
 * A Runnable that starts an animation on a view later and holds the view only through a weak
 * reference. When it runs, it does nothing if the view has been collected or the animation is
 * null.
 */
package com.mivorio.dev821064.app954568;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter
    implements Runnable
{

    private final Animation animation;
    private final WeakReference viewRef;

    public AnimationStarter(View view, Animation animation)
    {
        viewRef = new WeakReference(view);
        this.animation = animation;
    }

    @Override
    public final void run()
    {
        View view = (View)viewRef.get();
        Animation anim = animation;
        if(view != null && anim != null)
        {
            // 8 is View.GONE, so a view that is not laid out gets no animation.
            if(view.getVisibility() == 8)
            {
                return;
            }
            view.startAnimation(anim);
            return;
        } else
        {
            return;
        }
    }
}
