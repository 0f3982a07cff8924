/*
 * Tests the main screen: startup, searching by character and pinyin, the result list, and the
 * entry page in its WebView. Most tests get a ready screen from AppHost.openMainScreen and type
 * through AppHost.type. They then wait on the word tagged on the WebView, which marks the entry
 * last shown. Searches run on SearchThread, so any test that checks whether a search started waits
 * with AppHost.awaitThreads until no such thread is alive and its results have reached the main
 * thread.
 */
package com.dorlavio.dict.ccstudent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Words of the current results in list order, for comparing as a string such as [中, 中国].
     */
    private static ArrayList<String> words(MainActivity main) {
        ArrayList<String> words = new ArrayList<>();
        for (SearchResultItem item : main.resultItems) {
            words.add(item.word);
        }
        return words;
    }

    @Test
    public void startReadiesTheAppThenChecksUpdateAndLicence() throws Exception {
        // Turned on so that startup runs the update check this test waits for.
        UpdateManager.setEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.wordTypeface);
        assertNotNull(main.pinyinTypeface);
        assertTrue(new File(MainActivity.databasePath).length() > 0);
        // The formatter singleton answers with a word span once startup has run.
        assertTrue(WordHtmlFormatter.getInstance().formatBody("人", "j\t人\ny\tren2", true).contains("class=\"word\""));

        // no update server answers, so the licence check follows and nobody is licensed here
        AppHost.awaitThreads(UpdateCheckThread.class);
        assertFalse(UpdateManager.isEnabled());
        ShadowActivity.IntentForResult activation = AppHost.awaitStartedForResult(main);
        assertEquals(ActivationActivity.class.getName(), activation.intent.getComponent().getClassName());
        // Cancelling the activation screen closes the main screen.
        shadowOf(main).receiveResult(activation.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void typingACharacterListsEachWordOnceAndOpensItsEntry() throws Exception {
        MainActivity main = AppHost.openMainScreen();
        assertFalse(main.isFinishing());

        AppHost.type(main, "中", "中");
        // Each word is listed once, in this order, and the adapter shows the same four.
        assertEquals("[中, 中国, 中文, 中等]", words(main).toString());
        assertEquals(4, main.resultListView.getAdapter().getCount());
        assertTrue(AppHost.page(main).contains("和四方"));

        // setting the box from the results searches no further
        main.resultItems.clear();
        // With the list emptied first, any search the box change had started would have refilled
        // it by the time its thread ended.
        AppHost.awaitThreads(SearchThread.class);
        assertTrue(main.resultItems.isEmpty());
        assertEquals("中", main.searchInput.getText().toString());
    }

    @Test
    public void typingPinyinSearchesTonesToneFreeSpellingAndInitials() throws Exception {
        MainActivity main = AppHost.openMainScreen();
        // One spelling per form: wen2 with its tone number finds 文, zhongwen without tones finds
        // 中文, the initials zd find 中等, and zh shows 中.
        AppHost.type(main, "wen2", "文");
        AppHost.type(main, "zhongwen", "中文");
        AppHost.type(main, "zd", "中等");
        AppHost.type(main, "zh", "中");
        // The box ends up holding the shown word 中, not the typed zh.
        assertEquals("中", main.searchInput.getText().toString());
        assertTrue(words(main).contains("中国"));
    }

    @Test
    public void searchButtonAndImeActionSearchAtOnceAndAnEmptyBoxNot() throws Exception {
        MainActivity main = AppHost.openMainScreen();
        main.searchInput.setText("");
        main.findViewById(R.id.buttonMainSearch).performClick();
        AppHost.awaitThreads(SearchThread.class);
        // The list was never filled on this screen, so it stays null after an empty-box click.
        assertNull(main.resultItems);

        main.searchInput.setText("ren");
        main.findViewById(R.id.buttonMainSearch).performClick();
        // There is no idleFor here: settle only runs messages already due, so this passes only if
        // the button searches without the typing delay.
        AppHost.settle(() -> "人".equals(main.contentWebView.getTag(R.id.tag_query_word)));

        main.searchInput.setText("da4");
        // The keyboard's search action searches the same way.
        main.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle(() -> "大".equals(main.contentWebView.getTag(R.id.tag_query_word)));
    }

    @Test
    public void tappingAResultShowsEveryReadingFormatted() throws Exception {
        MainActivity main = AppHost.openMainScreen();
        AppHost.type(main, "中", "中");
        // the shown word is loaded again
        Object shown = shadowOf(main.contentWebView).getLastLoadDataWithBaseURL();
        main.resultListView.performItemClick(null, 0, 0);
        // A new load object means a fresh page load, even though the word is unchanged.
        assertNotSame(shown, shadowOf(main.contentWebView).getLastLoadDataWithBaseURL());
        assertEquals("中", main.contentWebView.getTag(R.id.tag_query_word));

        String page = AppHost.page(main);
        // The base URL is commandPrefix, so relative links on the page resolve under it and come
        // back through shouldOverrideUrlLoading.
        assertEquals(MainActivity.commandPrefix, shadowOf(main.contentWebView).getLastLoadDataWithBaseURL().baseUrl);
        // both readings, each with its own numbering, pinyin through PinyinConverter
        assertTrue(page.contains("!!!zhong1!!!") && page.contains("!!!zhong4!!!"));
        assertTrue(page.contains("[" + PinyinConverter.toToneMarks("zhong1") + "]"));
        assertTrue(page.contains("<span class=\"seq\">③</span>"));
        assertTrue(page.contains("<span>例：中心｜居中。</span>"));
        assertTrue(page.contains("部首：丨") && page.contains("笔画：4"));
        // A cross-reference becomes a link to $$$中等$$$, which
        // followingAWordLinkShowsThatWordsEntry follows.
        assertTrue(page.contains("见‘<a href=\"$$$中等$$$\" color=\"#0000FF\">中等</a>’。"));
        assertTrue(page.contains("@@@中@@@"));

        // another word shows at once and goes into the box, whose search then lists just that word
        main.resultListView.performItemClick(null, 1, 1);
        assertEquals("中国", main.contentWebView.getTag(R.id.tag_query_word));
        assertTrue(AppHost.page(main).contains("!!!zhong1guo2!!!"));
        assertEquals("中国", main.searchInput.getText().toString());
        AppHost.awaitThreads(SearchThread.class);
        assertEquals("[中国]", words(main).toString());
        assertEquals("中国", main.contentWebView.getTag(R.id.tag_query_word));
    }

    @Test
    public void followingAWordLinkShowsThatWordsEntry() throws Exception {
        MainActivity main = AppHost.openMainScreen();
        AppHost.type(main, "中", "中");
        // the WebView hands over the relative link resolved against the page's base URL, encoded
        String url = MainActivity.commandPrefix + "$$$" + URLEncoder.encode("中等", "UTF-8") + "$$$";
        // A result of true means the app handles the link itself instead of letting the WebView
        // navigate.
        assertTrue(shadowOf(main.contentWebView).getWebViewClient().shouldOverrideUrlLoading(main.contentWebView, url));
        AppHost.settle(() -> "中等".equals(main.contentWebView.getTag(R.id.tag_query_word)));
        assertEquals("中等", main.searchInput.getText().toString());
        assertTrue(AppHost.page(main).contains("等级在中间的"));

        // An outside address returns false, leaving the load to the WebView.
        assertFalse(shadowOf(main.contentWebView).getWebViewClient().shouldOverrideUrlLoading(main.contentWebView, "http://example.com/"));
    }
}
