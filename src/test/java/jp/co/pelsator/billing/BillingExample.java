package jp.co.pelsator.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

/**
 * The start example: does Unity's part for the plug-in, with Robolectric standing in for the
 * phone, and prints every event that reaches the game (and the plug-in's log).
 * Run: mvn -B -q test -Dtest=BillingExample
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
		stockStore();
		KeyPair key = newKeyPair();

		UnityBillingCenter billing = new UnityBillingCenter("BillingManager", "OnBillingEvent");
		billing.startSetup(Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
		billing.queryInventory("gem_pack,coin_pack");
		billing.purchase("gem_pack", "example-payload");
		// The user backs out of the store's purchase screen.
		answer(openSubActivity(game), Activity.RESULT_CANCELED, null);
		billing.consume("gem_pack");
		billing.dispose();
	}

	/** The store sells gem_pack and coin_pack. */
	static void stockStore() throws JSONException {
		IabHelper.STORE.addSkuDetails(new SkuDetails("{\"productId\":\"gem_pack\",\"price\":\"¥120\","
				+ "\"price_currency_code\":\"JPY\",\"title\":\"Gems\",\"description\":\"100 gems\"}"));
		IabHelper.STORE.addSkuDetails(new SkuDetails("{\"productId\":\"coin_pack\",\"price\":\"¥240\","
				+ "\"price_currency_code\":\"JPY\",\"title\":\"Coins\",\"description\":\"500 coins\"}"));
	}

	static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/** Does the system's part: builds the sub activity that the game's activity started. */
	static BillingSubActivity openSubActivity(Activity game) {
		Intent started = shadowOf(game).getNextStartedActivity();
		return Robolectric.buildActivity(BillingSubActivity.class, started).setup().get();
	}

	/** Answers the store's purchase screen that the sub activity opened, as the store would. */
	static void answer(Activity sub, int resultCode, Intent data) {
		shadowOf(sub).receiveResult(shadowOf(sub).getNextStartedActivityForResult().intent, resultCode, data);
	}
}
