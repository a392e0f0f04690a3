package com.calravel.rbm.data.extra;

import com.calravel.rbm.data.Underwriting;
import com.calravel.rbm.data.VisualAd;

import java.io.Serializable;

/** Extra data carried with the content for analytics. */
public final class ExtrasService {

    /**
     * Not instantiable; only a holder of nested types.
     */
    private ExtrasService() {
    }

    /** The creative of a visual ad as the underwriting metrics report it. */
    public static class VisualAdsExtra implements Serializable {
        /**
         * A fixed id keeps serialized extras readable while the fields stay compatible.
         */
        private static final long serialVersionUID = 1L;

        public final String creativeName;
        public final String campaignName;
        /** "WxH" */
        public final String adSize;
        public final String style;

        public VisualAdsExtra(VisualAd ad) {
            Underwriting underwriting = ad.getUnderwriting();
            // With no visual url, an ad with id 5 gets "ad 5".
            creativeName = ad.getVisualUrl() != null ? ad.getVisualUrl() : "ad " + ad.getId();
            // The campaign is the underwriting id. It is empty when the ad was never linked,
            // either through setVisualAds or by parsing.
            campaignName = underwriting == null ? "" : String.valueOf(underwriting.getId());
            // A width of 300 and a height of 250 give "300x250".
            adSize = ad.getWidth() + "x" + ad.getHeight();
            style = ad.getStyle();
        }
    }
}
