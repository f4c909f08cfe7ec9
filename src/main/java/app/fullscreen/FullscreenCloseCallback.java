/*
 * Forwards the ad library's callback to a static method of FullscreenAdActivity, passing the
 * target given at construction.
 */
package app.fullscreen;

import com.chartboost.sdk.impl.bl;
import com.chartboost.sdk.impl.l_2;
import com.chartboost.sdk.view.FullscreenAdActivity;

public final class FullscreenCloseCallback
  implements bl.b_2
{
  public final l_2 target;

  public FullscreenCloseCallback(l_2 target)
  {
    this.target = target;
  }

  @Override
  public final void a()
  {
    FullscreenAdActivity.a(this.target);
  }
}
