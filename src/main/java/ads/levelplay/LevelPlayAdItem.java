package ads.levelplay;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

import app.ads.AdItem;

/**
 * ironSource 广告项，在 AdItem 基础上保存 LevelPlay 平台相关对象
 */
public class LevelPlayAdItem extends AdItem {
    
    /**
     * ironSource 广告详细信息
     */
    public LevelPlayAdInfo adInfo;
    
    /**
     * ironSource 广告错误信息，包含错误码和错误描述
     */
    public LevelPlayAdError adError;
}
