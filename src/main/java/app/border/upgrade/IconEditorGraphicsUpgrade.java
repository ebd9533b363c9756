/*
 * Supplies the promo page for the icon editor upgrade, id 601 with category -1, built from
 * localized message keys and a bundled image path.
 */
package app.border.upgrade;

import app.frames.Messages;
import app.upgrades.UpgradeInfo;

public class IconEditorGraphicsUpgrade {

    public static UpgradeInfo getPromoPage(){
        return new UpgradeInfo(601, -1, Messages.getMessage("IconEditorGraphicsUpgradeModel.buy_on_mobile_warning_title"), Messages.getMessage("IconEditorGraphicsUpgradeModel.buy_on_mobile_warning_text"), "/resources/promo_page_icon_editor_gu.png", "https://www.vendor.example/faq.php?faqId=what-is-the-icon-editor-graphics-upgrade");
    }

}
