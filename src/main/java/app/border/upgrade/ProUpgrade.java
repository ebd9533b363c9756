/*
 * Identifies the pro upgrade to the graphics upgrade model by name and id, builds its promo page
 * from localized message keys and a bundled image, and exposes seven fixed product ids, 801
 * through 807.
 */
package app.border.upgrade;

import app.frames.Messages;
import app.upgrades.GraphicsUpgradeModel;
import app.upgrades.UpgradeInfo;

public class ProUpgrade extends GraphicsUpgradeModel {

    @Override
    public String getName() {
        return "Pro Upgrade";
    }

    @Override
    public int getId() {
        return 99;
    }


    /**
     * Uses category -1, the same value the other promo pages in this package pass.
     */
    public static UpgradeInfo defaultPromoPage(){
        return createPromoPage(-1);
    }

    /**
     * The id given to UpgradeInfo is 1, not the 99 returned by getId.
     */
    public static UpgradeInfo createPromoPage(int category){
        return new UpgradeInfo(1, category, Messages.getMessage("ProUpgrade.buy_on_mobile_warning_title"), Messages.getMessage("ProUpgrade.buy_on_mobile_warning_text"),
                "/resources/promo_page_pro_upgrade.png",
                "https://www.vendor.example/faq.php?faqId=what-is-the-pro-upgrade");
    }

    public final static int getProductIdA(){
        return 801;
    }

    public final static int getProductIdB(){
        return 802;
    }

    public final static int getProductIdC(){
        return 803;
    }

    public final static int getProductIdD(){
        return 804;
    }

    public final static int getProductIdE(){
        return 805;
    }

    public final static int getProductIdF(){
        return 806;
    }

    public final static int getProductIdG(){
        return 807;
    }


}
