// Stand-in for androidx.startup.Initializer (androidx.startup): a component created at app start.
package androidx.startup;

import android.content.Context;

import java.util.List;

/**
 * Creates one component; the components it depends on are created first.
 */
public interface Initializer<T> {
    T create(Context context);

    List<Class<? extends Initializer<?>>> dependencies();
}
