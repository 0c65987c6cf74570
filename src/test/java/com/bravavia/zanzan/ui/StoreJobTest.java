/*
 * Tests the coin store and the backpack against ZanzanStubServer. Each test logs in a fresh
 * account with a 50-coin balance, opens the store and waits for five goods and a real balance. A
 * row button is then reached by scrolling and forcing a layout. Outcomes are checked both on
 * screen and through the backend helper, which sends an API call with a Reply, awaits it and maps
 * the response data. That helper is also used by ParentCenterJobTest.
 */
package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.CoinResponse;
import com.bravavia.zanzan.data.FrameInventoryResponse;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.StoreItem;
import com.bravavia.zanzan.data.ZanzanApiClient;
import java.util.List;
import java.util.function.Function;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The coin store and the backpack, from the app's start against the backend stand-in. */
public class StoreJobTest extends BackendTestBase {

  static <T extends Activity> T open(Class<T> type) {
    T activity = Robolectric.buildActivity(type, new Intent(ApplicationProvider.getApplicationContext(), type)).setup().get();
    // Idling lets the screen's posted work run before the test uses it.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** The action button of the row at position, scrolled into view as the user would. */
  static TextView rowButton(RecyclerView list, int position) {
    // A row far down the list has no view holder until it is scrolled into view.
    list.scrollToPosition(position);
    shadowOf(Looper.getMainLooper()).idle();
    // Measuring and laying out at the list's current size binds the scrolled rows;
    // findViewHolderForAdapterPosition only returns holders that are laid out.
    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.store_product_redeem);
  }

  static ZzShopActivity openStoreWithGoods() throws InterruptedException {
    ZzShopActivity store = open(ZzStoreActivity.class);
    RecyclerView list = store.findViewById(R.id.rv_store_products);
    // The store is ready only when all five goods are listed and the coin label no longer shows
    // its loading text.
    idleUntil(() -> list.getAdapter().getItemCount() == 5 && !((TextView) store.findViewById(R.id.tv_store_coins)).getText().toString()
        .equals(store.getString(R.string.store_coins_loading_value)));
    return store;
  }

  static int position(ZzShopActivity store, String itemId) {
    RecyclerView list = store.findViewById(R.id.rv_store_products);
    // Positions follow the adapter's current item list, so they change when a tab filters it.
    List<StoreItem> shown = ((StoreProductAdapter) list.getAdapter()).items;
    for (int i = 0; i < shown.size(); i++) if (shown.get(i).itemId.equals(itemId)) return i;
    // Fails the test when the item is not in the current list.
    throw new AssertionError(itemId + " not listed");
  }

