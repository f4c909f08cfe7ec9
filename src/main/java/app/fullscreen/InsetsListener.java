/*
 * Routes window inset changes to a static method of FullscreenAdActivity with the bound activity,
 * the view and the insets, returning whatever insets that method produces, so the activity decides
 * how insets are consumed.
 */
package app.fullscreen;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.chartboost.sdk.view.FullscreenAdActivity;

public final class InsetsListener
        implements OnApplyWindowInsetsListener
{

  public final FullscreenAdActivity activity;

  public InsetsListener(FullscreenAdActivity fullscreenadactivity)
  {
    this.activity = fullscreenadactivity;
  }

  @Override
  public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets)
  {
    return FullscreenAdActivity.a(this.activity, view, insets);
  }
}
