/*
 * FileFilter bound to one q6_2 instance: each accept call delegates to q6_2$g.a with that instance
 * and the file, unlike the stateless FileFilterAdapter.
 */
package app.callbacks;

import com.chartboost.sdk.impl.q6_2;
import com.chartboost.sdk.impl.q6_2$g;

import java.io.File;
import java.io.FileFilter;

public final class StoredFileFilter implements FileFilter {
    public final q6_2 owner;

    public StoredFileFilter(q6_2 owner) {
        this.owner = owner;
    }

    @Override
    public final boolean accept(File file) {
        return q6_2$g.a(this.owner, file);
    }
}
