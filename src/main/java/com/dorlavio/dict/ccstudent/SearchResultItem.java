package com.dorlavio.dict.ccstudent;

/**
 * One row of the result list: the word and the text shown for it.
 */
class SearchResultItem
{
    /**
     * mergeResults sets text to the same value as word.
     */
    final String word;

    final String text;

    SearchResultItem(String word, String text)
    {
        this.word = word;
        this.text = text;
    }
}
