/*
 * Stateless FileFilter whose accept decision for each file comes from the static q6_2$f.a alone.
 */
package app.callbacks;

import com.chartboost.sdk.impl.q6_2$f;

import java.io.File;
import java.io.FileFilter;

public final class FileFilterAdapter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        return q6_2$f.a(file);
    }
}
