/*
 * Creates startup components that implement Initializer, building each one's declared dependencies
 * first and caching every result by class. initializeComponent reads the meta-data of a provider
 * component, and discoverComponents keeps the keys whose value equals a string resource, then
 * builds each class through doInitialize. get and resolve return the cached object or build it on
 * demand under the shared lock. doInitialize carries a set of classes on the current build path,
 * so a dependency cycle is reported instead of recursing forever.
 */
package app.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.startup.Initializer;
import androidx.startup.StartupException;
import androidx.tracing.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppInitializer {

  public static final Object lock = new Object();
  /**
   * Volatile so that the double-checked lock in getInstance hands other threads a fully built
   * object.
   */
  public static volatile AppInitializer instance;

  public final Context context;
  public final Set<Class<?>> discovered;
  /**
   * A null result from create is stored too, and containsKey then stops that component from being
   * created again.
   */
  public final Map<Class<?>, Object> instances;

  public AppInitializer(Context context) {
    // The application context is kept, so the singleton holds no Activity, and it is passed to
    // every create call.
    this.context = context.getApplicationContext();
    this.discovered = new HashSet<>();
    this.instances = new HashMap<>();
  }

  public static AppInitializer getInstance(Context context) {
    if (instance == null) {
      synchronized (lock) {
        // Checked again under the lock because another thread may have created the instance in
        // between; later Context arguments are ignored.
        if (instance == null) {
          instance = new AppInitializer(context);
        }
      }
    }
    return instance;
  }

  public void discoverComponents(Bundle metadata) {
    String startupKey = context.getString(StartupConstants.metadataKey);
    if (metadata == null) {
      return;
    }
    try {
      Set<Class<?>> initializing = new HashSet<>();
      for (String key : metadata.keySet()) {
        String value = metadata.getString(key, null);
        // Keys are class names; getString with a null default skips entries whose value is not a
        // string.
        if (startupKey.equals(value)) {
          Class<?> component = Class.forName(key);
          // Classes that are not Initializers are skipped silently, while an unknown class name
          // aborts the whole discovery.
          if (Initializer.class.isAssignableFrom(component)) {
            discovered.add(component);
          }
        }
      }
      // Every class discovered so far is visited, including those from earlier calls; ones already
      // built come back from the cache.
      for (Class<?> component : discovered) {
        doInitialize(component, initializing);
      }
    } catch (ClassNotFoundException e) {
      throw new StartupException(e);
    }
  }

  public void initializeComponent(Class<?> component) {
    try {
      Trace.beginSection("Startup");
      ComponentName startupServiceComponent =
          new ComponentName(context, component);
      Bundle metadata =
          context.getPackageManager()
              .getProviderInfo(startupServiceComponent, PackageManager.GET_META_DATA)
              .metaData;
      discoverComponents(metadata);
    } catch (PackageManager.NameNotFoundException exception) {
      throw new StartupException(exception);
    } finally {
      Trace.endSection();
    }
  }

  public Object get(Class<?> type) {
    return resolve(type);
  }

  public Object resolve(Class<?> type) {
    // The lock serialises creation, and each call starts with an empty build path.
    synchronized (lock) {
      Object instance = instances.get(type);
      if (instance == null) {
        instance = doInitialize(type, new HashSet<Class<?>>());
      }
      return instance;
    }
  }

  public final Object doInitialize(Class<?> component, Set<Class<?>> initializing) {
    boolean tracingEnabled = Trace.isEnabled();
    try {
      if (tracingEnabled) {
        Trace.beginSection(component.getSimpleName());
      }
      // Example: A lists B and B lists A, so A and B are both in the set when B asks for A, and
      // this throws; reached from a dependency, the parent's catch wraps it in StartupException.
      if (initializing.contains(component)) {
        String message =
            String.format(
                "Cannot initialize %s. Cycle detected.", component.getName()
            );
        throw new IllegalStateException(message);
      }
      Object result;
      if (!instances.containsKey(component)) {
        initializing.add(component);
        try {
          Initializer initializer =
              (Initializer) component.getDeclaredConstructor().newInstance();
          @SuppressWarnings("unchecked")
          List<Class<?>> dependencies = initializer.dependencies();
          if (!dependencies.isEmpty()) {
            for (Class<?> dependency : dependencies) {
              // Dependencies are built before create so that create can rely on them.
              if (!instances.containsKey(dependency)) {
                doInitialize(dependency, initializing);
              }
            }
          }
          result = initializer.create(context);
          // Leaves the build path only after success, so sibling components may share a dependency
          // without tripping the cycle check.
          initializing.remove(component);
          instances.put(component, result);
        } catch (Throwable throwable) {
          throw new StartupException(throwable);
        }
      } else {
        result = instances.get(component);
      }
      return result;
    } finally {
      Trace.endSection();
    }
  }

  public boolean isDiscovered(Class<?> component) {
    return discovered.contains(component);
  }
}
