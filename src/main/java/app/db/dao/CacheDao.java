/*
 * Declares cache operations that delete, insert and list CacheBean rows by type.
 */
package app.db.dao;

import com.fenrivel.halovpnpro.db.model.CacheBean;

import java.util.List;

public interface CacheDao {

    void deleteByType(String type);

    void insert(CacheBean... beans);

    List<CacheBean> getByType(String type);
}
