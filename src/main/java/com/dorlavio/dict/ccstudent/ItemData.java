/*
 * Title and subtitle pair tied to a WordHtmlFormatter; both strings start out empty, not null.
 */
package com.dorlavio.dict.ccstudent;

public class ItemData
{
    final WordHtmlFormatter owner;

    public String title;

    public String subtitle;

    public ItemData(WordHtmlFormatter owner)
    {
        this.owner = owner;
        this.title = "";
        this.subtitle = "";
    }
}
