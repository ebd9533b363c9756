/*
 * Describes a Twitch gift-sub-bomb trigger with a tier filter and an inclusive count range. The
 * constructor seeds "kT", "kS" and "kE", createLabelPane binds a tier combo and two sliders to
 * them, and matchesGiftBomb applies the filter to a GiftBombEvent. runAction itself accepts any
 * GiftBombEvent, and getDefaultName builds the display text from the raw stored numbers.
 */
package app.twitch.event;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.controls.FormRow;
import app.core.model4.ChoiceItem;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.twitch.event2.GiftBombEvent;

import java.util.ArrayList;
import java.util.HashSet;

public class GiftSubBombEvent extends Action2 {

	public static String eventType = "TWITCH_ON_GIFT_SUB_BOMB_EVENT";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer> ();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}

	public GiftSubBombEvent() {
		setProperty("kActionType", eventType);
		setProperty("kName","Twitch On Gift Sub Bomb");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_gift_sub_bomb") );
		setProperty("kCI", 11);
		setProperty("kColorIndex", 0);
		setProperty("kIsEvent", true);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "twitch-when-gift-sub-bomb");
		
		setValue("kT", 1000); // subscription plan ( 1000 = T1, 2000 = T2, 3000 = T3 )
		setValue("kS", 1); // defines smallest gift sub a gift sub bomb can have to trigger this event.
		setValue("kE", 5); // defines largest gift sub count a gift sub bomb can have to still trigger this event.
	}
	
	/**
	 * With the defaults kT=1000, kS=1 and kE=5, a tier-2000 bomb of 3 fails on tier, a tier-1000
	 * bomb of 5 passes, and one of 6 fails on max. Both bounds are inclusive. The two sliders are
	 * set independently, so if kS is greater than kE no count passes.
	 */
	public boolean matchesGiftBomb(GiftBombEvent giftBomb) {
		int tier = (int)getValue2("kT");
		int min = (int)getValue2("kS");
		int max = (int)getValue2("kE");
		if(giftBomb.getTier() != tier) {
			if(tier != 99) { // 99 = all Tiers!
				return false;
			}
		}
		if( giftBomb.getGiftCount() < min ) return false;
		if( giftBomb.getGiftCount() > max ) return false;
		
		
		return true;
	}
	
	@Override
	public javafx.scene.layout.Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow pane = new FormRow(this);
		pane.addLabel(1, Messages.getMessage("Twitch.event_gift_sub_bomb_prefix"));
		
		ArrayList<ChoiceItem> tiers = new ArrayList<ChoiceItem>();
		tiers.add(new ChoiceItem(1000, Messages.getMessage("Twitch.sub_tier_one") ));
		tiers.add(new ChoiceItem(2000, Messages.getMessage("Twitch.sub_tier_two") ));
		tiers.add(new ChoiceItem(3000, Messages.getMessage("Twitch.sub_tier_three") ));
		tiers.add(new ChoiceItem(99, Messages.getMessage("Twitch.sub_tier_all") ));
		// tierOption builds the first selected item from the stored tier. The sliders below limit
		// each bound to 1..100 in steps of 1.
		pane.addComboBox(2, ChoiceItem.class, tierOption((int)getValue2("kT")), tiers, (value) -> putValue("kT", ((ChoiceItem) value).getId() ));
		
		pane.addLabel(2, Messages.getMessage("Twitch.event_gift_sub_bomb_label_between_including"));
		pane.addSlider(2, (int) getValue2("kS"), 1, 100, 1,(value) -> putValue("kS", value ));
		pane.addLabel( 2, Messages.getMessage("Twitch.event_gift_sub_bomb_label_and_including"));
		pane.addSlider(2, (int)getValue2("kE"), 1, 100, 1,(value) -> putValue("kE", value ));
		
		pane.addLabel(3, "" );
		return pane;
	}
	
	@Override
	public String getDefaultName() {
		int tier = (int)getValue2("kT");
		int min = (int)getValue2("kS");
		int max = (int)getValue2("kE");
		
		// Shows the tier as its stored number, for example "tier ( 1000 )", or "tier ( 99 )" for
		// all tiers.
		return Messages.getMessage("Twitch.event_label_on_gift_sub_bomb") +" of tier ( "+tier+" ) between (including) "+min+" and (including) "+max;
	}
	
	@Override
	public String getNameText(int count) {
		return getDefaultName();
	}
	
	/**
	 * Rebuilds a matching item for the four known tier values and returns null for any other
	 * stored value.
	 */
	private ChoiceItem tierOption(int tier) {
		switch(tier) {
			case 1000: 
				return new ChoiceItem( 1000, Messages.getMessage("Twitch.sub_tier_one"));
			case 2000:
				return new ChoiceItem(2000, Messages.getMessage("Twitch.sub_tier_two"));
			case 3000:
				return new ChoiceItem(3000, Messages.getMessage("Twitch.sub_tier_three"));
			case 99:
				return new ChoiceItem(99, Messages.getMessage("Twitch.sub_tier_all"));
		}
		return null;
	}

	@Override
	public void execute(StringMap values) {
		
	}

	@Override
	public int runAction(Config config, Page page, int pageId, int colorIndex, StringMap values, ClientConnection connection) {
		// Any GiftBombEvent config fires here. The tier and count filter is applied only by
		// callers of matchesGiftBomb.
		if(config instanceof GiftBombEvent giftBomb) {
			return 1;
		}
		return 2;
	}

	@Override
	public String getType() {
		return eventType;
	}
	
}
