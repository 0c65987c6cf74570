/*
 * Opens the category and search screens straight from their intents, waits on their loading flags,
 * then reads what they show by walking the view tree: texts gathers every TextView text and
 * clickableWith finds the view a tap on some text would hit. Cards on either screen must start the
 * audio player for album a1002. The search tests cover hot words, typed words with no hits,
 * history kept newest first across visits and cleared in storage, a second word sent while the
 * first runs, and a stopped server.
 */
package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.StoreJobTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.tormevex.base.storage.SecureStorage;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import server.ZanzanStubServer;

/** Category landing and search (orphans, reached by their intents) against the backend stand-in. */
public class CategorySearchJobTest extends BackendTestBase {

  static ZzCategoryActivity openCategory(String key, String title) throws InterruptedException {
    Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ZzCategoryActivity.class)
        .putExtra(ZzCategoryActivity.CATEGORY_KEY_EXTRA, key).putExtra(ZzCategoryActivity.TITLE_EXTRA, title);
    ZzCategoryActivity screen = Robolectric.buildActivity(ZzCategoryActivity.class, intent).setup().get();
    // The screen either never creates a loading view or detaches it when the load ends; both count
    // as done.
    idleUntil(() -> screen.loadingView == null || screen.loadingView.getParent() == null);
    return screen;
  }

  /** Every TextView text under root, depth first. */
  static List<String> texts(View root) {
    List<String> out = new ArrayList<>();
    if (root instanceof TextView) out.add(((TextView) root).getText().toString());
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
    return out;
  }

  /** The clickable view under root that shows text. */
  static View clickableWith(View root, String text) {
    // A clickable root holding the text has its children searched first, so the deepest clickable
    // view wins: a clickable card with a clickable title yields the title, a card with a plain
    // title yields the card. Null means no clickable view holds the text.
    if (root.hasOnClickListeners() && texts(root).contains(text)) {
      if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View inner = clickableWith(((ViewGroup) root).getChildAt(i), text);
        if (inner != null) return inner;
      }
      return root;
    }
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
      View inner = clickableWith(((ViewGroup) root).getChildAt(i), text);
      if (inner != null) return inner;
    }
    return null;
  }

  /** The row of list whose texts include text, laid out as the user scrolls to it; null when none. */
  static View itemWith(androidx.recyclerview.widget.RecyclerView list, String text) {
    // Each position is laid out in turn, so the first match in adapter order is returned.
    for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
      View item = itemAt(list, pos);
      if (item != null && texts(item).contains(text)) return item;
    }
    return null;
  }

  static View itemAt(androidx.recyclerview.widget.RecyclerView list, int pos) {
    // Scrolling does not bind rows until a layout pass, so the list is measured and laid out at
    // 1080 by 1920 pixels; a position still outside that area has no holder and gives null.
    list.scrollToPosition(pos);
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 1920);
    androidx.recyclerview.widget.RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pos);
    return holder == null ? null : holder.itemView;
  }

  @Test
  public void categoryShowsItsSectionAndCardOpensPlayer() throws Exception {
    loginWithBaby("13800138231");
    ZzCategoryActivity screen = openCategory("science", "科普百科");
    List<String> shown = texts(screen.contentLayout);
    assertTrue(shown.toString(), shown.contains("科普百科") && shown.contains("恐龙大冒险") && shown.contains("森林里的四季"));

    clickableWith(screen.contentLayout, "恐龙大冒险").performClick();
    Intent started = shadowOf(screen).getNextStartedActivity();
    assertEquals(ZzAudioPlayerActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("a1002", started.getStringExtra("albumId"));
  }

  @Test
  public void unknownCategoryOrNoServerShowsEmptyState() throws Exception {
    assertTrue(texts(openCategory("nothing", "无").contentLayout).contains("暂无内容"));
    // Stopping the server makes a known category fail to load, and the screen must show the same
    // empty text as an unknown key.
    ZanzanStubServer.stop();
    assertTrue(texts(openCategory("science", "科普百科").contentLayout).contains("暂无内容"));
  }

  static ZzSearchActivity openSearch() throws InterruptedException {
    ZzSearchActivity screen = open(ZzSearchActivity.class);
    idleUntil(() -> !screen.hotList.isEmpty());
    return screen;
  }

  @Test
  public void hotWordSearchesSavesHistoryAndResultOpensPlayer() throws Exception {
    loginWithBaby("13800138232");
    ZzSearchActivity screen = openSearch();
    assertEquals(List.of("恐龙", "睡前", "小猪赞赞", "英语儿歌"), screen.hotList);
    clickableWith(screen.hotBox, "恐龙").performClick();
    idleUntil(() -> !screen.loading);

    // The tapped hot word becomes the newest history entry at index 0, and the grid ends with its
    // no-more footer.
    assertEquals("恐龙", screen.historyList.get(0));
    assertTrue(texts(screen.historyBox).contains("恐龙"));
    assertEquals(View.VISIBLE, screen.resultPanel.getVisibility());
    List<String> shown = texts(screen.resultGrid);
    assertTrue(shown.toString(), shown.contains("恐龙大冒险") && shown.contains("没有更多了～"));
    clickableWith(screen.resultGrid, "恐龙大冒险").performClick();
    Intent started = shadowOf(screen).getNextStartedActivity();
    assertEquals(ZzAudioPlayerActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("a1002", started.getStringExtra("albumId"));
  }

  @Test
  public void typedSearchWithoutHitsSaysSoAndHistoryKeepsNewestFirstAcrossVisits() throws Exception {
    ZzSearchActivity screen = openSearch();
    for (String word : new String[] {"公主", "火星"}) {
      screen.searchInput.setText(word);
      screen.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
      idleUntil(() -> !screen.loading);
    }
    assertTrue(texts(screen.resultGrid).contains("没有找到相关内容，换个词试试～"));

    ZzSearchActivity again = openSearch();
    // A new screen reloads history from storage, with the word searched last first.
    assertEquals(List.of("火星", "公主"), again.historyList.subList(0, 2));
    again.findViewById(com.bravavia.zanzan.R.id.btn_clear_history).performClick();
    assertTrue(texts(again.historyBox).contains("还没有搜索记录"));
    // The default "x" makes this fail if the key is missing, so clearing must store an empty value
    // rather than remove the key.
    assertEquals("", SecureStorage.preferences(again, ZzSearchActivity.PREFS_NAME).getString(ZzSearchActivity.HISTORY_KEY, "x"));
  }

  @Test
  public void newWordWhileSearchRunsShowsTheNewWordsResults() throws Exception {
    ZzSearchActivity screen = openSearch();
    // The second word is sent before the first reply is handled; only the second word's no-hit
    // text may remain.
    screen.submitSearch("恐龙");
    screen.submitSearch("火星");
    idleUntil(() -> !screen.loading);
    assertTrue(texts(screen.resultGrid).contains("没有找到相关内容，换个词试试～"));
  }

  @Test
  public void failedSearchSaysSo() throws Exception {
    ZzSearchActivity screen = openSearch();
    // The hot words are already loaded, so only the search itself fails and must show its failure
    // text, not the no-hit text.
    ZanzanStubServer.stop();
    screen.submitSearch("恐龙");
    idleUntil(() -> !screen.loading);
    assertTrue(texts(screen.resultGrid).contains("搜索失败，换个词试试～"));
  }
}
