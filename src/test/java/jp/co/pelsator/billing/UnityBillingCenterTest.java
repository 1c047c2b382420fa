/*
 * Drives UnityBillingCenter as the game does and checks each job's answer as it reaches the
 * listener. setUp stocks the store, builds a fresh game activity and center, and parses every
 * message into events. last then reads the newest event's name and its body, which is a JSON
 * string inside the event. buy plays the user and the store: it opens the sub activity that the
 * purchase started, signs purchase data that echoes the screen's extras, and answers the screen.
 */
package jp.co.pelsator.billing;

import static jp.co.pelsator.billing.BillingExample.answer;
import static jp.co.pelsator.billing.BillingExample.openSubActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The jobs as the game calls them through UnityBillingCenter, each event caught by the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBillingCenterTest {

	/**
	 * Its public half is given to startSetup, and its private half signs answers that must pass
	 * verification.
	 */
	private static KeyPair key;
	/**
	 * Signs answers that the setup key cannot verify, which gives
	 * PURCHASE_RESULT_CODE_SIGNATURE_VERIFY_FAILURE.
	 */
	private static KeyPair otherKey;

	private Activity game;
	private UnityBillingCenter billing;
	private final List<JSONObject> events = new ArrayList<JSONObject>();

	@BeforeClass
	public static void makeKeys() throws Exception {
		key = BillingExample.newKeyPair();
		otherKey = BillingExample.newKeyPair();
	}

	@Before
	public void setUp() throws Exception {
		// addSkuDetails puts each product by sku, so stocking again in each test replaces the
		// entries instead of adding copies.
		BillingExample.stockStore();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// openSubActivity reads the next intent started from this activity, so the purchase's sub
		// activity must be started from game.
		UnityPlayer.currentActivity = game;
		billing = new UnityBillingCenter("Billing", "OnEvent");
		billing.setSendUnityMessageListener(new UnityBillingCenter.OnSendUnityMessage() {
			public void onMessage(String gameobjectname, String funcname, String message) {
				try {
					// A message that is not JSON fails the test here rather than being skipped.
					events.add(new JSONObject(message));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
	}

	/** The body of the last event, checked to be named eventName. */
	private JSONObject last(String eventName) throws Exception {
		// Throws IndexOutOfBoundsException when no event has arrived yet.
		JSONObject event = events.get(events.size() - 1);
		assertEquals(eventName, event.getString("eventName"));
		return new JSONObject(event.getString("body"));
	}

	private void setUpBilling() throws Exception {
		// The X.509 bytes are Base64-encoded without line breaks, the form the helper decodes with
		// X509EncodedKeySpec.
		billing.startSetup(Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
		assertTrue(last("startSetupResult").getBoolean("success"));
	}

	/** Opens the sub activity of a purchase and answers the store's screen, as the user and store would. */
	private void buy(String sku, String payload, int resultCode, PrivateKey signer) throws Exception {
		billing.purchase(sku, payload);
		BillingSubActivity sub = openSubActivity(game);
		// The intent is only peeked, so answer can still take it with
		// getNextStartedActivityForResult.
		Intent screen = shadowOf(sub).peekNextStartedActivityForResult().intent;
		Intent data = null;
		// A null signer answers with no data, as when the user backs out.
		if (signer != null) {
			// The sku and payload are copied from the screen's extras, so the purchaseInfo echoes
			// what purchase was given, e.g. payload-7.
			String purchaseData = new JSONObject()
					.put("orderId", "order-1")
					.put("packageName", "jp.example.game")
					.put("productId", screen.getStringExtra(IabHelper.EXTRA_SKU))
					.put("purchaseTime", 1700000000000L)
					.put("purchaseState", 0)
					.put("developerPayload", screen.getStringExtra(IabHelper.EXTRA_DEVELOPER_PAYLOAD))
					.put("purchaseToken", "token-1")
					.put("autoRenewing", false)
					.toString();
			// SHA1withRSA is the algorithm the helper verifies with.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initSign(signer);
			sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			data = new Intent()
					.putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, purchaseData)
					.putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, Base64.getEncoder().encodeToString(sig.sign()));
		}
		answer(sub, resultCode, data);
		// The purchase result must finish the sub activity.
		assertTrue(sub.isFinishing());
	}

	@Test
	public void setupSucceedsWithRsaKeyAndFailsWithEmptyKey() throws Exception {
		setUpBilling();
		// An empty key fails setup, and the failed setup replaces the working one, so the next
		// query fails as well.
		billing.startSetup("");
		assertFalse(last("startSetupResult").getBoolean("success"));
		billing.queryInventory("gem_pack");
		assertFalse(last("queryInventoryResult").getBoolean("success"));
	}

	@Test
	public void queryListsSoldSkusOnlyAndFailsBeforeSetup() throws Exception {
		billing.queryInventory("gem_pack");
		assertFalse(last("queryInventoryResult").getBoolean("success"));

		setUpBilling();
		// The unknown sku is dropped, and the rest keep the asked order, so coin_pack is at index
		// 1.
		billing.queryInventory("gem_pack,unknown,coin_pack");
		JSONObject body = last("queryInventoryResult");
		assertTrue(body.getBoolean("success"));
		JSONArray products = body.getJSONArray("products");
		assertEquals(2, products.length());
		assertEquals("gem_pack", products.getJSONObject(0).getString("sku"));
		assertEquals("¥120", products.getJSONObject(0).getString("price"));
		assertFalse(products.getJSONObject(0).getBoolean("purchased"));
		assertEquals("coin_pack", products.getJSONObject(1).getString("sku"));
	}

	@Test
	public void paidSignedPurchaseIsOwnedUntilConsumed() throws Exception {
		setUpBilling();
		// Signed with the setup key, so the helper verifies it and the store owns gem_pack.
		buy("gem_pack", "payload-7", Activity.RESULT_OK, key.getPrivate());
		JSONObject body = last("purchaseResult");
		assertEquals(BillingCenter.PURCHASE_RESULT_CODE_SUCCESS, body.getInt("resultCode"));
		JSONObject product = body.getJSONObject("product");
		assertTrue(product.getBoolean("purchased"));
		assertEquals("Gems", product.getString("title"));
		JSONObject info = product.getJSONObject("purchaseInfo");
		assertEquals("payload-7", info.getString("developerPayload"));
		assertEquals("order-1", info.getString("orderId"));
		// The token comes from the purchaseToken field of the signed data.
		assertEquals("token-1", info.getString("token"));

		billing.queryInventory("gem_pack");
		assertTrue(last("queryInventoryResult").getJSONArray("products").getJSONObject(0).getBoolean("purchased"));

		// Consuming removes the purchase from the store, so the next query reports gem_pack as not
		// purchased.
		billing.consume("gem_pack");
		assertTrue(last("consumeResult").getBoolean("success"));
		billing.queryInventory("gem_pack");
		assertFalse(last("queryInventoryResult").getJSONArray("products").getJSONObject(0).getBoolean("purchased"));
	}

	@Test
	public void backedOutAndBadSignatureKeepTheirCodes() throws Exception {
		setUpBilling();
		// RESULT_CANCELED with no data gives the user-cancelled code, not the error code.
		buy("gem_pack", "p", Activity.RESULT_CANCELED, null);
		assertEquals(BillingCenter.PURCHASE_RESULT_CODE_USER_CANCELLED, last("purchaseResult").getInt("resultCode"));

		// A wrong signature leaves nothing owned, so the consume after it fails.
		buy("gem_pack", "p", Activity.RESULT_OK, otherKey.getPrivate());
		JSONObject body = last("purchaseResult");
		assertEquals(BillingCenter.PURCHASE_RESULT_CODE_SIGNATURE_VERIFY_FAILURE, body.getInt("resultCode"));
		assertFalse(body.getJSONObject("product").getBoolean("purchased"));
		billing.consume("gem_pack");
		assertFalse(last("consumeResult").getBoolean("success"));
	}

	@Test
	public void unknownSkuAndBusyHelperGiveError() throws Exception {
		setUpBilling();
		billing.purchase("unknown", "p");
		assertEquals(BillingCenter.PURCHASE_RESULT_CODE_ERROR, last("purchaseResult").getInt("resultCode"));
		// An unknown sku fails before any activity is started.
		assertNull(shadowOf(game).getNextStartedActivity());

		billing.purchase("gem_pack", "p");
		BillingSubActivity first = openSubActivity(game);
		// The first purchase is still open, so the helper is busy and this one must fail, and the
		// first sub activity must finish.
		billing.purchase("coin_pack", "p");
		assertEquals(BillingCenter.PURCHASE_RESULT_CODE_ERROR, last("purchaseResult").getInt("resultCode"));
		assertTrue(first.isFinishing());
	}

	@Test
	public void consumeOfItemNotOwnedFails() throws Exception {
		setUpBilling();
		billing.consume("gem_pack");
		JSONObject body = last("consumeResult");
		assertFalse(body.getBoolean("success"));
		// The message is compared exactly, so any change to its wording breaks this test.
		assertEquals("sku:\"gem_pack\"に対応するアイテムは持っていない", body.getString("message"));
	}

	@Test
	public void afterDisposeEveryCallIsNotSetUpUntilSetupAgain() throws Exception {
		setUpBilling();
		// After dispose, each job must answer as not set up until startSetup runs again.
		billing.dispose();
		billing.queryInventory("gem_pack");
		assertFalse(last("queryInventoryResult").getBoolean("success"));
		billing.purchase("gem_pack", "p");
		assertEquals(BillingCenter.PURCHASE_RESULT_CODE_ERROR, last("purchaseResult").getInt("resultCode"));
		assertNull(shadowOf(game).getNextStartedActivity());
		billing.consume("gem_pack");
		assertEquals("startupが実行されていない", last("consumeResult").getString("message"));

		setUpBilling();
		billing.queryInventory("gem_pack");
		assertTrue(last("queryInventoryResult").getBoolean("success"));
	}

	@Test
	public void unityMessageCanBeTurnedOffWhileListenerStillGetsEvents() throws Exception {
		setUpBilling();
		// The UnityPlayer stub writes one Unity log line for each sent message, so setup's result
		// is the only one so far.
		assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
		billing.setEnableUnitySendMessage(false);
		billing.queryInventory("gem_pack");
		assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
		// The query's result reaches the listener even though no Unity message is sent for it.
		assertEquals(2, events.size());
	}
}
