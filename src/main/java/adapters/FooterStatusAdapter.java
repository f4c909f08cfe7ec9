package adapters;

import com.fenrivel.halovpnpro.views.ultimaterecyclerview.UltimateRecyclerAdapterFooterStatus;

/**
 * An adapter that shows a footer row whose state UltimateRecyclerView passes on.
 */
public interface FooterStatusAdapter {
    void setFooterStatus(UltimateRecyclerAdapterFooterStatus status);
}