  static String resultMessage() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return ((TextView) dialog.findViewById(R.id.store_result_message)).getText().toString();
  }

  static <T> T backend(java.util.function.Consumer<Reply> call, Function<Object, T> read) throws InterruptedException {
    Reply reply = new Reply();
    call.accept(reply);
    // await blocks until the reply arrives, and read then casts its data to the type the caller
    // needs.
    return read.apply(await(reply).data);
  }

  static int coins(String babyId) throws InterruptedException {
    // Asks the backend for the coin balance, so the check does not rely on the label.
    return backend(r -> ZanzanApiClient.getInstance().fetchStoreBalance(babyId, 1, r), d -> ((CoinResponse) d).coins);
  }

  static FrameInventoryResponse inventory(String babyId) throws InterruptedException {
    return backend(r -> ZanzanApiClient.getInstance().fetchStoreInventory(babyId, r), d -> (FrameInventoryResponse) d);
  }

  @Test
  public void storeRedeemsFrameWithCoins() throws Exception {
    String babyId = loginWithBaby("13800138001");
    ZzShopActivity store = openStoreWithGoods();
    TextView coinsView = store.findViewById(R.id.tv_store_coins);
    assertEquals(store.getString(R.string.store_coin_value, 50), coinsView.getText().toString());

    rowButton(store.findViewById(R.id.rv_store_products), position(store, "frame_rainbow")).performClick();
    idleUntil(() -> ShadowDialog.getLatestDialog() != null);

    assertEquals(store.getString(R.string.store_result_success_message), resultMessage());
    // Redeeming the rainbow frame drops the balance from 50 to 20, so the frame costs 30 coins;
    // the label and the backend agree.
    assertEquals(store.getString(R.string.store_coin_value, 20), coinsView.getText().toString());
    assertEquals(20, coins(babyId));
    assertEquals("frame_rainbow", inventory(babyId).getItems().get(0).itemId);
  }

  @Test
  public void tooFewCoinsRefusedAndBalanceKept() throws Exception {
    String babyId = loginWithBaby("13800138002");
    ZzShopActivity store = openStoreWithGoods();

    rowButton(store.findViewById(R.id.rv_store_products), position(store, "frame_panda")).performClick();
    idleUntil(() -> ShadowDialog.getLatestDialog() != null);

    // The panda frame costs more than 50 coins, so the store shows the failure message and leaves
    // both the balance and the inventory as they were.
    assertEquals(store.getString(R.string.store_result_failure_message), resultMessage());
    assertEquals(store.getString(R.string.store_coin_value, 50),
        ((TextView) store.findViewById(R.id.tv_store_coins)).getText().toString());
    assertEquals(50, coins(babyId));
    assertTrue(inventory(babyId).getItems().isEmpty());
  }

  @Test
  public void tabsSplitFramesFromProps() throws Exception {
    loginWithBaby("13800138003");
    ZzShopActivity store = openStoreWithGoods();
    RecyclerView list = store.findViewById(R.id.rv_store_products);
    // shown is the adapter's own list, so each tab click below changes it in place.
    List<StoreItem> shown = ((StoreProductAdapter) list.getAdapter()).items;

    store.findViewById(R.id.tab_frame).performClick();
    // Of the five goods, four are frames and one is the vip_1d prop.
    assertEquals(4, shown.size());
    for (StoreItem item : shown) assertTrue(item.isFrame());
    store.findViewById(R.id.tab_prop).performClick();
    assertEquals(1, shown.size());
    assertEquals("vip_1d", shown.get(0).itemId);
    store.findViewById(R.id.tab_all).performClick();
    assertEquals(5, shown.size());
  }

  @Test
  public void backpackEquipsAvatarFrame() throws Exception {
    String babyId = loginWithBaby("13800138004");
    ZzShopActivity store = openStoreWithGoods();
    rowButton(store.findViewById(R.id.rv_store_products), position(store, "frame_rainbow")).performClick();
    idleUntil(() -> ShadowDialog.getLatestDialog() != null);
    // The result dialog is dismissed before opening the backpack.
    ShadowDialog.getLatestDialog().dismiss();

    store.findViewById(R.id.btn_backpack).performClick();
    Intent next = shadowOf(store).getNextStartedActivity();
    assertEquals(ZzBackpackActivity.class.getName(), next.getComponent().getClassName());
    ZzBackpackActivity backpack = Robolectric.buildActivity(ZzBackpackActivity.class, next).setup().get();
    RecyclerView list = backpack.findViewById(R.id.rv_backpack);
    idleUntil(() -> list.getAdapter().getItemCount() == 1);
    // Backpack rows reuse the store row layout but hide the price.
    assertFalse(((View) rowButton(list, 0).getParent()).findViewById(R.id.store_product_price).isShown());

    rowButton(list, 0).performClick();
    idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

    assertEquals(backpack.getString(R.string.backpack_use_success), ShadowToast.getTextOfLatestToast());
    // Using the frame marks it equipped on the backend and also stores it locally as the baby's
    // avatar frame.
    assertTrue(inventory(babyId).getItems().get(0).equipped);
    assertEquals("frame_rainbow", SessionManager.loadAvatarFrame(babyId).frameId);
    // Afterwards the row's button reads "in use" and is disabled, so the equipped frame cannot be
    // used again.
    idleUntil(() -> backpack.getString(R.string.backpack_using).contentEquals(rowButton(list, 0).getText()));
    assertFalse(rowButton(list, 0).isEnabled());
  }
}
