/*
 * Opens the word detail for a tapped search result, after checking the position against
 * resultItems and marking that row selected in the adapter.
 */
package com.dorlavio.dict.ccstudent;

import android.view.View;
import android.widget.AdapterView;

class ResultItemClickListener implements AdapterView.OnItemClickListener
{
    final MainActivity activity;

    ResultItemClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (this.activity.resultItems == null || this.activity.resultItems.isEmpty())
        {
            return;
        }

        // Rejects positions outside the list, such as 5 when only 5 items exist.
        if (position < 0 || position >= this.activity.resultItems.size())
        {
            return;
        }

        if (this.activity.resultAdapter != null)
        {
            this.activity.resultAdapter.setSelectedPosition(position);
            this.activity.resultAdapter.notifyDataSetChanged();
        }

        final SearchResultItem item = this.activity.resultItems.get(position);
        if (item != null)
        {
            // The tapped word is compared with the word stored on the web view under
            // tag_query_word. Only when they differ is the search field rewritten first; the
            // detail is shown in both cases, and item.word must be non-null.
            final String queryWord = (String) this.activity.contentWebView
                    .getTag(R.id.tag_query_word);
            if (!item.word.equals(queryWord))
            {
                this.activity.setEditText(item.word);

                this.activity.showWordDetail(new HashedString(this.activity, item.word));
            }
            else
            {
                this.activity.showWordDetail(new HashedString(this.activity, item.word));
            }
        }
    }
}
