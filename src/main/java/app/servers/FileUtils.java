package app.servers;

/**
 * Device and app settings held by ServerManager: language label, selected title, device facts
 * filled by ServerManager.load, and whether VPN use is allowed.
 */
public class FileUtils {
    public String language = "";
    public String selectedTitle = "";
    public String deviceModel;
    public String deviceInfo;
    public String simCountry;
    public String versionCode;
    public String versionName;
    public String countryCode;
    public String localIp;
    public String androidId;
    public int screenWidth;
    public int screenHeight;
    public float aspectRatio;
    public boolean allowUseVpn = false;
}
