/*
 * Handles, for MainActivity, the messages that worker threads and listeners post to its uiHandler,
 * keyed by msg.what. A search flows through 1001, posted by SearchTextWatcher, then 1002 with
 * SearchThread's rows, then 1003 for an exact match. 1011 and 1012 show and hide the progress view
 * around background work, 1013 installs a downloaded dictionary and 1010 shows a toast. It writes
 * MainActivity's fields and views, so it must run on the main thread.
 */
package com.dorlavio.dict.ccstudent;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;

class MainMessageHandler extends Handler
{
    final MainActivity activity;

    MainMessageHandler(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
        case 1000:
            this.activity.searchInScroller((String) msg.obj);
            break;
        case 1001:
            this.activity.startSearch((String) msg.obj);
            break;
        // search results are ready
        case 1002:
        {
            @SuppressWarnings("unchecked")
            final ArrayList<SearchResultItem> items = (ArrayList<SearchResultItem>) msg.obj;
            // The list is cleared and refilled in place rather than replaced, because the adapter
            // is built on this same list object the first time; a later search keeps the adapter
            // and just notifies it.
            if (this.activity.resultItems == null)
            {
                this.activity.resultItems = new ArrayList<SearchResultItem>();
            }
            else
            {
                if (!this.activity.resultItems.isEmpty())
                {
                    this.activity.resultItems.clear();
                }
            }

            // Only mergeResults' output is shown, so after addAll resultItems is non-empty exactly
            // when mergedItems is, which keeps get(0) below from failing.
            final ArrayList<SearchResultItem> mergedItems = this.activity.mergeResults(items);
            this.activity.resultItems.addAll(mergedItems);
            if (this.activity.resultAdapter == null)
            {
                this.activity.resultAdapter = new FontListAdapter(
                        this.activity, this.activity.resultItems,
                        this.activity.wordTypeface, this.activity.pinyinTypeface);
                this.activity.resultListView
                        .setAdapter(this.activity.resultAdapter);
            }
            else
            {
                this.activity.resultAdapter.setSelectedPosition(-1);
                this.activity.resultAdapter.notifyDataSetChanged();
            }
            // With no results, the detail web view is hidden, its parent gets the box1 background,
            // and any selection is reset.
            if (this.activity.resultItems == null || this.activity.resultItems.isEmpty())
            {
                ((RelativeLayout) this.activity.contentWebView.getParent())
                        .setBackgroundResource(R.drawable.box1);
                this.activity.contentWebView
                        .setVisibility(View.GONE);

                if (this.activity.resultAdapter != null)
                {
                    this.activity.resultAdapter.setSelectedPosition(-1);
                    this.activity.resultAdapter.notifyDataSetChanged();
                }
            }
            else
            {
                // The first merged word is written into the search field and only highlighted, not
                // selected. If this changes the field, SearchTextWatcher posts a new search only
                // when the trimmed text differs from currentInput.
                final String defaultWord = mergedItems.get(0).word;
                this.activity.setEditText(defaultWord);

                this.activity.resultAdapter.setHighlightedPosition(0);
                this.activity.resultAdapter.notifyDataSetChanged();
            }
            break;
        }
        // the keyword matched a word exactly
        case 1003:
        {
            final String word = (String) msg.obj;
            this.activity.showWordDetail(new HashedString(this.activity, word));
            break;
        }
        case 1004:
            this.activity.setEditText((String) msg.obj);
            break;
        case 1005:
            this.activity.setButtonHidden(true, this.activity.shapeButton);
            break;
        case 1006:
            this.activity.setButtonHidden(false, this.activity.shapeButton);
            break;
        case 1011:
            this.activity.progressView.setVisibility(View.VISIBLE);
            break;
        case 1012:
            this.activity.progressView.setVisibility(View.GONE);
            break;
        // a dictionary archive has been downloaded
        case 1013:
            final File zipFile = (File) msg.obj;
            if (zipFile != null)
            {
                this.activity.installDict(zipFile);
            }
            break;
        // toast the text in obj, or the string resource in arg1
        case 1010:
        {
            // obj must be a String or null: DictDownloadThread leaves it null and puts a resource
            // id in arg1, while PicLibImportThread sends formatted text.
            final String text = (String) msg.obj;
            if (!TextUtils.isEmpty(text))
            {
                CcStudentUtils.showToast(this.activity, text);
            }
            else
            {
                CcStudentUtils.showToast(this.activity, msg.arg1);
            }
            break;
        }
        case 1023:
            CcStudentUtils.showToast(this.activity,
                    R.string.msg_download_successful);
            this.activity.showActivation();
            break;
        // 1024 is consumed here with no action, so it never reaches the base Handler.
        case 1024:
            break;
        case 1022:
            this.activity.showActivation();
            break;
        case 1021:
            this.activity.finish();
            break;
        default:
            super.handleMessage(msg);
            break;
        }
    }
}
