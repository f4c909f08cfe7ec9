/*
 * Declares storage for per-server success and fail times: insert, lookup and delete by server IP,
 * and ranked lists of the best and worst records.
 */
package app.db.dao;

import com.fenrivel.halovpnpro.db.model.ServerRecordBean;

import java.util.List;

public interface ServerRecordDao {

    void insert(ServerRecordBean... beans);

    List<ServerRecordBean> getByServerIps(List<String> serverIps);


    void deleteByServerIp(String serverIp);

    List<ServerRecordBean> getBestRecords(int number);

    List<ServerRecordBean> getWorstRecords(int number);
}
